/*
 * Serves as the driver's home screen. On each resume it first sends stored delivery outcomes to
 * the server one at a time, then reloads the assigned shipment list into the local database and
 * updates the star badge on the shipment button. Network calls run on plain threads that write
 * shared fields (risultato, recapito, idSped, totspedizioni) and then post an integer code to
 * handler, whose callback applies the result on the main thread. Buttons open other screens, gate
 * extra services on stored client flags, call the assistance number and scan barcodes. At creation
 * it also registers with Google Cloud Messaging and posts the id to the backend.
 */
package it.brinobex.tracking_online;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import it.brinobex.tracking_online.conf.Const;
import it.brinobex.tracking_online.db.DBManager;
import it.brinobex.tracking_online.model.Cliente;
import it.brinobex.tracking_online.model.Esito;
import it.brinobex.tracking_online.model.Licenza;
import it.brinobex.tracking_online.model.Spedizione;
import it.brinobex.tracking_online.service.GpsTracker;
import it.brinobex.tracking_online.service.MyService;
import it.brinobex.tracking_online.service.ServiceApp;
import it.brinobex.tracking_online.util.CustomTypefaceSpan;
import it.brinobex.tracking_online.util.Global;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Activity principale di MainActivity utilizzando la versione v7 della support library
public class MainActivity extends AppCompatActivity {
    /**
     * Database helper. A new DBManager is assigned in onCreate, onResume and cercaSpedizione, and
     * inside the list and search threads, so handler code uses whichever instance was assigned
     * last.
     */
    private DBManager db=null;
    /**
     * Local id of the outcome currently being sent. It is set just before each InviaEsitodb call,
     * so handler case 4 deletes exactly that row with delEsito once the server answers.
     */
    private long idesito=0;							//id inserito nella tabella esiti
    /**
     * Time in milliseconds of the last back press that showed the exit toast. Its starting value
     * of 0 makes the first press always count as the first of a pair.
     */
    private long mBackPressedTime = 0;				//tempo attuale del backpressed sul tasto fisico
    /**
     * Client options loaded in onCreate. Its boolean flags decide which service menu entries work
     * and whether the multiple-outcome button is enabled, and TitoloApp becomes the action bar
     * title.
     */
    Cliente cliente=new Cliente();					//dati del cliente
    /**
     * Server id of the shipment found by the last barcode search. getSpedizione resets it to 0 and
     * sets it only after a successful parse and insert, and handler case 1 reads it to choose the
     * dialog text.
     */
    int idSped=0;									//idSpedizione
    /**
     * Count of assigned shipments. getSpedizioni sets it from the JSON array length and handler
     * case 1 sets it from the database; the shipment list button opens the list only when it is
     * above 0.
     */
    int totspedizioni=0;							//totale delle spedizioni assegnate all'autista
    /**
     * Spinner shown while a request runs. onResume and the assistance button each create a new
     * one, and the handler dismisses whichever is current when a result code arrives.
     */
    ProgressDialog progress = null;					//progressdialog tipo progressbar
    /**
     * Assistance phone number written by the getRecapiti thread and read by handler case 2. An
     * empty string means no call is placed.
     */
    String recapito="";	 							//recapito
    /**
     * Raw server answer from the list or outcome request. It is written on a background thread
     * before the message code is posted, and handler cases 3 and 4 compare it with the quoted and
     * unquoted error markers.
     */
    String risultato="";							//risposta dal listener
    //ID rilasciato dall'account google code console api
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    //variabili globali GCM
    Context context;
    /**
     * Cloud messaging client. It is obtained in onCreate and obtained again inside the
     * registration task if it is still null.
     */
    GoogleCloudMessaging gcm;
    /**
     * Registration id returned by the cloud messaging service. The same value is passed to
     * sendIDToApplication.
     */
    String regid;
    //indirizzo del backend, preso dalla configurazione (conf/Const)
    private final String BACKEND_URL = Const.URL_SERVER + "reg.aspx";

