/*
 * Wraps a native USB key library in a Java class whose instances each stand for one key container.
 * The static initializer has LoadLibUtil copy the platform's native library from the classpath
 * into a versioned file under a relative lib directory, then load it. The enum methods get
 * containers from nativeEnumContainer, and each instance method forwards to a native method. Every
 * native call runs under one static ReentrantLock. When initLockDevOption has set lockDevFlag,
 * each call is also wrapped in nativeLockDev and nativeUnlockDev with the configured timeout.
 */
package com.galnevel.jni.usbkeycontainer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class UsbKeyContainer {
    /**
     * Becomes part of the extracted library's file name, so a different VERSION extracts to a new
     * file instead of reusing an old one.
     */
    private static final String VERSION = Version.VERSION;
    private static final String LIB_NAME = "libjni_eskey";
    /**
     * Static, so one lock orders native calls across all instances and the static enumeration.
     * Being reentrant, a thread that holds it may call another locked method, as digestSM2ZA(data)
     * does.
     */
    private static final ReentrantLock globalLock = new ReentrantLock();

    /**
     * getHashInfo puts this before the SHA-1 hash that nativeDigestHash returns. It is 15 bytes,
     * so a 20-byte hash gives 35 bytes to nativeSign or nativeVerify.
     */
    private static final byte[] SHA1_INFO = {
            (byte) 0x30, (byte) 0x21, (byte) 0x30, (byte) 0x09,
            (byte) 0x06, (byte) 0x05, (byte) 0x2b, (byte) 0x0e,
            (byte) 0x03, (byte) 0x02, (byte) 0x1a, (byte) 0x05,
            (byte) 0x00, (byte) 0x04, (byte) 0x14
    };

    /**
     * getHashInfo puts these 19 bytes before the SHA-256 hash, so a 32-byte hash gives 51 bytes.
     */
    private static final byte[] SHA256_INFO = {
            (byte) 0x30, (byte) 0x31, (byte) 0x30, (byte) 0x0d,
            (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86,
            (byte) 0x48, (byte) 0x01, (byte) 0x65, (byte) 0x03,
            (byte) 0x04, (byte) 0x02, (byte) 0x01, (byte) 0x05,
            (byte) 0x00, (byte) 0x04, (byte) 0x20
    };

    /**
     * 16 bytes, used both by the one-argument digestSM2ZA and by the HASH_SM3 branch of
     * getHashInfo.
     */
    private static final byte[] SM2_ZA_DEFAULT_ID = "1234567812345678".getBytes();

    /**
     * Read under globalLock by every wrapper and by enumAllContainer. Only the static initializer
     * and initLockDevOption write it, and it applies to all instances at once.
     */
    private static boolean lockDevFlag;
    /**
     * Passed unchanged as the millis argument of nativeLockDev and nativeEnumContainer.
     */
    private static int lockDevTimeout;

    /**
     * The result has digestinfo.length + hash.length bytes, with the prefix first. Neither input
     * array is changed.
     */
    private static byte[] concatDigestInfoHashValue(byte[] digestinfo, byte[] hash) {
        byte[] digest = new byte[digestinfo.length + hash.length];
        System.arraycopy(digestinfo, 0, digest, 0, digestinfo.length);
        System.arraycopy(hash, 0, digest, digestinfo.length, hash.length);
        return digest;
    }

    static {
        // Runs before any native method can be called. A RuntimeException thrown here surfaces as
        // ExceptionInInitializerError, and the class then cannot be used.
        LoadLibUtil.loadLib(LIB_NAME, VERSION);

        lockDevFlag = false;
        lockDevTimeout = 5000;
    }

    private static final class LoadLibUtil {
        private static final String LIB_PATH = "lib";
        private static final Character RES_SEPARATOR = '/';
        private static final String RES_LIB_PATH = "native";
        private static final String WINDOWS_PATH = "windows";
        private static final String LINUX_PATH = "linux";
        private static final String X86 = "x86_32";
        private static final String X64 = "x86_64";
        private static final String WINDOWS_EXT = ".dll";
        private static final String LINUX_EXT = ".so";

        // windows:"/native/windows/x86_32/file.dll"
        // linux:"/native/linux/x86_32/file.so"
        private static String getResPath(String name) {
            String libResPath;

            // The OS is matched by substring of the lowercased os.name, so any name containing
            // "windows" selects the .dll layout.
            if (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0) {
                // Only the exact value "32" selects x86_32. Any other value, or a missing
                // property, selects x86_64.
                if ("32".equals(System.getProperty("sun.arch.data.model"))) {
                    libResPath = RES_SEPARATOR + RES_LIB_PATH + RES_SEPARATOR +
                            WINDOWS_PATH + RES_SEPARATOR + X86 + RES_SEPARATOR + name + WINDOWS_EXT;
                } else {
                    libResPath = RES_SEPARATOR + RES_LIB_PATH + RES_SEPARATOR +
                            WINDOWS_PATH + RES_SEPARATOR + X64 + RES_SEPARATOR + name + WINDOWS_EXT;

                }
            } else if (System.getProperty("os.name").toLowerCase().indexOf("linux") >= 0) {
                if ("32".equals(System.getProperty("sun.arch.data.model"))) {
                    libResPath = RES_SEPARATOR + RES_LIB_PATH + RES_SEPARATOR +
                            LINUX_PATH + RES_SEPARATOR + X86 + RES_SEPARATOR + name + LINUX_EXT;
                } else {
                    libResPath = RES_SEPARATOR + RES_LIB_PATH + RES_SEPARATOR +
                            LINUX_PATH + RES_SEPARATOR + X64 + RES_SEPARATOR + name + LINUX_EXT;
                }
            } else {
                // Any OS that is neither Windows nor Linux fails here, which in turn fails class
                // initialization.
                throw new RuntimeException("unsupport system:" + System.getProperty("os.name"));
            }

            return libResPath;
        }

        private static synchronized void loadLib(String name, String version) {
            // For example, on 64-bit Linux "/native/linux/x86_64/libjni_eskey.so" becomes
            // "lib/native/linux/x86_64/libjni_eskey-0.1.1.so". The path is relative to the process
            // working directory, and replaceAll treats name as a regular expression.
            String libPath = LIB_PATH + getResPath(name).replace(RES_SEPARATOR, File.separatorChar).replaceAll(name, name + "-" + version);

            File libFile = new File(libPath);
            // An existing file is loaded as it is; its content is not compared with the bundled
            // resource.
            if (!libFile.exists()) {
                if (!libFile.getParentFile().exists()) {
                    if (!libFile.getParentFile().mkdirs()) {
                        throw  new RuntimeException("create lib path fail");
                    }
                }

                // The leading '/' from getResPath makes this an absolute classpath lookup rather
                // than one relative to this class's package.
                try (InputStream in = LoadLibUtil.class.getResourceAsStream(getResPath(name))) {
                    if (in == null) {
                        throw new RuntimeException("not found dll resource");
                    }
                    try (FileOutputStream cache = new FileOutputStream(libFile)) {
                        BufferedInputStream reader = new BufferedInputStream(in);
                        int bytesRead;
                        byte[] buffer = new byte[1024];
                        // read returns -1 at end of stream, which ends the loop.
                        while ((bytesRead = reader.read(buffer)) > 0) {
                            cache.write(buffer, 0, bytesRead);
                        }
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            // System.load accepts only an absolute path, hence getAbsolutePath on the relative lib
            // path.
            System.load(libFile.getAbsolutePath());
        }
    }

    public enum CONTAINER_TYPE {
        CONTAINER_RSA, CONTAINER_SM2
    }

    public enum HASH_TYPE {
        HASH_SHA1, HASH_SHA256, HASH_SM3
    }

    /**
     * The new values take effect on the next locked call by any thread or instance. millis is not
     * range-checked.
     */
    public static void initLockDevOption(boolean flag, int millis) {
        lockDevFlag = flag;
        lockDevTimeout = millis;
    }

    @Override
    protected void finalize() {
        // Releases the native object that cppObjPtr refers to, under globalLock like every other
        // native call. The field is then set to 0.
        globalLock.lock();
        try {
            ReleaseCppObjPtr(cppObjPtr);
        } finally {
            globalLock.unlock();
        }
        System.out.println("finalize");
        cppObjPtr = 0;
    }

    private static native void ReleaseCppObjPtr(long cppObjPtr);

    private static native UsbKeyContainer[] nativeEnumContainer(boolean flag, int millis) throws RuntimeException;

    private native void nativeLockDev(int millis) throws RuntimeException;

    private native void nativeUnlockDev() throws RuntimeException;

    private native boolean nativeVerifyPin(String pin) throws RuntimeException;

    private native int nativeRemmainRetryTimes() throws RuntimeException;

    private native String nativeContainerNmae() throws RuntimeException;

    private native String nativeSerialNumber() throws RuntimeException;

    private native CONTAINER_TYPE nativeContainerType() throws RuntimeException;

    private native int nativeBitLen(boolean bsign) throws RuntimeException;

    private native byte[] nativeExportCert(boolean bsign) throws RuntimeException;

    private native byte[] nativeDigestHash(byte[] data, HASH_TYPE type) throws RuntimeException;

    private native byte[] nativeDigestSM2ZA(byte[] data, byte[] id) throws RuntimeException;

    private native byte[] nativeSign(byte[] dgst) throws RuntimeException;

    private native boolean nativeVerify(byte[] dgst, byte[] sign) throws RuntimeException;

    private native byte[] nativeEncrypt(boolean bsign, byte[] plain) throws RuntimeException;

    private native byte[] nativeDecrypt(boolean bsign, byte[] cipher) throws RuntimeException;


    /**
     * In the shown Java code this is passed only to ReleaseCppObjPtr in finalize, which then
     * zeroes it.
     */
    private long cppObjPtr;

    //PIN码验证
    public boolean verifyPin(String pin) throws RuntimeException {
        // Every public instance method follows this pattern. Take globalLock, and if lockDevFlag
        // is set, call nativeLockDev, run the native call, then call nativeUnlockDev in a finally
        // block, so it runs even when the call throws.
        globalLock.lock();
        try {
            if (lockDevFlag) {
                // If nativeLockDev throws, the inner try is never entered, so no unlock is
                // attempted. The outer finally still releases globalLock.
                nativeLockDev(lockDevTimeout);
                try {
                    return nativeVerifyPin(pin);
                } finally {
                    nativeUnlockDev();
                }
            } else {
                return nativeVerifyPin(pin);
            }
        } finally {
            globalLock.unlock();
        }
    }

    //剩余重试次数
    public int remmainRetryTimes() throws RuntimeException {
        // Same lock and device-lock pattern as verifyPin, returning the native int unchanged.
        globalLock.lock();
        try {
            if (lockDevFlag) {
                nativeLockDev(lockDevTimeout);
                try {
                    return nativeRemmainRetryTimes();
                } finally {
                    nativeUnlockDev();
                }
            } else {
                return nativeRemmainRetryTimes();
            }
        } finally {
            globalLock.unlock();
        }
    }

    //容器名字
    public String containerNmae() throws RuntimeException {
        globalLock.lock();
        try {
            if (lockDevFlag) {
                nativeLockDev(lockDevTimeout);
                try {
                    return nativeContainerNmae();
                } finally {
                    nativeUnlockDev();
                }
            } else {
                return nativeContainerNmae();
            }
        } finally {
            globalLock.unlock();
        }
    }

    //序列号
    public String serialNumber() throws RuntimeException {
        // Same pattern as verifyPin. The returned string comes straight from the native side.
        globalLock.lock();
        try {
            if (lockDevFlag) {
                nativeLockDev(lockDevTimeout);
                try {
                    return nativeSerialNumber();
                } finally {
                    nativeUnlockDev();
                }
            } else {
                return nativeSerialNumber();
            }
        } finally {
            globalLock.unlock();
        }
    }

    //容器类型
    public CONTAINER_TYPE containerType() throws RuntimeException {
        // enumRSAContainer and enumSM2Container call this once per container to filter the
        // enumeration.
        globalLock.lock();
        try {
            if (lockDevFlag) {
                nativeLockDev(lockDevTimeout);
                try {
                    return nativeContainerType();
                } finally {
                    nativeUnlockDev();
                }
            } else {
                return nativeContainerType();
            }
        } finally {
            globalLock.unlock();
        }
    }

    //密钥长度
    public int bitLen(boolean bsign) throws RuntimeException {
        // bsign is passed through unchanged; the same flag also selects the key in exportCert,
        // encrypt and decrypt.
        globalLock.lock();
        try {
            if (lockDevFlag) {
                nativeLockDev(lockDevTimeout);
                try {
                    return nativeBitLen(bsign);
                } finally {
                    nativeUnlockDev();
                }
            } else {
                return nativeBitLen(bsign);
            }
        } finally {
            globalLock.unlock();
        }
    }

    //导出证书
    public byte[] exportCert(boolean bsign) throws RuntimeException {
        globalLock.lock();
        try {
            if (lockDevFlag) {
                nativeLockDev(lockDevTimeout);
                try {
                    return nativeExportCert(bsign);
                } finally {
                    nativeUnlockDev();
                }
            } else {
                return nativeExportCert(bsign);
            }
        } finally {
            globalLock.unlock();
        }
    }

    //杂凑
    public byte[] digestHash(byte[] data, HASH_TYPE type) throws RuntimeException {
        // Calls nativeDigestHash directly. The result is not given the prefix that signWithHash
        // adds for SHA-1 and SHA-256.
        globalLock.lock();
        try {
            if (lockDevFlag) {
                nativeLockDev(lockDevTimeout);
                try {
                    return nativeDigestHash(data, type);
                } finally {
                    nativeUnlockDev();
                }
            } else {
                return nativeDigestHash(data, type);
            }
        } finally {
            globalLock.unlock();
        }
    }

    //杂凑ZA,userId默认使用1234567812345678
    public byte[] digestSM2ZA(byte[] data) throws RuntimeException {
        // Delegates to the two-argument overload with the 16-byte default id, so the lock is taken
        // there.
        return this.digestSM2ZA(data, SM2_ZA_DEFAULT_ID);
    }

    //杂凑ZA
    public byte[] digestSM2ZA(byte[] data, byte[] id) throws RuntimeException {
        globalLock.lock();
        try {
            if (lockDevFlag) {
                nativeLockDev(lockDevTimeout);
                try {
                    return nativeDigestSM2ZA(data, id);
                } finally {
                    nativeUnlockDev();
                }
            } else {
                return nativeDigestSM2ZA(data, id);
            }
        } finally {
            globalLock.unlock();
        }
    }

    //签名
    public byte[] sign(byte[] dgst) throws RuntimeException {
        // dgst goes to the native signer as given. signWithHash builds that input from raw data
        // instead.
        globalLock.lock();
        try {
            if (lockDevFlag) {
                nativeLockDev(lockDevTimeout);
                try {
                    return nativeSign(dgst);
                } finally {
                    nativeUnlockDev();
                }
            } else {
                return nativeSign(dgst);
            }
        } finally {
            globalLock.unlock();
        }
    }

    //验签
    public boolean verify(byte[] dgst, byte[] sign) throws RuntimeException {
        globalLock.lock();
        try {
            if (lockDevFlag) {
                nativeLockDev(lockDevTimeout);
                try {
                    return nativeVerify(dgst, sign);
                } finally {
                    nativeUnlockDev();
                }
            } else {
                return nativeVerify(dgst, sign);
            }
        } finally {
            globalLock.unlock();
        }
    }

    //加密
    public byte[] encrypt(boolean bsign, byte[] plain) throws RuntimeException {
        globalLock.lock();
        try {
            if (lockDevFlag) {
                nativeLockDev(lockDevTimeout);
                try {
                    return nativeEncrypt(bsign, plain);
                } finally {
                    nativeUnlockDev();
                }
            } else {
                return nativeEncrypt(bsign, plain);
            }
        } finally {
            globalLock.unlock();
        }
    }

    //解密
    public byte[] decrypt(boolean bsign, byte[] cipher) throws RuntimeException {
        globalLock.lock();
        try {
            if (lockDevFlag) {
                nativeLockDev(lockDevTimeout);
                try {
                    return nativeDecrypt(bsign, cipher);
                } finally {
                    nativeUnlockDev();
                }
            } else {
                return nativeDecrypt(bsign, cipher);
            }
        } finally {
            globalLock.unlock();
        }
    }

    //RSA/SHAxx模式直接签名
    public byte[] signWithHash(byte[] in, HASH_TYPE type) throws RuntimeException {
        // getHashInfo runs inside the same lock and device-lock bracket as nativeSign. It calls
        // the native methods directly rather than the public wrappers, so no second device lock is
        // taken.
        globalLock.lock();
        try {
            if (lockDevFlag) {
                nativeLockDev(lockDevTimeout);
                try {
                    return nativeSign(getHashInfo(in, type));
                } finally {
                    nativeUnlockDev();
                }
            } else {
                return nativeSign(getHashInfo(in, type));
            }
        } finally {
            globalLock.unlock();
        }
    }

    //RSA/SHAxx模式直接验签
    public boolean verifyWithHash(byte[] in, byte[] sign, HASH_TYPE type) throws RuntimeException {
        // Builds the signed input the same way as signWithHash, so a signature from signWithHash
        // with the same type and data verifies here.
        globalLock.lock();
        try {
            if (lockDevFlag) {
                nativeLockDev(lockDevTimeout);
                try {
                   return nativeVerify(getHashInfo(in, type), sign);
                } finally {
                    nativeUnlockDev();
                }
            } else {
                return nativeVerify(getHashInfo(in, type), sign);
            }
        } finally {
            globalLock.unlock();
        }
    }

    //静态枚举
    public static List<UsbKeyContainer> enumAllContainer() throws RuntimeException {
        // Returns a new mutable list, which is empty when nativeEnumContainer returns an empty
        // array.
        List<UsbKeyContainer> res = new ArrayList<>();

        globalLock.lock();
        try {
            // The flag and timeout are passed as arguments because this is a static call with no
            // instance to lock. A null array would throw NullPointerException in this loop.
            for (UsbKeyContainer cnt : nativeEnumContainer(lockDevFlag, lockDevTimeout)) {
                res.add(cnt);
            }
        } finally {
            globalLock.unlock();
        }

        return res;
    }

    public static List<UsbKeyContainer> enumRSAContainer() throws RuntimeException {
        List<UsbKeyContainer> res = new ArrayList<>();
        for (UsbKeyContainer cnt : enumAllContainer()) {
            // Each containerType call takes globalLock on its own after enumAllContainer has
            // released it. Other threads may run calls between these steps, so the list is not one
            // atomic snapshot.
            if (cnt.containerType() == CONTAINER_TYPE.CONTAINER_RSA) {
                res.add(cnt);
            }
        }
        return res;
    }

    public static List<UsbKeyContainer> enumSM2Container() throws RuntimeException {
        List<UsbKeyContainer> res = new ArrayList<>();
        for (UsbKeyContainer cnt : enumAllContainer()) {
            if (cnt.containerType() == CONTAINER_TYPE.CONTAINER_SM2) {
                res.add(cnt);
            }
        }
        return res;
    }

    /**
     * Only called from signWithHash and verifyWithHash while they hold globalLock, since it calls
     * native methods without locking.
     */
    private byte[] getHashInfo(byte[] in, HASH_TYPE type) {
        // A null type throws NullPointerException at this switch. The default branch is reached
        // only by enum constants not listed here.
        switch (type) {
            case HASH_SHA1:
                return concatDigestInfoHashValue(SHA1_INFO, nativeDigestHash(in, type));
            case HASH_SHA256:
                return concatDigestInfoHashValue(SHA256_INFO, nativeDigestHash(in, type));
            case HASH_SM3:
                // SM3 uses the SM2 ZA digest with the default id and gets no prefix, unlike the
                // SHA branches.
                return nativeDigestSM2ZA(in, SM2_ZA_DEFAULT_ID);
            default:
                throw new RuntimeException("Not support hash type");
        }
    }
}
