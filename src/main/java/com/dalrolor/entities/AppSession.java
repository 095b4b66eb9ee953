package com.dalrolor.entities;

/**
 * What the app knows of where the user is, for the running process: the last location fix and
 * the area (city) chosen or found for it.
 */
public class AppSession {
    private static final AppSession INSTANCE = new AppSession();

    /** The city area; its uid is the city id that hospital lists are filtered by. */
    public Area area;
    /** City name of the last location fix. */
    public String city;
    public String address;
    public String province;
    public String street;
    public String district;
    public double latitude;
    public double longitude;

    private AppSession() {
    }

    public static AppSession getInstance() {
        return INSTANCE;
    }
}
