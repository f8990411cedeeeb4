/*
 * Shows the engine trouble codes read through a diagnostic adapter and lets the user erase them,
 * choosing the command set from a protocol name stored in shared preferences. On creation the
 * activity reads that name. When none is stored it first opens a protocol-check activity;
 * otherwise it starts DTCTask. DTCTask sends the protocol's setup and read requests on a
 * background thread, cuts each reply into four-character code groups with one of three parsers,
 * looks up a definition per code in a local SQLite table, and posts each row to the list adapter
 * on the UI thread. The erase menu item runs one of five erase tasks and then queues a fresh read,
 * and every task shows one shared progress dialog. An ad banner loads only when a network is
 * connected at creation; otherwise a store-search link takes its place.
 */
package drarito.com.engine.engine_and_ect;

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
 * The read and erase tasks are inner classes, so they reach the dialog, the adapter and the
 * protocol field of this activity directly.
 */
public class EngineEctDTCsActivity extends AppCompatActivity {
    /**
     * Created once in addControl and shared by every task. Each task's onPreExecute shows it, but
     * only DTCTask.onPostExecute and onDestroy dismiss it, so after an erase it stays up until the
     * read queued behind the erase ends.
     */
    private ProgressDialog                                          dialog;
    private ListView lvEngineDTCs;
    /**
     * Backing list handed to AdapterDTCs at construction. checkAnhShowNoFFDtc tests its size and
     * appends to it directly rather than through the adapter.
     */
    private ArrayList<DTCs> dsEngineDTCs;
    private AdapterDTCs adapterEngineDTCs;
    /**
     * Holds only the latest DTCTask. startDtcTask replaces it on each read, so onDestroy cancels
     * that one and no earlier task.
     */
    private DTCTask task;
    /**
     * getProtocol overwrites this before every comparison in this class, so the initial value is
     * never compared. DTCTask also writes it from its background thread.
     */
    private String strProtocol="Auto";
    private String strABSTypeCANrotocol="Auto";
    private ActionBar ab;
    //ads
    private AdView mAdView;
    /**
     * Store-search link, shown instead of the banner when no network was connected at creation.
     */
    private TextView txtAdsPro;
    /**
     * Banner container, visible only when a network was connected at creation.
     */
    private LinearLayout lnAdsView;
    private AdRequest adRequest;
    //database
    private String DATABASE_NAME = "ford.bin";
    /**
     * Indexed by the top two bits of a code's first hex digit: 0 gives P, 1 gives C, 2 gives B and
     * 3 gives U.
     */
    protected static final char[] dtcLetters = {'P', 'C', 'B', 'U'};
    /**
     * Turns the next two bits of that digit, a value from 0 to 3, into the code's second
     * character, so only the first four entries are ever indexed.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();






    /**
     * The order matters. The layout must be set before any findViewById. addControl must also
     * create the dialog and adapter before startCheckProtocol can launch DTCTask, because its
     * onPreExecute shows the dialog and its parsers add to the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engine_ect_dtcs);
        setupToolbar();
        addControl();
        checkShowAds();
        startCheckProtocol();
        addEvents();
    }

    /**
     * Only the offline link gets a listener here; menu items are handled in onOptionsItemSelected.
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
     * Loads the banner only when connected. Otherwise mAdView stays null, which is why the
     * lifecycle methods null-check it.
     */
    private void checkShowAds(){
        if(isNetworkAvailable(this)==true){
            mAdView = (AdView) findViewById(R.id.adView);
            adRequest = new  AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").build();
            mAdView.loadAd(adRequest);
        }
    }
    /**
     * True only when an active network exists and reports itself connected. The check runs at
     * creation only, so a later change in connectivity does not swap the banner and the link.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }
    /**
     * Resumes the banner only when checkShowAds created it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) { mAdView.resume(); }
    }
    /**
     * The banner is paused before super.onPause, the reverse of onResume, where it resumes after
     * super.
     */
    @Override
    public void onPause() {
        if (mAdView != null) { mAdView.pause(); }
        super.onPause();
    }
    /**
     * Tears down in a fixed order: the banner, then the latest read task, then the dialog, all
     * before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (mAdView != null) { mAdView.destroy(); }
        // cancel(true) marks the task cancelled and interrupts its thread. SystemClock.sleep
        // ignores the interrupt, so a running read goes on, but AsyncTask then calls onCancelled
        // instead of onPostExecute.
        if(task!=null){task.cancel(true);}
        // Dismissed here as well, because a cancelled read never reaches onPostExecute, where the
        // dialog is otherwise closed.
        dialog.dismiss();
        super.onDestroy();
    }
    /**
     * A new DTCTask is built every time because an AsyncTask instance can be executed only once.
     * With the default serial executor it runs after any task already queued, such as an erase
     * started just before it.
     */
    public void startDtcTask(){
        task = new DTCTask();
        task.execute();
    }

