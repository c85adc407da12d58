/*
 * Drives GPSTest through its public static entry points under Robolectric, with the Bluetooth
 * receiver played by a shadow socket whose input stream the tests write NMEA text into. Each test
 * starts from setUp, which clears GPSTest's and BtGpsThread's static state and builds a fresh
 * activity, because that state would otherwise carry from one test into the next. A connection
 * test calls SetAdress, waits for BtGpsThread.Instance to appear, then sends sentences and waits
 * until the reader thread has drained the socket before asserting. Broadcasts and location fixes
 * reach their receivers by idling the main looper, and stopReaders ends every live reader after
 * each test.
 */
package jalnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** GPSTest called as Unity calls it, then the rules that those calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class GPSTestTest {
    /**
     * The paired receiver's address used by every Bluetooth test; device() and bond() look it up
     * on the default adapter.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * A GGA sentence: latitude 4807.038 N and longitude 01131.000 E in degrees and minutes, fix
     * quality 1, 08 satellites, HDOP 0.9 and altitude 545.4 metres, the values
     * readsTheFixThatTheReceiverSends checks.
     */
    private static final String GGA = "$GPGGA,123519.00,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
    /**
     * An RMC sentence with status A, the same position, 010.0 knots of speed and a date field that
     * GetDate joins with the time.
     */
    private static final String RMC = "$GPRMC,123519.00,A,4807.038,N,01131.000,E,010.0,084.4,230394,003.1,W*6A";

    /**
     * Rebuilt in setUp; the settings, dialog and launcher tests read the activities it started.
     */
    private Activity activity;
    /**
     * The shadowed default adapter; tests switch it on or off and set its bonded devices.
     */
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // GPSTest keeps its connection, fix and text buffers in static fields, so each is reset
        // here; a value left by an earlier test, such as a leftover NMEA buffer or isConnected
        // still true, would change the next test's results.
        GPSTest.Instance = null;
        GPSTest.isConnected = false;
        GPSTest.Connected = false;
        GPSTest.currentLocation = null;
        GPSTest.currentDevice = null;
        GPSTest.nmeaString = "";
        GPSTest.currentText = "";
        GPSTest.currentDate = "";
        GPSTest.altitude = 0;
        GPSTest.satelliteCount = 0;
        GPSTest.PIN = "";
        GPSTest.IsInner = false;
        // Clearing Instance lets awaitReader tell a newly started reader from one left over by an
        // earlier test.
        BtGpsThread.Instance = null;
        BtGpsThread.hdop = 0;
        ShadowDownloadManager.reset(); // a custom shadow misses its resetter; ids count from 0 again
        // setup() takes the activity through create, start and resume, so it has a window for the
        // fullscreen flag and for dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Constructed before every test because the static calls below act through the activity it
        // was given.
        new GPSTest(activity);
    }

    @After
    public void stopReaders() throws InterruptedException {
        // Cleared first, then each live reader's socket is closed and the thread joined for up to
        // five seconds, so no reader from this test is still reading when the next setUp resets
        // the statics.
        GPSTest.isConnected = false;
        for (BtGpsThread reader : readers()) {
            reader.socketClose();
            reader.join(5000);
        }
    }

    // ---------------------------------------------------------------- what Unity calls

    @Test
    public void startTurnsBluetoothOnGoesFullscreenAndReadsThePhone() {
        // Bluetooth starts off so the first assertion shows that constructing GPSTest turns it on.
        shadowOf(adapter).setEnabled(false);
        // GetPhone reads the line number and device id, which needs READ_PHONE_STATE; the expected
        // result joins them with '|'.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("5551234");
        shadowOf(telephony).setDeviceId("356938035643809");

        // A second construction, needed because setUp's instance was made before the adapter and
        // phone state were set.
        new GPSTest(activity);

        assertTrue(adapter.isEnabled());
        // FLAG_FULLSCREEN is tested as one bit because the window's flags hold others too.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("5551234|356938035643809", GPSTest.GetPhone());
    }

    @Test
    public void listsPairedDevices() {
        // With no bonded devices the list is an empty string rather than null.
        assertEquals("", GPSTest.GetAllMacs());
        bond("GPS One", ADDRESS);

        // Each device is written as name|address followed by ';', so a single device still ends
        // with a separator.
        assertEquals("GPS One|" + ADDRESS + ";", GPSTest.GetAllMacs());
    }

    @Test
    public void findsAPairedDeviceByLowercaseName() {
        bond("GPS One", ADDRESS);

        // The search name is given in lowercase and still matches "GPS One"; an unknown name
        // yields an empty string, not null.
        assertEquals(ADDRESS, GPSTest.GetDeviceByName("gps one"));
        assertEquals("", GPSTest.GetDeviceByName("gps two"));
    }

    @Test
    public void readsTheFixThatTheReceiverSends() throws Exception {
        // SetAdress takes the address, a PIN and an id, answers "true" as text and starts the
        // reader in the background, so awaitReader waits for it before anything is sent.
        assertEquals("true", GPSTest.SetAdress(ADDRESS, "1234", "id"));
        awaitReader();
        send(GGA);
        send(RMC);

        GPSLocation location = GPSTest.getLocation();
        // 4807.038 is 48 degrees and 7.038 minutes, 7.038/60 = 0.1173, giving 48.1173; 01131.000
        // gives 11 + 31/60 = 11.516667.
        assertEquals(48.1173, location.Latitude, 1e-4);
        assertEquals(11.516667, location.Longitude, 1e-4);
        // Quality is expected at five times HDOP: 0.9 gives 4.5 here, and in the GN test 1.4 gives
        // 7.
        assertEquals(4.5f, location.Quality, 1e-4f);
        assertEquals(0.9f, location.HDOP, 1e-4f);
        assertEquals(8, GPSTest.getSattelites().SattelitesCount);
        assertEquals("545.4", GPSTest.GetAltitude());
        // The time field 123519.00 comes back with three decimals after the RMC date field,
        // separated by a space.
        assertEquals("230394 123519.000", GPSTest.GetDate());
        assertEquals(5.1444f, Float.parseFloat(GPSTest.getSpeed()), 1e-4f); // 10 knots in m/s
        assertEquals("true", GPSTest.getConnected());
        // GetNMEA returns every sentence received since its last call, each followed by a carriage
        // return, and then clears the buffer, so the next call returns an empty string.
        assertEquals(GGA + "\r" + RMC + "\r", GPSTest.GetNMEA());
        assertEquals("", GPSTest.GetNMEA());
        // GetText stays empty when nothing went wrong; the failed-connect test waits for it to
        // become non-empty.
        assertEquals("", GPSTest.GetText());
    }

    @Test
    public void sendDataReachesTheReceiver() throws Exception {
        GPSTest.SetAdress(ADDRESS, "1234", "id");
        awaitReader();

        // SendData writes its text to the socket's output stream and answers "Ok".
        assertEquals("Ok", GPSTest.SendData("$PMTK220,1000*1F"));

        // The buffer is sized to the command's 16 characters so the string comparison has no
        // trailing zero bytes.
        byte[] got = new byte[16];
        shadowOf(BtGpsThread.Instance.mmSocket).getOutputStreamSink().read(got);
        assertEquals("$PMTK220,1000*1F", new String(got));
    }

    @Test
    public void unpairClosesTheSocketEndsTheReaderAndClearsTheFix() throws Exception {
        GPSTest.SetAdress(ADDRESS, "1234", "id");
        BtGpsThread reader = awaitReader();
        // A fix is received first so the assertions after unpairing show it being cleared, not
        // merely absent.
        send(RMC);

        // UnpairBt answers "Fine" on success; bluetoothErrorsComeBackAsText shows a different
        // answer when nothing is connected.
        assertEquals("Fine", GPSTest.UnpairBt());

        reader.join(5000);
        assertFalse(reader.isAlive());
        assertFalse(reader.mmSocket.isConnected());
        assertEquals("false", GPSTest.getConnected());
        // 36 is the quality every test expects whenever there is no fix.
        assertEquals(36f, GPSTest.getLocation().Quality, 0f);
        assertNull(GPSTest.currentDevice);
    }

    @Test
    public void theSystemsDisconnectBroadcastEndsTheReader() throws Exception {
        GPSTest.SetAdress(ADDRESS, "1234", "id");
        BtGpsThread reader = awaitReader();

        // The disconnect broadcast names the receiver's device; the reader ends and its socket
        // closes without any call from the test.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device()));

        reader.join(5000);
        assertFalse(reader.isAlive());
        assertFalse(reader.mmSocket.isConnected());
    }

    @Test
    public void aPairingRequestGetsThePinAndIsConfirmed() {
        // The PIN is set directly because no SetAdress call is made here; the pairing receiver
        // answers with it.
        GPSTest.PIN = "4321";

        broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device()));

        // The shadow records the PIN set on the device as bytes, compared here as a string.
        assertEquals("4321", new String(shadowOf(device()).getPin()));
        assertTrue(shadowOf(device()).getPairingConfirmation());
    }

    @Test
    public void aFreshBondGivesEveryPairedDeviceThePin() {
        GPSTest.PIN = "4321";
        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        // Two bonded devices show that the PIN goes to every bonded device, not only to one named
        // in the intent.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device(), other)));

        // A change straight from BOND_NONE to BOND_BONDED sets no PIN; only a change from
        // BOND_BONDING does.
        broadcast(bondChange(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED));
        assertNull(shadowOf(other).getPin());

        broadcast(bondChange(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED));
        assertEquals("4321", new String(shadowOf(device()).getPin()));
        assertEquals("4321", new String(shadowOf(other).getPin()));
    }

    @Test
    public void aReceiversLinkComingUpStartsAReaderAfterAFailedConnect() throws Exception {
        // With the adapter off the connect fails, so no reader starts and GetText carries the
        // error; the wait checks both because the failure is reported from another thread.
        shadowOf(adapter).setEnabled(false);
        GPSTest.SetAdress(ADDRESS, "1234", "id");
        await(() -> !"".equals(GPSTest.GetText()) && readers().isEmpty());
        assertNotNull(GPSTest.GetText());
        assertNull(BtGpsThread.Instance);

        // Once the adapter is back on, the system's ACL_CONNECTED broadcast for the receiver
        // starts a reader without another SetAdress call.
        shadowOf(adapter).setEnabled(true);
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device()));
        awaitReader();
        send(RMC);

        // A fix read after the broadcast proves the new reader is attached to the socket the test
        // feeds.
        assertEquals(48.1173, GPSTest.getLocation().Latitude, 1e-4);
    }

    @Test
    public void aReceiversLinkComingUpStartsNoSecondReader() throws Exception {
        GPSTest.SetAdress(ADDRESS, "1234", "id");
        BtGpsThread reader = awaitReader();

        // The same broadcast while a reader is alive must leave exactly that one thread, checked
        // across all live threads rather than only through Instance.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device()));

        assertEquals(Arrays.asList(reader), readers());
        assertSame(reader, BtGpsThread.Instance);
    }

    @Test
    public void thePhonesOwnGpsReachesTheLocationAndSpeed() {
        // The shadow location manager reports location on by default, the opposite of the next
        // test.
        assertTrue(GPSTest.isLocationServiceEnabled());
        assertEquals("Test", GPSTest.StartInnerGPS("Turn location on?", "Yes", "No"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.8688);
        fix.setLongitude(151.2093);
        fix.setSpeed(3.5f);
        fix.setAccuracy(10);

        // The fix is delivered through the main looper, so it is idled before reading the location
        // back.
        shadowOf(locationManager()).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-33.8688, GPSTest.getLocation().Latitude, 1e-6);
        // An accuracy of 10 is expected to show as HDOP 2, and the speed comes back as the raw 3.5
        // m/s without the knot conversion applied to RMC.
        assertEquals(2f, GPSTest.getLocation().HDOP, 0f);
        assertEquals("3.5", GPSTest.getSpeed());
        assertEquals("Changed", GPSTest.ChangeMode());
    }

    @Test
    public void withLocationOffTheDialogsYesOpensLocationSettings() {
        // With location off, StartInnerGPS shows a dialog whose message and buttons come from its
        // three arguments.
        shadowOf(locationManager()).setLocationEnabled(false);
        assertFalse(GPSTest.isLocationServiceEnabled());

        assertEquals("Test", GPSTest.StartInnerGPS("Turn location on?", "Yes", "No"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn location on?", shadowOf(dialog).getMessage().toString());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Idled so any work the click posted runs before looking for the started settings screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void popupsShowTheirTextAndButton() {
        // Each popup call answers "Test" and shows its dialog at once, so the latest dialog is the
        // one it made.
        assertEquals("Test", GPSTest.ShowPopup("Receiver lost", "Close"));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertEquals("Receiver lost", shadowOf(popup).getMessage().toString());
        assertEquals("Close", popup.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        assertEquals("Test", GPSTest.ShowOriginalText("Original", "OK"));
        assertEquals("Original", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void settingsScreensStart() {
        // getNextStartedActivity removes the intent it returns, so each check sees only the screen
        // the call just before it opened.
        GPSTest.OpenWifi();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        GPSTest.OpenSettings();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        GPSTest.OpenNetwork();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        GPSTest.OpenSound();
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void launcherPromptDefaultCheckAndClose() {
        // The prompt starts an intent carrying the home category.
        GPSTest.OpenLauncherPrompt();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // Not the default until a preferred home activity in this package is registered with the
        // package manager.
        assertFalse(GPSTest.isMyLauncherDefault());
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ComponentName launcher = new ComponentName(activity, Activity.class);
        activity.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null, launcher);
        assertTrue(GPSTest.isMyLauncherDefault());
        // The check records the component it found as the preferred home.
        assertEquals(launcher, GPSTest.currentComponent);

        // CloseApp answers an empty string, stops being the default home, finishes the activity
        // and opens the home screen.
        assertEquals("", GPSTest.CloseApp());
        assertFalse(GPSTest.isMyLauncherDefault());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void lockScreenAsksForTheAdminFirstThenLocks() throws Exception {
        // The first assertion checks the manifest wiring: the admin receiver's metadata points at
        // the device_admin policy file.
        ComponentName admin = new ComponentName(activity, DeviceAdminReceiver.class);
        assertEquals(jalnolor.app.resources.R.xml.device_admin, activity.getPackageManager()
                .getReceiverInfo(admin, PackageManager.GET_META_DATA).metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA));

        // Without an active admin LockScreen asks for admin rights and leaves the keyguard
        // unlocked.
        GPSTest.LockScreen();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        assertFalse(keyguard.isKeyguardLocked());

        // After the shadow marks the component active, the same call locks the screen and asks for
        // nothing.
        shadowOf((DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        GPSTest.LockScreen();
        assertTrue(keyguard.isKeyguardLocked());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(shadows = ShadowApkDownloadManager.class)
    public void updateDownloadsThenPromptsToInstallAnArchiveSignedLikeThisApp() {
        // The path under the app's external Downloads folder where the update archive is expected.
        String apk = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/JalnoLor.apk";
        // The archive is signed like the app, 0a0b on both, which is the case that leads to the
        // install prompt.
        signArchive(apk, "0a0b");

        // TryUpdate answers an empty string and enqueues exactly one request.
        assertEquals("", GPSTest.TryUpdate("http://localhost/JalnoLor.apk"));
        assertEquals(1, shadowOf(downloadManager()).getRequestCount());
        // After ShadowDownloadManager.reset the first enqueued request has id 0, so this
        // completion is for the update.
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent points at the file by a file URI with the package-archive type.
        assertEquals("file://" + apk, install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    // ---------------------------------------------------------------- the rules they rest on

    @Test
    public void nmeaParsingTakesGnSentencesSignsAndSentencesSplitOverReads() throws Exception {
        GPSTest.SetAdress(ADDRESS, "1234", "id");
        awaitReader();

        // GN talker sentences are parsed like GP ones; S and W make the coordinates negative.
        send("$GNGGA,081836.00,3751.650,S,14507.360,W,1,11,1.4,12.5,M,0,M,,*4B");
        // Already ends with CRLF, so it is fed directly rather than sent.
        String rmc = "$GNRMC,081836.00,A,3751.650,S,14507.360,W,000.5,360.0,130998,011.3,E*62\r\n";
        // Split after 20 characters so the reader gets the sentence over two reads and must join
        // them.
        feed(rmc.substring(0, 20));
        feed(rmc.substring(20));

        GPSLocation location = GPSTest.getLocation();
        // 3751.650 S is -(37 + 51.65/60) = -37.860833 and 14507.360 W is -(145 + 7.36/60) =
        // -145.122667.
        assertEquals(-37.860833, location.Latitude, 1e-4);
        assertEquals(-145.122667, location.Longitude, 1e-4);
        assertEquals(7f, location.Quality, 1e-4f);
        assertEquals(11, GPSTest.getSattelites().SattelitesCount);
        assertEquals("12.5", GPSTest.GetAltitude());
        assertEquals("130998 081836.000", GPSTest.GetDate());
        // 0.5 knots at 0.514444 m/s per knot is 0.2572 m/s.
        assertEquals(0.2572f, Float.parseFloat(GPSTest.getSpeed()), 1e-4f);
    }

    @Test
    public void aSentenceWithoutAPositionIsNoFix() throws Exception {
        GPSTest.SetAdress(ADDRESS, "1234", "id");
        awaitReader();

        // Status V with empty position fields: the date is still taken but no fix is made.
        send("$GPRMC,123520.00,V,,,,,,,230394,,,N*75");

        assertEquals("230394 123520.000", GPSTest.GetDate());
        assertEquals("false", GPSTest.getConnected());
        assertEquals("Success", GPSTest.getSpeed());
        assertEquals(36f, GPSTest.getLocation().Quality, 0f);
    }

    @Test
    public void withoutAFixSpeedSaysSuccessAndQualityIs36() {
        // These are the values straight after setUp, before any connection.
        assertEquals("Success", GPSTest.getSpeed());
        GPSLocation location = GPSTest.getLocation();
        assertEquals(36f, location.Quality, 0f);
        assertEquals(0, location.Latitude, 0);
        assertEquals("false", GPSTest.getConnected());
    }

    @Test
    public void bluetoothErrorsComeBackAsText() {
        // With nothing connected UnpairBt answers with text other than "Fine" instead of throwing.
        assertNotEquals("Fine", GPSTest.UnpairBt());
        // An invalid address comes back as the text of the adapter's error rather than as "true".
        assertEquals("not-an-address is not a valid Bluetooth address",
                GPSTest.SetAdress("not-an-address", "1234", "id"));

    }

    @Test
    @Config(shadows = ShadowApkDownloadManager.class)
    public void updateIgnoresOtherDownloadsAndArchivesSignedOtherwise() {
        String apk = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/JalnoLor.apk";
        signArchive(apk, "0a0b");
        GPSTest.TryUpdate("http://localhost/JalnoLor.apk");

        // A completion for id 1 belongs to another download, so nothing is started.
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Re-signed with 0c0d, the archive no longer matches the app's 0a0b, so even the
        // completion for id 0 starts no install.
        signArchive(apk, "0c0d");
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));

        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The host's shadow cursor lacks the media type column that getMimeTypeForDownloadedFile reads. */
    @Implements(DownloadManager.class)
    public static class ShadowApkDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            // Answers the package-archive type for any id, the type the install intent then
            // carries.
            return "application/vnd.android.package-archive";
        }
    }

    // ---------------------------------------------------------------- helpers

    private BluetoothDevice device() {
        // The same address always reaches the same shadow device, so a PIN set by GPSTest can be
        // read back here.
        return adapter.getRemoteDevice(ADDRESS);
    }

    private void bond(String name, String address) {
        // Replaces the whole bonded set with this one device.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device)));
    }

    private static Intent bondChange(int from, int to) {
        // Carries both the previous and the new bond state, since the receiver tells a fresh bond
        // by the pair.
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, from)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, to);
    }

    private static void broadcast(Intent intent) {
        // Receivers run on the main looper, which Robolectric leaves paused, so it is idled to
        // deliver the broadcast before the test checks.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LocationManager locationManager() {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    private DownloadManager downloadManager() {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** This app is signed "0a0b"; the archive at apk with the given signature. */
    private void signArchive(String apk, String signature) {
        // The app's own package is given signature 0a0b on every call.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[] {new Signature(signature)};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk, archive);
    }

    private static List<BtGpsThread> readers() {
        List<BtGpsThread> readers = new ArrayList<>();
        // All live threads are scanned because Instance names only the latest reader; a second one
        // would be missed otherwise.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof BtGpsThread && thread.isAlive())
                readers.add((BtGpsThread) thread);
        return readers;
    }

    private static BtGpsThread awaitReader() throws InterruptedException {
        // Waits up to five seconds for SetAdress's background work to publish the reader.
        await(() -> BtGpsThread.Instance != null);
        return BtGpsThread.Instance;
    }

    /** The receiver sends the sentence; returns once the reader has parsed it and taken the LF after it. */
    private static void send(String sentence) throws Exception {
        feed(sentence + "\r\n");
    }

    private static void feed(String bytes) throws Exception {
        // Bytes written to the feeder become readable from the socket's input stream.
        shadowOf(BtGpsThread.Instance.mmSocket).getInputStreamFeeder().write(bytes.getBytes());
        // Zero available bytes means the reader thread has taken everything written; this is the
        // only point where the test waits for that thread.
        await(() -> {
            try {
                return BtGpsThread.Instance.mmSocket.getInputStream().available() == 0;
            } catch (IOException e) {
                // The supplier cannot throw checked exceptions, so an IOException becomes an
                // AssertionError that fails the test.
                throw new AssertionError(e);
            }
        });
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails with "timed out" once five seconds pass without the
        // condition holding.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
