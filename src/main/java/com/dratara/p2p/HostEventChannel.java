/*
 * Sends one Host event-stream request as an HTTP POST and hands the streamed response to
 * HostEventStreamReader. There are two modes: a direct mode whose connection is opened at
 * construction, and a browser mode whose connection is opened only during consumption and whose
 * cleanup results are recorded in a BrowserOriginal59 and exposed through
 * BrowserCloseObservation59. Every constructor validates its inputs strictly and builds the ASCII
 * JSON body up front. The consumed and retired flags make each channel single-use: the first
 * consume call claims it, and close or the end of that call retires it, after which any owner
 * check fails.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Single-use Host event stream request over HTTP POST. */
public final class HostEventChannel implements AutoCloseable {
    private final HttpURLConnection originalConnection;
    /**
     * consumed is set once by the first consume call and retired by close or by the end of
     * consumption; current() is true only between those two moments, and the owner checks rely on
     * that.
     */
    private final BrowserOriginal59 originalBrowser59; private final byte[] body; private boolean consumed, retired;
    public HostEventChannel(String baseUrl,String deviceToken,String deviceId,String instanceId,
            List<String> actualSupports) throws IOException { this(connection(baseUrl,deviceId),deviceToken,
            instanceId,actualSupports); }
    HostEventChannel(HttpURLConnection originalConnection,String deviceToken,String instanceId,
            List<String> actualSupports) {
        this.originalConnection=Objects.requireNonNull(originalConnection); originalBrowser59=null;
        // The supports list must have 1 to 4 entries, and the instance id must be 8 to 96
        // characters from a restricted set.
        if(!isDeviceToken(deviceToken)||instanceId==null||!instanceId.matches("[A-Za-z0-9._-]{8,96}")||
                actualSupports==null||actualSupports.isEmpty()||actualSupports.size()>4)
            throw new IllegalArgumentException("Exact Host event identity required");
        LinkedHashSet<String> features=new LinkedHashSet<>();
        // A null entry, an entry outside lowercase letters, digits and hyphen, or a duplicate (add
        // returns false) each rejects the whole list, so order is kept while repeats are refused.
        for(String feature:actualSupports)
            if(feature==null||!feature.matches("[a-z0-9-]{1,40}")||!features.add(feature))
                throw new IllegalArgumentException("Exact Host features required");
        // At least one real session transport must be offered; a list holding only other features
        // is rejected.
        if(!features.contains("udp-p2p-v1")&&!features.contains("browser-webrtc-v1"))
            throw new IllegalArgumentException("An actual Host session transport is required");
        // The instance id and features are limited by the regexes above, so they cannot contain
        // quotes or backslashes and can be appended into the JSON without escaping.
        StringBuilder json=new StringBuilder("{\"instanceId\":\"").append(instanceId)
                .append("\",\"supports\":[");
        boolean separator=false;
        for(String feature:features){
            if(separator)json.append(',');
            json.append('"').append(feature).append('"');
            separator=true;
        }
        body=json.append("],\"eventProtocol\":1,\"licenseGuardProtocol\":1}")
                .toString().getBytes(StandardCharsets.US_ASCII);
        // Timeouts are 8 s to connect and 45 s between reads. Because redirects are not followed,
        // a 3xx reply shows up as a non-200 code and becomes a ResponseException.
        originalConnection.setConnectTimeout(8000); originalConnection.setReadTimeout(45000);
        originalConnection.setInstanceFollowRedirects(false); originalConnection.setUseCaches(false);
        originalConnection.setDoOutput(true);
        originalConnection.setRequestProperty("Content-Type","application/json; charset=utf-8");
        originalConnection.setRequestProperty("Accept","text/event-stream");
        originalConnection.setRequestProperty("Authorization","Bearer "+deviceToken);
    }

    /** Browser channel; its connection is opened only when the channel is consumed. */
    public static HostEventChannel prepareBrowserOriginal59(String baseUrl,String token,String device,
            String instance,List<String> supports,String challenge,String proof){
        // The device id is checked and the target URI built here; the constructor then validates
        // everything else.
        return new HostEventChannel(browserTarget59(baseUrl,device),token,instance,supports,challenge,proof); }

