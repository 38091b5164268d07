package it.brinobex.tracking_online.model;

/**
 * Credential holder referenced by Autista.login; every field defaults to empty text.
 */
public class Login {

    public String lastLogin = ""; // data ultimo aggiornamento
    public String username = ""; // usernmae utente accesso
    public String password = ""; // password utente accesso

}
