/*
 * Replays a script of calls against GPSTest and prints each result and what the phone did. main
 * passes the script path to the Host test through a system property and runs it with JUnit,
 * exiting with 1 on any failure. Host.play builds an activity and a GPSTest, then takes the script
 * line by line: bond lines add a paired device, '$' lines are written into the reader's socket and
 * waited on until drained, and the rest are invoked by reflection. After each call the main looper
 * is idled and showPhone prints started intents, a newly shown dialog and bytes the receiver got.
 * The finally block stops the reader so no reader thread outlives the run.
 */
package jalnolor.app.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import jalnolor.app.BtGpsThread;
import jalnolor.app.GPSLocation;
import jalnolor.app.GPSTest;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Unity's stand-in: Unity is not rebuilt. This plays its part under Robolectric, the Android host: it
 * constructs GPSTest with an activity, then calls GPSTest's public static methods by name with String
 * arguments, as Unity's CallStatic does, from a calls file (default example/calls.txt). A line is
 * "Name|arg|arg...", "bond NAME ADDRESS" (the phone has that device paired) or an NMEA sentence
 * starting with '$' that the connected receiver sends; '#' starts a comment.
 */
public class UnityHostExample {
    public static void main(String[] args) {
        // a system property, since Robolectric loads Host's classes anew in its sandbox
        System.setProperty("unity.calls", args.length > 0 ? args[0] : "example/calls.txt");
        Result result = JUnitCore.runClasses(Host.class);
        // Each failure's trace is printed, and the exit status is 0 only when play passed.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        private Activity activity;
        /**
         * The dialog last printed, so showPhone reports each dialog once.
         */
        private AlertDialog shownDialog;
        /**
         * Accumulates across bond lines so a script can pair several devices; the adapter is given
         * the whole set each time.
         */
        private final Set<BluetoothDevice> bonded = new HashSet<>();

        @Test
        public void play() throws Exception {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Constructed once, before the script, since GPSTest's static calls act through this
            // activity.
            new GPSTest(activity);
            try {
                for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.calls")))) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#"))
                        continue;
                    // The name runs from after "bond " to the last space, so it may contain
                    // spaces: "bond GPS One X" gives name "GPS One" and address X.
                    if (line.startsWith("bond "))
                        bond(line.substring(5, line.lastIndexOf(' ')), line.substring(line.lastIndexOf(' ') + 1));
                    else if (line.startsWith("$"))
                        receiverSends(line);
                    else
                        call(line.split("\\|", -1));
                }
            } finally {
                // Stops the reader even when a call failed: the flag is cleared before the socket
                // closes, then the thread is joined for up to five seconds.
                GPSTest.isConnected = false;
                if (BtGpsThread.Instance != null) {
                    BtGpsThread.Instance.socketClose();
                    BtGpsThread.Instance.join(5000);
                }
            }
        }

        private void bond(String name, String address) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(address);
            shadowOf(device).setName(name);
            bonded.add(device);
            shadowOf(adapter).setBondedDevices(bonded);
            System.out.println("paired: " + name + " " + address);
        }

        private void receiverSends(String sentence) throws Exception {
            // A sentence only has somewhere to go once SetAdress has started the reader.
            await(() -> BtGpsThread.Instance != null, "the receiver's connection");
            // The stream is taken before writing so the drain check below polls that same stream.
            InputStream reader = BtGpsThread.Instance.mmSocket.getInputStream();
            shadowOf(BtGpsThread.Instance.mmSocket).getInputStreamFeeder().write((sentence + "\r\n").getBytes());
            await(() -> {
                try {
                    return reader.available() == 0;
                } catch (Exception e) {
                    // A stream that throws counts as drained, so a closed socket ends the wait
                    // instead of timing out.
                    return true;
                }
            }, "the reader to take " + sentence);
            System.out.println("receiver sent: " + sentence);
        }

        private void call(String[] words) throws Exception {
            // Every argument is a String, so the method is found by name and argument count; a
            // line whose count matches no public method throws NoSuchMethodException.
            Class<?>[] types = new Class<?>[words.length - 1];
            Arrays.fill(types, String.class);
            Method method = GPSTest.class.getMethod(words[0], types);
            // Invoked with a null target because the called methods are static.
            Object result = method.invoke(null, (Object[]) Arrays.copyOfRange(words, 1, words.length));
            // Idling runs work the call posted to the main looper, such as dialogs, before the
            // phone is inspected.
            shadowOf(Looper.getMainLooper()).idle();
            // Location results print as their public fields; carriage returns in strings such as
            // GetNMEA's are escaped to keep each result on one line.
            System.out.println(words[0] + " -> " + (result instanceof GPSLocation ? fields(result) : String.valueOf(result).replace("\r", "\\r")));
            showPhone();
        }

        /** What the phone shows after a call: activities started, a new dialog, bytes the receiver got. */
        private void showPhone() throws Exception {
            // Drains every activity the call started, printing each once.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
                System.out.println("  started: " + started);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != shownDialog) {
                shownDialog = dialog;
                System.out.println("  dialog: \"" + shadowOf(dialog).getMessage() + "\" buttons:"
                        + button(dialog, AlertDialog.BUTTON_POSITIVE) + button(dialog, AlertDialog.BUTTON_NEGATIVE));
            }
            // Bytes sent to the receiver are checked only when a reader with a socket exists, and
            // all available bytes are read and printed together.
            if (BtGpsThread.Instance != null && BtGpsThread.Instance.mmSocket != null) {
                InputStream sink = shadowOf(BtGpsThread.Instance.mmSocket).getOutputStreamSink();
                if (sink.available() > 0) {
                    byte[] got = new byte[sink.available()];
                    sink.read(got);
                    System.out.println("  receiver got: " + new String(got));
                }
            }
        }

        private static String button(AlertDialog dialog, int which) {
            Button button = dialog.getButton(which);
            // A button counts only if it exists and is visible, so a dialog with just a positive
            // button prints one.
            return button != null && button.getVisibility() == Button.VISIBLE ? " [" + button.getText() + "]" : "";
        }

        private static String fields(Object location) throws IllegalAccessException {
            StringBuilder text = new StringBuilder();
            // getFields lists the public fields, which are all the fields GPSLocation has.
            for (Field field : GPSLocation.class.getFields())
                text.append(field.getName()).append('=').append(field.get(location)).append(' ');
            return text.toString().trim();
        }

        private static void await(BooleanSupplier condition, String what) throws InterruptedException {
            // Waits up to ten seconds, polling every 10 ms, and throws naming what it waited for.
            long end = System.currentTimeMillis() + 10000;
            while (!condition.getAsBoolean()) {
                if (System.currentTimeMillis() > end)
                    throw new IllegalStateException("timed out waiting for " + what);
                Thread.sleep(10);
            }
        }
    }
}
