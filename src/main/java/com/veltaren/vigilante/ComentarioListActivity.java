/*
 * Shows the comment timeline of one occurrence, whose id must arrive as the "ocorrencia_id" intent
 * extra, and lets the logged-in user post comments or ask to remove their own. Every network call
 * is scheduled on the shared Timer and then moved to the UI thread, where a ServerGetLinhaDoTempo
 * or ServerPostComentario request is created and executed. The Timer is cancelled in onStop and
 * recreated in onStart or onResume, so these calls rely on that lifecycle order. Loading more
 * pages on scroll is guarded by a boolean lock kept in the "updatecomentariosmutex" preferences,
 * and that lock is reset when the activity is created. A long press and the adapter's row button
 * both open one confirmation dialog, passing the row through mSelectedPosition.
 */
package com.veltaren.vigilante;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.veltaren.vigilante.component.EditTextPlus;
import com.veltaren.vigilante.component.TextViewPlus;
import com.veltaren.vigilante.model.LinhaDoTempo;
import com.veltaren.vigilante.util.BtnListViewClickListener;
import com.veltaren.vigilante.webservice.ServerGetLinhaDoTempo;
import com.veltaren.vigilante.webservice.ServerPostComentario;
import com.veltaren.vigilante.webservice.ServerPostMode;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An activity representing a list of Comentarios. 
 */
public class ComentarioListActivity extends Activity {
	/**
	 * A list view to show comentarios
	 */
	private ListView mListView;
	
	/**
	 * Read from "user_id" in "userloginprefs". It is empty when nobody is logged in, and that
	 * turns off the long-press delete.
	 */
	private String mIdUsuarioLogado;
	private String mOcorrenciaId;
	
	private EditTextPlus mEditText;
	private CheckBox mCheckBoxAnonimo;
	private LinhaDoTempoAdapter mAdapter = null;
	
	/**
	 * Row chosen for deletion. It starts at INVALID_POSITION so the dialog can reject a
	 * confirmation when no row was picked.
	 */
	private int mSelectedPosition = ListView.INVALID_POSITION;
	
	/**
	 * Created in the constructor, and created again in onStart or onResume after onStop has
	 * cancelled it and set it to null, because a cancelled Timer accepts no new tasks.
	 */
	private Timer mTimer;
	
	public ComentarioListActivity() {
		mTimer = new Timer();
	}

