// Host JVM for local runs and tests of chat-service: a real Kafka broker (KRaft) on localhost:9092, the seed's
// profiles and user groups published to the people topics, and HTTP stand-ins for the maker's services:
// permission (8091), people (8092), drive (8093) and the Juno push gateway (8094).
// Usage: Hosts <seed.json> <work dir>          starts everything and runs until killed
//        Hosts records <topic>                 prints the topic's records (key TAB value) and exits
package hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.Time;

public class Hosts {
    static final String BOOTSTRAP = "localhost:9092";
    static final ObjectMapper JSON = new ObjectMapper();

    public static void main(String[] args) throws Exception {
        if (args[0].equals("records")) {
            printRecords(args[1]);
            return;
        }
        JsonNode seed = JSON.readTree(Path.of(args[0]).toFile());
        Path work = Path.of(args[1]);
        startKafka(work.resolve("kafka"));
        publishSeed(seed);
        Permissions permissions = new Permissions(seed);
        serve(8091, "/roles/check", permissions::check);
        serve(8092, "/search/names", new People(seed)::search);
        Drive drive = new Drive(Files.createDirectories(work.resolve("drive")));
        serve(8093, "/documents", drive::handle);
        serve(8094, "/", Hosts::juno);
        log("all hosts up");
    }

    static void log(String message) {
        System.out.println(java.time.Instant.now() + " [hosts] " + message);
    }

    // --- Kafka -------------------------------------------------------------------------------------------------

