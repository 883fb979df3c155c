/*
 * Registers a JCA provider named AndroidKeyStore. Its key generators put each new key into one
 * static map under the alias taken from the KeyGenParameterSpec, and its key store reads and
 * writes that same map. Keys leave the provider wrapped so that they report no format and no
 * encoding; the Cipher, Mac and Signature engines unwrap them and hand the real work to the first
 * other installed provider that offers the same algorithm. install has to run before code asks for
 * any AndroidKeyStore service, wipe empties the map, and failNextKeyPair arms exactly one failure
 * for the next EC pair.
 */
package com.dratara.app;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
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
 * key under the KeyGenParameterSpec's alias. The keys are plain software keys handed out, as
 * Android does, without their key material (format and encoding null); they work through this
 * provider's SHA256withECDSA, AES/GCM/NoPadding and HmacSHA256, which the JCA reaches once the
 * other providers have refused such a key.
 */
final class AndroidKeyStoreStandIn extends Provider {
    /**
     * Maps an alias to a HiddenSecretKey for generated secret keys, to a KeyPair whose private
     * half is a Hidden for EC pairs, or to whatever Key engineSetKeyEntry received. It is static,
     * so every Store and every generator instance shares it, and the concurrent map tolerates keys
     * being made on background threads.
     */
    private static final Map<String, Object> ENTRIES = new ConcurrentHashMap<>();
    /**
     * One generator feeds both the secret-key bytes and the EC key generation.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Each service goes through Made, which calls its factory instead of loading a class, so every
     * getInstance call receives a new engine object with its own state.
     */
    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Android Keystore stand-in");
        putService(new Made(this, "KeyStore", "AndroidKeyStore", Store::new));
        // Both secret-key generators start at 256 bits; a KeyGenParameterSpec that gives a key
        // size overrides this.
        putService(new Made(this, "KeyGenerator", "AES", () -> new Secret("AES", 256)));
        putService(new Made(this, "KeyGenerator", "HmacSHA256", () -> new Secret("HmacSHA256", 256)));
        putService(new Made(this, "KeyPairGenerator", "EC", Pair::new));
        putService(new Made(this, "Signature", "SHA256withECDSA", Signer::new));
        putService(new Made(this, "Cipher", "AES/GCM/NoPadding", Crypt::new));
        putService(new Made(this, "Mac", "HmacSHA256", Hmac::new));
    }

    /**
     * Installs the provider. The JCA registry is the JVM's, while each Robolectric sandbox loads
     * its own Android classes, so a provider from another sandbox is replaced.
     */
    static synchronized void install() {
        Provider existing = Security.getProvider("AndroidKeyStore");
        // The comparison is by exact class, so a provider whose class was loaded by another
        // sandbox does not match, even though it has the same name.
        if (existing != null && existing.getClass() == AndroidKeyStoreStandIn.class) return;
        if (existing != null) Security.removeProvider("AndroidKeyStore");
        // addProvider appends at the lowest priority, so for an ordinary key the JCA asks every
        // other provider first.
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** Drops every key, as a phone whose app data is new has none. */
    static void wipe() {
        // Only the keys go; a failure armed through failNextKeyPair stays armed.
        ENTRIES.clear();
    }

    /**
     * Volatile, so a failure armed on the test thread is seen by a generator running on another
     * thread.
     */
    private static volatile boolean failNextKeyPair;

    /** Makes the next key-pair generation fail, as a keystore that is briefly unavailable does. */
    static void failNextKeyPair() {
        failNextKeyPair = true;
    }

    private interface Factory {
        Object make();
    }

    private static final class Made extends Service {
        private final Factory factory;

        Made(Provider provider, String type, String algorithm, Factory factory) {
            // The class name is never loaded, because newInstance is overridden; the two nulls
            // give the service no aliases and no attributes.
            super(provider, type, algorithm, AndroidKeyStoreStandIn.class.getName(), null, null);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object parameter) {
            // Any constructor parameter the JCA passes is ignored, since none of the engines take
            // one.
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

        /**
         * getEncoded gives the public key's own encoding rather than an X.509 certificate
         * structure; callers that need the key go through getPublicKey.
         */
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey other) { }
        @Override public void verify(PublicKey other, String provider) { }
        @Override public String toString() { return "AndroidKeyStoreStandIn certificate"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    /** A Keystore private key: usable for signing here, its key material not exported. */
    private static final class HiddenPrivateKey implements PrivateKey {
        /**
         * Transient keeps the wrapped key out of any Java serialization of the wrapper.
         */
        private final transient PrivateKey software;

        HiddenPrivateKey(PrivateKey software) {
            this.software = software;
        }

        @Override public String getAlgorithm() { return software.getAlgorithm(); }
        /**
         * Null format and encoding are what mark this as a key whose material stays inside the
         * keystore.
         */
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    /** A Keystore secret key: usable through this provider, its key material not exported. */
    private static final class HiddenSecretKey implements SecretKey {
        private final transient SecretKeySpec software;

        HiddenSecretKey(SecretKeySpec software) {
            this.software = software;
        }

        @Override public String getAlgorithm() { return software.getAlgorithm(); }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    /**
     * Rejecting every other key with InvalidKeyException lets the JCA's delayed provider selection
     * move on to a provider that accepts it.
     */
    private static SecretKeySpec software(Key key) throws InvalidKeyException {
        if (!(key instanceof HiddenSecretKey)) throw new InvalidKeyException("Not an Android Keystore key");
        return ((HiddenSecretKey) key).software;
    }

    /** The first provider other than this one that offers the service. */
    private static Provider other(String service) throws java.security.NoSuchAlgorithmException {
        // Security.getProviders takes a "Type.Algorithm" filter and lists matches in preference
        // order; this provider is skipped, so the work never loops back here.
        for (Provider provider : Security.getProviders(service)) {
            if (!(provider instanceof AndroidKeyStoreStandIn)) return provider;
        }
        // This is reached when every matching provider is this one.
        throw new java.security.NoSuchAlgorithmException("No software " + service);
    }

    /** AES/GCM/NoPadding with a hidden key, carried out by a software provider. */
    private static final class Crypt extends javax.crypto.CipherSpi {
        /**
         * A new delegate is created at each init, and every later call goes to it, so the delegate
         * carries the whole operation's state.
         */
        private javax.crypto.Cipher actual;

        private void init(int mode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                actual = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding", other("Cipher.AES/GCM/NoPadding"));
            } catch (java.security.GeneralSecurityException unavailable) {
                throw new InvalidKeyException(unavailable);
            }
            // Without a spec the delegate picks the IV itself when encrypting, and that IV can be
            // read back through engineGetIV; a spec such as a GCMParameterSpec is passed through
            // unchanged.
            if (spec == null) actual.init(mode, software(key), random);
            else actual.init(mode, software(key), spec, random);
        }

        /**
         * The only transformation registered is AES/GCM/NoPadding, so a mode or padding setting
         * has nothing to change.
         */
        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        /**
         * 16 bytes is the AES block size, which GCM keeps.
         */
        @Override protected int engineGetBlockSize() { return 16; }
        @Override protected int engineGetOutputSize(int length) { return actual.getOutputSize(length); }
        @Override protected byte[] engineGetIV() { return actual.getIV(); }
        @Override protected java.security.AlgorithmParameters engineGetParameters() { return actual.getParameters(); }
        @Override protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                init(mode, key, null, random);
            } catch (InvalidAlgorithmParameterException impossible) {
                throw new InvalidKeyException(impossible);
            }
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            init(mode, key, spec, random);
        }
        @Override protected void engineInit(int mode, Key key, java.security.AlgorithmParameters params,
                SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                // AlgorithmParameters are turned into a GCMParameterSpec so both forms take the
                // same path; parameters that cannot give one fail as
                // InvalidAlgorithmParameterException.
                init(mode, key, params == null ? null
                        : params.getParameterSpec(javax.crypto.spec.GCMParameterSpec.class), random);
            } catch (java.security.spec.InvalidParameterSpecException wrong) {
                throw new InvalidAlgorithmParameterException(wrong);
            }
        }
        @Override protected void engineUpdateAAD(byte[] aad, int offset, int length) { actual.updateAAD(aad, offset, length); }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int length) { return actual.update(input, offset, length); }
        @Override protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int at)
                throws javax.crypto.ShortBufferException {
            return actual.update(input, offset, length, output, at);
        }
        @Override protected byte[] engineDoFinal(byte[] input, int offset, int length)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return actual.doFinal(input, offset, length);
        }
        @Override protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int at)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException,
                javax.crypto.BadPaddingException {
            return actual.doFinal(input, offset, length, output, at);
        }
    }

    /** HmacSHA256 with a hidden key, carried out by a software provider. */
    private static final class Hmac extends javax.crypto.MacSpi {
        private javax.crypto.Mac actual;

        /**
         * 32 bytes is the SHA-256 output length, which is the length of an HMAC-SHA256 tag.
         */
        @Override protected int engineGetMacLength() { return 32; }
        @Override protected void engineInit(Key key, AlgorithmParameterSpec params)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                actual = javax.crypto.Mac.getInstance("HmacSHA256", other("Mac.HmacSHA256"));
            } catch (java.security.GeneralSecurityException unavailable) {
                throw new InvalidKeyException(unavailable);
            }
            // The params are passed through unchanged; software(key) first refuses any key not
            // generated here.
            actual.init(software(key), params);
        }
        @Override protected void engineUpdate(byte input) { actual.update(input); }
        @Override protected void engineUpdate(byte[] input, int offset, int length) { actual.update(input, offset, length); }
        @Override protected byte[] engineDoFinal() { return actual.doFinal(); }
        @Override protected void engineReset() { actual.reset(); }
    }

    /** SHA256withECDSA for the hidden keys; other keys are the other providers' business. */
    private static final class Signer extends SignatureSpi {
        private Signature actual;

        @Override protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            // Ordinary EC private keys are refused here so that other providers sign with them.
            if (!(key instanceof HiddenPrivateKey)) throw new InvalidKeyException("Not an Android Keystore key");
            try {
                actual = Signature.getInstance("SHA256withECDSA", other("Signature.SHA256withECDSA"));
                // The unwrapped key is the Hidden, which still exposes its scalar and curve
                // through ECPrivateKey, and that is what a software ECDSA signer reads.
                actual.initSign(((HiddenPrivateKey) key).software);
            } catch (java.security.GeneralSecurityException unavailable) {
                throw new InvalidKeyException(unavailable);
            }
        }

        @Override protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
            // The public keys handed out are the software generator's own, so verification is left
            // to the provider that made them.
            throw new InvalidKeyException("Verification uses the public key's own provider");
        }

        @Override protected void engineUpdate(byte b) throws SignatureException { actual.update(b); }
        @Override protected void engineUpdate(byte[] b, int off, int len) throws SignatureException { actual.update(b, off, len); }
        @Override protected byte[] engineSign() throws SignatureException { return actual.sign(); }
        @Override protected boolean engineVerify(byte[] sig) throws SignatureException { throw new SignatureException("sign only"); }
        @Override @Deprecated protected void engineSetParameter(String param, Object value) { }
        @Override @Deprecated protected Object engineGetParameter(String param) { return null; }
    }

    private static final class Store extends java.security.KeyStoreSpi {
        /**
         * For a pair it returns a new HiddenPrivateKey around the stored Hidden on each call; a
         * stored secret key comes back as it is; an unknown alias gives null. The password is
         * ignored.
         */
        @Override public Key engineGetKey(String alias, char[] password) {
            Object entry = ENTRIES.get(alias);
            return entry instanceof KeyPair ? new HiddenPrivateKey(((KeyPair) entry).getPrivate()) : (Key) entry;
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override public Certificate engineGetCertificate(String alias) {
            Object entry = ENTRIES.get(alias);
            // Only EC pairs carry a certificate; secret-key aliases and unknown aliases give null.
            return entry instanceof KeyPair ? new KeyCertificate(((KeyPair) entry).getPublic()) : null;
        }

        /**
         * The date is the moment of the call, since the time of generation is never recorded.
         */
        @Override public Date engineGetCreationDate(String alias) { return ENTRIES.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // This replaces any entry under the alias, an EC pair included, after which the alias
            // no longer has a certificate.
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
        /**
         * Every entry counts as a key entry, because certificate-only entries cannot be stored.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Storing and loading do nothing, so KeyStore.load(null) only makes the store usable, and
         * the entries remain in ENTRIES.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    private static final class Secret extends KeyGeneratorSpi {
        private final String algorithm;
        /**
         * Mutable, because either engineInit or a spec can change the default size.
         */
        private int bits;
        private String alias;

        Secret(String algorithm, int bits) {
            this.algorithm = algorithm;
            this.bits = bits;
        }

        /**
         * Initialising with only a SecureRandom sets no alias, so the generated key is returned
         * but never stored.
         */
        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(int size, SecureRandom random) { bits = size; }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(spec instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            KeyGenParameterSpec android = (KeyGenParameterSpec) spec;
            alias = android.getKeystoreAlias();
            // A size of zero or less is taken as not set, and the current size is kept.
            if (android.getKeySize() > 0) bits = android.getKeySize();
        }

        @Override protected SecretKey engineGenerateKey() {
            // The size is in bits: 256 gives 32 random bytes, and 129 would give 16, since integer
            // division drops the remainder.
            byte[] material = new byte[bits / 8];
            RANDOM.nextBytes(material);
            SecretKey key = new HiddenSecretKey(new SecretKeySpec(material, algorithm));
            // Only a generator initialised with a spec has an alias, and a new key under that
            // alias replaces the old one.
            if (alias != null) ENTRIES.put(alias, key);
            return key;
        }
    }

    /** An EC private key that signs but, like a Keystore key, exports nothing. */
    private static final class Hidden implements ECPrivateKey {
        private final ECPrivateKey key;

        Hidden(ECPrivateKey key) {
            this.key = key;
        }

        /**
         * The scalar and curve still delegate, because the software ECDSA signer needs them; only
         * format and encoding are withheld.
         */
        @Override public BigInteger getS() { return key.getS(); }
        @Override public ECParameterSpec getParams() { return key.getParams(); }
        @Override public String getAlgorithm() { return key.getAlgorithm(); }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    private static final class Pair extends KeyPairGeneratorSpi {
        private String alias;
        /**
         * secp256r1 is used unless the KeyGenParameterSpec supplies its own parameter spec.
         */
        private AlgorithmParameterSpec curve = new ECGenParameterSpec("secp256r1");

        /**
         * A key size alone changes nothing; the curve stays as it was.
         */
        @Override public void initialize(int keysize, SecureRandom random) { }
        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(spec instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            KeyGenParameterSpec android = (KeyGenParameterSpec) spec;
            alias = android.getKeystoreAlias();
            if (android.getAlgorithmParameterSpec() != null) curve = android.getAlgorithmParameterSpec();
        }

        @Override public KeyPair generateKeyPair() {
            // The flag is cleared before the throw, so exactly one call fails, and that call
            // stores nothing.
            if (failNextKeyPair) {
                failNextKeyPair = false;
                throw new ProviderException("Keystore is unavailable");
            }
            try {
                // No provider is named; since this one was added last, an installed software EC
                // provider is picked ahead of it.
                KeyPairGenerator software = KeyPairGenerator.getInstance("EC");
                software.initialize(curve, RANDOM);
                KeyPair made = software.generateKeyPair();
                // The phone's keystore never hands out private key material: its keys have no
                // format and no encoding, which the Host identity checks rely on.
                KeyPair pair = new KeyPair(made.getPublic(), new Hidden((ECPrivateKey) made.getPrivate()));
                // The map keeps the Hidden inside the pair, which is what engineGetKey later wraps
                // again.
                if (alias != null) ENTRIES.put(alias, pair);
                // The caller gets the same double wrapping that engineGetKey returns, so Signer
                // accepts both.
                return new KeyPair(pair.getPublic(), new HiddenPrivateKey(pair.getPrivate()));
            } catch (Exception unavailable) {
                // Any failure of the software generator surfaces as IllegalStateException, unlike
                // the armed failure, which is a ProviderException.
                throw new IllegalStateException(unavailable);
            }
        }
    }
}
