/*
 * Runs the form for registering an occurrence report: a description, anonymity and private-report
 * flags, date and time, a category chosen from up to three linked spinners, and an optional photo.
 * The category lists come from a JSON array of tipo records cached in SharedPreferences, and the
 * sub-category spinners are rebuilt whenever a parent is selected. On submit, attemptRegister
 * checks the category, then the user supplies a position either from GPS, which is
 * reverse-geocoded and confirmed in a dialog, or by picking a point in GetPositionActivity.
 * registrarOcorrencia then copies the form into the shared mOcorrencia and posts it with
 * ServerPostOcorrencia. mOcorrencia collects image, position and address data across callbacks,
 * and mRegisterTask stays set while a send is pending, which blocks a second send.
 */
package com.veltaren.vigilante;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.veltaren.vigilante.component.SpinnerAdapterPlus;
import com.veltaren.vigilante.component.TextViewPlus;
import com.veltaren.vigilante.model.Ocorrencia;
import com.veltaren.vigilante.util.BitmapUtil;
import com.veltaren.vigilante.util.DatePickerFragment;
import com.veltaren.vigilante.util.GPSTracker;
import com.veltaren.vigilante.util.TimePickerFragment;
import com.veltaren.vigilante.util.VigilanteConfig;
import com.veltaren.vigilante.webservice.GeocoderGetAddressComponents;
import com.veltaren.vigilante.webservice.GeocoderGetAddressComponentsResponse;
import com.veltaren.vigilante.webservice.HttpUtil;
import com.veltaren.vigilante.webservice.ServerGetTiposOcorrencia;
import com.veltaren.vigilante.webservice.ServerPostOcorrencia;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Implements GeocoderGetAddressComponentsResponse so that the GeocoderGetAddressComponents task
 * started from the location dialog reports back through onGeocoderCompleted.
 */
public class CadastrarOcorrenciaActivity extends FragmentActivity implements GeocoderGetAddressComponentsResponse {
    // UI references.
    private EditText mDescricaoField;
    private CheckBox mAnonimoField;
    private CheckBox mDenunciaPrivadaField;
    /**
     * Explanation text that the private-report checkbox listener shows only while the box is
     * checked.
     */
    private TextViewPlus mDenunciaPrivadaFieldExplicacao;
    private EditText mDataField;
    private EditText mHoraField;
    /**
     * The three spinners hold categories of level 0, 1 and 2; the two sub-category spinners are
     * made visible only when the selected parent has children, and that visibility decides which
     * spinner attemptRegister and registrarOcorrencia read.
     */
    private Spinner mTipoField;
    private Spinner mSubTipoField;
    private Spinner mSubTipoField2;
    private ImageView mImagemUmView;

    // Task used to register the user request
    private ServerPostOcorrencia mRegisterTask = null;

    // ProgressDialog for register task
    private ProgressDialog mProgressDialog;
    /**
     * Handed to ServerPostOcorrencia together with the progress dialog; its only button returns
     * RESULT_OK to the caller and finishes the activity.
     */
    private Dialog mCadastroDialog;
    /**
     * Shows the geocoded address; its positive button sends the report, its negative button opens
     * the map picker so the user can choose another point.
     */
    private Dialog mAddressConfirmDialog;
    private AlertDialog mGetLocationDialog;
    private AlertDialog mGetImageDialog;

    // Values for registration
    private String mDescricao;
    private Date mData;
    /**
     * The report being built, created once per activity; image paths and bitmaps, geolocation,
     * address parts and form values are written into it by different callbacks before
     * registrarOcorrencia sends it.
     */
    private Ocorrencia mOcorrencia;
    /**
     * Set from GPS or from the map result; onActivityResult resets it first so that a null value
     * afterwards means no valid position came back.
     */
    private LatLng mPosition;

    /**
     * Each list runs parallel to its spinner: entry i holds the resource_uri for spinner item i,
     * entry 0 is "" for the prompt item, and the sub-category lists end with the parent's uri for
     * "Outros".
     */
    private ArrayList<String> mSpinnerTiposUri = new ArrayList<String>();
    private ArrayList<String> mSpinnerSubTiposUri = new ArrayList<String>();
    private ArrayList<String> mSpinnerSubTipos2Uri = new ArrayList<String>();
    /**
     * All tipo records (with level, nome, resource_uri and parent) parsed from the cache; while it
     * is null the sub-category listeners do nothing.
     */
    private JsonArray mDatasets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; this one provides the title-bar
        // spinner that is switched on while geocoding runs.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The dialogs are built before the form because listeners set up below show them and keep
        // references to them.
        initProgressDialog();
        initCadastroDialog();
        initAddressConfirmDialog();
        initGetImageDialog();
        initGetLocationDialog();

        // Created before any listener is attached because the image, location and geocoder
        // callbacks all write into it.
        mOcorrencia = new Ocorrencia();

