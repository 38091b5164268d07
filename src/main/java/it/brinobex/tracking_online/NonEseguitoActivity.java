/*
 * Lists the reasons stored in the database as single-choice radio rows and sends the chosen reason
 * code, an optional typed note and the current GPS position through ServiceApp, for one shipment
 * or, when the "Multi" extra is not "N", for the set returned by getArraySelezionate. The send
 * runs on a worker thread, which fills risultato and esitodb and then posts message 0 to handler;
 * handler runs on the main thread and picks the outcome from risultato. A list tap sets checkid,
 * and the next rebind of the list copies that row's code into codiceCausale, which the send button
 * requires.
 */
package it.brinobex.tracking_online;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import it.brinobex.tracking_online.db.DBManager;
import it.brinobex.tracking_online.model.Causale;
import it.brinobex.tracking_online.model.Esito;
import it.brinobex.tracking_online.model.Licenza;
import it.brinobex.tracking_online.model.Spedizione;
import it.brinobex.tracking_online.service.GpsTracker;
import it.brinobex.tracking_online.service.ServiceApp;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NonEseguitoActivity extends Activity {

    private CursorAdapter cadapter=null;
    private ListView listaCausali = null;
    private DBManager db=null;
    private Cursor crs;
    /**
     * checkid holds the _id of the chosen reason row; it starts at 0, so no row shows checked
     * until one is tapped, unless a reason has _id 0.
     */
    private long idRecord,checkid;
    /**
     * codiceCausale is set only in bindView for the checked row, so it stays null until a tap
     * triggers a rebind; risultato is written by the worker thread and read by handler.
     */
    private String codiceCausale, risultato;
    /**
     * "N" (any case) sends for idRecord alone; any other value sends for every id from
     * getArraySelezionate.
     */
    private String multiEsito = "N";
    private Spedizione spedizione = null;
    Licenza lc = null;
    String motivazione = "";
    Esito esitodb = null;
    /**
     * Four-digit year, month and day, then 24-hour time with seconds; this text is stored in
     * Esito.data.
     */
    private SimpleDateFormat formatdata = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_non_eseguito);

        Bundle bundle=getIntent().getExtras();
        idRecord = bundle.getLong("id");
        multiEsito = bundle.getString("Multi");
        db = new DBManager(this);

        lc = new Licenza();
        lc = db.getLicenza();

        spedizione = db.getSpedizione(idRecord);
        listaCausali = (ListView)findViewById(R.id.listcausali);
        listaCausali.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        crs = db.getCausali();

        cadapter = new CursorAdapter(this,crs,0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                LayoutInflater inflater = getLayoutInflater();
                View v = inflater.inflate(R.layout.list_causali,null);
                return v;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                String testo = cursor.getString(cursor.getColumnIndex("Testo"));
                String codice = cursor.getString(cursor.getColumnIndex("Causale"));
                long idc=cursor.getLong(cursor.getColumnIndex("_id"));

                RadioButton radiobtn = (RadioButton)view.findViewById(R.id.radio_causale);

                try{
                    radiobtn.setText(testo);

                    // Each rebind compares every row with checkid, so only the tapped row ends up
                    // checked and the previously checked row is cleared.
                    if (idc==checkid) {
                        radiobtn.setChecked(true);
                        codiceCausale=codice;
                    }else{
                        radiobtn.setChecked(false);
                    }

                }catch (Exception e){

                }
            }
        };

        listaCausali.setAdapter(cadapter);

        listaCausali.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // CursorAdapter.getItemId returns the row's _id column, which is what checkid and
                // bindView compare.
                int listposition =listaCausali.getPositionForView(view);
                long idca = cadapter.getItemId(listposition);
                RadioButton rb = (RadioButton)view.findViewById(R.id.radio_causale);

                // Tapping the row that is already checked does nothing, so no extra database write
                // or rebind happens.
                if(!rb.isChecked()){
                    checkid=idca;

                    db.setRadioStato(idca);
                    cadapter.notifyDataSetChanged();
                }

            }
        });
        Button invia = (Button) findViewById(R.id.btnInviaCausale);
        invia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a rebind after a tap codiceCausale is still null, and the user only gets
                // the toast asking to pick a reason.
                if (codiceCausale != null) {
                    GpsTracker gps = new GpsTracker(NonEseguitoActivity.this);
                    // The progress dialog is shown only when a position is available; otherwise
                    // the settings alert opens and nothing is sent.
                    if (gps.canGetLocation()) {
                        progress=new ProgressDialog(NonEseguitoActivity.this);
                        progress.setMessage("Comunicazione in corso...");
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.show();
                        double latitude = gps.getLatitude();
                        double longitude = gps.getLongitude();
                        // Coordinates go out as decimal text, e.g. 45.5 becomes "45.5".
                        InviaEsito(codiceCausale,latitude+"",longitude+"");
                    }else{
                        gps.showSettingsAlert();
                    }
                }else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.seleziona_causale), Toast.LENGTH_LONG).show();
                }
            }

        });

    }

    /* INVIO ESITO
    * */
    private final void InviaEsito(final String esito, final String latitudine, final String longitudine){

        // The service call runs here so the main thread stays free; results come back only through
        // risultato and the message to handler.
        Thread t = new Thread(new Runnable() {
            public void run() {

                ServiceApp track = new ServiceApp();
                EditText mot = (EditText) findViewById(R.id.txtMotivazioneNC);
                motivazione = mot.getText().toString();

                esitodb = new Esito();
                esitodb.codice = esito;
                esitodb.progressivo = spedizione.Progressivo;
                esitodb.motivazione = motivazione;
                esitodb.latitudine = latitudine;
                esitodb.longitudine = longitudine;
                esitodb.key = lc.key;
                esitodb.idDispositivo = lc.idDispositivo;
                esitodb.idSpedizione = spedizione.idSpedizione;
                // esitodb is filled before the send so the ERRORCONN branch of handler can store
                // it locally without rebuilding it.
                esitodb.data = formatdata.format(new Date());

                // The single call passes one idSpedizione, the multi call the whole selected id
                // array; both pass the same reason, note and position.
                if (multiEsito.equalsIgnoreCase("N")) {
                    risultato = track.InviaEsito(lc.key, lc.idDispositivo, latitudine, longitudine, spedizione.idSpedizione, esito, spedizione.Progressivo, motivazione,"","");
                } else {
                    Integer[] idspedizioni = db.getArraySelezionate();
                    risultato = track.InviaEsitoMulti(lc.key, lc.idDispositivo, latitudine, longitudine, idspedizioni, esito, spedizione.Progressivo,motivazione,"","");
                }

                // Message 0 is the only one handler acts on; it tells the main thread that
                // risultato is ready.
                handler.sendEmptyMessage(0);
            }

        });
        t.start();

    }

    /**
     * The Handler is built with the activity on the main thread, so handleMessage runs there and
     * may touch views, toasts and the dialog.
     */
    public Handler handler= new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0){
                Log.i("risultato",risultato);

                // Both the quoted and the bare form of ERROR count as a server error; this branch
                // leaves the screen open so the user can try again.
                if(risultato.equalsIgnoreCase("\"ERROR\"") || risultato.equalsIgnoreCase("ERROR")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.errore_conn), Toast.LENGTH_LONG).show();
                }else if(risultato.equalsIgnoreCase("ERRORCONN")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorconn_esito), Toast.LENGTH_LONG).show();
                    // In multi mode every selected shipment gets its own stored outcome.
                    if (multiEsito.equalsIgnoreCase("N"))
                        db.setEsito(esitodb);
                    else for (Integer id : db.getArraySelezionate()) {
                        // The one Esito object is reused, changing only idSpedizione before each
                        // setEsito call.
                        esitodb.idSpedizione = id;
                        db.setEsito(esitodb);
                    }
                    setDataConsegnaSeDefinitivo();
                    db.close();

                    Intent intent = new Intent();
                    NonEseguitoActivity.this.setResult(RESULT_OK, intent);
                    NonEseguitoActivity.this.finish();
                }else {
                    setDataConsegnaSeDefinitivo();
                    // Any other reply counts as accepted: the delivery date is set if the reason
                    // is final and the screen closes with RESULT_OK.
                    cadapter.notifyDataSetChanged();
                    db.close();

                    Intent intent = new Intent();
                    NonEseguitoActivity.this.setResult(RESULT_OK, intent);
                    NonEseguitoActivity.this.finish();
                }
            }
            // The dialog is dismissed for every message, including the error branch that keeps the
            // activity open.
            progress.dismiss();
            return false;
        }
    });

    /**
     * Only a reason with Definitivo == 1 sets the delivery date on the record, or on every
     * selected record in multi mode. Other reasons leave it unset.
     */
    private void setDataConsegnaSeDefinitivo() {
        // checkid is the reason last tapped in the list, matching the code that was sent.
        Causale cau = db.getCausale(checkid);
        if (cau.Definitivo==1) {
            if (multiEsito.equalsIgnoreCase("N"))
                db.setDataConsegna(idRecord);
            else
                db.setDataConsegnaSelezionate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_non_eseguito, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume(){
        super.onResume();

        // Each resume reloads the shipment and the licence and opens a new DBManager, which
        // replaces the one from onCreate and is the one the handler later closes.
        idRecord = getIntent().getExtras().getLong("id");
        db = new DBManager(this);
        spedizione = db.getSpedizione(idRecord);

        lc = new Licenza();
        lc = db.getLicenza();

    }

    @Override
    protected void onDestroy() {
        // il cursore delle causali resta aperto finche' la lista e' a schermo
        crs.close();
        super.onDestroy();
    }
}
