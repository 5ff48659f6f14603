// Part of the server stand-in (Servers): the app's own backend scripts (users, family sharing,
// sync and server backups).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Backend {
    /** Users by e-mail; a user's id is its position + 1. */
    private static final List<String> users = new ArrayList<>();

    private Backend() {
    }

    static void register() {
        Servers.route("/user.php", Backend::user, "api.example", "apps.example");
    }

    /** Registers the Google user (once by e-mail) and answers its id as [{id}]. */
    private static synchronized void user(Servers.Call call) throws Exception {
        String email = call.param("email");
        if (!users.contains(email)) users.add(email);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", users.indexOf(email) + 1);
        call.json(List.of(user));
    }
}
