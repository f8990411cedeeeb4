/*
 * Runs the mode 05 oxygen sensor tests once and lists one row per answered test. Mode05Task asks
 * 0113 for the sensor bitmap, then asks test ids 01 to 0A for every present sensor. It scales
 * value and limits by scale(tid), labels them with unit(tid) and decides pass or fail on the raw
 * bytes. On CAN it stops after a single message row. onPostExecute puts the result into the
 * adapter, and onDestroy cancels the task and dismisses the dialog.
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

import drarito.com.adapter.AdapterMode5;
import drarito.com.model.ItemMode05;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

/**
 * O2 Sensor Test, mode 05 (not on CAN, where mode 06 carries these results). The sensors present
 * come from 0113; for each, test ids 01-0A are asked with 05 TID sensor, reply 45 TID sensor
 * value min max.
 */
public class Mode05Activity extends AppCompatActivity {
    private ListView lvMode05;
    private ArrayList<ItemMode05> dsMode05;
    private AdapterMode5 adapterMode05;
    private ProgressDialog dialog;
    private Mode05Task task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obd2_mode05);
        OBD2Link.init(this);
        setupToolbar();
        addControl();
        task = new Mode05Task();
        task.execute();
    }

    private void setupToolbar() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setHomeAsUpIndicator(R.mipmap.ic_keyboard_arrow_left_white_36dp);
        ab.setTitle(R.string.obd2_mode05);
    }

    private void addControl() {
        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.obd2_reading));
        dialog.setCanceledOnTouchOutside(false);
        lvMode05 = (ListView) findViewById(R.id.lvMode05);
        dsMode05 = new ArrayList<>();
        adapterMode05 = new AdapterMode5(this, R.layout.custom_row_mode_05, dsMode05);
        lvMode05.setAdapter(adapterMode05);
    }

    @Override
    public void onDestroy() {
        if (task != null)
            task.cancel(true);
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

    /** J1979 mode 05 scaling: TID 05-06 0.004 s, 09-0A 0.04 s, the others 0.005 V. */
    private static double scale(int tid) {
        // Example: TID 0x01 with a raw value of 0x90 (144) gives 144 × 0.005 = 0.720 V; TID 0x05
        // with a raw value of 50 gives 50 × 0.004 = 0.200 s.
        if (tid == 0x05 || tid == 0x06)
            return 0.004;
        if (tid == 0x09 || tid == 0x0A)
            return 0.04;
        return 0.005;
    }

    private static String unit(int tid) {
        // Must match scale(): the four test ids that scale as time are labelled s, and all others
        // V.
        return (tid == 0x05 || tid == 0x06 || tid == 0x09 || tid == 0x0A) ? "s" : "V";
    }

    private ItemMode05 message(int text) {
        // Builds a row that carries only a message in the location column, with empty texts and
        // icon 0.
        return new ItemMode05(getString(text), "", "", "", "", "", 0);
    }

    class Mode05Task extends AsyncTask<Void, Void, ArrayList<ItemMode05>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected ArrayList<ItemMode05> doInBackground(Void... params) {
            ArrayList<ItemMode05> rows = new ArrayList<>();
            OBD2Link.startAuto();
            // The CAN check comes after startAuto, so the protocol has been chosen before the test
            // is skipped.
            if (OBD2Link.isCAN()) {
                rows.add(message(R.string.obd2_mode05_can));
                return rows;
            }
            // 0113: bits 0-3 bank 1 sensors 1-4, bits 4-7 bank 2 sensors 1-4.
            int[] present = OBD2Link.requestData("0113", "4113");
            if (present == null || present.length < 1) {
                rows.add(message(R.string.obd2_no_data));
                return rows;
            }
            // Example: a 0113 byte of 0x11 has bits 0 and 4 set, so sensors 01 and 05 are tested.
            for (int s = 0; s < 8 && !isCancelled(); s++) {
                if (((present[0] >> s) & 1) == 0)
                    continue;
                // The sensor number in the request is the bit index plus one, in hex.
                String sensor = OBD2Link.hex(s + 1);
                // Bit index s gives bank s/4+1 and sensor s%4+1, so bit 4 is shown as bank 2,
                // sensor 1.
                String location = getString(R.string.obd2_o2_location, s / 4 + 1, s % 4 + 1);
                // Both loops check for cancellation, so a cancelled task stops before its next
                // request.
                for (int tid = 0x01; tid <= 0x0A && !isCancelled(); tid++) {
                    String t = OBD2Link.hex(tid);
                    int[] d = OBD2Link.requestData("05" + t + sensor, "45" + t + sensor);
                    // A test id that the car does not answer is skipped and adds no row.
                    if (d == null || d.length < 1)
                        continue;
                    // Missing limit bytes count as 0, so a reply with only the value byte is
                    // treated as having no limits and passes.
                    int min = d.length > 1 ? d[1] : 0;
                    int max = d.length > 2 ? d[2] : 0;
                    // Limits of 0 and 0 mean none (the constant thresholds).
                    boolean pass = (min == 0 && max == 0) || (d[0] >= min && d[0] <= max);
                    double k = scale(tid);
                    rows.add(new ItemMode05(location, "$" + t, OBD2Link.format(d[0] * k, 3),
                            OBD2Link.format(min * k, 3), OBD2Link.format(max * k, 3), unit(tid),
                            pass ? R.drawable.ic_pass : R.drawable.ic_fail));
                }
            }
            // Sensors can be present and still answer nothing, so an empty list is replaced by one
            // no-data row.
            if (rows.size() == 0)
                rows.add(message(R.string.obd2_no_data));
            return rows;
        }

        @Override
        protected void onPostExecute(ArrayList<ItemMode05> rows) {
            super.onPostExecute(rows);
            dialog.dismiss();
            adapterMode05.clear();
            adapterMode05.addAll(rows);
            adapterMode05.notifyDataSetChanged();
        }
    }
}
