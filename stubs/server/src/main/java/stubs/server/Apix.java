/*
 * Stand-in for the app's REST server, written from the app's callers; all state is kept in memory.
 * This file: the endpoints under R.string.altBaseUrl (apix/v2018/ping, apix/ais/json,
 * apix/admin/messagecentre, api/mobile/flagalphas) and the pages under R.string.jalmeriaServerUrl
 * (vesselregistration.html, api/web/{trip}/photo/{id}, share pages), plus map tiles.
 *
 * Ping state bits are the app's PingStateDecorator ones: RAISE_FLAG_ALPHA 512 raises a trip's
 * flag alpha, LOWER_FLAG_ALPHA 256 lowers it. A ping answers notification code 1 when another
 * trip's raised flag alpha is within 1 km of the ping (FlagAlphaReceiver shows code 1).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;

import stubs.server.Http.Req;
import stubs.server.Http.Resp;

final class Apix {
    private static final int LOWER_FLAG_ALPHA = 256;
    private static final int RAISE_FLAG_ALPHA = 512;

    private final Store db;

    Apix(Store db) { this.db = db; }

    /** Paths beginning with apix/ or api/. */
    Resp handle(Req r) {
        String p = String.join("/", r.seg);
        if (p.equals("apix/v2018/ping") && r.method.equals("POST")) return ping(r.obj());
        if (p.equals("apix/ais/json")) return Resp.ok(Store.sarAis(System.currentTimeMillis()));
        if (p.equals("apix/admin/messagecentre")) return messages(r);
        if (p.equals("api/mobile/flagalphas")) {
            JsonArray out = new JsonArray();
            db.flagAlphas.values().forEach(out::add);
            return Resp.ok(out);
        }
        if (r.seg.length == 5 && p.startsWith("api/web/") && r.seg[3].equals("photo")) return photoPage(r.seg[2], r.seg[4]);
        return Resp.notFound();
    }

    private Resp ping(JsonObject ping) {
        String tripId = Http.str(ping, "tripId");
        JsonObject trip = db.trip(tripId, null);
        if (trip == null) return Resp.text(404, "Unknown trip");
        storePing(db, tripId, ping);
        JsonObject last = null;
        for (JsonElement e : Http.arr(ping, "tripPoints")) {
            last = e.getAsJsonObject();
            int state = (int) Http.num(last, "pingState", 0);
            if ((state & RAISE_FLAG_ALPHA) != 0 && "active".equals(Http.str(trip, "status"))) {
                JsonObject flag = Http.obj("dateTime", Http.str(last, "dateTime") != null ? Http.str(last, "dateTime") : Http.now(), "tripId", tripId);
                flag.addProperty("latitude", Http.num(last, "latitude", 0));
                flag.addProperty("longitude", Http.num(last, "longitude", 0));
                db.flagAlphas.put(tripId, flag);
            } else if ((state & LOWER_FLAG_ALPHA) != 0) {
                db.flagAlphas.remove(tripId);
            }
        }
        // Code 1 (FlagAlphaReceiver): another trip's raised flag alpha is within 1 km of this ping.
        boolean nearFlag = false;
        for (JsonObject flag : db.flagAlphas.values()) {
            nearFlag |= last != null && !db.flagAlphas.containsKey(tripId) && Http.distanceMetres(Http.num(last, "latitude", 0),
                    Http.num(last, "longitude", 0), Http.num(flag, "latitude", 0), Http.num(flag, "longitude", 0)) <= 1000;
        }
        JsonArray codes = new JsonArray();
        if (nearFlag) codes.add(1);
        JsonObject resp = Http.obj("transactionId", Http.str(ping, "transId"));
        resp.addProperty("lastBroadcastTimestamp", db.messages.stream().mapToLong(m -> (long) Http.num(m, "createdMillis", 0)).max().orElse(0));
        resp.add("notificationCodes", codes);
        return Resp.ok(resp);
    }

    /** Stores a ping once per transId and keeps the trip's latest position. */
    static void storePing(Store db, String tripId, JsonObject ping) {
        String transId = Http.str(ping, "transId");
        if (transId != null && !db.transIds.computeIfAbsent(tripId, k -> new HashSet<>()).add(transId)) return;
        db.pings.computeIfAbsent(tripId, k -> new ArrayList<>()).add(ping);
        JsonArray points = Http.arr(ping, "tripPoints");
        if (points.size() > 0) db.trips.get(tripId).add("lastPoint", points.get(points.size() - 1));
    }

    /** from/to: epoch millis on the creation time; latitude/longitude: leave out geofenced messages elsewhere. Oldest first. */
    private Resp messages(Req r) {
        long now = System.currentTimeMillis();
        long from = (long) Http.num(r.query.get("from"), Long.MIN_VALUE);
        long to = (long) Http.num(r.query.get("to"), Long.MAX_VALUE);
        double lat = Http.num(r.query.get("latitude"), Double.NaN);
        double lon = Http.num(r.query.get("longitude"), Double.NaN);
        JsonArray out = new JsonArray();
        for (JsonObject m : db.messages) {
            long created = (long) Http.num(m, "createdMillis", 0);
            boolean expired = Http.parseUtc("dd/MM/yyyy HH:mm:ss Z", Http.str(m, "expiredDateTime"), Long.MAX_VALUE) < now;
            m.addProperty("expired", expired);
            JsonObject c = m.getAsJsonObject("center");
            boolean elsewhere = c != null && !Double.isNaN(lat) && !Double.isNaN(lon)
                    && Http.distanceMetres(lat, lon, Http.num(c, "latitude", 0), Http.num(c, "longitude", 0)) > Http.num(c, "radius", 0);
            if (!expired && !elsewhere && created >= from && created <= to) out.add(m);
        }
        return Resp.ok(out);
    }

    /** api/web/{tripId}/photo/{mediaId}: a page with the stored photo inline (the trip id may be "null"). */
    private Resp photoPage(String tripId, String mediaId) {
        JsonObject photo = db.photos.get(mediaId);
        byte[] image = db.images.get(mediaId);
        if (photo == null || image == null || !(tripId.equals("null") || tripId.equals(Http.str(photo, "tripId")))) return Resp.notFound();
        JsonObject point = photo.getAsJsonObject("point");
        String caption = Http.esc(Http.str(point, "comment") != null ? Http.str(point, "comment") : "Incident photo") + " &middot; " + Http.esc(Http.str(point, "dateTime"));
        return Resp.html("<!DOCTYPE html><html><head><meta name=viewport content='width=device-width'><title>Photo</title></head>"
                + "<body style='margin:0;background:#000;color:#fff;font-family:sans-serif'><img id=photo style='width:100%' src='data:image/jpeg;base64,"
                + Base64.getEncoder().encodeToString(image) + "'><p style='padding:8px'>" + caption + "</p></body></html>");
    }

    /** Pages under jalmeriaServerUrl, and the tiles. */
    Resp page(Req r) {
        String first = r.seg.length == 0 ? "" : r.seg[0];
        if (first.equals("vesselregistration.html")) return Resp.html(VESSEL_PAGE);
        if (first.equals("vesselimages") && r.seg.length == 2 && db.images.containsKey(r.seg[1])) return new Resp(200, "image/jpeg", db.images.get(r.seg[1]));
        if (first.equals("tiles") && r.seg.length == 2 && r.seg[1].startsWith("metadata")) {
            JsonObject meta = Http.obj("id", "jalmeria.stub", "name", "Stub chart tiles");
            meta.addProperty("modified", db.startedAt);
            return Resp.ok(meta);
        }
        if (first.equals("tiles") && r.seg.length == 4) {
            try {
                return new Resp(200, "image/png", Http.tilePng(Integer.parseInt(r.seg[1]), Integer.parseInt(r.seg[2]), Integer.parseInt(r.seg[3].replaceAll("\\..*$", ""))));
            } catch (NumberFormatException e) {
                return Resp.notFound();
            }
        }
        if (first.equals("share") && r.seg.length == 3 && r.seg[1].equals("position")) return sharedPosition(db.shares.get(r.seg[2]));
        if (first.equals("share") && r.seg.length == 4 && r.seg[1].equals("trip")) return sharedTrip(db.trip(r.seg[2], null), r.seg[3]);
        return Resp.notFound();
    }

    /** share/position/{token} (shareLocationUrl "%sshare/position/%s"). */
    private Resp sharedPosition(JsonObject share) {
        if (share == null) return Resp.notFound();
        JsonArray pos = share.has("position") && share.get("position").isJsonArray() ? share.getAsJsonArray("position") : new JsonArray();
        String where = pos.size() == 2 ? pos.get(0).getAsString() + ", " + pos.get(1).getAsString() : "unknown";
        return Resp.html("<html><body><h2>" + Http.esc(Http.str(share, "firstName")) + " " + Http.esc(Http.str(share, "lastName"))
                + "</h2><p>Position: <span id=position>" + where + "</span> (&plusmn;" + Http.esc(Http.str(share, "horizontalAccuracy"))
                + " m)</p><p>At " + Http.esc(Http.str(share, "dateTime")) + "</p></body></html>");
    }

    /** share/trip/{tripId}/{token} (shareTripUrl "%sshare/trip/%s/%s"): the trip's reported positions. */
    private Resp sharedTrip(JsonObject t, String token) {
        if (t == null || !token.equals(Http.str(t, "tripToken"))) return Resp.notFound();
        StringBuilder rows = new StringBuilder();
        for (JsonObject p : db.pings.getOrDefault(Http.str(t, "tripId"), new ArrayList<>())) {
            for (JsonElement e : Http.arr(p, "tripPoints")) {
                rows.append("<tr>");
                for (String k : new String[]{"dateTime", "latitude", "longitude", "speed"}) rows.append("<td>").append(Http.esc(Http.str(e.getAsJsonObject(), k))).append("</td>");
                rows.append("</tr>");
            }
        }
        return Resp.html("<html><body><h2>" + Http.esc(Http.str(t, "vesselName")) + "</h2><p>Status: " + Http.esc(Http.str(t, "status"))
                + "</p><table id=track><tr><th>Time</th><th>Lat</th><th>Lon</th><th>Speed</th></tr>" + rows + "</table></body></html>");
    }

    /*
     * The vessel registration page that ManageVesselsWebActivity opens. It reads the cookies the
     * activity sets (jalmeriaServer = baseUrl + "mobile/", jalmeriaUserId, jalmeriaAuth,
     * jalmeriaVesselId), lists vessel types from mobile/vesseltypes, saves the vessel as the
     * multipart "vessel" part of POST mobile/users/vessels/{userId} (the same call as
     * ServiceClient.addVessel) and, on #ChecklistPage, creates the vessel's checklist with
     * POST mobile/users/{userId}/vessels/{vesselId}/checklist.
     * After a successful save it calls the app's JavaScript bridge "jalmeria" (the name given to
     * addJavascriptInterface): onVesselSavedSuccess(), matching the bridge callback
     * IVesselWebActivityCallback.onVesselSavedSuccess; on failure onVesselSavedError(). If the
     * bridge names them differently it falls back to onVesselSaved()/saved()/onSave().
     * The app calls vesselDetailsPage() to go back from the checklist section.
     */
    private static final String VESSEL_PAGE = "<!DOCTYPE html><html><head><meta charset=utf-8>"
            + "<meta name=viewport content='width=device-width, initial-scale=1'><title>Vessel registration</title>"
            + "<style>body{font-family:sans-serif;margin:12px}label{display:block;margin-top:8px}input,select{width:100%}"
            + "button{margin-top:12px;width:100%;padding:10px}#ChecklistPage{display:none}</style></head><body>"
            + "<div id=VesselPage><h2 id=title>Add vessel</h2>"
            + "<label>Name<input id=name></label><label>Type<select id=type></select></label>"
            + "<label>Registration number<input id=registrationNumber></label><label>Sail number<input id=sailNumber></label>"
            + "<label>Call sign<input id=callSign></label><label>MMSI<input id=mmsi></label>"
            + "<label>Hull colour<input id=hullColour></label><label>Home port<input id=homePort></label>"
            + "<label>Life rafts<input id=liferafts type=number value=0></label>"
            + "<label><input id=hasEngine type=checkbox style='width:auto'> Engine</label>"
            + "<label><input id=hasVhf type=checkbox style='width:auto'> VHF radio</label>"
            + "<label><input id=hasFlares type=checkbox style='width:auto'> Flares</label>"
            + "<label><input id=hasEpirb type=checkbox style='width:auto'> EPIRB</label>"
            + "<label>Photo<input id=image type=file accept='image/*'></label>"
            + "<button id=save onclick='saveVessel()'>Save</button><p id=status></p></div>"
            + "<div id=ChecklistPage><h2>Checklist</h2><p>Create the standard sail-plan checklist for this vessel.</p>"
            + "<button id=createChecklist onclick='createChecklist()'>Create checklist</button>"
            + "<button onclick='vesselDetailsPage()'>Back</button><p id=checklistStatus></p></div>"
            + "<script>\n"
            + "function cookie(n){var m=document.cookie.match(new RegExp('(?:^|; )'+n+'=([^;]*)'));return m?decodeURIComponent(m[1]):null;}\n"
            + "var server=cookie('jalmeriaServer')||(location.origin+'/mobile/'),userId=cookie('jalmeriaUserId'),"
            + "auth=cookie('jalmeriaAuth'),vesselId=cookie('jalmeriaVesselId'),current={};\n"
            + "function req(method,path,body,cb){var x=new XMLHttpRequest();x.open(method,server+path);"
            + "if(auth)x.setRequestHeader('Authorization','Basic '+auth);"
            + "if(body&&!(body instanceof FormData))x.setRequestHeader('Content-Type','application/json');"
            + "x.onload=function(){cb(x.status,x.responseText);};x.onerror=function(){cb(0,'');};x.send(body||null);}\n"
            + "function bridge(ok){var j=window.jalmeria;if(!j)return;var names=ok?['onVesselSavedSuccess','onVesselSaved','saved','onSave']:['onVesselSavedError'];"
            + "for(var i=0;i<names.length;i++){if(typeof j[names[i]]==='function'){j[names[i]]();return;}}}\n"
            + "var fields=['name','registrationNumber','sailNumber','callSign','mmsi','hullColour','homePort'];\n"
            + "function saveVessel(){var v=current;fields.forEach(function(f){v[f]=document.getElementById(f).value;});"
            + "v.type=document.getElementById('type').value;v.liferafts=parseInt(document.getElementById('liferafts').value||'0');"
            + "['hasEngine','hasVhf','hasFlares','hasEpirb'].forEach(function(f){v[f]=document.getElementById(f).checked;});"
            + "if(!v.name){document.getElementById('status').textContent='Please enter a name';return;}"
            + "var fd=new FormData();fd.append('vessel',JSON.stringify(v));var img=document.getElementById('image').files[0];if(img)fd.append('image',img);"
            + "req('POST','users/vessels/'+userId,fd,function(s,t){if(s==200){vesselId=t;current.referenceId=t;"
            + "document.getElementById('status').textContent='Saved';bridge(true);}else{document.getElementById('status').textContent='Save failed ('+s+')';bridge(false);}});}\n"
            + "function createChecklist(){if(!vesselId){document.getElementById('checklistStatus').textContent='Save the vessel first';return;}"
            + "req('POST','users/'+userId+'/vessels/'+vesselId+'/checklist',JSON.stringify({listType:'SAIL_PLAN',showOnDevice:true}),"
            + "function(s){document.getElementById('checklistStatus').textContent=s==200?'Checklist created':'Failed ('+s+')';bridge(s==200);});}\n"
            + "function show(){var c=location.hash=='#ChecklistPage';document.getElementById('ChecklistPage').style.display=c?'block':'none';"
            + "document.getElementById('VesselPage').style.display=c?'none':'block';}\n"
            + "function vesselDetailsPage(){location.hash='';show();}\n"
            + "window.onhashchange=show;show();\n"
            + "req('GET','vesseltypes',null,function(s,t){if(s!=200)return;var sel=document.getElementById('type');"
            + "JSON.parse(t).forEach(function(vt){var o=document.createElement('option');o.value=o.textContent=vt.type;sel.appendChild(o);});"
            + "if(current.type)sel.value=current.type;});\n"
            + "if(vesselId){document.getElementById('title').textContent='Edit vessel';req('GET','users/vessels/'+userId,null,function(s,t){"
            + "if(s!=200)return;JSON.parse(t).forEach(function(v){if(v.referenceId==vesselId){current=v;fields.forEach(function(f){"
            + "document.getElementById(f).value=v[f]||'';});document.getElementById('type').value=v.type||'';"
            + "document.getElementById('liferafts').value=v.liferafts||0;['hasEngine','hasVhf','hasFlares','hasEpirb'].forEach(function(f){"
            + "document.getElementById(f).checked=!!v[f];});}});});}\n"
            + "</script></body></html>";
}
