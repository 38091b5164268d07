package it.brinobex.tracking_online.conf;

public final class Const {

	/* package name */
	public static final String PKG = "it.brinobex.tracking_online";
}
