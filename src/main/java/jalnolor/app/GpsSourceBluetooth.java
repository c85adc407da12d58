/*
 * Creating this starts a BtGpsThread that reads from the given device and reports to gpsTest, and
 * onDestroy closes that thread's socket.
 */
package jalnolor.app;

import android.bluetooth.BluetoothDevice;

public class GpsSourceBluetooth extends GpsSource {

        private BtGpsThread mBtGpsThread;

        public GpsSourceBluetooth(GPSTest gpsTest, BluetoothDevice device) {
                super(gpsTest);
                mBtGpsThread = new BtGpsThread(device, gpsTest);
                mBtGpsThread.start();
        }

        @Override
        public void onDestroy() {
                mBtGpsThread.socketClose();
        }
}
