/*
 * Reads diagnostic trouble codes from one vehicle control unit through a Wi-Fi adapter link, lists
 * them with definitions from a local SQLite database, and can ask the unit to erase them. The
 * protocol name comes from shared preferences. If none is stored, a protocol-check activity runs
 * first; otherwise DTCTask starts at once. The read task configures the adapter for the saved
 * protocol and sends a read request. It passes the hex reply, minus everything up to the
 * positive-response byte, to one of three parsers, which post one row per code to the list on the
 * UI thread. The menu's erase item queues the matching erase task and then a fresh read. All tasks
 * share the one ProgressDialog and adapter owned by this activity.
 */
package drarito.com.abs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import drarito.com.adapter.AdapterDTCs;
import drarito.com.connect.ToyotaWifiConnectActivity;
import drarito.com.model.DTCs;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.MainActivity;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

public class ABSDTCsWifiActivity extends AppCompatActivity {

    private ListView lvEngineDTCs;
    /**
     * Backing list handed to the adapter in addControl; checkAnhShowNoFFDtc adds to it directly
     * rather than through the adapter.
     */
    private ArrayList<DTCs> dsEngineDTCs;
    private AdapterDTCs adapterEngineDTCs;
    /**
     * Latest read task only; startDtcTask replaces it, so onDestroy cancels just the most recent
     * read.
     */
    private DTCTask task;
    /**
     * One dialog shared by the read and erase tasks; it is shown in each onPreExecute and
     * dismissed only by DTCTask.onPostExecute or onDestroy.
     */
    private ProgressDialog dialog;
    /**
     * Holds its initial value only until getProtocol runs, which happens in onCreate before any
     * use; the branches compare it case-insensitively against fixed protocol names.
     */
    private String strProtocol = "Auto";
    /**
     * Indexed by the top two bits of a code's first hex digit: 0 gives P, 1 gives C, 2 gives B, 3
     * gives U.
     */
    protected static final char[] dtcLetters = {'P', 'C', 'B', 'U'};
    /**
     * Supplies the code's second character from bits 5-4 of the first hex digit, so only indexes 0
     * to 3 are ever used here.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private TextView txtAdsPro;
    private ActionBar ab;
    /**
     * Name of the database that showDtcDefinition opens for every code it looks up.
     */
    private String DATABASE_NAME = "ford.bin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absdtcs_wifi);
        setupToolbar();
        // addControl must come before startCheckProtocol, because starting a read shows the dialog
        // and clears the adapter, and both are created here.
        addControl();
        startCheckProtocol();
        addEvents();
    }

    private void addEvents() {
        txtAdsPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAdsOffline();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // cancel(true) also interrupts the worker thread, so a read blocked in a sleep stops
        // early; rows already queued for the UI thread are still delivered.
        if (task != null) {
            task.cancel(true);
        }
        // The dialog is created in onCreate and is never null here; dismissing it keeps a showing
        // dialog from outliving its window.
        dialog.dismiss();
        super.onDestroy();
    }

    public void startDtcTask() {
        // A fresh AsyncTask is needed each time, since an AsyncTask instance can be executed only
        // once.
        task = new DTCTask();
        task.execute();
    }

    private void checkAnhShowNoFFDtc() {
        // Adds a placeholder row with empty status only when no code row was posted, so the list
        // never appears blank after a successful read.
        if (dsEngineDTCs.size() == 0) {
            DTCs setDtc = new DTCs();
            setDtc.setDtcSAE(getResources().getString(R.string.str_abs_no_dtc));
            setDtc.setDtcDefinition(getResources().getString(R.string.dtc_pass_description));
            setDtc.setDtcStatus("");
            dsEngineDTCs.add(setDtc);
        }
    }

    private void startCheckProtocol() {
        getProtocol();
        // "Unknown" is the default getProtocol returns when nothing is stored, so this branch
        // covers a first run before any protocol has been saved.
        if (strProtocol.equalsIgnoreCase("Unknown")) {
            Intent intent = new Intent(this, ABSCheckProtocolWifiActivity.class);
            // Request code 1 is the value onActivityResult checks.
            startActivityForResult(intent, 1);
        } else {
            startDtcTask();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned name is only shown. DTCTask reads the protocol from preferences
                // again, so the read sends commands only if that preference now holds one of the
                // three known names.
                String myProtocol = data.getStringExtra("strProtocol");
                Toast.makeText(this, myProtocol, Toast.LENGTH_SHORT).show();
                startDtcTask();
            } else {
                // Any result other than RESULT_OK, including a back press from the check activity,
                // starts no read.
                Toast.makeText(this, getResources().getString(R.string.str_abs_sys_not_support), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setupToolbar() {
        ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setHomeAsUpIndicator(R.mipmap.ic_keyboard_arrow_left_white_36dp);
    }

    private void addControl() {
        // Touches outside the dialog do not close it, so the progress indicator stays up until a
        // task dismisses it.
        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.str_name_diaglog_dtc_tab));
        dialog.setCanceledOnTouchOutside(false);
        lvEngineDTCs = (ListView) findViewById(R.id.lvEngineDTCs);
        dsEngineDTCs = new ArrayList<>();
        adapterEngineDTCs = new AdapterDTCs(this, R.layout.custom_row_dtc, dsEngineDTCs);
        lvEngineDTCs.setAdapter(adapterEngineDTCs);
        txtAdsPro = (TextView) findViewById(R.id.txtAdsPro);
    }

    private void getProtocol() {
        SharedPreferences pre = getSharedPreferences("sharedPreferences",
                MODE_PRIVATE);
        // Reads the same preferences key each time, so a value saved by the protocol-check
        // activity is picked up on the next call.
        strProtocol = pre.getString("strABSProtocol", "Unknown");//mac dinh la Unknown
    }

    private void clickAdsOffline() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Tries the store app's market: scheme first; if no activity can handle it, the web URL
        // below is used instead.
        intent.setData(Uri.parse("market://search?q=sampledev"));
        if (!MyStartActivity(intent)) {
            // The same search over http, opened by a browser; the toast appears only if neither
            // intent can be resolved.
            intent.setData(Uri.parse("http://play.google.com/store/search?q=sampledev"));
            if (!MyStartActivity(intent)) {
                Toast.makeText(this, "Could not open Play Store, please install the Play Store.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Turns ActivityNotFoundException into false, so the caller can try the next intent instead of
     * crashing.
     */
    private boolean MyStartActivity(Intent aIntent) {
        try {
            startActivity(aIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="P Mode:(Engine DTCs),U Mode(CAN bus System),B Mode(Body Electrical System), C(Chassis)">
    private void parserCANUDSDTCs(String dataRep) {
        // Runs on DTCTask's worker thread. Any index error from a short or ragged hex string is
        // caught below and ends the parse, and rows already posted stay in the list.
        try {
            // Strings of two characters or fewer hold no code, so nothing is posted for them.
            if (dataRep.length() > 2) {
                int begin, i, j;
                int ch1, ch2;
                // Skips four hex characters, then reads a four-character code. Eight characters
                // separate the start of each code from the next, and the four in between are never
                // read. For "0208" + "0123" + "XXXX" + "4456" + "...", the codes come from "0123"
                // and then "4456".
                for (i = 0, begin = 0; begin < dataRep.length(); i++) {
                    begin = begin + 4;
                    // The inner loop runs exactly once per outer pass.
                    for (j = 0; j < 1; j++) {
                        String dtc = "";

                        byte b1 = hexDigitToHighNibble(dataRep.charAt(begin));
                        // Worked example: digit '9' gives 0x90, so ch1 = 2 ('B') and ch2 = 1
                        // ('1'), and "9ABC" becomes "B1ABC". Digit '0' with "0123" gives "P0123".
                        ch1 = (b1 & 0xC0) >> 6;
                        ch2 = (b1 & 0x30) >> 4;
                        dtc += dtcLetters[ch1];
                        dtc += hexArray[ch2];
                        begin = begin + 1;
                        // The three characters after the first digit are copied unchanged as the
                        // last three characters of the code.
                        dtc = dtc + dataRep.substring(begin, begin + 3);
                        // check p0000 is mean there's no code
                        if (dtc.equals("P0000")) return;
                        DTCs setDtc = new DTCs();
                        setDtc.setDtcSAE(dtc);
                        setDtc.setDtcDefinition(showDtcDefinition(dtc.trim()));
                        setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_current_status));
                        // Safe to sleep because the parser runs off the UI thread; it spaces out
                        // the rows as they appear in the list.
                        SystemClock.sleep(100);
                        // Adapter changes must happen on the main thread. setDtc is a new object
                        // on each pass, so each posted lambda adds its own row.
                        runOnUiThread(() -> adapterEngineDTCs.add(setDtc));
                    }
                    // Moves past the last three characters of the code plus four skipped
                    // characters, which the next pass's +4 completes to the eight-character
                    // stride.
                    begin = begin + 3;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parserCANDTCs(String dataRep, int bienNhanBietDTCsStatus) {
        try {
            if (dataRep.length() > 2) {
                int begin, i, j;
                int ch1, ch2;
                // Two characters are skipped, then a four-character code is read, then one more
                // character is skipped here and two at the top of the next pass. For "02" + "0123"
                // + "4456", the codes are P0123 and C0456.
                for (i = 0, begin = 0; begin < dataRep.length(); i++) {
                    begin = begin + 2; // số lượng DTCs trong 1 khung
                    for (j = 0; j < 1; j++) {
                        String dtc = "";

                        byte b1 = hexDigitToHighNibble(dataRep.charAt(begin));
                        ch1 = (b1 & 0xC0) >> 6;
                        ch2 = (b1 & 0x30) >> 4;
                        dtc += dtcLetters[ch1];
                        dtc += hexArray[ch2];
                        begin = begin + 1;
                        dtc = dtc + dataRep.substring(begin, begin + 3);
                        // check p0000 is mean there's no code
                        if (dtc.equals("P0000")) return;
                        DTCs setDtc = new DTCs();
                        setDtc.setDtcSAE(dtc);
                        setDtc.setDtcDefinition(showDtcDefinition(dtc.trim()));
                        // Maps the status argument to a label: 1 gives current, 2 history, 3
                        // pending, 4 permanent. Any other value leaves the row's status unset.
                        if (bienNhanBietDTCsStatus == 1) {
                            setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_current_status));
                        } else if (bienNhanBietDTCsStatus == 2) {
                            setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_history_status));
                        } else if (bienNhanBietDTCsStatus == 3) {
                            setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_pending_status));
                        } else if (bienNhanBietDTCsStatus == 4) {
                            setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_pernament_status));
                        }
                        SystemClock.sleep(50);
                        runOnUiThread(() -> adapterEngineDTCs.add(setDtc));
                    }
                    begin = begin + 1;
                }
            }
        } catch (Exception e) {
            // Parse errors are only logged here; they do not set DTCTask.readFailed, so the rows
            // posted before the error are still shown as a normal result.
            Log.e("ToyoCanType2", e.toString());
        }
    }

    private void parserKW2000DTCsNoOffset(String dataRep, int bienNhanBietDTCsStatus) {
        try {
            int begin, i, j;
            int ch1, ch2;
            if (dataRep.length() <= 2) {
            }

            // Codes start at offset 0 and are packed back to back, four hex characters each. Each
            // outer pass reads three of them, so "0123" + "4456" + "9ABC" gives P0123, C0456 and
            // B1ABC.
            for (i = 0, begin = 0; begin < dataRep.length(); i++) {
                    for (j = 0; j < 3; j++) {
                        String dtc = "";

                        byte b1 = hexDigitToHighNibble(dataRep.charAt(begin));
                        ch1 = (b1 & 0xC0) >> 6;
                        ch2 = (b1 & 0x30) >> 4;
                        dtc += dtcLetters[ch1];
                        dtc += hexArray[ch2];
                        begin = begin + 1;
                        // Together with the sleep below, each code costs about 200 ms on the
                        // worker thread.
                        SystemClock.sleep(100);
                        dtc = dtc + dataRep.substring(begin, begin + 3);
                        // check p0000 is mean there's no code
                        if (dtc.equals("P0000")) return;
                        DTCs setDtc = new DTCs();
                        setDtc.setDtcSAE(dtc);
                        setDtc.setDtcDefinition(showDtcDefinition(dtc.trim()));
                        if (bienNhanBietDTCsStatus == 1) {
                            setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_current_status));
                        } else if (bienNhanBietDTCsStatus == 2) {
                            setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_history_status));
                        } else if (bienNhanBietDTCsStatus == 3) {
                            setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_pending_status));
                        } else if (bienNhanBietDTCsStatus == 4) {
                            setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_pernament_status));
                        }
                        SystemClock.sleep(100);
                        runOnUiThread(() -> adapterEngineDTCs.add(setDtc));
                        // Advances to the next packed code; the outer loop condition is checked
                        // only after all three inner passes.
                        begin = begin + 3;
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the database, queries table GENERIC for rows whose codes column equals the code, takes
     * column index 2 from the last matching row, and closes the database again. The result is null
     * when no row matches.
     */
    private String showDtcDefinition(String code) {
        // The handle is stored in MainActivity's static field and closed before returning, so it
        // is not left open between lookups.
        MainActivity.database = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        Cursor c = MainActivity.database.query("GENERIC", null, "codes=?", new String[]{code}, null, null, null);
        String dtcDefinition = null;
        // If more than one row matches, each later row overwrites the earlier value.
        while (c.moveToNext()) {
            dtcDefinition = c.getString(2);

        }
        c.close();
        MainActivity.database.close();
        return dtcDefinition;
    }

    private byte hexDigitToHighNibble(char s) {
        // Character.digit returns -1 for a non-hex character; shifted and cast, that gives 0xF0,
        // which the parsers decode as "U3".
        return (byte) (Character.digit(s, 16) << 4);
    }
    //</editor-fold>

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation matches the one used by the home button in onOptionsItemSelected.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_engine_dtc, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
        // Starts a new read without cancelling the earlier task; the new task clears the list when
        // its own background work begins.
        if (id == R.id.action_engine_relink) {
            startDtcTask();
        }

        if (id == R.id.action_engine_erase) {
            // Protocol is reread from preferences here; for a name other than the three below, the
            // erase item does nothing.
            getProtocol();
            if (strProtocol.equalsIgnoreCase("KW2000 Fast")) {
                EraseKWTask eraseTask = new EraseKWTask();
                eraseTask.execute();
                // With AsyncTask's default serial executor, the read's background work starts only
                // after the erase task's background work has finished, so the list reflects the
                // codes left after the erase.
                startDtcTask();
            } else if (strProtocol.equalsIgnoreCase("CAN 500k Type1")) {
                EraseCANTask eraseUdsTask = new EraseCANTask();
                eraseUdsTask.execute();
                startDtcTask();
            } else if (strProtocol.equalsIgnoreCase("CAN 500k Type2")) {
                EraseCANType2Task eraseUdsTask = new EraseCANType2Task();
                eraseUdsTask.execute();
                startDtcTask();
            }
        }
        // All items, including ones handled above, still fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Erase sequence for the "CAN 500k Type2" protocol. It sends one tester-present request, then
     * one clear request, and reports the outcome with a toast. It relies on the adapter header and
     * filter left by the last Type2 read.
     */
    class EraseCANType2Task extends AsyncTask<Void, Boolean, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean eraseStatus = false;
            int i = 0;
            try {
                //-----------------
                for (i = 0; i < 3; i++) {
                    // Up to three tries. Setting i to 3 on a reply containing 7E (3E + 0x40, the
                    // positive-response convention) ends the loop early.
                    ToyotaWifiConnectActivity.sendCommand("3E00");
                    String strINT3E = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strINT3E.contains("7E")) i = 3;
                    SystemClock.sleep(50);
                }
                for (i = 0; i < 2; i++) {
                    // Up to two tries. A reply containing 54, the positive response to request 14,
                    // marks the erase as confirmed and stops retrying.
                    ToyotaWifiConnectActivity.sendCommand("14FFFFFF"); //Erase
                    String strErase = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strErase.contains("54")) {
                        eraseStatus = true;
                        break;
                    }
                }
                // Runs even when no confirmation came back, so the user sees "Erase sent!" in that
                // case. If an exception escapes, nothing is published and no toast appears.
                publishProgress(eraseStatus);
            } catch (Exception e) {
                Log.e("DtcErase", e.toString());
            }


            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            // values[0] is the single flag published from doInBackground.
            if (values[0]) {
                Toast.makeText(ABSDTCsWifiActivity.this, "Erase Ok", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ABSDTCsWifiActivity.this, "Erase sent!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class EraseCANTask extends AsyncTask<Void, Boolean, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Erase sequence for "CAN 500k Type1". After two tester-present forms, it sends both
            // clear requests, 04 and 14. It counts the erase as confirmed if either one gets its
            // positive reply, 44 or 54.
            boolean eraseStatus54 = false;
            boolean eraseStatus04 = false;
            boolean eraseStatus = false;
            int i = 0;
            try {
                //-----------------
                for (i = 0; i < 3; i++) {
                    // Each check is a substring search over the cleaned reply, so 7E anywhere in
                    // the reply counts as a match.
                    ToyotaWifiConnectActivity.sendCommand("3E");
                    String strINT3E = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strINT3E.contains("7E")) i = 3;
                    SystemClock.sleep(50);
                }
                //-----------------
                for (i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("3E01");
                    String strINT3E = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strINT3E.contains("7E")) i = 3;
                    SystemClock.sleep(50);
                }
                //-----------------
                for (i = 0; i < 2; i++) {
                    // The 04 request is sent before 14 whatever its outcome; each gets up to two
                    // tries.
                    ToyotaWifiConnectActivity.sendCommand("04"); //Erase
                    String strErase = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strErase.contains("44")) {
                        eraseStatus04 = true;
                        break;
                    }
                }
                for (i = 0; i < 2; i++) {
                    ToyotaWifiConnectActivity.sendCommand("14"); //Erase
                    String strErase = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strErase.contains("54")) {
                        eraseStatus54 = true;
                        break;
                    }
                }
                // Either confirmation alone is enough to show "Erase Ok".
                if (eraseStatus04 || eraseStatus54) eraseStatus = true;
                publishProgress(eraseStatus);
            } catch (Exception e) {
                Log.e("DtcErase", e.toString());
            }


            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            if (values[0]) {
                Toast.makeText(ABSDTCsWifiActivity.this, "Erase Ok", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ABSDTCsWifiActivity.this, "Erase sent!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Erase sequence for "KW2000 Fast". It first sends request 81 until the reply contains C1,
     * then tries clear request 14 and then 04. Each clear request gets up to two tries, and
     * success on either counts.
     */
    class EraseKWTask extends AsyncTask<Void, Boolean, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean eraseStatus54 = false;
            boolean eraseStatus04 = false;
            boolean eraseStatus = false;
            int i = 0;
            try {
                for (i = 0; i < 3; i++) {
                    // Up to three tries, 100 ms apart; setting i to 3 ends the loop once C1
                    // appears in the reply.
                    ToyotaWifiConnectActivity.sendCommand("81");
                    String strINT81 = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strINT81.contains("C1")) i = 3;
                    SystemClock.sleep(100);
                }

                for (i = 0; i < 2; i++) {
                    // The 04 request below is sent even if this one was already confirmed.
                    ToyotaWifiConnectActivity.sendCommand("14"); //Erase
                    String strErase = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strErase.contains("54")) {
                        eraseStatus54 = true;
                        break;
                    }
                }
                for (i = 0; i < 2; i++) {
                    ToyotaWifiConnectActivity.sendCommand("04"); //Erase
                    String strErase = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strErase.contains("44")) {
                        eraseStatus04 = true;
                        break;
                    }
                }
                if (eraseStatus04 || eraseStatus54) eraseStatus = true;
                publishProgress(eraseStatus);
            } catch (Exception e) {
                Log.e("DtcErase", e.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            if (values[0]) {
                Toast.makeText(ABSDTCsWifiActivity.this, "Erase Ok", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ABSDTCsWifiActivity.this, "Erase Sent!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads codes for the protocol stored in preferences and posts them to the list. onPostExecute
     * adds the empty-list placeholder and closes the dialog. The three read methods share the same
     * order of steps: adapter reset, protocol and header set-up, wake-up requests, then a read
     * request whose reply is parsed.
     */
    class DTCTask extends AsyncTask<Void, String, Integer> {
        // Set when a read throws, so that a failed read is not shown as a clean "no DTC" pass.
        private boolean readFailed;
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
            // Becomes 1 only when the protocol matches one of the three names; 0 tells
            // onPostExecute to skip the placeholder row.
            int i = 0;
            getProtocol();
            if (strProtocol.equalsIgnoreCase("CAN 500k Type1")) {
                readEngineDTCsType1();
                i++;
            } else if (strProtocol.equalsIgnoreCase("CAN 500k Type2")) {
                readEngineDTCsType2();
                i++;
            } else if (strProtocol.equalsIgnoreCase("KW2000 Fast")) {
                readEngineKW2000DTCs();
                i++;
            }
            return readFailed ? 0 : i;
        }

        /**
         * Reads codes over the "CAN 500k Type1" protocol. Requests 1381, 1382 and 1380 are sent in
         * that order, and their rows are appended in that order. The 1382 codes are labelled
         * history, and the other two are labelled current.
         */
        private void readEngineDTCsType1() {
            int i = 0;
            int bienDTCsStatusCurrent = 1;
            int bienDTCsStatusHistory = 2;
            try {
                for (i = 0; i < 3; i++) {
                    // Up to three tries. The loop stops early once the cleaned reply echoes "ATZ".
                    ToyotaWifiConnectActivity.sendCommand("ATZ");
                    String strATZ = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strATZ.contains("ATZ")) break;
                }
                // ATSP6 selects 11-bit, 500 kbaud CAN. ATSH7B0 sets the request header, and
                // ATCRA7B8 limits received frames to ID 7B8.
                ToyotaWifiConnectActivity.sendCommand("ATSP6");
                // Each reply is read and discarded, so it cannot be taken as the answer to the
                // next command.
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATSH7B0");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATCRA7B8");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);

                // Up to three tries; setting i to 3 on a reply containing 7E ends the loop early.
                for (i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("3E");
                    String strINT3E00 = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strINT3E00.contains("7E")) i = 3;
                    SystemClock.sleep(50);
                }
                for (i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("3E01");
                    String strINT3E = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strINT3E.contains("7E")) i = 3;
                    SystemClock.sleep(50);
                }
                for (i = 0; i < 3; i++) {
                    //------------------1381
                    String byteSplitSau53 = "";
                    // Up to three tries, each waiting 300 ms before reading. The first reply
                    // containing 53 is parsed and ends the loop; with no 53 after three tries,
                    // this request adds no rows.
                    ToyotaWifiConnectActivity.sendCommand("1381");
                    SystemClock.sleep(300);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        // Only the text after the first 53 is passed on, so the parser starts at
                        // the byte that follows the response code.
                        byteSplitSau53 = res.split("53", 2)[1];
                        parserCANDTCs(byteSplitSau53, bienDTCsStatusCurrent);
                        break;
                    }
                }
                for (i = 0; i < 3; i++) {
                    //------------------1382
                    String byteSplitSau53 = "";
                    // Same retry pattern as above; codes from this reply get the history label.
                    ToyotaWifiConnectActivity.sendCommand("1382");
                    SystemClock.sleep(300);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        byteSplitSau53 = res.split("53", 2)[1];
                        parserCANDTCs(byteSplitSau53, bienDTCsStatusHistory);
                        break;
                    }
                }
                for (i = 0; i < 3; i++) {
                    //------------------1380 lay ma hien tai
                    String byteSplitSau53 = "";
                    // Same retry pattern; codes from this reply get the current label, as do those
                    // from 1381.
                    ToyotaWifiConnectActivity.sendCommand("1380");
                    SystemClock.sleep(300);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        byteSplitSau53 = res.split("53", 2)[1];
                        parserCANDTCs(byteSplitSau53, bienDTCsStatusCurrent);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Marks the whole read as failed so that doInBackground returns 0 and no "no DTC"
                // placeholder is shown.
                readFailed = true;
            }
        }

        /**
         * Reads codes over "CAN 500k Type2" with one request whose reply is parsed by
         * parserCANUDSDTCs. That parser gives every row the current label.
         */
        private void readEngineDTCsType2() {
            int i = 0;
            try {
                for (i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("ATZ");
                    String strATZ = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strATZ.contains("ATZ")) break;
                }
                ToyotaWifiConnectActivity.sendCommand("ATSP6");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                // Header 760 with receive filter 768; the erase task for this protocol relies on
                // these settings still being in place.
                ToyotaWifiConnectActivity.sendCommand("ATSH760");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATCRA768");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                for (i = 0; i < 3; i++) {
                    //------------------3E00
                    ToyotaWifiConnectActivity.sendCommand("3E00");
                    String strINT3E00 = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strINT3E00.contains("7E")) i = 3;
                    SystemClock.sleep(50);
                }
                for (i = 0; i < 3; i++) {
                    String byteSplitSau59 = "";
                    // Up to three tries, 300 ms apart. Only a reply containing 59, the positive
                    // response to request 19, is parsed.
                    ToyotaWifiConnectActivity.sendCommand("190208");//lấy lỗi hiện tại
                    SystemClock.sleep(300);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("59")) {
                        byteSplitSau59 = res.split("59", 2)[1];
                        parserCANUDSDTCs(byteSplitSau59);
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                readFailed = true;
            }
        }

        /**
         * Reads codes over "KW2000 Fast". It selects the protocol, baud rate and header, sends 81
         * until C1 comes back, then sends request 13 and parses its reply with
         * parserKW2000DTCsNoOffset.
         */
        private void readEngineKW2000DTCs() {
            int i = 0;
            int bienDTCsStatusCurrent = 1;
            try {
                for (i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("ATZ");
                    String strATZ = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strATZ.contains("ATZ")) break;
                }
                // ATSP5 selects the fast-init keyword protocol, which the ATIB96 and ATSH settings
                // below then configure.
                ToyotaWifiConnectActivity.sendCommand("ATSP5");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);

                //------------------Set toc do baud ISO 9600
                ToyotaWifiConnectActivity.sendCommand("ATIB96");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                //------------------Set Header toi ecu muon giao tiep
                ToyotaWifiConnectActivity.sendCommand("ATSH81 29 F0");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                //----------------------
                for (i = 0; i < 3; i++) {
                    // Up to three tries, 100 ms apart; setting i to 3 ends the loop once the reply
                    // contains C1.
                    ToyotaWifiConnectActivity.sendCommand("81");
                    String strINT81 = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strINT81.contains("C1")) i = 3;
                    SystemClock.sleep(100);
                }
                //------------------------
                     /*-----------------------DTCs---------------------------*/

                for (i = 0; i < 3; i++) {
                    //------------------13 lay ma hien tai
                    ToyotaWifiConnectActivity.sendCommand("13");
                    SystemClock.sleep(100);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        // The reply is one message, so it is split at its first "53" only; a "53"
                        // inside the code data stays part of the codes.
                        String[] byteSplit = res.split("53", 2);
                        String byteSplitSau53 = "";
                        // With a split limit of 2 the array has at most two parts, so this body
                        // runs once, for the text after the first 53.
                        for (int k = 1; k < byteSplit.length; k++) {
                            byteSplitSau53 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau53, bienDTCsStatusCurrent);
                            // Ends the outer retry loop once a reply has been parsed.
                            i = 3;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                readFailed = true;
            }

        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        /**
         * The dialog is always dismissed. Only when a protocol was read is a placeholder row added
         * for an empty list, before notifyDataSetChanged so that the list shows it.
         */
        @Override
        protected void onPostExecute(Integer i) {
            super.onPostExecute(i);
            // Zero means either no known protocol or a failed read; the list is then left as the
            // worker thread filled it, with no placeholder.
            if (i > 0) {
                checkAnhShowNoFFDtc();
                adapterEngineDTCs.notifyDataSetChanged();
            }
            // This also closes the dialog that an erase task showed, since each erase is followed
            // by a read task.
            dialog.dismiss();//sau khi đọc xong DTCs them dong khi khong co loi
        }
    }
}
