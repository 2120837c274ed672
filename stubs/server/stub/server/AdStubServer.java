package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's own server (it can't be had here): answers the AdApi endpoints that the
 * app calls, on 127.0.0.1, from tasks that it keeps in memory. Every reply is JSON with code, msg
 * and data; a task's status is the furthest DownloadState value the app has reported for it.
 */
public final class AdStubServer {
    /** How many tasks may be open at once. */
    public int taskLimit = 3;
    /** What common/notice serves: title and content of each notice. */
    public final List<Map<String, String>> notices = new ArrayList<>();
    /** Files it serves on GET, by path ("app.apk"). */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The form fields of the last request to each path ("Idlt/create", ...). */
    public final Map<String, Map<String, String>> lastRequest = new ConcurrentHashMap<>();

    private final Map<String, Map<String, Object>> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1001);
    private final Gson gson = new Gson();
    private HttpServer server;

    public AdStubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The root that the app's API setting points at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A new task in state 0 (PREPA_DOWNLOAD); returns its id. */
    public synchronized String createTask(int reward, int nextReward) {
        String id = String.valueOf(nextId.getAndIncrement());
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("id", id);
        task.put("status", "0");
        task.put("reward", reward);
        task.put("nextReward", nextReward);
        task.put("expiration_time", (int) (System.currentTimeMillis() / 1000) + 86400);
        task.put("retention_countdown", 86400);
        tasks.put(id, task);
        return id;
    }

    /** The task's status, or null for a task it doesn't hold. */
    public String status(String taskId) {
        Map<String, Object> task = tasks.get(taskId);
        return task == null ? null : (String) task.get("status");
    }

    /**
     * Stores the state the app reports, unless it is behind the task's status: the app's reports
     * can land out of order, and a task keeps its furthest state. False for a task it doesn't hold
     * or that has ended.
     */
    public synchronized boolean report(String taskId, String state) {
        if (!isOpen(taskId)) {
            return false;
        }
        Map<String, Object> task = tasks.get(taskId);
        if (Integer.parseInt(state) >= Integer.parseInt((String) task.get("status"))) {
            task.put("status", state);
        }
        return true;
    }

    private boolean isOpen(String taskId) {
        String status = taskId == null ? null : status(taskId);
        return status != null && !status.equals("8") && !status.equals("9");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if (exchange.getRequestMethod().equals("GET")) {
            byte[] file = files.get(path);
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file == null ? new byte[0] : file);
            }
            return;
        }
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        lastRequest.put(path, form);
        JsonObject data = form.containsKey("data_n") ? JsonParser.parseString(form.get("data_n")).getAsJsonObject() : new JsonObject();
        String taskId = data.has("taskId") && !data.get("taskId").isJsonNull() ? data.get("taskId").getAsString() : null;
        Object reply;
        switch (path) {
            case "Idlt/createPre": {
                long open = tasks.keySet().stream().filter(this::isOpen).count();
                reply = ok(Map.of("canCreate", Math.max(0, taskLimit - (int) open)));
                break;
            }
            case "Idlt/create": {
                Map<String, Object> task = tasks.get(createTask(10, 5));
                Map<String, Object> created = new LinkedHashMap<>();
                created.put("uid", 1);
                created.put("status", 0);
                created.put("reward", task.get("reward"));
                created.put("nextReward", task.get("nextReward"));
                created.put("expiration_time", task.get("expiration_time"));
                created.put("taskId", Integer.parseInt((String) task.get("id")));
                reply = ok(created);
                break;
            }
            case "Idlt/unFinished": {
                List<Map<String, Object>> list = new ArrayList<>();
                tasks.values().stream()
                        .filter(task -> isOpen((String) task.get("id")))
                        .filter(task -> taskId == null || taskId.equals(task.get("id")))
                        .sorted((a, b) -> ((String) a.get("id")).compareTo((String) b.get("id")))
                        .forEach(list::add);
                reply = ok(Map.of("list", list));
                break;
            }
            case "Idlt/doTask":
                reply = report(taskId, data.get("state").getAsString()) ? ok(Map.of()) : fail(30005, "任务已结束");
                break;
            case "Idlt/reward":
                reply = ok(reward(taskId));
                break;
            case "Idlt/updateAdInfo":
                reply = isOpen(taskId) ? Map.of("code", 0) : Map.of("code", 30005);
                break;
            case "common/notice":
                reply = Map.of("code", 0, "data", notices, "message", "", "msg", "");
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The reward reply in the codes of the app's reward query: 3 the app is still to be opened, 4
     * opened with a retention reward to come, 5 ended normally, 6 ended in error (or unknown).
     */
    private Map<String, Object> reward(String taskId) {
        if (!isOpen(taskId)) {
            return Map.of("coupons", 0, "status", 6);
        }
        Map<String, Object> task = tasks.get(taskId);
        int state = Integer.parseInt((String) task.get("status"));
        if (state < 6) {
            return Map.of("coupons", 0, "status", 3);
        }
        if (state == 6 && (int) task.get("nextReward") > 0) {
            return Map.of("coupons", task.get("reward"), "status", 4);
        }
        return Map.of("coupons", task.get(state == 6 ? "reward" : "nextReward"), "status", 5);
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", 0);
        reply.put("msg", "ok");
        reply.put("data", data);
        return reply;
    }

    private static Map<String, Object> fail(int code, String msg) {
        return Map.of("code", code, "msg", msg);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