    //handler per la messagistica delle azioni
    public Handler handler = new Handler(new Handler.Callback() {
        // The Handler is built on the thread that constructs the activity, so this runs on the
        // main thread. Background threads post only an integer code and the UI work happens here:
        // 0 means the list loaded with entries, 1 the barcode search finished, 2 the assistance
        // number is ready, 3 the list is empty or failed, and 4 an outcome send finished.
        // Returning false lets Handler go on to its own handleMessage, which does nothing by
        // default.
        @Override
        public boolean handleMessage(Message msg) {
            int totDaLeggere=0;
            switch (msg.what){
                /*
                 *inviata lista spedizioni
                 */
                case 0:
                    Log.i("risultato", "("+risultato+")");
                    // The unread count is read before deleteSpedizioniNonAggiornato removes the
                    // rows flagged by setSpedizioniNonAggiornato. This class calls
                    // setSpedizioniNonAggiornato right before each getSpedizioni call.
                    totDaLeggere=db.getNumSpedizioniDaLeggere();
                    db.deleteSpedizioniNonAggiornato();
                    setBadge(getApplicationContext(),totDaLeggere);
                    progress.dismiss();
                    break;
                /*
                 *inviata spedizione
                 */
                case 1:
                    // idSped above 0 means getSpedizione parsed and stored the shipment. An id of
                    // 0, an answer that is not valid JSON and a missing field all end in the same
                    // not-found dialog. Both branches refresh totspedizioni from the database, so
                    // the list button works once a scanned shipment is stored.
                    if(idSped>0){
                        showDialog(MainActivity.this,getResources().getString(R.string.conferma),getResources().getString(R.string.msg_conferma_scancode)).show();
                        totDaLeggere=db.getNumSpedizioniDaLeggere();
                        totspedizioni=db.getNumSpedizioni();
                        db.deleteSpedizioniNonAggiornato();
                        setBadge(getApplicationContext(),totDaLeggere);
                    }else{
                        showDialog(MainActivity.this,getResources().getString(R.string.conferma),getResources().getString(R.string.spedizione_inesistente)).show();
                        totDaLeggere=db.getNumSpedizioniDaLeggere();
                        totspedizioni=db.getNumSpedizioni();
                        db.deleteSpedizioniNonAggiornato();
                        setBadge(getApplicationContext(),totDaLeggere);
                    }
                    progress.dismiss();
                    break;
                /*
                 *inviata chiamata ad un recapito telefonico
                 */
                case 2:
                    // An empty number, for example when the service returns nothing, skips the
                    // call and only closes the spinner. ACTION_CALL dials at once without showing
                    // the dialer and requires the CALL_PHONE permission.
                    if(recapito.length()>0){
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:"+recapito));
                        startActivity(callIntent);
                    }

                    progress.dismiss();
                    break;
                /*
                 *ultima lettura errore di connessione dati
                 */
                case 3:
                    // This case is reached when the list had no entries. Example: the answer
                    // "\"ERRORCONN\"" is not a JSON array, so getSpedizioni left totspedizioni at
                    // 0 and this branch only warns. The answer "[]" matches neither marker, so
                    // every local shipment is deleted and the badge is cleared.
                    if(risultato.compareTo("\"ERRORCONN\"")==0||risultato.compareTo("ERRORCONN")==0){
                        Toast.makeText(getApplicationContext(),"Verifica connettivita dati!", Toast.LENGTH_LONG).show();
                    }else if(risultato.compareTo("\"ERROR\"")==0||risultato.compareTo("ERROR")==0){
                        Toast.makeText(getApplicationContext(),"Verifica connettivita dati!", Toast.LENGTH_LONG).show();
                    }else{
                        db.deleteSpedizioni();
                        setBadge(getApplicationContext(),0);
                    }
                    progress.dismiss();
                    break;
                /*
                 *caso ultimo esito effettuato
                 */
                case 4:
                    Log.i("risultatoesito", risultato);
                    // Every answer except the connection marker, including "\"ERROR\"", deletes
                    // the sent outcome and moves to the next stored one, so the queue empties one
                    // outcome per round trip. When getEsito finds none (idSpedizione null), the
                    // list is reloaded. Example: two stored outcomes, each answered with something
                    // other than ERRORCONN, give two sends and two deletions, then one
                    // getSpedizioni call.
                    if(risultato.compareTo("\"ERROR\"")==0||risultato.compareTo("ERROR")==0){
                        db.delEsito(idesito);
                        Esito esito=db.getEsito();
                        if (esito.idSpedizione!=null){
                            idesito=esito.id;
                            InviaEsitodb(esito);
                        }else{
                            db.setSpedizioniNonAggiornato();
                            getSpedizioni();
                        }
                    }
                    else if(risultato.compareTo("\"ERRORCONN\"")!=0&&risultato.compareTo("ERRORCONN")!=0) {
                        db.delEsito(idesito);
                        Esito esito=db.getEsito();
                        if (esito.idSpedizione!=null){
                            idesito=esito.id;
                            InviaEsitodb(esito);
                        }else{
                            db.setSpedizioniNonAggiornato();
                            getSpedizioni();
                        }
                    }
                    else {
                        //senza rete l'esito resta salvato, la lista si carica lo stesso
                        db.setSpedizioniNonAggiornato();
                        getSpedizioni();
                    }
                    break;
            }
            return false;
        }

    });
    /*
     *metodo onresume
     * inizializza la progress bar verifica le connessioni dati
     *
     */
    @Override
    public void onResume() {
        //Atualizza mainactivity
        super.onResume();
        // A fresh dialog is built on every resume. Handler case 0 or 3 dismisses it; this path
        // reaches one of them either directly or after the outcome sends chained through case 4.
        progress = new ProgressDialog(this);
        progress.setMessage("Caricamento in corso...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (!progress.isShowing()) {
            progress.show();
        }
        Log.i("progress", "show onresume");

        db= new DBManager(this);
        // Stored outcomes are sent before the list is loaded. getEsito returns an Esito whose
        // idSpedizione is null when none is stored, and only then does this method flag the
        // shipments and reload directly.
        Esito esito=db.getEsito();
        if (esito.idSpedizione!=null){
            idesito=esito.id;
            InviaEsitodb(esito);
        }else{
            db.setSpedizioniNonAggiornato();
            getSpedizioni();
        }
        //start GPS services
        GpsTracker gps=new GpsTracker(this);
        // The GPS tracker is created here to check whether location is available. This method does
        // not keep the latitude and longitude it reads, and when location cannot be obtained the
        // tracker's settings alert is shown.
        if(gps.canGetLocation()){
            gps.getLatitude();
            gps.getLongitude();
        }else{
            gps.showSettingsAlert();
        }
        //start service
        if(!isMyServiceRunning(MyService.class)) {
            // MyService is started only when the ActivityManager does not list it as running, so
            // repeated resumes do not start it again.
            Intent serviceIntent = new Intent(this.getApplicationContext(), MyService.class);
            this.startService(serviceIntent);
        }
    }

