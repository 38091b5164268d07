/*
 * Exercises outcomes sent from the shipment detail screen: non-delivery with a cause, stop and
 * tipping requests, a stop saved while offline and resent later, the destination sent to the
 * navigator, and the map centred on the destination. Each test enters demo mode with every service
 * flag set and opens DettaglioActivity for a downloaded shipment. It then clicks buttons and
 * checks the server's request log, the latest toast and the local db. nonEseguito is also used by
 * FirmaTest. GeocoderDiProva answers address lookups from a static map, behind a latch.
 */
package it.brinobex.tracking_online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import azienda.ServerAzienda;
import com.google.android.gms.maps.MapFragment;
import it.brinobex.tracking_online.conf.Const;
import it.brinobex.tracking_online.model.Esito;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Non eseguito, sosta e ribalta, esiti salvati senza rete, navigatore, mappa. */
public class EsitiTest extends BaseTest {

    /* dal dettaglio, Non eseguito: causali scaricate, scelta la causale, nota, invio */
    static NonEseguitoActivity nonEseguito(BaseTest t, Activity dettaglio, int riga, String nota) {
        // The detail screen starts NonEseguitoActivity with a plain start, so prossima collects
        // the intent and the activity is built by hand from it. riga is a position among the rows
        // that are laid out.
        t.clic(dettaglio, R.id.btnNonEseguito);
        Intent i = t.prossima();
        assertEquals(NonEseguitoActivity.class.getName(), i.getComponent().getClassName());
        NonEseguitoActivity n = t.apri(NonEseguitoActivity.class, i);
        ListView causali = (ListView) n.findViewById(R.id.listcausali);
        // Passes the row view, position and id, as a real tap would.
        causali.performItemClick(causali.getChildAt(riga), riga, causali.getItemIdAtPosition(riga));
        // 100 ms of looper time lets the work posted by the click run before the note is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((EditText) n.findViewById(R.id.txtMotivazioneNC)).setText(nota);
        t.clic(n, R.id.btnInviaCausale);
        // The screen finishes only after the send completes, and RESULT_OK is the result the
        // detail screen receives.
        t.aspetta(n::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(n).getResultCode());
        return n;
    }

    @Test
    public void nonConsegnatoConCausaleDefinitiva() {
        main(tuttiIServizi());
        DettaglioActivity d = apri(DettaglioActivity.class, dettaglio("1001", "N"));
        nonEseguito(this, d, 1, "Merce danneggiata");
        // Row 1 gives code 02 and a closed shipment with an empty name and firma=0. The position
        // is the fixed GPS fix set up by BaseTest.
        assertTrue(server.registro.contains("InviaEsito 1001 02 chiusa nominativo= firma=0 motivazione=Merce danneggiata posizione=" + LAT + "," + LON));
        // la causale scelta resta segnata nel db, le altre no
        android.database.Cursor causali = db.getCausali();
        while (causali.moveToNext())
            assertEquals(causali.getPosition() == 1 ? 1 : 0, causali.getInt(causali.getColumnIndex("Checked")));
        // DataConsegna 1 marks the shipment as handled locally.
        assertEquals(Integer.valueOf(1), db.getSpedizione(idLocale("1001")).DataConsegna);
    }

    @Test
    public void nonConsegnatoSenzaCausaleChiedeDiSceglierla() {
        main(tuttiIServizi());
        DettaglioActivity d = apri(DettaglioActivity.class, dettaglio("1003", "N"));
        clic(d, R.id.btnNonEseguito);
        NonEseguitoActivity n = apri(NonEseguitoActivity.class, prossima());
        // Shipment 1003 gets two causes from the server.
        assertEquals(2, ((ListView) n.findViewById(R.id.listcausali)).getCount());
        clic(n, R.id.btnInviaCausale);
        assertEquals(n.getString(R.string.seleziona_causale), ShadowToast.getTextOfLatestToast());
        // Sending without a chosen cause produces no InviaEsito request.
        assertTrue(server.registro.stream().noneMatch(r -> r.startsWith("InviaEsito")));
    }

    @Test
    public void sostaPoiRibalta() {
        main(tuttiIServizi());
        DettaglioActivity d = apri(DettaglioActivity.class, dettaglio("1001", "N"));
        // Tipping before any stop only warns and sends nothing.
        clic(d, R.id.btnRibalta);
        assertEquals(d.getString(R.string.avviso_sosta), ShadowToast.getTextOfLatestToast());
        clic(d, R.id.btnSosta);
        aspetta(() -> d.getString(R.string.invio_sosta).equals(ShadowToast.getTextOfLatestToast()));
        // il navigatore non chiude la sosta: una seconda sosta e' rifiutata
        clic(d, R.id.btnNavigatore);
        aspetta(() -> d.getString(R.string.invio_navigatore).equals(ShadowToast.getTextOfLatestToast()));
        clic(d, R.id.btnSosta);
        assertEquals(d.getString(R.string.sosta_attivo), ShadowToast.getTextOfLatestToast());
        clic(d, R.id.btnRibalta);
        aspetta(() -> d.getString(R.string.invio_ribalta).equals(ShadowToast.getTextOfLatestToast()));
        // The last three requests are the stop, the navigator request and the tip, which shows
        // that the refused second stop sent nothing.
        assertTrue(server.registro.get(server.registro.size() - 3).startsWith("InviaEsito 1001 13 sosta"));
        assertTrue(server.registro.get(server.registro.size() - 1).startsWith("InviaEsito 1001 14 ribalta"));
    }

