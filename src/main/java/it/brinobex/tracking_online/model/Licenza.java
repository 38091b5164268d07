/*
 * All fields are static, so every instance and caller shares one set of values.
 */
package it.brinobex.tracking_online.model;

public class Licenza {

    public static String key = "";
    public static String targa = "";
    public static String codiceAutista = "";
    public static String idDispositivo = "";

}
