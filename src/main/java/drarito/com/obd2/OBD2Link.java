package drarito.com.obd2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Locale;

import drarito.com.connect.ToyotaConnectActivity;
import drarito.com.connect.ToyotaWifiConnectActivity;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

/**
 * The adapter traffic shared by every OBD2 screen. It sends through ToyotaConnectActivity
 * (Bluetooth) or ToyotaWifiConnectActivity (Wi-Fi) as the saved connection type says, and holds
 * the SAE J1979 mode 01/02 PID scalings that Live Data and Freeze Frame both use.
 */
public class OBD2Link {

    /** PIDs shown by Live Data and Freeze Frame, in this order. */
    public static final int[] COMMON_PIDS = {0x04, 0x05, 0x06, 0x07, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11};
    /**
     * Indexed by the top two bits of the first DTC byte: 0=P, 1=C, 2=B, 3=U.
     */
    private static final char[] dtcLetters = {'P', 'C', 'B', 'U'};
    /**
     * False until init runs, so calls made before init go to Bluetooth.
     */
    private static boolean wifi = false;

    /** Reads the saved connection type; each screen calls it in onCreate. */
    public static void init(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        // Any other value, including the missing-key default "Unknown", selects Bluetooth. The
        // match ignores case.
        wifi = sharedPreferences.getString("strConnectType", "Unknown").equalsIgnoreCase("wifi");
    }

    public static void sendCommand(String cmd) {
        if (wifi)
            ToyotaWifiConnectActivity.sendCommand(cmd);
        else
            ToyotaConnectActivity.sendCommand(cmd);
    }

    public static String readRawData() {
        return wifi ? ToyotaWifiConnectActivity.readRawData() : ToyotaConnectActivity.readRawData();
    }

    public static String cleanResponse(String raw) {
        String res = wifi ? ToyotaWifiConnectActivity.cleanResponse(raw, 1) : ToyotaConnectActivity.cleanResponse(raw, 1);
        // A null reply becomes "". Upper case under Locale.US keeps hex letters comparable on any
        // device locale.
        return res == null ? "" : res.toUpperCase(Locale.US);
    }

    /** Sends one command and returns the cleaned reply, echo included. */
    public static String request(String cmd) {
        try {
            sendCommand(cmd);
            return cleanResponse(readRawData());
        } catch (Exception e) {
            // Any exception reads as an empty reply, which data() then turns into null.
            return "";
        }
    }

    /**
     * Resets the adapter (ATZ, up to three tries until its echo comes back) and sets automatic
     * protocol (ATSP0); then 0100 is sent, up to three times, so the adapter finds the bus.
     */
    public static void startAuto() {
        for (int i = 0; i < 3; i++) {
            if (request("ATZ").contains("ATZ"))
                i = 3;
        }
        request("ATSP0");
        for (int i = 0; i < 3; i++) {
            // The 50 ms pause still runs after the pass that found 41 00.
            if (data(request("0100"), "0100", "4100") != null)
                i = 3;
            SystemClock.sleep(50);
        }
    }

    /** ATDPN answers the protocol number ("A6" after an automatic search); 6 to C are CAN. */
    public static boolean isCAN() {
        String res = request("ATDPN");
        if (res.startsWith("ATDPN"))
            res = res.substring(5);
        // The length check keeps a lone "A" from becoming empty. Example: "A6" becomes "6", which
        // counts as CAN.
        if (res.length() > 1 && res.charAt(0) == 'A')
            res = res.substring(1);
        return res.length() > 0 && "6789ABC".indexOf(res.charAt(0)) >= 0;
    }

    /**
     * The bytes after the response header in a cleaned reply (the echo of cmd is skipped), or null
     * when the header is not found. Reading stops at the first character that is not hex.
     */
    public static int[] data(String res, String cmd, String header) {
        // Example: res "01004100BE3EA813", cmd "0100" and header "4100" give [0xBE, 0x3E, 0xA8,
        // 0x13].
        int from = res.startsWith(cmd) ? cmd.length() : 0;
        int pos = res.indexOf(header, from);
        if (pos < 0)
            return null;
        pos += header.length();
        int n = 0;
        // Only whole hex pairs count, so an odd trailing digit is dropped. A header at the very
        // end gives an empty array, not null.
        while (pos + 2 * n + 2 <= res.length() && isHex(res.charAt(pos + 2 * n)) && isHex(res.charAt(pos + 2 * n + 1)))
            n++;
        int[] bytes = new int[n];
        for (int i = 0; i < n; i++)
            bytes[i] = Integer.parseInt(res.substring(pos + 2 * i, pos + 2 * i + 2), 16);
        return bytes;
    }

