/*
 * Tests delivery completion through the signature screen. It covers a name with a signature, a
 * reservation with photos uploaded first, bill photo scaling and a failed upload, offline saving,
 * a shipment the server does not know, a blank name, and several shipments handled together. firma
 * types the name, draws one stroke and confirms. chiusa waits for the screen to finish with
 * RESULT_OK. esitazione ticks rows on the multiple-outcome screen and opens the detail in multi
 * mode. The checks read the server's request log and received photos, the latest toast or dialog,
 * and the local db.
 */
package it.brinobex.tracking_online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import it.brinobex.tracking_online.model.Esito;
import it.brinobex.tracking_online.model.Spedizione;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Consegna con nominativo e firma, riserva con foto, esitazione multipla (anche non eseguito). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirmaTest extends BaseTest {

    private FirmaActivity firma(Intent i, String nominativo) {
        assertEquals(FirmaActivity.class.getName(), i.getComponent().getClassName());
        FirmaActivity f = apri(FirmaActivity.class, i);
        ((EditText) f.findViewById(R.id.txtNominativo)).setText(nominativo);
        // The drawing surface is the first child of layoutFirma.
        View area = ((FrameLayout) f.findViewById(R.id.layoutFirma)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // The three events share down time t and have rising event times, so they form one stroke
        // from (10,10) through (60,40) to (90,20) and the signature is not blank.
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 90, 20, 0));
        clic(f, R.id.btnConfermaFirma);
        return f;
    }

    private void chiusa(FirmaActivity f) {
        // The screen finishes only after the send, or the local save, has completed.
        aspetta(f::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
    }

    @Test
    public void consegnatoConNominativoEFirma() {
        main(tuttiIServizi());
        DettaglioActivity d = apri(DettaglioActivity.class, dettaglio("1001", "N"));
        clic(d, R.id.btnEseguito);
        // The detail screen opens the signature screen for a result, so the intent is taken from
        // its shadow rather than from the application.
        Intent i = shadowOf(d).getNextStartedActivityForResult().intent;
        FirmaActivity f = firma(i, "Luca Bianchi");
        chiusa(f);
        String esito = server.registro.get(server.registro.size() - 1);
        assertTrue(esito, esito.startsWith("InviaEsito 1001 20 chiusa nominativo=Luca Bianchi firma="));
        // A drawn signature is sent in firma=; firma=0 appears when there is none.
        assertTrue(esito, !esito.contains("firma=0 "));
        assertEquals(Integer.valueOf(1), db.getSpedizione(idLocale("1001")).DataConsegna);
        // Handing RESULT_OK back to the detail screen closes it.
        shadowOf(d).receiveResult(i, Activity.RESULT_OK, new Intent());
        assertTrue(d.isFinishing());
        // il server l'ha tolta dalla lista dell'autista
        assertTrue(!new it.brinobex.tracking_online.service.ServiceApp().ListaSpedizioni("4785").contains("\"idSpedizione\":1001"));
    }

    @Test
    public void riservaPassaPerLeFotoCheArrivanoAlServer() throws Exception {
        main(tuttiIServizi());
        DettaglioActivity d = apri(DettaglioActivity.class, dettaglio("1001", "N"));
        clic(d, R.id.btnEseguitoRiserva);
        Intent i = prossima();
        assertEquals(UploadFotoActivity.class.getName(), i.getComponent().getClassName());
        UploadFotoActivity u = apri(UploadFotoActivity.class, i);
        scattaFoto(u, R.id.btnCaricaFoto);
        // Uploads are stored under upload/<shipment id>/<sequence number>.
        aspetta(() -> server.foto.containsKey("upload/1001/1"));
        assertTrue(server.registro.stream().anyMatch(r -> r.startsWith("uploadfoto.aspx 1001 contesto=riserva prog=1001 autista=4785 targa=demo")));
        Bitmap ricevuta = BitmapFactory.decodeByteArray(server.foto.get("upload/1001/1"), 0, server.foto.get("upload/1001/1").length);
        // scattaFoto wrote a 64x48 JPEG, and it arrives 48 wide and 64 tall, which means it was
        // rotated.
        assertEquals(48, ricevuta.getWidth());
        assertEquals(64, ricevuta.getHeight());
        aspetta(() -> u.getString(R.string.foto_inviata).equals(ShadowToast.getTextOfLatestToast()));
        clic(u, R.id.btnContinuaFoto);
        FirmaActivity f = firma(prossima(), "Luca Bianchi");
        chiusa(f);
        assertTrue(server.registro.get(server.registro.size() - 1).startsWith("InviaEsito 1001 21 chiusa nominativo=Luca Bianchi"));
    }

    @Test
    public void fotoBollaConProgressivoConSpazioEInvioFallito() throws Exception {
        main(tuttiIServizi());
        Spedizione sp = db.getSpedizione(idLocale("1002"));
        // The progressivo gets a space and is saved back, and the detail screen is then found by
        // the new value.
        sp.Progressivo = "2026 1002";
        db.AddSpedizione(sp);
        DettaglioActivity d = apri(DettaglioActivity.class, dettaglio("2026 1002", "N"));
        clic(d, R.id.btnBolla);
        UploadFotoActivity u = apri(UploadFotoActivity.class, prossima());
        Intent richiesta = richiestaFoto(u, R.id.btnCaricaFoto);
        scriviFoto(richiesta, 4000, 3000);
        shadowOf(u).receiveResult(richiesta, Activity.RESULT_OK, null);
        aspetta(() -> server.foto.containsKey("upload/1002/1"));
        // The prog field keeps the space, while the storage key uses the shipment id 1002.
        assertTrue(server.registro.stream().anyMatch(r -> r.startsWith("uploadfoto.aspx 1002 contesto=spedizione prog=2026 1002 ")));
        // ridotta a meta' e ruotata
        Bitmap ricevuta = BitmapFactory.decodeByteArray(server.foto.get("upload/1002/1"), 0, server.foto.get("upload/1002/1").length);
        // Halved from 4000x3000 to 2000x1500, then rotated to 1500x2000.
        assertEquals(1500, ricevuta.getWidth());
        assertEquals(2000, ricevuta.getHeight());
        aspetta(() -> u.getString(R.string.foto_inviata).equals(ShadowToast.getTextOfLatestToast()));
        // senza rete la foto non e' inviata, e l'autista lo sa
        serverSpento();
        scattaFoto(u, R.id.btnCaricaFoto);
        aspetta(() -> u.getString(R.string.errore_invio).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void senzaReteLEsitoVieneSalvato() {
        main(tuttiIServizi());
        DettaglioActivity d = apri(DettaglioActivity.class, dettaglio("1003", "N"));
        clic(d, R.id.btnEseguito);
        // The server is stopped after the signature screen is requested and before confirming, so
        // the outcome is saved locally and the screen still finishes.
        serverSpento();
        FirmaActivity f = firma(prossima(), "Anna Gialli");
        chiusa(f);
        Esito e = db.getEsito();
        assertEquals(Integer.valueOf(1003), e.idSpedizione);
        assertEquals("20", e.codice);
        assertEquals("Anna Gialli", e.nominativo);
        // The signature is saved as a non-empty string.
        assertTrue(e.firma.length() > 0);
        // The shipment counts as handled even though nothing was sent.
        assertEquals(Integer.valueOf(1), db.getSpedizione(idLocale("1003")).DataConsegna);
    }

    @Test
    public void spedizioneSconosciutaAlServerResta() {
        main(tuttiIServizi());
        it.brinobex.tracking_online.model.Spedizione sconosciuta = new it.brinobex.tracking_online.model.Spedizione();
        // Id 7777 is added only to the local db. The server replies with an error, so the screen
        // stays open, DataConsegna stays 0, and nothing is saved for a resend.
        sconosciuta.idSpedizione = 7777;
        sconosciuta.Progressivo = "7777";
        sconosciuta.TipoViaggio = "C";
        db.AddSpedizione(sconosciuta);
        DettaglioActivity d = apri(DettaglioActivity.class, dettaglio("7777", "N"));
        clic(d, R.id.btnEseguito);
        FirmaActivity f = firma(prossima(), "Luca Bianchi");
        aspetta(() -> f.getString(R.string.errore_conn).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!f.isFinishing());
        assertEquals(Integer.valueOf(0), db.getSpedizione(idLocale("7777")).DataConsegna);
        assertEquals(null, db.getEsito().idSpedizione);
    }

    @Test
    public void nominativoVuotoRifiutato() {
        main(tuttiIServizi());
        DettaglioActivity d = apri(DettaglioActivity.class, dettaglio("1001", "N"));
        clic(d, R.id.btnEseguito);
        // A name made only of spaces is refused like an empty one.
        FirmaActivity f = firma(prossima(), "  ");
        aspettaDialogo(f.getString(R.string.errore_nominativo));
        assertTrue(!f.isFinishing());
        assertTrue(server.registro.stream().noneMatch(r -> r.startsWith("InviaEsito")));
    }

    /* esitazione multipla: spunta le righe, conferma, apre il dettaglio in multi */
    private DettaglioActivity esitazione(int... righe) {
        // Each row click toggles a selection stored in the db, so the selected count must equal
        // the number of rows passed.
        MainActivity m = main(tuttiIServizi());
        clic(m, R.id.besitazione);
        EsitazioneActivity e = apri(EsitazioneActivity.class, prossima());
        ListView lista = (ListView) e.findViewById(R.id.listEsitazione);
        for (int r : righe) lista.performItemClick(lista.getChildAt(r), r, lista.getItemIdAtPosition(r));
        assertEquals(righe.length, db.getNumSpedizioniSelezionate());
        clic(e, R.id.btnConfermaEsitazione);
        Intent i = prossima();
        // Multi "S" opens the detail for all selected shipments, where the other tests pass "N".
        assertEquals("S", i.getStringExtra("Multi"));
        return apri(DettaglioActivity.class, i);
    }

    @Test
    public void piuSpedizioniConsegnateInsieme() {
        DettaglioActivity d = esitazione(0, 2);
        clic(d, R.id.btnEseguito);
        chiusa(firma(prossima(), "Magazzino Centrale"));
        // One InviaEsitoMulti per selected shipment, each with the same name; rows 0 and 2 are
        // 1001 and 1003.
        assertTrue(server.registro.stream().anyMatch(r -> r.startsWith("InviaEsitoMulti 1001 20 chiusa nominativo=Magazzino Centrale")));
        assertTrue(server.registro.stream().anyMatch(r -> r.startsWith("InviaEsitoMulti 1003 20 chiusa nominativo=Magazzino Centrale")));
        // Only the unselected shipment remains in the list.
        assertEquals(1, db.getNumSpedizioni());
    }

    @Test
    public void piuSpedizioniNonConsegnateConCausale() {
        DettaglioActivity d = esitazione(0, 1);
        // Row 0 gives code 01 with the shipment left open.
        EsitiTest.nonEseguito(this, d, 0, "Chiuso per ferie");
        assertTrue(server.registro.stream().anyMatch(r -> r.startsWith("InviaEsitoMulti 1001 01 aperta") && r.contains("motivazione=Chiuso per ferie")));
        assertTrue(server.registro.stream().anyMatch(r -> r.startsWith("InviaEsitoMulti 1002 01 aperta")));
    }

    @Test
    public void piuSpedizioniNonConsegnateSenzaReteSalvateTutte() {
        DettaglioActivity d = esitazione(0, 1);
        clic(d, R.id.btnNonEseguito);
        NonEseguitoActivity n = apri(NonEseguitoActivity.class, prossima());
        serverSpento();
        // Merce rifiutata: causale definitiva
        ListView causali = (ListView) n.findViewById(R.id.listcausali);
        // Row 1 gives code 02.
        causali.performItemClick(causali.getChildAt(1), 1, causali.getItemIdAtPosition(1));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        clic(n, R.id.btnInviaCausale);
        aspetta(n::isFinishing);
        java.util.Set<Integer> salvati = new java.util.HashSet<>();
        // getEsito returns one saved outcome at a time, and an empty one once none is left. Each
        // row is deleted so that the loop moves on.
        for (Esito e = db.getEsito(); e.idSpedizione != null; e = db.getEsito()) {
            assertEquals("02", e.codice);
            salvati.add(e.idSpedizione);
            db.delEsito(e.id);
        }
        // One saved outcome for each selected shipment.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(1001, 1002)), salvati);
        assertEquals(Integer.valueOf(1), db.getSpedizione(idLocale("1001")).DataConsegna);
        assertEquals(Integer.valueOf(1), db.getSpedizione(idLocale("1002")).DataConsegna);
    }

    @Test
    public void esitazioneSenzaSpuntaAvvisa() {
        MainActivity m = main(tuttiIServizi());
        clic(m, R.id.besitazione);
        EsitazioneActivity e = apri(EsitazioneActivity.class, prossima());
        clic(e, R.id.btnConfermaEsitazione);
        assertEquals(e.getString(R.string.nessuna_selezione), ShadowToast.getTextOfLatestToast());
        // Nothing is started when no row is ticked.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
