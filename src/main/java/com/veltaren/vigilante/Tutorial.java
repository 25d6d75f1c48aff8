/*
 * Shows swipeable tutorial pages, then hands off to the terms-of-use screen. The layout is set
 * first, a ViewPager gets a GaleriaImagensAdapter and a PageListener, and the button starts
 * TermoUso and finishes this activity. PageListener records the selected page in currentPage and
 * relabels the button.
 */
package com.veltaren.vigilante;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.veltaren.vigilante.component.ButtonPlus;

public class Tutorial extends Activity {

	private int currentPage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView in chamaTelaTutorial.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		chamaTelaTutorial();
	}
	
	public void chamaTelaTutorial() {
		
		setContentView(R.layout.activity_tutorial);

		// Inicializa a galeria
		verGaleriaTutorial();

		final Button bt_ir_termo = (Button) findViewById(R.id.bt_ir_termo);
		
		bt_ir_termo.setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) {
        	    	Intent mainIntent = new Intent(Tutorial.this, TermoUso.class);	
		        	Tutorial.this.startActivity(mainIntent);
		    		Tutorial.this.finish();
	           }
	       });

	}
	
	public void verGaleriaTutorial() {
		
		ViewPager galeria = (ViewPager) findViewById(R.id.galeria);
		GaleriaImagensAdapter adapter = new GaleriaImagensAdapter(Tutorial.this);

		galeria.setAdapter(adapter);
		PageListener pageListener = new PageListener();
		galeria.setOnPageChangeListener(pageListener);
		
	}
	
		
	private class PageListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
		    currentPage = position;
		    ButtonPlus bt_ir_termo = (ButtonPlus) findViewById(R.id.bt_ir_termo);

		    // At page index 4 the label becomes "Iniciar!"; any other page restores the string
		    // resource, so swiping back from page 4 reverts it.
		    if( currentPage == 4 ){
		    	// Muda o texto do botao para "Iniciar!"
		    	bt_ir_termo.setText("Iniciar!");	
		    }else{
		    	bt_ir_termo.setText(Tutorial.this.getString(R.string.bt_ir_login));	
		    }
		}
		}
	
}
