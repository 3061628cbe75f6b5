/*
 * Stand-in for the app's gateway web service, which can't be had here. It answers the calls the
 * app's sync/webservice classes make (paths, headers, bodies and replies as they expect them),
 * on 127.0.0.1 only, and logs each call it serves. The app is pointed at it with the system
 * property gateway.url=http://127.0.0.1:PORT/<Registration Code>/cake (read by cGatewayWebclient).
 *
 * Data: one folder per site code, holding records/<table>.json (see Site), and what the server
 * writes: logins.json (each login and logout), uploads/<deviceId>/<uploadId>.zip (each upload
 * applied), attachments/ (the files uploads carry) and fileuploads/ (the About screen's uploads).
 *
 * Start: java gateway.GatewayServer PORT DATA_DIR [SEED_DIR]
 * With SEED_DIR, DATA_DIR is first replaced by a copy of it (so runs don't change the seed).
 * PORT 0 takes a free port; the port taken is printed.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class GatewayServer {

    /** The newest web service version the app checks for, as cSyncAgentSettings.setVersionNumbers reads it */
    static final String kVERSION = "23.1";
    /** Download items per /syncresult page */
    static final int kPAGE_SIZE = 100;

    /** A download prepared by /sync, by sync id */
    private static class Prepared {
        Site site;
        String deviceId;
        boolean full;
        long lastChange;
        byte[] database;
        JSONArray items;
        String deviceProfileId;
    }

    private final File mData;
    private final Map<String, Site> mSites = new HashMap<>();
    private final Map<String, Prepared> mPrepared = new HashMap<>();

    private GatewayServer(File data) {
        mData = data;
    }

    public static HttpServer start(int port, File data, File seed) throws IOException {
        if (seed != null) {
            if (data.exists()) {
                try (Stream<Path> paths = Files.walk(data.toPath())) {
                    paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            try (Stream<Path> paths = Files.walk(seed.toPath())) {
                for (Path p : (Iterable<Path>) paths::iterator) {
                    Path to = data.toPath().resolve(seed.toPath().relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(p, to);
                    }
                }
            }
        }
        GatewayServer gateway = new GatewayServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", gateway::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? new File(args[2]) : null);
        System.out.println("Gateway stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/<Registration Code>/cake, data in " + args[1]);
    }

    /** The site whose folder name is the site code (any case), or null */
    private Site site(String code) throws Exception {
        File[] dirs = mData.listFiles(File::isDirectory);
        for (File dir : dirs == null ? new File[0] : dirs) {
            if (dir.getName().equalsIgnoreCase(code)) {
                Site site = mSites.get(dir.getName());
                if (site == null) {
                    site = new Site(dir);
                    mSites.put(dir.getName(), site);
                }
                return site;
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        Object reply;
        String deviceId = ex.getRequestHeaders().getFirst("deviceId");
        try {
            // /{siteCode}/cake/{method}[/{id}]
            String[] parts = ex.getRequestURI().getRawPath().split("/");
            Site site = parts.length > 3 && parts[2].equals("cake") ? site(URLDecoder.decode(parts[1], StandardCharsets.UTF_8)) : null;
            String method = site == null ? "" : parts[3];
            String id = parts.length > 4 ? URLDecoder.decode(parts[4], StandardCharsets.UTF_8) : null;
            byte[] body = ex.getRequestBody().readAllBytes();
            switch (method) {
                case "version":
                    type = "text/plain; charset=utf-8";
                    reply = kVERSION;
                    break;
                case "servertime":
                    reply = "\"" + Instant.now().truncatedTo(ChronoUnit.MILLIS) + "\"";
                    break;
                case "sync":
                    reply = sync(site, deviceId, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                    break;
                case "syncstatus":
                    reply = syncStatus(id, mPrepared.get(id));
                    break;
                case "syncresult":
                    reply = syncResult(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                    break;
                case "DbDownload":
                    Prepared p = mPrepared.get(id);
                    if (p == null || !p.full || p.site != site) {
                        throw new NotFound();
                    }
                    type = "application/zip";
                    reply = p.database;
                    break;
                case "syncupload":
                    type = "text/plain; charset=utf-8";
                    reply = syncUpload(site, deviceId, ex, filePart(body, ex.getRequestHeaders().getFirst("Content-Type")));
                    break;
                case "PushOperationsStatus":
                    // Done once the upload is applied and stored; 0 (unknown) for any other id
                    reply = new JSONObject().put("Token", id).put("Status", uploadFile(site, deviceId, id).exists() ? 4 : 0).put("WaitTime", 100);
                    break;
                case "UpdateLoggedInUser":
                    type = "text/plain; charset=utf-8";
                    reply = updateLoggedInUser(site, ex.getRequestURI().getRawQuery());
                    break;
                case "fileupload":
                    type = "text/plain; charset=utf-8";
                    File file = new File(site.mDir, "fileuploads/" + deviceId + "_"
                            + DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC).format(Instant.now()) + ".zip");
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), filePart(body, ex.getRequestHeaders().getFirst("Content-Type")));
                    reply = file.getAbsolutePath();
                    break;
                default:
                    throw new NotFound();
            }
        } catch (NotFound e) {
            status = 404;
            type = "text/plain; charset=utf-8";
            reply = "Not found";
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            type = "text/plain; charset=utf-8";
            reply = e.toString();
        }
        byte[] out = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
        System.out.println(Instant.now().truncatedTo(ChronoUnit.SECONDS) + " gateway " + ex.getRequestMethod() + " " + ex.getRequestURI()
                + " deviceId=" + deviceId + " -> " + status + " "
                + (reply instanceof byte[] ? out.length + " bytes" : reply.toString().substring(0, Math.min(200, reply.toString().length()))));
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static class NotFound extends Exception {
    }

    /** Prepares the device's download: the whole database on a first sync, else the records changed since its last update */
    private JSONObject sync(Site site, String deviceId, JSONObject bag) throws Exception {
        String syncId = bag.optString("syncid");
        if (deviceId == null) {
            deviceId = bag.optString("deviceId");
        }
        site.reload();
        JSONObject device = site.device(deviceId);
        if (device == null) {
            return new JSONObject().put("Token", syncId).put("Status", 0).put("ErrorCode", 1)
                    .put("ErrorMessage", "Device " + deviceId + " is not registered for site " + site.mCode);
        }
        Prepared p = new Prepared();
        p.site = site;
        p.deviceId = deviceId;
        p.full = bag.optBoolean("isfirstsync");
        p.lastChange = site.lastChange();
        p.deviceProfileId = site.deviceProfileId(device);
        if (p.full) {
            p.database = site.fullDatabase();
        } else {
            JSONObject lastUpdate = bag.optJSONObject("lastupdate");
            p.items = site.changesSince(lastUpdate == null ? 0 : lastUpdate.optLong("changed"));
        }
        String device_ = deviceId;
        mPrepared.values().removeIf(old -> old.deviceId.equalsIgnoreCase(device_));
        mPrepared.put(syncId, p);
        return syncStatus(syncId, p);
    }

    private static JSONObject syncStatus(String syncId, Prepared p) throws Exception {
        if (p == null) {
            return new JSONObject().put("Token", syncId).put("Status", 0).put("ErrorCode", 3).put("ErrorMessage", "Unknown sync id");
        }
        // 3 = DownloadingResults: the download is ready
        return new JSONObject().put("Token", syncId).put("Status", 3).put("ErrorCode", 0).put("WaitTime", 100)
                .put("LastUpdate", new JSONObject().put("changed", p.lastChange)).put("IsFullDbSync", p.full);
    }

    /** One page of the prepared download, from the bag's nextindex */
    private JSONObject syncResult(JSONObject bag) throws Exception {
        String syncId = bag.optString("syncid");
        Prepared p = mPrepared.get(syncId);
        if (p == null) {
            throw new NotFound();
        }
        JSONArray items = p.items == null ? new JSONArray() : p.items;
        int from = Math.max(0, bag.optInt("nextindex"));
        int to = Math.min(items.length(), from + kPAGE_SIZE);
        JSONArray page = new JSONArray();
        for (int i = from; i < to; i++) {
            page.put(items.get(i));
        }
        JSONObject reply = new JSONObject().put("syncid", syncId).put("download", page)
                .put("lastupdate", new JSONObject().put("changed", p.lastChange)).put("syncscope", "fullscope")
                .put("direction", 2).put("hasmoreresults", to < items.length()).put("nextindex", to).put("isfirstsync", false);
        if (p.deviceProfileId != null) {
            reply.put("parameters", new JSONObject().put("deviceProfileId", p.deviceProfileId));
        }
        return reply;
    }

    private static File uploadFile(Site site, String deviceId, String uploadId) {
        return new File(site.mDir, "uploads/" + deviceId + "/" + uploadId + ".zip");
    }

    /** Keeps each chunk; on the last one joins them and applies the upload zip to the records */
    private static String syncUpload(Site site, String deviceId, HttpExchange ex, byte[] chunk) throws Exception {
        String uploadId = ex.getRequestHeaders().getFirst("syncId");
        String fileName = ex.getRequestHeaders().getFirst("syncFileName");
        File done = uploadFile(site, deviceId, uploadId);
        File chunks = new File(done.getParentFile(), uploadId + ".chunks");
        if ("True".equalsIgnoreCase(ex.getRequestHeaders().getFirst("initSync"))) {
            File[] old = chunks.listFiles();
            for (File f : old == null ? new File[0] : old) {
                f.delete();
            }
            done.delete();
        }
        chunks.mkdirs();
        // <uploadId>.zNN: NN is the chunk's index
        int index = Integer.parseInt(fileName.substring(fileName.lastIndexOf(".z") + 2));
        Files.write(new File(chunks, String.valueOf(index)).toPath(), chunk);
        if ("True".equalsIgnoreCase(ex.getRequestHeaders().getFirst("startSync"))) {
            File[] parts = chunks.listFiles();
            Arrays.sort(parts, Comparator.comparingInt(f -> Integer.parseInt(f.getName())));
            java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].getName().equals(String.valueOf(i))) {
                    return "false";
                }
                zip.write(Files.readAllBytes(parts[i].toPath()));
            }
            site.applyUpload(zip.toByteArray());
            Files.write(done.toPath(), zip.toByteArray());
            for (File f : parts) {
                f.delete();
            }
            chunks.delete();
        }
        return "true";
    }

    /** Records a login (or a logout: the all-zero user id) in logins.json */
    private static String updateLoggedInUser(Site site, String query) throws Exception {
        JSONObject entry = new JSONObject();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                entry.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!entry.has("DeviceId") || !entry.has("UserId") || !entry.has("LoginDatetime")) {
            return "0";
        }
        entry.put("Action", entry.getString("UserId").equals("00000000-0000-0000-0000-000000000000") ? "LOGOUT" : "LOGIN");
        entry.put("Received", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        File file = new File(site.mDir, "logins.json");
        JSONArray log = file.exists() ? new JSONArray(Files.readString(file.toPath())) : new JSONArray();
        Files.writeString(file.toPath(), log.put(entry).toString(2) + "\n");
        return "1";
    }

    /**
     * The file part of the app's multipart body, read leniently (the app sends an empty part
     * before it and one after it): the bytes after the filename header's blank line up to the
     * next CRLF and boundary.
     */
    private static byte[] filePart(byte[] body, String contentType) {
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        int header = latin.indexOf("filename=\"");
        if (contentType == null || !contentType.contains("boundary=") || header < 0) {
            return body;
        }
        String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        int start = latin.indexOf("\r\n\r\n", header) + 4;
        int end = latin.indexOf(boundary, start);
        return Arrays.copyOfRange(body, start, end < 0 ? body.length : end);
    }
}
