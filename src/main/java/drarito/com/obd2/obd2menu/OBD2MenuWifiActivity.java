package drarito.com.obd2.obd2menu;

/**
 * OBD2 menu opened over Wi-Fi: the same menu, since the screens pick the link themselves.
 */
public class OBD2MenuWifiActivity extends OBD2MenuActivity {
}
