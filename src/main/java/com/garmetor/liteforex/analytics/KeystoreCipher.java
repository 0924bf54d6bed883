/*
 * Keeps one RSA key pair in the AndroidKeyStore under a fixed alias. The pair is created on demand
 * for OAEP padding and requires user authentication. It is used to encrypt strings to Base64 and
 * to hand out a decrypt-mode cipher for fingerprint unlock. Each public entry point first runs
 * isReady, which reloads the keystore, creates a new cipher and makes sure the key exists.
 * initCipher then binds that shared static cipher to the public key for encryption or the private
 * key for decryption. Failures are logged and come back as null or false instead of exceptions.
 */
package com.garmetor.liteforex.analytics;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

@TargetApi(Build.VERSION_CODES.M)
public final class KeystoreCipher
{
    // ------ CONSTANTS
    private static final String KEY_PASS_NAME = "liteforex_cabinet_key";

    // ------ VARIABLES
    private static Cipher cipher;
    /**
     * The keystore, generator and cipher are static and replaced on each call, so callers share
     * them with no per-call state.
     */
    private static KeyPairGenerator keyPairGenerator;
    private static KeyStore keyStore;

    /**
     * The cipher comes from the caller, already unlocked by fingerprint authentication. NO_WRAP
     * matches encrypt, and the bytes are turned back into text with the platform default charset,
     * the same one getBytes uses in encrypt. Ciphertext made under a different key fails with bad
     * padding and returns null.
     */
    public static String decrypt(String text, Cipher cipher)
    {
        try
        {
            byte [] encoded = Base64.decode(text, Base64.NO_WRAP);
            return new String(cipher.doFinal(encoded));
        }
        catch(IllegalBlockSizeException | BadPaddingException unused)
        {
            return null;
        }
    }

    public static void deleteKey()
    {
        if(!initKeyStore())
        {
            return;
        }

        try
        {
            keyStore.deleteEntry(KEY_PASS_NAME);
        }
        catch(KeyStoreException e)
        {
            e.printStackTrace();
        }
    }

    public static String encrypt(String text)
    {
        try
        {
            // Returns null if the keystore, cipher or key cannot be prepared, or if encryption
            // fails.
            if(isReady() && initCipher(Cipher.ENCRYPT_MODE))
                return Base64.encodeToString(cipher.doFinal(text.getBytes()), Base64.NO_WRAP);
        }
        catch(IllegalBlockSizeException | BadPaddingException ignored) {}
        return null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean generateKey()
    {
        if(!createKeyPairGenerator())
        {
            return false;
        }

        try
        {
            // Because user authentication is required, private-key decryption only works through a
            // cipher unlocked by the fingerprint CryptoObject. The digests and OAEP padding listed
            // here must match the cipher transformation used in createCipher.
            @SuppressLint("InlinedApi") KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEY_PASS_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setUserAuthenticationRequired(true)
                    .build();
            keyPairGenerator.initialize(spec);
            // Generating the pair stores it under the alias in the AndroidKeyStore; the returned
            // pair object itself is not kept.
            keyPairGenerator.generateKeyPair();
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @SuppressLint("GetInstance")
    private static boolean createCipher()
    {
        try
        {
            cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            return true;
        }
        catch(NoSuchAlgorithmException | NoSuchPaddingException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public static FingerprintManagerCompat.CryptoObject getCryptoObject()
    {
        // The CryptoObject wraps the static cipher just initialized for decryption, which the
        // fingerprint manager then unlocks.
        if(isReady() && KeystoreCipher.initCipher(Cipher.DECRYPT_MODE))
        {
            return new FingerprintManagerCompat.CryptoObject(cipher);
        }
        return null;
    }

    private static boolean ensureKey()
    {
        try
        {
            // A key is generated only when the alias is missing. An existing key is reused so
            // earlier ciphertext stays decryptable.
            return keyStore.containsAlias(KEY_PASS_NAME) ||  generateKey();
        }
        catch(KeyStoreException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean createKeyPairGenerator()
    {
        try
        {
            keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            return true;
        }
        catch(NoSuchAlgorithmException | NoSuchProviderException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean initKeyStore()
    {
        try
        {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore has to be loaded, with a null parameter, before it can be queried.
            keyStore.load(null);
            return true;
        }
        catch(KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean initCipher(int mode)
    {
        try
        {
            keyStore.load(null);
            switch(mode)
            {
                case Cipher.ENCRYPT_MODE:
                    initWithPublicKey(mode);
                    return true;
                case Cipher.DECRYPT_MODE:
                    initWithPrivateKey(mode);
                    return true;
                default:
                    return false;
            }
        }
        catch(KeyPermanentlyInvalidatedException e)
        {
            deleteKey();
            e.printStackTrace();
            return false;
        }
        catch(KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException | InvalidKeySpecException | InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private static void initWithPrivateKey(int mode) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // Keystore keys take no password, so null is passed.
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_PASS_NAME, null);
        cipher.init(mode, privateKey);
    }

    private static void initWithPublicKey(int mode) throws InvalidAlgorithmParameterException, InvalidKeyException,
                                                                   KeyStoreException, NoSuchAlgorithmException, InvalidKeySpecException
    {
        // The public key is rebuilt from its X.509 encoding into a plain key object. The OAEP
        // parameters are passed explicitly: SHA-256 as the main digest and MGF1 with SHA-1.
        PublicKey publicKey = keyStore.getCertificate(KEY_PASS_NAME).getPublicKey();
        KeyFactory kf = KeyFactory.getInstance(publicKey.getAlgorithm());
        PublicKey unrestrictedPublicKey = kf.generatePublic(new X509EncodedKeySpec(publicKey.getEncoded()));
        OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        cipher.init(mode, unrestrictedPublicKey, spec);
    }

    private static boolean isReady()
    {
        // The order matters: ensureKey queries the keystore field that initKeyStore has just
        // loaded, and initCipher later uses the cipher that createCipher made.
        return KeystoreCipher.initKeyStore() && KeystoreCipher.createCipher() && KeystoreCipher.ensureKey();
    }
}
