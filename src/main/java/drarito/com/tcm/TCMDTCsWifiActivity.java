/*
 * Reads diagnostic trouble codes from a vehicle module through a diagnostic adapter driven by AT
 * commands, lists them with definitions from a local database, and can send erase requests. On
 * creation the protocol stored under strTCMProtocol is loaded; while it is still Unknown a
 * protocol-check screen is started for a result, otherwise a DTCTask runs at once. The task picks
 * one read routine by protocol name; each routine sets up the adapter, wakes the module and hands
 * the data after each positive reply to a parser, which posts rows to the UI-thread adapter. The
 * erase tasks share the progress dialog with the read task, and each erase from the menu is queued
 * ahead of a fresh read whose onPostExecute closes that dialog.
 */
package drarito.com.tcm;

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
import drarito.com.model.DTCs;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.MainActivity;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

import static drarito.com.connect.ToyotaWifiConnectActivity.cleanResponse;
import static drarito.com.connect.ToyotaWifiConnectActivity.readRawData;
import static drarito.com.connect.ToyotaWifiConnectActivity.sendCommand;

public class TCMDTCsWifiActivity extends AppCompatActivity {

    /**
     * Indexed by the top two bits of a code's first hex digit in the three parser methods: 0 gives
     * P, 1 C, 2 B and 3 U.
     */
    protected static final char[] dtcLetters = {'P', 'C', 'B', 'U'};

