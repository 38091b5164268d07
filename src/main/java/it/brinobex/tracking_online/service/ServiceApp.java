/*
 * Client for the company web service: every public method becomes one form-encoded POST to
 * Const.URL_SERVER plus the method name, carrying key and idDispositivo first and then the
 * method's own name/value fields. All of them go through inviaLicenza, which returns the reply
 * body as trimmed UTF-8 text, or "ERRORCONN" when the request throws an IOException. Methods with
 * key and device id parameters send those; the others send the static fields. Callers read the
 * meaning of the reply text themselves.
 */
package it.brinobex.tracking_online.service;

import android.util.Log;

import it.brinobex.tracking_online.conf.Const;
import it.brinobex.tracking_online.model.Licenza;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Client del web service aziendale: ogni metodo invia in POST i suoi campi, con key e
 * idDispositivo, all'indirizzo Const.URL_SERVER + nome del metodo e restituisce il testo della
 * risposta; se il server non risponde restituisce "ERRORCONN".
 */
public class ServiceApp {

    /**
     * Credentials sent by invia for the methods that take no key parameters; until they are set
     * those calls send empty strings.
     */
    public static String key = "";
    public static String idDispositivo = "";

    /**
     * Same request as inviaLicenza, with the static credentials.
     */
    private String invia(String metodo, Object... campi) {
        return inviaLicenza(key, idDispositivo, metodo, campi);
    }

