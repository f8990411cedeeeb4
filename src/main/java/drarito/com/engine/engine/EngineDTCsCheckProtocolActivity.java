/*
 * Works out which diagnostic protocol the engine unit answers on and hands the result back to the
 * calling activity. It sends adapter commands through ToyotaConnectActivity's static send and read
 * methods. onCreate binds the views and creates the background task in addControl, then starts the
 * task. The task tries two CAN setups and one KW setup in turn, for up to two rounds. A probe that
 * gets a reply publishes progress 100 with a protocol code, which onProgressUpdate names, stores
 * under strEngineProtocol and returns as RESULT_OK. If no probe answers in either round, progress
 * passes 100 and the activity finishes with RESULT_CANCELED.
 */
package drarito.com.engine.engine;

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

public class EngineDTCsCheckProtocolActivity extends AppCompatActivity {
    /**
     * txtProtocolStatus shows the start message and then a protocol name, and txtPhanTram shows
     * the percent.
     */
    private TextView txtProtocolStatus, txtPhanTram;
    /**
     * An AsyncTask can be executed only once, so addControl creates the first instance and
     * onResume swaps in a fresh one before any restart.
     */
    private TaskCheckProtocol taskCheckProtocol;
    /**
     * This field is read only right after getProtocol overwrites it, so the initial "Auto" never
     * reaches the returned intent.
     */
    private String strGetProtocol = "Auto";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_engine_dtcs_check_protocol);
        // addControl must run first, because it binds the views the task writes to and creates the
        // task. Reversed, execute would be called on a null field.
        addControl();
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
    /**
     * This reads back the name that saveProtocol just wrote. The "Unknown" default applies only if
     * the key was never saved.
     */
    private void getProtocol() {
        SharedPreferences setting = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        strGetProtocol = setting.getString("strEngineProtocol", "Unknown");
    }
    /**
     * commit writes synchronously on the UI thread, so a getProtocol call in the same progress
     * update sees the new value.
     */
    public void saveProtocol(String protocol) {
        SharedPreferences setting = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString("strEngineProtocol", protocol);
        editor.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(taskCheckProtocol != null) taskCheckProtocol.cancel(true);
    }
    @Override
    protected void onStop() {
        if (taskCheckProtocol != null) taskCheckProtocol.cancel(true);
        super.onStop();
    }
    @Override
    protected void onPause() {
        // Leaving the screen stops probing. The loop ends at its next isCancelled check, as
        // SystemClock.sleep carries on through the interrupt.
        if (taskCheckProtocol != null) taskCheckProtocol.cancel(true);
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // A scan cancelled by onPause or onStop starts again from the beginning on return.
        if (taskCheckProtocol.isCancelled()) {
            // The cancelled instance cannot be executed again, so it is replaced before
            // startCheckProtocol runs.
            taskCheckProtocol = new TaskCheckProtocol();
            startCheckProtocol();
        }
    }

    /**
     * Maps the codes that the probes publish to display names: 61, 62 and 63 for the CAN setups
     * and 5 for KW. Anything else, including the round-end code 10, gives "Unknown".
     */
    public String paserProtocol(int iProtocol) {
        String txtProtocol;
        switch (iProtocol) {
            case 61: txtProtocol = "CAN 500k Type1"; break;
            case 62: txtProtocol = "CAN 500k Type2"; break;
            case 63: txtProtocol = "CAN 500k Type3"; break;
            case 5: txtProtocol = "KW2000 Fast"; break;
            default: txtProtocol = "Unknown"; break;
        }
        return txtProtocol;
    }
    /**
     * The probes run on a worker thread. The view and preference updates happen in onPreExecute
     * and onProgressUpdate, which run on the main thread.
     */
    class TaskCheckProtocol extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            txtProtocolStatus.setText(R.string.str_protocol_status_begin);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Each completed probe adds 17, so a full round adds 51. Round one publishes 51 and
            // round two publishes 102, which onProgressUpdate treats as failure.
            int phantram = 0;
            for (int i = 0; i < 2; i++) {
                // A probe that gets a reply publishes (100, code) right away and cancels the task,
                // so the later probes do not run.
                startToyoCANType1();
                SystemClock.sleep(50);
                phantram += 17;
                if (isCancelled()) break;
                startToyoCANType2();
                SystemClock.sleep(50);
                phantram += 17;
                if (isCancelled()) break;
                starToyoKW();
                SystemClock.sleep(50);
                phantram += 17;
                if (isCancelled()) break;
                // Code 10 marks a round with no answer. paserProtocol shows it as "Unknown".
                publishProgress(phantram, 10);
            }
            return phantram;
        }
        /**
         * Selects protocol 6 with request header 700 and reply filter 708, then sends 3E00. A
         * cleaned reply containing "7E" within three tries reports code 61.
         */
        private void startToyoCANType1() {
            int i ;
            try {
                // Sends ATZ up to three times. Setting i to 3 stops the loop early once the
                // cleaned reply contains ATZ, and the setup commands follow either way.
                for (i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("ATZ");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("ATZ")) {
                        i=3;
                    }
                }
                ToyotaConnectActivity.sendCommand("ATSP6");
                // The replies to the setup commands are read but never checked, so a failed setup
                // shows only as no "7E" answer below.
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                ToyotaConnectActivity.sendCommand("ATSH700");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                ToyotaConnectActivity.sendCommand("ATCRA708");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                for (i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("3E00");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("7E")) {
                        i=3;
                        publishProgress(100, 61);
                        // cancel(false) only sets the flag. The progress was posted just before
                        // it, so onProgressUpdate still gets 100, and doInBackground stops at its
                        // next isCancelled check.
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(50);
                }
            }
            catch (Exception e) {
                Log.e("checkToyoCANType1", e.toString());
            }
        }
        /**
         * Uses the same reset and protocol 6 as Type1, but with header 7E0 and reply filter 7E8.
         */
        private void startToyoCANType2() {
            int i ;
            try {
                for(i=0;i<3;i++) {
                    ToyotaConnectActivity.sendCommand("ATZ");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("ATZ")) {
                        i=3;
                    }
                }
                ToyotaConnectActivity.sendCommand("ATSP6");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                ToyotaConnectActivity.sendCommand("ATSH7E0");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                ToyotaConnectActivity.sendCommand("ATCRA7E8");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                // Three request variants are tried in order. The first two report 62 and the last
                // one reports 63. The first hit ends the probe, so the loops that follow
                // are skipped.
                for( i=0;i<3;i++) {
                    ToyotaConnectActivity.sendCommand("3E");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("7E")) {
                        i=3;
                        publishProgress(100, 62);
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(50);
                }
                for (i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("3E01");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("7E")) {
                        i=3;
                        publishProgress(100, 62);
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(50);
                }
                for (i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("3E00");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("7E")) {
                        i=3;
                        publishProgress(100, 63);
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(50);
                }
            }
            catch (Exception e) {
                Log.e("checkToyoCANType2", e.toString());
            }
        }
        /**
         * Selects protocol 5 with header 81 13 F0 and sends 81. A reply containing "C1" within
         * three tries reports code 5. Each retry waits 100 ms, twice the wait used by the CAN
         * probes.
         */
        private void starToyoKW() {
            int i ;
            try {
                for (i = 0; i < 3; i++) {
                    ToyotaConnectActivity.sendCommand("ATZ");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("ATZ")) i=3;
                }
                ToyotaConnectActivity.sendCommand("ATSP5");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                ToyotaConnectActivity.sendCommand("ATSH81 13 F0");
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
                for (i=0;i<3;i++) {
                    ToyotaConnectActivity.sendCommand("81");
                    if (ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1).contains("C1")) {
                        publishProgress(100, 5);
                        i=3;
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(100);
                }
            }
            catch (Exception e){
                Log.e("checkFToyoKW", e.toString());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the percent and values[1] is the protocol code.
            int nhanPhanTram = values[0], nhanI = values[1];
            txtProtocolStatus.setText(paserProtocol(nhanI));
            txtPhanTram.setText(nhanPhanTram + " %");
            // This runs on every update, so a round-end update with code 10 writes "Unknown" over
            // any stored protocol.
            saveProtocol(paserProtocol(nhanI));

            // Only the end of round two, at 102, gets here. The intent carries no extras.
            if (nhanPhanTram > 100) {
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
            else if (nhanPhanTram == 100) {
                // Exactly 100 comes only from a probe reply. The returned name is read back from
                // the preferences just saved.
                Intent returnIntent = new Intent();
                getProtocol();
                returnIntent.putExtra("strProtocol",strGetProtocol);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }

        @Override
        protected void onPostExecute(Integer phanTram) {
            super.onPostExecute(phanTram);
        }
    }
}
