package org.prirerel.mapyourtown;

/** Routing profile; vehicle is the GraphHopper vehicle name. */
public enum TravelMode {
    /**
     * GraphHopper receives the vehicle strings, not the constant names.
     */
    CAR("car"),
    BIKE("bike"),
    FOOT("foot");

    public final String vehicle;

    TravelMode(String vehicle) {
        this.vehicle = vehicle;
    }
}
