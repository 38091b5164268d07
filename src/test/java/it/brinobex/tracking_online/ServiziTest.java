/*
 * Robolectric tests for the services reachable from the main screen: the popup service menu, the
 * fuel receipt form, the accident report with map and photos, and the notification list with
 * swipe-to-read. Native graphics mode lets the tests decode and measure real bitmaps and lay out
 * real views. servizio and trovaLista drive the popup menu through the window manager, notifiche
 * seeds unread rows before opening the list, and scorri synthesises a rightward swipe. Results are
 * checked through toasts, started intents, the fake server's request log and the db.
 */
package it.brinobex.tracking_online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import it.brinobex.tracking_online.model.Notifica;
import it.brinobex.tracking_online.service.ServiceApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Menu dei servizi, carburante, sinistro, notifiche. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiziTest extends BaseTest {

    /* pulsante Servizi della main: sceglie la voce del menu a comparsa */
    private void servizio(MainActivity m, int voce) {
        clic(m, R.id.bservizi);
        // The popup menu sits in its own window, outside the activity's view tree, so the hidden
        // mViews list of WindowManagerGlobal is read and the last window added is taken as the
        // popup.
        java.util.List<View> finestre = org.robolectric.util.ReflectionHelpers.getField(
                android.view.WindowManagerGlobal.getInstance(), "mViews");
        ListView menu = trovaLista(finestre.get(finestre.size() - 1));
        // getChildAt(voce) assumes that row is currently laid out, so voce must be among the
        // visible items.
        menu.performItemClick(menu.getChildAt(voce), voce, menu.getItemIdAtPosition(voce));
        // Running the main looper lets the work posted by the click, such as a toast or an
        // activity start, finish before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search returning v itself if it is a ListView, otherwise the first ListView
     * among its descendants, or null if there is none.
     */
    private ListView trovaLista(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = trovaLista(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    @Test
    public void serviziDellaMainSecondoIlCliente() {
        MainActivity m = main(null);
        // With the default customer, positions 0 to 3 all show the not-enabled toast; the toast is
        // reset first so an earlier one cannot satisfy the check.
        for (int voce = 0; voce < 4; voce++) {
            ShadowToast.reset();
            servizio(m, voce);
            assertEquals(m.getString(R.string.servizio_non_abilitato), ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        // A fresh MainActivity is opened after the customer is changed; on it, position 0 opens
        // the fuel screen, 1 the accident screen and 4 logs out.
        db.setCliente(tuttiIServizi());
        MainActivity abilitata = apri(MainActivity.class);
        servizio(abilitata, 0);
        assertEquals(CarburanteActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        servizio(abilitata, 1);
        assertEquals(SinistroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        servizio(abilitata, 4);
        assertTrue(db.hasLoggedOut());
    }

    @Test
    public void serviziAbilitatiApronoLeSchermate() {
        main(tuttiIServizi());
        SpedizioniActivity s = apri(SpedizioniActivity.class);
        shadowOf(s).clickMenuItem(R.id.action_carburante);
        assertEquals(CarburanteActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(s).clickMenuItem(R.id.action_sinistro);
        assertEquals(SinistroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        DettaglioActivity d = apri(DettaglioActivity.class, dettaglio("1001", "N"));
        shadowOf(d).clickMenuItem(R.id.action_notifiche);
        Intent notifiche = shadowOf(app).getNextStartedActivity();
        // Resolved through the package manager, so the check holds whether the intent names the
        // class or only an action.
        assertEquals(NotificheActivity.class.getName(), app.getPackageManager().resolveActivity(notifiche, 0).activityInfo.name);
        // The detail screen passes 3 as PARENT_CODE; the notifications helper below uses 1, and
        // closing with 1 returns to MainActivity.
        assertEquals(3, notifiche.getIntExtra(NotificheActivity.PARENT_CODE, 0));
    }

    @Test
    public void rifornimentoConControlliEInvio() throws Exception {
        main(tuttiIServizi());
        CarburanteActivity c = apri(CarburanteActivity.class);
        EditText km = (EditText) c.findViewById(R.id.txtKm);
        Spinner distributori = (Spinner) c.findViewById(R.id.spinnerDistributori);
        // Kilometres and the distributor list arrive from the server after the screen opens, so
        // both are awaited.
        aspetta(() -> km.getText().length() > 0 && distributori.getAdapter() != null);
        assertEquals("152300", km.getText().toString());
        assertEquals(3, distributori.getAdapter().getCount());
        ((EditText) c.findViewById(R.id.txtImporto)).setText("50");
        ((EditText) c.findViewById(R.id.txtLitri)).setText("30");
        // Price per litre is importo divided by litri: 50 / 30 = 1.666..., shown with two decimals
        // as 1.67.
        assertEquals("1.67", ((TextView) c.findViewById(R.id.txtPrezzo)).getText().toString());
        // senza foto dello scontrino non si invia
        clic(c, R.id.conferma);
        assertEquals(c.getString(R.string.compila_campi), ShadowToast.getTextOfLatestToast());
        // With the receipt photo taken and the kilometres raised from 152300 to 152640, the form
        // is accepted and the screen finishes.
        scattaFoto(c, R.id.btnScontrino);
        km.setText("152640");
        clic(c, R.id.conferma);
        aspetta(c::isFinishing);
        assertEquals(c.getString(R.string.conferma_invio), ShadowToast.getTextOfLatestToast());
        String r = server.registro.get(server.registro.size() - 1);
        // The log line ends with the encoded receipt, so only its prefix is compared.
        assertTrue(r, r.startsWith("setRifornimento DEMO km=152640 litri=30.0 importo=50.0 distributore=Q8 Via Emilia Ovest pagamento=Carta carburante pieno=N scontrino="));
        // The confirmed reading is what the server then reports as the vehicle's kilometres.
        assertEquals("152640", new ServiceApp().getKmMezzo());
    }

    @Test
    public void numeriIncompletiNelRifornimentoNonChiudonoLApp() {
        main(tuttiIServizi());
        CarburanteActivity c = apri(CarburanteActivity.class);
        EditText km = (EditText) c.findViewById(R.id.txtKm);
        EditText litri = (EditText) c.findViewById(R.id.txtLitri);
        // The progress dialog must also be closed, so the form is idle before it is edited.
        aspetta(() -> km.getText().length() > 0 && !c.progress.isShowing());
        ((EditText) c.findViewById(R.id.txtImporto)).setText("50");
        litri.setText("30");
        // l'autista cancella i litri e inizia a scriverli col punto
        litri.setText(".");
        // A lone dot is not a number; the price still reads 1.67 and nothing throws.
        assertEquals("1.67", ((TextView) c.findViewById(R.id.txtPrezzo)).getText().toString());
        litri.setText("30");
        // A decimal kilometre value is refused with the fill-in-fields toast, and the screen stays
        // open.
        km.setText("152300.5");
        clic(c, R.id.conferma);
        assertEquals(c.getString(R.string.compila_campi), ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());
    }

    @Test
    public void scontrinoRipresoDopoLaRicreazioneERidotto() throws Exception {
        main(tuttiIServizi());
        ActivityController<CarburanteActivity> schermata = Robolectric.buildActivity(CarburanteActivity.class, new Intent(app, CarburanteActivity.class)).setup();
        // The camera request is kept so that its result can be delivered to the recreated
        // activity.
        Intent richiesta = richiestaFoto(schermata.get(), R.id.btnScontrino);
        // mentre la fotocamera e' davanti il sistema ricrea l'activity
        schermata.recreate();
        CarburanteActivity c = schermata.get();
        // A 4000x3000 landscape image is written for that request.
        scriviFoto(richiesta, 4000, 3000);
        shadowOf(c).receiveResult(richiesta, Activity.RESULT_OK, null);
        BitmapDrawable scontrino = (BitmapDrawable) ((ImageView) c.findViewById(R.id.imageScontrino)).getDrawable();
        // decodificato a meta' e ruotato
        Bitmap b = scontrino.getBitmap();
        // Half of 4000x3000 is 2000x1500; the rotation swaps the sides, giving 1500 wide by 2000
        // high.
        assertEquals(1500, b.getWidth());
        assertEquals(2000, b.getHeight());
    }

    @Test
    public void kmNonDisponibiliSenzaServer() {
        main(tuttiIServizi());
        serverSpento();
        CarburanteActivity c = apri(CarburanteActivity.class);
        EditText km = (EditText) c.findViewById(R.id.txtKm);
        aspetta(() -> km.getText().length() > 0);
        // With the server down, the kilometres fall back to 0 and the send-error toast is shown.
        assertEquals("0", km.getText().toString());
        assertEquals(c.getString(R.string.errore_invio), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinistroConMappaFotoENote() throws Exception {
        main(tuttiIServizi());
        SinistroActivity s = apri(SinistroActivity.class);
        MapFragment mappa = (MapFragment) s.getFragmentManager().findFragmentById(R.id.map);
        // The camera is centred on the test position LAT, LON, and the first marker is placed
        // there.
        assertEquals(LAT, mappa.getMap().getCameraPosition().target.latitude, 1e-6);
        assertEquals(LON, mappa.getMap().getMarker().get(0).longitude, 1e-6);
        // note vuote: non si invia
        clic(s, R.id.btnConfermaSinistro);
        aspettaDialogo(s.getString(R.string.errore_note));
        scattaFoto(s, R.id.btnFotoSinistro);
        aspetta(() -> s.getString(R.string.foto_inviata).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        scattaFoto(s, R.id.btnFotoSinistro);
        aspetta(() -> s.getString(R.string.foto_inviata).equals(ShadowToast.getTextOfLatestToast()));
        // Each photo is uploaded when it is taken; the keys number the photos 1 and 2 under report
        // 1.
        assertTrue(server.foto.containsKey("sinistro/1/1") && server.foto.containsKey("sinistro/1/2"));
        // con le foto il tasto Invia scende sotto il bordo: lo schermo scorre fino a mostrarlo
        View invia = s.findViewById(R.id.btnConfermaSinistro);
        invia.requestRectangleOnScreen(new Rect(0, 0, invia.getWidth(), invia.getHeight()), true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // getGlobalVisibleRect returns true only if part of the button is on screen after the
        // scroll.
        assertTrue(invia.getGlobalVisibleRect(new Rect()));
        ((EditText) s.findViewById(R.id.noteSinistro)).setText("Urto in retromarcia");
        clic(s, R.id.btnConfermaSinistro);
        aspetta(s::isFinishing);
        // The report is sent with id 1, the same id the photos used, together with driver 4785,
        // the notes and the position.
        assertTrue(server.registro.contains("InviaSinistro 1 autista=4785 note=Urto in retromarcia posizione=" + LAT + "," + LON));
    }

    @Test
    public void fotoENoteDiSeguitoRestanoNelloStessoSinistro() throws Exception {
        main(tuttiIServizi());
        SinistroActivity s = apri(SinistroActivity.class);
        ShadowToast.reset();
        // due foto e le note una dopo l'altra, prima che le risposte tornino alla schermata
        for (int n = 0; n < 2; n++) {
            Intent r = richiestaFoto(s, R.id.btnFotoSinistro);
            scriviFoto(r, 64, 48);
            shadowOf(s).receiveResult(r, Activity.RESULT_OK, null);
        }
        ((EditText) s.findViewById(R.id.noteSinistro)).setText("Specchietto rotto");
        s.findViewById(R.id.btnConfermaSinistro).performClick();
        // Polls the server log on the real clock, up to 15 seconds, before the screen is allowed
        // to process any reply.
        long fine = System.currentTimeMillis() + 15000;
        while (server.registro.stream().noneMatch(r -> r.startsWith("InviaSinistro")) && System.currentTimeMillis() < fine)
            Thread.sleep(20);
        aspetta(s::isFinishing);
        // Both photos and the report share id 1, so no second accident was opened.
        assertTrue(server.foto.containsKey("sinistro/1/1") && server.foto.containsKey("sinistro/1/2"));
        assertTrue(server.registro.contains("InviaSinistro 1 autista=4785 note=Specchietto rotto posizione=" + LAT + "," + LON));
        assertFalse(ShadowToast.showedToast(s.getString(R.string.errore_invio)));
        // Exactly three toasts, and none of them is the send error.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void notificaScorsaDiventaLettaEChiudiTornaAlPadre() {
        NotificheActivity a = notifiche("Prima", "Seconda");
        ListView lista = (ListView) a.findViewById(R.id.listNotifiche);
        // Row 0 shows the later insert, Seconda.
        View riga = lista.getChildAt(0);
        assertEquals("Seconda", ((TextView) riga.findViewById(R.id.txt_titolo)).getText().toString());
        scorri(lista, riga);
        // The swiped row is hidden and its notification is marked read, so only Prima stays
        // unread.
        assertEquals(View.INVISIBLE, riga.getVisibility());
        android.database.Cursor nonLette = db.getNotifiche();
        assertEquals(1, nonLette.getCount());
        nonLette.moveToFirst();
        assertEquals("Prima", nonLette.getString(nonLette.getColumnIndex("titolo")));
        shadowOf(a).clickMenuItem(R.id.action_chiudi);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /* notifiche non lette con questi titoli, poi la schermata delle notifiche */
    private NotificheActivity notifiche(String... titoli) {
        main(tuttiIServizi());
        for (String t : titoli) {
            Notifica n = new Notifica();
            n.Titolo = t;
            n.Testo = "Testo " + t;
            n.Data = "17/12/2026 10:00:00";
            // Letto N makes each notification unread, so db.getNotifiche counts it.
            n.Letto = "N";
            db.AddNotifica(n);
        }
        // PARENT_CODE 1 makes the close action return to MainActivity.
        Intent i = new Intent(NotificheActivity.NOTIFICHE_ACTION).setClass(app, NotificheActivity.class).putExtra(NotificheActivity.PARENT_CODE, 1);
        return apri(NotificheActivity.class, i);
    }

    /* il dito scorre la riga verso destra, oltre meta' lista */
    private void scorri(ListView lista, View riga) {
        int[] pos = new int[2];
        lista.getLocationOnScreen(pos);
        // Vertical centre of the row in screen coordinates: the list's screen top plus the row's
        // top plus half its height.
        float y = pos[1] + riga.getTop() + riga.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN 10 px inside the left edge, MOVE to the middle at 40 ms, UP 5 px before the right
        // edge at 80 ms: a rightward swipe longer than half the list's width.
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pos[0] + 10, y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, pos[0] + lista.getWidth() / 2f, y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, pos[0] + lista.getWidth() - 5, y, 0));
    }

    @Test
    public void notificaScorsaDopoAverScorsoLaLista() {
        NotificheActivity a = notifiche(java.util.stream.IntStream.rangeClosed(1, 15).mapToObj(n -> "Avviso " + n).toArray(String[]::new));
        ListView lista = (ListView) a.findViewById(R.id.listNotifiche);
        // Scrolls so that item 6, the seventh notice, is the first visible; child 0 then maps to
        // adapter position 6, not 0.
        lista.setSelection(6);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(6, lista.getFirstVisiblePosition());
        View riga = lista.getChildAt(0);
        String titolo = ((TextView) riga.findViewById(R.id.txt_titolo)).getText().toString();
        scorri(lista, riga);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // letta proprio la notifica scorsa, e nessuna riga resta vuota
        android.database.Cursor nonLette = db.getNotifiche();
        // 15 seeded minus the swiped one leaves 14 unread, and none of them may carry the swiped
        // title, so the read mark must have used the scrolled position.
        assertEquals(14, nonLette.getCount());
        while (nonLette.moveToNext()) assertFalse(titolo.equals(nonLette.getString(nonLette.getColumnIndex("titolo"))));
        // Every visible child must be VISIBLE after the swipe.
        for (int c = 0; c < lista.getChildCount(); c++) assertEquals(View.VISIBLE, lista.getChildAt(c).getVisibility());
    }
}
