/*
 * Shows the service's question-and-answer instructions as an expandable list in which each
 * question is a group whose only child is its answer. onCreate reads the customer from the local
 * database and shows a spinner. It then calls prepareListData, which fetches and parses the data
 * on a worker thread and fills the shared header list and child map. The worker then sends message
 * 0 to the handler, which runs on the main thread, attaches the adapter and dismisses the spinner.
 * Options menu actions go ahead only when the matching flag on the stored customer is set.
 */
package it.brinobex.tracking_online;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import it.brinobex.tracking_online.db.DBManager;
import it.brinobex.tracking_online.model.Cliente;
import it.brinobex.tracking_online.model.Licenza;
import it.brinobex.tracking_online.service.ServiceApp;
import it.brinobex.tracking_online.util.CustomTypefaceSpan;
import it.brinobex.tracking_online.util.ExpandableListAdapter;
import it.brinobex.tracking_online.util.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IstruzioniActivity extends AppCompatActivity {

    /**
     * Built only by the handler after the worker thread has sent its message, so it stays null
     * until loading ends.
     */
    ExpandableListAdapter listAdapter;
    ExpandableListView expListView;
    /**
     * Question texts in the order the server returned them; these become the group rows.
     */
    List<String> listDataHeader;
    /**
     * Maps each question to a one-element list holding its answer; a repeated question adds a
     * second header but keeps only the last answer in the map.
     */
    HashMap<String, List<String>> listDataChild;
    /**
     * Created and shown in onCreate before loading starts, so it exists when the handler dismisses
     * it.
     */
    ProgressDialog progress = null;
    /**
     * Replaced in onCreate by the database record; its TitoloApp gives the bar title and its flags
     * gate the menu actions.
     */
    Cliente cliente = new Cliente();
    /**
     * Built during construction on the main thread, so handleMessage runs on the UI thread, where
     * setting the adapter is allowed.
     */
    public Handler handler = new  Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {

            // Message 0 is sent whether or not parsing succeeded, so after a JSON error the
            // adapter shows whatever entries were added before the failure.
            switch (msg.what) {
                case 0:
                    listAdapter = new ExpandableListAdapter(IstruzioniActivity.this, listDataHeader, listDataChild);

                    // setting list adapter
                    expListView.setAdapter(listAdapter);

                    break;
            }
            // Outside the switch, so the spinner is dismissed for any message code.
            progress.dismiss();
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_istruzioni);

        DBManager db = new DBManager(this);
        // The customer must be loaded before the title and menu use it.
        cliente = db.getCliente();

        progress=new ProgressDialog(this);
        progress.setMessage(getResources().getString(R.string.loading));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();

        // get the listview
        expListView = (ExpandableListView) findViewById(R.id.lvExp);

        // preparing list data; the adapter is set by the handler once loaded
        prepareListData();

        // The font is loaded from the app assets and applied below as a span across the whole
        // title.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/nasalization rg.ttf" );
        SpannableStringBuilder SS = new SpannableStringBuilder(cliente.TitoloApp);
        // With SPAN_EXCLUSIVE_INCLUSIVE, text later appended at the end of the title would also
        // take the custom font.
        SS.setSpan (new CustomTypefaceSpan("", font), 0, SS.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ActionBar mAction = getSupportActionBar();
        mAction.setIcon(R.mipmap.ic_launcher);
        mAction.setDisplayShowHomeEnabled(true);
        mAction.setDisplayShowTitleEnabled (true);
        mAction.setDisplayUseLogoEnabled(true);
        mAction.setTitle (SS);

        // Listview Group click listener
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning false leaves the default expand and collapse behaviour in place.
                return false;
            }
        });

        // Listview Group expanded listener
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {

            }
        });

        // Listview Group collasped listener
        expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {

            }
        });

        // Listview on child click listener
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // False marks the click as not consumed, so the list does its default handling.
                return false;
            }
        });
    }

    /*
     * Preparing the list data
     */
    private void prepareListData() {
        // New collections are assigned before the thread starts, so the thread and the handler
        // work on the same instances.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The request uses the device id and key in the static Licenza fields, which must
                // already have been loaded.
                ServiceApp listaistruzioni = new ServiceApp();
                listaistruzioni.idDispositivo = Licenza.idDispositivo;
                listaistruzioni.key = Licenza.key;
                String risultato = listaistruzioni.Istruzioni();
                try
                        {

                            // The response must be a JSON array of objects with "domanda" and
                            // "risposta"; a non-array reply or a missing field throws
                            // JSONException and ends parsing.
                            JSONArray json = new JSONArray(risultato);
                            for (int i = 0; i < json.length(); i++)
                            {
                                // Each element is read as a string and parsed again as an object.
                                JSONObject js = new JSONObject(json.getString(i));
                                List<String> rispostaIstruzioni = new ArrayList<String>();
                                listDataHeader.add(js.getString("domanda"));
                                rispostaIstruzioni.add(js.getString("risposta"));
                                // Example: [{"domanda":"Q1","risposta":"A1"}] gives header ["Q1"]
                                // and map {"Q1":["A1"]}.
                                listDataChild.put(js.getString("domanda"), rispostaIstruzioni); // Header, Child data
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
               // Sent after the try/catch, so the spinner is cleared on failure as well as on
               // success.
               handler.sendEmptyMessage(0);
            }
        }).start();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dettaglio, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Global g = new Global();

        switch (id)
        {
            case R.id.action_carburante:
                // If the service flag is false, a "service not enabled" toast is shown; otherwise
                // Global opens the service with this activity as context.
                if (cliente.Carburante == false)
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
                else
                    g.Carburante(this);
                break;
            case R.id.action_sinistro:
                if (cliente.Sinistro == false)
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
                else
                    g.Sinistro(this);
                break;
            case R.id.action_rimorchio:
                if (cliente.Rimorchio == false)
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
                else
                    g.Rimorchio(this);
                break;
            case R.id.action_notifiche:
                if (cliente.Notifiche == false)
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.servizio_non_abilitato), Toast.LENGTH_LONG).show();
                else
                    showNotifications();
                break;
        }

        // The superclass is called for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    private void showNotifications() {
        // Opens the notifications screen through its action string, and the extra tells it that
        // this activity opened it.
        Intent notifiche = new Intent(NotificheActivity.NOTIFICHE_ACTION);
        notifiche.putExtra(NotificheActivity.PARENT_CODE, NotificheActivity.PARENT_ISTRUZIONI_ACTIVITY);
        startActivity(notifiche);
        // This activity finishes, so going back from notifications does not return here.
        finish();
    }

}