    /** Sends cmd and returns the bytes after header, or null. */
    public static int[] requestData(String cmd, String header) {
        return data(request(cmd), cmd, header);
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F');
    }

    public static String hex(int b) {
        // Masking keeps negative values to two digits: -1 gives "FF".
        return String.format(Locale.US, "%02X", b & 0xFF);
    }

    /**
     * A "supported PIDs" reply of four bytes: bit 7 of the first byte is the first id after the
     * base, bit 0 of the fourth byte is base+0x20. Null bytes mean unknown, taken as supported.
     */
    public static boolean isSupported(int[] bytes, int base, int id) {
        if (bytes == null || bytes.length < 4)
            return true;
        // Example: base 0x00 and id 0x0C give n = 11, which is bit 4 of bytes[1]. An id at or
        // below base, or above base+0x20, is unsupported.
        int n = id - base - 1;
        if (n < 0 || n > 31)
            return false;
        return ((bytes[n / 8] >> (7 - n % 8)) & 1) == 1;
    }

    /** Two DTC bytes as text, e.g. 03 01 gives P0301. */
    public static String dtc(int a, int b) {
        // Example: 0xC1 0x23 gives U0123.
        return "" + dtcLetters[(a >> 6) & 3] + ((a >> 4) & 3) + Integer.toHexString(a & 0x0F).toUpperCase(Locale.US) + hex(b);
    }

    /** Up to two decimals, trailing zeros dropped: 750, 50.2, 3.14. */
    public static String format(double v) {
        return format(v, 2);
    }

    public static String format(double v, int decimals) {
        // Locale.US keeps '.' as the separator, which the trimming below looks for.
        String s = String.format(Locale.US, "%." + decimals + "f", v);
        if (s.indexOf('.') >= 0) {
            while (s.endsWith("0"))
                s = s.substring(0, s.length() - 1);
            if (s.endsWith("."))
                s = s.substring(0, s.length() - 1);
        }
        // Small negatives round to "-0.00", which trims to "-0".
        if (s.equals("-0"))
            s = "0";
        return s;
    }

    /** Data bytes each common PID takes. */
    public static int pidLength(int pid) {
        // Every other PID, listed or not, takes one byte.
        return (pid == 0x0C || pid == 0x10) ? 2 : 1;
    }

    public static int pidName(int pid) {
        switch (pid) {
            case 0x04: return R.string.obd2_pid_04;
            case 0x05: return R.string.obd2_pid_05;
            case 0x06: return R.string.obd2_pid_06;
            case 0x07: return R.string.obd2_pid_07;
            case 0x0B: return R.string.obd2_pid_0b;
            case 0x0C: return R.string.obd2_pid_0c;
            case 0x0D: return R.string.obd2_pid_0d;
            case 0x0E: return R.string.obd2_pid_0e;
            case 0x0F: return R.string.obd2_pid_0f;
            case 0x10: return R.string.obd2_pid_10;
            default: return R.string.obd2_pid_11;
        }
    }

    public static String pidUnit(int pid) {
        switch (pid) {
            case 0x05: case 0x0F: return "°C";
            case 0x0B: return "kPa";
            case 0x0C: return "rpm";
            case 0x0D: return "km/h";
            case 0x0E: return "°";
            case 0x10: return "g/s";
            default: return "%";
        }
    }

    /** SAE J1979 scaling of a common PID from its data bytes A (d[0]) and B (d[1]). */
    public static String pidValue(int pid, int[] d) {
        // d needs pidLength(pid) entries, and an empty array throws here.
        int a = d[0];
        switch (pid) {
            case 0x04: case 0x11: return format(a * 100.0 / 255);
            case 0x05: case 0x0F: return format(a - 40);
            // Example: A = 0 gives -100, and A = 128 gives 0.
            case 0x06: case 0x07: return format((a - 128) * 100.0 / 128);
            case 0x0B: case 0x0D: return format(a);
            // Example: A 0x1A and B 0xF8 give (6656 + 248) / 4 = 1726.
            case 0x0C: return format((256 * a + d[1]) / 4.0);
            case 0x0E: return format(a / 2.0 - 64);
            // Any PID not listed above also lands here and reads d[1]. Example: A 1 and B 0 give
            // 2.56.
            default: return format((256 * a + d[1]) / 100.0);
        }
    }
}
