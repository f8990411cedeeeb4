/*
 * Probes the vehicle link for the engine ECU's protocol and hands the result back to the calling
 * activity. onCreate binds two TextViews and starts a background task that runs up to two rounds
 * of five protocol probes, sending commands through the shared static send, read and clean
 * helpers. A probe whose reply holds its marker publishes 100 percent with a protocol code and
 * cancels the task. onProgressUpdate turns that code into a name, stores it in shared preferences,
 * reads it back and finishes with RESULT_OK. Lifecycle callbacks cancel the task when the screen
 * is left, and onResume starts a new scan.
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

import static drarito.com.connect.ToyotaWifiConnectActivity.cleanResponse;
import static drarito.com.connect.ToyotaWifiConnectActivity.readRawData;
import static drarito.com.connect.ToyotaWifiConnectActivity.sendCommand;

public class EngineEctCheckProtocolWifiActivity extends AppCompatActivity {
    /**
     * Replaced by a new instance in onResume, because a cancelled AsyncTask cannot be executed
     * again.
     */
    private TaskCheckProtocol taskCheckProtocol;

    private TextView txtProtocolStatus;
    private TextView txtPhanTram;

    /**
     * Overwritten by getProtocol before it is put into the result intent, so this initial value is
     * never returned.
     */
    private String strGetProtocol = "Auto";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engine_ect_check_protocol_wifi);


        addControl();
        startCheckProtocol();
    }

    private void startCheckProtocol(){
        // Runs from onCreate, and from onResume after a pause cancelled the scan. addControl must
        // run first, because it creates the task and binds the TextViews the task writes to.
        taskCheckProtocol.execute();
    }

    private void addControl(){
        txtProtocolStatus = (TextView) findViewById(R.id.txtPCMProtocol);
        txtPhanTram = (TextView) findViewById(R.id.txtPCMPhanTram);

        taskCheckProtocol = new TaskCheckProtocol();
    }

    private void getProtocol(){
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        // Falls back to "Unknown" when nothing has been saved under this key yet.
        strGetProtocol = sharedPreferences.getString("strEngineEctProtocol", "Unknown");
    }

    public void saveProtocol(String protocol){
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("strEngineEctProtocol", protocol);
        // commit writes synchronously, so the getProtocol call that follows in onProgressUpdate
        // reads the value just stored.
        editor.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (taskCheckProtocol != null) taskCheckProtocol.cancel(true);
    }

    @Override
    protected void onStop() {
        // The task is cancelled on pause, stop and destroy; onResume starts a new one on return.
        if (taskCheckProtocol != null) taskCheckProtocol.cancel(true);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // cancel(true) interrupts the worker, but SystemClock.sleep ignores interrupts. The loop
        // only notices the cancel at its next isCancelled check, after the current probe ends.
        if (taskCheckProtocol != null) taskCheckProtocol.cancel(true);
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
     * Tries CAN, KW2000 at two rates, ISO9141 and VPW in that order, up to two rounds. Progress
     * values are (percent, protocol code), and paserProtocol maps the code to a name.
     */
    class TaskCheckProtocol extends AsyncTask<Void,Integer,Integer>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            txtProtocolStatus.setText(R.string.str_protocol_status_begin);
        }

        @Override
        protected Integer doInBackground(Void... params) {
             // Each finished probe adds 11, so a round of five reaches 55 and a second round
             // reaches 110. A value over 100 makes onProgressUpdate finish with RESULT_CANCELED.
             int phantram = 0;

            for(int i=0;i<2;i++){
                startToyoCANType2();
                SystemClock.sleep(50);
                phantram += 11;
                // Becomes true after a probe matched and called cancel(false), or after a
                // lifecycle cancel, so no later probe is sent.
                if (isCancelled()) break;
                starToyoKW10400();
                SystemClock.sleep(50);
                phantram += 11;
                if (isCancelled()) break;
                startToyoISO9141Fast();
                SystemClock.sleep(50);
                phantram += 11;
                if (isCancelled()) break;
                startToyoVPW();
                SystemClock.sleep(50);
                phantram += 11;
                if (isCancelled()) break;
                startToyoKW9600();
                SystemClock.sleep(50);
                phantram += 11;
                if (isCancelled()) break;

                // Reached only when the whole round found nothing. It publishes (55, 10) after
                // round one, showing "Unknown" and "55 %", and (110, 10) after round two, which
                // ends the activity.
                publishProgress(phantram,10);
            }
            return  phantram;
        }

        private void startToyoCANType2() {
            try{
                // Resets the adapter up to three times until the reply echoes "ATZ". After the
                // third try it moves on whatever came back.
                for(int i=0;i<3;i++){
                    sendCommand("ATZ");
                    if(cleanResponse(readRawData(),1).contains("ATZ")) break;
                }
                // The replies to these setup commands are read and cleaned only to drain them
                // before the probe is sent.
                sendCommand("ATSP6");
                cleanResponse(readRawData(),1);
                sendCommand("ATSH7E0");
                cleanResponse(readRawData(),1);
                sendCommand("ATCRA7E8");
                cleanResponse(readRawData(),1);

                // Sends the "3E" probe up to three times, 50 ms apart. Any reply containing "7E"
                // reports code 62, CAN 500k Type2.
                for (int i=0;i<3;i++){
                    sendCommand("3E");
                    if(cleanResponse(readRawData(),1).contains("7E")){
                        // A match cancels the task and returns, so the "3E01" loop below is
                        // skipped.
                        i = 3;
                        // Progress must be published before cancel, because AsyncTask drops
                        // progress published after a task is cancelled.
                        publishProgress(100,62);
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(50);
                }

                for (int i=0;i<3;i++){
                    sendCommand("3E01");
                    if(cleanResponse(readRawData(),1).contains("7E")){
                        i = 3;
                        publishProgress(100,62);
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(50);
                }
            }catch (Exception e){
                // A failed exchange is only logged. The method returns normally, so the round goes
                // on to the next probe and still adds its 11 percent.
                Log.e("checkToyoCANType2",e.toString());
            }
        }

        private void starToyoKW10400() {
            try{
                for(int i=0;i<3;i++){
                    sendCommand("ATZ");
                    if(cleanResponse(readRawData(),1).contains("ATZ")) break;
                }
                sendCommand("ATSP5");
                cleanResponse(readRawData(),1);
                sendCommand("ATSH81 13 F0");
                cleanResponse(readRawData(),1);

                // Sends "81" up to three times, 100 ms apart, and reports code 51 when the reply
                // contains "C1".
                for (int i=0;i<3;i++){
                    sendCommand("81");
                    if(cleanResponse(readRawData(),1).contains("C1")){
                        publishProgress(100,51);
                        i = 3;
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(100);
                }
            }catch (Exception e){
                Log.e("checkFToyoKW",e.toString());
            }
        }

        private void startToyoISO9141Fast() {
            try{
                for(int i=0;i<3;i++){
                    sendCommand("ATZ");
                    if(cleanResponse(readRawData(),1).contains("ATZ")) break;
                }
                sendCommand("ATSP5");
                cleanResponse(readRawData(),1);
                sendCommand("ATFI");
                cleanResponse(readRawData(),1);
                sendCommand("ATSP3");
                cleanResponse(readRawData(),1);
                sendCommand("ATBI");
                cleanResponse(readRawData(),1);
                sendCommand("ATSH68 6A F0");
                cleanResponse(readRawData(),1);

                // Same "81"/"C1" check as the KW2000 probes, but a match reports code 3, ISO9141.
                for (int i=0;i<3;i++){
                    sendCommand("81");
                    if(cleanResponse(readRawData(),1).contains("C1")){
                        publishProgress(100,3);
                        i = 3;
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(100);
                }

            }catch (Exception e){
                Log.e("checkFToyoISO",e.toString());
            }
        }

        private void startToyoVPW() {
            try{
                for(int i=0;i<3;i++){
                    sendCommand("ATZ");
                    if(cleanResponse(readRawData(),1).contains("ATZ")) break;
                }
                sendCommand("ATSP2");
                cleanResponse(readRawData(),1);
                sendCommand("ATSH68 6A F0");
                cleanResponse(readRawData(),1);

                // Sends "0100" up to three times and reports code 2, VPW-J1850, when the reply
                // contains "41".
                for (int i=0;i<3;i++){
                    sendCommand("0100");
                    if(cleanResponse(readRawData(),1).contains("41")){
                        publishProgress(100,2);
                        i = 3;
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(100);
                }

            }catch (Exception e){
                Log.e("checkFToyoVPW",e.toString());
            }
        }

        private void startToyoKW9600() {
            try{
                for(int i=0;i<3;i++){
                    sendCommand("ATZ");
                    if(cleanResponse(readRawData(),1).contains("ATZ")) break;
                }
                sendCommand("ATSP5");
                cleanResponse(readRawData(),1);
                // The only difference from starToyoKW10400 is this extra command, and a match here
                // reports code 52 instead of 51.
                sendCommand("ATIB96");
                cleanResponse(readRawData(),1);
                sendCommand("ATSH81 13 F0");
                cleanResponse(readRawData(),1);

                for (int i=0;i<3;i++){
                    sendCommand("81");
                    if(cleanResponse(readRawData(),1).contains("C1")){
                        publishProgress(100,52);
                        i = 3;
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(100);
                }
            }catch (Exception e){
                Log.e("checkFToyoKW96",e.toString());
            }
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Holds 100 for a match, 55 or 110 after a round that found nothing.
            int nhanPhanTram = values[0];
            int nhanI = values[1];
            txtProtocolStatus.setText(paserProtocol(nhanI));
            txtPhanTram.setText(nhanPhanTram+" %");

            // Every update is saved, including "Unknown" after a round with no match, so the
            // stored value always reflects the latest report.
            saveProtocol(paserProtocol(nhanI));

            // Only 110, after the second round fails, reaches this branch and returns
            // RESULT_CANCELED without a protocol.
            if(nhanPhanTram>100){
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            }else{
                if(nhanPhanTram == 100){
                    Intent returnIntent = new Intent();
                    // Reads back the name saved just above, so the "strProtocol" extra matches
                    // what the status line shows.
                    getProtocol();
                    returnIntent.putExtra("strProtocol",strGetProtocol);
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }
            }
        }

        @Override
        protected void onPostExecute(Integer phanTram) {
            // After a match the task is cancelled, so AsyncTask calls onCancelled instead of this
            // method. All results are handled in onProgressUpdate.
            super.onPostExecute(phanTram);
        }
    }

    /**
     * Maps the codes published by the probes to display names. Code 10 and any unlisted value give
     * "Unknown".
     */
    public String paserProtocol(int iProtocol){
        String txtProtocol;
        switch (iProtocol){
            case 2 : txtProtocol = "VPW-J1850"; break;
            case 3 : txtProtocol = "ISO9141"; break;
            case 10 : txtProtocol = "Unknown"; break;
            case 51 : txtProtocol = "KW2000 Fast Type1"; break;
            case 52 : txtProtocol = "KW2000 Fast Type2"; break;
            case 62 : txtProtocol = "CAN 500k Type2"; break;
            default: txtProtocol = "Unknown"; break;
        }
        return txtProtocol;
    }
}
