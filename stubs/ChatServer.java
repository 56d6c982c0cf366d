/*
 * Stand-in for the chat server, which can't be had: a small working replacement for the client's
 * ChatService, started from the project root with `java stubs/ChatServer.java [port]` (default 8080), on
 * 127.0.0.1 only.
 * It keeps the users of stubs/users.txt, their presence, the chats with their members and each
 * user's waiting messages, all in memory. Every request names its user with ?user=ADDRESS.
 *   poll                        the user's own record, then one per contact, then the waiting messages
 *   send&session=NAME&to=A,B    body: the text; a new chat when NAME is empty; answers its name and members
 *   invite&session=NAME&add=A,B adds members; each member hears of each one who joined
 *   close&session=N1,N2         leaves chats; the others hear of it
 * Replies are the records that ChatService reads; state is 300 connected, 200 idle, 100 gone.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public class ChatServer {
    static final String RS = "\u001e", US = "\u001f";
    static final long IDLE_AFTER = 5000, GONE_AFTER = 10000;

    final Map<String, String[]> users = new LinkedHashMap<>();
    final Map<String, Long> lastSeen = new HashMap<>();
    final Map<String, List<String>> chats = new HashMap<>();
    final Map<String, StringBuilder> waiting = new HashMap<>();
    int chatCount = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ChatServer server = new ChatServer();
        for (String line : Files.readAllLines(Path.of("stubs", "users.txt"), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] user = line.split(",");
                server.users.put(user[0], user);
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", server::handle); // one thread: requests are handled in turn
        http.start();
        System.out.println("chat server stand-in on 127.0.0.1:" + port);
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String user = query.get("user");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String action = exchange.getRequestURI().getPath().substring(1);
        StringBuilder reply = new StringBuilder();
        int status = 200;
        if (!users.containsKey(user)) {
            status = 403;
        } else if (action.equals("poll")) {
            lastSeen.put(user, System.currentTimeMillis());
            record(reply, "U", user, users.get(user)[1], users.get(user)[2], "300");
            for (String other : users.keySet()) {
                if (!other.equals(user)) {
                    record(reply, "U", other, users.get(other)[1], users.get(other)[2], state(other));
                }
            }
            StringBuilder messages = waiting.remove(user);
            if (messages != null) {
                reply.append(messages);
            }
        } else if (action.equals("send")) {
            String name = query.getOrDefault("session", "");
            List<String> members = chats.get(name);
            if (name.isEmpty()) {
                name = "s" + (++chatCount);
                members = new ArrayList<>(List.of(user));
                for (String to : query.get("to").split(",")) {
                    if (users.containsKey(to) && !members.contains(to)) {
                        members.add(to);
                    }
                }
                chats.put(name, members);
            }
            if (members == null || !members.contains(user)) {
                record(reply, "E", name);
            } else {
                tell(members, user, name, user, "0", body);
                record(reply, "S", name, String.join(",", members));
            }
        } else if (action.equals("invite")) {
            String name = query.get("session");
            List<String> members = chats.get(name);
            if (members == null || !members.contains(user)) {
                record(reply, "E", name);
            } else {
                for (String added : query.get("add").split(",")) {
                    if (users.containsKey(added) && !members.contains(added)) {
                        members.add(added);
                        tell(members, null, name, added, "5", "");
                    }
                }
            }
        } else if (action.equals("close")) {
            for (String name : query.get("session").split(",")) {
                List<String> members = chats.get(name);
                if (members != null && members.remove(user)) {
                    if (members.size() < 2) {
                        chats.remove(name);
                    }
                    tell(members, null, name, user, "6", "");
                }
            }
        } else {
            status = 404;
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    String state(String user) {
        Long seen = lastSeen.get(user);
        long silence = seen == null ? Long.MAX_VALUE : System.currentTimeMillis() - seen;
        return silence < IDLE_AFTER ? "300" : silence < GONE_AFTER ? "200" : "100";
    }

    /** Queues a message of the chat, with its members as they are now, for each member but one. */
    void tell(List<String> members, String except, String name, String sender, String kind, String text) {
        for (String member : members) {
            if (!member.equals(except)) {
                record(waiting.computeIfAbsent(member, m -> new StringBuilder()), "M", name,
                        String.join(",", members), sender, String.valueOf(System.currentTimeMillis()), kind, text);
            }
        }
    }

    static void record(StringBuilder out, String... fields) {
        out.append(String.join(US, fields)).append(RS);
    }
}
