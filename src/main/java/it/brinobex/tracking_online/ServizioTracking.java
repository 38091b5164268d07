package it.brinobex.tracking_online;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import it.brinobex.tracking_online.db.DBManager;
import it.brinobex.tracking_online.model.Autista;
import it.brinobex.tracking_online.model.Esito;
import it.brinobex.tracking_online.model.Licenza;
import it.brinobex.tracking_online.service.GpsTracker;
import it.brinobex.tracking_online.service.ServiceApp;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules two Timers from onHandleIntent: GPS uploads and pending outcome uploads. Both run on
 * their own Timer threads, not on the intent worker thread.
 */
public class ServizioTracking extends IntentService {
	
	public int cont = 0;
	public static final long NOTIFY_INTERVAL = 10 * 1000; // 10 seconds

	private Handler mHandler = new Handler();
	// timer handling
	private Timer myTimer = null;
	private Timer esitiTimer = null;
	public GpsTracker gps;

	private String risultato = "";

	private DBManager db=null;
    private Licenza lc = null;
    private long idesito=0;
    private Autista autista=null;
    
	public ServizioTracking() {
		super("ServizioTracking");
	}

	@Override
	public void onDestroy() {
		// Only the intent worker's looper stops here: the timers keep tracking after the start
		// intent has been handled.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		gps = new GpsTracker(ServizioTracking.this);	  
		// Controllo se attivare il gps dopo l riavvio
		db = new DBManager(this);
		autista = db.getLogin();
		db.close();
		
		// TempoGPS is in seconds. For example, 30 gives a 30000 ms period, with the first run
		// immediately. A value of 0 or less schedules no GPS uploads.
		if(autista.TempoGPS > 0)
		{
			// cancel if already existed: a cancelled Timer takes no new tasks
			if (myTimer != null) {
				myTimer.cancel();
			}
			// recreate new
			myTimer = new Timer();
			// schedule task
			myTimer.scheduleAtFixedRate(new MyTimerTask(), 0,autista.TempoGPS * 1000);
		}
		// Attiva il servizio invio esiti
		
		// cancel if already existed: a cancelled Timer takes no new tasks
		if (esitiTimer != null) {
			esitiTimer.cancel();
		}
		// recreate new
		esitiTimer = new Timer();
		// schedule task
		esitiTimer.scheduleAtFixedRate(new EsitiTimerTask(), 0, 300000);
		
	}

	class MyTimerTask extends TimerTask {

		@Override
		public void run() {

			// autista is read only in onHandleIntent, so this checks the login state as it was at
			// that moment. When it is false, this task stops GPS, its own timer and the service.
			if(autista.Login){
				if(gps.canGetLocation())
				{	
					double latitude = gps.getLatitude();
					double longitude = gps.getLongitude();	  
					Log.i("GPS", "Tua posizione - \nLat: " + latitude + "\nLong: " + longitude);
					TrackGps(latitude+"", longitude+"");
				}
			}else{
				myTimer.cancel();
				gps.stopSelf();
				gps = null;
				myTimer = null;
				stopSelf();
			}
		}

	}
	
	/**
	 * Runs every 300000 ms (5 minutes), starting immediately. Each run sends at most one stored
	 * outcome.
	 */
	class EsitiTimerTask extends TimerTask {

		@Override
		public void run() {
			
			try
			{
				// Inviare esito alla piattaforma
				db = new DBManager(ServizioTracking.this);
				Esito esito = db.getEsito();
				db.close();
				// A null idSpedizione means no outcome is waiting. idesito is kept so that reply
				// code 1 can delete exactly this row.
				if(esito.idSpedizione != null)
				{
					idesito = esito.id;
					InviaEsitodb(esito);
				}
			}catch(Exception e)
			{
				
			}
				
				
		}

	}

	

	// handles the server responses posted by the worker threads

	public Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Code 0 is the reply to a GPS upload, and code 1 is the reply to an outcome upload.
			// ERROR and ERRORCONN count as failures whether or not the server wraps them in
			// quotes. Each message carries its own reply.
			risultato = (String) msg.obj;
			if (msg.what == 0) {
				Log.i("risultato", risultato);
				if (risultato.compareTo("\"ERROR\"") != 0 && risultato.compareTo("ERROR") != 0 && risultato.compareTo("\"ERRORCONN\"") != 0 && risultato.compareTo("ERRORCONN") != 0) 
				{
					// Se differente da ERROR allora conferma ok ricevuta
					try {
						// The reply must carry Titolo, Testo and idSpedizione. If any is missing,
						// a JSONException is thrown and no notification is shown.
						JSONObject js = new JSONObject(risultato);
						String titolo = js.getString("Titolo");
						String testo = js.getString("Testo");
						js.getInt("idSpedizione");
						Log.i("Notifica",titolo);
						if(titolo.length() > 0 && testo.length() > 0)
						{
							// The ID is fixed, so each new notification replaces the previous one.
							int NOTIFICATION_ID = 0; 
							Intent intent = new Intent(ServizioTracking.this, SplashScreenActivity.class);
							PendingIntent pi = PendingIntent.getActivity(ServizioTracking.this, 0, intent, 0);
							Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
							Notification notify = new NotificationCompat.Builder(ServizioTracking.this).setContentTitle(titolo).setContentText(testo)
									.setSmallIcon(android.R.drawable.ic_dialog_email).setContentIntent(pi).setSound(sound).setNumber(10).setAutoCancel(true).build();
				
							NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
							notificationManager.notify(NOTIFICATION_ID, notify);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			if (msg.what == 1) {
				Log.i("risultato", risultato);
				if (risultato.compareTo("\"ERROR\"") != 0 && risultato.compareTo("ERROR") != 0 && risultato.compareTo("\"ERRORCONN\"") != 0 && risultato.compareTo("ERRORCONN") != 0) 
				{
					// cancella l'esito dal db
					db.delEsito(idesito);
				}
			}
			return false;
		}
	});

	@Override
	public boolean stopService(Intent name) {
		myTimer.cancel();
		esitiTimer.cancel();
		return super.stopService(name);
		
	}
	
	
	/**
	 * The upload runs on a new thread. The reply travels in the message, which the handler reads
	 * on the main thread.
	 */
	private final void TrackGps(final String latitudine, final String longitudine) {

		new Thread(new Runnable() {

			@Override
			public void run() {

				ServiceApp track = new ServiceApp();
				db = new DBManager(ServizioTracking.this);
			    lc = db.getLicenza();
			    db.close();
			    
			    // The coordinates are sent as Java's decimal text of the doubles.
			    String risultato = track.InviaGps(lc.key.toString(),lc.idDispositivo.toString(),latitudine,longitudine,autista.idAutista,lc.codiceAutista,lc.targa);
				 
				handler.sendMessage(handler.obtainMessage(0, risultato));
			}
		}).start();

	}
	
	private final void InviaEsitodb(final Esito esito) {
		 

		new Thread(new Runnable() {

			@Override
			public void run() {

				ServiceApp esitoService = new ServiceApp();
				db = new DBManager(ServizioTracking.this);
			    lc = db.getLicenza();
			    db.close();
			    String risultato = esitoService.InviaEsitodb(lc.key,lc.idDispositivo,esito.latitudine,esito.longitudine,esito.idSpedizione,esito.codice,esito.progressivo,esito.motivazione,esito.nominativo,esito.firma,esito.data);
				handler.sendMessage(handler.obtainMessage(1, risultato));
			}
		}).start();

	}

}
