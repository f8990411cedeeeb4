package drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import drarito.com.AppDriver;
import drarito.com.help.SettingActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final AppDriver driver = new AppDriver();

    @Test
    public void listsTheFiveModules() {
        MainActivity main = driver.startMain();
        ListView list = (ListView) main.findViewById(R.id.lvListModule);
        // This row order gives the indexes the other tests click.
        String[] names = {"OBD2", "Engine", "ABS", "SRS", "TCM"};
        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtNameModule);
            assertEquals(names[i], name.getText().toString());
        }
        assertEquals("ToyotaSys", main.getSupportActionBar().getTitle());
    }

    @Test
    public void copiesTheDatabaseOnceAndFindsDefinitions() {
        MainActivity main = driver.startMain();
        File db = main.getDatabasePath("ford.bin");
        assertTrue(db.exists());
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Column 2 of GENERIC holds the definition text.
        Cursor cursor = database.query("GENERIC", null, "codes=?", new String[]{"P0301"}, null, null, null);
        assertTrue(cursor.moveToNext());
        assertEquals("Cylinder 1 Misfire Detected", cursor.getString(2));
        cursor.close();
        // The marker table shows later whether the file was kept or replaced.
        database.execSQL("CREATE TABLE marker (x INTEGER)");
        database.close();
        // Leaving closes the app's handles, so the next startMain checks the file again.
        driver.leave();

        // A current file is kept as it is.
        new AppDriver().startMain();
        database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        assertTrue(hasMarker(database));
        // Version 0 marks the file as older than the bundled one, which has version 1.
        database.setVersion(0);
        database.close();

        // An older file is replaced by the bundled one.
        new AppDriver().startMain();
        database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertFalse(hasMarker(database));
        assertEquals(1, database.getVersion());
        database.close();
        // No handle of the app's stays open on the file that was replaced.
        assertFalse(MainActivity.database.isOpen());
    }

    private static boolean hasMarker(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE name=?", new String[]{"marker"});
        boolean found = cursor.moveToNext();
        cursor.close();
        return found;
    }

    @Test
    public void moduleClickWithoutConnectionAsksForTheAdapter() {
        MainActivity main = driver.startMain();
        driver.clickRow(main, R.id.lvListModule, 1);
        assertEquals("Please! Connect OBD2 Adapter", ShadowToast.getTextOfLatestToast());
        // Without an adapter, no screen is started; only the toast appears.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void helpItemOpensTheHelpScreen() {
        MainActivity main = driver.startMain();
        driver.clickMenu(main, R.id.action_help);
        SettingActivity help = driver.top(SettingActivity.class);
        TextView text = (TextView) help.findViewById(R.id.txtHelp);
        assertTrue(text.getText().toString().contains("Bluetooth"));
        assertTrue(text.getText().toString().contains("Wi-Fi"));
    }
}
