/*
 * Detects the ABS protocol over the link reached through the static sendCommand, readRawData and
 * cleanResponse methods of ToyotaWifiConnectActivity. A background task runs three probes per
 * pass, each resetting the adapter, setting protocol and headers, then sending a few requests and
 * checking the reply for a marker. Results travel to the UI thread as (percent, code) pairs
 * through publishProgress. The lifecycle callbacks cancel the task when the screen is left and
 * start a new one when it comes back.
 */
package drarito.com.abs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import drarito.com.connect.ToyotaWifiConnectActivity;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

/**
 * Returns the found protocol name to its caller as the "strProtocol" extra with RESULT_OK, or
 * finishes with RESULT_CANCELED when no probe matched in two passes.
 */
public class ABSCheckProtocolWifiActivity extends AppCompatActivity {
    private TextView txtProtocolStatus;
    private TextView txtPhanTram;
    /**
     * A new instance is made for each restart, since an AsyncTask executes only once.
     */
    private TaskCheckProtocol taskCheckProtocol;
    /**
     * getProtocol overwrites this before the success result uses it.
     */
    private String strGetProtocol = "Auto";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abscheck_protocol_wifi);
        addControl();
        // Relies on addControl having created the task first.
        startCheckProtocol();
    }

    private void startCheckProtocol() {
        taskCheckProtocol.execute();
    }

    private void addControl() {
        txtProtocolStatus = (TextView) findViewById(R.id.txtPCMProtocol);
        txtPhanTram = (TextView) findViewById(R.id.txtPCMPhanTram);
        taskCheckProtocol = new TaskCheckProtocol();
    }

    private void getProtocol(){
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences",
                MODE_PRIVATE);
        // "Unknown" is returned when the key was never written.
        strGetProtocol = sharedPreferences.getString("strABSProtocol", "Unknown");
    }

    public void saveProtocol(String strSave) {
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("strABSProtocol", strSave);
        // Written synchronously; onProgressUpdate reads it back right after on success.
        editor.commit();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (taskCheckProtocol != null) {
            // Has no effect on a task that has already been cancelled or has finished.
            taskCheckProtocol.cancel(true);
        }
    }

    @Override
    protected void onStop() {
        // Leaving the screen cancels the scan; onResume starts a new one on return.
        if (taskCheckProtocol != null) {
            taskCheckProtocol.cancel(true);
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        if (taskCheckProtocol != null) {
            // Only sets the cancelled flag; the background loop notices it at its next isCancelled
            // check, after any probe in progress.
            taskCheckProtocol.cancel(true);
        }
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // A scan cancelled by onPause or onStop starts again from the beginning on return.
        if (taskCheckProtocol.isCancelled()) {
            taskCheckProtocol = new TaskCheckProtocol();
            startCheckProtocol();
        }
    }

    /**
     * Codes 5, 61 and 62 give protocol names. 10, sent after each failed pass, and any unlisted
     * code give "Unknown".
     */
    public String paserProtocol (int iProtocol){
        String txtProtocol = "";
        switch (iProtocol){
            case 10: txtProtocol = "Unknown";
                break;
            case 5: txtProtocol = "KW2000 Fast";
                break;
            case 61: txtProtocol = "CAN 500k Type1";
                break;
            case 62: txtProtocol = "CAN 500k Type2";
                break;
            default:txtProtocol = "Unknown";
        }
        return txtProtocol;
    }


    /**
     * A matching probe publishes exactly 100 with its code and calls cancel(false), which makes
     * doInBackground skip the rest.
     */
    class TaskCheckProtocol extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before any probe starts.
            txtProtocolStatus.setText(R.string.str_protocol_status_begin);

        }

        @Override
        protected Integer doInBackground(Void... params) {
            int phantram = 0;
            // Each pass adds 51 (3 × 17). The first pass reports 51, which is not terminal, and
            // the second reports 102, which ends with RESULT_CANCELED.
            for (int i = 0; i < 2; i++){
                startToyoCANType1();
                SystemClock.sleep(50);
                phantram +=17;

                // True after a match (the probe's own cancel) or after onPause, onStop or
                // onDestroy.
                if (isCancelled()) break;
                startToyoCANType2();
                SystemClock.sleep(50);
                phantram +=17;

                if (isCancelled()) break;
                starToyoKW();
                SystemClock.sleep(50);
                phantram +=17;

                if (isCancelled()) break;
                // With no match the pair is (51, 10) after the first pass and (102, 10) after the
                // second. Neither can equal 100, because 100 is not a multiple of 17.
                publishProgress(phantram, 10);
            }
            return phantram;
        }

        private void startToyoCANType1(){
            try{
                for (int i = 0; i < 3; i++){
                    ToyotaWifiConnectActivity.sendCommand("ATZ");
                    String s = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    // Stops resetting once the reply echoes "ATZ", after at most three tries; the
                    // probe goes on either way.
                    if (s.contains("ATZ"))break;
                }
                ToyotaWifiConnectActivity.sendCommand("ATSP6");
                // Setup replies are read and discarded, so later reads are taken after them.
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATSH7B0");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATCRA7B8");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);

                for (int i = 0; i < 3; i++){
                    // "3E" is tried up to three times with 50 ms between tries. "7E" in the reply
                    // selects code 61.
                    ToyotaWifiConnectActivity.sendCommand("3E");
                    String s = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (s.contains("7E"))
                    {
                        // A match is published once and ends the probe.
                        i = 3;
                        publishProgress(100, 61);
                        cancel(false);
                        return;
                    }

                    SystemClock.sleep(50);
                }

                // Reached only when the previous loop had no match; a match ends the probe.
                for (int i = 0; i < 3; i++){
                    // A second round with "3E01", same marker and code.
                    ToyotaWifiConnectActivity.sendCommand("3E01");
                    String s = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (s.contains("7E"))
                    {
                        i = 3;
                        publishProgress(100, 61);
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(50);
                }

            }catch (Exception ex) {
                // A failure is logged and ends just this probe. The pass still counts its 17 and
                // continues.
                Log.e("checkToyoCANType1", ex.toString());
            }
        }

        private void startToyoCANType2(){
            try{

                for (int i = 0; i < 3; i++){
                    ToyotaWifiConnectActivity.sendCommand("ATZ");
                    String s = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (s.contains("ATZ"))break;
                }

                ToyotaWifiConnectActivity.sendCommand("ATSP6");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATSH760");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATCRA768");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);


                for (int i = 0; i < 3; i++){
                    // Up to three "3E00" requests. "7E" in the reply selects code 62.
                    ToyotaWifiConnectActivity.sendCommand("3E00");
                    String s = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (s.contains("7E"))
                    {
                        i = 3;
                        publishProgress(100, 62);
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(50);
                }

            }catch (Exception ex) {
                Log.e("checkToyoCANType2", ex.toString());
            }
        }

        private void starToyoKW(){
            try{
                for (int i = 0; i < 3; i++){
                    ToyotaWifiConnectActivity.sendCommand("ATZ");
                    String s = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (s.contains("ATZ"))break;
                }

                ToyotaWifiConnectActivity.sendCommand("ATSP5");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATIB96");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATSH81 29 F0");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                for (int i = 0; i < 3; i++){
                    // "81" is tried up to three times with 100 ms between tries. "C1" in the reply
                    // selects code 5.
                    ToyotaWifiConnectActivity.sendCommand("81");
                    String s = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                    if (s.contains("C1"))
                    {
                        publishProgress(100, 5);
                        i = 3;
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(100);
                }

            }catch (Exception ex) {
                Log.e("checkFToyoKW", ex.toString());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int nhanPhanTram = values[0];
            // Read in the order publishProgress sends them: percent first, then code.
            int nhanI = values[1];

            txtProtocolStatus.setText(paserProtocol(nhanI));
            txtPhanTram.setText(nhanPhanTram +" %");

            // Runs for non-terminal updates too, so "Unknown" is stored after each failed pass.
            saveProtocol(paserProtocol(nhanI));
            // Only the 102 sent after the second failed pass lands here.
            if(nhanPhanTram > 100){
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
            else if(nhanPhanTram == 100){
                Intent returnIntent = new Intent();
                // Reads back the name saved just above, so the caller receives
                // paserProtocol(nhanI).
                getProtocol();
                returnIntent.putExtra("strProtocol", strGetProtocol);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }

        @Override
        protected void onPostExecute(Integer phanTram) {
            // Left empty because onProgressUpdate already ends the screen for every outcome.
            super.onPostExecute(phanTram);
        }
    }
}
