/*
 * Runs an in-memory JSON server over plain HTTP on the loopback address. handle serves raw bytes
 * for /ads/ paths. For every other path it merges the POST body and the query parameters into one
 * JSON object and passes it to route while holding the object's lock. route answers the version,
 * sign-up, sign-in, SMS and driver paths, and /v1/orders paths need an access token issued by
 * sign-in. receiveSms, updateOrder and addAd fill the same maps from outside, so callers can
 * change users, orders and ads between requests. Unknown paths get 404 and exceptions while
 * answering get 500.
 */
package com.ixmera.taxi.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the taxi passenger app's back end (the server behind Util.SERVERS), which cannot be
 * had here. Plain HTTP on 127.0.0.1, everything kept in memory. It serves only what the app calls:
 * version check, SMS sign-up query, sign-in with the ad list, orders, and the ad files themselves.
 * The two sides that the real server gets from elsewhere come in as calls (or POST /sms and
 * POST /driver when run on its own): the SMS gateway's incoming SMS, and the drivers' updates of
 * an order.
 *
 * Run on its own: mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.ixmera.taxi.stub.BackendStub -Dexec.args="8080"
 */
public class BackendStub {
    public static final int EC_OK = 0;
    public static final int EC_WRONG_PASSWORD = 102;
    public static final int EC_NO_USER = 104;
    public static final int EC_BAD_TOKEN = 110;
    public static final int EC_NO_ORDER = 111;
    public static final int EC_NOT_YET = 112;

    private static final Pattern SMS = Pattern.compile("NLTTAXI([0-9A-F]{32})(.+)", Pattern.DOTALL);

    private final HttpServer mServer;
    private final int mNewestVer, mOldestVer;
    private final String mRegPhone;

    private final Map<String, String> mPasswords = new HashMap<String, String>(); // phone -> password
    private final Map<String, String> mSignups = new HashMap<String, String>(); // query token -> phone
    private final Map<String, String> mSessions = new HashMap<String, String>(); // access token -> phone
    private final Map<Integer, JSONObject> mOrders = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, String> mOwners = new HashMap<Integer, String>();
    private final Map<String, byte[]> mAdFiles = new LinkedHashMap<String, byte[]>();
    private final Map<String, JSONObject> mAds = new LinkedHashMap<String, JSONObject>();
    private int mNextOrderId = 1000;

    /**
     * @param newestVer clients below it are offered an update (status 1)
     * @param oldestVer clients below it must update (status 2)
     * @param regPhone  the number that registration SMS are sent to
     */
    public BackendStub(int port, int newestVer, int oldestVer, String regPhone) throws IOException {
        mNewestVer = newestVer;
        mOldestVer = oldestVer;
        mRegPhone = regPhone;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The value for the app's server setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * SMS gateway input: an SMS "NLTTAXI" + 32-hex token + password from a phone creates that user.
     */
    public synchronized boolean receiveSms(String from, String body) {
        Matcher m = SMS.matcher(body);
        if (!m.matches()) {
            return false;
        }
        mPasswords.put(from, m.group(2));
        mSignups.put(m.group(1), from);
        return true;
    }

    /**
     * Driver input: state 1 (no car), 3 (taken, with the take_* fields of driver), 5 (finished).
     */
    public synchronized boolean updateOrder(int oid, int state, JSONObject driver) throws JSONException {
        JSONObject order = mOrders.get(oid);
        if (order == null) {
            return false;
        }
        order.put("state", state);
        if (driver != null) {
            merge(order, driver);
        }
        return true;
    }

    /** An ad whose file this stand-in serves; type is redirect, phone, sms or email. */
    public synchronized void addAd(String fileName, byte[] data, String dest, String type) throws JSONException {
        mAdFiles.put(fileName, data);
        mAds.put(fileName, new JSONObject().put("url", getBaseUrl() + "ads/" + fileName).put("dest", dest).put("type", type));
    }

    public synchronized JSONObject getOrder(int oid) {
        return mOrders.get(oid);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/ads/")) {
                byte[] data;
                synchronized (this) {
                    data = mAdFiles.get(path.substring(5));
                }
                send(ex, data == null ? 404 : 200, data == null ? new byte[0] : data);
                return;
            }
            JSONObject body = "POST".equals(ex.getRequestMethod()) ? new JSONObject(read(ex.getRequestBody())) : new JSONObject();
            String query = ex.getRequestURI().getQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    body.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
            JSONObject answer;
            synchronized (this) {
                answer = route(path, body);
            }
            if (answer == null) {
                send(ex, 404, new byte[0]);
            } else {
                send(ex, 200, answer.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, new byte[0]);
        }
    }

