// Working replacement of the match service (the app's own server at API.BaseUrl and
// API.BaseImageUrl), which can't be had here. An HTTP server on 127.0.0.1 speaking the app's
// protocol: each POST body and reply is a serialised HaystackPacket, 200 with the answer or 202
// with errorCode and errorMessage. Every answer is computed from the request, the server's state
// (sessions, uploads, searches) and its own small data of profiles and celebrity searches. It also
// serves the social photos API under /graph and push dialog contents under /push.
package matchservice;

import ai.haystack.dating.dataHolders.HaystackPacket;
import ai.haystack.dating.dataHolders.HaystackPacketKeys;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

public class MatchServer {

    public static final int ERROR_SESSION = 1;
    public static final int ERROR_RETRY = 4;
    public static final int ERROR_NO_FACE = 31;
    public static final int ERROR_SEVERAL_FACES = 32;
    public static final int ERROR_UNKNOWN = 40;
    public static final int ERROR_RECEIPT = 50;
    public static final int USER_PHOTOS = 150;

    private static final String[] NAMES = {"Anna", "Ben", "Clara", "David", "Emma", "Felix", "Grace", "Henry",
            "Iris", "Jack", "Lena", "Max"};
    private static final String[] ZIPS = {"10001", "10025", "90210"};
    /** Celebrity searches: gender (1 male, 2 female) and age of each look-alike search. */
    private static final int[][] CELEBRITIES = {{2, 30}, {1, 45}, {2, 50}};

    private final HttpServer server;
    private final String root;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final Map<String, BufferedImage> uploads = new ConcurrentHashMap<>();
    private final Map<String, Search> searches = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    private static class Search {
        final int gender, ageMin, ageMax;
        final String zip;
        int polls;

        Search(int gender, int ageMin, int ageMax, String zip) {
            this.gender = gender;
            this.ageMin = ageMin;
            this.ageMax = ageMax;
            this.zip = zip;
        }
    }

