/*
 * Notification record; MyService saves one with Letto set to "N".
 */
package it.brinobex.tracking_online.model;

public class Notifica {

    public Long id = 0L;
    public String Titolo = "";
    public String Testo = "";
    public String Data = "";
    public String Letto = "";

}
