/*
 * Bridges a host app to Android location, Bluetooth GPS and device settings through static methods
 * that mostly return strings. The constructor must run first: it stores the context and Instance,
 * registers the Bluetooth receivers, enables the adapter and builds the phone string. Fixes reach
 * the shared static fields in two ways: from the platform LocationManager through
 * onLocationChanged after StartInnerGPS, and from BtGpsThread through onBluetoothLocationChanged,
 * OnAltChanged, onSatChanged and onTextChanged. Getters such as getLocation, getSpeed and GetText
 * read those fields. Other methods launch settings screens, handle the home launcher and screen
 * lock, and download an update.
 */
package jalnolor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

// This is for Connecting to Unity app//
// Gets Altitude and Current Date/////////////////////////
public class GPSTest implements LocationListener {
    /**
     * Set by the constructor and passed as the listener or owner by StartInnerGPS, SetAdress and
     * the connect receiver, so it is null until a GPSTest has been built.
     */
    public static GPSTest Instance;

    // ===========================================================
    // Constants
    // ===========================================================
    private static final String TAG = "GPS_Unity";

    // ===========================================================
    // Fields
    // ===========================================================
    public static LocationManager myLocationManager;
    /**
     * The manager that StartInnerGPS registers Instance on.
     */
    static LocationManager lm;
    static LocationListener gpsLocationListener;
    static LocationListener networkLocationListener;
    static GpsStatus.NmeaListener mNMEAListener;
    /**
     * Latest fix, written by both onLocationChanged and onBluetoothLocationChanged, so whichever
     * source reported last wins. It is null until the first fix and is cleared again by UnpairBt.
     */
    public static Location currentLocation = null;
    public static ComponentName currentComponent;
    public static ComponentName launcherComponent;
    public static ArrayList<GpsSourceBluetooth> sources;
    public static BluetoothAdapter adapter;
    public static BluetoothDevice currentDevice;
    public static Boolean isConnected = false;
    /**
     * Written by onSatChanged and read back by getSattelites.
     */
    public static int satelliteCount;
    public static String DeviceName = "Unknown";
    public static String currentDate = "";
    /**
     * Built once in the constructor as "line number|device id", for example "123|abc".
     */
    public static String phone = "";
    public static float altitude = 0;
    /**
     * The buffer is read and cleared by GetNMEA, so each call returns only what arrived since the
     * previous call.
     */
    public static String nmeaString = "";
    /**
     * The buffer is read and cleared by GetNMEAMonent in the same way as nmeaString.
     */
    public static String nmeaMonentString = "";
    /**
     * Set true once StartInnerGPS registers for platform updates. After that, getSpeed no longer
     * returns "Success" just because the Bluetooth socket is down.
     */
    public static Boolean IsInner = false;
    /**
     * Cleared by UnpairBt and reported as "true" or "false" by getConnected.
     */
    public static boolean Connected = false;
    public static String currentText = "";
    public static Context _context;
    /**
     * Saved by SetAdress and converted into the pairing PIN each time setPin runs.
     */
    public static String PIN = "";
    public static String FindDeviceName = "";
    public static boolean isBluetooth = true;
    public static boolean isNewDevice = true;
    public static HomeKeyLocker homeKeyLocker;
    public String NeedDeviceName = "";
    public BluetoothDevice device = null;

