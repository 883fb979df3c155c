/*
 * Runs the worker-thread HTTP exchanges that recover an original same-candidate host enrollment.
 * First a support probe: reserveSupportOnOriginalWorker63 builds a SupportRequest63, and
 * performReservedSupport63 POSTs it once and parses a Support63. Then a two-step exchange:
 * openOnOriginalWorker63 builds a Request, prepare() POSTs and yields Prepared or Committed, and
 * execute() turns a Prepared into a Committed. Every step re-checks that it is on the creating
 * thread, not interrupted, free of an earlier latched failure, still bound to the same journal,
 * reservation, session and identity, and within its time budget. Responses must carry exactly the
 * expected keys and echo local values, or the shared held() IOException is thrown.
 */
package com.dratara.app;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

final class HostOwnedSameCandidateRecoveryHttp63 {
 /**
  * Refuses the main looper thread; the SupportRequest63 constructor records the calling thread, so
  * performing it later must happen on that same thread.
  */
 static SupportRequest63 reserveSupportOnOriginalWorker63(
   HostAssignmentJournal59 journal,HostAssignmentJournal59.RawRecord raw,
   HostAssignmentJournal59.SameCandidateObservation63 observation,PortalClient client,
   PortalClient.AccountSession session,GuestHostCredentialStore.OriginalSigningIdentity59 identity,
   String company) throws Exception {
  if(Looper.myLooper()== Looper.getMainLooper()) throw held();
  return new SupportRequest63(journal,raw,observation,client,session,identity,company);
 }
 /**
  * Thin entry point; the single-use guard and all checks live in SupportRequest63.perform63.
  */
 static Support63 performReservedSupport63(SupportRequest63 value) throws Exception {
  if(value==null) throw held();
  return value.perform63();
 }
 /**
  * Every precondition failure, from a main-thread call to an observation that no longer belongs to
  * the journal record, gives the same held() exception, so callers cannot tell which check failed.
  */
 static Request openOnOriginalWorker63(HostAssignmentJournal59 journal,
   HostAssignmentJournal59.RawRecord raw,HostAssignmentJournal59.SameCandidateRequest63 request,
   PortalClient client,PortalClient.AccountSession session,
   GuestHostCredentialStore.OriginalSigningIdentity59 identity) throws Exception {
  if(Looper.myLooper()== Looper.getMainLooper() || request==null || identity==null ||
    !request.matches63(client,session,identity) ||
    !request.observation63().belongsTo63(journal,raw,identity)) throw held();
  request.requireOriginal63();identity.requireExistingUpgradeIdentity59();
  // The HTTP producer is claimed on the reservation only after the original-state and identity
  // checks pass, and before the Request (which decrypts the candidate) is built.
  request.claimHttpProducer63();
  return new Request(journal,request,client,session,identity);
 }

 /**
  * Base path; the support, prepare and execute endpoints are formed by appending "support" or a
  * Phase path to base plus ROOT.
  */
 private static final String ROOT=
   "/api/v1/hosts/owned-enrollment/recovery63/";
 /**
  * Exact key set of a PREPARED response; exact() rejects any response with one key more or less
  * than this.
  */
 private static final java.util.Set<String> PREPARED=java.util.Set.of(
   "protocol","purpose","phase","recoveryId","requestId","originalChallengeId",
   "originalIssuedAt","originalExpiresAt","nonce","actorAccountId","accountSessionHash",
   "mfaRevision","enrollmentId","deviceId","companyId","originalCompanyIntentRevision",
   "companyIntentRevision","identityKeyHash","credentialHash","originalRequestDigest",
   "actorEmail","alias","appVersion","issuedAt","expiresAt");
 /**
  * Exact key set of a COMMITTED response, whether it comes straight from prepare or from execute.
  */
 private static final java.util.Set<String> COMMITTED=java.util.Set.of(
   "protocol","purpose","phase","requestId","actorAccountId","accountSessionHash",
   "mfaRevision","enrollmentId","deviceId","companyId","originalChallengeId",
   "originalCompanyIntentRevision","originalRequestDigest","identityKeyHash","credentialHash",
   "actorEmail","alias","appVersion","committedAt","commitBasis","commitChallengeId",
   "commitIssuedAt","commitExpiresAt","committedCompanyIntentRevision","headCreated","authority");
 /**
  * Exact key set of the support response parsed by Support63.
  */
 private static final java.util.Set<String> SUPPORT_FIELDS63=java.util.Set.of(
   "protocol","purpose","phase","available","actorAccountId","accountSessionHash",
   "mfaRevision","companyId","deviceId","issuedAt","expiresAt","authority");
 private HostOwnedSameCandidateRecoveryHttp63(){}

