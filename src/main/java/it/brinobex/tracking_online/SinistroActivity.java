/*
 * Shows the accident screen. It centres a map on the GPS position read once at creation,
 * photographs the scene with the camera app, and uploads a reduced, rotated JPEG of each photo,
 * plus the notes typed by the driver. All uploads go through one single-thread executor, so they
 * reach the server in the order they were requested. A numeric photo reply becomes idsinistro,
 * which every later photo and the final notes upload carry. The main-thread handler turns each
 * reply into a Toast, and a successful notes reply closes the activity.
 */
package it.brinobex.tracking_online;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import it.brinobex.tracking_online.db.DBManager;
import it.brinobex.tracking_online.model.Autista;
import it.brinobex.tracking_online.model.Cliente;
import it.brinobex.tracking_online.model.Licenza;
import it.brinobex.tracking_online.service.GpsTracker;
import it.brinobex.tracking_online.service.ServiceApp;
import it.brinobex.tracking_online.util.CustomTypefaceSpan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SinistroActivity extends AppCompatActivity{

	private GoogleMap googleMap;
	/**
	 * Stays 0 when GPS gives no fix in onCreate, and is then sent as "0.0" with the notes.
	 */
	private double latitude = 0;  
	private double longitude = 0; 
    private LatLng posizioneAttuale=null;
    /**
     * The first photo and notes sent before any photo reply carry 0; InviaFoto and the handler
     * overwrite it with the numeric id the server returns.
     */
    private Integer idsinistro=0;
    /** Foto e note partono una alla volta, in ordine, cosi' ognuna porta l'id della risposta prima. */
    private final ExecutorService invii = Executors.newSingleThreadExecutor();
    

    /**
     * Holds only the most recent reply seen by the handler.
     */
    String risultato="";
    static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Set by createImageFile before the camera starts, and read back in onActivityResult to decode
     * the picture the camera wrote.
     */
    String mCurrentPhotoPath;
	/**
	 * Holds the scaled photo only between decoding and handing it to InviaFoto; the upload task
	 * keeps its own reference.
	 */
	Bitmap sinistroBMP=null;
	File image=null;

	
	Licenza lc = new Licenza();
	DBManager db=null;
	
	Cliente cliente = new Cliente();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sinistro);
		// Restores the path when the activity was recreated while the camera app was in front.
		if (savedInstanceState != null)
			mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
		
		// This DBManager stays open after onCreate because each photo upload reads the login from
		// it.
		db = new DBManager(this);
		lc = db.getLicenza();
		cliente = db.getCliente();
		
		// Imposto i parametri per la mappa
		  
		 // Prendo la latitudine e la longitudine dal gps
	     // create class object
		GpsTracker gps = new GpsTracker(this);
	  
		
		// check if GPS enabled      
		if(gps.canGetLocation()){	    	   
			
			// Read once; the position shown on the map and sent with the notes never updates
			// later.
			latitude = gps.getLatitude();  
			longitude = gps.getLongitude(); 	  
			posizioneAttuale = new LatLng(latitude, longitude);
		}else{     	   
	             
			// can't get location     
			// GPS or Network is not enabled      
			// Ask user to enable GPS/network in settings      
			gps.showSettingsAlert();     
			}
		
		Typeface font2 = Typeface.createFromAsset(getAssets(), "fonts/nasalization rg.ttf");
		

		// The span covers the whole client title, so the asset font applies to every character of
		// the action bar title.
		SpannableStringBuilder SS = new SpannableStringBuilder(cliente.TitoloApp);
		SS.setSpan(new CustomTypefaceSpan("", font2), 0, SS.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		
		ActionBar mAction = getSupportActionBar();
		mAction.setIcon(R.mipmap.ic_launcher);
		mAction.setDisplayShowHomeEnabled(true);
		mAction.setDisplayShowTitleEnabled(true);
		mAction.setDisplayUseLogoEnabled(true);
		mAction.setTitle(SS);
		
		
		Button fotosinistro = (Button)findViewById(R.id.btnFotoSinistro);
		fotosinistro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Ensure that there's a camera activity to handle the intent
				if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
					// Create the File where the photo should go
					File photoFile = null;
					// If the file cannot be created, photoFile stays null and the camera is simply
					// not launched, with no message to the user.
					try {
						photoFile = createImageFile();
					} catch (IOException ex) {
						// Error occurred while creating the File
						
					}
					// Continue only if the File was successfully created
					if (photoFile != null) {
						// With EXTRA_OUTPUT the camera writes the full picture to the file, which
						// is why onActivityResult ignores the returned Intent.
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(photoFile));
						startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
					}
				}
				 
			}
		});
	
		Button conferma = (Button)findViewById(R.id.btnConfermaSinistro);
		conferma.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				EditText note = (EditText) findViewById(R.id.noteSinistro);
				String txNote = note.getText().toString();
				// Empty notes only open the required-field dialog; nothing is queued.
				if(txNote.length()>0){
			    	InviaSinistro(txNote);
				}else{
					new AlertDialog.Builder(SinistroActivity.this)
					.setTitle(getResources().getString(R.string.campo_richiesto))
					.setMessage(getResources().getString(R.string.errore_note))
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						
						dialog.cancel();
						
					}})
					.create().show();
					
				}
			    
			}
		});
	}
	
	private void initMap() {
	    // The map object is fetched from the fragment once and reused on later resumes.
	    if (googleMap == null) {
		    googleMap = ((MapFragment) getFragmentManager()
			    .findFragmentById(R.id.map)).getMap();
		 
	    }
	    
	    
	    
	    
	    // Without a fix from onCreate, the map keeps its default camera and shows no marker.
	    if(posizioneAttuale!=null){
	    	// Imposto La Posizione come destinazione
	    	    CameraPosition posizioneAt = new CameraPosition.Builder()
	    	    .target(posizioneAttuale).zoom(16).build();
	    	    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(posizioneAt));
	    	    MarkerOptions marker = new MarkerOptions().position(posizioneAttuale);
	    	    googleMap.addMarker(marker);
	    	    
	    }
		 

	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Runs on every resume, so the camera is recentred on the stored position each time the
	    // activity comes back.
	    initMap();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// La fotocamera puo' far ricreare l'activity: il percorso della foto deve restare
		outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
	}
	
	@Override
	protected void onDestroy() {
		// gli invii gia' chiesti si completano, poi il thread finisce
		invii.shutdown();
		super.onDestroy();
	}
	
	/**
	 * Builds a name of the form JPEG_yyyyMMdd_HHmmss_.jpg inside picupload on external storage.
	 * The name has one-second resolution, and mkdir creates only that last directory level.
	 */
	private File createImageFile() throws IOException {
	    // Create an image file name
        String timeStamp = new  SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        
		String storageDir= Environment.getExternalStorageDirectory()+"/picupload";
		
		File dir = new File(storageDir);
        if (!dir.exists())
        {
            dir.mkdir();
        }
        
        image = new File(storageDir+"/"+imageFileName+".jpg");
        
        mCurrentPhotoPath = image.getAbsolutePath();
        
        Log.i("UPLOAD", "photo path = "+mCurrentPhotoPath);
        
	    return image;
	}
	
	/**
	 * Returns a 150x150 centred container holding a 140x140 center-cropped image, which leaves
	 * about a 5-pixel border on each side in the photo strip.
	 */
	View insertPhoto(Bitmap foto)
	{

			LinearLayout layout = new LinearLayout(getApplicationContext());
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(150, 150);
			layout.setLayoutParams(params);
			layout.setGravity(Gravity.CENTER);
			
			ImageView imageView = new ImageView(getApplicationContext());
			ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(140, 140);
			imageView.setLayoutParams(params2);
			
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageBitmap(foto);
			layout.addView(imageView);
			return layout;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.i("FOTO","r: " + resultCode + " req: " + requestCode);
		
		
		// Riduco la risoluzione della foto
        if ((requestCode == REQUEST_TAKE_PHOTO) && (resultCode == RESULT_OK))
        {
            try
            {
	            // Read only the dimensions of the image file
	            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	            // The first decode fills only outWidth and outHeight, so the dimensions are known
	            // without allocating pixels.
	            bmOptions.inJustDecodeBounds = true;
	            
	            BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
	            
	            int width = bmOptions.outWidth;
	            int height = bmOptions.outHeight;
	            
	            int widthnew = width;
	            int heightnew = height;
	            int widthThumb = 150;
	            int heightThumb = 150;
	            
	            // Halve images larger than 2000 pixels on a side
	            if((width > 2000) || (height > 2000))
	            {
	            	 // For example, 4000x3000 becomes 2000x1500, giving a scale of 0.5 on both
	            	 // axes. A 1600x1200 photo keeps a scale of 1.
	            	 widthnew = width/2;
	            	 heightnew = height/2;
	            }
	            
	            // calculate the scale
	            float scaleWidth = ((float) widthnew) / width;
	            float scaleHeight = ((float) heightnew) / height;
	            
	            // Each axis is scaled to 150 on its own: 4000x3000 gives 0.0375 and 0.05. The
	            // thumbnail is therefore always about 150x150, whatever the aspect ratio.
	            float scaleWidthThumb = ((float) widthThumb) / width;
	            float scaleHeightThumb = ((float) heightThumb) / height;
	            
	            // Decode the full image file into a Bitmap
	            bmOptions.inJustDecodeBounds = false;
	            bmOptions.inPurgeable = true;

	            // No inSampleSize is set, so this decodes the image at full resolution before any
	            // scaling.
	            Bitmap decoded = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
	            
	            Matrix mtx = new Matrix();
	            mtx.postScale(scaleWidth, scaleHeight);
	            // Rotation is applied after scaling, so 2000x1500 turns into a 1500x2000 bitmap.
	            mtx.postRotate(90);
	            
	            sinistroBMP = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), mtx, false);
	            
	            Matrix mtxThumb = new Matrix();
	            mtxThumb.postScale(scaleWidthThumb, scaleHeightThumb);
	            mtxThumb.postRotate(90);
	            
	            // create the new Bitmap object
	            Bitmap foto = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), mtxThumb, false);
	            
	            // Free the decoded bitmap unless createBitmap returned it as is
	            if (sinistroBMP != decoded) {
	            	decoded.recycle();
	            }
	            
	            Log.i("Foto thumb","W:" + foto.getWidth() + " Y:" + foto.getHeight());
	            Log.i("Foto","W:" + sinistroBMP.getWidth() + " Y:" + sinistroBMP.getHeight());
	            
	            // Inviare foto alla piattaforma
	            InviaFoto(sinistroBMP);
	            
	            // Creo la thumb della foto
	                        
	            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.LinearLayoutFotoSinistro);
	            linearLayout.addView(insertPhoto(foto));
	            sinistroBMP=null;
	            
            } catch (Exception e) 
            { 
            	// Any failure in decoding or scaling, such as a null bitmap from decodeFile, ends
            	// here with the send-error Toast, and no upload is queued.
            	e.printStackTrace();
            	Log.i("FOTO",e.toString());   
            	Toast.makeText(getApplicationContext(), getResources().getString(R.string.errore_invio), Toast.LENGTH_LONG).show();
            }
        	
        }
	}
	
	/**
	 * Queues one photo upload. Because the executor has a single thread, it starts only after
	 * every earlier photo or notes upload has returned.
	 */
	private final void InviaFoto(final Bitmap fotoBMP) {
		 

		invii.execute(new Runnable() {

			@Override
			public void run() {

				ServiceApp fotoservice = new ServiceApp();
				
				fotoservice.idDispositivo = lc.idDispositivo;
				fotoservice.key = lc.key;
				Autista  autista = db.getLogin();
				ByteArrayOutputStream baos = new  ByteArrayOutputStream();
				// JPEG at quality 90. Base64 DEFAULT inserts line breaks into the encoded text.
				fotoBMP.compress(Bitmap.CompressFormat.JPEG, 90, baos);
				byte[] b = baos.toByteArray();
				// The Base64 text of the JPEG bytes is what the service receives as the image.
				String bmpString = Base64.encodeToString(b, Base64.DEFAULT);
				 
				// Sends the current idsinistro, which is 0 for the first photo or the id returned
				// by the previous photo.
				String risultato = fotoservice.InviaFoto(lc.key,lc.idDispositivo,autista.idAutista,"sinistri",0,0,idsinistro,bmpString);
				Log.i("Sinistri",risultato);
				// l'id vale subito per l'invio che segue, anche prima che il handler giri
				if (risultato.matches("\\d+"))
					idsinistro = Integer.parseInt(risultato);
				handler.sendMessage(handler.obtainMessage(0, risultato));
			}
		});

	}
	
	/**
	 * Queued behind any pending photo uploads, so the notes carry the id produced by the last
	 * photo reply.
	 */
	private final void InviaSinistro(final String note) {
		 

		invii.execute(new Runnable() {

			@Override
			public void run() {

				ServiceApp sinistroservice = new ServiceApp();
				
				sinistroservice.idDispositivo = lc.idDispositivo;
				sinistroservice.key = lc.key;
				
				// The driver code comes from the licence, and the coordinates are the values read
				// in onCreate, turned into text.
				String risultato = sinistroservice.InviaSinistro(lc.key,lc.idDispositivo,lc.codiceAutista,note,""+latitude,""+longitude,idsinistro);
				Log.i("Sinistri",risultato);
				handler.sendMessage(handler.obtainMessage(1, risultato));
			}
		});

	}
	
	public Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Code 0 is a photo reply and code 1 is a notes reply. This Handler is created on the
			// main thread, so the Toasts and finish() below run there. Each message carries its own
			// reply.
			risultato = (String) msg.obj;
			switch(msg.what)
			{
				// Invio Foto
				case 0:
					try{
						
					
					Log.i("Sinistri",risultato);
					
					// For any other reply, parseInt must succeed. A non-numeric reply throws and
					// falls into the catch below, which shows the error Toast.
					if ((risultato != "ERRORCONN") && (!risultato.equalsIgnoreCase("\"ERRORCONN\"")))
					{
						idsinistro = Integer.parseInt(risultato);
						
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.foto_inviata), Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.errore_invio),
								Toast.LENGTH_LONG).show();
					}
					}catch(Exception e)
					{
						e.printStackTrace();
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.errore_invio),
								Toast.LENGTH_LONG).show();
					}
				break;
				
				case 1:
					try{
					Log.i("Sinistri",risultato);
					
					// Success means the reply is ok in any letter case, with or without quotes.
					// Anything else shows the error Toast and keeps the screen open so the notes
					// can be sent again.
					if ((risultato != "ok") && (!risultato.equalsIgnoreCase("\"ok\"")) && (!risultato.equalsIgnoreCase("ok")))
					{
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.errore_invio),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.conferma_sinistro), Toast.LENGTH_LONG).show();
						// Closing the activity triggers onDestroy, which stops the executor from
						// accepting new work but lets queued uploads finish.
						finish();
					}
					}catch(Exception e)
					{
						e.printStackTrace();
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.errore_invio),
								Toast.LENGTH_LONG).show();
					}
				break;
			
			}
			
			// Returning false reports the message as not consumed by this callback.
			return false;
		}
	});
	
    
}
