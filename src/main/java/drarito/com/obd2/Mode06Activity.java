/*
 * Reads mode 06 test results once and lists one row per test record. Mode06Task collects the
 * supported ids with supportedIds, then requests each one. On CAN, addCanTests splits the reply
 * into nine-byte records and scales them through scaled and unit. On other buses, addTests splits
 * it into seven-byte lines that are shown raw. midName and tidName turn ids into names from string
 * resources, onPostExecute fills the adapter, and onDestroy cancels the task and dismisses the
 * dialog.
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

import drarito.com.adapter.AdapterMode06;
import drarito.com.model.ItemMode06;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

/**
 * On-Board Tests, mode 06. The supported ids come from 0600 (then 0620, 0640 ... while the last
 * bit of a range is set). On CAN each id is an OBDMID whose reply holds records of OBDMID TID
 * UASID value(2) min(2) max(2), scaled by the SAE J1979 unit and scaling table; on other buses
 * each id is a TID whose reply lines are 46 TID CID value(2) limit(2).
 */
public class Mode06Activity extends AppCompatActivity {
    private ListView lvMode06;
    private ArrayList<ItemMode06> dsMode06;
    private AdapterMode06 adapterMode06;
    private ProgressDialog dialog;
    private Mode06Task task;

    /** Unsigned UASIDs 01-31: scale per bit and unit (2E, on/off, is left raw). */
    private static final double[] U_SCALE = {1, 0.1, 0.01, 0.001, 0.0000305, 0.000305, 0.25, 0.01,
            1, 0.122, 0.001, 0.01, 0.00390625, 0.001, 0.01, 1, 100, 1, 1, 1, 1, 0.1, 0.01, 0.0117,
            0.079, 1, 10, 0.01, 0.5, 0.0000305, 0.05, 0.00390625, 1, 1, 1, 1, 1, 0.1, 0.01, 1, 0.25,
            0.001, 1, 0.01, 0.01, 0, 0.01, 0.001526, 0.001};
    /**
     * Indexed by UASID minus one, like U_SCALE, with 49 entries each for ids 01-31; UASID 0x16,
     * for example, reads index 21, "°C".
     */
    private static final String[] U_UNIT = {"", "", "", "", "", "", "rpm", "km/h", "km/h", "mV",
            "V", "V", "mA", "A", "A", "ms", "ms", "s", "mOhm", "Ohm", "kOhm", "°C", "kPa", "kPa",
            "kPa", "kPa", "kPa", "°", "°", "lambda", "A/F", "ratio", "mHz", "Hz", "kHz", "counts",
            "km", "mV/ms", "g/s", "g/s", "Pa/s", "kg/h", "switches", "g/cyl", "mg/stroke", "",
            "%", "%", "L"};
    /** Signed UASIDs: id, then its unsigned twin's index for scale and unit. */
    private static final int[][] S_TWIN = {{0x81, 0x01}, {0x82, 0x02}, {0x83, 0x03}, {0x84, 0x04},
            {0x85, 0x05}, {0x86, 0x06}, {0x8A, 0x0A}, {0x8B, 0x0B}, {0x8C, 0x0C}, {0x8D, 0x0D},
            {0x8E, 0x0E}, {0x90, 0x10}, {0x9C, 0x1C}, {0x9D, 0x1D}, {0xA8, 0x28}, {0xA9, 0x29},
            {0xAF, 0x2F}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obd2_mode06);
        OBD2Link.init(this);
        setupToolbar();
        addControl();
        task = new Mode06Task();
        task.execute();
    }

    private void setupToolbar() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setHomeAsUpIndicator(R.mipmap.ic_keyboard_arrow_left_white_36dp);
        ab.setTitle(R.string.obd2_mode06);
    }

    private void addControl() {
        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.obd2_reading));
        dialog.setCanceledOnTouchOutside(false);
        lvMode06 = (ListView) findViewById(R.id.lvMode06);
        dsMode06 = new ArrayList<>();
        adapterMode06 = new AdapterMode06(this, R.layout.custom_row_mode_06, dsMode06);
        lvMode06.setAdapter(adapterMode06);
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

    /** Scaled value of a 16-bit raw number, or null when the UASID is not in the table. */
    private static String scaled(int uas, int raw) {
        // u is the table index to use. For a signed id it becomes the unsigned twin, or the id
        // itself for the five signed ids with their own case. If neither applies it stays 0, which
        // later returns null, so the caller shows raw numbers.
        int u = uas;
        if (uas >= 0x80) {
            u = 0;
            for (int[] twin : S_TWIN) {
                if (twin[0] == uas)
                    u = twin[1];
            }
            if (uas == 0x96 || uas == 0xB0 || uas == 0xB1 || uas == 0xFD || uas == 0xFE)
                u = uas;
            // Signed ids read the 16-bit value as two's complement, so 0xFFF6 becomes -10. With
            // UASID 0x8B (twin 0x0B, scale 0.001) that gives -0.01.
            raw = (short) raw;
        }
        switch (u) {
            // Unsigned 0x16 has an offset as well as a scale, so it is handled before the table:
            // raw 650 gives 650 × 0.1 - 40 = 25, shown with U_UNIT's °C.
            case 0x16: return OBD2Link.format(raw * 0.1 - 40, 4);
            // The signed ids with their own scaling reach these cases with u equal to the id
            // itself.
            case 0x96: return OBD2Link.format(raw * 0.1, 4);
            case 0xB0: return OBD2Link.format(raw * 0.003052, 4);
            case 0xB1: return OBD2Link.format(raw * 2.0, 4);
            case 0xFD: return OBD2Link.format(raw * 0.001, 4);
            case 0xFE: return OBD2Link.format(raw * 0.25, 4);
        }
        // 0x2E has scale 0 in the table and goes to the raw path by returning null.
        if (u < 0x01 || u > 0x31 || u == 0x2E)
            return null;
        // Example: UASID 0x0A with raw 1000 reads U_SCALE[9] = 0.122 and gives 122, shown with
        // U_UNIT[9], mV.
        return OBD2Link.format(raw * U_SCALE[u - 1], 4);
    }

    private static String unit(int uas) {
        // The five signed ids with their own scaling carry units that do not come from the table.
        switch (uas) {
            case 0x96: return "°C";
            case 0xB0: return "%";
            case 0xB1: return "mV/s";
            case 0xFD: return "kPa";
            case 0xFE: return "Pa";
        }
        // Other signed ids take their twin's unit, and an id found in neither place gets an empty
        // unit.
        int u = uas;
        for (int[] twin : S_TWIN) {
            if (twin[0] == uas)
                u = twin[1];
        }
        return (u >= 0x01 && u <= 0x31) ? U_UNIT[u - 1] : "";
    }

    /** The SAE J1979 OBDMID names. */
    private String midName(int mid) {
        // Example: mid 0x06 fills the O2 string with 2 and 2, from (6-1)/4+1 and (6-1)%4+1; mids
        // 0x01-0x04 fill it with 1 and 1-4.
        if (mid >= 0x01 && mid <= 0x10)
            return getString(R.string.obd2_mid_o2, (mid - 1) / 4 + 1, (mid - 1) % 4 + 1);
        if (mid >= 0x21 && mid <= 0x24)
            return getString(R.string.obd2_mid_catalyst, mid - 0x20);
        if (mid >= 0x31 && mid <= 0x34)
            return getString(R.string.obd2_mid_egr, mid - 0x30);
        if (mid >= 0x35 && mid <= 0x38)
            return getString(R.string.obd2_mid_vvt, mid - 0x34);
        // Picks from obd2_evap_sizes by mid - 0x39, so that array needs at least four entries.
        if (mid >= 0x39 && mid <= 0x3C)
            return getString(R.string.obd2_mid_evap, getResources().getStringArray(R.array.obd2_evap_sizes)[mid - 0x39]);
        if (mid == 0x3D)
            return getString(R.string.obd2_mid_purge);
        // Heater ids 0x41-0x50 use the same two-argument pattern as 0x01-0x10, counted from 0x41.
        if (mid >= 0x41 && mid <= 0x50)
            return getString(R.string.obd2_mid_o2_heater, (mid - 0x41) / 4 + 1, (mid - 0x41) % 4 + 1);
        if (mid >= 0x61 && mid <= 0x64)
            return getString(R.string.obd2_mid_heated_catalyst, mid - 0x60);
        if (mid >= 0x71 && mid <= 0x74)
            return getString(R.string.obd2_mid_secondary_air, mid - 0x70);
        if (mid >= 0x81 && mid <= 0x84)
            return getString(R.string.obd2_mid_fuel, mid - 0x80);
        if (mid == 0x85 || mid == 0x86)
            return getString(R.string.obd2_mid_boost, mid - 0x84);
        if (mid == 0x90 || mid == 0x91)
            return getString(R.string.obd2_mid_nox_adsorber, mid - 0x8F);
        if (mid == 0x98 || mid == 0x99)
            return getString(R.string.obd2_mid_nox_catalyst, mid - 0x97);
        if (mid == 0xA1)
            return getString(R.string.obd2_mid_misfire);
        if (mid >= 0xA2 && mid <= 0xAD)
            return getString(R.string.obd2_mid_misfire_cylinder, mid - 0xA1);
        if (mid == 0xB0 || mid == 0xB1)
            return getString(R.string.obd2_mid_pm, mid - 0xAF);
        // Any id outside these ranges falls back to the generic name, so every row gets a
        // description.
        return getString(R.string.obd2_mid_other);
    }

    /** Standard test ids 01-0C; 80 and above are the manufacturer's. */
    private String tidName(int tid) {
        // obd2_tids is read at index tid - 1, so it needs twelve entries; 0x0C reads index 11.
        if (tid >= 0x01 && tid <= 0x0C)
            return getResources().getStringArray(R.array.obd2_tids)[tid - 1];
        return getString(tid >= 0x80 ? R.string.obd2_tid_manufacturer : R.string.obd2_tid_other);
    }

    class Mode06Task extends AsyncTask<Void, Void, ArrayList<ItemMode06>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        /** Ids reported supported by 0600, 0620 ... (the range ids themselves left out). */
        private ArrayList<Integer> supportedIds() {
            ArrayList<Integer> ids = new ArrayList<>();
            // Ranges 00, 20 … E0 are tried in order; each reply is a bitmap for ids base+1 through
            // base+0x20.
            for (int base = 0x00; base <= 0xE0; base += 0x20) {
                String b = OBD2Link.hex(base);
                int[] d = OBD2Link.requestData("06" + b, "46" + b);
                // A missing or short reply ends the search, and the ids already collected are
                // kept.
                if (d == null || d.length < 4)
                    break;
                // Ids that are multiples of 0x20 are range requests themselves, so the loop stops
                // before them.
                for (int id = base + 1; id < base + 0x20; id++) {
                    if (OBD2Link.isSupported(d, base, id))
                        ids.add(id);
                }
                // The bit for base + 0x20 tells whether the next range exists, and a clear bit
                // stops the loop. Example: a 0600 reply with that bit set leads to a request for
                // 0620.
                if (!OBD2Link.isSupported(d, base, base + 0x20))
                    break;
            }
            return ids;
        }

        @Override
        protected ArrayList<ItemMode06> doInBackground(Void... params) {
            ArrayList<ItemMode06> rows = new ArrayList<>();
            OBD2Link.startAuto();
            // The bus type is read once after startAuto and chooses the parser for every id.
            boolean can = OBD2Link.isCAN();
            for (int id : supportedIds()) {
                if (isCancelled())
                    break;
                String h = OBD2Link.hex(id);
                int[] d = OBD2Link.requestData("06" + h, "46" + h);
                // A null reply skips the id; a reply with too few bytes adds no rows, because the
                // parsers' loop conditions fail at once.
                if (d == null)
                    continue;
                if (can)
                    addCanTests(rows, id, d);
                else
                    addTests(rows, id, d);
            }
            // An empty result gets one row with only the id and description set; its other fields
            // stay null.
            if (rows.size() == 0) {
                ItemMode06 none = new ItemMode06();
                none.setTIDorOBDMID(getString(R.string.obd2_mode06));
                none.setFullDescription(getString(R.string.obd2_no_data));
                rows.add(none);
            }
            return rows;
        }

        /** d starts at the first record's TID; every later record starts with the OBDMID again. */
        private void addCanTests(ArrayList<ItemMode06> rows, int mid, int[] d) {
            // The requested 46 and OBDMID are not part of d, so the OBDMID is put back at b[0].
            // That makes every record the same nine bytes: OBDMID, TID, UASID, then two bytes each
            // for value, min and max.
            int[] b = new int[d.length + 1];
            b[0] = mid;
            System.arraycopy(d, 0, b, 1, d.length);
            // The loop stops when fewer than nine bytes remain or the next record does not start
            // with the same OBDMID. Example: a d of 17 bytes gives a b of 18, read as records at 0
            // and 9 when b[9] equals mid.
            for (int i = 0; i + 9 <= b.length && b[i] == mid; i += 9) {
                int tid = b[i + 1];
                int uas = b[i + 2];
                // Values are big-endian: bytes 0x01 0x2C give 300.
                int value = b[i + 3] * 256 + b[i + 4];
                int min = b[i + 5] * 256 + b[i + 6];
                int max = b[i + 7] * 256 + b[i + 8];
                // Signed UASIDs read all three numbers as two's complement, so the pass check
                // compares negative values correctly.
                if (uas >= 0x80) {
                    value = (short) value;
                    min = (short) min;
                    max = (short) max;
                }
                ItemMode06 item = new ItemMode06();
                item.setTIDorOBDMID("$" + OBD2Link.hex(mid));
                item.setFullDescription(midName(mid));
                item.setCIDorTEID("$" + OBD2Link.hex(tid));
                item.setTestIdfullDescription(getString(R.string.obd2_tid_uas, tidName(tid), OBD2Link.hex(uas)));
                String v = scaled(uas, value);
                // A UASID without scaling shows all three numbers raw, with the raw unit label.
                if (v == null) {
                    item.setValueMode06(String.valueOf(value));
                    item.setMinMode06(String.valueOf(min));
                    item.setMaxMode06(String.valueOf(max));
                    item.setTxtUnit(getString(R.string.obd2_raw));
                } else {
                    item.setValueMode06(v);
                    // Whether scaled returns null depends only on uas, so once v is not null, min
                    // and max scale as well.
                    item.setMinMode06(scaled(uas, min));
                    item.setMaxMode06(scaled(uas, max));
                    item.setTxtUnit(unit(uas));
                }
                // Pass uses the raw numbers, and the limits are inclusive.
                item.setImgStatusMode06((value >= min && value <= max) ? R.drawable.ic_pass : R.drawable.ic_fail);
                rows.add(item);
            }
        }

        /**
         * d starts at the first line's CID; later lines start with 46 TID again. CID bit 7 set
         * means the limit is a minimum, clear a maximum.
         */
        private void addTests(ArrayList<ItemMode06> rows, int tid, int[] d) {
            // d starts at the CID, so 46 and the TID are put back first. That makes every line the
            // same seven bytes: 46, TID, CID, two value bytes, two limit bytes.
            int[] b = new int[d.length + 2];
            b[0] = 0x46;
            b[1] = tid;
            System.arraycopy(d, 0, b, 2, d.length);
            // Example: a d of 12 bytes gives a b of 14, read as lines at 0 and 7 when b[7] and
            // b[8] are 46 and the TID.
            for (int i = 0; i + 7 <= b.length && b[i] == 0x46 && b[i + 1] == tid; i += 7) {
                int cid = b[i + 2];
                int value = b[i + 3] * 256 + b[i + 4];
                int limit = b[i + 5] * 256 + b[i + 6];
                // Example: CID 0x81 has bit 7 set, so the limit is a minimum and the value passes
                // when it is at least the limit.
                boolean minLimit = (cid & 0x80) != 0;
                ItemMode06 item = new ItemMode06();
                item.setTIDorOBDMID("$" + OBD2Link.hex(tid));
                item.setFullDescription(getString(R.string.obd2_tid_manufacturer));
                item.setCIDorTEID("$" + OBD2Link.hex(cid));
                item.setTestIdfullDescription(getString(minLimit ? R.string.obd2_cid_min : R.string.obd2_cid_max));
                item.setValueMode06(String.valueOf(value));
                // Only one limit exists, so the other column shows "-".
                item.setMinMode06(minLimit ? String.valueOf(limit) : "-");
                item.setMaxMode06(minLimit ? "-" : String.valueOf(limit));
                item.setTxtUnit(getString(R.string.obd2_raw));
                boolean pass = minLimit ? value >= limit : value <= limit;
                item.setImgStatusMode06(pass ? R.drawable.ic_pass : R.drawable.ic_fail);
                rows.add(item);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<ItemMode06> rows) {
            super.onPostExecute(rows);
            dialog.dismiss();
            // clear then addAll replaces the shown rows with the result.
            adapterMode06.clear();
            adapterMode06.addAll(rows);
            adapterMode06.notifyDataSetChanged();
        }
    }
}
