/*
 * Does the same protocol scan as the Bluetooth screen, but sends and reads through the static
 * calls of ToyotaWifiConnectActivity and uses its own layout. A background task resets the adapter
 * and tries three CAN header and filter setups and one slower serial setup, twice over. It
 * publishes (percent, code) pairs to onProgressUpdate on the UI thread. That method names the
 * code, stores the name under "strTCMProtocol", and on 100 returns it as "strProtocol" with
 * RESULT_OK, or on more than 100 finishes with RESULT_CANCELED. Pausing, stopping or destroying
 * the activity cancels the task.
 */
package drarito.com.tcm;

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
 * Shares the "sharedPreferences" file and the "strTCMProtocol" key with TCMCheckProtocolActivity,
 * so a scan over either link replaces the name the other stored.
 */
public class TCMCheckProtocolWifiActivity extends AppCompatActivity {
	private TextView txtProtocolStatus,txtPhanTram;

	private TaskCheckProtocol taskCheckProtocol;
	/**
	 * Always replaced by getProtocol before it is put into the result intent.
	 */
	private String strGetProtocol = "Auto";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tcmcheck_protocol_wifi);
		addControl();
		startCheckProtocol();
	}

	private void startCheckProtocol(){
		taskCheckProtocol.execute();
	}
	private void addControl(){
		txtProtocolStatus = (TextView)findViewById(R.id.txtPCMProtocol);
		txtPhanTram = (TextView)findViewById(R.id.txtPCMPhanTram);
		// The first task is made here; onResume makes a new one after a cancelled scan, because
		// execute may be called only once on a task.
		taskCheckProtocol = new TaskCheckProtocol();
	}
	private void getProtocol(){
		SharedPreferences sharedPref = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
		// The default "Unknown" applies only when no scan has saved a name yet.
		strGetProtocol = sharedPref.getString("strTCMProtocol","Unknown");
	}
	public void saveProtocol(String protocol){
		SharedPreferences sharedPref = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("strTCMProtocol", protocol);
		// commit is synchronous, so the read in getProtocol that follows right after sees this
		// value.
		editor.commit();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(taskCheckProtocol != null){
			// Cancelling here and in onStop and onPause sets the flag that doInBackground checks
			// between probes. Interrupts do not cut short SystemClock.sleep, so the current probe
			// finishes first.
			taskCheckProtocol.cancel(true);
		}
	}
	@Override
	protected void onStop(){
		if(taskCheckProtocol != null){
			taskCheckProtocol.cancel(true);
		}
		super.onStop();
	}
	@Override
	protected void onPause() {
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
	 * The progress pair is (percent, protocol code). The Integer result is returned but not used
	 * by onPostExecute.
	 */
	class TaskCheckProtocol extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			txtProtocolStatus.setText(R.string.str_protocol_status_begin);
		}
		@Override
		protected Integer doInBackground(Void... params) {
			int phantram = 0;
			// Each of the four probes adds 14, giving 56 after the first pass and 112 after the
			// second. A matching probe cancels the task, and the break that follows skips the
			// publish.
			for(int i=0;i<2;i++){
				startToyoCAN1();
				SystemClock.sleep(50);
				phantram += 14;
				if(isCancelled()){
					break;
				}
				startToyoCAN2();
				SystemClock.sleep(50);
				phantram += 14;
				if(isCancelled()){
					break;
				}
				startToyoCAN3();
				SystemClock.sleep(50);
				phantram += 14;
				if(isCancelled()){
					break;
				}
				startToyoKW9600();
				SystemClock.sleep(50);
				phantram += 14;
				if(isCancelled()){
					break;
				}
				// Code 10 maps to "Unknown". After the second pass without a match, 112 makes
				// onProgressUpdate finish with RESULT_CANCELED.
				publishProgress(phantram, 10);
			}
			return phantram;
		}
		/**
		 * Selects ATSP6 with header 7E1 and reply filter 7E9. It tries 3E, 3E01 and 3E00 up to
		 * three times each, 50 ms apart. A "7E" reply gives code 61 for the first two commands and
		 * 62 for the last. Exceptions are logged and the scan moves on.
		 */
		private void startToyoCAN1(){
			try{
				String strGetData;
				// Repeats ATZ up to three times until the echo contains "ATZ". Setting i to 3
				// leaves the loop early.
				for(int i = 0;i<3;i++){
					ToyotaWifiConnectActivity.sendCommand("ATZ");
					strGetData = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
					if (strGetData.contains("ATZ")) i=3;
				}
				ToyotaWifiConnectActivity.sendCommand("ATSP6");
				// Each setup reply is read and dropped, so the next read matches the next command.
				ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
				ToyotaWifiConnectActivity.sendCommand("ATSH7E1");
				ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
				ToyotaWifiConnectActivity.sendCommand("ATCRA7E9");
				ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
				for(int i = 0;i<3;i++){
					ToyotaWifiConnectActivity.sendCommand("3E");
					strGetData = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
					if (strGetData.contains("7E")){
						i=3;
						// Publishing 100 signals a match. The task then cancels itself, so no later
						// send can publish another code.
						publishProgress(100, 61);
						cancel(false);
						return;
					}
					SystemClock.sleep(50);
				}
				for(int i = 0;i<3;i++){
					ToyotaWifiConnectActivity.sendCommand("3E01");
					strGetData = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
					if (strGetData.contains("7E")){
						i=3;
						publishProgress(100, 61);
						cancel(false);
						return;
					}
					SystemClock.sleep(50);
				}
				for(int i = 0;i<3;i++){
					ToyotaWifiConnectActivity.sendCommand("3E00");
					strGetData = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
					if (strGetData.contains("7E")){
						i=3;
						publishProgress(100, 62);
						cancel(false);
						return;
					}
					SystemClock.sleep(50);
				}
			}catch (Exception e){
				Log.e("checkToyoCANType12",e.toString());
			}
		}
		/**
		 * Uses header 701 with reply filter 709 and sends only 3E00. A "7E" reply gives code 63.
		 */
		private void startToyoCAN2(){
			try{
				String strGetData;
				for(int i = 0;i<3;i++){
					ToyotaWifiConnectActivity.sendCommand("ATZ");
					strGetData = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
					if (strGetData.contains("ATZ")) i=3;
				}
				ToyotaWifiConnectActivity.sendCommand("ATSP6");
				ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
				ToyotaWifiConnectActivity.sendCommand("ATSH701");
				ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
				ToyotaWifiConnectActivity.sendCommand("ATCRA709");
				ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
				for(int i = 0;i<3;i++){
					ToyotaWifiConnectActivity.sendCommand("3E00");
					strGetData = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
					if (strGetData.contains("7E")){
						i=3;
						publishProgress(100, 63);
						cancel(false);
						return;
					}
					SystemClock.sleep(50);
				}
			}catch (Exception e){
				Log.e("checkToyoCANType3",e.toString());
			}
		}
		/**
		 * Uses header 727 with reply filter 72F and sends 3E, then 3E01. A "7E" reply to either
		 * gives code 64.
		 */
		private void startToyoCAN3(){
			try{
				String strGetData;
				for(int i = 0;i<3;i++){
					ToyotaWifiConnectActivity.sendCommand("ATZ");
					strGetData = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
					if (strGetData.contains("ATZ")) i=3;
				}
				ToyotaWifiConnectActivity.sendCommand("ATSP6");
				ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
				ToyotaWifiConnectActivity.sendCommand("ATSH727");
				ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
				ToyotaWifiConnectActivity.sendCommand("ATCRA72F");
				ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
				for(int i = 0;i<3;i++){
					ToyotaWifiConnectActivity.sendCommand("3E");
					strGetData = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
					if (strGetData.contains("7E")){
						i=3;
						publishProgress(100,64);
						cancel(false);
						return;
					}
					SystemClock.sleep(50);
				}
				for(int i = 0;i<3;i++){
					ToyotaWifiConnectActivity.sendCommand("3E01");
					strGetData = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
					if (strGetData.contains("7E")){
						i=3;
						publishProgress(100,64);
						cancel(false);
						return;
					}
					SystemClock.sleep(50);
				}
			}catch (Exception e){
				Log.e("checkToyoCANType12",e.toString());
			}
		}
		/**
		 * Selects ATSP5, ATIB96 and header "81 1C F0", then sends 81 up to three times with 100 ms
		 * between tries. A reply containing "C1" gives code 52.
		 */
		private void startToyoKW9600(){
			try{
				String strGetData;
				for(int i = 0;i<3;i++){
					ToyotaWifiConnectActivity.sendCommand("ATZ");
					strGetData = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
					if (strGetData.contains("ATZ")) i=3;
				}
				ToyotaWifiConnectActivity.sendCommand("ATSP5");
				ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
				ToyotaWifiConnectActivity.sendCommand("ATIB96");
				ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
				ToyotaWifiConnectActivity.sendCommand("ATSH81 1C F0");
				ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(), 1);
				for(int i = 0;i<3;i++){
					ToyotaWifiConnectActivity.sendCommand("81");
					strGetData = ToyotaWifiConnectActivity.cleanResponse(ToyotaWifiConnectActivity.readRawData(),1);
					if (strGetData.contains("C1")){
						publishProgress(100,52);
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
			int nhanPhanTram = values[0];
			// For example, (112, 10) shows "Unknown" and "112 %", saves "Unknown" and finishes
			// with RESULT_CANCELED. (100, 61) saves and returns "CAN 500k Type1".
			int nhanI = values[1];
			txtProtocolStatus.setText(paserProtocol(nhanI));
			txtPhanTram.setText(nhanPhanTram + " %");
			// The save runs for every update, so a first pass with no match stores "Unknown" even
			// while the scan continues.
			saveProtocol(paserProtocol(nhanI));
			// Values above 100 give RESULT_CANCELED (no match). Exactly 100 gives RESULT_OK along with
			// the saved protocol.
			if(nhanPhanTram > 100){
				Intent returnIntent = new Intent();
				setResult(RESULT_CANCELED, returnIntent);
				finish();
			}else if(nhanPhanTram == 100){
				Intent returnIntent = new Intent();
				// Reads the name stored two lines above, so the extra always matches
				// paserProtocol(nhanI).
				getProtocol();
				returnIntent.putExtra("strProtocol", strGetProtocol);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		}
		@Override
		protected void onPostExecute(Integer phanTram) {
			super.onPostExecute(phanTram);
		}
	}
	/**
	 * Code 52 names the serial setup and codes 61 to 64 name the CAN setups. Code 10 and any other
	 * value give "Unknown".
	 */
	public String paserProtocol(int iProtocol){
		String txtProtocol;
		switch (iProtocol){
			case 10: txtProtocol = "Unknown"; break;
			case 52: txtProtocol = "KW2000"; break;
			case 61: txtProtocol = "CAN 500k Type1"; break;
			case 62: txtProtocol = "CAN 500k Type2"; break;
			case 63: txtProtocol = "CAN 500k Type3"; break;
			case 64: txtProtocol = "CAN 500k Type4"; break;
			default: txtProtocol = "Unknown"; break;
		}
		return txtProtocol;
	}
}
