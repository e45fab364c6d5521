/*
 * Stand-in for the app's server: the web services that the app calls under /code/, on the JDK's HttpServer.
 * It listens on 127.0.0.1, port -Dappserver.port (80 by default); stubs/hosts points the app's host names here.
 * It answers OK to a call whose parameters make sense and ERROR to another, keeps what it received and prints
 * a line for each call. The push sender id that it gives is -Dappserver.senderid (digits).
 * Alone: java -cp target/classes server.AppServer
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
    /** A call as it was received: its path under /code/, its text parameters and its file parts. */
    public static class Call {
        public final String path;
        public final Map<String, String> params = new HashMap<String, String>();
        public final Map<String, byte[]> files = new HashMap<String, byte[]>();

        Call(String path) {
            this.path = path;
        }
    }

    private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    public final int port = Integer.getInteger("appserver.port", 80);
    public volatile String senderId = System.getProperty("appserver.senderid", "482910375163");
    public final List<Call> calls = new CopyOnWriteArrayList<Call>();
    /** What is kept, by user id: push tokens of drivers and customers, positions ("lat,long"), membership. */
    public final Map<String, String> driverTokens = new ConcurrentHashMap<String, String>();
    public final Map<String, String> customerTokens = new ConcurrentHashMap<String, String>();
    public final Map<String, String> positions = new ConcurrentHashMap<String, String>();
    public final Map<String, String> memberships = new ConcurrentHashMap<String, String>();
    public volatile byte[] savedImage;
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        new AppServer().start();
    }

    public AppServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        System.out.println("server: listening on 127.0.0.1:" + port);
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange.getRequestURI().getPath().replaceFirst("^/code/", ""));
        readQuery(exchange.getRequestURI().getRawQuery(), call.params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            readMultipart(body, "--" + type.replaceFirst(".*boundary=([^;]*).*", "$1"), call);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            readQuery(new String(body, StandardCharsets.UTF_8), call.params);
        }
        calls.add(call);
        String answer = answer(call);
        int status = answer == null ? 404 : 200;
        if (answer == null) {
            answer = "Not found";
        }
        System.out.println("server: " + exchange.getRequestMethod() + " " + call.path + " " + call.params
                + call.files.keySet() + " -> " + status + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer to a call, or null for a path that the server does not serve. */
    private String answer(Call call) {
        Map<String, String> p = call.params;
        String id = p.get("id");
        switch (call.path) {
            case "webservice/senderid.txt":
                return senderId;
            case "webservice/token.php":
                return keep(driverTokens, id, p.get("token"), isId(id) && filled(p.get("token")) && filled(p.get("type")));
            case "webservice/token_users.php":
                return keep(customerTokens, id, p.get("token"), isId(id) && filled(p.get("token")) && filled(p.get("type")));
            case "webservice/update_pos.php":
                return keep(positions, id, p.get("lat") + "," + p.get("long"), isId(id) && isNumber(p.get("lat")) && isNumber(p.get("long")));
            case "webservice/check_membership.php":
            case "webservice/paid_membership.php":
                String valid = p.get("is_valid");
                return keep(memberships, p.get("pro_id"), valid, isId(p.get("pro_id")) && ("yes".equals(valid) || "no".equals(valid)));
            case "reset.php":
                if (!isId(id)) {
                    return "ERROR";
                }
                for (Map<String, String> kept : List.of(driverTokens, customerTokens, positions, memberships)) {
                    kept.remove(id);
                }
                return "OK";
            case "save-account.php":
                byte[] image = call.files.get("image2");
                if (image == null || image.length == 0) {
                    return "ERROR";
                }
                savedImage = image;
                return "OK";
            default:
                return null;
        }
    }

    private static String keep(Map<String, String> kept, String id, String value, boolean valid) {
        if (!valid) {
            return "ERROR";
        }
        kept.put(id, value);
        return "OK";
    }

    private static boolean isId(String value) {
        return value != null && value.matches("\\d+");
    }

    private static boolean filled(String value) {
        return value != null && !value.isEmpty();
    }

    private static boolean isNumber(String value) {
        try {
            return Double.isFinite(Double.parseDouble(value));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void readQuery(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** Text parts become parameters, parts with a file name become files. */
    private static void readMultipart(byte[] body, String boundary, Call call) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(start < 0 ? "" : part.substring(0, start));
            if (!name.find()) {
                continue;
            }
            byte[] content = part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, start).contains("filename=")) {
                call.files.put(name.group(1), content);
            } else {
                call.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
    }
}
