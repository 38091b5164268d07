package it.brinobex.tracking_online.model;

/**
 * Shipment record; text fields default to empty, numbers to zero, so unset values are never null.
 */
public class Spedizione {

    //***********************************************************************
    //   PARAMETRI CARICAMENTO SPEDIZIONE
    //***********************************************************************

    public Long id = 0L; //       id spedizione
    public Integer idSpedizione = 0; //   id unico spedizione
    /**
     * Dates are stored as integers and default to 0 when no date is loaded.
     */
    public Integer DataConsegna = 0; //         data consegna
    public String Riferimento = ""; //  riferimento spedizione
    public String Peso = ""; //     peso spedizione
    public String Colli = ""; //       colli spedizione
    public String Destinatario = ""; // nome destinatario
    public String IndirizzoDestinatario = ""; //      indirizzo destinatario
    public String LocalitaDestinatario = ""; //       localtita destinatario
    public String CapDestinatario = ""; //    cap del destinatario
    public String ProvinciaDestinatario = ""; //  provincia destinatario
    public String Mittente = "";      //         mittente
    public String Progressivo = "";   //         progressivo anno
    public Integer Anno = 0; //         anno protocollo
    public String TipoViaggio = ""; //  tipo viaggio
    public String Note = ""; // 	       eventuali note
    public String CapMittente = ""; //   cap mittente
    public String CodiceCliente = ""; //     codice cliente
    public String CodiceDestinatario = ""; //        codice destinatario
    public String CodiceMittente = ""; //    codice mittente
    public String Corriere = ""; //    corriere spedizione
    public Integer DataAppuntamento = 0;     // data appuntamento
    public Integer DataBordero = 0;         // data bordero
    public Integer DataTassativa = 0; //        data tassativa
    public String Filiale = ""; //   filiale spedizione
    public Double ImportoContrassegno = 0.0; //   importo assegno contrassegno
    public String IndirizzoMittente = ""; //    indirizzo mittente
    public String LocalitaMittente = ""; //     localita mittente
    public String MetriCubi = ""; //   cubature spedzione
    public String MetriLineari = ""; //metri lineari
    public String NominativoRiferimento = ""; // nominativo riferimento
    public String NumeroBordero = ""; // numero borderp
    public String NumeroDDT = ""; //  numero spedizione
    public String NumeroRimorchio = ""; //numero rimorchio
    /**
     * Unlike the other text fields, this defaults to "0" rather than empty text.
     */
    public String Palette = "0"; //     colli a pallet
    public String ProvinciaMittente = ""; //    provincia mittente
    public String Reparto = ""; //    reparto destinatario
    public String RiferimentoCorrispondente = ""; //riferimento corrispondente
    public String RiferimentoMittente = ""; //  riferimnto mittente
    public String RiferimentoTerminalArrivo = ""; //    terminal arrivo
    /**
     * SegnacolliDal and SegnacolliAl bound a range of parcel labels; both start at 0.
     */
    public Integer SegnacolliAl = 0; // da al
    public Integer SegnacolliDal = 0;
    public String TargaRimorchio = ""; //      targa rimorchio
    public String TelefonoRiferimento = ""; // telefono riferimento
    public String DescrizioneMerce = ""; //  descrizione merce
    public String TipoSpedizione = ""; //spedizione partenza/arrivo
    public String RifOrdine = "";   // n ordine
    /**
     * Coordinates are kept as text and default to "0".
     */
    public String Latitudine = "0";
    public String Longitudine = "0";
    public String QrCode = "";

}
