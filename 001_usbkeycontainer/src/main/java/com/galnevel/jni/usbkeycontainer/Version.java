package com.galnevel.jni.usbkeycontainer;

/**
 * UsbKeyContainer.VERSION takes this value; it names the extracted library file.
 */
public final class Version {
	// Major.Minor.Patch
	public static final String VERSION = "0.1.1";
}
