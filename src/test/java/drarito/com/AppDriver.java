/*
 * Drives the app's activities under Robolectric in the way Android would, so a test can click
 * through screens and read what they return. Two stacks move together: each activity controller
 * pairs with the start request that built it, and startMain lays down the bottom pair. step idles
 * the main looper and then does one of two things. It either unwinds a finishing top activity,
 * first waiting for its AsyncTasks and then passing its result down, or it builds the activity the
 * top one just started. runUntil repeats step until a condition holds, and leave, run after every
 * test, tears down whatever screens remain.
 */
package drarito.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.EditText;

import java.util.Collections;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import drarito.com.connect.ToyotaConnectActivity;
import drarito.com.connect.ToyotaWifiConnectActivity;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.MainActivity;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;
import elm327.Elm327;

/**
 * Does Android's part for the tests: builds each activity the app starts, pauses an activity as
 * soon as it finishes, waits for its AsyncTasks, and hands its result back to the caller.
 */
public class AppDriver extends ExternalResource {
    /**
     * Top of the stack is the front, so push and peek act on the activity on screen; it always
     * holds as many entries as requests.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Each entry is the request that started the controller at the same depth, popped and pushed
     * together with it.
     */
    private final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();
    /** Intents for activities outside the app, such as the store search. */
    public final List<Intent> outside = new ArrayList<>();

    public MainActivity startMain() {
        // The static sockets are cleared so that a non-null mBtSocket seen later in
        // connectBluetooth was set by this test.
        ToyotaConnectActivity.mBtSocket = null;
        ToyotaWifiConnectActivity.wSocket = null;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        stack.push(controller);
        // Request code -1 marks the bottom entry as one that never delivers a result in step.
        requests.push(new ShadowActivity.IntentForResult(null, -1, null));
        return controller.get();
    }

    /** Connects over Wi-Fi, as the user does, to the car's stand-in listening on loopback. */
    public void connectWifi(MainActivity main, Elm327 car) throws IOException {
        // Port 0 lets the system pick a free port, which is read back from the socket.
        ServerSocket server = car.listen(0);
        connectWifi(main, server.getLocalPort());
    }

    public void connectWifi(MainActivity main, int port) {
        clickMenu(main, R.id.action_connect_wifi);
        ToyotaWifiConnectActivity connect = top(ToyotaWifiConnectActivity.class);
        ((EditText) connect.findViewById(R.id.edtWifiAddress)).setText("127.0.0.1");
        ((EditText) connect.findViewById(R.id.edtWifiPort)).setText(String.valueOf(port));
        connect.findViewById(R.id.btnWifiConnect).performClick();
        // Returns once the connect screen has finished and step has popped it, leaving main on top
        // again.
        runUntil(() -> top() == main);
    }