    private HostEventChannel(URI target,String token,String instance,List<String> supports,
            String challenge,String proof){
        if(!isDeviceToken(token)||instance==null||!instance.matches("[A-Za-z0-9._-]{8,96}")||
                !List.of("browser-webrtc-v1").equals(supports)||challenge==null||proof==null)
            throw new IllegalArgumentException("Exact original browser attach fields required");
        // UUID.fromString throws on malformed text, and the equality check rejects non-canonical
        // spellings: an uppercase id, for example, comes back lowercase from toString and fails.
        if(!UUID.fromString(challenge).toString().equals(challenge))
            throw new IllegalArgumentException("Exact original listener challenge required");
        // A decode failure is rethrown with the same message as a length or round-trip failure, so
        // callers see one error for every bad proof.
        byte[] signature; try{ signature=Base64Url.decode(proof); }catch(IllegalArgumentException malformed){
            throw new IllegalArgumentException("Canonical listener proof required",malformed); }
        // The decoded signature must be 64 to 80 bytes and must re-encode to exactly the given
        // text, so only text that round-trips is accepted.
        if(signature.length<64||signature.length>80||!proof.equals(Base64Url.encode(signature)))
            throw new IllegalArgumentException("Canonical listener proof required");
        originalConnection=null;
        // Challenge and proof have passed the UUID and round-trip checks before they are placed
        // unescaped into the body.
        body=("{\"instanceId\":\""+instance+"\",\"supports\":[\"browser-webrtc-v1\"],"+
                "\"eventProtocol\":1,\"licenseGuardProtocol\":1,\"challengeId\":\""+
                challenge+"\",\"proof\":\""+proof+"\"}").getBytes(StandardCharsets.US_ASCII);
        originalBrowser59=new BrowserOriginal59(target,token,challenge);
    }

    /** Browser channel built from a protocol 2 registered listener field map. */
    public static HostEventChannel prepareRegisteredOriginal61(String base,String token,Map<String,Object> fields){
        // The device id is taken out before the constructor runs because the target must be built
        // first; browserTarget59 enforces its nine digits.
        return new HostEventChannel(browserTarget59(base,registeredText61(fields,"deviceId")),token,fields);
    }

    private HostEventChannel(URI target,String token,Map<String,Object> fields){
        // The key set must match these ten names exactly; a missing or extra key is rejected
        // before any value is read.
        if(!isDeviceToken(token)||fields==null||!fields.keySet().equals(Set.of("protocol","deviceId","identityKeyHash",
                "coldChallengeId","instanceId","supports","eventProtocol","licenseGuardProtocol","challengeId","proof")))
            throw new IllegalArgumentException("Exact protocol2 registered listener fields required");
        // A protocol that is neither Long nor Integer fails before the cast; an integral value
        // other than 2 fails after it. Supports must be exactly the single browser transport.
        if(!(fields.get("protocol") instanceof Long) && !(fields.get("protocol") instanceof Integer) || ((Number)fields.get("protocol")).longValue()!=2L||
                !List.of("browser-webrtc-v1").equals(fields.get("supports")))
            throw new IllegalArgumentException("Exact protocol2 features required");
        // Both protocol numbers must be integral and equal to 1.
        for(String field:List.of("eventProtocol","licenseGuardProtocol"))
            if(!(fields.get(field) instanceof Long) && !(fields.get(field) instanceof Integer) || ((Number)fields.get(field)).longValue()!=1L)
                throw new IllegalArgumentException("Exact event and paid guard protocol required");
        String device=registeredText61(fields,"deviceId"), instance=registeredText61(fields,"instanceId");
        if(!device.matches("[0-9]{9}")||!instance.matches("[A-Za-z0-9._-]{8,96}"))
            throw new IllegalArgumentException("Exact original registered instance required");
        // Both challenge ids must be canonical UUID text, checked the same way as in the attach
        // constructor.
        for(String field:List.of("challengeId","coldChallengeId")){
            String id=registeredText61(fields,field); if(!UUID.fromString(id).toString().equals(id))
                throw new IllegalArgumentException("Canonical challenge id required"); }
        String hash=registeredText61(fields,"identityKeyHash");
        // The key hash must decode to exactly 32 bytes and round-trip to the same text.
        byte[] decoded=Base64Url.decode(hash); if(decoded.length!=32||!Base64Url.encode(decoded).equals(hash))
            throw new IllegalArgumentException("Exact registered key hash required");
        String proof=registeredText61(fields,"proof");
        // The registered proof allows 60 to 80 bytes, a wider lower bound than the 64 required by
        // the attach constructor.
        decoded=Base64Url.decode(proof); if(decoded.length<60||decoded.length>80||!Base64Url.encode(decoded).equals(proof))
            throw new IllegalArgumentException("Canonical original registered signature required");
        // The body is serialized from the whole validated map rather than assembled by hand, so
        // every registered field is sent.
        originalConnection=null; body=MiniJson.write(fields).getBytes(StandardCharsets.US_ASCII);
        // The challengeId stored here is the one a terminal reader must later match.
        originalBrowser59=new BrowserOriginal59(target,token,registeredText61(fields,"challengeId"));
    }
    private static String registeredText61(Map<String,Object> fields,String key){
        // The value must be a non-empty String of at most 512 characters with no CR or LF; a
        // missing key, a non-String or null fields all throw.
        if(fields!=null){ Object value=fields.get(key); if(value instanceof String){ String text=(String)value;
            if(!text.isEmpty()&&text.length()<=512&&text.indexOf('\n')<0&&text.indexOf('\r')<0) return text; } }
        throw new IllegalArgumentException("Exact registered listener text required");
    }

