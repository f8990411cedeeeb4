/*
 * Runs three ABS protocol probes on a background AsyncTask. Each probe sends adapter setup
 * commands and then a few request frames through ToyotaConnectActivity's static sendCommand,
 * readRawData and cleanResponse, and looks for a marker string in the cleaned reply. Progress
 * reaches the UI thread as a pair (percent, protocol code). onProgressUpdate shows it, stores the
 * protocol name in the "sharedPreferences" file, and finishes the screen when the percent is
 * exactly 100 (a probe matched) or above 100 (two full passes failed). Pause, stop and destroy
 * cancel the task, and onResume replaces a cancelled task with a new one.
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

import drarito.com.connect.ToyotaConnectActivity;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

/**
 * Probes the vehicle link for the ABS protocol, saves the name found under "strABSProtocol" and
 * returns it to the caller as the "strProtocol" extra with RESULT_OK, or finishes with RESULT_CANCELED
 * when nothing answers.
 */
public class ABSCheckProtocolActivity extends AppCompatActivity {
    private TextView txtProtocolStatus;
    private TextView txtPhanTram;
    /**
     * Replaced in onResume after a cancellation, because an AsyncTask instance may execute only
     * once.
     */
    private TaskCheckProtocol taskCheckProtocol;
    /**
     * Overwritten by getProtocol just before the success result is built, so this initial value is
     * never what the caller receives.
     */
    private String strGetProtocol = "Auto";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abscheck_protocol);
        addControl();
        // Must follow addControl, which creates the task that this starts.
        startCheckProtocol();
    }

    private void startCheckProtocol() {
        // A second execute on the same instance throws IllegalStateException, so every restart
        // goes through a new TaskCheckProtocol.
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
        // Falls back to "Unknown" when the key has never been written.
        strGetProtocol = sharedPreferences.getString("strABSProtocol", "Unknown");
    }

    public void saveProtocol(String strSave) {
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("strABSProtocol", strSave);
        // commit blocks until the write finishes; the success branch of onProgressUpdate reads the
        // same key back right after this.
        editor.commit();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (taskCheckProtocol != null) {
            // Cancelling a task that is already cancelled or finished has no effect, so this is
            // harmless after onPause and onStop.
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
            // cancel(true) sets the cancelled flag, but doInBackground only stops at its next
            // isCancelled check, so a probe already under way runs to its end first.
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
     * Maps the code sent with each progress update to a display name. 5, 61 and 62 name a
     * protocol, while 10 (the per-pass code) and any other value give "Unknown".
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
     * A probe that finds its marker publishes (100, code) and then cancels the task itself, so
     * doInBackground skips the remaining probes and stops.
     */
    class TaskCheckProtocol extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground starts.
            txtProtocolStatus.setText(R.string.str_protocol_status_begin);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int phantram = 0;
            // Each pass adds 3 × 17 = 51. After the first pass it reports 51 with code 10, which
            // is not terminal. After the second pass it reports 102, and that makes
            // onProgressUpdate finish with RESULT_CANCELED.
            for (int i = 0; i < 2; i++){
                startToyoCANType1();
                SystemClock.sleep(50);
                phantram +=17;

                // The flag is set either by a matching probe's own cancel(false) or by the
                // activity leaving the screen. Both end the scan without the per-pass update.
                if (isCancelled()) break;
                startToyoCANType2();
                SystemClock.sleep(50);
                phantram +=17;

                if (isCancelled()) break;
                starToyoKW();
                SystemClock.sleep(50);
                phantram +=17;

                if (isCancelled()) break;
                // The percent here is a multiple of 17 (51 or 102), so it never equals 100; only a
                // matching probe can send exactly 100.
                publishProgress(phantram, 10);
            }
            // The value reaches onPostExecute only when the task was not cancelled.
            return phantram;
        }

        private void startToyoCANType1(){
            try{
                for (int i = 0; i < 3; i++){
                    // Up to three resets, stopping early once the cleaned reply contains the
                    // echoed "ATZ"; setup continues even if none does.
                    ToyotaConnectActivity.sendCommand("ATZ");
                    String s = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (s.contains("ATZ"))break;
                }
                ToyotaConnectActivity.sendCommand("ATSP6");
                // Each setup reply is read and dropped, so later reads are taken after it.
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                ToyotaConnectActivity.sendCommand("ATSH7B0");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                ToyotaConnectActivity.sendCommand("ATCRA7B8");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);

                for (int i = 0; i < 3; i++){
                    // Three tries of "3E", 50 ms apart. Any reply containing "7E" counts as CAN
                    // Type1 (code 61).
                    ToyotaConnectActivity.sendCommand("3E");
                    String s = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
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

                // Reached only when the first loop had no match; a match ends the probe.
                for (int i = 0; i < 3; i++){
                    // Same marker and code as the loop above, now with the "3E01" request.
                    ToyotaConnectActivity.sendCommand("3E01");
                    String s = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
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
                // Any exception is logged and ends only this probe. doInBackground still adds its
                // 17 and moves on to the next probe.
                Log.e("checkToyoCANType1", ex.toString());
            }
        }

        private void startToyoCANType2(){
            try{

                for (int i = 0; i < 3; i++){
                    ToyotaConnectActivity.sendCommand("ATZ");
                    String s = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (s.contains("ATZ"))break;
                }

                ToyotaConnectActivity.sendCommand("ATSP6");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                ToyotaConnectActivity.sendCommand("ATSH760");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                ToyotaConnectActivity.sendCommand("ATCRA768");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);


                for (int i = 0; i < 3; i++){
                    // Up to three "3E00" tries, 50 ms apart. A reply containing "7E" reports CAN
                    // Type2 (code 62).
                    ToyotaConnectActivity.sendCommand("3E00");
                    String s = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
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
                    ToyotaConnectActivity.sendCommand("ATZ");
                    String s = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                    if (s.contains("ATZ"))break;
                }

                // The K-line probe switches the adapter to protocol 5 and sets its own header
                // before sending requests.
                ToyotaConnectActivity.sendCommand("ATSP5");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                ToyotaConnectActivity.sendCommand("ATIB96");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                ToyotaConnectActivity.sendCommand("ATSH81 29 F0");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                for (int i = 0; i < 3; i++){
                    // Up to three "81" tries, 100 ms apart. A reply containing "C1" reports code
                    // 5, shown as "KW2000 Fast".
                    ToyotaConnectActivity.sendCommand("81");
                    String s = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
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
            // values[0] is the percent and values[1] the protocol code, in the order
            // publishProgress sends them.
            int nhanPhanTram = values[0];
            int nhanI = values[1];

            txtProtocolStatus.setText(paserProtocol(nhanI));
            txtPhanTram.setText(nhanPhanTram +" %");

            // Saved on every update, so a pass without a match stores "Unknown" until a probe
            // succeeds.
            saveProtocol(paserProtocol(nhanI));
            // 102 is the only value above 100 that doInBackground sends, after two full passes
            // with no match.
            if(nhanPhanTram > 100){
                Intent returnIntent = new Intent();
                // RESULT_CANCELED is the same code as a back press.
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
            else if(nhanPhanTram == 100){
                Intent returnIntent = new Intent();
                // Reads back the name just saved, so the extra equals paserProtocol(nhanI).
                getProtocol();
                returnIntent.putExtra("strProtocol", strGetProtocol);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }

        @Override
        protected void onPostExecute(Integer phanTram) {
            // Nothing happens here; every outcome is handled in onProgressUpdate.
            super.onPostExecute(phanTram);

        }
    }
}
