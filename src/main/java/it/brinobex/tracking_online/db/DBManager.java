/*
 * Wraps the app's local SQLite database, reached through a DBHelper, and copies rows of its tables
 * (cliente, licenza, login, spedizioni, esiti, causali, distributori, notifiche) to and from model
 * objects by column name. Each method gets a readable or writable database from the helper, runs
 * one query or write, and maps the columns, so the names used here must match the schema DBHelper
 * creates. Shipment rows carry text flags Aggiornato, Letto and Selezionato ('S' or 'N') and an
 * integer DataConsegna where 0 means still open, and most shipment reads filter on them. Methods
 * that return a Cursor leave it open for the caller to close.
 */
package it.brinobex.tracking_online.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import it.brinobex.tracking_online.model.Autista;
import it.brinobex.tracking_online.model.Causale;
import it.brinobex.tracking_online.model.Cliente;
import it.brinobex.tracking_online.model.Esito;
import it.brinobex.tracking_online.model.Licenza;
import it.brinobex.tracking_online.model.Login;
import it.brinobex.tracking_online.model.Notifica;
import it.brinobex.tracking_online.model.Spedizione;
import it.brinobex.tracking_online.util.SpedizioneCheck;

import java.util.ArrayList;

public class DBManager {

	/**
	 * The one helper built in the constructor; every method gets its database from it instead of
	 * keeping a database field.
	 */
	private DBHelper dbHelper;


	public DBManager(Context ctx) {
		dbHelper = new DBHelper(ctx);
	}
		
	/**
	 * Reads only the row with the highest _id, so after repeated setCliente inserts the newest
	 * settings win. Flag columns are stored as integers and turned into booleans by testing > 0,
	 * so any nonzero value counts as true. With an empty table the Cliente is returned as freshly
	 * constructed, with its default field values.
	 */
	public Cliente getCliente() {
	        SQLiteDatabase db = dbHelper.getReadableDatabase();

	        // seleziono tutte le righe e col campo _id
	        String sql = "SELECT * FROM cliente order by _id desc";
	        Cursor c = db.rawQuery(sql, null);
	        Cliente cl = new Cliente();

	        // se ho almeno una riga
	        if(c.getCount() > 0) {

	            // posizione sul primo
	            c.moveToFirst();
	            cl.Carburante=c.getInt(c.getColumnIndex("Carburante")) > 0;
				cl.Firma=c.getInt(c.getColumnIndex("Firma")) > 0;
				cl.idCliente=c.getInt(c.getColumnIndex("idCliente"));
				cl.Mappa=c.getInt(c.getColumnIndex("Mappa")) > 0;
				cl.Ribalta=c.getInt(c.getColumnIndex("Ribalta")) > 0;
				cl.Rimorchio=c.getInt(c.getColumnIndex("Rimorchio")) > 0;
				cl.Sinistro=c.getInt(c.getColumnIndex("Sinistro")) > 0;
				cl.Sosta=c.getInt(c.getColumnIndex("Sosta")) > 0;
				cl.FotoBolla=c.getInt(c.getColumnIndex("FotoBolla")) > 0;
				cl.Navigatore=c.getInt(c.getColumnIndex("Navigatore")) > 0;
				cl.Notifiche=c.getInt(c.getColumnIndex("Notifiche")) > 0;
				cl.TitoloApp=c.getString(c.getColumnIndex("TitoloApp"));
				cl.EsitazioneMultipla=c.getInt(c.getColumnIndex("EsitazioneMultipla")) > 0;
	        }
	 
	        // tutto fatto chiudo il cursore
	        c.close();
	 
	        return cl;
	    }


	/**
	 * True only when a row with this idSpedizione still has DataConsegna = 0. If the only matching
	 * row is already delivered, it returns false, which makes AddSpedizione insert a new row
	 * instead of updating.
	 */
	public boolean EsisteSpedizione(long idSpedizione)
	{
	    boolean esiste = false;
	    SQLiteDatabase db = dbHelper.getReadableDatabase();

	    String sql = "SELECT * FROM spedizioni where idSpedizione = " + idSpedizione + " and DataConsegna = 0";
	    Cursor c = db.rawQuery(sql, null);

	    // se ho almeno una riga
	    if(c.getCount() > 0)
	    {
	    	esiste=true;
	    }

	    // tutto fatto chiudo il cursore
	    c.close();

	    return esiste;
	}

	/**
	 * Always inserts and never updates. getCliente reads the highest _id, so older rows stay but
	 * are ignored until delCliente empties the table. ContentValues stores the Boolean fields as 1
	 * or 0, which matches the > 0 test in getCliente.
	 */
	public void setCliente(Cliente cl) {
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	 
	        ContentValues cv = new ContentValues();
	        cv.put("idCliente", cl.idCliente);
	        cv.put("Carburante", cl.Carburante);
	        cv.put("Sinistro", cl.Sinistro);
	        cv.put("Sosta", cl.Sosta);
	        cv.put("Mappa", cl.Mappa);
	        cv.put("Firma", cl.Firma);
	        cv.put("Rimorchio", cl.Rimorchio);
	        cv.put("Ribalta", cl.Ribalta);
	        cv.put("FotoBolla", cl.FotoBolla);
	        cv.put("Navigatore", cl.Navigatore);
	        cv.put("Notifiche", cl.Notifiche);
	        cv.put("TitoloApp", cl.TitoloApp);
	        cv.put("EsitazioneMultipla", cl.EsitazioneMultipla);
	        
	        db.insert("cliente", null, cv);
	 
	        db.close();
	}

	/**
	 * Appends one outcome row to esiti, with the Esito field codice written to the column esito.
	 * The generated _id is not returned, so the row is reached later through getEsito.
	 */
	public void setEsito(Esito esito) {
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	 
	        ContentValues cv = new ContentValues();
	        cv.put("esito", esito.codice);
	        cv.put("data", esito.data);
	        cv.put("idDispositivo", esito.idDispositivo);
	        cv.put("idSpedizione", esito.idSpedizione);
	        cv.put("key", esito.key);
	        cv.put("latitudine", esito.latitudine);
	        cv.put("longitudine", esito.longitudine);
	        cv.put("motivazione", esito.motivazione);
	        cv.put("progressivo", esito.progressivo);
	        cv.put("data", esito.data);
	        cv.put("nominativo", esito.nominativo);
	        cv.put("firma", esito.firma);
	         
	        db.insert("esiti", null, cv);
	 
	        db.close();
	}

	/**
	 * Returns the first row the unordered SELECT yields and copies its _id into esito.id, which is
	 * the key delEsito expects. On an empty table the Esito comes back with its default fields, id
	 * included, since none are set here.
	 */
	public Esito getEsito() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // seleziono tutte le righe e col campo _id
        String sql = "SELECT * FROM esiti";
        Cursor c = db.rawQuery(sql, null);
        Esito esito = new Esito();

