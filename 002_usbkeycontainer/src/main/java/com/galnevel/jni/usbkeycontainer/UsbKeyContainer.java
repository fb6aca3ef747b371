/*
 * Loads a native library once per JVM, then exposes key containers on a USB key through native
 * methods, with Java helpers that hash data before signing or verifying. The static initializer
 * calls LoadLibUtil.loadLib, which picks a library resource for the operating system and JVM word
 * size, copies it under a lib directory relative to the working directory and loads it, so no
 * native method can run before that succeeds. Instances come only from the static enum methods,
 * all of which start from the native enumContainer. signWithHash and verifyWithHash compute a
 * digest through native calls, prefix it where the algorithm needs that, and pass the result to
 * the native sign or verify.
 */
package com.galnevel.jni.usbkeycontainer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

/**
 * Java包装类
 */
public class UsbKeyContainer {

    /**
     * Selects the digest path in signWithHash and verifyWithHash; HASH_SM3 goes through the SM2 ZA
     * digest rather than digestHash.
     */
    public enum HASH_TYPE {
        HASH_SHA1,
        HASH_SHA256,
        HASH_SM3
    }

    /**
     * Used by enumRSAContainer and enumSM2Container to filter what enumContainer returns.
     */
    public enum CONTAINER_TYPE {
        CONTAINER_RSA,
        CONTAINER_SM2
    }

    private static final String LIB_NAME = "libjni_eskey";
    /**
     * Becomes part of the extracted file name, so each version of this class is tied to its own
     * copy of the native library.
     */
    private static final String VERSION = Version.VERSION;

    /**
     * 动态加载库，根据用户所在的操作系统和JVM位数选择对应的库
     * 运行时将动态库从程序包中拷贝到当前目录的lib目录下，然后加载到JVM空间中
     */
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

        /**
         * Builds a classpath resource path from the operating system and JVM word size; for name
         * libjni_eskey on 64-bit Windows the result is /native/windows/x86_64/libjni_eskey.dll,
         * and on 32-bit Linux /native/linux/x86_32/libjni_eskey.so.
         */
        private static String getResPath(String name) {
            String libResPath;

            // Matches a lowercased substring of os.name, so for example "Windows 10" takes this
            // branch.
            if (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0) {
                // Any value other than "32", including a missing property, selects the x86_64
                // folder.
                if ("32".equals(System.getProperty("sun.arch.data.model"))) {
                    libResPath = RES_SEPARATOR +
                            RES_LIB_PATH +
                            RES_SEPARATOR +
                            WINDOWS_PATH +
                            RES_SEPARATOR +
                            X86 +
                            RES_SEPARATOR +
                            name +
                            WINDOWS_EXT;
                } else {
                    libResPath = RES_SEPARATOR +
                            RES_LIB_PATH +
                            RES_SEPARATOR +
                            WINDOWS_PATH +
                            RES_SEPARATOR +
                            X64 +
                            RES_SEPARATOR +
                            name +
                            WINDOWS_EXT;
                }
            } else if (System.getProperty("os.name").toLowerCase().indexOf("linux") >= 0) {
                if ("32".equals(System.getProperty("sun.arch.data.model"))) {
                    libResPath = RES_SEPARATOR +
                            RES_LIB_PATH +
                            RES_SEPARATOR +
                            LINUX_PATH +
                            RES_SEPARATOR +
                            X86 +
                            RES_SEPARATOR +
                            name +
                            LINUX_EXT;
                } else {
                    libResPath = RES_SEPARATOR +
                            RES_LIB_PATH +
                            RES_SEPARATOR +
                            LINUX_PATH +
                            RES_SEPARATOR +
                            X64 +
                            RES_SEPARATOR +
                            name +
                            LINUX_EXT;
                }
            } else {
                // Any system that is neither Windows nor Linux fails here, before anything is
                // written to disk.
                throw new RuntimeException("unsupport system:" + System.getProperty("os.name"));
            }

            return libResPath;
        }

