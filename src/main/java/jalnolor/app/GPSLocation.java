/*
 * Holds one position fix as public fields: coordinates, altitude, quality, HDOP and satellite
 * count.
 */
package jalnolor.app;

/**
 * The fix that getLocation() and getSattelites() hand to Unity, which reads its fields.
 */
public class GPSLocation {
    public double Latitude;
    public double Longitude;
    public double Altitude;
    public float Quality;
    public float HDOP;
    public int SattelitesCount;
}
