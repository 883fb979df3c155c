/*
 * Validates a company folder listing, given as loosely typed maps and lists, against the caller's
 * accessible-device rows, then answers filter and move-permission questions and builds folder
 * change requests. parse must succeed first, and it rejects any bad shape, count or reference with
 * one generic IOException, except a device-set mismatch, which asks for a refresh. The snapshot is
 * immutable, and its role gates request and canMove. A Request built here is later checked against
 * the server reply by receipt.
 */
package com.dratara.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class CompanyFolderSnapshot{
    enum FilterKind{ALL,UNFILED,NAMED}
    private final String companyId,role;
    private final List<Folder>folders;
    private final Map<String,Placement>placements;
    /**
     * Device ids whose permission rows list MANAGE_ACCESS; canMove requires membership here.
     */
    private final Set<String>manageAccess;
    /**
     * Copies every collection, so later changes by the caller cannot alter the snapshot;
     * placements keep the server's order.
     */
    private CompanyFolderSnapshot(String c,String r,List<Folder>f,Map<String,Placement>p,Set<String>m){companyId=c;role=r;folders=List.copyOf(f);placements=Collections.unmodifiableMap(new LinkedHashMap<>(p));manageAccess=Set.copyOf(m);}

    static CompanyFolderSnapshot parse(Object value,String requestedCompanyId,String requestedRole,List<Map<String,Object>>accessibleDevices)throws IOException{
        if(!uuid(requestedCompanyId)||!validRole(requestedRole))throw invalid();
        Set<String>accessible=deviceIds(accessibleDevices);
        Set<String>manageDevices=new LinkedHashSet<>();
        // The casts cannot fail here because deviceIds has already checked every row's deviceId
        // and permissions types.
        for(Map<String,Object>row:accessibleDevices)if(((List<?>)row.get("permissions")).contains("MANAGE_ACCESS"))manageDevices.add((String)row.get("deviceId"));
        Map<?,?>root=exact(value,Set.of("companyId","role","folders","placements"));
        // The reply must echo the requested company and role, with at most 250 folders and 10,000
        // placements.
        if(!requestedCompanyId.equals(root.get("companyId"))||!requestedRole.equals(root.get("role"))||!(root.get("folders")instanceof List<?>f)||f.size()>250||!(root.get("placements")instanceof List<?>p)||p.size()>10_000)throw invalid();
        List<Folder>folders=new ArrayList<>();Set<String>folderIds=new LinkedHashSet<>();
        // An empty name fails the whitespace test, since allMatch on an empty stream is true;
        // length counts UTF-16 units.
        for(Object raw:f){Map<?,?>row=exact(raw,Set.of("folderId","name"));if(!(row.get("folderId")instanceof String id)||!uuid(id)||!folderIds.add(id)||!(row.get("name")instanceof String name)||name.codePoints().allMatch(Character::isWhitespace)||name.length()>80||name.chars().anyMatch(Character::isISOControl))throw invalid();folders.add(new Folder(id,name));}
        Map<String,Placement>placements=new LinkedHashMap<>();
        // A null folderId means unfiled, and only managers may receive movable true. putIfAbsent
        // returning non-null rejects a device placed twice.
        for(Object raw:p){Map<?,?>row=exact(raw,Set.of("deviceId","folderId","movable"));Object fid=row.get("folderId");if(!(row.get("deviceId")instanceof String did)||!deviceId(did)||!(row.get("movable")instanceof Boolean movable)||(movable&&!manager(requestedRole))||(fid!=null&&!(fid instanceof String id&&folderIds.contains(id)))||placements.putIfAbsent(did,new Placement(did,(String)fid,movable))!=null)throw invalid();}
        // Set equality ignores order, so this fails only when a device is placed without an
        // accessible row or an accessible device has no placement.
        if(!accessible.equals(placements.keySet()))throw new IOException("Company device list changed; refresh company devices");
        // Non-managers may only see folders that hold at least one of their devices.
        if(!manager(requestedRole)){Set<String>used=new LinkedHashSet<>();for(Placement placement:placements.values())if(placement.folderId()!=null)used.add(placement.folderId());if(!folderIds.equals(used))throw invalid();}
        return new CompanyFolderSnapshot(requestedCompanyId,requestedRole,folders,placements,manageDevices);}

    /**
     * Each row needs a unique nine-digit id and a permission list that contains VIEW and holds
     * only distinct values from the four known names.
     */
    static Set<String>deviceIds(List<Map<String,Object>>rows)throws IOException{if(rows==null||rows.size()>10_000)throw invalid();Set<String>out=new LinkedHashSet<>();Set<String>roles=Set.of("VIEW","REMOTE_CONTROL","FILE_TRANSFER","MANAGE_ACCESS");for(Map<String,Object>row:rows){if(row==null||!(row.get("deviceId")instanceof String id)||!deviceId(id)||!out.add(id)||!(row.get("permissions")instanceof List<?>permissions)||!permissions.contains("VIEW"))throw invalid();Set<String>seenPermissions=new HashSet<>();for(Object permission:permissions)if(!(permission instanceof String role)||!roles.contains(role)||!seenPermissions.add(role))throw invalid();}return Collections.unmodifiableSet(out);}

    /**
     * An unknown device or a null filter is never included. NAMED cannot hit a null filter id,
     * because Filter's constructor requires a UUID.
     */
    boolean includes(String deviceId,Filter f){Placement p=placements.get(deviceId);if(p==null||f==null)return false;return switch(f.kind()){case ALL->true;case UNFILED->p.folderId()==null;case NAMED->f.folderId().equals(p.folderId());};}
    /**
     * All four conditions must hold: manager role, a known placement, the server's movable flag
     * and MANAGE_ACCESS on the device.
     */
    boolean canMove(String deviceId){Placement p=placements.get(deviceId);return manager(role)&&p!=null&&p.movable()&&manageAccess.contains(deviceId);}
    boolean canManage(){return manager(role);}List<Folder>folders(){return folders;}Map<String,Placement>placements(){return placements;}String companyId(){return companyId;}String role(){return role;}

    /**
     * Every action checks that no unexpected argument is set. A move with a null folderId sends
     * null, which unfiles the devices, and moved records the device count for receipt to compare.
     */
    Request request(String action,String folderId,String requestedName,List<String>deviceIds){if(!canManage())throw new IllegalArgumentException("Company manager required");Map<String,Object>body=new LinkedHashMap<>();body.put("companyId",companyId);body.put("action",action);int moved=0;switch(action){case"create"->{body.put("name",name(requestedName));if(folderId!=null||deviceIds!=null)throw new IllegalArgumentException("Unexpected create fields");}case"rename"->{requireFolder(folderId);body.put("folderId",folderId);body.put("name",name(requestedName));if(deviceIds!=null)throw new IllegalArgumentException("Unexpected rename devices");}case"delete"->{requireFolder(folderId);body.put("folderId",folderId);if(requestedName!=null||deviceIds!=null)throw new IllegalArgumentException("Unexpected delete fields");}case"move"->{if(folderId!=null)requireFolder(folderId);if(requestedName!=null||deviceIds==null||deviceIds.isEmpty()||deviceIds.size()>100)throw new IllegalArgumentException("Select1–100 devices");Set<String>unique=new LinkedHashSet<>();for(String id:deviceIds)if(!unique.add(id)||!canMove(id))throw new IllegalArgumentException("Current device management permission required");body.put("folderId",folderId);body.put("deviceIds",List.copyOf(deviceIds));moved=deviceIds.size();}default->throw new IllegalArgumentException("Unknown company folder action");}return new Request(companyId,action,folderId,moved,body);}

    /**
     * For create, the returned folderId must be a new lowercase UUID. Other actions must echo the
     * requested id, including null for an unfiling move, and moved must be a Long equal to the
     * request's count.
     */
    static void receipt(Object value,Request request)throws IOException{Map<?,?>root=exact(value,Set.of("updated","companyId","action","folderId","moved"));Object returnedFolderId=root.get("folderId");if(!Boolean.TRUE.equals(root.get("updated"))||!request.companyId().equals(root.get("companyId"))||!request.action().equals(root.get("action"))||!(root.get("moved")instanceof Long moved)||moved.longValue()!=request.moved()||(request.action().equals("create")?!(returnedFolderId instanceof String id&&uuid(id)):!Objects.equals(returnedFolderId,request.folderId())))throw invalid();}
     /**
      * Trims Character.isWhitespace code points at both ends and collapses inner \s runs, so "
      * Lab   A " becomes "Lab A". The control check scans the raw input, so "Lab\tA" is rejected
      * even though a tab would otherwise collapse.
      */
     static String name(String value){if(value==null)throw new IllegalArgumentException("Folder name required");int s=0,e=value.length();while(s<e&&Character.isWhitespace(value.codePointAt(s)))s+=Character.charCount(value.codePointAt(s));while(e>s&&Character.isWhitespace(value.codePointBefore(e)))e-=Character.charCount(value.codePointBefore(e));String n=value.substring(s,e).replaceAll("\\s+"," ");if(n.isEmpty()||n.length()>80||value.chars().anyMatch(Character::isISOControl))throw new IllegalArgumentException("Use1–80 characters without control characters");return n;}
    /**
     * The folder must already exist in this snapshot, not just be a well-formed UUID.
     */
    private void requireFolder(String id){if(!uuid(id)||folders.stream().noneMatch(f->f.folderId().equals(id)))throw new IllegalArgumentException("Original company folder required");}
    /**
     * Only lowercase hex passes, so an uppercase UUID is rejected. Device ids must be exactly nine
     * ASCII digits.
     */
    static boolean uuid(String value){return value!=null&&value.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");}static boolean validRole(String role){return role!=null&&Set.of("OWNER","ADMIN","TECHNICIAN","VIEWER").contains(role);}private static boolean manager(String role){return"OWNER".equals(role)||"ADMIN".equals(role);}private static boolean deviceId(String value){return value!=null&&value.matches("[0-9]{9}");}
    /**
     * The key set must match exactly, so both missing and extra keys are rejected.
     */
    private static Map<?,?>exact(Object value,Set<String>keys)throws IOException{if(!(value instanceof Map<?,?>map)||!map.keySet().equals(keys))throw invalid();return map;}private static IOException invalid(){return new IOException("Company folders could not be verified");}public String toString(){return "CompanyFolderSnapshot[redacted]";}

    record Folder(String folderId,String name){}record Placement(String deviceId,String folderId,boolean movable){}
    /**
     * NAMED requires a UUID folderId, while ALL and UNFILED require it to be null.
     */
    record Filter(FilterKind kind,String folderId){Filter{if(kind==null||(kind==FilterKind.NAMED?!CompanyFolderSnapshot.uuid(folderId):folderId!=null))throw new IllegalArgumentException("Invalid folder filter");}static Filter all(){return new Filter(FilterKind.ALL,null);}static Filter unfiled(){return new Filter(FilterKind.UNFILED,null);}static Filter named(String id){return new Filter(FilterKind.NAMED,id);}}
    /**
     * The body is copied into an unmodifiable map that keeps insertion order. toString hides the
     * contents.
     */
    record Request(String companyId,String action,String folderId,int moved,Map<String,Object>body){Request{body=Collections.unmodifiableMap(new LinkedHashMap<>(body));}public String toString(){return "CompanyFolderRequest[redacted]";}}
}
