/*
 * Performs one POST to the identity-upgrade status endpoint off the main thread and wraps the
 * validated reply in a Result tied by reference to the objects used for the call. read hashes the
 * host credential with SHA-256 for the reply check and sends the body built by
 * HostMigrationStatus60. It enforces a 15-second overall deadline, a 32768-byte cap, a JSON
 * content type and strict UTF-8. The supplied BooleanSupplier is polled between steps, and any
 * false aborts the read. Result later gates preparation requests and checks a returned preparation
 * against the same metadata.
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
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Strict metadata-only HTTP reader: it exposes no mutation or credential authority. */
final class HostMigrationStatusHttp60 {
    private HostMigrationStatusHttp60() {}
    /**
     * Snapshot of one status read; callers pass in their current objects, and a reference mismatch
     * means the snapshot no longer applies.
     */
    static final class Result {
        private final HostAssignmentProcessOwner.AuthTicket59 auth;
        private final HostAssignmentJournal59.RawRecord raw;
        private final HostMigrationStatus60.Metadata metadata;
        private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final GuestHostCredentialStore.OriginalSigningIdentity59 key;
        private final String company;
        private Result(HostAssignmentProcessOwner.AuthTicket59 auth,
                HostAssignmentJournal59.RawRecord raw,PortalClient portal,
                PortalClient.AccountSession session,
                GuestHostCredentialStore.OriginalSigningIdentity59 key,
                String company,HostMigrationStatus60.Metadata metadata){
            this.auth=auth;this.raw=raw;this.portal=portal;this.session=session;this.key=key;
            this.company=company;this.metadata=metadata;
        }
        boolean belongsTo(HostAssignmentProcessOwner.AuthTicket59 auth,
                HostAssignmentJournal59.RawRecord raw,PortalClient portal,
                PortalClient.AccountSession session,
                GuestHostCredentialStore.OriginalSigningIdentity59 key){
            // Reference equality, so an equal but distinct session or key object does not match.
            return this.auth==auth&&this.raw==raw&&this.portal==portal&&
                    this.session==session&&this.key==key;
        }
        boolean needsConfirmation(){return metadata.state==HostMigrationStatus60.State.NEEDS_EXPLICIT_UPGRADE;}
        boolean currentMatch(){return metadata.state==HostMigrationStatus60.State.CURRENT_MATCH;}
        String company(){return company;}
        void addPreparationPreconditions(JSONObject body,PortalClient portal,
                PortalClient.AccountSession session,
                GuestHostCredentialStore.OriginalSigningIdentity59 key)throws Exception{
            // Only a NEEDS_EXPLICIT_UPGRADE reply for the same portal, session, key and companyId
            // may add preconditions; anything else throws RESPONSE_UNVERIFIED.
            if(!needsConfirmation()||this.portal!=portal||this.session!=session||
                    this.key!=key||!company.equals(body.opt("companyId")))
                throw HostMigrationStatusHttp60.unavailable();
            // Copies the observed intent revision (a UUID or ABSENT) and the authorization version
            // into the body, tying the preparation to the state this read saw.
            body.put("expectedCompanyIntentRevision",metadata.companyIntent)
                .put("expectedAuthorizationVersion",metadata.authorizationVersion);
        }
        boolean matchesPreparation(HostOwnedUpgradeHttp59.Preparation preparation){
            // An ABSENT intent accepts any preparation intent; otherwise actor, company, key hash,
            // version and intent must all agree.
            return preparation!=null&&metadata.actor.equals(preparation.actor59())&&
                    company.equals(preparation.company59())&&
                    key.publicKeyHash59().equals(preparation.keyHash59())&&
                    metadata.authorizationVersion==preparation.version59()&&
                    ("ABSENT".equals(metadata.companyIntent)||
                    metadata.companyIntent.equals(preparation.intent59()));
        }
    }
    static Result read(HostAssignmentProcessOwner.AuthTicket59 auth,
            HostAssignmentJournal59.RawRecord raw,PortalClient portal,
            PortalClient.AccountSession session,
            GuestHostCredentialStore.OriginalSigningIdentity59 key,String deviceId,
            String hostCredential,String company,BooleanSupplier current)throws Exception{
        // Refuses to run on the main looper because the network I/O below blocks.
        if(Looper.myLooper()==Looper.getMainLooper()||auth==null||raw==null||portal==null||
                session==null||key==null)throw unavailable();
        key.requireExistingUpgradeIdentity59();requireCurrent(current);
        String keyHash=key.publicKeyHash59();
        // The raw credential goes in a header; only its base64url SHA-256 digest is compared with
        // credentialHash in the reply.
        String hash=Base64Url.encode(MessageDigest.getInstance("SHA-256")
            .digest(hostCredential.getBytes(StandardCharsets.UTF_8)));
        // A fresh random request id per call must be echoed back, binding the reply to this
        // request.
        String requestId=UUID.randomUUID().toString();
        // The body is fixed before connecting, and the 15-second deadline for the whole exchange
        // starts here.
        byte[]body=HostMigrationStatus60.body(requestId,deviceId,company,keyHash).toString()
            .getBytes(StandardCharsets.UTF_8);long deadline=System.nanoTime()+15_000_000_000L;
        HttpURLConnection http=(HttpURLConnection)new URL(portal.originalAssignmentBaseUrl59()+
                "/api/v1/hosts/identity-upgrade/status").openConnection();
        try{
            // Redirects are not followed, so only this exact URL can answer.
            http.setInstanceFollowRedirects(false);http.setConnectTimeout(8000);
            http.setReadTimeout(8000);http.setRequestMethod("POST");http.setDoOutput(true);
            http.setRequestProperty("Accept","application/json");
            http.setRequestProperty("Content-Type","application/json; charset=utf-8");
            http.setRequestProperty("Authorization","Bearer "+session.token());
            http.setRequestProperty("X-Front-Support-Host-Credential",hostCredential);
            http.setRequestProperty("Cookie","");http.setFixedLengthStreamingMode(body.length);
            requireCurrent(current);budget(http,deadline);
            try(OutputStream out=http.getOutputStream()){requireCurrent(current);out.write(body);}
            requireCurrent(current);budget(http,deadline);int status=http.getResponseCode();
            // A non-200 status becomes HTTP_DENIED carrying that status; every other rejection
            // here is RESPONSE_UNVERIFIED with code 0.
            if(status!=200)throw new HostSignInFailure60.Failure(
                HostSignInFailure60.Code.HTTP_DENIED,status);
            // A declared length above 32768 fails early; an unknown length returns -1 and is left
            // to the read loop's cap.
            if(http.getContentLengthLong()>32768)throw unavailable();
            String contentType=http.getContentType();
            // Accepts application/json with an optional utf-8 charset, case-insensitively; any
            // other parameter fails.
            if(contentType==null||!contentType.toLowerCase(Locale.ROOT)
                .matches("application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?"))
                throw unavailable();
            byte[]bytes;
            try(InputStream in=http.getInputStream();ByteArrayOutputStream buffer=new ByteArrayOutputStream()){
                byte[]chunk=new byte[2048];
                // Each chunk re-checks currency and shrinks the read timeout to the remaining
                // budget, so a slow trickle cannot outlast the deadline; the total may not pass
                // 32768 bytes.
                while(true){
                    requireCurrent(current);budget(http,deadline);
                    int n=in.read(chunk);
                    if(n<0)break;
                    if(buffer.size()+n>32768)throw unavailable();buffer.write(chunk,0,n);}
                bytes=buffer.toByteArray();
            }
            requireCurrent(current);budget(http,deadline);
            // Malformed or unmappable bytes throw instead of being replaced, so invalid UTF-8 is
            // rejected.
            String json=StandardCharsets.UTF_8.newDecoder().onMalformedInput(
                CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
            HostMigrationStatus60.Metadata metadata=HostMigrationStatus60.parseJson(
                json,requestId,deviceId,company,keyHash,hash);
            // Checked again after parsing, so a caller that stopped being current during the parse
            // gets no Result.
            requireCurrent(current);
            return new Result(auth,raw,portal,session,key,company,metadata);
        }finally{http.disconnect();}
    }
    private static void requireCurrent(BooleanSupplier current)throws IOException{
        if(current==null||!current.getAsBoolean())throw unavailable();
    }
    /**
     * Derives the read timeout from the time left: 3.5 s left gives 3500 ms, 20 s left is capped
     * at 8000 ms, and 0.4 ms rounds up to 1 ms because 0 would mean no timeout; with no time left
     * it fails.
     */
    private static void budget(HttpURLConnection http,long deadline)throws IOException{
        long left=deadline-System.nanoTime();if(left<=0)throw unavailable();
        http.setReadTimeout((int)Math.max(1,Math.min(8000,left/1_000_000)));
    }
    private static IOException unavailable(){
        return new HostSignInFailure60.Failure(
            HostSignInFailure60.Code.RESPONSE_UNVERIFIED,0);
    }
}
