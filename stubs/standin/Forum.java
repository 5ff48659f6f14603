// Part of the server stand-in (Servers): the forum (categories of forum.json, the posts, comments,
// votes and tags the app sends, search, a user's posts, comments and answers, uploaded images,
// the pushes asked for about new posts),
// and through Articles and Profiles the articles feed, daily tips, profiles and place search.
// Everything is kept in memory for the run, uploaded images under Servers.dir("forum").
package standin;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Forum {
    /** A forum category of forum.json. */
    static final class Category {
        int vid;
    }

    private static final class Post {
        int id, idUser, vid, city, lang, anonym, lastUser;
        String title, descr, text, imgs;
        long created, changed;
        final Set<Integer> likes = new LinkedHashSet<>(), thanks = new LinkedHashSet<>();
        final List<String> tags = new ArrayList<>();
    }

    private static final class Comment {
        int id, idUser, idPost, idRecipient;
        String comment;
        long dat;
    }

    private static final int PAGE = 50;
    private static final Pattern TAG = Pattern.compile("(?:^|\\s)#(\\w+)", Pattern.UNICODE_CHARACTER_CLASS);
    /** One lock for the forum, articles and profiles: their answers read each other's state. */
    static final Object LOCK = new Object();
    private static final List<Post> posts = new ArrayList<>();
    private static final List<Comment> comments = new ArrayList<>();
    private static final List<String> tagNames = new ArrayList<>();
    /** The pushes about new posts asked for: id, m, t, vid, email, topic. */
    private static final List<Map<String, String>> pushes = new ArrayList<>();

    private Forum() {
    }

    static void register() {
        route("/forum.php", Forum::categories, "forum-api.example");
        route("/get_posts.php", call -> posts(call, p -> p.vid == param(call, "k")
                && (p.vid != 0 || p.city == param(call, "city")) && p.lang == param(call, "l")
                && before(p.changed, call)), "forum.example");
        route("/get_post.php", call -> posts(call, p -> p.id == param(call, "id_post")), "forum.example", "forum-server.example");
        route("/get_my_posts.php", call -> posts(call, p -> p.idUser == param(call, "id_user") && before(p.changed, call)), "forum.example");
        route("/get_search_posts.php", Forum::search, "api.example");
        route("/get_post_tags.php", Forum::tags, "forum.example");
        route("/get_forum_comments.php", Forum::thread, "forum.example");
        route("/add_forum_comment.php", Forum::addComment, "forum.example");
        route("/set_vote_post.php", Forum::vote, "forum.example");
        route("/get_my_comments.php", call -> comments(call, c -> c.idUser == param(call, "id_user")), "forum.example");
        route("/get_my_answer.php", call -> comments(call, c -> c.idUser != param(call, "id_user")
                && (c.idRecipient == param(call, "id_user") || post(c.idPost).idUser == param(call, "id_user"))),
                "forum.example", "forum-server.example");
        route("/uploadImage.php", Forum::upload, "forum-app.example");
        route("/deleteImage.php", Forum::deleteImage, "forum-app.example");
        route("/add_post.php", Forum::addPost, "forum-app.example");
        route("/send_notifi_forum.php", Forum::keepPush, "www.forum-app.example");
        route("/", Forum::image, "forum.example", "forum-server.example", "forum-app.example", "server.example");
        Articles.register();
        Profiles.register();
    }

    /** Registers a handler that runs under the one lock. */
    static void route(String path, Servers.Handler handler, String... hosts) {
        Servers.route(path, call -> {
            synchronized (LOCK) {
                handler.handle(call);
            }
        }, hosts);
    }

    /** The entries of a data file in stubs/standin/data. */
    static <T> List<T> data(String file, Class<T[]> type) throws Exception {
        try (Reader in = new FileReader(new File("stubs/standin/data", file))) {
            return new ArrayList<>(Arrays.asList(Servers.GSON.fromJson(in, type)));
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static int param(Servers.Call call, String name) {
        return call.param(name).isEmpty() ? 0 : Integer.parseInt(call.param(name));
    }

    /** Keeps the push the devices of a topic would get about a new post (FCM can't reach them from here). */
    private static void keepPush(Servers.Call call) throws Exception {
        Map<String, String> push = new LinkedHashMap<>();
        for (String name : List.of("id", "m", "t", "vid", "email", "topic")) push.put(name, call.param(name));
        pushes.add(push);
        call.json(Map.of("response", true));
    }

    /** The paging time d (unix seconds; 0 when not sent). */
    static long d(Servers.Call call) {
        return call.param("d").isEmpty() ? 0 : Long.parseLong(call.param("d"));
    }

    /** True for a time before the page's start d (any time when d is 0). */
    private static boolean before(long time, Servers.Call call) {
        return d(call) == 0 || time < d(call);
    }

    private static Post post(int id) {
        for (Post p : posts) if (p.id == id) return p;
        return null;
    }

    /** A user's likes and thanks received on their posts, and their posts and comments. */
    static int[] totals(int idUser) {
        int[] totals = new int[3];
        for (Post p : posts) {
            if (p.idUser != idUser) continue;
            totals[0] += p.likes.size();
            totals[1]++;
            totals[2] += p.thanks.size();
        }
        for (Comment c : comments) if (c.idUser == idUser) totals[1]++;
        return totals;
    }

    /** Topics and comments of every category of forum.json in the language; vid 0 those of the city. */
    private static void categories(Servers.Call call) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Category cat : data("forum.json", Category[].class)) {
            int topics = 0, mess = 0;
            for (Post p : posts) {
                if (p.vid != cat.vid || p.lang != param(call, "lang") || (p.vid == 0 && p.city != param(call, "city"))) continue;
                topics++;
                for (Comment c : comments) if (c.idPost == p.id) mess++;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("vid", cat.vid);
            row.put("mess", mess);
            row.put("topics", topics);
            rows.add(row);
        }
        call.json(rows);
    }

    /** The posts that match, last changed first, a page at a time. */
    private static void posts(Servers.Call call, Predicate<Post> match) throws Exception {
        List<Post> found = new ArrayList<>();
        for (Post p : posts) if (match.test(p)) found.add(p);
        found.sort(Comparator.comparingLong((Post p) -> p.changed).thenComparingInt(p -> p.id).reversed());
        call.json(rows(found));
    }

    /** Posts of a category (0: all) whose title or text holds the query, newest first. */
    private static void search(Servers.Call call) throws Exception {
        String q = call.param("q").trim().toLowerCase(Locale.ROOT);
        List<Post> found = new ArrayList<>();
        for (Post p : posts) {
            if ((param(call, "id") == 0 || p.vid == param(call, "id")) && before(p.created, call) && !q.isEmpty()
                    && (p.title + " " + p.text).toLowerCase(Locale.ROOT).contains(q)) found.add(p);
        }
        found.sort(Comparator.comparingLong((Post p) -> p.created).thenComparingInt(p -> p.id).reversed());
        call.json(rows(found));
    }

    private static List<Map<String, Object>> rows(List<Post> found) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Post p : found.subList(0, Math.min(PAGE, found.size()))) {
            Profiles.Profile author = Profiles.get(p.idUser);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", p.id);
            row.put("id_user", p.idUser);
            row.put("vid", p.vid);
            row.put("title", p.title);
            row.put("descr", p.descr);
            row.put("mess", comments.stream().filter(c -> c.idPost == p.id).count());
            row.put("status", 0);
            row.put("total_thanks", p.thanks.size());
            row.put("city", author.city);
            row.put("country", author.country);
            row.put("anonym", p.anonym);
            row.put("pin", 0);
            row.put("imgs", p.imgs);
            row.put("name_change", Profiles.get(p.lastUser).name);
            row.put("name", author.name);
            row.put("avatar_link", author.avatarLink);
            row.put("baby_info", author.babyInfo);
            row.put("date_created", p.created);
            row.put("last_change", p.changed);
            row.put("like_data", Servers.GSON.toJson(p.likes));
            row.put("thank_data", Servers.GSON.toJson(p.thanks));
            rows.add(row);
        }
        return rows;
    }

    /** The hashtags of the post's title and text. */
    private static void tags(Servers.Call call) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        Post p = post(param(call, "id_post"));
        for (String tag : p == null ? new ArrayList<String>() : p.tags) {
            rows.add(Map.of("name", tag, "id_tag", tagNames.indexOf(tag) + 1));
        }
        call.json(rows);
    }

    /** A post's comments after d, oldest first, a page at a time. */
    private static void thread(Servers.Call call) throws Exception {
        List<Comment> found = new ArrayList<>();
        for (Comment c : comments) if (c.idPost == param(call, "id_post") && c.dat > d(call)) found.add(c);
        call.json(commentRows(found));
    }

    /** A user's comments or the answers they got, newest first, a page at a time before d. */
    private static void comments(Servers.Call call, Predicate<Comment> match) throws Exception {
        List<Comment> found = new ArrayList<>();
        for (Comment c : comments) if (match.test(c) && before(c.dat, call)) found.add(c);
        found.sort(Comparator.comparingLong((Comment c) -> c.dat).thenComparingInt(c -> c.id).reversed());
        call.json(commentRows(found));
    }

    private static List<Map<String, Object>> commentRows(List<Comment> found) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Comment c : found.subList(0, Math.min(PAGE, found.size()))) {
            Profiles.Profile author = Profiles.get(c.idUser);
            Post p = post(c.idPost);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", c.id);
            row.put("id_user", c.idUser);
            row.put("id_author", c.idUser);
            row.put("id_post", c.idPost);
            row.put("title", p.title);
            row.put("vid", p.vid);
            row.put("name", author.name);
            row.put("comment", c.comment);
            row.put("avatar_link", author.avatarLink);
            row.put("dat", c.dat);
            row.put("like_data", "[]");
            row.put("thank_data", "[]");
            row.put("id_recipient", c.idRecipient);
            row.put("recipient", c.idRecipient == 0 ? "" : Profiles.get(c.idRecipient).name);
            row.put("img", "");
            row.put("status", 0);
            row.put("baby_info", author.babyInfo);
            row.put("city", author.city);
            row.put("country", author.country);
            row.put("total_thanks", totals(c.idUser)[2]);
            row.put("del", 0);
            rows.add(row);
        }
        return rows;
    }

    private static void addComment(Servers.Call call) throws Exception {
        Post p = post(param(call, "id_post"));
        if (p == null || param(call, "id_user") == 0 || call.param("comm").trim().isEmpty()) {
            call.json(Map.of("response", false, "text", "The comment was not saved"));
            return;
        }
        Comment c = new Comment();
        c.id = comments.size() + 1;
        c.idUser = param(call, "id_user");
        c.idPost = p.id;
        c.idRecipient = param(call, "id_recipient");
        c.comment = call.param("comm");
        c.dat = now();
        comments.add(c);
        p.changed = c.dat;
        p.lastUser = c.idUser;
        call.json(Map.of("response", true));
    }

    /** Sets (value 1) or takes back (0) a user's like (type 0) or thank (type 1) on a post. */
    private static void vote(Servers.Call call) throws Exception {
        Post p = post(param(call, "id_post"));
        int user = param(call, "id_user");
        if (p == null || user == 0 || (param(call, "type") == 1 && user == p.idUser)) {
            call.json(Map.of("response", false));
            return;
        }
        Set<Integer> voters = param(call, "type") == 0 ? p.likes : p.thanks;
        call.json(Map.of("response", param(call, "value") == 1 ? voters.add(user) : voters.remove(user)));
    }

    /** A file under the forum's folder, or null when the path leads out of it. */
    private static File file(String path) throws Exception {
        File root = Servers.dir("forum").getCanonicalFile();
        File f = new File(root, path).getCanonicalFile();
        return f.toPath().startsWith(root.toPath()) && !f.equals(root) ? f : null;
    }

    /** Keeps a picture of a new post as dir/name and answers that path as its link. */
    private static void upload(Servers.Call call) throws Exception {
        String link = call.param("dir") + "/" + new File(call.param("name")).getName();
        File f = file(link);
        if (f == null || call.param("image").isEmpty()) {
            call.json(Map.of("response", false));
            return;
        }
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), Base64.getMimeDecoder().decode(call.param("image")));
        call.json(Map.of("response", true, "link", link, "name", f.getName()));
    }

    private static void deleteImage(Servers.Call call) throws Exception {
        File f = file(call.param("path"));
        call.json(Map.of("response", f != null && f.delete()));
    }

    private static void image(Servers.Call call) throws Exception {
        File f = file(call.path);
        if (f == null) call.reply(404, "text/plain", new byte[0]);
        else call.file(f, "image/jpeg");
    }

    private static void addPost(Servers.Call call) throws Exception {
        if (param(call, "id_user") == 0 || call.param("title").trim().isEmpty() || call.param("descr2").trim().isEmpty()) {
            call.json(Map.of("response", false, "text", "Sign in and give the post a title and a text"));
            return;
        }
        Post p = new Post();
        p.id = posts.size() + 1;
        p.idUser = p.lastUser = param(call, "id_user");
        p.vid = param(call, "vid");
        p.city = param(call, "city");
        p.lang = param(call, "lang");
        p.anonym = param(call, "anonym");
        p.title = call.param("title");
        p.descr = call.param("descr");
        p.text = call.param("descr2");
        p.imgs = call.param("imgs");
        p.created = p.changed = now();
        Matcher m = TAG.matcher(p.title + " " + p.text);
        while (m.find()) {
            String tag = m.group(1).toLowerCase(Locale.ROOT);
            if (!tagNames.contains(tag)) tagNames.add(tag);
            if (!p.tags.contains(tag)) p.tags.add(tag);
        }
        posts.add(p);
        call.json(Map.of("response", true, "id_post", p.id, "text", ""));
    }
}