        // se ho almeno una riga
        if(c.getCount() > 0) {

            // posizione sul primo
            c.moveToFirst();
            esito.codice = c.getString(c.getColumnIndex("esito"));
            esito.data = c.getString(c.getColumnIndex("data"));
            esito.id = c.getLong(c.getColumnIndex("_id"));
            esito.idDispositivo = c.getString(c.getColumnIndex("idDispositivo"));
            esito.idSpedizione = c.getInt(c.getColumnIndex("idSpedizione"));
            esito.key = c.getString(c.getColumnIndex("key"));
            esito.latitudine = c.getString(c.getColumnIndex("latitudine"));
            esito.longitudine = c.getString(c.getColumnIndex("longitudine"));
            esito.motivazione = c.getString(c.getColumnIndex("motivazione"));
            esito.progressivo = c.getString(c.getColumnIndex("progressivo"));
            esito.nominativo = c.getString(c.getColumnIndex("nominativo"));
            esito.firma = c.getString(c.getColumnIndex("firma"));
        }
 
        // tutto fatto chiudo il cursore
        c.close();
 
        return esito;
    }
    
    /**
     * Returns true only if a row with that _id was removed. A missing id gives false because
     * delete reports zero rows, and an SQLiteException also gives false.
     */
    public boolean delEsito(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean deleted = true;
 
        try {
            if (db.delete("esiti", "_id=?", new String[]{Long.toString(id)}) > 0)
                deleted = true;
            else deleted = false;
        }
        catch (SQLiteException ex) {
            deleted = false;
        }
	 
	        return deleted;
	}

	/**
	 * Removes every cliente row. Returns false both on SQLiteException and when the table was
	 * already empty, since delete reports zero rows then.
	 */
	public boolean delCliente() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean deleted = true;
 
        try {
            if (db.delete("cliente", null, null) > 0)
                deleted = true;
            else deleted = false;
        }
        catch (SQLiteException ex) {
            deleted = false;
        }
	 
        return deleted;
	}

	/**
	 * Empties distributori, with the same return rule as delCliente: false when nothing was
	 * deleted or the delete failed.
	 */
	public boolean delDistributori() {
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        boolean deleted = true;
	 
	        try {
	            if (db.delete("distributori", null, null) > 0)
	                deleted = true;
	            else deleted = false;
	        }
	        catch (SQLiteException ex) {
	            deleted = false;
	        }
		 
	        return deleted;
		}

	/**
	 * Copies the newest licenza row into Licenza's static fields, which every Licenza object
	 * shares, so the returned instance holds nothing of its own from the row. With an empty table
	 * the static fields keep whatever values they already had.
	 */
	public Licenza getLicenza() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // seleziono tutte le righe e col campo _id
        String selectQuery = "SELECT * FROM licenza order by _id desc";
        Cursor c = db.rawQuery(selectQuery, null);
        Licenza lc = new Licenza();

        // se ho almeno una riga
        if(c.getCount() > 0) {

            // posizione sul primo
            c.moveToFirst();
            Licenza.key=c.getString(c.getColumnIndex("key"));
            Licenza.targa=c.getString(c.getColumnIndex("targa"));
            Licenza.codiceAutista=c.getString(c.getColumnIndex("codiceAutista"));
            Licenza.idDispositivo=c.getString(c.getColumnIndex("idDispositivo"));
        }
 
        // tutto fatto chiudo il cursore
        c.close();
 
        return lc;
    }

	/**
	 * Looks up by the causali _id, which is concatenated into the SQL text, and logs the query at
	 * error level. The column Causale fills the field Codice. If no row matches, a default Causale
	 * is returned.
	 */
	public Causale getCausale(long id) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String selectQuery = "SELECT * FROM causali where _id = " + id;
            Log.e("LOGDB",selectQuery);
            Cursor c = db.rawQuery(selectQuery, null);
            Causale causale = new Causale();

            // se ho almeno una riga
            if(c.getCount() > 0) {

                // posizione sul primo
                c.moveToFirst();
                causale.Codice = c.getString(c.getColumnIndex("Causale"));
                causale.Testo = c.getString(c.getColumnIndex("Testo"));
                causale.Definitivo = c.getInt(c.getColumnIndex("Definitivo"));

            }

            // tutto fatto chiudo il cursore
            c.close();
            db.close();

            return causale;
    }

	/**
	 * Looks up by the row key _id and sets sp.id from the argument, not from the column. Java
	 * overload resolution picks this version only for a long argument. An int argument goes to the
	 * overload below, which searches idSpedizione, so getSpedizione(5) matches idSpedizione 5,
	 * while getSpedizione(5L) matches _id 5.
	 */
	public Spedizione getSpedizione(long id) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String selectQuery = "SELECT * FROM spedizioni where _id = " + id;
            Log.e("LOGDB",selectQuery);
            Cursor c = db.rawQuery(selectQuery, null);
            Spedizione sp = new Spedizione();

            // se ho almeno una riga
            if(c.getCount() > 0) {

                // posizione sul primo
                c.moveToFirst();
                sp.id = id;
                sp.Anno = c.getInt(c.getColumnIndex("Anno"));
                sp.CapDestinatario = c.getString(c.getColumnIndex("CapDestinatario"));
                sp.CapMittente = c.getString(c.getColumnIndex("CapMittente"));
                sp.CodiceCliente = c.getString(c.getColumnIndex("CodiceCliente"));
                sp.CodiceDestinatario = c.getString(c.getColumnIndex("CodiceDestinatario"));
                sp.CodiceMittente = c.getString(c.getColumnIndex("CodiceMittente"));
                sp.Colli = c.getString(c.getColumnIndex("Colli"));
                sp.Corriere = c.getString(c.getColumnIndex("Corriere"));
                sp.DataAppuntamento = c.getInt(c.getColumnIndex("DataAppuntamento"));
                sp.DataBordero = c.getInt(c.getColumnIndex("DataBordero"));
                sp.DataConsegna = c.getInt(c.getColumnIndex("DataConsegna"));
                sp.DataTassativa = c.getInt(c.getColumnIndex("DataTassativa"));
                sp.DescrizioneMerce = c.getString(c.getColumnIndex("DescrizioneMerce"));
                sp.Destinatario = c.getString(c.getColumnIndex("Destinatario"));
                sp.Filiale = c.getString(c.getColumnIndex("Filiale"));
                sp.idSpedizione = c.getInt(c.getColumnIndex("idSpedizione"));
                sp.ImportoContrassegno = c.getDouble(c.getColumnIndex("ImportoContrassegno"));
                sp.IndirizzoDestinatario = c.getString(c.getColumnIndex("IndirizzoDestinatario"));
                sp.IndirizzoMittente = c.getString(c.getColumnIndex("IndirizzoMittente"));
                sp.Latitudine = c.getString(c.getColumnIndex("Latitudine"));
                sp.Longitudine = c.getString(c.getColumnIndex("Longitudine"));
                sp.LocalitaDestinatario = c.getString(c.getColumnIndex("LocalitaDestinatario"));
                sp.LocalitaMittente = c.getString(c.getColumnIndex("LocalitaMittente"));
                sp.MetriCubi = c.getString(c.getColumnIndex("MetriCubi"));
                sp.MetriLineari = c.getString(c.getColumnIndex("MetriLineari"));
                sp.Mittente = c.getString(c.getColumnIndex("Mittente"));
                sp.NominativoRiferimento = c.getString(c.getColumnIndex("NominativoRiferimento"));
                sp.Note = c.getString(c.getColumnIndex("Note"));
                sp.NumeroBordero = c.getString(c.getColumnIndex("NumeroBordero"));
                sp.NumeroDDT = c.getString(c.getColumnIndex("NumeroDDT"));
                sp.NumeroRimorchio = c.getString(c.getColumnIndex("NumeroRimorchio"));
                sp.Palette = c.getString(c.getColumnIndex("Palette"));
                sp.Peso = c.getString(c.getColumnIndex("Peso"));
                sp.Progressivo = c.getString(c.getColumnIndex("Progressivo"));
                sp.ProvinciaDestinatario = c.getString(c.getColumnIndex("ProvinciaDestinatario"));
                sp.ProvinciaMittente = c.getString(c.getColumnIndex("ProvinciaMittente"));
                sp.Reparto = c.getString(c.getColumnIndex("Reparto"));
                sp.Riferimento = c.getString(c.getColumnIndex("Riferimento"));
                sp.RiferimentoCorrispondente = c.getString(c.getColumnIndex("RiferimentoCorrispondente"));
                sp.RiferimentoMittente = c.getString(c.getColumnIndex("RiferimentoMittente"));
                sp.RiferimentoTerminalArrivo = c.getString(c.getColumnIndex("RiferimentoTerminalArrivo"));
                sp.RifOrdine = c.getString(c.getColumnIndex("RifOrdine"));
                sp.SegnacolliAl = c.getInt(c.getColumnIndex("SegnacolliAl"));
                sp.SegnacolliDal = c.getInt(c.getColumnIndex("SegnacolliDal"));
                sp.TargaRimorchio = c.getString(c.getColumnIndex("TargaRimorchio"));
                sp.TelefonoRiferimento = c.getString(c.getColumnIndex("TelefonoRiferimento"));
                sp.TipoSpedizione = c.getString(c.getColumnIndex("TipoSpedizione"));
                sp.TipoViaggio = c.getString(c.getColumnIndex("TipoViaggio"));
            }

            // tutto fatto chiudo il cursore
            c.close();
            db.close();

            return sp;
    }
    
    /**
     * Searches by idSpedizione without checking DataConsegna, so a delivered row can be returned.
     * Only the first row from the query is read. As in the other shipment loaders, QrCode,
     * Aggiornato, Letto and Selezionato are not copied into the result.
     */
    public Spedizione getSpedizione(int id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String selectQuery = "SELECT * FROM spedizioni where idSpedizione = " + id;
        Log.e("LOGDB",selectQuery);
        Cursor c = db.rawQuery(selectQuery, null);
        Spedizione sp = new Spedizione();

        // se ho almeno una riga
        if(c.getCount() > 0) {

            // posizione sul primo
            c.moveToFirst();
            sp.id = c.getLong(c.getColumnIndex("_id"));
            sp.Anno = c.getInt(c.getColumnIndex("Anno"));
            sp.CapDestinatario = c.getString(c.getColumnIndex("CapDestinatario"));
            sp.CapMittente = c.getString(c.getColumnIndex("CapMittente"));
            sp.CodiceCliente = c.getString(c.getColumnIndex("CodiceCliente"));
            sp.CodiceDestinatario = c.getString(c.getColumnIndex("CodiceDestinatario"));
            sp.CodiceMittente = c.getString(c.getColumnIndex("CodiceMittente"));
            sp.Colli = c.getString(c.getColumnIndex("Colli"));
            sp.Corriere = c.getString(c.getColumnIndex("Corriere"));
            sp.DataAppuntamento = c.getInt(c.getColumnIndex("DataAppuntamento"));
            sp.DataBordero = c.getInt(c.getColumnIndex("DataBordero"));
            sp.DataConsegna = c.getInt(c.getColumnIndex("DataConsegna"));
            sp.DataTassativa = c.getInt(c.getColumnIndex("DataTassativa"));
            sp.DescrizioneMerce = c.getString(c.getColumnIndex("DescrizioneMerce"));
            sp.Destinatario = c.getString(c.getColumnIndex("Destinatario"));
            sp.Filiale = c.getString(c.getColumnIndex("Filiale"));
            sp.idSpedizione = c.getInt(c.getColumnIndex("idSpedizione"));
            sp.ImportoContrassegno = c.getDouble(c.getColumnIndex("ImportoContrassegno"));
            sp.IndirizzoDestinatario = c.getString(c.getColumnIndex("IndirizzoDestinatario"));
            sp.IndirizzoMittente = c.getString(c.getColumnIndex("IndirizzoMittente"));
            sp.Latitudine = c.getString(c.getColumnIndex("Latitudine"));
            sp.Longitudine = c.getString(c.getColumnIndex("Longitudine"));
            sp.LocalitaDestinatario = c.getString(c.getColumnIndex("LocalitaDestinatario"));
            sp.LocalitaMittente = c.getString(c.getColumnIndex("LocalitaMittente"));
            sp.MetriCubi = c.getString(c.getColumnIndex("MetriCubi"));
            sp.MetriLineari = c.getString(c.getColumnIndex("MetriLineari"));
            sp.Mittente = c.getString(c.getColumnIndex("Mittente"));
            sp.NominativoRiferimento = c.getString(c.getColumnIndex("NominativoRiferimento"));
            sp.Note = c.getString(c.getColumnIndex("Note"));
            sp.NumeroBordero = c.getString(c.getColumnIndex("NumeroBordero"));
            sp.NumeroDDT = c.getString(c.getColumnIndex("NumeroDDT"));
            sp.NumeroRimorchio = c.getString(c.getColumnIndex("NumeroRimorchio"));
            sp.Palette = c.getString(c.getColumnIndex("Palette"));
            sp.Peso = c.getString(c.getColumnIndex("Peso"));
            sp.Progressivo = c.getString(c.getColumnIndex("Progressivo"));
            sp.ProvinciaDestinatario = c.getString(c.getColumnIndex("ProvinciaDestinatario"));
            sp.ProvinciaMittente = c.getString(c.getColumnIndex("ProvinciaMittente"));
            sp.Reparto = c.getString(c.getColumnIndex("Reparto"));
            sp.Riferimento = c.getString(c.getColumnIndex("Riferimento"));
            sp.RiferimentoCorrispondente = c.getString(c.getColumnIndex("RiferimentoCorrispondente"));
            sp.RiferimentoMittente = c.getString(c.getColumnIndex("RiferimentoMittente"));
            sp.RiferimentoTerminalArrivo = c.getString(c.getColumnIndex("RiferimentoTerminalArrivo"));
            sp.RifOrdine = c.getString(c.getColumnIndex("RifOrdine"));
            sp.SegnacolliAl = c.getInt(c.getColumnIndex("SegnacolliAl"));
            sp.SegnacolliDal = c.getInt(c.getColumnIndex("SegnacolliDal"));
            sp.TargaRimorchio = c.getString(c.getColumnIndex("TargaRimorchio"));
            sp.TelefonoRiferimento = c.getString(c.getColumnIndex("TelefonoRiferimento"));
            sp.TipoSpedizione = c.getString(c.getColumnIndex("TipoSpedizione"));
            sp.TipoViaggio = c.getString(c.getColumnIndex("TipoViaggio"));
        }

        // tutto fatto chiudo il cursore
        c.close();
        db.close();

        return sp;
    }

	/**
	 * Returns the _id of the first shipment that matches, or 0 if none does. A row matches when
	 * its trimmed Progressivo or QrCode equals the trimmed barcode, or when its trimmed QrCode
	 * equals the barcode minus its last four characters. Example: ' AB12345678 ' trims to
	 * 'AB12345678' (10 characters), and the variant is 'AB1234'. A code of exactly four characters
	 * leaves an empty variant, and a shorter code keeps the full text as its variant. Delivered
	 * rows are not filtered out.
	 */
	public long findSpedizioneBarcode(String barcode) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        long id = 0;

        // variante del codice senza gli ultimi 4 caratteri
        String codiceTroncatoDHL = barcode.trim();
        if (codiceTroncatoDHL.length() >= 4)
            codiceTroncatoDHL=codiceTroncatoDHL.substring(0,codiceTroncatoDHL.length()-4);


        String strQuery =  "SELECT * FROM spedizioni where TRIM(Progressivo) = ? or TRIM(QrCode) = ? or TRIM(QrCode) = ?";

        Log.i("SQL", strQuery);

        // The values are bound to ? placeholders, so the barcode text needs no SQL escaping. The
        // trimmed barcode fills both the Progressivo test and the first QrCode test.
        Cursor c = db.rawQuery(strQuery, new String[]{barcode.trim(), barcode.trim(), codiceTroncatoDHL.trim()});

        if (c.getCount() > 0)
        {
            c.moveToFirst();
            id = c.getLong(c.getColumnIndex("_id"));
        }

        c.close();

        return id;

    }

	/**
	 * Builds one text line per selected row, such as 'PROG: 123 RIF: XY\n', and leaves out the RIF
	 * part when RiferimentoMittente is an empty string. Delivery state is not checked. With no
	 * selected rows the loop never runs and the result is an empty string.
	 */
	public String dettaglioSpedizioniSelezionate() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String descrizione = "";

 

        // SQLite compares column names case-insensitively, so selezionato here is the same column
        // that other methods write as Selezionato.
        String strQuery =  "SELECT * FROM spedizioni where selezionato = 'S'";

        Cursor  crs = db.rawQuery(strQuery, null);

        if(crs != null) {
            crs.moveToFirst();
        }

		while (crs.isAfterLast() == false)
		{
            String rifMittente=crs.getString(crs.getColumnIndex("RiferimentoMittente"));
            descrizione+="PROG: " + crs.getString(crs.getColumnIndex("Progressivo"));

            if(rifMittente.length() > 0)
				descrizione+= " RIF: " + crs.getString(crs.getColumnIndex("RiferimentoMittente"));

            descrizione+="\n";
			crs.moveToNext();
		}

		crs.close();


		return descrizione;

    }

	/**
	 * Collects the idSpedizione values, not the _id values, of every row with Selezionato = 'S',
	 * whether delivered or not. With none selected the array has length zero, because moveToFirst
	 * on an empty cursor leaves it after the last row.
	 */
	public Integer[] getArraySelezionate() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        ArrayList<Integer> ids = new ArrayList<Integer>();

        String strQuery =  "SELECT * FROM spedizioni where selezionato = 'S'";

        Cursor  crs = db.rawQuery(strQuery, null);

        if(crs != null) {
            crs.moveToFirst();
        }

		while (crs.isAfterLast() == false)
		{
            ids.add(crs.getInt(crs.getColumnIndex("idSpedizione")));

			crs.moveToNext();
		}

		crs.close();
		
		Integer[] ida = new Integer[ids.size()]; 
        ids.toArray(ida);

		return ida;

    }

	/**
	 * Uses the same three-way match as findSpedizioneBarcode, then loads the whole first matching
	 * row into a Spedizione. If nothing matches, it returns a default Spedizione whose id has not
	 * been set.
	 */
	public Spedizione getSpedizioneProgressivo(String prog) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // variante del codice senza gli ultimi 4 caratteri
            String codiceTroncatoDHL = prog.trim();
            if (codiceTroncatoDHL.length() >= 4)
                codiceTroncatoDHL=codiceTroncatoDHL.substring(0,codiceTroncatoDHL.length()-4);


            String selectQuery = "SELECT * FROM spedizioni where TRIM(Progressivo) = ? or TRIM(QrCode) = ? or TRIM(QrCode) = ?";

            Log.i("LOGDB",selectQuery);
            Cursor c = db.rawQuery(selectQuery, new String[]{prog.trim(), prog.trim(), codiceTroncatoDHL});
            Spedizione sp = new Spedizione();

            // se ho almeno una riga
            if(c.getCount() > 0) {

                // posizione sul primo
                c.moveToFirst();
                sp.id = c.getLong(c.getColumnIndex("_id"));
                sp.Anno = c.getInt(c.getColumnIndex("Anno"));
                sp.CapDestinatario = c.getString(c.getColumnIndex("CapDestinatario"));
                sp.CapMittente = c.getString(c.getColumnIndex("CapMittente"));
                sp.CodiceCliente = c.getString(c.getColumnIndex("CodiceCliente"));
                sp.CodiceDestinatario = c.getString(c.getColumnIndex("CodiceDestinatario"));
                sp.CodiceMittente = c.getString(c.getColumnIndex("CodiceMittente"));
                sp.Colli = c.getString(c.getColumnIndex("Colli"));
                sp.Corriere = c.getString(c.getColumnIndex("Corriere"));
                sp.DataAppuntamento = c.getInt(c.getColumnIndex("DataAppuntamento"));
                sp.DataBordero = c.getInt(c.getColumnIndex("DataBordero"));
                sp.DataConsegna = c.getInt(c.getColumnIndex("DataConsegna"));
                sp.DataTassativa = c.getInt(c.getColumnIndex("DataTassativa"));
                sp.DescrizioneMerce = c.getString(c.getColumnIndex("DescrizioneMerce"));
                sp.Destinatario = c.getString(c.getColumnIndex("Destinatario"));
                sp.Filiale = c.getString(c.getColumnIndex("Filiale"));
                sp.idSpedizione = c.getInt(c.getColumnIndex("idSpedizione"));
                sp.ImportoContrassegno = c.getDouble(c.getColumnIndex("ImportoContrassegno"));
                sp.IndirizzoDestinatario = c.getString(c.getColumnIndex("IndirizzoDestinatario"));
                sp.IndirizzoMittente = c.getString(c.getColumnIndex("IndirizzoMittente"));
                sp.Latitudine = c.getString(c.getColumnIndex("Latitudine"));
                sp.Longitudine = c.getString(c.getColumnIndex("Longitudine"));
                sp.LocalitaDestinatario = c.getString(c.getColumnIndex("LocalitaDestinatario"));
                sp.LocalitaMittente = c.getString(c.getColumnIndex("LocalitaMittente"));
                sp.MetriCubi = c.getString(c.getColumnIndex("MetriCubi"));
                sp.MetriLineari = c.getString(c.getColumnIndex("MetriLineari"));
                sp.Mittente = c.getString(c.getColumnIndex("Mittente"));
                sp.NominativoRiferimento = c.getString(c.getColumnIndex("NominativoRiferimento"));
                sp.Note = c.getString(c.getColumnIndex("Note"));
                sp.NumeroBordero = c.getString(c.getColumnIndex("NumeroBordero"));
                sp.NumeroDDT = c.getString(c.getColumnIndex("NumeroDDT"));
                sp.NumeroRimorchio = c.getString(c.getColumnIndex("NumeroRimorchio"));
                sp.Palette = c.getString(c.getColumnIndex("Palette"));
                sp.Peso = c.getString(c.getColumnIndex("Peso"));
                sp.Progressivo = c.getString(c.getColumnIndex("Progressivo"));
                sp.ProvinciaDestinatario = c.getString(c.getColumnIndex("ProvinciaDestinatario"));
                sp.ProvinciaMittente = c.getString(c.getColumnIndex("ProvinciaMittente"));
                sp.Reparto = c.getString(c.getColumnIndex("Reparto"));
                sp.Riferimento = c.getString(c.getColumnIndex("Riferimento"));
                sp.RiferimentoCorrispondente = c.getString(c.getColumnIndex("RiferimentoCorrispondente"));
                sp.RiferimentoMittente = c.getString(c.getColumnIndex("RiferimentoMittente"));
                sp.RiferimentoTerminalArrivo = c.getString(c.getColumnIndex("RiferimentoTerminalArrivo"));
                sp.RifOrdine = c.getString(c.getColumnIndex("RifOrdine"));
                sp.SegnacolliAl = c.getInt(c.getColumnIndex("SegnacolliAl"));
                sp.SegnacolliDal = c.getInt(c.getColumnIndex("SegnacolliDal"));
                sp.TargaRimorchio = c.getString(c.getColumnIndex("TargaRimorchio"));
                sp.TelefonoRiferimento = c.getString(c.getColumnIndex("TelefonoRiferimento"));
                sp.TipoSpedizione = c.getString(c.getColumnIndex("TipoSpedizione"));
                sp.TipoViaggio = c.getString(c.getColumnIndex("TipoViaggio"));
            }

            // tutto fatto chiudo il cursore
            c.close();
            db.close();

            return sp;
    }

	/**
	 * With no where clause, the update rewrites codiceAutista on every licenza row. On an empty
	 * table nothing is stored.
	 */
	public void setCodiceAutista(String codice) {
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	 
	        ContentValues cv = new ContentValues();
	        cv.put("codiceAutista", codice);
	        
	        db.update("licenza", cv, null, null);
	 
	        db.close();
	}

	/**
	 * Writes the values held in Licenza's static fields, so the argument instance does not affect
	 * what is stored. Always inserts; getLicenza then reads back the row with the highest _id.
	 */
	public void newLicenza(Licenza licenza) {
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	 
	        ContentValues cv = new ContentValues();
	        cv.put("key", Licenza.key);
	        cv.put("targa", Licenza.targa);
	        cv.put("codiceAutista", Licenza.codiceAutista);
	        cv.put("idDispositivo", Licenza.idDispositivo);
	        
	 
	        db.insert("licenza", null, cv);
	 
	        db.close();
	}

	/**
	 * Marks one row, by _id, as delivered by setting DataConsegna to 1. That removes it from every
	 * query here that filters on DataConsegna = 0: the open-shipment cursor, adapter list and
	 * counts, and EsisteSpedizione.
	 */
	public void setDataConsegna(Long id) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("DataConsegna", 1);

            db.update("spedizioni", cv, "_id = ? ", new String[]{Long.toString(id)});

            db.close();
        }

    /* in esitazione multipla tutte le spedizioni selezionate risultano consegnate */
    public void setDataConsegnaSelezionate() {
        // Sets DataConsegna to 1 on every selected row but leaves Selezionato at 'S'. Those rows
        // still count in getNumSpedizioniSelezionate and getArraySelezionate until resetSelezione
        // clears the flag.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("DataConsegna", 1);

        db.update("spedizioni", cv, "Selezionato = ?", new String[]{"S"});

        db.close();
    }

    /**
     * Makes the causale with this _id the only one with Checked = 1. The first statement clears
     * every other row, and the second sets the chosen one. If the id matches no row, every row
     * ends up unchecked.
     */
    public void setRadioStato(Long id)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.execSQL("update causali set Checked = 0 where _id <> " + id);
        db.execSQL("update causali set Checked = 1 where _id = " + id);

        Log.i("Database", id + "");


        db.close();
    }

	/**
	 * Inserts or updates one shipment, keyed by idSpedizione, and always resets Selezionato to
	 * 'N'. The update runs only when EsisteSpedizione finds an open row. Its where clause then
	 * matches every row with that idSpedizione, delivered ones included, and writes DataConsegna
	 * from the argument. Otherwise a new row is inserted, even when a delivered row with the same
	 * idSpedizione already exists.
	 */
	public void AddSpedizione(Spedizione spedizione) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
 
        ContentValues cv = new ContentValues();
        cv.put("Anno",spedizione.Anno);
        cv.put("CapDestinatario",spedizione.CapDestinatario);
        cv.put("CapMittente",spedizione.CapMittente);
        cv.put("CodiceCliente",spedizione.CodiceCliente);
        cv.put("CodiceDestinatario",spedizione.CodiceDestinatario);
        cv.put("Colli",spedizione.Colli);
        cv.put("CodiceMittente",spedizione.CodiceMittente);
        cv.put("Corriere",spedizione.Corriere);
        cv.put("DataAppuntamento",spedizione.DataAppuntamento);
        cv.put("DataBordero",spedizione.DataBordero);
        cv.put("DataConsegna",spedizione.DataConsegna);
        cv.put("DataTassativa",spedizione.DataTassativa);
        cv.put("DescrizioneMerce",spedizione.DescrizioneMerce);
        cv.put("Destinatario",spedizione.Destinatario);
        cv.put("Filiale",spedizione.Filiale);
        cv.put("idSpedizione",spedizione.idSpedizione);
        cv.put("ImportoContrassegno",spedizione.ImportoContrassegno);
        cv.put("IndirizzoDestinatario",spedizione.IndirizzoDestinatario);
        cv.put("IndirizzoMittente",spedizione.IndirizzoMittente);
        cv.put("Latitudine",spedizione.Latitudine);
        cv.put("Longitudine",spedizione.Longitudine);
        cv.put("LocalitaDestinatario",spedizione.LocalitaDestinatario);
        cv.put("LocalitaMittente",spedizione.LocalitaMittente);
        cv.put("MetriCubi",spedizione.MetriCubi);
        cv.put("MetriLineari",spedizione.MetriLineari);
        cv.put("Mittente",spedizione.Mittente);
        cv.put("NominativoRiferimento",spedizione.NominativoRiferimento);
        cv.put("Note",spedizione.Note);
        cv.put("NumeroBordero",spedizione.NumeroBordero);
        cv.put("NumeroDDT",spedizione.NumeroDDT);
        cv.put("NumeroRimorchio",spedizione.NumeroRimorchio);
        cv.put("Palette",spedizione.Palette);
        cv.put("Peso",spedizione.Peso);
        cv.put("Progressivo",spedizione.Progressivo);
        cv.put("ProvinciaDestinatario",spedizione.ProvinciaDestinatario);
        cv.put("ProvinciaMittente",spedizione.ProvinciaMittente);
        cv.put("Reparto",spedizione.Reparto);
        cv.put("Riferimento",spedizione.Riferimento);
        cv.put("RiferimentoCorrispondente",spedizione.RiferimentoCorrispondente);
        cv.put("RiferimentoMittente",spedizione.RiferimentoMittente);
        cv.put("RiferimentoTerminalArrivo",spedizione.RiferimentoTerminalArrivo);
        cv.put("RifOrdine",spedizione.RifOrdine);
        cv.put("SegnacolliAl",spedizione.SegnacolliAl);
        cv.put("SegnacolliDal",spedizione.SegnacolliDal);
        cv.put("TargaRimorchio",spedizione.TargaRimorchio);
        cv.put("TelefonoRiferimento",spedizione.TelefonoRiferimento);
        cv.put("TipoSpedizione",spedizione.TipoSpedizione);
        cv.put("TipoViaggio",spedizione.TipoViaggio);
        // Marks the row as refreshed. After setSpedizioniNonAggiornato, any row not passed through
        // here keeps 'N', and deleteSpedizioniNonAggiornato removes those rows.
        cv.put("Aggiornato","S");
        cv.put("QrCode",spedizione.QrCode);
        cv.put("Selezionato","N");

        // idSpedizione must fit in an int, because intValue narrows it before both the existence
        // check and the update key.
        if(EsisteSpedizione(spedizione.idSpedizione.intValue()))
            db.update("spedizioni", cv, "idSpedizione = ? ", new String[] { Long.toString(spedizione.idSpedizione.intValue()) } );
        else {
            // Letto is written only for new rows, so an update keeps the shipment's read state.
            cv.put("Letto", "N");
            db.insert("spedizioni", null, cv);
        }
    }

	/**
	 * Appends without checking for an existing Codice. The only way to avoid duplicates is to
	 * empty the table first with deleteCausali.
	 */
	public void AddCausale(Causale causale) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
 
        ContentValues cv = new ContentValues();
        cv.put("Testo",causale.Testo);
        cv.put("Causale",causale.Codice);
        cv.put("Definitivo",causale.Definitivo);

        db.insert("causali", null, cv);
 
        db.close();
    }

	/**
	 * Stores one row per name, in the single distributore column that getDistributori reads back.
	 */
	public void AddDistributore(String distributore) {
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	 
	        ContentValues cv = new ContentValues();
	        cv.put("distributore",distributore);
	         
	        db.insert("distributori", null, cv);
	 
	        db.close();
	}

	public boolean delete(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean deleted = true;
 
        try {
            if (db.delete("students", "_id=?", new String[]{Long.toString(id)}) > 0)
                deleted = true;
            else deleted = false;
        }
        catch (SQLiteException ex) {
            deleted = false;
        }
	 
        return deleted;
	}

	/**
	 * Empties licenza. Returns false when there was nothing to delete or when an SQLiteException
	 * occurs.
	 */
	public boolean deletelicenza() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean deleted = true;
 
        try {
            if (db.delete("licenza", null, null) > 0)
                deleted = true;
            else deleted = false;
        } catch (SQLiteException ex) {
            deleted = false;
        }
	 
        return deleted;
	}

	/**
	 * Sets Aggiornato = 'N' on every shipment, which is the first step of the refresh sweep
	 * described at AddSpedizione. Any exception gives false, and only that path closes the
	 * database.
	 */
	public boolean setSpedizioniNonAggiornato() {
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        boolean success = false;
	        
	        try {
	        	ContentValues cv = new ContentValues();
	       	    cv.put("Aggiornato","N");
	        	
	            db.update("spedizioni", cv, null, null);
	            success = true;
	        } catch (Exception ex) {
	            success = false;
	            db.close();
	        }

	        return success;
	}

	/**
	 * Sets Letto = 'S' for one _id. It returns true even when no row matches, because the update
	 * count is ignored. Rows marked this way drop out of getNumSpedizioniDaLeggere.
	 */
	public boolean setSpedizioneLetta(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean success = true;
        
        try {
        	ContentValues cv = new ContentValues();
       	    cv.put("Letto","S");
        	
            db.update("spedizioni", cv, "_id=?", new String[]{Long.toString(id)});

        } catch (Exception ex) {
            db.close();
            return false;
        }

        db.close();
        return success;
	}

	/**
	 * Stores the given flag unchanged. The queries here treat only 'S' as selected, so any other
	 * value behaves as unselected. Returns true even if the id matches no row.
	 */
	public boolean setSpedizioneSelezione(long id, String selezionata) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean success = true;

        try {
            ContentValues cv = new ContentValues();
            cv.put("Selezionato",selezionata);

            db.update("spedizioni", cv, "_id=?", new String[]{Long.toString(id)});

        } catch (Exception ex) {
            db.close();
            return false;
        }

        db.close();
        return success;
	}

	/**
	 * Sets Selezionato to 'N' on all rows, delivered ones included. Returns false only if the
	 * update throws.
	 */
	public boolean resetSelezione() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean success = true;

        try {
            ContentValues cv = new ContentValues();
            cv.put("Selezionato","N");

            db.update("spedizioni", cv, null, null);

        } catch (Exception ex) {
            db.close();
            return false;
        }

        db.close();

        return success;
	}

	/**
	 * Empties spedizioni. Unlike the del* methods, it returns true even when the table was already
	 * empty, and false only on SQLiteException.
	 */
	public boolean deleteSpedizioni() {
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        boolean success = true;
	 
	        try {
	            if (db.delete("spedizioni", null, null) > 0)
	            	db.close();
	        } catch (SQLiteException ex) {
	            success = false;
	            db.close();
	        }
	 
	        return success;
	}

	/**
	 * Removes the rows still flagged Aggiornato = 'N', which are those not refreshed by
	 * AddSpedizione since the last setSpedizioniNonAggiornato. Returns true even when no row was
	 * removed.
	 */
	public boolean deleteSpedizioniNonAggiornato() {
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        boolean success = true;
	 
	        try {
	            if (db.delete("spedizioni", "Aggiornato = 'N'", null) > 0)
	            	db.close();
	        } catch (SQLiteException ex) {
	            success = false;
	            db.close();
	        }
	 
	        return success;
	}

	/**
	 * Empties causali, with the same return rule as deleteSpedizioni.
	 */
	public boolean deleteCausali() {
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        boolean success = true;
	 
	        try {
	            if (db.delete("causali", null, null) > 0)
	            	db.close();
	        } catch (SQLiteException ex) {
	            success = false;
	            db.close();
	        }
	 
	        return success;
	}

	/**
	 * Returns an open cursor over undelivered shipments in the table's default order. The caller
	 * owns the cursor and must close it, and the database is left open so the cursor stays
	 * readable.
	 */
	public Cursor getSpedizioni() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor crs = db.query("spedizioni", null, "DataConsegna=0", null, null, null, null, null);

        return crs;
    }

	/**
	 * Like getSpedizioni, but also limited to rows with Selezionato = 'S'.
	 */
	public Cursor getSpedizioniSelezionate() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor crs = db.query("spedizioni", null, "DataConsegna=0 and Selezionato='S'", null, null, null, null);

        return crs;
    }

	/**
	 * Turns each undelivered row into a SpedizioneCheck built from selected columns, passing 0 as
	 * the first argument and false as the last. The cursor is closed here. On an empty table
	 * moveToFirst leaves the cursor after the last row, so the loop is skipped and the list is
	 * empty.
	 */
	public ArrayList<SpedizioneCheck> getSpedizioniAdapter() {

	        ArrayList<SpedizioneCheck> sped = new ArrayList<SpedizioneCheck>();

			SQLiteDatabase db = dbHelper.getReadableDatabase();

			Cursor crs = db.query("spedizioni", null, "DataConsegna=0", null, null, null, null, null);

			crs.moveToFirst();

			while (crs.isAfterLast() == false) {

				SpedizioneCheck sp=new SpedizioneCheck(0,crs.getInt(crs.getColumnIndex("idSpedizione")),crs.getString(crs.getColumnIndex("Destinatario")),crs.getString(crs.getColumnIndex("IndirizzoDestinatario")),crs.getString(crs.getColumnIndex("Peso"))
						,crs.getString(crs.getColumnIndex("Colli")),crs.getString(crs.getColumnIndex("LocalitaDestinatario")),crs.getString(crs.getColumnIndex("Progressivo")),crs.getString(crs.getColumnIndex("TipoViaggio")),crs.getString(crs.getColumnIndex("Letto")),false);



				sped.add(sp);

				crs.moveToNext();

			}

			crs.close();

			return sped;

		}

	/**
	 * Counts undelivered shipments by taking the row count of a full SELECT, then closes both the
	 * cursor and the database.
	 */
	public int getNumSpedizioni() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

	        String sql = "SELECT * FROM spedizioni where DataConsegna = 0";
	        Cursor c = db.rawQuery(sql, null);

	        int tot = c.getCount();
	 
	        // tutto fatto chiudo il cursore
	        c.close();
	        db.close();
	 
	        return tot;
	}

	/**
	 * Counts rows with Selezionato = 'S', whether delivered or not, so rows marked by
	 * setDataConsegnaSelezionate are still included.
	 */
	public int getNumSpedizioniSelezionate() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sql = "SELECT * FROM spedizioni where Selezionato = 'S'";
        Cursor c = db.rawQuery(sql, null);

        int tot = c.getCount();

        // tutto fatto chiudo il cursore
        c.close();
        db.close();

        return tot;
	}

	/**
	 * Counts undelivered rows with Letto = 'N', meaning rows inserted by AddSpedizione that
	 * setSpedizioneLetta has not yet marked.
	 */
	public int getNumSpedizioniDaLeggere() {
	        SQLiteDatabase db = dbHelper.getReadableDatabase();
			 
	        String sql = "SELECT * FROM spedizioni where Letto = 'N' and DataConsegna = 0";
	        Cursor c = db.rawQuery(sql, null);
	 
	        int tot = c.getCount();
	 
	        // tutto fatto chiudo il cursore
	        c.close();
	 
	        return tot;
	}

	/**
	 * Returns an open cursor over all causali, including the Checked column maintained by
	 * setRadioStato. The caller must close it.
	 */
	public Cursor getCausali() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor crs = db.query("causali", null, null, null, null, null, null, null);

        return crs;
        
    }

	/**
	 * Returns the stored distributor names in default order. An empty table gives an empty list.
	 */
	public ArrayList<String> getDistributori() {
	        SQLiteDatabase db = dbHelper.getReadableDatabase();

	        Cursor crs = db.query("distributori", null, null, null, null, null, null, null);
	        
	        ArrayList<String> mArrayList = new ArrayList<String>();
	        
	        if(crs != null) {
	            crs.moveToFirst();
	        }
	 
	        while (crs.isAfterLast() == false) {
	        	
	        	mArrayList.add(crs.getString(crs.getColumnIndex("distributore")));
	            
	        	crs.moveToNext();
	        }
	        
	 
	        crs.close();
	 
	        return mArrayList;
	    }

	/**
	 * Returns an open cursor over notifications whose letto is not 1, newest first.
	 * UpdateNotifica(id, true) hides a row from this cursor. The caller must close it.
	 */
	public Cursor getNotifiche() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM notifiche WHERE letto <> 1 ORDER BY _id DESC", null);

        return c;

    }

	/**
	 * Inserts first and then trims the table, keeping only the 30 highest _id values. When the
	 * 31st row is added, the row with the lowest _id is dropped, whether it was read or not.
	 */
	public void AddNotifica(Notifica notifica) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
 
        ContentValues cv = new ContentValues();
        cv.put("titolo",notifica.Titolo);
        cv.put("testo",notifica.Testo);
        cv.put("data",notifica.Data);
        cv.put("letto",notifica.Letto);
         
        db.insert("notifiche", null, cv);
        
        // mantiene solo le ultime 30 notifiche
        db.delete("notifiche", "_id not in (select _id from notifiche order by _id desc limit 30)", null);
 
        db.close();
    }

	/**
	 * Maps the boolean to the integer letto column, 1 for read and 0 for unread, which
	 * getNotifiche tests with letto <> 1.
	 */
	public void UpdateNotifica(int id, boolean letta) {

        int nLetto=0;
        if(letta) nLetto=1;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
 
        ContentValues cv = new ContentValues();
        cv.put("letto",nLetto);
         
        db.update("notifiche", cv, "_id=?", new String[]{Integer.toString(id)});
 

    }

	/**
	 * Builds an Autista from the newest login row, attaches a Login holding the stored username,
	 * password and lastLogin, and sets Login to true. A row left by setLogout also yields true
	 * here; hasLoggedOut is the method that reads the Ricorda flag. With no row it returns blank
	 * fields, idAutista 0, TempoGPS 120 and Login false. Codice is a static field, so both
	 * branches overwrite the value shared by all Autista objects.
	 */
	public Autista getLogin() {

		Autista autista = new Autista();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // seleziono tutte le righe e col campo _id
        String sql = "SELECT * FROM login order by _id desc";
        Cursor c = db.rawQuery(sql, null);

        Login login = new Login();

        // se ho almeno una riga
        if(c.getCount() > 0) {

            // posizione sul primo
            c.moveToFirst();
			login.lastLogin = c.getString(c.getColumnIndex("lastLogin"));
			login.username = c.getString(c.getColumnIndex("Username"));
			login.password = c.getString(c.getColumnIndex("Password"));
            autista.Nominativo = c.getString(c.getColumnIndex("Nominativo"));
            autista.idAutista = c.getInt(c.getColumnIndex("idAutista"));
            autista.TempoGPS = c.getInt(c.getColumnIndex("TempoGPS"));
            autista.Targa = c.getString(c.getColumnIndex("Targa"));
            Autista.Codice = c.getString(c.getColumnIndex("Codice"));
			autista.Login = true;
            autista.login = login;
        }
        else
		{
			login.lastLogin = "";
			login.username = "";
			login.password = "";
			autista.Nominativo = "";
			autista.idAutista = 0;
			autista.TempoGPS = 120L;
			autista.Targa = "";
			Autista.Codice = "";
			autista.Login = false;
			autista.login = login;
		}

        // tutto fatto chiudo il cursore
        c.close();

        return autista;
	}

	/**
	 * Updates every existing login row, or inserts one when the table is empty, so this method and
	 * setLogout add at most one row between them. Ricorda = 1 marks the session as active for
	 * hasLoggedOut.
	 */
	public void setLogin(Autista autista) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
 
        ContentValues cv = new ContentValues();
        cv.put("Username", autista.login.username);
        cv.put("Password", autista.login.password);

        cv.put("lastLogin", autista.login.lastLogin);
        cv.put("idAutista", autista.idAutista);
        cv.put("Codice", Autista.Codice);
        cv.put("Targa", autista.Targa);
        cv.put("Nominativo", autista.Nominativo);
        cv.put("TempoGPS", Long.valueOf(autista.TempoGPS));
        cv.put("Ricorda", 1);
         
        if(esisteLogin())
            db.update("login", cv,null,null);
        else
        	db.insert("login", null, cv);
 
        db.close();
	}

	/**
	 * Blanks the driver fields and sets Ricorda to 0. On the update path, Username, Password and
	 * TempoGPS are not in cv, so the stored credentials survive the logout.
	 */
	public void setLogout() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
 
        ContentValues cv = new ContentValues();
        cv.put("lastLogin", "");
        cv.put("idAutista", 0);
        cv.put("Codice", "");
        cv.put("Targa", "");
        cv.put("Nominativo", "");
        cv.put("Ricorda", 0);

        if(esisteLogin())
            db.update("login", cv,null,null);
        else
            db.insert("login", null, cv);

        db.close();
	}

	/**
	 * True when the login table has any row. setLogin and setLogout use it to choose between
	 * update and insert.
	 */
	public boolean esisteLogin() {
	        Boolean esiste = false;
	        SQLiteDatabase db = dbHelper.getReadableDatabase();
	        
	        String sql = "SELECT * FROM login order by _id desc";
	        Cursor c = db.rawQuery(sql, null);
	        
	        // se ho almeno una riga
	        esiste = c.getCount() > 0;
	        
	        // tutto fatto chiudo il cursore
	        if (c != null && !c.isClosed()) {
	            c.close();
	        }
	 
	        return esiste;
	}

	/**
	 * The body is empty, so calling it releases neither the helper nor any database.
	 */
	public void close() {
	}

	/**
	 * True only when the newest login row has Ricorda = 0, which is what setLogout writes. An
	 * empty table or Ricorda = 1 gives false. The && short-circuit means moveToFirst runs only
	 * when the count is positive.
	 */
	public boolean hasLoggedOut() {
	    boolean logout = false;

	    SQLiteDatabase db = dbHelper.getReadableDatabase();
	    Cursor c = db.query("login", null, null, null, null, null, "_id DESC");
	    
	    if (c.getCount() > 0 && c.moveToFirst()) {
	    	int autologin = c.getInt(c.getColumnIndex("Ricorda"));
	    	
	    	if(autologin == 0)
	    		logout = true;
	    	else
	    		logout = false;
	    }

	    if (c != null && !c.isClosed()) {
	        c.close();
	    }

	    return logout;
	}

}
