/*
 * Signs a driver in against the service and keeps the result in the local database. The login
 * button shows a spinner and starts loginAutista on a worker thread. That thread loads the stored
 * license into the static Licenza fields and sends key, device id and typed credentials to
 * ServiceApp.LoginAutista. The trimmed reply goes to the main-thread handler. It shows an
 * invalid-login toast for ERROR and a dialog for ERRORCONN. Otherwise it parses a driver JSON
 * object into the autista loaded in onCreate, saves code and login, and opens MainActivity. Logout
 * clears the stored driver code and login, and back must be pressed twice to quit.
 */
package it.brinobex.tracking_online;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import it.brinobex.tracking_online.db.DBManager;
import it.brinobex.tracking_online.model.Autista;
import it.brinobex.tracking_online.model.Licenza;
import it.brinobex.tracking_online.service.ServiceApp;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    private ProgressDialog progress;
    /**
     * Written by the worker thread before it sends message 0, then read by the handler.
     */
    private String risultato = "";
    private Intent serviceIntent;
    /**
     * Loaded from the database in onCreate; the handler writes the server fields and credentials
     * into this same object and its login part.
     */
    private Autista autista= null;
    private DBManager db=null;
    /**
     * Gives day/month/year with 24-hour time, stored as the last login time.
     */
    private SimpleDateFormat formatdata = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Time of the last back press in milliseconds; 0 means none yet.
     */
    private long mBackPressedTime = 0;


    public Handler handler = new  Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {

            switch (msg.what) {
                case 0:
                    Log.i("risultatoLogin",risultato);
                    // Compared ignoring case, quoted or not, because this reply is trimmed but its
                    // quotes are not stripped.
                    if (risultato.equalsIgnoreCase("ERROR") || risultato.equalsIgnoreCase("\"ERROR\""))
                    {
                        Toast toast = Toast
                                .makeText(
                                        LoginActivity.this,
                                        getResources().getString(R.string.login_invalido), Toast.LENGTH_LONG);
                        toast.show();

                    }
                    else  if (risultato.equalsIgnoreCase("ERRORCONN") || risultato == "ERRORCONN")
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setTitle(getResources().getString(R.string.avviso));

                        // set dialog message
                        builder.setMessage(getResources().getString(R.string.errore_conn));
                        // Not cancelable, so the user must press the close button to leave it.
                        builder.setCancelable(false);
                        builder.setPositiveButton(getResources().getString(R.string.chiudi), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }

                    else
                    {
                        try {
                            // The reply must be an object with Codice, idAutista, Nominativo,
                            // Targa and TempoTrackGPS; a missing key or non-JSON reply jumps to
                            // the send-error toast before anything is saved.
                            JSONObject js = new JSONObject(risultato);
                            autista.Codice = js.getString("Codice");
                            autista.idAutista = js.getInt("idAutista");
                            autista.Nominativo = js.getString("Nominativo");
                            autista.Targa = js.getString("Targa");
                            autista.Login = true;
                            autista.TempoGPS = js.getInt("TempoTrackGPS");
                            DBManager db = new DBManager(LoginActivity.this);
                            // The driver code is stored separately from the login record saved
                            // below.
                            db.setCodiceAutista(autista.Codice);
                            Log.i("Autistaid", autista.idAutista.toString());
                            EditText username = (EditText) findViewById(R.id.username);
                            EditText password = (EditText) findViewById(R.id.password);
                            // Stamps the time of this successful login.
                            autista.login.lastLogin = formatdata.format(new Date());
                            autista.login.username = username.getText().toString();
                            autista.login.password =  password.getText().toString();
                            db.setLogin(autista);
                            // Fields are cleared because this activity is not finished and is
                            // still underneath MainActivity.
                            username.setText("");
                            password.setText("");
                            Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                            LoginActivity.this.startActivity(mainIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.errore_invio), Toast.LENGTH_LONG).show();
                        }

                    }
                    break;
            }
            // Dismissed for any message code, after every branch.
            progress.dismiss();
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        db= new DBManager(this);
        autista = db.getLogin();
        Button login = (Button)findViewById(R.id.autista_login_button);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                progress=new ProgressDialog(LoginActivity.this);
                progress.setMessage("Verifica in corso...");
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.show();
                loginAutista();
            }
        });
        Button logout = (Button)findViewById(R.id.btnEsci);
        logout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clears the stored driver code and login, then closes this screen.
                db.setCodiceAutista("");
                db.setLogout();
                finish();
            }
        });
    }

    /**
     * Returns true when a running service's class name matches ServizioTracking; it scans the list
     * and stops at the first match.
     */
    public boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Passing Integer.MAX_VALUE puts no cap on how many running services are returned.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("it.brinobex.tracking_online.ServizioTracking".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Login autista
     */
    private final void loginAutista()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                EditText username = (EditText) findViewById(R.id.username);
                EditText password = (EditText) findViewById(R.id.password);

                ServiceApp track = new ServiceApp();
                DBManager db = new DBManager(LoginActivity.this);
                // loads the stored license into the static Licenza fields
                db.getLicenza();
                // Only whitespace is trimmed, so quoted replies reach the handler as they are.
                risultato = track.LoginAutista(Licenza.key, Licenza.idDispositivo, username.getText().toString(),password.getText().toString()).trim();
                handler.sendEmptyMessage(0);

            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        long t = System.currentTimeMillis();
        // Example: a press at t=10000 arms the exit and shows a toast; a press at 11500 is within
        // 2000 ms and exits; one at 12500 would only re-arm. The initial 0 makes the first press
        // show the toast.
        if (t - mBackPressedTime > 2000) { // 2 secs
            mBackPressedTime = t;
            String avviso_exit = getResources().getString(R.string.notif_double_back_exit);
            Toast.makeText(this, avviso_exit, Toast.LENGTH_SHORT).show();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // finishAffinity is available from API 16 and closes every activity in the task;
                // System.exit then ends the process, while older versions only finish this
                // activity.
                finishAffinity();
                System.exit(0);
            } else {
                finish();
            }
        }
    }

}
