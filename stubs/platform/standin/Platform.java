/*
 * Stand-in for the cloud IoT platform that the app talks to, for runs and tests on this machine. It
 * serves the platform's calls over HTTP (the JDK's HttpServer) and pushes sensor changes over a
 * websocket (Java-WebSocket's server), both on free ports of 127.0.0.1. It holds in memory the users,
 * groups, devices, sensors, readings and alarm records of platform.json beside it, with times placed
 * relative to its start, and computes each answer from the request. Verification codes are printed on
 * its console, in place of an SMS. main() starts it alone and prints the addresses for the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class Platform {

    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /** Reads the dates that the app sends, unpadded ("2026-12-8 9:5:7") or padded. */
    private final SimpleDateFormat requestFormat = new SimpleDateFormat("y-M-d H:m:s");
    private final List<JSONObject> users, groups, devices, sensors, readings, alarms;
    /** Signed-in sessions by access token: the user, the clientId (app id) and the websocket key. */
    private final Map<String, JSONObject> sessions = new HashMap<>();
    /** Verification codes by user id: the code and the time at which it expires. */
    private final Map<String, JSONObject> codes = new HashMap<>();
    private final Random random = new Random();
    private HttpServer http;
    private WebSocketServer socket;

    public Platform() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Platform.class.getResourceAsStream("platform.json").readAllBytes(), StandardCharsets.UTF_8));
        users = list(data.getJSONArray("users"));
        groups = list(data.getJSONArray("groups"));
        devices = list(data.getJSONArray("devices"));
        sensors = list(data.getJSONArray("sensors"));
        readings = list(data.getJSONArray("readings"));
        alarms = list(data.getJSONArray("alarms"));
        long now = System.currentTimeMillis();
        for (JSONObject row : readings) row.put("at", now - (long) (row.getDouble("minutesAgo") * 60000));
        for (JSONObject row : alarms) row.put("at", now - (long) (row.getDouble("minutesAgo") * 60000));
        for (JSONObject sensor : sensors) {
            long at = readings.stream().filter(r -> r.optString("sensorId").equals(sensor.optString("id")))
                    .mapToLong(r -> r.optLong("at")).max().orElse(now);
            sensor.put("updateDate", timeFormat.format(at));
        }
    }

    public static void main(String[] args) throws Exception {
        Platform platform = new Platform();
        platform.start();
        System.out.println("platform stand-in running: -Dtlink.api=" + platform.api() + " -Dtlink.websocket="
                + platform.websocket() + " -Dtlink.www=" + platform.api());
        Thread.currentThread().join();
    }

    /** Starts on free ports; started again after stop(), it keeps its addresses, as a restarted platform does. */
    public void start() throws Exception {
        int httpPort = http == null ? 0 : http.getAddress().getPort(), socketPort = socket == null ? 0 : socket.getPort();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        CountDownLatch started = new CountDownLatch(1);
        socket = new WebSocketServer(new InetSocketAddress("127.0.0.1", socketPort)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                String key = handshake.getResourceDescriptor().replaceFirst("^/tlink_websocket/\\?chat=", "");
                JSONObject session = sessionWith("websocket_key", key);
                if (session == null) conn.close(1008, "bad key");
                else conn.setAttachment(session.optString("userId"));
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) { }

            @Override
            public void onMessage(WebSocket conn, String message) { }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                ex.printStackTrace();
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        socket.setReuseAddr(true);
        socket.start();
        started.await(10, TimeUnit.SECONDS);
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        socket.stop(1000);
    }

    public String api() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String websocket() {
        return "ws://127.0.0.1:" + socket.getPort() + "/tlink_websocket/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer;
        int status = 200;
        if (path.startsWith("/icons/")) {
            answer = icon();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            JSONObject reply;
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply = call(path, request, exchange.getRequestHeaders().getFirst("Authorization"),
                        exchange.getRequestHeaders().getFirst("tlinkAppId"));
            } catch (JSONException | ParseException e) {
                reply = fail("请求格式错误");
            }
            if (reply == null) {
                status = 404;
                reply = fail("接口不存在");
            }
            answer = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        }
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private synchronized JSONObject call(String path, JSONObject request, String authorization, String appId)
            throws JSONException, ParseException {
        if (path.equals("/api/user/login")) return login(request);
        JSONObject session = authorization == null ? null : sessions.get(authorization.replaceFirst("^Bearer ", ""));
        if (session == null || !session.getString("clientId").equals(appId)) return fail("token无效");
        JSONObject user = find(users, "userId", session.getString("userId"));
        switch (path) {
            case "/api/user/getUserInfo":
                return ok("").put("userName", user.get("userName")).put("userId", user.get("userId"))
                        .put("contactName", user.get("contactName")).put("mobile", user.get("mobile"))
                        .put("email", user.get("email")).put("address", user.get("address")).put("amt", user.get("amt"));
            case "/api/user/getVerifyCode":
                return verifyCode(user, request);
            case "/api/user/updatePassword":
                return updatePassword(user, request);
            case "/api/device/getDeviceGroup":
                List<JSONObject> own = groups.stream().filter(g -> g.optString("userId").equals(user.optString("userId")))
                        .sorted(Comparator.comparingInt(g -> g.optInt("orderno"))).collect(Collectors.toList());
                JSONArray groupList = new JSONArray();
                for (JSONObject g : own) groupList.put(new JSONObject().put("id", g.get("id")).put("name", g.get("name")).put("orderno", g.get("orderno")));
                return ok("").put("groupList", groupList);
            case "/api/device/getDevices":
                return devices(user, request);
            case "/api/device/getSingleDeviceDatas":
                return deviceSensors(user, request);
            case "/api/device/switcherController":
                return write(user, request, "switcher");
            case "/api/device/deviceWrite":
                return write(user, request, "value");
            case "/api/device/getSensorHistroy":
                return sensorHistory(user, request);
            case "/api/device/deviceHistotyLine":
                return historyLine(user, request);
            case "/api/alarms/getAlarmsHistory":
                return alarmsHistory(user, request);
            default:
                return null;
        }
    }

    private JSONObject login(JSONObject request) throws JSONException {
        JSONObject user = find(users, "userName", request.optString("userName"));
        if (user == null || !user.getString("password").equals(request.optString("password"))) return fail("用户名或密码错误");
        JSONObject session = new JSONObject().put("userId", user.getString("userId")).put("clientId", token())
                .put("access_token", token()).put("websocket_key", token());
        sessions.put(session.getString("access_token"), session);
        return ok("登录成功").put("userId", session.get("userId")).put("clientId", session.get("clientId"))
                .put("access_token", session.get("access_token")).put("websocket_key", session.get("websocket_key"));
    }

    private JSONObject verifyCode(JSONObject user, JSONObject request) throws JSONException {
        if (!user.getString("mobile").equals(request.optString("mobile"))) return fail("手机号与账号不符");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(user.getString("userId"), new JSONObject().put("code", code).put("expires", System.currentTimeMillis() + 180000));
        System.out.println("verification code for " + user.getString("mobile") + ": " + code);
        return ok("验证码已发送");
    }

    private JSONObject updatePassword(JSONObject user, JSONObject request) throws JSONException {
        JSONObject code = codes.get(user.getString("userId"));
        if (code == null || code.getLong("expires") < System.currentTimeMillis()
                || !code.getString("code").equals(request.optString("code"))) return fail("验证码错误或已过期");
        if (!user.getString("password").equals(request.optString("oldPassword"))) return fail("原密码错误");
        user.put("password", request.getString("password"));
        codes.remove(user.getString("userId"));
        return ok("修改密码成功");
    }

    private JSONObject devices(JSONObject user, JSONObject request) throws JSONException {
        String groupId = request.optString("groupId"), isDelete = request.optString("isDelete", "0");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject device : ownDevices(user)) {
            if (!device.optString("isDelete", "0").equals(isDelete)) continue;
            if (!groupId.isEmpty() && !device.optString("groupId").equals(groupId)) continue;
            rows.add(new JSONObject().put("id", device.get("id")).put("deviceName", device.get("deviceName"))
                    .put("iocUrl", device.optString("iocUrl", "/icons/device.png")).put("isAlarms", device.optString("isAlarms", "0"))
                    .put("isDelete", device.optString("isDelete", "0")).put("isLine", device.optString("isLine", "1"))
                    .put("lat", device.optString("lat")).put("lng", device.optString("lng")));
        }
        return page(rows, request);
    }

    private JSONObject deviceSensors(JSONObject user, JSONObject request) throws JSONException {
        JSONObject device = find(ownDevices(user), "id", request.optString("deviceId"));
        if (device == null) return fail("设备不存在");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject sensor : sensorsOf(device)) {
            JSONObject row = new JSONObject().put("id", sensor.get("id")).put("iocUrl", sensor.optString("iocUrl", "/icons/sensor.png"))
                    .put("isAlarms", sensor.optString("isAlarms", "0")).put("isLine", sensor.optString("isLine", "1"))
                    .put("switcher", sensor.optString("switcher", "0"));
            for (String key : new String[]{"sensorName", "sensorTypeId", "value", "unit", "lat", "lng", "accessToken",
                    "appkey", "secret", "updateDate"}) {
                row.put(key, sensor.optString(key));
            }
            // Video addresses are kept as paths and served on the stand-in's own address.
            for (String key : new String[]{"live", "replay"}) {
                row.put(key, sensor.optString(key).isEmpty() ? "" : api() + sensor.optString(key));
            }
            rows.add(row);
        }
        JSONObject answer = page(rows, request);
        answer.put("device", new JSONObject().put("deviceNo", device.get("deviceNo")).put("sensorsList", answer.remove("dataList")));
        return answer;
    }

    /** switcherController and deviceWrite: stores the new state, adds it to the history, checks the limits and pushes it. */
    private JSONObject write(JSONObject user, JSONObject request, String field) throws JSONException {
        JSONObject sensor = ownSensor(user, request.optString("sensorId"));
        if (sensor == null || !deviceOf(sensor).optString("deviceNo").equals(request.optString("deviceNo"))) return fail("传感器不存在");
        String value = request.optString(field);
        long now = System.currentTimeMillis();
        sensor.put(field, value).put("updateDate", timeFormat.format(now)).put("isLine", "1");
        readings.add(new JSONObject().put("sensorId", sensor.get("id")).put("at", now).put(field.equals("value") ? "val" : "switcher", value));
        String isAlarm = "0";
        if (field.equals("value") && sensor.has("max")) {
            try {
                double number = Double.parseDouble(value);
                if (number > sensor.getDouble("max") || number < sensor.getDouble("min")) {
                    isAlarm = "1";
                    alarms.add(new JSONObject().put("sensorId", sensor.get("id")).put("at", now).put("triggerVal", value)
                            .put("triggerContent", sensor.getString("sensorName") + ":" + (number > sensor.getDouble("max")
                                    ? "大于" + sensor.get("max") : "小于" + sensor.get("min"))));
                }
            } catch (NumberFormatException ignored) {
                // a text value has no limits
            }
        }
        sensor.put("isAlarms", isAlarm);
        String pushed = field.equals("switcher") ? "switcher" : sensor.optString("sensorTypeId").equals("8") ? "string" : "value";
        String message = new JSONObject().put("deviceId", deviceOf(sensor).optString("id")).put("time", timeFormat.format(now))
                .put("sensorsDates", new JSONArray().put(new JSONObject().put("sensorsId", sensor.optString("id"))
                        .put("times", timeFormat.format(now).substring(11)).put("isAlarm", isAlarm).put(pushed, value))).toString();
        for (WebSocket conn : socket.getConnections()) {
            if (user.optString("userId").equals(conn.getAttachment())) conn.send(message);
        }
        return ok("下发成功");
    }

    private JSONObject sensorHistory(JSONObject user, JSONObject request) throws JSONException, ParseException {
        JSONObject sensor = ownSensor(user, request.optString("sensorId"));
        if (sensor == null) return fail("传感器不存在");
        List<JSONObject> rows = new ArrayList<>();
        List<JSONObject> inRange = readingsIn(sensor, request);
        for (int i = inRange.size() - 1; i >= 0; i--) {
            JSONObject reading = inRange.get(i);
            rows.add(new JSONObject().put("addTime", timeFormat.format(reading.getLong("at"))).put("sensorTypeId", sensor.optString("sensorTypeId"))
                    .put("switcher", reading.optString("switcher")).put("val", reading.optString("val", reading.optString("switcher")))
                    .put("lat", reading.optString("lat")).put("lng", reading.optString("lng")));
        }
        JSONObject answer = page(rows, request);
        return answer.put("totalPage", answer.get("pages"));
    }

    private JSONObject historyLine(JSONObject user, JSONObject request) throws JSONException, ParseException {
        JSONObject sensor = ownSensor(user, request.optString("sensorId"));
        if (sensor == null) return fail("传感器不存在");
        JSONArray dataList = new JSONArray();
        for (JSONObject reading : readingsIn(sensor, request)) {
            dataList.put(new JSONObject().put("time", timeFormat.format(reading.getLong("at")))
                    .put("val", reading.optString("val", reading.optString("switcher"))));
        }
        return dataList.length() == 0 ? ok("无数据") : ok("").put("dataList", dataList);
    }

    private JSONObject alarmsHistory(JSONObject user, JSONObject request) throws JSONException {
        String deviceId = request.optString("deviceId"), sensorId = request.optString("sensorId");
        List<JSONObject> rows = new ArrayList<>();
        List<JSONObject> own = alarms.stream().filter(a -> ownSensor(user, a.optString("sensorId")) != null)
                .sorted(Comparator.comparingLong((JSONObject a) -> a.optLong("at")).reversed()).collect(Collectors.toList());
        for (JSONObject alarm : own) {
            JSONObject sensor = ownSensor(user, alarm.optString("sensorId"));
            JSONObject device = deviceOf(sensor);
            // Ids that arrive as "null" (or not at all) stand for all of the user's.
            if (!deviceId.equals("null") && !deviceId.isEmpty() && !device.optString("id").equals(deviceId)) continue;
            if (!sensorId.equals("null") && !sensorId.isEmpty() && !sensor.optString("id").equals(sensorId)) continue;
            rows.add(new JSONObject().put("deviceName", device.get("deviceName")).put("sensorName", sensor.get("sensorName"))
                    .put("triggerContent", alarm.get("triggerContent")).put("triggerDate", timeFormat.format(alarm.getLong("at")))
                    .put("triggerVal", alarm.get("triggerVal")));
        }
        return page(rows, request);
    }

    /** The sensor's readings from startDate to endDate, oldest first. */
    private List<JSONObject> readingsIn(JSONObject sensor, JSONObject request) throws JSONException, ParseException {
        long start = requestFormat.parse(request.getString("startDate")).getTime();
        long end = requestFormat.parse(request.getString("endDate")).getTime() + 999;
        return readings.stream().filter(r -> r.optString("sensorId").equals(sensor.optString("id")))
                .filter(r -> r.optLong("at") >= start && r.optLong("at") <= end)
                .sorted(Comparator.comparingLong(r -> r.optLong("at"))).collect(Collectors.toList());
    }

    /** One page of rows: currPage echoed, pages = ceil(rowCount / pageSize). */
    private JSONObject page(List<JSONObject> rows, JSONObject request) throws JSONException {
        int currPage = Math.max(1, request.optInt("currPage", 1)), pageSize = Math.max(1, request.optInt("pageSize", 20));
        JSONArray dataList = new JSONArray();
        for (int i = (currPage - 1) * pageSize; i < Math.min(rows.size(), currPage * pageSize); i++) dataList.put(rows.get(i));
        return ok("").put("currPage", currPage).put("pages", (rows.size() + pageSize - 1) / pageSize)
                .put("rowCount", rows.size()).put("dataList", dataList);
    }

    private List<JSONObject> ownDevices(JSONObject user) {
        return devices.stream().filter(d -> user.optString("userId").equals(find(groups, "id", d.optString("groupId")).optString("userId")))
                .collect(Collectors.toList());
    }

    private List<JSONObject> sensorsOf(JSONObject device) {
        return sensors.stream().filter(s -> s.optString("deviceId").equals(device.optString("id"))).collect(Collectors.toList());
    }

    private JSONObject ownSensor(JSONObject user, String sensorId) {
        JSONObject sensor = find(sensors, "id", sensorId);
        return sensor != null && ownDevices(user).contains(deviceOf(sensor)) ? sensor : null;
    }

    private JSONObject deviceOf(JSONObject sensor) {
        return find(devices, "id", sensor.optString("deviceId"));
    }

    private JSONObject sessionWith(String key, String value) {
        synchronized (this) {
            return find(new ArrayList<>(sessions.values()), key, value);
        }
    }

    private static JSONObject find(List<JSONObject> rows, String key, String value) {
        return rows.stream().filter(row -> row.optString(key).equals(value)).findFirst().orElse(null);
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) rows.add(array.getJSONObject(i));
        return rows;
    }

    private String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JSONObject ok(String msg) throws JSONException {
        return new JSONObject().put("flag", "00").put("msg", msg);
    }

    private static JSONObject fail(String msg) {
        try {
            return new JSONObject().put("flag", "01").put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small solid icon for every iocUrl. */
    private static byte[] icon() throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) image.setRGB(x, y, 0x1E88E5);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
