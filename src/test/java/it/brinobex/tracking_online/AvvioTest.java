/*
 * Checks start-up paths. Without a stored licence, the splash leads to the licence screen without
 * any server request. A wrong code shows the invalid-licence toast and opens nothing. The demo
 * button opens the main screen and stores the demo login and licence in the db.
 */
package it.brinobex.tracking_online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Avvio, controllo licenza, attivazione, demo. */
public class AvvioTest extends BaseTest {

    @Test
    public void licenzaRifiutataPortaAllaSchermataLicenza() {
        apri(SplashScreenActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(LicenzaActivity.class.getName(), prossima().getComponent().getClassName());
        // An empty request log means the server was never contacted.
        assertTrue(server.registro.isEmpty());
    }

    @Test
    public void codiceErratoMostraLicenzaInvalida() {
        LicenzaActivity l = apri(LicenzaActivity.class);
        ((EditText) l.findViewById(R.id.etxCodice)).setText("ABC-123");
        ((EditText) l.findViewById(R.id.etxTarga)).setText("FG482LM");
        clic(l, R.id.btnconvalida);
        // The validation reply arrives asynchronously, so the toast is awaited rather than read at
        // once.
        aspetta(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(l.getString(R.string.licenza_invalida), ShadowToast.getTextOfLatestToast());
        // A null result means that no activity was started.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void demoApreLaMain() {
        LicenzaActivity l = apri(LicenzaActivity.class);
        clic(l, R.id.btnDemo);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("4785", db.getLogin().Codice);
        assertEquals("YOUR_DEMO_LICENSE_KEY", db.getLicenza().key);
    }
}