    /** Original-Java-call observation only; these getters expose no resource. */
    public BrowserCloseObservation59 originalBrowserCloseObservation59(){
        // The observation is handed out only after cleanup has finished, so callers never see
        // half-recorded close results.
        BrowserOriginal59 original=originalBrowser59; return original!=null&&original.cleanupFinished?original.observation:null;
    }
    public boolean ownsBrowserObservation59(BrowserCloseObservation59 observed){
        // Matches by identity, so only the observation created by this channel's own
        // BrowserOriginal59 is recognized.
        return originalBrowser59!=null&&observed==originalBrowser59.observation&&originalBrowser59.cleanupFinished;
    }
    private boolean browserCurrent59(BooleanSupplier owner){
        // current() is checked both before and after the owner callback, so a retirement that
        // happens while the callback runs is still caught.
        return current()&&owner.getAsBoolean()&&current();
    }
    public HostEventStreamReader.BrowserBody59 consumeBrowserTerminal59(BooleanSupplier owner,
            HostEventStreamReader.Handler handler) throws IOException {
        if(originalBrowser59==null) throw new IOException("Browser original required");
        return consumeBrowserOriginal59(owner,handler,true);
    }
    /** Passes a terminal-only request to the reader of the in-flight browser attempt. */
    public void requestBrowserTerminalOnly59() throws IOException {
        HostEventStreamReader.BrowserRead59 reader;
        // The reader is captured under the lock but called outside it, so the terminal request
        // does not hold the channel monitor. It requires an attempt that has been claimed, is not
        // retired and already has a reader.
        synchronized(this){ if(originalBrowser59==null||retired||!consumed||originalBrowser59.terminalReader==null)
                throw new IOException("Exact original browser reader unavailable"); reader=originalBrowser59.terminalReader; }
        reader.requestTerminalOnly59();
    }
    private void consumeBrowserOriginal59(BooleanSupplier owner,HostEventStreamReader.Handler handler) throws IOException
    { consumeBrowserOriginal59(owner,handler,false); }
    private HostEventStreamReader.BrowserBody59 consumeBrowserOriginal59(BooleanSupplier owner,
            HostEventStreamReader.Handler handler,boolean explicitTerminal) throws IOException {
        Objects.requireNonNull(owner); Objects.requireNonNull(handler);
        // The claim is made under the lock, so a second concurrent consume call fails instead of
        // opening a second connection.
        synchronized(this){ if(consumed||retired) throw new IOException("Original browser event attempt already held"); consumed=true; }
        BrowserOriginal59 original=originalBrowser59;
        BooleanSupplier actual=()->browserCurrent59(owner);
        try{
            // The raw URLConnection is kept before the type check, so the object that
            // openConnection returned is recorded even when it is not HTTP.
            requireCurrent(actual); original.returnedConnection=original.target.toURL().openConnection();
            if(!(original.returnedConnection instanceof HttpURLConnection)) throw new IOException("Original browser event connection type differs");
            original.connection=(HttpURLConnection)original.returnedConnection; original.connection.setConnectTimeout(8000);
            original.connection.setReadTimeout(45000); original.connection.setInstanceFollowRedirects(false);
            original.connection.setUseCaches(false); original.connection.setDoOutput(true);
            original.connection.setRequestProperty("Content-Type","application/json; charset=utf-8");
            original.connection.setRequestProperty("Accept","text/event-stream");
            original.connection.setRequestProperty("Authorization","Bearer "+original.token);
            // The owner is checked again before the method and streaming length are fixed; these
            // calls come before getOutputStream, which starts the request.
            requireCurrent(actual); original.connection.setRequestMethod("POST");
            original.connection.setFixedLengthStreamingMode(body.length);
            original.output=original.connection.getOutputStream();
            // A write failure is recorded and rethrown, but the finally block still closes the
            // output. A close failure is only recorded, so it never hides the write failure.
            try{ requireCurrent(actual); original.output.write(body); requireCurrent(actual);
            }catch(IOException|RuntimeException|Error e){ original.bodyFailure=e; original.remember(e); throw e; }
            finally{ try{ original.output.close(); original.outputCloseReturned=true; }
                catch(IOException|RuntimeException|Error e){ original.outputFailure=e; original.remember(e); } }
            // A failure recorded while closing the output stops the attempt here, before any
            // response is read.
            throwBrowserFailure59(original); requireCurrent(actual);
            int code=original.connection.getResponseCode(); requireCurrent(actual);
            if(code!=200) throw new ResponseException(code);
            String type=original.connection.getHeaderField("Content-Type"); requireCurrent(actual);
            if(type==null||!type.trim().equalsIgnoreCase("text/event-stream; charset=utf-8"))
                throw new IOException("Invalid original browser event response type");
            original.response=original.connection.getInputStream(); requireCurrent(actual);
            if(!explicitTerminal){
                // In non-terminal mode the reader is expected never to return; a normal return is
                // itself treated as a failure.
                HostEventStreamReader.consume(original.response,actual,handler);
                throw new IOException("Original browser reader unexpectedly returned");
            }
            original.terminalReader=HostEventStreamReader.prepareBrowserRead59(
                    original.response,actual,handler,original.challenge);
            original.terminalBody=original.terminalReader.consume59();
            // The body the reader returns must report owning this response stream and challenge;
            // otherwise the attempt fails.
            if(original.terminalBody==null||!original.terminalBody.owns59(original.response,original.challenge))
                throw new IOException("Original browser explicit body differs");
        }catch(IOException|RuntimeException|Error e){ original.bodyFailure=e; original.remember(e);
        }finally{
            // retired is set before the streams are closed, so owner checks on other threads fail
            // at once and requestBrowserTerminalOnly59 is refused.
            synchronized(this){ retired=true; }
            try{ if(original.response!=null){ original.response.close(); original.responseCloseReturned=true; } }
            catch(IOException|RuntimeException|Error e){ original.responseFailure=e; original.remember(e); }
            try{ if(original.connection!=null){ original.connection.disconnect(); original.disconnectReturned=true; } }
            catch(RuntimeException|Error e){ original.disconnectFailure=e; original.remember(e); }
            // cleanupFinished is set last and is volatile, so a reader who sees it true also sees
            // the close results written above.
            original.cleanupFinished=true;
        }
        throwBrowserFailure59(original);
        // Even with no recorded failure, only a successful terminal run owning this response
        // returns a value; the non-terminal path always ends in an IOException.
        if(!explicitTerminal||original.terminalBody==null||
                !original.terminalBody.owns59(original.response,original.challenge))
            throw new IOException("Original browser event attempt remains held");
        return original.terminalBody;
    }
    private static void throwBrowserFailure59(BrowserOriginal59 original) throws IOException {
        // A fatal error is raised in preference to the first ordinary failure, and checked,
        // unchecked and Error types are rethrown unchanged. Any other Throwable is wrapped.
        Throwable failed=original.selected();
        if(failed instanceof IOException) throw (IOException)failed;
        if(failed instanceof RuntimeException) throw (RuntimeException)failed;
        if(failed instanceof Error) throw (Error)failed;
        if(failed!=null) throw new IOException("Original browser event failure remains held",failed);
    }
    private static URI browserTarget59(String baseUrl,String device){
        if(device==null||!device.matches("[0-9]{9}"))
            throw new IllegalArgumentException("Exact original browser device required");
        URI origin=URI.create(baseUrl); String host=origin.getHost(), scheme=origin.getScheme();
        // URI.getHost returns an IPv6 literal with its brackets, so both bracketed and bare ::1
        // are accepted.
        boolean loopback="127.0.0.1".equals(host)||"localhost".equalsIgnoreCase(host)||
                "[::1]".equals(host)||"::1".equals(host);
        // The origin must have a host and no user info, query, fragment or path beyond "/". It
        // must use HTTPS, or plain HTTP only for loopback hosts.
        if(host==null||origin.getUserInfo()!=null||origin.getRawQuery()!=null||origin.getRawFragment()!=null||
                !(origin.getRawPath().isEmpty()||origin.getRawPath().equals("/"))||
                !("https".equalsIgnoreCase(scheme)||loopback&&"http".equalsIgnoreCase(scheme)))
            throw new IllegalArgumentException("Use an HTTPS browser event origin (HTTP loopback only)");
        // A trailing slash is removed so that appending the fixed events path, with the nine-digit
        // device id, never produces a double slash.
        String normalized=origin.toString(); if(normalized.endsWith("/")) normalized=normalized.substring(0,normalized.length()-1);
        return URI.create(normalized+"/api/v1/signaling/hosts/"+device+"/events");
    }
    public void consume(BooleanSupplier originalOwner, HostEventStreamReader.Handler handler) throws IOException {
        // Browser channels are sent down the browser path, which ignores this method's own
        // connection handling.
        if(originalBrowser59!=null){ consumeBrowserOriginal59(originalOwner,handler); return; }
        Objects.requireNonNull(originalOwner); Objects.requireNonNull(handler);
        synchronized(this){ if(consumed||retired) throw new IOException("Original event attempt already consumed"); consumed=true; }
        // The current state is checked only once here, unlike the browser check, which checks it
        // both before and after the owner callback.
        BooleanSupplier current=()->current()&&originalOwner.getAsBoolean();
        try{
            requireCurrent(current); originalConnection.setRequestMethod("POST");
            originalConnection.setFixedLengthStreamingMode(body.length);
            // The output stream is closed before the response code is read; the owner is checked
            // around the write so a retirement aborts the upload.
            try(OutputStream output=originalConnection.getOutputStream()){ requireCurrent(current); output.write(body); requireCurrent(current); }
            requireCurrent(current); int code=originalConnection.getResponseCode(); requireCurrent(current);
            if(code!=200) throw new ResponseException(code);
            String type=originalConnection.getHeaderField("Content-Type");
            if(type==null||!type.trim().equalsIgnoreCase("text/event-stream; charset=utf-8"))
                throw new IOException("Invalid Host event response type");
            try(InputStream originalResponse=originalConnection.getInputStream()){
                requireCurrent(current); HostEventStreamReader.consume(originalResponse,current,handler);
            }
        }finally{ close(); }
    }

