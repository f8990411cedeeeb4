/*
 * Shows the trouble codes read from a vehicle module through the adapter connection that
 * ToyotaConnectActivity's static methods wrap, with a definition for each code. On creation it
 * builds the list, the ad row and a shared progress dialog, then reads the protocol saved in
 * shared preferences. With no saved protocol it opens SRSCheckProtocolActivity; otherwise a
 * DTCTask sends protocol-specific setup and request commands on a background thread. The text
 * after the first "53" in each reply goes to a parser, which looks up a definition in a local
 * SQLite table and posts rows to the adapter on the UI thread. The menu can re-run the read, or
 * run a protocol-specific erase task followed by a fresh read.
 */
package drarito.com.srs;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import drarito.com.adapter.AdapterDTCs;
import drarito.com.connect.ToyotaConnectActivity;
import drarito.com.model.DTCs;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.MainActivity;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

/**
 * Holds the screen's views, the list backing the adapter, the shared progress dialog and the
 * protocol name, which the background task reads and the UI thread updates.
 */
public class SRSDTCsActivity extends AppCompatActivity {
    private TextView txtAdsPro;
    private LinearLayout lnAdsView;
    private ActionBar ab;
    private ListView lvEngineDTCs;
    private ArrayList<DTCs> dsEngineDTCs;
    private ProgressDialog dialog;
    private AdapterDTCs adapterEngineDTCs;
    /**
     * Only the most recently started read is kept here, and onDestroy cancels that one.
     */
    private DTCTask task;
    /**
     * getProtocol overwrites this from shared preferences before any check reads it, so the
     * initial value is never compared; DTCTask also rewrites it from its background thread.
     */
    private String strProtocol = "Auto";
    /**
     * Only entries 0 to 3 are reached, because the second character of a code comes from two bits.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Indexed by the top two bits of a code's first hex digit: 0 gives P, 1 C, 2 B and 3 U.
     */
    protected static final char[] dtcLetters = { 'P', 'C', 'B', 'U' };
    /**
     * showDtcDefinition opens this with openOrCreateDatabase, so a missing file becomes a new
     * empty database instead of causing an open error.
     */
    private String DATABASE_NAME = "ford.bin";
    private AdView mAdView;
    private AdRequest adRequest;