 /**
  * Checks a PREPARED body: exact keys, the fields shared with COMMITTED, then both time windows.
  * Each window must last exactly 60,000 ms, e.g. originalIssuedAt 1000 with originalExpiresAt
  * 61000 passes, while 61001 is held.
  */
 private static Prepared parsePrepared(Request r,Map<String,Object> v) throws Exception{
  exact(v,PREPARED); common(r,v,"PREPARED"); uuid(v,"recoveryId");bytes(v,"nonce");
  uuid(v,"companyIntentRevision"); long oi=number(v,"originalIssuedAt"); long oe=number(v,"originalExpiresAt");
  if(oi<0||oe-oi!=60_000L||oe<=oi||number(v,"expiresAt")-number(v,"issuedAt")!=60_000L)throw held();
  // Finally checks that the prepare phase closed cleanly and that the returned issuedAt/expiresAt
  // still leave time; fields are copied into the Prepared only after that.
  r.requirePreparedTime(v);return new Prepared(r,v);
 }
 /**
  * p is null when prepare answered COMMITTED directly, where either commit basis is allowed. When
  * p is given (execute), the commit must use RECOVERY_CHALLENGE bound to that preparation.
  */
 private static Committed parseCommitted(Request r,Prepared p,Map<String,Object> v)throws Exception{
  exact(v,COMMITTED);common(r,v,"COMMITTED");long at=number(v,"committedAt");
  long issued=number(v,"commitIssuedAt");long expires=number(v,"commitExpiresAt");
  String basis=text(v,"commitBasis");String commit=uuid(v,"commitChallengeId");
  uuid(v,"committedCompanyIntentRevision");
  // committedAt must fall in [commitIssuedAt, commitExpiresAt). With issued 5000 and expires
  // 65000, committedAt 64999 passes and 65000 is held. An ORIGINAL_CHALLENGE commit must reuse
  // originalChallengeId as its challenge id.
  if(issued<0||expires<=issued||expires-issued!=60_000L||at<issued||at>=expires||
    !Boolean.FALSE.equals(v.get("headCreated"))||
    !"ORIGINAL_ENROLLMENT_METADATA_ONLY".equals(text(v,"authority"))||
    !java.util.Set.of("ORIGINAL_CHALLENGE","RECOVERY_CHALLENGE").contains(basis)||
    ("ORIGINAL_CHALLENGE".equals(basis)&&!commit.equals(text(v,"originalChallengeId"))))throw held();
  // Each listed field must equal the preparation's value exactly, compared with Objects.equals on
  // the raw parsed values.
  if(p!=null){p.requireCurrent();for(String k:List.of("actorAccountId","accountSessionHash",
    "mfaRevision","enrollmentId","deviceId","companyId","originalChallengeId",
    "originalCompanyIntentRevision","originalRequestDigest","identityKeyHash",
    "credentialHash","actorEmail","alias","appVersion"))if(!Objects.equals(v.get(k),p.fields.get(k)))throw held();
   // After execute, the commit challenge must be the prepared recoveryId, its window must equal
   // the prepared issuedAt/expiresAt, and the committed intent revision must equal the prepared
   // one.
   if(!"RECOVERY_CHALLENGE".equals(basis)||!commit.equals(text(p.fields,"recoveryId"))||
     issued!=number(p.fields,"issuedAt")||expires!=number(p.fields,"expiresAt")||
     !text(v,"committedCompanyIntentRevision").equals(text(p.fields,"companyIntentRevision")))throw held();}
  r.requireCurrent();return new Committed(r,v);
 }
 /**
  * Checks shared by PREPARED and COMMITTED: the fixed protocol and purpose, the expected phase,
  * and that every identifying field echoes the local reservation or observation after
  * canonicalising it.
  */
 private static void common(Request r,Map<String,Object> v,String phase)throws Exception{
  HostAssignmentJournal59.SameCandidateObservation63 s=r.observation;
  if(number(v,"protocol")!=1||!"SAME_CANDIDATE_RECOVERY".equals(text(v,"purpose"))||
    !phase.equals(text(v,"phase"))||!r.reservation.requestId63().equals(uuid(v,"requestId"))||
    !s.enrollment63().equals(uuid(v,"enrollmentId"))||!s.device63().equals(text(v,"deviceId"))||
    !r.reservation.company63().equals(uuid(v,"companyId"))||
    !r.reservation.sessionHash63().equals(bytes(v,"accountSessionHash"))||number(v,"mfaRevision")<0||
    !s.keyHash63().equals(bytes(v,"identityKeyHash"))||!s.hash63().equals(bytes(v,"credentialHash"))||
    !s.email63().equals(text(v,"actorEmail"))||!s.alias63().equals(text(v,"alias")))throw held();
  String actor=uuid(v,"actorAccountId");String enrollmentChallenge=uuid(v,"originalChallengeId");
  String intent=uuid(v,"originalCompanyIntentRevision");
  // Ties the responder's actor, MFA revision and session hash to the account the reservation
  // recorded from the support step; the session hash is passed as received text.
  r.reservation.requireSameSupportAccount63(actor,number(v,"mfaRevision"),text(v,"accountSessionHash"));
  // appVersion must be non-blank, at most 40 chars and free of ISO control characters.
  String version=metadata(text(v,"appVersion"),40);
  String exact=text(v,"originalRequestDigest");
  // The server's digest must be 64 upper-case hex characters and equal, compared in constant time,
  // the digest recomputed here from local values plus the echoed actor, intent and version.
  if(!exact.matches("[A-F0-9]{64}")||!MessageDigest.isEqual(
    exact.getBytes(StandardCharsets.US_ASCII),enrollmentDigest(s.enrollment63(),
    s.device63(),actor,r.reservation.company63(),intent,s.keyHash63(),s.hash63(),
    s.email63(),s.alias63(),version).getBytes(StandardCharsets.US_ASCII)))throw held();
  s.requireOriginalPreparedFields63(enrollmentChallenge,exact,actor,
    r.reservation.company63(),intent);
 }
 // SHA-256 over length-prefixed fields, returned as upper-case hex.
 private static String enrollmentDigest(String enrollment,String device,String actor,
   String company,String intent,String key,String credential,String email,String alias,
   String version)throws Exception{StringBuilder b=new StringBuilder(
   "FRONT-SUPPORT-ASSIGNED-HOST-ENROLLMENT-REQUEST/1\n");
  // Each field is written as its UTF-8 byte length, a colon, the value and a newline, so "ab"
  // becomes "2:ab\n" and "é" becomes "2:é\n". Moving characters between adjacent fields therefore
  // changes the digest input.
  for(String v:new String[]{enrollment,device,actor,company,intent,key,credential,email,alias,version})
   b.append(v.getBytes(StandardCharsets.UTF_8).length).append(':').append(v).append('\n');
  byte[] d=MessageDigest.getInstance("SHA-256").digest(b.toString().getBytes(StandardCharsets.UTF_8));
  // Each byte becomes two hex nibbles, high then low, and the whole string is upper-cased to match
  // the format checked in common.
  StringBuilder hex=new StringBuilder(64);for(byte x:d)hex.append(Character.forDigit(x>>>4&15,16))
   .append(Character.forDigit(x&15,16));return hex.toString().toUpperCase(Locale.ROOT);
 }
 /**
  * Set equality, so both missing and extra keys are rejected.
  */
 private static void exact(Map<String,Object> v,java.util.Set<String> f)throws IOException{if(!v.keySet().equals(f))throw held();}
 private static String text(Map<String,Object> v,String k)throws IOException{Object x=v.get(k);if(!(x instanceof String))throw held();return(String)x;}
 /**
  * Only Integer or Long values count as numbers, so a value parsed as 1.0 or a numeric string is
  * held.
  */
 private static long number(Map<String,Object> v,String k)throws IOException{Object x=v.get(k);if(!(x instanceof Integer)&&!(x instanceof Long))throw held();return((Number)x).longValue();}
 private static String uuid(Map<String,Object> v,String k)throws IOException{return HostRegisteredAgentProtocol61.canonicalUuid(text(v,k));}
 private static String bytes(Map<String,Object> v,String k)throws IOException{return HostRegisteredAgentProtocol61.canonicalBytes(text(v,k),32);}
 private static String metadata(String v,int max)throws IOException{if(v.isBlank()||v.length()>max||v.codePoints().anyMatch(Character::isISOControl))throw held();return v;}

