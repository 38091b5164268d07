/*
 * Lists the customer's shipments from the local database and opens a shipment's detail screen when
 * a row is tapped. onCreate loads the customer record, whose flags decide which menu services run
 * and whose app title appears in the action bar. Each onResume reopens the database, queries the
 * shipments and binds a fresh CursorAdapter and click listener to the list. A tapped row starts
 * DettaglioActivity for a result, and an OK result makes the adapter redraw its rows.
 */
package it.brinobex.tracking_online;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.brinobex.tracking_online.db.DBManager;
import it.brinobex.tracking_online.model.Cliente;
import it.brinobex.tracking_online.util.CustomTypefaceSpan;
import it.brinobex.tracking_online.util.Global;

public class SpedizioniActivity extends ActionBarActivity {

	private Cursor crs;
	private CursorAdapter cadapter = null;
	private ListView listaS = null;
	private DBManager db = null;
	/**
	 * Replaced in onCreate by the stored customer; its boolean flags gate every menu action below.
	 */
	private Cliente cliente= new Cliente();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spedizioni);

		db =  new DBManager(this);
		cliente=db.getCliente();
		ActionBar mAction = this.getSupportActionBar();

		Typeface font2 = Typeface.createFromAsset( getAssets(), "fonts/nasalization rg.ttf" );
		SpannableStringBuilder SS = new SpannableStringBuilder(cliente.TitoloApp);
		// The span covers the whole title, from 0 to its length, so the asset font applies to
		// every character.
		SS.setSpan (new CustomTypefaceSpan("", font2), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		mAction.setIcon(R.mipmap.ic_launcher);
		mAction.setDisplayShowHomeEnabled(true);
		mAction.setDisplayShowTitleEnabled(true);
		mAction.setDisplayUseLogoEnabled(true);

		mAction.setTitle(SS);
	}


	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_spedizioni, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Each service is run only if it is enabled for the customer.
		int id = item.getItemId();


		Global g= new Global();
		switch(id){
		case R.id.action_carburante:
			if(!cliente.Carburante) 
				Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
			else g.Carburante(this);
			break;
		case R.id.action_sinistro:
			if(!cliente.Sinistro) 
				Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
			else  g.Sinistro(this);
			break;
		case R.id.action_rimorchio:
			if(!cliente.Rimorchio)
				Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
			else g.Rimorchio(this);
			break;

		case R.id.action_notifiche:
			if(!cliente.Notifiche) 
				Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
			else 
				showNotifications();
			break;
		}


		// Handled items still fall through to the superclass, so its return value is what the menu
		// receives.
		return super.onOptionsItemSelected(item);
	}


	private void showNotifications(){
		Intent notifiche = new Intent(this,NotificheActivity.class);
		notifiche.putExtra(NotificheActivity.PARENT_CODE, NotificheActivity.PARENT_SPEDIZIONI_ACTIVITY);
		startActivity(notifiche);
		// Finishing here means leaving the notifications screen does not return to this instance;
		// the extra passes this screen's constant under PARENT_CODE.
		finish();
	}

	public void onResume(){
		super.onResume();

		// The previous cursor is closed before requerying, so each resume holds only one open
		// cursor.
		if (crs != null) crs.close();
		db.close();
		db=new DBManager(this);
		listaS=(ListView) this.findViewById(R.id.listSpedizioni);

		crs=db.getSpedizioni();
		// Flags 0 turn off automatic requery; the list changes only when onResume builds a new
		// cursor.
		cadapter=new CursorAdapter(this, crs, 0) {

			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return getLayoutInflater().inflate(R.layout.list_spedizioni, null);
			}

			public void bindView(View view, Context context, Cursor cursor) {
				String letto = cursor.getString(cursor.getColumnIndex("Letto"));
				String titolo = cursor.getString(cursor.getColumnIndex("Progressivo"));
				String rifMittente = cursor.getString(cursor.getColumnIndex("RiferimentoMittente"));
				// The title starts as progressive number plus recipient, e.g. "123 Rossi".
				titolo += " "+cursor.getString(cursor.getColumnIndex("Destinatario"));

				String dettaglio = cursor.getString(cursor.getColumnIndex("IndirizzoDestinatario"))+" "+cursor.getString(cursor.getColumnIndex("LocalitaDestinatario"));
				String strColli = getResources().getString(R.string.colli_lista);
				String strPeso = getResources().getString(R.string.peso_lista);
				String valColli = cursor.getString(cursor.getColumnIndex("Colli"));
				String valPeso = cursor.getString(cursor.getColumnIndex("Peso"));

				// Adds a second line with labelled parcel count and weight, e.g. "Via Roma 1
				// Milano" then "<colli label>: 2 <peso label>: 10.5".
				dettaglio += String.format("\n%s: %s %s: %s", strColli,valColli,strPeso,valPeso);

				TextView txtTitolo = (TextView) view.findViewById(R.id.txt_titolo);
				TextView txtDettaglio = (TextView) view.findViewById(R.id.txt_dettaglio);

				String csegno = cursor.getString(cursor.getColumnIndex("ImportoContrassegno"));
				// The column is FLOAT, so an empty amount reads back as "0.0": the amount is
				// compared as a number. A non-zero amount adds the amount line and the second
				// background.
				if(cursor.getDouble(cursor.getColumnIndex("ImportoContrassegno")) != 0)
				{
					String strCSegno = getResources().getString(R.string.contrassegno);
					// The amount is appended as the column's text, e.g. "<label>: € 25.0".
					titolo += String.format("\n%s: \u20ac %s",strCSegno,csegno);
					view.setBackgroundResource(R.drawable.sfondo2_list);
				}else{
					view.setBackgroundResource(R.drawable.sfondo1_list);
				}
				ImageView img=(ImageView)view.findViewById(R.id.starImage);

				// The star marks shipments not read yet
				if(letto.compareTo("N") == 0){
					img.setVisibility(View.VISIBLE);
				}
				else 
				{
					img.setVisibility(View.INVISIBLE);
				}
				try{
					// The sender reference line is added only when the reference is non-empty.
					if(rifMittente.length()>0) titolo += "\n"+ getResources().getText(R.string.riferimento_mittente)+" "+rifMittente;
					txtTitolo.setText(titolo);
					txtDettaglio.setText(dettaglio);
				}catch(Exception e){}

			}
		};

		listaS.setAdapter(cadapter);
		listaS.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

				int listposition = listaS.getPositionForView(view);
				// CursorAdapter returns the row's "_id" column as the item id, so the detail
				// screen receives the database key.
				long idsped = cadapter.getItemId(listposition);
				Bundle b= new Bundle();
				b.putLong("id", idsped);
				b.putString("Multi", "N");
				Intent in = new Intent(SpedizioniActivity.this, DettaglioActivity.class);
				in.putExtras(b);
				// Request code 1; the result comes back in onActivityResult.
				startActivityForResult(in,1);
			}
		});
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		if(resultCode == RESULT_OK){
			// Only RESULT_OK redraws the list; any other result leaves it as it was.
			cadapter.notifyDataSetChanged();
		}
	}

	public void onBackPressed() {
		// Back always goes to MainActivity and closes this screen instead of popping the back
		// stack.
		Intent mainIntent = new Intent(SpedizioniActivity.this,MainActivity.class);
		startActivity(mainIntent);
		finish();
	}
}
