package it.brinobex.tracking_online;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.brinobex.tracking_online.db.DBManager;
import it.brinobex.tracking_online.model.Autista;
import it.brinobex.tracking_online.model.Cliente;
import it.brinobex.tracking_online.model.Licenza;
import it.brinobex.tracking_online.util.CustomTypefaceSpan;
import it.brinobex.tracking_online.util.SwipeDismissListViewTouchListener;

/**
 * Lists stored notifications. Swiping a row marks it through UpdateNotifica, and closing returns
 * to the screen named by the parent code.
 */
public class NotificheActivity extends AppCompatActivity {

    private CursorAdapter cadapter=null;
    private ListView listaNotifiche = null;
    private DBManager db=null;
    private Cursor crs;
    private int mParentCode;
    private Licenza lc=new Licenza();
    private Cliente cliente = new Cliente();

    /* Le notifiche possono provenire da diverse activity e quindi da diversi padri.
    * Utilizzato in goBackToParent per modificare l'intent del "tornare indietro".
    * */
    public static final int PARENT_MAIN_ACTIVITY = 1;
    public static final int PARENT_SPEDIZIONI_ACTIVITY = 2;
    public static final int PARENT_DETTAGLIO_ACTIVITY = 3;
    public static final int PARENT_ISTRUZIONI_ACTIVITY = 4;
    public static final int PARENT_ESITAZIONE_ACTIVITY = 5;

    /* Il parent code indica da quale activity provenga l'intent chiamante.
    * */
    public static final String PARENT_CODE = "parentCode";

    public static final String NOTIFICHE_ACTION = "it.brinobex.tracking_online.action.NOTIFICHE_ACTION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifiche);

        // The value is -1 when the extra is missing. No case in goBackToParent matches it, so that
        // screen only finishes, unless nobody is logged in.
        mParentCode = getIntent().getIntExtra(PARENT_CODE,-1);
        db = new DBManager(this);

        lc = db.getLicenza();

        cliente = db.getCliente();

        //cambio font alla actionbar
        Typeface font2 = Typeface.createFromAsset(getAssets(), "fonts/nasalization rg.ttf");
        SpannableStringBuilder SS = new SpannableStringBuilder(cliente.TitoloApp);
        SS.setSpan (new CustomTypefaceSpan("", font2), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ActionBar mAction = getSupportActionBar();

        mAction.setIcon(R.mipmap.ic_launcher);
        mAction.setDisplayShowHomeEnabled(true);
        mAction.setDisplayShowTitleEnabled(true);
        mAction.setDisplayUseLogoEnabled(true);
        mAction.setTitle(SS);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notifiche, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        boolean result = false;

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_chiudi) {
            goBackToParent();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /*
    * Torna all'activity chiamante indicata dal parent code,
    * oppure al login se non c'è un autista collegato.
    * */
    private void goBackToParent(){
        Intent i=null;

        Autista autista=db.getLogin();

        // An empty driver code means nobody is logged in, so the login screen opens whatever the
        // parent code is.
        if (autista.Codice.length()>0) {

            switch (mParentCode){
                case PARENT_MAIN_ACTIVITY:
                    i = new Intent(this, MainActivity.class);
                    break;
                case PARENT_SPEDIZIONI_ACTIVITY:
                    i = new Intent(this, SpedizioniActivity.class);
                    break;
                case PARENT_DETTAGLIO_ACTIVITY:
                    // The detail parent returns to MainActivity, the same as the main parent.
                    i = new Intent(this, MainActivity.class);
                    break;
                case PARENT_ISTRUZIONI_ACTIVITY:
                    i = new Intent(this, IstruzioniActivity.class);
                    break;
                case PARENT_ESITAZIONE_ACTIVITY:
                    i = new Intent(this, EsitazioneActivity.class);
                    break;
            }


        }else{
            i = new Intent(this, LoginActivity.class);
        }

        // With an unmatched parent code nothing is started, and finish alone returns to whatever
        // is below on the back stack.
        if (i != null) {
            startActivity(i);
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same routing as the close menu item.
        goBackToParent();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The database, cursor and adapter are rebuilt on every resume, so notifications that
        // arrived meanwhile appear. The previous cursor and database are closed first.
        if (crs != null) crs.close();
        if (db != null) db.close();
        db = new DBManager(this);

        listaNotifiche = (ListView)findViewById(R.id.listNotifiche);

        crs = db.getNotifiche();

        cadapter = new CursorAdapter(this,crs,0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                LayoutInflater inflater = getLayoutInflater();
                View v = inflater.inflate(R.layout.list_notifiche,null);
                return v;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                String titolo = cursor.getString(cursor.getColumnIndex("titolo"));
                String testo = cursor.getString(cursor.getColumnIndex("testo"));
                String data = cursor.getString(cursor.getColumnIndex("data"));
                // The row id is written into txt_notifica_id so the swipe callback can read it
                // back from the view.
                int notifica_id = cursor.getInt(cursor.getColumnIndex("_id"));

                TextView txtTitolo = (TextView)view.findViewById(R.id.txt_titolo);
                TextView txtDettaglio = (TextView)view.findViewById(R.id.txt_dettaglio);
                TextView dt = (TextView)view.findViewById(R.id.data);
                TextView nid = (TextView)view.findViewById(R.id.txt_notifica_id);
                // A recycled row may be one that was swiped away and hidden.
                view.setVisibility(View.VISIBLE);


                // A null column makes toString throw. The exception is swallowed, and any later
                // fields in that row keep what the recycled view already showed.
                try{

                    txtTitolo.setText(titolo.toString());
                    txtDettaglio.setText(testo.toString());
                    dt.setText(data.toString());
                    nid.setText(Integer.toString(notifica_id));

                }catch (Exception e){

                }
            }
        };

        listaNotifiche.setAdapter(cadapter);

        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(listaNotifiche,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                // Every row may be swiped away.
                                return true;
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // getChildAt counts only the children currently laid out, starting
                                // at the first visible row, so the adapter position is shifted by
                                // it. A position with no such child returns null and is skipped.
                                for (int position : reverseSortedPositions) {

                                    View item = listView.getChildAt(position - listView.getFirstVisiblePosition());

                                    if (item != null) {
                                        // The row is hidden here, and the cursor of unread
                                        // notifications is reloaded once all are marked.
                                        item.setVisibility(View.INVISIBLE);

                                        try {
                                            TextView txt_id = (TextView)item.findViewById(R.id.txt_notifica_id);
                                            // The id is parsed back from the text set in bindView.
                                            // A parse or database failure is logged and only that
                                            // row is skipped.
                                            int id = Integer.parseInt(txt_id.getText().toString());

                                            db.UpdateNotifica(id, true);
                                        } catch (Exception e) {
                                            Log.e("SWIPE DISMISS", e.toString());
                                        }
                                    }
                                }
                                crs = db.getNotifiche();
                                cadapter.changeCursor(crs);
                            }
                        });
        listaNotifiche.setOnTouchListener(touchListener);
    }
}