 /**
  * One fixed message for every rejection, saying no identity or history was reset.
  */
 private static IOException held(){return new IOException("Original same-candidate recovery is withheld; no identity or history was reset");}

 /**
  * Input handed to the identity's signing call; a null preparation means the PREPARE statement,
  * otherwise the EXECUTE statement for that preparation.
  */
 static final class SignatureInput{
  private final Request request;private final Prepared preparation;
  private SignatureInput(Request request,Prepared preparation){this.request=request;this.preparation=preparation;}
  String canonicalForOriginalIdentity63(
    GuestHostCredentialStore.OriginalSigningIdentity59 identity)throws Exception{
   request.requireCurrent();
   // Only the exact identity object the Request was opened with may obtain the canonical text.
   if(request.key!=identity)throw held();
   Request r=request;HostAssignmentJournal59.SameCandidateObservation63 o=r.observation;
   if(preparation==null){
    // Prepare text is served only for the request's own prepareSignature while prepare is in
    // flight, i.e. before execute and before any prepared or committed result exists.
    if(r.prepareSignature!=this||!r.prepareIssued||r.executeIssued||
      r.prepared!=null||r.committed!=null)throw held();
    // Newline-joined PREPARE statement whose final "true" matches the
    // acknowledgeSameCandidateRecovery flag sent in the body.
    return String.join("\n","FRONT-SUPPORT-OWNED-ENROLLMENT-RECOVERY/1","PREPARE",
      r.reservation.requestId63(),r.reservation.sessionHash63(),o.enrollment63(),o.device63(),
      r.reservation.company63(),o.keyHash63(),o.hash63(),"true");
   }
   preparation.requireCurrent();
   // Execute text needs this to be the registered executeSignature for the request's current
   // preparation, which must still be within its lifetime.
   if(r.executeSignature!=this||!r.executeIssued||preparation!=r.prepared)throw held();
   Map<String,Object> v=preparation.fields;
   // The EXECUTE statement mixes server-issued preparation fields (recoveryId, nonce, challenge,
   // intents, window) with locally held reservation and observation values.
   return String.join("\n","FRONT-SUPPORT-OWNED-ENROLLMENT-RECOVERY/1","EXECUTE",
     text(v,"recoveryId"),r.reservation.requestId63(),text(v,"originalChallengeId"),
     text(v,"nonce"),text(v,"actorAccountId"),r.reservation.sessionHash63(),
     Long.toString(number(v,"mfaRevision")),o.enrollment63(),o.device63(),
     r.reservation.company63(),text(v,"originalCompanyIntentRevision"),
     text(v,"companyIntentRevision"),o.keyHash63(),o.hash63(),
     text(v,"originalRequestDigest"),Long.toString(number(v,"issuedAt")),
     Long.toString(number(v,"expiresAt")),"true");
  }
 }

