/*
 * Encrypts short strings with an AES-GCM key held in the Android Keystore under a fixed alias and
 * created on first use. Output is the "v1:" prefix plus unwrapped Base64 of the 12-byte IV
 * followed by the ciphertext and its tag; decrypt splits that layout apart again. Both return null
 * on any failure instead of throwing. isEncrypted checks only the prefix, which callers use to
 * tell these values from unprefixed ones.
 */
package app.util;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public abstract class SecretCipher {
    private static final String ALIAS = "pelnevo_secret_v1";
    private static final String PREFIX = "v1:";
    /**
     * Only the first 12 bytes of the cipher's IV are copied into the output, and decrypt reads
     * back the same 12.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    public static String encrypt(String plain) {
        if (plain == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is given; the key requires randomized encryption, so the provider makes a
            // fresh IV for each call, read back by getIV.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            // Example: 5 UTF-8 bytes give 5 + 16 tag bytes, 33 with the IV, which is 44 Base64
            // characters after the prefix.
            return PREFIX + Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String decrypt(String value) {
        if (!isEncrypted(value)) return null;
        try {
            byte[] raw = Base64.decode(value.substring(PREFIX.length()), Base64.NO_WRAP);
            // Input no longer than the IV holds no ciphertext; a body shorter than the tag fails
            // in doFinal and also returns null.
            if (raw.length <= IV_LENGTH) return null;
            byte[] iv = new byte[IV_LENGTH];
            byte[] encrypted = new byte[raw.length - IV_LENGTH];
            System.arraycopy(raw, 0, iv, 0, IV_LENGTH);
            System.arraycopy(raw, IV_LENGTH, encrypted, 0, encrypted.length);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec spec = new GCMParameterSpec(TAG_BITS, iv);
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), spec);
            // Fails the tag check when the data was altered or was made with another key; the
            // exception is caught and null returned.
            byte[] plain = cipher.doFinal(encrypted);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    public static SecretKey getOrCreateSecretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null is required before the Android keystore can be queried.
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        // Reached only when no secret key exists under the alias; values made with an earlier key
        // under that alias cannot be decrypted with the new one.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }
}
