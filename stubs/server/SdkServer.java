/*
 * Stand-in for the SDK's sign-in and reporting server (Constant.HOST), for this machine's runs and
 * tests, bound to 127.0.0.1 only. It keeps users, tokens and what it received in memory and uploads
 * in a temporary folder, and answers from what it was sent. It needs the JDK alone, so it also runs
 * by itself: java stubs/server/SdkServer.java [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class SdkServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static SdkServer shared;

    private record User(String uid, String name, String password) { }

    private final Map<String, List<Map<String, String>>> received = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Set<User> active = new HashSet<>();
    private final Set<User> realNamed = new HashSet<>();
    private final Map<String, String> limits = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final Path files;
    private int nextUid = 10001;
    private volatile boolean needActive;
    private volatile boolean checkRealName;
    private volatile Integer adSdkTimes;

    /** The one server of this JVM, started on the port of system property sdkserver.port (18080). */
    public static synchronized SdkServer shared() {
        if (shared == null) {
            shared = start(Integer.parseInt(System.getProperty("sdkserver.port", "18080")));
        }
        return shared;
    }

    /** Starts a server on 127.0.0.1:port (0: any free port). */
    public static SdkServer start(int port) {
        try {
            return new SdkServer(port);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("SdkServer cannot start on port " + port, e);
        }
    }

    private SdkServer(int port) throws IOException, InterruptedException {
        files = Files.createTempDirectory("sdkserver");
        files.toFile().deleteOnExit();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // requests are handled one at a time on the dispatcher thread, which takes the daemon
        // state of the thread that starts the server, so the server never keeps a JVM alive
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    public void stop() { server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    /** What it got at that path, oldest first, one map of fields per request. */
    public List<Map<String, String>> received(String path) {
        synchronized (received) {
            return new ArrayList<>(received.getOrDefault(path, List.of()));
        }
    }

    public void clear() {
        synchronized (received) {
            received.clear();
        }
    }

    public void setNeedActive(boolean on) { needActive = on; }

    public void setCheckRealName(boolean on) { checkRealName = on; }

    public void limit(String username, String message) { limits.put(username, message); }

    public void setAdSdkTimes(Integer times) { adSdkTimes = times; }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, byte[]> parts = new LinkedHashMap<>();
            Map<String, String> f = form(ex.getRequestURI().getRawQuery());
            if (type.startsWith("multipart/")) {
                f.putAll(multipart(body, type, parts));
            } else if (type.contains("json")) {
                f.putAll(jsonFields(new String(body, UTF_8)));
            } else {
                f.putAll(form(new String(body, UTF_8)));
            }
            synchronized (received) {
                received.computeIfAbsent(path, k -> new ArrayList<>()).add(Collections.unmodifiableMap(f));
            }
            System.out.println("SdkServer " + ex.getRequestMethod() + " " + path + " " + json(f));
            if (path.startsWith("/files/") && "GET".equals(ex.getRequestMethod())) {
                String name = path.substring("/files/".length());
                if (validName(name) && Files.isRegularFile(files.resolve(name))) {
                    String fileType = URLConnection.guessContentTypeFromName(name);
                    send(ex, 200, fileType != null ? fileType : "application/octet-stream",
                            Files.readAllBytes(files.resolve(name)));
                } else {
                    send(ex, 404, JSON, fail(404, "no such file: " + name));
                }
                return;
            }
            String token = v(f, "authToken");
            byte[] answer = switch (path) {
                case "/v1/user/loginByName" -> loginByName(v(f, "username"), v(f, "password"));
                case "/v1/user/autoLogin" -> withUser(token, u -> userAnswer(u, token, false, true));
                case "/v1/user/activate" -> withUser(token, u -> {
                    if (v(f, "code").isEmpty()) {
                        return fail(1003, "激活码不能为空");
                    }
                    active.add(u);
                    return userAnswer(u, token, false, false);
                });
                case "/v1/user/realName" -> withUser(token, u -> {
                    if (v(f, "realName").isEmpty() || v(f, "idCard").isEmpty()) {
                        return fail(1004, "姓名或身份证号不能为空");
                    }
                    realNamed.add(u);
                    return userAnswer(u, token, false, false);
                });
                case "/v1/system/crashReport", "/logger/ttLogger" -> answer(true, 0, "ok", "ok");
                case "/v1/upload" -> upload(parts);
                default -> null;
            };
            if (answer == null) {
                send(ex, 404, JSON, fail(404, "not found: " + path));
            } else {
                send(ex, 200, JSON, answer);
            }
        } catch (RuntimeException e) {
            send(ex, 500, JSON, fail(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private synchronized byte[] loginByName(String name, String password) {
        if (name.isEmpty() || password.isEmpty()) {
            return fail(1000, "账号或密码不能为空");
        }
        User u = users.get(name);
        if (u != null && !u.password().equals(password)) {
            return fail(1001, "密码错误");
        }
        boolean isNew = u == null;
        if (isNew) {
            u = new User(String.valueOf(nextUid++), name, password);
            users.put(name, u);
        }
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(token, u);
        return userAnswer(u, token, isNew, true);
    }

    private synchronized byte[] withUser(String token, Function<User, byte[]> action) {
        User u = tokens.get(token);
        return u == null ? fail(1002, "登录已失效") : action.apply(u);
    }

    /** The answer with the user's data; a limit set for the user applies to logins (autoLogin too) only. */
    private byte[] userAnswer(User u, String token, boolean isNew, boolean login) {
        String limit = login ? limits.get(u.name()) : null;
        Map<String, Object> data = obj(
                "userdata", obj("uid", u.uid(), "username", u.name(), "isNewUser", isNew ? 1 : 0),
                "authtoken", token,
                "checkrealname", limit == null && checkRealName && !realNamed.contains(u) ? 1 : 0,
                "needActive", needActive && !active.contains(u) ? 1 : 0);
        if (adSdkTimes != null) {
            data.put("adSdkTimes", adSdkTimes);
        }
        return limit == null ? answer(true, 0, "ok", data) : answer(true, 40040, limit, data);
    }

    private byte[] upload(Map<String, byte[]> parts) throws IOException {
        String url = null;
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            if (!validName(part.getKey())) {
                return fail(1006, "文件名不合法: " + part.getKey());
            }
            Path file = files.resolve(part.getKey());
            file.toFile().deleteOnExit();
            Files.write(file, part.getValue());
            url = url() + "/files/" + URLEncoder.encode(part.getKey(), UTF_8).replace("+", "%20");
        }
        return url == null ? fail(1005, "没有文件") : answer(true, 0, "ok", obj("url", url));
    }

    private static boolean validName(String name) {
        return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String v(Map<String, String> f, String key) {
        return f.getOrDefault(key, "");
    }

    private static Map<String, String> form(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return m;
    }

    /** Plain fields as text; a file part gives field name -> file name, and its bytes go into parts. */
    private static Map<String, String> multipart(byte[] b, String type, Map<String, byte[]> parts) {
        Map<String, String> m = new LinkedHashMap<>();
        String boundary = find(type, "boundary=\"?([^\";]+)");
        String text = new String(b, ISO_8859_1); // one char per byte, so its indexes are the body's
        int at = boundary == null ? -1 : text.indexOf("--" + boundary);
        // each part: --boundary CRLF headers CRLF CRLF content CRLF; the last delimiter ends with "--"
        while (at >= 0 && text.startsWith("\r\n", at + 2 + boundary.length())) {
            int start = at + 4 + boundary.length();
            int next = text.indexOf("\r\n--" + boundary, start);
            int headEnd = text.indexOf("\r\n\r\n", start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(b, start, headEnd - start, UTF_8);
            String name = find(head, "(?i)content-disposition:[^\r\n]*[;\\s]name=\"([^\"]*)\"");
            String fileName = find(head, "(?i)content-disposition:[^\r\n]*filename=\"([^\"]*)\"");
            byte[] content = Arrays.copyOfRange(b, headEnd + 4, next);
            if (name != null) {
                m.put(name, fileName != null ? fileName : new String(content, UTF_8));
            }
            if (fileName != null) {
                parts.put(fileName, content);
            }
            at = next + 2;
        }
        return m;
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The top-level fields of a JSON object: strings unquoted, other values as their JSON text. */
    private static Map<String, String> jsonFields(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        Matcher t = Pattern.compile("\"(?:[^\"\\\\]++|\\\\.)*+\"|[^\\s\"]").matcher(s);
        String key = null;
        int depth = 0, valueStart = 0;
        while (t.find()) {
            String token = t.group();
            if (token.equals("{") || token.equals("[")) {
                depth++;
            } else if (depth == 1 && key == null && token.startsWith("\"")) {
                key = unquote(token);
            } else if (depth == 1 && token.equals(":")) {
                valueStart = t.end();
            } else if (depth == 1 && key != null && (token.equals(",") || token.equals("}"))) {
                m.put(key, unquote(s.substring(valueStart, t.start()).trim()));
                key = null;
            }
            if (token.equals("}") || token.equals("]")) {
                depth--;
            }
        }
        return m;
    }

    private static String unquote(String value) {
        if (!value.startsWith("\"")) {
            return value;
        }
        Matcher escapes = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(value.substring(1, value.length() - 1));
        return escapes.replaceAll(e -> {
            String escape = e.group(1);
            int k = "bfnrt".indexOf(escape.charAt(0));
            String c = escape.length() == 5 ? String.valueOf((char) Integer.parseInt(escape.substring(1), 16))
                    : k >= 0 ? "\b\f\n\r\t".substring(k, k + 1) : escape;
            return Matcher.quoteReplacement(c);
        });
    }

    private static byte[] fail(int id, String message) {
        return answer(false, id, message, "");
    }

    private static byte[] answer(boolean result, int id, String message, Object data) {
        return json(obj("result", result, "id", id, "message", message, "data", data)).getBytes(UTF_8);
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < keysAndValues.length; k += 2) {
            m.put((String) keysAndValues[k], keysAndValues[k + 1]);
        }
        return m;
    }

    private static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            map.forEach((k, x) -> j.add(json(String.valueOf(k)) + ":" + json(x)));
            return j.toString();
        }
        if (!(value instanceof String text)) {
            return String.valueOf(value);
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c
                    : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    public static void main(String[] args) throws InterruptedException {
        SdkServer server = start(args.length > 0 ? Integer.parseInt(args[0])
                : Integer.parseInt(System.getProperty("sdkserver.port", "18080")));
        System.out.println("SdkServer listening on " + server.url() + ", files in " + server.files);
        Thread.currentThread().join();
    }
}
