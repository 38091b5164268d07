package it.brinobex.tracking_online;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;

import azienda.ServerAzienda;
import it.brinobex.tracking_online.conf.Const;
import it.brinobex.tracking_online.db.DBManager;
import it.brinobex.tracking_online.model.Autista;
import it.brinobex.tracking_online.model.Cliente;
import it.brinobex.tracking_online.model.Licenza;
import it.brinobex.tracking_online.service.ServiceApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base dei test: server aziendale stand-in su una porta libera, permessi, id del dispositivo e
 * posizione GPS del telefono; i test partono dietro il controllo licenza (demo o licenza salvata).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseTest {

    static final double LAT = 44.8015, LON = 10.3279;
    protected ServerAzienda server;
    protected Application app;
    protected DBManager db;

    @Before
    public void prepara() throws Exception {
        server = ServerAzienda.avvia(0, ServerAzienda.DATI);
        Const.URL_SERVER = server.url();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permission.READ_PHONE_STATE, permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION,
                permission.CALL_PHONE, permission.CAMERA, permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT);
        l.setLongitude(LON);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        // i campi statici restano da un test all'altro nella stessa sandbox
        Licenza.key = Licenza.targa = Licenza.codiceAutista = Licenza.idDispositivo = "";
        ServiceApp.key = ServiceApp.idDispositivo = "";
        Autista.Codice = "";
        db = new DBManager(app);
    }

    @After
    public void chiudi() {
        server.ferma();
    }

    /* il server non risponde piu': ServiceApp restituisce ERRORCONN */
    protected void serverSpento() {
        server.ferma();
    }

    protected <T extends Activity> T apri(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    protected <T extends Activity> T apri(Class<T> c) {
        return apri(c, new Intent(app, c));
    }

    /* gira il looper principale finche' vale la condizione: le chiamate al server vanno su altri thread */
    protected void aspetta(BooleanSupplier condizione) {
        long fine = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.getAsBoolean()) return;
            if (System.currentTimeMillis() > fine) fail("condizione non raggiunta");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /* aspetta la prossima schermata avviata dall'app */
    protected Intent prossima() {
        aspetta(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /* aspetta la finestra di dialogo con quel messaggio (anche i ProgressDialog sono AlertDialog) */
    protected void aspettaDialogo(String messaggio) {
        aspetta(() -> {
            android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && messaggio.equals(String.valueOf(shadowOf(d).getMessage()));
        });
    }

    protected void clic(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* modalita' demo dalla schermata licenza, come fa l'autista */
    protected void demo() {
        LicenzaActivity l = apri(LicenzaActivity.class);
        clic(l, R.id.btnDemo);
        shadowOf(app).getNextStartedActivity();
    }

    /* demo, con il cliente (i servizi abilitati) salvato come lo salva lo splash */
    protected MainActivity main(Cliente cliente) {
        demo();
        if (cliente != null) db.setCliente(cliente);
        final MainActivity m = apri(MainActivity.class);
        aspetta(() -> !m.progress.isShowing());
        shadowOf(app).clearNextStartedActivities();
        return m;
    }

    protected Cliente tuttiIServizi() {
        Cliente c = new Cliente();
        c.idCliente = 7;
        c.Firma = c.Mappa = c.Carburante = c.Sinistro = c.Sosta = c.Ribalta = c.FotoBolla = c.Navigatore = c.Notifiche = c.EsitazioneMultipla = true;
        c.TitoloApp = "Trasporti Test";
        return c;
    }

    /* id locale (_id) della spedizione scaricata dal server */
    protected long idLocale(String progressivo) {
        return db.getSpedizioneProgressivo(progressivo).id;
    }

    protected Intent dettaglio(String progressivo, String multi) {
        Intent i = new Intent(app, DettaglioActivity.class);
        i.putExtra("id", idLocale(progressivo));
        i.putExtra("Multi", multi);
        return i;
    }

    /* fotocamera: l'app chiede la foto, la "fotocamera" scrive un JPEG dove chiesto e risponde OK */
    protected void scattaFoto(Activity a, int pulsante) throws Exception {
        Intent richiesta = richiestaFoto(a, pulsante);
        scriviFoto(richiesta, 64, 48);
        shadowOf(a).receiveResult(richiesta, Activity.RESULT_OK, null);
    }

    /* tocca il pulsante della foto, senza far girare il looper, e restituisce la richiesta alla fotocamera */
    protected Intent richiestaFoto(Activity a, int pulsante) {
        ComponentName fotocamera = new ComponentName("camera", "camera.Scatta");
        IntentFilter filtro = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(fotocamera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(fotocamera, filtro);
        a.findViewById(pulsante).performClick();
        Intent richiesta;
        do {
            richiesta = shadowOf(a).getNextStartedActivityForResult().intent;
        } while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(richiesta.getAction()));
        return richiesta;
    }

    /* la fotocamera scrive un JPEG larghezza x altezza dove l'app ha chiesto */
    protected void scriviFoto(Intent richiesta, int larghezza, int altezza) throws Exception {
        File f = new File(((Uri) richiesta.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(larghezza, altezza, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
