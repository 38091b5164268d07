package it.brinobex.tracking_online.model;

/**
 * Outcome reason; fields start as empty text and zero, never null.
 */
public class Causale {

    public String Testo = ""; // testo dell'esito
    public String Codice = ""; // codice dell'esito
    public Integer Definitivo = 0;

}
