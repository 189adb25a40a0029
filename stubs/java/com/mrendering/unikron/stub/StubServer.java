/*
 * Stand-in for the app's backend, which can't be had here: a small working HTTP server on this
 * machine for the API (setting api_host), the file store (base_aws) and the web site's
 * reset-password page (general_host). It works from the catalogue and documents in stubs/data and
 * keeps accounts, tokens, memberships, used codes and user state in memory. Requests and replies
 * follow shared/server-api.md.
 *
 * Alone: java -cp <test class path> com.mrendering.unikron.stub.StubServer [port] [data dir]
 */
package com.mrendering.unikron.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StubServer {

    /** The port that the app's settings name. */
    public static final int PORT = 8642;

    private static final Pattern GROUP_PARAM = Pattern.compile("groups\\[(\\d+)]\\[id]=(-?\\d+)");
    private static final Pattern TOKEN = Pattern.compile("Token token=\"(.*)\"");
    private static final Pattern LAST_SYNC = Pattern.compile("lastSyncCounter=(-?\\d+)");

    private final HttpServer server;
    private final File dataDir;
    private final JSONObject catalogue;

    private final Map<Integer, JSONObject> users = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    /** Group ids per user id; 0 is the anonymous visitor. */
    private final Map<Integer, Set<Integer>> memberships = new HashMap<>();
    private final Set<String> usedCodes = new HashSet<>();
    private final Map<Integer, String> contentHashes = new HashMap<>();
    private final Map<Integer, Integer> versions = new HashMap<>();
    /** User state entries per "user:document", each with its sync counter. */
    private final Map<String, List<JSONObject>> userState = new HashMap<>();

    private StubServer(int port, File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        catalogue = new JSONObject(read(new File(dataDir, "catalogue.json")));
        JSONArray seeded = catalogue.getJSONArray("users");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject user = seeded.getJSONObject(i);
            users.put(user.getInt("id"), user);
            memberships.put(user.getInt("id"), ids(user.getJSONArray("groups")));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static StubServer start(int port, File dataDir) throws IOException, JSONException {
        StubServer stub = new StubServer(port, dataDir);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port, new File(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("stub server on http://localhost:" + port + "/ (api/, files/)");
    }

    // ---- HTTP ----

    /** A reply; thrown for the error replies. */
    private static final class Reply extends Exception {
        final int code;
        final byte[] body;
        final String type;

        Reply(int code, Object json) {
            this(code, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    private static Reply error(int code, String message) {
        try {
            return new Reply(code, new JSONObject().put("error", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(exchange);
            }
        } catch (Reply r) {
            reply = r;
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().add("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String query = exchange.getRequestURI().getRawQuery();
        String[] parts = path.substring(1).split("/");

        if (parts[0].equals("files") && parts.length >= 4 && method.equals("GET")) {
            return file(parts);
        }
        String body = read(exchange.getRequestBody());
        if (path.equals("/users/password/new") && method.equals("GET")) {
            return page(200, "<h1>Reset your password</h1><form method=\"post\" action=\"/users/password\">"
                    + "<label>Email <input type=\"email\" name=\"email\"></label> "
                    + "<button type=\"submit\">Send reset instructions</button></form>");
        }
        if (path.equals("/users/password") && method.equals("POST")) {
            return resetPassword(body);
        }
        if (!parts[0].equals("api") || parts.length < 2) {
            throw error(404, "no such path: " + path);
        }
        if (path.equals("/api/users/sign_in") && method.equals("POST")) {
            return signIn(new JSONObject(body));
        }
        if (path.equals("/api/users") && method.equals("POST")) {
            return signUp(new JSONObject(body));
        }
        int user = user(exchange.getRequestHeaders().getFirst("Authorization"));
        if (path.equals("/api/groups") && method.equals("GET")) {
            return groupList(user, false);
        }
        if (path.equals("/api/public_groups") && method.equals("GET")) {
            return groupList(user, true);
        }
        if (path.equals("/api/groups/updates") && method.equals("GET")) {
            return updates(user, query == null ? "" : URLDecoder.decode(query, "UTF-8"));
        }
        if (parts.length == 4 && parts[1].equals("groups") && parts[3].equals("join_open_group") && method.equals("POST")) {
            return join(user, Integer.parseInt(parts[2]));
        }
        if (parts.length == 4 && parts[1].equals("redemption_codes") && parts[3].equals("redeem") && method.equals("POST")) {
            return redeem(user, URLDecoder.decode(parts[2], "UTF-8"));
        }
        if (parts.length == 3 && parts[1].equals("documents") && method.equals("GET")) {
            return document(user, Integer.parseInt(parts[2]));
        }
        if (parts.length == 4 && parts[1].equals("documents") && parts[3].equals("usc")) {
            return userState(user, Integer.parseInt(parts[2]), method.equals("POST") ? new JSONObject(body) : null, query);
        }
        throw error(404, "no such path: " + method + " " + path);
    }

    // ---- accounts ----

    private Reply signIn(JSONObject request) throws Exception {
        JSONObject credentials = request.getJSONObject("user");
        for (JSONObject user : users.values()) {
            if (user.getString("email").equalsIgnoreCase(credentials.optString("email"))
                    && user.getString("password").equals(credentials.optString("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.getInt("id"));
                return new Reply(200, new JSONObject().put("success", true).put("auth_token", token));
            }
        }
        throw new Reply(401, new JSONObject().put("success", false).put("error", "Invalid email or password"));
    }

    private Reply signUp(JSONObject request) throws Exception {
        JSONObject fields = request.optJSONObject("user");
        List<String> errors = new ArrayList<>();
        for (String key : new String[]{"first_name", "last_name", "email", "password"}) {
            if (fields == null || fields.optString(key).trim().isEmpty()) {
                errors.add(key.replace('_', ' ') + " can't be blank");
            }
        }
        if (fields != null) {
            for (JSONObject user : users.values()) {
                if (user.getString("email").equalsIgnoreCase(fields.optString("email"))) {
                    errors.add("email has already been taken");
                }
            }
        }
        if (!errors.isEmpty()) {
            throw new Reply(422, new JSONObject().put("errors", new JSONArray(errors)));
        }
        int id = users.size() + 1;
        JSONObject user = new JSONObject(fields.toString()).put("id", id);
        users.put(id, user);
        memberships.put(id, new HashSet<Integer>());
        JSONObject shown = new JSONObject(user.toString());
        shown.remove("password");
        return new Reply(201, shown);
    }

    /** The reset form's answer: whether an account has the email, so that instructions were sent. */
    private Reply resetPassword(String form) throws Exception {
        String email = "";
        for (String field : form.split("&")) {
            if (field.startsWith("email=")) {
                email = URLDecoder.decode(field.substring("email=".length()), "UTF-8");
            }
        }
        for (JSONObject user : users.values()) {
            if (user.getString("email").equalsIgnoreCase(email.trim())) {
                return page(200, "<p>Instructions to reset your password were sent to your email.</p>");
            }
        }
        return page(404, "<p>No account has that email.</p>");
    }

    private static Reply page(int code, String content) {
        String html = "<!DOCTYPE html><html><head><title>Password</title></head><body>" + content + "</body></html>";
        return new Reply(code, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /** 0 for the anonymous visitor (no token, "" or "null"); 401 for a token never given out. */
    private int user(String authorization) throws Reply {
        String token = "";
        if (authorization != null) {
            Matcher m = TOKEN.matcher(authorization);
            if (!m.matches()) {
                throw error(401, "unknown authorization");
            }
            token = m.group(1);
        }
        if (token.isEmpty() || token.equals("null")) {
            memberships.putIfAbsent(0, new HashSet<Integer>());
            return 0;
        }
        Integer user = tokens.get(token);
        if (user == null) {
            throw error(401, "invalid token");
        }
        return user;
    }

    // ---- groups, sets, documents ----

    private JSONObject find(String list, int id) throws JSONException {
        JSONArray items = catalogue.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("id") == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private List<JSONObject> all(String list) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        JSONArray items = catalogue.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            result.add(items.getJSONObject(i));
        }
        return result;
    }

    private boolean visible(int user, JSONObject group) throws JSONException {
        return group != null && (group.getBoolean("public") || memberships.get(user).contains(group.getInt("id")));
    }

    /** The version rises each time the document's node tree changes. */
    private int version(JSONObject document) throws Exception {
        int id = document.getInt("id");
        byte[] tree = Files.readAllBytes(documentDir(document).toPath().resolve("tree.json"));
        String hash = Arrays.toString(MessageDigest.getInstance("SHA-256").digest(tree));
        if (!hash.equals(contentHashes.get(id))) {
            contentHashes.put(id, hash);
            versions.put(id, versions.containsKey(id) ? versions.get(id) + 1 : 1);
        }
        return versions.get(id);
    }

    private int syncCounter(int user, int documentId) {
        List<JSONObject> entries = userState.get(user + ":" + documentId);
        return entries == null ? 0 : entries.size();
    }

    private JSONObject documentRecord(int user, JSONObject document) throws Exception {
        return new JSONObject()
                .put("id", document.getInt("id"))
                .put("title", document.getString("title"))
                .put("description", document.getString("description"))
                .put("version_counter", version(document))
                .put("sync_counter", syncCounter(user, document.getInt("id")))
                .put("storage_key", document.getString("storage_key"))
                .put("group_id", document.getInt("group_id"));
    }

    private JSONObject groupRecord(int user, JSONObject group, boolean full) throws Exception {
        int id = group.getInt("id");
        JSONArray documents = new JSONArray();
        int version = 0;
        int sync = 0;
        for (JSONObject document : all("documents")) {
            if (document.getInt("group_id") == id) {
                JSONObject record = documentRecord(user, document);
                documents.put(record);
                version += record.getInt("version_counter");
                sync += record.getInt("sync_counter");
            }
        }
        JSONObject record = new JSONObject()
                .put("id", id)
                .put("version_counter", version)
                .put("sync_counter", sync)
                .put("name", group.getString("name"))
                .put("description", group.getString("description"))
                .put("public", group.getBoolean("public"))
                .put("open", group.getBoolean("open"))
                .put("joined", memberships.get(user).contains(id));
        if (full) {
            JSONArray sets = new JSONArray();
            for (JSONObject set : all("sets")) {
                if (set.getInt("group_id") == id) {
                    sets.put(new JSONObject()
                            .put("id", set.getInt("id"))
                            .put("version_counter", version)
                            .put("name", set.getString("name"))
                            .put("description", set.getString("description"))
                            .put("group_id", id)
                            .put("nested_document_set_ids", set.getJSONArray("set_ids"))
                            .put("nested_document_ids", set.getJSONArray("document_ids")));
                }
            }
            record.put("nested_document_ids", group.getJSONArray("document_ids"))
                    .put("nested_document_set_ids", group.getJSONArray("set_ids"))
                    .put("all_documents", documents)
                    .put("all_document_sets", sets);
        }
        return record;
    }

    private Reply groupList(int user, boolean publicGroups) throws Exception {
        JSONArray result = new JSONArray();
        for (JSONObject group : all("groups")) {
            boolean listed = publicGroups ? group.getBoolean("public")
                    : memberships.get(user).contains(group.getInt("id"));
            if (listed) {
                result.put(groupRecord(user, group, false));
            }
        }
        return new Reply(200, result);
    }

    private Reply updates(int user, String query) throws Exception {
        JSONArray groups = new JSONArray();
        JSONArray rejected = new JSONArray();
        Matcher m = GROUP_PARAM.matcher(query);
        while (m.find()) {
            int id = Integer.parseInt(m.group(2));
            JSONObject group = find("groups", id);
            if (visible(user, group)) {
                groups.put(groupRecord(user, group, true));
            } else {
                rejected.put(id);
            }
        }
        return new Reply(200, new JSONObject().put("groups", groups).put("rejected_group_ids", rejected));
    }

    private Reply join(int user, int groupId) throws Exception {
        JSONObject group = find("groups", groupId);
        if (group == null || !group.getBoolean("public") || !group.getBoolean("open")) {
            throw error(404, "no open group " + groupId);
        }
        if (!memberships.get(user).add(groupId)) {
            throw error(422, "already a member");
        }
        return new Reply(200, new JSONObject());
    }

    private Reply redeem(int user, String code) throws Exception {
        for (JSONObject entry : all("codes")) {
            if (!entry.getString("code").equals(code)) {
                continue;
            }
            if (!usedCodes.add(code)) {
                throw error(422, "code already redeemed");
            }
            if (entry.getString("type").equals("group")) {
                JSONObject group = find("groups", entry.getInt("id"));
                memberships.get(user).add(group.getInt("id"));
                return new Reply(200, new JSONObject().put("type", "group")
                        .put("id", group.getInt("id")).put("name", group.getString("name")));
            }
            JSONObject document = find("documents", entry.getInt("id"));
            memberships.get(user).add(document.getInt("group_id"));
            return new Reply(200, new JSONObject().put("type", "document").put("id", document.getInt("id"))
                    .put("title", document.getString("title")).put("group_id", document.getInt("group_id")));
        }
        throw error(404, "no such code");
    }

    private File documentDir(JSONObject document) throws JSONException {
        return new File(dataDir, "documents/" + document.getString("storage_key"));
    }

    private Reply document(int user, int id) throws Exception {
        JSONObject document = find("documents", id);
        if (document == null || !visible(user, find("groups", document.getInt("group_id")))) {
            throw error(404, "no document " + id);
        }
        File dir = documentDir(document);
        return new Reply(200, documentRecord(user, document)
                .put("published_video", fileNames(new File(dir, "videos")))
                .put("published_audio", fileNames(new File(dir, "audios")))
                .put("json", read(new File(dir, "tree.json"))));
    }

    // ---- files ----

    private Reply file(String[] parts) throws Exception {
        JSONObject document = null;
        for (JSONObject candidate : all("documents")) {
            if (candidate.getString("storage_key").equals(parts[1])) {
                document = candidate;
            }
        }
        if (document == null) {
            throw error(404, "no such key");
        }
        File dir = documentDir(document);
        String rest = String.join("/", Arrays.copyOfRange(parts, 2, parts.length));
        File file;
        switch (rest) {
            case "published/cover.jpg":
                file = new File(dir, "cover.jpg");
                break;
            case "published/pdf.pdf":
                file = new File(dir, "pdf.pdf");
                break;
            case "published/images.zip":
                return new Reply(200, zip(new File(dir, "images")), "application/zip");
            default:
                boolean media = parts.length == 5 && parts[2].equals("original")
                        && (parts[3].equals("videos") || parts[3].equals("audios"));
                file = media ? new File(dir, parts[3] + "/" + URLDecoder.decode(parts[4], "UTF-8")) : null;
        }
        if (file == null || !file.isFile() || !file.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
            throw new Reply(404, new byte[0], "text/plain"); // a file host's bare 404
        }
        return new Reply(200, Files.readAllBytes(file.toPath()), "application/octet-stream");
    }

    /** Entries sit in one folder, "images/", as the app strips each entry's first segment. */
    private static byte[] zip(File imagesDir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = imagesDir.listFiles();
            for (File image : files == null ? new File[0] : files) {
                zip.putNextEntry(new ZipEntry("images/" + image.getName()));
                zip.write(Files.readAllBytes(image.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static JSONArray fileNames(File dir) {
        JSONArray names = new JSONArray();
        String[] list = dir.list();
        if (list != null) {
            Arrays.sort(list);
            for (String name : list) {
                names.put(name);
            }
        }
        return names;
    }

    // ---- user state ----

    private Reply userState(int user, int documentId, JSONObject upload, String query) throws Exception {
        JSONObject document = find("documents", documentId);
        if (document == null) {
            throw error(404, "no document " + documentId);
        }
        int lastSync;
        if (upload != null) {
            lastSync = upload.getInt("lastSyncCounter");
        } else {
            Matcher m = LAST_SYNC.matcher(query == null ? "" : query);
            lastSync = m.find() ? Integer.parseInt(m.group(1)) : 0;
        }
        String key = user + ":" + documentId;
        List<JSONObject> entries = userState.computeIfAbsent(key, k -> new ArrayList<JSONObject>());
        int firstNew = entries.size();
        JSONArray sent = upload == null ? new JSONArray() : upload.getJSONArray("usc");
        for (int i = 0; i < sent.length(); i++) {
            JSONObject entry = new JSONObject(sent.getJSONObject(i).toString());
            entry.remove("timeStamp");
            entries.add(entry);
        }
        JSONArray unseen = new JSONArray();
        for (int i = Math.max(lastSync, 0); i < firstNew; i++) {
            unseen.put(entries.get(i));
        }
        return new Reply(200, new JSONObject()
                .put("version_counter", version(document))
                .put("sync_counter", entries.size())
                .put("usc", unseen)
                .put("usc_rejected", false));
    }

    // ---- helpers ----

    private static Set<Integer> ids(JSONArray array) throws JSONException {
        Set<Integer> result = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getInt(i));
        }
        return result;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
