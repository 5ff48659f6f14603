// Part of the server stand-in (Servers): the part of Google Drive v3 that the app's Drive code
// uses through the real Drive client, with the files kept in a folder and their metadata in memory.
// The account is the bearer token "ya29.standin.<email>"; it sees what it owns and what is shared
// with it (a permission on the file or on a folder above it). Lists take the app's queries
// (name=, mimeType=, '<id>' in parents, trashed=, sharedWithMe) and spaces drive/appDataFolder;
// uploads go the resumable way; permissions also come as parts of a batch request.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Drive {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern TERM = Pattern.compile("\\s*(?:'([^']*)' in parents|(\\w+)\\s*(!?=)\\s*('[^']*'|\\w+))\\s*");
    /** Files and folders by id. */
    private static final Map<String, Entry> files = new LinkedHashMap<>();
    /** Resumable uploads waiting for their bytes, by upload_id. */
    private static final Map<String, Upload> uploads = new HashMap<>();
    private static int next;

    private Drive() {
    }

    private static final class Entry {
        String id, name, mimeType, owner, parent;
        long created, modified, size;
        /** Permission id -> e-mail of the account it shares the file with. */
        final Map<String, String> shared = new LinkedHashMap<>();
    }

    private static final class Upload {
        Entry entry;
        String fields;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    /** One request, whether it came alone or as a part of a batch. */
    private static final class Req {
        String method, path, account;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        byte[] body;

        String q(String name) {
            return query.getOrDefault(name, "");
        }
    }

    /** An answer: status, content type, bytes and extra headers. */
    private static final class Res {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static void register() {
        for (File old : Servers.dir("drive").listFiles()) old.delete();
        Servers.route("/drive/v3/", Drive::call, "www.googleapis.com");
        Servers.route("/upload/drive/v3/", Drive::call, "www.googleapis.com");
        Servers.route("/batch/drive/v3", Drive::batch, "www.googleapis.com");
    }

    private static void call(Servers.Call call) throws IOException {
        Req req = new Req();
        req.method = call.method;
        req.path = call.path;
        for (Map.Entry<String, List<String>> p : call.params.entrySet()) req.query.put(p.getKey(), p.getValue().get(0));
        for (Map.Entry<String, List<String>> h : call.exchange.getRequestHeaders().entrySet()) {
            req.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        req.body = call.body;
        send(call, handle(req));
    }

    private static void send(Servers.Call call, Res res) throws IOException {
        res.headers.forEach((k, v) -> call.exchange.getResponseHeaders().set(k, v));
        call.reply(res.status, res.type, res.body);
    }

    /** POST /batch/drive/v3: multipart/mixed, each part one HTTP request; answers the same way. */
    private static void batch(Servers.Call call) throws IOException {
        String boundary = call.header("Content-Type").replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String auth = call.header("Authorization");
        StringBuilder out = new StringBuilder();
        String[] parts = new String(call.body, StandardCharsets.UTF_8).split("--" + Pattern.quote(boundary));
        for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++) {
            String[] inner = parts[i].split("\r\n\r\n", 3);
            String[] lines = inner[1].split("\r\n");
            String[] first = lines[0].split(" ");
            URI uri = URI.create(first[1]);
            Req req = new Req();
            req.method = first[0];
            req.path = uri.getRawPath();
            Servers.parse(uri.getRawQuery(), req.query::putIfAbsent);
            req.headers.put("authorization", auth);
            for (int l = 1; l < lines.length; l++) {
                int colon = lines[l].indexOf(':');
                req.headers.put(lines[l].substring(0, colon).trim().toLowerCase(), lines[l].substring(colon + 1).trim());
            }
            req.body = inner.length > 2 ? inner[2].replaceAll("\r\n$", "").getBytes(StandardCharsets.UTF_8) : new byte[0];
            Res res = handle(req);
            // Each answer's Content-ID is built from the part's position, not from the Content-ID
            // the part was sent with, which Drive echoes back.
            out.append("--batch_standin\r\nContent-Type: application/http\r\nContent-ID: response-").append(i)
                    .append("\r\n\r\nHTTP/1.1 ").append(res.status).append(res.status < 300 ? " OK" : " Error")
                    .append("\r\nContent-Type: ").append(res.type).append("\r\n\r\n")
                    .append(new String(res.body, StandardCharsets.UTF_8)).append("\r\n");
        }
        out.append("--batch_standin--\r\n");
        call.reply(200, "multipart/mixed; boundary=batch_standin", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static synchronized Res handle(Req req) throws IOException {
        String auth = req.headers.getOrDefault("authorization", "");
        req.account = auth.replaceFirst("^Bearer ya29\\.standin\\.", "").toLowerCase();
        if (req.account.equals(auth.toLowerCase()) || req.account.isEmpty()) return error(401, "Invalid Credentials");
        String method = req.headers.getOrDefault("x-http-method-override", req.method);
        String[] path = req.path.replaceFirst("^/(upload/)?drive/v3/", "").split("/");
        // Only files and their permissions are served; other Drive resources, such as about or
        // changes, get 404 here.
        if (!path[0].equals("files")) return error(404, "Not found: " + req.path);
        Entry entry = path.length > 1 ? files.get(path[1]) : null;
        // Seeing a file is enough for every later step, so an account a file is shared with can
        // also rename, upload to, share or delete it; Drive checks the permission's role and lets
        // only the owner delete.
        if (path.length > 1 && (entry == null || !sees(req.account, entry))) return error(404, "File not found: " + path[1]);
        if (!req.q("upload_id").isEmpty()) return upload(req);
        if (path.length == 1 && method.equals("GET")) return list(req);
        if (path.length == 1 && method.equals("POST")) return create(req, null);
        if (path.length == 2 && method.equals("PATCH")) return create(req, entry);
        if (path.length == 2 && method.equals("GET") && req.q("alt").equals("media")) {
            return new Res(200, "application/octet-stream", Files.readAllBytes(content(entry).toPath()));
        }
        if (path.length == 2 && method.equals("GET")) return json(entry, req.q("fields"));
        if (path.length == 2 && method.equals("DELETE")) {
            delete(entry);
            return new Res(204, null, new byte[0]);
        }
        boolean permissions = path.length > 2 && path[2].equals("permissions");
        if (permissions && path.length == 3 && method.equals("POST")) {
            Map<?, ?> permission = Servers.GSON.fromJson(new String(req.body, StandardCharsets.UTF_8), Map.class);
            String id = "perm" + (++next);
            // The permission's role and type are never read, so every share grants full access;
            // Drive requires both and grants only what the role allows.
            entry.shared.put(id, String.valueOf(permission.get("emailAddress")).toLowerCase());
            return answer(Map.of("kind", "drive#permission", "id", id));
        }
        if (permissions && path.length == 4 && method.equals("DELETE") && entry.shared.remove(path[3]) != null) {
            return new Res(204, null, new byte[0]);
        }
        // Listing or reading a file's permissions falls through to this 404, though Drive serves
        // both.
        return error(404, "Not found: " + method + " " + req.path);
    }

    /** Whether an account sees a file: it owns it, or it or a folder above it is shared with it. */
    private static boolean sees(String account, Entry entry) {
        for (Entry e = entry; e != null; e = files.get(e.parent)) {
            if (e.owner.equals(account) || e.shared.containsValue(account)) return true;
        }
        return false;
    }

    private static Res list(Req req) throws IOException {
        List<Object> found = new ArrayList<>();
        List<Entry> all = new ArrayList<>(files.values());
        // Only createdTime orders the list and any other orderBy is ignored; all matches come in
        // one answer with no nextPageToken, where Drive pages its results.
        if (req.q("orderBy").startsWith("createdTime")) all.sort(Comparator.comparingLong(e -> e.created));
        if (req.q("orderBy").equals("createdTime desc")) java.util.Collections.reverse(all);
        String spaces = req.q("spaces").isEmpty() ? "drive" : req.q("spaces");
        String fields = req.q("fields").replaceAll(".*files\\(([^)]*)\\).*", "$1");
        for (Entry e : all) {
            boolean appData = "appDataFolder".equals(e.parent);
            if (!sees(req.account, e) || !spaces.contains(appData ? "appDataFolder" : "drive")) continue;
            Boolean match = matches(req.q("q"), e, req.account);
            if (match == null) return error(400, "Invalid Value: q");
            if (match) found.add(fields(e, fields));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("kind", "drive#fileList");
        answer.put("files", found);
        return answer(answer);
    }

    /** Whether a file fits the query, a conjunction of the terms the app sends; null: not understood. */
    private static Boolean matches(String q, Entry e, String account) {
        if (q.isBlank()) return true;
        // Only and-joined terms using =, != or 'id' in parents are understood; or, not, contains
        // and comparisons get 400 here, though Drive accepts them.
        for (String term : q.split("\\s+and\\s+")) {
            Matcher m = TERM.matcher(term);
            if (!m.matches()) return null;
            if (m.group(1) != null) {
                if (!m.group(1).equals(e.parent)) return false;
                continue;
            }
            String value = m.group(4).replaceAll("^'|'$", "");
            String actual;
            switch (m.group(2)) {
                case "name": actual = e.name; break;
                case "mimeType": actual = e.mimeType; break;
                // Every file counts as not trashed, because DELETE removes it at once and nothing
                // is ever trashed; trashed=true matches nothing, unlike Drive.
                case "trashed": actual = "false"; break;
                case "sharedWithMe": actual = String.valueOf(!e.owner.equals(account) && e.shared.containsValue(account)); break;
                default: return null;
            }
            if (actual.equals(value) == m.group(3).equals("!=")) return false;
        }
        return true;
    }

    /** POST /drive/v3/files (a folder or other metadata only), or the start of a resumable upload
     * (POST /upload/drive/v3/files, PATCH /upload/drive/v3/files/<id>) answered with its Location. */
    private static Res create(Req req, Entry entry) throws IOException {
        Map<?, ?> meta = req.body.length == 0 ? Map.of()
                : Servers.GSON.fromJson(new String(req.body, StandardCharsets.UTF_8), Map.class);
        Upload upload = new Upload();
        upload.fields = req.q("fields");
        if (entry == null) {
            entry = new Entry();
            entry.id = String.format("1standin%05d%s", ++next, Long.toHexString(System.nanoTime()));
            entry.owner = req.account;
            entry.mimeType = meta.containsKey("mimeType") ? (String) meta.get("mimeType")
                    : req.headers.getOrDefault("x-upload-content-type", "application/octet-stream");
            List<?> parents = (List<?>) meta.get("parents");
            // 'root' is kept as the parent id itself, so parents come back as "root", where Drive
            // gives the real id of the My Drive folder.
            entry.parent = parents == null || parents.isEmpty() ? "root" : (String) parents.get(0);
            Entry parent = files.get(entry.parent);
            if (parent == null ? !entry.parent.equals("root") && !entry.parent.equals("appDataFolder") : !sees(req.account, parent)) {
                return error(404, "File not found: " + entry.parent);
            }
            entry.created = System.currentTimeMillis();
        }
        if (meta.containsKey("name")) entry.name = (String) meta.get("name");
        // Every request under /upload/ starts a resumable session, whatever its uploadType; Drive
        // also takes media and multipart uploads whole in one request.
        if (!req.path.startsWith("/upload/")) {
            entry.modified = System.currentTimeMillis();
            files.put(entry.id, entry);
            return json(entry, upload.fields);
        }
        upload.entry = entry;
        String id = String.valueOf(++next);
        uploads.put(id, upload);
        Res res = new Res(200, null, new byte[0]);
        res.headers.put("Location", "https://www.googleapis.com" + req.path + "?uploadType=resumable&upload_id=" + id);
        return res;
    }

    /** PUT of the bytes to an upload's Location; answers 308 until Content-Range's total is there. */
    private static Res upload(Req req) throws IOException {
        Upload upload = uploads.get(req.q("upload_id"));
        if (upload == null) return error(404, "No upload " + req.q("upload_id"));
        // Bytes are appended whatever start offset Content-Range names, where Drive places them at
        // that offset.
        upload.bytes.write(req.body);
        Matcher range = Pattern.compile("bytes (?:\\d+-\\d+|\\*)/(\\d+)").matcher(req.headers.getOrDefault("content-range", ""));
        if (range.find() && Long.parseLong(range.group(1)) > upload.bytes.size()) {
            Res res = new Res(308, null, new byte[0]);
            res.headers.put("Range", "bytes=0-" + (upload.bytes.size() - 1));
            return res;
        }
        uploads.remove(req.q("upload_id"));
        Entry entry = upload.entry;
        try (FileOutputStream out = new FileOutputStream(content(entry))) {
            upload.bytes.writeTo(out);
        }
        entry.size = upload.bytes.size();
        entry.modified = System.currentTimeMillis();
        files.put(entry.id, entry);
        return json(entry, upload.fields);
    }

    /** Deletes a file, and a folder with everything in it. */
    private static void delete(Entry entry) {
        for (Entry child : new ArrayList<>(files.values())) {
            if (entry.id.equals(child.parent)) delete(child);
        }
        files.remove(entry.id);
        content(entry).delete();
    }

    private static File content(Entry entry) {
        return new File(Servers.dir("drive"), entry.id);
    }

    private static Res json(Entry entry, String fields) {
        return answer(fields(entry, fields));
    }

    /** A file's JSON with the fields asked for (kind, id, name and mimeType when none are). */
    private static Map<String, Object> fields(Entry e, String fields) {
        List<String> asked = List.of((fields.isBlank() ? "kind, id, name, mimeType" : fields).split("\\s*,\\s*"));
        Map<String, Object> json = new LinkedHashMap<>();
        if (asked.contains("kind")) json.put("kind", "drive#file");
        if (asked.contains("id")) json.put("id", e.id);
        if (asked.contains("name")) json.put("name", e.name);
        if (asked.contains("mimeType")) json.put("mimeType", e.mimeType);
        if (asked.contains("parents")) json.put("parents", List.of(e.parent));
        if (asked.contains("size") && !FOLDER.equals(e.mimeType)) json.put("size", String.valueOf(e.size));
        if (asked.contains("createdTime")) json.put("createdTime", Instant.ofEpochMilli(e.created).toString());
        if (asked.contains("modifiedTime")) json.put("modifiedTime", Instant.ofEpochMilli(e.modified).toString());
        return json;
    }

    private static Res answer(Object json) {
        return new Res(200, "application/json; charset=UTF-8", Servers.GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static Res error(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        Res res = answer(Map.of("error", error));
        return new Res(code, res.type, res.body);
    }
}
