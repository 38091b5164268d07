/*
 * Creates and upgrades the local SQLite database "TrackingDB" at schema version 14. The database
 * holds licence, shipment, reason, client settings, distributor, outcome, notification and login
 * data. Each table is defined by a CREATE TABLE IF NOT EXISTS string, so running a definition
 * against a database that already has that table changes nothing. onCreate runs all eight
 * definitions on a fresh database. onUpgrade rebuilds only the shipment and client tables from
 * scratch.
 */
package it.brinobex.tracking_online.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Licence credentials for the device; UploadFotoActivity sends key, targa, codiceAutista and
	 * idDispositivo with every photo.
	 */
	private final String TABLE_LICENZA =	"CREATE TABLE IF NOT EXISTS licenza (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
																		"key TEXT," +
																		"targa TEXT," +
																		"codiceAutista TEXT, " +
																		"idDispositivo TEXT)";
	/**
	 * Recorded delivery outcomes with position, date, recipient name and signature, all kept as
	 * text except the shipment id.
	 */
	private final String TABLE_ESITI 			=	"CREATE TABLE IF NOT EXISTS esiti (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
																		"key TEXT, " +
																		"idDispositivo TEXT, " +
																		"latitudine TEXT, " +
																		"longitudine TEXT, " +
																		"idSpedizione INTEGER, " +
																		"esito TEXT, " +
																		"progressivo TEXT, " +
																		"motivazione TEXT, " +
																		"data TEXT, " +
																		"nominativo TEXT, " +
																		"firma TEXT)";
	private final String TABLE_LOGIN 			=	"CREATE TABLE IF NOT EXISTS login(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
																		"Username TEXT, " +
																		"Password TEXT, " +
																		"lastLogin TEXT, " +
																		"idAutista INTEGER, " +
																		"Codice TEXT, " +
																		"Targa TEXT, " +
																		"Nominativo TEXT, " +
																		"TempoGPS INTEGER, " +
																		"Ricorda INTEGER)";
	/**
	 * Local copy of shipments; _id is the local key looked up by row id, while idSpedizione and
	 * Progressivo are the values sent to the server.
	 */
	private final String TABLE_SPEDIZIONI = "CREATE TABLE IF NOT EXISTS spedizioni (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
																		"idSpedizione INTEGER," +
																		"DataConsegna INTEGER," +
																		"Riferimento TEXT, " +
																		"Peso TEXT, " +
																		"Colli TEXT, " +
																		"Destinatario TEXT, " +
																		"IndirizzoDestinatario TEXT, " +
																		"LocalitaDestinatario TEXT, " +
																		"CapDestinatario TEXT, " +
																		"ProvinciaDestinatario TEXT, " +
																		"Mittente TEXT, " +
																		"Progressivo TEXT, " +
																		"Anno INTEGER, " +
																		"TipoViaggio TEXT, " +
																		"Note TEXT, " +
																		"CapMittente TEXT, " +
																		"CodiceCliente TEXT, " +
																		"CodiceDestinatario TEXT, " +
																		"CodiceMittente TEXT, " +
																		"Corriere TEXT, " +
																		"DataAppuntamento INTEGER, " +
																		"DataBordero INTEGER, " +
																		"DataTassativa INTEGER, " +
																		"Filiale TEXT, " +
																		"ImportoContrassegno FLOAT, " +
																		"IndirizzoMittente TEXT, " +
																		"LocalitaMittente TEXT, " +
																		"MetriCubi TEXT, " +
																		"MetriLineari TEXT, " +
																		"NominativoRiferimento TEXT, " +
																		"NumeroBordero TEXT, " +
																		"NumeroDDT TEXT, " +
																		"NumeroRimorchio TEXT, " +
																		"Palette TEXT, " +
																		"ProvinciaMittente TEXT, " +
																		"Reparto TEXT, " +
																		"RiferimentoCorrispondente TEXT, " +
																		"RiferimentoMittente TEXT, " +
																		"RiferimentoTerminalArrivo TEXT, " +
																		"SegnacolliAl INTEGER, " +
																		"SegnacolliDal INTEGER, " +
																		"TargaRimorchio TEXT, " +
																		"TelefonoRiferimento TEXT, " +
																		"DescrizioneMerce TEXT, " +
																		"TipoSpedizione TEXT, " +
																		"RifOrdine TEXT, " +
																		"Latitudine TEXT, " +
																		"Longitudine TEXT, " +
																		"Aggiornato TEXT, " +
																		"Letto TEXT, " +
																		"Selezionato TEXT, " +
																		"QrCode TEXT)";
	private final String TABLE_CAUSALI =  "CREATE TABLE IF NOT EXISTS causali (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
																		"Testo TEXT," +
																		"Causale TEXT, " +
																		"Checked INTEGER, " +
																		"Definitivo INTEGER)";
	/**
	 * Per-client flags stored as INTEGER columns, one per feature, plus the app title.
	 */
	private final String TABLE_CLIENTE = "CREATE TABLE IF NOT EXISTS cliente (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
																		"idCliente INTEGER, " +
																		"Firma INTEGER, " +
																		"Carburante INTEGER, " +
																		"Sinistro INTEGER, " +
																		"Sosta INTEGER, " +
																		"Ribalta INTEGER, " +
																		"Mappa INTEGER, " +
																		"Rimorchio INTEGER, " +
																		"QrCode INTEGER, " +
																		"Navigatore INTEGER, " +
																		"FotoBolla INTEGER, " +
																		"Notifiche INTEGER, " +
																		"TitoloApp TEXT, " +
																		"EsitazioneMultipla INTEGER)";
	private final String	TABLE_DISTRIBUTORI =	"CREATE TABLE IF NOT EXISTS distributori (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
																					"distributore TEXT)";
	private final String TABLE_NOTIFICHE = "CREATE TABLE IF NOT EXISTS notifiche (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
																			"titolo TEXT, " +
																			"testo TEXT, " +
																			"data TEXT, " +
																			"letto INTEGER)";
	
	public DBHelper(Context context) {
		// Raising this version number makes SQLiteOpenHelper call onUpgrade on devices that
		// already have an older database.
		super(context, "TrackingDB", null, 14);
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// A failing statement is logged and swallowed, which skips every statement after it; since
		// onCreate still returns normally, the database is recorded as created at version 14.
		try {
			Log.i("Database", TABLE_CAUSALI);
			db.execSQL(TABLE_LICENZA);
			db.execSQL(TABLE_SPEDIZIONI);
			db.execSQL(TABLE_CAUSALI);
			db.execSQL(TABLE_CLIENTE);
			db.execSQL(TABLE_DISTRIBUTORI);
			db.execSQL(TABLE_ESITI);
			db.execSQL(TABLE_NOTIFICHE);
			db.execSQL(TABLE_LOGIN);
		} catch (SQLiteException se) {
			Log.d("Database", se.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping deletes all stored shipments and client settings, so these two tables are
		// rebuilt with their current columns.
		db.execSQL("DROP TABLE IF EXISTS spedizioni");
		db.execSQL("DROP TABLE IF EXISTS cliente");
		// Tables that already exist keep their rows and their old column set, because IF NOT
		// EXISTS skips them; columns added to these definitions reach only fresh installs.
		db.execSQL(TABLE_CAUSALI);
		db.execSQL(TABLE_CLIENTE);
		db.execSQL(TABLE_DISTRIBUTORI);
		db.execSQL(TABLE_SPEDIZIONI);
		db.execSQL(TABLE_ESITI);
		db.execSQL(TABLE_NOTIFICHE);
		db.execSQL(TABLE_LOGIN);
	}

}
