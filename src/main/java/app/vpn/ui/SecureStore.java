/*
 * Stores small string values in a private SharedPreferences file, encrypting each one with AES-GCM
 * under a 256-bit key held in the Android Keystore. The key is created on first use. getSecret
 * reverses encrypt and rejects unknown formats. putAllSecrets encrypts every value before touching
 * the file, then commits all changes in one synchronous edit. The install id is stored
 * unencrypted. Instance methods are synchronized on the store, so reads and writes through one
 * instance do not interleave.
 */
package app.vpn.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import su.welnenix.vpn.WelnenixVpnApp;

public final class SecureStore {
    public final SharedPreferences prefs;

    public SecureStore(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences("welnenix_vpn_site_bypass_consent", Context.MODE_PRIVATE);
    }

    /**
     * Mode 1 opens the secure file name; any other value opens the identity file name.
     */
    public SecureStore(WelnenixVpnApp app, int mode) {
        switch (mode) {
            default:
                prefs = app.getSharedPreferences("welnenix_vpn_identity", Context.MODE_PRIVATE);
                return;
            case 1:
                prefs = app.getSharedPreferences("welnenix_vpn_secure", Context.MODE_PRIVATE);
                return;
        }
    }

    public SecureStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    // Stored format: version byte, IV length, IV, ciphertext
    public static String encrypt(String value) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed here: because randomized encryption is required, the keystore picks a
        // fresh IV, which is read back below.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());

        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();

        // The size is two header bytes plus the IV plus the ciphertext, which includes the 16-byte
        // GCM tag. A 12-byte IV and a 5-byte value give 2 + 12 + 21 = 35 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(iv.length + 2 + encrypted.length);
        buffer.put((byte) 1);
        buffer.put((byte) iv.length);
        buffer.put(iv);
        buffer.put(encrypted);

        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
    }

    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with null parameters, before any entry can be read.
        keyStore.load(null);

        Key existing = keyStore.getKey("welnenix_vpn_secure_store_v1", null);
        // If no entry exists, or the entry under this alias is some other type, the code falls
        // through and generates a new key.
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }

        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Limits the key to GCM without padding, so encrypt and getSecret must both use exactly
        // that transformation.
        generator.init(
                new KeyGenParameterSpec.Builder(
                        "welnenix_vpn_secure_store_v1",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                )
                        .setBlockModes("GCM")
                        .setEncryptionPaddings("NoPadding")
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(true)
                        .build()
        );

        return generator.generateKey();
    }

    public synchronized String getSecret(String key) throws ClientException {
        try {
            String encoded = prefs.getString(key, null);
            if (encoded == null) {
                return null;
            }

            try {
                ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(encoded, Base64.NO_WRAP));

                // Requires the two header bytes plus at least one more byte, and requires format
                // version 1.
                if (buffer.remaining() < 3 || buffer.get() != 1) {
                    throw new ClientException("secure_store_format_invalid");
                }

                // The byte is masked so it reads as unsigned. Only a 12-byte IV is accepted, and
                // at least one ciphertext byte must follow it. For example, 30 decoded bytes leave
                // 12 IV bytes and 16 ciphertext bytes.
                int ivLength = buffer.get() & 255;
                if (ivLength != 12 || buffer.remaining() <= ivLength) {
                    throw new ClientException("secure_store_format_invalid");
                }

                byte[] iv = new byte[ivLength];
                buffer.get(iv);

                byte[] encrypted = new byte[buffer.remaining()];
                buffer.get(encrypted);

                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // A tampered value, or one written under a different key, fails the tag check in
                // doFinal and is reported as secure_store_read_failed.
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));

                return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
            } catch (ClientException e) {
                throw e;
            } catch (Exception e) {
                throw new ClientException("secure_store_read_failed", e);
            }
        } catch (Throwable thrown) {
            // Only ClientException is thrown here, as declared.
            throw sneakyThrow(thrown);
        }
    }

    public synchronized String getInstallId() {
        String stored = prefs.getString("install_id", null);

        if (stored != null) {
            try {
                // Passing the value through UUID accepts only parsable ids and returns the
                // canonical lowercase form. Anything else is replaced by a new random id.
                return UUID.fromString(stored).toString();
            } catch (IllegalArgumentException e) {
            }
        }

        String generated = UUID.randomUUID().toString();
        // apply saves in the background and reports no failure, so if the write is lost, a new id
        // is generated on the next call.
        prefs.edit().putString("install_id", generated).apply();

        return generated;
    }

    public synchronized void putSecret(String key, String value) throws ClientException {
        // Goes through putAllSecrets, so a null value deletes the key and an empty name is
        // rejected.
        LinkedHashMap secrets = new LinkedHashMap(1);
        secrets.put(key, value);
        putAllSecrets(secrets);
    }

    public synchronized void putAllSecrets(Map secrets) throws ClientException {
        try {
            try {
                // Every value is encrypted before any edit starts, so a bad name or an encryption
                // error leaves the file unchanged.
                LinkedHashMap encryptedValues = new LinkedHashMap(secrets.size());

                for (Map.Entry entry : (Set<Map.Entry>) secrets.entrySet()) {
                    String key = (String) entry.getKey();

                    if (key == null || key.isEmpty()) {
                        throw new ClientException("secure_store_name_invalid");
                    }

                    encryptedValues.put(
                            key,
                            entry.getValue() == null ? null : encrypt((String) entry.getValue())
                    );
                }

                SharedPreferences.Editor editor = prefs.edit();

                // a null value removes the entry
                for (Map.Entry entry : (Set<Map.Entry>) encryptedValues.entrySet()) {
                    if (entry.getValue() == null) {
                        editor.remove((String) entry.getKey());
                    } else {
                        editor.putString((String) entry.getKey(), (String) entry.getValue());
                    }
                }

                // commit writes synchronously and returns false on failure, which is turned into
                // secure_store_write_failed.
                if (!editor.commit()) {
                    throw new ClientException("secure_store_write_failed");
                }
            } catch (ClientException e) {
                throw e;
            } catch (Exception e) {
                throw new ClientException("secure_store_write_failed", e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public synchronized void removeSecret(String key) {
        // Unlike passing a null value to putAllSecrets, this uses apply and so reports no failure.
        prefs.edit().remove(key).apply();
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns normally. The RuntimeException return type only lets callers write throw
        // sneakyThrow(e), so the compiler sees that the path ends there.
        throw (T) thrown;
    }
}
