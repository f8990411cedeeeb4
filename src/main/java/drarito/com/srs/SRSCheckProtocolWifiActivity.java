/*
 * Detects the protocol the vehicle's SRS unit responds to and returns its name to the caller as
 * the activity result, with all adapter traffic going through the static ToyotaWifiConnectActivity
 * helpers. onCreate finds the views and starts a TaskCheckProtocol. In the background, that task
 * runs a CAN 500k probe, a KWP fast-init probe and a KWP 9600 probe, for two rounds at most.
 * Results arrive on the UI thread in onProgressUpdate, which displays and saves the name. It then
 * finishes with RESULT_OK when a probe answered (100 %) or RESULT_CANCELED when both rounds failed
 * (over 100 %). Lifecycle callbacks cancel the task, and onResume restarts a cancelled scan from
 * the start.
 */
package drarito.com.srs;

import android.content.Context;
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

public class SRSCheckProtocolWifiActivity extends AppCompatActivity {

    private TaskCheckProtocol taskCheckProtocol;
    private TextView txtProtocolStatus,txtPhanTram;
    /**
     * The initial "Auto" is never returned: before RESULT_OK, getProtocol replaces it with the
     * saved name or "Unknown".
     */
    private String strGetProtocol="Auto";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_srscheck_protocol_wifi);

        addControl();

        startCheckProtocol();
    }

    private void startCheckProtocol() {
        // An AsyncTask runs only once, so onResume builds a new one to probe again.
        taskCheckProtocol.execute();
    }

    /**
     * Has to run before startCheckProtocol, since the task's onPreExecute sets txtProtocolStatus
     * and execute needs a non-null task.
     */
    private void addControl() {
        txtProtocolStatus   = (TextView)this.findViewById(R.id.txtPCMProtocol);
        txtPhanTram         = (TextView)this.findViewById(R.id.txtPCMPhanTram);

        taskCheckProtocol   = new TaskCheckProtocol();
    }

    /**
     * Returns nothing; it fills strGetProtocol from "strSRSProtocol", defaulting to "Unknown".
     */
    private void getProtocol() {
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        strGetProtocol  = sharedPreferences.getString("strSRSProtocol","Unknown");
    }
    public void saveProtocol(String protocol){
        SharedPreferences sharedPreferences=getSharedPreferences("sharedPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("strSRSProtocol",protocol);
        // commit stores the value before returning, which the read-back in onProgressUpdate relies
        // on.
        editor.commit();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (taskCheckProtocol != null) taskCheckProtocol.cancel(true);
    }

    @Override
    protected void onStop() {
        if (taskCheckProtocol != null) taskCheckProtocol.cancel(true);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Cancelling with interrupt sets isCancelled, which doInBackground tests after each probe.
        // AsyncTask also ignores publishProgress once cancelled, so a scan stopped here cannot set
        // a result or finish the activity.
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
     * Maps the published protocol code to text: 6 is "CAN 500k", 51 and 52 are the two KW2000
     * names, and 10, used when a round finds nothing, falls into "Unknown" like any unlisted code.
     */
    public String paserProtocol(int iProtocol){
        String txtProtocol;
        switch (iProtocol){
            case 6:txtProtocol="CAN 500k";break;
            case 51:txtProtocol="KW2000 Typy1";break;
            case 52:txtProtocol="KW2000 Type2";break;
            case 10:txtProtocol="Unknown";break;
            default: txtProtocol="Unknown";break;
        }


        return txtProtocol;
    }


    /**
     * Publishes (percent, code) pairs; onProgressUpdate turns them into the status text, the
     * stored name and the result.
     */
    class TaskCheckProtocol extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            txtProtocolStatus.setText(R.string.str_protocol_status_begin);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // A round of three probes adds 3 × 17 = 51. After the first round 51 % is published
            // with code 10; after the second the total is 102, which makes onProgressUpdate finish
            // with RESULT_CANCELED. A hit is published separately as exactly 100.
            int phantram=0;
            for (int i=0;i<2;i++){
                startToyoCAN(); //6
                SystemClock.sleep(50);
                phantram+=17;
                // After a hit the probe has called cancel(false), so this break stops further
                // probes; a lifecycle cancel ends the loop the same way.
                if (isCancelled()) break;
                starToyoKW10400();//51
                SystemClock.sleep(50);
                phantram+=17;
                if (isCancelled()) break;
                startToyoKW9600();//52
                SystemClock.sleep(50);
                phantram+=17;
                if (isCancelled()) break;
                publishProgress(phantram,10);//Unknown
            }

            // onPostExecute does nothing with this, and once the task is cancelled AsyncTask
            // routes completion to onCancelled instead.
            return phantram;
        }
        //group of elm protocol
        //Group-related AT protocol commands ELM327 Toyota
        /*
        1	SAE J1850 PWM (41.6 kbaud)
        2	SAE J1850 VPW (10.4 kbaud)
        3	ISO 9141-2 (5 baud init, 10.4 kbaud)
        4	ISO 14230-4 KWP (5 baud init, 10.4 kbaud)
        5	ISO 14230-4 KWP (fast init, 10.4 kbaud)
        6	ISO 15765-4 CAN (11 bit ID, 500 kbaud)
        7	ISO 15765-4 CAN (29 bit ID, 500 kbaud)
        8	ISO 15765-4 CAN (11 bit ID, 250 kbaud)
        9	ISO 15765-4 CAN (29 bit ID, 250 kbaud)
        A	SAE J1939 CAN (29 bit ID, 250* kbaud)
        B	USER1 CAN (11* bit ID, 125* kbaud)
        C	USER2 CAN (11* bit ID, 50* kbaud)
         */
        private void startToyoCAN(){
            // A failing read or write is only logged, so doInBackground continues with the next
            // probe.
            try{
                // Up to three resets, ending early when the reply echoes "ATZ"; the probe
                // continues whether or not that happens.
                for (int i=0;i<3;i++){
                    ToyotaWifiConnectActivity.sendCommand("ATZ");//reset
                    String resATZ=ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
                    if (resATZ.contains("ATZ")){
                        i=3;
                    }
                }
                //Set protocol ISO 15765-4
                ToyotaWifiConnectActivity.sendCommand("ATSP6");//11bit
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
                ToyotaWifiConnectActivity.sendCommand("ATSH780");//request header
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
                ToyotaWifiConnectActivity.sendCommand("ATCRA788");//only accept responses from 788
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);

                // A positive diagnostic reply carries the request code plus 0x40, so 3E expects
                // 7E.
                for (int i=0;i<3;i++){
                    ToyotaWifiConnectActivity.sendCommand("3E");
                    String res3E=ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
                    // A "7E" in the reply counts as success and publishes code 6 at 100%. That
                    // closes the activity, and the task cancels itself so no further command is sent.
                    if (res3E.contains("7E")){
                        i=3;
                        publishProgress(100,6);//11bit
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(50);
                }
                // A second try with 3E01, up to three times 50 ms apart, reached only if 3E got no
                // "7E".
                for (int i=0;i<3;i++){
                    ToyotaWifiConnectActivity.sendCommand("3E01");
                    String res3E01=ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
                    if (res3E01.contains("7E")){
                        i=3;
                        publishProgress(100,6);//11bit
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(50);
                }
            }catch (Exception e){
                Log.e("checkToyoCANType1",e.toString());
            }
        }
        /**
         * Sets KWP fast init and header 81 58 F0, then sends 81 up to three times 100 ms apart. A
         * reply containing "C1" (0x81 + 0x40) reports code 51 at 100 % and cancels the task.
         */
        private void starToyoKW10400(){
            try{
                for (int i=0;i<3;i++){
                    ToyotaWifiConnectActivity.sendCommand("ATZ");//reset
                    String resATZ=ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
                    if (resATZ.contains("ATZ")){
                        i=3;
                    }
                }
                //Set protocol ISO 14230-4 KWP
                ToyotaWifiConnectActivity.sendCommand("ATSP5");//KW10400
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
                ToyotaWifiConnectActivity.sendCommand("ATSH81 58 F0");//Default 81 58 F0
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
                for (int i=0;i<3;i++){
                    ToyotaWifiConnectActivity.sendCommand("81");
                    String res81=ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
                    if (res81.contains("C1")){
                        publishProgress(100,51);//15kw
                        i=3;
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(100);
                }
            }catch (Exception e){
                Log.e("checkFToyoKW",e.toString());
            }
        }
        /**
         * Same exchange as starToyoKW10400 with ATIB96 sent first to select 9600 baud; a match
         * reports code 52.
         */
        private void startToyoKW9600(){
            try{
                for (int i=0;i<3;i++){
                    ToyotaWifiConnectActivity.sendCommand("ATZ");//reset
                    String resATZ=ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
                    if (resATZ.contains("ATZ")){
                        i=3;
                    }
                }
                //Set protocol ISO 14230-4 KWP
                ToyotaWifiConnectActivity.sendCommand("ATSP5");//KW10400
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
                ToyotaWifiConnectActivity.sendCommand("ATIB96");//set tốc độ 9600
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
                ToyotaWifiConnectActivity.sendCommand("ATSH81 58 F0");//Default 81 58 F0
                ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
                for (int i=0;i<3;i++){
                    ToyotaWifiConnectActivity.sendCommand("81");
                    String res81=ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
                    if (res81.contains("C1")){
                        publishProgress(100,52);//9.6kw
                        i=3;
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(100);
                }
            }catch (Exception e){
                Log.e("checkFToyoKW",e.toString());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Percent first, protocol code second, matching every publishProgress call in the
            // task.
            int nhanPhanTram = values[0];
            int nhanI        = values[1];
            txtProtocolStatus.setText(paserProtocol(nhanI));
            txtPhanTram.setText(nhanPhanTram+" %");
            // Runs on each update, so an empty round stores "Unknown" until a later hit replaces
            // it.
            saveProtocol(paserProtocol(nhanI));
            // Reached only after the second round with no answer, since 6 probes × 17 = 102.
            if(nhanPhanTram>100){
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }else if(nhanPhanTram==100){
                Intent returnIntent = new Intent();
                getProtocol();
                returnIntent.putExtra("strProtocol",strGetProtocol );
                setResult(RESULT_OK, returnIntent);
                finish();
            }


        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
        }
    }
}
