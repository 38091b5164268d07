/*
 * Robolectric tests for the day's shipments: syncing them on the main screen, the list with its
 * flags, the cash-on-delivery confirmation in the detail screen, barcode lookup through a scanner
 * app, the support call, the FAQ list and push registration. The local db holds three shipments,
 * 1001 to 1003; 1004 exists only on the server and 9999 nowhere. scansiona registers a fake zxing
 * scanner so the main screen's scan intent resolves, then answers it with the given code.
 */
package it.brinobex.tracking_online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import it.brinobex.tracking_online.service.ServiceApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Spedizioni del giorno, lista, dettaglio, barcode, assistenza, istruzioni, push. */
public class SpedizioniTest extends BaseTest {

    @Test
    public void mainSalvaLeSpedizioniETogliQuelleConsegnateNelFrattempo() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        demo();
        // The pause/resume cycle makes the main screen sync; the test waits for its progress
        // dialog to close.
        c.pause().resume();
        aspetta(() -> !c.get().progress.isShowing());
        assertEquals(3, db.getNumSpedizioni());
        // All three shipments are new, so all three count as unread.
        assertEquals(3, db.getNumSpedizioniDaLeggere());
        // 1001 consegnata da un altro dispositivo: al ritorno sulla main sparisce
        new ServiceApp().InviaEsito("K", "altro", "0", "0", 1001, "20", "1001", "", "Rossi", "");
        c.pause().resume();
        aspetta(() -> !c.get().progress.isShowing());
        assertEquals(2, db.getNumSpedizioni());
        // idLocale returns 0 when no local row has that shipment number any more.
        assertEquals(0, idLocale("1001"));
    }

    @Test
    public void senzaServerLeSpedizioniRestano() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        demo();
        c.pause().resume();
        aspetta(() -> !c.get().progress.isShowing());
        serverSpento();
        c.pause().resume();
        aspetta(() -> !c.get().progress.isShowing());
        assertEquals(3, db.getNumSpedizioni());
        // With the server down, the stored list is kept and the connectivity toast is shown.
        assertEquals("Verifica connettivita dati!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listaConStellaEContrassegnoERigaApreDettaglio() {
        MainActivity m = main(null);
        clic(m, R.id.bspedizioni);
        SpedizioniActivity s = apri(SpedizioniActivity.class, prossima());
        ListView lista = (ListView) s.findViewById(R.id.listSpedizioni);
        // Three rows all fit on screen, so each child is one row.
        assertEquals(3, lista.getChildCount());
        for (int i = 0; i < 3; i++) {
            View riga = lista.getChildAt(i);
            String titolo = ((TextView) riga.findViewById(R.id.txt_titolo)).getText().toString();
            assertEquals(View.VISIBLE, riga.findViewById(R.id.starImage).getVisibility());
            // Only shipment 1002 shows the cash-on-delivery amount of €150.5; the equality fails
            // if another row shows it or if 1002 lacks it.
            assertEquals(titolo.startsWith("1002"), titolo.contains(s.getString(R.string.contrassegno) + ": \u20ac 150.5"));
        }
        assertTrue(((TextView) lista.getChildAt(0).findViewById(R.id.txt_titolo)).getText().toString().contains("ORD-5521"));
        lista.performItemClick(lista.getChildAt(1), 1, lista.getItemIdAtPosition(1));
        Intent i = prossima();
        assertEquals(DettaglioActivity.class.getName(), i.getComponent().getClassName());
        // The intent carries the local row id, not the shipment number.
        assertEquals(idLocale("1002"), i.getLongExtra("id", 0));
        apri(DettaglioActivity.class, i);
        // Opening the detail marks 1002 read, so the unread count drops from 3 to 2.
        assertEquals(2, db.getNumSpedizioniDaLeggere());
    }

    @Test
    public void dettaglioConContrassegnoChiedeConfermaDellImporto() {
        main(tuttiIServizi());
        DettaglioActivity d = apri(DettaglioActivity.class, dettaglio("1002", "N"));
        TextView csegno = (TextView) d.findViewById(R.id.txContrassegno);
        assertEquals(View.VISIBLE, csegno.getVisibility());
        String testo = ((TextView) d.findViewById(R.id.txProgressivo)).getText().toString();
        assertTrue(testo.contains("Alimentari Neri"));
        // Pallets, linear metres, weight and parcels are printed on one line.
        assertTrue(testo, testo.contains("Palette: 0 Metri lin.: 0 Kg: 45 Colli: 2"));
        clic(d, R.id.btnEseguito);
        AlertDialog conferma = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(conferma).getMessage().toString().contains("150"));
        // Nothing is started until the amount is confirmed.
        assertEquals(null, shadowOf(d).getNextStartedActivity());
        conferma.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent firma = shadowOf(d).getNextStartedActivity();
        assertEquals(FirmaActivity.class.getName(), firma.getComponent().getClassName());
        // Confirming opens the signature screen with outcome code 20.
        assertEquals("20", firma.getStringExtra("esito"));
    }

    /* il lettore barcode (zxing) risponde con il codice letto */
    private MainActivity scansiona(String codice) {
        MainActivity m = main(null);
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        // Registers an activity and a filter for the SCAN action, so the scanner intent resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter filtro = new IntentFilter("com.google.zxing.client.android.SCAN");
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, filtro);
        clic(m, R.id.bqrcode);
        Intent scan = shadowOf(m).getNextStartedActivityForResult().intent;
        // The scanned code comes back in the SCAN_RESULT extra.
        shadowOf(m).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", codice));
        return m;
    }

    @Test
    public void barcodeTrovatoInLocaleApreIlDettaglio() {
        // The scanned code QR00001003 is matched to local shipment 1003.
        scansiona("QR00001003");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(DettaglioActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(idLocale("1003"), i.getLongExtra("id", 0));
    }

    @Test
    public void barcodeTrovatoSulServerVieneSalvato() {
        MainActivity m = scansiona("1004");
        aspettaDialogo(m.getString(R.string.msg_conferma_scancode));
        // The shipment found on the server is stored locally, which brings the count to four.
        assertEquals("Tipografia Blu", db.getSpedizione(idLocale("1004")).Destinatario);
        assertEquals(4, db.getNumSpedizioni());
    }

    @Test
    public void barcodeSconosciutoNonTrovato() {
        MainActivity m = scansiona("9999");
        aspettaDialogo(m.getString(R.string.spedizione_inesistente));
        assertEquals(3, db.getNumSpedizioni());
    }

    @Test
    public void assistenzaChiamaIlNumero() {
        MainActivity m = main(null);
        clic(m, R.id.bassistenza);
        Intent chiamata = prossima();
        assertEquals(Intent.ACTION_CALL, chiamata.getAction());
        // ACTION_CALL places the call directly instead of opening the dialer.
        assertEquals("tel:0521998877", chiamata.getDataString());
    }

    @Test
    public void istruzioniDomandeERisposte() {
        MainActivity m = main(null);
        clic(m, R.id.bistruzioni);
        IstruzioniActivity i = apri(IstruzioniActivity.class, prossima());
        ExpandableListView lista = (ExpandableListView) i.findViewById(R.id.lvExp);
        aspetta(() -> lista.getExpandableListAdapter() != null);
        assertEquals(3, lista.getExpandableListAdapter().getGroupCount());
        assertEquals("Come registro una consegna?", lista.getExpandableListAdapter().getGroup(0));
        assertTrue(((String) lista.getExpandableListAdapter().getChild(0, 0)).startsWith("Apri la spedizione"));
    }

    @Test
    public void registrazionePushArrivaAlBackend() {
        main(null);
        // Registration happens in the background, so the test polls for a reg.aspx request with
        // 0000000000 and a token beginning GCM-.
        aspetta(() -> server.registro.stream().anyMatch(r -> r.startsWith("reg.aspx 0000000000 GCM-")));
    }
}