    private String inviaLicenza(String chiave, String dispositivo, String metodo, Object... campi) {
        List<NameValuePair> valori = new ArrayList<>();
        valori.add(new BasicNameValuePair("key", chiave == null ? "" : chiave));
        valori.add(new BasicNameValuePair("idDispositivo", dispositivo == null ? "" : dispositivo));
        // campi must alternate field name and value, and is read two at a time: ("codice", c,
        // "targa", t) gives the fields codice=c and targa=t. A null value is sent as an empty
        // string and any other as its toString, so an Integer 42 becomes "42" and a Double 12.5
        // becomes "12.5".
        for (int i = 0; i < campi.length; i += 2) {
            valori.add(new BasicNameValuePair((String) campi[i], campi[i + 1] == null ? "" : campi[i + 1].toString()));
        }
        // A new client per call, so calls share no connections or cookies; the finally block shuts
        // its connection manager also when the request fails.
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpPost post = new HttpPost(Const.URL_SERVER + metodo);
            post.setEntity(new UrlEncodedFormEntity(valori, "UTF-8"));
            HttpResponse risposta = client.execute(post);
            // The body is returned whatever the HTTP status code; trimming removes surrounding
            // spaces and newlines so callers can compare the text with values such as "ERROR".
            return EntityUtils.toString(risposta.getEntity(), "UTF-8").trim();
        } catch (IOException e) {
            Log.e("ServiceApp", metodo + ": " + e);
            // Only I/O failures become "ERRORCONN"; FirmaActivity takes that text as the signal to
            // save outcomes for a later send.
            return "ERRORCONN";
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    public String getLicenza() {
        return invia("getLicenza");
    }

    public String Verifica() {
        return invia("Verifica");
    }

    public String Convalida(String codice, String targa, String visirun) {
        return invia("Convalida", "codice", codice, "targa", targa, "visirun", visirun);
    }

    /**
     * The login takes its credentials as arguments, so it does not depend on the static fields.
     */
    public String LoginAutista(String key, String idDispositivo, String username, String password) {
        return inviaLicenza(key, idDispositivo, "LoginAutista", "username", username, "password", password);
    }

    public String ListaSpedizioni(String codiceAutista) {
        return invia("ListaSpedizioni", "codiceAutista", codiceAutista);
    }

    public String CercaSpedizione(String progressivo, String codiceAutista) {
        return invia("CercaSpedizione", "progressivo", progressivo, "codiceAutista", codiceAutista);
    }

    public String RecapitiAssistenza() {
        return invia("RecapitiAssistenza");
    }

    public String Istruzioni() {
        return invia("Istruzioni");
    }

    public String ListaCausali(String esito, String tipoViaggio) {
        return invia("ListaCausali", "esito", esito, "tipoViaggio", tipoViaggio);
    }

    public String inviaNavigatore(Integer idSpedizione) {
        return invia("inviaNavigatore", "idSpedizione", idSpedizione);
    }

    public String InviaEsito(String key, String idDispositivo, String latitudine, String longitudine, Integer idSpedizione, String esito, String progressivo, String motivazione, String nominativo, String firma) {
        return inviaLicenza(key, idDispositivo, "InviaEsito", "latitudine", latitudine, "longitudine", longitudine, "idSpedizione", idSpedizione,
                "esito", esito, "progressivo", progressivo, "motivazione", motivazione, "nominativo", nominativo, "firma", firma);
    }

    public String InviaEsitoMulti(String key, String idDispositivo, String latitudine, String longitudine, Integer[] idSpedizioni, String esito, String progressivo, String motivazione, String nominativo, String firma) {
        // The array {12, 34} prints as "[12, 34]" and becomes "12,34" once brackets and spaces are
        // removed, so the server receives one comma-separated field.
        String ids = Arrays.toString(idSpedizioni).replace("[", "").replace("]", "").replace(" ", "");
        return inviaLicenza(key, idDispositivo, "InviaEsitoMulti", "latitudine", latitudine, "longitudine", longitudine, "idSpedizioni", ids,
                "esito", esito, "progressivo", progressivo, "motivazione", motivazione, "nominativo", nominativo, "firma", firma);
    }

    /**
     * Same fields as InviaEsito plus data, the time text sent with the outcome.
     */
    public String InviaEsitodb(String key, String idDispositivo, String latitudine, String longitudine, Integer idSpedizione, String esito, String progressivo, String motivazione, String nominativo, String firma, String data) {
        return inviaLicenza(key, idDispositivo, "InviaEsitodb", "latitudine", latitudine, "longitudine", longitudine, "idSpedizione", idSpedizione,
                "esito", esito, "progressivo", progressivo, "motivazione", motivazione, "nominativo", nominativo, "firma", firma, "data", data);
    }

    public String InviaGps(String key, String idDispositivo, String latitudine, String longitudine, Integer idAutista, String codiceAutista, String targa) {
        return inviaLicenza(key, idDispositivo, "InviaGps", "latitudine", latitudine, "longitudine", longitudine, "idAutista", idAutista,
                "codiceAutista", codiceAutista, "targa", targa);
    }

    public String getDistributori() {
        return invia("getDistributori");
    }

    public String getKmMezzo() {
        // The plate comes from the static Licenza.targa, not from a parameter.
        return invia("getKmMezzo", "targa", Licenza.targa);
    }

    /**
     * Numeric arguments are sent in their Java text form, and a null one as an empty field.
     */
    public String setRifornimento(String codiceAutista, Integer km, String gestore, String pagamento, Double litri, Double importo, String latitudine, String longitudine, String scontrino, String pieno) {
        return invia("setRifornimento", "codiceAutista", codiceAutista, "km", km, "gestore", gestore, "pagamento", pagamento, "litri", litri,
                "importo", importo, "latitudine", latitudine, "longitudine", longitudine, "scontrino", scontrino, "pieno", pieno);
    }

    /**
     * idSpedizione and progressivoFoto are ints and always carry a number; idSinistro is an
     * Integer and is sent empty when null.
     */
    public String InviaFoto(String key, String idDispositivo, Integer idAutista, String contesto, int idSpedizione, int progressivoFoto, Integer idSinistro, String foto) {
        return inviaLicenza(key, idDispositivo, "InviaFoto", "idAutista", idAutista, "contesto", contesto, "idSpedizione", idSpedizione,
                "progressivoFoto", progressivoFoto, "idSinistro", idSinistro, "foto", foto);
    }

    public String InviaSinistro(String key, String idDispositivo, String codiceAutista, String note, String latitudine, String longitudine, Integer idSinistro) {
        return inviaLicenza(key, idDispositivo, "InviaSinistro", "codiceAutista", codiceAutista, "note", note, "latitudine", latitudine,
                "longitudine", longitudine, "idSinistro", idSinistro);
    }
}