    private synchronized boolean current(){ return consumed&&!retired; }
    /**
     * A browser channel is only marked retired; its in-flight consumption notices this at the next
     * owner check and does its own cleanup. A direct channel disconnects at most once.
     */
    @Override public void close(){ if(originalBrowser59!=null){ synchronized(this){retired=true;} return; }
        synchronized(this){ if(retired) return; retired=true; } originalConnection.disconnect(); }
    /**
     * An interrupted thread counts the same as a lost owner and fails with the same IOException.
     */
    private static void requireCurrent(BooleanSupplier owner) throws IOException { if(Thread.currentThread().isInterrupted()||!owner.getAsBoolean()) throw new IOException("Original Host event attempt retired"); }
    private static boolean isDeviceToken(String token){
        // Forty-three base64url characters carry 258 bits, which is exactly enough for 32 bytes
        // (256 bits). The round trip rejects text whose two spare bits are not zero.
        if(token==null||!token.matches("[A-Za-z0-9_-]{43}")) return false;
        try{ byte[] value=Base64Url.decode(token); return value.length==32&&token.equals(Base64Url.encode(value)); }
        catch(IllegalArgumentException e){ return false; }
    }
    private static HttpURLConnection connection(String baseUrl,String deviceId) throws IOException {
        if(deviceId==null||!deviceId.matches("[0-9]{9}")) throw new IllegalArgumentException("Exact Host device required");
        // Any parse failure of the base URL is reported as a missing origin instead of the
        // parser's own message.
        URI origin; try{ origin=URI.create(baseUrl); }catch(RuntimeException e){ throw new IllegalArgumentException("Host event service origin required"); }
        String host=origin.getHost(), scheme=origin.getScheme();
        boolean loopback="127.0.0.1".equals(host)||"localhost".equalsIgnoreCase(host)||
                "[::1]".equals(host)||"::1".equals(host);
        if(host==null||origin.getUserInfo()!=null||origin.getRawQuery()!=null||origin.getRawFragment()!=null||
                !(origin.getRawPath().isEmpty()||origin.getRawPath().equals("/"))||
                !("https".equalsIgnoreCase(scheme)||loopback&&"http".equalsIgnoreCase(scheme)))
            throw new IllegalArgumentException("Use an HTTPS Host event origin (HTTP loopback only)");
        String normalized=origin.toString(); if(normalized.endsWith("/")) normalized=normalized.substring(0,normalized.length()-1);
        return (HttpURLConnection)URI.create(normalized+"/api/v1/signaling/hosts/"+deviceId+"/events").toURL().openConnection();
    }/** Exact numeric status, retained separately from its human-readable message. */
    /**
     * Keeps the HTTP status as a number so callers can branch on it without parsing the message.
     */
    public static final class ResponseException extends IOException { private final int status;
        ResponseException(int status){ super("Host event request failed (HTTP "+status+")"); this.status=status; }
        public int status(){ return status; } }

