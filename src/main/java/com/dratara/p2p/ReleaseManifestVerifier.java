/*
 * Checks a signed release manifest before its artifact is accepted. verify bounds and parses the
 * envelope, decodes the payload and signature, and checks an Ed25519 signature over the domain
 * prefix plus the payload bytes using a key fetched through TrustedKeys. Only a payload that
 * passes the signature check has its version, digest and URL checked and becomes a
 * VerifiedManifest. requireCurrent then applies the Policy, the build floor and the clock, and
 * confirms that the key id still resolves to the same key bytes. Every rejection is a
 * VerificationException that carries one Failure category.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

public final class ReleaseManifestVerifier {
public static final int MAX_ENVELOPE_BYTES = 12 * 1024;
public static final int MAX_PAYLOAD_BYTES = 8192;
public static final long MAX_ARTIFACT_BYTES = 2L * 1024L * 1024L * 1024L;
/**
 * Seven days, or 604800 seconds, is the longest span allowed between issuedAt and expiresAt.
 */
public static final long MAX_VALIDITY_SECONDS = 7L * 24L * 60L * 60L;
private static final long MAX_EPOCH_SECONDS = 253402300799L;
// Prefix signed together with the payload so signatures cannot be reused in another context.
private static final byte[] SIGNATURE_DOMAIN =
"Front Support release manifest v1\n".getBytes(StandardCharsets.US_ASCII);
/**
 * object() requires exactly these keys, no more and no fewer, so adding a manifest field means
 * adding its name here as well.
 */
private static final String[] ENVELOPE_FIELDS = {"schemaVersion", "algorithm", "keyId", "payload", "signature"};
private static final String[] PAYLOAD_FIELDS = {"schemaVersion", "keyId", "platform", "packageId", "architecture",
"channel", "build", "version", "artifactUrl", "artifactSize", "sha256", "issuedAt", "expiresAt"};
/**
 * The returned bytes must be a 44-byte X.509 Ed25519 key whose lowercase SHA-256 hex equals keyId,
 * or currentKey reports UNAVAILABLE.
 */
@FunctionalInterface public interface TrustedKeys { byte[] publicKey(String keyId) throws IOException; }
public static final class Policy {
public final String platform, packageId, architecture, channel; public final long maxArtifactBytes;
public Policy(String platform, String packageId, String architecture, String channel, long maxArtifactBytes) {
// Rejects anything other than WINDOWS or ANDROID, dotted identifiers such as "com..app", and size
// limits outside 1 byte to 2 GiB.
if ((!"WINDOWS".equals(platform) && !"ANDROID".equals(platform)) || !identifier(packageId, 128)
|| architecture == null || !architecture.matches("[A-Za-z0-9_-]{1,32}")
|| channel == null || !channel.matches("[a-z][a-z0-9_-]{0,31}")
|| maxArtifactBytes < 1 || maxArtifactBytes > MAX_ARTIFACT_BYTES)
throw new IllegalArgumentException("Invalid release verification policy");
this.platform = platform; this.packageId = packageId; this.architecture = architecture;
this.channel = channel; this.maxArtifactBytes = maxArtifactBytes;
}
}
public static final class VerifiedManifest {
public final String keyId, platform, packageId, architecture, channel, version, sha256;
public final int build; public final long artifactSize; public final long issuedAt; public final long expiresAt; public final URI artifactUrl;
private final ReleaseManifestVerifier owner; private final byte[] publicKeyBytes;
/**
 * string() and integer() recheck the payload fields. The cast of build is lossless because its
 * range stops at Integer.MAX_VALUE.
 */
private VerifiedManifest(ReleaseManifestVerifier owner, byte[] publicKeyBytes, Map<String, Object> payload, URI artifactUrl) throws IOException {
// Keeps a private snapshot of the key that verified the signature, so requireCurrent can later
// compare it with whatever TrustedKeys returns then.
this.owner = owner; this.publicKeyBytes = publicKeyBytes.clone();
keyId = string(payload, "keyId", 64); platform = string(payload, "platform", 16); packageId = string(payload, "packageId", 128);
architecture = string(payload, "architecture", 32); channel = string(payload, "channel", 32); version = string(payload, "version", 32);
build = (int) integer(payload, "build", 1, Integer.MAX_VALUE); artifactSize = integer(payload, "artifactSize", 1, MAX_ARTIFACT_BYTES);
sha256 = string(payload, "sha256", 64); issuedAt = integer(payload, "issuedAt", 1, MAX_EPOCH_SECONDS);
expiresAt = integer(payload, "expiresAt", 1, MAX_EPOCH_SECONDS); this.artifactUrl = artifactUrl;
}
}
public enum Failure { UNAVAILABLE, INVALID_MANIFEST, INVALID_SIGNATURE, POLICY_DENIED, INVALID_ARTIFACT, CANCELLED }
public static final class VerificationException extends IOException {
private static final long serialVersionUID = 1L;
public final Failure failure;
VerificationException(Failure failure) { super("Front Support release verification: " + failure.name()); this.failure = failure; }
}
/**
 * The floor and clock suppliers are read again on each requireCurrent call, not once at
 * construction.
 */
