package com.dratara.app;

import android.security.keystore.KeyProperties;

import com.dratara.p2p.ControllerInstallationClient;
import com.dratara.p2p.ControllerInstallationProof;

import java.io.IOException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Objects;

/** Creates or loads the Android-Keystore-bound controller identity. */
final class ControllerInstallationStore implements ControllerInstallationClient.KeyProvider {
    /**
     * The lock is static, so all instances serialize keystore and preference access. The cached
     * identity is per instance.
     */
    private static final Object LOCK = new Object(); private static final String ALIAS = "front_support_controller_installation_v1"; private final android.content.Context context; private ControllerInstallationKey cached;
    ControllerInstallationStore(android.content.Context context) { this.context = Objects.requireNonNull(context); }
    /**
     * The "initialized" marker is committed before the key is generated. If the alias later
     * disappears while the marker remains, the key was lost, and loading fails instead of quietly
     * creating a new identity. If the marker cannot be committed, no key is generated; if the key
     * cannot be generated, the marker is removed again, so a later load can create it.
     */
    @Override public ControllerInstallationKey loadOrCreate() throws Exception { synchronized(LOCK){ if(cached!=null) return cached; android.content.Context app=context.getApplicationContext(); if(app==null) throw new IOException("Controller installation storage is unavailable"); android.content.SharedPreferences store=app.getSharedPreferences("controller_installation_v1",android.content.Context.MODE_PRIVATE); KeyStore key=KeyStore.getInstance("AndroidKeyStore"); key.load(null); boolean hadAlias=key.containsAlias(ALIAS); if(!hadAlias){ if(store.contains("initialized")) throw new IOException("Controller installation identity is missing; recovery is required"); boolean persisted=store.edit().putBoolean("initialized",true).commit(); if(!persisted) throw new IOException("Could not persist installation marker"); try{ KeyPairGenerator generator=KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC,"AndroidKeyStore"); generator.initialize(new android.security.keystore.KeyGenParameterSpec.Builder(ALIAS,KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).setUserAuthenticationRequired(false).build()); generator.generateKeyPair(); }catch(Exception failed){ store.edit().remove("initialized").commit(); throw failed; } }

 // An empty keyHash means this is the first successful load, and its fingerprint is pinned from
 // then on. A later mismatch fails. The identity is cached only after the marker is committed.
 Certificate certificate=key.getCertificate(ALIAS); Key privateKey=key.getKey(ALIAS,null); if(certificate==null||!(privateKey instanceof PrivateKey)) throw new IOException("Invalid controller installation identity"); ControllerInstallationKey identity=new ControllerInstallationKey(certificate.getPublicKey(),(PrivateKey)privateKey); String marker=store.getString("keyHash",""); String hash=ControllerInstallationProof.fingerprint(identity.publicKey()); if(!marker.isEmpty()&&!marker.equals(hash)) throw new IOException("Controller installation identity changed; recovery is required"); boolean persisted=store.edit().putBoolean("initialized",true).putString("keyHash",hash).commit(); if(!persisted) throw new IOException("Could not persist installation marker"); cached=identity; return identity; } }
}
