/*
 * Holds one customer's id, a set of feature switches that all start false, and the app title text;
 * the class has no behavior of its own.
 */
package it.brinobex.tracking_online.model;

public class Cliente {

    public Integer idCliente = 0;
    public Boolean Firma = false;
    public Boolean Mappa = false;
    public Boolean Carburante = false;
    public Boolean Sinistro = false;
    public Boolean Sosta = false;
    public Boolean Ribalta = false;
    public Boolean Rimorchio = false;
    public Boolean FotoBolla = false;
    public Boolean Navigatore = false;
    public Boolean Notifiche = false;
    public String TitoloApp = "Tracking-Online®";
    public Boolean EsitazioneMultipla = false;

}
