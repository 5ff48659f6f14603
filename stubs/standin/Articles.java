// Part of the server stand-in (Servers): the articles feed of articles.json with the likes and
// comments the app sends, the daily tips of tips.json, and the pictures and audio the resources
// name (img.example, media.example), served as the project's placeholder files.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Articles {
    /** An article of articles.json. */
    static final class Article {
        int id, lang, cat, age;
        String title, descr, source, imgs;
        long dat;
    }

    /** A daily tip of tips.json. */
    static final class Tip {
        int id, lang;
        String title, descr, imgs;
    }

    private static final class Comment {
        int id, uid, idArt;
        String comment;
        long dat;
    }

    private static final String[] PICTURES = {"ic_sleep.jpg", "ic_stroll.jpg", "temp.jpg", "vacc.jpg", "symp.jpg"};
    private static final int PAGE = 20;
    private static final Map<Integer, Integer> likes = new HashMap<>();
    private static final List<Comment> comments = new ArrayList<>();

    private Articles() {
    }

    static void register() {
        Forum.route("/get_articles2.php", Articles::feed, "www.pinapp.example");
        Forum.route("/set_like.php", call -> like(call, 1), "www.pinapp.example");
        Forum.route("/unset_like.php", call -> like(call, -1), "www.pinapp.example");
        Forum.route("/get_comments.php", Articles::getComments, "api.example");
        Forum.route("/add_comment.php", Articles::addComment, "api.example");
        Forum.route("/notifi.php", Articles::tip, "www.news-service.example");
        Servers.route("/", call -> call.file(new File("src/main/assets/img", placeholder(call.path)), "image/jpeg"), "img.example");
        Servers.route("/", call -> call.file(new File("src/main/res/raw/song_2.wav"), "audio/wav"), "media.example");
        // URLConnection.getContent() of a picture gives its stream on Android (ReciverServ reads a
        // tip's picture so); the JVM's desktop handlers would give an image producer instead
        URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
            @Override
            public Object getContent(URLConnection connection) throws IOException {
                return connection.getInputStream();
            }
        });
    }

    /** One of the plain coloured placeholder pictures, the same one for the same path. */
    static String placeholder(String path) {
        return PICTURES[Math.floorMod(path.hashCode(), PICTURES.length)];
    }

    /**
     * The articles of a language older than d (all when d is 0), of category k and age a (0: any;
     * age 4 suits every age), or with f=1 only those of the ids arr[]; newest first, a page at a time.
     */
    private static void feed(Servers.Call call) throws Exception {
        int lang = Integer.parseInt(call.param("lang")), k = Integer.parseInt(call.param("k"));
        int a = Integer.parseInt(call.param("a"));
        long d = Forum.d(call);
        List<String> ids = call.params("arr[]");
        List<Map<String, Object>> page = new ArrayList<>();
        List<Article> articles = Forum.data("articles.json", Article[].class);
        articles.sort(Comparator.comparingLong((Article art) -> art.dat).reversed());
        for (Article art : articles) {
            boolean match = art.lang == lang && (k == 0 || art.cat == k) && (a == 0 || art.age == a || art.age == 4)
                    && (d == 0 || art.dat < d) && (!call.param("f").equals("1") || ids.contains(String.valueOf(art.id)));
            if (!match || page.size() == PAGE) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", art.id);
            row.put("cat", art.cat);
            row.put("likes", likes.getOrDefault(art.id, 0));
            row.put("mess", comments.stream().filter(c -> c.idArt == art.id).count());
            row.put("age", art.age);
            row.put("title", art.title);
            row.put("descr", art.descr);
            row.put("source", art.source);
            row.put("imgs", art.imgs);
            row.put("dat", art.dat);
            page.add(row);
        }
        call.json(page);
    }

    private static void like(Servers.Call call, int change) throws Exception {
        likes.merge(Integer.parseInt(call.param("id_art")), change, (n, c) -> Math.max(0, n + c));
        call.text("");
    }

    /** An article's comments, oldest first, with the name and avatar of their authors' profiles. */
    private static void getComments(Servers.Call call) throws Exception {
        int idArt = Integer.parseInt(call.param("id_art"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Comment c : comments) {
            if (c.idArt != idArt) continue;
            Profiles.Profile author = Profiles.get(c.uid);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("uid", c.uid);
            row.put("id", c.id);
            row.put("name", author.name);
            row.put("comment", c.comment);
            row.put("avatar_link", author.avatarLink);
            row.put("dat", c.dat);
            rows.add(row);
        }
        call.json(rows);
    }

    /** Keeps a comment of a signed-in forum user; the answer is shown as a toast when not empty. */
    private static void addComment(Servers.Call call) throws Exception {
        Comment c = new Comment();
        c.uid = Integer.parseInt(call.param("id_user"));
        if (c.uid == 0) {
            call.text("Sign in to comment");
            return;
        }
        c.id = comments.size() + 1;
        c.idArt = Integer.parseInt(call.param("id_art"));
        c.comment = call.param("comm");
        c.dat = Forum.now();
        comments.add(c);
        call.text("");
    }

    /** The tip of the day d (unix seconds) among the tips of the language, as a list of one. */
    private static void tip(Servers.Call call) throws Exception {
        int lang = Integer.parseInt(call.param("lang"));
        List<Tip> tips = new ArrayList<>();
        for (Tip tip : Forum.data("tips.json", Tip[].class)) {
            if (tip.lang == lang) tips.add(tip);
        }
        long day = Forum.d(call) / 86400;
        call.json(tips.isEmpty() ? tips : List.of(tips.get((int) (day % tips.size()))));
    }
}