 /**
  * Single-use support probe; it owns one connection and records how far the exchange got, so
  * Support63 can require a completed, cleanly closed request.
  */
 static final class SupportRequest63{
  private final HostAssignmentJournal59 store;private final HostAssignmentJournal59.RawRecord raw;
  private final HostAssignmentJournal59.SameCandidateObservation63 observation;
  private final PortalClient portal;private final PortalClient.AccountSession session;
  private final GuestHostCredentialStore.OriginalSigningIdentity59 key;
  /**
   * worker is the constructing thread; requireCurrent63 rejects calls from any other thread.
   */
  private final String company,base,sessionHash;private final Thread worker=Thread.currentThread();
  /**
   * started is the base of the 15-second budget in requireCurrent63 and is passed to the lifetime
   * check in Support63.
   */
  private final long started=System.nanoTime();private HttpURLConnection connection;
  private OutputStream output;private InputStream input;private Throwable first;
  /**
   * The close/disconnect/returned flags are set only on success paths; Support63.requireLifetime63
   * requires all of them.
   */
  private boolean outputClosed,inputClosed,disconnected,issued,returned;private Support63 support;
  /**
   * Advanced stage by stage (REQUEST, RESPONSE_STATUS, RESPONSE_BODY, RESPONSE_JSON,
   * RESPONSE_BINDINGS) so that failureReport63 can say where the first failure happened;
   * observedHttpStatus63 stays 0 until a status is read.
   */
  private HostSignInFailure60.Detail diagnosticDetail63=HostSignInFailure60.Detail.REQUEST;
  private int observedHttpStatus63;private SupportRequest63(HostAssignmentJournal59 store,
    HostAssignmentJournal59.RawRecord raw,
    HostAssignmentJournal59.SameCandidateObservation63 observation,PortalClient portal,
    PortalClient.AccountSession session,GuestHostCredentialStore.OriginalSigningIdentity59 key,
    String company)throws Exception{this.store=store;this.raw=raw;this.observation=observation;
   this.portal=portal;this.session=session;this.key=key;
   this.company=HostRegisteredAgentProtocol61.canonicalUuid(company);
   base=PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59());
   // sessionHash is the Base64Url SHA-256 of the token's canonical 32-byte text form; Support63
   // compares it against the server's accountSessionHash.
   sessionHash=Base64Url.encode(MessageDigest.getInstance("SHA-256").digest(
     HostRegisteredAgentProtocol61.canonicalBytes(session.token(),32)
       .getBytes(StandardCharsets.UTF_8)));requireCurrent63();}
  /**
   * Fails once any failure is latched, on a foreign or interrupted thread, if the observation has
   * left its record or the session email changed, or after 15 s. A negative elapsed time is also
   * rejected.
   */
  private void requireCurrent63()throws Exception{if(Thread.currentThread()!=worker||
    Thread.currentThread().isInterrupted()||first!=null||observation==null||
    !observation.belongsTo63(store,raw,key)||
    !observation.email63().equals(session.email()))throw held();
   observation.requireOriginal63();key.requireExistingUpgradeIdentity59();
   long elapsed=System.nanoTime()-started;if(elapsed<0||
    elapsed>=15_000_000_000L)throw held();}
  /**
   * issued makes perform63 single-use even when the first attempt threw.
   */
  private Support63 perform63()throws Exception{requireCurrent63();if(issued)throw held();
   issued=true;Throwable problem=null;Map<String,Object> parsed;try{connection=(HttpURLConnection)
     new URL(base+ROOT+"support").openConnection();connection.setInstanceFollowRedirects(false);
     connection.setUseCaches(false);connection.setConnectTimeout(5_000);connection.setReadTimeout(5_000);
     connection.setRequestMethod("POST");connection.setDoOutput(true);
     connection.setRequestProperty("Authorization","Bearer "+session.token());
     connection.setRequestProperty("Accept","application/json");
     connection.setRequestProperty("Content-Type","application/json; charset=utf-8");
     // The body carries only the canonical company id and the observed device id.
     connection.setRequestProperty("Cookie","");byte[] body=new JSONObject()
       .put("companyId",company).put("deviceId",observation.device63()).toString()
       .getBytes(StandardCharsets.UTF_8);connection.setFixedLengthStreamingMode(body.length);
     // Currency is re-checked around opening and writing the stream; the body bytes are zeroed on
     // both the failure and the success path.
     requireCurrent63();try(OutputStream out=output=connection.getOutputStream()){requireCurrent63();
      out.write(body);requireCurrent63();}catch(Throwable e){Arrays.fill(body,(byte)0);throw e;}
     outputClosed=true;Arrays.fill(body,(byte)0);
     diagnosticDetail63=HostSignInFailure60.Detail.RESPONSE_STATUS;
     int status=connection.getResponseCode();observedHttpStatus63=status;requireCurrent63();
     diagnosticDetail63=HostSignInFailure60.Detail.RESPONSE_BODY;
     // A non-200 reply still has its error body read (up to the cap) and zeroed before HTTP_DENIED
     // is thrown with the status; a missing stream on 200 is held instead.
     input=status==200?connection.getInputStream():connection.getErrorStream();
     if(input==null)throw status==200?held():new HostSignInFailure60.Failure(
       HostSignInFailure60.Code.HTTP_DENIED,status);
     byte[] payload;try(InputStream in=input;ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] chunk=new byte[1024];
      // The capacity check runs before each write: with 8000 bytes buffered, a 300-byte chunk
      // fails (8000 > 7892), while reaching exactly 8192 is allowed.
      for(int length;;){requireCurrent63();length=in.read(chunk);requireCurrent63();if(length==-1)break;if(length<0||
        out.size()>8192-length)throw held();out.write(chunk,0,length);}payload=out.toByteArray();}
     inputClosed=true;if(status!=200){diagnosticDetail63=HostSignInFailure60.Detail.RESPONSE_STATUS;
      Arrays.fill(payload,(byte)0);throw new HostSignInFailure60.Failure(HostSignInFailure60.Code.HTTP_DENIED,status);}
     // Strict UTF-8 decoding; malformed or unmappable bytes raise a CharacterCodingException
     // rather than being replaced. The payload is zeroed either way.
     diagnosticDetail63=HostSignInFailure60.Detail.RESPONSE_JSON;String json;try{json=StandardCharsets.UTF_8.newDecoder()
       .onMalformedInput(CodingErrorAction.REPORT)
       .onUnmappableCharacter(CodingErrorAction.REPORT)
       .decode(ByteBuffer.wrap(payload)).toString();}finally{Arrays.fill(payload,(byte)0);}
     parsed=HostRegisteredAgentProtocol61.parse(json);
    }catch(Exception|Error e){first=problem=e;throw e;}finally{if(connection!=null){try{connection.disconnect();disconnected=true;}
    catch(RuntimeException|Error e){if(first==null){first=e;
     // JVM-fatal errors from disconnect are always rethrown, carrying any earlier problem as
     // suppressed. Otherwise a disconnect failure is thrown only when no earlier problem exists,
     // and is otherwise attached to it.
     diagnosticDetail63=HostSignInFailure60.Detail.RESPONSE_CLOSE;}if(e instanceof
    VirtualMachineError||e instanceof ThreadDeath||e instanceof LinkageError){if(problem!=null&&problem!=e)e.addSuppressed(problem);throw e;}
    if(problem==null)throw e;if(problem!=e)problem.addSuppressed(e);}}}
   // returned is set only after a successful exchange and a final currency check, so Support63
   // parsing sees a fully closed request.
   requireCurrent63();returned=true;
   diagnosticDetail63=HostSignInFailure60.Detail.RESPONSE_BINDINGS;
   // A binding failure while building Support63 is latched too, so the request cannot be reused
   // afterwards.
   try{support=new Support63(this,parsed);return support;}catch(Exception|Error e){if(first==null)first=e;throw e;}}
  /**
   * Gives a diagnostic report only for the support stage and only for the very throwable latched
   * first; any other pairing yields null.
   */
  HostSignInFailure60.Report failureReport63(HostSignInFailure60.Stage stage,Throwable failure){
   return stage==HostSignInFailure60.Stage.SAME_CANDIDATE_SUPPORT63&&
    first!=null&&first==failure
    ?HostSignInFailure60.observed(stage,failure,observedHttpStatus63,diagnosticDetail63)
    :null;}
  @Override public String toString(){return"OriginalSameCandidateSupportRequest63[redacted]";}
 }

 /**
  * Server-issued support metadata bound to its SupportRequest63; it must be claimed once before
  * its account fields can be matched.
  */
 static final class Support63{
  private final SupportRequest63 request;private final String actor,company,device,sessionHash;
  private final long factor,issued,expires;private boolean claimed;
  private Support63(SupportRequest63 request,Map<String,Object> v)throws Exception{this.request=request;
   // Requires the exact key set, protocol 1, the support purpose and SUPPORTED phase, available
   // true, and the metadata-only authority marker.
   exact(v,SUPPORT_FIELDS63);if(number(v,"protocol")!=1||
    !"SAME_CANDIDATE_RECOVERY_SUPPORT".equals(text(v,"purpose"))||
    !"SUPPORTED".equals(text(v,"phase"))||!Boolean.TRUE.equals(v.get("available"))||
    !"METADATA_ONLY_NOT_HOST_AUTHORITY".equals(text(v,"authority")))throw held();
   actor=uuid(v,"actorAccountId");company=uuid(v,"companyId");device=text(v,"deviceId");
   sessionHash=bytes(v,"accountSessionHash");factor=number(v,"mfaRevision");
   // Company, device and session hash must match the request, and the window must be exactly
   // 15,000 ms, e.g. issuedAt 2000 with expiresAt 17000.
   issued=number(v,"issuedAt");expires=number(v,"expiresAt");if(factor<0||
    !request.company.equals(company)||!request.observation.device63().equals(device)||
    !request.sessionHash.equals(sessionHash)||expires-issued!=15_000L)throw held();requireLifetime63();}
  /**
   * Requires the request to be current and fully completed, then defers to
   * HostPreparationLifetime63 with the request's start time and the server window.
   */
  private void requireLifetime63()throws Exception{request.requireCurrent63();if(request.first!=null||!request.outputClosed||
   !request.inputClosed||!request.disconnected||!request.returned)throw held();
   HostPreparationLifetime63.remainingNanos(request.started,System.nanoTime(),issued,expires,
    Thread.currentThread().isInterrupted());}
  /**
   * One-time claim; each argument must be the very object the support request used, and the
   * company must be equal in its canonical form.
   */
  void claimForReservation63(HostAssignmentJournal59.SameCandidateObservation63 observation,
    PortalClient portal,PortalClient.AccountSession session,
    GuestHostCredentialStore.OriginalSigningIdentity59 key,String company)throws Exception{
   requireLifetime63();
   if(claimed||request.support!=this||request.observation!=observation||
     request.portal!=portal||request.session!=session||request.key!=key||
     !this.company.equals(company))throw held();claimed=true;}
  /**
   * Matching is possible only after the claim; actor, MFA revision and session hash must equal
   * what the server reported.
   */
  void requireSameAccountMetadata63(String actor,long factor,String sessionHash)throws Exception{
   if(request.support!=this||!claimed||!this.actor.equals(actor)||this.factor!=factor||
     !this.sessionHash.equals(sessionHash))throw held();
  }
  @Override public String toString(){return"OriginalSameCandidateSupport63[metadata-only,redacted]";}
 }

 /**
  * Two-phase prepare/execute exchange sharing one reservation, the decrypted candidate credential
  * and the existing public key; the first failure is latched for all later calls.
  */
 static final class Request{
  private final HostAssignmentJournal59 store;private final HostAssignmentJournal59.SameCandidateRequest63 reservation;
  private final HostAssignmentJournal59.SameCandidateObservation63 observation;
  private final PortalClient portal;private final PortalClient.AccountSession session;
  private final GuestHostCredentialStore.OriginalSigningIdentity59 key;
  private final String base,candidate,publicKey;private final Thread worker=Thread.currentThread();
  /**
   * phases keeps every HTTP exchange in order, so hold() and requireOriginalMetadata63 can inspect
   * each one's failure and close state.
   */
  private final List<Phase> phases=new ArrayList<>();
  /**
   * originalPreparePhase is the prepare exchange whose start time anchors the prepared-lifetime
   * check.
   */
  private boolean prepareIssued,executeIssued;private Phase originalPreparePhase;
  private SignatureInput prepareSignature,executeSignature;private Prepared prepared;
  private Committed committed;private Throwable first;
  private Request(HostAssignmentJournal59 store,
    HostAssignmentJournal59.SameCandidateRequest63 reservation,PortalClient portal,
    PortalClient.AccountSession session,GuestHostCredentialStore.OriginalSigningIdentity59 key)
    throws Exception{this.store=store;this.reservation=reservation;observation=reservation.observation63();
   this.portal=portal;this.session=session;this.key=key;
   base=PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59());
   // The decrypted candidate is sent as the X-Front-Support-Host-Credential header on both phases.
   candidate=store.decryptSameCandidate63(observation);publicKey=key.existingPublicKey61();
   requireCurrent();}

  /**
   * Single-use. The proof is signed before the POST, and the signing call must read this
   * SignatureInput back while prepareIssued is true and nothing is prepared.
   */
  Outcome prepare()throws Exception{requireCurrent();if(prepareIssued||first!=null)throw held();
   prepareIssued=true;try{prepareSignature=new SignatureInput(this,null);
   String proof=key.signOriginalSameCandidate63(prepareSignature);requireCurrent();
   Phase phase=new Phase("prepare",null);phases.add(phase);originalPreparePhase=phase;
   var response=post(new JSONObject().put("requestId",reservation.requestId63())
     .put("enrollmentId",observation.enrollment63()).put("deviceId",observation.device63())
     .put("companyId",reservation.company63()).put("hostIdentityPublicKey",publicKey)
     .put("acknowledgeSameCandidateRecovery",true).put("proof",proof),phase);
   // The server may answer PREPARED, which needs a later execute, or COMMITTED at once, which is
   // parsed without a preparation; any other phase is held.
   String state=text(response,"phase");if("PREPARED".equals(state)){
    prepared=parsePrepared(this,response);return new Outcome(prepared,null);}
   if(!"COMMITTED".equals(state))throw held();committed=parseCommitted(this,null,response);
   return new Outcome(null,committed);}catch(Exception|Error e){hold(e);throw e;}}

  /**
   * Only the Prepared returned by this request's prepare is accepted, and only once, before any
   * commit and while the preparation is still within its lifetime.
   */
  Committed execute(Prepared preparation)throws Exception{requireCurrent();
   if(preparation==null||preparation!=prepared||executeIssued||committed!=null||first!=null)
    throw held();preparation.requireCurrent();executeIssued=true;
   try{executeSignature=new SignatureInput(this,preparation);String proof=
    key.signOriginalSameCandidate63(executeSignature);preparation.requireCurrent();
    // The execute Phase keeps the preparation, so budget() re-checks its lifetime throughout the
    // exchange.
    Phase phase=new Phase("execute",preparation);phases.add(phase);var response=
     post(new JSONObject().put("requestId",reservation.requestId63())
      .put("recoveryId",text(preparation.fields,"recoveryId"))
      .put("enrollmentId",observation.enrollment63()).put("deviceId",observation.device63())
      .put("acknowledgeSameCandidateRecovery",true).put("proof",proof),phase);
    committed=parseCommitted(this,preparation,response);return committed;}
   catch(Exception|Error e){hold(e);throw e;}}

  /**
   * Fails on a foreign or interrupted thread, after a latched failure, when the reservation is no
   * longer original, or when it or the session email no longer matches.
   */
  private void requireCurrent()throws Exception{if(Thread.currentThread()!=worker||
    Thread.currentThread().isInterrupted()||first!=null)throw held();reservation.requireOriginal63();
   if(!reservation.matches63(portal,session,key)||!observation.email63().equals(session.email()))
    throw held();}
  /**
   * The prepare exchange must have returned and closed cleanly before the server window is checked
   * against the time elapsed since that exchange began.
   */
  private void requirePreparedTime(Map<String,Object> v)throws Exception{requireCurrent();
   Phase phase=originalPreparePhase;if(phase==null||phase.first!=null||!phase.returned||
    !phase.outputClosed||!phase.inputClosed||!phase.disconnected)throw held();
   HostPreparationLifetime63.remainingNanos(phase.started,System.nanoTime(),number(v,"issuedAt"),
    number(v,"expiresAt"),Thread.currentThread().isInterrupted());}
  /**
   * Same pattern as the support POST, but with 8 s timeouts, a 30 s per-phase budget, a 32 KiB
   * response cap and the candidate credential header.
   */
  private Map<String,Object> post(JSONObject body,Phase phase)throws Exception{
   Throwable problem=null;Map<String,Object> result;try{requireCurrent();phase.connection=(HttpURLConnection)new URL(base+ROOT+phase.path).openConnection();
   HttpURLConnection c=phase.connection;c.setInstanceFollowRedirects(false);c.setUseCaches(false);
   c.setConnectTimeout(8_000);c.setReadTimeout(8_000);
   c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Authorization","Bearer "+session.token());
   c.setRequestProperty("X-Front-Support-Host-Credential",candidate);c.setRequestProperty("Accept","application/json");
   c.setRequestProperty("Content-Type","application/json; charset=utf-8");c.setRequestProperty("Cookie","");
   byte[] payload=body.toString().getBytes(StandardCharsets.UTF_8);c.setFixedLengthStreamingMode(payload.length);
   budget(this,phase);try(OutputStream out=phase.output=c.getOutputStream()){budget(this,phase);out.write(payload);budget(this,phase);}
   catch(Throwable e){Arrays.fill(payload,(byte)0);throw e;}
   phase.outputClosed=true;Arrays.fill(payload,(byte)0);int status=c.getResponseCode();budget(this,phase);
   phase.input=status==200?c.getInputStream():c.getErrorStream();
   if(phase.input==null)throw status==200?held():new HostSignInFailure60.Failure(HostSignInFailure60.Code.HTTP_DENIED,status);
   byte[] response;try(InputStream in=phase.input;ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] chunk=new byte[2048];
    for(int length;;){budget(this,phase);length=in.read(chunk);budget(this,phase);if(length==-1)break;
     // The cap works as in the support read: with 32,000 bytes buffered, a 2048-byte chunk fails
     // (32,000 > 30,720).
     if(length<0||out.size()>32_768-length)throw held();out.write(chunk,0,length);}response=out.toByteArray();}
   phase.inputClosed=true;if(status!=200){Arrays.fill(response,(byte)0);throw
    new HostSignInFailure60.Failure(HostSignInFailure60.Code.HTTP_DENIED,status);}
   String json;try{json=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(response)).toString();}
   finally{Arrays.fill(response,(byte)0);}result=HostRegisteredAgentProtocol61.parse(json);}
   catch(Exception|Error e){problem=e;phase.first=e;throw e;}finally{if(phase.connection!=null){try{phase.connection.disconnect();phase.disconnected=true;}
    catch(RuntimeException|Error e){if(phase.first==null)phase.first=e;if(e instanceof VirtualMachineError||
    e instanceof ThreadDeath||e instanceof LinkageError){if(problem!=null&&problem!=e)e.addSuppressed(problem);throw e;}
    if(problem==null)throw e;if(problem!=e)problem.addSuppressed(e);}}}
   // The budget is checked once more after disconnect, and returned is set only if that passes.
   try{budget(this,phase);}catch(Exception|Error e){phase.first=e;throw e;}phase.returned=true;return result;}
  /**
   * Latches only once, preferring the failure of the earliest phase that has one over the thrown
   * exception, so a later wrapper does not replace the root cause.
   */
  private void hold(Throwable e){if(first!=null)return;first=e;for(Phase phase:phases)
   if(phase.first!=null){first=phase.first;break;}}
  @Override public String toString(){return"OriginalSameCandidateHttp63[redacted]";}
 }

 static final class Prepared{private final Request request;private final Map<String,Object> fields;
  /**
   * Fields are copied with Map.copyOf, so later changes to the parsed map do not affect the
   * Prepared.
   */
  private Prepared(Request request,Map<String,Object> fields){this.request=request;this.fields=Map.copyOf(fields);}
  /**
   * Valid only while its request is current, it is still the request's preparation, and its server
   * window still leaves time.
   */
  private void requireCurrent()throws Exception{request.requireCurrent();
   if(request.prepared!=this)throw held();request.requirePreparedTime(fields);}
  @Override public String toString(){return"OriginalSameCandidatePreparation63[redacted]";}}
 /**
  * Per-exchange state: connection, streams, first failure and close flags; started begins the
  * 30-second budget at construction.
  */
 private static final class Phase{private final String path;private final Prepared preparation;
  private final long started=System.nanoTime();private HttpURLConnection connection;private OutputStream output;
  private InputStream input;private Throwable first;private boolean outputClosed,inputClosed,disconnected,returned;
  private Phase(String path,Prepared preparation){this.path=path;this.preparation=preparation;}}
 // Each HTTP phase must stay current and finish within 30 seconds.
 private static void budget(Request r,Phase phase)throws Exception{r.requireCurrent();
  // Elapsed time is measured from the phase's construction, e.g. 29.9 s passes and 30 s is held;
  // execute phases also re-check their preparation.
  long elapsed=System.nanoTime()-phase.started;if(elapsed<0||
   elapsed>=30_000_000_000L)throw held();if(phase.preparation!=null)
   phase.preparation.requireCurrent();}
 /**
  * prepare fills exactly one side: prepared for PREPARED and committed for COMMITTED; the other
  * accessor returns null.
  */
 static final class Outcome{private final Prepared prepared;private final Committed committed;
  private Outcome(Prepared prepared,Committed committed){this.prepared=prepared;this.committed=committed;}
  Committed committed63(){return committed;}Prepared prepared63(){return prepared;}
  @Override public String toString(){return"OriginalSameCandidateOutcome63[metadata-only,redacted]";}}
 static final class Committed{private final Request request;private final Map<String,Object> fields;
  private Committed(Request request,Map<String,Object> fields){this.request=request;this.fields=Map.copyOf(fields);}
  /**
   * Before its metadata is used, the commit must belong to this reservation, be the request's
   * recorded commit, and every phase must have returned and closed without failure.
   */
  void requireOriginalMetadata63(HostAssignmentJournal59.SameCandidateRequest63 reservation)throws Exception{
   request.requireCurrent();if(request.reservation!=reservation||request.committed!=this)throw held();
   for(Phase phase:request.phases)if(phase.first!=null||!phase.returned||!phase.outputClosed||
    !phase.inputClosed||!phase.disconnected)throw held();}
  /**
   * Enrollment, device, company, email and alias come from local state, which common checked
   * against the server's echoes; the remaining accessors read the copied server fields.
   */
  String enrollment63(){return request.observation.enrollment63();}
  String device63(){return request.observation.device63();}
  String actor63()throws IOException{return text(fields,"actorAccountId");}
  String company63(){return request.reservation.company63();}
  String originalChallenge63()throws IOException{return text(fields,"originalChallengeId");}
  String originalDigest63()throws IOException{return text(fields,"originalRequestDigest");}
  String email63(){return request.observation.email63();}String alias63(){return request.observation.alias63();}
  String originalVersion63()throws IOException{return text(fields,"appVersion");}
  String committedIntent63()throws IOException{return text(fields,"committedCompanyIntentRevision");}
  @Override public String toString(){return"OriginalSameCandidateCommitted63[historical-metadata-only,redacted]";}}
}
