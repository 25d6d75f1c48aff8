/*
 * Splash screen that shows its layout and, after three seconds, opens LoginActivity if the private
 * preference "visualizado" in "Arq_Visualizacao" equals 1, otherwise Tutorial, and then finishes
 * itself.
 */
package com.veltaren.vigilante;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class InicioActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which chamaTelaInicio calls next.
		requestWindowFeature ( Window.FEATURE_NO_TITLE ); 
		
		chamaTelaInicio();
	}

	public void chamaTelaInicio() {
		setContentView ( R.layout.activity_inicio );

		SharedPreferences arquivo = getSharedPreferences("Arq_Visualizacao", MODE_PRIVATE);
		// A missing key reads as 0, so the tutorial opens until the value 1 is stored.
		int visualizado = arquivo.getInt("visualizado", 0);
		if(visualizado == 1){
			chamaLogin();
		}else{
			chamaTutorial();
		}
	}

	public void chamaTutorial() {
		new Handler().postDelayed(new Runnable() {
			public void run() { 
				// Back during the splash has already closed it: nothing is opened.
				if (isFinishing()) return;
				Intent mainIntent = new Intent ( InicioActivity.this, Tutorial.class ); 
				startActivity ( mainIntent ); 
				finish();
			}
		}, 3000 ); 
	}
	
	public void chamaLogin() {
		new Handler().postDelayed(new Runnable() {
			public void run() { 
				// Back during the splash has already closed it: nothing is opened.
				if (isFinishing()) return;
				Intent mainIntent = new Intent ( InicioActivity.this, LoginActivity.class ); 
				startActivity ( mainIntent ); 
				finish();
			}
		}, 3000 ); 
	}
}
