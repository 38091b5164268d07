/*
 * Robolectric tests for GPS tracking: MyService in the normal flow and ServizioTracking started by
 * the splash screen in demo mode. A round sends the position, forwards the pending outcome stored
 * in the db and turns the server's message into a notification. esitoInAttesaLento delays the
 * outcome's reply by RITARDO ms. rispostaEsitoTornata waits on the real clock without running the
 * looper, so that reply lands after the position's. Once the service is destroyed, no further
 * positions may be sent.
 */
package it.brinobex.tracking_online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import it.brinobex.tracking_online.model.Esito;
import it.brinobex.tracking_online.service.MyService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Tracciamento GPS in background (MyService) e in demo (ServizioTracking). */
public class TrackingTest extends BaseTest {

    /**
     * Delay in ms on the InviaEsitodb reply; rispostaEsitoTornata sleeps RITARDO + 300, that is
     * 800 ms, to be sure the reply has arrived.
     */
    static final long RITARDO = 500;

    private NotificationManager notifiche() {
        return app.getSystemService(NotificationManager.class);
    }

    /* un esito in attesa nel db, con la risposta del server che arriva in ritardo */
    private void esitoInAttesaLento() {
        Esito e = new Esito();
        e.idSpedizione = 1002;
        e.codice = "13";
        e.progressivo = "1002";
        e.data = "2026-12-17 10:00:00";
        db.setEsito(e);
        // The delay is keyed by request name, so only InviaEsitodb answers late.
        server.ritardi.put("InviaEsitodb", RITARDO);
    }

    /* senza far girare il looper: il server ha avuto l'esito e la sua risposta e' tornata, dopo quella della posizione */
    private void rispostaEsitoTornata() throws InterruptedException {
        long fine = System.currentTimeMillis() + 15000;
        // Waits up to 15 s for the server to log outcome 13 for shipment 1002, then sleeps for the
        // reply delay plus a margin.
        while (server.registro.stream().noneMatch(r -> r.startsWith("InviaEsitodb 1002 13 sosta")) && System.currentTimeMillis() < fine)
            Thread.sleep(20);
        Thread.sleep(RITARDO + 300);
    }

    private long posizioniInviate() {
        return server.registro.stream().filter(r -> r.startsWith("InviaGps")).count();
    }

    @Test
    public void gpsConMessaggioDiventaNotificaERinviaUnEsito() throws Exception {
        main(tuttiIServizi());
        // l'esito in attesa parte nello stesso giro della posizione
        esitoInAttesaLento();
        ServiceController<MyService> servizio = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        // Advances the main looper by 120 s so the tracking timer fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        rispostaEsitoTornata();
        aspetta(() -> shadowOf(notifiche()).getAllNotifications().size() == 1);
        // An empty idSpedizione means the pending outcome was removed once its reply arrived.
        aspetta(() -> db.getEsito().idSpedizione == null);
        assertTrue(server.registro.contains("InviaGps 4785 " + LAT + "," + LON));
        // il telefono si sposta: al giro dopo parte la nuova posizione
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(44.6993);
        l.setLongitude(10.6301);
        l.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        // Another 120 s of looper time for the next round, which must send the new coordinates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        aspetta(() -> server.registro.contains("InviaGps 4785 44.6993,10.6301"));
        Notification n = shadowOf(notifiche()).getAllNotifications().get(0);
        assertEquals("Nuovo ritiro", shadowOf(n).getContentTitle().toString());
        Intent i = new Intent(app, NotificheActivity.class).putExtra(NotificheActivity.PARENT_CODE, 1);
        ListView lista = (ListView) apri(NotificheActivity.class, i).findViewById(R.id.listNotifiche);
        assertEquals(1, lista.getCount());
        assertEquals("Aggiunto il ritiro 1003 presso Mobilificio Gialli",
                ((TextView) lista.getChildAt(0).findViewById(R.id.txt_dettaglio)).getText().toString());
        // chiuso il servizio, il giro non riparte
        long inviate = posizioniInviate();
        servizio.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
        Thread.sleep(500);
        // After 240 s of looper time and 500 ms of real time, the send count must be unchanged.
        assertEquals(inviate, posizioniInviate());
    }

    @Test
    public void demoAvviaIlTrackingCheInviaLaPosizione() throws Exception {
        demo();
        apri(SplashScreenActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // After 3000 ms of looper time the splash screen has started a service, which must be
        // ServizioTracking.
        aspetta(() -> shadowOf(app).peekNextStartedService() != null);
        Intent avvio = shadowOf(app).getNextStartedService();
        assertEquals(ServizioTracking.class.getName(), avvio.getComponent().getClassName());
        ServizioTracking s = Robolectric.buildService(ServizioTracking.class).create().get();
        esitoInAttesaLento();
        // onHandleIntent is called directly on the test thread.
        s.onHandleIntent(avvio);
        try {
            rispostaEsitoTornata();
            aspetta(() -> shadowOf(notifiche()).getAllNotifications().size() == 1);
            assertTrue(server.registro.contains("InviaGps 4785 " + LAT + "," + LON));
            assertEquals("Nuovo ritiro", shadowOf(shadowOf(notifiche()).getAllNotifications().get(0)).getContentTitle().toString());
            aspetta(() -> db.getEsito().idSpedizione == null);
            // un secondo avvio dello stesso servizio riparte con timer nuovi
            s.onHandleIntent(avvio);
            // A second start gives exactly two position sends in total, one per start.
            aspetta(() -> posizioniInviate() == 2);
        } finally {
            // Stopping in finally runs even when an assertion fails.
            s.stopService(avvio);
        }
    }
}