    private JSONObject route(String path, JSONObject in) throws JSONException {
        if (path.startsWith("/v1/ver/")) {
            int ver = Integer.parseInt(path.substring(8));
            int status = ver >= mNewestVer ? 0 : (ver >= mOldestVer ? 1 : 2);
            return ec(EC_OK).put("status", status).put("desc", "Newest version: " + mNewestVer)
                    .put("url", getBaseUrl() + "app").put("regphone", mRegPhone);
        }
        if (path.equals("/v1/signup")) {
            String phone = mSignups.get(in.optString("query_token"));
            return phone == null ? ec(EC_NOT_YET) : ec(EC_OK).put("name", phone);
        }
        if (path.equals("/v1/signin")) {
            String psw = mPasswords.get(in.optString("name"));
            if (psw == null) {
                return ec(EC_NO_USER);
            }
            if (!psw.equals(in.optString("passwd"))) {
                return ec(EC_WRONG_PASSWORD);
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            mSessions.put(token, in.optString("name"));
            return ec(EC_OK).put("access_token", token).put("ad", new JSONArray(mAds.values()));
        }
        if (path.equals("/sms")) {
            return ec(receiveSms(in.optString("from"), in.optString("body")) ? EC_OK : EC_NOT_YET);
        }
        if (path.equals("/driver")) {
            JSONObject driver = new JSONObject(in.toString());
            driver.remove("oid");
            driver.remove("state");
            return ec(updateOrder(in.optInt("oid"), in.optInt("state"), driver) ? EC_OK : EC_NO_ORDER);
        }
        if (!path.startsWith("/v1/orders")) {
            return null;
        }
        String user = mSessions.get(in.optString("access_token"));
        if (user == null) {
            return ec(EC_BAD_TOKEN);
        }
        if (path.equals("/v1/orders") && in.has("from")) {
            JSONObject order = new JSONObject();
            for (String key : new String[] { "from", "to", "pass", "phonenum", "remark", "option" }) {
                order.putOpt(key, in.opt(key));
            }
            int id = mNextOrderId++;
            order.put("_id", id).put("state", 0).put("ct", System.currentTimeMillis());
            mOrders.put(id, order);
            mOwners.put(id, user);
            return merge(ec(EC_OK), order);
        }
        if (path.equals("/v1/orders")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<Integer, JSONObject> e : mOrders.entrySet()) {
                if (user.equals(mOwners.get(e.getKey()))) {
                    list.put(e.getValue());
                }
            }
            return ec(EC_OK).put("orders", list);
        }
        int oid = path.startsWith("/v1/orders/") && path.substring(11).matches("\\d+") ? Integer.parseInt(path.substring(11)) : in.optInt("oid");
        if (!user.equals(mOwners.get(oid))) {
            return ec(EC_NO_ORDER);
        }
        if (path.equals("/v1/orders/del")) {
            mOrders.get(oid).put("state", 6);
            return ec(EC_OK);
        }
        if (path.equals("/v1/orders/remove")) {
            mOrders.remove(oid);
            mOwners.remove(oid);
            return ec(EC_OK);
        }
        return merge(ec(EC_OK), mOrders.get(oid));
    }

    private static JSONObject ec(int code) throws JSONException {
        return new JSONObject().put("ec", code);
    }

    private static JSONObject merge(JSONObject to, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext();) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
        return to;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendStub stub = new BackendStub(port, 116, 100, "55501234");
        System.out.println("Back-end stand-in at " + stub.getBaseUrl() + " (server setting value)");
    }
}