    static void startKafka(Path dir) throws Exception {
        Properties props = new Properties();
        props.put("process.roles", "broker,controller");
        props.put("node.id", "1");
        props.put("controller.quorum.voters", "1@localhost:9093");
        props.put("listeners", "PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093");
        props.put("advertised.listeners", "PLAINTEXT://localhost:9092");
        props.put("controller.listener.names", "CONTROLLER");
        props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        props.put("inter.broker.listener.name", "PLAINTEXT");
        props.put("log.dirs", dir.toString());
        props.put("num.partitions", "1");
        props.put("auto.create.topics.enable", "true");
        props.put("offsets.topic.replication.factor", "1");
        props.put("offsets.topic.num.partitions", "5");
        props.put("transaction.state.log.replication.factor", "1");
        props.put("transaction.state.log.min.isr", "1");
        props.put("group.initial.rebalance.delay.ms", "0");
        Files.createDirectories(dir);
        Path config = dir.resolveSibling("kafka.properties");
        try (var out = Files.newOutputStream(config)) {
            props.store(out, "written by stubs/hosts");
        }
        int rc = StorageTool.execute(new String[]{"format", "-t", org.apache.kafka.common.Uuid.randomUuid().toString(),
            "-c", config.toString(), "--ignore-formatted"}, System.out);
        if (rc != 0) throw new IllegalStateException("kafka storage format failed: " + rc);
        KafkaRaftServer server = new KafkaRaftServer(new KafkaConfig(props), Time.SYSTEM);
        server.startup();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.shutdown();
            server.awaitShutdown();
        }));
        log("kafka up on " + BOOTSTRAP);
    }

    static void publishSeed(JsonNode seed) throws Exception {
        Properties props = new Properties();
        props.put("bootstrap.servers", BOOTSTRAP);
        props.put("acks", "all");
        try (var producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
            String tenant = seed.get("tenant").asText();
            for (JsonNode p : seed.get("profiles")) {
                Map<String, Object> value = new LinkedHashMap<>();
                value.put("id", p.get("id").asLong());
                value.put("tenantId", tenant);
                value.put("email", p.get("email").asText());
                value.put("fullName", People.fullName(p));
                value.put("firstName", p.get("firstName").asText());
                value.put("lastName", p.get("lastName").asText());
                value.put("profileUrl", p.get("profileUrl").asText());
                value.put("imageUrl", p.get("imageUrl").asText());
                value.put("active", p.get("active").asBoolean());
                value.put("blocked", p.get("blocked").asBoolean());
                value.put("deleted", p.get("deleted").asBoolean());
                send(producer, "just.people.profiles", "PROFILE," + p.get("id").asLong(), value);
            }
            for (JsonNode g : seed.get("userGroups")) {
                String key = "USER_GROUP," + g.get("id").asText();
                Map<String, Object> value = new LinkedHashMap<>();
                value.put("id", g.get("id").asText());
                value.put("tenantId", tenant);
                value.put("name", g.get("name").asText());
                value.put("allTenantUsersGroup", g.get("allTenantUsersGroup").asBoolean());
                value.put("deleted", g.get("deleted").asBoolean());
                send(producer, "just.people.userGroups", key, value);
                List<String> members = new ArrayList<>();
                g.get("members").forEach(m -> members.add("PROFILE," + m.asLong()));
                send(producer, "just.people.userGroupMembers", key, members);
            }
        }
        log("seed published");
    }

    static void send(KafkaProducer<String, String> producer, String topic, String key, Object value) throws Exception {
        producer.send(new ProducerRecord<>(topic, key, JSON.writeValueAsString(value))).get();
    }

    static KafkaConsumer<String, String> consumer() {
        Properties props = new Properties();
        props.put("bootstrap.servers", BOOTSTRAP);
        props.put("auto.offset.reset", "earliest");
        props.put("enable.auto.commit", "false");
        props.put("allow.auto.create.topics", "false");
        return new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer());
    }

    /** Reads the given topics from where the consumer stands up to their current end. */
    static void catchUp(KafkaConsumer<String, String> consumer, List<String> topics,
                        java.util.function.Consumer<ConsumerRecord<String, String>> handler) {
        List<TopicPartition> partitions = new ArrayList<>();
        for (String topic : topics) {
            for (PartitionInfo p : consumer.partitionsFor(topic)) partitions.add(new TopicPartition(topic, p.partition()));
        }
        if (!consumer.assignment().equals(new HashSet<>(partitions))) consumer.assign(partitions);
        Map<TopicPartition, Long> ends = consumer.endOffsets(partitions);
        long deadline = System.currentTimeMillis() + 10_000;
        while (partitions.stream().anyMatch(tp -> consumer.position(tp) < ends.get(tp))) {
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("timeout reading " + topics);
            consumer.poll(Duration.ofMillis(200)).forEach(handler);
        }
    }

    static void printRecords(String topic) {
        try (var consumer = consumer()) {
            catchUp(consumer, List.of(topic), r -> System.out.println(r.key() + "\t" + r.value()));
        }
    }

    // --- HTTP --------------------------------------------------------------------------------------------------

    record Response(int status, String contentType, byte[] body) {
        static Response json(int status, Object value) throws IOException {
            return new Response(status, "application/json", JSON.writeValueAsBytes(value));
        }
    }

    interface Handler {
        Response handle(HttpExchange exchange) throws Exception;
    }

    static void serve(int port, String path, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        HttpHandler h = exchange -> {
            Response response;
            try {
                response = handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                response = Response.json(500, Map.of("message", String.valueOf(e.getMessage())));
            }
            log(exchange.getRequestMethod() + " :" + port + exchange.getRequestURI() + " -> " + response.status());
            exchange.getResponseHeaders().set("Content-Type", response.contentType());
            exchange.sendResponseHeaders(response.status(), response.body().length == 0 ? -1 : response.body().length);
            exchange.getResponseBody().write(response.body());
            exchange.close();
        };
        server.createContext(path, h);
        server.start();
        log("listening on " + port + path);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    // --- Juno push gateway: refuses every licence -----------------------------------------------------------------

    static Response juno(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        if (!exchange.getRequestMethod().equals("POST") || !path.matches("/(apns|fcm)/v1/(login|notification)")) {
            return Response.json(404, Map.of("errorCode", "NOT_FOUND", "message", path));
        }
        return path.endsWith("/login")
            ? Response.json(401, Map.of("errorCode", "LICENSE_INVALID", "message", "licence refused"))
            : Response.json(401, Map.of("errorCode", "UNAUTHORIZED", "message", "no valid access token"));
    }

    // --- Permission API ------------------------------------------------------------------------------------------

    /** Role assignments of the seed plus the items and assignments the service writes to the permission topics. */
    static class Permissions {
        final Set<String> seedItems = new HashSet<>();
        final Map<String, Set<String>> seedAssignments = new HashMap<>();   // "ROLE@item" -> subject ids
        final Map<String, Set<String>> subjectsOfProfile = new HashMap<>(); // "PROFILE,n" -> ids counting for it
        final Set<String> topicItems = new HashSet<>();
        final Map<String, Map<String, Set<String>>> topicAssignments = new HashMap<>(); // item -> role@item -> subjects
        final KafkaConsumer<String, String> consumer = consumer();

        Permissions(JsonNode seed) {
            String tenant = "TENANT," + seed.get("tenant").asText();
            seedItems.add(tenant);
            seedItems.add("APP,chat_" + seed.get("tenant").asText());
            for (JsonNode p : seed.get("profiles")) {
                String id = "PROFILE," + p.get("id").asLong();
                seedItems.add(id);
                subjectsOfProfile.put(id, new HashSet<>(Set.of(id, tenant)));
            }
            for (JsonNode g : seed.get("userGroups")) {
                String id = "USER_GROUP," + g.get("id").asText();
                seedItems.add(id);
                g.get("members").forEach(m -> subjectsOfProfile.get("PROFILE," + m.asLong()).add(id));
            }
            for (JsonNode a : seed.get("roleAssignments")) {
                seedItems.add(a.get("itemId").asText());
                Set<String> subjects = seedAssignments.computeIfAbsent(
                    a.get("role").asText() + "@" + a.get("itemId").asText(), k -> new HashSet<>());
                a.get("subjects").forEach(s -> subjects.add(s.asText()));
            }
        }

        void apply(ConsumerRecord<String, String> record) {
            try {
                JsonNode value = record.value() == null ? null : JSON.readTree(record.value());
                if (record.topic().equals("just.permission.items")) {
                    if (value == null) {
                        topicItems.remove(record.key());
                        topicAssignments.remove(record.key());
                    } else {
                        topicItems.add(record.key());
                    }
                } else {
                    Map<String, Set<String>> roles = new HashMap<>();
                    if (value != null) {
                        for (JsonNode a : value.get("assignments")) {
                            Set<String> subjects = new HashSet<>();
                            a.get("subjects").forEach(s -> subjects.add(s.asText()));
                            roles.put(a.get("name").asText() + "@" + a.get("itemId").asText(), subjects);
                        }
                    }
                    topicAssignments.put(record.key(), roles);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        synchronized Response check(HttpExchange exchange) throws Exception {
            JsonNode request = JSON.readTree(exchange.getRequestBody());
            catchUp(consumer, List.of("just.permission.items", "just.permission.roleAssignments"), this::apply);
            String subject = request.get("subject").get("itemId").asText();
            Set<String> subjects = subjectsOfProfile.getOrDefault(subject, Set.of(subject));
            List<Map<String, String>> results = new ArrayList<>();
            for (JsonNode role : request.get("roles")) {
                String itemId = role.get("itemId").asText();
                String key = role.get("name").asText() + "@" + itemId;
                Set<String> holders = new HashSet<>(seedAssignments.getOrDefault(key, Set.of()));
                topicAssignments.values().forEach(roles -> holders.addAll(roles.getOrDefault(key, Set.of())));
                boolean known = seedItems.contains(itemId) || topicItems.contains(itemId)
                    || topicAssignments.values().stream().anyMatch(roles -> roles.keySet().stream().anyMatch(r -> r.endsWith("@" + itemId)));
                String result = !known ? "NOT_FOUND" : holders.stream().anyMatch(subjects::contains) ? "OK" : "NOT_ALLOWED";
                results.add(Map.of("name", role.get("name").asText(), "itemId", itemId, "result", result));
            }
            return Response.json(200, results);
        }
    }

    // --- People API ----------------------------------------------------------------------------------------------

    static class People {
        record Row(String id, String type, String name) {}

        final String tenant;
        final List<Row> rows = new ArrayList<>();

        static String fullName(JsonNode p) {
            return p.get("firstName").asText() + " " + p.get("lastName").asText();
        }

        People(JsonNode seed) {
            tenant = "TENANT," + seed.get("tenant").asText();
            for (JsonNode p : seed.get("profiles")) {
                if (!p.get("deleted").asBoolean()) rows.add(new Row("PROFILE," + p.get("id").asLong(), "PROFILE", fullName(p)));
            }
            for (JsonNode g : seed.get("userGroups")) {
                if (!g.get("deleted").asBoolean()) rows.add(new Row("USER_GROUP," + g.get("id").asText(), "USER_GROUP", g.get("name").asText()));
            }
            rows.sort(Comparator.comparing((Row r) -> r.name().toLowerCase()).thenComparing(Row::id));
        }

        Response search(HttpExchange exchange) throws IOException {
            Map<String, String> q = query(exchange);
            int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
            List<String> words = Arrays.stream(q.getOrDefault("query", "").toLowerCase().split("\\s+"))
                .filter(w -> !w.isEmpty()).toList();
            Set<String> types = q.containsKey("type") ? Set.of(q.get("type").split(",")) : null;
            List<Map<String, String>> found = rows.stream()
                .filter(r -> tenant.equals(q.get("tenantId")))
                .filter(r -> types == null || types.contains(r.type()))
                .filter(r -> words.stream().allMatch(w -> r.name().toLowerCase().contains(w)))
                .skip(offset).limit(limit)
                .map(r -> Map.of("id", r.id()))
                .toList();
            return Response.json(200, Map.of("rows", found));
        }
    }

    // --- Drive API -----------------------------------------------------------------------------------------------

    static class Drive {
        final Path dir;

        Drive(Path dir) {
            this.dir = dir;
        }

        Response handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("POST") && path.equals("/documents")) return upload(exchange);
            if (exchange.getRequestMethod().equals("GET") && path.matches("/documents/[0-9a-f-]{36}")) {
                Path doc = dir.resolve(path.substring("/documents/".length()));
                if (!Files.isDirectory(doc)) return Response.json(404, Map.of("message", "no such document"));
                JsonNode meta = JSON.readTree(doc.resolve("meta.json").toFile());
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + meta.get("fileName").asText() + "\"");
                return new Response(200, meta.get("contentType").asText(), Files.readAllBytes(doc.resolve("content")));
            }
            return Response.json(404, Map.of("message", path));
        }

        Response upload(HttpExchange exchange) throws IOException {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType == null || !contentType.contains("boundary=")) {
                return Response.json(400, Map.of("message", "multipart body expected"));
            }
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
            byte[] body = exchange.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.ISO_8859_1); // 1 char per byte
            String delimiter = "--" + boundary;
            for (int start = text.indexOf(delimiter); start >= 0; ) {
                int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
                if (next < 0) break;
                String part = text.substring(start + delimiter.length() + 2, next);
                int headerEnd = part.indexOf("\r\n\r\n");
                String headers = part.substring(0, headerEnd);
                if (headers.matches("(?is).*content-disposition:[^\r\n]*\\bname=\"file\".*")) {
                    String fileName = headers.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1");
                    String type = headers.matches("(?is).*content-type:.*")
                        ? headers.replaceAll("(?is).*content-type:\\s*([^\r\n]+).*", "$1").trim() : "application/octet-stream";
                    byte[] content = part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
                    UUID documentId = UUID.randomUUID();
                    UUID versionId = UUID.randomUUID();
                    Path doc = Files.createDirectories(dir.resolve(documentId.toString()));
                    Files.write(doc.resolve("content"), content);
                    JSON.writeValue(doc.resolve("meta.json").toFile(), Map.of("fileName", headers.contains("filename=\"") ? fileName : "file",
                        "contentType", type, "versionId", versionId.toString(), "size", content.length));
                    return Response.json(200, Map.of("documentId", documentId.toString(), "versionId", versionId.toString()));
                }
                start = next + 2;
            }
            return Response.json(400, Map.of("message", "part 'file' missing"));
        }
    }
}
