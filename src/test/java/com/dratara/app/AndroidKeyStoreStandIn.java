package com.dratara.app;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the phone's Android Keystore, which Robolectric does not have: a JCA provider
 * named "AndroidKeyStore" with a key store held in memory for the process (one run is one boot of
 * the phone), AES and HMAC key generators and an EC key-pair generator that keep the generated
 * key under the KeyGenParameterSpec's alias. The keys are plain software keys.
 */
final class AndroidKeyStoreStandIn extends Provider {
    private static final Map<String, Object> ENTRIES = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Android Keystore stand-in");
        putService(new Made(this, "KeyStore", "AndroidKeyStore", Store::new));
        putService(new Made(this, "KeyGenerator", "AES", () -> new Secret("AES", 256)));
        putService(new Made(this, "KeyGenerator", "HmacSHA256", () -> new Secret("HmacSHA256", 256)));
        putService(new Made(this, "KeyPairGenerator", "EC", Pair::new));
    }

    /**
     * Installs the provider. The JCA registry is the JVM's, while each Robolectric sandbox loads
     * its own Android classes, so a provider from another sandbox is replaced.
     */
    static synchronized void install() {
        Provider existing = Security.getProvider("AndroidKeyStore");
        if (existing != null && existing.getClass() == AndroidKeyStoreStandIn.class) return;
        if (existing != null) Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    private interface Factory {
        Object make();
    }

    private static final class Made extends Service {
        private final Factory factory;

        Made(Provider provider, String type, String algorithm, Factory factory) {
            super(provider, type, algorithm, AndroidKeyStoreStandIn.class.getName(), null, null);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object parameter) {
            return factory.make();
        }
    }

    /** Holds the public key, as the certificate Android keeps beside a private key. */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey other) { }
        @Override public void verify(PublicKey other, String provider) { }
        @Override public String toString() { return "AndroidKeyStoreStandIn certificate"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    private static final class Store extends java.security.KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object entry = ENTRIES.get(alias);
            return entry instanceof KeyPair ? ((KeyPair) entry).getPrivate() : (Key) entry;
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override public Certificate engineGetCertificate(String alias) {
            Object entry = ENTRIES.get(alias);
            return entry instanceof KeyPair ? new KeyCertificate(((KeyPair) entry).getPublic()) : null;
        }

        @Override public Date engineGetCreationDate(String alias) { return ENTRIES.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    private static final class Secret extends KeyGeneratorSpi {
        private final String algorithm;
        private int bits;
        private String alias;

        Secret(String algorithm, int bits) {
            this.algorithm = algorithm;
            this.bits = bits;
        }

        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(int size, SecureRandom random) { bits = size; }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(spec instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            KeyGenParameterSpec android = (KeyGenParameterSpec) spec;
            alias = android.getKeystoreAlias();
            if (android.getKeySize() > 0) bits = android.getKeySize();
        }

        @Override protected SecretKey engineGenerateKey() {
            byte[] material = new byte[bits / 8];
            RANDOM.nextBytes(material);
            SecretKey key = new SecretKeySpec(material, algorithm);
            if (alias != null) ENTRIES.put(alias, key);
            return key;
        }
    }

    private static final class Pair extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curve = new ECGenParameterSpec("secp256r1");

        @Override public void initialize(int keysize, SecureRandom random) { }
        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(spec instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            KeyGenParameterSpec android = (KeyGenParameterSpec) spec;
            alias = android.getKeystoreAlias();
            if (android.getAlgorithmParameterSpec() != null) curve = android.getAlgorithmParameterSpec();
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator software = KeyPairGenerator.getInstance("EC");
                software.initialize(curve, RANDOM);
                KeyPair pair = software.generateKeyPair();
                if (alias != null) ENTRIES.put(alias, pair);
                return pair;
            } catch (Exception unavailable) {
                throw new IllegalStateException(unavailable);
            }
        }
    }
}