        setContentView(R.layout.activity_cadastrar_ocorrencia);
        setupActionBar();
        
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(0, 55, 118)));
        actionBar.setDisplayShowHomeEnabled(false);
        
        LayoutInflater inflator = LayoutInflater.from(this);
        inflator.inflate(R.layout.actionbar_title, null);

        // Set up the form.
        mDescricaoField = (EditText) findViewById(R.id.ocorrencia_descricao);
        mAnonimoField = (CheckBox) findViewById(R.id.ocorrencia_anonimo);
        mDenunciaPrivadaField = (CheckBox) findViewById(R.id.ocorrencia_privada);
        mDenunciaPrivadaFieldExplicacao = (TextViewPlus) findViewById(R.id.textDenunciaPrivadaExplicacao);
        // Keeps the explanation text in step with the checkbox: visible while checked, removed
        // from the layout otherwise.
        mDenunciaPrivadaField.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) mDenunciaPrivadaFieldExplicacao.setVisibility(View.VISIBLE);
                else mDenunciaPrivadaFieldExplicacao.setVisibility(View.GONE);
            }
        });

        initDataHoraFields();

        mTipoField = (Spinner) findViewById(R.id.ocorrencia_tipo);
        mSubTipoField = (Spinner) findViewById(R.id.ocorrencia_subtipo1);
        mSubTipoField2 = (Spinner) findViewById(R.id.ocorrencia_subtipo2);

        // Fills the top-level spinner from the cached tipos, or starts a server fetch when no
        // cached array exists.
        fillTiposOcorrencia();
        mTipoField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The listener rebuilds the level-1 spinner from the records whose parent has the
                // selected name.
                if (mDatasets != null) { // if the tipos are loaded
                    // This preference file maps each resource_uri to its nome (it is written in
                    // getTipo.onPostExecute), so a parent uri is turned into a name and compared
                    // with the selected spinner text.
                    SharedPreferences tipos_prefs = getSharedPreferences("userocorrenciatiposprefs", MODE_PRIVATE);
                    ArrayList<String> subtipo = new ArrayList<String>();
                    String parent = "";
                    String parent_uri = "";
                    String match_parent_uri = "";
                    String selected_item = (String)adapterView.getItemAtPosition(position);

                    for (int i = 0; i < mDatasets.size(); i += 1) {
                        JsonObject dataset = mDatasets.get(i).getAsJsonObject();

                        // A JSON null parent, as on top-level records, becomes "", which is then
                        // looked up like any other key.
                        if (dataset.get("parent").isJsonNull()) parent_uri = "";
                        else parent_uri = dataset.get("parent").getAsString();

                        parent = tipos_prefs.getString(parent_uri, "");
                        // Matching is by display name, so children of every parent whose name
                        // equals the selected text are collected together; the non-empty test
                        // keeps records with an unknown parent out.
                        if (!parent.equals("") && dataset.get("level").getAsString().equals("1") && parent.equals(selected_item)) {
                            match_parent_uri = parent_uri;
                            // The prompt item and the reset of the uri list happen only when the
                            // first child is found; with no children the old uri list is left as
                            // it is, but the spinner is then hidden and never read.
                            if (subtipo.size() == 0) {
                                subtipo.add("Selecione a Sub-Categoria");
                                mSpinnerSubTiposUri.clear();
                                mSpinnerSubTiposUri.add("");
                            }
                            subtipo.add(dataset.get("nome").getAsString());
                            mSpinnerSubTiposUri.add(dataset.get("resource_uri").getAsString());
                        }
                    }
                    // With no level-1 children both sub-category spinners are hidden, since level
                    // 2 can only be reached through level 1.
                    if (subtipo.size() == 0) {
                        mSubTipoField.setVisibility(View.GONE);
                        mSubTipoField2.setVisibility(View.GONE);
                    } else {
                        mSubTipoField.setVisibility(View.VISIBLE);

                        // "Outros" maps to the parent tipo
                        subtipo.add("Outros");
                        // match_parent_uri is the parent uri of the last matching child, so
                        // "Outros" submits the selected category itself; for children X and Y the
                        // items are [prompt, X, Y, Outros] with uris ["", uX, uY, uParent].
                        mSpinnerSubTiposUri.add(match_parent_uri);

                        // A new adapter replaces the old one, so a previously chosen sub-category
                        // is discarded whenever the top-level choice changes.
                        SpinnerAdapterPlus mySpinnerArrayAdapter = new SpinnerAdapterPlus(CadastrarOcorrenciaActivity.this,
                                android.R.layout.simple_spinner_item, subtipo);
                        mySpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mSubTipoField.setAdapter(mySpinnerArrayAdapter);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Same rebuild one level down: level-2 records whose parent name equals the chosen level-1
        // item fill the third spinner.
        mSubTipoField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (mDatasets != null) { // if the tipos are loaded
                    SharedPreferences tipos_prefs = getSharedPreferences("userocorrenciatiposprefs", MODE_PRIVATE);
                    ArrayList<String> subtipo = new ArrayList<String>();
                    String parent = "";
                    String parent_uri = "";
                    String match_parent_uri = "";
                    String selected_item = (String)adapterView.getItemAtPosition(position);

                    for (int i = 0; i < mDatasets.size(); i += 1) {
                        JsonObject dataset = mDatasets.get(i).getAsJsonObject();

                        if (dataset.get("parent").isJsonNull()) parent_uri = "";
                        else parent_uri = dataset.get("parent").getAsString();

                        parent = tipos_prefs.getString(parent_uri, "");
                        // Unlike the level-1 test there is no non-empty check on the parent name,
                        // since the selected text is being compared and a match needs equal names.
                        if (dataset.get("level").getAsString().equals("2") && parent.equals(selected_item)) {
                            match_parent_uri = parent_uri;
                            if (subtipo.size() == 0) {
                                subtipo.add("Selecione a Sub-Categoria");
                                mSpinnerSubTipos2Uri.clear();
                                mSpinnerSubTipos2Uri.add("");
                            }
                            subtipo.add(dataset.get("nome").getAsString());
                            mSpinnerSubTipos2Uri.add(dataset.get("resource_uri").getAsString());
                        }
                    }

                    // Only the third spinner is hidden here; the level-1 spinner stays visible as
                    // the user's current choice.
                    if (subtipo.size() == 0) {
                        mSubTipoField2.setVisibility(View.GONE);
                    } else {
                        mSubTipoField2.setVisibility(View.VISIBLE);

                        // "Outros" maps to the parent tipo
                        subtipo.add("Outros");
                        // As above, "Outros" maps back to the level-1 parent uri of the matched
                        // children.
                        mSpinnerSubTipos2Uri.add(match_parent_uri);

                        SpinnerAdapterPlus mySpinnerArrayAdapter = new SpinnerAdapterPlus(CadastrarOcorrenciaActivity.this,
                                android.R.layout.simple_spinner_item, subtipo);
                        mySpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mSubTipoField2.setAdapter(mySpinnerArrayAdapter);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Wires the image area to the photo source dialog and keeps the thumbnail view for
        // results.
        initImageViews();

        Button bt_cad_ocorrencia = (Button) findViewById(R.id.cadastrar_ocorrencia_button);
        bt_cad_ocorrencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Location is asked for only after the category passes validation; the send itself
                // happens later from the location flow.
                if (attemptRegister()) {
                    mGetLocationDialog.show();
                }
            }
        });
    }

    /**
     * Returns false while a send task is set, so a second press does nothing until the task is
     * cleared after a failure or a cancel.
     */
    public Boolean attemptRegister() {
        if (mRegisterTask != null) return false;

        boolean cancel = false;
        View focusView = null;

        // Only the deepest visible spinner is checked, in the same order registrarOcorrencia uses
        // to pick the uri; for example with level 1 visible and level 2 hidden, level 1 at
        // position 0 (the prompt) cancels.
        if (mSubTipoField2.getVisibility() == View.VISIBLE) {
            if (mSubTipoField2.getSelectedItemPosition() == 0) {
                focusView = mSubTipoField2;
                cancel = true;
            }
        } else if (mSubTipoField.getVisibility() == View.VISIBLE) {
            if (mSubTipoField.getSelectedItemPosition() == 0) {
                focusView = mSubTipoField;
                cancel = true;
            }
        } else if (mTipoField.getSelectedItemPosition() <= 0) {
            focusView = mTipoField;
            cancel = true;
        }

        if (cancel) {
            // performClick opens the offending spinner's drop-down so the user can pick directly.
            focusView.performClick();
            Toast.makeText(getApplicationContext(), "Por favor, preencha o tipo da ocorrência!", Toast.LENGTH_LONG).show();
            Log.e("Cadastrar ocorrencia - getTipos", "Tipo de ocorrencia invalido!");
            return false;
        }

        return true;
    }

    private void initProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Enviando ocorrência...");
        // The dialog is cancelable so that the user can abandon a send; the listener below then
        // drops the task.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            /**
             * Called when the ProgressDialog is cancelled. Cancels the pending register task.
             *
             * @param dialog	DialogInterface element that called this function
             */
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clearing mRegisterTask lets attemptRegister and registrarOcorrencia start a new
                // send; cancel(true) allows the running task to be interrupted.
                if (mRegisterTask != null) {
                    if (!mRegisterTask.isCancelled()) {
                        mRegisterTask.cancel(true);
                        mRegisterTask = null;
                    }
                }
            }
        });
    }

    private void initCadastroDialog() {
        // The null checks make each init method build its dialog only once.
        if (mCadastroDialog == null) {
            Dialog dialog = new Dialog(this, R.style.CustomAlertDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.dialog_ocorrencia_concluida);

            Button voltar = (Button) dialog.findViewById(R.id.btVoltarMenu);
            voltar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress dialog is dismissed before finish() so no dialog window remains
                    // attached to the closing activity.
                    if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
                    Intent it = new Intent();
                    setResult(RESULT_OK, it);
                    mCadastroDialog.dismiss();
                    finish();
                }
            });

            mCadastroDialog = dialog;
        }
    }

    private void initAddressConfirmDialog() {
        if (mAddressConfirmDialog == null) {
            // The view is inflated separately so its buttons can be wired before it becomes the
            // dialog's content; onGeocoderCompleted later finds the address text view through the
            // dialog.
            View dialog_view = getLayoutInflater().inflate(R.layout.dialog_address_confirm, null);

            Dialog dialog = new Dialog(this, R.style.CustomAlertDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);

            Button negative = (Button) dialog_view.findViewById(R.id.bt_negative);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rejecting the address opens the map picker; its result arrives in
                    // onActivityResult under GET_LATLNG_RESPONSE, which clears the geocoded
                    // address and sends.
                    Intent it = new Intent(CadastrarOcorrenciaActivity.this, GetPositionActivity.class);
                    startActivityForResult(it, GetPositionActivity.GET_LATLNG_RESPONSE);
                }
            });

            Button positive = (Button) dialog_view.findViewById(R.id.bt_positive);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting sends the report with the address that onGeocoderCompleted stored.
                    registrarOcorrencia();
                }
            });

            dialog.setContentView(dialog_view);

            mAddressConfirmDialog = dialog;
        }
    }

    private void initGetImageDialog() {
        if (mGetImageDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Deseja tirar foto ou usar uma já existente?");
            builder.setPositiveButton("Selecionar foto", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Below API 19 the picker uses ACTION_GET_CONTENT through a chooser; from
                        // API 19 it uses ACTION_PICK on the media store, and each path has its own
                        // request code because onActivityResult decodes them differently.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            Log.d("Intent Normal", "api < 19 workaround");
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, "Escolha a foto"), PICK_IMAGE);
                        } else {
                            Log.d("Intent KITKAT", "teste kitkat");
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(intent, PICK_IMAGE_KITKAT);
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Erro ao selecionar imagem!", Toast.LENGTH_LONG).show();
                        Log.e(e.getClass().getName(), e.getMessage(), e);
                    }
                }
            });

            builder.setNegativeButton("Tirar nova foto", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera is told to write the full photo into this new file, and its path
                    // is stored in mOcorrencia before launch because the CAPTURE_IMAGE branch
                    // reads the path back from there.
                    File photo_file = BitmapUtil.getNewImageFile();
                    if (photo_file == null) {
                        Toast.makeText(getApplicationContext(), "Erro ao criar aqruivo de imagem!", Toast.LENGTH_LONG).show();
                        Log.e("Photo imagem error", "Erro ao tentar criar imagem a ser tirada pela camera");
                    } else {
                        mOcorrencia.setImagemUm(photo_file.getAbsolutePath());
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo_file));

                        // The intent is started only if some app can handle it; otherwise nothing
                        // opens, although the file path is already stored.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(intent, CAPTURE_IMAGE);
                        }
                    }
                }
            });

            mGetImageDialog = builder.create();
        }
    }

    private void initGetLocationDialog() {
        if (mGetLocationDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Em qual ponto ocorreu o incidente?");
            builder.setPositiveButton("Minha localização", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // GPS path: the fix becomes a "lat,lng" string, for example -23.5 and -46.6
                    // give "-23.5,-46.6", which is stored and sent to the async geocoder that
                    // calls onGeocoderCompleted.
                    GPSTracker gps = new GPSTracker(CadastrarOcorrenciaActivity.this);

                    // check if GPS enabled
                    if (gps.canGetLocation()){
                        Location location = gps.getLocation();
                        if (location != null) {
                            double latitude = location.getLatitude();
                            double longitude = location.getLongitude();

                            mPosition = new LatLng(latitude, longitude);
                            String geolocation_str = mPosition.latitude + "," + mPosition.longitude;

                            mOcorrencia.setGeoLocationString(geolocation_str);
                            GeocoderGetAddressComponents geocoder = new GeocoderGetAddressComponents(CadastrarOcorrenciaActivity.this, geolocation_str);
                            geocoder.execute();
                            // The title-bar spinner stays on until onGeocoderCompleted turns it
                            // off.
                            setProgressBarIndeterminateVisibility(true);
                        } else {
                            Toast.makeText(getApplicationContext(), "Não foi possível pegar sua localização. Por favor, indique um ponto no mapa.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // When location cannot be obtained at all, the tracker shows its settings
                        // prompt and no position is set.
                        gps.showSettingsAlert();
                    }
                }
            });
            builder.setNegativeButton("Indicar no mapa", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Map path: the chosen point arrives in onActivityResult, which sends the
                    // report right away without an address confirmation.
                    Intent it = new Intent(CadastrarOcorrenciaActivity.this, GetPositionActivity.class);
                    startActivityForResult(it, GetPositionActivity.GET_LATLNG_RESPONSE);
                }
            });
            mGetLocationDialog = builder.create();
        }
    }

    private void initImageViews() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.linear_carregar_imagem);
        // Tapping the image area opens the choice between gallery and camera; the result thumbnail
        // is drawn into mImagemUmView.
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGetImageDialog.show();
            }
        });

        mImagemUmView = (ImageView) findViewById(R.id.ocorrencia_imagem_um);
    }

    private void initDataHoraFields() {
        mDataField = (EditText) findViewById(R.id.ocorrencia_data);
        // The pickers open when a field gains focus; showDatePickerDialog and showTimePickerDialog
        // open the same fragments on a click.
        mDataField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.setEditText(mDataField);
                    newFragment.show(getFragmentManager(), "datePicker");
                } else {
                    Log.d("DataField", "lost Focus! do nothing.");
                }
            }
        });

        mHoraField = (EditText) findViewById(R.id.ocorrencia_hora);
        mHoraField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    TimePickerFragment newFragment = new TimePickerFragment();
                    newFragment.setEditText(mHoraField);
                    newFragment.show(getFragmentManager(), "timePicker");
                } else {
                    Log.d("HoraField", "lost Focus! do nothing.");
                }
            }
        });

        // Both fields start with the current date and time in "dd/MM/yyyy" and "HH:mm", the same
        // formats registrarOcorrencia parses after appending ":00".
        Calendar c = Calendar.getInstance();
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy", VigilanteConfig.LOCALE_PTBR);
        mDataField.setText(df.format(c.getTime()));

        DateFormat df1 = new SimpleDateFormat("HH:mm", VigilanteConfig.LOCALE_PTBR);
        mHoraField.setText(df1.format(c.getTime()));
    }

    /**
     * Request codes for the three image sources; they must also differ from
     * GetPositionActivity.GET_LATLNG_RESPONSE, which the same switch handles.
     */
    private static final int PICK_IMAGE = 1;
    private static final int PICK_IMAGE_KITKAT = 2;
    private static final int CAPTURE_IMAGE = 3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, which leaves any earlier image or position in
        // mOcorrencia unchanged.
        if (resultCode != RESULT_OK) return;

        Bitmap bitmap = null;
        Bitmap thumbnail = null;

        switch (requestCode) {
            case GetPositionActivity.GET_LATLNG_RESPONSE:
                /* Result from GetPositionActivity */
                mPosition = null;

                // Both extras must be present; getDoubleExtra returns 999.0 when one is missing,
                // and a value equal to 999.0 is then treated as no position.
                if ((data.hasExtra("latitude") && data.hasExtra("longitude"))) {
                    double latitude = data.getDoubleExtra("latitude", 999.0);
                    double longitude = data.getDoubleExtra("longitude", 999.0);

                    if ((latitude != 999.0) &&
                            (longitude != 999.0))
                    {
                        mPosition = new LatLng(latitude, longitude);
                        mOcorrencia.setGeoLocationString(mPosition.latitude + "," + mPosition.longitude);
                        mOcorrencia.setAddress(null); // an address from "Minha localização" was rejected: fill it from the new point
                        // The report is sent immediately with the map point; since the address was
                        // cleared, registrarOcorrencia takes its geolocation branch.
                        registrarOcorrencia();
                    }
                }
                if (mPosition == null) {
                    Toast.makeText(getApplicationContext(), "Erro de localização. Tente mais tarde.", Toast.LENGTH_LONG).show();
                    Log.e("Falha ao pegar a geolocalizacao", "Activity GetPosition nao retornou um valor valido.");
                }
                break;
            case PICK_IMAGE:
                // Gallery path below API 19: the Uri is resolved to a file path, then a full
                // bitmap and a 300x300 thumbnail are decoded and both are rotated by the photo's
                // EXIF angle.
                Uri selectedImageUri = data.getData();

                Log.d("Image Uri", selectedImageUri.toString());
                String filePath = null;
                try {
                    // MEDIA GALLERY
                    String selectedImagePath = BitmapUtil.getImagePath(selectedImageUri, this);

                    if(selectedImagePath!=null){
                        filePath = selectedImagePath;
                        Log.d("Image Path -- Gallery", filePath);
                    } else {
                        Toast.makeText(getApplicationContext(), "Caminho de arquivo não encontrado", Toast.LENGTH_LONG).show();
                        Log.e("Bitmap", "Unknown path");
                    }

                    if (filePath != null) {
                        Bitmap bm = BitmapUtil.decodeFile(filePath);
                        Bitmap tb = BitmapUtil.getScaledBitmap(filePath, 300, 300);

                        int rotation = getCameraPhotoOrientation(filePath);

                        Matrix rotateRight = new Matrix();
                        rotateRight.preRotate(rotation);

                        // createBitmap with the rotation matrix and filtering gives an upright
                        // copy; for a 90 degree tag a 4000x3000 image becomes 3000x4000.
                        bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), rotateRight, true);
                        thumbnail = Bitmap.createBitmap(tb, 0, 0, tb.getWidth(), tb.getHeight(), rotateRight, true);

                        if (bitmap == null) {
                            Toast.makeText(getApplicationContext(), "Erro ao carregar imagem", Toast.LENGTH_LONG).show();
                            Log.e("Bitmap decode error", "Erro ao criar bitmap");
                            // break leaves the switch, so no bitmap is stored and the thumbnail is
                            // left unchanged.
                            break;
                        }

                        // The full-size bitmap goes into the report while only the thumbnail is
                        // displayed.
                        mOcorrencia.setImagemUmObject(bitmap);
                        if (thumbnail != null) {
                            mImagemUmView.setImageBitmap(thumbnail);
                            mImagemUmView.setPadding(0, 0, 0, 0);
                        }
                    } else {
                        Log.e("Cadastrar", "Bitmap not found or not selected");
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
                    Log.e(e.getClass().getName(), e.getMessage(), e);
                }
                break;
            case PICK_IMAGE_KITKAT:
                // From API 19 the image is read through a file descriptor from the
                // ContentResolver; the resolved path is still used for the decode options and for
                // reading the EXIF orientation.
                Uri selectedImageUriKitKat = data.getData();
                Log.d("Image Uri", selectedImageUriKitKat.toString());
                String filePathKitKat = BitmapUtil.getImagePath(selectedImageUriKitKat, this);

                try {
                    ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(selectedImageUriKitKat, "r");
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                    Bitmap bm = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, BitmapUtil.imageOptions(filePathKitKat));
                    Bitmap tb = BitmapUtil.getScaledBitmap(fileDescriptor, 300, 300);

                    // The descriptor is closed only after both decodes, since both read from it.
                    parcelFileDescriptor.close();

                    int rotation = getCameraPhotoOrientation(filePathKitKat);

                    Matrix rotateRight = new Matrix();
                    rotateRight.preRotate(rotation);

                    // Either decode may yield null here; a missing full bitmap stops the branch
                    // below, while a missing thumbnail only skips the preview.
                    if (bm != null) bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), rotateRight, true);
                    if (tb != null) thumbnail = Bitmap.createBitmap(tb, 0, 0, tb.getWidth(), tb.getHeight(), rotateRight, true);

                    if (bitmap == null) {
                        Toast.makeText(getApplicationContext(), "Erro ao carregar imagem", Toast.LENGTH_LONG).show();
                        Log.e("Bitmap decode error", "Erro ao criar bitmap");
                        break;
                    }

                    mOcorrencia.setImagemUmObject(bitmap);
                    if (thumbnail != null) {
                        mImagemUmView.setImageBitmap(thumbnail);
                        mImagemUmView.setPadding(0, 0, 0, 0);
                    }
                } catch (FileNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "Erro ao carregar imagem", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case CAPTURE_IMAGE:
                try {
                    // The camera branch reads back the file path stored before the camera was
                    // launched.
                    String photo_path = mOcorrencia.getImagemUm();

                    if (photo_path != null) {
                        Bitmap bm = BitmapUtil.decodeFile(photo_path);
                        Bitmap tb = BitmapUtil.getScaledBitmap(photo_path, 300, 300);

                        int rotation = getCameraPhotoOrientation(photo_path);

                        Matrix rotateRight = new Matrix();
                        rotateRight.preRotate(rotation);

                        bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), rotateRight, true);
                        thumbnail = Bitmap.createBitmap(tb, 0, 0, tb.getWidth(), tb.getHeight(), rotateRight, true);
                    }
                    // When no bitmap could be decoded from the file, the "data" extra from the
                    // camera result is used for both the report and the preview.
                    if (bitmap == null && data != null) {
                        Bundle extras = data.getExtras();
                        bitmap = (Bitmap) extras.get("data");
                        thumbnail = bitmap;

                        if (bitmap == null) {
                            Toast.makeText(getApplicationContext(), "Erro ao pegar imagem da câmera", Toast.LENGTH_LONG).show();
                            Log.e("Camera ERROR", "Imagem da camera nao pode ser enviada");
                            break;
                        }
                    }

                    mOcorrencia.setImagemUmObject(bitmap);
                    if (thumbnail != null) {
                        mImagemUmView.setImageBitmap(thumbnail);
                        mImagemUmView.setPadding(0, 0, 0, 0);
                    }
                } catch (OutOfMemoryError e) {
                    Toast.makeText(getApplicationContext(), "Sem memória no celular! Feche aplicativos e tente novamente.", Toast.LENGTH_LONG).show();
                    Log.e(e.getClass().getName(), e.getMessage(), e);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "ERRO: Falha interna", Toast.LENGTH_LONG).show();
                    Log.e(e.getClass().getName(), e.getMessage(), e);
                }
                break;
        }
    }

    /**
     * Turns the EXIF orientation tag into clockwise degrees for Matrix.preRotate: ROTATE_90 gives
     * 90, ROTATE_180 gives 180, ROTATE_270 gives 270; every other value, a missing tag or any
     * failure reading the file gives 0, so the image is left unrotated.
     */
    private int getCameraPhotoOrientation(String imagePath) {
        int rotate = 0;
        try {
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button returns to the parent activity declared for this one instead of simply
        // going back.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

    /**
     * Called from the address confirmation and from the map result; it copies the form into
     * mOcorrencia and starts the send.
     */
    public void registrarOcorrencia() {
        // mRegisterTask stays set after a successful send and during a pending one, so repeated
        // calls are ignored; only a non-2xx result or a cancel clears it.
        if (mRegisterTask != null) {
            return;
        }

        // The confirmation dialog is closed before the progress dialog appears, since each early
        // return below dismisses only the progress dialog.
        if (mAddressConfirmDialog.isShowing()) mAddressConfirmDialog.dismiss();
        mProgressDialog.show();

        // getUser
        SharedPreferences user_prefs = getSharedPreferences("userloginprefs", MODE_PRIVATE);
        // The user uri written at login is required; when it is empty the send is abandoned with a
        // restart message.
        String user_uri =  user_prefs.getString("user_uri", "");

        if (user_uri.equals("")) {
            Toast.makeText(getApplicationContext(), "Erro. Por favor, reinicie o aplicativo.", Toast.LENGTH_LONG).show();
            Log.e("Cadastrar ocorrencia - getUser", "Usuario nao logado! Ou tipo selecionado invalido.");
            mProgressDialog.dismiss();
            return;
        } else { mOcorrencia.setUsuario(user_uri); }

        String tipo_selected_uri = "";
        // The uri comes from the deepest visible spinner, the same order attemptRegister checks;
        // for example level-1 items [prompt, X, Y, Outros] at position 3 give the parent's uri.
        if (mSubTipoField2.getVisibility() == View.VISIBLE) {
            tipo_selected_uri = mSpinnerSubTipos2Uri.get(mSubTipoField2.getSelectedItemPosition());
            Log.d("Selected subtipo 2", tipo_selected_uri);

        } else if (mSubTipoField.getVisibility() == View.VISIBLE) {
            tipo_selected_uri = mSpinnerSubTiposUri.get(mSubTipoField.getSelectedItemPosition());
            Log.d("Selected subtipo 1", tipo_selected_uri);

        } else {
            tipo_selected_uri = mSpinnerTiposUri.get(mTipoField.getSelectedItemPosition());
            Log.d("Selected tipo", tipo_selected_uri);
        }

        // An empty uri means the prompt item is selected, so the send stops before anything is
        // built.
        if (!tipo_selected_uri.equals("")) {
            mOcorrencia.setTipo(tipo_selected_uri);
        } else {
            Toast.makeText(getApplicationContext(), "Por favor, preencha o tipo da ocorrência!", Toast.LENGTH_LONG).show();
            Log.e("Cadastrar ocorrencia - getTipos", "Tipo de ocorrencia invalido!");
            mProgressDialog.dismiss();
            return;
        }

        // Builds the full timestamp, e.g. date text plus " " plus "14:30" plus ":00" gives
        // "dd/MM/yyyy 14:30:00", which is parsed and reformatted as "yyyy-MM-dd HH:mm:ss"; text
        // that doesn't fit the pattern raises ParseException.
        String datetime_str = mDataField.getText().toString() + " " + mHoraField.getText().toString() + ":00";

        DateFormat input_format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", VigilanteConfig.LOCALE_PTBR);
        DateFormat output_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VigilanteConfig.LOCALE_PTBR);

        Date new_date;

        try {
            new_date = input_format.parse(datetime_str);

            mOcorrencia.setDataDeSinistro(new_date);
            mOcorrencia.setDataDeSinistroString(output_format.format(new_date));
            mOcorrencia.setDescricao(mDescricaoField.getText().toString().trim());
            mOcorrencia.setAnonimo(mAnonimoField.isChecked());
            // The flag stored is "P" for a private report and "S" otherwise.
            mOcorrencia.setAtivo(mDenunciaPrivadaField.isChecked() ? "P" : "S");

            // The anonymous subclass runs the base completion first and then clears the task only
            // for status codes outside 200–299, so that a failed send can be sent again.
            mRegisterTask = new ServerPostOcorrencia(this, mOcorrencia, mCadastroDialog, mProgressDialog) {
                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    if (result < 200 || result >= 300) mRegisterTask = null; // a failed send can be sent again
                }
            };
            // When no non-empty address was stored (map path, or the geocoder gave no formatted
            // address) an extra "geolocation" argument is passed to the task; with a confirmed
            // address only the endpoint is passed.
            if (mOcorrencia.getAddress() == null || mOcorrencia.getAddress().isEmpty()) {
                mRegisterTask.execute("https://dev.server.example:443/api/v1/ocorrencia/?format=json", "geolocation");
            } else {
                mRegisterTask.execute("https://dev.server.example:443/api/v1/ocorrencia/?format=json");
            }

        } catch (ParseException e) {
            Toast.makeText(getApplicationContext(), "Por favor, preencha a data e a hora da ocorrência!", Toast.LENGTH_LONG).show();
            mProgressDialog.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Reads the cached tipo JSON; for an array it builds the top-level spinner and its uri list
     * from the level-0 records, otherwise it installs an empty adapter and has
     * ServerGetTiposOcorrencia fill that adapter and mSpinnerTiposUri. It returns true in every
     * case.
     */
    private boolean fillTiposOcorrencia() {
        try {
            // Check if Ocorrencia Tipos json already exists (SharedPreferences)
            SharedPreferences json_prefs = getSharedPreferences("tiposocorrenciajson", MODE_PRIVATE);
            String json = json_prefs.getString("tiposocorrenciajson", "");

            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(json);

            if (element.isJsonArray()) {
                // Only this branch sets mDatasets, so after a server fetch the sub-category
                // listeners stay inactive until the activity is created again with a cached array.
                mDatasets = element.getAsJsonArray();
                Log.d("mDatasets", mDatasets.toString());

                ArrayList<String> tipo = new ArrayList<String>();
                mSpinnerTiposUri.clear();

                for (int i = 0; i < mDatasets.size(); i += 1) {
                    JsonObject dataset = mDatasets.get(i).getAsJsonObject();
                    if (dataset.get("level").getAsString().equals("0")) {
                        // The prompt and its "" uri are added when the first level-0 record is
                        // found, keeping both lists aligned at index 0.
                        if (tipo.size() == 0) {
                            tipo.add("Selecione a Categoria");
                            mSpinnerTiposUri.add("");
                        }
                        tipo.add(dataset.get("nome").getAsString());
                        mSpinnerTiposUri.add(dataset.get("resource_uri").getAsString());
                    }
                    Log.d(dataset.get("nome").getAsString(), dataset.get("resource_uri").getAsString());
                }

                SpinnerAdapterPlus adapterTipo = new SpinnerAdapterPlus(this, android.R.layout.simple_spinner_item, tipo);
                adapterTipo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mTipoField.setAdapter(adapterTipo);
            } else {
                Log.d("mDatasets ERROR", "Buscando novamente do servidor");

                // An empty adapter is set first so the spinner exists while the request runs; the
                // task receives it to fill in later.
                SpinnerAdapterPlus adapterTipo = new SpinnerAdapterPlus(this, android.R.layout.simple_spinner_item);
                adapterTipo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mTipoField.setAdapter(adapterTipo);

                // getUsername
                SharedPreferences user_prefs = getSharedPreferences("userloginprefs", MODE_PRIVATE);
                String username =  user_prefs.getString("username", "");

                // With a logged-in username the request asks for that user's tipos; without one it
                // asks for the tipos with no owner.
                if (!username.equals("")) {
                    // pegar tambem os tipos feitos pelo user
                    String uri = "tipo/?usuario__username=" + URLEncoder.encode(username, "UTF-8") + "&format=json";
                    ServerGetTiposOcorrencia server_tipos = new ServerGetTiposOcorrencia(this, adapterTipo, mSpinnerTiposUri);
                    server_tipos.execute("https://dev.server.example:443/api/v1/" + uri);
                } else {
                    // Tipos gerais da Vigilante
                    ServerGetTiposOcorrencia server_tipos = new ServerGetTiposOcorrencia(this, adapterTipo, mSpinnerTiposUri);
                    server_tipos.execute("https://dev.server.example:443/api/v1/tipo/?usuario__isnull=true&format=json");
                }
            }
        } catch (JsonSyntaxException e) {
            Log.d("fillTiposOcorrencia -> mDatasets ERROR", "Erro ao quebrar Json com tipos");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    // DialogFragment: Date Picker
    public void showDatePickerDialog(View v) {
        // The soft keyboard is kept hidden so it doesn't cover the picker; the public (View)
        // signature lets a layout attach this method as a click handler.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setEditText(mDataField);
        newFragment.show(getFragmentManager(), "datePicker");
    }

    // DialogFragment: Time Picker
    public void showTimePickerDialog(View v) {
        // Same as the date picker, for the time field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        TimePickerFragment newFragment = new TimePickerFragment();
        newFragment.setEditText(mHoraField);
        newFragment.show(getFragmentManager(), "timePicker");
    }
    
    @Override
    public void onGeocoderCompleted(Map <String, String> address_components) {
    	// The title-bar spinner started in the GPS branch is turned off on both success and
    	// failure.
    	setProgressBarIndeterminateVisibility(false);
    	// A null result ends the flow with a message; the user has to press the submit button
    	// again and choose the map.
    	if (address_components == null) {
    		Log.e("CadastrarOcorrencia -> onGeocoderCompleted", "geocoder alternativo falhou ao pegar o endereco");
            Toast.makeText(this, "Falha ao pegar sua localização. Por favor, indique um ponto no mapa.",
                    Toast.LENGTH_LONG).show();
    		return;
    	}

        /** address_components keys:
         formatted_address, pais, estado, cidade, bairro, rua
         */

    	mOcorrencia.setAddress(address_components.containsKey("formatted_address") ?
                address_components.get("formatted_address") : "");
    	mOcorrencia.setRua(address_components.containsKey("rua") ?
                address_components.get("rua") : "");
    	mOcorrencia.setBairro(address_components.containsKey("bairro") ?
                address_components.get("bairro") : "");
        mOcorrencia.setCidade(address_components.containsKey("cidade") ?
                address_components.get("cidade") : "");
    	mOcorrencia.setEstado(address_components.containsKey("estado") ?
                address_components.get("estado") : "");
    	mOcorrencia.setPais(address_components.containsKey("pais") ?
                address_components.get("pais") : "");

    	// The short address from getAddressResumido is shown for confirmation; nothing is sent
    	// until the user presses the positive button.
    	TextView endereco = (TextView)mAddressConfirmDialog.findViewById(R.id.txtStMsg);
    	endereco.setText(mOcorrencia.getAddressResumido());
        mAddressConfirmDialog.show();
    }

    /**
     * Fetches every tipo with a CSRF-prepared request, keeps the "objects" array in mDatasets,
     * then stores a resource_uri to nome map in the preference file the sub-category listeners
     * read and fills the top-level spinner with "-----" as its first item.
     */
    class getTipo extends AsyncTask<String, Void, Boolean> {
        private Exception exception;

        @Override
        protected Boolean doInBackground(String... arg0) {
            String endereco = "https://dev.server.example:443/api/v1/tipo/?format=json";
        	HttpGet httpGet = new HttpGet(endereco);

        	try {
	        	// The context returned with the CSRF token is passed to execute so the request
	        	// runs with it.
	        	HttpContext localContext = HttpUtil.getCSRFToken(httpGet, CadastrarOcorrenciaActivity.this);

	        	HttpClient httpClient = new DefaultHttpClient();
	        	HttpResponse response = httpClient.execute(httpGet, localContext);
                String apiResponse = HttpUtil._getResponseBody(response.getEntity());

                // Parse response to get the array of types from response.
                JsonParser parser = new JsonParser();
                JsonElement element = parser.parse(apiResponse);

                // mDatasets is replaced only when the body parses to a JSON object; any exception
                // returns false and leaves the previous value.
                if (element.isJsonObject()) {
                    JsonObject rootObject = element.getAsJsonObject();
                    mDatasets = rootObject.getAsJsonArray("objects");
                }
            } catch (Exception e) {
        		e.printStackTrace();
                return false;
	        }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mDatasets != null) {
                SharedPreferences tipos_prefs = getSharedPreferences("userocorrenciatiposprefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = tipos_prefs.edit();
                // Clearing first makes the preference file hold exactly the records of this
                // response, so tipos no longer sent disappear.
                editor.clear();

                ArrayList<String> tipo = new ArrayList<String>();
                for (int i = 0; i < mDatasets.size(); i += 1) {
                    JsonObject dataset = mDatasets.get(i).getAsJsonObject();
                    if (dataset.get("level").getAsString().equals("0")) {
                        if (tipo.size() == 0) {
                            tipo.add("-----");
                        }
                        tipo.add(dataset.get("nome").getAsString());
                    }
                    Log.d(dataset.get("nome").getAsString(), dataset.get("resource_uri").getAsString());
                    // Records of every level are stored, since the sub-category listeners look up
                    // parents of level 0 and level 1 by uri.
                    editor.putString(dataset.get("resource_uri").getAsString(), dataset.get("nome").getAsString());
                }
                // commit writes synchronously, so the map is complete before the spinner below can
                // trigger a selection.
                editor.commit();

                ArrayAdapter<String> adapterTipo = new ArrayAdapter<String>(CadastrarOcorrenciaActivity.this,
                        android.R.layout.simple_spinner_item, tipo);
                adapterTipo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mTipoField.setAdapter(adapterTipo);
            }

            super.onPostExecute(result);
        }
    }
}
