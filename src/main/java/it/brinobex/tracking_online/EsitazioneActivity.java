/*
 * Lets the driver tick several open shipments in a list and send them together to the detail
 * screen for one shared outcome. The tick of each row is kept in the database column Selezionato,
 * not in the views: a row tap flips it and reloads the cursor, onResume clears every tick and
 * rebuilds the adapter, and the confirm button reads the ticked rows back from the database. The
 * options menu opens side services only when the client record enables them.
 */
package it.brinobex.tracking_online;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.brinobex.tracking_online.db.DBManager;
import it.brinobex.tracking_online.model.Cliente;
import it.brinobex.tracking_online.util.CustomTypefaceSpan;
import it.brinobex.tracking_online.util.Global;

/**
 * Esitazione multipla: l'autista spunta piu' spedizioni aperte e le esita insieme dal dettaglio
 * in modalita' "Multi" = "S".
 */
public class EsitazioneActivity extends AppCompatActivity {

	private CursorAdapter cadapter = null;
	private ListView listaS = null;
	private DBManager db = null;
	private Cliente cliente = new Cliente();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_esitazione);

		db = new DBManager(this);
		// The client record is read once here and kept for both the title and the service checks
		// in onOptionsItemSelected.
		cliente = db.getCliente();

		Typeface font2 = Typeface.createFromAsset(getAssets(), "fonts/nasalization rg.ttf");
		SpannableStringBuilder SS = new SpannableStringBuilder(cliente.TitoloApp);
		// The span runs from 0 to the title's length, so every character of the title is drawn
		// with the asset font.
		SS.setSpan(new CustomTypefaceSpan("", font2), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		ActionBar mAction = getSupportActionBar();
		mAction.setIcon(R.mipmap.ic_launcher);
		mAction.setDisplayShowHomeEnabled(true);
		mAction.setDisplayShowTitleEnabled(true);
		mAction.setDisplayUseLogoEnabled(true);
		mAction.setTitle(SS);

		listaS = (ListView) findViewById(R.id.listEsitazione);
		listaS.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// la spunta e' salvata nel DB (Selezionato) e la lista riletta
				CheckBox ck = (CheckBox) view.findViewById(R.id.ckSpedizione);
				// The checkbox still shows the old state when the tap arrives, so a ticked row is
				// stored as "N" and an unticked one as "S".
				db.setSpedizioneSelezione(id, ck.isChecked() ? "N" : "S");
				// changeCursor swaps in a fresh query so the checkbox redraws from the stored
				// value; the adapter closes the old cursor.
				cadapter.changeCursor(db.getSpedizioni());
			}
		});

		Button conferma = (Button) findViewById(R.id.btnConfermaEsitazione);
		conferma.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Counting in the database rather than in the views means ticks on rows scrolled
				// out of sight still count.
				if (db.getNumSpedizioniSelezionate() == 0) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.nessuna_selezione), Toast.LENGTH_LONG).show();
					return;
				}
				Cursor crs = db.getSpedizioniSelezionate();
				crs.moveToFirst();
				Bundle b = new Bundle();
				// Only the first selected row's _id travels in the extras; the full set of
				// selected rows stays in the Selezionato column for the next screens to read.
				b.putLong("id", crs.getLong(crs.getColumnIndex("_id")));
				b.putString("Multi", "S");
				crs.close();
				Intent in = new Intent(EsitazioneActivity.this, DettaglioActivity.class);
				in.putExtras(b);
				startActivityForResult(in, 1);
			}
		});
	}

	/**
	 * Ogni volta la selezione riparte vuota e la lista mostra solo le spedizioni ancora aperte.
	 */
	@Override
	public void onResume() {
		super.onResume();
		db = new DBManager(this);
		// Clearing the selection before the query means the list always opens with no row ticked,
		// also on return from the detail screen.
		db.resetSelezione();
		// CursorAdapter needs an _id column in the cursor; with flag 0 there is no automatic
		// requery, so the list changes only through changeCursor in the tap handler or through a
		// new adapter built here.
		cadapter = new CursorAdapter(this, db.getSpedizioni(), 0) {
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return getLayoutInflater().inflate(R.layout.list_esitazione, null);
			}

			public void bindView(View view, Context context, Cursor cursor) {
				// Each row shows two lines: progressive number and recipient, then address and
				// locality.
				String titolo = cursor.getString(cursor.getColumnIndex("Progressivo")) + " " + cursor.getString(cursor.getColumnIndex("Destinatario"))
						+ "\n" + cursor.getString(cursor.getColumnIndex("IndirizzoDestinatario")) + " " + cursor.getString(cursor.getColumnIndex("LocalitaDestinatario"));
				((TextView) view.findViewById(R.id.txt_titolo)).setText(titolo);
				((CheckBox) view.findViewById(R.id.ckSpedizione)).setChecked("S".equals(cursor.getString(cursor.getColumnIndex("Selezionato"))));
			}
		};
		listaS.setAdapter(cadapter);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_spedizioni, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Global g = new Global();
		// Each of the four items is allowed only when the matching flag of the client record is
		// true; otherwise a toast says the service is not enabled.
		switch (item.getItemId()) {
			case R.id.action_carburante:
				if (!cliente.Carburante)
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
				else g.Carburante(this);
				break;
			case R.id.action_sinistro:
				if (!cliente.Sinistro)
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
				else g.Sinistro(this);
				break;
			case R.id.action_rimorchio:
				if (!cliente.Rimorchio)
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
				else g.Rimorchio(this);
				break;
			case R.id.action_notifiche:
				if (!cliente.Notifiche)
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
				else {
					Intent notifiche = new Intent(this, NotificheActivity.class);
					notifiche.putExtra(NotificheActivity.PARENT_CODE, NotificheActivity.PARENT_ESITAZIONE_ACTIVITY);
					startActivity(notifiche);
					// This screen closes after opening the notifications, and the parent code
					// tells NotificheActivity which screen it came from.
					finish();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
