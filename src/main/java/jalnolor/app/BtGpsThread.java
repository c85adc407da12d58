/*
 * Reads NMEA sentences from a Bluetooth GPS receiver and passes its position, satellite count,
 * altitude and time on to GPSTest. run() first opens the RFCOMM socket through tryConnect. It then
 * reads the input stream one byte at a time into a buffer until a sentence that starts with '$'
 * ends in a carriage return, parses GGA and RMC sentences from it, and repeats while
 * GPSTest.Instance.isConnected holds. Parsed values go into static fields that other code reads,
 * and Instance points at this thread once its stream is open. SendData writes over the same
 * socket, and socketClose closes it.
 */
package jalnolor.app;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.location.Location;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class BtGpsThread extends Thread {
    /**
     * Created by tryConnect and closed by socketClose; it stays null if reflection or the device
     * lookup failed.
     */
    public BluetoothSocket mmSocket = null;
    /**
     * The pattern matches the RMC date field and time field joined by a space, and is static, so
     * every instance shares it.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy HHmmss.SSS");
    private final UUID MY_UUID = UUID.fromString("FA87C0d1-AFAC-11DE-8A39-0800200C9A67");
    private InputStream inStream = null;
    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
    private OutputStream mmOutStream = null;
    private final BluetoothDevice mmDevice;
    private GPSTest mGpsTest;
    private int tempNbStats = 0;
    private int nbOkSentences = 0;
    public static int satViewCount = 0;
    /**
     * Set from field 7 of the most recent GGA sentence.
     */
    public static int satUseCount = 0;
    public static float altitude = 0.0f;
    public static BtGpsThread Instance;
    /**
     * Set from field 8 of the most recent GGA sentence and later used to derive the location
     * accuracy; it stays 0 until a GGA sentence parses.
     */
    public static float hdop;
    // NMEA ddmm.mmmm -> decimal degrees
    static float lonLatToDecimal(float llVal) {
        // For 5530.5, floor(55.305) gives 55 and 30.5 / 60 gives 0.5083, so the result is 55.5083;
        // the caller applies the hemisphere sign.
        return (float) Math.floor(llVal / 100.0) + (float) (llVal % 100f / 60.0);
    }

    int emptyPolls = 0;
    boolean countingEmptyPolls = false;
    //---------------------------------------------------------------------------------
    @SuppressWarnings("JavaReflectionMemberAccess")
    public BtGpsThread(BluetoothDevice device, GPSTest gpsTest) //constructor
    {
        // Only stores the arguments; no connection is made until run calls tryConnect.
        mGpsTest = gpsTest;
        mmDevice = device;
    }
    //---------------------------------------------------------------------------------
    private void tryConnect()
    {
        // With no device, both streams stay null and run returns at once.
        if (mmDevice == null)
            return;
        try {
            // createRfcommSocket is not part of the public BluetoothDevice API, so it is looked up
            // by reflection and called with RFCOMM channel 1.
            Method m = mmDevice.getClass().getMethod("createRfcommSocket", int.class);
            mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);
            // connect blocks until it succeeds or throws; on failure the catch reports the error
            // and inStream stays null, which ends run.
            mmSocket.connect();
            // Both streams start null, so the loop runs at least once and stops as soon as
            // getInputStream returns a stream.
            while (inStream == null && mmOutStream == null)
                inStream = mmSocket.getInputStream();
            mmOutStream = mmSocket.getOutputStream();
        } catch (Exception e) {
            // An exception thrown through reflection carries no message of its own.
            GPSTest.Instance.onTextChanged(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }
    //---------------------------------------------------------------------------------
    public void SendData(String data)
    {
        // Uses the platform default charset. Nothing is sent until tryConnect has opened the
        // output stream.
        byte[] b = data.getBytes();

        if (mmOutStream == null)
            return;
        try {
            // Writes one byte per call; any write failure is dropped without notice.
            for (int c = 0; c < b.length; c++)
                mmOutStream.write(b[c]);
        } catch (Exception e) {
        }
    }
    //=================================================================================
    public void run()
    {
        // Number of bytes of the current sentence held in buf; it survives passes through the loop
        // because of the continue below.
        int len = 0;

        tryConnect();
        // A failed connection ends the thread without setting Instance.
        if (inStream == null) {
            return;
        }

        Instance = this;
        // Since each read adds at most one byte and parsing is forced above 1000 bytes, len never
        // reaches the end of this 1024-byte buffer.
        byte[] buf = new byte[1024];
        while (GPSTest.Instance.isConnected) {
            try {
                if (inStream == null)
                    GPSTest.Instance.UnpairBt();
                else if (inStream.available() > 0) {
                    // Reading a single byte at offset len lets the carriage-return check below
                    // look at exactly the newest byte.
                    int realLen = inStream.read(buf, len, 1);
                    len += realLen;
                    countingEmptyPolls = true;
                    emptyPolls = 0;
                } else {
                    // Counts empty polls after the last received byte. After 50000 of them,
                    // countingEmptyPolls is cleared and counting stops until data arrives again.
                    if (countingEmptyPolls) {
                        emptyPolls++;
                        if (emptyPolls >= 50000) {
                            countingEmptyPolls = false;
                        }
                    }
                }
                // A byte other than '$' at buf[0] falls through to the reset of len, so stray
                // bytes before a sentence are overwritten until a '$' lands at the start.
                if (buf[0] == '$') {
                    boolean parseSuccess = false;

                    // The sentence is parsed even without a carriage return once it is longer than
                    // 1000 bytes.
                    if (len > 1000) {//Громадное предложение
                        parseSuccess = true;
                    }
                    if (len > 0) {
                        if (buf[len - 1] == '\r')
                            parseSuccess = true;
                    }
                    // continue skips the reset of len, so the partial sentence keeps growing on
                    // the next pass.
                    if (!parseSuccess)
                        continue;

                    // A position that fails to parse stays NaN, and no location is published below.
                    float latitude = Float.NaN, longitude = Float.NaN, speed = 0.0f;
                    float bearing = 0;

                    // The text still includes the trailing carriage return.
                    String str = new String(buf, 0, len);
                    if (GPSTest.Instance != null)
                        GPSTest.nmeaString += str;
                    //let's see what do we need to parse
                    if (str.substring(0, 6).compareTo("$GNGGA") == 0) {
                        String[] detailed = str.split(",");
                        if (detailed.length > 7)
                            try {
                                satUseCount = Integer.parseInt(detailed[7]);
                                hdop = Float.parseFloat(detailed[8]);
                                GPSTest.Instance.onSatChanged(satUseCount);
                                GPSTest.Instance.OnAltChanged(Float.parseFloat(detailed[9])); //meters
                            } catch (Exception e) {
                            }
                    }

                    if (str.substring(0, 6).compareTo("$GPGGA") == 0) {//Data
                        String[] detailed = str.split(",");
                        if (detailed.length > 7)
                            try {
                                satUseCount = Integer.parseInt(detailed[7]);
                                hdop = Float.parseFloat(detailed[8]);
                                GPSTest.Instance.onSatChanged(satUseCount);
                                GPSTest.Instance.OnAltChanged(Float.parseFloat(detailed[9])); //meters
                            } catch (Exception e) {
                            }
                    }
                    // RMC fields used here: 1 time, 3 and 4 latitude and hemisphere, 5 and 6
                    // longitude and hemisphere, 7 speed, 8 course, 9 date.
                    if (str.substring(0, 6).compareTo("$GPRMC") == 0 || //main??
                            str.substring(0, 6).compareTo("$GNRMC") == 0) {//Main data, with speed!
                        try {
                            String[] detailed = str.split(",");
                            try {
                                if (detailed.length >= 10) {
                                    // The date and time are parsed and formatted with the same
                                    // pattern; if parsing fails, GPSTest.currentDate keeps its
                                    // earlier value.
                                    Date gpsDate = dateFormat.parse(detailed[9] + " " + detailed[1]);
                                    GPSTest.currentDate = dateFormat.format(gpsDate);
                                }
                            } catch (Exception e) {
                            }
                            if (detailed.length >= 7) {
                                try {
                                    latitude = Float.parseFloat(detailed[3]);
                                    latitude = lonLatToDecimal(latitude);
                                } catch (Exception e) {
                                }
                                // Negating a NaN leaves it NaN, so a failed parse still blocks
                                // publishing.
                                if (detailed[4].compareTo("S") == 0)
                                    latitude = -latitude;                       // South
                                try {
                                    longitude = Float.parseFloat(detailed[5]);
                                    longitude = lonLatToDecimal(longitude);
                                } catch (Exception e) {
                                }
                                if (detailed[6].compareTo("W") == 0)            // West??
                                    longitude = -longitude;
                                try {
                                    speed = 0;
                                    bearing = 0;
                                    speed = Float.parseFloat(detailed[7]);
                                    // RMC speed is in knots and Location takes m/s, so 10 knots
                                    // become 5.144.
                                    speed *= 1.852 / 3.6; //Knaut
                                }catch (Exception e){}
                                try {
                                    if (detailed.length >= 8)
                                        bearing = Float.parseFloat(detailed[8]);
                                }catch (Exception e){}
                            }
                        } catch (Exception e) {
                        }

                        // Speed and bearing fall back to 0 when their fields are missing or fail
                        // to parse.
                        if (!Float.isNaN(latitude) && !Float.isNaN(longitude))
                        try {
                            Location newLocation = new Location("");
                            newLocation.setLatitude(latitude);
                            newLocation.setLongitude(longitude);
                            newLocation.setSpeed(speed);
                            newLocation.setBearing(bearing);
                            // Uses the HDOP of the last GGA sentence; an HDOP of 1.2 gives an
                            // accuracy of 6.
                            newLocation.setAccuracy(hdop * 5);
                            // Connected is set before the location is handed over.
                            GPSTest.Instance.Connected = true;
                            GPSTest.Instance.onBluetoothLocationChanged(newLocation);
                        } catch (Exception e) {}
                    }
                }
                // sentence handled or no '$' at start: start filling the buffer again
                len = 0;
            } catch (Exception e) {
            }
        }
    }
    //---------------------------------------------------------------------------------
    public void socketClose() {
        // Can be called even if no socket was created; a close failure is ignored.
        try {
            if (mmSocket != null)
                mmSocket.close();
        } catch (IOException e) { }
    }
    //---------------------------------------------------------------------------------
}
