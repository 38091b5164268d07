/*
 * One shipment outcome; MyService loads it from the database, sends its fields to the server, and
 * then deletes it by id.
 */
package it.brinobex.tracking_online.model;

public class Esito {

    public Long id;
    public Integer idSpedizione;
    public String codice;
    public String firma;
    public String latitudine;
    public String longitudine;
    public String nominativo;
    public String motivazione;
    public String data;
    public String progressivo;
    public String idDispositivo;
    public String key;

}
