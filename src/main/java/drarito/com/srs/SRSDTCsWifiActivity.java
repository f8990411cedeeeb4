/*
 * Reads diagnostic trouble codes from a vehicle module over a shared Wi-Fi adapter connection,
 * lists them, and can ask the module to clear them. onCreate builds the views, then either reads
 * at once or first opens a protocol-check screen when no protocol is saved. DTCTask runs the read
 * on a background thread: it picks a command sequence by the saved protocol, splits each reply
 * after "53", turns the rest into five-character codes, looks up each definition in a local SQLite
 * table, and posts rows to the adapter on the UI thread. The erase tasks and the read task share
 * one progress dialog, and strProtocol is reloaded from preferences before every protocol
 * decision.
 */
package drarito.com.srs;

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

public class SRSDTCsWifiActivity extends AppCompatActivity {


    private ListView lvEngineDTCs;
    /**
     * List handed to the adapter at construction; checkAnhShowNoFFDtc tests its size to decide
     * whether the no-code row is needed.
     */
    private ArrayList<DTCs> dsEngineDTCs;
    private AdapterDTCs adapterEngineDTCs;
    /**
     * getProtocol overwrites this before every comparison in this class, so "Auto" is never
     * compared.
     */
    private String strProtocol = "Auto";
    private ActionBar ab;
    /**
     * Holds the latest read task only; onDestroy cancels this one and no erase task.
     */
    private DTCTask task;
    private TextView txtAdsPro;
    /**
     * Shared by the read task and both erase tasks; each shows it in onPreExecute, but only
     * DTCTask's onPostExecute dismisses it.
     */
    private ProgressDialog dialog;
    private  String DATABASE_NAME = "ford.bin";

    /**
     * Indexed by the top two bits of a code's first hex digit, so every index from 0 to 3 has a
     * letter.
     */
    protected static final char[] dtcLetters = {'P', 'C', 'B', 'U'};

    /**
     * Only indexes 0 to 3 are used here, taken from the next two bits of that digit.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_srsdtcs_wifi);
        setupToolbar();
        // addControl must run before startCheckProtocol, because the read it may start at once
        // uses the dialog and adapter built there.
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        //Task Cancel
        if (task != null) task.cancel(true);
        // Dismissing here keeps a showing dialog from outliving the activity's window;
        // cancel(true) above also interrupts the read thread.
        dialog.dismiss();
        super.onDestroy();
    }


    public void startDtcTask() {
        // An AsyncTask runs only once, so each read needs a new instance.
        task = new DTCTask();
        // execute queues the task on the serial default executor, so it starts only after any task
        // executed before it has finished.
        task.execute();

    }

    /**
     * This shows a single "no DTC" row when reading found nothing. The read must be over before
     * this is called, or the row stands beside codes that come in later.
     */
    private void checkAnhShowNoFFDtc() {
        if (dsEngineDTCs.size() == 0) {
            DTCs setDtc = new DTCs();
            // The row's status is an empty string, so it shows no current or history label.
            setDtc.setDtcSAE(getResources().getString(R.string.str_srs_no_dtc));
            setDtc.setDtcDefinition(getResources().getString(R.string.dtc_pass_description));
            setDtc.setDtcStatus("");
            dsEngineDTCs.add(setDtc);
        }
    }