    /*
     *metodo oncreate del ciclo di vita dell'activity
     *visualizza l'activitiy_main costruendo l'action bar di sotto e l'ascolto dei codici alla pressione dei tasti
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Recupera Opzioni della licenza dal DB interno
        setContentView(R.layout.activity_main);
        db= new DBManager(this);
        // The client options must be loaded before the title, the service menu and the esitazione
        // button below read them.
        cliente=db.getCliente();
        Log.i("LicenzaCliente", cliente.idCliente.toString());
        context = this;
        gcm = GoogleCloudMessaging.getInstance(this);
        // Registration runs as an AsyncTask and its result is posted to the backend from
        // onPostExecute, so onCreate does not wait for it.
        registerInBackground();
        // The asset font is applied through CustomTypefaceSpan over the whole title, from 0 to
        // SS.length(). SPAN_EXCLUSIVE_INCLUSIVE makes text appended at the end take the same font.
        Typeface font2 = Typeface.createFromAsset(getAssets(), "fonts/nasalization rg.ttf");
        SpannableStringBuilder SS = new SpannableStringBuilder(cliente.TitoloApp);
        SS.setSpan(new CustomTypefaceSpan("", font2), 0 , SS.length(), android.text.Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        //Imposta Action Bar
        ActionBar mAction = getSupportActionBar();
        // Icon, logo and title display are all enabled, so the styled title appears next to the
        // launcher icon.
        mAction.setIcon(R.mipmap.ic_launcher);
        mAction.setDisplayShowHomeEnabled(true);
        mAction.setDisplayShowTitleEnabled(true);
        mAction.setDisplayUseLogoEnabled(true);
        mAction.setTitle(SS);
        //Imposta Pulsante Servizi
        final Button hservizi=(Button)findViewById(R.id.bservizi);
        registerForContextMenu(hservizi);
        // Each tap builds a new PopupMenu from menu_servizi anchored to the button. Every service
        // item first checks its client flag and shows the not-enabled toast when the flag is
        // false; the logout item has no flag check.
        hservizi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(MainActivity.this, hservizi);
                popup.getMenuInflater().inflate(R.menu.menu_servizi, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Handle item selection
                        int id = item.getItemId();
                        Global g=new Global();
                        switch (id) {
                            case R.id.action_carburante:
                                if(!cliente.Carburante){
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
                                }else{
                                    g.Carburante(MainActivity.this);
                                }
                                break;
                            case R.id.action_sinistro:
                                if(!cliente.Sinistro){
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
                                }else{
                                    g.Sinistro(MainActivity.this);
                                }
                                break;
                            case R.id.action_rimorchio:
                                if(!cliente.Rimorchio){
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
                                }else{
                                    g.Rimorchio(MainActivity.this);
                                }
                                break;
                            case R.id.action_notifiche:
                                if(!cliente.Notifiche){
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
                                }else{
                                    // Opening notifications also finishes this activity; see
                                    // showNotifications.
                                    showNotifications();
                                }
                                break;
                            case R.id.action_esci:
                                Logout();
                                break;
                        }
                        // Returning true consumes the click for every item id, including ids the
                        // switch does not list.
                        return true;
                    }
                });
                popup.show();
            }
        });
        //Imposta Pulsante Istruzioni
        final Button istruzioni=(Button)findViewById(R.id.bistruzioni);
        istruzioni.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i=new Intent(MainActivity.this,IstruzioniActivity.class);
                startActivity(i);
            }
        });
        //Imposta Pulsante Assistenza
        final Button assistenza=(Button)findViewById(R.id.bassistenza);
        assistenza.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new spinner replaces the field before the thread starts, so handler case 2
                // dismisses this one.
                progress = new ProgressDialog(MainActivity.this);
                progress.setMessage(getResources().getString(R.string.loading));
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.show();
                Log.i("progress", "show assistenza");
                getRecapiti();
            }
        });
        //Imposta Pulsante Lista Spedizioni
        final Button listasped=(Button)findViewById(R.id.bspedizioni);
        listasped.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //se esiste una lista di spedizione va main su lista spedizioni altrimenti torna un messaggio
                if(totspedizioni>0){
                    Intent i=new Intent(MainActivity.this,SpedizioniActivity.class);
                    startActivity(i);
                }else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.nessuna_spedizione), Toast.LENGTH_LONG).show();
                    // With no shipments, the badge is also forced back to the empty star.
                    setBadge(getApplicationContext(),0);
                }
            }
        });
        //Imposta Pulsante QRCode Reader
        final Button qr=(Button)findViewById(R.id.bqrcode);
        qr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try
                {
                    // initiateScan starts an external scanner through the IntentIntegrator
                    // library, and the scan comes back to onActivityResult. A missing scanner
                    // activity raises ActivityNotFoundException, which is turned into the scanner
                    // error dialog.
                    IntentIntegrator scanIntegrator = new IntentIntegrator(MainActivity.this);
                    scanIntegrator.initiateScan();
                } catch (ActivityNotFoundException a)
                {
                    showDialog(MainActivity.this, "Error", getResources().getString(R.string.error_scanner)).show();
                }
            }
        });
        //Imposta Pulsante Esitazione
        final Button esitazione=(Button)findViewById(R.id.besitazione);
        esitazione.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i=new Intent(MainActivity.this,EsitazioneActivity.class);
                startActivity(i);
            }
        });
        //Se non abilitato disabilita il servizio di esitazione
        if (!cliente.EsitazioneMultipla){
            // When multiple outcome recording is disabled in the client options, the button stays
            // visible but cannot be tapped.
            esitazione.setEnabled(false);
        }
    }

    /*
     *crea e mostra notifiche
     *
     */
    private void showNotifications() {
        // The intent uses NotificheActivity's action constant and is tagged with the main activity
        // as parent code. This activity then finishes, so the notification screen replaces it.
        Intent notifiche=new Intent(NotificheActivity.NOTIFICHE_ACTION);
        notifiche.putExtra(NotificheActivity.PARENT_CODE, NotificheActivity.PARENT_MAIN_ACTIVITY);
        startActivity(notifiche);
        finish();
    }
    /*
     *caso pressione tasto back
     * alla seconda pressione entro 2 secondi chiude l'app
     */
    public void onBackPressed() {
        // Example: a first press at 10000 ms with mBackPressedTime 0 gives 10000 > 2000, so it
        // stores 10000 and shows the toast. A second press at 11500 gives 1500 and closes the app.
        // A press exactly 2000 ms later also closes, because the test is strictly greater.
        long t = System.currentTimeMillis();
        if (t - mBackPressedTime > 2000) {
            mBackPressedTime = t;
            String avviso_exit = getResources().getString(R.string.notif_double_back_exit);
            Toast.makeText(this, avviso_exit, Toast.LENGTH_SHORT).show();//chiede conferma uscita
        } else {
            // From API 16, finishAffinity closes every activity with this task affinity and
            // System.exit(0) then ends the process. On older versions only this activity is
            // finished.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.finishAffinity();
                System.exit(0);
            }else{
                this.finish();
            }
        }
    }
    /*
     *caso back activitiyresult
     * caso di rincontro di un activity da elaborare e ottenere come risultato
     * in caso di lettura del qrcode effettua lo scan della spedizione
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go to the superclass. A non-null result with null contents means the user left the
        // scan.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanningResult != null)
        {
            if (scanningResult.getContents() == null) {
                Log.d("MainActivity", "Cancelled scan");
            } else {
                Log.d("MainActivity", "Scanned");
                if (scanningResult.getContents()!=null) {
                    Log.i("BARCODE","codice:"+scanningResult.getContents());
                    Log.i("BARCODE","lunghezza:"+scanningResult.getContents().length());
                    // The scanned text is used as the shipment progressive number.
                    cercaSpedizione(scanningResult.getContents());
                }
            }
        } else {
            Log.d("MainActivity", "Weird");
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    /*
     *creazione del dialog with title and message per l'utilizzatore
     */
    private static AlertDialog showDialog(Activity act, CharSequence title, CharSequence message) {
        // The method is static, so it takes the activity whose window hosts the dialog. Its only
        // button, OK, just dismisses the dialog and returns nothing to the caller.
        AlertDialog.Builder msgDialog = new AlertDialog.Builder(act);
        msgDialog.setTitle(title);
        msgDialog.setMessage(message);
        msgDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}});
        return msgDialog.show();
    }
    /*
     * override del menu
     * settaggio del layout desiderato menu_main.xml, per il controllo top a destra
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the menu_main items appear in the action bar.
        return true;
    }
    /*
     *listener item del menu con revisione di tutte le opzioni presenti nel menu top a destra
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Items not handled here fall through to the superclass, which handles the Home/Up button.
        switch (id) {
            case R.id.action_esci:
                Logout();
                return true;
            case R.id.policy:
                // Opens the privacy page URL from string resources in whatever app handles
                // ACTION_VIEW for it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_privacy_page))));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /*
     *metodo logout utilizzato per la chiusura definitiva dell'autista
     */
    private void Logout(){
        // Clears the stored driver code and marks the licence as logged out before closing. finish
        // closes only this activity, not others in the task.
        db.setCodiceAutista("");
        db.setLogout();
        finish();
    }
    /*
     * cerca spedizione con progressivo
     * riceve un progressivo da QRCode di costruisce una ricerca
     * da db interno se esiste visualizza quella singola altrimenti la richiede al servizio
     */
    private void cercaSpedizione(String numero)
    {
        db= new DBManager(this);
        // The local database is searched first. getSpedizioneProgressivo returns a Spedizione with
        // id 0 when no row matches, and that sends the search to the server.
        Spedizione spediz=db.getSpedizioneProgressivo(numero);
        if(spediz.id==0){
            getSpedizione(numero);
        }else{
            // The local row id goes to DettaglioActivity with Multi set to "N". The spinner is
            // closed here because no handler message follows this path.
            Bundle b = new Bundle();
            b.putLong("id", spediz.id);
            b.putString("Multi", "N");
            Intent in = new Intent(this,DettaglioActivity.class);
            in.putExtras(b);
            startActivity(in);
            progress.dismiss();
        }
    }
    /*
     * reperimento recapiti sull'assistenza dell'utilizzatore
     * manda un messaggio al servizio per recuperare i recapiti telefonici ricevendoli
     */
    private final void getRecapiti() {
        // The work runs on a plain thread because the service call is a network request. A new
        // Licenza is created and not kept; after db.getLicenza() the static Licenza device id and
        // key are copied into ServiceApp's static fields before RecapitiAssistenza is called.
        final Thread recapiti=new Thread(new Runnable(){
            public void run(){
                ServiceApp track=new ServiceApp();
                new Licenza();
                db.getLicenza();
                ServiceApp.idDispositivo=Licenza.idDispositivo;
                ServiceApp.key=Licenza.key;
                recapito=track.RecapitiAssistenza();
                // Code 2 hands the number to the main thread, which places the call and closes the
                // spinner.
                handler.sendEmptyMessage(2);
            }
        });
        recapiti.start();
    }
    /*
     * get spedizione con progressivo
     * manda un messaggio al servizio con il progressivo letto da barcode ricevendo tutte le specifiche
     */
    private final void getSpedizione(final String progressivo) {
        final Thread ricerca=new Thread(new Runnable(){
            public void run(){
                // idSped is cleared first, so any failure before the insert leaves handler case 1
                // on the not-found branch.
                idSped=0;
                ServiceApp track=new ServiceApp();
                new Licenza();
                db.getLicenza();
                ServiceApp.idDispositivo=Licenza.idDispositivo;
                ServiceApp.key=Licenza.key;
                // This local risultato shadows the field of the same name. Handler case 1 relies
                // only on idSped.
                String risultato=track.CercaSpedizione(progressivo, Licenza.codiceAutista);

                try {
                    Spedizione spedizione=new Spedizione();

                    JSONObject js;
                    // Each getter below throws JSONException on a missing key or a wrong type, so
                    // one absent field skips the insert. Example: {"idSpedizione":0} parses but
                    // fails the > 0 test and nothing is stored, while an answer that is not a JSON
                    // object goes straight to the catch.
                    js = new JSONObject(risultato);
                    if (js.getInt("idSpedizione")>0){
                        spedizione.Anno=js.getInt("Anno");
                        spedizione.CapDestinatario=js.getString("CapDestinatario");
                        spedizione.CapMittente=js.getString("CapMittente");
                        spedizione.CodiceCliente=js.getString("CodiceCliente");
                        spedizione.CodiceDestinatario=js.getString("CodiceDestinatario");
                        spedizione.CodiceMittente=js.getString("CodiceMittente");
                        spedizione.Colli=js.getString("Colli");
                        spedizione.Corriere=js.getString("Corriere");
                        spedizione.DataAppuntamento=js.getInt("DataAppuntamento");
                        spedizione.DataBordero=js.getInt("DataBordero");
                        spedizione.DataConsegna=js.getInt("DataConsegna");
                        spedizione.DataTassativa=js.getInt("DataTassativa");
                        spedizione.DescrizioneMerce=js.getString("DescrizioneMerce");
                        spedizione.Destinatario=js.getString("Destinatario");
                        spedizione.Filiale=js.getString("Filiale");
                        spedizione.idSpedizione=js.getInt("idSpedizione");
                        spedizione.ImportoContrassegno=js.getDouble("ImportoContrassegno");
                        spedizione.IndirizzoDestinatario=js.getString("IndirizzoDestinatario");
                        spedizione.IndirizzoMittente=js.getString("IndirizzoMittente");
                        spedizione.Latitudine=js.getString("Latitudine");
                        spedizione.Longitudine=js.getString("Longitudine");
                        spedizione.LocalitaDestinatario=js.getString("LocalitaDestinatario");
                        spedizione.LocalitaMittente=js.getString("LocalitaMittente");
                        spedizione.MetriCubi=js.getString("MetriCubi");
                        spedizione.MetriLineari=js.getString("MetriLineari");
                        spedizione.Mittente=js.getString("Mittente");
                        spedizione.NominativoRiferimento=js.getString("NominativoRiferimento");
                        spedizione.Note=js.getString("Note");
                        spedizione.NumeroBordero=js.getString("NumeroBordero");
                        spedizione.NumeroDDT=js.getString("NumeroDDT");
                        spedizione.NumeroRimorchio=js.getString("NumeroRimorchio");
                        spedizione.Palette=js.getString("Palette");
                        spedizione.Peso=js.getString("Peso");
                        spedizione.Progressivo=js.getString("Progressivo");
                        spedizione.ProvinciaDestinatario=js.getString("ProvinciaDestinatario");
                        spedizione.ProvinciaMittente=js.getString("ProvinciaMittente");
                        spedizione.Reparto=js.getString("Reparto");
                        spedizione.Riferimento=js.getString("Riferimento");
                        spedizione.RiferimentoCorrispondente=js.getString("RiferimentoCorrispondente");
                        spedizione.RiferimentoMittente=js.getString("RiferimentoMittente");
                        spedizione.RiferimentoTerminalArrivo=js.getString("RiferimentoTerminalArrivo");
                        spedizione.RifOrdine=js.getString("RifOrdine");
                        spedizione.SegnacolliAl=js.getInt("SegnacolliAl");
                        spedizione.SegnacolliDal=js.getInt("SegnacolliDal");
                        spedizione.TargaRimorchio=js.getString("TargaRimorchio");
                        spedizione.TelefonoRiferimento=js.getString("TelefonoRiferimento");
                        spedizione.TipoSpedizione=js.getString("TipoSpedizione");
                        spedizione.TipoViaggio=js.getString("TipoViaggio");
                        spedizione.QrCode=js.getString("QrCode");
                        // A fresh DBManager is created on this thread for the insert. idSped is
                        // set only after AddSpedizione returns.
                        db= new DBManager(MainActivity.this);
                        db.AddSpedizione(spedizione);
                        idSped=spedizione.idSpedizione;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // After a parse failure the message below is still sent, with idSped still 0.
                    progress.dismiss();
                }
                Log.i("ListaSpedizioni", ServiceApp.idDispositivo);
                Log.i("ListaSpedizioni", risultato);
                // Code 1 is posted on every path, so the handler always shows one dialog and
                // closes the spinner.
                handler.sendEmptyMessage(1);
            }
        });
        ricerca.start();
    }
    /*
     * ottiene la lista delle spedizioni
     * manda un messaggio al servizio con l'id del dispositivo, sistema la lista in un Json salvandola nel db
     */
    private final void getSpedizioni() {
        final Thread listaspedizioni=new Thread(new Runnable(){
            public void run(){
                // The list request runs off the main thread with the same credential copy as the
                // other requests. Here risultato is the field, so the handler can log and test it.
                ServiceApp listaspedizioni=new ServiceApp();
                db.getLicenza();
                ServiceApp.idDispositivo=Licenza.idDispositivo;
                ServiceApp.key=Licenza.key;
                Log.i("Licenza", "UID: " + Licenza.idDispositivo + " Autista: " + Licenza.codiceAutista);
                risultato=listaspedizioni.ListaSpedizioni(Licenza.codiceAutista);
                // The count is reset before parsing, so an answer that is not an array, such as an
                // error marker, leaves 0 and ends in code 3.
                totspedizioni=0;
                try {
                    JSONArray json = new JSONArray(risultato);
                    // The count is the array length, set before any element is parsed. If an
                    // element fails later, the count still holds the full length and the elements
                    // before it stay stored.
                    totspedizioni=json.length();
                    for (int i = 0; i < json.length(); ++i) {
                        Spedizione spedizione=new Spedizione();
                        JSONObject js;
                        // Each element is taken as a string and parsed again into a JSONObject, so
                        // every element must be an object. The field mapping is the same as in
                        // getSpedizione.
                        js = new JSONObject(json.getString(i));
                        spedizione.Anno=js.getInt("Anno");
                        spedizione.CapDestinatario=js.getString("CapDestinatario");
                        spedizione.CapMittente=js.getString("CapMittente");
                        spedizione.CodiceCliente=js.getString("CodiceCliente");
                        spedizione.CodiceDestinatario=js.getString("CodiceDestinatario");
                        spedizione.CodiceMittente=js.getString("CodiceMittente");
                        spedizione.Colli=js.getString("Colli");
                        spedizione.Corriere=js.getString("Corriere");
                        spedizione.DataAppuntamento=js.getInt("DataAppuntamento");
                        spedizione.DataBordero=js.getInt("DataBordero");
                        spedizione.DataConsegna=js.getInt("DataConsegna");
                        spedizione.DataTassativa=js.getInt("DataTassativa");
                        spedizione.DescrizioneMerce=js.getString("DescrizioneMerce");
                        spedizione.Destinatario=js.getString("Destinatario");
                        spedizione.Filiale=js.getString("Filiale");
                        spedizione.idSpedizione=js.getInt("idSpedizione");
                        spedizione.ImportoContrassegno=js.getDouble("ImportoContrassegno");
                        spedizione.IndirizzoDestinatario=js.getString("IndirizzoDestinatario");
                        spedizione.IndirizzoMittente=js.getString("IndirizzoMittente");
                        spedizione.Latitudine=js.getString("Latitudine");
                        spedizione.Longitudine=js.getString("Longitudine");
                        spedizione.LocalitaDestinatario=js.getString("LocalitaDestinatario");
                        spedizione.LocalitaMittente=js.getString("LocalitaMittente");
                        spedizione.MetriCubi=js.getString("MetriCubi");
                        spedizione.MetriLineari=js.getString("MetriLineari");
                        spedizione.Mittente=js.getString("Mittente");
                        spedizione.NominativoRiferimento=js.getString("NominativoRiferimento");
                        spedizione.Note=js.getString("Note");
                        spedizione.NumeroBordero=js.getString("NumeroBordero");
                        spedizione.NumeroDDT=js.getString("NumeroDDT");
                        spedizione.NumeroRimorchio=js.getString("NumeroRimorchio");
                        spedizione.Palette=js.getString("Palette");
                        spedizione.Peso=js.getString("Peso");
                        spedizione.Progressivo=js.getString("Progressivo");
                        spedizione.ProvinciaDestinatario=js.getString("ProvinciaDestinatario");
                        spedizione.ProvinciaMittente=js.getString("ProvinciaMittente");
                        spedizione.Reparto=js.getString("Reparto");
                        spedizione.Riferimento=js.getString("Riferimento");
                        spedizione.RiferimentoCorrispondente=js.getString("RiferimentoCorrispondente");
                        spedizione.RiferimentoMittente=js.getString("RiferimentoMittente");
                        spedizione.RiferimentoTerminalArrivo=js.getString("RiferimentoTerminalArrivo");
                        spedizione.RifOrdine=js.getString("RifOrdine");
                        spedizione.SegnacolliAl=js.getInt("SegnacolliAl");
                        spedizione.SegnacolliDal=js.getInt("SegnacolliDal");
                        spedizione.TargaRimorchio=js.getString("TargaRimorchio");
                        spedizione.TelefonoRiferimento=js.getString("TelefonoRiferimento");
                        spedizione.TipoSpedizione=js.getString("TipoSpedizione");
                        spedizione.TipoViaggio=js.getString("TipoViaggio");
                        spedizione.QrCode=js.getString("QrCode");
                        // A DBManager is created and closed for each element.
                        db= new DBManager(MainActivity.this);
                        db.AddSpedizione(spedizione);
                        db.close();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i("ListaSpedizioni", ServiceApp.idDispositivo);
                Log.i("ListaSpedizioni", risultato);
                // Example: an array of 3 entries posts code 0. An empty array or an answer that
                // cannot be parsed posts code 3.
                if (totspedizioni>0){
                    handler.sendEmptyMessage(0);
                }
                else{
                    handler.sendEmptyMessage(3);
                }
            }
        });
        listaspedizioni.start();
    }
    /*
     * invia esito a un db al codice cliente
     * manda un messaggio al servizio con la lista dei dettagli dell'esito da reinviare
     */
    private final void InviaEsitodb(final Esito esito) {
        final Thread invioEsito=new Thread(new Runnable(){
            public void run(){
                ServiceApp track=new ServiceApp();
                db.getLicenza();
                // Unlike the other requests, the key and device id are passed as arguments rather
                // than through ServiceApp statics. The outcome's coordinates, shipment id, code,
                // progressive, reason, name, signature and date go in one call, and the answer is
                // stored in risultato before code 4 is posted.
                risultato=track.InviaEsitodb(Licenza.key,Licenza.idDispositivo,esito.latitudine,esito.longitudine,esito.idSpedizione,esito.codice,esito.progressivo,esito.motivazione,esito.nominativo, esito.firma, esito.data);
                handler.sendEmptyMessage(4);
            }
        });
        invioEsito.start();
    }
    /*
     * settaggio del contatore badge
     * imposta sul pulsante delle spedizioni l'icona piena se ci sono spedizioni da leggere
     */
    public void setBadge(Context context, int count) {
        // The shipment button is looked up on each call, and nothing happens when the current
        // layout lacks it. setCompoundDrawablesWithIntrinsicBounds takes left, top, right and
        // bottom, so the play icon sits on the left and the star on the right. Example: count 3
        // gives star_small and count 0 gives star_bw.
        Button btnSped=(Button)findViewById(R.id.bspedizioni);
        if (btnSped!=null){
            btnSped.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_play, 0, count>0?R.drawable.star_small:R.drawable.star_bw, 0);
        }
    }
    /*
     * reperimento del launcher del pacchetto
     * cerca tra le activity launcher quella del pacchetto corrente
     */
    public static String getLauncherClassName(Context context) {
        // Lists every activity that answers ACTION_MAIN with CATEGORY_LAUNCHER and returns the
        // class name of the first whose package matches this app, compared ignoring case. It
        // returns null when none matches.
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }
    /*
     * controllo stato del servizio
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Integer.MAX_VALUE asks for running services without a practical limit. A service matches
        // when its fully qualified class name equals the given class's name.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /*
     * registrazione in background per la PUSH NOTIFICATION
     */
    private void registerInBackground() {
        // doInBackground runs the blocking register call off the main thread. onPostExecute then
        // runs on the main thread and either forwards a non-null id or shows the failure toast.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
            }
            @Override
            protected String doInBackground(Void... params) {
                String msg = null;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // An IOException from register returns the initial null, and onPostExecute
                    // treats null as a failed registration.
                    regid = gcm.register(SENDER_ID);
                    msg = regid;
                    Log.i("GCM", "regid: "+ msg);
                } catch (IOException ex) {
                    return msg;
                }
                return msg;
            }
            @Override
            protected void onPostExecute(String msg) {
                if (msg != null) {
                    sendIDToApplication(msg);
                } else {
                    Toast.makeText(context, "Errore: registrazione su GCM non riuscita!", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
    /*
     * invio l'id applicazione
     * manda al backend in POST il regid GCM e l'id del dispositivo
     */
    private void sendIDToApplication(String regid) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... regid) {
                // The regid parameter shadows the field; the value passed to execute arrives as
                // regid[0].
                String gcmid = regid[0];
                db.getLicenza();
                HttpClient client = new DefaultHttpClient();
                // Posts a form-encoded body with regid and uid to reg.aspx on the configured
                // server. uid is the static Licenza device id read after db.getLicenza().
                HttpPost request = new HttpPost(BACKEND_URL);
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("regid", gcmid));
                nameValuePairs.add(new BasicNameValuePair("uid", Licenza.idDispositivo));
                // Encoding, protocol and I/O exceptions are each caught and end the task with no
                // message or retry.
                try {
                    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    HttpResponse response = client.execute(request);
                    response.getStatusLine().getStatusCode();
                } catch (UnsupportedEncodingException e) {

                } catch (ClientProtocolException e) {

                } catch (IOException e) {

                }
                return null;
            }
        }.execute(regid);
    }
}
