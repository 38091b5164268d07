/*
 * Shows a splash screen, then checks the device licence and routes to the next screen. After a
 * fixed delay, a worker thread reads the stored licence, seeds a demo login and starts the
 * tracking service when the demo key is stored, then either requests a licence by device id or
 * verifies the stored key. The raw reply is left in risultato, and message 0 hands control to the
 * handler on the main thread. The handler parses the reply, stores the customer flags and licence
 * on success, and opens the login, main, licence or error screen. The fields risultato, lc, db and
 * cliente are written by the worker and read by the handler.
 */
package it.brinobex.tracking_online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import it.brinobex.tracking_online.db.DBManager;
import it.brinobex.tracking_online.model.Autista;
import it.brinobex.tracking_online.model.Cliente;
import it.brinobex.tracking_online.model.Licenza;
import it.brinobex.tracking_online.model.Login;
import it.brinobex.tracking_online.service.ServiceApp;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {

	/**
	 * Delay in milliseconds before the licence check starts.
	 */
	private static int SPLASH_TIME_OUT = 3000;
	private String risultato="";
	private DBManager db = null;
	private Licenza lc = null;
	private Cliente cliente = new Cliente(); 
	private String uid ="";
	/**
	 * Built with no Looper argument during activity construction, so the callback runs on the main
	 * thread and can start activities and show dialogs.
	 */
	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {

				try {

					Log.i("LicenzaCliente",risultato);
					JSONObject js = new JSONObject(risultato);
					// A reply that is not a JSON object, such as the ERROR words, throws
					// JSONException; it is printed, and the routing below works on the raw string.
					if(js.getInt("IdCliente")>0)
					{
						cliente.idCliente=js.getInt("IdCliente");
						cliente.Sosta=js.getBoolean("Sosta");
						cliente.Sinistro=js.getBoolean("Sinistro");
						cliente.Rimorchio=js.getBoolean("Rimorchio");
						cliente.Carburante=js.getBoolean("Carburante");
						cliente.Firma=js.getBoolean("Firma");
						cliente.Mappa=js.getBoolean("Mappa");
						cliente.Ribalta=js.getBoolean("Ribalta");
						cliente.FotoBolla=js.getBoolean("FotoBolla");
						cliente.Navigatore=js.getBoolean("Navigatore");
						cliente.Notifiche=js.getBoolean("Notifiche");
						cliente.TitoloApp=js.getString("TitoloApp");
						cliente.EsitazioneMultipla=js.getBoolean("EsitazioneMultipla");
						lc.key=js.getString("Key");
						lc.targa=js.getString("TargaMezzo");
						lc.idDispositivo=uid;
						db.newLicenza(lc);
						db = new DBManager(SplashScreenActivity.this);
						db.delCliente();
						db.setCliente(cliente);



					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Intent mainIntent;
				if(cliente.idCliente>0){
					// Login is required when there is no key, no stored login, or the user has
					// logged out.
					if(lc.key == null || !db.esisteLogin() || db.hasLoggedOut()){
						mainIntent = new Intent(SplashScreenActivity.this,LoginActivity.class);
					}
					else if(lc.key.equalsIgnoreCase("YOUR_DEMO_LICENSE_KEY") || 
							lc.key.equalsIgnoreCase("YOUR_ALT_DEMO_LICENSE_KEY")){
						// il cliente ha il demo
						Log.i("hasLoggedOut", db.hasLoggedOut()?"true":"false");
						lc.key = "YOUR_DEMO_LICENSE_KEY";
						lc.targa ="demo";
						lc.idDispositivo = "0000000000";
						lc.codiceAutista = "4785";

						// Licenza's fields are static, so these lines write the same fields as the
						// lc assignments above.
						Licenza.key = "YOUR_DEMO_LICENSE_KEY";
						Licenza.targa ="demo";
						Licenza.idDispositivo = "0000000000";
						Licenza.codiceAutista = "4785";

						// definisco l'autista...
						Autista.Codice = "4785";

						
						db.setCodiceAutista(lc.codiceAutista);
						db.newLicenza(lc);
						mainIntent = new Intent(SplashScreenActivity.this,MainActivity.class);
					} else	
						mainIntent = new Intent(SplashScreenActivity.this,LoginActivity.class);

					startActivity(mainIntent);
					finish();
				} else if(risultato.toString().equalsIgnoreCase("ERRORCONN") || risultato.toString().equalsIgnoreCase("\"ERRORCONN\"")) {




					AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
					builder.setTitle(SplashScreenActivity.this.getResources().getString(R.string.avviso));
					builder.setMessage(SplashScreenActivity.this.getResources().getString(R.string.errore_conn));
					// The dialog can't be dismissed by back or outside touch; only the button
					// closes it and opens LoginActivity.
					builder.setCancelable(false);
					builder.setPositiveButton("Chiudi" , new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent mainIntent = new Intent(SplashScreenActivity.this,LoginActivity.class);
							startActivity(mainIntent);
							finish();

						}
					});
					builder.show();

				} 

				else if(risultato.toString().equalsIgnoreCase("ERROR") || risultato.toString().equalsIgnoreCase("\"ERROR\"")) {

					// A rejected licence is deleted so the licence screen starts from an empty
					// record; a reply matching no branch leaves the splash screen showing.
					db.deletelicenza();
					mainIntent = new Intent(SplashScreenActivity.this,LicenzaActivity.class);

					startActivity(mainIntent);
					finish();
				}
			}
			return false;
		}
	});

	private final void getLicenza(){


		new Thread(new Runnable() {

			public void run() {
				
				// Database and network calls run on this worker thread, off the main thread.
				db = new DBManager(SplashScreenActivity.this);
				lc = db.getLicenza();
				lc.idDispositivo = uid;

				if(lc.key.toString().equalsIgnoreCase("YOUR_DEMO_LICENSE_KEY")){
					// Setto l'id utenza demo
					lc.idDispositivo = "0000000000";
					
					// definisco l'autista...
					Autista.Codice = "4785";

					Autista demoAutista = new Autista();
					demoAutista.Targa = "DEMO";
					demoAutista.idAutista = 46;
					demoAutista.Login = true;
					demoAutista.TempoGPS = 120;
					Autista.Codice = "4785";
					
					Login demoLogin = new Login();
					demoLogin.username = "demo";
					demoLogin.password = "YOUR_DEMO_PASSWORD";
					demoLogin.lastLogin = "";
					demoAutista.login = demoLogin;
					
					db.setLogin(demoAutista);
					db.setCodiceAutista(Autista.Codice);
					startService(new Intent(getApplicationContext(), ServizioTracking.class));

				}
				
				ServiceApp lic = new ServiceApp();

				// No stored key means no licence yet: a new one is requested by device id, or
				// ERROR is set when there is no id.
				if(lc.key == ""){
					if(lc.idDispositivo != null){
						lic.idDispositivo = lc.idDispositivo;
						risultato = lic.getLicenza();
					}
					else 
					{
						risultato="ERROR";
					}

				} else {
					lic.idDispositivo=lc.idDispositivo;
					lic.key=lc.key;
					risultato=lic.Verifica().toString();
				}

				// risultato is written before this send, so the handler reads the finished reply.
				handler.sendEmptyMessage(0);
			}
		}).start();

	} 

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		uid = tm.getDeviceId();
		// Falls back to the SIM serial when the device id is null.
		if(uid==null)uid=tm.getSimSerialNumber();

		// Posted on the main thread's looper, so the check starts after SPLASH_TIME_OUT, 3000 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getLicenza();
			}
		}, SPLASH_TIME_OUT);
	}
}
