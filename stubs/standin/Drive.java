// Part of the server stand-in (Servers): the part of Google Drive v3 that the app's Drive code
// uses through the real Drive client, with the files kept in a folder.
package standin;

final class Drive {
    private Drive() {
    }

    static void register() {
    }
}