    /**
     * These three strings equal the platform's Bluetooth broadcast action names and are matched
     * against the incoming intent actions.
     */
    String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
    String ACTION_CONNECTED = "android.bluetooth.device.action.ACL_CONNECTED";
    String ACTION_DISCONNECTED = "android.bluetooth.device.action.ACL_DISCONNECTED";

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // There is no isBluetooth check here, so a platform fix replaces a Bluetooth fix as soon
        // as it arrives.
        currentLocation = location;
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }


    public GPSTest(Context context)
    {
        try {
            // Instance and _context are assigned before the receivers are registered, because the
            // receivers and every static method use them.
            Instance = this;
            _context = context;
            sources = new ArrayList<>();

            // Register for pairing request and disconnect broadcasts
            IntentFilter filter = new IntentFilter(ACTION_PAIRING_REQUEST);
            filter.addAction(ACTION_DISCONNECTED);
            BroadcastReceiver mReceiver1 = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    try {

                        String action = intent.getAction();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A pairing request is answered with the stored PIN.
                        if (ACTION_PAIRING_REQUEST.equals(action)) {
                            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (btDevice != null) {
                                setPin(btDevice);
                            }
                        }
                        else if (ACTION_CONNECTED.equals(action)) {
                            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (btDevice != null)
                            {
                                // A new GpsSourceBluetooth, which starts a BtGpsThread, is created
                                // only when no thread or socket exists yet, or when the existing
                                // socket is not connected. A connected socket is left alone.
                                // SetAdress uses the same test.
                                if(BtGpsThread.Instance==null || BtGpsThread.Instance.mmSocket == null )
                                {
                                    setPin(btDevice);
                                    new GpsSourceBluetooth(Instance, btDevice);

                                }
                                else if(BtGpsThread.Instance!=null && BtGpsThread.Instance.mmSocket != null && !BtGpsThread.Instance.mmSocket.isConnected())
                                {
                                    setPin(btDevice);
                                    new GpsSourceBluetooth(Instance, btDevice);

                                }

                            }

                        }
                        else if (ACTION_DISCONNECTED.equals(action))
                        {
                            // A disconnect closes the thread's socket and clears the connection
                            // state and the current fix.
                            UnpairBt();
                        }

                    }
                    catch (Exception ex)
                    {

                    }
                }
            };


            // The first filter has no ACL_CONNECTED action, so connect events reach mReceiver1
            // only through filter1, which is registered below.
            context.registerReceiver(mReceiver1, filter);

            IntentFilter filter1 = new IntentFilter(ACTION_DISCONNECTED);
            filter1.addAction(ACTION_PAIRING_REQUEST);
            filter1.addAction(ACTION_CONNECTED);

            context.registerReceiver(mReceiver1, filter1);
            IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // The handler reacts only to the BONDING to BONDED transition. It then applies the PIN
            // to every bonded device, each in its own try so that one failure does not skip the
            // rest. An outer failure is reported through currentText.
            context.registerReceiver(new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    final String action = intent.getAction();

                    if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                        final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                        final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                        if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                            // Paired.
                            try {
                                BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
                                Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
                                if (pairedDevices != null) {
                                    for (BluetoothDevice device : pairedDevices) {
                                        try {
                                            setPin(device);
                                        }
                                        catch (Exception e)
                                        {

                                        }
                                    }

                                }
                            }
                            catch (Exception e)
                            {
                                onTextChanged(e.getMessage());

                            }

                        }
                    }
                }
            }, bondFilter);

            // The adapter is enabled if it is off and kept in the static field, because SetAdress
            // resolves addresses through it.
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (!adapter.isEnabled()) {
                adapter.enable();
            }

            try {

                TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // If TelephonyManager throws, the first part becomes the fixed no-SIM text instead
                // of the line number.
                phone = tMgr.getLine1Number();
            } catch (Exception ex) {
                phone = "This is tablet with out sim-card";
            }

            try {
                TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                // The literal "null" id falls back to ANDROID_ID. An actual null id throws inside
                // equals and lands in the catch, which appends "|CantGetImeiFromDevice".
                if (telephonyManager.getDeviceId().equals("null")) {
                    phone = phone + "|" + Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);

                } else
                    phone = phone + "|" + telephonyManager.getDeviceId();
            } catch (Exception ex) {
                phone = phone + "|CantGetImeiFromDevice";
            }
            ((Activity) _context).getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);




        } catch (Exception ex) {

        }
    }

    // ===========================================================
    // Methods
    // ===========================================================

    public static String GetDeviceByName(String name)
    {
        // The device name is lowercased but the argument is not, so callers must pass a lowercase
        // name. If several devices match, the last one wins, and "" is returned when none match.
        String address = "";
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices())
        {
            if (device.getName().toLowerCase().equals(name))
                address = device.getAddress();
        }
        return address;
    }


    /**
     * The dialog's button simply dismisses it. The method always returns "Test".
     */
    public static String ShowOriginalText(String OriginalText,String buttonText)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setMessage(OriginalText);
        builder.setPositiveButton(buttonText, null);
        AlertDialog alert = builder.create();

        alert.show();
        return "Test";
    }

    /**
     * If either provider is on, each enabled provider reports to Instance every 1000 ms with no
     * minimum distance. If both are off, a dialog offers to open the location settings. The method
     * returns "Test", or the exception message on failure.
     */
    public static String StartInnerGPS(String message,String yes,String no) {
        try
        {

        if (isLocationServiceEnabled()) {
            // Acquire reference to the LocationManager
            IsInner=true;
            lm = (LocationManager) _context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000,
                        0, Instance);
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,  1000,
                        0, Instance);
            lm.addNmeaListener(new GpsStatus.NmeaListener() {
                @Override
                public void onNmeaReceived(long timestamp, String nmea) {
                }
            });
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);
            alertDialog.setMessage(message).setPositiveButton(yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // this code will be executed after the user taps on the positive button
                    Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    _context.startActivity(settingsIntent);
                }
            })
                    .setNegativeButton(no, null)
                    .create()
                    .show();
        }
        return "Test";
    }
    catch(Exception ex)
    {
        return ex.getMessage();
    }
    }

    /**
     * Each provider is checked in its own try, so a provider that throws counts as disabled. The
     * result is true if either provider is enabled.
     */
    public static boolean isLocationServiceEnabled() {
        LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (gps_enabled || network_enabled)
            return true;
        else
            return false;
    }

    /**
     * The adapter is turned on first. The bonded devices are then joined as "name|address;" each,
     * for example "GPS|addr1;Car|addr2;", giving "" when there are none.
     */
    public static String GetAllMacs()
    {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
        String Ret = "";
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        for (BluetoothDevice bt : pairedDevices)
        {
            Ret+=bt.getName() + "|"+ bt.getAddress()+";";
        }
        return Ret;
    }