    private void startCheckProtocol() {
        // read key
        getProtocol();

        // "Unknown" is also what getProtocol returns when nothing is saved, so a first run always
        // goes through the check screen.
        if (strProtocol.equalsIgnoreCase("Unknown")) {

            Intent iSRSCheck = new Intent(this, SRSCheckProtocolWifiActivity.class);
            // Request code 1 is what onActivityResult matches to take this screen's answer.
            startActivityForResult(iSRSCheck, 1);
        } else {
            // A saved value that matches no DTCTask branch still runs the task, which returns 0
            // and leaves the list unchanged.
            startDtcTask();
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {

            if (resultCode == RESULT_OK) {

                // The extra is only shown; DTCTask reads the protocol from preferences again, so
                // the stored value, not this extra, chooses the read path.
                String myProtocol = data.getStringExtra("strProtocol");
                Toast.makeText(this, myProtocol, Toast.LENGTH_SHORT).show();
                startDtcTask();
            } else {
                // No read starts here, so the list stays empty and the dialog is never shown.
                Toast.makeText(this, getResources().getString(R.string.str_srs_sys_not_support), Toast.LENGTH_SHORT).show();


            }


        }
    }

    // Setup Tool bar
    private void setupToolbar() {
        ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setHomeAsUpIndicator(R.mipmap.ic_keyboard_arrow_left_white_36dp);

    }

    private void addControl() {
        dialog = new ProgressDialog(this);
        // The dialog cannot be closed by a tap outside it.
        dialog.setMessage(getResources().getString(R.string.str_name_diaglog_dtc_tab));
        dialog.setCanceledOnTouchOutside(false);
        lvEngineDTCs = findViewById(R.id.lvEngineDTCs);
        dsEngineDTCs = new ArrayList<>();
        adapterEngineDTCs = new AdapterDTCs(this, R.layout.custom_row_dtc, dsEngineDTCs);
        lvEngineDTCs.setAdapter(adapterEngineDTCs);
        txtAdsPro = findViewById(R.id.txtAdsPro);
    }


    private void getProtocol() {
        SharedPreferences pre = getSharedPreferences("sharedPreferences",
                MODE_PRIVATE);

        // Called before each protocol decision, so a value saved elsewhere takes effect on the
        // next read or erase.
        strProtocol = pre.getString("strSRSProtocol", "Unknown");
    }

    private void clickAdsOffline() {
        Intent intent = new Intent(
                Intent.ACTION_VIEW);
        // The market: scheme is tried first, and the web address only when no app handles it.
        intent.setData(Uri.parse("market://search?q=sampledevstudio"));
        if (!MyStartActivity(intent)) {
            intent.setData(Uri
                    .parse("http://play.google.com/store/search?q=sampledevstudio"));
            if (!MyStartActivity(intent)) {
                // Tell the user to install the market
                Toast.makeText(
                        this,
                        "Could not open Play Store, please install the Play Store.",
                        Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Returns false only when no activity can take the intent; other exceptions from startActivity
     * still propagate.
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
     * Runs on the read task's thread. bienNhanBietDTCsStatus picks the label: 1 current, 2
     * history, 3 pending, 4 permanent; any other value leaves the status unset.
     */
    private void parserCANDTCs(String dataRep, int bienNhanBietDTCsStatus) {
        try {
            // Two characters or fewer cannot reach index 2, so nothing is parsed; an empty tail
            // after a reply ending in "53" stops here.
            if (dataRep.length() > 2) {

                String dtc = "";
                char tmp = 0;

                // codes are read at characters 2, 6, 10 and so on: two skipped characters, then four per code
                for (int i = 0, k = 0; i < dataRep.length(); i++, k++) {
                    i += 2;
                    // This loop runs once, so each outer pass reads exactly one code.
                    for (int j = 0; j < 1; j++) {
                        dtc = "";
                        //first byte
                        tmp = dataRep.charAt(i);
                        // top bits of the first character select the letter and the first digit
                        byte tmpByte1 = hexDigitToHighNibble(tmp);
                        // hexDigitToHighNibble returns the hex digit in the high nibble. For '9'
                        // that gives 0x90: bits 7-6 are 2, which maps to 'B', and bits 5-4 are 1.
                        // The code starts "B1". Digits 8 and up make a negative byte, but the
                        // masks keep only the bits needed.
                        int ch1 = (tmpByte1 & 0xC0) >> 6;
                        int ch2 = (tmpByte1 & 0x30) >> 4;
                        dtc += dtcLetters[ch1];
                        dtc += hexArray[ch2];
                        i++;

                        // Example: reply "530191230000" leaves "0191230000" after the split. Index
                        // 2 is '9', giving "B1", and characters 3 to 5 give "123", so the code is
                        // "B1123". The next pass starts at index 6, where '0' and "000" form
                        // "P0000".
                        dtc += dataRep.substring(i, i + 3);


                        // "P0000" ends parsing, so no code after it is read. If characters run out
                        // first, charAt or substring throws and the catch ends parsing, keeping
                        // rows already posted.
                        if (dtc.equals("P0000"))
                            return;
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
                        // Adds 50 ms per code to the background read.
                        SystemClock.sleep(50);
                        // setDtc is new on every pass, so each posted lambda adds its own row; the
                        // add runs on the UI thread, which owns the adapter.
                        runOnUiThread(() -> adapterEngineDTCs.add(setDtc));
                    }

                }


            }
        } catch (Exception e) {
            // The exception stops here and never reaches the task's catch, so readFailed stays
            // false and the rows posted so far are shown.
            Log.e("ToyoCanType2", e.toString());
        }


    }

    private void parserKW2000DTCsNoOffset(String dataRep, int bienNhanBietDTCsStatus) {

        try {
            if (dataRep.length() <= 2) {

            }

            String dtc = "";
            char tmp = 0;

            // Codes start at index 0 with no skipped prefix and take four characters each. Each
            // outer pass tries three codes; running past the end throws in charAt or substring and
            // the catch ends parsing.
            for (int i = 0, k = 0; i < dataRep.length(); k++) {
                for (int j = 0; j < 3; j++) {
                    dtc = "";
                    //first byte
                    tmp = dataRep.charAt(i);
                    // top bits of the first character select the letter and the first digit
                    byte tmpByte1 = hexDigitToHighNibble(tmp);
                    int ch1 = (tmpByte1 & 0xC0) >> 6;
                    int ch2 = (tmpByte1 & 0x30) >> 4;
                    dtc += dtcLetters[ch1];
                    dtc += hexArray[ch2];
                    i++;
                    SystemClock.sleep(100);


                    // Example: "01234300" gives '0' as 0x00, so "P0", plus "123" for "P0123"; then
                    // '4' as 0x40 gives bits 7-6 of 1 and bits 5-4 of 0, so "C0", plus "300" for
                    // "C0300".
                    dtc += dataRep.substring(i, i + 3);

                    if (dtc.equals("P0000"))
                        return;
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

                    // i was already moved one past the first character, so adding 3 lands on the
                    // next code, four characters after the last one.
                    i += 3;

                }

            }
        } catch (Exception e) {
            // As in parserCANDTCs, the exception is not passed on and readFailed stays false.
            e.printStackTrace();
        }
    }

    /**
     * This returns the third column of the last matching "GENERIC" row, or null when no row has
     * this code. The database is opened into the shared MainActivity.database field on every call,
     * and closed after the lookup.
     */
    private String showDtcDefinition(String code) {
        MainActivity.database = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        String dtcDefinition;
        Cursor cursor = MainActivity.database.query("GENERIC", null, "codes=?", new String[]{code}, null, null, null);


        dtcDefinition = null;
        while (cursor.moveToNext()) {
            dtcDefinition = cursor.getString(2);
        }
        cursor.close();
        // MainActivity.database is left holding this closed database after the call.
        MainActivity.database.close();
        return dtcDefinition;
    }


    private byte hexDigitToHighNibble(char s) {
        // Character.digit gives 0 to 15 for a hex digit and the shift moves it to the top four
        // bits: 'C' is 12, giving 0xC0, byte -64. A non-hex character gives -1, which becomes 0xF0
        // and reads as "U3".
        return (byte) (Character.digit(s, 16) << 4);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide animation runs after the default back handling has finished the activity.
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
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
        if (id == R.id.action_engine_relink) {
            // Starts a new read; the previous task object is replaced but not cancelled.
            startDtcTask();
        }
        if (id == R.id.action_engine_erase) {
            // Reloaded so the erase follows the protocol currently saved.
            getProtocol();
            if (strProtocol.equalsIgnoreCase("KW2000 Typy1")) {
                EraseKWTask eraseTask = new EraseKWTask();
                // execute queues the erase on the serial default executor, so the read started
                // next runs after it and shows the codes that remain.
                eraseTask.execute();
                startDtcTask();
            } else if (strProtocol.equalsIgnoreCase("CAN 500k")) {
                // Only the "CAN 500k" protocol uses the CAN erase; any protocol not named here
                // erases nothing and starts no read.
                EraseCANTask eraseUdsTask = new EraseCANTask();
                eraseUdsTask.execute();
                startDtcTask();
            } else if (strProtocol.equalsIgnoreCase("KW2000 Type2")) {
                EraseKWTask eraseTask = new EraseKWTask();
                eraseTask.execute();
                startDtcTask();
            }
        }

        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    //Task DTC Read Show
    class DTCTask extends AsyncTask<Void, String, Integer> {
        // Set when a read throws, so that a failed read is not shown as a clean "no DTC" pass.
        private boolean readFailed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the dialog is up before any command
            // is sent.
            dialog.show();
        }

        @Override
        protected Integer doInBackground(Void... bin) {
            // Cleared on the UI thread, where the parsers post their rows, once any earlier read has
            // posted its own, so each read starts from an empty list.
            runOnUiThread(() -> adapterEngineDTCs.clear());
            // Result 1 marks a known protocol that was read; 0 means the saved value matched no
            // branch.
            int i = 0;
            getProtocol();
            if (strProtocol.equalsIgnoreCase("CAN 500k")) {
                readEngineDTCsType1();
                i += 1;
            } else if (strProtocol.equalsIgnoreCase("KW2000 Typy1")) {
                readEngineKW2000DTCs1040();
                i += 1;
            } else if (strProtocol.equalsIgnoreCase("KW2000 Type2")) {
                readEngineKW2000DTCs9600();
                i += 1;
            } else {
                i = 0;
            }


            // A read whose sequence threw returns 0, so onPostExecute does not add the no-code
            // row.
            return readFailed ? 0 : i;
        }

        private void readEngineDTCsType1() {

            int bienDTCsStatusCurrent = 1;
            int bienDTCsStatusHistory = 2;

            try {
                // Up to three resets; setting i to 3 ends the loop once the reply contains "ATZ".
                // If no try succeeds, setup continues anyway.
                for (int i = 0; i < 3; i++) {

                    ToyotaWifiConnectActivity.sendCommand("ATZ");
                    String strATZ = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strATZ.contains("ATZ")) {
                        i = 3;
                    }
                }


                // Every setup command is followed by a read that is dropped, so the next read
                // holds only the next command's reply.
                ToyotaWifiConnectActivity.sendCommand("ATSP6");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);

                ToyotaWifiConnectActivity.sendCommand("ATSH780");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);

                ToyotaWifiConnectActivity.sendCommand("ATCRA788");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);

                // Up to three tries each for "3E" and then "3E01", stopping early when the reply
                // contains "7E"; the sequence goes on either way.
                for (int i = 0; i < 3; i++) {

                    ToyotaWifiConnectActivity.sendCommand("3E");
                    String strINT3E00 = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strINT3E00.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);
                }

                for (int i = 0; i < 3; i++) {

                    ToyotaWifiConnectActivity.sendCommand("3E01");
                    String strINT3E1 = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strINT3E1.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);
                }

                for (int i = 0; i < 3; i++) {

                    ToyotaWifiConnectActivity.sendCommand("1381");
                    // The thread waits 300 ms after the request before reading the reply.
                    SystemClock.sleep(300);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        // Only the text after the first "53" goes to the parser; if no try returns
                        // "53", no current codes are added.
                        String byteSplitSau53 = res.split("53", 2)[1];
                        parserCANDTCs(byteSplitSau53, bienDTCsStatusCurrent);
                        i = 3;
                    }
                }


                for (int i = 0; i < 3; i++) {

                    // Same as the request above, with results labelled as history through status
                    // 2.
                    ToyotaWifiConnectActivity.sendCommand("1382");
                    SystemClock.sleep(300);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        String byteSplitSau53 = res.split("53", 2)[1];
                        parserCANDTCs(byteSplitSau53, bienDTCsStatusHistory);
                        i = 3;
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                // Set for any exception in the sequence, including a failed connection call, so
                // the task reports 0.
                readFailed = true;
            }


        }

