/*
 * Finds which bus protocol the vehicle's engine control unit answers on through an OBD adapter,
 * then returns the result to the calling activity. A background task tries five protocols in a
 * fixed order: CAN, KWP2000 fast init, ISO 9141, J1850 VPW, then KWP2000 at 9600 baud. It makes up
 * to two passes. Each probe resets the adapter, sets protocol and header, then sends a request and
 * looks for a positive reply. The first match posts progress 100 with a tag, and the UI thread
 * turns that tag into a name, stores it in shared preferences and finishes with RESULT_OK. If both
 * passes fail, progress goes past 100 and the activity finishes with RESULT_CANCELED.
 */
package drarito.com.engine.engine_and_ect;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

import static drarito.com.connect.ToyotaConnectActivity.cleanResponse;
import static drarito.com.connect.ToyotaConnectActivity.readRawData;
import static drarito.com.connect.ToyotaConnectActivity.sendCommand;

public class EngineEctCheckProtocolActivity extends AppCompatActivity  {

    /**
     * txtProtocolStatus shows the start message and then the protocol name, and txtPhanTram shows
     * the percentage; both are looked up in addControl before the task starts.
     */
    private TextView txtProtocolStatus, txtPhanTram;
    private TaskCheckProtocol taskCheckProtocol;
    /**
     * Holds "Auto" only until getProtocol overwrites it from preferences just before a successful
     * result is returned.
     */
    private String strGetProtocol = "Auto";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engine_ect_check_protocol);
        addControl();
        startCheckProtocol();
    }

    private void startCheckProtocol()
    {
        // An AsyncTask runs only once, so a fresh TaskCheckProtocol is built in addControl each
        // time the activity is created, and in onResume after a pause cancelled the scan.
        taskCheckProtocol.execute();
    }

    private void addControl()
    {
        txtProtocolStatus = (TextView) findViewById(R.id.txtPCMProtocol);
        txtPhanTram = (TextView) findViewById(R.id.txtPCMPhanTram);
        taskCheckProtocol = new TaskCheckProtocol();
    }

    /**
     * Reads the name stored by saveProtocol, or "Unknown" if none was stored; it is called right
     * after saveProtocol in the same update, so it gets the name just written.
     */
    private void getProtocol()
    {
        SharedPreferences mySharedPreferences = getSharedPreferences(
                "sharedPreferences", MODE_PRIVATE);

        strGetProtocol = mySharedPreferences.getString("strEngineEctProtocol", "Unknown");

    }

    /**
     * Runs on every progress update, so an unmatched pass stores "Unknown" and a later match
     * overwrites it with the found name.
     */
    public void saveProtocol(String protocol)
    {

        SharedPreferences mySharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor myEditor = mySharedPreferences.edit();

        myEditor.putString("strEngineEctProtocol", protocol);
        myEditor.commit();
    }

    /**
     * Once cancelled, isCancelled turns true and doInBackground stops at its next check between
     * probes.
     */
    public void onDestroy()
    {
        super.onDestroy();
        if (taskCheckProtocol != null)
        {
            taskCheckProtocol.cancel(true);
        }
    }

    protected void onStop()
    {
       if(taskCheckProtocol != null){
           taskCheckProtocol.cancel(true);
       }
        super.onStop();
    }

    protected  void onPause()
    {
        // Cancelling on pause and stop ends the scan; onResume starts it again on return.
        if(taskCheckProtocol != null){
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
     * Maps probe tags to display names: 62 is CAN, 51 and 52 are the two KW2000 variants, 3 is
     * ISO9141 and 2 is VPW. Tag 10, sent at the end of each pass, and any other value give
     * "Unknown"; for example 52 gives "KW2000 Fast Type2".
     */
    public String paserProtocol(int iProtocol )
    {
        String  txtProtocol = "Unknown";
        switch (iProtocol)
        {
            case 3:
            txtProtocol = "ISO9141";
            break;
            case 2:
                txtProtocol = "VPW-J1850";
                break;
            case 51:
                txtProtocol = "KW2000 Fast Type1";
                break;
            case 52:
                txtProtocol = "KW2000 Fast Type2";
                break;
            case 62:
                txtProtocol = "CAN 500k Type2";
                break;
            case 10:
                txtProtocol = "Unknown";
                break;
            default:
                txtProtocol = "Unknown";
                break;
        }
        return txtProtocol;
    }

    /**
     * Progress values come in pairs of [percent, protocol tag], and the result is the final
     * percent count. As an inner class, its callbacks reach the activity's views and methods.
     */
    class TaskCheckProtocol extends AsyncTask<Void, Integer, Integer>
    {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            txtProtocolStatus.setText(R.string.str_protocol_status_begin);
        }

        @Override
        protected Integer doInBackground(Void... params) {

            int phantram = 0;

            // At most two passes, each adding 55 (five probes at 11 each) before its end-of-pass
            // update.
            for(int i=0;i<2;i++ ) {
                startToyoCANType2();
                SystemClock.sleep(50);
                // The count rises after each probe whether it matched, failed or threw; a probe
                // that matched has already cancelled the task, so the check that follows breaks
                // out.
                phantram += 11;
                if (isCancelled())
                {
                    break;
                }
                else
                {
                    starToyoKW10400();
                    SystemClock.sleep(50);
                    phantram += 11;
                }
                if (isCancelled())
                {
                    break;
                }
                else
                {
                    startToyoISO9141Fast();
                    SystemClock.sleep(50);
                    phantram += 11;
                }
                if (isCancelled())
                {
                    break;
                }
                else
                {
                    startToyoVPW();
                    SystemClock.sleep(50);
                    phantram += 11;
                }
                if (isCancelled())
                {
                    break;
                }
                else
                {
                    startToyoKW9600();
                    SystemClock.sleep(50);
                    phantram += 11;
                }
                if (isCancelled())
                {
                    break;
                }
                else {
                    // Tag 10 marks the end of a pass. After pass one, 55 shows "55 %" and
                    // "Unknown" and the scan goes on. After pass two, 110 exceeds 100 and
                    // onProgressUpdate finishes with RESULT_CANCELED.
                    publishProgress(phantram, 10);
                }
            }
            // This value reaches onPostExecute only when no probe matched and nothing cancelled
            // the task, since AsyncTask calls onCancelled instead for a cancelled task.
            return phantram;
        }

        /**
         * Selects adapter protocol 6, sets request header 7E0 and accepts only replies from 7E8,
         * then sends service 3E and takes any reply containing "7E" as a match.
         */
        private void startToyoCANType2() {
            try {
                // Sends the reset up to three times and stops early once the reply echoes "ATZ";
                // setting i to 3 ends the loop. Every probe below opens with this same loop.
                for (int i = 0; i < 3; i++) {
                    sendCommand("ATZ");
                    if (cleanResponse(readRawData(), 1).contains("ATZ")) {
                        i = 3;
                    }
                }
                // Each setup reply is read and passed through cleanResponse, but its content is
                // not checked; only the replies to the probe requests decide a match.
                sendCommand("ATSP6");
                cleanResponse(readRawData(), 1);
                sendCommand("ATSH7E0");
                cleanResponse(readRawData(), 1);
                sendCommand("ATCRA7E8");
                cleanResponse(readRawData(), 1);
                for(int i=0; i<3 ;i++) {
                    sendCommand("3E");
                    if(cleanResponse(readRawData(),1).contains("7E"))
                    {
                        i=3;
                        // 100 signals success to onProgressUpdate, and 62 is the tag paserProtocol
                        // turns into the CAN name. The activity finishes on the UI thread, and the
                        // task cancels itself so that no further command is sent.
                        publishProgress(100, 62);
                        // publishProgress must come first, because AsyncTask does not deliver
                        // progress once the task is cancelled.
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(50);
                }

                // A second round with "3E01" is sent only when the plain "3E" did not match.
                for(int i=0; i<3; i++) {
                    sendCommand("3E01");
                    if(cleanResponse(readRawData(),1).contains("7E"))
                    {
                        i=3;
                        publishProgress(100, 62);
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(50);

                }
            } catch (Exception e) {
                // An exception ends only this probe; it is logged, and doInBackground goes on to
                // the next protocol.
                Log.e("checkToyoCANType2", e.toString());

            }
        }


        /**
         * Uses protocol 5 with header 81 13 F0 and sends "81" up to three times, 100 ms apart; a
         * reply containing "C1" reports tag 51.
         */
        private void starToyoKW10400() {
            try {
                for (int i = 0; i < 3; i++) {
                    sendCommand("ATZ");
                    if (cleanResponse(readRawData(), 1).contains("ATZ")) {
                        i = 3;
                    }
                }
                sendCommand("ATSP5");
                cleanResponse(readRawData(), 1);
                sendCommand("ATSH81 13 F0");
                cleanResponse(readRawData(), 1);
                for (int i=0 ; i<3;i++)
                {
                    sendCommand("81");
                    if(cleanResponse(readRawData(),1).contains("C1")) {
                        publishProgress(100, 51);
                        i=3;
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(100);

                }

            } catch (Exception e) {
                Log.e("checkFToyoKW", e.toString());
            }
        }

        /**
         * Sets protocol 5 and sends ATFI, then switches to protocol 3 with ATBI before the same
         * "81"/"C1" exchange; a match reports tag 3.
         */
        private void startToyoISO9141Fast() {
            try {
                for (int i = 0; i < 3; i++) {
                    sendCommand("ATZ");
                    if (cleanResponse(readRawData(), 1).contains("ATZ")) {
                        i = 3;
                    }
                }
                sendCommand("ATSP5");
                cleanResponse(readRawData(), 1);
                sendCommand("ATFI");
                cleanResponse(readRawData(), 1);
                sendCommand("ATSP3");
                cleanResponse(readRawData(), 1);
                sendCommand("ATBI");
                cleanResponse(readRawData(), 1);
                sendCommand("ATSH68 6A F0");
                cleanResponse(readRawData(), 1);
                for (int i=0 ; i<3;i++)
                {
                    sendCommand("81");
                    if(cleanResponse(readRawData(),1).contains("C1")) {
                        publishProgress(100, 3);
                        i=3;
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(100);

                }

            } catch (Exception e) {
                Log.e("checkFToyoISO", e.toString());

            }
        }

        /**
         * Uses protocol 2 and sends request "0100"; a reply containing "41" reports tag 2.
         */
        private void startToyoVPW() {
            try {
                for (int i = 0; i < 3; i++) {
                    sendCommand("ATZ");
                    if (cleanResponse(readRawData(), 1).contains("ATZ")) {
                        i = 3;
                    }
                }
                sendCommand("ATSP2");
                cleanResponse(readRawData(), 1);
                sendCommand("ATSH68 6A F0");
                cleanResponse(readRawData(), 1);
                for (int i=0 ; i<3;i++)
                {
                    sendCommand("0100");
                    if(cleanResponse(readRawData(),1).contains("41")) {
                        publishProgress(100, 2);
                        i=3;
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(100);

                }

            } catch (Exception e) {
                Log.e("checkFToyoVPW", e.toString());

            }
        }

        /**
         * Works like the KW probe but sends ATIB96 before the header; a match reports tag 52.
         */
        private void startToyoKW9600() {
            try {
                for (int i = 0; i < 3; i++) {
                    sendCommand("ATZ");
                    if (cleanResponse(readRawData(), 1).contains("ATZ")) {
                        i = 3;
                    }

                }
                sendCommand("ATSP5");
                cleanResponse(readRawData(), 1);
                sendCommand("ATIB96");
                cleanResponse(readRawData(), 1);
                sendCommand("ATSH81 13 F0");
                cleanResponse(readRawData(), 1);
                for (int i=0 ; i<3;i++)
                {
                    sendCommand("81");
                    if(cleanResponse(readRawData(),1).contains("C1")) {
                        publishProgress(100, 52);
                        i=3;
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(100);

                }
            } catch (Exception e) {
                Log.e("checkFToyoKW96", e.toString());

            }
        }

        /**
         * values[0] is the percent and values[1] the tag. For example, [100, 62] shows "CAN 500k
         * Type2" and "100 %", saves that name, and finishes with RESULT_OK.
         */
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int nhanPhanTram = values[0];
            int nhanI = values[1];
            txtProtocolStatus.setText(paserProtocol(nhanI));
            txtPhanTram.setText(Integer.toString(nhanPhanTram) + " %");
            saveProtocol(paserProtocol(nhanI));


            // Only the 110 from the end of the second unmatched pass goes past 100; the 55 after
            // pass one falls through both branches, and the scan keeps running.
            if(nhanPhanTram > 100)
            {
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            }
            else
                if(nhanPhanTram == 100)
                {
                    Intent returnIntent = new Intent();
                    // Reads back the name saved just above, so the "strProtocol" extra matches the
                    // text shown in txtProtocolStatus.
                    getProtocol();
                    returnIntent.putExtra("strProtocol", strGetProtocol);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }

        }

        /**
         * Empty. It runs only after two unmatched passes, and by then the 110 update, which was
         * posted earlier, has already finished the activity.
         */
        @Override
        protected void onPostExecute(Integer nPhanTram) {
            super.onPostExecute(nPhanTram);


        }
    }

}
