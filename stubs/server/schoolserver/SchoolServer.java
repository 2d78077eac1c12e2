/*
 * Stand-in for the school's server, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver, on this machine's loopback. It takes WriteDiaryActivity's diary posts,
 * POST /diary/{uid}/{student_nid}?username=&password=&diary_post=&diary_classification=, with a
 * body that is either the JSON {"attachment": ""} or multipart/form-data with an "attachment" file
 * part. It keeps each post, saves the attachment to a folder, prints one line for each and answers
 * JSON whose "message" says what it stored.
 *
 * Run: java stubs/server/schoolserver/SchoolServer.java [port, 8080] [folder, target/diary-uploads]
 */
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SchoolServer {

    public static class Post {
        public String uid, studentNid, username, text, classification, fileName = "";
        public byte[] attachment = new byte[0];
    }

    private static final Pattern JSON_BODY = Pattern.compile("\\s*\\{\\s*\"attachment\"\\s*:\\s*\"\"\\s*}\\s*");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern PART_FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    public final List<Post> posts = new CopyOnWriteArrayList<>();
    private final File folder;
    private final HttpServer server;

    public SchoolServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/diary/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "target/diary-uploads");
        new SchoolServer(port, folder);
        System.out.println("School server stand-in on http://127.0.0.1:" + port + "/diary/, attachments in " + folder);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] ids = exchange.getRequestURI().getRawPath().substring("/diary/".length()).split("/");
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));

        Post post = new Post();
        boolean stored = "POST".equals(exchange.getRequestMethod()) && ids.length == 2 && query.containsKey("username");
        if (stored && contentType.startsWith("multipart/form-data")) {
            stored = readAttachment(post, body, contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()));
        } else if (stored) {
            stored = JSON_BODY.matcher(new String(body, StandardCharsets.UTF_8)).matches();
        }
        if (!stored) {
            answer(exchange, 400, "Not a diary post: POST /diary/{uid}/{student_nid}?username=... with the JSON {\"attachment\": \"\"} or a multipart \"attachment\" file");
            return;
        }
        post.uid = ids[0];
        post.studentNid = ids[1];
        post.username = query.get("username");
        post.text = query.getOrDefault("diary_post", "");
        post.classification = query.getOrDefault("diary_classification", "");
        String attachment = "no attachment";
        if (!post.fileName.isEmpty()) {
            File file = new File(folder, (posts.size() + 1) + "-" + new File(post.fileName).getName());
            folder.mkdirs();
            Files.write(file.toPath(), post.attachment);
            attachment = "attachment " + post.fileName + " (" + post.attachment.length + " bytes) saved as " + file;
        }
        posts.add(post);
        String message = "Stored diary post " + posts.size() + " of " + post.username + " (uid " + post.uid
                + ") for student " + post.studentNid + ": \"" + post.text + "\", classification \""
                + post.classification + "\", " + attachment;
        System.out.println(message);
        answer(exchange, 200, message);
    }

    /** Finds the "attachment" file part of a multipart body; false when there is none. */
    private static boolean readAttachment(Post post, byte[] body, String boundary) {
        // ISO-8859-1 keeps one char a byte, so the part's bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            Matcher name = PART_NAME.matcher(headers);
            Matcher fileName = PART_FILE_NAME.matcher(headers);
            if (name.find() && name.group(1).equals("attachment") && fileName.find()) {
                post.fileName = fileName.group(1);
                post.attachment = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                return !post.fileName.isEmpty();
            }
        }
        return false;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String message) throws IOException {
        String json = "{\"message\": \"" + message.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"}";
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
