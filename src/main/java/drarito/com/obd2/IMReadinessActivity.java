/*
 * Reads PID 01 once and turns its four bytes into readiness rows. onCreate prepares the link, the
 * dialog and the adapter, then runs IMTask. IMTask queries the car off the UI thread, builds the
 * rows through monitor() or directly, and returns the list to onPostExecute. The name tables map
 * bit positions to string ids, and the ignition bit in B chooses which of the two non-continuous
 * tables applies.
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

import drarito.com.adapter.AdapterMonitorIcon;
import drarito.com.model.MonitorIcon;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

/**
 * I/M Readiness from 0101 (reply 4101 A B C D): the MIL and the code count from A, the
 * continuous monitors from B, the non-continuous ones from C (supported) and D (incomplete).
 */
public class IMReadinessActivity extends AppCompatActivity {
    private ListView lvIMReadiness;
    private ArrayList<MonitorIcon> dsMonitor;
    private AdapterMonitorIcon adapterMonitor;
    private ProgressDialog dialog;
    private IMTask task;

    /** B bits 0-2 (supported) and 4-6 (incomplete). */
    private static final int[] CONTINUOUS = {R.string.obd2_mon_misfire, R.string.obd2_mon_fuel, R.string.obd2_mon_components};
    /** C/D bits 0-7, spark ignition. */
    private static final int[] SPARK = {R.string.obd2_mon_catalyst, R.string.obd2_mon_heated_catalyst,
            R.string.obd2_mon_evap, R.string.obd2_mon_secondary_air, R.string.obd2_mon_ac,
            R.string.obd2_mon_o2, R.string.obd2_mon_o2_heater, R.string.obd2_mon_egr};
    /** C/D bits 0-7, compression ignition; bits 2 and 4 are reserved. */
    private static final int[] COMPRESSION = {R.string.obd2_mon_nmhc, R.string.obd2_mon_nox, 0,
            R.string.obd2_mon_boost, 0, R.string.obd2_mon_exhaust_sensor, R.string.obd2_mon_pm,
            R.string.obd2_mon_egr_vvt};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obd2_im_readiness);
        OBD2Link.init(this);
        setupToolbar();
        addControl();
        task = new IMTask();
        task.execute();
    }

    private void setupToolbar() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setHomeAsUpIndicator(R.mipmap.ic_keyboard_arrow_left_white_36dp);
        ab.setTitle(R.string.obd2_im_readiness);
    }

    private void addControl() {
        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.obd2_reading));
        dialog.setCanceledOnTouchOutside(false);
        lvIMReadiness = (ListView) findViewById(R.id.lvIMReadiness);
        dsMonitor = new ArrayList<>();
        adapterMonitor = new AdapterMonitorIcon(this, R.layout.custom_row_im, dsMonitor);
        lvIMReadiness.setAdapter(adapterMonitor);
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

    /** A monitor row: not supported shows no completeness icon. */
    private MonitorIcon monitor(int name, int kind, boolean supported, boolean incomplete) {
        // Completeness counts only for a supported monitor: a set incomplete bit gives
        // ic_incomplete and a clear one gives ic_complete.
        int complete = 0;
        if (supported)
            complete = incomplete ? R.drawable.ic_incomplete : R.drawable.ic_complete;
        return new MonitorIcon(getString(name), getString(kind),
                supported ? R.drawable.ic_supported : R.drawable.ic_not_supported, complete);
    }

    class IMTask extends AsyncTask<Void, Void, ArrayList<MonitorIcon>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected ArrayList<MonitorIcon> doInBackground(Void... params) {
            ArrayList<MonitorIcon> rows = new ArrayList<>();
            OBD2Link.startAuto();
            int[] d = OBD2Link.requestData("0101", "4101");
            // Fewer than four bytes cannot fill A to D, so a single no-data row with no icons is
            // shown instead.
            if (d == null || d.length < 4) {
                rows.add(new MonitorIcon(getString(R.string.obd2_no_data), "", 0, 0));
                return rows;
            }
            // Example: A = 0x83 gives MIL on from bit 7 and a code count of 3 from the low seven
            // bits.
            boolean mil = (d[0] & 0x80) != 0;
            rows.add(new MonitorIcon(getString(R.string.obd2_mil), getString(mil ? R.string.obd2_on : R.string.obd2_off),
                    0, mil ? R.drawable.ic_fail : R.drawable.ic_pass));
            // The count row and the ignition row pass 0 for both icons, and the MIL row passes 0
            // for the support icon.
            rows.add(new MonitorIcon(getString(R.string.obd2_dtc_count), String.valueOf(d[0] & 0x7F), 0, 0));
            // B bit 3 set selects compression ignition; clear selects spark ignition.
            boolean compression = (d[1] & 0x08) != 0;
            rows.add(new MonitorIcon(getString(R.string.obd2_ignition),
                    getString(compression ? R.string.obd2_compression : R.string.obd2_spark), 0, 0));
            // Example: B = 0x17 marks all three continuous monitors supported (bits 0-2) and
            // misfire incomplete (bit 4), with fuel and components complete.
            for (int i = 0; i < 3; i++)
                rows.add(monitor(CONTINUOUS[i], R.string.obd2_continuous, ((d[1] >> i) & 1) == 1, ((d[1] >> (i + 4)) & 1) == 1));
            int[] names = compression ? COMPRESSION : SPARK;
            // Entries of 0 in the compression table mark reserved bits and are skipped, so a
            // compression engine yields six non-continuous rows and a spark engine eight. Example:
            // C = 0x01 and D = 0x01 on a spark engine show the catalyst as supported and
            // incomplete.
            for (int i = 0; i < 8; i++) {
                if (names[i] != 0)
                    rows.add(monitor(names[i], R.string.obd2_non_continuous, ((d[2] >> i) & 1) == 1, ((d[3] >> i) & 1) == 1));
            }
            return rows;
        }

        @Override
        protected void onPostExecute(ArrayList<MonitorIcon> rows) {
            super.onPostExecute(rows);
            dialog.dismiss();
            // clear then addAll replaces the shown rows with the result.
            adapterMonitor.clear();
            adapterMonitor.addAll(rows);
            adapterMonitor.notifyDataSetChanged();
        }
    }
}
