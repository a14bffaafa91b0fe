/*
 * Stand-in for the vehicle API server, which commands real vehicles and so is not rebuilt here.
 * An HTTP server on this machine (the JDK's own) that answers the POSTs the SDK sends, JSON in and
 * out as {"code", "msg", "data"}, from the vehicles and user tokens it is given at start:
 * - /oper_sdk/* takes only a token it accepts, else code 1001; a VIN it doesn't hold gets code
 *   2001. init keeps the public key "k" sent with the token, and from then on every data object
 *   it answers goes as data.str, encrypted with that key (RSA-OAEP, SHA-256 for the digest and
 *   MGF1, Base64).
 * - vehicle_info and operate_info report the vehicle as it stands; vehicle_open and vehicle_close
 *   set openStatus to 1 and 0; open_cabinet unlocks the cabinet.
 * - /app_log/save keeps what it receives (logs come from the phone, token or not).
 * Tests and the demo's start (DemoHost) run it in-process, on a free port of 127.0.0.1.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONException;
import org.json.JSONObject;

public final class VehicleApiServer {

    /** One vehicle as the server holds it; electricStatus below 0 means offline. */
    public static final class Vehicle {
        public final int vehicleId;
        public final String vin;
        public final String name;
        public final String bleName;
        public volatile int openStatus;
        public volatile int electricStatus = 80;
        public volatile boolean cabinetLocked = true;

        public Vehicle(int vehicleId, String vin, String name, String bleName) {
            this.vehicleId = vehicleId;
            this.vin = vin;
            this.name = name;
            this.bleName = bleName;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("vehicleId", vehicleId).put("name", name).put("userName", "demo")
                    .put("bleName", bleName).put("openStatus", openStatus)
                    .put("electricStatus", electricStatus).put("cabinetLocked", cabinetLocked);
        }
    }

    private HttpServer server;
    private int port;
    private final Map<String, Vehicle> vehicles = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<JSONObject> requests = new ArrayList<>();
    private final List<JSONObject> logs = new ArrayList<>();
    private volatile PublicKey clientKey;

    public VehicleApiServer(List<Vehicle> vehicles, List<String> tokens) throws IOException {
        for (Vehicle vehicle : vehicles) {
            this.vehicles.put(vehicle.vin, vehicle);
        }
        this.tokens.addAll(tokens);
        start();
    }

    /** Serves on a free port of 127.0.0.1 at first, and again on that port after stop. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    /** The address to give the SDK as its API host (the system property wrsdk.apiHost). */
    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        server.stop(0);
    }

    public void withdrawToken(String token) {
        tokens.remove(token);
    }

    public void acceptToken(String token) {
        tokens.add(token);
    }

    public Vehicle vehicle(String vin) {
        return vehicles.get(vin);
    }

    /** Every request body received, oldest first, each with its path under "path". */
    public synchronized List<JSONObject> requests() {
        return new ArrayList<>(requests);
    }

    /** The bodies /app_log/save received, oldest first. */
    public synchronized List<JSONObject> logs() {
        return new ArrayList<>(logs);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject answer;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                requests.add(new JSONObject(body.toString()).put("path", path));
            }
            answer = answer(path, body);
        } catch (Exception e) {
            answer = result(500, "bad request: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, JSONObject body) throws Exception {
        if (path.equals("/app_log/save")) {
            synchronized (this) {
                logs.add(body);
            }
            return result(0, "ok");
        }
        if (!path.startsWith("/oper_sdk/")) {
            return result(404, "no such path: " + path);
        }
        if (!tokens.contains(body.optString("accessToken"))) {
            return result(1001, "token expired");
        }
        if (path.equals("/oper_sdk/init")) {
            byte[] key = Base64.getDecoder().decode(body.getString("k"));
            clientKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            return result(0, "ok");
        }
        Vehicle vehicle = vehicles.get(body.optString("vin"));
        if (vehicle == null) {
            return result(2001, "车辆不存在");
        }
        switch (path) {
            case "/oper_sdk/vehicle_info":
            case "/oper_sdk/operate_info":
                return result(0, "ok").put("data", encrypted(vehicle.toJson()));
            case "/oper_sdk/vehicle_open":
                vehicle.openStatus = 1;
                return result(0, "ok");
            case "/oper_sdk/vehicle_close":
                vehicle.openStatus = 0;
                return result(0, "ok");
            case "/oper_sdk/open_cabinet":
                vehicle.cabinetLocked = false;
                return result(0, "ok");
            default:
                return result(404, "no such path: " + path);
        }
    }

    private JSONObject encrypted(JSONObject data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, clientKey,
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] sealed = cipher.doFinal(data.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("str", Base64.getEncoder().encodeToString(sealed));
    }

    private static JSONObject result(int code, String msg) {
        return new JSONObject(Map.of("code", code, "msg", msg));
    }
}
