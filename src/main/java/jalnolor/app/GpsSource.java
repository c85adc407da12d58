/*
 * Base for GPS sources, holding the owning GPSTest and satellite counters, with an empty default
 * onDestroy.
 */
package jalnolor.app;

public abstract class GpsSource {
    protected GPSTest gpsTest = null;


    protected int satViewCount = 0;
    protected int satUseCount = 0;

    public GpsSource(GPSTest gpsTest) { this.gpsTest = gpsTest; }

    public void onDestroy() {};
}