    @Test
    public void sostaSenzaReteSalvataEPoiRinviata() throws Exception {
        main(tuttiIServizi());
        DettaglioActivity d = apri(DettaglioActivity.class, dettaglio("1001", "N"));
        // Stopping the server after the detail screen opens makes the stop request fail with a
        // connection error.
        serverSpento();
        clic(d, R.id.btnSosta);
        aspetta(() -> d.getString(R.string.errorconn_esito).equals(ShadowToast.getTextOfLatestToast()));
        Esito salvato = db.getEsito();
        assertEquals(Integer.valueOf(1001), salvato.idSpedizione);
        assertEquals("13", salvato.codice);
        // ancora senza rete la main chiude il caricamento e tiene l'esito
        MainActivity m = apri(MainActivity.class);
        aspetta(() -> !m.progress.isShowing());
        assertEquals("13", db.getEsito().codice);
        // la rete torna: la main rinvia l'esito salvato prima di scaricare le spedizioni
        server = ServerAzienda.avvia(0, ServerAzienda.DATI);
        Const.URL_SERVER = server.url();
        apri(MainActivity.class);
        // InviaEsitodb marks a resend of a saved outcome, as distinct from a live InviaEsito.
        aspetta(() -> server.registro.stream().anyMatch(r -> r.startsWith("InviaEsitodb 1001 13 sosta")));
        // After the resend the saved row is gone, and getEsito returns an Esito whose idSpedizione
        // is null.
        aspetta(() -> db.getEsito().idSpedizione == null);
    }

    @Test
    public void navigatoreRiceveLaDestinazione() {
        main(tuttiIServizi());
        DettaglioActivity d = apri(DettaglioActivity.class, dettaglio("1001", "N"));
        clic(d, R.id.btnNavigatore);
        aspetta(() -> d.getString(R.string.invio_navigatore).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.registro.contains("inviaNavigatore DEMO Via Emilia Est 24 Parma"));
    }

    /* il geocoder del dispositivo: Robolectric non risponde alla chiamata sincrona */
    @Implements(Geocoder.class)
    public static class GeocoderDiProva {
        /**
         * Static, because Robolectric creates the shadow instances itself; the test fills the map
         * before the activity makes its lookup.
         */
        static final Map<String, Address> indirizzi = new HashMap<>();
        /* la rete lenta: la ricerca aspetta che il test la lasci rispondere */
        static CountDownLatch rete = new CountDownLatch(0);

        @Implementation
        protected List<Address> getFromLocationName(String nome, int max) throws InterruptedException {
            // The default latch has a count of zero, so the lookup answers at once. With a count
            // of 1 it blocks until countDown or for 5 seconds, and it answers even on timeout.
            rete.await(5, TimeUnit.SECONDS);
            // An unknown name gives an empty list rather than null.
            return indirizzi.containsKey(nome) ? Collections.singletonList(indirizzi.get(nome)) : Collections.emptyList();
        }
    }

    @Test
    @Config(shadows = GeocoderDiProva.class)
    public void mappaCentraLaDestinazione() {
        main(tuttiIServizi());
        DettaglioActivity d = apri(DettaglioActivity.class, dettaglio("1001", "N"));
        clic(d, R.id.btnMappa);
        // The map is opened for a result, so its intent is read from the detail activity's shadow.
        Intent i = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals("Via Emilia Est 24 Parma", i.getStringExtra("destinazione"));
        Address a = new Address(Locale.ITALY);
        a.setLatitude(44.8049);
        a.setLongitude(10.3415);
        GeocoderDiProva.indirizzi.put("Via Emilia Est 24 Parma", a);
        // A count of 1 holds the lookup, so the screen can be checked before the address resolves.
        GeocoderDiProva.rete = new CountDownLatch(1);
        // la schermata si apre senza aspettare la ricerca dell'indirizzo
        MappaActivity m = apri(MappaActivity.class, i);
        MapFragment f = (MapFragment) m.getFragmentManager().findFragmentById(R.id.map);
        assertTrue(f.getMap().getMarker().isEmpty());
        GeocoderDiProva.rete.countDown();
        aspetta(() -> !f.getMap().getMarker().isEmpty());
        // Both the camera target and the marker come from the address registered above, within
        // 1e-6.
        assertEquals(44.8049, f.getMap().getCameraPosition().target.latitude, 1e-6);
        assertEquals(10.3415, f.getMap().getMarker().get(0).longitude, 1e-6);
    }

}
