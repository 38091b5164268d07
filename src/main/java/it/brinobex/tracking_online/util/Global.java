/*
 * Helpers that open the fuel and accident screens from any Context, plus a static unread counter
 * shared process-wide; the helpers are instance methods, so callers need a Global object.
 */
package it.brinobex.tracking_online.util;

import android.content.Context;
import android.content.Intent;

import it.brinobex.tracking_online.CarburanteActivity;
import it.brinobex.tracking_online.SinistroActivity;

public final class Global {

    public static int Unread = 0;

    public void Carburante (Context c)
    {
        Intent myIntent = new Intent(c,CarburanteActivity.class);
        c.startActivity(myIntent);
    }

    public void Sinistro (Context c)
    {
        Intent myIntent = new Intent(c,SinistroActivity.class);
        c.startActivity(myIntent);
    }

    public void Rimorchio (Context c)
    {
    }
}
