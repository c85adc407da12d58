package jalnolor.app;

/**
 * The type of GPSTest.homeKeyLocker; nothing calls a member of it.
 */
public class HomeKeyLocker {
}
