package it.brinobex.tracking_online.conf;

public final class Const {

	/* package name */
	public static final String PKG = "it.brinobex.tracking_online";

	/* indirizzo del server aziendale (web service, reg.aspx, uploadfoto.aspx) */
	public static String URL_SERVER = "http://127.0.0.1:8088/";
}
