// Stand-in for a Nacos server: only the naming HTTP API (/nacos/v1/ns/...), kept in memory.
// For local runs and tests on 127.0.0.1, where no real Nacos server can be installed. It answers what
// the nacos-client 1.4.x (and 2.x HTTP) naming proxies send and parse; nothing is persisted.
package com.drarenor.stubs.nacos;

import com.alibaba.nacos.api.common.Constants;
import com.alibaba.nacos.api.naming.NamingResponseCode;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class NacosServerStandIn {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final long EXPIRE_MS = 15_000;
    private static final String NS = "/nacos/v1/ns";

    /** namespaceId -> "group@@service" -> service. */
    private final Map<String, Map<String, Svc>> namespaces = new ConcurrentHashMap<>();

    private static final class Svc {
        volatile float protectThreshold;
        volatile Map<String, String> metadata = new LinkedHashMap<>();
        final Map<String, Inst> instances = new ConcurrentHashMap<>();
    }

    private static final class Inst {
        final String ip, cluster;
        final int port;
        volatile double weight = 1;
        volatile boolean healthy = true, enabled = true, ephemeral = true;
        volatile Map<String, String> metadata = new LinkedHashMap<>();
        volatile long lastBeat = System.currentTimeMillis();

        Inst(String ip, int port, String cluster) { this.ip = ip; this.port = port; this.cluster = cluster; }
    }

    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    public static void main(String[] args) throws IOException {
        String env = System.getenv().getOrDefault("nacos.standin.port", System.getenv("NACOS_STANDIN_PORT"));
        String port = args.length > 0 ? args[0] : System.getProperty("nacos.standin.port", env == null ? "8848" : env);
        HttpServer server = start(Integer.parseInt(port.trim()));
        System.out.println("Nacos stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts a stand-in on 127.0.0.1:port (0 = any free port); read the port from getAddress().getPort(). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        NacosServerStandIn standIn = new NacosServerStandIn();
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "nacos-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        boolean json = false;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            Object answer = route(ex.getRequestMethod() + " " + path, params(ex));
            json = !(answer instanceof String);
            body = json ? JSON.writeValueAsString(answer) : (String) answer;
        } catch (Fail e) {
            code = e.code;
            body = e.getMessage();
        } catch (Exception e) {
            code = 400;
            body = "caused: " + e;
        }
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + ";charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String call, Map<String, String> p) throws IOException {
        String nsId = p.getOrDefault("namespaceId", "").isBlank() ? "public" : p.get("namespaceId");
        Map<String, Svc> services = namespaces.computeIfAbsent(nsId, k -> new ConcurrentHashMap<>());
        switch (call) {
            case "POST " + NS + "/instance", "PUT " + NS + "/instance" -> {
                String name = grouped(p.get("serviceName"), p.get("groupName"));
                boolean update = call.startsWith("PUT");
                Svc svc = update ? services.getOrDefault(name, new Svc()) : services.computeIfAbsent(name, k -> new Svc());
                String ip = required(p, "ip"), cluster = cluster(p.get("clusterName"));
                int port = Integer.parseInt(required(p, "port"));
                String id = id(ip, port, cluster, name);
                Inst i = update ? svc.instances.get(id) : svc.instances.computeIfAbsent(id, k -> new Inst(ip, port, cluster));
                if (i == null) throw new Fail(400, "instance not exist: " + id);
                if (p.containsKey("weight")) i.weight = Double.parseDouble(p.get("weight"));
                i.enabled = Boolean.parseBoolean(p.getOrDefault("enabled", p.getOrDefault("enable", "" + i.enabled)));
                i.healthy = Boolean.parseBoolean(p.getOrDefault("healthy", "" + i.healthy));
                i.ephemeral = Boolean.parseBoolean(p.getOrDefault("ephemeral", "" + i.ephemeral));
                if (p.containsKey("metadata")) i.metadata = metadata(p.get("metadata"));
                i.lastBeat = System.currentTimeMillis();
                return "ok";
            }
            case "DELETE " + NS + "/instance" -> {
                String name = grouped(p.get("serviceName"), p.get("groupName"));
                Svc svc = services.get(name);
                int port = Integer.parseInt(required(p, "port"));
                if (svc != null) svc.instances.remove(id(p.get("ip"), port, cluster(p.get("clusterName")), name));
                return "ok";
            }
            case "PUT " + NS + "/instance/beat" -> {
                JsonNode beat = JSON.readTree(p.getOrDefault("beat", "{}"));
                String name = grouped(p.getOrDefault("serviceName", beat.path("serviceName").asText()), p.get("groupName"));
                String cluster = cluster(p.getOrDefault("clusterName", beat.path("cluster").asText()));
                String ip = p.getOrDefault("ip", beat.path("ip").asText());
                int port = Integer.parseInt(p.getOrDefault("port", beat.path("port").asText("0")));
                Svc svc = services.get(name);
                Inst i = svc == null ? null : prune(svc).instances.get(id(ip, port, cluster, name));
                if (i != null) i.lastBeat = System.currentTimeMillis();
                return Map.of("clientBeatInterval", Constants.DEFAULT_HEART_BEAT_INTERVAL,
                        "code", i == null ? NamingResponseCode.RESOURCE_NOT_FOUND : NamingResponseCode.OK, "lightBeatEnabled", true);
            }
            case "GET " + NS + "/instance/list" -> {
                String name = grouped(p.get("serviceName"), p.get("groupName"));
                String clusters = p.getOrDefault("clusters", "");
                Set<String> wanted = new HashSet<>(Arrays.asList(clusters.split(",")));
                wanted.remove("");
                boolean healthyOnly = Boolean.parseBoolean(p.get("healthyOnly"));
                List<Map<String, Object>> hosts = new ArrayList<>();
                Svc svc = services.get(name);
                for (Inst i : svc == null ? List.<Inst>of() : prune(svc).instances.values()) {
                    if ((wanted.isEmpty() || wanted.contains(i.cluster)) && (i.healthy || !healthyOnly)) {
                        hosts.add(Map.of("instanceId", id(i.ip, i.port, i.cluster, name), "ip", i.ip, "port", i.port,
                                "weight", i.weight, "healthy", i.healthy, "enabled", i.enabled, "ephemeral", i.ephemeral,
                                "clusterName", i.cluster, "serviceName", name, "metadata", i.metadata));
                    }
                }
                // reachProtectionThreshold is always false and protectThreshold never limits the
                // hosts list here, unlike a Nacos server, which reports the threshold reached and
                // returns all instances once the healthy share falls below it.
                return Map.of("name", name, "groupName", name.substring(0, name.indexOf("@@")), "clusters", clusters,
                        "cacheMillis", 10000, "lastRefTime", System.currentTimeMillis(), "checksum",
                        Integer.toHexString(hosts.hashCode()), "allIPs", false, "reachProtectionThreshold", false,
                        "valid", true, "hosts", hosts);
            }
            case "GET " + NS + "/service/list" -> {
                String prefix = (p.getOrDefault("groupName", "").isBlank() ? "DEFAULT_GROUP" : p.get("groupName")) + "@@";
                List<String> names = services.keySet().stream().filter(n -> n.startsWith(prefix))
                        .map(n -> n.substring(prefix.length())).sorted().toList();
                int size = Math.max(1, Integer.parseInt(p.getOrDefault("pageSize", "" + Integer.MAX_VALUE)));
                int from = (int) Math.min((Math.max(1, Integer.parseInt(p.getOrDefault("pageNo", "1"))) - 1L) * size, names.size());
                return Map.of("count", names.size(), "doms", names.subList(from, (int) Math.min((long) from + size, names.size())));
            }
            case "GET " + NS + "/service", "PUT " + NS + "/service", "POST " + NS + "/service" -> {
                String name = grouped(p.get("serviceName"), p.get("groupName"));
                Svc svc = call.startsWith("POST") ? services.computeIfAbsent(name, k -> new Svc()) : services.get(name);
                if (svc == null) throw new Fail(404, "service not found: " + name);
                if (call.startsWith("GET")) {
                    return Map.of("name", name.substring(name.indexOf("@@") + 2), "groupName", name.substring(0, name.indexOf("@@")),
                            "namespaceId", nsId, "protectThreshold", svc.protectThreshold, "metadata", svc.metadata,
                            "selector", Map.of("type", "none"));
                }
                if (call.startsWith("PUT") && !p.getOrDefault("selector", "").isBlank()
                        && !JSON.readTree(p.get("selector")).path("type").isTextual()) {
                    throw new Fail(400, "not match any type of selector: " + p.get("selector"));
                }
                if (p.containsKey("protectThreshold")) svc.protectThreshold = Float.parseFloat(p.get("protectThreshold"));
                if (p.containsKey("metadata")) svc.metadata = metadata(p.get("metadata"));
                return "ok";
            }
            case "DELETE " + NS + "/service" -> {
                String name = grouped(p.get("serviceName"), p.get("groupName"));
                if (services.remove(name) == null) throw new Fail(404, "service not found: " + name);
                return "ok";
            }
            case "GET " + NS + "/operator/metrics" -> {
                // Only a fixed status UP is returned, where a Nacos server also reports counts
                // such as services and instances.
                return Map.of("status", "UP");
            }
            case "POST /nacos/v1/auth/users/login", "POST /nacos/v1/auth/login" -> {
                // Every login gets the same fixed token without any check of username or password,
                // unlike a Nacos server, which checks the credentials and refuses wrong ones.
                return Map.of("accessToken", "standin", "tokenTtl", 18000, "globalAdmin", true);
            }
            default -> throw new Fail(404, "not found: " + call);
        }
    }

    /** Drops ephemeral instances whose last beat is older than 15 s. */
    private static Svc prune(Svc svc) {
        // Expired ephemeral instances are deleted at once, and only when a beat or an instance
        // list for the service arrives. A Nacos server checks on its own schedule, marking such
        // instances unhealthy after 15 s and deleting them after 30 s.
        long oldest = System.currentTimeMillis() - EXPIRE_MS;
        svc.instances.values().removeIf(i -> i.ephemeral && i.lastBeat < oldest);
        return svc;
    }

    private static String id(String ip, int port, String cluster, String groupedName) {
        return ip + "#" + port + "#" + cluster + "#" + groupedName;
    }

    /** "group@@service": the clients send the name grouped already, or plain plus groupName. */
    private static String grouped(String service, String group) {
        if (service == null || service.isBlank()) throw new Fail(400, "parameter serviceName is required");
        if (service.contains("@@")) return service;
        return (group == null || group.isBlank() ? "DEFAULT_GROUP" : group) + "@@" + service;
    }

    private static String cluster(String name) {
        return name == null || name.isBlank() ? "DEFAULT" : name;
    }

    private static String required(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null || value.isBlank()) throw new Fail(400, "parameter " + key + " is required");
        return value;
    }

    /** Metadata as the clients send it: a JSON object; "k=v,k=v" is accepted too. */
    private static Map<String, String> metadata(String text) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isBlank() || text.trim().equals("null")) return map;
        if (text.trim().startsWith("{")) return JSON.readValue(text, new TypeReference<LinkedHashMap<String, String>>() { });
        for (String pair : text.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return map;
    }

    /** Query string and form body, merged (the body wins). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        if (type == null || type.contains("urlencoded")) decode(body, p);
        return p;
    }

    private static void decode(String text, Map<String, String> into) {
        if (text == null) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }
}
