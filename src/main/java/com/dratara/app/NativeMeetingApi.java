/*
 * Sends one authenticated JSON request at a time to a meetings endpoint under a base URL checked
 * by NativeMeetingPolicy, and returns the parsed body when the status is 2xx. Read-only actions go
 * as GET with their arguments in the query string, and all others POST the body as UTF-8 JSON. The
 * inFlight reference holds the single open connection, so cancel can disconnect it from another
 * thread and a concurrent second request fails with request_busy. Failures surface as Failure,
 * with a short reason code and the HTTP status when one is known.
 */
package com.dratara.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

final class NativeMeetingApi {
  /**
   * Opens the connection for a URL; the one-argument constructor supplies a plain
   * url.openConnection().
   */
  interface Connections {
    HttpURLConnection open(URL url) throws IOException;
  }
  /**
   * httpStatus stays 0 when the failure happens before any response status is read.
   */
  static final class Failure extends Exception {
    final String reason; final int httpStatus;
    Failure(String reason) { this(reason, 0); }
    Failure(String reason, int httpStatus) { super("Meeting request failed"); this.reason=reason; this.httpStatus=httpStatus; }
  }
  private final String base;
  private final Connections connections;
  private final AtomicReference<HttpURLConnection> inFlight=new AtomicReference<>();
  NativeMeetingApi(String base, Connections connections) { this.base=NativeMeetingPolicy.api(base).toString(); this.connections=connections; }
  NativeMeetingApi(String base) { this(base, url -> (HttpURLConnection) url.openConnection()); }
  JSONObject request(String bearer, String action, JSONObject body) throws Exception {
    NativeMeetingPolicy.request(action, body);
    // The bearer is checked before any connection is made: null, or anything but exactly 43
    // letters, digits, underscores or hyphens, fails with account_required.
    if (bearer==null||!bearer.matches("[A-Za-z0-9_-]{43}")) throw new Failure("account_required");
    boolean get=action.equals("list")||action.equals("status")||action.equals("capabilities")||action.equals("scheduling-context");
    // Only status and scheduling-context carry query parameters; status needs body.code, or
    // getString throws, and the cursor is added only when present; values are URL-encoded, so a
    // cursor "a b" becomes ?cursor=a+b.
    String search=action.equals("status") ? "?code="+URLEncoder.encode(body.getString("code"),"UTF-8")
      : (action.equals("scheduling-context") && body.has("cursor") ? "?cursor="+URLEncoder.encode(body.getString("cursor"),"UTF-8") : "");
    URL url=new URL(base+"/api/v1/meetings/"+action+search);
    // With redirects off, a 3xx comes back as a non-2xx status and is reported as a Failure
    // instead of being followed.
    HttpURLConnection c=connections.open(url); c.setInstanceFollowRedirects(false);
    c.setConnectTimeout(8_000); c.setReadTimeout(10_000); c.setRequestMethod(get?"GET":"POST");
    c.setRequestProperty("Authorization","Bearer "+bearer); c.setRequestProperty("Content-Type","application/json; charset=utf-8");
    // The slot is claimed after setup but before any I/O; when it is taken, only this new
    // connection is dropped and the running one is left alone.
    if(!inFlight.compareAndSet(null,c)) { c.disconnect(); throw new Failure("request_busy"); }
    try {
    if(!get){ byte[]body_bytes=body.toString().getBytes(StandardCharsets.UTF_8); c.setDoOutput(true); c.setFixedLengthStreamingMode(body_bytes.length); try(OutputStream out=c.getOutputStream()){out.write(body_bytes);} }
    int status=c.getResponseCode();
    // The cap is 128 KiB for scheduling-context and 64 KiB otherwise; a declared length over it
    // fails early, and the read loop enforces it when the length is -1 or understated.
    int maxResponseBytes=action.equals("scheduling-context")?131072:65536;
    if(c.getContentLengthLong()>maxResponseBytes) throw new Failure("invalid_response", status);
    InputStream is=status>=200&&status<300?c.getInputStream():c.getErrorStream();
    if(is==null) throw new Failure("connection_failed", status);
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    try(InputStream input=is){ byte[] buffer=new byte[4096]; int read; while((read=input.read(buffer))!=-1){ if(out.size()+read>maxResponseBytes) throw new Failure("invalid_response", status); out.write(buffer,0,read);} }
    JSONObject response; try{response=new JSONObject(out.toString(StandardCharsets.UTF_8.name()));}catch(Exception parse){throw new Failure("invalid_response", status);}
    // The server's error code is used only if it is 1 to 64 letters or underscores, so
    // {"error":"conflict"} with 409 gives Failure("conflict", 409), and anything else gives
    // connection_failed.
    if(status<200||status>=300){String code=response.optString("error","connection_failed");throw new Failure(code.matches("[a-zA-Z_]{1,64}")?code:"connection_failed", status);}
    return response;
    } finally { inFlight.compareAndSet(c,null); c.disconnect(); }
  }
  /**
   * getAndSet empties the slot first, so the request's finally compareAndSet(c,null) does nothing,
   * and a new request can start right away.
   */
  void cancel(){ HttpURLConnection c=inFlight.getAndSet(null); if(c!=null) c.disconnect(); }
}
