package drarito.com.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import drarito.com.AppDriver;
import drarito.com.abs.ABSCheckProtocolActivity;
import drarito.com.abs.ABSDTCsActivity;
import drarito.com.abs.ABSDTCsWifiActivity;
import drarito.com.engine.EngineMainActivity;
import drarito.com.engine.EngineWifiMainActivity;
import drarito.com.engine.engine.EngineDTCsActivity;
import drarito.com.engine.engine.EngineDTCsCheckProtocolActivity;
import drarito.com.engine.engine.EngineDTCsWifiActivity;
import drarito.com.engine.engine_and_ect.EngineEctDTCsActivity;
import drarito.com.engine.engine_and_ect.EngineEctDTCsWifiActivity;
import drarito.com.model.DTCs;
import drarito.com.srs.SRSCheckProtocolWifiActivity;
import drarito.com.srs.SRSDTCsActivity;
import drarito.com.srs.SRSDTCsWifiActivity;
import drarito.com.tcm.TCMCheckProtocolActivity;
import drarito.com.tcm.TCMDTCsActivity;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.MainActivity;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;
import elm327.Elm327;

/** Each module run from MainActivity against the car's stand-in, over Bluetooth or Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    @Rule
    public final AppDriver driver = new AppDriver();

    /** The rows of a DTC screen as "code | definition | status". */
    private static List<String> rows(Activity screen) {
        // Every DTC screen, whatever the module, reuses the id lvEngineDTCs for its list.
        ListView list = (ListView) screen.findViewById(R.id.lvEngineDTCs);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            DTCs dtc = (DTCs) list.getAdapter().getItem(i);
            // A code without a definition shows as "null". The "No ... DTC" row has an empty
            // status.
            rows.add(dtc.getDtcSAE() + " | " + dtc.getDtcDefinition() + " | " + dtc.getDtcStatus());
        }
        return rows;
    }

    @Test
    public void engineOverBluetoothOnCanKwp() {
        MainActivity main = driver.startMain();
        driver.connectBluetooth(main, Elm327.fromText("ecu engine bus=CAN addr=7E0 kind=KWP+OBD current=13B0 history=1380\n"
                + "dtc P0301 current\ndtc P0420 history\ndtc P0171 pending\n"));
        // Rows of the module list are 0 OBD2, 1 Engine, 2 ABS, 3 SRS, 4 TCM.
        driver.clickRow(main, R.id.lvListModule, 1);
        // Engine menu row 0 reads engine codes only; row 1 reads engine and ECT codes.
        driver.clickRow(driver.top(EngineMainActivity.class), R.id.lvEngineMenu, 0);
        // The check screen is covered for a moment during its scan, and still finds the protocol.
        driver.top(EngineDTCsCheckProtocolActivity.class);
        driver.pauseAndResumeTop();
        EngineDTCsActivity screen = driver.runUntilTasksEnd(EngineDTCsActivity.class);
        // Sorted so the check does not depend on the order in which the codes are read.
        assertEquals(Arrays.asList(
                "P0171 | System too Lean (Bank 1) | Pending",
                "P0301 | Cylinder 1 Misfire Detected | Current",
                "P0420 | Catalyst System Efficiency Below Threshold (Bank 1) | History"), sorted(rows(screen)));

        driver.clickMenu(screen, R.id.action_engine_erase);
        // Erase finishes in the background, so this polls until the list shrinks to the single
        // empty row.
        driver.runUntil(() -> rows(screen).size() == 1 && rows(screen).get(0).startsWith("No Engine DTC"));
    }

    /**
     * Sorts a copy, leaving the list it is given in its original order.
     */
    private static List<String> sorted(List<String> rows) {
        List<String> copy = new ArrayList<>(rows);
        java.util.Collections.sort(copy);
        return copy;
    }

    @Test
    public void engineAndEctOverWifiOnKLine() throws Exception {
        MainActivity main = driver.startMain();
        // P0530 and P0471 hold the reply bytes 53 and 47; four pending codes take two frames.
        driver.connectWifi(main, Elm327.fromText("ecu engine bus=KWP10400 addr=13 kind=KWP+OBD\n"
                + "dtc P0700 current\ndtc P0530 current\ndtc P0300 permanent\n"
                + "dtc P0471 pending\ndtc P0101 pending\ndtc P0102 pending\ndtc P0103 pending\n"));
        driver.clickRow(main, R.id.lvListModule, 1);
        driver.clickRow(driver.top(EngineWifiMainActivity.class), R.id.lvEngineMenu, 1);
        // Relink while the first read is still running: the list holds the second read alone.
        driver.clickMenu(driver.top(EngineEctDTCsWifiActivity.class), R.id.action_engine_relink);
        // Waits until every task has ended, so a late first read would show up here as duplicate
        // rows.
        EngineEctDTCsWifiActivity screen = driver.runUntilTasksEnd(EngineEctDTCsWifiActivity.class);
        assertEquals(Arrays.asList(
                "P0101 | Mass or Volume Air Flow Circuit Range/Performance Problem | Pending",
                "P0102 | Mass or Volume Air Flow Circuit Low Input | Pending",
                "P0103 | Mass or Volume Air Flow Circuit High Input | Pending",
                "P0300 | Random/Multiple Cylinder Misfire Detected | Permanent",
                "P0471 | Exhaust Pressure Sensor Range/Performance | Pending",
                "P0530 | A/C Refrigerant Pressure Sensor Circuit Malfunction | Current",
                "P0700 | Transmission Control System Malfunction | Current"), sorted(rows(screen)));
    }

    @Test
    public void engineAndEctOverBluetoothWithoutCodes() {
        MainActivity main = driver.startMain();
        driver.connectBluetooth(main, Elm327.fromText("ecu engine bus=CAN addr=7E0 kind=KWP+OBD\n"));
        driver.clickRow(main, R.id.lvListModule, 1);
        driver.clickRow(driver.top(EngineMainActivity.class), R.id.lvEngineMenu, 1);
        EngineEctDTCsActivity screen = driver.runUntilTasksEnd(EngineEctDTCsActivity.class);
        // With no codes stored, the screen shows one placeholder row with an empty status.
        assertEquals(Arrays.asList("No Engine DTC | No trouble codes stored. The system passed. | "), rows(screen));
    }

    @Test
    public void engineOverWifiOnKLineListsPermanentCodes() throws Exception {
        MainActivity main = driver.startMain();
        driver.connectWifi(main, Elm327.fromText("ecu engine bus=KWP10400 addr=13 kind=KWP+OBD\ndtc P0300 permanent\n"));
        driver.clickRow(main, R.id.lvListModule, 1);
        driver.clickRow(driver.top(EngineWifiMainActivity.class), R.id.lvEngineMenu, 0);
        EngineDTCsWifiActivity screen = driver.runUntilTasksEnd(EngineDTCsWifiActivity.class);
        assertEquals(Arrays.asList("P0300 | Random/Multiple Cylinder Misfire Detected | Permanent"), rows(screen));
    }

    @Test
    public void absOverBluetoothOnCanUdsAndErase() {
        MainActivity main = driver.startMain();
        driver.connectBluetooth(main, Elm327.fromText("ecu abs bus=CAN addr=760 kind=UDS\ndtc C0035 current\n"));
        driver.clickRow(main, R.id.lvListModule, 2);
        driver.top(ABSCheckProtocolActivity.class);
        driver.pauseAndResumeTop();
        ABSDTCsActivity screen = driver.runUntilTasksEnd(ABSDTCsActivity.class);
        assertEquals(Arrays.asList("C0035 | Left Front Wheel Speed Sensor Circuit | Current"), rows(screen));

        driver.clickMenu(screen, R.id.action_engine_erase);
        // Erase only reports through a toast. The empty list appears only after the relink reads
        // again.
        driver.runUntil(() -> "Erase Ok".equals(ShadowToast.getTextOfLatestToast()));
        driver.clickMenu(screen, R.id.action_engine_relink);
        driver.runUntil(() -> rows(screen).size() == 1 && rows(screen).get(0).startsWith("No ABS DTC"));
    }

    @Test
    public void absOverWifiOnKLineKeepsACodeHolding53() throws Exception {
        MainActivity main = driver.startMain();
        driver.connectWifi(main, Elm327.fromText("ecu abs bus=KWP9600 addr=29 kind=KWP\ndtc C1253 current\ndtc C0035 current\n"));
        driver.clickRow(main, R.id.lvListModule, 2);
        ABSDTCsWifiActivity screen = driver.runUntilTasksEnd(ABSDTCsWifiActivity.class);
        // C1253 has no definition and shows as "null", but it must still be listed.
        assertEquals(Arrays.asList("C0035 | Left Front Wheel Speed Sensor Circuit | Current", "C1253 | null | Current"),
                sorted(rows(screen)));
    }

    @Test
    public void srsOverWifiOnKLine() throws Exception {
        MainActivity main = driver.startMain();
        driver.connectWifi(main, Elm327.fromText("ecu srs bus=KWP10400 addr=58 kind=KWP\n"
                + "dtc B0001 current\ndtc B1253 current\ndtc U0121 history\n"));
        driver.clickRow(main, R.id.lvListModule, 3);
        driver.top(SRSCheckProtocolWifiActivity.class);
        driver.pauseAndResumeTop();
        SRSDTCsWifiActivity screen = driver.runUntilTasksEnd(SRSDTCsWifiActivity.class);
        // Not sorted: the rows keep the order in which the car lists its codes.
        assertEquals(Arrays.asList(
                "B0001 | Driver Frontal Stage 1 Deployment Control | Current",
                "B1253 | null | Current",
                "U0121 | Lost Communication With Anti-Lock Brake System (ABS) Control Module | History"), rows(screen));

        driver.clickMenu(screen, R.id.action_engine_erase);
        driver.runUntil(() -> rows(screen).size() == 1 && rows(screen).get(0).startsWith("No SRS DTC"));

        screen.findViewById(R.id.txtAdsPro).performClick();
        // driver.outside collects intents that leave the app. Here that is a market link opened
        // from the ad text.
        driver.runUntil(() -> !driver.outside.isEmpty());
        assertEquals(Intent.ACTION_VIEW, driver.outside.get(0).getAction());
        assertEquals("market", driver.outside.get(0).getData().getScheme());
    }

    @Test
    public void srsOverBluetoothOnCanReadsEachCode() {
        MainActivity main = driver.startMain();
        driver.connectBluetooth(main, Elm327.fromText("ecu srs bus=CAN addr=780 kind=KWP\n"
                + "dtc B0001 current\ndtc B0002 current\ndtc B0003 history\n"));
        driver.clickRow(main, R.id.lvListModule, 3);
        SRSDTCsActivity screen = driver.runUntilTasksEnd(SRSDTCsActivity.class);
        assertEquals(Arrays.asList(
                "B0001 | Driver Frontal Stage 1 Deployment Control | Current",
                "B0002 | Driver Frontal Stage 2 Deployment Control | Current",
                "B0003 | Driver Frontal Stage 3 Deployment Control | History"), rows(screen));
    }

    @Test
    public void tcmOverBluetoothWithoutCodesAfterTheAd() {
        MainActivity main = driver.startMain();
        // A TCM at 727 answers only the third probe, so the scan is still running when it is covered.
        driver.connectBluetooth(main, Elm327.fromText("ecu tcm bus=CAN addr=727 kind=KWP current=13B0 history=1380\n"));
        // The third Bluetooth press shows the interstitial; its close opens the module.
        assertTrue(main.isNetworkAvailable(main));
        // The first two presses open the TCM screen directly. Each one is closed, and main must be
        // back on top before the next press.
        for (int press = 0; press < 2; press++) {
            driver.clickRow(main, R.id.lvListModule, 4);
            // The check screen is covered only on the first press.
            if (press == 0) {
                driver.top(TCMCheckProtocolActivity.class);
                driver.pauseAndResumeTop();
            }
            driver.runUntilTasksEnd(TCMDTCsActivity.class).finish();
            driver.runUntil(() -> driver.top() == main);
        }
        // This third press goes through the interstitial before the module opens.
        driver.clickRow(main, R.id.lvListModule, 4);
        TCMDTCsActivity screen = driver.runUntilTasksEnd(TCMDTCsActivity.class);
        assertEquals(Arrays.asList("No TCM DTC | No trouble codes stored. The system passed. | "), rows(screen));
    }

    @Test
    public void moduleMissingFromTheCarIsNotSupported() throws Exception {
        MainActivity main = driver.startMain();
        // The car has only a TCM, so the ABS row below has nothing to answer it.
        driver.connectWifi(main, Elm327.fromText("ecu tcm bus=CAN addr=7E1 kind=KWP\n"));
        driver.clickRow(main, R.id.lvListModule, 2);
        // The ABS screen opens first, and the refusal arrives later as a toast.
        driver.top(ABSDTCsWifiActivity.class);
        driver.runUntil(() -> "ABS system not supported".equals(ShadowToast.getTextOfLatestToast()));
    }
}
