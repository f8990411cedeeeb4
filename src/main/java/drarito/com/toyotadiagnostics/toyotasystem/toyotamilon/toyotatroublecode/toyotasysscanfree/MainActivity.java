/*
 * Runs the start screen of a vehicle diagnostic app: a list of five control units, toolbar actions
 * for Wi-Fi, Bluetooth and help, and an interstitial ad. On creation it builds the list, requests
 * an ad when a network is up, and copies a bundled SQLite file from the assets when it is missing
 * or its version is below the one coded here. A list item opens its screen only after a connect
 * screen returns RESULT_OK, which sets connectStatus and stores "wifi" or "bluetooth" in shared
 * preferences. On Bluetooth every third press may show the ad first. On destroy the sockets are
 * closed and stored values reset to "Unknown".
 */
package drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import drarito.com.abs.ABSDTCsActivity;
import drarito.com.abs.ABSDTCsWifiActivity;
import drarito.com.adapter.AdapterListModule;
import drarito.com.connect.ToyotaConnectActivity;
import drarito.com.connect.ToyotaWifiConnectActivity;
import drarito.com.engine.EngineMainActivity;
import drarito.com.engine.EngineWifiMainActivity;
import drarito.com.help.SettingActivity;
import drarito.com.model.ItemModule;
import drarito.com.obd2.obd2menu.OBD2MenuActivity;
import drarito.com.obd2.obd2menu.OBD2MenuWifiActivity;
import drarito.com.srs.SRSDTCsActivity;
import drarito.com.srs.SRSDTCsWifiActivity;
import drarito.com.tcm.TCMDTCsActivity;
import drarito.com.tcm.TCMDTCsWifiActivity;

