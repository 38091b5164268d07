/*
 * Robolectric tests for the driver login screen and the main screen's exit paths, run against the
 * fake server and database that the base class exposes as server and db. The login helper stores
 * an activation licence, opens LoginActivity, types the credentials and presses the login button.
 * Each test then checks the next started activity, a toast or dialog, and what db holds. Logout is
 * judged by db.hasLoggedOut and by the licence's driver code being emptied.
 */
package it.brinobex.tracking_online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import it.brinobex.tracking_online.model.Autista;
import it.brinobex.tracking_online.model.Licenza;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Login, logout, menu della main, uscita. */
public class LoginTest extends BaseTest {

    /* dispositivo gia' attivato: licenza salvata, come dopo la convalida */
    private LoginActivity login(String utente, String password) {
        Licenza lc = new Licenza();
        Licenza.key = "K-7731";
        Licenza.targa = "FG482LM";
        Licenza.idDispositivo = "356938035643809";
        // The licence must be stored before LoginActivity opens; its device id reappears in the
        // LoginAutista request checked by the first test.
        db.newLicenza(lc);
        LoginActivity l = apri(LoginActivity.class);
        ((EditText) l.findViewById(R.id.username)).setText(utente);
        ((EditText) l.findViewById(R.id.password)).setText(password);
        clic(l, R.id.autista_login_button);
        return l;
    }

    @Test
    public void loginGiustoSalvaAutistaEApreMain() {
        login("mrossi", "rossi2026");
        Intent i = prossima();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // The server's driver record is persisted locally: name, id 12 and a GPS interval of 60,
        // and the licence gains driver code 1021.
        Autista a = db.getLogin();
        assertEquals("Mario Rossi", a.Nominativo);
        assertEquals(Integer.valueOf(12), a.idAutista);
        assertEquals(60, a.TempoGPS);
        assertEquals("1021", db.getLicenza().codiceAutista);
        assertTrue(server.registro.contains("LoginAutista 1021 356938035643809"));
    }

    @Test
    public void passwordErrataMostraLoginInvalido() {
        LoginActivity l = login("mrossi", "sbagliata");
        // The toast comes after the login request answers, so the test waits for it instead of
        // asserting at once.
        aspetta(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(l.getString(R.string.login_invalido), ShadowToast.getTextOfLatestToast());
        assertFalse(db.getLogin().Login);
    }

    @Test
    public void senzaServerMostraAvvisoDiConnessione() {
        serverSpento();
        LoginActivity l = login("mrossi", "rossi2026");
        aspettaDialogo(l.getString(R.string.errore_conn));
        // A failed connection must not start any activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void esciDalLoginCancellaIlLogin() {
        LoginActivity l = login("mrossi", "rossi2026");
        // Reads the MainActivity start caused by the login before Esci is pressed on the same
        // login screen.
        prossima();
        clic(l, R.id.btnEsci);
        assertTrue(db.hasLoggedOut());
        assertEquals("", db.getLicenza().codiceAutista);
        assertTrue(l.isFinishing());
    }

    @Test
    public void menuDellaMainEsciEPrivacy() {
        MainActivity m = main(null);
        shadowOf(m).clickMenuItem(R.id.policy);
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(m.getString(R.string.url_privacy_page), privacy.getDataString());
        shadowOf(m).clickMenuItem(R.id.action_esci);
        assertTrue(db.hasLoggedOut());
        assertTrue(m.isFinishing());
    }

    @Test
    public void primoIndietroAvvisaSenzaChiudere() {
        MainActivity m = main(null);
        // One back press shows the double-back warning and does not finish the activity.
        m.onBackPressed();
        assertEquals(m.getString(R.string.notif_double_back_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
    }
}