private final Policy policy; private final TrustedKeys trustedKeys; private final IntSupplier acceptedBuildFloor; private final LongSupplier epochSeconds;
public ReleaseManifestVerifier(Policy policy, TrustedKeys trustedKeys, IntSupplier acceptedBuildFloor, LongSupplier epochSeconds) {
if (policy == null || trustedKeys == null || acceptedBuildFloor == null || epochSeconds == null)
throw new IllegalArgumentException("Explicit release trust, policy and state are required");
this.policy = policy; this.trustedKeys = trustedKeys; this.acceptedBuildFloor = acceptedBuildFloor; this.epochSeconds = epochSeconds;
}
public VerifiedManifest verify(byte[] envelope) throws IOException {
if (envelope == null || envelope.length == 0 || envelope.length > MAX_ENVELOPE_BYTES) throw failure(Failure.INVALID_MANIFEST);
// Works on a copy that the finally block zeroes, so the caller's array is left unchanged.
byte[] copiedEnvelope = envelope.clone();
try {
Map<String, Object> outer = object(copiedEnvelope, MAX_ENVELOPE_BYTES, ENVELOPE_FIELDS);
if (integer(outer, "schemaVersion", 1, 1) != 1 || !"Ed25519".equals(string(outer, "algorithm", 16))) throw failure(Failure.INVALID_MANIFEST);
// The key id must have the same 64-character lowercase hex shape that publicKeyId produces.
String keyId = string(outer, "keyId", 64); if (!hex(keyId)) throw failure(Failure.INVALID_MANIFEST);
// Unpadded base64url needs 4 characters per 3 bytes: 8192 bytes gives 2730 groups plus 2 bytes,
// which is 10920 + 3 = 10923 characters, and 64 bytes gives 84 + 2 = 86.
byte[] payloadBytes = decoded(string(outer, "payload", 10923), MAX_PAYLOAD_BYTES);
byte[] signatureBytes = decoded(string(outer, "signature", 86), 64);
// decoded only caps the length, so a signature shorter than 64 bytes has to be rejected here.
if (signatureBytes.length != 64) throw failure(Failure.INVALID_MANIFEST);
Map<String, Object> payload = object(payloadBytes, MAX_PAYLOAD_BYTES, PAYLOAD_FIELDS);
// The signed payload must name the same key as the unsigned envelope, which binds the key choice
// to the signature.
if (integer(payload, "schemaVersion", 1, 1) != 1 || !keyId.equals(string(payload, "keyId", 64))) throw failure(Failure.INVALID_MANIFEST);
byte[] keyBytes = currentKey(keyId); PublicKey key = ed25519(keyBytes); boolean verify;
// The signed message is the domain prefix followed by the payload bytes, and the signer must
// concatenate them in that same order.
try { Signature verifier = Signature.getInstance("Ed25519"); verifier.initVerify(key); verifier.update(SIGNATURE_DOMAIN); verifier.update(payloadBytes); verify = verifier.verify(signatureBytes); }
catch (NoSuchAlgorithmException error) { throw failure(Failure.UNAVAILABLE); }
catch (GeneralSecurityException error) { throw failure(Failure.INVALID_SIGNATURE); }
if (!verify) throw failure(Failure.INVALID_SIGNATURE);
String version = string(payload, "version", 32); String digest = string(payload, "sha256", 64);
// Each version part is 0 or 1 to 4 digits without a leading zero, so "1.20.0" passes while
// "01.2.3" and "1.2" fail.
if (!version.matches("(?:0|[1-9][0-9]{0,3})\\.(?:0|[1-9][0-9]{0,3})\\.(?:0|[1-9][0-9]{0,3})") || !hex(digest)) throw failure(Failure.INVALID_MANIFEST);
URI url = approvedUrl(string(payload, "artifactUrl", 2048)); VerifiedManifest verified = new VerifiedManifest(this, keyBytes, payload, url);
// A manifest is only returned after passing the same currency checks that later calls rely on.
requireCurrent(verified); return verified;
} finally { Arrays.fill(copiedEnvelope, (byte) 0); }
}
void requireCurrent(VerifiedManifest manifest) throws IOException {
// The owner check rejects manifests built by a different verifier instance with another policy or
// key source.
if (manifest == null || manifest.owner != this) throw failure(Failure.POLICY_DENIED);
int floor; long now; try { floor = acceptedBuildFloor.getAsInt(); now = epochSeconds.getAsLong(); }
catch (RuntimeException error) { throw failure(Failure.UNAVAILABLE); }
if (floor < 0 || now < 1 || now > MAX_EPOCH_SECONDS) throw failure(Failure.UNAVAILABLE);
// now equal to expiresAt is already expired. For example, issuedAt 1000 with expiresAt 605801
// spans 604801 seconds and is denied.
if (!policy.platform.equals(manifest.platform) || !policy.packageId.equals(manifest.packageId)
|| !policy.architecture.equals(manifest.architecture) || !policy.channel.equals(manifest.channel)
|| manifest.build <= floor || manifest.artifactSize > policy.maxArtifactBytes
|| manifest.expiresAt <= manifest.issuedAt || manifest.expiresAt - manifest.issuedAt > MAX_VALIDITY_SECONDS
|| manifest.issuedAt > now || now >= manifest.expiresAt)
throw failure(Failure.POLICY_DENIED);
// The signing key must still be the trusted key for this id.
if (!MessageDigest.isEqual(currentKey(manifest.keyId), manifest.publicKeyBytes))
throw failure(Failure.UNAVAILABLE);
}
/**
 * Derives a key id as the lowercase hex SHA-256 of the encoded key bytes, always 64 characters,
 * and accepts 1 to 1024 input bytes.
 */
