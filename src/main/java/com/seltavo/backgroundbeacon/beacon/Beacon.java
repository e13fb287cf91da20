/*
 * Holds one beacon's UUID, major, minor, transmit power and device address. The setters, also used
 * by the public constructors, turn negative major or minor values into null and reject values
 * above 65535. A slash-separated text form is produced by toString and parsed back by fromString.
 * Parcel support writes the five fields in a fixed order that the private constructor reads back.
 * Equality and hashing use UUID, major, minor and txPower but not the device address.
 */
package com.seltavo.backgroundbeacon.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.UUID;

public class Beacon implements IBeacon, Parcelable {
	private UUID uuid;
	private Integer major, minor, txPower;
	private String deviceAddress;

	public Beacon() {
	}

	/**
	 * Leaves txPower null.
	 */
	public Beacon(UUID uuid, Integer major, Integer minor) {
		this(uuid, major, minor, null);
	}

	public Beacon(UUID uuid, Integer major, Integer minor, Integer txPower) {
		// Goes through the setters so that the major and minor range rules also apply at
		// construction.
		setUUID(uuid);
		setMajor(major);
		setMinor(minor);
		setTxPower(txPower);
	}

	@Override
	public UUID getUUID() {
		return uuid;
	}

	@Override
	public Integer getMajor() {
		return major;
	}

	@Override
	public Integer getMinor() {
		return minor;
	}

	public void setUUID(UUID uuid) {
		this.uuid = uuid;
	}

	/**
	 * A null value is stored as is; a negative value such as -1 is stored as null; 65535 is
	 * accepted, and 65536 throws IllegalArgumentException.
	 */
	public void setMajor(Integer major) {
		if(major != null) {
			if (major < 0)
				major = null;
			else if (major > 65535)
				throw new IllegalArgumentException("Max value for major is 65535.");
		}

		this.major = major;
	}

	/**
	 * Applies the same null, negative and upper-limit rules as setMajor.
	 */
	public void setMinor(Integer minor) {
		if(minor != null) {
			if (minor < 0)
				minor = null;
			else if (minor > 65535)
				throw new IllegalArgumentException("Max value for minor is 65535.");
		}

		this.minor = minor;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public Integer getTxPower() {
		return txPower;
	}

	public void setTxPower(Integer txPower) {
		this.txPower = txPower;
	}

	@Override
	public String toString() {
		return toString(false);
	}

	@Override
	public boolean equals(Object o) {
		Beacon other;
		if(o instanceof Beacon) {
			other = (Beacon)o;
		} else {
			return false;
		}

		// Two fields match when both are null or when they are equal. deviceAddress is not
		// compared, so beacons that differ only in address are equal. hashCode uses the same four
		// fields, which keeps the two consistent.
		return
			(getUUID() == null && other.getUUID() == null || getUUID() != null && getUUID().equals(other.getUUID())) &&
			(getMajor() == null && other.getMajor() == null || getMajor() != null && getMajor().equals(other.getMajor())) &&
			(getMinor() == null && other.getMinor() == null || getMinor() != null && getMinor().equals(other.getMinor())) &&
			(getTxPower() == null && other.getTxPower() == null || getTxPower() != null && getTxPower().equals(other.getTxPower()));
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {
			getUUID(),
			getMajor(),
			getMinor(),
			getTxPower()
		});
	}

	/**
	 * When either extra field is set, both are appended and a missing one prints as "null"; for
	 * example txPower -59 with no address gives "uuid/1/2/-59/null".
	 */
	public String toString(boolean fullDescription) {
		String str = getUUID() + "/" + getMajor() + "/" + getMinor();
		if(fullDescription && (getTxPower() != null || getDeviceAddress() != null)) {
			str += "/" + getTxPower() + "/" + getDeviceAddress();
		}

		return str;
	}

	public static Beacon fromString(String str) {
		if(str == null) {
			throw new NullPointerException("Beacon string cannot be empty.");
		}

		// Three parts give uuid/major/minor; a fourth and fifth add txPower and the device
		// address. Fewer than three or more than five parts is rejected.
		String parts[] = str.split("/");
		if(parts.length < 3 || parts.length > 5) {
			throw new IllegalArgumentException("Beacon string is in incorrect format (uuid/major/minor)");
		}

		UUID uuid = null;
		Integer major = null, minor = null;

		// The literal "null", in any case, or a blank part leaves the field null; this matches how
		// toString prints fields that are null.
		if(!"null".equalsIgnoreCase(parts[0]) && parts[0].trim().length() > 0) {
			try {
				uuid = UUID.fromString(parts[0]);
			} catch (IllegalArgumentException ex) {
				throw new IllegalArgumentException("UUID is in incorrect format.");
			}
		}

		if(!"null".equalsIgnoreCase(parts[1]) && parts[1].trim().length() > 0) {
			try {
				major = Integer.parseInt(parts[1]);
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException("Major is in incorrect format.");
			}
		}

		if(!"null".equalsIgnoreCase(parts[2]) && parts[2].trim().length() > 0) {
			try {
				minor = Integer.parseInt(parts[2]);
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException("Minor is in incorrect format.");
			}
		}

		// The constructor applies the setter rules, so "u/-1/2" gives a null major and "u/70000/2"
		// throws IllegalArgumentException.
		Beacon b = new Beacon(uuid, major, minor);

		if(parts.length > 3 && parts[3].trim().length() > 0) {
			try {
				// A txPower that does not parse is ignored, and the field stays null.
				b.setTxPower(Integer.parseInt(parts[3]));
			} catch (NumberFormatException ex) { }
		}

		if(parts.length > 4 && parts[4].trim().length() > 0) {
			b.setDeviceAddress(parts[4]);
		}

		return b;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the private Parcel constructor. writeValue
		// keeps null Integers, so absent fields survive the trip.
		dest.writeString(getUUID() != null ? getUUID().toString() : null);
		dest.writeValue(getMajor());
		dest.writeValue(getMinor());
		dest.writeValue(getTxPower());
		dest.writeString(getDeviceAddress());
	}

	/**
	 * Reads the fields back in the order writeToParcel wrote them. It assigns the fields directly,
	 * so the setter range rules are not applied, and a UUID string that cannot be parsed leaves
	 * uuid null.
	 */
	private Beacon(Parcel in) {
		String strUUID = in.readString();
		if(strUUID != null && strUUID.length() > 0) {
			try {
				uuid = UUID.fromString(strUUID);
			} catch (IllegalArgumentException e) { }
		}

		major = (Integer)in.readValue(Integer.class.getClassLoader());
		minor = (Integer)in.readValue(Integer.class.getClassLoader());
		txPower = (Integer)in.readValue(Integer.class.getClassLoader());
		deviceAddress = in.readString();
	}

	public static final Parcelable.Creator CREATOR =
			new Parcelable.Creator() {
            @Override
            public Beacon createFromParcel(Parcel in) {
                return new Beacon(in);
            }

            @Override
            public Beacon[] newArray(int size) {
                return new Beacon[size];
            }
        };
}
