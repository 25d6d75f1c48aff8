/*
 * Blocking dialog shown when the app must be updated or is under maintenance. The constructor
 * inflates the layout and then sets the title, message and button according to the type. In either
 * mode a back press closes the app instead of only dismissing the dialog.
 */
package com.veltaren.vigilante.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.veltaren.vigilante.MainActivity;
import com.veltaren.vigilante.R;
import com.veltaren.vigilante.component.TextViewPlus;

public class LockAppAlert extends Dialog {
	public static final int VERSION_ALERT=1;
	public static final int MAINTENANCE_ALERT=2;
	private Context mContext = null;
	/**
	 * Any value other than MAINTENANCE_ALERT gets the update texts and behaviour.
	 */
	private int mType = VERSION_ALERT;
	
	public LockAppAlert(Context context, int type) {
        super(context, R.style.CustomAlertDialog);
        this.mContext = context;
        this.mType = type;
        this.initialConfig();
    }
		
	/**
	 * Overridden so that back never simply cancels the dialog, despite setCancelable(true).
	 */
	@Override
	public void onBackPressed() {
		closeApp();
	}
	
	private void initialConfig() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_atualizar_app);
				
		// Must run after setContentView, since it looks up views in that layout.
		initTypeSettings();
	}
	
	private void initTypeSettings() {
		final Button positive_button = (Button) findViewById(R.id.dlg_atualizar_bt_positivo);
		TextViewPlus title = (TextViewPlus) findViewById(R.id.dlg_atualizar_titulo);
		TextViewPlus description = (TextViewPlus) findViewById(R.id.dlg_atualizar_mensagem);
		
		switch (mType) {
		case MAINTENANCE_ALERT:
			title.setText("Manutenção!");
			description.setText("Estamos em manutenção. Por favor, volte em breve!");
			positive_button.setText("Fechar");
			
			positive_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					closeApp();
					
				}
			});
			break;
		default:
			title.setText("Atualização!");
			description.setText("É necessário atualizar seu aplicativo.");
			
			// Opens the store page for the app's package and leaves the dialog open.
			positive_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.veltaren.vigilante"));
					mContext.startActivity(intent);
				}
			});
			break;
		}
		
	}
	
	/**
	 * Casts mContext to an Activity. From MainActivity the dialog is dismissed and that activity
	 * finished; from anywhere else MainActivity is started with CLEAR_TOP and NEW_TASK and the
	 * EXIT extra set to true, then the current activity finishes.
	 */
	private void closeApp() {
		// Parent page is main? Kill App, else go to main
		if(mContext instanceof MainActivity) {
			dismiss();
			((MainActivity) mContext).finish();
		} else {
			Intent intent = new Intent(mContext,  MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("EXIT", true);
			mContext.startActivity(intent);
			dismiss();
			((Activity) mContext).finish();
		}
	}
}
