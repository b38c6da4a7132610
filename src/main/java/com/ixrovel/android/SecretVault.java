/*
 * Encrypts and decrypts strings with an AES-256-GCM key kept in Android Keystore under the alias
 * "ixrovel-content-vault-v1", created on first use and StrongBox-backed when the device allows.
 * seal writes an envelope of version byte 1, an IV-length byte, the IV, and the ciphertext with
 * its 16-byte tag, encoded as URL-safe Base64 without padding or line breaks; open parses and
 * decrypts that layout. Both bind the same fixed associated data, so an envelope opens only with
 * the same key and the same string. seal and open are static synchronized, so calls to them run
 * one at a time on the class lock.
 */
package com.ixrovel.android;

import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import collections.ArrayUtils;

import kotlin.jvm.internal.Intrinsics;

import text.TextCharsets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecretVault {
    public static final SecretVault INSTANCE;
    /**
     * Fed to GCM as associated data on both paths; changing these bytes makes every existing
     * envelope fail authentication.
     */
    public static final byte[] associatedData;

    static {
        SecretVault secretVault = new SecretVault();
        INSTANCE = secretVault;
        byte[] bytes = "IXROVEL-CONTENT-GRANT-v1".getBytes(TextCharsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        associatedData = bytes;
    }

    public static SecretKey createKey(boolean z) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // Purpose 3 is encrypt plus decrypt, and randomized encryption stops callers from
        // supplying their own IV, which is why seal reads the IV back from the cipher.
        KeyGenParameterSpec.Builder randomizedEncryptionRequired = new KeyGenParameterSpec.Builder("ixrovel-content-vault-v1", 3).setKeySize(256).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true);
        // Asking for StrongBox on a device without one makes key generation throw, and
        // loadOrCreateKey handles this by retrying.
        randomizedEncryptionRequired.setIsStrongBoxBacked(z);
        KeyGenParameterSpec build = randomizedEncryptionRequired.build();
        Intrinsics.checkNotNullExpressionValue(build, "build(...)");
        KeyGenerator instance = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        instance.init(build);
        SecretKey generateKey = instance.generateKey();
        Intrinsics.checkNotNullExpressionValue(generateKey, "run(...)");
        return generateKey;
    }

    public static SecretKey loadOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
        instance.load(null);
        Key key = instance.getKey("ixrovel-content-vault-v1", null);
        // An entry under the alias that isn't a secret key is treated as missing, and a new key is
        // generated under the same alias.
        SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
        if (secretKey != null) {
            return secretKey;
        }
        try {
            // Any exception from the StrongBox attempt leads to a second attempt with an ordinary
            // keystore key.
            return createKey(true);
        } catch (Exception unused) {
            return createKey(false);
        }
    }

    private static final String decryptEnvelope(String str) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Flags 11 are URL_SAFE, NO_WRAP and NO_PADDING, the same flags seal uses to encode.
        byte[] decode = Base64.decode(str, 11);
        // 30 bytes is the smallest valid envelope: 2 header bytes, a 12-byte IV and a 16-byte tag.
        if (decode.length < 30 || decode[0] != 1) {
            throw new IllegalArgumentException("invalid vault envelope");
        }
        int i = decode[1] & 255;
        // The IV length must be 12 to 32, and the data must be at least 2 + IV + 16 bytes long;
        // with a 12-byte IV, that means 30 bytes or more.
        if (12 > i || i >= 33 || decode.length <= i + 17) {
            throw new IllegalArgumentException("invalid vault envelope");
        }
        byte[] copyOfRange = ArrayUtils.copyOfRange(decode, 2, i + 2);
        byte[] ciphertext = ArrayUtils.copyOfRange(decode, i + 2, decode.length);
        Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
        INSTANCE.getClass();
        // Mode 2 decrypts with a 128-bit tag; a wrong key, changed bytes or different associated
        // data make doFinal throw AEADBadTagException, a BadPaddingException.
        instance.init(2, loadOrCreateKey(), new GCMParameterSpec(128, copyOfRange));
        instance.updateAAD(associatedData);
        byte[] doFinal = instance.doFinal(ciphertext);
        Intrinsics.checkNotNullExpressionValue(doFinal, "doFinal(...)");
        return new String(doFinal, TextCharsets.UTF_8);
    }

    public static final synchronized String open(String str) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Intrinsics.checkNotNullParameter(str, "envelope");
        return decryptEnvelope(str);
    }

    public static final synchronized String seal(String str) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String encodeToString;
        Intrinsics.checkNotNullParameter(str, "plaintext");
        // An empty plaintext is rejected before any key or cipher work.
        if (str.length() <= 0) {
            throw new IllegalArgumentException("nothing to protect");
        }
        Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
        INSTANCE.getClass();
        // Mode 1 encrypts with no parameters, so the keystore generates a fresh IV for every call.
        instance.init(1, loadOrCreateKey());
        instance.updateAAD(associatedData);
        byte[] bytes = str.getBytes(TextCharsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        byte[] doFinal = instance.doFinal(bytes);
        byte[] iv = instance.getIV();
        int length = iv.length;
        // The IV must fall in the same 12 to 32 byte range that open accepts, or the envelope
        // could not be opened again.
        if (12 > length || length >= 33) {
            throw new IllegalArgumentException("invalid vault IV");
        }
        // The buffer is sized exactly as 2 header bytes + IV + ciphertext with tag, and filled in
        // the order open reads it back.
        encodeToString = Base64.encodeToString(ByteBuffer.allocate(iv.length + 2 + doFinal.length).put((byte) 1).put((byte) iv.length).put(iv).put(doFinal).array(), 11);
        Intrinsics.checkNotNullExpressionValue(encodeToString, "encodeToString(...)");
        return encodeToString;
    }
}
