/*
 * Finds the engine unit's diagnostic protocol over the link behind ToyotaWifiConnectActivity's
 * static send and read methods, then reports it to the caller. onCreate binds the views and calls
 * startCheckProtocol, which builds and runs a new background task on each call. The task tries two
 * CAN setups and one KW setup per round, for at most two rounds. The first reply publishes
 * progress 100 with a protocol code, and onProgressUpdate maps it to a name, stores it under
 * strEngineProtocol and returns it with RESULT_OK. Two silent rounds push progress past 100 and
 * end with RESULT_CANCELED.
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

import drarito.com.connect.ToyotaWifiConnectActivity;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

public class EngineDTCsWifiCheckProtocolActivity extends AppCompatActivity {
    /**
     * txtProtocolStatus holds the start message and later the protocol name, and txtPhanTram holds
     * the percent.
     */
    private TextView txtProtocolStatus, txtPhanTram;
    /**
     * startCheckProtocol replaces this task on every call, because an AsyncTask runs only once.
     */
    private TaskCheckProtocol taskCheckProtocol;
    /**
     * This field is overwritten by getProtocol before every read, so "Auto" is never returned.
     */
    private String strGetProtocol = "Auto";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_engine_dtcs_wifi_check_protocol);
        addControl();
        startCheckProtocol();
    }
    private void startCheckProtocol() {
        // A fresh instance each time lets onResume restart a cancelled scan through this same
        // method.
        taskCheckProtocol = new TaskCheckProtocol();
        taskCheckProtocol.execute();
    }
    private void addControl() {
        txtProtocolStatus = (TextView) findViewById(R.id.txtPCMProtocol);
        txtPhanTram = (TextView) findViewById(R.id.txtPCMPhanTram);
    }
    /**
     * This returns the value saveProtocol stored moments earlier. "Unknown" is the default only
     * for a missing key.
     */
    private void getProtocol() {
        SharedPreferences setting = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        strGetProtocol = setting.getString("strEngineProtocol", "Unknown");
    }
    /**
     * commit is synchronous, so a getProtocol call straight after it in onProgressUpdate reads
     * this value.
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
        // Pausing cancels the probe. The loop exits at the next isCancelled check, as
        // SystemClock.sleep carries on through the interrupt.
        if (taskCheckProtocol != null) taskCheckProtocol.cancel(true);
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // A scan cancelled by onPause or onStop starts again from the beginning on return.
        if (taskCheckProtocol.isCancelled()) startCheckProtocol();
    }
    /**
     * Turns the published codes into names: 61, 62 and 63 are the CAN variants and 5 is KW. Every
     * other code, such as the round-end 10, maps to "Unknown".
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
     * The probes run off the main thread. Only onPreExecute and onProgressUpdate touch views and
     * preferences.
     */
    class TaskCheckProtocol extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            txtProtocolStatus.setText(R.string.str_protocol_status_begin);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Each completed probe adds 17, or 51 per round. The two publishes come out as 51 and
            // then 102, and 102 is read as failure.
            int phantram = 0;
            for (int i = 0; i < 2; i++) {
                // A successful probe publishes (100, code) straight away and cancels the task, so
                // the remaining probes do not run.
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
                // Code 10 flags a round without any reply and shows as "Unknown".
                publishProgress(phantram, 10);
            }
            return phantram;
        }

        /**
         * Sets protocol 6, header 700 and reply filter 708, then sends 3E00 up to three times. A
         * reply containing "7E" reports code 61.
         */
        private void startToyoCANType1() {
            int i ;
            try {
                // ATZ is retried up to three times. Forcing i to 3 leaves the loop as soon as the
                // reply contains ATZ, and the probe continues even if it never does.
                for (i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("ATZ");
                    if (ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1).contains("ATZ")) {
                        i=3;
                    }
                }
                ToyotaWifiConnectActivity.sendCommand("ATSP6");
                // Replies to these setup commands are read without any check. A setup that fails
                // surfaces only as no "7E" below.
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATSH700");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATCRA708");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                for (i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("3E00");
                    if (ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1).contains("7E")) {
                        i=3;
                        publishProgress(100, 61);
                        // The progress was posted before cancel(false), so it still reaches
                        // onProgressUpdate. The flag then makes doInBackground skip the remaining
                        // probes.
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
         * Reset and protocol 6 match Type1, but the header is 7E0 and the reply filter is 7E8.
         */
        private void startToyoCANType2() {
            int i ;
            try {
                for(i=0;i<3;i++) {
                    ToyotaWifiConnectActivity.sendCommand("ATZ");
                    if (ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1).contains("ATZ")) {
                        i=3;
                    }
                }
                ToyotaWifiConnectActivity.sendCommand("ATSP6");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATSH7E0");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATCRA7E8");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                // The first two variants report 62 and the third reports 63. The first hit ends
                // the probe, so a later variant cannot replace it.
                for( i=0;i<3;i++) {
                    ToyotaWifiConnectActivity.sendCommand("3E");
                    if (ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1).contains("7E")) {
                        i=3;
                        publishProgress(100, 62);
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(50);
                }
                for (i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("3E01");
                    if (ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1).contains("7E")) {
                        i=3;
                        publishProgress(100, 62);
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(50);
                }
                for (i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("3E00");
                    if (ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1).contains("7E")) {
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
                e.printStackTrace();
            }
        }

        /**
         * Sets protocol 5 and header 81 13 F0, then sends 81 up to three times, 100 ms apart. A
         * reply containing "C1" reports code 5.
         */
        private void starToyoKW() {
            int i ;
            try {
                for (i = 0; i < 3; i++) {
                    ToyotaWifiConnectActivity.sendCommand("ATZ");
                    if (ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1).contains("ATZ")) i=3;
                }
                ToyotaWifiConnectActivity.sendCommand("ATSP5");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                ToyotaWifiConnectActivity.sendCommand("ATSH81 13 F0");
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
                for (i=0;i<3;i++) {
                    ToyotaWifiConnectActivity.sendCommand("81");
                    if (ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1).contains("C1")) {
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
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the percent and values[1] is the protocol code.
            int nhanPhanTram = values[0], nhanI = values[1];
            txtProtocolStatus.setText(paserProtocol(nhanI));
            txtPhanTram.setText(nhanPhanTram + " %");
            // This saves on every update, so code 10 replaces any stored name with "Unknown".
            saveProtocol(paserProtocol(nhanI));

            // Reached only by 102, after both rounds fail. The intent carries no extras.
            if (nhanPhanTram > 100) {
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
            else if (nhanPhanTram == 100) {
                // Only a probe reply publishes exactly 100. The returned name is read back from
                // preferences rather than mapped again.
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