    private MatchServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        for (int i = 0; i < CELEBRITIES.length; i++) {
            searches.put("celebrity-" + i, new Search(CELEBRITIES[i][0], CELEBRITIES[i][1] - 10, CELEBRITIES[i][1] + 10, ""));
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1 and points the app's address settings at it. */
    public static MatchServer start() throws IOException {
        MatchServer matchServer = new MatchServer();
        System.setProperty("api.baseUrl", matchServer.root + "main/v1/");
        System.setProperty("api.baseImageUrl", matchServer.root + "mainimage/v1/");
        System.setProperty("facebook.graphUrl", matchServer.root + "graph");
        return matchServer;
    }

    /** Ends every session, as a server restart would: the next call answers errorCode 1. */
    public void expireSessions() {
        sessions.clear();
    }

    public String pushTokenOf(String token) {
        return pushTokens.get(token);
    }

    /** The address of a push message's dialog contents. */
    public String pushUrl(String message) throws IOException {
        return root + "push?message=" + URLEncoder.encode(message, "UTF-8");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/main/v1/")) {
                HaystackPacket request = HaystackPacket.Deserialize(exchange.getRequestBody().readAllBytes());
                HaystackPacket reply = answer(name, request);
                send(exchange, reply.containsKey("errorCode") ? 202 : 200, reply.Serialize(), "application/octet-stream");
            } else if (path.startsWith("/mainimage/v1/")) {
                boolean open = name.equals("adImage") || sessions.containsKey(String.valueOf(query.get("token")));
                send(exchange, 200, open ? image(query.get("hash"), 64) : "session expired".getBytes("UTF-8"), "image/png");
            } else if (path.startsWith("/photos/")) {
                send(exchange, 200, image(name, 256), "image/png");
            } else if (path.equals("/graph/me/photos")) {
                send(exchange, 200, photos(query).toString().getBytes("UTF-8"), "application/json");
            } else if (path.equals("/push")) {
                send(exchange, 200, push(query.get("message")).toString().getBytes("UTF-8"), "application/json");
            } else {
                send(exchange, 404, "not found".getBytes("UTF-8"), "text/plain");
            }
        } catch (Exception e) {
            send(exchange, 400, String.valueOf(e).getBytes("UTF-8"), "text/plain");
        }
    }

    private HaystackPacket answer(String name, HaystackPacket request) throws Exception {
        if (name.equals("login")) {
            String fbToken = request.getString(HaystackPacketKeys.TOKEN);
            if (fbToken == null || fbToken.isEmpty()) return error(ERROR_UNKNOWN, "Sign-in token missing");
            String token = UUID.randomUUID().toString();
            sessions.put(token, String.valueOf(request.getString(HaystackPacketKeys.USER_ID)));
            HaystackPacket reply = new HaystackPacket();
            reply.Add("token", token);
            // A purchase can't be verified here, so nobody is pro.
            reply.Add("isPro", 0);
            return reply;
        }
        String token = String.valueOf(request.getString("token"));
        if (!sessions.containsKey(token)) return error(ERROR_SESSION, "Session expired");
        HaystackPacket reply = new HaystackPacket();
        Search search = request.containsKey("searchToken") ? searches.get(request.getString("searchToken")) : null;
        switch (name) {
            case "setPushToken":
                pushTokens.put(token, request.getString("pushToken"));
                reply.add(HaystackPacketKeys.RESULT, (byte) 1);
                return reply;
            case "confirmpurchase":
                return error(ERROR_RECEIPT, "Receipt could not be verified");
            case "getAdvertisement":
                HaystackPacket offer = new HaystackPacket();
                offer.Add("type", 2);
                offer.Add("payload", new JSONObject().put("url", root + "offer")
                        .put("image", root + "mainimage/v1/adImage?hash=offer").toString());
                HaystackPacket request3 = new HaystackPacket();
                request3.Add("type", 3);
                request3.Add("payload", "true");
                reply.Add("advertisements", new HaystackPacket[]{offer, request3});
                return reply;
            case "getFreeSearches":
                HaystackPacket[] free = new HaystackPacket[CELEBRITIES.length];
                for (int i = 0; i < free.length; i++) {
                    free[i] = new HaystackPacket();
                    free[i].Add("searchToken", "celebrity-" + i);
                    free[i].Add("imageHash", "celebrity-" + i);
                }
                reply.Add("searches", free);
                return reply;
            case "uploadpicture":
                BufferedImage picture = ImageIO.read(new ByteArrayInputStream(request.getByteArray(HaystackPacketKeys.IMAGE_DATA)));
                if (picture == null) return error(ERROR_UNKNOWN, "Not an image");
                String pid = "pid-" + counter.incrementAndGet();
                uploads.put(pid, picture);
                reply.Add("pid", pid);
                return reply;
            case "search":
                return search(request);
            case "searchstatus":
                if (search == null) return error(ERROR_UNKNOWN, "Unknown search");
                synchronized (search) {
                    reply.Add("status", ++search.polls < 2 ? 1 : 2);
                }
                return reply;
            case "loadSearch":
            case "loadFreeSearch":
                if (search == null) return error(ERROR_UNKNOWN, "Unknown search");
                List<Integer> found = matches(search);
                HaystackPacket[] profiles = new HaystackPacket[found.size()];
                for (int i = 0; i < profiles.length; i++) {
                    HaystackPacket image = new HaystackPacket();
                    image.Add("imageHash", "profile-" + found.get(i));
                    profiles[i] = new HaystackPacket();
                    profiles[i].Add("profileIdHash", "profile-" + found.get(i));
                    profiles[i].Add("images", new HaystackPacket[]{image});
                }
                reply.Add("profiles", profiles);
                return reply;
            case "getShareLink":
                if (search == null) return error(ERROR_UNKNOWN, "Unknown search");
                reply.Add("text", "I found " + matches(search).size() + " similar faces: ");
                reply.Add("url", root + "share/" + request.getString("searchToken"));
                return reply;
            case "getProfile":
            case "getFreeProfile":
                int profile = profileIndex(request.getString("profileId"));
                if (search == null || !matches(search).contains(profile)) return error(ERROR_UNKNOWN, "Unknown profile");
                reply.Add("firstName", NAMES[profile]);
                reply.Add("age", age(profile));
                reply.Add("screenshot", image("profile-" + profile, 256));
                return reply;
            case "getAffiliateLink":
                if (profileIndex(request.getString("profileId")) < 0) return error(ERROR_UNKNOWN, "Unknown profile");
                reply.Add("url", root + "profiles/" + request.getString("profileId"));
                return reply;
            default:
                return error(ERROR_UNKNOWN, "Unknown call " + name);
        }
    }

    /**
     * Faces can't be found here, so a plain rule on the uploaded image stands in: a dark image
     * (mean brightness under 32) has no face, an image at least twice as wide as high holds one
     * square face per height, and any other image one face.
     */
    private HaystackPacket search(HaystackPacket request) throws Exception {
        BufferedImage picture = uploads.get(String.valueOf(request.getString("pid")));
        if (picture == null) return error(ERROR_RETRY, "Unknown photo");
        int width = picture.getWidth(), height = picture.getHeight();
        long brightness = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = picture.getRGB(x, y);
                brightness += ((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF);
            }
        }
        if (brightness / 3 / ((long) width * height) < 32) return error(ERROR_NO_FACE, "No faces found");
        if (width >= 2 * height) {
            HaystackPacket reply = error(ERROR_SEVERAL_FACES, "Several faces found");
            HaystackPacket[] faces = new HaystackPacket[width / height];
            for (int i = 0; i < faces.length; i++) {
                faces[i] = new HaystackPacket();
                faces[i].Add("x", i * height);
                faces[i].Add("y", 0);
                faces[i].Add("width", height);
                faces[i].Add("height", height);
            }
            reply.Add("faces", faces);
            return reply;
        }
        String searchToken = "search-" + counter.incrementAndGet();
        searches.put(searchToken, new Search(request.getInt("gender"), request.getInt("ageMin"),
                request.getInt("ageMax"), request.getString("zipcode")));
        HaystackPacket reply = new HaystackPacket();
        reply.Add("searchToken", searchToken);
        return reply;
    }

    /** Profiles of the search's gender (0: any) and age range, and near its zip (same first 3 digits). */
    private List<Integer> matches(Search search) {
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < NAMES.length; i++) {
            boolean gender = search.gender == 0 || search.gender == gender(i);
            boolean age = age(i) >= search.ageMin && age(i) <= search.ageMax;
            boolean zip = search.zip.length() < 3 || ZIPS[i % ZIPS.length].startsWith(search.zip.substring(0, 3));
            if (gender && age && zip) found.add(i);
        }
        return found;
    }

    private static int gender(int profile) {
        return profile % 2 == 0 ? 2 : 1;
    }

    private static int age(int profile) {
        return 21 + (profile * 7) % 40;
    }

    private static int profileIndex(String profileId) {
        try {
            int index = Integer.parseInt(profileId.substring("profile-".length()));
            return index < NAMES.length ? index : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** One page of the user's photos, from the "after" cursor on, as the photos API lists them. */
    private JSONObject photos(Map<String, String> query) throws Exception {
        if (!query.containsKey("access_token")) throw new IllegalArgumentException("No access token");
        int from = query.containsKey("after") ? Integer.parseInt(query.get("after")) : 0;
        int to = Math.min(USER_PHOTOS, from + Integer.parseInt(query.get("limit")));
        JSONArray data = new JSONArray();
        for (int i = from; i < to; i++) {
            data.put(new JSONObject().put("id", String.valueOf(i)).put("source", root + "photos/photo-" + i + ".png"));
        }
        JSONObject page = new JSONObject().put("data", data);
        if (to < USER_PHOTOS) {
            page.put("paging", new JSONObject().put("cursors", new JSONObject().put("after", String.valueOf(to))));
        }
        return page;
    }

    /** A push dialog: the message, a button opening the offer and a dismiss button. */
    private JSONObject push(String message) throws Exception {
        return new JSONObject().put("message", message).put("buttons", 2)
                .put("button1", new JSONObject().put("text", "Open").put("url", root + "offer"))
                .put("button2", new JSONObject().put("text", "Later").put("dismiss", 1));
    }

    private static HaystackPacket error(int code, String message) {
        HaystackPacket reply = new HaystackPacket();
        reply.Add("errorCode", code);
        reply.Add("errorMessage", message);
        return reply;
    }

    /** A plain placeholder image: a square of one colour taken from the hash. */
    private static byte[] image(String hash, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int colour = 0x404040 | (String.valueOf(hash).hashCode() & 0xBFBFBF);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
