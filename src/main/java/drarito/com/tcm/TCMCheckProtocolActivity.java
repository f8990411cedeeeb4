/*
 * Runs a background scan that tries four bus setups in turn through the static send and read calls
 * of ToyotaConnectActivity, looking for a reply from the transmission controller. The task reports
 * pairs of (percent, protocol code) through publishProgress. onProgressUpdate turns each code into
 * a name with paserProtocol, stores it under "strTCMProtocol" in private shared preferences, and
 * finishes the activity once the percent reaches 100 or more. A probe that gets a reply cancels
 * its own task, so doInBackground stops at its next isCancelled check. Lifecycle callbacks cancel
 * the task, and onResume replaces a cancelled task with a new one.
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

import drarito.com.connect.ToyotaConnectActivity;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

/**
 * Probes the transmission controller over the Bluetooth link by trying each supported bus setup in
 * turn, stores the matched protocol name and returns it to the caller as the "strProtocol" extra
 * with RESULT_OK, or RESULT_CANCELED when the scan ends with a value above 100.
 */
public class TCMCheckProtocolActivity extends AppCompatActivity {
	/**
	 * txtPhanTram shows the percent from onProgressUpdate, followed by " %".
	 */
	private TextView txtProtocolStatus,txtPhanTram;

	private TaskCheckProtocol taskCheckProtocol;
	/**
	 * Overwritten by getProtocol just before it is read, so the initial value is never returned.
	 */
	private String strGetProtocol = "Auto";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tcmcheck_protocol);
		addControl();
		startCheckProtocol();
	}

	private void startCheckProtocol(){
		// execute may be called only once on a task. onResume therefore builds a new task before
		// calling this again.
		taskCheckProtocol.execute();
	}
	private void addControl(){
		txtProtocolStatus = (TextView)findViewById(R.id.txtPCMProtocol);
		txtPhanTram = (TextView)findViewById(R.id.txtPCMPhanTram);
		taskCheckProtocol = new TaskCheckProtocol();
	}
	private void getProtocol(){
		SharedPreferences sharedPref = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
		// Reads back what saveProtocol stored. It defaults to "Unknown" if nothing has been saved
		// yet.
		strGetProtocol = sharedPref.getString("strTCMProtocol","Unknown");
	}
	public void saveProtocol(String protocol){
		SharedPreferences sharedPref = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("strTCMProtocol", protocol);
		// commit finishes the write before returning, so the getProtocol call that follows in
		// onProgressUpdate sees the new name.
		editor.commit();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(taskCheckProtocol != null){
			// cancel(true) interrupts the worker thread, but SystemClock.sleep ignores interrupts.
			// A probe already running keeps sending until doInBackground reaches its next
			// isCancelled check.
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
		// Pausing cancels the scan; onResume starts a new one on return.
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
			// With the default serial executor, the new task waits until the old doInBackground
			// returns, so the two tasks never send on the link at the same time.
			taskCheckProtocol = new TaskCheckProtocol();
			startCheckProtocol();
		}
	}
	/**
	 * Has no parameters. Progress is a pair (percent, protocol code), and the result is the
	 * running percent, which nothing uses.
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
			// There are two passes of four probes, each adding 14, so the percent is 56 after the
			// first pass and 112 after the second. A probe that matched has already cancelled the
			// task, so the check right after it breaks out without publishing.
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
				// Reached only after all four probes finish without cancellation. The first pass
				// publishes 56 and the second 112, so a second pass with no match sends a value
				// above 100, which finishes with RESULT_CANCELED.
				publishProgress(phantram, 10);
			}
			return phantram;
		}
		/**
		 * Selects ATSP6 with header 7E1 and reply filter 7E9. It then tries 3E, 3E01 and 3E00,
		 * each up to three times with 50 ms between tries. A reply containing "7E" reports code 61
		 * for the first two commands and 62 for 3E00. Any exception is logged and counts as no
		 * match.
		 */
		private void startToyoCAN1(){
			try{
				String strGetData;
				// Sends ATZ up to three times and stops early once the echo contains "ATZ".
				// Setting i to 3 ends the loop.
				for(int i = 0;i<3;i++){
					ToyotaConnectActivity.sendCommand("ATZ");
					strGetData = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
					if (strGetData.contains("ATZ")) i=3;
				}
				ToyotaConnectActivity.sendCommand("ATSP6");
				// The reply is read and dropped so that each read stays paired with its own send.
				ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
				ToyotaConnectActivity.sendCommand("ATSH7E1");
				ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
				ToyotaConnectActivity.sendCommand("ATCRA7E9");
				ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
				for(int i = 0;i<3;i++){
					ToyotaConnectActivity.sendCommand("3E");
					strGetData = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
					if (strGetData.contains("7E")){
						i=3;
						// A match publishes exactly 100, which makes onProgressUpdate save the
						// protocol and finish. The task then cancels itself, so no later send can
						// publish another name.
						publishProgress(100, 61);
						cancel(false);
						return;
					}
					SystemClock.sleep(50);
				}
				for(int i = 0;i<3;i++){
					ToyotaConnectActivity.sendCommand("3E01");
					strGetData = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
					if (strGetData.contains("7E")){
						i=3;
						publishProgress(100, 61);
						cancel(false);
						return;
					}
					SystemClock.sleep(50);
				}
				for(int i = 0;i<3;i++){
					ToyotaConnectActivity.sendCommand("3E00");
					strGetData = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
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
		 * Uses header 701 with reply filter 709 and tries only 3E00. A "7E" reply reports code 63.
		 */
		private void startToyoCAN2(){
			try{
				String strGetData;
				for(int i = 0;i<3;i++){
					ToyotaConnectActivity.sendCommand("ATZ");
					strGetData = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
					if (strGetData.contains("ATZ")) i=3;
				}
				ToyotaConnectActivity.sendCommand("ATSP6");
				ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
				ToyotaConnectActivity.sendCommand("ATSH701");
				ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
				ToyotaConnectActivity.sendCommand("ATCRA709");
				ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
				for(int i = 0;i<3;i++){
					ToyotaConnectActivity.sendCommand("3E00");
					strGetData = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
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
		 * Uses header 727 with reply filter 72F and tries 3E, then 3E01. A "7E" reply to either
		 * reports code 64.
		 */
		private void startToyoCAN3(){
			try{
				String strGetData;
				for(int i = 0;i<3;i++){
					ToyotaConnectActivity.sendCommand("ATZ");
					strGetData = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
					if (strGetData.contains("ATZ")) i=3;
				}
				ToyotaConnectActivity.sendCommand("ATSP6");
				ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
				ToyotaConnectActivity.sendCommand("ATSH727");
				ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
				ToyotaConnectActivity.sendCommand("ATCRA72F");
				ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
				for(int i = 0;i<3;i++){
					ToyotaConnectActivity.sendCommand("3E");
					strGetData = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
					if (strGetData.contains("7E")){
						i=3;
						publishProgress(100,64);
						cancel(false);
						return;
					}
					SystemClock.sleep(50);
				}
				for(int i = 0;i<3;i++){
					ToyotaConnectActivity.sendCommand("3E01");
					strGetData = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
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
		 * Switches to ATSP5 with ATIB96 and header "81 1C F0". It then sends 81 up to three times,
		 * 100 ms apart. A reply containing "C1" reports code 52, which paserProtocol names
		 * "KW2000".
		 */
		private void startToyoKW9600(){
			try{
				String strGetData;
				for(int i = 0;i<3;i++){
					ToyotaConnectActivity.sendCommand("ATZ");
					strGetData = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
					if (strGetData.contains("ATZ")) i=3;
				}
				ToyotaConnectActivity.sendCommand("ATSP5");
				ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
				ToyotaConnectActivity.sendCommand("ATIB96");
				ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
				ToyotaConnectActivity.sendCommand("ATSH81 1C F0");
				ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1);
				for(int i = 0;i<3;i++){
					ToyotaConnectActivity.sendCommand("81");
					strGetData = ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(),1);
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
			// For example, (56, 10) shows "Unknown" and "56 %", saves "Unknown" and leaves the
			// activity open. (100, 63) saves "CAN 500k Type3" and returns it with RESULT_OK.
			int nhanPhanTram = values[0];
			int nhanI = values[1];
			txtProtocolStatus.setText(paserProtocol(nhanI));
			txtPhanTram.setText(nhanPhanTram + " %");
			// Every update saves, including code 10 after a pass with no match. That replaces any
			// name stored earlier with "Unknown".
			saveProtocol(paserProtocol(nhanI));
			if(nhanPhanTram > 100){
				Intent returnIntent = new Intent();
				setResult(RESULT_CANCELED, returnIntent);
				finish();
			}else if(nhanPhanTram == 100){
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
			super.onPostExecute(phanTram);
		}
	}
	/**
	 * Codes 52 and 61 to 64 map to fixed names. Code 10 and any other code give "Unknown".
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
