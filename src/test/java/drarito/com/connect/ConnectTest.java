package drarito.com.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import drarito.com.AppDriver;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.MainActivity;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;
import elm327.Elm327;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * One engine ECU that reports an rpm of 850 and has no codes stored.
     */
    private static final String CAR = "ecu engine bus=CAN addr=7E0 kind=KWP+OBD\npid rpm 850\n";
    @Rule
    public final AppDriver driver = new AppDriver();

    /**
     * "Unknown" is both the default here and the value after leaving, so it cannot tell a missing
     * key from a reset one.
     */
    private static String connectType(MainActivity main) {
        return main.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("strConnectType", "Unknown");
    }

    /** The resource of the icon MainActivity set on its action bar item at index. */
    private static int iconRes(MainActivity main, int index) throws Exception {
        // Reads a private field by name, so renaming it in MainActivity breaks this helper.
        Field menu = MainActivity.class.getDeclaredField("menu");
        menu.setAccessible(true);
        // Index 0 is the Wi-Fi item and index 1 the Bluetooth item.
        return shadowOf(((Menu) menu.get(main)).getItem(index).getIcon()).getCreatedFromResId();
    }

    @Test
    public void wifiConnectsToTheAdapterAndLeavingClosesIt() throws Exception {
        MainActivity main = driver.startMain();
        driver.connectWifi(main, Elm327.fromText(CAR));
        assertEquals("wifi", connectType(main));
        assertTrue(main.findViewById(R.id.lvListModule).isEnabled());
        assertEquals(R.mipmap.ic_wifi_green_36dp, iconRes(main, 0));
        ToyotaWifiConnectActivity.sendCommand("ATZ");
        assertTrue(ToyotaWifiConnectActivity.readRawData().contains("ELM327"));

        driver.leave();
        assertTrue(ToyotaWifiConnectActivity.wSocket.isClosed());
        assertEquals("Unknown", connectType(main));
        assertEquals("Unknown", main.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("strEngineProtocol", ""));
    }

    @Test
    public void bluetoothConnectsThePairedAdapter() throws Exception {
        MainActivity main = driver.startMain();
        driver.connectBluetooth(main, Elm327.fromText(CAR));
        assertNotNull(ToyotaConnectActivity.mBtSocket);
        assertEquals("bluetooth", connectType(main));
        assertEquals(R.mipmap.ic_bluetooth_connected_green_36dp, iconRes(main, 1));
        ToyotaConnectActivity.sendCommand("010C");
        // The echo 010C is followed by the reply 41 0C 0D 48, with spaces removed. 0x0D48 = 3400,
        // and 3400 / 4 = 850 rpm.
        assertEquals("010C410C0D48", ToyotaConnectActivity.cleanResponse(ToyotaConnectActivity.readRawData(), 1));
    }

    @Test
    public void refusedWifiConnectionIsCancelled() throws Exception {
        // Port 0 picks a free port. It is then closed so the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        MainActivity main = driver.startMain();
        driver.connectWifi(main, port);
        assertEquals("Please! Connect Device", ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.lvListModule).isEnabled());
        assertEquals("Unknown", connectType(main));
    }

    @Test
    public void cleanResponseJoinsAMultiFrameReply() {
        String raw = "1381\r00A\r0: 53 03 03 01 04 20 \r1: 01 71 00 00 00 00 00 \r\r";
        assertEquals("138153030301042001710000000000", ToyotaConnectActivity.cleanResponse(raw, 1));
    }
}
