/*
 * Command-line demo that prints each container's name, serial, type and signing-pair bit length.
 * It picks the container named by the first argument and verifies the PIN given second. It then
 * signs a fixed text and verifies the signature.
 */
import com.galnevel.jni.usbkeycontainer.UsbKeyContainer;

import java.nio.charset.StandardCharsets;

/**
 * Lists the key's containers, verifies the PIN of one and signs some text with a hash.
 * Usage: java -cp <jar> example/UsbKeyExample.java <container> <pin>
 */
public class UsbKeyExample {
    public static void main(String[] args) {
        UsbKeyContainer chosen = null;
        for (UsbKeyContainer c : UsbKeyContainer.enumAllContainer()) {
            System.out.println(c.containerNmae() + "  serial " + c.serialNumber() + "  " + c.containerType()
                    + "  " + c.bitLen(true) + " bits");
            // When names repeat, the last matching container is the one kept.
            if (c.containerNmae().equals(args[0])) {
                chosen = c;
            }
        }
        if (chosen == null) {
            System.out.println("no container " + args[0]);
            System.exit(1);
        }
        if (!chosen.verifyPin(args[1])) {
            // After a wrong PIN the remaining retry count is shown and the program exits with
            // status 1.
            System.out.println("wrong PIN, " + chosen.remmainRetryTimes() + " tries left");
            System.exit(1);
        }
        // SM2 containers sign with SM3; every other type signs with SHA-256.
        UsbKeyContainer.HASH_TYPE hash = chosen.containerType() == UsbKeyContainer.CONTAINER_TYPE.CONTAINER_SM2
                ? UsbKeyContainer.HASH_TYPE.HASH_SM3 : UsbKeyContainer.HASH_TYPE.HASH_SHA256;
        byte[] text = "Hello from the USB key".getBytes(StandardCharsets.UTF_8);
        byte[] signature = chosen.signWithHash(text, hash);
        System.out.println("signed with " + hash + ": " + signature.length + " bytes, verified: "
                + chosen.verifyWithHash(text, signature, hash));
    }
}
