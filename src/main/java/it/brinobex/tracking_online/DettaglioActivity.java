/*
 * Shows one shipment read from the local database, or in multi mode a summary of the selected
 * shipments, and sends the driver on to the screens that record an outcome. Most buttons start a
 * child activity with a Bundle holding the record id, an outcome code, the detail text, the
 * cash-on-delivery text and the Multi flag; any child that returns RESULT_OK closes this screen.
 * The stop, unload, navigator and not-done buttons show a spinner and start a worker thread that
 * calls ServiceApp, stores the reply in risultato and posts a numbered message to handler, which
 * reacts on the main thread and dismisses the spinner. The shared flag statososta is set after a
 * stop and cleared after an unload, and while it is set it blocks the back, home and menu keys and
 * the options menu actions.
 */
package it.brinobex.tracking_online;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import it.brinobex.tracking_online.db.DBManager;
import it.brinobex.tracking_online.model.Causale;
import it.brinobex.tracking_online.model.Cliente;
import it.brinobex.tracking_online.model.Esito;
import it.brinobex.tracking_online.model.Licenza;
import it.brinobex.tracking_online.model.Spedizione;
import it.brinobex.tracking_online.service.GpsTracker;
import it.brinobex.tracking_online.service.ServiceApp;
import it.brinobex.tracking_online.util.CustomTypefaceSpan;
import it.brinobex.tracking_online.util.Global;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DettaglioActivity extends AppCompatActivity {
    /**
     * Local database id of the shipment, read from the "id" extra in both onCreate and onResume
     * and passed on to every child activity.
     */
    private long idRecord;
    /**
     * True only in single mode when the shipment has a non-zero cash amount; it makes the done and
     * reserve buttons show the ReceiptCheck confirmation first.
     */
    private Boolean mContrassegno;
    /**
     * "S" or "N" from the "Multi" extra; the extra must be present, since onCreate and onResume
     * call equalsIgnoreCase on it.
     */
    private String multiEsito="N";

    private Spedizione spedizione = null;
    private DBManager db = null;
    /**
     * Written by whichever worker thread ran last and read by handler after that thread's message,
     * so only one request's reply is held at a time.
     */
    String risultato = "";
    /**
     * Replaced by every click that starts a worker thread and dismissed by handler after any
     * message.
     */
    ProgressDialog progress = null;

    /**
     * Built once in onCreate and passed as "dettaglio" to every child screen.
     */
    final StringBuilder strDettaglio= new StringBuilder();
    /**
     * Stays empty unless the shipment has a non-zero cash amount.
     */
    String strContrassegno = "";
    Cliente cliente = new Cliente();
    /**
     * Captured on the main thread when stop or unload is clicked, then read by the worker thread
     * that sends them as strings.
     */
    double latitudine=0.0;
    double longitudine=0.0;
    /**
     * Stop state: true after a stop message is handled, false after an unload, whatever the server
     * replied.
     */
    Boolean statososta=false;

    /**
     * Supplies the idDispositivo and key credentials set on every ServiceApp call.
     */
    Licenza lc=null;
    /**
     * Outcome record built by setSosta or setRibalta; handler saves it with db.setEsito only when
     * the server reply is not ok.
     */
    Esito esitodb=null;
    /**
     * Timestamp pattern with a 24-hour clock, used for the esitodb data field.
     */
    private SimpleDateFormat formatdata = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");


    @Override
    protected  void  onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio);

        mContrassegno=false;
        Bundle bundle = getIntent().getExtras();
        idRecord = bundle.getLong("id");
        multiEsito=bundle.getString("Multi");
        db=new DBManager(this);
        lc=new Licenza();
        lc=db.getLicenza();
        spedizione = db.getSpedizione(idRecord);
        cliente=db.getCliente();
        Log.i("MultiEsito:", multiEsito );
        // Multi mode clears these feature flags on the in-memory client copy only, so the map,
        // navigator and photo buttons below are hidden.
        if (multiEsito.equalsIgnoreCase("S"))
        {
            cliente.Ribalta=false;
            cliente.Sosta=false;
            cliente.FotoBolla=false;
            cliente.Mappa=false;
            cliente.Navigatore=false;
        }
        Log.i("Titolo", cliente.TitoloApp);

        // Marking it read before counting keeps this shipment out of the unread badge; setBadge
        // does nothing if the badge button is not in this layout.
        db.setSpedizioneLetta(idRecord);
        setBadge(getApplicationContext(), db.getNumSpedizioniDaLeggere());

        //Setto Titolo App

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/nasalization rg.ttf");
        // The custom font span covers the whole title, from 0 to its length.
        SpannableStringBuilder SS = new SpannableStringBuilder(cliente.TitoloApp);
        SS.setSpan (new CustomTypefaceSpan("", font), 0, SS.length (),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        final ActionBar mAction= getSupportActionBar();
        mAction.setIcon(R.mipmap.ic_launcher);
        mAction.setDisplayShowHomeEnabled(true);
        mAction.setDisplayShowTitleEnabled(true);
        mAction.setDisplayUseLogoEnabled(true);
        mAction.setTitle(SS);

        //Mapping controlli UX
        final Button  btnEseguito = (Button) findViewById(R.id.btnEseguito);
        final Button  btnRiserva = (Button) findViewById(R.id.btnEseguitoRiserva);
        final Button  btnNonEseguito = (Button) findViewById(R.id.btnNonEseguito);
        final  Button btnSosta = (Button) findViewById(R.id.btnSosta);
        final Button  btnRibalta = (Button) findViewById(R.id.btnRibalta);
        final Button btnNavigatore = (Button) findViewById(R.id.btnNavigatore);
        final Button btnMappa = (Button) findViewById(R.id.btnMappa);
        final Button btnFotoBolla = (Button) findViewById(R.id.btnBolla);
        final TextView tvProgressivo = (TextView) findViewById(R.id.txProgressivo);
        final TextView tvContrassegno = (TextView) findViewById(R.id.txContrassegno);

        //Nascondo pulsanti funzioni...
        btnMappa.setVisibility(cliente.Mappa ? View.VISIBLE : View.GONE);
        btnNavigatore.setVisibility(cliente.Navigatore ? View.VISIBLE : View.GONE);
        btnFotoBolla.setVisibility(cliente.FotoBolla ? View.VISIBLE : View.GONE);
        Log.i("FotoBolla: ", cliente.FotoBolla.toString());
        //Pulsanti Funzioni
        btnFotoBolla.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The photo screen always gets an empty outcome and Multi "N", whatever this
                // screen's mode, and uses request code 2.
                Bundle b=new Bundle();
                b.putLong("id", idRecord);
                b.putString("esito", "");
                b.putString("dettaglio", strDettaglio.toString());
                b.putString("contrassegno", strContrassegno);
                b.putString("Multi", "N");

                Intent i=new Intent(DettaglioActivity.this, UploadFotoActivity.class);
                i.putExtras(b);
                startActivityForResult(i, 2);

            }});

        //Listener sosta
        btnSosta.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a location no request is sent; the settings alert is shown instead.
                GpsTracker gps = new GpsTracker(DettaglioActivity.this);
                if (gps.canGetLocation()) {
                    latitudine = gps.getLatitude(); // returns latitude
                    longitudine = gps.getLongitude();
                    // A stop is sent only when none is active; the spinner is shown before the
                    // thread starts so handler message 1 has a dialog to dismiss.
                    if (!statososta) {
                        progress = new ProgressDialog(DettaglioActivity.this);
                        progress.setMessage(getResources().getString(R.string.loading));
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.show();
                        setSosta();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.sosta_attivo), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    gps.showSettingsAlert();
                }
            }});
        //Listener ribalta
        btnRibalta.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GpsTracker gps = new GpsTracker(DettaglioActivity.this);
                // check if GPS enabled
                if (gps.canGetLocation()) {
                    latitudine = gps.getLatitude(); // returns latitude
                    longitudine = gps.getLongitude();
                    // An unload is accepted only after a stop has been recorded; otherwise the
                    // driver gets a warning toast.
                    if (statososta) {
                        progress = new ProgressDialog(DettaglioActivity.this);
                        progress.setMessage(getResources().getString(R.string.loading));
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.show();
                        setRibalta();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.avviso_sosta), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    gps.showSettingsAlert();
                }
            }});


        //Listener Navigatore...
        btnNavigatore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The navigator request runs on a worker thread and ends with handler message 3.
                progress = new ProgressDialog(DettaglioActivity.this);
                progress.setMessage(getResources().getString(R.string.loading));
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.show();
                inviaNavigatore();
            }});

        //Listener Mappa
        btnMappa.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle b=new Bundle();
                b.putLong("id", idRecord);
                // Destination text is the street address, a space, then the locality.
                b.putString("destinazione", spedizione.IndirizzoDestinatario + " " + spedizione.LocalitaDestinatario);
                Intent i=new Intent(DettaglioActivity.this, MappaActivity.class);
                i.putExtras(b);
                startActivityForResult(i, 2);
            }});

        // Single mode builds the detail text from the shipment record. TipoViaggio "C" labels the
        // buttons for delivery; any other value, empty included, labels them for pickup.
        if (multiEsito.equalsIgnoreCase("N")) {

            if (spedizione.TipoViaggio.equalsIgnoreCase("C")) {
                strDettaglio.append(getResources().getString(R.string.TipoViaggioC));
                btnEseguito.setText(getResources().getString(R.string.btnConsegna));
                btnNonEseguito.setText(getResources().getString(R.string.nonconsegnato));
                btnRiserva.setText(getResources().getString(R.string.consegnatoriserva));
            } else {
                btnEseguito.setText(getResources().getString(R.string.btnRitiro));
                btnRiserva.setText(getResources().getString(R.string.ritiratoriserva));
                btnNonEseguito.setText(getResources().getString(R.string.nonritirato));
                strDettaglio.append(getResources().getString(R.string.TipoViaggioR));
            }

            strDettaglio.append(" - ");
            strDettaglio.append(getResources().getString(R.string.progressivo));
            strDettaglio.append(" " + spedizione.Progressivo);
            strDettaglio.append("\n" + spedizione.Destinatario);
            strDettaglio.append("\n" + spedizione.IndirizzoDestinatario);
            strDettaglio.append(" (" + spedizione.ProvinciaDestinatario + ") " + spedizione.LocalitaDestinatario);
            strDettaglio.append("\n" + getResources().getString(R.string.mittente) + " " + spedizione.Mittente);


            // The sender reference line is added only when the reference is not empty.
            if (spedizione.RiferimentoMittente.length() > 0)
                strDettaglio.append("\n" + getResources().getString(R.string.riferimento_mittente) + " " + spedizione.RiferimentoMittente);

            strDettaglio.append("\n(" + spedizione.ProvinciaMittente + ") " + spedizione.LocalitaMittente);
            // Labels are joined straight to their values, so any spacing must come from the string
            // resources.
            strDettaglio.append("\n" + getResources().getString(R.string.palette) + spedizione.Palette);
            strDettaglio.append(" " + getResources().getString(R.string.metrilineari) + spedizione.MetriLineari);
            strDettaglio.append(" " + getResources().getString(R.string.chili) + spedizione.Peso);
            strDettaglio.append(" " + getResources().getString(R.string.colli) + spedizione.Colli);


            double impCsegno = spedizione.ImportoContrassegno;

            // Only an amount of exactly zero is skipped. An amount of 125.5 gives the uppercased
            // label, then ": 125.50 €", with the decimal separator taken from the default locale.
            if (0 != impCsegno) {
                mContrassegno = true;
                strContrassegno = String.format("%s: %.2f %s", getResources().getString(R.string.contrassegno).toUpperCase(), impCsegno, "€");
                tvContrassegno.setText(strContrassegno);
                tvContrassegno.setVisibility(View.VISIBLE);
            }
        }
        else
        {
         // Multi mode takes the whole text from the database, and mContrassegno stays false, so no
         // receipt check is made.
         strDettaglio.append(db.dettaglioSpedizioniSelezionate());
        }
        tvProgressivo.setText(strDettaglio.toString());

        //Listener Esegui...
        btnEseguito.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With a cash amount the driver must confirm collection before the signature
                // screen opens.
                if(mContrassegno) {
                    ReceiptCheck(true);
                } else {
                    EseguitoConclusione();
                }
            }});

        //Listener Riserva...
        btnRiserva.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(mContrassegno) {
                    ReceiptCheck(false);
                } else {
                    RiservaConclusione();
                }
            }});

        //listner Non eseguito...
        btnNonEseguito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The database is reopened before getCausali because its worker thread closes and
                // reopens it; handler message 0 then opens the not-done screen.
                progress = new ProgressDialog(DettaglioActivity.this);
                progress.setMessage(getResources().getString(R.string.loading));
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.show();
                db=new DBManager(DettaglioActivity.this);
                getCausali();
            }});
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.i("Keycode", "" + keyCode);
        if ((keyCode == KeyEvent.KEYCODE_BACK && statososta) || (keyCode == KeyEvent.KEYCODE_HOME && statososta) ||(keyCode == KeyEvent.KEYCODE_MENU && statososta))
        {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dettaglio, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a stop is active no menu item acts. Otherwise each service item runs only if its
        // client flag is set and shows a toast if not. super is always called.
        int id = item.getItemId();

        Global g=new Global();
        if(!statososta) {
            switch (id) {

                case R.id.action_carburante:
                    if (!cliente.Carburante)
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
                    else g.Carburante(this);
                    break;
                case R.id.action_sinistro:
                    if (!cliente.Sinistro)
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
                    else
                        g.Sinistro(this);
                    break;
                case R.id.action_rimorchio:
                    if (!cliente.Rimorchio)
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
                    else
                        g.Rimorchio(this);
                    break;
                case R.id.action_notifiche:
                    if (!cliente.Notifiche)
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
                    else
                        showNotifications();
                    break;
                default:
                    break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void showNotifications() {
        // The notifications screen is opened by implicit action with the detail parent code, and this detail
        // is finished rather than kept underneath.
        Intent notifiche=new Intent(NotificheActivity.NOTIFICHE_ACTION);
        notifiche.putExtra(NotificheActivity.PARENT_CODE, NotificheActivity.PARENT_DETTAGLIO_ACTIVITY);
        startActivity(notifiche);
         finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

            if (resultCode==RESULT_OK) {
                finish();//Chiusura della videata dettaglio
            }

    }
   //Invio al navigatore la destinazione...
    private final void inviaNavigatore()
    {

        // The network call runs off the main thread and reports through handler message 3, which
        // reads the reply from risultato.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServiceApp nav=new ServiceApp();
                nav.idDispositivo=lc.idDispositivo;
                nav.key =lc.key;
                risultato= nav.inviaNavigatore(spedizione.idSpedizione);
                Log.i("Navigatore", risultato);
                handler.sendEmptyMessage(3);
            }
        }
        ).start();
    }

    //Scarica dal webservice le causali di mancata esecuzione e le salva in DB
    private final void getCausali() {
        // Asks the server for reasons with code "08" and the trip type, where an empty type counts
        // as "C". Stored reasons are deleted only after the reply parses as a JSON array, so a
        // reply that cannot be parsed keeps the old list. Each reason is written through a freshly
        // opened and closed DBManager. Message 0 is sent even after a JSON error, so the not-done
        // screen opens with whatever reasons the database holds.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServiceApp listacausali=new ServiceApp();
                listacausali.idDispositivo=lc.idDispositivo;
                listacausali.key =lc.key;
                String tipoViaggio=spedizione.TipoViaggio;
                if (tipoViaggio.length()==0 ) tipoViaggio="C";
                risultato=listacausali.ListaCausali("08", tipoViaggio);
                Log.i("ListaCausali", risultato);
                try {
                    JSONArray json = new JSONArray(risultato);
                    db.deleteCausali();
                    db.close();
                    for (int i = 0; i < json.length(); i++) {
                        Causale causale = new Causale();
                        JSONObject js = new JSONObject(json.getString(i));
                        causale.Testo = js.getString("Descrizione");
                        causale.Codice = js.getString("Codice");
                        causale.Definitivo = js.getInt("Definitivo");
                        //Scrive in DB
                        db = new DBManager(DettaglioActivity.this);
                        db.AddCausale(causale);
                        db.close();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    db.close();
                }
                Log.i("ListaCausali", risultato);
                handler.sendEmptyMessage(0);
            }
        }
        ).start();
    }
    //Inviare al webservice la COMUNICAZIONE FORMALE SOSTA
    private final void setSosta() {
        // Builds an outcome record with code "13", the captured coordinates and the current time,
        // then sends the same values through InviaEsito. The record is kept only for handler
        // message 1 to save locally if the reply is not ok.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServiceApp track=new ServiceApp();
                track.idDispositivo=lc.idDispositivo;
                track.key =lc.key;
                esitodb=new Esito();
                esitodb.codice="13";
                esitodb.progressivo =spedizione.Progressivo;
                esitodb.motivazione="";
                esitodb.latitudine=""+latitudine;
                esitodb.longitudine=""+longitudine;
                esitodb.key =lc.key;
                esitodb.idDispositivo=lc.idDispositivo;
                esitodb.idSpedizione =spedizione.idSpedizione;
                esitodb.data= formatdata.format(new Date());

                // The three trailing empty strings fill the InviaEsito parameters that a stop does
                // not use, matching the empty motivazione above.
                risultato=track.InviaEsito(lc.key, lc.idDispositivo, ""+latitudine, ""+longitudine, spedizione.idSpedizione, "13", spedizione.Progressivo, "", "", "");
                Log.i("Sosta", risultato);
                handler.sendEmptyMessage(1);
            }
        }
        ).start();
    }


    /**
     * Sets the badge text to the label, a space and the count: a count of 3 gives "<label> 3".
     */
    public void setBadge(Context context, int count) {
        final Button btnSped=(Button) findViewById(R.id.bspedizioni);
        if (btnSped != null) {
            String txt = String.format("%s %d", getResources().getString(R.string.button_home_spedizioni), count);
            btnSped.setText(txt);
        }
    }

    //Inviare al webservice la COMUNICAZIONE FORMALE RIBALTA
    private final void setRibalta() {
        // Same flow as setSosta but with code "14", ending with handler message 2, which clears
        // the stop state.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServiceApp track=new ServiceApp();
                track.idDispositivo=lc.idDispositivo;
                track.key =lc.key;
                esitodb=new Esito();
                esitodb.codice="14";
                esitodb.progressivo =spedizione.Progressivo;
                esitodb.motivazione="";
                esitodb.latitudine=""+latitudine;
                esitodb.longitudine=""+longitudine;
                esitodb.key =lc.key;
                esitodb.idDispositivo=lc.idDispositivo;
                esitodb.idSpedizione =spedizione.idSpedizione;
                esitodb.data= formatdata.format(new Date());
               risultato=track.InviaEsito(lc.key, lc.idDispositivo, ""+latitudine, ""+longitudine, spedizione.idSpedizione, "14", spedizione.Progressivo, "", "", "");
                Log.i("Sosta", risultato);
                handler.sendEmptyMessage(2);
            }
        }
        ).start();
    }


    /**
     * Created while the activity is constructed on the main thread, so callbacks run there.
     * Message 0 means the reasons are ready, 1 is the stop reply, 2 the unload reply and 3 the
     * navigator reply.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 3:
                    // The server's ok is accepted either bare or as a JSON-quoted string.
                    if (risultato.compareTo("\"ok\"") == 0 || risultato.compareTo("ok") == 0) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.invio_navigatore), Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.errore_invio), Toast.LENGTH_LONG).show();
                    break;
                case 0:
                    Log.i("risultato", "(" + risultato + ")");
                    Bundle b=new Bundle();
                    b.putLong("id", idRecord);
                    b.putString("esito", "08");
                    b.putString("dettaglio", strDettaglio.toString());
                    b.putString("contrassegno", strContrassegno);
                    b.putString("Multi", multiEsito);
                    Intent i=new Intent(DettaglioActivity.this, NonEseguitoActivity.class);
                    i.putExtras(b);
                    startActivityForResult(i, 1);
                    break;
                case 1:
                    if (risultato.compareTo("\"ok\"") == 0 || risultato.compareTo("ok") == 0) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.invio_sosta), Toast.LENGTH_LONG).show();
                        statososta = true;
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorconn_esito), Toast.LENGTH_LONG).show();
                        // The stop still counts as active when sending failed; the record is saved
                        // locally instead.
                        db.setEsito(esitodb); statososta = true;
                    }
                    break;
                case 2:
                    if (risultato.compareTo("\"ok\"") == 0 || risultato.compareTo("ok") == 0)
                    {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.invio_ribalta), Toast.LENGTH_LONG).show();
                        statososta = false;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorconn_esito), Toast.LENGTH_LONG).show();
                        // The unload also ends the stop when sending failed, after saving the
                        // record locally.
                        db.setEsito(esitodb);
                        statososta = false;
                    }
                    break;
            }
            // Every sender of a message showed a spinner first, so one dismiss here closes it for
            // all four cases.
            progress.dismiss();
            return false;
        }
    });




    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = getIntent().getExtras();
        idRecord = bundle.getLong("id");
        multiEsito=bundle.getString("Multi");
        db.close();
        db=new DBManager(this);
        lc=new Licenza();
        lc=db.getLicenza();
        if (multiEsito.equalsIgnoreCase("N")) {
            spedizione = db.getSpedizione(idRecord);

            if (spedizione.DataConsegna==1)
                finish();
        }
        db.close();
    }

    /**
     * The done outcome uses code "20" and always goes to the signature screen with request code 1.
     */
    private void EseguitoConclusione() {

            Bundle b=new Bundle();
            b.putLong("id", idRecord);
            b.putString("esito", "20");
            b.putString("dettaglio", strDettaglio.toString());
            b.putString("contrassegno", strContrassegno);
        b.putString("Multi", multiEsito);

                Intent i = new Intent(DettaglioActivity.this, FirmaActivity.class);

            i.putExtras(b);
            startActivityForResult(i, 1);
            Log.i("Contrassegno", "PV contrassegno ID " + idRecord);
        }

    /**
     * The reserve outcome uses code "21"; single mode goes to the photo upload screen first, multi
     * mode straight to the signature screen.
     */
    private void RiservaConclusione() {

        Bundle b=new Bundle();
        b.putLong("id", idRecord);
        b.putString("esito", "21");
        b.putString("dettaglio", strDettaglio.toString());
        b.putString("contrassegno", strContrassegno);
        b.putString("Multi", multiEsito);

        Intent i=null;
        if (multiEsito.equalsIgnoreCase("N")) {
            i = new Intent(DettaglioActivity.this, UploadFotoActivity.class);
        }
        else
        {
            i = new Intent(DettaglioActivity.this, FirmaActivity.class);
        }

        i.putExtras(b);
        startActivityForResult(i, 1);
    }

    /**
     * The dialog cannot be dismissed by tapping outside it and shows the amount with two decimals.
     * The positive button continues with the done or reserve flow chosen by eseguito; the negative
     * button has no listener, so it only closes the dialog.
     */
    private void ReceiptCheck(final boolean eseguito) {
        //Creo un ALERTDIALOG
        AlertDialog.Builder alertDialog  = new AlertDialog.Builder(this);

        alertDialog.setCancelable(false);
        alertDialog.setTitle(getResources().getString(R.string.rec_alert_title));
        String msg=String.format("%s %.2f.", getResources().getString(R.string.rec_alert_message), spedizione.ImportoContrassegno);
        alertDialog.setMessage(msg);

        alertDialog.setPositiveButton(getResources().getString(R.string.rec_alert_btn_positive),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if(eseguito) {
                            EseguitoConclusione();
                        } else {
                            RiservaConclusione();
                        }
                    }
                });
        alertDialog.setNegativeButton(getResources().getString(R.string.rec_alert_btn_negative), null);

        alertDialog.show();
    }


}
