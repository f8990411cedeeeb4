package drarito.com.obd2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import drarito.com.AppDriver;
import drarito.com.obd2.obd2menu.OBD2MenuActivity;
import drarito.com.obd2.obd2menu.OBD2MenuWifiActivity;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.MainActivity;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;
import elm327.Elm327;

/** The OBD2 screens, opened from MainActivity's first row, against the car's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OBD2Test {
    /**
     * CAN_CAR configures four pids, one stored code with a freeze frame, two monitors and one mode
     * 06 test.
     */
    private static final String CAN_CAR = "ecu engine bus=CAN addr=7E0 kind=KWP+OBD\n"
            + "dtc P0301 current\npid rpm 850\npid coolant 88\npid speed 40\npid o2b1s1 0.45\n"
            + "monitor misfire complete\nmonitor catalyst incomplete\n"
            + "freeze P0301 rpm=1500 speed=40\n"
            + "mode06 21 80 2F 820 500 65535\n";
    /**
     * KLINE_CAR has two mode 05 tests and one mode 06 test for the K-line checks.
     */
    private static final String KLINE_CAR = "ecu engine bus=KWP10400 addr=13 kind=KWP+OBD\n"
            + "pid o2b1s1 0.45\nmode05 01 01 151 0 0\nmode05 07 01 20 0 40\nmode06 01 01 300 200\n";
    @Rule
    public final AppDriver driver = new AppDriver();

    /** Opens row screenRow of the OBD2 menu over Wi-Fi or Bluetooth, and waits for its rows. */
    private List<String> open(String car, boolean wifi, int screenRow, int listId) throws Exception {
        MainActivity main = driver.startMain();
        if (wifi)
            driver.connectWifi(main, Elm327.fromText(car));
        else
            driver.connectBluetooth(main, Elm327.fromText(car));
        driver.clickRow(main, R.id.lvListModule, 0);
        Class<? extends Activity> menuClass = wifi ? OBD2MenuWifiActivity.class : OBD2MenuActivity.class;
        Activity menu = driver.top(menuClass);
        driver.clickRow(menu, R.id.lvOBD2Menu, screenRow);
        // Waits for both a new screen on top and a filled list. A count check alone could read a
        // list that is still empty.
        driver.runUntil(() -> driver.top() != menu && ((ListView) driver.top().findViewById(listId)).getCount() > 0);
        return rows((ListView) driver.top().findViewById(listId));
    }

    /** Each row's texts joined by " | ". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            // A null convertView makes the adapter build a fresh row view.
            collect(list.getAdapter().getView(i, null, list), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void collect(View view, List<String> texts) {
        // Only TextViews with an id are collected, so caption views without one are skipped.
        if (view instanceof TextView && view.getId() != View.NO_ID)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    @Test
    public void liveDataShowsTheSupportedValues() throws Exception {
        List<String> rows = open(CAN_CAR, true, 0, R.id.lvLiveData);
        // Four pids are configured but only three rows are expected; o2b1s1 does not appear.
        assertEquals(3, rows.size());
        assertTrue(rows.toString(), rows.contains("Engine coolant temperature | 88 °C"));
        assertTrue(rows.toString(), rows.contains("Engine speed | 850 rpm"));
        assertTrue(rows.toString(), rows.contains("Vehicle speed | 40 km/h"));
    }

    @Test
    public void freezeFrameShowsTheStoredCodeAndValues() throws Exception {
        List<String> rows = open(CAN_CAR, false, 1, R.id.lvFreezeFrame);
        assertEquals("DTC that stored the freeze frame | P0301", rows.get(0));
        assertTrue(rows.toString(), rows.contains("Engine speed | 1500 rpm"));
        assertTrue(rows.toString(), rows.contains("Vehicle speed | 40 km/h"));
    }

    @Test
    public void readinessShowsMilAndMonitors() throws Exception {
        List<String> rows = open(CAN_CAR, true, 2, R.id.lvIMReadiness);
        // The MIL is on and one code is stored, matching the single current code P0301.
        assertEquals("MIL (Check Engine lamp) | ON", rows.get(0));
        assertEquals("Stored emission DTCs | 1", rows.get(1));
        assertTrue(rows.toString(), rows.contains("Misfire | Continuous monitor"));
        assertTrue(rows.toString(), rows.contains("Catalyst | Non-continuous monitor"));
    }

    @Test
    public void mode05ReadsTheSensorTestsOffCanAndIsRefusedOnCan() throws Exception {
        List<String> rows = open(KLINE_CAR, true, 3, R.id.lvMode05);
        assertEquals(2, rows.size());
        // Scaled at 0.005 per count: 151 × 0.005 = 0.755.
        assertTrue(rows.get(0), rows.get(0).startsWith("Bank 1 - Sensor 1 | $01 | 0.755 |"));
        // 20 × 0.005 = 0.1, 0 stays 0, and 40 × 0.005 = 0.2.
        assertTrue(rows.get(1), rows.get(1).startsWith("Bank 1 - Sensor 1 | $07 | 0.1 | 0 | 0.2"));
        // Leaves the first app so the second open starts a fresh MainActivity and connection.
        driver.leave();

        rows = open(CAN_CAR, true, 3, R.id.lvMode05);
        assertEquals(1, rows.size());
        // On CAN, mode 05 yields a single message row instead of test rows.
        assertTrue(rows.get(0).startsWith("Mode 05 is not supported on CAN vehicles"));
    }

    @Test
    public void mode06ScalesCanTestsAndShowsKLineTestsRaw() throws Exception {
        List<String> rows = open(CAN_CAR, false, 4, R.id.lvMode06);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("$21 - Catalyst Monitor Bank 1"));
        // Scaled at 0.01 per count: 820 → 8.2, 500 → 5, 65535 → 655.35.
        assertTrue(rows.get(0), rows.get(0).endsWith("8.2 | 5 | 655.35 | %"));
        driver.leave();

        rows = open(KLINE_CAR, true, 4, R.id.lvMode06);
        assertEquals(1, rows.size());
        // K-line values stay raw, 300 and 200, with no scaling.
        assertTrue(rows.get(0), rows.get(0).contains("300"));
        assertTrue(rows.get(0), rows.get(0).contains("200"));
    }
}
