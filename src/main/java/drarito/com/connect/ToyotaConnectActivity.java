package drarito.com.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

/**
 * Lists the paired Bluetooth devices and connects the chosen ELM327 adapter over RFCOMM. The open
 * socket stays in mBtSocket, and every Bluetooth screen talks to the adapter through the static
 * methods here.
 */
public class ToyotaConnectActivity extends AppCompatActivity {
    /**
     * The standard Serial Port Profile UUID. An ELM327 Bluetooth adapter offers its RFCOMM channel
     * under this service.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // A silent adapter must not hang a screen: a read gives up after this many milliseconds.
    static final long READ_TIMEOUT_MS = 5000;
    /**
     * Shared by every Bluetooth screen. It stays null until a connect succeeds, and until then
     * sendCommand and readRawData only log the exception.
     */
    public static BluetoothSocket mBtSocket;
    private ListView lvPairedDevices;
    /**
     * Filled in the same order as the names shown, so a click position indexes straight into this
     * list.
     */
    private ArrayList<BluetoothDevice> dsDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toyota_connect);
        addControl();
        addEvents();
    }

    private void addControl() {
        lvPairedDevices = (ListView) findViewById(R.id.lvPairedDevices);
        dsDevices = new ArrayList<>();
        ArrayList<String> dsNames = new ArrayList<>();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or with Bluetooth off, the screen closes as cancelled. The return keeps
        // getBondedDevices from being called on a null adapter.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Toast.makeText(this, "Please! Turn on Bluetooth", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            dsDevices.add(device);
            dsNames.add(device.getName() + "\n" + device.getAddress());
        }
        lvPairedDevices.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, dsNames));
    }

    private void addEvents() {
        lvPairedDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Connecting blocks, so it runs in ConnectTask, off the UI thread. Each click
                // starts another task.
                new ConnectTask().execute(dsDevices.get(position));
            }
        });
    }

    /**
     * Each command is ended with a carriage return, which the ELM327 needs before it acts. Any
     * error is only logged, so the caller sees no difference between a sent and an unsent command.
     */
    public static void sendCommand(String command) {
        try {
            mBtSocket.getOutputStream().write((command + "\r").getBytes());
            mBtSocket.getOutputStream().flush();
        } catch (Exception e) {
            Log.e("sendCommand", e.toString());
        }
    }

    /**
     * Returns "" on any error, which looks the same to callers as a read that timed out with
     * nothing.
     */
    public static String readRawData() {
        try {
            return readUntilPrompt(mBtSocket.getInputStream());
        } catch (Exception e) {
            Log.e("readRawData", e.toString());
            return "";
        }
    }

    /**
     * Reads everything up to the '>' prompt, or what has come when READ_TIMEOUT_MS has passed. An
     * interrupt (a cancelled task) does not cut the read short, so no half-read reply is left for
     * the next command.
     */
    static String readUntilPrompt(InputStream in) throws IOException {
        StringBuilder res = new StringBuilder();
        long end = System.currentTimeMillis() + READ_TIMEOUT_MS;
        // Polls available() instead of blocking in read(), so the deadline is checked at least
        // every 5 ms while nothing arrives.
        while (System.currentTimeMillis() < end) {
            if (in.available() > 0) {
                int c = in.read();
                // -1 means the stream has ended. The '>' prompt itself is not kept.
                if (c < 0 || c == '>')
                    break;
                res.append((char) c);
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Log.e("readRawData", e.toString());
                }
            }
        }
        return res.toString();
    }

    /**
     * Removes spaces, line breaks and the prompt. In a CAN multi-frame reply the byte-count line
     * (three hex digits) and the "n:" frame labels are dropped, so its data reads as one run. The
     * echoed command stays at the front.
     */
    public static String cleanResponse(String raw, int type) {
        StringBuilder res = new StringBuilder();
        // CR and LF are split separately, so a CRLF pair yields an empty line, which adds nothing.
        for (String line : raw.split("[\r\n]")) {
            line = line.replace(" ", "").replace(">", "");
            if (line.matches("[0-9A-Fa-f]{3}"))
                continue;
            // Example: "0:43 01 23" becomes "0:430123" after the space removal, then "430123".
            // Only a single hex digit before the colon is removed.
            if (line.matches("[0-9A-Fa-f]:.*"))
                line = line.substring(2);
            res.append(line);
        }
        return res.toString();
    }

    class ConnectTask extends AsyncTask<BluetoothDevice, Void, BluetoothSocket> {
        @Override
        protected BluetoothSocket doInBackground(BluetoothDevice... devices) {
            try {
                // A running discovery slows an RFCOMM connect, so it is cancelled first.
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                BluetoothSocket socket = devices[0].createRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks until connected or failed. Any failure returns null, and onPostExecute
                // then reports it.
                socket.connect();
                return socket;
            } catch (Exception e) {
                Log.e("ConnectTask", e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(BluetoothSocket socket) {
            super.onPostExecute(socket);
            if (socket != null) {
                mBtSocket = socket;
                setResult(RESULT_OK);
            } else {
                Toast.makeText(ToyotaConnectActivity.this, "Unable to connect device", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }
}
