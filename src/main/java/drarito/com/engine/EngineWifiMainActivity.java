/*
 * Shows a two-row menu for the engine module over the Wi-Fi link and opens the matching Wi-Fi DTC
 * screen when a row is tapped. It reuses the Bluetooth menu's layout and row data, so the two
 * menus look the same and differ only in the screens they open. The toolbar's up arrow closes this
 * screen.
 */
package drarito.com.engine;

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
import drarito.com.engine.engine.EngineDTCsWifiActivity;
import drarito.com.engine.engine_and_ect.EngineEctDTCsWifiActivity;
import drarito.com.model.ItemModule;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

/**
 * The engine module over Wi-Fi: row 0 opens the Engine DTC screen, row 1 the Engine and ECT
 * one.
 */
public class EngineWifiMainActivity extends AppCompatActivity {
    private ActionBar ab;
    private ListView lvEngineMenu;
    private ArrayList<ItemModule> dsEngineMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Bluetooth menu's layout is reused, so the list id lvEngineMenu must exist in it.
        setContentView(R.layout.activity_engine_main);
        setupToolbar();
        addControl();
        addEvents();
    }

    private void setupToolbar() {
        // The home button is shown as a left arrow and handled in onOptionsItemSelected below.
        ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setHomeAsUpIndicator(R.mipmap.ic_keyboard_arrow_left_white_36dp);
    }

    private void addControl() {
        lvEngineMenu = (ListView) findViewById(R.id.lvEngineMenu);
        dsEngineMenu = new ArrayList<>();
        // Row order matters: the click handler maps position 0 to this entry and every other
        // position to the next one.
        ItemModule engine = new ItemModule();
        engine.setHinhModule(R.drawable.pcm);
        engine.setNameModule("Engine");
        engine.setNameModuleFull("Engine Control Module");
        dsEngineMenu.add(engine);

        ItemModule engineEct = new ItemModule();
        engineEct.setHinhModule(R.drawable.pcm);
        engineEct.setNameModule("Engine and ECT");
        engineEct.setNameModuleFull("Engine and Electronically Controlled Transmission");
        dsEngineMenu.add(engineEct);
        lvEngineMenu.setAdapter(new AdapterListModule(this, R.layout.custom_list_module_items, dsEngineMenu));
    }

    private void addEvents() {
        lvEngineMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only two rows exist, so the else branch is reached only for position 1.
                if (position == 0)
                    startActivity(new Intent(EngineWifiMainActivity.this, EngineDTCsWifiActivity.class));
                else
                    startActivity(new Intent(EngineWifiMainActivity.this, EngineEctDTCsWifiActivity.class));
                // Called right after startActivity so the new screen slides in from the right and
                // this one slides out to the left.
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing is enough to go back, since this screen was opened on top of its caller.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
