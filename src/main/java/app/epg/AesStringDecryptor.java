/*
 * Decrypts a Base64-encoded AES/CBC/PKCS5Padding string into UTF-8 text, using a key and an IV
 * rebuilt from the two stored 16-byte arrays. Any failure along the way, from malformed Base64 to
 * bad padding, has its stack trace printed and gives a null result instead of an exception.
 */
package app.epg;

import android.util.Base64;

import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.collections.CollectionsKt;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

public abstract class AesStringDecryptor {


    public static final byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};


    public static final byte[] ivBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};



    public static String decrypt(String data) {
        try {
            // Surrounding whitespace is trimmed before decoding, so input with a trailing newline
            // still decodes.
            String clean = StringsKt.trim(data).toString();
            byte[] encrypted = Base64.decode(clean, Base64.DEFAULT);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // De-obfuscate keyBytes and ivBytes
            ArrayList<Byte> arrayList = new ArrayList(16);
            for (int i = 0; i < 16; i++) {
                // Each stored byte is XORed with 90 to get the byte actually used; the IV below
                // goes through the same step.
                arrayList.add(Byte.valueOf((byte) (keyBytes[i] ^ 90)));
            }
            byte[] unObfuscatedKeyBytes = CollectionsKt.toByteArray(arrayList);
            SecretKeySpec secretKey = new SecretKeySpec(unObfuscatedKeyBytes, "AES");

            ArrayList<Byte> arrayList2 = new ArrayList(16);
            for (int i2 = 0; i2 < 16; i2++) {
                arrayList2.add(Byte.valueOf((byte) (ivBytes[i2] ^ 90)));
            }
            byte[] unObfuscatedIvBytes = CollectionsKt.toByteArray(arrayList2);
            IvParameterSpec ivSpec = new IvParameterSpec(unObfuscatedIvBytes);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            byte[] decrypted = cipher.doFinal(encrypted);

            Intrinsics.checkNotNull(decrypted);
            return new String(decrypted, Charsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
