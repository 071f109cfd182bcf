package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import jp.obnotia.sscore.http.SSCoreHttp;

/**
 * Stand-in for the ad SDK's servers (the ad server, its region lookups, its cloud config, VAST
 * media and beacons), run on the loopback address for `./run` and the tests. The ad server answers
 * an ad request with a JSON "results" list of the ads configured for its placement_id (none: an
 * empty list), as late as set for that placement; the region lookups answer the region set here;
 * the cloud config lists the EU's countries; /vast/NAME.mp4 and /vast/NAME.png are a small video
 * file and a one-colour image, /vast/NAME.xml the VAST document added under that name;
 * /beacon/... and the ad report (/v1/report) answer 204, /landing is the ads' landing page. Every
 * request is recorded, in order, in {@link #hits()}.
 */
public final class AdStandInServer {
    /** The placement that has an ad from the start: one house VAST ad. */
    public static final String REWARDED_PLACEMENT = "standin-rewarded";
    /** A waterfall: first an ad whose adapter (another network's) the SDK does not have, then the house VAST ad. */
    public static final String WATERFALL_PLACEMENT = "standin-waterfall";
    /** A house VAST ad whose media file is not found. */
    public static final String MISSING_MEDIA_PLACEMENT = "standin-missing-media";

    private static final List<String> EU = List.of("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE",
            "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE");

    private final HttpServer server;
    private final Map<String, List<String>> ads = new ConcurrentHashMap<>();
    private final Map<String, Long> delays = new ConcurrentHashMap<>();
    private final Map<String, String> vasts = new ConcurrentHashMap<>();
    private final List<String> hits = new CopyOnWriteArrayList<>();
    private volatile String countryCode = "JP";
    private volatile String region = "13";

    private AdStandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "AdStandInServer");
            t.setDaemon(true);
            return t;
        }));
        addAd(REWARDED_PLACEMENT, houseVastAd("1", "/vast/video.mp4"));
        addAd(WATERFALL_PLACEMENT, "{\"seqid\":\"2\",\"creative_params\":{\"mediation\":{\"param\":"
                + "{\"className\":\"com.example.OtherNetworkRewardedAdapter\"}}}}");
        addAd(WATERFALL_PLACEMENT, houseVastAd("3", "/vast/video.mp4"));
        addAd(MISSING_MEDIA_PLACEMENT, houseVastAd("4", "/missing/video.mp4"));
    }

    /** A result whose VAST plays the media file at that path; no adapter named: house VAST. */
    private String houseVastAd(String seqId, String mediaPath) {
        return "{\"seqid\":\"" + seqId + "\",\"crid\":\"cr-1\",\"dspid\":\"dsp-1\",\"adnwid\":\"nw-1\",\"seat\":\"seat-1\","
                + "\"ad_params\":{},\"creative_params\":{\"actual_landing_page\":" + quote(baseUrl() + "/landing")
                + ",\"notifications\":{\"beacon\":[" + quote(baseUrl() + "/beacon/receive") + "]}},\"vast\":"
                + quote(vast(mediaPath)) + "}";
    }

    public static AdStandInServer start() throws IOException {
        AdStandInServer s = new AdStandInServer();
        s.server.start();
        return s;
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Points the SDK's own services (region lookups, cloud config) at this server, by the SDK's setting. */
    public void pointSdk() {
        System.setProperty(SSCoreHttp.SERVICE_BASE_URL, baseUrl());
    }

    /** Adds an ad (a JSON object) to the results of that placement. */
    public void addAd(String placementId, String adJson) {
        ads.computeIfAbsent(placementId, p -> new CopyOnWriteArrayList<>()).add(adJson);
    }

    /** Makes the ad server answer that placement's requests this much later. */
    public void delay(String placementId, long millis) {
        delays.put(placementId, millis);
    }

    /** Serves the VAST document at /vast/NAME.xml. */
    public void addVast(String name, String xml) {
        vasts.put("/vast/" + name + ".xml", xml);
    }

    /** The region that the region lookups answer from now on. */
    public void setRegion(String countryCode, String region) {
        this.countryCode = countryCode;
        this.region = region;
    }

    /** Each request's path and query, in the order they came. */
    public List<String> hits() {
        return new ArrayList<>(hits);
    }

    private String vast(String mediaPath) {
        String b = baseUrl();
        StringBuilder trackings = new StringBuilder();
        for (String event : List.of("start", "firstQuartile", "midpoint", "thirdQuartile", "complete")) {
            trackings.append("<Tracking event=\"").append(event).append("\"><![CDATA[").append(b).append("/beacon/").append(event)
                    .append("]]></Tracking>");
        }
        return "<VAST version=\"3.0\"><Ad id=\"1\"><InLine><AdSystem>standin</AdSystem><AdTitle>Stand-in ad</AdTitle>"
                + "<Impression><![CDATA[" + b + "/beacon/impression]]></Impression>"
                + "<Error><![CDATA[" + b + "/beacon/error?code=[ERRORCODE]]]></Error><Creatives><Creative>"
                + "<Linear skipoffset=\"00:00:05\"><Duration>00:00:15</Duration><TrackingEvents>" + trackings + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough><![CDATA[" + b + "/landing]]></ClickThrough></VideoClicks><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\"><![CDATA[" + b
                + mediaPath + "]]></MediaFile></MediaFiles></Linear></Creative><Creative><CompanionAds>"
                + "<Companion width=\"320\" height=\"480\"><StaticResource creativeType=\"image/png\"><![CDATA[" + b
                + "/vast/endcard.png]]></StaticResource></Companion></CompanionAds></Creative></Creatives>"
                + "</InLine></Ad></VAST>";
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        hits.add(path + (query == null ? "" : "?" + query));
        if (path.equals("/v1/rewarded") || path.equals("/v1/ad")) {
            String placement = param(query, "placement_id");
            try {
                Thread.sleep(delays.getOrDefault(placement, 0L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reply(ex, 200, "application/json", ("{\"results\":[" + String.join(",", ads.getOrDefault(placement, List.of()))
                    + "]}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/locationFromIP") || path.equals("/aux/geoip")) {
            reply(ex, 200, "application/json", ("{\"countryCode\":" + quote(countryCode) + ",\"region\":" + quote(region)
                    + "}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/v1/config.json")) {
            reply(ex, 200, "application/json", ("{\"eu_country_codes\":[\"" + String.join("\",\"", EU) + "\"]}")
                    .getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/landing")) {
            reply(ex, 200, "text/html", "<p>Stand-in landing page</p>".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/beacon/") || path.equals("/v1/report")) {
            reply(ex, 204, null, new byte[0]);
        } else if (vasts.containsKey(path)) {
            reply(ex, 200, "application/xml", vasts.get(path).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/vast/") && path.endsWith(".mp4")) {
            // The smallest MP4 file: its file type box and an empty media data box
            reply(ex, 200, "video/mp4", new byte[]{0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                    'm', 'p', '4', '1', 0, 0, 0, 8, 'm', 'd', 'a', 't'});
        } else if (path.startsWith("/vast/") && path.endsWith(".png")) {
            BufferedImage image = new BufferedImage(320, 480, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x3366cc));
            g.fillRect(0, 0, 320, 480);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            reply(ex, 200, "image/png", png.toByteArray());
        } else {
            reply(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
