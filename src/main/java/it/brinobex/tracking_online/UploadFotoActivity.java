/*
 * Captures a photo with the device camera app, shows a small copy on screen and uploads the full
 * picture to the server for one shipment. onCreate loads the shipment using the "id" extra,
 * chooses the upload context from the "esito" extra and reads a GPS position once. The capture
 * button starts the camera, which writes to a file named by createImageFile; mCurrentPhotoPath
 * keeps that file's path, even if the activity is recreated. onActivityResult decodes, rotates and
 * shrinks the file and starts UploadTask on the rotated bitmap. UploadTask posts the JPEG as
 * multipart data, with shipment, licence and position in the query string, and reports progress
 * and outcome through the shared ProgressDialog.
 */
package it.brinobex.tracking_online;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.RecoverySystem;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import it.brinobex.tracking_online.conf.Const;
import it.brinobex.tracking_online.db.DBManager;
import it.brinobex.tracking_online.model.Licenza;
import it.brinobex.tracking_online.model.Spedizione;
import it.brinobex.tracking_online.service.GpsTracker;
import it.brinobex.tracking_online.util.MultipartEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class UploadFotoActivity extends Activity {
	/**
	 * Local row id from the "id" extra, used only to load the shipment through db.getSpedizione.
	 */
	private long idRecord;
	/**
	 * Replaced in onCreate by the "Multi" extra; the value "S" (any case) disables the capture
	 * button.
	 */
	private String multiEsito = "N";
	private Spedizione spedizione = null;
	private DBManager db = null;
	/**
	 * Created in onActivityResult before each upload starts, and then used by the UploadTask
	 * callbacks to show progress and to be dismissed.
	 */
	ProgressDialog progress = null;
	/**
	 * Sent unchanged as the contesto query parameter; the value "riserva" also makes the continue
	 * button open the signature step.
	 */
	private String contesto = "";
	/**
	 * Written by createImageFile before the camera starts and read back in onActivityResult once
	 * the camera has written the file.
	 */
	String mCurrentPhotoPath;
	/**
	 * Request code for the camera; the continue button also uses it when it starts FirmaActivity.
	 */
	static final int REQUEST_TAKE_PHOTO = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_foto);
		// Restores the path saved in onSaveInstanceState, so a photo taken while the activity was
		// destroyed can still be found.
		if (savedInstanceState != null)
			mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
		final Bundle bundle = getIntent().getExtras();
		idRecord = bundle.getLong("id");
		multiEsito = bundle.getString("Multi");
		final String esito = bundle.getString("esito");
		
		db = new DBManager(UploadFotoActivity.this);
		spedizione = db.getSpedizione(idRecord);
		
		
		// An "esito" of "21" selects the riserva context, and any other value selects spedizione.
		switch(esito){
		case "21":
			contesto = "riserva";
			break;
		default:
			contesto = "spedizione";
			break;
		}
		
		// The position is read only once, here; every upload from this screen sends these values,
		// and they stay 0.0 if no fix is available.
		final GpsTracker gps = new GpsTracker(UploadFotoActivity.this);
		if(gps.canGetLocation())
		{
			latitudine = gps.getLatitude(); // returns latitude
			longitudine = gps.getLongitude(); // returns longitude
		}else{
			gps.showSettingsAlert();
		}
		
	 
		Button carica = (Button) findViewById(R.id.btnCaricaFoto);
		carica.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				// EXTRA_OUTPUT makes the camera write the full-size image to the given file, which
				// is why onActivityResult reads mCurrentPhotoPath and ignores the returned Intent.
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    // Ensure that there's a camera activity to handle the intent
			    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			        // Create the File where the photo should go
			        File photoFile = null;
			        try {
			            // If the file cannot be prepared, photoFile stays null and the camera is
			            // not started, with no message to the user.
			            photoFile = createImageFile();
			        } catch (IOException ex) {
			            // Error occurred while creating the File
			            
			        }
			        // Continue only if the File was successfully created
			        if (photoFile != null) {
			            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
			                    Uri.fromFile(photoFile));
			            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
			        }
			    }
				
			}
			
		});
		
		
		// With the multiple-outcome flag set, no photo can be taken, and only the continue button
		// remains usable.
		if(multiEsito.equalsIgnoreCase("S")){
			carica.setEnabled(false);
		}
		Button continua = (Button) findViewById(R.id.btnContinuaFoto);
		continua.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				
				// In the riserva context the same extras go on to FirmaActivity; in every case
				// this screen then finishes.
				if(contesto == "riserva"){
					//Richiama lo step della firma.
					Intent i = new Intent(UploadFotoActivity.this,FirmaActivity.class);
					 i.putExtras(bundle);
					 startActivityForResult(i, REQUEST_TAKE_PHOTO);
				}
				
				finish();
			}
			
		});
		
	}
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// La fotocamera puo' far ricreare l'activity: il percorso della foto deve restare
		outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
	}
	
	/**
	 * Builds a path only, and the camera creates the file itself. The name has one-second
	 * resolution, so two shots in the same second share one file. mkdir creates just the last
	 * folder level.
	 */
	private File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp + "_";
	    String Folder_Path = Environment.getExternalStorageDirectory()+"/picupload";
	    File dir = new File(Folder_Path);
		if(!dir.exists()){
			dir.mkdir();
		}
	    File image = new File(Folder_Path+"/" + imageFileName + ".jpg");
	    mCurrentPhotoPath = image.getAbsolutePath();
	    Log.i("UPLOAD","photo path = " + mCurrentPhotoPath);
	    return image;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture, or any other request, is ignored and leaves the screen unchanged.
        if (requestCode == REQUEST_TAKE_PHOTO  && resultCode == RESULT_OK) {
           
        	try {
                // Get the dimensions of the bitmap
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
                // allocates no pixels.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
                // La foto si decodifica gia' ridotta (lato lungo fino a 2000 px): intera, e poi
                // ruotata, non sta in memoria
                bmOptions.inSampleSize = 1;
                // Doubles the sample size until the long side fits in 2000 px. For example, a
                // 4000x3000 photo gives 4000/1 > 2000, so the size becomes 2; then 4000/2 is not
                // above 2000, so it decodes at about 2000x1500.
                while (Math.max(bmOptions.outWidth, bmOptions.outHeight) / bmOptions.inSampleSize > 2000)
                    bmOptions.inSampleSize *= 2;
                
                // Determine how much to scale down the image, already decoded inSampleSize times smaller
              float scaleWidth = 490f * bmOptions.inSampleSize / bmOptions.outWidth;
    		  float scaleHeight = 740f * bmOptions.inSampleSize / bmOptions.outHeight;
                
                bmOptions.inJustDecodeBounds = false;
                bmOptions.inPurgeable = true;
                Bitmap b = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
                Matrix mtx = new Matrix();
                // This full-resolution copy, turned by 90 degrees, is the bitmap that gets
                // uploaded.
                mtx.postRotate(90);
                // Rotating Bitmap
                Bitmap rotatedBMP = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mtx, true);
                Matrix mtxThumb = new Matrix();
                mtxThumb.postScale(scaleWidth, scaleHeight);
                // The scale is applied before the rotation, so the 490 and 740 targets refer to
                // the unrotated width and height, and the turn then swaps them.
                mtxThumb.postRotate(90);
                
			    // The thumbnail must be built from b before b is recycled just below.
			    Bitmap foto = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mtxThumb, false);
                
                
                // createBitmap may hand back the source itself, so b is freed only when a separate
                // rotated bitmap exists.
                if(rotatedBMP != b)
                {
                	b.recycle();
                }
                
                Log.i("Foto", "W:" + b.getWidth() + " Y:"+ b.getHeight());
                
                
                // The dialog has to exist before sendPhoto, because UploadTask's onPreExecute and
                // progress callbacks use it at once.
                progress = new ProgressDialog(UploadFotoActivity.this);
      			progress.setMessage("Invio in corso...");
      			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      			progress.setProgress(0);
      			progress.show();
                
                
                
                
                // The upload runs in the background, so the thumbnail is added straight away
                // whatever the upload's result; each capture appends another view.
                sendPhoto(rotatedBMP);
        	   LinearLayout myLayout = (LinearLayout) findViewById(R.id.linearLayoutFoto);
               myLayout.addView(insertPhoto(foto));
        		
        	}
		    catch(Exception e)
			{
				// Any decode or bitmap failure ends here with the error toast, and no upload is
				// started.
				e.printStackTrace();
				Toast.makeText(UploadFotoActivity.this, getResources().getString(R.string.errore_invio),Toast.LENGTH_LONG).show();
			}
        }
    }
	
	
	/**
	 * Wraps the bitmap in a 500x750 container with a 490x740 image view; CENTER_CROP fills the
	 * view and cuts off any overflow.
	 */
	View insertPhoto(Bitmap bm){

	      LinearLayout layout = new LinearLayout(getApplicationContext());
	      layout.setLayoutParams(new ViewGroup.LayoutParams(500,750));
	      layout.setGravity(Gravity.CENTER);

	      ImageView imageView = new ImageView(getApplicationContext());
	      imageView.setLayoutParams(new ViewGroup.LayoutParams(490,740));
	      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	      imageView.setImageBitmap(bm);

	      layout.addView(imageView);
	      return layout;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_upload_foto, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Size of the multipart body, set in doInBackground and used by the progress listener as the
	 * 100% mark.
	 */
	long totalSize = 0;
	
	
	
	/**
	 * Filled once in onCreate from GpsTracker and sent as query parameters.
	 */
	double latitudine = 0.0;
	double longitudine = 0.0;
	
	
	private void sendPhoto(Bitmap bitmap) throws Exception {
		
		
		new UploadTask().execute(bitmap);
	}
	
	/**
	 * Runs the HTTP upload off the UI thread; onPreExecute and the progress and post-execute
	 * callbacks run on the UI thread and use the outer progress dialog.
	 */
	private class UploadTask extends AsyncTask<Bitmap, Integer, Void> {
		/** vero solo se il server ha risposto 200 */
		boolean inviata = false;
			
		    protected Void doInBackground(Bitmap... bitmaps) {
		        // A null bitmap sends nothing; inviata stays false, so onPostExecute shows the
		        // error toast.
		        if (bitmaps[0] == null)
		            return null;
		        // AsyncTask has no setProgress(int), so this call goes to the Activity's own
		        // setProgress, not to the dialog.
		        setProgress(0);
		 
		        Bitmap bitmap = bitmaps[0];
		        ByteArrayOutputStream stream = new ByteArrayOutputStream();
		        // The whole image is compressed into memory as JPEG at quality 80 and then
		        // streamed from a byte array.
		        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream); // convert Bitmap
		                                                            // to ByteArrayOutputStream
		        InputStream in = new ByteArrayInputStream(stream.toByteArray()); // convert
		                                                                            // ByteArrayOutputStream
		                                                                            // to
		                                                                            // ByteArrayInputStream
		 
		        DefaultHttpClient httpclient = new DefaultHttpClient();
		        
		        SimpleDateFormat s = new SimpleDateFormat("dd/MM/yyyy_HH.mm.ss");
		        String timeStamp = s.format(new Date());
		        
		        // The query string below reads Licenza's static fields right after this call.
		        db.getLicenza();
		        
		        // The progressive number and the licence fields go through Uri.encode; contesto,
		        // the shipment id, the timestamp and the coordinates are inserted as they are.
		        String urlUploader = Const.URL_SERVER + "uploadfoto.aspx?contesto="+contesto+"&idspedizione=" + spedizione.idSpedizione.toString() +"&prog="+ Uri.encode(spedizione.Progressivo) + "&progfoto=1&key="+ Uri.encode(Licenza.key) +"&uuid="+Uri.encode(Licenza.idDispositivo)+"&targamezzo="+Uri.encode(Licenza.targa)+"&codiceautista="+Uri.encode(Licenza.codiceAutista)+"&timestamp="+timeStamp+"&latitudine="+latitudine+"&longitudine="+longitudine;
		        HttpPost httppost = new HttpPost(urlUploader);
		 
		        MultipartEntity reqEntity = new MultipartEntity(
		                new RecoverySystem.ProgressListener() {
		                    @Override
		                    public void onProgress(int progress) {
		                    	Log.i("Progress", "" + progress);
		                    	// Converts bytes written to a percentage; for example, 50,000 of a
		                    	// 200,000-byte body gives 25.
		                    	publishProgress((int) (((float)progress / totalSize) * 100));
		                    }
		                });
		 
		        reqEntity.addPart("myFile", System.currentTimeMillis() + ".jpg", in);
		 
		        // Assigned after the listener is created but before execute, so totalSize holds
		        // this body's size by the time any progress callback fires.
		        totalSize = reqEntity.getContentLength();
		        httppost.setEntity(reqEntity);
		 
		        // the query string carries the licence key, so only method and path are logged
		        Log.i("UPLOAD", "request " + httppost.getMethod() + " " + httppost.getURI().getPath());
		        HttpResponse response = null;
		        try {
		            // On a protocol or I/O failure response stays null, and the upload counts as
		            // failed.
		            response = httpclient.execute(httppost);
		        } catch (ClientProtocolException e) {
		            e.printStackTrace();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		        if (response != null) {
		            Log.i("UPLOAD", "response " + response.getStatusLine().toString());
		            // Only status 200 counts as sent; any other code shows the error toast.
		            inviata = response.getStatusLine().getStatusCode() == 200;
		        }
		 
		        try {
		            if (in != null)
		                in.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		 
		        try {
		            if (stream != null)
		                stream.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		 
		        return null;
		    }
			
		    protected void onProgressUpdate(Integer... values) {
		    	progress.setProgress(values[0]);
		    }
		 
		    protected void onPreExecute() {
		    	
		    	progress.setProgress(0);
		        super.onPreExecute();
		    }
		 
		    @Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Runs after every attempt, successful or not, closing the dialog and choosing the
				// toast text from inviata.
				progress.dismiss();
				Toast.makeText(UploadFotoActivity.this, getResources().getString(inviata ? R.string.foto_inviata : R.string.errore_invio),Toast.LENGTH_LONG).show();
			}
		 
		}
}
