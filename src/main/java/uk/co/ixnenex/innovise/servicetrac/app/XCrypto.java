package uk.co.ixnenex.innovise.servicetrac.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the values the gateway sends encrypted: a user's mobile password and a location's
 * confidential text. The text is Base64 of a 16-byte IV followed by the AES/CBC/PKCS5Padding
 * cipher text of the UTF-8 value, made with kKEY.
 */
public class XCrypto {

    /**
     * The AES-128 key (Base64) shared with the gateway; it is held only here.
     */
    public static final String kKEY = "1zNsMVG0Fxn30g+Pk6c7Bg==";

    public XCrypto() {
    }

    /**
     * Throws when the text is null or was not encrypted with kKEY. With blnTidy the result is
     * trimmed for display.
     */
    public String decrypt(String strCipherText, boolean blnTidy) throws Exception {
        // The first 16 decoded bytes are the IV and the rest is cipher text. Data shorter than 16
        // bytes makes the IvParameterSpec throw.
        byte[] abytData = Base64.decode(strCipherText, Base64.DEFAULT);
        // A Cipher is made on each call and nothing is kept between calls, so one XCrypto can
        // serve several threads.
        Cipher oCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        oCipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(Base64.decode(kKEY, Base64.DEFAULT), "AES"),
                new IvParameterSpec(abytData, 0, 16));
        // doFinal checks the padding and throws when that check fails, instead of returning text.
        String strText = new String(oCipher.doFinal(abytData, 16, abytData.length - 16), StandardCharsets.UTF_8);
        return blnTidy ? strText.trim() : strText;
    }
}
