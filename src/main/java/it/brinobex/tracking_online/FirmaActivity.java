/*
 * Records a delivered outcome for one shipment, or for every selected shipment when the extra
 * Multi is not "N", with the receiver's name, the position and, when the client enables it, a
 * finger-drawn signature. Confirm checks the name, reads the position through GpsTracker and
 * starts InviaEsito on a worker thread; that thread builds one Esito per shipment id, calls the
 * web service, leaves the reply in the field risultato and posts message 0 to handler on the main
 * thread. The handler decides from the reply text whether to save the outcomes locally, mark the
 * shipments delivered and close with RESULT_OK.
 */
package it.brinobex.tracking_online;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.brinobex.tracking_online.db.DBManager;
import it.brinobex.tracking_online.model.Cliente;
import it.brinobex.tracking_online.model.Esito;
import it.brinobex.tracking_online.model.Licenza;
import it.brinobex.tracking_online.model.Spedizione;
import it.brinobex.tracking_online.service.GpsTracker;
import it.brinobex.tracking_online.service.ServiceApp;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Esito consegnato ("20") o consegnato con riserva ("21"): nominativo di chi riceve e, se il
 * cliente ha la Firma abilitata, firma col dito. Con "Multi" = "S" l'esito vale per tutte le
 * spedizioni selezionate.
 */
public class FirmaActivity extends Activity {

