/*
 * Takes an address and port from two text fields and opens a TCP socket to a Wi-Fi ELM327 adapter
 * on a background task. A socket that connects is stored in the static wSocket and the caller gets
 * RESULT_OK. Any failure shows a toast and returns RESULT_CANCELED, and the screen finishes in
 * both cases. The static send, read and clean methods then work on wSocket, reusing the prompt
 * reader and reply cleaner of ToyotaConnectActivity so both links parse replies the same way.
 */
package drarito.com.connect;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.InetSocketAddress;
import java.net.Socket;

import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

/**
 * Connects a Wi-Fi ELM327 adapter at the address and port the user enters. The open socket stays
 * in wSocket, and every Wi-Fi screen talks to the adapter through the static methods here.
 */
public class ToyotaWifiConnectActivity extends AppCompatActivity {
    /**
     * Null until a connect succeeds. A send before that throws inside the try and is only logged,
     * and a read then returns an empty string.
     */
    public static Socket wSocket;
    private EditText edtWifiAddress;
    private EditText edtWifiPort;
    private Button btnWifiConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toyota_wifi_connect);
        addControl();
        addEvents();
    }

    private void addControl() {
        edtWifiAddress = (EditText) findViewById(R.id.edtWifiAddress);
        edtWifiPort = (EditText) findViewById(R.id.edtWifiPort);
        btnWifiConnect = (Button) findViewById(R.id.btnWifiConnect);
        // The usual address and port of an ELM327 Wi-Fi adapter.
        edtWifiAddress.setText("192.168.0.10");
        edtWifiPort.setText("35000");
    }

    private void addEvents() {
        btnWifiConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed so stray spaces typed around them do not break the port
                // parse or the host lookup.
                new ConnectTask().execute(edtWifiAddress.getText().toString().trim(), edtWifiPort.getText().toString().trim());
            }
        });
    }

    public static void sendCommand(String command) {
        try {
            // The carriage return ends the command line, which the adapter needs before it will
            // act on the command.
            wSocket.getOutputStream().write((command + "\r").getBytes());
            wSocket.getOutputStream().flush();
        } catch (Exception e) {
            Log.e("sendCommand", e.toString());
        }
    }

    public static String readRawData() {
        try {
            // Shares the Bluetooth reader, so Wi-Fi reads stop at the same '>' prompt and give up
            // after the same READ_TIMEOUT_MS.
            return ToyotaConnectActivity.readUntilPrompt(wSocket.getInputStream());
        } catch (Exception e) {
            Log.e("readRawData", e.toString());
            return "";
        }
    }

    public static String cleanResponse(String raw, int type) {
        // The type argument is passed through unchanged.
        return ToyotaConnectActivity.cleanResponse(raw, type);
    }

    class ConnectTask extends AsyncTask<String, Void, Socket> {
        @Override
        protected Socket doInBackground(String... address) {
            try {
                Socket socket = new Socket();
                // A port that is not a number makes parseInt throw, which lands in the catch below
                // like a failed connect. The 5000 ms limit bounds only the connect, not later
                // reads.
                socket.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 5000);
                return socket;
            } catch (Exception e) {
                Log.e("ConnectTask", e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Socket socket) {
            super.onPostExecute(socket);
            // A null socket means doInBackground failed, either on a bad port, a bad host or a
            // refused connection.
            if (socket != null) {
                wSocket = socket;
                setResult(RESULT_OK);
            } else {
                Toast.makeText(ToyotaWifiConnectActivity.this, "Unable to connect device", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }
}
