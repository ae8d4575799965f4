package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's web service and for the YouTube Data API, which can't be reached here.
 * It listens on 127.0.0.1 and computes every answer from a data file (videos.json beside it) and
 * the request: form POSTs to /api/<method>, GETs to /youtube/videos and /youtube/search, and one
 * placeholder image for every thumbnail under /thumb/.
 */
public class StubServer {
    public static final String DIR = "stubs/server/stub/";
    private static final int PAGE = 50;
    private static final List<String> METHODS = Arrays.asList(
            "getAppInfo", "registerDevice", "getVideoByDivision", "getVideoByRank", "getYoutubeContent");

    /** Push tokens registered by registerDevice, by app package. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    private final JSONObject data;
    private final HttpServer server;

    public StubServer(int port, Path dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        final byte[] thumb = Files.readAllBytes(Paths.get(DIR + "thumb.png"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", ex -> answer(ex, () -> webService(ex)));
        server.createContext("/youtube/", ex -> answer(ex, () -> youtube(ex)));
        server.createContext("/thumb/", ex -> send(ex, 200, "image/png", thumb));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String serverUrl() {
        return base() + "/api/";
    }

    public String youtubeUrl() {
        return base() + "/youtube/";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject webService(HttpExchange ex) throws IOException, JSONException {
        String method = ex.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!METHODS.contains(method)) return null;

        JSONObject answer = new JSONObject().put("retcode", 0).put("retmsg", "");
        if (!method.equals("getYoutubeContent") && !data.getString("app_package").equals(form.get("app_package")))
            return answer.put("retcode", 1).put("retmsg", "Unknown app package");

        List<JSONObject> videos = new ArrayList<>();
        JSONObject retdata = new JSONObject();
        switch (method) {
            case "getAppInfo":
                return answer.put("retdata", data.getJSONObject("settings"));
            case "registerDevice":
                devices.put(form.get("app_package"), form.get("push_token"));
                return answer.put("retdata", retdata);
            case "getVideoByRank":
                JSONArray rank = data.getJSONArray("rank");
                for (int i = 0; i < rank.length(); i++) videos.add(video(rank.getString(i)));
                retdata.put("total_count", videos.size());
                break;
            default:
                String key = method.equals("getVideoByDivision") ? form.get("division") : form.get("search_key").toLowerCase();
                for (JSONObject v : videos()) {
                    if (method.equals("getVideoByDivision") ? v.getString("division").equals(key)
                            : v.getString("title").toLowerCase().contains(key))
                        videos.add(v);
                }
                retdata.put("total_count", videos.size());
                int page = Integer.parseInt(form.get("page"));
                videos = videos.subList(Math.min(videos.size(), (page - 1) * PAGE), Math.min(videos.size(), page * PAGE));
        }
        JSONArray records = new JSONArray();
        for (JSONObject v : videos) {
            records.put(new JSONObject().put("f_videoId", v.getString("id")).put("f_division", v.getString("division"))
                    .put("f_link", "https://youtu.be/" + v.getString("id")));
        }
        return answer.put("retdata", retdata.put("video", records));
    }

    private JSONObject youtube(HttpExchange ex) throws JSONException {
        // Unlike the YouTube Data API, which rejects requests without an API key, this stub reads
        // only id, q, videoDuration, pageToken and maxResults and ignores every other parameter.
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        JSONArray items = new JSONArray();
        JSONObject answer = new JSONObject().put("items", items);
        if (ex.getRequestURI().getPath().endsWith("/videos")) {
            String thumbs = base() + "/thumb/";
            for (String id : query.getOrDefault("id", "").split(",")) {
                JSONObject v = video(id);
                if (v == null) continue;
                // Each video gets only a high thumbnail, whereas the real API lists several sizes;
                // the only other fields filled in are the title and contentDetails.duration.
                items.put(new JSONObject().put("kind", "youtube#video").put("id", id)
                        .put("snippet", new JSONObject().put("title", v.getString("title")).put("thumbnails",
                                new JSONObject().put("high", new JSONObject().put("url", thumbs + id + ".png"))))
                        .put("contentDetails", new JSONObject().put("duration", v.getString("duration"))));
            }
            return answer;
        }
        if (!ex.getRequestURI().getPath().endsWith("/search")) return null;

        // Matching is plain substring with no relevance ranking, unlike YouTube's search: a video
        // counts only if every lower-cased query word occurs in its title or division, and results
        // keep the data file's order.
        String[] words = query.getOrDefault("q", "").toLowerCase().trim().split("\\s+");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject v : videos()) {
            String text = (v.getString("title") + " " + v.getString("division")).toLowerCase();
            boolean match = fits(Duration.parse(v.getString("duration")).getSeconds(), query.getOrDefault("videoDuration", "any"));
            for (String word : words) match &= text.contains(word);
            if (match) found.add(v);
        }
        // Page tokens here are decimal offsets into the match list, whereas YouTube's are opaque
        // strings. maxResults is not capped at 50 as the real API caps it, and totalResults is an
        // exact count rather than an estimate.
        int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int end = Math.min(found.size(), start + Integer.parseInt(query.getOrDefault("maxResults", "5")));
        for (JSONObject v : found.subList(Math.min(start, end), end)) {
            items.put(new JSONObject().put("kind", "youtube#searchResult")
                    .put("id", new JSONObject().put("kind", "youtube#video").put("videoId", v.getString("id"))));
        }
        if (end < found.size()) answer.put("nextPageToken", String.valueOf(end));
        return answer.put("pageInfo", new JSONObject().put("totalResults", found.size()));
    }

    /** YouTube's videoDuration: short is under 4 minutes, medium 4 to 20, long over 20. */
    private static boolean fits(long seconds, String duration) {
        switch (duration) {
            case "short": return seconds < 240;
            case "medium": return seconds >= 240 && seconds <= 1200;
            case "long": return seconds > 1200;
            default: return true;
        }
    }

    private List<JSONObject> videos() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = data.getJSONArray("videos");
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private JSONObject video(String id) throws JSONException {
        for (JSONObject v : videos()) if (v.getString("id").equals(id)) return v;
        return null;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private interface Answer {
        JSONObject get() throws IOException, JSONException;
    }

    private static void answer(HttpExchange ex, Answer answer) throws IOException {
        JSONObject body;
        try {
            body = answer.get();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (body == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