public static String publicKeyId(byte[] encodedPublicKey) throws IOException {
if (encodedPublicKey == null || encodedPublicKey.length == 0 || encodedPublicKey.length > 1024)
throw failure(Failure.UNAVAILABLE);
return hexDigest(digest().digest(encodedPublicKey.clone()));
}
private byte[] currentKey(String keyId) throws IOException {
byte[] provided; try { provided = trustedKeys.publicKey(keyId); }
catch (IOException | RuntimeException error) { throw failure(Failure.UNAVAILABLE); }
if (provided == null || provided.length != 44) throw failure(Failure.UNAVAILABLE);
byte[] copied = provided.clone();
// Binding the id to the digest of the key stops TrustedKeys from answering with an unrelated key.
if (!keyId.equals(publicKeyId(copied))) throw failure(Failure.UNAVAILABLE);
// This call only validates the key; the copy is returned so that callers never hold the supplier's
// array.
ed25519(copied); return copied;
}
private static PublicKey ed25519(byte[] bytes) throws IOException {
try {
PublicKey result = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(bytes));
// Re-encoding must reproduce the input byte for byte, which rejects inputs that parse but are not
// in canonical form.
if (bytes.length != 44 || !MessageDigest.isEqual(bytes, result.getEncoded()))
throw failure(Failure.UNAVAILABLE);
return result;
} catch (GeneralSecurityException error) {
throw failure(Failure.UNAVAILABLE);
}
}
static MessageDigest digest() throws IOException { try { return MessageDigest.getInstance("SHA-256"); } catch (GeneralSecurityException error) { throw failure(Failure.UNAVAILABLE); } }
static String hexDigest(byte[] bytes) { StringBuilder result = new StringBuilder(bytes.length * 2);
// Writes the high nibble and then the low nibble in lowercase, so 0xAB becomes "ab".
for (byte value : bytes) { result.append(Character.forDigit((value >>> 4) & 0x0f, 16)); result.append(Character.forDigit(value & 0x0f, 16)); }
return result.toString(); }
static VerificationException failure(Failure failure) { return new VerificationException(failure); }
private static URI approvedUrl(String value) throws IOException {
// Any rejection by trustedDownload counts as a bad manifest, not as an unavailable service.
URI url; try { url = ClientServiceStatus.trustedDownload(value); } catch (IOException error) { throw failure(Failure.INVALID_MANIFEST); }
String path = url.getRawPath(); String name = path.substring(path.lastIndexOf('/') + 1);
// The last path segment must be a plain file name. For example, "/r/app-1.2.3.apk" passes, while
// "/r/" yields an empty name and fails.
if (path.contains("//") || !name.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,255}")) throw failure(Failure.INVALID_MANIFEST);
return url;
}
private static Map<String, Object> object(byte[] bytes, int limit, String[] fields) throws IOException {
if (bytes.length == 0 || bytes.length > limit) throw failure(Failure.INVALID_MANIFEST);
try {
// Decodes strictly, so invalid UTF-8 raises CharacterCodingException and becomes INVALID_MANIFEST
// instead of being silently replaced.
String json = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
Object parsed = MiniJson.parse(json, limit); if (!(parsed instanceof Map<?, ?>)) throw failure(Failure.INVALID_MANIFEST);
@SuppressWarnings("unchecked") Map<String, Object> object = (Map<String, Object>) parsed;
// The size check together with the containsKey loop requires the exact key set, so an extra or
// unknown field is rejected.
if (object.size() != fields.length) throw failure(Failure.INVALID_MANIFEST);
for (String field : fields) if (!object.containsKey(field)) throw failure(Failure.INVALID_MANIFEST);
return object;
} catch (CharacterCodingException | IllegalArgumentException error) { throw failure(Failure.INVALID_MANIFEST); }
}
private static String string(Map<String, Object> object, String field, int max) throws IOException {
Object value = object.get(field); if (!(value instanceof String)) throw failure(Failure.INVALID_MANIFEST);
String result = (String) value; if (result.isEmpty() || result.length() > max) throw failure(Failure.INVALID_MANIFEST);
// Only printable ASCII from 0x20 to 0x7e is allowed, which excludes control characters and all
// non-ASCII text.
for (int i = 0; i < result.length(); i++) if (result.charAt(i) < 0x20 || result.charAt(i) > 0x7e) throw failure(Failure.INVALID_MANIFEST);
return result;
}
private static long integer(Map<String, Object> object, String field, long min, long max) throws IOException {
Object value = object.get(field);
// Values parsed as any type other than Long are rejected, as are values outside the inclusive
// range from min to max.
if (!(value instanceof Long) || (Long) value < min || (Long) value > max) throw failure(Failure.INVALID_MANIFEST);
return (Long) value;
}
private static byte[] decoded(String value, int max) throws IOException {
// Decoding errors and empty or oversized results all map to INVALID_MANIFEST.
try { byte[] result = Base64Url.decode(value); if (result.length == 0 || result.length > max) throw failure(Failure.INVALID_MANIFEST); return result; }
catch (IllegalArgumentException error) { throw failure(Failure.INVALID_MANIFEST); }
}
private static boolean hex(String value) { return value.matches("[0-9a-f]{64}"); }
private static boolean identifier(String value, int max) {
// Must start with a letter and use single separators between alphanumeric runs, so
// "com.example.app" passes and "app-" fails.
return value != null && value.length() <= max && value.matches("[A-Za-z][A-Za-z0-9]*(?:[._-][A-Za-z0-9]+)*");
}
}
