// Compile-only stand-in for Huawei LocationRequest; the build uses Google Play services.
package com.huawei.hms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Setters ignore their value and getters give 0, while HMS keeps what was set.
     */
    public long getInterval() {
        return 0L;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public long getFastestInterval() {
        return 0L;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public int getPriority() {
        return 0;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public float getSmallestDisplacement() {
        return 0f;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        return this;
    }
}