	@Override
	public void onStart() {
	    super.onStart();
	    if (mTimer == null) {
            mTimer = new Timer();
        }
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    if(mTimer == null) {
            mTimer = new Timer();
        }
	    
	    // Reloads each time the activity comes to the foreground. On first launch onCreate has
	    // already queued a load, so two loads are queued.
	    carregarComentarios();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    
	    // Cancelling drops tasks that have not run yet. Setting the field to null lets onStart and
	    // onResume see that a new Timer is needed.
	    mTimer.cancel();
        mTimer = null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Clears a lock that an earlier instance may have left set, since the flag lives in
		// preferences and outlives the activity.
		liberaMutex();
		SharedPreferences Pref = getSharedPreferences("userloginprefs",
				Context.MODE_PRIVATE);

		mIdUsuarioLogado = Pref.getString("user_id", "");
		
		// Has to come before setContentView, because window features cannot be requested once
		// content is set. It enables the spinner turned on further down.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_comentario_list);

		// recupera id da ocorrencia
		if( this.getIntent().hasExtra("ocorrencia_id") ) {
			mOcorrenciaId = this.getIntent().getStringExtra("ocorrencia_id");
		 
	    } else {
	    	// Without the occurrence id the activity is finished, since every request it sends is
	    	// keyed by that id.
	    	Log.e("ComentariosListActivity ERROR!!!", "Faltou passar a ocorrencia_id no Intent");
	    	this.finish();
	    }
		
		mEditText = (EditTextPlus) findViewById(R.id.comentario_descricao);
		mCheckBoxAnonimo = (CheckBox) findViewById(R.id.comentario_anonimo);
		
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(0, 55, 118)));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle("Comentários");
		LayoutInflater inflator = LayoutInflater.from(this);
		inflator.inflate(R.layout.actionbar_title, null);
		Context ctx = this.getApplicationContext();
		
		// Has to run before setAdapter below, because it is what assigns mListView.
		initListView();
		
		// inicia adapter
		mAdapter = new LinhaDoTempoAdapter(ctx, R.layout.comentario_list_item, new BtnListViewClickListener() {
            // The row's button passes its position to excluirComentario, which opens the same
            // dialog as a long press.
            @Override
            public void onBtnClick(int position) {
                excluirComentario(position);
            }
        });
		
		mListView.setAdapter(mAdapter);
		
		// The builder has to exist before any row button or long press can call show().
		initExcluirDialog();
		
		setProgressBarIndeterminateVisibility(true); 

		carregarComentarios();
	}
	
	private void initListView() {
	    
	    mListView = (ListView) findViewById(R.id.lista_comentarios);
	    
	    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // When every row is visible there is nothing to page. Otherwise the last row is on
                // screen when first plus visible equals total, for example first 10, visible 5,
                // total 15.
                if (visibleItemCount == totalItemCount) {
                    // All comentarios fit on the screen, nothing to scroll.
                    Log.d("Comentarios - OnScrollListener", "poucos comentarios para usar um ScrollView");
                    return;
                } else if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    Log.d("Comentarios - OnScrollListener", "Chegou ao ponto final do scroll");
                    
                    // An empty next-page URI means no further page, so no request is made.
                    if(!mAdapter.getNextPageUri().isEmpty()) {
                        // trancarMutex takes the lock only when it is free; after it returns true this
                        // caller holds it.
                        if (trancarMutex()) {
                            Log.d("Comentarios - OnScrollListener"
                                    , "Carregando novos comentarios: "
                                    + mAdapter.getNextPageUri());
                                // Passes "append" as the mode, whereas the no-argument
                                // carregarComentarios passes the empty string.
                                carregarComentarios("append");
                        } else {
                            Log.d("Comentarios -- refresh fail"
                                        , "mutex esta sendo usado");
                        }
                    }
                }
            }
        });
	    
   mListView.setLongClickable(true);
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Deletion is offered only when someone is logged in, the row's author id matches
				// theirs, and the row's comentario_tipo is "D" or "C". Returning true consumes the
				// press. Both ids go through Long.valueOf, so id text that is not a number throws
				// NumberFormatException.
				if( !mIdUsuarioLogado.isEmpty() ) {
					TextViewPlus idUsuario = (TextViewPlus) view.findViewById(R.id.comentario_usuario_id);
					TextViewPlus tipo = (TextViewPlus) view.findViewById(R.id.comentario_tipo);
					
					Long idUsr = Long.valueOf(idUsuario.getText().toString());
					
					if( idUsr.equals(Long.valueOf(mIdUsuarioLogado)) &&
						( tipo.getText().equals("D") || tipo.getText().equals("C")) ) {
						
						mSelectedPosition = pos;
						mAlertDialogBuilder.show();
					
						return true;
					}
				}
				
				return false;
			}
		});	    
	}
	
	/**
	 * Built once in initExcluirDialog and shown again for each request. Its listeners read
	 * mSelectedPosition at the moment of the click, not when the dialog was built.
	 */
	AlertDialog.Builder mAlertDialogBuilder;
	
	private void initExcluirDialog() {
		mAlertDialogBuilder = new AlertDialog.Builder(this);
		mAlertDialogBuilder.setTitle("Deseja excluir comentário?");
		
		mAlertDialogBuilder.setPositiveButton("Excluir", new DialogInterface.OnClickListener() {
	 
		  @Override
		  public void onClick(DialogInterface dialog, int which) {
		    // Ação do botão positivo
			  int position = mSelectedPosition;
			  
			  // INVALID_POSITION (-1) is the initial value, meaning no row was selected.
			  if(position < 0) {
				  Toast.makeText(ComentarioListActivity.this, "Erro ao excluir comentário!", Toast.LENGTH_LONG).show();
				  Log.e("Excluir comentario error!", "posicao selecionada invalida!!");
			  } else {
				  // The row's entry is captured in a final local before scheduling, so the task
				  // sends that entry even if the adapter changes before it runs.
				  final LinhaDoTempo linhaDoTempo = mAdapter.getItemLinhaDoTempo(position);
				  
				  mTimer.schedule(new TimerTask() {
		            @Override
		            public void run() {
		                runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                        // Sends an UPDATE post carrying the entry's message and id, while
		                        // enviarComentario uses CREATE for new comments.
		                        ServerPostComentario post = new ServerPostComentario(ComentarioListActivity.this, ServerPostMode.UPDATE);
		                        post.execute("comentario", linhaDoTempo.getmMensagem(), linhaDoTempo.getmId());
		                    }
		                });
		            }
		        }, 0);
		        
		        // Queued on the same Timer after the post task, so the post request is started
		        // first. When each one finishes depends on the requests themselves.
		        carregarComentarios();
			  }
		  }
		});
		
		mAlertDialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			 
			@Override
		  	public void onClick(DialogInterface dialog, int which) {
				// cancela
		  
		  	}
		});
	}
	
	/**
	 * Records the position for the positive button, then shows the dialog.
	 */
	protected void excluirComentario(Integer position) {
		mSelectedPosition = position;
		mAlertDialogBuilder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.comentarios, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retorno = true;
        Intent intent;
        
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
            break;
        case R.id.voltar_mapa:
            // Returns to MainActivity. CLEAR_TOP finishes the activities above an existing
            // MainActivity in the task instead of stacking a new one on top.
            intent = new Intent(this.getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            break;
        default:
            retorno = super.onOptionsItemSelected(item);
        }
        return retorno;
    }
	
	 /*
     * Metodos para MUTEX
     */
    private void liberaMutex() {
        SharedPreferences update_mutex = getSharedPreferences("updatecomentariosmutex", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = update_mutex.edit();
        editor.putBoolean("locked", false);
        editor.commit();
    }

    /**
     * Checks and then sets the "locked" flag, returning true only when this call changed it from
     * false to true. commit() writes synchronously, so the flag is stored before the method
     * returns.
     */
    public boolean trancarMutex() {
        boolean trancou = false;
        SharedPreferences update_mutex = getSharedPreferences("updatecomentariosmutex", Context.MODE_PRIVATE);
        boolean mutex_locked = update_mutex.getBoolean("locked", false);

        if (mutex_locked == true) {
            Log.d("LOCKED MUTEX!", "atualizacao de comentarios foi cancelada por ja ter atualizacao em progresso");
        } else {
            SharedPreferences.Editor editor = update_mutex.edit();
            editor.putBoolean("locked", true);
            editor.commit();

            trancou = true;
        }

        return trancou;
    }

	/**
	 * Each load goes through the Timer and back to the UI thread via runOnUiThread. There the
	 * request receives the list view and the adapter, and the occurrence id and mode are passed as
	 * its arguments.
	 */
	public void carregarComentarios(final String mode) {
		mTimer.schedule(new TimerTask() {
		    @Override
		    public void run() {
		        runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		                ServerGetLinhaDoTempo getComentarios = new ServerGetLinhaDoTempo(ComentarioListActivity.this,
		                        mListView, mAdapter);
		                getComentarios.execute(mOcorrenciaId, mode);
		            }
		        });
		    }
		}, 0);  
	}
	
	/**
	 * Full reload, using the empty string as the mode.
	 */
	public void carregarComentarios() {
	    carregarComentarios("");
	}
	
	public void enviarComentario(View view) {
		// The trimmed text and the checkbox state are read into finals before the field is
		// cleared, so the scheduled task still sends them. Anonymity is sent as the string "true"
		// or "false".
		final String msg = mEditText.getText().toString().trim();
		final String anonimo = mCheckBoxAnonimo.isChecked() ? "true" : "false";
		
		// Input that is only whitespace is empty after trim, so it only shows a prompt and nothing
		// is sent.
		if(msg.equals(""))
			Toast.makeText(this, "Digite o seu comentário!", Toast.LENGTH_LONG).show();
		else {
		    
			mTimer.schedule(new TimerTask() {
		        @Override
		        public void run() {
		            runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                    ServerPostComentario post = new ServerPostComentario(ComentarioListActivity.this, ServerPostMode.CREATE);
		                    post.execute("comentario", msg, mOcorrenciaId, anonimo);
		                }
		            });
		        }
		    }, 0);
		    
		    mEditText.clearComposingText();
			mEditText.setText("");
			// The reload is queued on the Timer after the post task.
			carregarComentarios();
			
			// fecha o teclado
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard, using the window token of the edit field.
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}
}
