/*
 * Robolectric tests for MainActivity, driven through a shadow Bluetooth adapter that starts
 * enabled with two paired devices before every test. Each test changes adapter or media state,
 * launches the activity, and then checks labels, backgrounds, list rows, toasts, started intents
 * and whether the activity is finishing. Connection tests wait on the activity's private
 * connection task to get its socket, then act as the remote device by reading what the app writes.
 * Helpers at the end build paired devices and check the two outcomes the tests share: a request to
 * enable Bluetooth, and a finish that restarts the activity with its own intent.
 */
package com.elrario.dontloseme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListAdapter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ShadowBluetoothAdapter adapter;

    @Before
    public void pairTwoDevices() {
        // The shadow of the default adapter is kept so tests can switch Bluetooth off before or
        // after launch.
        adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        // A LinkedHashSet keeps insertion order, so row 0 is the first device and row 1 is the
        // second.
        adapter.setBondedDevices(new LinkedHashSet<>(Arrays.asList(
                device("Llavero", "00:11:22:33:44:55"), device("Mochila", "66:77:88:99:AA:BB"))));
    }

    @Test
    public void launchWithBluetoothOnListsPairedDevices() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("BT ENABLE", activity.btsituation.getText().toString());
        // The expected background for the enabled label is the bt_disable drawable, not bt_enable.
        assertEquals(R.drawable.bt_disable, shadowOf(activity.btsituation.getBackground()).getCreatedFromResId());
        ListAdapter rows = activity.getListAdapter();
        assertEquals(2, rows.getCount());
        // Each row is the device name and address joined by a newline.
        assertEquals("Llavero\n00:11:22:33:44:55", rows.getItem(0));
        assertEquals("Mochila\n66:77:88:99:AA:BB", rows.getItem(1));
    }

    @Test
    public void launchWithBluetoothOffAsksToEnableItAndRelaunchesOnceEnabled() {
        adapter.setEnabled(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("BT DISABLE", activity.btsituation.getText().toString());
        assertEquals(R.drawable.bt_enable, shadowOf(activity.btsituation.getBackground()).getCreatedFromResId());
        ShadowActivity.IntentForResult request = assertAsksToEnableBluetooth(activity);

        // Answering the enable request with RESULT_OK must finish the activity and start it again.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertRelaunched(activity);
    }

    @Test
    public void refusingToEnableBluetoothFinishes() {
        adapter.setEnabled(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.IntentForResult request = assertAsksToEnableBluetooth(activity);

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Habilita bluetooth para abrir la app", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceWithoutBluetoothSaysSoAndFinishes() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("Tu dispositivo no acepta bluetooth", ShadowToast.getTextOfLatestToast());
        assertEquals("Tu dispositivo no acepta bluetooth", activity.btsituation.getText().toString());
        assertEquals(Color.RED, activity.btsituation.getCurrentTextColor());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickingADeviceAfterBluetoothWentOffAsksToEnableIt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Bluetooth is switched off only after launch, so the list is already filled when the row
        // is clicked.
        adapter.setEnabled(false);

        activity.getListView().performItemClick(null, 0, 0);
        assertAsksToEnableBluetooth(activity);
    }

    @Test
    public void pickedDeviceIsWrittenToAndLosingItSoundsTheAlarmUntilStop() throws Exception {
        // MediaInfo(1000, 0) gives the raw song a 1000 ms duration and no preparation delay, so
        // the shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://com.elrario.dontloseme/" + R.raw.song),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.getListView().performItemClick(null, 1, 1);
        BluetoothSocket socket = connection(activity);
        // The second click on the same row happens after the socket exists; all three bytes are
        // later read from this socket.
        activity.getListView().performItemClick(null, 1, 1);

        // The device reads a few bytes, then drops the link once the test saw it connected.
        byte[] written = new byte[3];
        // The latch keeps the fake device holding the link open until the main thread has checked
        // the connected state.
        CountDownLatch seen = new CountDownLatch(1);
        Thread device = new Thread(() -> {
            // The sink yields the bytes the app writes to the socket; closing it when the try
            // block ends is what drops the link.
            try (InputStream link = shadowOf(socket).getOutputStreamSink()) {
                // readFully blocks until exactly three bytes arrive.
                new DataInputStream(link).readFully(written);
                seen.await(10, TimeUnit.SECONDS);
            } catch (IOException | InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        device.start();
        // Idling the main looper runs UI updates posted from background threads, so the labels can
        // be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CONECTED", activity.text.getText().toString());
        assertEquals(R.drawable.conected, shadowOf(activity.text.getBackground()).getCreatedFromResId());
        assertFalse(activity.isFinishing());
        seen.countDown();
        // Joining makes sure the sink is closed before the test waits for the alarm.
        device.join();
        // The loop polls for at most 100 × 100 ms = 10 s, idling the looper each time, until the
        // activity creates its media player.
        for (int i = 0; i < 100 && activity.mediaPlayer == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("111", new String(written));
        assertEquals("DISCONECTED", activity.text.getText().toString());
        assertEquals(R.drawable.disconected, shadowOf(activity.text.getBackground()).getCreatedFromResId());
        assertEquals("Do not lose me", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.mediaPlayer.isPlaying());
        assertTrue(activity.mediaPlayer.isLooping());

        // Clicking any row while the alarm sounds only shows a toast telling the user to press
        // STOP.
        activity.getListView().performItemClick(null, 0, 0);
        assertEquals("Pulsa STOP", ShadowToast.getTextOfLatestToast());

        activity.restart.performClick();
        assertRelaunched(activity);
        // The END state shows the player was released when restart was pressed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mediaPlayer).getState());
    }

    @Test
    public void bluetoothGoingOffBeforeTheSocketIsMadeCrashesNothing() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // Tasks are collected instead of run, so the test decides when the connection task starts.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        CountDownLatch crashed = new CountDownLatch(1);
        // Any uncaught exception on any thread counts down the latch, so a crash inside the task
        // is detected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashed.countDown());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.getListView().performItemClick(null, 0, 0);
        adapter.setEnabled(false);
        // The captured connection task runs only after Bluetooth is off, before any socket has
        // been made.
        background.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Waiting one second with no count-down means nothing crashed.
        assertFalse(crashed.await(1, TimeUnit.SECONDS));
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    @Config(shadows = ShadowUnreachableDevice.class)
    public void failedConnectRelaunches() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.getListView().performItemClick(null, 0, 0);
        connection(activity);
        assertRelaunched(activity);
    }

    /** A paired device whose socket is closed before the app connects, so connect() throws. */
    @Implements(BluetoothDevice.class)
    public static class ShadowUnreachableDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // A shadowed socket is created without a real connection; it is closed first so the
            // app's later connect fails.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            socket.close();
            return socket;
        }
    }

    private static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Waits for the connection task and returns its socket. */
    private static BluetoothSocket connection(MainActivity activity) throws Exception {
        // The task is read from a private field by reflection; get blocks for up to 10 s and
        // throws a TimeoutException if the task never finishes.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(activity, "connectAsyncTask");
        return (BluetoothSocket) task.get(10, TimeUnit.SECONDS);
    }

    private static ShadowActivity.IntentForResult assertAsksToEnableBluetooth(MainActivity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The tests expect the activity to use request code 1 for the enable-Bluetooth request.
        assertEquals(1, request.requestCode);
        return request;
    }

    private static void assertRelaunched(MainActivity activity) {
        assertTrue(activity.isFinishing());
        // A relaunch means the activity finishes and then starts an activity with its own original
        // intent.
        assertEquals(activity.getIntent(), shadowOf(activity).getNextStartedActivity());
    }
}
