/*
 * On start the engine protocol saved in shared preferences decides the path: "Unknown" sends the
 * user to the protocol check screen first, and any other value starts a DTC read at once. The read
 * task resets and sets up the adapter with AT commands for that protocol, sends each read request
 * and cuts the reply at its positive-response byte. It hands the rest to a parser that turns each
 * code into a DTCs row, with a definition from the GENERIC table, and posts the row to the list on
 * the UI thread. The menu can read again or erase. Erase picks a K-line or a CAN sequence from the
 * protocol and queues a fresh read behind it. One ProgressDialog is shared: every task shows it,
 * and only the read task dismisses it.
 */
package drarito.com.engine.engine;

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
import drarito.com.connect.ToyotaConnectActivity;
import drarito.com.model.DTCs;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.MainActivity;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

/**
 * Screen that reads engine trouble codes over the Bluetooth link, parses them into the list and can
 * erase them. All ECU traffic runs in AsyncTasks, so the parsers and reader methods below run off
 * the UI thread.
 */
public class EngineDTCsActivity extends AppCompatActivity {

    private ActionBar ab;
    private ListView lvEngineDTCs;
    /**
     * Backing list handed to the adapter. The parsers add rows through the adapter, and
     * checkAnhShowNoFFDtc adds its row straight to this list.
     */
    private ArrayList<DTCs> dsEngineDTCs;
    /**
     * Lives on the UI thread. Background code reaches it only through runOnUiThread.
     */
    private AdapterDTCs adapterEngineDTCs;
    /**
     * Shared by all three tasks. Only DTCTask.onPostExecute and onDestroy dismiss it.
     */
    private ProgressDialog dialog;
    /**
     * Holds only the most recent read task. Starting a new read replaces it, so onDestroy cancels
     * only that one.
     */
    private DTCTask task;

    /**
     * Indexed by a value from 0 to 15. The parsers only ever pass 0 to 3, the code's first digit.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    // Top two bits of the first DTC byte select the letter: 00 = P, 01 = C, 10 = B, 11 = U
    protected static final char[] dtcLetters = {'P', 'C', 'B', 'U'};
    /**
     * Tapping this view opens a store search, see clickAdsOffline.
     */
    private TextView txtAdsPro;
    /**
     * The "Auto" start value is overwritten by getProtocol before any decision reads it.
     */
    private String strProtocol = "Auto";

    // nhận biết protocol cho từng block
    private String strABSTypeCANrotocol = "Auto";

