// Part of the server stand-in (Servers): the forum profiles (what set_*.php and set_avatar.php
// send, answered by get_profile.php) and the place search of api.geonames.org.
package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

final class Profiles {
    /** One forum user as the profile edits left it. */
    static final class Profile {
        String name = "", about = "", telephone = "", publicEmail = "", avatarLink = "", babyInfo = "";
        String country = "", city = "";
    }

    /** A place of the data file places.json, in the fields of geonames' answer. */
    static final class Place {
        int geonameId;
        String name, countryName, adminName1;
    }

    private static final Map<Integer, Profile> profiles = new HashMap<>();

    private Profiles() {
    }

    static void register() {
        Forum.route("/get_profile.php", Profiles::getProfile, "api.example");
        Forum.route("/set_about.php", call -> edit(call, p -> p.about = call.param("text")), "api.example");
        Forum.route("/set_phone.php", call -> edit(call, p -> p.telephone = call.param("phone")), "api.example");
        Forum.route("/set_email.php", call -> edit(call, p -> p.publicEmail = call.param("public_email")), "api.example");
        Forum.route("/set_name.php", call -> edit(call, p -> p.name = call.param("name")), "api.example");
        Forum.route("/set_baby.php", call -> edit(call, p -> p.babyInfo = call.param("text")), "api.example");
        Forum.route("/set_city.php", call -> edit(call, p -> {
            p.country = call.param("country");
            p.city = call.param("city");
        }), "api.example");
        Forum.route("/set_avatar.php", Profiles::setAvatar, "api.example");
        Forum.route("/add_default_baby_info.php", Profiles::defaultBabies, "forum-api.example");
        Forum.route("/searchJSON", Profiles::searchPlaces, "api.geonames.org");
    }

    /** The user's profile; an id never seen before starts empty. */
    static Profile get(int id) {
        return profiles.computeIfAbsent(id, k -> new Profile());
    }

    /** Applies an edit to the profile of id_user and answers {response:true}. */
    private static void edit(Servers.Call call, Consumer<Profile> change) throws Exception {
        change.accept(get(Integer.parseInt(call.param("id_user"))));
        call.json(Map.of("response", true));
    }

    private static void getProfile(Servers.Call call) throws Exception {
        int id = Integer.parseInt(call.param("id"));
        Profile p = get(id);
        int[] totals = Forum.totals(id);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", p.name);
        row.put("about", p.about);
        row.put("telephone", p.telephone);
        row.put("public_email", p.publicEmail);
        row.put("avatar_link", p.avatarLink);
        row.put("baby_info", p.babyInfo);
        row.put("total_likes", totals[0]);
        row.put("total_mess", totals[1]);
        row.put("total_thanks", totals[2]);
        row.put("status", 0);
        row.put("country", p.country);
        row.put("city", p.city);
        call.json(List.of(row));
    }

    /** Keeps the uploaded JPEG as the user's avatar and answers the link it is served at. */
    private static void setAvatar(Servers.Call call) throws Exception {
        String name = new File(call.param("name")).getName();
        byte[] image = Base64.getMimeDecoder().decode(call.param("image"));
        Files.write(new File(Servers.dir("forum/avatars"), name).toPath(), image);
        Profile p = get(Integer.parseInt(call.param("id_user")));
        p.avatarLink = "http://forum.example/avatars/" + name;
        call.json(Map.of("response", true, "link", p.avatarLink));
    }

    /** The children of the device's diary, kept as the profile's children until the user sets them. */
    private static void defaultBabies(Servers.Call call) throws Exception {
        Profile p = get(Integer.parseInt(call.param("id_user")));
        if (p.babyInfo.isEmpty()) p.babyInfo = call.param("babys");
        call.json(Map.of("response", true));
    }

    /** Places of places.json whose name holds the query, at most maxRows. */
    private static void searchPlaces(Servers.Call call) throws Exception {
        String q = call.param("q").trim().toLowerCase(Locale.ROOT);
        int max = call.param("maxRows").isEmpty() ? 10 : Integer.parseInt(call.param("maxRows"));
        List<Place> found = new ArrayList<>();
        for (Place place : Forum.data("places.json", Place[].class)) {
            if (!q.isEmpty() && place.name.toLowerCase(Locale.ROOT).contains(q) && found.size() < max) found.add(place);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("totalResultsCount", found.size());
        answer.put("geonames", found);
        call.json(answer);
    }
}
