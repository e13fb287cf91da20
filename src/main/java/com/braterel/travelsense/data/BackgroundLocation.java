/*
 * Holds one stored fix together with the service's bookkeeping, and converts it to and from
 * Android's Location, template placeholders and Parcels. fromLocation and getLocation copy the fix
 * in each direction. They copy accuracy, speed, bearing and altitude only when the matching flag
 * is set, so an unset value stays unset on both sides. Radius is not part of either copy.
 * writeToParcel and the private Parcel constructor must handle the fields in exactly the same
 * order, with the six flags packed into one boolean array at the end.
 */
package com.braterel.travelsense.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A location as the service stores it: Android's fix plus its row id, the id of the provider that
 * reported it, its sync state and the batch it was sent in. Optional values count only while
 * their has flag is set.
 */
public class BackgroundLocation implements Parcelable {
    /**
     * The three boxed fields may be null. writeToParcel stores them with writeValue, which keeps
     * the null, and the Parcel constructor casts readValue back to the same types.
     */
    private Long locationId;
    private Integer locationProvider;
    private Long batchStartMillis;
    private String provider;
    private double latitude;
    private double longitude;
    private long time;
    private float accuracy;
    private float speed;
    private float bearing;
    private double altitude;
    private float radius;
    private boolean hasAccuracy;
    private boolean hasSpeed;
    private boolean hasBearing;
    private boolean hasAltitude;
    private boolean hasRadius;
    /**
     * Starts true for every new instance and travels as the sixth parcel flag.
     */
    private boolean isValid = true;

    /**
     * Every value other than the provider name keeps its default: numbers are 0, boxed fields
     * null, each has flag false and isValid true.
     */
    public BackgroundLocation(String provider) {
        this.provider = provider;
    }

    /**
     * Copies a fix that a provider reported; the service's provider id goes in locationProvider.
     */
    public static BackgroundLocation fromLocation(Integer locationProvider, Location location) {
        BackgroundLocation l = new BackgroundLocation(location.getProvider());
        l.setLocationProvider(locationProvider);
        l.setTime(location.getTime());
        l.setLatitude(location.getLatitude());
        l.setLongitude(location.getLongitude());
        // Each setter marks its flag, so it is called only when Android has the value; otherwise a
        // missing speed would turn into a set speed of 0.
        if (location.hasAccuracy()) {
            l.setAccuracy(location.getAccuracy());
        }
        if (location.hasSpeed()) {
            l.setSpeed(location.getSpeed());
        }
        if (location.hasBearing()) {
            l.setBearing(location.getBearing());
        }
        if (location.hasAltitude()) {
            l.setAltitude(location.getAltitude());
        }
        return l;
    }

    /**
     * The same fix as Android's Location, for code that measures distances.
     */
    public Location getLocation() {
        // A fresh Location built from the stored values; the row id, locationProvider, batch start
        // and validity are not carried over.
        Location l = new Location(provider);
        l.setTime(time);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        if (hasAccuracy) {
            l.setAccuracy(accuracy);
        }
        if (hasSpeed) {
            l.setSpeed(speed);
        }
        if (hasBearing) {
            l.setBearing(bearing);
        }
        if (hasAltitude) {
            l.setAltitude(altitude);
        }
        return l;
    }

    /**
     * Resolves a template placeholder such as "@latitude"; null for anything else and for an
     * optional value that is not set, so templates write the placeholder text instead.
     */
    public Object getValueForKey(String key) {
        // Matches the whole key, including the @, and a null key throws NullPointerException. With
        // hasSpeed false, "@speed" gives null, while "@latitude" still gives its stored value even
        // when that is 0.0.
        switch (key) {
            case "@id": return locationId;
            case "@provider": return provider;
            case "@locationProvider": return locationProvider;
            // These three autobox to Long or Double, so they never return null.
            case "@time": return time;
            case "@latitude": return latitude;
            case "@longitude": return longitude;
            case "@accuracy": return hasAccuracy ? accuracy : null;
            case "@speed": return hasSpeed ? speed : null;
            case "@bearing": return hasBearing ? bearing : null;
            case "@altitude": return hasAltitude ? altitude : null;
            case "@radius": return hasRadius ? radius : null;
            default: return null;
        }
    }

