package drarito.com.help;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

/**
 * Help screen opened from the main menu: tells how to connect the ELM327 adapter over Bluetooth
 * or Wi-Fi and how the modules are used. The back arrow and the back key close it.
 */
public class SettingActivity extends AppCompatActivity {
    /**
     * Set up in setupToolbar; the title, arrow and up action come from this bar.
     */
    private ActionBar ab;
    private TextView txtHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setupToolbar();
        addControl();
    }

    private void setupToolbar() {
        ab = getSupportActionBar();
        // Shows the up arrow; onOptionsItemSelected handles it as android.R.id.home.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setTitle(R.string.str_help_title);
        ab.setHomeAsUpIndicator(R.mipmap.ic_keyboard_arrow_left_white_36dp);
    }

    private void addControl() {
        txtHelp = (TextView) findViewById(R.id.txtHelp);
        // setText with the resource id keeps the bold headings of the help text.
        txtHelp.setText(R.string.str_help_text);
    }

    @Override
    public void onBackPressed() {
        // The transition is set right after the activity finishes so this pull-in-left and
        // push-out-right pair replaces the default close animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            // Same pair as the back key, so both ways out look alike.
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
