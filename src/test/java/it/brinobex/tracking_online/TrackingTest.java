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

/** Job 21-22: tracciamento GPS in background (MyService) e in demo (ServizioTracking). */
public class TrackingTest extends BaseTest {

    private NotificationManager notifiche() {
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    public void gpsConMessaggioDiventaNotificaERinviaUnEsito() {
        main(tuttiIServizi());
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        aspetta(() -> shadowOf(notifiche()).getAllNotifications().size() == 1);
        assertTrue(server.registro.contains("InviaGps 4785 " + LAT + "," + LON));
        // il telefono si sposta: al giro dopo parte la nuova posizione e un esito rimasto in attesa
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(44.6993);
        l.setLongitude(10.6301);
        l.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        Esito e = new Esito();
        e.idSpedizione = 1002;
        e.codice = "13";
        e.progressivo = "1002";
        e.data = "2026-12-17 10:00:00";
        db.setEsito(e);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        aspetta(() -> db.getEsito().idSpedizione == null);
        assertTrue(server.registro.stream().anyMatch(r -> r.startsWith("InviaEsitodb 1002 13 sosta")));
        aspetta(() -> server.registro.contains("InviaGps 4785 44.6993,10.6301"));
        Notification n = shadowOf(notifiche()).getAllNotifications().get(0);
        assertEquals("Nuovo ritiro", shadowOf(n).getContentTitle().toString());
        Intent i = new Intent(app, NotificheActivity.class).putExtra(NotificheActivity.PARENT_CODE, 1);
        ListView lista = (ListView) apri(NotificheActivity.class, i).findViewById(R.id.listNotifiche);
        assertEquals(1, lista.getCount());
        assertEquals("Aggiunto il ritiro 1003 presso Mobilificio Gialli",
                ((TextView) lista.getChildAt(0).findViewById(R.id.txt_dettaglio)).getText().toString());
    }

    @Test
    public void demoAvviaIlTrackingCheInviaLaPosizione() {
        demo();
        apri(SplashScreenActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        aspetta(() -> shadowOf(app).peekNextStartedService() != null);
        Intent avvio = shadowOf(app).getNextStartedService();
        assertEquals(ServizioTracking.class.getName(), avvio.getComponent().getClassName());
        ServizioTracking s = Robolectric.buildService(ServizioTracking.class).create().get();
        s.onHandleIntent(avvio);
        try {
            aspetta(() -> shadowOf(notifiche()).getAllNotifications().size() == 1);
            assertTrue(server.registro.contains("InviaGps 4785 " + LAT + "," + LON));
            assertEquals("Nuovo ritiro", shadowOf(shadowOf(notifiche()).getAllNotifications().get(0)).getContentTitle().toString());
        } finally {
            s.stopService(avvio);
        }
    }
}