public void statusCheck() {
        if (!myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            buildAlertMessageNoGps();
        }

    }
    private void buildAlertMessageNoGps() {

    }

    private static void turnGPSOn() {

    }


    /**
     * Returns "" if the constructor has not run.
     */
    public static String GetPhone() {

        return phone;
    }




    /**
     * Returns "Success" when the Bluetooth socket exists but is down and the platform GPS has not
     * been started, or when there is no fix. Otherwise it returns the fix speed as text, for
     * example 3.5f gives "3.5".
     */
    public static String getSpeed() {

        try {
            if(BtGpsThread.Instance!=null && BtGpsThread.Instance.mmSocket != null && !BtGpsThread.Instance.mmSocket.isConnected() && !IsInner)
                return "Success";

            if (currentLocation != null)
                return currentLocation.getSpeed() + "";
            else
                return "Success";
        } catch (Exception ex) {
            return " ";
        }
    }


    public static String getConnected() {

        try {
            if (Connected) {
                return "true";
            } else {
                return "false";
            }
        } catch (Exception ex) {
            return " ";
        }
    }


    /**
     * With a fix, HDOP is derived as accuracy / 5, so 10 m accuracy gives 2. Without a fix, the
     * coordinates are 0, Quality is 36 and HDOP keeps its default.
     */
    public static GPSLocation getLocation() {
        GPSLocation result = new GPSLocation();
        if (currentLocation != null) {
            result.Latitude = currentLocation.getLatitude();
            result.Longitude = currentLocation.getLongitude();
            result.Altitude = currentLocation.getAltitude();
            result.Quality = currentLocation.getAccuracy();
            result.HDOP = result.Quality / 5;
        } else {
            result.Latitude = 0;
            result.Longitude = 0;
            result.Altitude = 0;
            result.Quality = 36;
        }
        return result;
    }


    public static String GetDate() {
        try {
            return currentDate;

        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Only SattelitesCount is filled in the returned object.
     */
    public static GPSLocation getSattelites() {
              GPSLocation result = new GPSLocation();
        try {

            result.SattelitesCount = satelliteCount;
        } catch (Exception ex) {

             result.SattelitesCount=0;
        }

        return result;
    }



    /**
     * This altitude is kept separately from currentLocation, and GetAltitude reads this field
     * rather than the fix.
     */
    public void OnAltChanged(float alt) {
        altitude = alt;
    }

    public void onSatChanged(int count) {
        satelliteCount = count;

    }

    /**
     * Fixes from the Bluetooth thread are accepted only while isBluetooth is true. It starts true,
     * and ChangeMode only ever sets it true.
     */
    public void onBluetoothLocationChanged(Location location)
    {
        if(isBluetooth)
            currentLocation = location;
    }

    /**
     * Holds the latest message, including errors from the bond receiver, for GetText to return.
     */
    public void onTextChanged(String text)
    {
        currentText=text;

    }




    /**
     * If BtGpsThread.Instance is null, socketClose throws. The Throwable's text is then returned
     * and the flags and fix are left unchanged. On success the method returns "Fine".
     */
    public static String UnpairBt()
    {
        try
        {
            BtGpsThread.Instance.socketClose();
            Connected = false;
            GPSTest.currentLocation = null;
            GPSTest.currentDevice = null;
            GPSTest.isConnected = false;


            System.gc();
            return "Fine";

        }
        catch (Throwable e)
        {
            return e.toString();
        }

    }


    /**
     * The PIN is saved before anything can fail, so later pairing broadcasts use it even when the
     * address is rejected. A malformed address makes getRemoteDevice throw, and its message is
     * returned. The method returns "true" even when an already connected socket means no new
     * source is started.
     */
    public static String SetAdress(String address,String pin,String Identifier)
    {

        PIN = pin;
        try
        {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            currentDevice = device;
            if(BtGpsThread.Instance!=null && BtGpsThread.Instance.mmSocket != null && !BtGpsThread.Instance.mmSocket.isConnected())
                {
                    isConnected = true;
                    new GpsSourceBluetooth(Instance, device);
                }
            else if(BtGpsThread.Instance==null || BtGpsThread.Instance.mmSocket == null )
                {
                    isConnected = true;
                    new GpsSourceBluetooth(Instance, device);
                }
            return "true";
        } catch (Exception ex) {
            return ex.getMessage();
        }

    }

    public static String GetText()
    {
        try {
            return currentText;

        } catch (Exception ex) {
            return "";
        }

    }


    /**
     * Two calls in a row return the buffer and then "" unless new data arrived in between.
     */
    public static String GetNMEA() {
        try {
            String k = nmeaString;
            nmeaString = "";
            return k;

        } catch (Exception ex) {
            return "";
        }

    }

    public static String GetNMEAMonent() {
        try {
            String k = nmeaMonentString;
            nmeaMonentString = "";
            return k;

        } catch (Exception ex) {
            return "";
        }

    }





    /**
     * This package's preferred-activity defaults are cleared before the home intent is sent, so
     * home is no longer bound to this app. The activity is finished and the home screen is then
     * launched as a new task.
     */
    public static String CloseApp() {


        ((Activity)_context).getPackageManager().clearPackagePreferredActivities(((Activity)_context).getPackageName());
        ((Activity)_context).finish();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(i);
        return "";
    }
    public static String LockHome() {

        return "";
    }

    public static String UnLockHome()
    {
        return "";
    }

    /**
     * Sends the home intent. This brings up the launcher choice when no default home is set.
     */
    public static String OpenLauncherPrompt() {


        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(i);
        return "";
    }


    /**
     * The first call, while this component is not an active admin, opens the admin activation
     * screen. Later calls lock the screen immediately. Only SecurityException is caught.
     */
    public static String LockScreen()
    {
        try
        {



            Activity Current = ((Activity)_context);
            currentComponent = new ComponentName(Current, DeviceAdminReceiver.class);

            DevicePolicyManager mgr = (DevicePolicyManager) _context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if(!mgr.isAdminActive(currentComponent))
            {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, currentComponent);
                ((Activity)_context).startActivity(intent);
            }
            else
            {
                mgr.lockNow();
            }


        }
        catch (SecurityException ex)
        {

        }
        return "";
    }

    public static String OpenWifi()
    {

        // Opens the Wi-Fi settings screen through its platform action string.
        _context.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
        return "";
    }

    /**
     * Works the same way as ShowOriginalText: a message dialog with a dismissing button, returning
     * "Test".
     */
    public static String ShowPopup(String OriginalText,String buttonText)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setMessage(OriginalText);
        builder.setPositiveButton(buttonText, null);
        AlertDialog alert = builder.create();

        alert.show();
        return "Test";
    }


    /**
     * The method returns "" right after enqueuing; the install step happens later in the receiver.
     */
    public static String TryUpdate(String UrlUpdate)
    {

        // Any earlier file at the app's downloads directory + "/JalnoLor.apk" is deleted, so the
        // download writes a fresh file at that exact path.
        final String destination = _context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/";
        final String fileName = "JalnoLor.apk";
        final String finalDestination = destination + fileName;
       final Uri uri = Uri.parse("file://" + finalDestination);
       File file = new File(finalDestination);
        if(file.exists())
            file.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(UrlUpdate));
        request.setDescription("Plase, wait");
        request.setTitle("Updating JalnoLor");
        request.setDestinationUri(uri);
        final DownloadManager manager = (DownloadManager) _context.getSystemService(Context.DOWNLOAD_SERVICE);
        final long downloadId = manager.enqueue(request);

        // Opens the downloaded package once the download has finished
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {

                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // ACTION_DOWNLOAD_COMPLETE fires for every download, so other ids are ignored. The
                // receiver unregisters itself on the matching id so it runs only once.
                if (id != downloadId)
                    return;
                _context.unregisterReceiver(this);
                // The installer is opened only if the downloaded package carries the same
                // signatures as the running app.
                if (!isSignedLikeThisApp(finalDestination))
                    return;
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                install.setDataAndType(uri, manager.getMimeTypeForDownloadedFile(downloadId));
                _context.startActivity(install);

            }
        };
        _context.registerReceiver(onComplete, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        return "";
    }

    /**
     * Returns false when the archive cannot be parsed or has no signatures. Arrays.equals compares
     * in order, so the same signatures in a different order do not match.
     */
    private static boolean isSignedLikeThisApp(String apkPath)
    {
        try {
            PackageManager pm = _context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0)
                return false;
            PackageInfo own = pm.getPackageInfo(_context.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String OpenSettings()
    {

        // Opens the main settings screen.
        _context.startActivity(new Intent("android.settings.SETTINGS"));
        return "";

    }




    public static String OpenNetwork()
    {

        // Opens the wireless settings screen.
        _context.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
        return "";

    }

    public static String OpenSound()
    {

        // Opens the sound settings screen.
        _context.startActivity(new Intent("android.settings.SOUND_SETTINGS"));
        return "";

    }

    /**
     * Side effect: when this app is the preferred home, currentComponent and launcherComponent are
     * set to its activity.
     */
    public static boolean isMyLauncherDefault() {
        // Queries the preferred activities for MAIN/HOME. The first one belonging to this package
        // counts.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);

        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);

        final String myPackageName = ((Activity)_context).getPackageName();
        List<ComponentName> activities = new ArrayList<ComponentName>();
        final PackageManager packageManager = ((Activity)_context).getPackageManager();

        packageManager.getPreferredActivities(filters, activities, null);

        for (ComponentName activity : activities) {
            if (myPackageName.equals(activity.getPackageName())) {

                currentComponent = activity;
                GPSTest.launcherComponent = activity;

                return true;
            }
        }
        return false;
    }

    public static String GetAltitude()
    {
        try {

            // Returns the altitude as text, for example 12.5f gives "12.5", or "0.0" before any
            // altitude has arrived.
            return Float.toString(altitude);

        } catch (Exception ex) {
            return "0";
        }
    }


    public static String GetDeviceName()
    {
        try {

            return DeviceName;

        } catch (Exception ex) {
            return "";
        }
    }

    public static String ChangeMode()
    {
        isBluetooth = true;
        return "Changed";
    }


    /**
     * Nothing happens for a null device.
     */
    public static void setPin(BluetoothDevice btDevice) {
        if(btDevice != null)
        {
            try
            {

                Method m = BluetoothDevice.class.getMethod("setPin", byte[].class);
                Method convert = BluetoothDevice.class.getMethod("convertPinToBytes", String.class);
                // convertPinToBytes is static, so the receiver argument passed to invoke is
                // ignored. All steps share one try, so the first failure silently skips the rest,
                // including the pairing confirmation and the dismissal of the user prompt.
                byte[] pinBytes = (byte[]) convert.invoke(BluetoothDevice.class, PIN);
                m.invoke(btDevice, (Object) pinBytes);

                Method m1 = btDevice.getClass().getMethod("setPairingConfirmation", boolean.class);
                m1.invoke(btDevice, true);

                Method m2 = btDevice.getClass().getMethod("cancelPairingUserInput");
                m2.invoke(btDevice);
            }catch(Exception e){}
        }
    }


void Unpair()
{
}

/**
 * The data goes to the running BtGpsThread if there is one. The method always returns "Ok".
 */
public static String SendData(String data)
{
    if(BtGpsThread.Instance != null)
        BtGpsThread.Instance.SendData(data);
    return "Ok";
}

}