    /**
     * Holds the state of one browser attempt. The consuming thread writes the connection, streams,
     * failures and cleanup flags, and the observation reads them.
     */
    private static final class BrowserOriginal59 {
        final URI target; final String token, challenge; final BrowserCloseObservation59 observation;
        HttpURLConnection connection; URLConnection returnedConnection; OutputStream output; InputStream response;
        Throwable firstFailure, firstFatal, bodyFailure, outputFailure, responseFailure, disconnectFailure;
        volatile boolean cleanupFinished, outputCloseReturned, responseCloseReturned, disconnectReturned;
        HostEventStreamReader.BrowserBody59 terminalBody; HostEventStreamReader.BrowserRead59 terminalReader;
        BrowserOriginal59(URI target,String token,String challenge){
            // Exactly one observation is created per attempt; ownsBrowserObservation59 compares
            // against this instance.
            this.target=target; this.token=token; this.challenge=challenge; observation=new BrowserCloseObservation59(this); }
        /**
         * Only the first failure and the first fatal failure are kept; later failures are ignored
         * by selected.
         */
        synchronized void remember(Throwable failed){ if(firstFailure==null) firstFailure=failed;
            if(firstFatal==null&&(failed instanceof VirtualMachineError||failed instanceof ThreadDeath||failed instanceof LinkageError)) firstFatal=failed; }
        synchronized Throwable selected(){ return firstFatal!=null?firstFatal:firstFailure; }
    }

    /** Read-only view of the cleanup results of a browser event attempt. */
    public static final class BrowserCloseObservation59 {
        private final BrowserOriginal59 original;
        private BrowserCloseObservation59(BrowserOriginal59 original){ this.original=original; }
        /**
         * Each of these is true only when cleanup has finished, the resource was actually
         * obtained, and its close or disconnect call returned without throwing.
         */
        public boolean outputCloseReturned59(){ return original.cleanupFinished&&original.output!=null&&original.outputCloseReturned; }
        public boolean responseCloseReturned59(){ return original.cleanupFinished&&original.response!=null&&original.responseCloseReturned; }
        public boolean disconnectReturned59(){ return original.cleanupFinished&&original.connection!=null&&original.disconnectReturned; }
        public Throwable firstFailure59(){ return original.firstFailure; }
        public Throwable selectedFailure59(){ return original.selected(); }
        @Override public String toString(){ return "BrowserCloseObservation59[original-Java-calls-only,not-reuse]"; }
    }
}
