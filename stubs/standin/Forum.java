// Part of the server stand-in (Servers): the articles feed and its comments, the forum and its
// profiles, the daily tips, the place search and the pictures and audio the resources name.
package standin;

final class Forum {
    private Forum() {
    }

    static void register() {
    }
}
