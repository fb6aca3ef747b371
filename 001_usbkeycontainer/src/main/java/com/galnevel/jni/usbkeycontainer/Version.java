package com.galnevel.jni.usbkeycontainer;

/**
 * Same value as UsbKeyContainer.VERSION, which names the extracted library file.
 */
public final class Version {
	// Major.Minor.Patch
	public static final String VERSION = "0.1.1";
}
