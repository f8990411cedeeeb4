/*
 * Finds which protocol the vehicle's SRS unit answers on and hands the name back to the calling
 * activity as its result. onCreate wires the two TextViews and starts a TaskCheckProtocol. Off the
 * UI thread, that task uses the static ToyotaConnectActivity send/read helpers to try three probes
 * in turn, for up to two rounds: CAN 500k, KWP fast init, then KWP at 9600 baud. Each hit, and
 * each round that ends without one, reaches onProgressUpdate on the UI thread. That method shows
 * the protocol name and stores it in shared preferences. At exactly 100 % it finishes with
 * RESULT_OK and the name; above 100 % it finishes with RESULT_CANCELED. Pausing, stopping or
 * destroying the activity cancels the task, and resuming after a cancel starts a fresh scan.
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

import drarito.com.connect.ToyotaConnectActivity;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

public class SRSCheckProtocolActivity extends AppCompatActivity {

    private TaskCheckProtocol taskCheckProtocol;
    private TextView txtProtocolStatus,txtPhanTram;
    /**
     * Starts as "Auto", but the RESULT_OK path calls getProtocol before using it, so the value
     * returned is the name just saved, or "Unknown" if the key is missing.
     */
    private String strGetProtocol="Auto";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_srscheck_protocol);

        addControl();

        startCheckProtocol();
    }

    private void startCheckProtocol() {
        // An AsyncTask can only be executed once, so onResume builds a new one to probe again.
        taskCheckProtocol.execute();
    }

    /**
     * Must run before startCheckProtocol, because onPreExecute writes to txtProtocolStatus and
     * execute on a null task would throw.
     */
    private void addControl() {
        txtProtocolStatus   = (TextView)this.findViewById(R.id.txtPCMProtocol);
        txtPhanTram         = (TextView)this.findViewById(R.id.txtPCMPhanTram);

        taskCheckProtocol   = new TaskCheckProtocol();
    }

    /**
     * Reads back what saveProtocol stored under "strSRSProtocol", falling back to "Unknown" when
     * nothing has been saved yet.
     */
    private void getProtocol() {
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        strGetProtocol  = sharedPreferences.getString("strSRSProtocol","Unknown");
    }
    public void saveProtocol(String protocol){
        SharedPreferences sharedPreferences=getSharedPreferences("sharedPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("strSRSProtocol",protocol);
        // commit writes before returning, so the getProtocol call that follows in onProgressUpdate
        // sees this value.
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
        // cancel(true) marks the task cancelled and interrupts its thread. doInBackground checks
        // isCancelled between probes, and AsyncTask drops publishProgress calls made after
        // cancelling, so a scan stopped here neither updates the screen nor finishes the activity.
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
     * Turns the code sent through publishProgress into the name that is shown, saved and returned:
     * 6 gives "CAN 500k", 51 and 52 the two KW2000 names, and 10 (a round with no answer) or any
     * other value "Unknown".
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
     * Progress values are pairs (percent, protocol code); onProgressUpdate turns each pair into
     * screen text, a saved name and possibly the activity result.
     */
    class TaskCheckProtocol extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            txtProtocolStatus.setText(R.string.str_protocol_status_begin);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Each probe adds 17, so one round adds 51. The first round reports 51 % as "Unknown"
            // and continues; the second reaches 102, which onProgressUpdate reads as "nothing
            // found". A probe that gets an answer publishes exactly 100 itself.
            int phantram=0;
            for (int i=0;i<2;i++){
                startToyoCAN(); //6
                SystemClock.sleep(50);
                phantram+=17;
                // A probe that got an answer has already cancelled the task, so this ends the scan
                // right after the hit; it also stops a scan cancelled by a lifecycle callback.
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

            // The total goes to onPostExecute, which ignores it, and after any cancel AsyncTask
            // calls onCancelled instead.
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
            // Exceptions from the adapter I/O are logged and swallowed, so the loop in
            // doInBackground moves on to the next probe.
            try{
                // Sends the reset up to three times and stops early once the reply echoes "ATZ";
                // if it never does, the probe carries on anyway.
                for (int i=0;i<3;i++){
                    ToyotaConnectActivity.sendCommand("ATZ");//reset
                    String resATZ=ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
                    if (resATZ.contains("ATZ")){
                        i=3;
                    }
                }
                //Set protocol ISO 15765-4
                ToyotaConnectActivity.sendCommand("ATSP6");//11bit
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
                ToyotaConnectActivity.sendCommand("ATSH780");//request header
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
                ToyotaConnectActivity.sendCommand("ATCRA788");//only accept responses from 788
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);

                // In the diagnostic-service convention a positive reply code is the request code
                // plus 0x40, so 3E is answered by 7E.
                for (int i=0;i<3;i++){
                    ToyotaConnectActivity.sendCommand("3E");
                    String res3E=ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
                    // A reply containing "7E" counts as an answer. It publishes 100 with code 6,
                    // which finishes the activity on the UI thread, and the task cancels itself so
                    // that no further command is sent.
                    if (res3E.contains("7E")){
                        i=3;
                        publishProgress(100,6);//11bit
                        cancel(false);
                        return;
                    }
                    SystemClock.sleep(50);
                }
                // If plain 3E drew no "7E" in three tries, the request is sent again with a 01
                // byte, three more times 50 ms apart.
                for (int i=0;i<3;i++){
                    ToyotaConnectActivity.sendCommand("3E01");
                    String res3E01=ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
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
         * Selects KWP fast init with header 81 58 F0, then sends 81 up to three times 100 ms
         * apart. A reply containing "C1" (0x81 + 0x40) publishes code 51 at 100 % and cancels the
         * task.
         */
        private void starToyoKW10400(){
            try{
                for (int i=0;i<3;i++){
                    ToyotaConnectActivity.sendCommand("ATZ");//reset
                    String resATZ=ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
                    if (resATZ.contains("ATZ")){
                        i=3;
                    }
                }
                //Set protocol ISO 14230-4 KWP
                ToyotaConnectActivity.sendCommand("ATSP5");//KW10400
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
                ToyotaConnectActivity.sendCommand("ATSH81 58 F0");//Default 81 58 F0
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
                for (int i=0;i<3;i++){
                    ToyotaConnectActivity.sendCommand("81");
                    String res81=ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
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
         * Works like starToyoKW10400, but ATIB96 sets the adapter to 9600 baud before the header,
         * and a hit reports code 52.
         */
        private void startToyoKW9600(){
            try{
                for (int i=0;i<3;i++){
                    ToyotaConnectActivity.sendCommand("ATZ");//reset
                    String resATZ=ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
                    if (resATZ.contains("ATZ")){
                        i=3;
                    }
                }
                //Set protocol ISO 14230-4 KWP
                ToyotaConnectActivity.sendCommand("ATSP5");//KW10400
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
                ToyotaConnectActivity.sendCommand("ATIB96");//set tốc độ 9600
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
                ToyotaConnectActivity.sendCommand("ATSH81 58 F0");//Default 81 58 F0
                ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
                for (int i=0;i<3;i++){
                    ToyotaConnectActivity.sendCommand("81");
                    String res81=ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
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

            // values[0] is the percent and values[1] the protocol code, in the order
            // publishProgress passes them.
            int nhanPhanTram = values[0];
            int nhanI        = values[1];
            txtProtocolStatus.setText(paserProtocol(nhanI));
            txtPhanTram.setText(nhanPhanTram+" %");
            // Saves on every update, so "Unknown" is stored after a round with no answer and is
            // overwritten by any later hit.
            saveProtocol(paserProtocol(nhanI));
            // Only the end of the second empty round gets here: 17 × 6 = 102.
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
