package com.seltavo.backgroundbeacon.beacon;

/**
 * Receives beacon events.
 */
public interface BeaconListener {
	/**
	 * Called when a beacon enters proximity
	 *
	 * @param beacon Beacon that was detected
	 */
	public void beaconEntered(IBeacon beacon);

	/**
	 * Called when a beacon leaves proximity
	 *
	 * @param beacon Beacon that left proximity
	 */
	public void beaconExited(IBeacon beacon);

	/**
	 * Called when the beacon is scanned
	 * @param beacon Beacon that was scanned
	 * @param signalStrength Signal strength for the beacon
	 */
	public void beaconScanned(IBeacon beacon, int signalStrength);

	/**
	 * Called when an error occurs during scanning
	 * @param message Error message
	 */
	public void beaconError(String message);
}
