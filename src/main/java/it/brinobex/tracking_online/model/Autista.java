package it.brinobex.tracking_online.model;

public class Autista {

    /**
     * Static, so one value is shared by every Autista; MyService reads it through an instance.
     */
    public static String Codice = ""; // Codice Autista
    public Login login;
    public String Targa = "";
    public String Nominativo = "";
    public Integer idAutista = 0;
    public Boolean Login = false;
    public long TempoGPS = 0; // intervallo invio GPS in secondi

}
