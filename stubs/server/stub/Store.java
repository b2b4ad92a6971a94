// Stand-in for the location's server: its in-memory data (seeded from stubs/server/seed.json) and
// one handler per endpoint, answering the reply shapes that the app's callers read.
package stub;

import static stub.Kit.arr;
import static stub.Kit.digits;
import static stub.Kit.flag;
import static stub.Kit.list;
import static stub.Kit.num;
import static stub.Kit.obj;
import static stub.Kit.of;
import static stub.Kit.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Store {

    static final class Reply {
        final int code;
        final JsonElement body;

        Reply(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }
    }

    /** Faces nearer than this (Kit.faceDistance) are the same person's. */
    static final double FACE_MATCH = 20;

    private final Path seedFile;
    private final SecureRandom random = new SecureRandom();

    JsonObject seed, location, settings, admin, parking;
    JsonArray accessPoints, offices, outPassTypes, appUsers, orgUsers, agc;
    JsonArray events, outPasses, meetings, tickets, docs, accessLog;
    final Map<String, String[]> otps = new HashMap<>();      // requestId -> {to, otp}
    final Map<String, String> lastOtp = new HashMap<>();     // mobile or e-mail -> otp
    final Map<String, String> sessions = new HashMap<>();    // token -> username
    final java.util.Set<String> ended = new java.util.HashSet<>(); // tokens of sessions removed, logged out or expired
    final Map<String, String> accessIds = new HashMap<>();   // accessId -> user id
    boolean suspended;
    private int nextShortId, nextTicket;

    Store(Path seedFile) {
        this.seedFile = seedFile;
        reset();
    }

    synchronized void reset() {
        try {
            seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + seedFile.toAbsolutePath(), e);
        }
        location = obj(seed, "location");
        settings = obj(seed, "settings");
        admin = obj(seed, "admin");
        parking = obj(seed, "parking");
        accessPoints = arr(seed, "accessPoints");
        offices = arr(seed, "offices");
        outPassTypes = arr(seed, "outPassTypes");
        appUsers = arr(seed, "appUsers");
        orgUsers = arr(seed, "orgUsers");
        agc = arr(seed, "agc");
        events = new JsonArray();
        outPasses = new JsonArray();
        meetings = new JsonArray();
        tickets = new JsonArray();
        docs = new JsonArray();
        accessLog = new JsonArray();
        otps.clear();
        lastOtp.clear();
        sessions.clear();
        ended.clear();
        accessIds.clear();
        suspended = false;
        nextShortId = 5001;
        nextTicket = 1;
    }

    synchronized Reply handle(String path, JsonObject b) {
        switch (path.toLowerCase()) {
            case "/api/trans/get": return ok(transGet(b));
            case "/api/mobicoorgusers/login": return login(b);
            case "/api/mobicoorgusers/removesession": return ok(removeSession(b));
            case "/api/mobicoorgusers/logout": return ok(logout(b));
            case "/api/appconfigs/getconfig": return ok(getConfig());
            case "/api/appconfigs/getimage": return ok(of("status", 1, "response", Base64.getEncoder().encodeToString(Kit.logo())));
            case "/api/appconfigs/getlatestrecords": return ok(latestRecords(b));
            case "/api/accesspoints/fetchv2": return ok(fetchAccessPoints(b));
            case "/api/locoffices/fetch": return ok(fetchOffices(b));
            case "/api/accessrequests/newrequestv2": return ok(newRequest(b));
            case "/api/accessrequests/verifyfacev2": return ok(verifyFace(b));
            case "/api/accessrequests/getconference": return ok(getConference(b));
            case "/api/accesspoints/checkinwithmob": return ok(checkInWithMob(b));
            case "/api/accesspoints/trackloc": return ok(trackLoc(b));
            case "/api/appusers/genotp":
            case "/api/appusers/genotpfornewemp": return ok(genOtp(str(b, "mobileNo"), str(b, "countryCode")));
            case "/api/appusers/genemailotp":
            case "/api/appusers/genemailotpfornewemp": return ok(genOtp(email(b), ""));
            case "/api/appusers/verifyotp":
            case "/api/appusers/verifyotpfornewemp":
            case "/api/appusers/verifyemailotp":
            case "/api/appusers/verifyemailotpfornewemp": return ok(verifyOtp(b));
            case "/api/appusers/getuser": return ok(getUser(b));
            case "/api/appusers": return ok(createUser(b));
            case "/api/appusers/updateuser": return ok(updateUser(b));
            case "/api/appusers/checkuseronmobemail": return ok(checkUserOnMobEmail(b));
            case "/api/appusers/fetch1": return ok(fetchAppUsers(b));
            case "/api/appusers/updateface": return ok(updateFace(b));
            case "/api/appusers/delface": return ok(delFace(b));
            case "/api/appusers/getuserfromqr": return ok(parkingUser(userForQr(str(b, "qr")), b, "Invalid QR code"));
            case "/api/appuserdocs/getdoc": return ok(getDoc(b));
            case "/api/appuserdocs/updatedoc": return ok(updateDoc(b));
            case "/api/orgusers/enableemployeefrs": return ok(enableFrs(b));
            case "/api/orgusers/checkorguserforfacereg":
            case "/api/orgusers/checkorguserforfaceregv2": return ok(checkOrgUserForFace(b));
            case "/api/orgusers/createnewemployee": return ok(createEmployee(b));
            case "/api/orgusers/getvalidorguser": return ok(validOrgUser(b));
            case "/api/orgusers/getfacilitators": return ok(facilitators(b));
            case "/api/orgusers/fetch": return ok(fetchOrgUsers(b));
            case "/api/eventouts/createv2": return ok(createPass(b));
            case "/api/appevents/createoutpass": return ok(store(outPasses, b));
            case "/api/appevents/createcalendar": return ok(createMeeting(b));
            case "/api/appevents/checkmember": return ok(checkMember(b));
            case "/api/appevents/upcomingevents": return ok(upcomingEvents(b));
            case "/api/parkingtransactions/createticket": return ok(createTicket(b));
            case "/api/parkingtransactions/checkin": return ok(parkingCheckIn(b));
            case "/api/parkingtransactions/checkout": return ok(parkingCheckOut(b));
            case "/api/parkingtransactions/checkoutwithtransaction": return ok(checkOutWithTransaction(b));
            case "/api/appuserassets/saveasset": return ok(saveAsset(b));
            default: return new Reply(404, of("error", of("statusCode", 404, "message", "Unknown path " + path)));
        }
    }

    private static Reply ok(JsonObject body) {
        return new Reply(200, body);
    }

    private static JsonObject fail(Object status, String error) {
        return of("status", status, "error", error);
    }

    private JsonObject transGet(JsonObject b) {
        // JsonUtility's envelope: {header, requestProcesses:{processId, ..., data:{message:{...}}}}.
        JsonObject rp = obj(b, "requestProcesses"), msg = obj(obj(rp, "data"), "message");
        if (str(rp, "processId").equals("GET_LOC_FROM_CODE")) {
            if (!str(msg, "locationCode").equalsIgnoreCase(str(location, "locationCode")))
                return of("msg", of("error", of("code", "31001", "message", "Invalid Location Code")));
            return of("msg", of("requestProcesses", of("response", of("locationName", str(location, "locationName"),
                    "url", str(location, "url"), "orgName", str(location, "orgName"),
                    "locationId", str(location, "locationId"), "global", flag(location, "global")))));
        }
        String serial = str(msg, "serialNo"), user = str(msg, "username"), pass = str(msg, "password");
        for (JsonElement e : agc) {
            JsonObject a = e.getAsJsonObject();
            if (!serial.isEmpty() && serial.equals(str(a, "serialNo")) && user.equals(str(a, "username")) && pass.equals(str(a, "password")))
                return agcReply(str(a, "AgcId"), str(a, "LocationIp"), str(a, "AccessToken"), str(a, "SubDirectory"));
        }
        JsonObject ap = apBySerial(serial);
        if (ap != null && isAdmin(user, pass))
            return agcReply(str(ap, "agcId"), str(settings, "locationIp"), newSession(user), str(settings, "subDir"));
        return of("msg", of("error", of("code", "31014", "message", "Invalid Access Point")));
    }

    private static JsonObject agcReply(String agcId, String ip, String token, String subDir) {
        return of("msg", of("requestProcesses", of("response", of("AgcId", agcId, "LocationIp", ip,
                "AccessToken", token, "SubDirectory", subDir))));
    }

    private Reply login(JsonObject b) {
        String user = str(b, "username");
        if (suspended)
            return new Reply(429, of("error", of("statusCode", 429, "message", "This location is suspended")));
        if (!isAdmin(user, str(b, "password")))
            return new Reply(401, of("error", of("statusCode", 401, "message", "login failed")));
        if (sessions.containsValue(user))
            return new Reply(409, of("error", of("statusCode", 409, "message", "A session is already open for this user")));
        JsonObject r = admin.deepCopy();
        r.remove("username");
        r.remove("password");
        r.addProperty("id", newSession(user));
        r.addProperty("userId", user);
        // An admin seeded (or set by a test) with accessLevel 0 logs in without the access-point list.
        if (num(admin, "accessLevel", 1) == 1) r.add("accessPoints", accessPoints.deepCopy());
        return ok(r);
    }

    private JsonObject removeSession(JsonObject b) {
        String user = str(b, "username");
        if (!isAdmin(user, str(b, "password")))
            return of("status", 0, "error", of("code", 401), "message", "Invalid username or password");
        sessions.entrySet().removeIf(s -> user.equals(s.getValue()) && ended.add(s.getKey()));
        return of("status", 1, "response", of("status", "Ok"));
    }

    private boolean isAdmin(String user, String password) {
        return user.equals(str(admin, "username")) && password.equals(str(admin, "password"));
    }

    private String newSession(String user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return token;
    }

    private JsonObject logout(JsonObject b) {
        if (sessions.remove(str(b, "accessToken")) != null) ended.add(str(b, "accessToken"));
        return of("status", 1, "response", of("status", "Ok"));
    }

    /** Ends every open session (as their ttl running out would); their tokens get HTTP 401 from then on. */
    synchronized void expireSessions() {
        ended.addAll(sessions.keySet());
        sessions.clear();
    }

    synchronized boolean ended(String token) {
        return ended.contains(token);
    }

    private JsonObject getConfig() {
        JsonObject r = settings.deepCopy();
        if (suspended) r.addProperty("isSuspended", 1);
        return r;
    }

    private JsonObject latestRecords(JsonObject b) {
        String model = str(b, "model"), since = str(b, "syncDate");
        JsonArray all = model.equals("LocOffice") ? offices : model.equals("OutPassType") ? outPassTypes : new JsonArray();
        JsonArray newer = new JsonArray();
        for (JsonElement e : all)
            if (str(e.getAsJsonObject(), "modified").compareTo(since) > 0) newer.add(e.deepCopy());
        int limit = num(seed, "syncLimit", 2);
        JsonObject resp = of("limit", limit);
        resp.add(model, page(newer, num(b, "page", 0), limit));
        return of("status", 1, "response", resp);
    }

    private JsonObject fetchAccessPoints(JsonObject b) {
        JsonArray out = new JsonArray();
        for (JsonElement e : accessPoints) {
            JsonObject ap = e.getAsJsonObject();
            boolean keep;
            if (b.has("accessPtType")) keep = str(b, "accessPtType").equalsIgnoreCase(str(ap, "type"));
            else if (b.has("isConference")) keep = str(ap, "isConference").equals("1");
            else if (b.has("entryType")) keep = str(b, "entryType").equalsIgnoreCase(str(ap, "entryType"))
                    && str(ap, "type").equals(flag(b, "isLockerRoom") ? "locker" : "attendance");
            else keep = str(ap, "type").equals("access");
            if (keep) out.add(ap.deepCopy());
        }
        return of("status", 1, "response", page(out, num(b, "page", 0), num(b, "limit", 30)), "count", out.size());
    }

    /** Page number `page` (from 0) of `limit` items. */
    private static JsonArray page(JsonArray all, int page, int limit) {
        JsonArray out = new JsonArray();
        for (int i = page * limit; i < Math.min((page + 1) * limit, all.size()); i++) out.add(all.get(i));
        return out;
    }

    private JsonObject fetchOffices(JsonObject b) {
        String id = str(b, "id"), status = str(b, "status"), filter = str(b, "filterData").toLowerCase();
        JsonArray out = new JsonArray();
        for (JsonElement e : offices) {
            JsonObject o = e.getAsJsonObject(), d = obj(o, "data");
            if (!id.isEmpty() && !id.equals(str(o, "id"))) continue;
            if (!status.isEmpty() && !status.equalsIgnoreCase(str(d, "status"))) continue;
            if (!str(d, "name").toLowerCase().contains(filter)) continue;
            out.add(of("id", str(o, "id"), "data", d.deepCopy()));
        }
        return of("status", 1, "response", out);
    }

    private JsonObject newRequest(JsonObject b) {
        String data = str(b, "data"), accPoi = str(b, "accPoi"), type = str(b, "type");
        if (b.has("scan")) {
            JsonObject user = userForQr(data);
            return user == null ? of("status", 0, "error", "Invalid QR code", "errorBase64", Kit.card(Kit.RED, "Invalid QR code"))
                    : transactions(user);
        }
        JsonObject user;
        boolean face = !type.equalsIgnoreCase("QR");
        if (face) {
            // The active user with the stored face nearest to the picture, if near enough.
            user = null;
            int[] picture = Kit.cells(data);
            double nearest = FACE_MATCH;
            for (JsonElement e : appUsers) {
                if (!active(e.getAsJsonObject())) continue;
                double d = faceDistance(e.getAsJsonObject(), picture);
                if (d < nearest) {
                    nearest = d;
                    user = e.getAsJsonObject();
                }
            }
        } else {
            user = userForQr(data);
        }
        return decide(apByNo(accPoi), user, type, face, num(b, "itemCount", 0));
    }

    /** The access decision for a user at an access point; logged in accessLog. */
    JsonObject decide(JsonObject ap, JsonObject user, String type, boolean face, int itemCount) {
        JsonObject r;
        String name = user == null ? "" : name(user);
        if (user == null) {
            String error = face ? "Face not recognised" : "Invalid QR code";
            r = of("status", "0", "error", error, "errorBase64", Kit.card(Kit.RED, "Access Denied", error));
            if (face) r.addProperty("errorCode", 10020);
        } else if (!hasAccess(user, ap)) {
            r = of("status", "0", "error", "Access not allowed", "errorBase64", Kit.card(Kit.RED, "Access Denied", name));
            if (face) r.addProperty("errorCode", 10021);
        } else {
            r = of("status", "1", "responseBase64", Kit.card(Kit.GREEN, "Access Granted", name, str(ap, "name")));
            if (num(ap, "agcMode", 1) == 2) {
                String accessId = UUID.randomUUID().toString();
                accessIds.put(accessId, str(user, "id"));
                r.addProperty("accessId", accessId);
            }
            if (str(ap, "type").equals("attendance") && str(ap, "entryType").equals("In"))
                r.addProperty("printHtml", "<html><body><h2>" + str(location, "orgName") + "</h2><p>Checked in: " + name
                        + "</p><p>" + str(ap, "name") + ", " + Instant.now() + "</p></body></html>");
        }
        accessLog.add(of("accPoi", str(ap, "accessNo"), "userId", user == null ? "" : str(user, "id"), "type", type,
                "status", str(r, "status"), "itemCount", itemCount, "time", Instant.now().toString()));
        return r;
    }

    /**
     * The face step of a two-factor door: 1 when the picture is near one of the QR user's faces,
     * 0 (try again, the access id stays) when not, 4 with the refusal image when the access id is
     * unknown or its user has no face.
     */
    private JsonObject verifyFace(JsonObject b) {
        String userId = accessIds.get(str(b, "accessId"));
        JsonObject user = userId == null ? null : userById(userId);
        JsonObject r;
        if (user == null || arr(user, "faces").size() == 0) {
            r = of("status", "4", "errorBase64", Kit.card(Kit.RED, "Access Denied", "Face verification failed"));
        } else if (faceDistance(user, Kit.cells(str(b, "message"))) >= FACE_MATCH) {
            r = of("status", "0", "error", "Face verification failed");
        } else {
            r = of("status", "1", "responseBase64", Kit.card(Kit.GREEN, "Access Granted", name(user)));
        }
        if (!str(r, "status").equals("0")) accessIds.remove(str(b, "accessId"));
        accessLog.add(of("accessId", str(b, "accessId"), "userId", userId == null ? "" : userId, "type", "verifyFace",
                "status", str(r, "status"), "time", Instant.now().toString()));
        return r;
    }

    /** How far the picture (Kit.cells) is from the nearest of the user's stored faces (Kit.faceDistance). */
    private static double faceDistance(JsonObject user, int[] picture) {
        double nearest = Double.MAX_VALUE;
        for (JsonElement f : arr(user, "faces")) nearest = Math.min(nearest, Kit.faceDistance(picture, Kit.cells(f.getAsString())));
        return nearest;
    }

    private JsonObject getConference(JsonObject b) {
        JsonObject ap = apBySerial(str(b, "serialNo"));
        if (ap == null) ap = apByNo(str(b, "accPoi"));
        String subLocId = str(ap, "subLocId");
        List<String> lines = new ArrayList<>();
        lines.add(officeName(subLocId) + " - " + LocalDate.now());
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm");
        for (JsonObject m : meetingsOf(subLocId)) {
            Instant s = start(m), en = end(m);
            if (s == null || !s.atZone(ZoneId.systemDefault()).toLocalDate().equals(LocalDate.now())) continue;
            lines.add(hm.format(s.atZone(ZoneId.systemDefault())) + "-" + (en == null ? "" : hm.format(en.atZone(ZoneId.systemDefault())))
                    + " " + str(m, "eventPurpose"));
        }
        if (lines.size() == 1) return of("status", 0, "message", "No meeting scheduled today");
        return of("status", 1, "responseBase64", Kit.card(Kit.BLUE, lines.toArray(new String[0])));
    }

    private JsonObject checkInWithMob(JsonObject b) {
        JsonObject ap = apByNo(str(b, "accessNo"));
        if (ap == null) ap = apBySerial(str(b, "serialNo"));
        JsonObject user = userByMobile(str(b, "mobileNo"), str(b, "countryCode"));
        if (user == null) return fail(0, "User not found");
        if (flag(ap, "otpReq")) {
            if (!b.has("otp")) {
                JsonObject g = genOtp(str(b, "mobileNo"), str(b, "countryCode"));
                return of("status", 1, "response", of("otpReq", true, "requestId", str(obj(g, "response"), "requestId")));
            }
            if (!otpMatches(b)) return fail(0, "Invalid OTP");
        }
        JsonObject d = decide(ap, user, "MOBILE", false, 0);
        if (!str(d, "status").equals("1")) return fail(0, str(d, "error"));
        return of("status", 1, "response", of("otpReq", false, "responseBase64", str(d, "responseBase64")));
    }

    private JsonObject trackLoc(JsonObject b) {
        String in = "";
        try {
            double la1 = Math.toRadians(Double.parseDouble(str(b, "lat"))), lo1 = Math.toRadians(Double.parseDouble(str(b, "longi")));
            double la2 = Math.toRadians(Double.parseDouble(str(settings, "latitude"))), lo2 = Math.toRadians(Double.parseDouble(str(settings, "longitude")));
            double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin((lo2 - lo1) / 2), 2);
            if (2 * 6371000 * Math.asin(Math.sqrt(h)) <= num(settings, "geoRange", 0)) in = str(settings, "locAddress");
        } catch (RuntimeException e) {
            // no usable position: not in range
        }
        return of("status", 1, "inGeoAddress", in);
    }

    JsonObject genOtp(String to, String countryCode) {
        if (to.isEmpty()) return fail(0, "Mobile number or e-mail required");
        String requestId = UUID.randomUUID().toString();
        String otp = String.format("%06d", random.nextInt(1_000_000));
        otps.put(requestId, new String[]{to, otp});
        lastOtp.put(to, otp);
        if (!countryCode.isEmpty() && to.startsWith(countryCode)) lastOtp.put(to.substring(countryCode.length()), otp);
        System.out.println("OTP for " + to + ": " + otp);
        return of("status", 1, "versionNo", num(admin, "versionNo", 1), "response", of("requestId", requestId));
    }

    private boolean otpMatches(JsonObject b) {
        String otp = str(b, "otp");
        if (flag(b, "masterKey")) return otp.equals(str(seed, "masterOtp"));
        String[] rec = otps.get(str(b, "requestId"));
        return rec != null && rec[1].equals(otp);
    }

    private JsonObject verifyOtp(JsonObject b) {
        if (!otpMatches(b)) return fail("0", "Invalid OTP");
        String[] rec = otps.get(str(b, "requestId"));
        String to = rec != null ? rec[0] : !email(b).isEmpty() ? email(b) : str(b, "mobileNo");
        JsonObject user = to.contains("@") ? userByEmail(to) : userByMobile(to, str(b, "countryCode"));
        JsonObject r = of("status", "1", "response", "Ok");
        if (user != null) r.add("appuser", pub(user));
        return r;
    }

    private JsonObject getUser(JsonObject b) {
        JsonObject user = str(b, "mobileNo").isEmpty() ? userByEmail(email(b)) : userByMobile(str(b, "mobileNo"), str(b, "countryCode"));
        if (flag(b, "parking")) return parkingUser(user, b, "User not found");
        if (user == null) return of("status", 0, "versionNo", num(admin, "versionNo", 1), "message", "User not found");
        JsonObject r = of("status", 1, "versionNo", num(admin, "versionNo", 1), "response", pub(user),
                "docNumberReq", flag(settings, "docNumberReq"));
        if (num(settings, "docReqd", 0) == 1) {
            JsonObject doc = latestDoc(str(user, "id"));
            if (doc == null) {
                r.addProperty("docReqd", 1);
                r.addProperty("docType", str(settings, "docType"));
            } else {
                r.addProperty("docReqd", 0);
                r.addProperty("docType", str(doc, "docType"));
                r.addProperty("revisionNo", num(doc, "revisionNo", 1));
            }
        }
        return r;
    }

    private JsonObject createUser(JsonObject b) {
        JsonObject user = newUser(str(b, "id"), obj(b, "data").deepCopy());
        if (b.has("header")) user.add("header", obj(b, "header").deepCopy());
        return pub(user);
    }

    private JsonObject newUser(String id, JsonObject data) {
        if (!data.has("status")) data.addProperty("status", "Active");
        JsonObject user = of("id", id, "shortId", nextShortId++, "deleted", "0",
                "header", of("versionNo", 1, "modificationNo", "1"), "data", data,
                "access", list("*"), "assets", new JsonArray(), "faces", new JsonArray());
        appUsers.add(user);
        return user;
    }

    private JsonObject updateUser(JsonObject b) {
        JsonObject user = userById(str(b, "id"));
        if (user == null) return fail(0, "User not found");
        if (b.has("data")) user.add("data", obj(b, "data").deepCopy());
        if (b.has("header")) user.add("header", obj(b, "header").deepCopy());
        return of("status", 1, "response", pub(user));
    }

    private JsonObject checkUserOnMobEmail(JsonObject b) {
        if (str(b, "mobileNo").isEmpty() && email(b).isEmpty()) return fail("0", "Mobile number or e-mail required");
        JsonArray found = matches(b);
        if (found.size() == 0) return of("status", "1", "message", "No existing user");
        return of("status", "2", "appusers", found);
    }

    /** The distinct active users having the body's mobile number or e-mail. */
    private JsonArray matches(JsonObject b) {
        JsonArray out = new JsonArray();
        JsonObject byMobile = str(b, "mobileNo").isEmpty() ? null : userByMobile(str(b, "mobileNo"), str(b, "countryCode"));
        JsonObject byEmail = email(b).isEmpty() ? null : userByEmail(email(b));
        if (byMobile != null) out.add(pub(byMobile));
        if (byEmail != null && byEmail != byMobile) out.add(pub(byEmail));
        return out;
    }

    private JsonObject fetchAppUsers(JsonObject b) {
        String f = str(b, "filterData").toLowerCase();
        JsonArray out = new JsonArray();
        for (JsonElement e : appUsers) {
            JsonObject u = e.getAsJsonObject();
            if (active(u) && matchesFilter(u, f)) out.add(pub(u));
        }
        return of("status", 1, "response", out);
    }

    private JsonObject getDoc(JsonObject b) {
        JsonObject doc = latestDoc(str(b, "userId"));
        if (doc == null) return fail(0, "Document not found");
        return of("status", 1, "response", of("data", of("fileData", str(doc, "fileData"), "docType", str(doc, "docType"),
                "documentNo", str(doc, "documentNo"))));
    }

    private JsonObject updateDoc(JsonObject b) {
        if (userById(str(b, "userId")) == null) return fail(0, "User not found");
        if (str(b, "fileData").isEmpty()) return fail(0, "Document image required");
        JsonObject doc = b.deepCopy();
        JsonObject last = latestDoc(str(b, "userId"));
        doc.addProperty("revisionNo", last == null ? 1 : num(last, "revisionNo", 0) + 1);
        docs.add(doc);
        return of("status", 1, "response", of("revisionNo", num(doc, "revisionNo", 1)));
    }

    private JsonObject updateFace(JsonObject b) {
        JsonObject user = userByShortId(str(b, "userId"));
        if (user == null) return fail(0, "User not found");
        if (str(b, "imageB64").isEmpty()) return fail(0, "No face image");
        JsonArray faces = arr(user, "faces");
        if (faces.size() >= 3) return fail(0, "MAX_FACE_DATA");
        faces.add(str(b, "imageB64"));
        user.add("faces", faces);
        return of("status", 1, "response", of("count", faces.size()));
    }

    private JsonObject delFace(JsonObject b) {
        JsonObject user = userByShortId(str(b, "shortId"));
        if (user == null || arr(user, "faces").size() == 0) return fail(0, "No face found");
        user.add("faces", new JsonArray());
        return of("status", 1, "response", "Face Data Deleted");
    }

    private JsonObject enableFrs(JsonObject b) {
        JsonObject ou = byKey(orgUsers, "id", str(b, "orgUserId"));
        if (ou == null) return fail(0, "Employee not found");
        obj(ou, "data").addProperty("frs", true);
        return of("status", 1, "response", "Ok");
    }

    private JsonObject checkOrgUserForFace(JsonObject b) {
        JsonObject ou = null;
        for (JsonElement e : orgUsers) {
            JsonObject d = obj(e.getAsJsonObject(), "data");
            if ((b.has("empCode") && str(b, "empCode").equalsIgnoreCase(str(d, "empCode")))
                    || (!email(b).isEmpty() && email(b).equalsIgnoreCase(str(d, "emailId")))
                    || (!str(b, "mobileNo").isEmpty() && sameMobile(str(d, "mobileNo"), str(b, "mobileNo"), str(b, "countryCode")))) {
                ou = e.getAsJsonObject();
                break;
            }
        }
        JsonObject user = ou == null ? null : userById(str(obj(ou, "data"), "userId"));
        if (user == null) return fail(0, "No User Found");
        if (!flag(settings, "useFrs")) return fail(2, "Face recognition is not enabled at this location");
        return of("status", 1, "response", pub(user), "orgUserId", str(ou, "id"));
    }

    private JsonObject createEmployee(JsonObject b) {
        String mobileNo = str(b, "mobileNo"), cc = str(b, "countryCode"), mail = email(b);
        for (JsonElement e : orgUsers) {
            JsonObject d = obj(e.getAsJsonObject(), "data");
            if ((!mobileNo.isEmpty() && sameMobile(str(d, "mobileNo"), mobileNo, cc))
                    || (!str(b, "empCode").isEmpty() && str(b, "empCode").equalsIgnoreCase(str(d, "empCode"))))
                return fail("0", "Employee already registered");
        }
        if (arr(b, "subLocIds").size() == 0) return fail("0", "Select a department");
        JsonObject user = mobileNo.isEmpty() ? null : userByMobile(mobileNo, cc);
        if (user == null && !mail.isEmpty()) user = userByEmail(mail);
        if (user == null) {
            JsonObject data = newUserData(b, list(str(b, "image")));
            data.addProperty("companyName", str(location, "orgName"));
            user = newUser(UUID.randomUUID().toString(), data);
        }
        JsonObject d = b.deepCopy();
        d.remove("image");
        d.addProperty("userId", str(user, "id"));
        d.addProperty("status", "1");
        d.addProperty("frs", false);
        JsonObject ou = of("id", "ou-" + UUID.randomUUID(), "data", d);
        orgUsers.add(ou);
        return of("status", "1", "useFrs", flag(settings, "useFrs"), "shortId", num(user, "shortId", 0),
                "response", of("id", str(ou, "id"), "data", of("userId", str(user, "id"))));
    }

    private JsonObject validOrgUser(JsonObject b) {
        for (JsonElement e : orgUsers)
            if (sameMobile(str(obj(e.getAsJsonObject(), "data"), "mobileNo"), str(b, "mobileNo"), str(b, "countryCode")))
                return of("status", "1", "response", host(e.getAsJsonObject()));
        return fail("0", "Host not found");
    }

    private JsonObject facilitators(JsonObject b) {
        String f = str(b, "filterData").toLowerCase();
        JsonArray out = new JsonArray();
        for (JsonElement e : orgUsers) {
            JsonObject h = host(e.getAsJsonObject());
            if (str(h, "name").toLowerCase().contains(f) || str(h, "mobileNo").contains(f)) out.add(h);
        }
        return of("status", 1, "response", out);
    }

    private JsonObject fetchOrgUsers(JsonObject b) {
        String f = str(b, "filterData").toLowerCase();
        JsonArray out = new JsonArray();
        for (JsonElement e : orgUsers) {
            JsonObject ou = e.getAsJsonObject(), user = userById(str(obj(ou, "data"), "userId"));
            if (user == null || !matchesFilter(user, f)) continue;
            out.add(of("id", str(user, "id"), "data", obj(pub(user), "data"), "orgUser", of("_id", str(ou, "id"), "data", obj(ou, "data").deepCopy())));
        }
        return of("status", 1, "response", out);
    }

    /** An org user as the host lists read it (HostDetailModel.HostData, plus first/last name). */
    private JsonObject host(JsonObject ou) {
        JsonObject d = obj(ou, "data"), user = userById(str(d, "userId"));
        JsonArray images = user == null ? new JsonArray() : arr(obj(user, "data"), "images");
        return of("userId", str(d, "userId"), "orgUserId", str(ou, "id"), "firstName", str(d, "firstName"),
                "lastName", str(d, "lastName"), "name", (str(d, "firstName") + " " + str(d, "lastName")).trim(),
                "mobileNo", str(d, "mobileNo"), "countryCode", str(d, "countryCode"), "emailId", str(d, "emailId"),
                "images", images.size() > 0 ? images.get(0).getAsString() : "");
    }

    private JsonObject createPass(JsonObject b) {
        JsonObject member = null;
        for (JsonElement e : arr(obj(b, "data"), "participants"))
            if (str(e.getAsJsonObject(), "role").equalsIgnoreCase("Member")) member = e.getAsJsonObject();
        JsonObject user = member == null ? null : userById(str(member, "userId"));
        String name = user != null ? name(user) : str(member, "name");
        int shortId = nextShortId++;
        JsonObject event = b.deepCopy();
        event.addProperty("shortId", shortId);
        events.add(event);
        String png = Kit.pass(user == null ? String.valueOf(shortId) : str(user, "id"),
                str(location, "orgName") + " Visitor Pass", name, "Pass No: " + shortId);
        return of("status", 1, "shortId", shortId, "msg", "Pass created successfully", "responseBase64", png,
                "printHtml", "<html><body><h2>" + str(location, "orgName") + "</h2><p>Visitor: " + name + "</p><p>Pass No: "
                        + shortId + "</p><img src=\"data:image/png;base64," + png + "\"/></body></html>");
    }

    private JsonObject store(JsonArray into, JsonObject b) {
        JsonObject o = b.deepCopy();
        if (!o.has("id")) o.addProperty("id", UUID.randomUUID().toString());
        into.add(o);
        return of("status", 1, "response", of("id", str(o, "id")));
    }

    private JsonObject createMeeting(JsonObject b) {
        Instant s = start(b), en = end(b);
        String subLocId = str(obj(b, "eventSubLocation"), "subLocId");
        if (s != null && en != null)
            for (JsonObject m : meetingsOf(subLocId)) {
                Instant ms = start(m), me = end(m);
                if (ms != null && me != null && s.isBefore(me) && ms.isBefore(en))
                    return fail(0, "The room is already booked for this time");
            }
        return store(meetings, b);
    }

    private JsonObject checkMember(JsonObject b) {
        JsonArray found = matches(b);
        if (found.size() > 1) return of("status", 2, "appusers", found);
        if (found.size() == 1) return of("status", 1, "response", found.get(0));
        return of("status", 1, "response", pub(newUser(UUID.randomUUID().toString(), newUserData(b, new JsonArray()))));
    }

    /** A new user's data from the body: names, images, and its mobile number and e-mail, verified as the flags say. */
    private static JsonObject newUserData(JsonObject b, JsonArray images) {
        String mobileNo = str(b, "mobileNo"), mail = email(b);
        return of("firstName", str(b, "firstName"), "lastName", str(b, "lastName"), "images", images,
                "mobileNos", mobileNo.isEmpty() ? new JsonArray() : list(of("mobileNo", mobileNo, "countryCode", str(b, "countryCode"),
                        "verificationStatus", flag(b, "mobVerification") ? "Verified" : "Pending")),
                "emailIds", mail.isEmpty() ? new JsonArray() : list(of("emailId", mail,
                        "verificationStatus", flag(b, "emailVerification") ? "Verified" : "Pending")));
    }

    private JsonObject upcomingEvents(JsonObject b) {
        String subLocId = str(b, "subLocId");
        if (subLocId.isEmpty()) subLocId = str(apByNo(str(b, "accessPt")), "subLocId");
        JsonArray out = new JsonArray();
        for (JsonObject m : meetingsOf(subLocId)) {
            Instant en = end(m);
            if (en != null && en.isBefore(Instant.now())) continue;
            JsonObject h = obj(m, "host");
            JsonObject ou = null;
            for (JsonElement e : orgUsers)
                if (str(obj(e.getAsJsonObject(), "data"), "userId").equals(str(h, "userId"))) ou = e.getAsJsonObject();
            out.add(of("host", of("name", str(h, "name"), "image", ou == null ? "" : str(host(ou), "images"),
                    "eventDate", str(m, "eventDate"), "eventEndDate", str(m, "eventEndDate")), "AppEvent", of("id", str(m, "id"), "data", m.deepCopy())));
        }
        return of("status", 1, "response", out);
    }

    private List<JsonObject> meetingsOf(String subLocId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : meetings)
            if (str(obj(e.getAsJsonObject(), "eventSubLocation"), "subLocId").equals(subLocId)) out.add(e.getAsJsonObject());
        out.sort((x, y) -> str(x, "eventDate").compareTo(str(y, "eventDate")));
        return out;
    }

    private static Instant start(JsonObject m) {
        return instant(str(m, "eventDate"));
    }

    private static Instant end(JsonObject m) {
        return instant(str(m, "eventEndDate"));
    }

    /** An ISO UTC time as the app writes it ("2024-01-01T09:30:00.000Z"), or null. */
    private static Instant instant(String s) {
        try {
            return Instant.parse(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * getUser / getUserFromQr for a parking access point: the `action` from the user's data. A
     * point with parkingType "1" issues no tickets: a user with one registered vehicle of its type
     * is checked in at once (ACCESS_GRANTED, or ERROR_TICKET when that fails), and an open
     * check-in there is ALREADY_PARKED; at a ticket point an open ticket is TICKET_EXIST.
     */
    private JsonObject parkingUser(JsonObject user, JsonObject b, String notFound) {
        if (user == null) return fail(0, notFound);
        JsonObject ap = apByNo(str(b, "accessPoi"));
        boolean noTicket = str(ap, "parkingType").equals("1");
        if (!hasAccess(user, ap))
            return of("status", 1, "action", "UNAUTHORISED", "error", "You are not allowed to park here");
        for (JsonElement e : tickets)
            if (open(e) && str(e.getAsJsonObject(), "userId").equals(str(user, "id")))
                return of("status", 1, "action", noTicket ? "ALREADY_PARKED" : "TICKET_EXIST", "vehicleNo", str(e.getAsJsonObject(), "vehicleNo"));
        JsonArray assets = arr(user, "assets");
        List<String> own = new ArrayList<>();
        for (JsonElement e : assets)
            if (str(obj(e.getAsJsonObject(), "data"), "assetSubType").equalsIgnoreCase(vehicleType(ap)))
                own.add(str(obj(e.getAsJsonObject(), "data"), "serialNo"));
        if (noTicket && own.size() == 1) {
            JsonObject in = parkingCheckIn(of("userId", str(user, "id"), "vehicleNo", own.get(0), "accessPt", str(ap, "accessNo")));
            return num(in, "status", 0) == 1 ? of("status", 1, "action", "ACCESS_GRANTED", "vehicleNo", own.get(0))
                    : of("status", 1, "action", "ERROR_TICKET", "error", str(in, "error"));
        }
        return of("status", 1, "action", assets.size() > 0 ? "SELECT_ASSET" : "CREATE_ASSET",
                "ticket", noTicket ? 0 : 1, "asset", assets.deepCopy(), "response", pub(user),
                "versionNo", num(admin, "versionNo", 1));
    }

    private JsonObject createTicket(JsonObject b) {
        JsonObject user = userById(str(b, "userId"));
        if (user == null) user = userByMobile(str(b, "mobileNo"), str(b, "countryCode"));
        if (user == null)
            user = newUser(UUID.randomUUID().toString(), of("firstName", str(b, "firstName"), "lastName", str(b, "lastName"),
                    "images", new JsonArray(), "mobileNos", list(of("mobileNo", str(b, "mobileNo"), "countryCode", str(b, "countryCode"),
                            "verificationStatus", str(b, "mobileVerificationStatus"))), "emailIds", new JsonArray()));
        for (JsonElement a : arr(b, "assets")) addAsset(user, a.getAsJsonObject());
        return of("status", 1, "response", of("userId", str(user, "id")));
    }

    private JsonObject saveAsset(JsonObject b) {
        JsonObject user = userById(str(b, "userId"));
        if (user == null) return fail(0, "User not found");
        if (str(b, "serialNo").trim().isEmpty()) return fail(0, "Vehicle number required");
        return of("status", 1, "response", addAsset(user, b));
    }

    private JsonObject addAsset(JsonObject user, JsonObject a) {
        JsonArray assets = arr(user, "assets");
        for (JsonElement e : assets)
            if (str(obj(e.getAsJsonObject(), "data"), "serialNo").equalsIgnoreCase(str(a, "serialNo").trim()))
                return e.getAsJsonObject();
        JsonObject asset = of("data", of("assetType", str(a, "assetType"), "assetSubType", str(a, "assetSubType"),
                "serialNo", str(a, "serialNo").trim()));
        assets.add(asset);
        user.add("assets", assets);
        return asset;
    }

    private JsonObject parkingCheckIn(JsonObject b) {
        JsonObject user = userById(str(b, "userId"));
        String vehicleNo = str(b, "vehicleNo").trim();
        if (user == null) return fail(0, "User not found");
        if (vehicleNo.isEmpty()) return fail(0, "Vehicle number required");
        for (JsonElement e : tickets)
            if (open(e) && str(e.getAsJsonObject(), "vehicleNo").equalsIgnoreCase(vehicleNo)) return fail(0, "Vehicle is already parked");
        JsonObject ap = apByNo(str(b, "accessPt"));
        addAsset(user, of("assetType", "Vehicle", "assetSubType", vehicleType(ap), "serialNo", vehicleNo));
        long now = System.currentTimeMillis();
        JsonObject t = of("id", "txn-" + nextTicket++, "userId", str(user, "id"), "vehicleNo", vehicleNo,
                "accessPt", str(b, "accessPt"), "checkInMillis", now, "checkIn", Instant.ofEpochMilli(now).toString(), "status", "open");
        tickets.add(t);
        return of("status", 1, "ticketId", str(t, "id"), "response", "<html><body><h2>" + str(location, "orgName")
                + " Parking</h2><p>Ticket: " + str(t, "id") + "</p><p>Vehicle: " + vehicleNo + "</p><p>In: "
                + str(t, "checkIn") + "</p></body></html>");
    }

    private JsonObject parkingCheckOut(JsonObject b) {
        if (b.has("transactionId")) {
            JsonObject t = byKey(tickets, "id", str(b, "transactionId"));
            if (t == null || !open(t)) return fail(0, "Transaction not found");
            close(t, str(b, "parkingCost"), str(b, "currency"));
            return of("status", 1, "response", of("status", "Ok"));
        }
        JsonObject user = userByMobile(str(b, "mobileNo"), str(b, "countryCode"));
        if (user == null) return fail(0, "User not found");
        return of("status", 1, "response", transactions(user));
    }

    private JsonObject checkOutWithTransaction(JsonObject b) {
        JsonObject t = byKey(tickets, "id", str(b, "transactionId"));
        if (t == null || !open(t)) return fail(0, "Transaction not found");
        if (cost(t) > 0) return fail(0, "Payment of " + cost(t) + " " + str(parking, "currency") + " is due");
        close(t, "0", str(parking, "currency"));
        return of("status", 1, "response", of("status", "Ok"));
    }

    /** The open tickets of a user as ParkingTransactionModel (status 1), or status 0 with an image. */
    private JsonObject transactions(JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonElement e : tickets) {
            JsonObject t = e.getAsJsonObject();
            if (!open(t) || !str(t, "userId").equals(str(user, "id"))) continue;
            long c = cost(t);
            list.add(of("id", str(t, "id"), "data", of("vehicleNo", str(t, "vehicleNo"), "isPaid", c > 0 ? "1" : "0",
                    "parkingCost", String.valueOf(c), "currency", str(parking, "currency"), "checkIn", str(t, "checkIn"))));
        }
        if (list.size() == 0) return of("status", 0, "errorBase64", Kit.card(Kit.RED, "No vehicle parked", name(user)));
        String accessId = UUID.randomUUID().toString();
        accessIds.put(accessId, str(user, "id"));
        return of("status", 1, "accessId", accessId, "transactions", list, "appUser", pub(user));
    }

    /** Nothing within the seeded free minutes; else hours parked, rounded up, times the seeded rate. */
    private long cost(JsonObject t) {
        long ms = System.currentTimeMillis() - Long.parseLong(str(t, "checkInMillis"));
        if (ms < num(parking, "freeMinutes", 0) * 60_000L) return 0;
        long hours = Math.max(1, (ms + 3_599_999) / 3_600_000);
        return hours * num(parking, "rate", 0);
    }

    private void close(JsonObject t, String paid, String currency) {
        t.addProperty("status", "closed");
        t.addProperty("paidAmount", paid.isEmpty() ? "0" : paid);
        t.addProperty("currency", currency);
        t.addProperty("checkOut", Instant.now().toString());
    }

    private static boolean open(JsonElement t) {
        return str(t.getAsJsonObject(), "status").equals("open");
    }

    private static String vehicleType(JsonObject ap) {
        return str(ap, "vehicleType").equalsIgnoreCase("4wheeler") ? "Four Wheeler" : "Two Wheeler";
    }

    JsonObject apByNo(String accessNo) {
        return byKey(accessPoints, "accessNo", accessNo);
    }

    JsonObject apBySerial(String serial) {
        return byKey(accessPoints, "serialNo", serial);
    }

    static boolean hasAccess(JsonObject user, JsonObject ap) {
        if (ap == null) return false;
        for (JsonElement e : arr(user, "access"))
            if (e.getAsString().equals("*") || e.getAsString().equals(str(ap, "accessNo"))) return true;
        return false;
    }

    /** A visitor QR names the user by id (or short id); a signed COVID pass by its payload's sub. */
    JsonObject userForQr(String qr) {
        String t = qr.trim();
        String[] jws = t.split("\\.");
        if (jws.length == 3) {
            try {
                return userById(str(JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jws[1]), StandardCharsets.UTF_8)).getAsJsonObject(), "sub"));
            } catch (RuntimeException e) {
                return null;
            }
        }
        JsonObject u = userById(t);
        return u != null ? u : userByShortId(t);
    }

    JsonObject userById(String id) {
        JsonObject u = byKey(appUsers, "id", id);
        return u != null && active(u) ? u : null;
    }

    JsonObject userByShortId(String shortId) {
        JsonObject u = byKey(appUsers, "shortId", shortId);
        return u != null && active(u) ? u : null;
    }

    JsonObject userByMobile(String mobileNo, String countryCode) {
        for (JsonElement e : appUsers) {
            JsonObject u = e.getAsJsonObject();
            if (!active(u)) continue;
            for (JsonElement m : arr(obj(u, "data"), "mobileNos")) {
                JsonObject mo = m.getAsJsonObject();
                String cc = str(mo, "countryCode").isEmpty() ? countryCode : str(mo, "countryCode");
                if (sameMobile(str(mo, "mobileNo"), mobileNo, cc)) return u;
            }
        }
        return null;
    }

    JsonObject userByEmail(String email) {
        for (JsonElement e : appUsers) {
            JsonObject u = e.getAsJsonObject();
            if (!active(u) || email.isEmpty()) continue;
            for (JsonElement m : arr(obj(u, "data"), "emailIds"))
                if (email.equalsIgnoreCase(str(m.getAsJsonObject(), "emailId"))) return u;
        }
        return null;
    }

    /** Mobile numbers match with or without the country code in front. */
    private static boolean sameMobile(String stored, String asked, String cc) {
        String s = digits(stored), a = digits(asked), c = digits(cc);
        return !a.isEmpty() && (s.equals(a) || (c + s).equals(a) || s.equals(c + a));
    }

    private static boolean active(JsonObject u) {
        return !str(obj(u, "data"), "status").equalsIgnoreCase("Inactive");
    }

    /** The first item whose key has that (non-empty) value. */
    private static JsonObject byKey(JsonArray a, String key, String value) {
        for (JsonElement e : a)
            if (!value.isEmpty() && str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject latestDoc(String userId) {
        JsonObject last = null;
        for (JsonElement e : docs)
            if (str(e.getAsJsonObject(), "userId").equals(userId)) last = e.getAsJsonObject();
        return last;
    }

    private String officeName(String id) {
        JsonObject o = byKey(offices, "id", id);
        return o == null ? "Room" : str(obj(o, "data"), "name");
    }

    /** A user as the app reads it (GetUserModel.Response): the stub's own keys left out. */
    static JsonObject pub(JsonObject u) {
        JsonObject p = u.deepCopy();
        p.remove("access");
        p.remove("assets");
        p.remove("faces");
        return p;
    }

    /** The user's name or mobile number holds the (lower-case) filter text. */
    private static boolean matchesFilter(JsonObject u, String f) {
        return name(u).toLowerCase().contains(f) || mobile(u).contains(f);
    }

    static String name(JsonObject u) {
        return (str(obj(u, "data"), "firstName") + " " + str(obj(u, "data"), "lastName")).trim();
    }

    private static String mobile(JsonObject u) {
        JsonArray m = arr(obj(u, "data"), "mobileNos");
        return m.size() > 0 ? str(m.get(0).getAsJsonObject(), "mobileNo") : "";
    }

    private static String email(JsonObject b) {
        return !str(b, "email").isEmpty() ? str(b, "email") : str(b, "emailId");
    }
}
