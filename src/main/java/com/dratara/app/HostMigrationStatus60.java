/*
 * Builds the request body for a saved-device migration status query and validates the reply
 * against the values that were sent. parseJson turns MiniJson output into a JSONObject and hands
 * it to parse, which re-checks the request inputs and demands exactly the expected keys, echoes of
 * the request identifiers and a fixed authority marker. It then derives a state, actor, intent and
 * authorization version. Every rejection is the same IOException, so callers cannot tell which
 * check failed.
 */
package com.dratara.app;

import com.dratara.p2p.MiniJson;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

final class HostMigrationStatus60 {
    enum State { CURRENT_MATCH, NEEDS_EXPLICIT_UPGRADE, RECOVERY_REQUIRED }
    /**
     * The reply must carry exactly these eleven keys, no more and no fewer, because parse compares
     * the key set for equality.
     */
    private static final Set<String> FIELDS = Set.of("protocol", "requestId", "deviceId",
            "actorAccountId", "companyId", "companyIntentRevision", "identityKeyHash",
            "credentialHash", "authorizationVersion", "status", "authority");
    private HostMigrationStatus60() {}
    static final class Metadata { final State state; final String actor, companyIntent;
        final long authorizationVersion;
        private Metadata(State state,String actor,String intent,long version){
            this.state=state;this.actor=actor;companyIntent=intent;authorizationVersion=version;
        }
    }
    static JSONObject body(String requestId, String deviceId, String company, String key)
            throws Exception {
        uuid(requestId);uuid(company);hash(key);
        // Device ids must be exactly nine ASCII digits; for example 012345678 passes and 12345678
        // fails.
        if (deviceId==null||!deviceId.matches("[0-9]{9}")) throw unavailable();
        return new JSONObject().put("protocol",1).put("requestId",requestId)
                .put("deviceId",deviceId).put("companyId",company).put("identityKeyHash",key);
    }
    static Metadata parseJson(String json,String requestId,String deviceId,String company,
            String key,String credential) throws Exception {
        Object parsed=MiniJson.parse(json,32768);
        if(!(parsed instanceof Map)) throw unavailable();
        Map<?,?>map=(Map<?,?>)parsed;JSONObject reply=new JSONObject();
        for(Map.Entry<?,?>e:map.entrySet()){
            if(!(e.getKey() instanceof String)) throw unavailable();
            // JSON nulls become JSONObject.NULL because put with null would remove the key, which
            // would then fail the exact key-set check.
            reply.put((String)e.getKey(), e.getValue()==null?JSONObject.NULL:e.getValue());
        }
        return parse(reply,requestId,deviceId,company,key,credential);
    }
    static Metadata parse(JSONObject reply,String requestId,String deviceId,String company,
            String key,String credential) throws Exception {
        // Re-validates the request values so a reply is never matched against malformed inputs.
        body(requestId,deviceId,company,key);hash(credential);
        if (reply==null) throw unavailable();
        Set<String>fields=new HashSet<>();reply.keys().forEachRemaining(fields::add);
        if(!fields.equals(FIELDS)||number(reply.opt("protocol"))!=1||
                !requestId.equals(reply.opt("requestId"))||!deviceId.equals(reply.opt("deviceId"))||
                !company.equals(reply.opt("companyId"))||!key.equals(reply.opt("identityKeyHash"))||
                !credential.equals(reply.opt("credentialHash"))||
                !"MIGRATION_STATUS_METADATA_ONLY".equals(reply.opt("authority"))) throw unavailable();
        String actor=uuid(reply.opt("actorAccountId"));
        final State state;
        try { state=State.valueOf(text(reply.opt("status"))); } catch(RuntimeException ignored) {
            throw unavailable(); }
        long version=number(reply.opt("authorizationVersion"));
        if(version<1)throw unavailable();
        Object rawIntent=reply.opt("companyIntentRevision");String intent;
        // companyIntentRevision must be a JSON null, the literal ABSENT, or a canonical UUID.
        if(rawIntent==JSONObject.NULL)intent=null;else if("ABSENT".equals(rawIntent))intent="ABSENT";
        else intent=uuid(rawIntent);
        // CURRENT_MATCH needs a UUID intent, NEEDS_EXPLICIT_UPGRADE accepts a UUID or ABSENT but
        // not null, and RECOVERY_REQUIRED accepts a UUID or null; ABSENT is allowed only with
        // NEEDS_EXPLICIT_UPGRADE.
        if((state==State.CURRENT_MATCH&&(intent==null||"ABSENT".equals(intent)))||
                (state==State.NEEDS_EXPLICIT_UPGRADE&&intent==null)||
                (state!=State.NEEDS_EXPLICIT_UPGRADE&&"ABSENT".equals(intent)))
            throw unavailable();
        return new Metadata(state,actor,intent,version);
    }
    private static long number(Object value)throws IOException{
        // Only Integer or Long values count as numbers; a Double such as 1.0 is rejected.
        if(!(value instanceof Integer)&&!(value instanceof Long))throw unavailable();
        return ((Number)value).longValue();
    }
    private static String text(Object value)throws IOException{
        if(!(value instanceof String))throw unavailable();return(String)value;
    }
    private static String uuid(Object value)throws IOException{
        // Requires the canonical lowercase form: UUID.toString must reproduce the text exactly, so
        // uppercase hex or shortened groups are rejected.
        String text=text(value);try{if(!UUID.fromString(text).toString().equals(text))
            throw unavailable();return text;}catch(IllegalArgumentException ignored){throw unavailable();}
    }
    private static void hash(String v)throws IOException{
        // Requires 43 base64url characters that decode to exactly 32 bytes and re-encode to the
        // identical string; a decode failure is reported as the same unavailable error.
        try{if(v==null||!v.matches("[A-Za-z0-9_-]{43}"))throw unavailable();
            byte[]b=Base64Url.decode(v);if(b.length!=32||!Base64Url.encode(b).equals(v))throw unavailable();
        }catch(IllegalArgumentException ignored){throw unavailable();}
    }
    private static IOException unavailable(){return new IOException("Saved-device migration status could not be verified");}
}
