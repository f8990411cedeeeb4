/*
 * Reads the freeze frame once when the screen is created and lists it. onCreate prepares the link
 * through OBD2Link.init, builds the progress dialog and an empty adapter, then starts
 * FreezeFrameTask. The task talks to the car off the UI thread and hands the finished row list to
 * onPostExecute, which swaps it into the adapter. The dialog and the adapter are shared fields, so
 * addControl must run before the task starts.
 */
package drarito.com.obd2;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;

import drarito.com.adapter.AdapterLiveDataCustom;
import drarito.com.model.ItemLiveDataCustom;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

/**
 * Freeze Frame: mode 02, frame 0. The code that stored the frame (020200), then the common PIDs
 * the frame holds (020000, then 02xx00), each value joined with its unit.
 */
public class FreezeFrameActivity extends AppCompatActivity {
    private ListView lvFreezeFrame;
    private ArrayList<ItemLiveDataCustom> dsFreezeFrame;
    private AdapterLiveDataCustom adapterFreezeFrame;
    private ProgressDialog dialog;
    private FreezeFrameTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obd2_freeze_frame);
        OBD2Link.init(this);
        setupToolbar();
        addControl();
        task = new FreezeFrameTask();
        task.execute();
    }

    private void setupToolbar() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setHomeAsUpIndicator(R.mipmap.ic_keyboard_arrow_left_white_36dp);
        ab.setTitle(R.string.obd2_freeze_frame);
    }

    private void addControl() {
        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.obd2_reading));
        dialog.setCanceledOnTouchOutside(false);
        lvFreezeFrame = (ListView) findViewById(R.id.lvFreezeFrame);
        dsFreezeFrame = new ArrayList<>();
        adapterFreezeFrame = new AdapterLiveDataCustom(this, R.layout.custom_row_live_data, dsFreezeFrame);
        lvFreezeFrame.setAdapter(adapterFreezeFrame);
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts the background work, and AsyncTask then skips onPostExecute, so
        // a destroyed screen's adapter is never touched; the PID loop also checks isCancelled
        // between requests.
        if (task != null)
            task.cancel(true);
        // Dismissing here keeps the dialog from outliving the activity window.
        dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class FreezeFrameTask extends AsyncTask<Void, Void, ArrayList<ItemLiveDataCustom>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected ArrayList<ItemLiveDataCustom> doInBackground(Void... params) {
            ArrayList<ItemLiveDataCustom> rows = new ArrayList<>();
            OBD2Link.startAuto();
            // Frame 00 of PID 02 holds the two bytes of the code that stored the frame. A missing
            // or short reply, or both bytes zero, means no frame is stored, and the screen then
            // shows a single message row.
            int[] code = OBD2Link.requestData("020200", "420200");
            if (code == null || code.length < 2 || (code[0] == 0 && code[1] == 0)) {
                rows.add(new ItemLiveDataCustom(getString(R.string.obd2_no_freeze_frame), ""));
                return rows;
            }
            rows.add(new ItemLiveDataCustom(getString(R.string.obd2_freeze_frame_dtc), OBD2Link.dtc(code[0], code[1])));
            // The support bitmap comes from the frame itself (PID 00, frame 00), so only PIDs
            // stored in the frame are asked for; each entry of COMMON_PIDS is tested against this
            // one bitmap.
            int[] supported = OBD2Link.requestData("020000", "420000");
            for (int pid : OBD2Link.COMMON_PIDS) {
                if (isCancelled())
                    break;
                if (!OBD2Link.isSupported(supported, 0x00, pid))
                    continue;
                String p = OBD2Link.hex(pid);
                // Each request is 02, then the PID in hex, then frame 00. For PID 0x0C the command
                // is 020C00 and the reply must start with 420C00.
                int[] d = OBD2Link.requestData("02" + p + "00", "42" + p + "00");
                // A reply shorter than the PID's byte length is dropped rather than decoded, so a
                // partial answer leaves that PID out of the list.
                if (d != null && d.length >= OBD2Link.pidLength(pid))
                    rows.add(new ItemLiveDataCustom(getString(OBD2Link.pidName(pid)),
                            OBD2Link.pidValue(pid, d) + " " + OBD2Link.pidUnit(pid)));
            }
            return rows;
        }

        @Override
        protected void onPostExecute(ArrayList<ItemLiveDataCustom> rows) {
            super.onPostExecute(rows);
            dialog.dismiss();
            // The adapter is cleared before the rows are added, so the result replaces what is
            // shown rather than extending it.
            adapterFreezeFrame.clear();
            adapterFreezeFrame.addAll(rows);
            adapterFreezeFrame.notifyDataSetChanged();
        }
    }
}