    /** Pairs an adapter, connects it from the device list, and puts the car's stand-in behind the socket. */
    public void connectBluetooth(MainActivity main, Elm327 car) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:1D:A5:68:98:8B");
        shadowOf(device).setName("OBDII");
        // The adapter is set up before the menu click so the connect screen sees it enabled, with
        // this one device bonded, when it is built.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        clickMenu(main, R.id.action_connect_bluetooth);
        clickRow(top(ToyotaConnectActivity.class), R.id.lvPairedDevices, 0);
        runUntil(() -> top() == main);
        // The socket stays null if no connection was made; otherwise the car reads what the app
        // writes and answers through the socket's input feeder.
        if (ToyotaConnectActivity.mBtSocket != null)
            car.serveInBackground(shadowOf(ToyotaConnectActivity.mBtSocket).getOutputStreamSink(),
                    shadowOf(ToyotaConnectActivity.mBtSocket).getInputStreamFeeder());
    }

    /** The top screen is covered for a moment, as by a dialog or the screen turning off, and comes back. */
    public void pauseAndResumeTop() {
        stack.peek().pause().resume();
        // Lets work queued by the pause and resume run before returning.
        step();
    }

    public Activity top() {
        return stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> cls) {
        // Stepping also builds any activity still waiting to be started, so a screen just
        // requested comes to the top here.
        runUntil(() -> cls.isInstance(top()));
        return (T) top();
    }

    public void runUntil(BooleanSupplier done) {
        // Wall-clock deadline of 60 seconds, since AsyncTask work runs on real background threads.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Steps before checking, so a condition that is already true still gets one idle of
            // the looper.
            step();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out with " + top() + " on top");
            sleep();
        }
    }

    /** Runs until every AsyncTask held in a field of the top activity, of class cls, has ended. */
    public <T extends Activity> T runUntilTasksEnd(Class<T> cls) {
        T activity = top(cls);
        // tasksEnded alone is true when no task field is set yet, so anyTask keeps this waiting
        // until the activity has assigned at least one task.
        runUntil(() -> tasksEnded(activity) && anyTask(activity));
        return activity;
    }

    public void clickRow(Activity activity, int listId, int position) {
        shadowOf((ListView) activity.findViewById(listId)).performItemClick(position);
        // Stepping picks up any activity the click started.
        step();
    }

    public void clickMenu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        step();
    }

    /** Leaves the app: every screen is paused, its tasks end, and it is destroyed, MainActivity last. */
    public void leave() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> controller = stack.pop();
            controller.pause();
            // No timeout here; the looper is idled because an AsyncTask's end is posted to the
            // main thread.
            while (!tasksEnded(controller.get())) {
                shadowOf(Looper.getMainLooper()).idle();
                sleep();
            }
            controller.stop().destroy();
        }
        // Keeps requests as empty as the stack.
        requests.clear();
    }

    @Override
    protected void after() {
        // ExternalResource calls this after each test, whether it passed or failed.
        leave();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = top();
        // The size check keeps the bottom activity from ever being popped, even if it is
        // finishing.
        if (activity.isFinishing() && stack.size() > 1) {
            ActivityController<? extends Activity> done = stack.pop();
            done.pause();
            while (!tasksEnded(activity)) {
                shadowOf(Looper.getMainLooper()).idle();
                sleep();
            }
            done.stop().destroy();
            ShadowActivity.IntentForResult request = requests.pop();
            // Only a start made for a result, with code 0 or more, hands the finished screen's
            // result code and intent to the screen now on top.
            if (request.requestCode >= 0)
                shadowOf(top()).receiveResult(request.intent, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            // The screen beneath was paused when the finished one was built.
            stack.peek().resume();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        // Takes one started intent per step; any others wait for later steps.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        if (next == null)
            return;
        // An intent with no component is treated as outside the app, so it is recorded and never
        // built.
        if (next.intent.getComponent() == null) {
            outside.add(next.intent);
            return;
        }
        try {
            Class<? extends Activity> cls = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The current top is paused before the new controller is pushed, and its request is
            // pushed first so the two stacks stay the same depth.
            stack.peek().pause();
            requests.push(next);
            stack.push(Robolectric.buildActivity(cls, next.intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean anyTask(Activity activity) {
        return !tasks(activity).isEmpty();
    }

    private static boolean tasksEnded(Activity activity) {
        for (AsyncTask<?, ?, ?> task : tasks(activity))
            if (task.getStatus() == AsyncTask.Status.RUNNING)
                return false;
        return true;
    }

    private static List<AsyncTask<?, ?, ?>> tasks(Activity activity) {
        List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();
        // Reads only fields declared by the activity's own class, not its superclasses, and only
        // those whose type is AsyncTask or a subclass.
        for (Field field : activity.getClass().getDeclaredFields()) {
            if (!AsyncTask.class.isAssignableFrom(field.getType()))
                continue;
            try {
                field.setAccessible(true);
                AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field.get(activity);
                if (task != null)
                    tasks.add(task);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return tasks;
    }

    private static void sleep() {
        try {
            // A short pause of 5 ms gives background threads time to run between polls.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