    /**
     * File name passed to openOrCreateDatabase in showDtcDefinition for every definition lookup.
     */
    private String DATABASE_NAME = "ford.bin";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engine_dtcs);

        // addControl must run before startCheckProtocol, since the read task shows the dialog and
        // clears the adapter that addControl creates.
        setupToolbar();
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

        // cancel(true) interrupts the worker thread, but the reads and sleeps carry on through the
        // interrupt, so a read under way runs to its end.
        if (task != null) {
            task.cancel(true);
        }
        // dialog is created in addControl during onCreate, so it is set by the time the screen is
        // destroyed.
        dialog.dismiss();
        super.onDestroy();
    }

    /**
     * An AsyncTask can be executed only once, so each read needs a new instance. Overwriting task
     * leaves any older task running until it finishes.
     */
    public void startDtcTask() {

        task = new DTCTask();
        task.execute();

    }

    /**
     * Adds one "no DTC" row only when the list is empty. It runs only after a read that returned
     * more than 0, so a failed or unknown-protocol read never shows it.
     */
    private void checkAnhShowNoFFDtc() {
        if (dsEngineDTCs.size() == 0) {
            DTCs setDtc = new DTCs();
            setDtc.setDtcSAE(getResources().getString(R.string.str_engine_no_dtc));
            setDtc.setDtcDefinition(getResources().getString(R.string.dtc_pass_description));
            setDtc.setDtcStatus("");
            dsEngineDTCs.add(setDtc);
        }
    }

    /**
     * Request code 1 here must match the check in onActivityResult.
     */
    private void startCheckProtocol() {

        getProtocol();
        if (strProtocol.equalsIgnoreCase("Unknown")) {
            startActivityForResult(new Intent(this, EngineDTCsCheckProtocolActivity.class), 1);
        } else {
            startDtcTask();
        }
    }

    /**
     * The protocol in the extra is only shown as a toast. The read task takes the protocol from
     * shared preferences, so the check screen has to save it there as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String myProtocol = data.getStringExtra("strProtocol");
                Toast.makeText(this, myProtocol, Toast.LENGTH_SHORT).show();
                startDtcTask();
            } else {
                Toast.makeText(this, "Engine not support or lost connect!Please help check.",
                        Toast.LENGTH_SHORT).show();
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

        //progressbar
        dialog = new ProgressDialog(this);
        // The dialog cannot be closed by a tap outside it, so it stays up until a read task
        // finishes.
        dialog.setMessage(getResources().getString(R.string.str_name_diaglog_dtc_tab));
        dialog.setCanceledOnTouchOutside(false);

        lvEngineDTCs = (ListView) findViewById(R.id.lvEngineDTCs);
        dsEngineDTCs = new ArrayList<>();
        adapterEngineDTCs = new AdapterDTCs(this,
                R.layout.custom_row_dtc, dsEngineDTCs);
        lvEngineDTCs.setAdapter(adapterEngineDTCs);

        txtAdsPro = (TextView) findViewById(R.id.txtAdsPro);
    }

    private void getProtocol() {
        // A missing key yields "Unknown", which startCheckProtocol treats as "go and detect the
        // protocol".
        SharedPreferences preferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        strProtocol = preferences.getString("strEngineProtocol", "Unknown");
    }

    /**
     * Tries the Play Store app's market URI first, then the web search URL in a browser, and shows
     * a toast only when neither can be opened.
     */
    private void clickAdsOffline() {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=drarito"));
        if (MyStartActivity(intent) == false) {
            intent.setData(Uri.parse("http://play.google.com/store/search?q=drarito"));
            if (MyStartActivity(intent) == false) {
                Toast.makeText(this,
                        "Could not open Play Store, please install the Play Store.",
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Returns false only when no app can handle the intent. Any other exception from startActivity
     * is not caught here.
     */
    private boolean MyStartActivity(Intent aIntent) {
        try {
            startActivity(aIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }


    /**
     * Parses the UDS 19 02 reply, meaning the text after the first "59". The first code starts at
     * character 4 and each later one starts 8 characters further on. For "02FF" + "012300..." the
     * character at 4 is '0', giving "P0" plus the next three characters, for example "P0123".
     * Input of 2 characters or fewer is ignored.
     */
    private void parserCANUDSDTCs(String dataRep) {
        try {
            // The outer loop tests byteCount only before each pass, so a pass that runs past the
            // end throws inside substring and the catch ends the parse.
            if (dataRep.length() > 2) {
                int byteCount = 0;
                for (int i = 0; byteCount < dataRep.length(); i++) {
                    // Together with the +1 and +3 below, each pass moves 8 characters: the 4
                    // characters before a code, or after the previous one, are skipped and the
                    // next 4 form the code.
                    byteCount += 4;
                    for (int j = 0; j < 1; j++) {
                        String dtc = "";
                        // Get the two hex and binary representation of it
                        byte b1 = hexDigitToHighNibble(dataRep.charAt(byteCount));

                        // First two are the type of fault code
                        int ch1 = (b1 & 0xC0) >> 6; // 1100 0000
                        // The next is the first digit
                        int ch2 = (b1 & 0x30) >> 4; // 0011 0000

                        dtc = dtc + dtcLetters[ch1];

                        // First digit
                        dtc = dtc + hexArray[ch2];

                        byteCount++;

                        // append the next 3 characters of the DTC
                        dtc = dtc + dataRep.substring(byteCount,
                                byteCount + 3);

                        // An all-zero code ends the whole parse, so any codes after it in the
                        // reply are not read.
                        if (dtc.equals("P0000")) {
                            return;
                        }

                        DTCs setDtc = new DTCs();
                        setDtc.setDtcSAE(dtc);
                        // Runs a database query per code on this background thread, before the row
                        // is built.
                        setDtc.setDtcDefinition(showDtcDefinition(dtc.trim()));
                        setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_current_status));
                        // The sleep spaces out the rows posted to the UI thread, one per 100 ms.
                        SystemClock.sleep(100);
                        // Posted to the UI thread because the adapter belongs to it. setDtc is
                        // never reassigned, so the lambda can capture it.
                        runOnUiThread(() -> adapterEngineDTCs.add(setDtc));

                    }
                    // Ends the 8-character record begun by the +4 above.
                    byteCount += 3;
                }

            }

        } catch (Exception e) {
            // The exception is handled here and never reaches DTCTask, so readFailed stays false
            // after a parse error.
            e.printStackTrace();
        }
    }

    /**
     * Parses the text after the positive-reply byte. Codes are read at characters 2, 6, 10, and so
     * on: the loop adds 2, the code's first character adds 1, and 1 more is added at the end, for
     * a stride of 4. The status selector is 1 = current, 2 = history, 3 = pending, 4 = permanent.
     * Any other value leaves the status unset.
     */
    private void parserCANDTCs(String dataRep, int bienNhanBietDTCsStatus) {
        try {

            if (dataRep.length() > 2) {
                int byteCount = 0;
                for (int i = 0; byteCount < dataRep.length(); i++) {
                    // On the first pass this skips the two characters in front of the first code.
                    // On later passes it is part of the 4-character stride.
                    byteCount += 2;
                    for (int j = 0; j < 1; j++) {
                        String dtc = "";
                        // Get the two hex and binary representation of it
                        byte b1 = hexDigitToHighNibble(dataRep.charAt(byteCount));

                        // First two are the type of fault code
                        int ch1 = (b1 & 0xC0) >> 6; // 1100 0000
                        // The next is the first digit
                        int ch2 = (b1 & 0x30) >> 4; // 0011 0000

                        dtc = dtc + dtcLetters[ch1];

                        // First digit
                        dtc = dtc + hexArray[ch2];

                        // Codes are 4 characters apart with no gap. For "01" + "0123" + "0420",
                        // the codes start at 2 and 6, giving P0123 and P0420.
                        byteCount++;

                        // append the next 3 characters of the DTC
                        dtc = dtc + dataRep.substring(byteCount,
                                byteCount + 3);

                        // An all-zero code ends the parse, so padding after the last real code is
                        // never listed.
                        if (dtc.equals("P0000")) {
                            return;
                        }

                        DTCs setDtc = new DTCs();
                        setDtc.setDtcSAE(dtc);
                        setDtc.setDtcDefinition(showDtcDefinition(dtc.trim()));

                        // Any selector outside 1 to 4 leaves the row with no status text.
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
                        // Posted to the UI thread because the adapter belongs to it. The 50 ms
                        // sleep spaces out the rows.
                        runOnUiThread(() -> adapterEngineDTCs.add(setDtc));
                    }
                    byteCount++;
                }

            }

        } catch (Exception e) {
            // The exception is handled here and never reaches DTCTask, so readFailed stays false
            // after a parse error.
            Log.e("ToyoCanType2", e.toString());
        }
    }

    /**
     * Parses one K-line segment of three 4-character codes, starting at character 0 with no gap
     * between codes. The outer loop checks the length only after each group of three, so a shorter
     * segment throws inside substring and the catch ends it. Example: "012301340000" gives P0123
     * and P0134, and then the all-zero third code ends the parse.
     */
    private void parserKW2000DTCsNoOffset(String dataRep, int bienNhanBietDTCsStatus) {
        try {

            if (dataRep.length() <= 2) {
            }
            int byteCount = 0;

            for (int i = 0; byteCount < dataRep.length(); i++) {
                // Three codes per pass match the 12 characters of code data in each frame kept by
                // the split in readEngineKW2000DTCs.
                for (int j = 0; j < 3; j++) {

                    String dtc = "";
                    // Get the two hex and binary representation of it
                    byte b1 = hexDigitToHighNibble(dataRep.charAt(byteCount));

                    // First two are the type of fault code
                    int ch1 = (b1 & 0xC0) >> 6; // 1100 0000
                    // The next is the first digit
                    int ch2 = (b1 & 0x30) >> 4; // 0011 0000

                    dtc = dtc + dtcLetters[ch1];

                    // First digit
                    dtc = dtc + hexArray[ch2];

                    byteCount++;
                    SystemClock.sleep(100);
                    // append the next 3 characters of the DTC
                    dtc = dtc + dataRep.substring(byteCount,
                            byteCount + 3);

                    // An all-zero code ends the parse for this segment only. The caller still
                    // passes later segments in.
                    if (dtc.equals("P0000")) {
                        return;
                    }

                    DTCs setDtc = new DTCs();
                    setDtc.setDtcSAE(dtc);
                    setDtc.setDtcDefinition(showDtcDefinition(dtc.trim()));

                    // Any selector outside 1 to 4 leaves the row with no status text.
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
                    // Posted to the UI thread because the adapter belongs to it. With the sleeps
                    // above, each code takes at least 200 ms.
                    runOnUiThread(() -> adapterEngineDTCs.add(setDtc));
                    // Moves past the last three characters of this code, so the next code starts 4
                    // characters after this one.
                    byteCount += 3;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses like parserKW2000DTCsNoOffset but starts at character 2, so the two characters right
     * after the reply byte are skipped and not read as part of a code. Codes then start at 2, 6,
     * 10, and so on.
     */
    private void parserKW2000DTCsOffset(String dataRep, int bienNhanBietDTCsStatus) {
        try {

            if (dataRep.length() <= 2) {
            }
            // Starting at 2 skips the two characters after the reply byte. Example: "03" + "0123"
            // + "0420" + "0000" gives P0123 and P0420.
            int byteCount = 2;

            for (int i = 0; byteCount < dataRep.length(); i++) {
                for (int j = 0; j < 3; j++) {

                    String dtc = "";
                    // Get the two hex and binary representation of it
                    byte b1 = hexDigitToHighNibble(dataRep.charAt(byteCount));

                    // First two are the type of fault code
                    int ch1 = (b1 & 0xC0) >> 6; // 1100 0000
                    // The next is the first digit
                    int ch2 = (b1 & 0x30) >> 4; // 0011 0000

                    dtc = dtc + dtcLetters[ch1];

                    // First digit
                    dtc = dtc + hexArray[ch2];

                    byteCount++;
                    SystemClock.sleep(100);
                    // append the next 3 characters of the DTC
                    dtc = dtc + dataRep.substring(byteCount,
                            byteCount + 3);

                    // An all-zero code ends the parse, so padding after the last real code is
                    // never listed.
                    if (dtc.equals("P0000")) {
                        return;
                    }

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
                    // Moves past the last three characters of this code, so the next code starts 4
                    // characters after this one.
                    byteCount += 3;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns column 2 of the last GENERIC row whose "codes" matches. It returns null when there
     * is no match, and the row then shows no definition. The database is opened again on every
     * call into the shared MainActivity field, and closed after the lookup.
     */
    private String showDtcDefinition(String code) {
        // Stored in the static MainActivity field and closed before returning, so any other code
        // using that field after this call finds it closed.
        MainActivity.database =
                openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        // The code is passed as a bound argument, so characters in it are not read as SQL.
        Cursor cursor = MainActivity.database.query(
                "GENERIC", null, "codes=?", new String[]{code},
                null, null, null);
        String dtcDefinition = null;
        while (cursor.moveToNext()) {
            dtcDefinition = cursor.getString(2);
        }
        cursor.close();
        MainActivity.database.close();
        return dtcDefinition;
    }

    // Hex digit value placed in the upper nibble of the byte
    private byte hexDigitToHighNibble(char s) {
        // Character.digit returns -1 for a non-hex character. Shifted, that becomes 0xF0, which
        // the parsers read as "U3".
        return (byte) (Character.digit(s, 16) << 4);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds the relink and erase items handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_engine_dtc, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Finishing still falls through to the checks and to super, which do nothing for the home
        // id.
        if (id == android.R.id.home) {
            finish();
        }
        if (id == R.id.action_engine_relink) {
            // A new read task runs while any earlier one may still be queued or running.
            startDtcTask();
        }
        if (id == R.id.action_engine_erase) {

            // Re-read here because the check screen may have saved a protocol after onCreate.
            getProtocol();

            // Only "KW2000 Fast" uses the K-line erase. Every other value, "Unknown" included,
            // uses the CAN erase.
            if (strProtocol.equalsIgnoreCase("KW2000 Fast")) {
                EraseKWTask eraseTask = new EraseKWTask();
                eraseTask.execute();

                // execute() queues tasks on AsyncTask's default serial executor, so this read
                // starts only after the erase task has finished.
                startDtcTask();
            } else {
                EraseCANTask eraseUdsTask = new EraseCANTask();
                eraseUdsTask.execute();

                startDtcTask();
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Wakes the ECU with 3E / 3E01 / 3E00, then sends OBD mode 04 and service 14. The erase counts
     * as confirmed if either reply contains its positive-response byte (44 or 54). Otherwise
     * "sent" is reported. The dialog shown here is dismissed by the DTC read that follows.
     */
    class EraseCANTask extends AsyncTask<Void, Boolean, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not dismissed here. The read task queued right after this one dismisses it.
            dialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean eraseStatus, eraseStatus54, eraseStatus04;
            eraseStatus54 = false;
            eraseStatus04 = false;
            eraseStatus = false;
            try {
                // Up to three tries. Setting i to 3 ends the loop once a reply holds "7E", the
                // positive response to 3E.
                for (int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("3E");
                    String res = ToyotaConnectActivity.readRawData();
                    String resultRemoveSpace2;
                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    // The cleaned text still starts with the echoed command, so the match runs on
                    // the echo and the reply together.
                    if (resultRemoveSpace2.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);

                }

                for (int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("3E01");
                    String res = ToyotaConnectActivity.readRawData();
                    String resultRemoveSpace2;
                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (resultRemoveSpace2.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);

                }


                for (int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("3E00");
                    String res = ToyotaConnectActivity.readRawData();
                    String resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (resultRemoveSpace2.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);

                }


                // Up to two tries. Setting i to 3 ends the loop once the positive reply 44 (04
                // plus 40) is seen.
                for (int i = 0; i < 2; i++) {

                    ToyotaConnectActivity.sendCommand("04");
                    String res = ToyotaConnectActivity.readRawData();
                    String resultRemoveSpace2;
                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (resultRemoveSpace2.contains("44")) {
                        eraseStatus04 = true;
                        i = 3;
                    }

                }

                for (int i = 0; i < 2; i++) {

                    ToyotaConnectActivity.sendCommand("14");
                    String res = ToyotaConnectActivity.readRawData();
                    String resultRemoveSpace2;
                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    // 54 is the positive reply to 14 (14 plus 40). Either this or a 44 above
                    // counts the erase as done.
                    if (resultRemoveSpace2.contains("54")) {
                        eraseStatus54 = true;
                        i = 3;
                    }

                }

                if (eraseStatus04 || eraseStatus54) {
                    eraseStatus = true;
                }
                // Delivers the result to onProgressUpdate on the UI thread. If anything above
                // throws, nothing is published and no toast appears.
                publishProgress(eraseStatus);
            } catch (Exception e) {
                Log.e("Eloi", e.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            if (values[0]) {
                Toast.makeText(EngineDTCsActivity.this, "Erase Ok", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(EngineDTCsActivity.this, "Erase sent!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Erases over K-line. It starts the session with 81 until C1 (81 plus 40) comes back, then
     * sends service 14, then OBD mode 04, each up to twice, and counts the erase as confirmed if a
     * reply holds 54 or 44. It shows the shared dialog and leaves it for the read queued after it
     * to dismiss.
     */
    class EraseKWTask extends AsyncTask<Void, Boolean, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean eraseStatus, eraseStatus54, eraseStatus04;
            eraseStatus54 = false;
            eraseStatus04 = false;
            eraseStatus = false;
            try {
                for (int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("81");
                    String res = ToyotaConnectActivity.readRawData();

                    String resultRemoveSpace;

                    resultRemoveSpace = ToyotaConnectActivity.cleanResponse(res, 1);

                    // Setting i to 3 ends the loop once the session start is confirmed. Otherwise
                    // all three tries run, 100 ms apart.
                    if (resultRemoveSpace.contains("C1")) {
                        i = 3;

                    }

                    SystemClock.sleep(100);

                }


                for (int i = 0; i < 2; i++) {

                    ToyotaConnectActivity.sendCommand("14");
                    String res = ToyotaConnectActivity.readRawData();
                    String resultRemoveSpace2;
                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (resultRemoveSpace2.contains("54")) {
                        eraseStatus54 = true;
                        i = 3;
                    }

                }

                for (int i = 0; i < 2; i++) {

                    ToyotaConnectActivity.sendCommand("04");
                    String res = ToyotaConnectActivity.readRawData();
                    String resultRemoveSpace2;
                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (resultRemoveSpace2.contains("44")) {
                        eraseStatus04 = true;
                        i = 3;
                    }

                }

                if (eraseStatus04 || eraseStatus54) {
                    eraseStatus = true;
                }
                // Delivers the result to onProgressUpdate on the UI thread. If anything above
                // throws, nothing is published and no toast appears.
                publishProgress(eraseStatus);
            } catch (Exception e) {
                Log.e("Eloi", e.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            if (values[0]) {
                Toast.makeText(EngineDTCsActivity.this, "Erase Ok", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(EngineDTCsActivity.this, "Erase Sent!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears the list, reads codes for the saved protocol, then refreshes the list. The result is
     * 1 when a known protocol branch ran and 0 otherwise. With 0 the list is not refreshed; the
     * dialog is dismissed either way.
     */
    class DTCTask extends AsyncTask<Void, String, Integer> {
        // Set when a read throws, so that a failed read is not shown as a clean "no DTC" pass.
        private boolean readFailed;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //show dialog
            dialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Cleared on the UI thread, where the parsers post their rows, once any earlier read has
            // posted its own, so each read starts from an empty list.
            runOnUiThread(() -> adapterEngineDTCs.clear());
            int ok = 0;

            // The protocol is re-read here because the check screen may have changed it since
            // the activity started.
            getProtocol();

            // The names must match what was saved in preferences, ignoring case. Any other value,
            // including "Unknown" or "Auto", reads nothing and returns 0.
            if (strProtocol.equalsIgnoreCase("CAN 500k Type1")) {

                readEngineDTCsType1();

                ok++;

            } else if (strProtocol.equalsIgnoreCase("CAN 500k Type2")) {

                readEngineDTCsType2();

                ok++;

            } else if (strProtocol.equalsIgnoreCase("CAN 500k Type3")) {

                readEngineDTCsType3();

                ok++;

            } else if (strProtocol.equalsIgnoreCase("KW2000 Fast")) {
                readEngineKW2000DTCs();
                ok++;

            } else {
                ok = 0;
            }

            // A read that threw returns 0 even though its branch ran, so no "no DTC" row is added
            // over a failed read.
            return readFailed ? 0 : ok;

        }

        /**
         * Resets the adapter, selects protocol 6 and sets header 700 with receive filter 708. It
         * wakes the ECU with up to two 3E00 requests, then sends 19020D up to three times and
         * parses the text after the first "59" in the reply.
         */
        private void readEngineDTCsType1() {
            try {
                for (int i = 0; i < 3; i++) {

                    ToyotaConnectActivity.sendCommand("ATZ");
                    String res = ToyotaConnectActivity.readRawData();
                    String resultRemoveSpace;
                    resultRemoveSpace = ToyotaConnectActivity.cleanResponse(res, 1);

                    // ATZ appears in the echoed command that cleanResponse keeps, so any reply
                    // that carries the echo ends the retries.
                    if (resultRemoveSpace.contains("ATZ")) {
                        i = 3;
                    }

                }

                ToyotaConnectActivity.sendCommand("ATSP6");
                // Each setup reply is read so its prompt is consumed before the next command.
                // Otherwise the leftover text would be taken as the next command's reply.
                String res = ToyotaConnectActivity.readRawData();
                String resultRemoveSpace2;
                resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                ToyotaConnectActivity.sendCommand("ATSH700");
                res = ToyotaConnectActivity.readRawData();
                resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);


                ToyotaConnectActivity.sendCommand("ATCRA708");
                res = ToyotaConnectActivity.readRawData();
                resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);


                for (int i = 0; i < 2; i++) {
                    ToyotaConnectActivity.sendCommand("3E00");
                    res = ToyotaConnectActivity.readRawData();
                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (resultRemoveSpace2.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);

                }

                for (int j = 0; j < 3; j++) {
                    ToyotaConnectActivity.sendCommand("19020D");

                    SystemClock.sleep(300);
                    res = ToyotaConnectActivity.readRawData();

                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (resultRemoveSpace2.contains("59")) {
                        // The limit of 2 splits only at the first "59". Example: cleaned
                        // "19020D5902FF012300" gives "02FF012300", which parses to P0123.
                        String[] byteSplit = resultRemoveSpace2.split("59", 2);
                        String byteSplitSau59 = byteSplit[1];
                        parserCANUDSDTCs(byteSplitSau59);

                        // Setting j to 3 ends the retries after the first reply that holds "59".
                        // If none does, nothing is parsed and no error is raised.
                        j = 3;
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                // Marks the read as failed so doInBackground returns 0, onPostExecute skips the
                // list refresh and the "no DTC" row.
                readFailed = true;
            }
        }

        /**
         * Resets the adapter, selects protocol 6 and sets header 7E0 with receive filter 7E8, and
         * wakes the ECU with 3E and 3E01. It then reads 13B0 and 13 as current, 1380 as history,
         * 07 as pending and 0A as permanent. Each reply is cut at the first positive-reply byte
         * (53, 47 or 4A) and parsed by parserCANDTCs.
         */
        private void readEngineDTCsType2() {
            int bienDTCsStatusCurrent = 1, bienDTCsStatusHistory = 2, bienDTCsStatusPending = 3, bienDTCsStatusPermanent = 4;
            try {
                //Set lại mặt định
                for (int i = 0; i < 3; i++) {

                    ToyotaConnectActivity.sendCommand("ATZ");
                    String res = ToyotaConnectActivity.readRawData();
                    String strATZ = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (strATZ.contains("ATZ")) {
                        i = 3;

                    }

                }

                //Set protocol CAN 11bit 500k
                ToyotaConnectActivity.sendCommand("ATSP6");
                // Each setup reply is read so its prompt is consumed before the next command.
                String res = ToyotaConnectActivity.readRawData();
                String resultRemoveSpace2;
                resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);
                //Set header khối 0x7E0
                ToyotaConnectActivity.sendCommand("ATSH7E0");
                res = ToyotaConnectActivity.readRawData();
                resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                //Set filter cho response

                ToyotaConnectActivity.sendCommand("ATCRA7E8");
                res = ToyotaConnectActivity.readRawData();
                resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);


                //Start session
                for (int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("3E");
                    res = ToyotaConnectActivity.readRawData();
                    String strINT3E = ToyotaConnectActivity.cleanResponse(res, 1);

                    // Setting i to 3 ends the loop once "7E" is seen. Otherwise all three tries
                    // run, 50 ms apart.
                    if (strINT3E.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);
                }

                //Start session
                for (int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("3E01");
                    res = ToyotaConnectActivity.readRawData();
                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (resultRemoveSpace2.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);
                }

                for (int j = 0; j < 3; j++) {
                    ToyotaConnectActivity.sendCommand("13B0");

                    SystemClock.sleep(300);

                    res = ToyotaConnectActivity.readRawData();

                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (resultRemoveSpace2.contains("53")) {
                        // The limit of 2 splits only at the first "53". Example: cleaned
                        // "13B0530101230420" gives "0101230420", which parses to P0123 and P0420.
                        String[] byteSplit = resultRemoveSpace2.split("53", 2);
                        String byteSplitSau53 = byteSplit[1];
                        parserCANDTCs(byteSplitSau53, bienDTCsStatusCurrent);

                        // Setting j to 3 ends the retries after the first reply that holds the
                        // reply byte. A read with no match is simply skipped.
                        j = 3;
                    }
                }

                for (int j = 0; j < 3; j++) {
                    ToyotaConnectActivity.sendCommand("1380");

                    SystemClock.sleep(300);

                    res = ToyotaConnectActivity.readRawData();

                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (resultRemoveSpace2.contains("53")) {
                        String[] byteSplit = resultRemoveSpace2.split("53", 2);
                        String byteSplitSau53 = byteSplit[1];
                        parserCANDTCs(byteSplitSau53, bienDTCsStatusHistory);

                        j = 3;
                    }
                }

                // 07: Đọc lỗi Pending
                for (int j = 0; j < 3; j++) {
                    ToyotaConnectActivity.sendCommand("07");

                    SystemClock.sleep(300);

                    res = ToyotaConnectActivity.readRawData();

                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (resultRemoveSpace2.contains("47")) {
                        // 47 is the positive reply to mode 07 (07 plus 40). Only the first one
                        // found splits the text.
                        String[] byteSplit = resultRemoveSpace2.split("47", 2);
                        String byteSplitSau47 = byteSplit[1];
                        parserCANDTCs(byteSplitSau47, bienDTCsStatusPending);

                        j = 3;
                    }
                }

                // 0A: Đọc lỗi Pernament
                for (int j = 0; j < 3; j++) {
                    ToyotaConnectActivity.sendCommand("0A");

                    SystemClock.sleep(300);

                    res = ToyotaConnectActivity.readRawData();

                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (resultRemoveSpace2.contains("4A")) {
                        // 4A is the positive reply to mode 0A (0A plus 40).
                        String[] byteSplit = resultRemoveSpace2.split("4A", 2);
                        String byteSplitSau4A = byteSplit[1];
                        parserCANDTCs(byteSplitSau4A, bienDTCsStatusPermanent);

                        j = 3;
                    }
                }

                // 13: đọc lỗi Doing
                for (int j = 0; j < 3; j++) {
                    ToyotaConnectActivity.sendCommand("13");

                    SystemClock.sleep(300);

                    res = ToyotaConnectActivity.readRawData();

                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (resultRemoveSpace2.contains("53")) {
                        String[] byteSplit = resultRemoveSpace2.split("53", 2);
                        String byteSplitSau53 = byteSplit[1];
                        parserCANDTCs(byteSplitSau53, bienDTCsStatusCurrent);

                        j = 3;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Marks the read as failed so doInBackground returns 0, onPostExecute skips the
                // list refresh and the "no DTC" row.
                readFailed = true;
            }
        }

        /**
         * Same sequence as readEngineDTCsType1 but with header 7E0 and receive filter 7E8. The
         * reply to 19020D is cut at the first "59" and parsed by parserCANUDSDTCs.
         */
        private void readEngineDTCsType3() {
            try {
                //Set lại mặt định
                for (int i = 0; i < 3; i++) {

                    ToyotaConnectActivity.sendCommand("ATZ");
                    String res = ToyotaConnectActivity.readRawData();
                    String strATZ = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (strATZ.contains("ATZ")) {
                        i = 3;

                    }

                }

                //Set protocol CAN 11bit 500k
                ToyotaConnectActivity.sendCommand("ATSP6");
                // Each setup reply is read so its prompt is consumed before the next command.
                String res = ToyotaConnectActivity.readRawData();
                String resultRemoveSpace2;
                resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);
                //Set header khối 0x7E0
                ToyotaConnectActivity.sendCommand("ATSH7E0");
                res = ToyotaConnectActivity.readRawData();
                resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                //Set filter cho response

                ToyotaConnectActivity.sendCommand("ATCRA7E8");
                res = ToyotaConnectActivity.readRawData();
                resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);


                for (int i = 0; i < 2; i++) {

                    ToyotaConnectActivity.sendCommand("3E00");
                    res = ToyotaConnectActivity.readRawData();
                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (resultRemoveSpace2.contains("7E")) {
                        // Setting i to 3 ends the loop once "7E" is seen. Otherwise both tries
                        // run, 50 ms apart.
                        i = 3;
                    }
                    SystemClock.sleep(50);

                }


                for (int j = 0; j < 3; j++) {
                    ToyotaConnectActivity.sendCommand("19020D");

                    SystemClock.sleep(300);
                    res = ToyotaConnectActivity.readRawData();

                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (resultRemoveSpace2.contains("59")) {
                        String[] byteSplit = resultRemoveSpace2.split("59", 2);
                        String byteSplitSau59 = byteSplit[1];
                        // Gets the text after the first "59". Example: cleaned
                        // "19020D5902FF012300" gives "02FF012300", which parses to P0123.
                        parserCANUDSDTCs(byteSplitSau59);

                        j = 3;
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                // Marks the read as failed so doInBackground returns 0, onPostExecute skips the
                // list refresh and the "no DTC" row.
                readFailed = true;
            }
        }

        /**
         * K-line read with ATSP5, header 81 13 F0 and session start 81/C1. It then reads 07, 0A,
         * 13 B0 and 13 80.
         */
        private void readEngineKW2000DTCs() {
            int bienDTCsStatusCurrent = 1, bienDTCsStatusHistory = 2, bienDTCsStatusPending = 3, bienDTCsStatusPermanent = 4;
            try {
                //Set lại mặt định
                for (int i = 0; i < 3; i++) {

                    ToyotaConnectActivity.sendCommand("ATZ");
                    String res = ToyotaConnectActivity.readRawData();
                    String strATZ = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (strATZ.contains("ATZ")) {
                        i = 3;

                    }

                }

                //openport KW2000
                ToyotaConnectActivity.sendCommand("ATSP5");
                // Each setup reply is read so its prompt is consumed before the next command.
                String res = ToyotaConnectActivity.readRawData();
                String resultRemoveSpace2;
                resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);
                //Set header
                ToyotaConnectActivity.sendCommand("ATSH81 13 F0");
                res = ToyotaConnectActivity.readRawData();
                resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                //Start session
                for (int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("81");
                    res = ToyotaConnectActivity.readRawData();
                    String strINT81 = ToyotaConnectActivity.cleanResponse(res, 1);

                    // C1 is the positive reply to 81 (81 plus 40). Setting i to 3 ends the tries
                    // once the session is open.
                    if (strINT81.contains("C1")) {
                        i = 3;

                    }
                    SystemClock.sleep(100);
                }

                // 07: Đọc lỗi Pending
                for (int j = 0; j < 3; j++) {
                    ToyotaConnectActivity.sendCommand("07");

                    SystemClock.sleep(100);

                    res = ToyotaConnectActivity.readRawData();

                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (resultRemoveSpace2.contains("47")) {
                        // A K-line reply can hold several frames, each starting with the reply
                        // byte. A limit of 9 keeps up to eight segments after the first match, and
                        // each is parsed separately. Only a reply byte that starts a 14-character
                        // frame (reply byte and three codes) splits the text, so the same byte pair
                        // inside the code data does not.
                        String[] byteSplit = resultRemoveSpace2.split("47(?=(.{14})*.{12}$)", 9);
                        // Example: cleaned "0747012301340000" splits at the 47 that has 12
                        // characters after it into "07" and "012301340000". Segment 1 then parses
                        // to P0123 and P0134. Segment 0 is the echo and is skipped.
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau47 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau47, bienDTCsStatusPending);

                            // Setting j to 3 inside the loop ends the retries once any segment was
                            // found.
                            j = 3;
                        }

                    }
                }

                // 0A: Đọc lỗi Pernament
                for (int j = 0; j < 3; j++) {
                    ToyotaConnectActivity.sendCommand("0A");

                    SystemClock.sleep(100);

                    res = ToyotaConnectActivity.readRawData();

                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (resultRemoveSpace2.contains("4A")) {
                        // Same frame split as for mode 07, with 4A, the positive reply to mode 0A,
                        // marking each frame.
                        String[] byteSplit = resultRemoveSpace2.split("4A(?=(.{14})*.{12}$)", 9);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau4A = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau4A, bienDTCsStatusPermanent);

                            j = 3;
                        }
                    }
                }


                for (int j = 0; j < 3; j++) {
                    ToyotaConnectActivity.sendCommand("13B0");

                    SystemClock.sleep(100);


                    res = ToyotaConnectActivity.readRawData();

                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (resultRemoveSpace2.contains("53")) {
                        // The limit of 2 gives at most one segment after the first "53", so the
                        // loop below runs at most once.
                        String[] byteSplit = resultRemoveSpace2.split("53", 2);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau53 = byteSplit[k];
                            // The offset parser skips the two characters right after the reply
                            // byte before it reads codes.
                            parserKW2000DTCsOffset(byteSplitSau53, bienDTCsStatusCurrent);

                            j = 3;
                        }
                    }
                }

                for (int j = 0; j < 3; j++) {
                    ToyotaConnectActivity.sendCommand("1380");

                    SystemClock.sleep(100);


                    res = ToyotaConnectActivity.readRawData();

                    resultRemoveSpace2 = ToyotaConnectActivity.cleanResponse(res, 1);

                    if (resultRemoveSpace2.contains("53")) {
                        String[] byteSplit = resultRemoveSpace2.split("53", 2);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau53 = byteSplit[k];
                            parserKW2000DTCsOffset(byteSplitSau53, bienDTCsStatusHistory);

                            j = 3;
                        }
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                // Marks the read as failed so doInBackground returns 0, onPostExecute skips the
                // list refresh and the "no DTC" row.
                readFailed = true;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(Integer ok) {
            super.onPostExecute(ok);

            //if co dl
            if (ok > 0) {
                checkAnhShowNoFFDtc();
                // checkAnhShowNoFFDtc adds to the backing list directly rather than through the
                // adapter, so the adapter is told of the change here.
                adapterEngineDTCs.notifyDataSetChanged();
            }
            // Also closes the dialog shown by an erase task, since that task queued this read and
            // never dismisses the dialog itself.
            dialog.dismiss();
        }
    }
}
