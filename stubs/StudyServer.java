/*
 * Stand-in for the app's server, for trying and testing the app on this machine. JDK only:
 *
 *     java stubs/StudyServer.java [data folder, default target/study-server]
 *
 * It serves HTTPS on localhost port 443 (studio/ai-config.js points there) with a self-signed
 * localhost certificate that it makes with keytool on first start, and writes that certificate to
 * localhost.crt in its data folder for the device (Robolectric's JVM) to trust. Accounts, tokens
 * and synced snapshots live in memory:
 *   POST /api/account/login  {email, password}: a new e-mail registers, a wrong password is 401.
 *   POST /api/account/sync   Bearer token: {} reads {revision, snapshot}; {revision, snapshot}
 *                            stores it when the revision is current, else 409 with the current copy.
 *   POST /api/ai/chat        {messages}: a plain stand-in for the AI service; asked for a task, it
 *                            replies with one it computed, with its answer.
 *   GET  /update/version.json and the package it names, with that file's real size and SHA-256
 *                            as they were when the server started.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StudyServer {
    private static final char[] PASSWORD = "study-server".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Account {
        final String id = UUID.randomUUID().toString(), email, salt = UUID.randomUUID().toString(), hash, key;
        long revision;
        Object snapshot;

        Account(String email, String password) throws Exception {
            this.email = email;
            hash = digest(salt + password);
            byte[] bytes = new byte[32];
            RANDOM.nextBytes(bytes);
            key = Base64.getEncoder().encodeToString(bytes);
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final File folder;
    private String manifest;

    private StudyServer(File folder) { this.folder = folder; }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "target/study-server");
        new StudyServer(folder).start();
        System.out.println("Study server on https://localhost, data in " + folder.getAbsolutePath());
    }

    private void start() throws Exception {
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create " + folder);
        File keystore = new File(folder, "keystore.p12");
        if (!keystore.isFile()) {
            keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD));
            keytool("-exportcert", "-rfc", "-alias", "localhost", "-keystore", keystore.getPath(),
                    "-storepass", new String(PASSWORD), "-file", new File(folder, "localhost.crt").getPath());
        }
        manifest = updateManifest();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) { keys.load(input, PASSWORD); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    /** The update's package is a stand-in file made once; its size and digest are taken now. */
    private String updateManifest() throws Exception {
        File update = new File(folder, "update/seniku-update-2.apk");
        if (!update.isFile()) {
            update.getParentFile().mkdirs();
            byte[] bytes = new byte[256 * 1024];
            RANDOM.nextBytes(bytes);
            Files.write(update.toPath(), bytes);
        }
        byte[] bytes = Files.readAllBytes(update.toPath());
        Map<String, Object> android = new LinkedHashMap<>();
        android.put("url", "https://localhost/update/" + update.getName());
        android.put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(bytes)));
        android.put("size", (long) bytes.length);
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("versionCode", 2L);
        root.put("version", "1.1.0");
        root.put("notes", "Новые задания и исправления.");
        root.put("android", android);
        return Json.write(root);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.equals("/update/version.json")) {
                send(exchange, 200, "application/json", manifest.getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.matches("/update/[A-Za-z0-9.-]+\\.apk")
                    && new File(folder, path.substring(1)).isFile()) {
                send(exchange, 200, "application/vnd.android.package-archive",
                        Files.readAllBytes(new File(folder, path.substring(1)).toPath()));
            } else if (method.equals("POST") && path.equals("/api/account/login")) {
                login(exchange, body(exchange));
            } else if (method.equals("POST") && path.equals("/api/account/sync")) {
                sync(exchange, body(exchange));
            } else if (method.equals("POST") && path.equals("/api/ai/chat")) {
                chat(exchange, body(exchange));
            } else {
                error(exchange, 404, "Не найдено");
            }
        } catch (Exception failure) {
            error(exchange, 400, "Неверный запрос: " + failure.getMessage());
        } finally {
            exchange.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange exchange) throws IOException {
        Object value = Json.read(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!(value instanceof Map)) throw new IOException("JSON object expected");
        return (Map<String, Object>) value;
    }

    private void login(HttpExchange exchange, Map<String, Object> request) throws Exception {
        String email = String.valueOf(request.get("email")).trim().toLowerCase();
        String password = String.valueOf(request.get("password"));
        if (!email.contains("@") || password.length() < 4) {
            error(exchange, 400, "Нужны адрес почты и пароль не короче 4 символов");
            return;
        }
        Account account = accounts.computeIfAbsent(email, address -> {
            try { return new Account(address, password); } catch (Exception e) { throw new IllegalStateException(e); }
        });
        if (!account.hash.equals(digest(account.salt + password))) {
            error(exchange, 401, "Неверный пароль");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", account.id);
        user.put("email", account.email);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("token", token);
        response.put("expiresAt", System.currentTimeMillis() / 1000 + 30L * 24 * 3600);
        response.put("user", user);
        response.put("vault", Map.of("key", account.key));
        json(exchange, 200, response);
    }

    private void sync(HttpExchange exchange, Map<String, Object> request) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Account account = header == null || !header.startsWith("Bearer ") ? null : tokens.get(header.substring(7));
        if (account == null) {
            error(exchange, 401, "Вход устарел");
            return;
        }
        synchronized (account) {
            int status = 200;
            if (request.containsKey("revision")) {
                if (((Number) request.get("revision")).longValue() == account.revision && request.get("snapshot") instanceof Map) {
                    account.snapshot = request.get("snapshot");
                    account.revision++;
                } else {
                    status = 409;
                }
            }
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("revision", account.revision);
            response.put("snapshot", account.snapshot);
            // The stamp of a copy is told only when the server can read it (not sealed).
            if (account.snapshot instanceof Map && ((Map<?, ?>) account.snapshot).get("saved") instanceof Map) {
                response.put("saved", ((Map<?, ?>) account.snapshot).get("saved"));
            }
            json(exchange, status, response);
        }
    }

    private void chat(HttpExchange exchange, Map<String, Object> request) throws IOException {
        List<?> messages = (List<?>) request.get("messages");
        Object last = messages == null || messages.isEmpty() ? null : messages.get(messages.size() - 1);
        String text = last instanceof Map ? String.valueOf(((Map<?, ?>) last).get("content")).toLowerCase() : "";
        Map<String, Object> response = new LinkedHashMap<>();
        if (text.contains("задач") || text.contains("задани")) {
            int a = 3 + RANDOM.nextInt(17), b = 2 + RANDOM.nextInt(8), c = 1 + RANDOM.nextInt(40);
            Map<String, Object> task = new LinkedHashMap<>();
            task.put("id", "chat-" + UUID.randomUUID());
            task.put("exam", "ОГЭ");
            task.put("subject", "math");
            task.put("type", "Из чата");
            task.put("line", "6");
            task.put("text", "Вычислите: " + a + " · " + b + " − " + c + ".");
            task.put("answer", String.valueOf(a * b - c));
            task.put("hint", "Сначала выполните умножение.");
            response.put("reply", "Вот задание: вычислите " + a + " · " + b + " − " + c + ". Откройте его, чтобы проверить ответ.");
            response.put("task", task);
        } else {
            response.put("reply", "Я учебный помощник (заглушка сервера). Напишите «дай задачу», и я пришлю задание с проверкой ответа.");
        }
        json(exchange, 200, response);
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        json(exchange, status, Map.of("error", message));
    }

    private static void json(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    private static String digest(String text) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) result.append(String.format("%02x", value & 255));
        return result.toString();
    }

    /** A small JSON reader and writer: objects become LinkedHashMaps, arrays Lists, numbers Long or Double. */
    static final class Json {
        private final String text;
        private int position;

        private Json(String text) { this.text = text; }

        static Object read(String text) throws IOException {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.position != text.length()) throw new IOException("Trailing characters");
            return value;
        }

        private void space() { while (position < text.length() && Character.isWhitespace(text.charAt(position))) position++; }

        private Object value() throws IOException {
            space();
            if (position >= text.length()) throw new IOException("Unexpected end");
            char c = text.charAt(position);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                position++;
                space();
                if (peek('}')) return map;
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (take(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                position++;
                space();
                if (peek(']')) return list;
                do { list.add(value()); space(); } while (take(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            if (text.startsWith("true", position)) { position += 4; return true; }
            if (text.startsWith("false", position)) { position += 5; return false; }
            if (text.startsWith("null", position)) { position += 4; return null; }
            int start = position;
            while (position < text.length() && "+-0123456789.eE".indexOf(text.charAt(position)) >= 0) position++;
            String number = text.substring(start, position);
            if (number.isEmpty()) throw new IOException("Unexpected " + c);
            return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }

        private boolean peek(char c) { if (text.charAt(position) == c) { position++; return true; } return false; }
        private boolean take(char c) { return position < text.length() && peek(c); }
        private void expect(char c) throws IOException { if (!take(c)) throw new IOException("Expected " + c); }

        private String string() throws IOException {
            expect('"');
            StringBuilder result = new StringBuilder();
            while (position < text.length()) {
                char c = text.charAt(position++);
                if (c == '"') return result.toString();
                if (c != '\\') { result.append(c); continue; }
                char escape = text.charAt(position++);
                switch (escape) {
                    case 'n': result.append('\n'); break;
                    case 't': result.append('\t'); break;
                    case 'r': result.append('\r'); break;
                    case 'b': result.append('\b'); break;
                    case 'f': result.append('\f'); break;
                    case 'u': result.append((char) Integer.parseInt(text.substring(position, position + 4), 16)); position += 4; break;
                    default: result.append(escape);
                }
            }
            throw new IOException("Unterminated string");
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value == null) out.append("null");
            else if (value instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                for (int i = 0; i < ((List<?>) value).size(); i++) {
                    if (i > 0) out.append(',');
                    write(((List<?>) value).get(i), out);
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else out.append(value);
        }
    }
}