    public Long getLocationId() { return locationId; }
    public void setLocationId(Long locationId) { this.locationId = locationId; }
    public Integer getLocationProvider() { return locationProvider; }
    public void setLocationProvider(Integer locationProvider) { this.locationProvider = locationProvider; }
    public Long getBatchStartMillis() { return batchStartMillis; }
    public void setBatchStartMillis(Long batchStartMillis) { this.batchStartMillis = batchStartMillis; }
    public String getProvider() { return provider; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public boolean isValid() { return isValid; }
    public void setValid(boolean valid) { this.isValid = valid; }

    public float getAccuracy() { return accuracy; }
    public boolean hasAccuracy() { return hasAccuracy; }
    /**
     * Each setter raises its has flag and no method lowers it again, so a value counts from the
     * first time it is set.
     */
    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
        this.hasAccuracy = true;
    }

    public float getSpeed() { return speed; }
    public boolean hasSpeed() { return hasSpeed; }
    public void setSpeed(float speed) {
        this.speed = speed;
        this.hasSpeed = true;
    }

    public float getBearing() { return bearing; }
    public boolean hasBearing() { return hasBearing; }
    public void setBearing(float bearing) {
        this.bearing = bearing;
        this.hasBearing = true;
    }

    public double getAltitude() { return altitude; }
    public boolean hasAltitude() { return hasAltitude; }
    public void setAltitude(double altitude) {
        this.altitude = altitude;
        this.hasAltitude = true;
    }

    public float getRadius() { return radius; }
    public boolean hasRadius() { return hasRadius; }
    public void setRadius(float radius) {
        this.radius = radius;
        this.hasRadius = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out in declaration order and the Parcel constructor reads them in the same
        // order, so adding a field means changing both places.
        dest.writeValue(locationId);
        dest.writeValue(locationProvider);
        dest.writeValue(batchStartMillis);
        dest.writeString(provider);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(time);
        dest.writeFloat(accuracy);
        dest.writeFloat(speed);
        dest.writeFloat(bearing);
        dest.writeDouble(altitude);
        dest.writeFloat(radius);
        // Flag positions 0 to 5 here must match the indices the constructor reads them from.
        dest.writeBooleanArray(new boolean[] {hasAccuracy, hasSpeed, hasBearing, hasAltitude, hasRadius, isValid});
    }

    private BackgroundLocation(Parcel in) {
        ClassLoader loader = BackgroundLocation.class.getClassLoader();
        locationId = (Long) in.readValue(loader);
        locationProvider = (Integer) in.readValue(loader);
        batchStartMillis = (Long) in.readValue(loader);
        provider = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        time = in.readLong();
        accuracy = in.readFloat();
        speed = in.readFloat();
        bearing = in.readFloat();
        altitude = in.readDouble();
        radius = in.readFloat();
        // Must stay at six, the length writeToParcel writes.
        boolean[] flags = new boolean[6];
        in.readBooleanArray(flags);
        hasAccuracy = flags[0];
        hasSpeed = flags[1];
        hasBearing = flags[2];
        hasAltitude = flags[3];
        hasRadius = flags[4];
        isValid = flags[5];
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel, such as an Intent extra, through
     * the private constructor.
     */
    public static final Parcelable.Creator<BackgroundLocation> CREATOR = new Parcelable.Creator<BackgroundLocation>() {
        public BackgroundLocation createFromParcel(Parcel in) {
            return new BackgroundLocation(in);
        }

        public BackgroundLocation[] newArray(int size) {
            return new BackgroundLocation[size];
        }
    };

    @Override
    public String toString() {
        // Shows accuracy only when it is set, and leaves out speed, bearing, altitude and radius.
        return "BackgroundLocation[" + provider + " " + latitude + "," + longitude + " time=" + time
                + (hasAccuracy ? " acc=" + accuracy : "") + " id=" + locationId + "]";
    }
}