    /**
     * Supplies a code's second character from bits 5 and 4 of its first hex digit, so only entries
     * 0 to 3 are ever reached in this class.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Every read of this field here comes right after getProtocol has refilled it from
     * SharedPreferences, so the initial value is never acted on.
     */
    private String strProtocol = "Auto";
    /**
     * Name of the local database that showDtcDefinition opens for each code lookup.
     */
    private String DATABASE_NAME = "ford.bin";
    /**
     * One progress dialog shared by the read task and all three erase tasks; only
     * DTCTask.onPostExecute and onDestroy dismiss it.
     */
    private ProgressDialog dialog;
    private ListView lvEngineDTCs;
    /**
     * Backing list handed to the adapter in addControl; checkAnhShowNoFFDtc reads its size to
     * decide whether to add the no-code row.
     */
    private ArrayList<DTCs> dsEngineDTCs;
    private AdapterDTCs adapterEngineDTCs;
    private ActionBar ab;
    /**
     * Holds only the most recently started read task, which onDestroy cancels; startDtcTask
     * replaces it on each call.
     */
    private DTCTask task;
    private TextView txtAdsPro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tcmdtcs_wifi);
        setupToolbar();
        // addControl must run before startCheckProtocol, because a read task started there shows
        // the dialog and clears the adapter that addControl creates.
        addControl();
        startCheckProtocol();
        // addEvents uses txtAdsPro, which addControl looked up, so it has to come after it.
        addEvents();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // cancel(true) asks the task to stop and may interrupt its worker thread in the middle of
        // a read.
        if(task != null) {
            task.cancel(true);
        }
        // The dialog is never null here, because addControl creates it in onCreate before any task
        // can run.
        dialog.dismiss();
        super.onDestroy();
    }

    public void startDtcTask(){
        // A new AsyncTask is made on each call because one instance can run only once; execute
        // queues tasks on the library's serial executor, so a read started behind an erase waits
        // until the erase finishes.
        task = new DTCTask();
        task.execute();
    }

    /**
     * Called only after a read has run; adds one placeholder row with the no-code text and an
     * empty status, so an empty result still shows a row.
     */
    private void checkAnhShowNoFFDtc() {
        if (dsEngineDTCs.size() == 0) {
            DTCs setDtc = new DTCs();
            setDtc.setDtcSAE(getResources().getString(R.string.str_tcm_no_dtc));
            setDtc.setDtcDefinition(getResources().getString(R.string.dtc_pass_description));
            setDtc.setDtcStatus("");
            dsEngineDTCs.add(setDtc);
        }
    }

    private void startCheckProtocol() {
        getProtocol();
        // Unknown is getProtocol's default, meaning no protocol has been stored yet; request code
        // 1 is the one matched in onActivityResult.
        if (strProtocol.equalsIgnoreCase("Unknown")) {
            Intent myCheckProtocol = new Intent(TCMDTCsWifiActivity.this, TCMCheckProtocolWifiActivity.class);
            startActivityForResult(myCheckProtocol, 1);
        } else {
            startDtcTask();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned protocol is only shown as a toast; the read task started next
                // reloads the protocol from SharedPreferences rather than using this extra.
                String myProtocol = data.getStringExtra("strProtocol");
                Toast.makeText(TCMDTCsWifiActivity.this, myProtocol, Toast.LENGTH_SHORT).show();
                startDtcTask();
            } else {
                // Any other result starts no read, so the list stays empty and no dialog is shown.
                Toast.makeText(TCMDTCsWifiActivity.this, getResources().getString(R.string.str_tcm_sys_not_support), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setupToolbar() {
        // getSupportActionBar is used without a null check, so the theme for this screen must
        // provide an action bar.
        ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setHomeAsUpIndicator(R.mipmap.ic_keyboard_arrow_left_white_36dp);
    }

    private void addControl() {
        // The dialog cannot be closed by a touch outside it; setCancelable is left unchanged.
        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.str_name_diaglog_dtc_tab));
        dialog.setCanceledOnTouchOutside(false);
        // ListView;
        lvEngineDTCs = (ListView) findViewById(R.id.lvEngineDTCs);
        dsEngineDTCs = new ArrayList<>();
        // The adapter wraps dsEngineDTCs; the parsers add rows through it on the UI thread.
        adapterEngineDTCs = new AdapterDTCs(this, R.layout.custom_row_dtc, dsEngineDTCs);
        lvEngineDTCs.setAdapter(adapterEngineDTCs);
        // TextView
        txtAdsPro = (TextView) findViewById(R.id.txtAdsPro);
    }

    private void addEvents() {
        txtAdsPro.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickAdsOffline();
            }
        });
    }

    private void getProtocol() {
        // Reads the app-wide preference file; it is called from the UI thread and, inside DTCTask,
        // from the worker thread.
        SharedPreferences pre = getSharedPreferences("sharedPreferences",
                Context.MODE_PRIVATE);
        strProtocol = pre.getString("strTCMProtocol", "Unknown");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the same slide animation as the Up button in onOptionsItemSelected.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_engine_dtc, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The checks are not chained with else, but the ids differ, so at most one branch runs,
        // and the result of super is returned in every case.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }

        if(id == R.id.action_engine_relink){
            // Relink rereads from scratch: the new task resets the adapter with ATZ and repeats
            // the whole protocol setup.
            startDtcTask();
        }

        if (id == R.id.action_engine_erase) {
            // The protocol is reloaded so the erase matches what is stored now: Type1 and Type4
            // use EraseCANTask1, Type2 and Type3 EraseCANTask2, KW2000 EraseKWTask, and any other
            // value sends nothing.
            getProtocol();
            if(strProtocol.equalsIgnoreCase("KW2000")) {
                EraseKWTask eraseTask = new EraseKWTask();
                // The erase is queued before the read, so the read starts only once the erase has
                // finished, and the read's onPostExecute then closes the dialog the erase opened.
                eraseTask.execute();
                startDtcTask();
            }else if(strProtocol.equalsIgnoreCase("CAN 500k Type1")) {
                EraseCANTask1 eraseUdsTask = new EraseCANTask1();
                eraseUdsTask.execute();
                startDtcTask();
            }else if(strProtocol.equalsIgnoreCase("CAN 500k Type4")) {
                EraseCANTask1 eraseUdsTask = new EraseCANTask1();
                eraseUdsTask.execute();
                startDtcTask();
            }else if(strProtocol.equalsIgnoreCase("CAN 500k Type2")) {
                EraseCANTask2 eraseUdsTask = new EraseCANTask2();
                eraseUdsTask.execute();
                startDtcTask();
            }else if(strProtocol.equalsIgnoreCase("CAN 500k Type3")) {
                EraseCANTask2 eraseUdsTask = new EraseCANTask2();
                eraseUdsTask.execute();
                startDtcTask();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void clickAdsOffline() {
        // Tries the store app's market URI first, then the web URL, and shows a toast only when
        // neither can be opened.
        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
        launchIntent.setData(Uri.parse("market://search?q=sampleautotools"));
        if (!MyStartActivity(launchIntent)) {
            launchIntent.setData(Uri.parse("http://play.google.com/store/search?q=sampleautotools"));
            if (!MyStartActivity(launchIntent))
                Toast.makeText(this, "Could not open Play Store, please install the Play Store.",
                        Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false instead of throwing when no activity handles the intent, so clickAdsOffline
     * can try its fallback.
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
     * One instance per read: it shows the shared dialog, runs the routine for the stored protocol
     * on the worker thread, and finishes the list in onPostExecute.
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
        protected Integer doInBackground(Void... params) {
            // Cleared on the UI thread, where the parsers post their rows, once any earlier read has
            // posted its own, so each read starts from an empty list.
            runOnUiThread(() -> adapterEngineDTCs.clear());
            // Counts how many protocols were read. It stays 0 when the stored protocol matches no
            // branch or a read failed, and then onPostExecute only closes the dialog.
            int i = 0;
            // read dtcs
            getProtocol();
            // Exactly one routine runs per task, chosen by comparing the stored name without
            // regard to case.
            if (strProtocol.equalsIgnoreCase("CAN 500k Type1")) {
                readEngineDTCsType1();
                i += 1;
            }else if (strProtocol.equalsIgnoreCase("CAN 500k Type2")) {
                readEngineDTCsType2();
                i += 1;
            }else if (strProtocol.equalsIgnoreCase("CAN 500k Type3")) {
                readEngineDTCsType3();
                i += 1;
            }else if (strProtocol.equalsIgnoreCase("CAN 500k Type4")) {
                readEngineDTCsType4();
                i += 1;
            } else if (strProtocol.equalsIgnoreCase("KW2000")) {
                readEngineKW2000DTCs9600();
                i += 1;
            }
            return readFailed ? 0 : i;
        }

        // Kieu doc DTCs Type 1
        private void readEngineDTCsType1() {

            // Status flags for parserCANDTCs: 1 tags rows current, 2 history, 3 pending; the
            // parser also knows 4, which this class never passes.
            int bienNhanBietDTCsStatusCurrent = 1;
            int bienNhanBietDTCsStatusHistory = 2;
            int bienNhanBietDTCsStatusPending = 3;

            String strATZ;
            try {
                // Resets the adapter up to three times, stopping once the reply echoes ATZ; if it
                // never does, the setup goes on anyway.
                for (int i = 0; i < 3; i++) {
                    sendCommand("ATZ");
                    strATZ = cleanResponse(readRawData(), 1);
                    if (strATZ.contains("ATZ")) {
                        break;
                    }
                }

                // Each setup reply is read and dropped so that every later read pairs with its own
                // command.
                sendCommand("ATSP6");
                cleanResponse(readRawData(), 1);


                // ATSH sets the request header and ATCRA the receive filter, so only replies from
                // the matching address are read back.
                sendCommand("ATSH7E1");
                cleanResponse(readRawData(), 1);

                sendCommand("ATCRA7E9");
                cleanResponse(readRawData(), 1);

                // 3E
                for (int i = 0; i < 3; i++) {
                    // Tester-present request, whose positive reply carries 7E (the request byte
                    // plus 40 hex); setting i to 3 ends the loop after the 50 ms pause, and three
                    // misses do not stop the read. 3E01 below is tried the same way.
                    sendCommand("3E");
                    String strINT3E00 = cleanResponse(readRawData(), 1);
                    if (strINT3E00.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);
                }

                for (int i = 0; i < 3; i++) {
                    sendCommand("3E01");
                    String strINT3E00 = cleanResponse(readRawData(), 1);
                    if (strINT3E00.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);
                }

                // Each read request is tried up to three times with a 300 ms wait; 53 (13 plus 40
                // hex) marks the reply, and split with limit 2 keeps everything after the first
                // 53. When no try contains 53, nothing is parsed for that request and no error is
                // flagged.
                for (int i = 0; i < 3; i++) {
                    sendCommand("13B0");
                    SystemClock.sleep(300);
                    String res = cleanResponse(readRawData(), 1);
                    if (res.contains("53")) {
                        String byteSplitSau53 = res.split("53", 2)[1];
                        parserCANDTCs(byteSplitSau53, bienNhanBietDTCsStatusCurrent);
                        break;
                    }
                }

                // The flag passed to the parser, not the request, decides the status text: 13B0
                // and 1381 give current, 1380 and 1382 history.
                for (int i = 0; i < 3; i++) {
                    sendCommand("1380");
                    SystemClock.sleep(300);
                    String res = cleanResponse(readRawData(), 1);
                    if (res.contains("53")) {
                        String byteSplitSau53 = res.split("53", 2)[1];
                        parserCANDTCs(byteSplitSau53, bienNhanBietDTCsStatusHistory);
                        break;
                    }
                }

                for (int i = 0; i < 3; i++) {
                    sendCommand("1381");
                    SystemClock.sleep(300);
                    String res = cleanResponse(readRawData(), 1);
                    if (res.contains("53")) {
                        String byteSplitSau53 = res.split("53", 2)[1];
                        parserCANDTCs(byteSplitSau53, bienNhanBietDTCsStatusCurrent);
                        break;
                    }
                }

                for (int i = 0; i < 3; i++) {
                    sendCommand("1382");
                    SystemClock.sleep(300);
                    String res = cleanResponse(readRawData(), 1);
                    if (res.contains("53")) {
                        String byteSplitSau53 = res.split("53", 2)[1];
                        parserCANDTCs(byteSplitSau53, bienNhanBietDTCsStatusHistory);
                        break;
                    }
                }

                // Request 07 is answered with 47 (07 plus 40 hex), and its codes are tagged
                // pending.
                for (int i = 0; i < 3; i++) {
                    sendCommand("07");
                    SystemClock.sleep(300);
                    String res = cleanResponse(readRawData(), 1);
                    if (res.contains("47")) {
                        String byteSplitSau47 = res.split("47", 2)[1];
                        parserCANDTCs(byteSplitSau47, bienNhanBietDTCsStatusPending);
                        break;
                    }
                }

            } catch (Exception e) {
                // Connection errors mark the read as failed and skip the remaining requests; the
                // parsers catch their own exceptions, so a parsing error never sets readFailed.
                e.printStackTrace();
                readFailed = true;
            }
        }

        // Ham Read Engine DTCs Type 2
        private void readEngineDTCsType2() {
            // Same adapter setup and addresses as Type1; it differs in waking the module with 3E00
            // only and reading all codes with one request.
            try {
                for (int i = 0; i < 3; i++) {
                    sendCommand("ATZ");
                    String strATZ = cleanResponse(readRawData(), 1);
                    if (strATZ.contains("ATZ")) {
                        break;
                    }
                }

                sendCommand("ATSP6");
                cleanResponse(readRawData(), 1);


                sendCommand("ATSH7E1");
                cleanResponse(readRawData(), 1);

                sendCommand("ATCRA7E9");
                cleanResponse(readRawData(), 1);

                // 3E00
                for (int i = 0; i < 3; i++) {
                    sendCommand("3E00");
                    String strINT3E00 = cleanResponse(readRawData(), 1);
                    if (strINT3E00.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);
                }
                // READ CURRENT DTC PENDING and HISTORY UDS Mode
                for (int i = 0; i < 3; i++) {
                    // Service 19 with sub-function 02 and mask 0D; the positive reply starts with
                    // 59, and the data after it goes to parserCANUDSDTCs, which tags every row
                    // current.
                    sendCommand("19020D");
                    SystemClock.sleep(300);
                    String res = cleanResponse(readRawData(), 1);
                    if (res.contains("59")) {
                        String byteSplitSau59 = res.split("59", 2)[1];
                        parserCANUDSDTCs(byteSplitSau59);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                readFailed = true;
            }

        }

        // Ham Read Engine DTCs Type 3
        private void readEngineDTCsType3() {
            try {
                for (int i = 0; i < 3; i++) {
                    sendCommand("ATZ");
                    String strATZ = cleanResponse(readRawData(), 1);
                    if (strATZ.contains("ATZ")) {
                        break;
                    }
                }

                sendCommand("ATSP6");
                cleanResponse(readRawData(), 1);

                // Same sequence as Type2, but addressed with header 701 and receive filter 709
                // instead of 7E1 and 7E9.
                sendCommand("ATSH701");
                cleanResponse(readRawData(), 1);

                sendCommand("ATCRA709");
                cleanResponse(readRawData(), 1);

                // 3E00
                for (int i = 0; i < 3; i++) {
                    sendCommand("3E00");
                    String strINT3E00 = cleanResponse(readRawData(), 1);
                    if (strINT3E00.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);
                }
                // READ CURRENT DTC PENDING and HISTORY UDS Mode
                for (int i = 0; i < 3; i++) {
                    sendCommand("19020D");
                    SystemClock.sleep(300);
                    String res = cleanResponse(readRawData(), 1);
                    if (res.contains("59")) {
                        String byteSplitSau59 = res.split("59", 2)[1];
                        parserCANUDSDTCs(byteSplitSau59);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                readFailed = true;
            }

        }

        // Ham Read Engine DTCs Type 4
        private void readEngineDTCsType4() {
            try {
                // Only one status flag is used here, so the codes from request 1380 are tagged
                // current.
                int bienNhanBietDTCsStatusCurrent = 1;
                for (int i = 0; i < 3; i++) {
                    sendCommand("ATZ");
                    String strATZ = cleanResponse(readRawData(), 1);
                    if (strATZ.contains("ATZ")) {
                        break;
                    }
                }

                sendCommand("ATSP6");
                cleanResponse(readRawData(), 1);

                // Header 727 and filter 72F; the module is woken with 3E and 3E01 as in Type1,
                // then only request 1380 is read.
                sendCommand("ATSH727");
                cleanResponse(readRawData(), 1);

                sendCommand("ATCRA72F");
                cleanResponse(readRawData(), 1);

                // 3E
                for (int i = 0; i < 3; i++) {
                    sendCommand("3E");
                    String strINT3E00 = cleanResponse(readRawData(), 1);
                    if (strINT3E00.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);
                }
                // 3E01
                for (int i = 0; i < 3; i++) {
                    sendCommand("3E01");
                    String strINT3E00 = cleanResponse(readRawData(), 1);
                    if (strINT3E00.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);
                }

                for (int i = 0; i < 3; i++) {
                    sendCommand("1380");
                    SystemClock.sleep(300);
                    String res = cleanResponse(readRawData(), 1);
                    if (res.contains("53")) {
                        String byteSplitSau53 = res.split("53", 2)[1];
                        parserCANDTCs(byteSplitSau53, bienNhanBietDTCsStatusCurrent);
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                readFailed = true;
            }
        }

        // Ham Read Engine DTCs KW2000
        private void readEngineKW2000DTCs9600() {
            try {
                int bienNhanBietDTCsStatusCurrent = 1;
                for (int i = 0; i < 3; i++) {
                    sendCommand("ATZ");
                    String strATZ = cleanResponse(readRawData(), 1);
                    if (strATZ.contains("ATZ")) {
                        break;
                    }
                }

                // Protocol 5 with the ATIB96 setting and header 81 1C F0 replace the CAN setup; no
                // receive filter is set.
                sendCommand("ATSP5");
                cleanResponse(readRawData(), 1);

                sendCommand("ATIB96");
                cleanResponse(readRawData(), 1);

                sendCommand("ATSH81 1C F0");
                cleanResponse(readRawData(), 1);

                // 81
                for (int i = 0; i < 3; i++) {
                    // Start-communication request, whose positive reply carries C1 (81 plus 40
                    // hex); i = 3 ends the loop after the 100 ms pause, and three misses do not
                    // stop the read.
                    sendCommand("81");
                    String strINT81 = cleanResponse(readRawData(), 1);
                    if (strINT81.contains("C1")) {
                        i = 3;
                    }
                    SystemClock.sleep(100);
                }

                // 13
                for (int i = 0; i < 3; i++) {
                    // Request 13 reads the codes after a 100 ms wait; unlike parserCANDTCs, the
                    // parser used here skips no leading count byte.
                    sendCommand("13");
                    SystemClock.sleep(100);
                    String res = cleanResponse(readRawData(), 1);
                    if (res.contains("53")) {
                        // The reply is one message, so it is split at its first "53" only; a "53"
                        // inside the code data stays part of the codes.
                        String[] byteSplit = res.split("53", 2);
                        // With limit 2 the array has at most two entries, so this body runs at
                        // most once.
                        for(int k=1; k<byteSplit.length; k++) {
                            String byteSplitSau53 = byteSplit[k];
                            // Flag 1 tags every KW2000 code current.
                            parserKW2000DTCsNoOffset(byteSplitSau53, bienNhanBietDTCsStatusCurrent);
                            // Ends the retry loop once a response with codes has been parsed.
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

            // The dialog always closes; the list only refreshes when a read ran. The placeholder
            // row is added before notifyDataSetChanged, so the list shows it.
            if (i > 0) {
                checkAnhShowNoFFDtc();
                adapterEngineDTCs.notifyDataSetChanged();
            }
            dialog.dismiss();


        }
    }

    // Kieu xoa DTCs Type 1
    class EraseCANTask1 extends AsyncTask<Void, Boolean, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This task has no onPostExecute, so the dialog shown here stays up until the read
            // queued after it closes it.
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // No AT setup is sent, so the header and receive filter are whatever the last read
            // set.
            String res3e, res4, res14;
            boolean eraseStatus54 = false, eraseStatus04 = false, eraseStatus = false;

            try {
                // 3E
                for (int i = 0; i < 3; i++) {
                    // Wakes the module with 3E and then 3E01, as the Type1 and Type4 reads do; a
                    // 7E reply ends each loop early, and misses do not stop the erase.
                    sendCommand("3E");
                    res3e = cleanResponse(readRawData(), 1);
                    if (res3e.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);
                }

                for (int i = 0; i < 3; i++) {
                    sendCommand("3E01");
                    res3e = cleanResponse(readRawData(), 1);
                    if (res3e.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);
                }

                // 04
                for (int i = 0; i < 2; i++) {
                    // Clear request 04 is tried twice and counts as done once the reply contains
                    // 44 (04 plus 40 hex).
                    sendCommand("04");
                    res4 = cleanResponse(readRawData(), 1);
                    if (res4.contains("44")) {
                        eraseStatus04 = true;
                        break;
                    }
                }

                // 14
                for (int i = 0; i < 2; i++) {
                    // Clear request 14 is tried twice, and 54 in the reply marks it done.
                    sendCommand("14");
                    res14 = cleanResponse(readRawData(), 1);
                    if (res14.contains("54")) {
                        eraseStatus54 = true;
                        break;
                    }
                }

                // The erase counts as confirmed when either request got its positive reply; both
                // requests are always sent.
                if (eraseStatus04 || eraseStatus54) {
                    eraseStatus = true;
                }

                // Progress is published once per run, and only when no exception came first, so a
                // failed connection shows no toast.
                publishProgress(eraseStatus);
            } catch (Exception e) {
                // Exceptions are only logged; the dialog stays up until the queued read closes it.
                Log.e("TcmErase", e.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            // True shows Erase Ok; false means both requests went out without a positive reply.
            if (values[0]) {
                Toast.makeText(TCMDTCsWifiActivity.this, "Erase Ok", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(TCMDTCsWifiActivity.this, "Erase sent!", Toast.LENGTH_SHORT).show();
            }
        }
    }
// Kieu xoa DTCs Type 2
    class EraseCANTask2 extends AsyncTask<Void, Boolean, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String res3e, res4, res14;
            boolean eraseStatus54 = false, eraseStatus04 = false, eraseStatus = false;

            try {
                // 3E00
                for (int i = 0; i < 3; i++) {
                    // Wakes the module with 3E00 only, as the Type2 and Type3 reads do; the clear
                    // requests and the result handling match EraseCANTask1.
                    sendCommand("3E00");
                    res3e = cleanResponse(readRawData(), 1);
                    if (res3e.contains("7E")) {
                        i = 3;
                    }
                    SystemClock.sleep(50);
                }



                // 04
                for (int i = 0; i < 2; i++) {
                    sendCommand("04");
                    res4 = cleanResponse(readRawData(), 1);
                    if (res4.contains("44")) {
                        eraseStatus04 = true;
                        break;
                    }
                }

                // 14
                for (int i = 0; i < 2; i++) {
                    sendCommand("14");
                    res14 = cleanResponse(readRawData(), 1);
                    if (res14.contains("54")) {
                        eraseStatus54 = true;
                        break;
                    }
                }

                if (eraseStatus04 || eraseStatus54) {
                    eraseStatus = true;
                }

                publishProgress(eraseStatus);
            } catch (Exception e) {
                Log.e("TcmErase", e.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            if (values[0]) {
                Toast.makeText(TCMDTCsWifiActivity.this, "Erase Ok", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(TCMDTCsWifiActivity.this, "Erase sent!", Toast.LENGTH_SHORT).show();
            }
        }
    }
// Kieu xoa DTCs
    class EraseKWTask extends AsyncTask<Void, Boolean, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String res81, res4, res14;
            boolean eraseStatus54 = false, eraseStatus04 = false, eraseStatus = false;

            try {
                // 81
                for (int i = 0; i < 3; i++) {
                    // Start-communication 81 comes first, as in the KW2000 read; here 14 is sent
                    // before 04, the reverse of the CAN erase tasks, and either positive reply
                    // confirms the erase.
                    sendCommand("81");
                    res81 = cleanResponse(readRawData(), 1);
                    if (res81.contains("C1")) {
                        i = 3;
                    }
                    SystemClock.sleep(100);
                }

                // 14
                for (int i = 0; i < 2; i++) {
                    sendCommand("14");
                    res14 = cleanResponse(readRawData(), 1);
                    if (res14.contains("54")) {
                        eraseStatus54 = true;
                        break;
                    }
                }
                // 04
                for (int i = 0; i < 2; i++) {
                    sendCommand("04");
                    res4 = cleanResponse(readRawData(), 1);
                    if (res4.contains("44")) {
                        eraseStatus04 = true;
                        break;
                    }
                }

                if (eraseStatus04 || eraseStatus54) {
                    eraseStatus = true;
                }

                // As in the CAN tasks, no toast appears when an exception was thrown before this
                // point.
                publishProgress(eraseStatus);
            } catch (Exception e) {
                Log.e("TcmErase", e.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            if (values[0]) {
                Toast.makeText(TCMDTCsWifiActivity.this, "Erase Ok", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(TCMDTCsWifiActivity.this, "Erase Sent!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ham Parser Engine KW2000 no offset ===========
    private void parserKW2000DTCsNoOffset(String dataRep, int bienNhanBietDTCsStatus) {
        try {
            // Input of two characters or fewer gives no rows. Otherwise codes follow back to back,
            // four hex characters each, three per pass; the inner loop does not check the length,
            // so reaching the end throws an index exception, which the catch turns into the end of
            // parsing, and rows already posted stay.
            if (dataRep.length() > 2) {
                int begin = 0;
                int i = 0;
                while (begin < dataRep.length()) {
                    for (int j = 0; j < 3; j++) {
                        String dtc = "";
                        byte b1 = hexDigitToHighNibble(dataRep.charAt(begin));
                        // Example: for 1234, digit 1 becomes 0x10, so ch1 is 0 and ch2 is 1,
                        // giving P1 plus 234, that is P1234; for C123, 0xC0 gives ch1 3 and ch2 0,
                        // so U0123. The masks drop the sign bits the byte gains when widened to
                        // int.
                        int ch1 = (b1 & 0xC0) >> 6;
                        int ch2 = (b1 & 0x30) >> 4;
                        dtc += dtcLetters[ch1];
                        dtc += hexArray[ch2];
                        begin++;
                        SystemClock.sleep(100);
                        dtc += dataRep.substring(begin, begin + 3);
                        // A P0000 code ends parsing at once; no row is added for it or for
                        // anything after it.
                        if (dtc.equals("P0000")) {
                            return;
                        } else {
                            DTCs setDtc = new DTCs();
                            setDtc.setDtcSAE(dtc);
                            setDtc.setDtcDefinition(showDtcDefinition(dtc.trim()));
                            // The flag picks the status text: 1 current, 2 history, 3 pending, 4
                            // the pernament_status string; any other value leaves the status
                            // unset.
                            if (bienNhanBietDTCsStatus == 1) {
                                setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_current_status));
                            } else if (bienNhanBietDTCsStatus == 2) {
                                setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_history_status));
                            } else if (bienNhanBietDTCsStatus == 3) {
                                setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_pending_status));
                            }else if (bienNhanBietDTCsStatus == 4) {
                                setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_pernament_status));
                            }
                            SystemClock.sleep(100);
                            // Rows are posted to the UI thread because the parser runs on the
                            // task's worker thread; each lambda captures its own setDtc, so every
                            // post adds a distinct row.
                            runOnUiThread(() -> adapterEngineDTCs.add(setDtc));
                        }
                        begin += 3;
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ham Parser Engine DTCs CAN UDS =====================
    private void parserCANUDSDTCs(String dataRep) {
        try {
            if (dataRep.length() > 2) {
                int begin = 0;
                int i = 0;
                while (begin < dataRep.length()) {
                    // Each pass skips four characters and reads one four-character code, so codes
                    // sit eight characters apart from offset 4. Example: 02FF1234000805670009
                    // gives P1234 and P0567; begin then reaches 16, jumps to 20, and charAt(20)
                    // throws, which the catch turns into the end of parsing.
                    begin += 4;
                    for (int j = 0; j < 1; j++) {
                        String dtc = "";
                        byte b1 = hexDigitToHighNibble(dataRep.charAt(begin));
                        int ch1 = (b1 & 0xC0) >> 6;
                        int ch2 = (b1 & 0x30) >> 4;
                        dtc += dtcLetters[ch1];
                        dtc += hexArray[ch2];
                        begin++;
                        dtc += dataRep.substring(begin, begin + 3);
                        if (dtc.equals("P0000")) {
                            return;
                        } else {
                            DTCs setDtc = new DTCs();
                            setDtc.setDtcSAE(dtc);
                            setDtc.setDtcDefinition(showDtcDefinition(dtc.trim()));
                            // The record's status byte is skipped, so every code from this parser
                            // is tagged current.
                            setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_current_status));
                            SystemClock.sleep(100);
                            runOnUiThread(() -> adapterEngineDTCs.add(setDtc));
                        }
                        begin += 3;
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ham Parser Engine DTCs CAN =========================
    private void parserCANDTCs(String dataRep, int bienNhanBietDTCsStatus) {
        try {
            if (dataRep.length() > 2) {
                int begin = 0;
                int i = 0;
                while (begin < dataRep.length()) {
                    // Example: 0201230456 gives P0123 from offset 2 and P0456 from offset 6; begin
                    // then reaches 8, jumps to 10, and charAt(10) throws, which the catch below
                    // logs.
                    begin += 2;
                    for (int j = 0; j < 1; j++) {
                        String dtc = "";
                        byte b1 = hexDigitToHighNibble(dataRep.charAt(begin));
                        int ch1 = (b1 & 0xC0) >> 6;
                        int ch2 = (b1 & 0x30) >> 4;
                        dtc += dtcLetters[ch1];
                        dtc += hexArray[ch2];
                        begin++;
                        dtc += dataRep.substring(begin, begin + 3);
                        if (dtc.equals("P0000")) {
                            return;
                        } else {
                            DTCs setDtc = new DTCs();
                            setDtc.setDtcSAE(dtc);
                            setDtc.setDtcDefinition(showDtcDefinition(dtc.trim()));
                            if (bienNhanBietDTCsStatus == 1) {
                                setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_current_status));
                            } else if (bienNhanBietDTCsStatus == 2) {
                                setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_history_status));
                            } else if (bienNhanBietDTCsStatus == 3) {
                                setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_pending_status));
                            }else if (bienNhanBietDTCsStatus == 4) {
                                setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_pernament_status));
                            }
                            SystemClock.sleep(50);
                            runOnUiThread(() -> adapterEngineDTCs.add(setDtc));
                        }
                        // Advances one character past the code's first character. Together with
                        // the two added at the top of the loop, each code takes four characters.
                        begin++;
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            // Running past the end of the data also lands here, so each normal parse that ends
            // this way still writes a log line.
            Log.e("ToyoCanType2", e.toString());
        }

    }

    // ham show DTCs Definition ===========================
    private String showDtcDefinition(String code) {
        // The definitions database is opened on every lookup into the shared MainActivity handle,
        // and closed again after it.
        MainActivity.database = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        // Matches the full code text, for example P0123, in the codes column of the GENERIC table;
        // if several rows match, column 2 of the last one wins, and with no match the result is
        // null.
        Cursor cursor = MainActivity.database.query("GENERIC", null, "codes=?", new String[]{code}, null, null, null);

        String dtcDefinition = null;

        while (cursor.moveToNext()) {
            dtcDefinition = cursor.getString(2);
        }

        cursor.close();

        MainActivity.database.close();
        return dtcDefinition;
    }

    // ham Doi tu ky tu Hex sang byte (nibble cao) ========
    private byte hexDigitToHighNibble(char s) {
        // Character.digit gives 0 to 15 for a hex digit, which is shifted into the high four bits,
        // so A becomes 0xA0; a non-hex character gives -1, which becomes 0xF0 and decodes to U3.
        return (byte) (Character.digit(s, 16) << 4);
    }

}
