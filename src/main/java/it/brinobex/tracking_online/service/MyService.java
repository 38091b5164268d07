/*
 * Background service that reads the license and the logged-in driver from DBManager when it
 * starts, then loops every TempoGPS seconds. Each round sends a GPS position and uploads one
 * pending outcome from the local database. Network calls run on short-lived threads through
 * ServiceApp, and each reply comes back to handler as a Message. A what of 0 carries the GPS
 * reply, which may hold a notification to show; a what of 1 carries the outcome reply, which
 * decides whether the stored outcome is deleted. onDestroy uses mHandler and wakeLock, so it needs
 * onStartCommand to have run first.
 */
package it.brinobex.tracking_online.service;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import it.brinobex.tracking_online.NotificheActivity;
import it.brinobex.tracking_online.R;
import it.brinobex.tracking_online.db.DBManager;
import it.brinobex.tracking_online.model.Autista;
import it.brinobex.tracking_online.model.Esito;
import it.brinobex.tracking_online.model.Licenza;
import it.brinobex.tracking_online.model.Notifica;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends Service {

    public GpsTracker gps;
    Handler mHandler;
    private PowerManager.WakeLock wakeLock;
    private String risultato = "";
    private DBManager db = null;
    private Autista autista = null;
    private Licenza lc = null;
    /**
     * Id of the outcome most recently handed to InviaEsitodb; the what==1 branch of handler
     * deletes the row with this id.
     */
    private long idesito = 0;

    /**
     * Day/month/year with 24-hour time, used to stamp saved notifications.
     */
    private SimpleDateFormat formatdata = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so the service can only be started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.i("Servizio2", "CREATE");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command builds a new Handler and schedules another loop.
        useHandler();
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, so the delayed runnable
        // keeps firing; it is released in onDestroy.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"No sleep");
        wakeLock.acquire();
        Log.i("Servizio2", "START");
        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    @TargetApi(11)
    public void startForeground() {
        startForeground(17, null);
    }

    @Override
    public void onDestroy() {
        Log.i("Servizio2", "DESTROY");
        // il giro ripetuto si ferma col servizio
        mHandler.removeCallbacks(mRunnable);
        wakeLock.release();
    }

    public void useHandler () {

        // Create the Handler object
        mHandler = new Handler();
        gps = new GpsTracker(MyService.this);

        db = new DBManager(this);
        lc = db.getLicenza();
        autista = db.getLogin();
        db.close();

        // A TempoGPS of 0 falls back to 120 seconds; the delay is in milliseconds, so 120 becomes
        // 120000, computed as a long.
        if (autista.TempoGPS == 0)
            autista.TempoGPS = 2 * 60;
        // First run after TempoGPS seconds
        mHandler.postDelayed(mRunnable, autista.TempoGPS * 1000);

    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Every run ends by posting itself again, and the outcome step swallows exceptions, so
            // a failure there does not stop the loop.
            Log.i("Servizio2", "Calls");
            // With no driver logged in, a 0,0 position is still sent; with a driver but no
            // location available, nothing is sent this round.
            if (autista.idAutista > 0) {
                if (gps.canGetLocation()) {

                    double latitude = gps.getLatitude();
                    double longitude = gps.getLongitude();

                    Log.i("Servizio2", "Tua posizione - \nLat: " + latitude + "\nLong: " + longitude);

                    TrackGps("" + latitude, "" + longitude);
                }
            } else {
                Log.i("Servizio2", "Tua posizione - \nLat: 0\nLong: 0");
                TrackGps("0", "0");
            }

            // invio esiti
            try {
                Esito esito = db.getEsito();
                // A null idSpedizione is taken to mean there is nothing pending to upload.
                if (esito.idSpedizione != null) {
                    idesito = esito.id;
                    InviaEsitodb(esito);
                }
            } catch (Exception e) {
            }

            // Repeat this again after TempoGPS seconds
            mHandler.postDelayed(mRunnable, autista.TempoGPS * 1000);
        }
    };

    /**
     * Runs replies from the worker threads: what 0 comes from TrackGps, what 1 from InviaEsitodb.
     */
    public Handler handler = new Handler (new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // qui andiamo a rientrare quando il Thread parallelo termina, con la sua risposta
            risultato = (String) msg.obj;
            if (msg.what == 0) {

                Log.i("Servizio2", risultato);

                // Error replies may arrive with or without JSON quotes, so both forms are skipped.
                if (risultato.compareTo("\"ERROR\"") == 0 || risultato.compareTo("ERROR") == 0 || risultato.compareTo("\"ERRORCONN\"") == 0 || risultato.compareTo("ERRORCONN") == 0) {
                } else {

                    try {

                        JSONObject js = new JSONObject(risultato);

                        String titolo = js.getString("Titolo");
                        String testo = js.getString("Testo");
                        // The value is unused, but getInt throws if idSpedizione is missing or not
                        // a number, so such a reply shows no notification.
                        js.getInt("idSpedizione");


                        Log.i("Notifica", titolo);

                        if (titolo.length() > 0 && testo.length() > 0) {

                            Intent myIntent = new Intent(MyService.this, NotificheActivity.class);

                            Notifica notifica = new Notifica();
                            notifica.Titolo = titolo;
                            notifica.Testo = testo;
                            notifica.Data = formatdata.format(new Date());
                            notifica.Letto = "N";
                            // The notification is saved before it is shown, so NotificheActivity
                            // can list it.
                            db.AddNotifica(notifica);

                            PendingIntent pendingIntent = PendingIntent.getActivity(MyService.this, 0, myIntent, 0);

                            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

                            NotificationCompat.Builder n = (NotificationCompat.Builder) new NotificationCompat.Builder(MyService.this)
                                    .setContentTitle(titolo)
                                    .setContentText(testo)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentIntent(pendingIntent)
                                    .setSound(alarmSound)
                                    .setAutoCancel(true);
                            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            // Id 0 is fixed, so each new notification replaces the one before it.
                            notificationManager.notify(0, n.build());
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (msg.what == 1) {

                Log.i("risultato", risultato);

                // Only a connection error keeps the outcome for the next round; ERROR and any
                // normal reply both delete it.
                if (risultato.compareTo("\"ERROR\"") == 0 || risultato.compareTo("ERROR") == 0) {
                    db.delEsito(idesito);
                } else if (risultato.compareTo("\"ERRORCONN\"") == 0 || risultato.compareTo("ERRORCONN") == 0)
                {}
                else
                    db.delEsito(idesito);

            }
            return false;
        }


    });

    /**
     * Starts a new thread for each send, because the network call blocks; the result is posted to
     * handler with what 0.
     */
    private final void TrackGps(final String latitudine, final String longitudine) {

        Thread myThread = new Thread(new Runnable() {
            public void run() {
                ServiceApp track = new ServiceApp();
                String risultato = track.InviaGps(lc.key, lc.idDispositivo, latitudine, longitudine, autista.idAutista, autista.Codice, autista.Targa);

                handler.sendMessage(handler.obtainMessage(0, risultato)); // richiamo l'handler
            }
        });
        myThread.start();
    }

    private final void InviaEsitodb(final Esito e) {

        Thread myThread = new Thread(new Runnable() {
            public void run() {
                ServiceApp track = new ServiceApp();
                // Reloads the license on the worker thread and replaces the db and lc fields,
                // which are also used by the runnable and handler.
                db = new DBManager(MyService.this);
                lc = db.getLicenza();
                db.close();

                String risultato = track.InviaEsitodb(lc.key, lc.idDispositivo, e.latitudine, e.longitudine, e.idSpedizione, e.codice, e.progressivo, e.motivazione, e.nominativo, e.firma, e.data);
                handler.sendMessage(handler.obtainMessage(1, risultato)); // richiamo l'handler
            }
        });
        myThread.start();
    }

}