    /**
     * Adds one placeholder row only when the backing list is still empty after a read. The row
     * carries the no-DTC text, the pass description and an empty status; a non-empty list is left
     * unchanged.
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
     * The stored protocol name decides the path. "Unknown", the default when nothing was saved,
     * opens the protocol check with request code 1. Any other value starts a read at once, though
     * DTCTask acts only on its five known names.
     */
    private void startCheckProtocol() {
        getProtocol();
        if (strProtocol.equalsIgnoreCase("Unknown")) {
            Intent intentCheckProtocol = new Intent(this, EngineEctCheckProtocolActivity.class);
            startActivityForResult(intentCheckProtocol, 1);
        } else {
            startDtcTask();
        }
    }
    /**
     * Handles only request code 1 from startCheckProtocol. On RESULT_OK the returned name is only
     * shown in a toast; the read that follows takes the protocol from shared preferences again,
     * not from this extra. Any other result shows a failure toast and starts no read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                String myProtocol=data.getStringExtra("strProtocol");
                Toast.makeText(this, myProtocol, Toast.LENGTH_SHORT).show();
                startDtcTask();
            } else {
                Toast.makeText(this, "Engine not support or lost connect!Please help check.", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Shows the up arrow with a custom left-arrow icon. A press on it arrives in
     * onOptionsItemSelected as android.R.id.home, which finishes the activity.
     */
    private void setupToolbar() {
        ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setHomeAsUpIndicator(R.mipmap.ic_keyboard_arrow_left_white_36dp);
    }
    /**
     * Builds the dialog, which a touch outside it does not close, and binds the adapter to an
     * empty list before any read starts. Both ad views are hidden first, and then exactly one is
     * shown, chosen by the network state at this moment.
     */
    private void addControl() {
        dialog = new ProgressDialog(EngineEctDTCsActivity.this);
        dialog.setMessage(getResources().getString(R.string.str_name_diaglog_dtc_tab));
        dialog.setCanceledOnTouchOutside(false);
        lvEngineDTCs=(ListView)findViewById(R.id.lvEngineDTCs);
        dsEngineDTCs=new ArrayList<DTCs>();
        adapterEngineDTCs=new AdapterDTCs(EngineEctDTCsActivity.this,R.layout.custom_row_dtc,dsEngineDTCs);
        lvEngineDTCs.setAdapter(adapterEngineDTCs);
        txtAdsPro=(TextView)findViewById(R.id.txtAdsPro);
        lnAdsView=(LinearLayout)findViewById(R.id.lnAds);
        txtAdsPro.setVisibility(View.GONE);
        lnAdsView.setVisibility(View.GONE);
        //check connect internet show ads Banner
        if(isNetworkAvailable(this)==true){lnAdsView.setVisibility(View.VISIBLE);
        }else {txtAdsPro.setVisibility(View.VISIBLE);}
    }
    /**
     * Reads the key strEngineEctProtocol from the private preferences file. A missing key yields
     * "Unknown", which startCheckProtocol treats as no protocol chosen.
     */
    private void getProtocol() {
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        strProtocol = sharedPreferences.getString("strEngineEctProtocol", "Unknown");
    }
    /**
     * Tries the store app URI first and then the same search as a web URL. An attempt fails only
     * when no activity handles it, and the toast appears only when both attempts fail.
     */
    private void clickAdsOffline() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=drarito"));
        if (!MyStartActivity(intent)) {
            intent.setData(Uri.parse("http://play.google.com/store/search?q=drarito"));
            if (!MyStartActivity(intent)) {
                Toast.makeText(this, "Could not open Play Store, please install the Play Store.", Toast.LENGTH_SHORT).show();
            }
        }}
    /**
     * Turns ActivityNotFoundException into false; other exceptions from startActivity are not
     * caught here.
     */
    private boolean MyStartActivity(Intent aIntent) {
        try {
            startActivity(aIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
    //=============================PARSER DATA FOR EACH PROTOCOL===============================

    // reads DTCs until "P0000" or until a read past the end of the data throws
    private void parserCANDTCs(String dataRep,int bienNhanBietDTCsStatus){
        // Skips two leading characters, then reads codes back to back, four hex characters each.
        // The first character gives the letter and second digit, and the next three are copied as
        // they are. Trace: for "0201230134" codes are read at offsets 2 and 6, giving P0123 and
        // P0134. The third read at offset 10 throws, and the catch only logs, so readFailed in
        // DTCTask is not set.
        try{
            // Text of two characters or fewer holds no code. This includes the empty text left
            // when a reply ends right at its marker.
            if(dataRep.length()>2){
                int begin = 0;
                while (begin < dataRep.length()) {
                    begin = begin + 2;
                    // The inner loop runs exactly once, so one code is decoded per pass of the
                    // outer loop.
                    for(int i=0;i<1;i++){
                        String dtcGets = "";
                        // The digit goes into the high nibble so the masks below can pick its
                        // bits. For example, '1' becomes 0x10, giving index 0 (P) and digit 1; 'A'
                        // becomes 0xA0, giving index 2 (B) and digit 2.
                        byte b1 = hexDigitToHighNibble(dataRep.charAt(begin));
                        int ch1 = (b1 & 0xC0) >> 6;
                        int ch2 = (b1 & 0x30) >> 4;
                        dtcGets += dtcLetters[ch1];
                        dtcGets += hexArray[ch2];
                        begin++;
                        // Takes the three characters after the first digit unchanged, so "0123"
                        // yields P0123. If fewer than three characters remain, substring throws
                        // and parsing stops.
                        dtcGets += dataRep.substring(begin, begin + 3);
                        // An all-zero group ends parsing at once, so codes after it in the same
                        // text are not read.
                        if (dtcGets.equals("P0000")) {
                            return;
                        } else {
                            DTCs setDtc = new DTCs();
                            setDtc.setDtcSAE(dtcGets);
                            setDtc.setDtcDefinition(showDtcDefinition(dtcGets.trim()));
                            // Status 1 to 4 picks the current, history, pending or permanent
                            // label; any other value leaves the status unset.
                            if (bienNhanBietDTCsStatus == 1) {
                                setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_current_status));
                            } else if (bienNhanBietDTCsStatus == 2) {
                                setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_history_status));
                            } else if (bienNhanBietDTCsStatus == 3) {
                                setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_pending_status));
                            }else if (bienNhanBietDTCsStatus == 4) {
                                setDtc.setDtcStatus(getResources().getString(R.string.str_name_engine_dtc_pernament_status));
                            }
                            // The row is added through the adapter on the UI thread, which tells
                            // the list of the change.
                            SystemClock.sleep(50);
                            runOnUiThread(() -> adapterEngineDTCs.add(setDtc));

                        }
                    }
                    // Each pass adds 2, then 1, then 1 to begin, four in all, so codes are read at
                    // offsets 2, 6, 10 and so on.
                    begin++;
                }
            }
        }catch(Exception e){Log.e("ToyoCanType2", e.toString());}
    }
    /**
     * Reads codes from offset 0, four characters each with no gap, three per pass of the outer
     * loop. The while test is checked only between groups of three, so text that ends mid-group
     * ends in an out-of-range read, which the catch absorbs. Trace: "012304560000" gives P0123 and
     * P0456, then P0000 returns.
     */
    private void parserKW2000DTCsNoOffset(String dataRep,int bienNhanBietDTCsStatus){
        try{
            int begin = 0;
            while (begin < dataRep.length()) {
                // Three codes per pass match the twelve characters that follow each 47 marker in
                // the message split done by the callers.
                for(int i=0;i<3;i++){
                    String dtcGets = "";
                    byte b1 = hexDigitToHighNibble(dataRep.charAt(begin));
                    int ch1 = (b1 & 0xC0) >> 6;
                    int ch2 = (b1 & 0x30) >> 4;
                    dtcGets += dtcLetters[ch1];
                    dtcGets += hexArray[ch2];
                    begin++;
                    // Waits 100 ms before the substring and again before posting, so each code
                    // costs at least 200 ms plus a database lookup on the worker thread.
                    SystemClock.sleep(100);
                    dtcGets += dataRep.substring(begin, begin + 3);
                    if (dtcGets.equals("P0000")) {
                        return;
                    } else {
                        DTCs setDtc = new DTCs();
                        setDtc.setDtcSAE(dtcGets);
                        setDtc.setDtcDefinition(showDtcDefinition(dtcGets.trim()));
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
                        runOnUiThread(() -> adapterEngineDTCs.add(setDtc));

                    }
                    // Skips the three characters just copied, leaving begin at the next code's
                    // first digit.
                    begin = begin + 3;
                }
            }
        }catch(Exception e){e.printStackTrace();}
    }
    /**
     * Works like parserKW2000DTCsNoOffset, except that reading starts at offset 2, so the two
     * characters right after the 53 marker are skipped. Trace: "02012304560000" gives P0123 and
     * P0456, then P0000 returns.
     */
    private void parserKW2000DTCsOffset(String dataRep,int bienNhanBietDTCsStatus){
        try{
            int begin = 2;
            while (begin < dataRep.length()) {
                for(int i=0;i<3;i++){
                    String dtcGets = "";
                    byte b1 = hexDigitToHighNibble(dataRep.charAt(begin));
                    int ch1 = (b1 & 0xC0) >> 6;
                    int ch2 = (b1 & 0x30) >> 4;
                    dtcGets += dtcLetters[ch1];
                    dtcGets += hexArray[ch2];
                    begin++;
                    SystemClock.sleep(100);
                    dtcGets += dataRep.substring(begin, begin + 3);
                    if (dtcGets.equals("P0000")) {
                        return;
                    } else {
                        DTCs setDtc = new DTCs();
                        setDtc.setDtcSAE(dtcGets);
                        setDtc.setDtcDefinition(showDtcDefinition(dtcGets.trim()));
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
                        runOnUiThread(() -> adapterEngineDTCs.add(setDtc));

                    }
                    begin = begin + 3;
                }
            }
        }catch(Exception e){e.printStackTrace();}
    }
    /**
     * Returns the column-2 text of the last GENERIC row whose codes value matches, or null if no
     * row matches. The database is opened again on every call, which runs once per code, and
     * closed after the lookup.
     */
    private String showDtcDefinition(String dtcGets){
        // Runs on the read task's worker thread, inside the parsers. The handle is stored in the
        // static MainActivity.database field rather than a local, so that field ends up referring
        // to the database closed below.
        MainActivity.database = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        // A null column list selects every column, so index 2 below is the third column in the
        // table's own order. The code is passed as a bound argument.
        Cursor cursor = MainActivity.database.query("GENERIC", null, "codes=?", new String[]{dtcGets}, null, null, null);
        String dtcDefinition=null;
        // Every matching row overwrites the result, so when codes are duplicated the last row
        // returned wins. When no row matches, the result stays null.
        while (cursor.moveToNext()) {
            dtcDefinition = cursor.getString(2);
        }
        cursor.close();
        MainActivity.database.close();
        return dtcDefinition;
    }
    //convert a hex digit to a byte with the value in the high nibble
    private byte hexDigitToHighNibble(char s) {
        // Character.digit gives 0 to 15 for a hex digit, and the shift moves it four bits left.
        // 'F' gives 0xF0, a negative byte whose low eight bits still suit the masks. A character
        // that is not hex gives -1, which also becomes 0xF0 and so decodes as U3.
        return (byte) (Character.digit(s, 16) << 4);
    }

    /**
     * Inflates the menu holding the relink and erase items handled below; returning true shows it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_engine_dtc, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The ids are tested in separate ifs, not else-ifs, and every path ends in the superclass
        // call; each item matches at most one test.
        int id = item.getItemId();

        // finish only schedules the close, so control still reaches the superclass call below.
        if (id == android.R.id.home) {
            finish();
        }
        // Relink queues a fresh DTCTask with the stored protocol; with the serial executor it runs
        // after any task already queued.
        if(id==R.id.action_engine_relink){
            startDtcTask();
        }
        // Re-reads the stored protocol, runs the matching erase task and queues a read straight
        // after it. The default serial executor starts that read only once the erase has finished,
        // so it sees the state after the erase attempt. A protocol outside these five names does
        // nothing.
        if(id==R.id.action_engine_erase){
            getProtocol();
            if(strProtocol.equalsIgnoreCase("KW2000 Fast Type1")){
                EraseKWTask eraseTask=new EraseKWTask();
                eraseTask.execute();
                startDtcTask();
            }else if(strProtocol.equalsIgnoreCase("CAN 500k Type2")){
                EraseCANTask eraseUdsTask=new EraseCANTask();
                eraseUdsTask.execute();
                startDtcTask();
            }else if(strProtocol.equalsIgnoreCase("KW2000 Fast Type2")){
                EraseKWType2Task eraseTask=new EraseKWType2Task();
                eraseTask.execute();
                startDtcTask();
            }else if(strProtocol.equalsIgnoreCase("ISO9141")){
                EraseISOTask eraseTask=new EraseISOTask();
                eraseTask.execute();
                startDtcTask();
            }else if(strProtocol.equalsIgnoreCase("VPW-J1850")){
                EraseVPWTask eraseTask=new EraseVPWTask();
                eraseTask.execute();
                startDtcTask();
            }
        }
        return super.onOptionsItemSelected(item);
    }
    //=============================================CLASS ERASE DTC'S FOR DIFFERENT PROTOCOL=============================
    //CAN
    class EraseCANTask extends AsyncTask<Void,Boolean,Void>{
        /**
         * Erase for the CAN protocol. It wakes the module with tester-present requests, then sends
         * the OBD clear (04) and the KWP clear (14), with two tries each. This task never
         * dismisses the dialog it shows here; the DTCTask queued after it does.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Either acknowledged clear counts as success. If neither reply matched, both flags
            // stay false, which only changes the toast text.
            boolean eraseStatus54 = false;
            boolean eraseStatus04 = false;
            boolean eraseStatus = false;
            try {
                //send 3E before sending erase
                for (int j=0;j<3;j++) {
                    // Up to three tries. A reply containing 7E, the positive reply to service 3E,
                    // sets j to 3, so the loop ends after the 50 ms wait. Failing every try does
                    // not stop the erase.
                    ToyotaConnectActivity.sendCommand("3E");
                    String strINT3E = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (strINT3E.contains("7E")) {
                        j=3;
                    }
                    SystemClock.sleep(50);
                }

                //request 3E01
                for (int j=0;j<3;j++) {
                    // Same retry pattern for the 3E01 request; its reply is checked for 7E only to
                    // stop retrying.
                    ToyotaConnectActivity.sendCommand("3E01");

                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("7E")) {
                        j=3;
                    }
                    SystemClock.sleep(50);
                }

                //request 04
                for (int j=0;j<2;j++) {
                    // Up to two tries. 44, the positive reply to service 04, marks success, and
                    // break leaves the loop at once.
                    ToyotaConnectActivity.sendCommand("04");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("44")) {
                        eraseStatus04 = true;
                        j=3;
                        break;
                    }
                }

                //request 14
                for (int j=0;j<2;j++) {
                    // Then up to two tries of service 14, whose positive reply is 54. This runs
                    // whether or not the 04 request succeeded.
                    ToyotaConnectActivity.sendCommand("14");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("54")) {
                        eraseStatus54 = true;
                        j=3;
                        break;
                    }
                }

                if(eraseStatus04==true || eraseStatus54==true){eraseStatus=true;}
                // Reported through publishProgress so that the toast is shown on the UI thread. If
                // any request throws, the catch skips this step and no toast appears.
                publishProgress(eraseStatus);
            }catch(Exception e){Log.e("Eloi",e.toString());}
            return null;
        }
        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            if(values[0]==true){Toast.makeText(EngineEctDTCsActivity.this,"Erase Ok",Toast.LENGTH_SHORT).show();
            }else{Toast.makeText(EngineEctDTCsActivity.this,"Erase sent!",Toast.LENGTH_SHORT).show();}
        }
    }
    //VPW-J1850
    class EraseVPWTask extends AsyncTask<Void,Boolean,Void>{
        /**
         * Erase for VPW-J1850. A 0100 request, answered with 41, is used as the wake step, then 14
         * is sent before 04, the reverse of the CAN order.
         */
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
            try {
                //send 0100 before sending erase
                for (int j=0;j<3;j++) {
                    // Up to three tries 100 ms apart, stopping once the reply contains 41. A
                    // missing reply does not stop the erase.
                    ToyotaConnectActivity.sendCommand("0100");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("41")) {
                        j=3;
                    }
                    SystemClock.sleep(100);
                }

                //request 14
                for (int j=0;j<2;j++) {
                    ToyotaConnectActivity.sendCommand("14");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("54")) {
                        eraseStatus54 = true;
                        j=3;
                        break;
                    }
                }

                //request 04
                for (int j=0;j<2;j++) {
                    ToyotaConnectActivity.sendCommand("04");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("44")) {
                        eraseStatus04 = true;
                        j=3;
                        break;
                    }
                }

                // Success if either clear was acknowledged; the flag only selects the toast text.
                if(eraseStatus04==true || eraseStatus54==true){eraseStatus=true;}
                publishProgress(eraseStatus);
            }catch(Exception e){Log.e("Eloi",e.toString());}
            return null;
        }
        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            if(values[0]==true){Toast.makeText(EngineEctDTCsActivity.this,"Erase Ok",Toast.LENGTH_SHORT).show();
            }else{Toast.makeText(EngineEctDTCsActivity.this,"Erase Sent!",Toast.LENGTH_SHORT).show();}
        }
    }
    //ISO9141
    class EraseISOTask extends AsyncTask<Void,Boolean,Void>{
        /**
         * Erase for ISO9141. The wake step is request 81, whose positive reply is C1, followed by
         * 14 and then 04, as in the VPW task.
         */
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
            try {
                //send 81 before sending erase
                for (int j=0;j<3;j++) {
                    // Up to three tries 100 ms apart, stopping once the reply contains C1.
                    ToyotaConnectActivity.sendCommand("81");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("C1")) {
                        j=3;
                    }
                    SystemClock.sleep(100);
                }

                //request 14
                for (int j=0;j<2;j++) {
                    ToyotaConnectActivity.sendCommand("14");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("54")) {
                        eraseStatus54 = true;
                        j=3;
                        break;
                    }
                }

                //request 04
                for (int j=0;j<2;j++) {
                    ToyotaConnectActivity.sendCommand("04");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("44")) {
                        eraseStatus04 = true;
                        j=3;
                        break;
                    }
                }

                if(eraseStatus04==true || eraseStatus54==true){eraseStatus=true;}
                publishProgress(eraseStatus);
            }catch(Exception e){Log.e("Eloi",e.toString());}
            return null;
        }
        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            if(values[0]==true){Toast.makeText(EngineEctDTCsActivity.this,"Erase Ok",Toast.LENGTH_SHORT).show();
            }else{Toast.makeText(EngineEctDTCsActivity.this,"Erase Sent!",Toast.LENGTH_SHORT).show();}
        }
    }
    //KW2000Fast Type2
    class EraseKWType2Task extends AsyncTask<Void,Boolean,Void>{
        /**
         * Erase for KW2000 Fast Type2. Its requests and expected replies are the same as in the
         * ISO9141 erase; only the protocol name that selects it differs.
         */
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
            try {
                //send 81 before sending erase
                for (int j=0;j<3;j++) {
                    ToyotaConnectActivity.sendCommand("81");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("C1")) {
                        j=3;
                    }
                    SystemClock.sleep(100);
                }

                //request 14
                for (int j=0;j<2;j++) {
                    ToyotaConnectActivity.sendCommand("14");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("54")) {
                        eraseStatus54 = true;
                        j=3;
                        break;
                    }
                }

                //request 04
                for (int j=0;j<2;j++) {
                    ToyotaConnectActivity.sendCommand("04");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("44")) {
                        eraseStatus04 = true;
                        j=3;
                        break;
                    }
                }

                if(eraseStatus04==true || eraseStatus54==true){eraseStatus=true;}

                publishProgress(eraseStatus);
            }catch(Exception e){Log.e("Eloi",e.toString());}
            return null;
        }
        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            if(values[0]==true){Toast.makeText(EngineEctDTCsActivity.this,"Erase Ok",Toast.LENGTH_SHORT).show();
            }else{Toast.makeText(EngineEctDTCsActivity.this,"Erase Sent!",Toast.LENGTH_SHORT).show();}
        }
    }
    //KW2000Fast Type1
    class EraseKWTask extends AsyncTask<Void,Boolean,Void>{
        /**
         * Erase for KW2000 Fast Type1. It sends the same 81, 14 and 04 sequence as the Type2 and
         * ISO9141 erase tasks.
         */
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
            try {
                //send 81 before sending erase
                for (int j=0;j<3;j++) {
                    ToyotaConnectActivity.sendCommand("81");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("C1")) {
                        j=3;
                    }
                    SystemClock.sleep(100);
                }

                //request 14
                for (int j=0;j<2;j++) {
                    ToyotaConnectActivity.sendCommand("14");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("54")) {
                        eraseStatus54 = true;
                        j=3;
                        break;
                    }
                }

                //request 04
                for (int j=0;j<2;j++) {
                    ToyotaConnectActivity.sendCommand("04");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("44")) {
                        eraseStatus04 = true;
                        j=3;
                        break;
                    }
                }

                if(eraseStatus04==true || eraseStatus54==true){eraseStatus=true;}

                publishProgress(eraseStatus);
            }catch(Exception e){Log.e("Eloi",e.toString());}
            return null;
        }
        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            if(values[0]==true){Toast.makeText(EngineEctDTCsActivity.this,"Erase Ok",Toast.LENGTH_SHORT).show();
            }else{Toast.makeText(EngineEctDTCsActivity.this,"Erase Sent!",Toast.LENGTH_SHORT).show();}
        }
    }
    //=======================DETECT AND READ DTC'S FOR EACH PROTOCOL================
    class DTCTask extends AsyncTask<Void, String, Integer> {
        // Set when a read throws, so that a failed read is not shown as a clean "no DTC" pass.
        private boolean readFailed;
        /**
         * Showing a dialog that is already visible, as after an erase, simply leaves it up.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        /**
         * Picks one read routine by the stored protocol name. It returns 1 when a routine ran
         * without throwing out of its own try, and 0 when the name matched none of the five or a
         * routine threw. The rows never pass through the return value; the parsers post them to
         * the adapter as they are decoded.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            // Cleared on the UI thread, where the parsers post their rows, once any earlier read has
            // posted its own, so each read starts from an empty list.
            runOnUiThread(() -> adapterEngineDTCs.clear());
            // At most one branch runs, so success is 0 or 1.
            int success = 0;
            //1.get protocol current
            getProtocol();
            //2.send commands
            if (strProtocol.equalsIgnoreCase("CAN 500k Type2")) {
                readEngineDTCsType2();
                success = success + 1;
            }else if(strProtocol.equalsIgnoreCase("KW2000 Fast Type1")){
                readEngineKW2000DTCs();
                success = success + 1;
            }else if(strProtocol.equalsIgnoreCase("KW2000 Fast Type2")){
                readEngineDTCsKw2000Type2();
                success = success + 1;
            }else if(strProtocol.equalsIgnoreCase("VPW-J1850")){
                readEngineDTCsVPW();
                success = success + 1;
            }else if(strProtocol.equalsIgnoreCase("ISO9141")){
                readEngineDTCsISO();
                success = success + 1;
            }
            return readFailed ? 0 : success;
        }

        /**
         * CAN read. It resets the adapter, selects protocol 6, sets request header 7E0 and receive
         * filter 7E8, and wakes the module. It then asks for codes with 13B0, 1380, 07, 0A and
         * finally 13, each with up to three tries and 300 ms from send to read. Rows from all five
         * requests accumulate, so a code reported by two requests appears once for each of them.
         */
        private void readEngineDTCsType2() {
            //1.khai bien
            int bienDTCsStatusCurrent=1;
            int bienDTCsStatusHistory=2;
            int bienDTCsStatusPending=3;
            int bienDTCsStatusPermanent=4;
            String dataRep;
            //2.send commands to check ecu active
            try {
                for (int i = 0; i < 3; i++) {
                    // Up to three resets, stopping once the reply contains ATZ. The reply is
                    // checked only to stop retrying, and the read goes on even if no reply ever
                    // matches.
                    ToyotaConnectActivity.sendCommand("ATZ");
                    String strATZ = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (strATZ.contains("ATZ")) {
                        i = 3;
                        break;
                    }
                }

                // Each setup reply is read and discarded; nothing checks whether the adapter
                // accepted the command.
                ToyotaConnectActivity.sendCommand("ATSP6");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                ToyotaConnectActivity.sendCommand("ATSH7E0");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                ToyotaConnectActivity.sendCommand("ATCRA7E8");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                // Tester-present up to three times, stopping after a reply containing 7E, then
                // 3E01 the same way. If both fail, the code requests still run.
                for (int j=0;j<3;j++) {
                    ToyotaConnectActivity.sendCommand("3E");
                    String strINT3E = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (strINT3E.contains("7E")) {
                        j=3;
                    }
                    SystemClock.sleep(50);
                }

                //request 3E01
                for (int j=0;j<3;j++) {
                    ToyotaConnectActivity.sendCommand("3E01");
                    String str3E = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (str3E.contains("7E")) {
                        j=3;
                    }
                    SystemClock.sleep(50);
                }

                //=======================CURRENT DTCS=======================================
                for (int i=0;i<3;i++) {
                    // Up to three tries with 300 ms between send and read. 53, the positive reply
                    // to service 13, ends the retries after one parse.
                    ToyotaConnectActivity.sendCommand("13B0");
                    SystemClock.sleep(300);
                    dataRep = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (dataRep.contains("53")) {
                        // split with limit 2 cuts only at the first 53 and keeps a trailing empty
                        // piece, so index 1 always exists once contains has matched. A reply
                        // ending in 53 yields empty text, which the parser ignores.
                        String byteSplitSau53 = dataRep.split("53", 2)[1];
                        parserCANDTCs(byteSplitSau53, bienDTCsStatusCurrent);
                        i=3;
                    }
                }
                //=========================HISTORY DTCS=====================================
                for (int i=0;i<3;i++) {
                    ToyotaConnectActivity.sendCommand("1380");
                    SystemClock.sleep(300);
                    dataRep = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (dataRep.contains("53")) {
                        String byteSplitSau53 = dataRep.split("53", 2)[1];
                        parserCANDTCs(byteSplitSau53, bienDTCsStatusHistory);
                        i=3;
                    }
                }
                //=========================PENDING DTCS=========================================
                for (int i=0;i<3;i++) {
                    // Pending codes come from service 07, answered with 47.
                    ToyotaConnectActivity.sendCommand("07");
                    SystemClock.sleep(300);
                    dataRep = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (dataRep.contains("47")) {
                        String byteSplitSau47 = dataRep.split("47", 2)[1];
                        parserCANDTCs(byteSplitSau47, bienDTCsStatusPending);
                        i=3;
                    }
                }
                //========================PERMANENT DTCS========================================
                for (int i=0;i<3;i++) {
                    // Permanent codes come from service 0A, answered with 4A.
                    ToyotaConnectActivity.sendCommand("0A");
                    SystemClock.sleep(300);
                    dataRep = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (dataRep.contains("4A")) {
                        String byteSplitSau4A = dataRep.split("4A", 2)[1];
                        parserCANDTCs(byteSplitSau4A, bienDTCsStatusPermanent);
                        i=3;
                    }
                }
                //read DTC's status current
                for (int i=0;i<3;i++) {
                    // A final plain 13 request. Its codes are also added with the current status,
                    // after those from 13B0.
                    ToyotaConnectActivity.sendCommand("13");
                    SystemClock.sleep(300);
                    dataRep = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (dataRep.contains("53")) {
                        String byteSplitSau53 = dataRep.split("53", 2)[1];
                        parserCANDTCs(byteSplitSau53, bienDTCsStatusCurrent);
                        i = 3;
                    }
                }
            }catch(Exception e){e.printStackTrace(); readFailed = true;}
        }
        /**
         * KW2000 Fast Type1 read. It resets the adapter, selects protocol 5 with header 81 13 F0
         * and opens the session with 81. It then reads pending (07), permanent (0A), current
         * (13B0) and history (1380) codes, each with up to three tries and 100 ms before the read.
         * Replies to 07 and 0A can hold several messages and go to the no-offset parser; replies
         * to the 13 requests are cut once and go to the offset parser.
         */
        private void readEngineKW2000DTCs() {
            //1.khai bien
            int bienDTCsStatusCurrent=1;
            int bienDTCsStatusHistory=2;
            int bienDTCsStatusPending=3;
            int bienDTCsStatusPermanent=4;
            String dataRep;
            //2.send commands to check ecu active
            try {
                for (int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("ATZ");
                    String strATZ = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (strATZ.contains("ATZ")) {
                        i = 3;
                        break;
                    }
                }

                ToyotaConnectActivity.sendCommand("ATSP5");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                ToyotaConnectActivity.sendCommand("ATSH81 13 F0");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                for (int j=0;j<3;j++) {
                    // The 81 request is retried until the reply contains C1, its positive reply. A
                    // session that never answers still lets the reads go on.
                    ToyotaConnectActivity.sendCommand("81");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("C1")) {
                        j=3;
                    }
                    SystemClock.sleep(100);
                }

                //=======================PENDING DTCS=======================================
                for (int i=0;i<3;i++) {
                    ToyotaConnectActivity.sendCommand("07");
                    SystemClock.sleep(100);
                    dataRep = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    // The lookahead lets a 47 split only where the remaining text is 12 characters
                    // plus a multiple of 14, that is, where a 14-character message starts. For a
                    // reply whose length is a multiple of 14, only a 47 at offset 0, 14, 28 and so
                    // on qualifies, so a 47 inside code data is not a cut. Limit 9 caps the pieces
                    // at nine. Trace: "47012304560000" splits into "" and "012304560000".
                    if (dataRep.contains("47")) {
                        //dem so luong ma tra ve
                        //Split by 47 to get each group of DTC codes
                        String[] byteSplit = dataRep.split("47(?=(.{14})*.{12}$)", 9);
                        // Index 0 holds the text before the first marker and is skipped. An empty
                        // group adds nothing.
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau47 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau47, bienDTCsStatusPending);
                            // Setting i inside the group loop ends the retries once at least one
                            // group was found. If no group follows the first piece, the request is
                            // tried again.
                            i = 3;
                        }
                    }
                }

                //=======================PERMANENT DTCS=======================================
                for (int i=0;i<3;i++) {
                    ToyotaConnectActivity.sendCommand("0A");
                    SystemClock.sleep(100);
                    dataRep = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    // Same message split for 0A replies, with 4A as the marker and the permanent
                    // status.
                    if (dataRep.contains("4A")) {
                        //dem so luong ma tra ve
                        //Split by 4A to get each group of DTC codes
                        String[] byteSplit = dataRep.split("4A(?=(.{14})*.{12}$)", 9);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau4A = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau4A, bienDTCsStatusPermanent);
                            i = 3;
                        }
                    }
                }

                //=======================CURRENT DTCS=======================================
                for (int i=0;i<3;i++) {
                    // Current codes come from 13B0. Unlike the 07 and 0A replies, this reply is
                    // cut once at the first 53 and parsed with two characters skipped after it.
                    ToyotaConnectActivity.sendCommand("13B0");
                    SystemClock.sleep(100);
                    dataRep = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (dataRep.contains("53")) {
                        //dem so luong ma tra ve
                        //Split at the first 53: the reply is one message
                        String[] byteSplit = dataRep.split("53", 2);
                        // With limit 2 there is at most one piece after index 0, so this loop body
                        // runs once at most.
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau53 = byteSplit[k];
                            parserKW2000DTCsOffset(byteSplitSau53, bienDTCsStatusCurrent);
                            i = 3;
                        }
                    }
                }

                //=========================HISTORY DTCS=====================================
                for (int i=0;i<3;i++) {
                    // History codes come from 1380, cut and parsed the same way as the current
                    // codes.
                    ToyotaConnectActivity.sendCommand("1380");
                    SystemClock.sleep(100);
                    dataRep = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (dataRep.contains("53")) {
                        //dem so luong ma tra ve
                        //Split at the first 53: the reply is one message
                        String[] byteSplit = dataRep.split("53", 2);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau53 = byteSplit[k];
                            parserKW2000DTCsOffset(byteSplitSau53, bienDTCsStatusHistory);
                            i = 3;
                        }
                    }
                }
            }catch(Exception e){e.printStackTrace(); readFailed = true;}
        }
        /**
         * KW2000 Fast Type2 read. It follows the Type1 setup and adds ATIB96 before the header. It
         * reads only pending (07) and current (130000) codes and parses the 53 reply without the
         * two-character skip.
         */
        private void readEngineDTCsKw2000Type2() {
            //1.khai bien
            int bienDTCsStatusCurrent=1;
            int bienDTCsStatusPending=3;
            String dataRep;
            //2.send commands to check ecu active
            try {
                for (int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("ATZ");
                    String strATZ = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (strATZ.contains("ATZ")) {
                        i = 3;
                        break;
                    }
                }

                ToyotaConnectActivity.sendCommand("ATSP5");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                // Sent after the protocol selection and before the header; its reply is discarded
                // like the others.
                ToyotaConnectActivity.sendCommand("ATIB96");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                ToyotaConnectActivity.sendCommand("ATSH81 13 F0");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                for (int j=0;j<3;j++) {
                    ToyotaConnectActivity.sendCommand("81");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("C1")) {
                        j=3;
                    }
                    SystemClock.sleep(100);
                }

                //=======================PENDING DTCS=======================================
                for (int i=0;i<3;i++) {
                    ToyotaConnectActivity.sendCommand("07");
                    SystemClock.sleep(100);
                    dataRep = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (dataRep.contains("47")) {
                        //dem so luong ma tra ve
                        //Split by 47 to get each group of DTC codes
                        String[] byteSplit = dataRep.split("47(?=(.{14})*.{12}$)", 9);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau47 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau47, bienDTCsStatusPending);
                            i = 3;
                        }
                    }
                }

                //=======================CURRENT DTCS=======================================
                for (int i=0;i<3;i++) {
                    // 130000 replaces the 13B0 request of the Type1 routine, and the text after
                    // the first 53 is read from offset 0.
                    ToyotaConnectActivity.sendCommand("130000");
                    SystemClock.sleep(100);
                    dataRep = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (dataRep.contains("53")) {
                        //dem so luong ma tra ve
                        //Split at the first 53: the reply is one message
                        String[] byteSplit = dataRep.split("53", 2);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau53 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau53, bienDTCsStatusCurrent);
                            i = 3;
                        }
                    }
                }
            }catch(Exception e){e.printStackTrace(); readFailed = true;}
        }
        /**
         * VPW-J1850 read. It uses protocol 2, header 68 6A F0 and a 0100 request as the wake step.
         * It then reads pending (07), current (130000) and history (13FF00) codes, parsing every
         * 13 reply from offset 0.
         */
        private void readEngineDTCsVPW() {
            //1.khai bien
            int bienDTCsStatusCurrent=1;
            int bienDTCsStatusHistory=2;
            int bienDTCsStatusPending=3;
            String dataRep;
            //2.send commands to check ecu active
            try {
                for (int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("ATZ");
                    String strATZ = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (strATZ.contains("ATZ")) {
                        i = 3;
                        break;
                    }
                }

                ToyotaConnectActivity.sendCommand("ATSP2");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                ToyotaConnectActivity.sendCommand("ATSH68 6A F0");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                for (int j=0;j<3;j++) {
                    // Up to three tries 100 ms apart, stopping once the reply contains 41, the
                    // positive reply to service 01.
                    ToyotaConnectActivity.sendCommand("0100");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("41")) {
                        j=3;
                    }
                    SystemClock.sleep(100);
                }

                //=======================PENDING DTCS=======================================
                for (int i=0;i<3;i++) {
                    ToyotaConnectActivity.sendCommand("07");
                    SystemClock.sleep(100);
                    dataRep = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (dataRep.contains("47")) {
                        //dem so luong ma tra ve
                        //Split by 47 to get each group of DTC codes
                        String[] byteSplit = dataRep.split("47(?=(.{14})*.{12}$)", 9);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau47 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau47, bienDTCsStatusPending);
                            i = 3;
                        }
                    }
                }

                //=======================CURRENT DTCS=======================================
                for (int i=0;i<3;i++) {
                    ToyotaConnectActivity.sendCommand("130000");
                    SystemClock.sleep(100);
                    dataRep = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (dataRep.contains("53")) {
                        //dem so luong ma tra ve
                        //Split at the first 53: the reply is one message
                        String[] byteSplit = dataRep.split("53", 2);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau53 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau53, bienDTCsStatusCurrent);
                            i = 3;
                        }
                    }
                }

                //=============================HISTORY DTCS======================================
                for (int i=0;i<3;i++) {
                    // History codes come from 13FF00 and are labelled with status 2.
                    ToyotaConnectActivity.sendCommand("13FF00");
                    SystemClock.sleep(100);
                    dataRep = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (dataRep.contains("53")) {
                        //dem so luong ma tra ve
                        //Split at the first 53: the reply is one message
                        String[] byteSplit = dataRep.split("53", 2);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau53 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau53, bienDTCsStatusHistory);
                            i = 3;
                        }
                    }
                }
            }catch(Exception e){e.printStackTrace(); readFailed = true;}
        }
        /**
         * ISO9141 read. After the reset it sends ATSP5, ATFI, ATSP3 and ATBI in that order, then
         * header 68 6A F0 and session request 81. It reads the same three code groups as the VPW
         * routine.
         */
        private void readEngineDTCsISO() {
            //1.khai bien
            int bienDTCsStatusCurrent=1;
            int bienDTCsStatusHistory=2;
            int bienDTCsStatusPending=3;
            String dataRep;
            //2.send commands to check ecu active
            try {
                for (int i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("ATZ");
                    String strATZ = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (strATZ.contains("ATZ")) {
                        i = 3;
                        break;
                    }
                }

                ToyotaConnectActivity.sendCommand("ATSP5");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                ToyotaConnectActivity.sendCommand("ATFI");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                ToyotaConnectActivity.sendCommand("ATSP3");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                ToyotaConnectActivity.sendCommand("ATBI");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                ToyotaConnectActivity.sendCommand("ATSH68 6A F0");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                for (int j=0;j<3;j++) {
                    // The session opening is retried up to three times until a reply contains C1.
                    ToyotaConnectActivity.sendCommand("81");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("C1")) {
                        j=3;
                    }
                    SystemClock.sleep(100);
                }

                //=======================PENDING DTCS=======================================
                for (int i=0;i<3;i++) {
                    ToyotaConnectActivity.sendCommand("07");
                    SystemClock.sleep(100);
                    dataRep = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (dataRep.contains("47")) {
                        //dem so luong ma tra ve
                        //Split by 47 to get each group of DTC codes
                        String[] byteSplit = dataRep.split("47(?=(.{14})*.{12}$)", 9);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau47 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau47, bienDTCsStatusPending);
                            i = 3;
                        }
                    }
                }

                //=======================CURRENT DTCS=======================================
                for (int i=0;i<3;i++) {
                    ToyotaConnectActivity.sendCommand("130000");
                    SystemClock.sleep(100);
                    dataRep = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (dataRep.contains("53")) {
                        //dem so luong ma tra ve
                        //Split at the first 53: the reply is one message
                        String[] byteSplit = dataRep.split("53", 2);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau53 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau53, bienDTCsStatusCurrent);
                            i = 3;
                        }
                    }
                }

                //=============================HISTORY DTCS======================================
                for (int i=0;i<3;i++) {
                    ToyotaConnectActivity.sendCommand("13FF00");
                    SystemClock.sleep(100);
                    dataRep = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (dataRep.contains("53")) {
                        //dem so luong ma tra ve
                        //Split at the first 53: the reply is one message
                        String[] byteSplit = dataRep.split("53", 2);
                        for (int k = 1; k < byteSplit.length; k++) {
                            String byteSplitSau53 = byteSplit[k];
                            parserKW2000DTCsNoOffset(byteSplitSau53, bienDTCsStatusHistory);
                            i = 3;
                        }
                    }
                }
            }catch(Exception e){e.printStackTrace(); readFailed = true;}
        }

        //======================================================================================================
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

        }

        /**
         * Row additions posted during the read were queued on the main thread before this call, so
         * they have already run when it executes.
         */
        @Override
        protected void onPostExecute(Integer success) {
            super.onPostExecute(success);
            // The dialog is always dismissed. Only when a protocol branch ran is the placeholder
            // added and the list refreshed; the placeholder goes in first, so the list shows it.
            if (success > 0) {
                checkAnhShowNoFFDtc();
                adapterEngineDTCs.notifyDataSetChanged();
            }
            // Dismissed on every outcome, which also closes a dialog left up by an erase task
            // queued before this read.
            dialog.dismiss();
        }
    }
}
