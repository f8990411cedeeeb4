/*
 * Reads engine trouble codes from a vehicle over a Wi-Fi link, shows them in a list, and can ask
 * the engine to clear them. On start it loads the saved engine protocol from shared preferences;
 * if none is stored it opens a protocol check screen for a result, otherwise it runs DTCTask.
 * DTCTask empties the list, sends a protocol-specific series of adapter and diagnostic commands
 * through the static ToyotaWifiConnectActivity helpers, and passes each reply to one of three hex
 * parsers. The parsers turn four-digit groups into five-character codes, look up each code's text
 * in a local SQLite table, and post rows to the adapter on the UI thread. The erase menu runs one
 * of five erase tasks and then a fresh read. All tasks share one progress dialog, which only
 * DTCTask or onDestroy dismisses.
 */
package drarito.com.engine.engine_and_ect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

import static drarito.com.connect.ToyotaWifiConnectActivity.cleanResponse;

public class EngineEctDTCsWifiActivity extends AppCompatActivity {
    private ListView lvEngineDTCs;
    private AdapterDTCs adapterEngineDTCs;
    /**
     * Shared by the read task and every erase task. Each one shows it in onPreExecute, but only
     * DTCTask.onPostExecute and onDestroy dismiss it, so an erase leaves it up until the read
     * queued after it finishes.
     */
    private ProgressDialog dialog;
    /**
     * Backing list handed to the adapter in addControl. checkAnhShowNoFFDtc inspects and appends
     * to this list directly, while the parsers add rows through the adapter.
     */
    private ArrayList<DTCs> dsEngineDTCs;
    /**
     * Holds only the most recently started read. Starting another one replaces the reference, so
     * onDestroy cancels only the newest read.
     */
    private DTCTask task;
    /**
     * Overwritten from shared preferences by getProtocol before every use, starting with the call
     * in onCreate, so this initial value is never read.
     */
    private String strProtocol = "Auto";
    private String strABSTypeCANrotocol = "Auto";
    private ActionBar ab;
    private TextView txtAdsPro;
    /**
     * SQLite file name passed to openOrCreateDatabase for each code lookup in showDtcDefinition.
     */
    private String DATABASE_NAME = "ford.bin";

    /**
     * The order matters. addControl must create the dialog, list and adapter before
     * startCheckProtocol, because it may call startDtcTask at once, and execute() runs
     * onPreExecute synchronously on this thread, which shows the dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engine_ect_dtcs_wifi);
        setupToolbar();
        addControl();
        startCheckProtocol();
        addEvents();

    }

    /**
     * Only the promo text view gets a listener here; menu actions are handled in
     * onOptionsItemSelected.
     */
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