    /**
     * The order matters: addControl must create the dialog, list and adapter before
     * startCheckProtocol can start a DTCTask that shows the dialog and fills the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_srsdtcs);
        setupToolbar();
        addControl();
        checkShowAds();
        startCheckProtocol();
        addEvents();
    }

    /**
     * The offline banner is the only view given a click handler, and addControl makes it visible
     * only when there was no network at creation.
     */
    private void addEvents() {
        txtAdsPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAdsOffline();
            }
        });
    }

    /**
     * Loads a banner only when online. Offline, mAdView stays null, which is why the lifecycle
     * methods check it before use. The test device id makes requests from that device receive test
     * ads.
     */
    private void checkShowAds() {
        // Begin check has Internet Connect
        if (isNetworkAvailable(SRSDTCsActivity.this)) {
            mAdView = (AdView) findViewById(R.id.adView);
            adRequest = new AdRequest.Builder()
                    .addTestDevice("491B7974225C5F3951A7697A6E990AA2")
                    .build();
            mAdView.loadAd(adRequest);
        }
        // End check has Internet Connect
    }

    /**
     * True only when an active network exists and reports itself connected. getActiveNetworkInfo
     * returns null when there is no default network, and that case gives false.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        // Null when the screen was opened offline, because checkShowAds then never looked up the
        // view.
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /** Called when leaving the activity */
    @Override
    public void onPause() {
        // Pauses the banner before the superclass call, while onResume resumes it after.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        // cancel(true) marks the task cancelled, so AsyncTask calls onCancelled instead of
        // onPostExecute; SystemClock.sleep does not end early on an interrupt.
        if(task != null)
            task.cancel(true);
        // addControl creates the dialog during onCreate, so it can be dismissed here even when no
        // task ever ran.
        dialog.dismiss();
        super.onDestroy();
    }

    /**
     * Each call creates a new task because an AsyncTask instance can execute only once. An earlier
     * task still running is not cancelled.
     */
    public void startDtcTask() {
        task = new DTCTask();
        task.execute();
    }

    /**
     * When the list handed to the adapter is empty, adds one placeholder row with the "no DTC"
     * text and an empty status, so a finished read with no codes is not shown as a blank list.
     */
    private void checkAnhShowNoFFDtc() {
        if(dsEngineDTCs.size() == 0) {
            DTCs setDtc = new DTCs();
            setDtc.setDtcSAE(getResources().getString(R.string.str_srs_no_dtc));
            setDtc.setDtcDefinition(getResources().getString(R.string.dtc_pass_description));
            setDtc.setDtcStatus("");
            dsEngineDTCs.add(setDtc);
        }
    }

    /**
     * Reads the saved protocol first. With nothing stored, the default "Unknown" opens
     * SRSCheckProtocolActivity under request code 1, which onActivityResult handles; any other
     * value starts a read at once.
     */
    private void startCheckProtocol() {
        getProtocol();
        if(strProtocol.equalsIgnoreCase("Unknown"))
            startActivityForResult(new Intent(this, SRSCheckProtocolActivity.class), 1);
        else
            startDtcTask();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK the returned protocol is only shown. The read that follows takes the
        // protocol from shared preferences again, not from this extra.
        if(requestCode == 1) {
            if(resultCode == RESULT_OK) {
                String myProtocol = data.getStringExtra("strProtocol");
                Toast.makeText(this, myProtocol, Toast.LENGTH_SHORT).show();
                startDtcTask();
            } else {
                // Protocol not detect
                Toast.makeText(this, getResources().getString(R.string.str_srs_sys_not_support), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The theme must provide an action bar, because the result of getSupportActionBar is used
     * directly.
     */
    private void setupToolbar() {
        ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setHomeAsUpIndicator(R.mipmap.ic_keyboard_arrow_left_white_36dp);
    }

    /**
     * Creates the one progress dialog that every task shows, then binds the adapter to a new empty
     * list. Exactly one of the ad row and the offline banner is made visible, based on the network
     * state at creation.
     */
    private void addControl() {
        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.str_name_diaglog_dtc_tab));
        dialog.setCanceledOnTouchOutside(false);

        lvEngineDTCs = (ListView) findViewById(R.id.lvEngineDTCs);
        dsEngineDTCs = new ArrayList<>();
        adapterEngineDTCs = new AdapterDTCs(this, R.layout.custom_row_dtc, dsEngineDTCs);
        lvEngineDTCs.setAdapter(adapterEngineDTCs);

        // View Ads Share
        txtAdsPro = (TextView)findViewById(R.id.txtAdsPro);
        lnAdsView = (LinearLayout)findViewById(R.id.lnAds);
        txtAdsPro.setVisibility(View.GONE);
        lnAdsView.setVisibility(View.GONE);
        if (isNetworkAvailable(SRSDTCsActivity.this)) {
            lnAdsView.setVisibility(View.VISIBLE);
        }else {
            txtAdsPro.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing key gives "Unknown", the value startCheckProtocol tests for. The other callers
     * compare the result, ignoring case, against the three protocol names.
     */
    private void getProtocol() {
        SharedPreferences pre = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        strProtocol = pre.getString("strSRSProtocol", "Unknown");
    }

    /**
     * Tries the Play Store app link first and falls back to the web search page. A toast appears
     * only when no activity handles either intent.
     */
    private void clickAdsOffline() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=samplepublisher"));
        if (MyStartActivity(intent) == false) {
            intent.setData(Uri.parse("http://play.google.com/store/search?q=samplepublisher"));
            if (MyStartActivity(intent) == false) {
                Toast.makeText(this, "Could not open Play Store, please install the Play Store.", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Turns the exception thrown when no activity can handle the intent into a false result, so
     * the caller can try its fallback.
     */
    private boolean MyStartActivity(Intent aIntent) {
        try
        {
            startActivity(aIntent);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Decodes CAN DTC text after the "53" reply byte: two characters (the code count), then four
     * characters a code, read at 2, 6, 10 and so on. The first of those four sets the letter and
     * second digit; the next three are copied as-is. Example: "xx0123" gives P0123 and "xx9A01"
     * gives B1A01.
     * Parsing stops at the first P0000. A short tail throws StringIndexOutOfBoundsException, which
     * is caught and logged, so it also ends the parse.
     */
    private void parserCANDTCs(String dataRep, int bienNhanBietDTCsStatus) {
        try {
            // Text of two characters or fewer holds at most the count, so nothing is parsed.
            if(dataRep.length() > 2) {
                for(int i = 0; i < dataRep.length();) {
                    // Skips the count before the first code, and the last two characters of the
                    // previous code before each later one.
                    i += 2;
                    String dtc = "";
                    // Runs once per code. With its i++ on exit, each pass moves four characters on.
                    for(int j = 0; j < 1; j++, i++) {
                        dtc = "";

                        // Shifting the digit into the high nibble lets the masks read its top two
                        // bits for the letter and its low two bits for the digit. For 'D', the
                        // value is 0xD0, (0xD0 & 0xC0) >> 6 = 3 gives U, and (0xD0 & 0x30) >> 4 =
                        // 1 gives 1.
                        byte val = hexDigitToHighNibble(dataRep.charAt(i));
                        int b1 = (val & 0xC0) >> 6;
                        int b2 = (val & 0x30) >> 4;
                        dtc += dtcLetters[b1];
                        dtc += hexArray[b2];

                        i++; // next byte
                        dtc += dataRep.substring(i, i + 3);

                        // The return ends the whole parse, not just this code, so codes after
                        // P0000 in the same reply are not added.
                        if(dtc.equals("P0000")) {
                            return;
                        }

                        DTCs setDtc = new DTCs();
                        setDtc.setDtcSAE(dtc);
                        // The lookup runs on the calling background thread and opens the database
                        // on each call. If it throws, the catch below ends this reply's parse.
                        setDtc.setDtcDefinition(showDtcDefinition(dtc.trim()));
                        // DTCTask's readers pass 1 for current and 2 for history. A value outside
                        // 1 to 4 leaves the row without a status.
                        if(bienNhanBietDTCsStatus == 1)
                            setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_current_status));    //"ENGINE_CURRENT_DTCs"
                        else if(bienNhanBietDTCsStatus == 2)
                            setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_history_status));   //"ENGINE_HISTORY_DTCs"
                        else if(bienNhanBietDTCsStatus == 3)
                            setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_pending_status));
                        else if(bienNhanBietDTCsStatus == 4)
                            setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_pernament_status));
                        // Slows each insert. The row is added through the adapter on the UI thread.
                        SystemClock.sleep(50);
                        // Each code gets a new DTCs object, so each posted lambda adds its own
                        // row.
                        runOnUiThread(() -> adapterEngineDTCs.add(setDtc));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here, whether an index error or a database error, stops this reply's
            // parse. It is not rethrown, so DTCTask's readFailed stays false.
            Log.e("ToyoCanType2", e.toString());
        }
    }

    /**
     * Decodes K-line code text that has no count in front: four characters per code, starting at
     * 0, three codes per outer pass until the text runs out. Example: "01239A01" gives P0123 and
     * then B1A01, after which charAt(8) throws, is caught and ends the parse. A P0000 also stops
     * it.
     */
    private void parserKW2000DTCsNoOffset(String dataRep, int bienNhanBietDTCsStatus) {
        try {
            if(dataRep.length() > 2) {
            }
            // i only moves inside the inner loop, by one after the letter digit and by three after
            // the substring, so each code takes exactly four characters.
            for(int i = 0; i < dataRep.length(); ) {
                for(int j = 0; j < 3; j++) {
                    String dtc = "";
                    byte val = hexDigitToHighNibble(dataRep.charAt(i));
                    int b1 = (val & 0xC0) >> 6;
                    int b2 = (val & 0x30) >> 4;

                    dtc += dtcLetters[b1];
                    dtc += hexArray[b2];
                    i++;
                    // With this pause and the one before the post, each code costs 200 ms, so ten
                    // codes add about two seconds to the read.
                    SystemClock.sleep(100);
                    dtc += dataRep.substring(i, i + 3);
                    if(dtc.equals("P0000")) {
                        return;
                    }

                    DTCs setDtc = new DTCs();
                    setDtc.setDtcSAE(dtc);
                    setDtc.setDtcDefinition(showDtcDefinition(dtc.trim()));
                    if(bienNhanBietDTCsStatus == 1)
                        setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_current_status));    //"ENGINE_CURRENT_DTCs"
                    else if(bienNhanBietDTCsStatus == 2)
                        setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_history_status));   //"ENGINE_HISTORY_DTCs"
                    else if(bienNhanBietDTCsStatus == 3)
                        setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_pending_status));
                    else if(bienNhanBietDTCsStatus == 4)
                        setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_pernament_status));
                    SystemClock.sleep(100);
                    // Rows go to the adapter on the UI thread because this method runs on
                    // DTCTask's background thread.
                    runOnUiThread(() -> adapterEngineDTCs.add(setDtc));
                    i += 3;
                }
            }
        } catch (Exception e) {
            // The exception is only printed, so the reader that called this carries on as if the
            // parse had finished.
            e.printStackTrace();
        }
    }

    /**
     * Returns the definition column (index 2) of the last GENERIC row whose codes column equals
     * the code. Returns null if there is no match. It opens the database on every call and closes
     * it again.
     */
    private String showDtcDefinition(String code) {
        String dtc = null;
        // The handle is stored in MainActivity's static field and closed before returning. If the
        // file has no GENERIC table, the query throws and the calling parser's catch ends its
        // parse.
        MainActivity.database = openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        Cursor cursor = MainActivity.database.query("GENERIC", null, "codes=?", new String[]{code}, null, null, null);
        while (cursor.moveToNext()) {
            dtc = cursor.getString(2);
        }
        cursor.close();
        MainActivity.database.close();
        return dtc;
    }

    /**
     * Character.digit gives 0 to 15 for a hex digit and -1 for anything else. After the shift and
     * the byte cast, F (0xF0) and -1 (0xFFFFFFF0) both become -16, so a non-hex character decodes
     * the same as F.
     */
    private byte hexDigitToHighNibble(char s) {
        return (byte) (Character.digit(s, 16) << 4);
    }

    /**
     * Plays the same slide-out animation pair as the home button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * The inflated menu holds the relink and erase items handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_engine_dtc, menu);
        return true;
    }

    /**
     * The three checks are separate ifs, and every case falls through to the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
        // Starts a read without checking the protocol. An unmatched protocol makes DTCTask return
        // 0, which only dismisses the dialog.
        if(id == R.id.action_engine_relink) {
            startDtcTask();
        }
        if(id == R.id.action_engine_erase) {
            // Reads the protocol again because the check activity may have saved it after
            // onCreate. If no name matches, nothing is erased or read.
            getProtocol();
            // Kiểm tra Protocol của xe
            if (strProtocol.equalsIgnoreCase("KW2000 Typy1")) {
                // execute() puts both tasks on AsyncTask's default serial executor, so the read's
                // background work starts only after the erase's background work ends.
                EraseKWTask eraseTask = new EraseKWTask();
                eraseTask.execute();
                startDtcTask();
            } else if (strProtocol.equalsIgnoreCase("CAN 500k")) {
                EraseCANTask eraseUdsTask = new EraseCANTask();
                eraseUdsTask.execute();
                startDtcTask();
            } else if (strProtocol.equalsIgnoreCase("KW2000 Type2")) {
                EraseKWTask eraseTask = new EraseKWTask();
                eraseTask.execute();
                startDtcTask();
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Wakes the module, sends the two clear commands over the shared connection, then reports on
     * the UI thread whether either clear was acknowledged. The dialog it shows is dismissed by the
     * DTCTask started right after it.
     */
    class EraseCANTask extends AsyncTask<Void, Boolean, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {

                boolean eraseStatus = false;
                boolean eraseStatus04 = false;
                boolean eraseStatus54 = false;

                // Ngắt liên lạc
                for(int i = 0; i < 3; i++) {
                    // Up to three tries. Setting i to 3 ends the loop once the reply contains 7E,
                    // but the 50 ms pause still runs after that last pass.
                    ToyotaConnectActivity.sendCommand("3E");
                    String strINT3E = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (strINT3E.contains("7E"))
                        i = 3;
                    SystemClock.sleep(50);
                }
                for(int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("3E01");
                    String strINT3E01 = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (strINT3E01.contains("7E"))
                        i = 3;
                    SystemClock.sleep(50);
                }

                // Clear from Ram
                for(int i = 0; i < 2; i++) {
                    ToyotaConnectActivity.sendCommand("04");
                    String strINT04 = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    // 44 here and 54 below are the request bytes 04 and 14 plus 0x40, the same
                    // relation as 7E to 3E, C1 to 81 and 53 to 13 elsewhere in this class.
                    if (strINT04.contains("44")) {
                        eraseStatus04 = true;
                        i = 3;
                    }
                }
                // Clear from Flash
                for(int i = 0; i < 2; i++) {
                    // Two tries with no pause between them, unlike the wake-up loops; i = 3 exits
                    // early on a match.
                    ToyotaConnectActivity.sendCommand("14");
                    String strINT14 = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (strINT14.contains("54")) {
                        eraseStatus54 = true;
                        i = 3;
                    }
                }

                // Success means at least one of the two clears was acknowledged.
                if((eraseStatus04 == true) || (eraseStatus54 == true))
                    eraseStatus = true;
                // publishProgress passes the result to onProgressUpdate on the UI thread. An
                // exception skips it, so no toast appears.
                publishProgress(eraseStatus);
            } catch (Exception e) {
                Log.e("Eloi", e.toString());
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            // "Erase sent!" means the commands went out but neither acknowledgement was seen.
            if(values[0])
                Toast.makeText(SRSDTCsActivity.this, "Erase Ok", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(SRSDTCsActivity.this, "Erase sent!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Same shape as EraseCANTask, but it wakes the module with 81, expects C1, and sends 14 before
     * 04.
     */
    class EraseKWTask extends AsyncTask<Void, Boolean, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                boolean eraseStatus = false;
                boolean eraseStatus04 = false;
                boolean eraseStatus54 = false;

                // Ngắt liên lạc nhiều lần 0x81 v0x -> 0xC1
                for(int i = 0; i < 3; i++) {
                    // Up to three tries with 100 ms pauses; a reply containing C1 ends the loop
                    // early.
                    ToyotaConnectActivity.sendCommand("81");
                    String strINT81 = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (strINT81.contains("C1"))
                        i = 3;
                    SystemClock.sleep(100);
                }
                for(int i = 0; i < 2; i++) {
                    ToyotaConnectActivity.sendCommand("14");
                    String strINT14 = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (strINT14.contains("54")) {
                        i = 3;
                        eraseStatus54 = true;
                    }
                }
                for(int i = 0; i < 2; i++) {
                    ToyotaConnectActivity.sendCommand("04");
                    String strINT04 = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (strINT04.contains("44")) {
                        eraseStatus04 = true;
                        i = 3;
                    }
                }

                // As in the CAN erase, either acknowledgement counts as success.
                if((eraseStatus04 == true) || (eraseStatus54 == true))
                    eraseStatus = true;
                publishProgress(eraseStatus);
            } catch (Exception e) {
                Log.e("Eloi", e.toString());
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            if(values[0])
                Toast.makeText(SRSDTCsActivity.this, "Erase Ok", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(SRSDTCsActivity.this, "Erase Sent!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reads DTCs for the stored protocol on a background thread. The result is 1 when a known
     * protocol string matched and 0 otherwise. The dialog is always dismissed; the list is only
     * refreshed for a result above zero.
     */
    class DTCTask extends AsyncTask<Void, String, Integer> {
        // Set when a read throws, so that a failed read is not shown as a clean "no DTC" pass.
        private boolean readFailed;
        /**
         * Runs on the UI thread before the background work; onPostExecute dismisses the same
         * dialog.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Integer doInBackground(Void... bin) {
            // Cleared on the UI thread, where the parsers post their rows, once any earlier read has
            // posted its own, so each read starts from an empty list.
            runOnUiThread(() -> adapterEngineDTCs.clear());
            int i = 0;
            // Reads the protocol again on this thread, so a value the check activity saved after
            // onCreate is used.
            getProtocol();
            if(strProtocol.equalsIgnoreCase("CAN 500k")) {
                readEngineDTCsType1();
                i++;
            } else if(strProtocol.equalsIgnoreCase("KW2000 Typy1")) {
                readEngineKW2000DTCs1040();
                i++;
            } else if(strProtocol.equalsIgnoreCase("KW2000 Type2")) {
                readEngineKW2000DTCs9600();
                i++;
            } else {
                i = 0;
            }
            // Only exceptions from a reader's own commands set readFailed. Parser exceptions are
            // caught inside the parsers and leave it false.
            return readFailed ? 0 : i;
        }

        /**
         * Resets the adapter and selects CAN with ATSP6, 11-bit 500 kbaud in the ELM327 command
         * set. It sets the request header 780 and the receive filter 788, keeps the session alive,
         * then asks for current (1381) and history (1382) codes.
         */
        private void readEngineDTCsType1() {
            try {
                int bienDTCsStatusCurrent = 1;
                int bienDTCsStatusHistory = 2;
                for(int i = 0; i < 3; i++) {
                    // Retries the reset until the reply contains the text ATZ, at most three
                    // times.
                    ToyotaConnectActivity.sendCommand("ATZ");
                    String strATZ = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if(strATZ.contains("ATZ"))
                        i = 3;
                }
                // These replies are read and dropped, so each is taken off the connection before
                // the next command is sent.
                ToyotaConnectActivity.sendCommand("ATSP6");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                ToyotaConnectActivity.sendCommand("ATSH780");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                ToyotaConnectActivity.sendCommand("ATCRA788");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                // 3E Tester Present
                for(int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("3E");
                    String strINT3E00 = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (strINT3E00.contains("7E"))
                        i = 3;
                    SystemClock.sleep(50);
                }
                for(int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("3E01");
                    String strINT3E01 = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (strINT3E01.contains("7E"))
                        i = 3;
                    SystemClock.sleep(50);
                }

                // DTC Current Command
                for(int i = 0; i < 3; i++) {
                    // Waits 300 ms before reading. A reply without 53 is retried, up to three
                    // sends in all.
                    ToyotaConnectActivity.sendCommand("1381");
                    SystemClock.sleep(300);
                    final String res = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        // With limit 2, everything after the first 53 stays one part, so the
                        // parser runs once on the whole code text.
                        String[] byteSplit = res.split("53", 2);
                        for (int j = 1; j < byteSplit.length; j++) {
                            String byteSplitSau53 = byteSplit[j];
                            parserCANDTCs(byteSplitSau53, bienDTCsStatusCurrent);
                        }
                        i = 3;
                    }
                }
                // DTC History Command
                for(int i = 0; i < 3; i++) {
                    // Same retry pattern for history codes; these rows get status 2.
                    ToyotaConnectActivity.sendCommand("1382");
                    SystemClock.sleep(300);
                    final String res = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if(res.contains("53")) {
                        String[] byteSplit = res.split("53", 2);
                        for(int j = 1; j < byteSplit.length; j++) {
                            String byteSplitSau53 = byteSplit[j];
                            parserCANDTCs(byteSplitSau53, bienDTCsStatusHistory);
                        }
                        i = 3;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                readFailed = true;
            }
        }

        /**
         * Same sequence over K-line: ATSP5 selects ISO 14230-4 KWP with fast init, the header is
         * 81 58 F0, 81 opens the session, and codes come from 1381 and 1382 with 100 ms waits.
         */
        private void readEngineKW2000DTCs1040() {
            try {
                int bienDTCsStatusCurrent = 1;
                int bienDTCsStatusHistory = 2;
                // Đặt tốc độ truyền
                for(int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("ATZ");
                    String strATZNoSpaces = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if(strATZNoSpaces.contains("ATZ"))
                        i = 3;
                }
                ToyotaConnectActivity.sendCommand("ATSP5");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                // Đặt header
                ToyotaConnectActivity.sendCommand("ATSH81 58 F0");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                // Ngắt liên lạc nhiều lần 0x81 với 0x0x -> 0xC1
                for(int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("81");
                    String strINT81 = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (strINT81.contains("C1"))
                        i = 3;
                    SystemClock.sleep(100);
                }

                // DTC Current Command
                for(int i = 0; i < 3; i++) {
                    // At most three sends; the first reply that contains 53 is parsed and ends the
                    // loop.
                    ToyotaConnectActivity.sendCommand("1381");
                    SystemClock.sleep(100);
                    final String res = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        // The reply is one message, so the limit 2 splits only at its first "53";
                        // a "53" inside the code data stays part of the codes.
                        String[] byteSplit = res.split("53", 2);
                        for (int j = 1; j < byteSplit.length; j++) {
                            String byteSplitSau53 = byteSplit[j];
                            parserKW2000DTCsNoOffset(byteSplitSau53, bienDTCsStatusCurrent);
                        }
                        i = 3;
                    }
                }
                // DTC History Command
                for(int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("1382");
                    SystemClock.sleep(100);
                    final String res = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if(res.contains("53")) {
                        String[] byteSplit = res.split("53", 2);
                        for(int j = 1; j < byteSplit.length; j++) {
                            String byteSplitSau53 = byteSplit[j];
                            parserKW2000DTCsNoOffset(byteSplitSau53, bienDTCsStatusHistory);
                        }
                        i = 3;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                readFailed = true;
            }
        }

        /**
         * Differs from readEngineKW2000DTCs1040 in two ways: ATIB96 sets the ELM327 ISO baud rate
         * to 9600, and codes are requested with 130000 and 1300FF instead of 1381 and 1382.
         */
        private void readEngineKW2000DTCs9600() {
            try {
                int bienDTCsStatusCurrent = 1;
                int bienDTCsStatusHistory = 2;
                // Đặt tốc độ truyền
                for(int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("ATZ");
                    String strATZNoSpaces = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if(strATZNoSpaces.contains("ATZ"))
                        i = 3;
                }
                ToyotaConnectActivity.sendCommand("ATSP5");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                // Sent after the protocol is chosen and before the header, in the same order as
                // the other setup replies, which are read and dropped.
                ToyotaConnectActivity.sendCommand("ATIB96");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                // Đặt header
                ToyotaConnectActivity.sendCommand("ATSH81 58 F0");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                // Ngắt liên lạc nhiều lần 0x81 với 0x0x -> 0xC1
                for(int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("81");
                    String strINT81 = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (strINT81.contains("C1"))
                        i = 3;
                    SystemClock.sleep(100);
                }

                // DTC Current Command
                for(int i = 0; i < 3; i++) {
                    // Rows parsed from this reply get the current status (1); rows from 1300FF
                    // below get the history status (2).
                    ToyotaConnectActivity.sendCommand("130000");
                    SystemClock.sleep(100);
                    final String res = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        String[] byteSplit = res.split("53", 2);
                        for (int j = 1; j < byteSplit.length; j++) {
                            String byteSplitSau53 = byteSplit[j];
                            parserKW2000DTCsNoOffset(byteSplitSau53, bienDTCsStatusCurrent);
                        }
                        i = 3;
                    }
                }
                // DTC History Command
                for(int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("1300FF");
                    SystemClock.sleep(100);
                    final String res = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if(res.contains("53")) {
                        String[] byteSplit = res.split("53", 2);
                        for(int j = 1; j < byteSplit.length; j++) {
                            String byteSplitSau53 = byteSplit[j];
                            parserKW2000DTCsNoOffset(byteSplitSau53, bienDTCsStatusHistory);
                        }
                        i = 3;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                readFailed = true;
            }
        }

        /**
         * Nothing in this task calls publishProgress, so this hook is never reached with data.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

        }

        /**
         * The rows posted with runOnUiThread were queued on the main thread before doInBackground
         * returned, so they are in the adapter before this runs and before the empty-list
         * placeholder check.
         */
        @Override
        protected void onPostExecute(Integer i) {
            super.onPostExecute(i);
            if (i > 0) {
                checkAnhShowNoFFDtc();
                adapterEngineDTCs.notifyDataSetChanged();
            }
            // Dismissed for every result, including 0, which also closes the dialog shown by an
            // erase task started just before.
            dialog.dismiss();
        }
    }

}
