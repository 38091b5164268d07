/*
 * Runs the app from its launcher intent under Robolectric and follows every screen it starts,
 * printing the visible texts of each one. It then renders the last screen to a PNG. avvia advances
 * the main looper by 3000 ms of virtual time, then loops: it waits for an activity start, builds
 * that activity with its intent, and prints it. stampa and testi walk the view tree recursively.
 */
package it.brinobex.tracking_online;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Avvio dell'app (non e' un test: mvn test -Dtest=AvvioApp). Con il server aziendale stand-in
 * acceso, lancia l'activity launcher del manifest come Android, lascia passare lo splash e segue
 * le schermate che l'app apre, stampandole; salva in target/schermata.png l'ultima.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvvioApp extends BaseTest {

    @Test
    public void avvia() throws Exception {
        System.out.println("Server aziendale: " + server.url());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity schermata = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        stampa(schermata);
        // idleFor moves the looper clock forward, so tasks posted with delays of up to 3000 ms run
        // at once instead of in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        while (true) {
            long fine = System.currentTimeMillis() + 10000;
            // The next screen may be started from another thread, so the loop alternates looper
            // runs with real sleeps. The deadline restarts for each screen, so following stops
            // only after 10 seconds pass with no new start.
            while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < fine) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            Intent prossima = shadowOf(app).getNextStartedActivity();
            if (prossima == null) break;
            // The started component is resolved by name; asSubclass throws ClassCastException if
            // the class is not an Activity.
            Class<? extends Activity> c = Class.forName(prossima.getComponent().getClassName()).asSubclass(Activity.class);
            schermata = Robolectric.buildActivity(c, prossima).setup().get();
            stampa(schermata);
        }
        View decor = schermata.getWindow().getDecorView();
        // setup() has laid the window out, giving the decor view its size; createBitmap rejects a
        // zero width or height.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/schermata.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Ultima schermata salvata in target/schermata.png");
    }

    private void stampa(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName() + " (" + a.getTitle() + ")");
        testi(a.getWindow().getDecorView());
    }

    private void testi(View v) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Non-empty text wins. An empty field shows its hint in brackets, and with neither
            // text nor hint nothing is printed.
            String testo = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "[" + t.getHint() + "]";
            if (!testo.isEmpty()) System.out.println("   " + v.getClass().getSimpleName() + ": " + testo);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) testi(((ViewGroup) v).getChildAt(i));
    }
}
