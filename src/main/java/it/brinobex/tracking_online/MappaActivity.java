package it.brinobex.tracking_online;

import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import it.brinobex.tracking_online.db.DBManager;
import it.brinobex.tracking_online.model.Cliente;
import it.brinobex.tracking_online.util.CustomTypefaceSpan;

import java.util.List;
import java.util.Locale;

/**
 * Shows the address from the "destinazione" extra as a marker on a map. The address is geocoded
 * again on every resume.
 */
public class MappaActivity extends AppCompatActivity {

    // Google Map
    private GoogleMap googleMap;
    private LatLng posizioneAttuale = null;
    private double latitudine = 0;
    private double longitudine = 0;

    long idRecord = 0;
    String address = "";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mappa);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras; getExtras() returns null without them and
        // onCreate would fail here.
        idRecord = bundle.getLong("id");
        address = bundle.getString("destinazione");

        DBManager db = new DBManager(this);
        Cliente cliente = db.getCliente();

        //cambio font alla actionbar
        Typeface font2 = Typeface.createFromAsset(getAssets(), "fonts/nasalization rg.ttf");
        // The action bar title is the client's TitoloApp, and the span covers its full length so
        // the whole title uses the asset font.
        SpannableStringBuilder SS = new SpannableStringBuilder(cliente.TitoloApp);
        SS.setSpan(new CustomTypefaceSpan("", font2), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ActionBar mAction = getSupportActionBar();

        mAction.setIcon(R.mipmap.ic_launcher);
        mAction.setDisplayShowHomeEnabled(true);
        mAction.setDisplayShowTitleEnabled(true);
        mAction.setDisplayUseLogoEnabled(true);
        mAction.setTitle(SS);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mappa, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean r;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_chiudi) {
            this.finish();
            r = true;
        }else
            r = super.onOptionsItemSelected(item);
        return r;
    }

    @Override
    protected  void onResume(){
        super.onResume();
        // Map setup runs on every resume, not only at creation, so the lookup repeats each time
        // the screen returns to the foreground.
        initMap();
    }
    /*
    *
    *
    * METODI DI UTILITY
    * */
    private void initMap() {

        if (googleMap == null) {
            // The map handle is fetched once and reused on later resumes.
            googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        }

        final Geocoder geoCoder = new Geocoder(this, Locale.getDefault());

        // The lookup goes over the network, so it runs off the main thread. The toast and the map
        // are updated back on the main thread once it ends.
        new Thread(new Runnable() {
            public void run() {
                boolean trovato = false;
                try {
                    Log.i("Indirizzo", address);
                    // Only the first match is requested. With no match, or a failed lookup, a toast
                    // is shown and the camera is not moved.
                    List<Address> addresses = geoCoder.getFromLocationName(address, 1);
                    if (addresses.size() > 0) {
                        latitudine = addresses.get(0).getLatitude();
                        longitudine = addresses.get(0).getLongitude();
                        Log.d("Latitude", "" + latitudine);
                        Log.d("Longitude", "" + longitudine);
                        posizioneAttuale = new LatLng(latitudine, longitudine);
                        trovato = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean errore = !trovato;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (errore)
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_mappa), Toast.LENGTH_LONG).show();
                        // posizioneAttuale keeps its value across resumes, so a later failed lookup
                        // still centres on the last position found. Each resume adds another marker
                        // there.
                        if (posizioneAttuale != null) {
                            // Mostro la posizione dell'indirizzo di destinazione
                            CameraPosition posizioneAt = new CameraPosition.Builder().target(posizioneAttuale).zoom(16).build();
                            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(posizioneAt));
                            MarkerOptions marker = new MarkerOptions().position(posizioneAttuale);

                            googleMap.addMarker(marker);
                        }
                    }
                });
            }
        }).start();
    }
}