    /**
     * cancel(true) also requests interruption of the read's worker thread. Erase tasks are not
     * cancelled, since no reference to them is kept. The dialog is never null here, because
     * addControl always runs in onCreate.
     */
    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel(true);
        }
        dialog.dismiss();
        super.onDestroy();
    }
    /**
     * Builds a new task on every call, because an AsyncTask instance can be executed only once.
     * With execute() and its default serial executor, a read started right after an erase task
     * waits until that erase has finished.
     */
    public void startDtcTask(){
        task = new DTCTask();
        task.execute();
    }
    /**
     * Runs on the UI thread from onPostExecute. If no row reached the list, it adds one
     * placeholder row with the pass text and an empty status, so the screen is not left blank.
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
     * A missing preference reads back as "Unknown", which opens the protocol check screen with
     * request code 1. Any other stored value, even one DTCTask does not recognise, starts the read
     * directly.
     */
    private void startCheckProtocol(){
        getProtocol();
        if (strProtocol.equalsIgnoreCase("Unknown")) {
            Intent intentCheckProtocol      = new Intent(EngineEctDTCsWifiActivity.this,EngineEctCheckProtocolWifiActivity.class);
            startActivityForResult(intentCheckProtocol,1);
        } else {
            startDtcTask();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the protocol check started in startCheckProtocol. On success, the
        // returned protocol is only shown in a toast. DTCTask reads the protocol from preferences
        // again, so it runs a read branch only if the preference now holds one of the five names
        // it matches. Any other result code shows the failure toast and leaves the list empty.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String myProtocol = data.getStringExtra("strProtocol");
                Toast.makeText(this, myProtocol, Toast.LENGTH_SHORT).show();
                startDtcTask();
            } else {
                Toast.makeText(this, "Engine not support or lost connect!Please help check.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the up arrow with a custom left-arrow icon. A tap on it arrives as android.R.id.home,
     * and onOptionsItemSelected finishes the activity.
     */
    private void setupToolbar() {
        ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setHomeAsUpIndicator(R.mipmap.ic_keyboard_arrow_left_white_36dp);
    }

    private void addControl() {
        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.str_name_diaglog_dtc_tab));
        // Tapping outside does not close the dialog, so it normally stays up until a read finishes
        // or the activity is destroyed.
        dialog.setCanceledOnTouchOutside(false);
        lvEngineDTCs            = (ListView) findViewById(R.id.lvEngineDTCs);
        dsEngineDTCs            = new ArrayList<>();
        // The adapter is built over dsEngineDTCs, the same list that checkAnhShowNoFFDtc checks
        // for emptiness.
        adapterEngineDTCs       = new AdapterDTCs(this, R.layout.custom_row_dtc, dsEngineDTCs);

        lvEngineDTCs.setAdapter(adapterEngineDTCs);

        txtAdsPro = (TextView) findViewById(R.id.txtAdsPro);

    }

    private void getProtocol() {
        // Uses the private "sharedPreferences" file and the key "strEngineEctProtocol". With no
        // stored value, strProtocol becomes "Unknown". It is called again before every read and
        // erase, so a protocol stored after onCreate is picked up.
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        strProtocol = sharedPreferences.getString("strEngineEctProtocol", "Unknown");
    }

    private void clickAdsOffline() {
        // Tries the Play Store app URI first, then the same search on the web. The toast appears
        // only when neither intent has a handler.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=drarito"));
        if (!MyStartActivity(intent)) {
            intent.setData(Uri.parse("http://play.google.com/store/search?q=drarito"));
            if (!MyStartActivity(intent)) {
                Toast.makeText(this, "Could not open Play Store, please install the Play Store.", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Returns false instead of throwing when no activity can handle the intent, which lets
     * clickAdsOffline try its fallback.
     */
    private boolean MyStartActivity(Intent aIntent) {
        try {
            startActivity(aIntent);
            return true;
        }
        catch (ActivityNotFoundException e) {
            return false;
        }
    }


    //region Represent code of DTCs

    protected static final char[] dtcLetters = {'P', 'C', 'B', 'U'};
    /**
     * dtcLetters above is indexed by the top two bits of a code's first hex digit: 00 gives P, 01
     * C, 10 B and 11 U. Only indices 0 to 3 of hexArray are used, because a code's second
     * character comes from the next two bits of that digit.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    //This method is used to parse CAN DTCs from the response data
    private void parserCANDTCs(String dataRep, int bienNhanBietDTCsStatus) {
        // dataRep is the hex text after the first "53", "47" or "4A" marker in a CAN reply; text
        // of two characters or fewer adds nothing. The first two characters are skipped, and each
        // four-digit group then becomes one code. begin moves 2 at the start of a pass, 1 past the
        // lead digit and 1 at the end, so lead digits sit at offsets 2, 6, 10 and so on. Example:
        // "0201710300" gives "P0171" from offset 2 and "P0300" from offset 6.
        String dtc = "";
        try {
            if (dataRep.length() > 2) {
                int begin = 0;
                int i = 0;
                // Unless a "P0000" code ends the parse first, the loop stops when a read runs past
                // the end of the text. The index exception is caught and logged below, and codes
                // already posted stay.
                while (begin < dataRep.length()) {
                    begin += 2;
                    // This inner loop runs once, so each outer pass yields exactly one code.
                    for (int j = 0; j < 1; j++) {
                        dtc = "";
                        // Convert byte response to P, C, B, U
                        byte b1 = hexDigitToHighNibble(dataRep.charAt(begin));
                        int ch1 = (b1 & 0xC0) >> 6;
                        int ch2 = (b1 & 0x30) >> 4;
                        dtc += dtcLetters[ch1];
                        dtc += hexArray[ch2];
                        begin += 1;
                        // The three digits after the lead digit are copied unchanged. begin is not
                        // moved past them here: the step at the end of this pass and the two at
                        // the start of the next put the next lead digit four characters after this
                        // one.
                        dtc += dataRep.substring(begin, begin + 3);
                        // A "P0000" code is taken as the end of the code data: parsing stops, and
                        // no row is added for it or for anything after it.
                        if (dtc.equals("P0000")) return;
                        DTCs setDtc = new DTCs();
                        setDtc.setDtcSAE(dtc);
                        setDtc.setDtcDefinition(showDtcDefinition(dtc.trim()));
                        // Status 1 to 4 picks the current, history, pending or permanent label;
                        // any other value leaves the status unset.
                        if (bienNhanBietDTCsStatus == 1) {
                            setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_current_status));
                        } else if (bienNhanBietDTCsStatus == 2) {
                            setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_history_status));
                        } else if (bienNhanBietDTCsStatus == 3) {
                            setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_pending_status));
                        } else if (bienNhanBietDTCsStatus == 4) {
                            setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_pernament_status));
                        }
                        // Rows are posted to the UI thread because this parser runs on the
                        // AsyncTask worker. Each row is a new object, so the posted lambda is not
                        // affected by later codes.
                        SystemClock.sleep(50);
                        runOnUiThread(() -> adapterEngineDTCs.add(setDtc));
                    }
                    begin += 1;
                    i++;
                }
            }
        } catch (Exception err) {
            // Catches both the end-of-text index exception and any lookup failure. readFailed is
            // not set here, so DTCTask still reports the read as successful.
            Log.e("ToyoCanType2", err.toString());
        }
    }

    //This method is used to parse KW2000 DTCs starting at the first character
    private void parserKW2000DTCsNoOffset(String dataRep, int bienNhanBietDTCsStatus) {
        // Reads codes from the very first character, four characters per code, in passes of three
        // codes (twelve characters). That matches one frame body cut out by the lookahead split in
        // the read methods. Example: "013301470000" gives "P0133" and "P0147", then "P0000" stops
        // the parse. Empty text adds nothing. If the text ends partway through a code, the
        // substring call throws, the exception is caught below, and codes already posted remain.
        String dtc = "";
        try {
            if (dataRep.length() <= 2) {}
            int begin = 0;
            int i = 0;
            // This for consume 2 bytes data each loop
            while (begin < dataRep.length()) {
                // Three codes per pass. begin advances 1 for the lead digit and 3 for the rest, so
                // it moves exactly four characters per code.
                for (int j = 0; j < 3; j++) {
                    dtc = "";
                    byte b1 = hexDigitToHighNibble(dataRep.charAt(begin));
                    int ch1 = (b1 & 0xC0) >> 6;
                    int ch2 = (b1 & 0x30) >> 4;
                    dtc += dtcLetters[ch1];
                    dtc += hexArray[ch2];
                    begin += 1;
                    // With two 100 ms sleeps per code, a full three-code pass holds the worker
                    // thread for at least 600 ms.
                    SystemClock.sleep(100);
                    dtc += dataRep.substring(begin, begin + 3);
                    // A "P0000" code ends only this segment's parse; the caller still passes any
                    // later segments in.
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
                    begin += 3;
                }
                i++;
            }
        } catch (Exception err) {
            // Failures are only printed, and DTCTask's readFailed is not set, so a partial parse
            // still counts as a successful read.
            err.printStackTrace();
        }
    }

    //This method is used to parse KW2000 DTCs skipping the first byte
    private void parserKW2000DTCsOffset(String dataRep, int bienNhanBietDTCsStatus) {
        // Works like parserKW2000DTCsNoOffset, except that the first two characters after the
        // marker are skipped, so the first lead digit is at index 2. It is used only for the type
        // 1 "13B0" and "1380" replies.
        String dtc = "";
        try {
            if (dataRep.length() <= 2) {}
            // Example: "02013301470000" gives "P0133" from index 2 and "P0147" from index 6, and
            // "P0000" at index 10 stops the parse.
            int begin = 2;
            int i = 0;
            // This for consume 2 bytes data each loop
            while (begin < dataRep.length()) {
                for (int j = 0; j < 3; j++) {
                    dtc = "";
                    byte b1 = hexDigitToHighNibble(dataRep.charAt(begin));
                    int ch1 = (b1 & 0xC0) >> 6;
                    int ch2 = (b1 & 0x30) >> 4;
                    dtc += dtcLetters[ch1];
                    dtc += hexArray[ch2];
                    begin += 1;
                    SystemClock.sleep(100);
                    dtc += dataRep.substring(begin, begin + 3);
                    // As in the no-offset parser, "P0000" stops this call without adding a row.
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
                    begin += 3;
                }
                i++;
            }
        } catch (Exception err) {
            // Printed only; readFailed stays unset, so the read still reports success.
            err.printStackTrace();
        }
    }

    //This method is used to find out DTCs text in database
    private String showDtcDefinition(String code) {
        // Opens or creates the database each time into MainActivity.database, and closes it after
        // the lookup.
        MainActivity.database = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        // With a null column list, the cursor holds every column of GENERIC in table order, so
        // index 2 is the table's third column.
        String selection = "codes=?";
        String[] selectionArgs = {code};
        Cursor cursor = MainActivity.database.query("GENERIC", null, selection,
                selectionArgs, null, null, null);
        String dtcDefinition = null;
        // If several rows share the code, the last row read wins. With no match, the method
        // returns null, and the row's definition is set to null.
        while (cursor.moveToNext()) {
            dtcDefinition = cursor.getString(2);
        }
        cursor.close();
        MainActivity.database.close();
        return dtcDefinition;
    }
    /**
     * Character.digit returns 0 to 15 for a hex digit and -1 otherwise. Shifting left by 4 and
     * narrowing to a byte puts the digit in the top nibble: '7' gives 0x70, and 'A' gives 0xA0
     * (-96 as a signed byte). The parsers then mask this byte with 0xC0 and 0x30, and sign
     * extension of a negative byte does not change those bits.
     */
    private byte hexDigitToHighNibble(char s) {
        return (byte) (Character.digit(s, 16) << 4);
    }
    //endregion Represent code of DTCs

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_engine_dtc, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The ids are tested one by one without else, but an item has a single id, so at most one
        // branch runs. The call always goes on to the superclass.
        int id                  = item.getItemId();
        if(id == android.R.id.home){
            finish();
        }
        if(id == R.id.action_engine_relink){
            // Relink just starts a new read. If a read is already running, the new one queues
            // behind it on the serial executor, and task then refers to the new one.
            startDtcTask();
        }
        // Each erase task matches a protocol name that DTCTask reads with. Each erase is followed
        // at once by startDtcTask, and both use execute(), so the read waits for the erase to
        // finish and then lists what the engine reports afterwards. Any other protocol value does
        // nothing.
        if (id == R.id.action_engine_erase) {
            getProtocol();
            if (strProtocol.equalsIgnoreCase("KW2000 Fast Type1")) {
                EraseKWTask eraseTask = new EraseKWTask();
                eraseTask.execute();
                startDtcTask();
            } else if (strProtocol.equalsIgnoreCase("CAN 500k Type2")) {
                EraseCANTask eraseUdsTask = new EraseCANTask();
                eraseUdsTask.execute();
                startDtcTask();
            } else if (strProtocol.equalsIgnoreCase("KW2000 Fast Type2")) {
                EraseKWType2Task eraseTask = new EraseKWType2Task();
                eraseTask.execute();
                startDtcTask();
            } else if (strProtocol.equalsIgnoreCase("ISO9141")) {
                EraseISOTask eraseTask = new EraseISOTask();
                eraseTask.execute();
                startDtcTask();
            } else if (strProtocol.equalsIgnoreCase("VPW-J1850")) {
                EraseVPWTask eraseTask = new EraseVPWTask();
                eraseTask.execute();
                startDtcTask();
            }
        }


        return super.onOptionsItemSelected(item);
    }
    /**
     * Erases over CAN without sending any AT setup of its own, so it relies on the adapter state
     * left by the last read. It wakes the module with "3E" and then "3E01", up to three tries
     * each, stopping on a reply that contains "7E". It then sends "04" and "14" up to twice each.
     * The erase counts as done if either reply holds its positive marker, "44" or "54".
     */
    class EraseCANTask extends AsyncTask<Void,Boolean,Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This task never dismisses the dialog it shows; the read queued right after it in
            // onOptionsItemSelected does.
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean eraseStatus = false, eraseStatus04 = false, eraseStatus54 = false;
            try {
                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("3E");
                    String reply = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    // Setting i to 3 ends the retry loop after this pass; the 50 ms sleep still
                    // runs once. With no "7E" reply, the task goes on after three tries anyway.
                    if (reply.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);
                }
                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("3E01");
                    String reply = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (reply.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);
                }
                // Unlike the wake-up loops, the two tries of each erase request have no sleep
                // between them.
                for (int i = 0; i < 2; i++) {
                    ToyotaWifiConnectActivity.sendCommand("04");
                    String reply = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (reply.contains("44")) {
                        eraseStatus04 = true;
                        i = 3;
                    }
                }
                for (int i = 0; i < 2; i++) {
                    ToyotaWifiConnectActivity.sendCommand("14");
                    String strInt54 = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strInt54.contains("54")) {
                        eraseStatus54 = true;
                        i = 3;
                    }
                }

                // Either positive reply is enough. publishProgress hands the result to
                // onProgressUpdate on the UI thread.
                if (eraseStatus04 == true || eraseStatus54 == true) {
                    eraseStatus = true;
                }

                publishProgress(eraseStatus);
            } catch (Exception err) {
                // If any command throws, nothing is published, so no toast appears and only the
                // log entry remains.
                Log.e("Eloi", err.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            // A false result still reports "Erase sent!", because the requests went out even
            // though no positive reply was recognised.
            if (values[0]) {
                Toast.makeText(EngineEctDTCsWifiActivity.this, "Erase Ok", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(EngineEctDTCsWifiActivity.this, "Erase sent!", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Same flow as EraseCANTask, except that it wakes the module with "0100" until a reply
     * contains "41", with 100 ms between tries, and sends "14" before "04".
     */
    class EraseVPWTask extends AsyncTask<Void,Boolean,Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean eraseStatus = false, eraseStatus04 = false, eraseStatus54 = false;
            try {
                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("0100");
                    String reply = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (reply.contains("41")) {
                        i = 3;
                    }
                    SystemClock.sleep(100);
                }
                for (int i = 0; i < 2; i++) {
                    ToyotaWifiConnectActivity.sendCommand("14");
                    String reply = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (reply.contains("54")) {
                        eraseStatus54 = true;
                        i = 3;
                    }
                }
                for (int i = 0; i < 2; i++) {
                    ToyotaWifiConnectActivity.sendCommand("04");
                    String reply = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (reply.contains("44")) {
                        eraseStatus04 = true;
                        i = 3;
                    }
                }
                if (eraseStatus04 == true || eraseStatus54 == true) {
                    eraseStatus = true;
                }
                publishProgress(eraseStatus);
            } catch (Exception err) {
                Log.e("Eloi", err.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            if (values[0]) {
                Toast.makeText(EngineEctDTCsWifiActivity.this, "Erase Ok", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(EngineEctDTCsWifiActivity.this, "Erase Sent!", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Same as EraseVPWTask, except that the wake-up request is "81", retried until a reply
     * contains "C1".
     */
    class EraseISOTask extends AsyncTask<Void,Boolean,Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean eraseStatus = false, eraseStatus04 = false, eraseStatus54 = false;
            try {
                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("81");
                    String reply = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (reply.contains("C1")) {
                        i = 3;
                    }
                    SystemClock.sleep(100);
                }
                for (int i = 0; i < 2; i++) {
                    ToyotaWifiConnectActivity.sendCommand("14");
                    String reply = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (reply.contains("54")) {
                        eraseStatus54 = true;
                        i = 3;
                    }
                }
                for (int i = 0; i < 2; i++) {
                    ToyotaWifiConnectActivity.sendCommand("04");
                    String reply = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (reply.contains("44")) {
                        eraseStatus04 = true;
                        i = 3;
                    }
                }

                if (eraseStatus04 == true || eraseStatus54 == true) {
                    eraseStatus = true;
                }
                publishProgress(eraseStatus);
            } catch (Exception err) {
                Log.e("Eloi", err.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            if (values[0]) {
                Toast.makeText(EngineEctDTCsWifiActivity.this, "Erase Ok", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(EngineEctDTCsWifiActivity.this, "Erase Sent!", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Sends the same commands, in the same order, with the same checks as EraseISOTask: "81" until
     * "C1", then "14" and "04".
     */
    class EraseKWType2Task extends AsyncTask<Void,Boolean,Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean eraseStatus = false, eraseStatus04 = false, eraseStatus54 = false;
            try {
                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("81");
                    String reply = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (reply.contains("C1")) {
                        i = 3;
                    }
                    SystemClock.sleep(100);
                }
                for (int i = 0; i < 2; i++) {
                    ToyotaWifiConnectActivity.sendCommand("14");
                    String reply = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (reply.contains("54")) {
                        eraseStatus54 = true;
                        i = 3;
                    }
                }
                for (int i = 0; i < 2; i++) {
                    ToyotaWifiConnectActivity.sendCommand("04");
                    String reply = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (reply.contains("44")) {
                        eraseStatus04 = true;
                        i = 3;
                    }
                }

                if (eraseStatus04 == true || eraseStatus54 == true) {
                    eraseStatus = true;
                }
                publishProgress(eraseStatus);
            } catch (Exception err) {
                Log.e("Eloi", err.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            if (values[0]) {
                Toast.makeText(EngineEctDTCsWifiActivity.this, "Erase Ok", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(EngineEctDTCsWifiActivity.this, "Erase Sent!", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Also identical in commands and checks to EraseISOTask. Only the protocol name that selects
     * it in onOptionsItemSelected differs.
     */
    class EraseKWTask extends AsyncTask<Void,Boolean,Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean eraseStatus = false, eraseStatus04 = false, eraseStatus54 = false;
            try {
                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("81");
                    String reply = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (reply.contains("C1")) {
                        i = 3;
                    }
                    SystemClock.sleep(100);
                }
                for (int i = 0; i < 2; i++) {
                    ToyotaWifiConnectActivity.sendCommand("14");
                    String reply = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (reply.contains("54")) {
                        eraseStatus54 = true;
                        i = 3;
                    }
                }
                for (int i = 0; i < 2; i++) {
                    ToyotaWifiConnectActivity.sendCommand("04");
                    String reply = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (reply.contains("44")) {
                        eraseStatus04 = true;
                        i = 3;
                    }
                }

                if (eraseStatus04 == true || eraseStatus54 == true) {
                    eraseStatus = true;
                }
                publishProgress(eraseStatus);
            } catch (Exception err) {
                Log.e("Eloi", err.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            if (values[0]) {
                Toast.makeText(EngineEctDTCsWifiActivity.this, "Erase Ok", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(EngineEctDTCsWifiActivity.this, "Erase Sent!", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Runs one engine code read. onPreExecute shows the dialog, doInBackground sends commands and
     * parses replies on the worker thread while the parsers post rows to the UI thread, and
     * onPostExecute adds the placeholder and refreshes. The Integer result is 1 for a supported
     * protocol read without failure, and 0 otherwise.
     */
    class DTCTask extends AsyncTask<Void,String,Integer> {
        // Set when a read throws, so that a failed read is not shown as a clean "no DTC" pass.
        private boolean readFailed;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }
        @Override
        protected Integer doInBackground(Void... params) {
            // Cleared on the UI thread, where the parsers post their rows, once any earlier read has
            // posted its own, so each read starts from an empty list.
            runOnUiThread(() -> adapterEngineDTCs.clear());
            int success = 0;
            // The protocol is read here again, so a value stored by the check screen after
            // onCreate is used.
            getProtocol();
            if (strProtocol.equalsIgnoreCase("CAN 500k Type2")) {
                readEngineDTCsType2();
                success = success + 1;
            } else if (strProtocol.equalsIgnoreCase("KW2000 Fast Type1")) {
                readEngineKW2000DTCs();
                success = success + 1;
            } else if (strProtocol.equalsIgnoreCase("KW2000 Fast Type2")) {
                readEngineDTCsKw2000Type2();
                success = success + 1;
            } else if (strProtocol.equalsIgnoreCase("VPW-J1850")) {
                readEngineDTCsVPW();
                success = success + 1;
            } else if (strProtocol.equalsIgnoreCase("ISO9141")) {
                readEngineDTCsISO();
                success = success + 1;
            } else {
                success = 0;
            }
            // An exception in a read method sets readFailed, which turns the 1 into 0.
            // onPostExecute then neither adds the no-code row nor calls notifyDataSetChanged.
            return readFailed ? 0 : success;
        }
        //region CAN 500k động cơ loại 2
        private void readEngineDTCsType2() {
            // CAN read. It resets the adapter with "ATZ", up to three tries with no sleep,
            // stopping once the reply contains "ATZ". It selects protocol 6 with "ATSP6", sets the
            // header 7E0 and the receive address 7E8, then wakes the module with "3E" and "3E01".
            // Five requests follow, each tried up to three times with 300 ms before reading:
            // "13B0" and "13" give current codes, "1380" history, "07" pending and "0A" permanent.
            int bienDTCsStatusCurrent = 1;
            int bienDTCsStatusHistory = 2;
            int bienDTCsStatusPending = 3;
            int bienDTCsStatusPermanent = 4;
            String strATZ = "", strINT3E = "";
            try {
                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("ATZ");
                    strATZ = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strATZ.contains("ATZ")) {
                        i = 3;
                    }
                }
                ToyotaWifiConnectActivity.sendCommand("ATSP6");
                // Each setup reply is read and its cleaned text discarded before the next command
                // is sent.
                cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATSH7E0");
                cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATCRA7E8");
                cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);

                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("3E");
                    strINT3E = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    // Retries stop at the first reply containing "7E". If none does, the read
                    // continues after three tries without failing.
                    if (strINT3E.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);
                }
                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("3E01");
                    strINT3E = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strINT3E.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);
                }
                for (int j = 0; j < 3; j++) {
                    ToyotaWifiConnectActivity.sendCommand("13B0");
                    SystemClock.sleep(300);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        // A split limit of 2 cuts at the first "53" only, so any later "53" inside
                        // the code data stays in the text passed to the parser. contains has just
                        // confirmed the marker, so index 1 exists; it is empty if the marker ends
                        // the reply, and the parser ignores empty text.
                        String byteSplitSau53 = res.split("53", 2)[1];
                        parserCANDTCs(byteSplitSau53, bienDTCsStatusCurrent);
                        j = 3;
                    }
                }
                for (int j = 0; j < 3; j++) {
                    ToyotaWifiConnectActivity.sendCommand("1380");
                    SystemClock.sleep(300);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        String byteSplitSau53 = res.split("53", 2)[1];
                        parserCANDTCs(byteSplitSau53, bienDTCsStatusHistory);
                        j = 3;
                    }
                }
                for (int j = 0; j < 3; j++) {
                    ToyotaWifiConnectActivity.sendCommand("07");
                    SystemClock.sleep(300);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("47")) {
                        String byteSplitSau47 = res.split("47", 2)[1];
                        parserCANDTCs(byteSplitSau47, bienDTCsStatusPending);
                        j = 3;
                    }
                }
                for (int j = 0; j < 3; j++) {
                    ToyotaWifiConnectActivity.sendCommand("0A");
                    SystemClock.sleep(300);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("4A")) {
                        String byteSplitSau4A = res.split("4A", 2)[1];
                        parserCANDTCs(byteSplitSau4A, bienDTCsStatusPermanent);
                        j = 3;
                    }
                }
                // The plain "13" request runs last. Its codes are labelled current, like those
                // from "13B0", so a code returned by both is added twice.
                for (int j = 0; j < 3; j++) {
                    ToyotaWifiConnectActivity.sendCommand("13");
                    SystemClock.sleep(300);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        String byteSplitSau53 = res.split("53", 2)[1];
                        parserCANDTCs(byteSplitSau53, bienDTCsStatusCurrent);
                        j = 3;
                    }
                }

            }catch (Exception err){
                err.printStackTrace();
                // Codes posted before the failure stay in the list, but the result becomes 0, so
                // no placeholder is added.
                readFailed = true;
            }
        }
        //endregion

        //region KW2000 Fast Type1 động cơ loại 1
        private void readEngineKW2000DTCs() {
            // KW2000 fast type 1 read. After ATZ, it selects protocol 5 and the header "81 13 F0",
            // then sends "81" until a reply contains "C1". Pending ("07") and permanent ("0A")
            // replies may span frames, so they are split at each frame-leading marker, and each
            // body goes to the no-offset parser. Current ("13B0") and history ("1380") replies are
            // cut at the first "53" and go to the offset parser, which skips two characters first.
            // Each request gets up to three tries, with 100 ms before reading.
            int bienDTCsStatusCurrent = 1;
            int bienDTCsStatusHistory = 2;
            int bienDTCsStatusPending = 3;
            int bienDTCsStatusPermanent = 4;
            String strATZ = "", reply = "";
            try {
                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("ATZ");
                    strATZ = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strATZ.contains("ATZ")) {
                        i = 3;
                    }
                }
                ToyotaWifiConnectActivity.sendCommand("ATSP5");
                cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATSH81 13 F0");
                cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);

                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("81");
                    reply = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (reply.contains("C1")) {
                        i = 3;
                    }
                    SystemClock.sleep(100);
                }

                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("07");
                    SystemClock.sleep(100);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("47")) {
                        // A split limit of 9 keeps up to eight segments after the marker byte, for
                        // replies from more than one frame. Each segment is parsed on its own. Only
                        // a marker that starts a 14-character frame (marker and three codes) splits
                        // the text, so the same pair inside a code does not.
                        String[] byteSplit = res.split("47(?=(.{14})*.{12}$)", 9);
                        // Example: "47013301470000" splits only at index 0, because after the "47"
                        // at index 8 just four characters remain. That leaves one segment,
                        // "013301470000".
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau47 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau47, bienDTCsStatusPending);
                            // i is set to 3 inside the segment loop, so the retries stop once any
                            // segment was parsed; the remaining segments are still parsed in this
                            // pass.
                            i = 3;
                        }
                    }
                }

                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("0A");
                    SystemClock.sleep(100);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("4A")) {
                        // Same frame-leading split as for "47", here on the "4A" marker of the
                        // permanent-code reply.
                        String[] byteSplit = res.split("4A(?=(.{14})*.{12}$)", 9);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau4A = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau4A, bienDTCsStatusPermanent);
                            i = 3;
                        }
                    }
                }

                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("13B0");
                    SystemClock.sleep(100);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        // Only one cut at "53", so a multi-frame reply reaches the offset parser
                        // as a single text, and its two-character skip applies once, at the start.
                        String[] byteSplit = res.split("53", 2);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau53 = byteSplit[k];
                            parserKW2000DTCsOffset(byteSplitSau53, bienDTCsStatusCurrent);
                            i = 3;
                        }
                    }
                }

                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("1380");
                    SystemClock.sleep(100);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        String[] byteSplit = res.split("53", 2);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau53 = byteSplit[k];
                            parserKW2000DTCsOffset(byteSplitSau53, bienDTCsStatusHistory);
                            i = 3;
                        }
                    }
                }

            }catch (Exception err){
                err.printStackTrace();
                // Any link exception turns the result to 0; rows already posted stay.
                readFailed = true;
            }
        }
        //endregion

        //region KW2000 Fast Type2 động cơ loại 2
        private void readEngineDTCsKw2000Type2(){
            // Like the type 1 read, but it sends "ATIB96" after selecting protocol 5 and reads
            // only pending codes ("07", split into frames) and current codes ("130000", cut at the
            // first "53"). Both go to the no-offset parser, so nothing is skipped after the "53"
            // here.
            int bienDTCsStatusCurrent = 1;
            int bienDTCsStatusPending = 3;
            String strATZ = "", reply = "";
            try {
                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("ATZ");
                    strATZ = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strATZ.contains("ATZ")) {
                        i = 3;
                    }
                }
                ToyotaWifiConnectActivity.sendCommand("ATSP5");
                cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATIB96");
                cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATSH81 13 F0");
                cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);

                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("81");
                    reply = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (reply.contains("C1")) {
                        i = 3;
                    }
                    SystemClock.sleep(100);
                }

                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("07");
                    SystemClock.sleep(100);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("47")) {
                        String[] byteSplit = res.split("47(?=(.{14})*.{12}$)", 9);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau47 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau47, bienDTCsStatusPending);
                            i = 3;
                        }
                    }
                }

                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("130000");
                    SystemClock.sleep(100);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        String[] byteSplit = res.split("53", 2);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau53 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau53, bienDTCsStatusCurrent);
                            i = 3;
                        }
                    }
                }

            }catch (Exception err){
                err.printStackTrace();
                // Marks the read failed, so onPostExecute skips the placeholder and refresh.
                readFailed = true;
            }
        }
        //endregion

        //region VPW-J1850
        private void readEngineDTCsVPW(){
            // VPW read. It selects protocol 2 with the header "68 6A F0" and wakes the module with
            // "0100" until a reply contains "41". It then reads pending codes with "07" (split
            // into frames at "47"), current codes with "130000" and history codes with "13FF00"
            // (each cut at the first "53"), all through the no-offset parser, with up to three
            // tries and 100 ms before each read.
            int bienDTCsStatusCurrent = 1;
            int bienDTCsStatusHistory = 2;
            int bienDTCsStatusPending = 3;
            String strATZ = "", reply = "";
            try {
                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("ATZ");
                    strATZ = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strATZ.contains("ATZ")) {
                        i = 3;
                    }
                }
                ToyotaWifiConnectActivity.sendCommand("ATSP2");
                cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATSH68 6A F0");
                cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);

                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("0100");
                    reply = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (reply.contains("41")) {
                        i = 3;
                    }
                    SystemClock.sleep(100);
                }

                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("07");
                    SystemClock.sleep(100);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("47")) {
                        String[] byteSplit = res.split("47(?=(.{14})*.{12}$)", 9);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau47 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau47, bienDTCsStatusPending);
                            i = 3;
                        }
                    }
                }
                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("130000");
                    SystemClock.sleep(100);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        String[] byteSplit = res.split("53", 2);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau53 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau53, bienDTCsStatusCurrent);
                            i = 3;
                        }
                    }
                }
                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("13FF00");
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

            }catch (Exception err){
                err.printStackTrace();
                // Same failure handling as the other reads: result 0, posted rows kept.
                readFailed = true;
            }
        }
        //endregion

        //region ISO9141
        private void readEngineDTCsISO(){
            // Sends the same requests and uses the same parsing as the VPW read; only the setup
            // differs. After ATZ it sends "ATSP5" and "ATFI", switches to protocol 3 with "ATSP3",
            // sends "ATBI" and the header "68 6A F0", and wakes the module with "81" until a reply
            // contains "C1".
            int bienDTCsStatusCurrent = 1;
            int bienDTCsStatusHistory = 2;
            int bienDTCsStatusPending = 3;
            String strATZ = "", reply = "";
            try {
                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("ATZ");
                    strATZ = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (strATZ.contains("ATZ")) {
                        i = 3;
                    }
                }
                ToyotaWifiConnectActivity.sendCommand("ATSP5");
                cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATFI");
                cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATSP3");
                cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATBI");
                cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATSH68 6A F0");
                cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);

                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("81");
                    reply = cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (reply.contains("C1")) {
                        i = 3;
                    }
                    SystemClock.sleep(100);
                }

                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("07");
                    SystemClock.sleep(100);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("47")) {
                        String[] byteSplit = res.split("47(?=(.{14})*.{12}$)", 9);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau47 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau47, bienDTCsStatusPending);
                            i = 3;
                        }
                    }
                }
                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("130000");
                    SystemClock.sleep(100);
                    String res = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (res.contains("53")) {
                        String[] byteSplit = res.split("53", 2);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau53 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau53, bienDTCsStatusCurrent);
                            i = 3;
                        }
                    }
                }
                for (int i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("13FF00");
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

            }catch (Exception err){
                err.printStackTrace();
                // Same failure handling as the other reads: result 0, posted rows kept.
                readFailed = true;
            }
        }
        //endregion

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(Integer success) {
            super.onPostExecute(success);
            // With an unknown protocol, the result is 0 and the list is not refreshed. The
            // progress dialog is dismissed either way.
            if (success > 0) {
                // The rows the parsers posted with runOnUiThread were queued on the main thread
                // before this callback, so they have already been applied when the emptiness check
                // runs.
                checkAnhShowNoFFDtc();
                adapterEngineDTCs.notifyDataSetChanged();
            }
            // Dismisses the dialog shown by this task and by any erase task that ran just before
            // it.
            dialog.dismiss();
        }
    }
}
