// Part of the server stand-in (Servers): the app's own backend scripts (users, family sharing,
// sync and server backups). It keeps, in memory for the run: the users and their ids; the
// invitations of family sharing with their rules; the owner of each diary; the sync rows of each
// account (id_key) with the server time they came in and the device that sent them; each
// account's uploaded backup zip; and the sync pushes asked for (FCM can't reach the app from
// here, so they are only kept).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Backend {
    /** Users by e-mail; a user's id is its position + 1. */
    private static final List<String> users = new ArrayList<>();
    /** Invitations to share an owner's diary, oldest first. */
    private static final List<Rule> rules = new ArrayList<>();
    /** Sync rows by account (id_key), oldest first. */
    private static final Map<String, List<Row>> rows = new HashMap<>();
    /** The last backup zip uploaded for each account. */
    private static final Map<String, Zip> zips = new HashMap<>();
    /** Diaries (id_key) by the e-mail that owns them: the first account to share or send one. */
    private static final Map<String, String> owners = new HashMap<>();
    /** The sync pushes asked for: device, topic, email. */
    private static final List<Map<String, String>> pushes = new ArrayList<>();
    private static long clock;

    private Backend() {
    }

    /** One invitation: the owner's e-mail and diary (folder = the owner's id_key), the invited user. */
    private static final class Rule {
        String owner, user, folder, permission;
        int write;
        boolean accepted;
    }

    /** One synced record: its table (vid), unic_id and JSON (data), who sent it and when. */
    private record Row(int vid, String unicId, String data, String device, long date) {
    }

    /** A backup zip and the sync date (date_cr) of the device that made it. */
    private record Zip(byte[] bytes, long date, long dateCr) {
    }

    static void register() {
        Servers.route("/user.php", Backend::user, "api.example", "apps.example");
        String[] family = {"api-host.example", "app-backend.example"};
        Servers.route("/get_user.php", Backend::getUser, family);
        Servers.route("/update_user.php", Backend::updateUser, family);
        Servers.route("/get_user_rule.php", Backend::getUserRule, family);
        Servers.route("/delete_user.php", Backend::deleteUser, family);
        Servers.route("/add_user.php", Backend::addUser, "api-host.example", "server.example");
        Servers.route("/new_add_sync_data.php", Backend::addSyncData, "sync.example");
        Servers.route("/clear_data.php", Backend::clearData, "sync.example");
        Servers.route("/send_notifi_sync.php", Backend::sendNotification, "www.sync.example");
        Servers.route("/sync_data.php", Backend::uploadZip, "sync.example", "api.example");
        Servers.route("/recover_data.php", Backend::recoverData, "app-backend.example");
        Servers.route("/data/", Backend::downloadZip, "app-backend.example");
    }

    /** Server time in ms, never the same twice, so that "after a date" is exact. */
    private static long now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private static Map<String, Object> answer(boolean response, Object... more) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("response", response);
        for (int i = 0; i < more.length; i += 2) map.put((String) more[i], more[i + 1]);
        return map;
    }

    private static long number(Servers.Call call, String name) {
        try {
            return Long.parseLong(call.param(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Registers the Google user (once by e-mail) and answers its id as [{id}]. */
    private static synchronized void user(Servers.Call call) throws Exception {
        String email = call.param("email");
        if (!users.contains(email)) users.add(email);
        int id = users.indexOf(email) + 1;
        synchronized (Forum.LOCK) { // the forum shows a new user by the Google name and picture sent here
            Profiles.Profile profile = Profiles.get(id);
            if (profile.name.isEmpty()) profile.name = call.param("username");
            if (profile.avatarLink.isEmpty()) profile.avatarLink = call.param("avatar");
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", id);
        call.json(List.of(user));
    }

    private static Rule rule(String owner, String user) {
        for (Rule rule : rules) {
            if (rule.owner.equals(owner) && rule.user.equals(user)) return rule;
        }
        return null;
    }

    /** Whether the sender (email) owns the diary, or holds an accepted invitation to it. */
    private static boolean mayUse(Servers.Call call, String diary) {
        String email = call.param("email");
        if (owners.computeIfAbsent(diary, k -> email).equals(email)) return true;
        for (Rule rule : rules) {
            if (rule.accepted && rule.user.equals(email) && rule.folder.equals(diary)) return true;
        }
        return false;
    }

    /** The first invitation the user has not answered yet: {response, owner, folder, rule}. */
    private static synchronized void getUser(Servers.Call call) throws Exception {
        for (Rule rule : rules) {
            if (rule.user.equals(call.param("email")) && !rule.accepted) {
                call.json(answer(true, "owner", rule.owner, "folder", rule.folder, "rule", rule.write));
                return;
            }
        }
        call.json(answer(false));
    }

    /** The invited user answers the owner's invitation: del 0 accepts it, 1 declines it. */
    private static synchronized void updateUser(Servers.Call call) throws Exception {
        Rule rule = rule(call.param("owner"), call.param("email"));
        if (rule == null) {
            call.json(answer(false, "text", "No invitation from " + call.param("owner")));
            return;
        }
        if (call.param("del").equals("0")) rule.accepted = true;
        else rules.remove(rule);
        call.json(answer(true));
    }

    /** The owner's invitations: [{invitation 0/1 (accepted), user, folder, rule_write, permission_id}]. */
    private static synchronized void getUserRule(Servers.Call call) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Rule rule : rules) {
            if (!rule.owner.equals(call.param("email"))) continue;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("invitation", rule.accepted ? 1 : 0);
            item.put("user", rule.user);
            item.put("folder", rule.folder);
            item.put("rule_write", rule.write);
            item.put("permission_id", rule.permission);
            list.add(item);
        }
        call.json(list);
    }

    /** The owner invites a user to a diary (folder) with a rule; inviting again changes the rule. */
    private static synchronized void addUser(Servers.Call call) throws Exception {
        String owner = call.param("email"), user = call.param("user");
        if (user.isEmpty() || user.equals(owner) || call.param("folder").isEmpty()) {
            call.json(answer(false, "text", "Nobody to invite"));
            return;
        }
        Rule rule = rule(owner, user);
        if (rule == null) {
            rule = new Rule();
            rule.owner = owner;
            rule.user = user;
            rules.add(rule);
        }
        rule.folder = call.param("folder");
        owners.putIfAbsent(rule.folder, owner);
        rule.write = (int) number(call, "rule");
        rule.permission = call.param("perm");
        call.json(answer(true, "text", ""));
    }

    /** The owner removes a user (field "user"; the older screen sends it as "owner"). */
    private static synchronized void deleteUser(Servers.Call call) throws Exception {
        String user = call.param("user").isEmpty() ? call.param("owner") : call.param("user");
        Rule rule = rule(call.param("email"), user);
        if (rule == null) {
            call.json(answer(false, "text", user + " has no access"));
            return;
        }
        rules.remove(rule);
        call.json(answer(true, "text", ""));
    }

    /**
     * A device sends its changed records (data: [{unic_id, vid, data}]) for the account user_drive
     * (refused to an e-mail that may not use it) and gets back what the other devices sent after
     * its date d_cr, with the new date.
     */
    private static synchronized void addSyncData(Servers.Call call) throws Exception {
        String account = call.param("user_drive"), device = call.param("device_id");
        if (account.isEmpty() || !mayUse(call, account)) {
            call.json(answer(false));
            return;
        }
        List<Row> list = rows.computeIfAbsent(account, k -> new ArrayList<>());
        long since = number(call, "d_cr");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Row row : list) {
            if (row.date > since && !row.device.equals(device)) out.add(item(row));
        }
        for (JsonElement element : JsonParser.parseString(call.param("data")).getAsJsonArray()) {
            JsonObject sent = element.getAsJsonObject();
            String unicId = sent.get("unic_id").getAsString();
            int vid = sent.get("vid").getAsInt();
            // a record sent again replaces its older version
            list.removeIf(row -> row.vid == vid && row.unicId.equals(unicId));
            list.add(new Row(vid, unicId, sent.get("data").getAsString(), device, now()));
        }
        call.json(answer(true, "date", now(), "data", Servers.GSON.toJson(out)));
    }

    private static Map<String, Object> item(Row row) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("unic_id", row.unicId);
        item.put("vid", row.vid);
        item.put("data", row.data);
        return item;
    }

    /**
     * After a device has put the whole diary on Drive: forgets the account's records that both the
     * server backup and that device (date_cr) already have, so a restore still finds the rest.
     */
    private static synchronized void clearData(Servers.Call call) throws Exception {
        Zip zip = zips.get(call.param("name"));
        List<Row> list = rows.get(call.param("name"));
        if (zip != null && list != null) {
            long upTo = Math.min(zip.dateCr, number(call, "date_cr"));
            list.removeIf(row -> row.date <= upTo);
        }
        call.json(answer(true));
    }

    /** Keeps the push the other devices of a topic would get (FCM data {vid: "3", device}). */
    private static synchronized void sendNotification(Servers.Call call) throws Exception {
        Map<String, String> push = new LinkedHashMap<>();
        push.put("device", call.param("device"));
        push.put("topic", call.param("topic"));
        push.put("email", call.param("email"));
        pushes.add(push);
        call.json(answer(true));
    }

    /** A device uploads its databases as a zip (file, base64) for the account name: {response, date}. */
    private static synchronized void uploadZip(Servers.Call call) throws Exception {
        if (call.param("name").isEmpty() || call.param("file").isEmpty()) {
            call.json(answer(false));
            return;
        }
        Zip zip = new Zip(Base64.getMimeDecoder().decode(call.param("file")), now(), number(call, "date_cr"));
        zips.put(call.param("name"), zip);
        call.json(answer(true, "date", zip.date));
    }

    /**
     * Restore from the server: whether there is anything for the account user_drive (refused to an
     * e-mail that may not use it), and the
     * records synced after its backup zip was made; the app then fetches the zip from data/.
     */
    private static synchronized void recoverData(Servers.Call call) throws Exception {
        if (!mayUse(call, call.param("user_drive"))) {
            call.json(answer(false));
            return;
        }
        Zip zip = zips.get(call.param("user_drive"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Row row : rows.getOrDefault(call.param("user_drive"), List.of())) {
            if (zip == null || row.date > zip.dateCr) out.add(item(row));
        }
        call.json(answer(zip != null || !out.isEmpty(), "data", Servers.GSON.toJson(out)));
    }

    /** GET data/<k0>/<k1>/<k2>/<id_key>: the account's backup zip (k = the key's first letters). */
    private static synchronized void downloadZip(Servers.Call call) throws Exception {
        String[] parts = call.path.split("/");
        String key = parts[parts.length - 1];
        Zip zip = zips.get(key);
        boolean match = parts.length == 6 && key.length() >= 3
                && (parts[2] + parts[3] + parts[4]).equals(key.substring(0, 3));
        if (zip == null || !match) call.reply(404, "text/plain", new byte[0]);
        else call.reply(200, "application/zip", zip.bytes);
    }
}
