// Stand-in for the absent platform: field encryption (JDK AES, Base64 text with a recognisable prefix).
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Encrypters {

    private static final String PREFIX = "{AES}";
    private static final SecretKeySpec KEY =
            new SecretKeySpec("stand-in-aes-key".getBytes(StandardCharsets.UTF_8), "AES");

    private Encrypters() {
    }

    public static String encode(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KEY);
            return PREFIX + Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
