/*
 * Registers a JCA provider named AndroidKeyStore whose KeyStore and AES KeyGenerator share one
 * static map from alias to key. A KeyGenerator initialized with a KeyGenParameterSpec remembers
 * the spec's alias. generateKey then puts a new random AES key under that alias, so a later
 * KeyStore lookup by the alias finds the same key object. install must run before any code asks
 * for the provider, and each call empties the map.
 */
package epic.mychart.android.library.prelogin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device's "AndroidKeyStore", which the JVM under Robolectric lacks: AES keys generated with a
 * KeyGenParameterSpec are kept in memory under their alias.
 */
public final class InMemoryAndroidKeyStore extends Provider {

    /**
     * The map is static, so every Store, every Generator and every installed provider instance
     * sees it. It is concurrent so test and background threads can use it at the same time.
     */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    private InMemoryAndroidKeyStore() {
        // AndroidKeyStore is the name code passes to KeyStore.getInstance and
        // KeyGenerator.getInstance. Each service entry maps a type to its nested class by name.
        super("AndroidKeyStore", "1.0", "In-memory key store for tests");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Registers an empty key store (again, so its classes are those of the running test). */
    public static void install() {
        // The old provider is removed first because addProvider leaves an already installed
        // provider of the same name in place.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new InMemoryAndroidKeyStore());
        // The map is emptied after the provider swap, so keys from earlier tests are gone.
        KEYS.clear();
    }

    /** The key store: the keys by alias. */
    public static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        /**
         * Only secret keys are held, so the certificate, chain and date queries give null.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        /**
         * Raw key bytes are always wrapped as an AES key.
         */
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { KEYS.put(alias, new SecretKeySpec(key, "AES")); }
        /**
         * Certificate entries are refused with an exception.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Store and load do nothing, because the map is the whole state with no file behind it.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    /** The AES key generator: stores each new key under the spec's alias. */
    public static final class Generator extends KeyGeneratorSpi {
        /**
         * Set by the spec-based init and used by engineGenerateKey as the map key.
         */
        private String alias;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Only a KeyGenParameterSpec carries an alias, so any other spec is rejected.
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is needed");
            }
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        protected void engineInit(SecureRandom random) {
            // Both inits without a spec throw, since no alias would be known.
            throw new InvalidParameterException("A KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new InvalidParameterException("A KeyGenParameterSpec is needed");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // 16 random bytes give a 128-bit AES key.
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // The key is stored before it is returned and replaces any key already under this
            // alias. A null alias would make ConcurrentHashMap throw NullPointerException.
            KEYS.put(alias, key);
            return key;
        }
    }
}
