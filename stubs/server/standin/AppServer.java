/*
 * Stand-in for the app's server (stubs/): the tests start it in-process. It answers every host
 * the app names by the form field "action", from state kept in memory; get_settings comes from
 * stubs/server/settings.properties. The JVM's http(s).proxyHost/proxyPort send the app's requests
 * here; https arrives as CONNECT on a small tunnel that hands it to a local HttpsServer whose key
 * is the PKCS12 file named by javax.net.ssl.trustStore.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {

    /** The order of the get_settings answer. */
    public static final String[] SETTINGS_ORDER = {"OPEN_SHOP", "FULL_APP", "UPDATE_VER", "REK_SHOW", "REK_TXT",
            "REK_LINK", "BONUS_GIFT", "BONUS_MOD", "BONUS_LIKES", "BONUS_FOLLS", "BONUS_SHARE", "BONUS_PROMO",
            "DIV_MODIFIER_LIKES", "DIV_MODIFIER_FOLLOWERS", "DIV_MODIFIER_BROKEN", "DIV_MODIFIER_UPDATE",
            "TASK_CHANGE_DELAY"};

    public static class User {
        public int diamonds, prize;
        public boolean rate, share, ban, block;
        public String promocode = "", lastLaunch = "", promoDay = "";
        final Set<String> entered = new HashSet<>();
    }

    public static class Task {
        public final int num, type, finish;
        public int ready;
        public final String owner, publication, date, time;

        Task(int num, String owner, String publication, int finish, int type, String date, String time) {
            this.num = num;
            this.owner = owner;
            this.publication = publication;
            this.finish = finish;
            this.type = type;
            this.date = date;
            this.time = time;
        }

        boolean open() {
            return ready < finish;
        }
    }

    public final Map<String, String> settings = new HashMap<>();
    public final Map<String, User> users = new HashMap<>();
    public final List<Task> tasks = new ArrayList<>();
    public final List<Map<String, String>> messages = new ArrayList<>();
    public final List<Map<String, String>> requests = new ArrayList<>();
    private int nextNum = 1;

    private final HttpServer http;
    private HttpsServer https;
    private ServerSocket tunnel;

    public AppServer() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("stubs/server/settings.properties")) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (String name : SETTINGS_ORDER) settings.put(name, p.getProperty(name, ""));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    /** Starts the servers and points the JVM's proxies at them. */
    public void start() throws Exception {
        http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        String store = System.getProperty("javax.net.ssl.trustStore");
        if (store == null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
        tunnel = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptTunnels);
        accept.setDaemon(true);
        accept.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
    }

    public void stop() throws IOException {
        http.stop(0);
        if (https != null) https.stop(0);
        if (tunnel != null) tunnel.close();
    }

    public synchronized User user(String idInst) {
        return users.computeIfAbsent(idInst, k -> new User());
    }

    /** Adds a task as create_new_task would, without its checks and its price. */
    public synchronized Task addTask(String owner, String publication, int count, int type) {
        Task task = new Task(nextNum++, owner, publication, count, type, LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), "12:00");
        tasks.add(task);
        return task;
    }

    private void acceptTunnels() {
        try {
            while (true) {
                Socket client = tunnel.accept();
                InputStream in = client.getInputStream();
                // the CONNECT request ends with an empty line
                int last = 0, c, crlf = 0;
                while (crlf < 2 && (c = in.read()) != -1) {
                    if (c == '\n') crlf = last == '\r' || last == '\n' ? crlf + 1 : 1;
                    else if (c != '\r') crlf = 0;
                    last = c;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Socket server = new Socket(java.net.InetAddress.getLoopbackAddress(), https.getAddress().getPort());
                pipe(client, server);
                pipe(server, client);
            }
        } catch (IOException closed) {
            // the tunnel was stopped
        }
    }

    private static void pipe(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException ignored) {
                // the other side closed
            } finally {
                try {
                    to.close();
                    from.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String answer;
        synchronized (this) {
            requests.add(form);
            answer = "POST".equals(exchange.getRequestMethod()) ? answer(form) : null;
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private int setting(String name) {
        return Integer.parseInt(settings.get(name));
    }

    private String answer(Map<String, String> f) {
        String action = f.getOrDefault("action", "");
        String today = LocalDate.now().toString();
        User user = f.containsKey("id_inst") ? user(f.get("id_inst")) : null;
        switch (action) {
            case "get_settings":
                return java.util.Arrays.stream(SETTINGS_ORDER).map(settings::get).collect(Collectors.joining("*"));
            case "get_user": {
                user.promocode = f.getOrDefault("promocode", "");
                int gift = today.equals(user.lastLaunch) ? 0 : 1;
                if (gift == 1) user.diamonds += setting("BONUS_GIFT");
                user.lastLaunch = today;
                int prize = user.prize;
                user.prize = 0;
                return "1*" + user.diamonds + "*" + gift + "*" + prize + "*" + flag(user.rate) + "*" + flag(user.share)
                        + "*" + flag(user.ban) + "*" + flag(user.block);
            }
            case "enter_promo": {
                String code = f.getOrDefault("promocode", "");
                if (user == null || code.isEmpty()) return "4";
                String ownerName = users.entrySet().stream().filter(e -> e.getValue() != user && code.equals(e.getValue().promocode))
                        .map(Map.Entry::getKey).findFirst().orElse(null);
                if (ownerName == null) return "0";
                if (user.entered.contains(code)) return "1";
                if (today.equals(user.promoDay)) return "3";
                User owner = users.get(ownerName);
                int bonus = setting("BONUS_PROMO");
                user.diamonds += bonus;
                owner.diamonds += bonus;
                owner.prize += bonus;
                user.entered.add(code);
                user.promoDay = today;
                return "2";
            }
            case "no_more_share":
                if (!user.share) user.diamonds += setting("BONUS_SHARE");
                user.share = true;
                return "1";
            case "no_more_rate":
                user.rate = true;
                return "1";
            case "new_message":
                messages.add(f);
                return "1";
            case "get_tasks": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Task t : tasks) {
                    if (!t.owner.equals(f.get("id_inst"))) continue;
                    Map<String, Object> json = new LinkedHashMap<>();
                    json.put("Type", t.type);
                    json.put("Publication", t.publication);
                    json.put("Date", t.date);
                    json.put("Time", t.time);
                    json.put("Num", t.num);
                    json.put("Ready", t.ready);
                    json.put("Finish", t.finish);
                    list.add(json);
                }
                return new Gson().toJson(list);
            }
            case "del_task":
                tasks.removeIf(t -> String.valueOf(t.num).equals(f.get("num")));
                return "1";
            case "create_new_task": {
                String publication = f.get("publication");
                int type = Integer.parseInt(f.get("type")), count = Integer.parseInt(f.get("count"));
                int cost = count * setting(type == 0 ? "DIV_MODIFIER_LIKES" : "DIV_MODIFIER_FOLLOWERS");
                boolean exists = tasks.stream().anyMatch(t -> t.open() && t.type == type && t.publication.equals(publication));
                if (exists || user.diamonds < cost) return "-1";
                user.diamonds -= cost;
                tasks.add(new Task(nextNum++, f.get("id_inst"), publication, count, type, f.get("date"), f.get("time")));
                return String.valueOf(user.diamonds);
            }
            case "get_data_task": {
                List<Task> open = tasks.stream().filter(t -> t.open() && !t.owner.equals(f.get("id_inst"))).collect(Collectors.toList());
                int index = Integer.parseInt(f.getOrDefault("index", "0"));
                if (index < 0 || index >= open.size()) return "0";
                Task t = open.get(index);
                return t.publication + "*" + t.ready + "*" + t.finish + "*" + t.num + "*" + t.type;
            }
            case "tik_task":
                tasks.stream().filter(t -> String.valueOf(t.num).equals(f.get("num"))).forEach(t -> t.ready++);
                return "1";
            case "add_diamonds": {
                // the hash is reversed, with a 10-letter random string on each side of the number
                String hash = new StringBuilder(f.getOrDefault("hash", "")).reverse().toString();
                String number = hash.length() > 20 ? hash.substring(10, hash.length() - 10) : "";
                if (!number.equals(f.get("diamonds")) || !number.matches("[0-9]+")) return "0";
                user.diamonds += Integer.parseInt(number);
                return String.valueOf(user.diamonds);
            }
            default:
                return "4";
        }
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }
}
