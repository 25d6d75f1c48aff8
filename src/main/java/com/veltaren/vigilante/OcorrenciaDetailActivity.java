package com.veltaren.vigilante;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

/**
 * An activity representing a single Ocorrencia detail screen. On tablet-size
 * devices, item details are presented side-by-side with a list of items in a
 * {@link OcorrenciaListActivity}.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link OcorrenciaDetailFragment}.
 */
public class OcorrenciaDetailActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_ocorrencia_detail);
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(0, 55, 118)));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle("Detalhes da Ocorrência");
		LayoutInflater inflator = LayoutInflater.from(this);
		inflator.inflate(R.layout.actionbar_title, null);

		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = getIntent().getExtras();
			OcorrenciaDetailFragment fragment = new OcorrenciaDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.ocorrencia_detail_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. Use NavUtils to
			// navigate up one level in the application structure.
			NavUtils.navigateUpTo(this, new Intent(this,
					OcorrenciaListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void verComentarios(View v){
		
	}
}
