/*
 * Holds the version string appended to the extracted native library's name.
 */
package com.galnevel.jni.usbkeycontainer;

/**
 * Java版本的版本号，注意Java接口版本号变更时，底层实现部分也需要同步变更
 */
public final class Version {
    public static final String VERSION = "0.0.4";
}
