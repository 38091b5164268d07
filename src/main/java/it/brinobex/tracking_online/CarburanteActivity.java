/*
 * Records a refuelling and sends it to a remote service. On start, two worker threads fetch the
 * fuel stations and the vehicle's current km, and post messages to the handler, which fills the
 * station spinner or the km field on the main thread. The user enters amount, litres and payment
 * type, and takes a receipt photo. createImageFile sets mCurrentPhotoPath before the camera
 * starts, and onActivityResult decodes that file into scontrinoBMP. The confirm button needs that
 * bitmap, positive km and a positive amount before setRifornimento uploads everything with the GPS
 * position, and message 1 reports the outcome.
 */
package it.brinobex.tracking_online;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.brinobex.tracking_online.db.DBManager;
import it.brinobex.tracking_online.model.Cliente;
import it.brinobex.tracking_online.model.Licenza;
import it.brinobex.tracking_online.service.GpsTracker;
import it.brinobex.tracking_online.service.ServiceApp;
import it.brinobex.tracking_online.util.CustomTypefaceSpan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class CarburanteActivity extends AppCompatActivity {
    /**
     * Holds the dialog shown at that moment. onCreate creates the loading dialog and the confirm
     * button swaps in a new one before sending.
     */
    ProgressDialog progress = null;
    DBManager db = null;
    Licenza lc = new Licenza();
    /**
     * Shared by both spinners: onCreate stores the payment adapter here, then message 0 overwrites
     * the field with the station adapter. The payment spinner keeps its own reference through
     * setAdapter.
     */
    private ArrayAdapter<String> spinnerAdapter;
    /**
     * Both stay empty until their spinner listener fires, and setRifornimento sends them as they
     * are at that moment.
     */
    String gestore = "";
    String pagamento = "";
    /**
     * Overwritten by every message; for message 0, sent with sendEmptyMessage, it becomes null.
     */
    String risultato = "";
    /**
     * Null until a photo has been decoded; the confirm button refuses to send while it is null.
     */
    Bitmap scontrinoBMP = null;
    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    String mCurrentPhotoPath;
    public Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // Runs on the main thread, the one that built the activity, so it may touch views. 0
            // means the station list has been refreshed, 1 is the reply to sending a refuel and 2
            // is the vehicle km reply. Cases 1 and 2 read the reply that their worker thread put in
            // the message, so a km reply and a refuel reply arriving together do not mix.
            risultato = (String) msg.obj;
            switch(msg.what) {
                case 0:
                    // Built from the local database each time, so if the server reply was empty or
                    // unparsable, the stations stored earlier are still listed.
                    spinnerAdapter = new ArrayAdapter<String>(CarburanteActivity.this, R.layout.spinner_item, R.id.textviewSpinner);
                    spinnerAdapter.addAll(db.getDistributori());
                    final Spinner sp = (Spinner) findViewById(R.id.spinnerDistributori);
                    sp.setAdapter(spinnerAdapter);
                    sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // Keeps the chosen station name for the next send.
                            gestore = sp.getSelectedItem().toString();
                            Log.i("Distributore", gestore);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    break;
                case 1:
                    try {
                        Log.i("Distributori", risultato);
                        // Error markers are accepted both bare and wrapped in JSON quotes. Any
                        // other reply counts as success. A null reply makes equalsIgnoreCase
                        // throw, and the catch turns that into the error toast.
                        if ("ERRORCONN".equals(risultato) || risultato.equalsIgnoreCase("\"ERRORCONN\""))
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.errore_invio), Toast.LENGTH_LONG).show();
                        else if ("ERROR".equals(risultato) || risultato.equalsIgnoreCase("\"ERROR\""))
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.errore_invio), Toast.LENGTH_LONG).show();
                        else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.conferma_invio), Toast.LENGTH_LONG).show();
                            // The screen closes only on success, so after an error the user can
                            // press confirm again with the same data.
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.errore_invio), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 2:
                    Log.i("KmMezzo", risultato);
                    EditText km = (EditText)findViewById(R.id.txtKm);
                    // Unlike case 1, these comparisons are case-sensitive.
                    if ("ERRORCONN".equals(risultato) || "\"ERRORCONN\"".equals(risultato) || "ERROR".equals(risultato) || "\"ERROR\"".equals(risultato)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.errore_invio), Toast.LENGTH_LONG).show();
                        // The field is set to "0" on error, which the confirm button rejects
                        // because it needs km greater than 0, so the user must type the km.
                        km.setText("0");
                    } else {
                        // The reply is written verbatim, so it must parse as an integer for the
                        // send to pass validation.
                        km.setText(risultato);
                    }
                    break;
            }
            // Runs after every message, so each reply closes whichever dialog progress points to at
            // that moment: the loading one from onCreate, or the one shown when sending.
            progress.dismiss();
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carburante);
        if (savedInstanceState != null)
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");

        progress = new ProgressDialog(this);
        progress.setMessage(getResources().getString(R.string.loading));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();

        db = new DBManager(this);
        // The licence supplies idDispositivo, key and codiceAutista, which the worker threads read
        // later.
        lc = db.getLicenza();
        Cliente cliente = db.getCliente();

        Typeface font2 = Typeface.createFromAsset(getAssets(),  "fonts/nasalization rg.ttf");
        SpannableStringBuilder SS = new SpannableStringBuilder(cliente.TitoloApp);
        // The custom font covers the whole client title, from 0 to its length.
        SS.setSpan(new CustomTypefaceSpan("", font2), 0, SS.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        ActionBar mAction = getSupportActionBar();
        mAction.setIcon(R.mipmap.ic_launcher);
        mAction.setDisplayShowHomeEnabled(true);
        mAction.setDisplayShowTitleEnabled(true);
        mAction.setDisplayUseLogoEnabled(true);
        mAction.setTitle(SS);

        // Both requests run in parallel, and each reply calls dismiss, so whichever arrives first
        // closes the loading dialog.
        getDistributori();
        getKmMezzo();

        // Gestione Spinner metodi di pagamento
        String[] pagamenti = {getApplicationContext().getResources().getString(R.string.carburante_pagamento_carta), getApplicationContext().getResources().getString(R.string.carburante_pagamento_contanti)};
        // Two choices, card and cash, in that order.
        spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.textviewSpinner, pagamenti);
        final Spinner sp = (Spinner) findViewById(R.id.spinnerPagamento);
        sp.setAdapter(spinnerAdapter);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                pagamento = sp.getSelectedItem().toString();
                Log.i("Distributore", pagamento);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Calcolo automatico prezzo al litro
        final EditText importo = (EditText)findViewById(R.id.txtImporto);
        final EditText litri = (EditText)findViewById(R.id.txtLitri);
        final TextView prezzo = (TextView)findViewById(R.id.txtPrezzo);
        // Two decimals, in the default locale's format. Example: amount 50 and litres 27.5 give
        // 1.8181…, shown as "1.82". Because of the "#", a price below 1 loses its leading zero:
        // 0.5 shows as ".50".
        final DecimalFormat dec = new DecimalFormat("#.00");
        TextWatcher calcoloPrezzo = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs only when both fields are non-empty. A zero or negative value leaves the
                // last price shown.
                if (litri.getText().toString().length() > 0 && importo.getText().toString().length() > 0) {
                    try {
                        double lt = Double.parseDouble(litri.getText().toString());
                        double imp = Double.parseDouble(importo.getText().toString());
                        if (lt > 0 && imp > 0) {
                            double prezzoLitro = imp / lt;
                            prezzo.setText(dec.format(prezzoLitro));
                        }
                    } catch (NumberFormatException e) {
                        // numero ancora incompleto (es. "."): resta l'ultimo prezzo
                    }
                }
            }
        };
        // Lo stesso calcolo per i due campi, cosi' il prezzo segue quello cambiato per ultimo.
        importo.addTextChangedListener(calcoloPrezzo);
        litri.addTextChangedListener(calcoloPrezzo);

        Button scontrino = (Button)findViewById(R.id.btnScontrino);
        scontrino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Without a camera app to handle the intent, the button does nothing.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        // An IOException is swallowed here; photoFile stays null, so the camera is
                        // not started.
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The camera writes the full-size photo to this path, and onActivityResult
                        // reads it from mCurrentPhotoPath, not from the returned intent.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                }
            }
        });

        Button annulla = (Button)findViewById(R.id.annulla);
        annulla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button conferma = (Button)findViewById(R.id.conferma);
        conferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GpsTracker gps = new GpsTracker(CarburanteActivity.this);
                // Without a location, nothing is sent and the user is asked to enable location
                // settings.
                if(gps.canGetLocation()) {
                    String pieno = "N";
                    EditText txkm = (EditText) findViewById(R.id.txtKm);
                    EditText importo = (EditText) findViewById(R.id.txtImporto);
                    EditText txlitri = (EditText) findViewById(R.id.txtLitri);
                    CheckBox cpieno = (CheckBox) findViewById(R.id.ckPieno);
                    if (cpieno.isChecked())
                        pieno = "P";
                    // All three fields must be non-empty before any parsing.
                    if (importo.getText().toString().length() > 0 && txkm.getText().toString().length() > 0 && txlitri.getText().toString().length() > 0) {
                        try {
                            double imp = Double.parseDouble(importo.getText().toString());
                            double lt = Double.parseDouble(txlitri.getText().toString());
                            Integer km = Integer.parseInt(txkm.getText().toString());
                            // Amount and km must be positive and a receipt photo must exist;
                            // litres only has to parse.
                            if (imp > 0 && km > 0 && scontrinoBMP != null) {
                                // A new dialog replaces the field, so the handler's dismiss() in case 1
                                // closes this one.
                                progress = new ProgressDialog(CarburanteActivity.this);
                                progress.setMessage(getResources().getString(R.string.loading));
                                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                progress.show();
                                // Coordinates are sent as strings, built by concatenating the
                                // doubles.
                                setRifornimento(km, lt, imp, gps.latitude + "", gps.longitude + "", pieno);
                            } else
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.compila_campi), Toast.LENGTH_LONG).show();
                        } catch (NumberFormatException e) {
                            // km, litri o importo non numerici (es. "152300.5" nei km)
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.compila_campi), Toast.LENGTH_LONG).show();
                        }
                    } else
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.compila_campi), Toast.LENGTH_LONG).show();
                } else
                    gps.showSettingsAlert();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // La fotocamera puo' far ricreare l'activity: il percorso della foto deve restare
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    /**
     * Builds a path of the form picupload/JPEG_yyyyMMdd_HHmmss_.jpg and records it in
     * mCurrentPhotoPath as a side effect. Two photos taken in the same second get the same name,
     * and the second replaces the first.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The folder sits under the external storage root and is created at one level if it is
        // missing.
        String storageDir = Environment.getExternalStorageDirectory() + "/picupload";
        File dir = new File(storageDir);
        if (!dir.exists())
            dir.mkdir();
        File image = new File(storageDir + "/" + imageFileName +".jpg");

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture leaves the previous scontrinoBMP and preview in place.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            try {
                // Read the dimensions of the captured image
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // Only the size is read here; no pixels are allocated.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
                int photoW = bmOptions.outWidth;
                int photoH = bmOptions.outHeight;

                // Decode the image file and rotate it by 90 degrees
                bmOptions.inJustDecodeBounds = false;
                bmOptions.inPurgeable = true;
                // La dimensione misurata decide il campionamento: il lato lungo si decodifica a 2000 px
                // al massimo, perche' due bitmap intere (decodificata e ruotata) non stanno in memoria
                bmOptions.inSampleSize = 1;
                // Example: a 4000x3000 photo gives 4000/1 = 4000 > 2000, so the factor doubles to
                // 2; 4000/2 = 2000 is not above 2000, so decoding uses 2000x1500. A 5000 px side
                // needs 4, which gives 1250.
                while (Math.max(photoW, photoH) / bmOptions.inSampleSize > 2000)
                    bmOptions.inSampleSize *= 2;

                // If the file cannot be decoded, this returns null, getWidth throws, and the catch
                // shows the error toast.
                Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
                Matrix mtx=new Matrix();
                mtx.postRotate(90);
                // The rotation swaps the sides, so 2000x1500 becomes 1500x2000.
                scontrinoBMP= Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
                // createBitmap can return its source unchanged, so the source is recycled only
                // when a separate copy was made.
                if(scontrinoBMP != bitmap){
                    bitmap.recycle();
                }
                ImageView mImageView = (ImageView)findViewById(R.id.imageScontrino);
                mImageView.setImageBitmap(scontrinoBMP);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.errore_invio), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stores the server's station list in the database, then always posts message 0, even after a
     * parse error, so the spinner is filled and the dialog closes.
     */
    private final void getDistributori() {
        new Thread(new Runnable() {
            public void run() {
                ServiceApp listadistributori = new ServiceApp();
                listadistributori.idDispositivo = lc.idDispositivo;
                listadistributori.key = lc.key;
                Log.i("Licenza", "UID: " + lc.idDispositivo);

                // Message 0 reads the database, so this reply stays in the worker.
                String risultato = listadistributori.getDistributori();

                Integer res = 0;
                try {
                    Log.i("Distributori", risultato);
                    JSONArray json = new JSONArray(risultato);
                    res = json.length();
                    // Old stations are deleted only when the reply holds at least one entry, so an
                    // empty array keeps the stored list; an unparsable reply is added only up to
                    // the entry that fails.
                    if (res > 0)
                        db.delDistributori();
                    for (int i = 0; i < json.length(); i++) {
                        String distributore = json.getString(i);
                        db.AddDistributore(distributore);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Fetches the vehicle km on a worker thread and passes the raw reply to case 2 of the handler.
     */
    private final void getKmMezzo() {
        new Thread(new Runnable() {
            public void run() {
                ServiceApp track = new ServiceApp();
                track.idDispositivo = lc.idDispositivo;
                track.key = lc.key;
                Log.i("Licenza", "UID: " + lc.idDispositivo);

                // Travels in the message, so the handler can show it
                String risultato = track.getKmMezzo();
                Log.i("KmMezzo", risultato);

                // The reply travels as the message object, which the handler reads into risultato.
                handler.sendMessage(handler.obtainMessage(2, risultato));
            }
        }).start();
    }

    /**
     * Runs the upload on a worker thread. scontrinoBMP, gestore and pagamento are read when the
     * thread runs, not when confirm is pressed.
     */
    private final void setRifornimento(final Integer km, final Double litri, final Double importo, final String latitudine, final String longitudine, final String pieno) {
        new Thread(new Runnable() {
            public void run() {
                ServiceApp track = new ServiceApp();
                track.idDispositivo = lc.idDispositivo;
                track.key = lc.key;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The receipt is compressed to JPEG at quality 90, then Base64-encoded with
                // DEFAULT flags, which wrap lines, so the image can travel as a string.
                scontrinoBMP.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                byte[] b = baos.toByteArray();
                String bmpString = Base64.encodeToString(b, Base64.DEFAULT);

                String risultato = track.setRifornimento(lc.codiceAutista, km, gestore, pagamento, litri, importo, latitudine, longitudine, bmpString, pieno);
                Log.i("Rifornimento", risultato);
                // The reply goes to case 1, which shows the outcome, closes the send dialog and
                // finishes the activity on success.
                handler.sendMessage(handler.obtainMessage(1, risultato));
            }
        }).start();
    }
}