        /**
         * Synchronized so that two callers cannot extract the same file at once; the result path
         * is the resource path under lib, with the version appended to the file name.
         */
        private static synchronized void loadLib(String libName, String version) {
            String resPath = getResPath(libName);
            // For example, /native/linux/x86_64/libjni_eskey.so becomes
            // lib/native/linux/x86_64/libjni_eskey-0.0.4.so; replaceAll treats libName as a
            // regular expression.
            final String libPath = LIB_PATH + resPath.replace(RES_SEPARATOR, File.separatorChar).replaceAll(libName, libName + '-' + version);

            final File libFile = new File(libPath);
            // Extraction runs only when the file is absent, so an existing file is loaded as it
            // is; putting the version in the name keeps an older extracted copy from being reused.
            if (!libFile.exists()) {//文件不存在，则需要在目录下创建，以便后续使用
                if (!libFile.getParentFile().exists()) {
                    if (!libFile.getParentFile().mkdirs()) {
                        throw new RuntimeException("create lib path fail");
                    }
                }

                // The leading slash makes getResourceAsStream resolve from the classpath root
                // instead of this class's package.
                try (InputStream in = LoadLibUtil.class.getResourceAsStream(resPath)) {
                    if (in == null) {
                        throw new RuntimeException("not found dll resource");
                    }

                    try (FileOutputStream os = new FileOutputStream(libFile)) {
                        BufferedInputStream reader = new BufferedInputStream(in);

                        byte[] buffer = new byte[1024];
                        int len;
                        // Copies until read returns -1 at end of stream.
                        while ((len = reader.read(buffer)) > 0) {
                            os.write(buffer, 0, len);
                        }
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            // System.load needs an absolute path, so the path relative to the working directory is
            // resolved first.
            System.load(libFile.getAbsolutePath());
        }
    }

    /**
     * DER prefix bytes that are placed in front of a digest by concatDigestInfoHashValue;
     * SHA1_INFO holds 15 bytes and SHA256_INFO holds 19.
     */
    private static final byte[] SHA1_INFO = DatatypeConverter.parseHexBinary("3021300906052b0e03021a05000414");
    private static final byte[] SHA256_INFO = DatatypeConverter.parseHexBinary("3031300d060960864801650304020105000420");

    /**
     * The 16-byte ID that digestSM2ZA(byte[]) passes when the caller gives none; getBytes uses the
     * platform default charset.
     */
    private static final byte[] SM2_ZA_DEFAULT_ID = "1234567812345678".getBytes();

    private long cppObjPtr; /**c++对象指针*/

    static {
        // Runs on first use of the class, and if loadLib throws, the class fails to initialize and
        // cannot be used.
        LoadLibUtil.loadLib(LIB_NAME, VERSION);
    }

    /**
     * Hands the native handle to ReleaseCppObjPtr when the object is collected, and then zeroes
     * the field.
     */
    @Override
    protected void finalize() {
        //disposeCppObjPtr
        ReleaseCppObjPtr(cppObjPtr);
        System.out.println("finalize");
        cppObjPtr = 0L;
    }

    /**-------------native method from libs----------------------*/
    private static native void ReleaseCppObjPtr(long objPtr);

    /**
     * 枚举密钥第一步，该步会罗列所有密钥容器
     *
     * @return 罗列出来的所有容器
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    private static native UsbKeyContainer[] enumContainer() throws RuntimeException;

    /**
     * 校验客户PIN
     *
     * @param usrPin 用户提供的文本类型PIN值
     * @return true 代表校验通过，false 代表校验不通过
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public native boolean verifyPin(String usrPin) throws RuntimeException;

    /**
     * 剩余尝试次数
     *
     * @return 剩余次数
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public native int remmainRetryTimes() throws RuntimeException;

    /**
     * 容器名
     *
     * @return 容器名
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public native String containerNmae() throws RuntimeException;

    /**
     * 序列号
     *
     * @return 序列号
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public native String serialNumber() throws RuntimeException;

    /**
     * 密钥类型：RSA 还是 SM2
     *
     * @return 类型
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public native CONTAINER_TYPE containerType() throws RuntimeException;

    /**
     * 密钥长度
     *
     * @param isSignKey 获取的是签名密钥的长度还是加密密钥的长度
     * @return 密钥长度
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public native int bitLen(boolean isSignKey) throws RuntimeException;

    /**
     * 导出密钥证书
     *
     * @param isSignCert 导出签名证书
     * @return 签名证书或加密证书数据
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public native byte[] exportCert(boolean isSignCert) throws RuntimeException;

    /**
     * 对源数据使用HASH_TYPE算法进行摘要运算并返回结果
     *
     * @param data     需要被摘要的数据
     * @param hashType 使用的摘要算法
     * @return 摘要算法的结果
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public native byte[] digestHash(byte[] data, HASH_TYPE hashType) throws RuntimeException;

    /**
     * ZA摘要
     *
     * @param data 需要被摘要的数据
     * @param id   用户提供的 ID
     * @return 返回计算的ZA值
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public native byte[] digestSM2ZA(byte[] data, byte[] id) throws RuntimeException;

    /**
     * ZA摘要
     *
     * @param data 需要被摘要的数据
     * @return 计算的ZA值
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public byte[] digestSM2ZA(byte[] data) throws RuntimeException {
        // Same result as calling digestSM2ZA(data, SM2_ZA_DEFAULT_ID).
        return digestSM2ZA(data, SM2_ZA_DEFAULT_ID);
    }

    /**
     * 签名，不进行HASH运算
     *
     * @param data 待签名数据
     * @return 签名数据
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public native byte[] sign(byte[] data) throws RuntimeException;

    /**
     * 验签，不进行HASH运算
     *
     * @param srcData      待验签的数据
     * @param signatureVal 签名的值
     * @return true 验签成功，false 验签失败
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public native boolean verify(byte[] srcData, byte[] signatureVal) throws RuntimeException;

    /**
     * 加密运算
     *
     * @param useSign 指定使用签名密钥还是加密密钥
     * @param plain   需要加密的数据
     * @return 返回的密文
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public native byte[] encrypt(boolean useSign, byte[] plain) throws RuntimeException;

    /**
     * 解密运算
     *
     * @param useSign 指定使用签名密钥还是加密密钥
     * @param cipher  需要解密的数据
     * @return 需要返回的明文
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public native byte[] decrypt(boolean useSign, byte[] cipher) throws RuntimeException;

    /**
     * 附带HASH值
     *
     * @param srcData  待签名数据
     * @param hashType HASH的算法类型
     * @return 签名数据
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public byte[] signWithHash(byte[] srcData, HASH_TYPE hashType) throws RuntimeException {
        // A null hashType throws NullPointerException at the switch itself, before any native
        // call.
        switch (hashType) {
            case HASH_SHA1: {
                // If digestHash returns a 20-byte SHA-1 value, sign receives 15 + 20 = 35 bytes.
                final byte[] dataNeedToSign = concatDigestInfoHashValue(SHA1_INFO, this.digestHash(srcData, hashType));
                return this.sign(dataNeedToSign);
            }
            case HASH_SHA256: {
                // With a 32-byte SHA-256 value, sign receives 19 + 32 = 51 bytes.
                final byte[] dataNeedToSign = concatDigestInfoHashValue(SHA256_INFO, this.digestHash(srcData, hashType));
                return this.sign(dataNeedToSign);
            }
            case HASH_SM3: {
                // No prefix is added and hashType is not passed on, so this equals
                // signWithHash(srcData, SM2_ZA_DEFAULT_ID).
                final byte[] dataNeedToSign = this.digestSM2ZA(srcData);
                return this.sign(dataNeedToSign);
            }
            default:
                // Reached only if a constant is added to HASH_TYPE without a case here.
                throw new RuntimeException("Not support hash type");
        }
    }

    /**
     * 附带HASH值
     *
     * @param data         验签的原数据
     * @param signatureVal 签名值
     * @param hashType     HASH算法的类型
     * @return true 代表验签通过，false 代表验签不通过
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public boolean verifyWithHash(byte[] data, byte[] signatureVal, HASH_TYPE hashType) throws RuntimeException {
        // Builds the same bytes signWithHash(data, hashType) would sign, so a signature made there
        // verifies here with the same hashType.
        switch (hashType) {
            case HASH_SHA1: {
                final byte[] dataNeedToVerify = concatDigestInfoHashValue(SHA1_INFO, this.digestHash(data, hashType));
                return this.verify(dataNeedToVerify, signatureVal);
            }
            case HASH_SHA256: {
                final byte[] dataNeedToVerify = concatDigestInfoHashValue(SHA256_INFO, this.digestHash(data, hashType));
                return this.verify(dataNeedToVerify, signatureVal);
            }
            case HASH_SM3: {
                // Uses the default ID, so a signature made with a custom ID must be checked with
                // verifyWithHash(data, signatureVal, id).
                final byte[] dataNeedToVerify = this.digestSM2ZA(data);
                return this.verify(dataNeedToVerify, signatureVal);
            }
            default:
                throw new RuntimeException("Not support hash type");
        }
    }

    /**
     * 附带ZAHASH值，只有在SM2类型的密钥下才会成功。
     *
     * @param data 待签名数据
     * @param id   用户提供的ID
     * @return 签名数据
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public byte[] signWithHash(byte[] data, byte[] id) throws RuntimeException {
        // The ZA digest uses the caller's ID, and verification must pass the same ID.
        final byte[] dataNeedToSign = this.digestSM2ZA(data, id);
        return this.sign(dataNeedToSign);
    }

    /**
     * 附带ZAHASH值，只有在SM2类型的密钥下才会成功
     *
     * @param data         验签的原数据
     * @param signatureVal 签名值
     * @param id           用户提供的ID
     * @return true 代表验签通过，false 代表验签不通过
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public boolean verifyWithHash(byte[] data, byte[] signatureVal, byte[] id) throws RuntimeException {
        final byte[] dataNeedToVerify = this.digestSM2ZA(data, id);

        return this.verify(dataNeedToVerify, signatureVal);
    }

    /**
     * 当前机器上的所有密钥容器
     *
     * @return 所有容器
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public static List<UsbKeyContainer> enumAllContainer() throws RuntimeException {
        // Copies the native array into a modifiable list; an empty array gives an empty list.
        final List<UsbKeyContainer> res = new ArrayList<>();

        for (UsbKeyContainer cnt : enumContainer()) {
            res.add(cnt);
        }

        return res;
    }

    /**
     * 当前机器上的所有RSA容器
     *
     * @return 所有RSA容器
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public static List<UsbKeyContainer> enumRSAContainer() throws RuntimeException {
        final List<UsbKeyContainer> res = new ArrayList<>();

        for (UsbKeyContainer cnt : enumContainer()) {
            // Makes one native containerType call per container, and if any call throws, the whole
            // enumeration fails.
            if (cnt.containerType() == CONTAINER_TYPE.CONTAINER_RSA) {
                res.add(cnt);
            }
        }

        return res;
    }

    /**
     * 当前机器上的所有SM2容器
     *
     * @return 所有SM2容器
     * @throws RuntimeException 底层失败，会导致原因抛出
     */
    public static List<UsbKeyContainer> enumSM2Container() throws RuntimeException {
        final List<UsbKeyContainer> res = new ArrayList<>();

        for (UsbKeyContainer cnt : enumContainer()) {
            // Same filtering as enumRSAContainer, keeping only CONTAINER_SM2.
            if (cnt.containerType() == CONTAINER_TYPE.CONTAINER_SM2) {
                res.add(cnt);
            }
        }

        return res;
    }

    /**
     * DigestInfo ::= SEQUENCE {
     * digestAlgorithm AlgorithmIdentifier,
     * digest OCTET STRING
     * }
     *
     * @return 摘要信息(DER 编码)
     */
    private static byte[] concatDigestInfoHashValue(byte[] info, byte[] value) {
        // Result length is info.length + value.length, with the prefix first and the digest after
        // it.
        final byte[] res = new byte[info.length + value.length];
        System.arraycopy(info, 0, res, 0, info.length);
        System.arraycopy(value, 0, res, info.length, value.length);
        return res;
    }
}
