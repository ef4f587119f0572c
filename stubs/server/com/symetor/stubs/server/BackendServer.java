// Stand-in for the app's backend (the /home/api/..., /home/remote, /home/hcumv/security/encode and
// /LHECISM/LanHaiDedicatedService calls of the screens, and the pictures pages share) and for WeChat's
// /sns sign-in calls. A small HTTP server on loopback answering from an in-memory store loaded from
// stubs/server/backend.json; each answer is computed from the request and the store, and reminders are
// saved and deleted for real.
package com.symetor.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class BackendServer {

    /** The data file, relative to the project's base dir (where tests and the start command run). */
    private static final String DATA_FILE = "stubs/server/backend.json";

    private static final Gson GSON = new Gson();
    private static HttpServer server;
    private static String baseUrl;
    private static JsonObject store;
    private static final List<Object[]> received = new ArrayList<>(); // {path, params}
    private static final Map<String, String> tokens = new HashMap<>(); // WeChat access_token -> openid

    private BackendServer() {
    }

    /** Starts the server once (loopback, free port), points OkHttpHelper at it (ecp.server), returns the base URL. */
    public static synchronized String start() {
        if (server == null) {
            try {
                reset();
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/", BackendServer::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend-stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
                baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("ecp.server", baseUrl);
        return baseUrl;
    }

    /** The params (query and form merged) of each request received at a path ending with pathSuffix, in order. */
    public static synchronized List<Map<String, String>> requests(String pathSuffix) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Object[] r : received) {
            if (((String) r[0]).endsWith(pathSuffix)) {
                list.add(new LinkedHashMap<>((Map<String, String>) r[1]));
            }
        }
        return list;
    }

    /** Reloads the store from the data file and forgets the requests received and tokens issued. */
    public static synchronized void reset() {
        try (Reader reader = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            store = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
        received.clear();
        tokens.clear();
    }

    private static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json;charset=utf-8";
        String body;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new LinkedHashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
            }
            Object answer;
            synchronized (BackendServer.class) {
                received.add(new Object[]{path, p});
                answer = answer(path, p);
            }
            if (answer == null) {
                code = 404;
                type = "text/plain;charset=utf-8";
                body = "not found: " + path;
            } else if (answer instanceof String) {
                type = "text/plain;charset=utf-8";
                body = (String) answer;
            } else if (answer instanceof byte[]) {
                type = "image/png";
                body = new String((byte[]) answer, StandardCharsets.ISO_8859_1);
            } else {
                body = GSON.toJson((JsonElement) answer);
            }
        } catch (RuntimeException e) {
            code = 400;
            type = "text/plain;charset=utf-8";
            body = "bad request: " + e;
        }
        byte[] bytes = body.getBytes(type.equals("image/png") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer for a path: a JsonElement (JSON), a String (plain text), a byte[] (a picture) or null (404). */
    private static Object answer(String path, Map<String, String> p) {
        if (path.endsWith("/systemconfig/getValue")) {
            JsonElement v = store.getAsJsonObject("config").get(p.get("name"));
            return v == null ? null : v.getAsString();
        } else if (path.endsWith("/version/check")) {
            JsonObject o = new JsonObject();
            o.addProperty("exMessage", GSON.toJson(store.get("version")));
            return o;
        } else if (path.endsWith("/signup/querycheckinstatus")) {
            JsonArray out = new JsonArray();
            for (JsonObject c : list("checkins")) {
                if (str(c.getAsJsonObject("signUp").getAsJsonObject("member"), "pkMember").equals(p.get("signUp.member.pkMember"))
                        && matches(str(c.getAsJsonObject("signUpService"), "signType"), p.get("signUpService.signType"))) {
                    out.add(c);
                }
            }
            return out;
        } else if (path.endsWith("/remindmessage/hasreminds")) {
            int n = 0;
            for (JsonObject m : list("remindMessages")) {
                if (str(m, "target").equals(p.get("target")) && !m.get("read").getAsBoolean()) {
                    n++;
                }
            }
            return String.valueOf(n);
        } else if (path.endsWith("/banner/queryall")) {
            return filter("banners", p, "pageType", "organization");
        } else if (path.endsWith("/serviceclass/queryServicePrimaryClass")) {
            return store.get("serviceClasses");
        } else if (path.endsWith("/appOrganization/queryAll")) {
            String q = p.getOrDefault("nameOrstreet", "");
            JsonArray out = new JsonArray();
            for (JsonObject i : list("institutions")) {
                if (str(i, "name").contains(q) || str(i, "street").contains(q)) {
                    out.add(i);
                }
            }
            return out;
        } else if (path.endsWith("/member/querymemberbypersonal")) {
            return filter("members", p, "pkOrg", "status", "deleteFlag");
        } else if (path.endsWith("/remindsettings/save")) {
            return saveRemind(p);
        } else if (path.endsWith("/remindsettings/query")) {
            long from = bound(p.get("fromDate"), Long.MIN_VALUE);
            long to = bound(p.get("toDate"), Long.MAX_VALUE);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject r : list("reminds")) {
                long t = r.get("remindTime").getAsLong();
                if (str(r, "target").equals(p.get("target")) && t >= from && t <= to) {
                    out.add(r);
                }
            }
            out.sort(Comparator.comparingLong(r -> r.get("remindTime").getAsLong()));
            return GSON.toJsonTree(out);
        } else if (path.endsWith("/remindsettings/delete")) {
            JsonArray reminds = store.getAsJsonArray("reminds");
            int deleted = 0;
            for (int i = reminds.size() - 1; i >= 0; i--) {
                JsonObject r = reminds.get(i).getAsJsonObject();
                if (str(r, "pkRemindSettings").equals(p.get("pkRemindSettings"))
                        && matches(str(r, "version"), p.get("version"))) {
                    reminds.remove(i);
                    deleted++;
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("deleted", deleted);
            return o;
        } else if (path.endsWith("/order/querybyappmember")) {
            return orders(p);
        } else if (path.endsWith("/examdata/member")) {
            return byMember("examData", p.get("pkMember"));
        } else if (path.endsWith("/complexiondata/queryComplexionDataByMember")) {
            JsonObject o = new JsonObject();
            o.add("Emirror", byMember("complexion", p.get("pkMember")));
            return o;
        } else if (path.endsWith("/home/remote")) {
            return remote(p);
        } else if (path.endsWith("/security/encode")) {
            JsonArray names = JsonParser.parseString(p.get("names")).getAsJsonArray();
            JsonArray values = JsonParser.parseString(p.get("values")).getAsJsonArray();
            JsonObject pairs = new JsonObject();
            for (int i = 0; i < names.size(); i++) {
                pairs.add(names.get(i).getAsString(), values.get(i));
            }
            return Base64.getUrlEncoder().encodeToString(GSON.toJson(pairs).getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/LHECISM/LanHaiDedicatedService")) {
            return lanHai(p);
        } else if (path.endsWith("/sns/oauth2/access_token")) {
            return wxToken(p);
        } else if (path.endsWith("/sns/userinfo")) {
            return wxUser(p);
        } else if (store.getAsJsonObject("pictures").has(path)) {
            return Base64.getDecoder().decode(store.getAsJsonObject("pictures").get(path).getAsString());
        }
        return null;
    }

    /** /home/remote: dispatched on serviceParam.serviceName, the query in jsonData.msgEntity. */
    private static Object remote(Map<String, String> p) {
        String service = str(JsonParser.parseString(p.get("serviceParam")).getAsJsonObject(), "serviceName");
        JsonObject e = JsonParser.parseString(p.get("jsonData")).getAsJsonObject().getAsJsonObject("msgEntity");
        JsonObject out = new JsonObject();
        if (service.endsWith("/organization/queryOrgByCity")) {
            JsonArray orgs = new JsonArray();
            for (JsonObject o : list("organizations")) {
                if (str(o, "cityNm").equals(str(e, "cityNm"))) {
                    orgs.add(o);
                }
            }
            out.add("msgEntity", orgs);
        } else if (service.endsWith("/organization/getInstInRange")) {
            double lat = Double.parseDouble(str(e, "lttVal"));
            double lng = Double.parseDouble(str(e, "lgtVal"));
            double dis = Double.parseDouble(str(e, "dis"));
            JsonArray orgs = new JsonArray();
            for (JsonObject o : list("organizations")) {
                if (distance(lat, lng, Double.parseDouble(str(o, "lttVal")), Double.parseDouble(str(o, "lgtVal"))) <= dis) {
                    orgs.add(o);
                }
            }
            out.add("msgEntity", orgs);
        } else if (service.endsWith("/knwldgSrv/queryKnwldgInfList")) {
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject k : list("knowledge")) {
                if (str(k, "knwldgLglpsnId").equals(str(e, "knwldgLglpsnId"))) {
                    items.add(k);
                }
            }
            JsonObject entity = new JsonObject();
            entity.add("data", page(items, e));
            entity.addProperty("totalRec", items.size());
            out.add("msgEntity", entity);
        } else if (service.endsWith("/query/qryHoldList")) {
            List<JsonObject> holds = new ArrayList<>();
            BigDecimal ast = BigDecimal.ZERO, income = BigDecimal.ZERO, pftLoss = BigDecimal.ZERO;
            for (JsonObject h : list("holdings")) {
                if (str(h, "Crdt_No").equals(str(e, "Scr_Ivsr_Crdt_No"))) {
                    holds.add(h);
                    ast = ast.add(h.get("Acm_Fnd_Ast").getAsBigDecimal());
                    income = income.add(h.get("Yes_Income").getAsBigDecimal());
                    pftLoss = pftLoss.add(h.get("Pos_PftLoss").getAsBigDecimal());
                }
            }
            JsonObject entity = new JsonObject();
            entity.addProperty("Acm_Fnd_Tot_Ast", ast.setScale(2, RoundingMode.HALF_UP).toPlainString());
            entity.addProperty("Total_Yes_Income", income.setScale(2, RoundingMode.HALF_UP).toPlainString());
            entity.addProperty("Total_Pos_PftLoss", pftLoss.setScale(2, RoundingMode.HALF_UP).toPlainString());
            entity.add("LIST1", page(holds, e));
            out.add("msgEntity", entity);
        } else if (service.endsWith("/query/qryProdList")) {
            List<JsonObject> prods = new ArrayList<>();
            for (JsonObject d : list("products")) {
                if (matches(str(d, "Scr_PD_ECD"), str(e, "Scr_PD_ECD")) && str(d, "Fnd_Nm").contains(str(e, "Fnd_Nm"))
                        && matches(str(d, "StrUsInd_1"), str(e, "StrUsInd_1")) && matches(str(d, "PyMd_Cd"), str(e, "PyMd_Cd"))) {
                    prods.add(d);
                }
            }
            JsonObject entity = new JsonObject();
            entity.add("LIST1", page(prods, e));
            entity.addProperty("TOTAL_REC", prods.size());
            out.add("msgEntity", entity);
        } else {
            return null;
        }
        return out;
    }

    private static JsonObject saveRemind(Map<String, String> p) {
        JsonArray reminds = store.getAsJsonArray("reminds");
        long pk = 0;
        for (JsonElement r : reminds) {
            pk = Math.max(pk, r.getAsJsonObject().get("pkRemindSettings").getAsLong());
        }
        JsonObject r = new JsonObject();
        r.addProperty("pkRemindSettings", pk + 1);
        r.addProperty("version", 0);
        r.addProperty("target", p.get("target"));
        r.addProperty("title", p.get("title"));
        r.addProperty("remindTime", Long.parseLong(p.get("remindTime")));
        if (p.containsKey("repeatInterval")) {
            r.addProperty("repeatInterval", p.get("repeatInterval"));
        }
        JsonObject status = new JsonObject();
        status.addProperty("key", "Unremind");
        status.addProperty("value", "未提醒");
        r.add("remindStatus", status);
        reminds.add(r);
        return r;
    }

    private static JsonElement orders(Map<String, String> p) {
        long end = bound(p.get("startDateEnd"), Long.MAX_VALUE);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list("orders")) {
            if (str(o, "pkMember").equals(p.get("member.pkMember")) && o.get("startDate").getAsLong() <= end) {
                out.add(o);
            }
        }
        String[] order = p.getOrDefault("orderString", "startDate:ASC").split(":");
        Comparator<JsonObject> cmp = Comparator.comparingLong(o -> o.get(order[0]).getAsLong());
        out.sort(order.length > 1 && "DESC".equalsIgnoreCase(order[1]) ? cmp.reversed() : cmp);
        return GSON.toJsonTree(out);
    }

    /** SJSW01 (bank client SDK, plain form fields): the wallet account state of TrdPCt_ID_ID. */
    private static JsonObject walletAccount(Map<String, String> p, JsonObject out) {
        for (String k : new String[]{"Txn_Fcn_No", "TrdPCt_ID_ID", "TrdPt_Pltfrm_OrCd", "BRANCHID"}) {
            if (p.getOrDefault(k, "").isEmpty()) {
                out.addProperty("SUCCESS", false);
                out.addProperty("ERRORMSG", "缺少字段" + k);
                return out;
            }
        }
        for (JsonObject a : list("walletAccounts")) {
            if (str(a, "TrdPCt_ID_ID").equals(p.get("TrdPCt_ID_ID"))) {
                out.addProperty("SUCCESS", true);
                out.addProperty("Dep_Acdn_Cd", str(a, "Dep_Acdn_Cd"));
                return out;
            }
        }
        out.addProperty("SUCCESS", false);
        out.addProperty("ERRORMSG", "零钱包账户不存在");
        return out;
    }

    /** EC2002: the decoded name and certificate number must be a member's; EC2003: that and a face image. */
    private static JsonObject lanHai(Map<String, String> p) {
        JsonObject out = new JsonObject();
        if ("SJSW01".equals(p.get("TXCODE"))) {
            return walletAccount(p, out);
        }
        JsonObject param = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(p.get("ccbParam")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String tx = p.get("TXCODE");
        boolean known = false;
        for (JsonObject m : list("members")) {
            known |= str(m, "name").equals(str(param, "Cst_Nm")) && str(m, "certNo").equals(str(param, "Crdt_No"));
        }
        boolean ok = known && ("EC2002".equals(tx) || !str(param, "Image").trim().isEmpty());
        out.addProperty("SUCCESS", true);
        out.addProperty("StrUsInd_1", ok ? "0" : "1");
        out.addProperty("PLAT_FLOW_NO", str(param, "PLAT_FLOW_NO"));
        return out;
    }

    private static JsonObject wxToken(Map<String, String> p) {
        JsonObject out = new JsonObject();
        for (JsonObject u : list("wxUsers")) {
            // Unlike WeChat, appid, secret and grant_type are not checked, and the same code can
            // be exchanged any number of times, each time for a new token. The answer carries only
            // access_token and openid, with no expires_in, refresh_token or scope.
            if (str(u, "code").equals(p.get("code"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, str(u, "openid"));
                out.addProperty("access_token", token);
                out.addProperty("openid", str(u, "openid"));
                return out;
            }
        }
        out.addProperty("errcode", 40029);
        out.addProperty("errmsg", "invalid code");
        return out;
    }

    private static JsonObject wxUser(Map<String, String> p) {
        // Tokens issued here never lapse; only reset() forgets them. WeChat access tokens expire
        // after a set lifetime.
        String openid = tokens.get(p.get("access_token"));
        if (openid != null && openid.equals(p.get("openid"))) {
            for (JsonObject u : list("wxUsers")) {
                if (str(u, "openid").equals(openid)) {
                    JsonObject out = u.deepCopy();
                    out.remove("code");
                    return out;
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("errcode", 40001);
        out.addProperty("errmsg", "invalid credential, access_token is invalid or not latest");
        return out;
    }

    /** Items of a store list whose given fields equal the request's params (an empty or absent param matches all). */
    private static JsonArray filter(String name, Map<String, String> p, String... keys) {
        JsonArray out = new JsonArray();
        for (JsonObject o : list(name)) {
            boolean ok = true;
            for (String k : keys) {
                ok &= matches(str(o, k), p.get(k));
            }
            if (ok) {
                out.add(o);
            }
        }
        return out;
    }

    /** Items of a store list that belong to the member pkMember (none for an empty one). */
    private static JsonArray byMember(String name, String pkMember) {
        JsonArray out = new JsonArray();
        for (JsonObject o : list(name)) {
            if (str(o, "pkMember").equals(pkMember)) {
                out.add(o);
            }
        }
        return out;
    }

    /** The page pageJump (from 1) of recInPage items. */
    private static JsonArray page(List<JsonObject> items, JsonObject e) {
        int size = e.has("recInPage") ? e.get("recInPage").getAsInt() : items.size();
        int from = ((e.has("pageJump") ? e.get("pageJump").getAsInt() : 1) - 1) * size;
        JsonArray out = new JsonArray();
        for (int i = Math.max(from, 0); i < Math.min(from + size, items.size()); i++) {
            out.add(items.get(i));
        }
        return out;
    }

    private static List<JsonObject> list(String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.getAsJsonArray(name)) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean matches(String value, String wanted) {
        return wanted == null || wanted.isEmpty() || wanted.equals(value);
    }

    private static long bound(String value, long none) {
        return value == null || value.isEmpty() ? none : Long.parseLong(value);
    }

    /** Metres between two positions (haversine). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