/**
 * Keeps connection state in memory (connectStatus) and in the "sharedPreferences" file (connect
 * type, press count, protocols), so the click handler, the ad callback and the lifecycle methods
 * all read the same values.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in setupToolbar from getSupportActionBar; its home indicator shows the car icon, white
     * when no connection has succeeded and green after one has.
     */
    private ActionBar ab;
    private ListView lvListModule;
    /**
     * Backing list for the adapter, filled once in addModuleListData; its order gives the
     * positions 0 to 4 that both click switches use.
     */
    private ArrayList<ItemModule> dsListMOdule;
    private AdapterListModule adapterModule;
    /**
     * Set in onCreateOptionsMenu; the icon methods address items by index, 0 for the Wi-Fi icons
     * and 1 for the Bluetooth icons, so these indexes must match the item order in
     * R.menu.menu_main.
     */
    private Menu menu;
    /**
     * Becomes true only when a connect screen returns RESULT_OK; every start method checks it
     * before opening a screen. No shown code sets it back to false, so a later failed connect
     * disables the list but leaves this flag as it was.
     */
    private boolean connectStatus = false;
    /**
     * Opened in processCopyDatabase only to read the stored version and closed again there.
     */
    public static SQLiteDatabase database = null;
    /**
     * The same name serves as the asset to copy and as the file in the databases folder.
     */
    String DATABASE_NAME = "ford.bin";
    /**
     * Journal file kept beside the database; it is deleted along with the database before a fresh
     * copy.
     */
    String DATABASE_NAME_Joural = "ford.bin-journal";
    private InterstitialAd mInterstitialAd;
    private AdRequest adRequest;
    /**
     * Count of Bluetooth item presses since the last ad try, stored under "numberPress" so it
     * carries across restarts.
     */
    private int numberPress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar();
        // addControl must run before checkShowAds and addModuleListData, because it creates
        // mInterstitialAd and dsListMOdule, which those two use.
        addControl();
        checkShowAds();
        // Loads the saved press count before the list can receive any click.
        getNumberPress();
        addModuleListData();
        // The copy runs synchronously, so onCreate waits for it whenever the file has to be
        // copied.
        processCopyDatabase();
        addEvent();
    }

    /**
     * Loading starts only when a network is up; without one no unit id is set and no ad is
     * requested, so isLoaded stays false and the click handler opens screens directly.
     */
    private void checkShowAds() {
        if (isNetworkAvailable(MainActivity.this)) {
            // The request is kept in a field so onAdClosed can ask for the next ad with the same
            // request.
            adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
            mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
            mInterstitialAd.loadAd(adRequest);
        }
    }

    //Phương thức check xem có bị ngắt kêt nối mạng hay ko
    public boolean isNetworkAvailable(Context context) {
        // True only when an active network exists and reports connected; a null first result ends
        // the check before the second call to getActiveNetworkInfo.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return ((connectivityManager.getActiveNetworkInfo() != null) && connectivityManager.getActiveNetworkInfo().isConnected());
    }
    /**
     * Example: on first start no file exists and the asset is copied. Later, a file whose stored
     * version is 0 is below versionUpdate 1, so it is deleted with its journal and copied again; a
     * file at version 1 or higher is kept.
     */
    private void processCopyDatabase() {
        File dbFile = getDatabasePath(DATABASE_NAME);
        // kiem tra xem co ton tai database hay chua
        if (!dbFile.exists()) {
            // Neu chua ton tai thi thuc hien Copy Database
            try {
                CopyDataBaseFromAsset();

            } catch (Exception e) {
                // IOException is handled inside CopyDataBaseFromAsset, so only other exceptions
                // reach here; they are logged and startup goes on.
                Log.e("EXX",e.toString());
            }
        } else { // database da tồn tại, kiểm tra phiên bản

            int versionUpdate = 1; // phiên bản database đã cập nhật, khi có phiên bản database mới tự thay đổi phiên bản này. phiên bản phải là kiểu int

            // The file is opened here only to read its version, and closed again, so that no
            // handle stays open on a file that is replaced below.
            database = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
            // getVersion reads SQLite's user_version. If the copied asset itself reports a version
            // below versionUpdate, this test passes again on every start and the file is copied
            // each time.
            int versionHientai = database.getVersion(); // lấy phiên bản đang tồn tại
            database.close();
            if(versionUpdate > versionHientai) { // So sanh, neu phien ban can cap nhat cao hon phien ban dang ton tai
                dbFile.delete(); // Xoa file DATABASE_NAME
                // The journal is removed too, so a journal left by the old file does not sit next
                // to the new copy.
                File bFile = getDatabasePath(DATABASE_NAME_Joural);
                bFile.delete();
                try {
                    CopyDataBaseFromAsset();

                } catch (Exception e) {
                    Log.e("EXX",e.toString());
                }
            }
        }
    }
    /**
     * Copies the asset named DATABASE_NAME byte for byte into the app's databases folder,
     * replacing any file already there. On an IOException a partial file is deleted, so the next
     * start copies it again.
     */
    public void CopyDataBaseFromAsset() {
        try {
            InputStream myInput = getAssets().open(DATABASE_NAME);
            String outFileName = getApplicationInfo().dataDir + "/databases/" + DATABASE_NAME;
            // Only the last folder level is created; the app's data folder above it is expected to
            // exist.
            File f = new File(getApplicationInfo().dataDir + "/databases/");
            if(!f.exists())
                f.mkdir();
            // FileOutputStream truncates an existing file, so an earlier copy is overwritten
            // rather than appended to.
            OutputStream myOutput = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the asset, which ends the loop. Only length bytes are
            // written, so a 2500-byte asset goes out as 1024, 1024 and 452 bytes with no padding.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException e) {
            e.printStackTrace();
            getDatabasePath(DATABASE_NAME).delete();
        }
    }
    /**
     * Item order fixes the list positions: 0 OBD2, 1 PCM, 2 ABS, 3 the entry built from the
     * name_rcm strings, 4 TCM. The click switch and the onAdClosed switch use the same numbers, so
     * a change of order here needs both switches changed.
     */
    private void addModuleListData() {
        ItemModule obd2 = new ItemModule();
        obd2.setHinhModule(R.drawable.obd2);
        obd2.setNameModule(getResources().getString(R.string.name_obd2));
        obd2.setNameModuleFull(getResources().getString(R.string.name_obd2_full));
        dsListMOdule.add(obd2);

        ItemModule pcm = new ItemModule();
        pcm.setHinhModule(R.drawable.pcm);
        pcm.setNameModule(getResources().getString(R.string.name_pcm));
        pcm.setNameModuleFull(getResources().getString(R.string.name_pcm_full));
        dsListMOdule.add(pcm);

        ItemModule abs = new ItemModule();
        abs.setHinhModule(R.drawable.abs);
        abs.setNameModule(getResources().getString(R.string.name_abs));
        abs.setNameModuleFull(getResources().getString(R.string.name_abs_full));
        dsListMOdule.add(abs);

        ItemModule srs = new ItemModule();
        srs.setHinhModule(R.drawable.srs);
        srs.setNameModule(getResources().getString(R.string.name_rcm));
        srs.setNameModuleFull(getResources().getString(R.string.name_rcm_full));
        dsListMOdule.add(srs);

        ItemModule tcm = new ItemModule();
        tcm.setHinhModule(R.drawable.tcm);
        tcm.setNameModule(getResources().getString(R.string.name_tcm));
        tcm.setNameModuleFull(getResources().getString(R.string.name_tcm_full));
        dsListMOdule.add(tcm);
    }

    private void addEvent() {
        lvListModule.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Read from preferences on each click: "wifi" or "bluetooth" after a successful
                // connect, or "Unknown" before any connect and after onDestroy; "Unknown" falls
                // through to the toast branch.
                String strConnectType = getConnectType();
                switch (position){
                    case 0:
                        // The Wi-Fi path never shows an ad and leaves the press count unchanged.
                        if(strConnectType.equalsIgnoreCase("wifi")){
                            startOBD2ConnectTypeActivity();
                        } else if(strConnectType.equalsIgnoreCase("bluetooth")){
                            // Example: from a stored count of 0, the first two Bluetooth presses
                            // raise it to 1 and 2 and open the screen; the third finds 2, resets
                            // it to 0 and tries the ad. Every third press is therefore an ad try.
                            if(numberPress >= 2){
                                numberPress = 0;
                                saveNumberPress(numberPress);
                                if (isNetworkAvailable(MainActivity.this)) {
                                    // When the ad is shown, the screen is not opened here; the
                                    // listener set below opens it in onAdClosed. With no loaded ad
                                    // or no network the screen opens at once, and the try is still
                                    // used up because the count was already reset.
                                    if (mInterstitialAd.isLoaded()) {
                                        mInterstitialAd.show();
                                    } else {
                                        startOBD2ConnectTypeActivity();
                                    }
                                }else {
                                    startOBD2ConnectTypeActivity();
                                }
                            }else {
                                numberPress++;
                                saveNumberPress(numberPress);
                                startOBD2ConnectTypeActivity();
                            }
                        } else {
                            Toast.makeText(MainActivity.this, "Please! Connect OBD2 Adapter", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // Cases 1 to 4 repeat case 0 with the PCM, ABS, RCM and TCM start methods; all
                    // five share the one numberPress count.
                    case 1:
                        if(strConnectType.equalsIgnoreCase("wifi")){
                            startPCMConnectTypeActivity();
                        } else if(strConnectType.equalsIgnoreCase("bluetooth")){
                            if(numberPress >= 2){
                                numberPress = 0;
                                saveNumberPress(numberPress);
                                if (isNetworkAvailable(MainActivity.this)) {
                                    if (mInterstitialAd.isLoaded()) {
                                        mInterstitialAd.show();
                                    } else {
                                        startPCMConnectTypeActivity();
                                    }
                                }else {
                                    startPCMConnectTypeActivity();
                                }
                            }else {
                                numberPress++;
                                saveNumberPress(numberPress);
                                startPCMConnectTypeActivity();
                            }
                        } else {
                            Toast.makeText(MainActivity.this, "Please! Connect OBD2 Adapter", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2:
                        if(strConnectType.equalsIgnoreCase("wifi")){
                            startABSConnectTypeActivity();
                        } else if(strConnectType.equalsIgnoreCase("bluetooth")){
                            if(numberPress >= 2){
                                numberPress = 0;
                                saveNumberPress(numberPress);
                                if (isNetworkAvailable(MainActivity.this)) {
                                    if (mInterstitialAd.isLoaded()) {
                                        mInterstitialAd.show();
                                    } else {
                                        startABSConnectTypeActivity();
                                    }
                                }else {
                                    startABSConnectTypeActivity();
                                }
                            }else {
                                numberPress++;
                                saveNumberPress(numberPress);
                                startABSConnectTypeActivity();
                            }
                        } else {
                            Toast.makeText(MainActivity.this, "Please! Connect OBD2 Adapter", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 3:
                        if(strConnectType.equalsIgnoreCase("wifi")){
                            startRCMConnectTypeActivity();
                        } else if(strConnectType.equalsIgnoreCase("bluetooth")){
                            if(numberPress >= 2){
                                numberPress = 0;
                                saveNumberPress(numberPress);
                                if (isNetworkAvailable(MainActivity.this)) {
                                    if (mInterstitialAd.isLoaded()) {
                                        mInterstitialAd.show();
                                    } else {
                                        startRCMConnectTypeActivity();
                                    }
                                }else {
                                    startRCMConnectTypeActivity();
                                }
                            }else {
                                numberPress++;
                                saveNumberPress(numberPress);
                                startRCMConnectTypeActivity();
                            }
                        } else {
                            Toast.makeText(MainActivity.this, "Please! Connect OBD2 Adapter", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 4:
                        if(strConnectType.equalsIgnoreCase("wifi")){
                            startTCMConnectTypeActivity();
                        } else if(strConnectType.equalsIgnoreCase("bluetooth")){
                            if(numberPress >= 2){
                                numberPress = 0;
                                saveNumberPress(numberPress);
                                if (isNetworkAvailable(MainActivity.this)) {
                                    if (mInterstitialAd.isLoaded()) {
                                        mInterstitialAd.show();
                                    } else {
                                        startTCMConnectTypeActivity();
                                    }
                                }else {
                                    startTCMConnectTypeActivity();
                                }
                            }else {
                                numberPress++;
                                saveNumberPress(numberPress);
                                startTCMConnectTypeActivity();
                            }
                        } else {
                            Toast.makeText(MainActivity.this, "Please! Connect OBD2 Adapter", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                // Runs after the switch on every click while a network is up. On Bluetooth each
                // click replaces the previous listener, so onAdClosed opens the screen for the
                // most recently pressed position; on Wi-Fi no listener is set.
                if (isNetworkAvailable(MainActivity.this)) {
                    // Copied into a final local so the anonymous listener can capture it.
                    final int positionTruyen = position;
                    if(strConnectType.equalsIgnoreCase("wifi")){

                    } else if(strConnectType.equalsIgnoreCase("bluetooth")){
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                            }

                            @Override
                            public void onAdClosed() {
                                // An interstitial is shown once, so the next one is requested.
                                mInterstitialAd.loadAd(adRequest);
                                // Each start method checks connectStatus again, so if the flag is
                                // false at this point the toast appears instead of a screen.
                                switch (positionTruyen) {
                                    case 0:
                                        startOBD2ConnectTypeActivity();
                                        break;
                                    case 1:
                                        startPCMConnectTypeActivity();
                                        break;
                                    case 2:
                                        startABSConnectTypeActivity();
                                        break;
                                    case 3:
                                        startRCMConnectTypeActivity();
                                        break;
                                    case 4:
                                        startTCMConnectTypeActivity();
                                        break;
                                }
                            }
                        });
                    }

                }
            }
        });
    }

    /**
     * The five start methods share one pattern: without connectStatus they show the toast;
     * otherwise the stored type picks the Wi-Fi or the Bluetooth screen, and any other stored
     * value opens nothing.
     */
    private void startOBD2ConnectTypeActivity() {
        Log.e("connectStatus:",""+connectStatus);
        if (connectStatus) {
            String strConnectType = getConnectType();
            if(strConnectType.equalsIgnoreCase("wifi")){
                startActivity(new Intent(MainActivity.this, OBD2MenuWifiActivity.class));
                // overridePendingTransition is called right after startActivity because it applies
                // to the transition that was just started.
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            } else if(strConnectType.equalsIgnoreCase("bluetooth")){
                startActivity(new Intent(MainActivity.this, OBD2MenuActivity.class));
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        } else {
            Toast.makeText(MainActivity.this, "Please! Connect OBD2 Adapter", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Opens the engine screens for the PCM item, following the same pattern as
     * startOBD2ConnectTypeActivity.
     */
    private void startPCMConnectTypeActivity() {
        if (connectStatus) {
            String strConnectType = getConnectType();
            if(strConnectType.equalsIgnoreCase("wifi")){
                startActivity(new Intent(MainActivity.this, EngineWifiMainActivity.class));
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            } else if(strConnectType.equalsIgnoreCase("bluetooth")){
                startActivity(new Intent(MainActivity.this, EngineMainActivity.class));
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        } else {
            Toast.makeText(MainActivity.this, "Please! Connect OBD2 Adapter", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Opens the ABS trouble-code screens, following the same pattern.
     */
    private void startABSConnectTypeActivity() {
        if (connectStatus) {
            String strConnectType = getConnectType();
            if(strConnectType.equalsIgnoreCase("wifi")){
                startActivity(new Intent(MainActivity.this, ABSDTCsWifiActivity.class));
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            } else if(strConnectType.equalsIgnoreCase("bluetooth")){
                startActivity(new Intent(MainActivity.this, ABSDTCsActivity.class));
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }

        } else {
            Toast.makeText(MainActivity.this, "Please! Connect OBD2 Adapter", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Opens the SRS screens for the entry at position 3, following the same pattern.
     */
    private void startRCMConnectTypeActivity() {
        if (connectStatus) {
            String strConnectType = getConnectType();
            if(strConnectType.equalsIgnoreCase("wifi")){
                startActivity(new Intent(MainActivity.this, SRSDTCsWifiActivity.class));
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            } else if(strConnectType.equalsIgnoreCase("bluetooth")){
                startActivity(new Intent(MainActivity.this, SRSDTCsActivity.class));
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        } else {
            Toast.makeText(MainActivity.this, "Please! Connect OBD2 Adapter", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Opens the TCM trouble-code screens, following the same pattern.
     */
    private void startTCMConnectTypeActivity() {
        if (connectStatus) {
            String strConnectType = getConnectType();
            if(strConnectType.equalsIgnoreCase("wifi")){
                startActivity(new Intent(MainActivity.this, TCMDTCsWifiActivity.class));
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            } else if(strConnectType.equalsIgnoreCase("bluetooth")){
                startActivity(new Intent(MainActivity.this, TCMDTCsActivity.class));
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }

        } else {
            Toast.makeText(MainActivity.this, "Please! Connect OBD2 Adapter", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * commit writes synchronously, so the count is stored at once and the next start reads it
     * back.
     */
    public void saveNumberPress(int numberPress) {
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("numberPress",numberPress);
        editor.commit();
    }
    /**
     * Defaults to 0 when nothing is stored, so a fresh install starts counting from zero.
     */
    private void getNumberPress() {
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        numberPress = sharedPreferences.getInt("numberPress", 0);
    }
    private void addControl() {
        lvListModule = (ListView) findViewById(R.id.lvListModule);
        dsListMOdule = new ArrayList<ItemModule>();
        adapterModule = new AdapterListModule(MainActivity.this, R.layout.custom_list_module_items, dsListMOdule);
        lvListModule.setAdapter(adapterModule);
        adapterModule.notifyDataSetChanged();
        // Only the object is created here; checkShowAds sets the unit id and loads an ad, and does
        // neither without a network.
        mInterstitialAd = new InterstitialAd(this);
    }

    private void setupToolbar() {
        ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setTitle("ToyotaSys");
        // Starts with the white icon, the look used before any connection succeeds.
        showCarIconWhite();
    }
    private void showCarIconWhite(){
        ab.setHomeAsUpIndicator(R.mipmap.ic_directions_car_white_36dp);
    }
    private void showCarIconGreen(){
        ab.setHomeAsUpIndicator(R.mipmap.ic_directions_car_green_36dp);
    }

    /**
     * Request code 2 comes from the Bluetooth action and 3 from the Wi-Fi action in
     * onOptionsItemSelected. RESULT_OK enables the list, turns the car and matching action icon
     * green and stores the type that the click handler reads; any other result disables the list
     * and shows white icons.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==2){
            if (resultCode==RESULT_OK){
                connectStatus = true;
                lvListModule.setEnabled(true);
                showCarIconGreen();
                showBlueIconGreen();
                saveConnectType("bluetooth");
            } else {
                lvListModule.setEnabled(false);
                showCarIconWhite();
                showBlueIconWhite();
                Toast.makeText(MainActivity.this, "Please! Connect Device", Toast.LENGTH_SHORT).show();
            }
        } else if(requestCode==3){
            if (resultCode==RESULT_OK){
                connectStatus = true;
                lvListModule.setEnabled(true);
                showWifiIconGreen();
                showCarIconGreen();
                saveConnectType("wifi");
            } else {
                lvListModule.setEnabled(false);
                showCarIconWhite();
                showWifiIconWhite();
                Toast.makeText(MainActivity.this, "Please! Connect Device", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Uses the menu kept by onCreateOptionsMenu: index 1 here and in showBlueIconGreen, index 0 in
     * the two Wi-Fi methods.
     */
    private void showBlueIconWhite(){
        menu.getItem(1).setIcon(getResources().getDrawable(R.mipmap.ic_bluetooth_white_36dp));
    }
    private void showBlueIconGreen(){
        menu.getItem(1).setIcon(getResources().getDrawable(R.mipmap.ic_bluetooth_connected_green_36dp));
    }
    private void showWifiIconGreen(){
        menu.getItem(0).setIcon(getResources().getDrawable(R.mipmap.ic_wifi_green_36dp));
    }
    private void showWifiIconWhite(){
        menu.getItem(0).setIcon(getResources().getDrawable(R.mipmap.ic_wifi_white_36dp));
    }
    /**
     * Each of the seven protocol save methods writes one string key with a synchronous commit;
     * onDestroy uses all of them to reset the stored protocols to "Unknown". No shown code here
     * reads these keys back.
     */
    public void saveProtocol(String protocol) {
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("strOBD2Protocol",protocol);
        editor.commit();
    }
    public void savePCMProtocol(String protocol) {
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("strPCMProtocol",protocol);
        editor.commit();
    }
    public void saveEngineProtocol(String protocol) {
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("strEngineProtocol",protocol);
        editor.commit();
    }
    public void saveEngineEctProtocol(String protocol) {
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("strEngineEctProtocol",protocol);
        editor.commit();
    }
    public void saveABSProtocol(String protocol) {
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("strABSProtocol",protocol);
        editor.commit();
    }
    public void saveSRSProtocol(String protocol) {
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("strSRSProtocol",protocol);
        editor.commit();
    }
    public void saveTCMProtocol(String protocol) {
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("strTCMProtocol",protocol);
        editor.commit();
    }
    /**
     * Called with "bluetooth" or "wifi" on a successful connect and with "Unknown" in onDestroy;
     * readers compare the value case-insensitively.
     */
    public void saveConnectType(String connectType) {
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("strConnectType",connectType);
        editor.commit();
    }
    /**
     * Returns "Unknown" when the key was never written, the same value onDestroy stores, so
     * callers cannot tell these two cases apart.
     */
    private String getConnectType(){
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        return sharedPreferences.getString("strConnectType", "Unknown");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sockets are static fields of the connect screens, so they outlive those screens and
        // are closed here; a failed close is only printed.
        if (ToyotaConnectActivity.mBtSocket!= null){
            try {
                ToyotaConnectActivity.mBtSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(ToyotaWifiConnectActivity.wSocket!=null){
            try {
                ToyotaWifiConnectActivity.wSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // After this reset the next start finds no connect type, and list items show the toast
        // until a connect screen succeeds again. numberPress is not reset, so the ad count carries
        // over.
        saveProtocol("Unknown");
        savePCMProtocol("Unknown");
        saveEngineProtocol("Unknown");
        saveEngineEctProtocol("Unknown");
        saveABSProtocol("Unknown");
        saveSRSProtocol("Unknown");
        saveTCMProtocol("Unknown");
        saveConnectType("Unknown");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept for the icon methods that onActivityResult calls.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Separate ifs are used, but an item id matches at most one of them. The codes 3 and 2
        // passed here are the request codes onActivityResult tests, and the call to super supplies
        // the default handling for every item.
        int id = item.getItemId();
        if (id==R.id.action_connect_wifi){
            startActivityForResult(new Intent(MainActivity.this, ToyotaWifiConnectActivity.class), 3);
        }
        if(id==R.id.action_connect_bluetooth){
            startActivityForResult(new Intent(MainActivity.this, ToyotaConnectActivity.class), 2);
        }
       if (id==R.id.action_help){
           startActivity(new Intent(MainActivity.this, SettingActivity.class));
       }
        return super.onOptionsItemSelected(item);
    }
}
