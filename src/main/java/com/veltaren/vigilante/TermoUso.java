/*
 * Shows the terms-of-use screen and gates the move to login on an accepted checkbox. onCreate
 * hides the title bar, then chamaTelaTermoUso fills five justified text views from string
 * resources in black and calls verifica_chk_termos to wire the controls. Pressing the advance
 * button records in preferences that the terms were viewed, opens LoginActivity and finishes this
 * activity.
 */
package com.veltaren.vigilante;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.veltaren.vigilante.component.JustifiedTextView;

public class TermoUso extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which happens inside
		// chamaTelaTermoUso; calling it afterwards makes Android throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		chamaTelaTermoUso();

	}

	public void chamaTelaTermoUso() {
		
		setContentView(R.layout.activity_termo_uso);
		
		JustifiedTextView termo = (JustifiedTextView) findViewById(R.id.banner_publicidade);
		JustifiedTextView termo2 = (JustifiedTextView) findViewById(R.id.webView2);
		JustifiedTextView termo3 = (JustifiedTextView) findViewById(R.id.webView3);
		JustifiedTextView termo4 = (JustifiedTextView) findViewById(R.id.webView4);
		JustifiedTextView termo5 = (JustifiedTextView) findViewById(R.id.webView5);		


		String termo_uso = this.getResources().getString(R.string.termos_usos);
		String termo_uso2 = this.getResources().getString(R.string.termos_usos2);
		String termo_uso3 = this.getResources().getString(R.string.termos_usos3);
		String termo_uso4 = this.getResources().getString(R.string.termos_usos4);
		String termo_uso5 = this.getResources().getString(R.string.termos_usos5);	
		
		termo.setText( termo_uso );
		termo.setTextColor(Color.BLACK);
		
		termo2.setText( termo_uso2 );
		termo2.setTextColor(Color.BLACK);
		
		termo3.setText( termo_uso3 );
		termo3.setTextColor(Color.BLACK);
		
		termo4.setText( termo_uso4 );
		termo4.setTextColor(Color.BLACK);
		
		termo5.setText( termo_uso5 );
		termo5.setTextColor(Color.BLACK);
		
		verifica_chk_termos();
	}
	
	
	public void verifica_chk_termos(){
		// VERIFICACAO DO CHECKBOX DOS TERMOS DE USOS 
		final Button bt_ir_login = (Button) findViewById(R.id.bt_avancar_termos);
		final CheckBox chk_termos = (CheckBox) findViewById(R.id.chk_termos);
		// The button starts disabled, so the user cannot advance until the checkbox is ticked;
		// each click on the checkbox then sets the button to match the box's checked state.
		bt_ir_login.setEnabled(false);
		
		chk_termos.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
			     //Checando se a caixa está selecionada ou não.
			     if (chk_termos.isChecked()) {
			    	 bt_ir_login.setEnabled(true);
			 
			     } else {
			    	 bt_ir_login.setEnabled(false);
			     }
			 
			   }
			 });
		
		
		bt_ir_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The viewed flag is written before leaving, and finish removes this screen so
				// Back does not return to it.
				informaVisualizacao();
				Intent mainIntent = new Intent(TermoUso.this, LoginActivity.class);
				TermoUso.this.startActivity(mainIntent);
				TermoUso.this.finish();
			}
		});
		
		
	}

	public void informaVisualizacao(){
		SharedPreferences arquivo = getSharedPreferences("Arq_Visualizacao", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = arquivo.edit();
		// Stores 1 under "visualizado" in Arq_Visualizacao; commit writes synchronously, so the
		// flag is saved before the activity finishes.
		editor.putInt("visualizado", 1);
		editor.commit();

	}

}
