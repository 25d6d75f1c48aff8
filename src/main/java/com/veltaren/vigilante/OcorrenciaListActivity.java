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
import android.view.Window;

/**
 * An activity representing a list of Ocorrencias. This activity has different
 * presentations for single-pane and two-pane layouts. In single-pane mode, the
 * activity presents a list of items, which when touched, lead to a
 * {@link OcorrenciaDetailActivity} representing item details. In two-pane mode,
 * the activity presents the list of items and item details side-by-side.
 * <p>
 * The list of items is a {@link OcorrenciaListFragment} and the item details
 * (if present) is a {@link OcorrenciaDetailFragment}.
 * <p>
 * This activity also implements the required
 * {@link OcorrenciaListFragment.Callbacks} interface to listen for item
 * selections.
 */
public class OcorrenciaListActivity extends FragmentActivity implements
		OcorrenciaListFragment.Callbacks {

	/**
	 * Whether or not the activity is in two-pane mode.
	 */
	private boolean mTwoPane;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_ocorrencia_list);
	
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(0, 55, 118)));
		actionBar.setDisplayShowHomeEnabled(false);
		LayoutInflater inflator = LayoutInflater.from(this);
		inflator.inflate(R.layout.actionbar_title, null);
	
		if (findViewById(R.id.ocorrencia_detail_container) != null) {
			// If the detail container view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((OcorrenciaListFragment) getSupportFragmentManager().findFragmentById(
					R.id.ocorrencia_list)).setActivateOnItemClick(true);
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // This ID represents the Home or Up button. Use NavUtils to
            // navigate up one level in the application structure.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Callback method from {@link OcorrenciaListFragment.Callbacks} indicating
	 * that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String id) {
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString("item_id", id);
			OcorrenciaDetailFragment fragment = new OcorrenciaDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.ocorrencia_detail_container, fragment)
					.commit();

		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, OcorrenciaDetailActivity.class);
			detailIntent.putExtra("item_id", id);
			startActivity(detailIntent);
		}
	}
}
