/*
 * Shows a list of five OBD2 screens and opens the one the user taps. onCreate sets up the toolbar,
 * then addControl fills dsOBD2Menu through addItem and refreshes the adapter once. addEvents then
 * turns a tapped row position into a screen class. That class list must keep the same order and
 * length as the rows addControl adds.
 */
package drarito.com.obd2.obd2menu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import drarito.com.adapter.AdapterListModule;
import drarito.com.model.ItemModule;
import drarito.com.obd2.FreezeFrameActivity;
import drarito.com.obd2.IMReadinessActivity;
import drarito.com.obd2.LiveDataActivity;
import drarito.com.obd2.Mode05Activity;
import drarito.com.obd2.Mode06Activity;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

/**
 * OBD2 menu: the five OBD2 screens. They send through OBD2Link, which picks Bluetooth or Wi-Fi.
 */
public class OBD2MenuActivity extends AppCompatActivity {
    private ListView lvOBD2Menu;
    /**
     * Backing list for the adapter. addItem appends to it, and the single notifyDataSetChanged at
     * the end of addControl makes the rows appear.
     */
    private ArrayList<ItemModule> dsOBD2Menu;
    private AdapterListModule adapterOBD2Menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obd2_menu);
        setupToolbar();
        addControl();
        addEvents();
    }

    private void setupToolbar() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setHomeAsUpIndicator(R.mipmap.ic_keyboard_arrow_left_white_36dp);
        // Sets a fixed title from resources; no title comes from the intent.
        ab.setTitle(R.string.obd2_menu_title);
    }

    private void addControl() {
        lvOBD2Menu = (ListView) findViewById(R.id.lvOBD2Menu);
        dsOBD2Menu = new ArrayList<>();
        adapterOBD2Menu = new AdapterListModule(this, R.layout.custom_list_module_items, dsOBD2Menu);
        lvOBD2Menu.setAdapter(adapterOBD2Menu);
        // The row order set here is the order addEvents relies on when it maps positions to
        // screens.
        addItem(R.string.obd2_live_data, R.string.obd2_live_data_full);
        addItem(R.string.obd2_freeze_frame, R.string.obd2_freeze_frame_full);
        addItem(R.string.obd2_im_readiness, R.string.obd2_im_readiness_full);
        addItem(R.string.obd2_mode05, R.string.obd2_mode05_full);
        addItem(R.string.obd2_mode06, R.string.obd2_mode06_full);
        adapterOBD2Menu.notifyDataSetChanged();
    }

    private void addItem(int name, int nameFull) {
        // Every row gets the same obd2 image; only the short and full texts differ, and both are
        // read from string resources.
        ItemModule item = new ItemModule();
        item.setHinhModule(R.drawable.obd2);
        item.setNameModule(getResources().getString(name));
        item.setNameModuleFull(getResources().getString(nameFull));
        dsOBD2Menu.add(item);
    }

    /** Rows in the order added: Live Data, Freeze Frame, I/M Readiness, mode 05, mode 06. */
    private void addEvents() {
        lvOBD2Menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This array must stay as long as the row list. A row with no matching class here
                // would make screens[position] throw ArrayIndexOutOfBoundsException when tapped.
                Class<?>[] screens = {LiveDataActivity.class, FreezeFrameActivity.class,
                        IMReadinessActivity.class, Mode05Activity.class, Mode06Activity.class};
                startActivity(new Intent(OBD2MenuActivity.this, screens[position]));
                // Slides the new screen in from the right, the reverse of the animation used when
                // going back.
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in setupToolbar, closes this screen. Any other item
        // falls through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
