/*
 * Activates the device's license or sets up a demo account. The validate button shows a spinner
 * and starts a worker thread. That thread takes the telephony device id, or the SIM serial if
 * there is none, sends it to ServiceApp.Convalida with the three typed fields, and stores the
 * cleaned reply in risultato. On the main thread, the handler treats "ko" as an invalid license
 * and "ERRORCONN" as a send error. Any other reply is taken as the license key: it is saved
 * through DBManager and the app moves to LoginActivity. The demo button writes fixed license and
 * login data to the database and static fields, then opens MainActivity directly.
 */
package it.brinobex.tracking_online;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import it.brinobex.tracking_online.db.DBManager;
import it.brinobex.tracking_online.model.Autista;
import it.brinobex.tracking_online.model.Licenza;
import it.brinobex.tracking_online.model.Login;
import it.brinobex.tracking_online.service.ServiceApp;
import it.brinobex.tracking_online.util.CustomTypefaceSpan;

public class LicenzaActivity extends AppCompatActivity {

    private EditText codice =null;
    private EditText targa =null;
    private EditText visirun =null;
    /**
     * Shared by both paths: the worker sets device id and plate, then the handler adds the key
     * before saving it.
     */
    private Licenza lc = new Licenza();
    private DBManager db= null;
    ProgressDialog progress=null;

    /**
     * Written by the worker just before it sends message 0, then read by the handler.
     */
    private String risultato;

    public Handler handler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what) {
                case 0:
                    // Compared ignoring case, so "KO" also counts as an invalid license.
                    if (risultato.equalsIgnoreCase("ko") || risultato.equalsIgnoreCase("\"ko\""))
                    {
                        Toast toast = Toast
                                .makeText(
                                        LicenzaActivity.this,
                                        getResources().getString(R.string.licenza_invalida), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if(risultato.equalsIgnoreCase("ERRORCONN"))
                    {
                        Toast toast = Toast
                                .makeText(
                                        LicenzaActivity.this,
                                        getResources().getString(R.string.errore_invio), Toast.LENGTH_LONG);
                        toast.show();

                    }
                    else
                    {
                        // the returned value is the license key
                        lc.key = risultato;
                        // lc now has device id, plate and key; after saving it, this activity
                        // finishes so that back does not return to license entry.
                        db =  new DBManager(LicenzaActivity.this);
                        db.newLicenza(lc);
                        Intent loginIntent = new Intent(LicenzaActivity.this, LoginActivity.class);
                        LicenzaActivity.this.startActivity(loginIntent);
                        LicenzaActivity.this.finish();
                    }
                    break;
            }
            // Hidden for any message code, not only message 0.
            progress.hide();
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenza);
        codice = (EditText) findViewById(R.id.etxCodice);
        targa = (EditText) findViewById(R.id.etxTarga);
        visirun = (EditText) findViewById(R.id.etxVisirun);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/nasalization rg.ttf");
        SpannableStringBuilder SS = new SpannableStringBuilder(getResources().getString(R.string.app_name));
        SS.setSpan(new CustomTypefaceSpan("", font), 0, SS.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ActionBar mAction = getSupportActionBar();
        mAction.setIcon(R.mipmap.ic_launcher);
        mAction.setDisplayShowHomeEnabled(true);
        mAction.setDisplayShowTitleEnabled(true);
        mAction.setDisplayUseLogoEnabled(true);
        mAction.setTitle(SS);
        Button convalida = (Button) findViewById(R.id.btnconvalida);
        convalida.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Each click makes a new dialog, and the handler hides whichever one this field
                // holds last.
                progress=new ProgressDialog(LicenzaActivity.this);
                progress.setMessage(getResources().getString(R.string.loading));
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.show();
                convalidaLicenza();
            }
        });
        Button demo = (Button) findViewById(R.id.btnDemo);
        demo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new Licenza is built, and the static plate, device id and driver code are also
                // set, because other screens read Licenza's static fields.
                lc = new Licenza();
                lc.key = "YOUR_DEMO_LICENSE_KEY";
                lc.targa = "demo";
                lc.idDispositivo = "0000000000";
                lc.codiceAutista = "4785";
                lc.key ="YOUR_DEMO_LICENSE_KEY";
                Licenza.targa = "demo";
                Licenza.idDispositivo = "0000000000";
                Licenza.codiceAutista = "4785";
                Autista.Codice = "4785";
                db = new DBManager(LicenzaActivity.this);
                // The driver code is stored before the license and login records.
                db.setCodiceAutista(lc.codiceAutista);
                db.newLicenza(lc);
                Autista autista = new Autista();
                autista.Targa = "DEMO";
                autista.idAutista = 46;
                autista.Login = true;
                Login login =  new Login();
                login.username = "demo";
                login.password = "YOUR_DEMO_PASSWORD";
                login.lastLogin = "";
                autista.login = login;
                // Fixed GPS interval value stored with the demo driver.
                autista.TempoGPS = 120;
                Autista.Codice = "4785";
                // Saving the demo login makes MainActivity open directly, without the validation
                // and login screens.
                db.setLogin(autista);
                Intent mainIntent = new Intent(LicenzaActivity.this, MainActivity.class);
                LicenzaActivity.this.startActivity(mainIntent);
                LicenzaActivity.this.finish();
            }
        });
    }


    /**
     * Verifica licenza
     */
    private final void convalidaLicenza()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the worker thread; getDeviceId can return null, hence the SIM serial
                // fallback, and the id may stay null if that is missing too.
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String uid = telephonyManager.getDeviceId();
                // if device doesn't have IMEI, try to get sim card serial number
                if (uid == null)
                    uid = telephonyManager.getSimSerialNumber();

                lc.idDispositivo = uid;
                lc.targa = targa.getText().toString();
                ServiceApp lic = new ServiceApp();
                lic.idDispositivo = uid;
                // Double quotes are removed and whitespace trimmed, so a JSON-quoted reply such as
                // "ko" with quotes becomes ko before the handler compares it.
                risultato = lic.Convalida(codice.getText().toString(), lc.targa, visirun.getText().toString()).replace("\"","").trim();
                // The handler was created on the main thread, so the reply is processed there.
                handler.sendEmptyMessage(0);

            }

        }).start();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_licenza, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
