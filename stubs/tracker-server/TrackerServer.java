// Stand-in for the tracker web service, for local runs and tests.
// Run from the project root: java stubs/tracker-server/TrackerServer.java PORT [DATA]
package trackerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TrackerServer {
    static final String DEFAULT_DATA = "stubs/tracker-server/tracker-data.properties";
    static final String PREFIX = "/Tracker/Tracker.asmx/";
    static final Set<String> NAMES = Set.of("ValidateURLNew", "getDefaultsNew", "RegisterDeviceNew",
            "getUserDetailsWithMobileDeviceIDNew", "getReportParametersNew", "SendMessageNew",
            "UpdateLocationNew", "UpdateUserActivityLog", "getUserReportNew");

    private static class Device {
        final String id;
        final String phone;
        String mobileDeviceId;
        final List<Map<String, String>> messages = new ArrayList<>();
        final List<Map<String, String>> locations = new ArrayList<>();
        final List<Map<String, String>> logs = new ArrayList<>();

        Device(String id, String phone, String mobileDeviceId) {
            this.id = id;
            this.phone = phone;
            this.mobileDeviceId = mobileDeviceId;
        }
    }

    private final Properties data = new Properties();
    private final Map<String, Device> byPhone = new HashMap<>();
    private final Map<String, Device> byId = new HashMap<>();
    private final List<String> records = new ArrayList<>();
    private HttpServer server;

    public static TrackerServer start(int port, String dataFile) throws IOException {
        TrackerServer t = new TrackerServer();
        try (Reader r = Files.newBufferedReader(Paths.get(dataFile), UTF_8)) {
            t.data.load(r);
        }
        t.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        t.server.createContext("/", t::handle);
        t.server.start();
        return t;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DEFAULT_DATA);
    }

    public synchronized List<String> records() {
        return new ArrayList<>(records);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        String path = ex.getRequestURI().getPath();
        String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
        if (!NAMES.contains(name)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        byte[] out = answer(name, form(body), host == null ? "" : host).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    private synchronized String answer(String name, Map<String, String> f, String host) {
        if (!data.getProperty("token", "").equals(f.get("Token"))) {
            return refused("Invalid token");
        }
        String refresh = data.getProperty("refresh", "");
        Device d = byId.get(f.get("DeviceID"));
        boolean registered = d != null && d.mobileDeviceId.equals(f.get("MobileDeviceID"));
        switch (name) {
            case "ValidateURLNew": {
                String domain = f.get("Domain");
                return domain.equalsIgnoreCase(host) ? ACCEPTED : refused("Domain " + domain + " is not served here");
            }
            case "getDefaultsNew":
                return message(List.of(obj("ServerName", host, "RefreshTimeInterval", refresh)));
            case "RegisterDeviceNew": {
                String phone = f.get("DeviceID");
                if (person(phone) == null) {
                    return refused("Mobile number " + phone + " is not registered");
                }
                Device r = byPhone.get(phone);
                if (r == null) {
                    r = new Device(String.valueOf(byPhone.size() + 1), phone, f.get("MobileDeviceID"));
                    byPhone.put(phone, r);
                    byId.put(r.id, r);
                }
                r.mobileDeviceId = f.get("MobileDeviceID");
                record("registered " + phone + " as DeviceID " + r.id + " for " + r.mobileDeviceId);
                return ACCEPTED;
            }
            case "getUserDetailsWithMobileDeviceIDNew": {
                Device r = byPhone.get(f.get("DeviceNo"));
                String id = f.get("DeviceID");
                if (r == null || !r.mobileDeviceId.equals(f.get("MobileDeviceID")) || !(id.equals("-1") || id.equals(r.id))) {
                    return refused("Device is not registered");
                }
                String[] p = person(r.phone);
                return message(List.of(obj("DeviceID", r.id, "DeviceNo", r.phone, "PersonName", p[0],
                        "CategoryID", p[1], "Category", p[2], "RefreshTimeInterval", refresh)));
            }
            default:
                break;
        }
        if (!registered) {
            return refused("Device is not registered");
        }
        switch (name) {
            case "getReportParametersNew": {
                String cat = f.get("CategoryID");
                String catName = "";
                for (String key : data.stringPropertyNames()) {
                    String[] p = key.startsWith("person.") ? person(key.substring(7)) : null;
                    if (p != null && p[1].equals(cat)) {
                        catName = p[2];
                    }
                }
                List<String> items = new ArrayList<>();
                String params = data.getProperty("category." + cat, "");
                String[] descriptions = params.isEmpty() ? new String[0] : params.split(";");
                for (int i = 0; i < descriptions.length; i++) {
                    items.add(obj("CategoryID", cat, "Category", catName, "ReportingParameterID", String.valueOf(i + 1),
                            "ParameterDescription", descriptions[i].trim(), "IsActive", "true"));
                }
                return message(items);
            }
            case "SendMessageNew":
                d.messages.add(f);
                record("message from DeviceID " + d.id + " DR " + f.get("DR") + ": " + f.get("MessageDescription"));
                return ACCEPTED;
            case "UpdateLocationNew":
                d.locations.add(f);
                record("location from DeviceID " + d.id + ": " + f.get("Lat") + "," + f.get("Long") + " battery "
                        + f.get("Battery") + " provider " + f.get("LocationProvider") + " status " + f.get("AppStatus"));
                return ACCEPTED;
            case "UpdateUserActivityLog":
                d.logs.add(f);
                record("log from DeviceID " + d.id + ": " + f.get("Activity"));
                return ACCEPTED;
            default: {
                List<String> items = new ArrayList<>();
                for (Map<String, String> m : d.messages) {
                    items.add(obj("MessageDescription", m.get("MessageDescription"), "ReportedDateTime", m.get("ReportedDateTime"),
                            "DR", m.get("DR"), "Lat", m.get("Lat"), "Long", m.get("Long"), "ReportedFrom", m.get("ReportedFrom")));
                }
                return message(items);
            }
        }
    }

    private String[] person(String phone) {
        String value = data.getProperty("person." + phone);
        if (value == null) {
            return null;
        }
        String[] p = value.split(",", 3);
        return new String[] {p[0].trim(), p.length > 1 ? p[1].trim() : "", p.length > 2 ? p[2].trim() : ""};
    }

    private void record(String line) {
        System.out.println(line);
        records.add(line);
    }

    private static final String ACCEPTED = "{\"Message\":\"success\"}";

    private String refused(String text) {
        return message(List.of(obj("Response", "fail", "ErrorMessage", text, "Upgrade", data.getProperty("upgrade", "false"))));
    }

    private static String message(List<String> items) {
        return "{\"Message\":[" + String.join(",", items) + "]}";
    }

    private static String obj(String... keysAndValues) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            b.append(i == 0 ? "" : ",").append(quote(keysAndValues[i])).append(':').append(quote(keysAndValues[i + 1]));
        }
        return b.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default: b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return b.append('"').toString();
    }

    /** Parses a form-encoded body; fields that are missing read as "". */
    private static Map<String, String> form(String body) {
        Map<String, String> f = new LinkedHashMap<>() {
            @Override
            public String get(Object key) {
                return getOrDefault(key, "");
            }
        };
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                f.put(URLDecoder.decode(key, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return f;
    }
}
