/*
 * Stand-in for the Nokia UI API's DeviceControl (the phone's own API, served by no registry).
 * The vibration motor is a device the host does not have, so startVibra does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void startVibra(int frequency, long duration) {
	}
}