    /**
     * Local id of the shipment this screen was opened for; it is also the row marked delivered
     * when a single outcome is sent.
     */
    private long idRecord;
    private String esito = "";
    /**
     * "N" sends one outcome for spedizione; any other value sends one per id returned by
     * db.getArraySelezionate.
     */
    private String multiEsito = "N";
    private Spedizione spedizione = null;
    private DBManager db = null;
    private Licenza lc = null;
    private Cliente cliente = new Cliente();
    private AreaFirma areaFirma = null;
    /**
     * Written by the worker thread and read by the handler after message 0, so it holds the reply
     * of the last send.
     */
    private String risultato = "";
    /**
     * One Esito per shipment sent, rebuilt on every send and stored with db.setEsito only when the
     * server could not be reached.
     */
    private List<Esito> esitidb = new ArrayList<Esito>();
    /**
     * Timestamp text stored with each Esito, with a 24-hour clock and seconds.
     */
    private SimpleDateFormat formatdata = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firma);

        Bundle bundle = getIntent().getExtras();
        idRecord = bundle.getLong("id");
        esito = bundle.getString("esito");
        multiEsito = bundle.getString("Multi");
        // The cash-on-delivery text is shown only when the extra is present and non-empty;
        // otherwise its view keeps the visibility set in the layout.
        String contrassegno = bundle.getString("contrassegno");

        db = new DBManager(this);
        lc = db.getLicenza();
        cliente = db.getCliente();
        spedizione = db.getSpedizione(idRecord);

        ((TextView) findViewById(R.id.txProgressivo)).setText(bundle.getString("dettaglio"));
        if (contrassegno != null && contrassegno.length() > 0) {
            TextView tvContrassegno = (TextView) findViewById(R.id.txContrassegno);
            tvContrassegno.setText(contrassegno);
            tvContrassegno.setVisibility(View.VISIBLE);
        }

        Button cancella = (Button) findViewById(R.id.btnCancellaFirma);
        // With the signature disabled no AreaFirma is created, so areaFirma stays null and the
        // outcome is sent with an empty signature.
        if (cliente.Firma) {
            areaFirma = new AreaFirma(this);
            ((FrameLayout) findViewById(R.id.layoutFirma)).addView(areaFirma);
            cancella.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    areaFirma.cancella();
                }
            });
        } else {
            findViewById(R.id.txtFirma).setVisibility(View.GONE);
            findViewById(R.id.layoutFirma).setVisibility(View.GONE);
            cancella.setVisibility(View.GONE);
        }

        Button conferma = (Button) findViewById(R.id.btnConfermaFirma);
        conferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a name made only of spaces counts as empty.
                String nominativo = ((EditText) findViewById(R.id.txtNominativo)).getText().toString().trim();
                // Senza nominativo non si invia nulla, come per le note del sinistro.
                if (nominativo.length() == 0) {
                    new AlertDialog.Builder(FirmaActivity.this)
                            .setTitle(getResources().getString(R.string.campo_richiesto))
                            .setMessage(getResources().getString(R.string.errore_nominativo))
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }
                GpsTracker gps = new GpsTracker(FirmaActivity.this);
                // True when GPS or network location is switched on, even before any fix is known;
                // in that case the coordinates sent are "0.0".
                if (gps.canGetLocation()) {
                    progress = new ProgressDialog(FirmaActivity.this);
                    progress.setMessage("Comunicazione in corso...");
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.show();
                    // An empty signature is sent both when the feature is off and when nothing was
                    // drawn on the pad.
                    String firma = areaFirma != null ? areaFirma.base64() : "";
                    InviaEsito(nominativo, firma, gps.getLatitude() + "", gps.getLongitude() + "");
                } else {
                    // Nothing is sent without location enabled; the driver is offered the location
                    // settings instead.
                    gps.showSettingsAlert();
                }
            }
        });
    }

    /* INVIO ESITO
     * */
    private final void InviaEsito(final String nominativo, final String firma, final String latitudine, final String longitudine) {
        new Thread(new Runnable() {
            public void run() {
                ServiceApp track = new ServiceApp();
                // For a single outcome the array holds just this shipment's server id; otherwise
                // every selected id, so the local outcomes and the multi request carry the same
                // ids.
                Integer[] idspedizioni = multiEsito.equalsIgnoreCase("N") ? new Integer[]{spedizione.idSpedizione} : db.getArraySelezionate();
                // Un esito per spedizione, da salvare se il server non e' raggiungibile.
                esitidb.clear();
                for (Integer id : idspedizioni) {
                    Esito e = new Esito();
                    e.codice = esito;
                    // Every Esito takes the progressive number of the shipment this screen was
                    // opened for, in multi mode too.
                    e.progressivo = spedizione.Progressivo;
                    e.motivazione = "";
                    e.nominativo = nominativo;
                    e.firma = firma;
                    e.latitudine = latitudine;
                    e.longitudine = longitudine;
                    e.key = lc.key;
                    e.idDispositivo = lc.idDispositivo;
                    e.idSpedizione = id;
                    e.data = formatdata.format(new Date());
                    esitidb.add(e);
                }
                // Same test as above, choosing between the single request and InviaEsitoMulti with
                // the whole id array.
                if (multiEsito.equalsIgnoreCase("N")) {
                    risultato = track.InviaEsito(lc.key, lc.idDispositivo, latitudine, longitudine, spedizione.idSpedizione, esito, spedizione.Progressivo, "", nominativo, firma);
                } else {
                    risultato = track.InviaEsitoMulti(lc.key, lc.idDispositivo, latitudine, longitudine, idspedizioni, esito, spedizione.Progressivo, "", nominativo, firma);
                }
                // Views must not be touched from this thread, so the reply is handed to handler,
                // which runs on the main thread.
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Built together with the activity on the main thread, so its callback runs there.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                Log.i("risultato", risultato);
                // A reply of ERROR, with or without quotes, leaves the screen open with a
                // connection-error toast so the driver can confirm again; nothing is saved
                // locally.
                if (risultato.equalsIgnoreCase("\"ERROR\"") || risultato.equalsIgnoreCase("ERROR")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.errore_conn), Toast.LENGTH_LONG).show();
                } else {
                    // "ERRORCONN" is what ServiceApp returns when the request itself failed: each
                    // outcome is stored in the database for a later send, and the flow then goes
                    // on as on success.
                    if (risultato.equalsIgnoreCase("ERRORCONN")) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorconn_esito), Toast.LENGTH_LONG).show();
                        for (Esito e : esitidb) db.setEsito(e);
                    }
                    // la spedizione, o tutte le selezionate, risultano consegnate
                    if (multiEsito.equalsIgnoreCase("N")) {
                        db.setDataConsegna(idRecord);
                    } else {
                        db.setDataConsegnaSelezionate();
                    }
                    // RESULT_OK tells the calling screen that the outcome is recorded.
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
            }
            // Runs for every message 0, so the spinner goes away whether the screen closes or
            // stays open.
            progress.hide();
            return false;
        }
    });

    /* area su cui chi riceve firma col dito */
    static class AreaFirma extends View {

        private final Path path = new Path();
        private final Paint paint = new Paint();
        /**
         * True until a stroke is drawn and again after cancella; base64 returns an empty string
         * while it is true.
         */
        private boolean vuota = true;

        AreaFirma(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Finger down starts a new stroke at the touch point without joining it to the
                    // previous one.
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                // A plain tap, down then up, also draws a zero-length segment and marks the pad as
                // signed.
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    vuota = false;
                    break;
            }
            invalidate();
            // Returning true keeps the following move and up events coming to this view.
            return true;
        }

        void cancella() {
            path.reset();
            vuota = true;
            invalidate();
        }

        /* firma in PNG codificata Base64, come le foto; vuota se non si e' firmato */
        String base64() {
            // A pad not yet laid out has width or height 0 and no bitmap can be made from it, so
            // it counts as unsigned.
            if (vuota || getWidth() == 0 || getHeight() == 0) return "";
            Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // The white fill gives the PNG an opaque background behind the black stroke instead of
            // transparent pixels.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
            // Base64.DEFAULT inserts line breaks into the text; the string is sent as it is in the
            // form field firma.
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        }
    }
}
