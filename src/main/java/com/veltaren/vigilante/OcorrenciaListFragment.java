package com.veltaren.vigilante;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.veltaren.vigilante.feed.FeedContent;
import com.veltaren.vigilante.webservice.ServerGetFeed;

import java.util.Iterator;

/**
 * A list fragment representing a list of Ocorrencias. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection. This helps indicate which item is
 * currently being viewed in a {@link OcorrenciaDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class OcorrenciaListFragment extends ListFragment {


	/**
	 * Stays null until onCreateOptionsMenu runs, so changeFilterIconOnOff and every ServerGetFeed
	 * call must cope with a null menu.
	 */
	private Menu mMenu = null;
	private FeedAdapter mAdapter = null;
	private ListView mListView = null;
	private String mCidade ="";
	private Boolean usarFiltros = false;
	private String mFiltros = "";
	private final static int RESULT_FILTROS = 30;

	
	/**
	 * FeedContent lists are static and may have changed while the fragment was hidden. Filter
	 * preferences may also have changed, so the icon is synced again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null && mListView != null) {
			mAdapter.notifyDataSetChanged();
			mListView.invalidate();
		}
		changeFilterIconOnOff();
	}

	/**
	 * Endless scroll: when the last row becomes visible and the server gave a next-page URI, the
	 * next page is requested in "url_append" mode. getListView needs the fragment's view, and
	 * mAdapter must already be set in onCreate.
	 */
	private void initListView(){
		mListView = getListView();
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Do nothing
				}
				@Override
				public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount,int totalItemCount) {
					// The break on "... == ..." occurs if there is not enough ocorrencias to use a scroll view
					if (visibleItemCount == totalItemCount) {
						Log.d("Feed - OnScrollListener","poucas ocorrencias para usar um ScrollView");
					} else if ( firstVisibleItem + visibleItemCount == totalItemCount ) {
						Log.d("Feed - OnScrollListener","Chegou ao ponto final do scroll");

						if ( !FeedContent.NEXT_PAGE_URI.equals("")){
							if (trancarMutex()) {
								Log.d("Feed - OnScrollListener","Carregando novas ocorrencias: " + FeedContent.NEXT_PAGE_URI);
								// NEXT_PAGE_URI is relative, so the server base is put in front of
								// it.
								new ServerGetFeed(getActivity(),mListView,mAdapter,mMenu).execute("url_append","https://dev.vigilante.example:443"+FeedContent.NEXT_PAGE_URI);
							} else {
								Log.d("Feed -- refresh fail", "mutex esta sendo usado");
							}
						}
					}
				}
	     });	
	}


	/**
	 * The static feed is cleared before the lock check, so if the lock is busy the list stays
	 * empty. Saved filters win over the city.
	 */
	public void carregarFeedInicial() {

		FeedContent.ITEMS.clear();
		FeedContent.ITEM_MAP.clear();
		
		if (trancarMutex()) {
			if (usarFiltros) {
				new ServerGetFeed(getActivity(),mListView,mAdapter,mMenu).execute("url", mFiltros);
			} else {
				new ServerGetFeed(getActivity(),mListView,mAdapter,mMenu).execute("normal",mCidade);
			}
		} else {
			Log.d("Feed -- initial load fail", "mutex esta sendo usado");
		}
	}
	
	/**
	 * Builds the filtered request URL from "filtrosprefs" into mFiltros. When filters are off,
	 * mFiltros stays "". Example: city "Rio Claro" and checked types mapped to 2 and 5 give
	 * "cidade__iexact=Rio%20Claro&tipo__tree_id__in=2,5&", then the date parameters, then
	 * "format=json".
	 */
	private void carregandoFiltros() {
		
		// Reset so repeated calls from onActivityResult do not add parameters on top of the old
		// ones.
		mFiltros = "";
		SharedPreferences filtros = getActivity().getSharedPreferences("filtrosprefs", Activity.MODE_PRIVATE);
		usarFiltros = filtros.getBoolean("utilizarFiltros", false);
		
		if (usarFiltros) {
			String cidade = filtros.getString("filtroCidade", "");
			// Without a filter city ("Localização atual" or an unknown one) the feed keeps to its own city.
			if (cidade.equals("")) cidade = mCidade;
			String dtIni = filtros.getString("dataIni", "");
			String dtFim = filtros.getString("dataFim", "");
			Iterator<String> iteratorKey = FiltrosActivity.TIPOS.keySet().iterator();

			// The first checked type writes the parameter name, and later ones are joined with
			// commas.
			Boolean flagNaoTemTipo = true;
			if (!cidade.equals("") && cidade != null) {
				String cidade_url = cidade.replaceAll(" ", "%20");
				mFiltros += "cidade__iexact="+cidade_url+"&";
			}

			while (iteratorKey.hasNext()) {
				String tipo = iteratorKey.next();
				if (filtros.getBoolean(tipo, false)) {
					if (flagNaoTemTipo) {
						mFiltros += "tipo__tree_id__in=";
						flagNaoTemTipo = false;
					} else {
						mFiltros += ",";
					}
					mFiltros += FiltrosActivity.TIPOS.get(tipo);
				}
			}
			// The closing "&" is added only if at least one type was checked.
			if (!flagNaoTemTipo) {
				mFiltros += "&";
			}

			// Dates must be "dd/mm/yyyy". They are sent as "yyyy-mm-dd", and "%20" is an encoded
			// space before the time. Fewer than three parts throws ArrayIndexOutOfBoundsException.
			if (!dtIni.equals("") && dtIni != null) {
				String[] dataInicial = dtIni.split("/");
				mFiltros += "data_de_sinistro__gte=" + dataInicial[2] + "-" + dataInicial[1] + "-" + dataInicial[0] + "%2000:00&";
			}
			// 23:59 makes the end date include the whole day, as 00:00 does for the start date.
			if (!dtFim.equals("") && dtFim != null) {
				String[] dataFinal = dtFim.split("/");
				mFiltros += "data_de_sinistro__lte=" + dataFinal[2] + "-" + dataFinal[1] + "-" + dataFinal[0] + "%2023:59&";
			}
			// Each parameter already ends in "&", so format=json closes the query without a
			// trailing separator.
			mFiltros = "https://dev.vigilante.example:443/api/v1/ocorrencia/?"+mFiltros+"format=json";
		}
	}

    /**
     * Order matters: carregandoFiltros reads mCidade, the feed's city from the "cidade" extra, and
     * carregarFeedInicial reads mListView, usarFiltros and mFiltros, so those must be set first.
     */
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		initListView();
		if ( getActivity().getIntent().hasExtra("cidade") ) {
			mCidade = getActivity().getIntent().getStringExtra("cidade");
		}
		carregandoFiltros();
		carregarFeedInicial();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The lock lives in persistent preferences. Clearing it here keeps a lock left by an
		// earlier instance from blocking every load.
		SharedPreferences update_mutex = getActivity().getSharedPreferences("updatefeedmutex", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = update_mutex.edit();
		editor.putBoolean("locked", false);
		editor.commit();
		
		setHasOptionsMenu(true);
		Context ctx = this.getActivity().getApplicationContext();
		ctx.getResources();
		FeedContent feed = new FeedContent();
		// The adapter is created here, before onActivityCreated, so the scroll listener and the
		// first load always get a non-null adapter.
		mAdapter = new FeedAdapter(ctx, R.layout.feed_list_item, feed);
		setListAdapter(mAdapter);
	}
	
	/**
	 * Test-and-set. A true result means the caller now holds the lock, and it stays held until
	 * something writes "locked" back to false.
	 */
	public boolean trancarMutex () {
		
		boolean trancou = false;
		SharedPreferences update_mutex = getActivity().getSharedPreferences("updatefeedmutex", Activity.MODE_PRIVATE);
		boolean mutex_locked = update_mutex.getBoolean("locked", false);
	    
		if ( mutex_locked ) {
			Log.d("LOCKED MUTEX!","atualizacao do feed foi cancelada por ja ter atualizacao em progresso");
		} else {
			// get the lock
			SharedPreferences.Editor editor = update_mutex.edit();
			editor.putBoolean("locked", true);
			editor.commit();
			trancou = true;
		}
		return trancou;
	}


	 @Override
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater ) {
		 // Kept for the filter icon and handed to ServerGetFeed.
		 mMenu = menu;
	     inflater.inflate(R.menu.feed, menu);
	 }

	 
	 @Override
	 public void onPrepareOptionsMenu(Menu menu) {
		 super.onPrepareOptionsMenu(menu);
		 changeFilterIconOnOff();
	 }
	 
	 
	 /*
	  * Atualiza o feed usando os filtros, se ativos, ou a cidade escolhida pelo usuario
	  */
	 private void refresh() {
		 if (trancarMutex()) {
			 if (usarFiltros) {
				 new ServerGetFeed(getActivity(),mListView,mAdapter,mMenu).execute("url", mFiltros);
			 } else {
				 new ServerGetFeed(getActivity(),mListView,mAdapter,mMenu).execute("normal",mCidade);
			 }
		 } else {
			 Log.d("Feed -- refresh fail","mutex esta sendo usado");
		 }
	}
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     int id = item.getItemId();
	     switch (id){
		     case R.id.action_refresh:
		    	 refresh();
		     break;
		     case R.id.action_config_filtros_feed:
		    	 Intent filtros = new Intent(getActivity(),FiltrosActivity.class);
		    	 // The chosen filters come back in onActivityResult under RESULT_FILTROS.
		    	 startActivityForResult(filtros, RESULT_FILTROS);
		     break;
	     }
	     return super.onOptionsItemSelected(item);
	 }

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(String id);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String id) {
		}
	};

	
	
	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		// position indexes the static FeedContent.ITEMS, which must stay in the adapter's order.
		super.onListItemClick(listView, view, position, id);
		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mCallbacks.onItemSelected(FeedContent.ITEMS.get(position).id);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	private void setActivatedPosition(int position) {
		// INVALID_POSITION unchecks the previously activated row instead of checking a new one.
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // A cancelled filter screen keeps the old filters. Prefs are reloaded before refresh so
		 // it sends the new mFiltros.
		 if (resultCode == Activity.RESULT_OK) {
			 switch(requestCode){
				case RESULT_FILTROS:
					carregandoFiltros();
					changeFilterIconOnOff();
					refresh();
				break;
			 }
		 }
	 }
	 
	 /**
	  * Also reloads usarFiltros from preferences, which refresh and carregarFeedInicial then read.
	  */
	 private void changeFilterIconOnOff() {
		 SharedPreferences filtros = getActivity().getSharedPreferences("filtrosprefs", Activity.MODE_PRIVATE);
		 usarFiltros = filtros.getBoolean("utilizarFiltros", false);
		 if (mMenu!=null) {
			 if (usarFiltros) {
				 mMenu.findItem(R.id.action_config_filtros_feed).setIcon(R.drawable.filtro_on);
			 } else {
				 mMenu.findItem(R.id.action_config_filtros_feed).setIcon(R.drawable.filtro_off);
			 }
		 }
	 }
}