        /**
         * Same shape as the CAN read, with ATSP5 and a fixed header in place of the CAN setup,
         * "81" in place of "3E" with "C1" as the expected reply, and 100 ms waits.
         */
        private void readEngineKW2000DTCs1040() {
            int bienDTCsStatusCurrent = 1;
            try {
                int bienDTCsStatusHistory = 2;
                for (int i = 0; i < 3; i++) {

                    ToyotaWifiConnectActivity.sendCommand("ATZ");
                    String strATZ = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strATZ.contains("ATZ")) {
                        i = 3;
                    }
                }
                ToyotaWifiConnectActivity.sendCommand("ATSP5");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATSH81 58 F0");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                for (int i = 0; i < 3; i++) {

                    ToyotaWifiConnectActivity.sendCommand("81");
                    String strINT81 = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    // Up to three tries; the loop ends early once the reply contains "C1".
                    if (strINT81.contains("C1")) {
                        i = 3;
                    }
                    SystemClock.sleep(100);
                }
                for (int i = 0; i < 3; i++) {

                    ToyotaWifiConnectActivity.sendCommand("1381");
                    SystemClock.sleep(100);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        // The reply is one message, so it is split at its first "53" only; a
                        // "53" inside the code data stays part of the codes.
                        String[] byteSplit = res.split("53", 2);
                        // DTC present

                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau53 = byteSplit[k];


                            parserKW2000DTCsNoOffset(byteSplitSau53, bienDTCsStatusCurrent);

                            i = 3;

                        }
                    }
                }


                for (int i = 0; i < 3; i++) {

                    ToyotaWifiConnectActivity.sendCommand("1382");
                    SystemClock.sleep(100);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        // Same handling as above, with codes labelled as history.
                        String[] byteSplit = res.split("53", 2);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau53 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau53, bienDTCsStatusHistory);

                            i = 3;

                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                readFailed = true;
            }


        }

        /**
         * Same as the KW2000 Typy1 read, plus the ATIB96 setup step, and with "130000" and
         * "1300FF" in place of "1381" and "1382".
         */
        private void readEngineKW2000DTCs9600() {
            int bienDTCsStatusCurrent = 1;
            int bienDTCsStatusHistory = 2;

            try {
                for (int i = 0; i < 3; i++) {

                    ToyotaWifiConnectActivity.sendCommand("ATZ");
                    String strATZ = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strATZ.contains("ATZ")) {
                        i = 3;
                    }
                }

                ToyotaWifiConnectActivity.sendCommand("ATSP5");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                // This step is the only setup difference from readEngineKW2000DTCs1040.
                ToyotaWifiConnectActivity.sendCommand("ATIB96");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATSH81 58 F0");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                for (int i = 0; i < 3; i++) {

                    ToyotaWifiConnectActivity.sendCommand("81");
                    String str81 = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (str81.contains("C1")) {
                        i = 3;
                    }
                    SystemClock.sleep(100);
                }
                for (int i = 0; i < 3; i++) {

                    ToyotaWifiConnectActivity.sendCommand("130000");
                    SystemClock.sleep(100);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        String[] byteSplit = res.split("53", 2);
                        // DTC present

                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau53 = byteSplit[k];


                            parserKW2000DTCsNoOffset(byteSplitSau53, bienDTCsStatusCurrent);

                            i = 3;

                        }
                    }
                }


                for (int i = 0; i < 3; i++) {

                    ToyotaWifiConnectActivity.sendCommand("1300FF");
                    SystemClock.sleep(100);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        String[] byteSplit = res.split("53", 2);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau53 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau53, bienDTCsStatusHistory);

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

        @Override
        protected void onPostExecute(Integer i) {
            super.onPostExecute(i);
            // The list is refreshed only when a known protocol was read; with result 0 it stays as
            // it was. The dialog is dismissed either way.
            if (i > 0) {
                // Runs after every row posted from the background thread, so the no-code row
                // appears only when none arrived.
                checkAnhShowNoFFDtc();
                // The adapter is told to redraw once more after the no-code row, which may have
                // been added straight to the list.
                adapterEngineDTCs.notifyDataSetChanged();
            }
            // The dialog is dismissed here for every result, which also closes it after an erase
            // task queued before this read.
            dialog.dismiss();
        }


    }

    //========================Erase==============================
    class EraseCANTask extends AsyncTask<Void, Boolean, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog stays up after this task ends; the read started right after it is what
            // dismisses it.
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean eraseStatus;
            boolean eraseStatus04 = false;
            boolean eraseStatus54 = false;

            try {
                // Up to three tries each for "3E" and "3E01", stopping on a reply with "7E",
                // before any clear request.
                for (int i = 0; i < 3; i++) {

                    ToyotaWifiConnectActivity.sendCommand("3E");
                    String strINT3E00 = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strINT3E00.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);
                }

                for (int i = 0; i < 3; i++) {

                    ToyotaWifiConnectActivity.sendCommand("3E01");
                    String strINT3E1 = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strINT3E1.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);
                }

                // Two tries of "04"; setting i to 3 passes the bound of 2 and ends the loop on a
                // reply containing "44".
                for (int i = 0; i < 2; i++) {

                    ToyotaWifiConnectActivity.sendCommand("04");
                    String strINT04 = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strINT04.contains("44")) {
                        eraseStatus04 = true;
                        i = 3;
                    }
                }
                // Two tries of "14", stopping on a reply containing "54"; it is sent even when
                // "04" already succeeded.
                for (int i = 0; i < 2; i++) {

                    ToyotaWifiConnectActivity.sendCommand("14");
                    String strINT14 = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strINT14.contains("54")) {
                        eraseStatus54 = true;
                        i = 3;
                    }
                }

                // One accepted reply from either request counts as success. Example: "44" seen and
                // "54" never seen still gives true.
                if (eraseStatus04 || eraseStatus54) {
                    eraseStatus = true;
                } else {
                    eraseStatus = false;
                }
                // Sends the result to onProgressUpdate on the UI thread, where the toast is shown.
                publishProgress(eraseStatus);


            } catch (Exception e) {
                // When a call throws, nothing is published, so no toast appears.
                Log.e("Marek", e.toString());
            }


            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            // true shows "Erase Ok"; false means both requests went out but neither expected reply
            // came back.
            if (values[0]) {
                Toast.makeText(SRSDTCsWifiActivity.this, "Erase Ok", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SRSDTCsWifiActivity.this, "Erase sent!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same as EraseCANTask, but it opens with "81" until a reply contains "C1" instead of the "3E"
     * steps, and it sends "14" before "04".
     */
    class EraseKWTask extends AsyncTask<Void, Boolean, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean eraseStatus;
            boolean eraseStatus04 = false;
            boolean eraseStatus54 = false;

            try {
                for (int i = 0; i < 3; i++) {

                    ToyotaWifiConnectActivity.sendCommand("81");
                    String res81 = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res81.contains("C1")) {
                        i = 3;
                    }
                    SystemClock.sleep(100);
                }

                for (int i = 0; i < 2; i++) {

                    // Here "14" comes first, and "04" below is still sent whatever this returns.
                    ToyotaWifiConnectActivity.sendCommand("14");
                    String strINT14 = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strINT14.contains("54")) {
                        eraseStatus54 = true;
                        i = 3;
                    }
                }
                for (int i = 0; i < 2; i++) {

                    ToyotaWifiConnectActivity.sendCommand("04");
                    String strINT04 = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strINT04.contains("44")) {
                        eraseStatus04 = true;
                        i = 3;
                    }
                }

                // As in the CAN erase, either accepted reply counts as success.
                if (eraseStatus04 || eraseStatus54) {
                    eraseStatus = true;
                } else {
                    eraseStatus = false;
                }
                // Skipped when a call throws, so that case shows no toast.
                publishProgress(eraseStatus);


            } catch (Exception e) {
                Log.e("Marek", e.toString());
            }


            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread; false means neither expected reply came back.
            if (values[0]) {
                Toast.makeText(SRSDTCsWifiActivity.this, "Erase Ok", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SRSDTCsWifiActivity.this, "Erase Sent!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
