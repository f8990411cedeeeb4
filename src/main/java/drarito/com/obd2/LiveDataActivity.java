/*
 * Polls the supported common PIDs in rounds while the screen is in the foreground. onResume starts
 * a fresh LiveDataTask and onPause cancels it, so each return to the screen runs a new task. The
 * started field limits adapter start-up and the progress dialog to the first task of this
 * activity. The task builds one list per round and publishes it, and onProgressUpdate, on the UI
 * thread, replaces the adapter contents with it.
 */
package drarito.com.obd2;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;

import drarito.com.adapter.AdapterLiveData;
import drarito.com.model.ItemLiveData;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

/**
 * Live Data: the common PIDs that 0100 reports supported, read again and again (01xx) while the
 * screen is shown.
 */
public class LiveDataActivity extends AppCompatActivity {
    private ListView lvLiveData;
    private ArrayList<ItemLiveData> dsLiveData;
    private AdapterLiveData adapterLiveData;
    private ProgressDialog dialog;
    private LiveDataTask task;
    /**
     * Set by the first task after OBD2Link.startAuto; later tasks skip both startAuto and the
     * dialog.
     */
    private boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obd2_live_data);
        OBD2Link.init(this);
        setupToolbar();
        addControl();
    }

    private void setupToolbar() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setHomeAsUpIndicator(R.mipmap.ic_keyboard_arrow_left_white_36dp);
        ab.setTitle(R.string.obd2_live_data);
    }

    private void addControl() {
        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.obd2_reading));
        dialog.setCanceledOnTouchOutside(false);
        lvLiveData = (ListView) findViewById(R.id.lvLiveData);
        dsLiveData = new ArrayList<>();
        adapterLiveData = new AdapterLiveData(this, R.layout.custom_row_live_data, dsLiveData);
        lvLiveData.setAdapter(adapterLiveData);
    }

    /** Reading runs only while the screen is shown. */
    @Override
    protected void onResume() {
        super.onResume();
        task = new LiveDataTask();
        task.execute();
    }

    @Override
    protected void onPause() {
        // Cancelling ends the polling loop at its next isCancelled check, so a round already
        // running stops before its next PID request.
        if (task != null)
            task.cancel(true);
        // The dialog is also dismissed here, in case the first round never arrived.
        dialog.dismiss();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Each progress is one full round of values. */
    class LiveDataTask extends AsyncTask<Void, ArrayList<ItemLiveData>, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!started)
                dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!started) {
                OBD2Link.startAuto();
                started = true;
            }
            // The support bitmap is read once per task, not once per round. If the reply is null,
            // pids stays empty, and the task publishes a single no-data row and ends.
            int[] supported = OBD2Link.requestData("0100", "4100");
            ArrayList<Integer> pids = new ArrayList<>();
            if (supported != null) {
                for (int pid : OBD2Link.COMMON_PIDS) {
                    if (OBD2Link.isSupported(supported, 0x00, pid))
                        pids.add(pid);
                }
            }
            while (!isCancelled()) {
                ArrayList<ItemLiveData> round = new ArrayList<>();
                for (int pid : pids) {
                    if (isCancelled())
                        return null;
                    // The command is 01 plus the PID in hex, and the reply must start with 41 and
                    // the same PID; for PID 0x0D that is 010D and 410D.
                    String cmd = "01" + OBD2Link.hex(pid);
                    int[] d = OBD2Link.requestData(cmd, "41" + OBD2Link.hex(pid));
                    if (d != null && d.length >= OBD2Link.pidLength(pid))
                        round.add(new ItemLiveData(getString(OBD2Link.pidName(pid)), OBD2Link.pidValue(pid, d), OBD2Link.pidUnit(pid)));
                }
                // A round in which every PID failed still publishes one row, so the list does not
                // go blank.
                if (round.size() == 0)
                    round.add(new ItemLiveData(getString(R.string.obd2_no_data), "", ""));
                publishProgress(round);
                // Nothing to read again when the car answered nothing.
                if (pids.size() == 0)
                    return null;
                // The task waits 300 ms between rounds; a round's own length depends on how many
                // PIDs are asked and how fast the car answers.
                SystemClock.sleep(300);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(ArrayList<ItemLiveData>... values) {
            super.onProgressUpdate(values);
            // This runs on every update; after the first round the dialog is already gone.
            dialog.dismiss();
            // Each update replaces the whole list, so rows of PIDs that failed this round
            // disappear until they answer again.
            adapterLiveData.clear();
            adapterLiveData.addAll(values[0]);
            adapterLiveData.notifyDataSetChanged();
        }
    }
}
