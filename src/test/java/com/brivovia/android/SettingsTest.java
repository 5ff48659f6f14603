/*
 * Robolectric tests of the account, backup, sync, family sharing and display settings. They work
 * mostly through the settings list in MainActivity and through the older Settings preference
 * screen. Each test starts from a reset database, a signed-out Firebase user, granted storage
 * permission and an existing backup folder, and the stored Google sign-in is cleared afterwards.
 * All simulated devices share one process, one default preference file and one database, so the
 * device helpers swap ANDROID_ID and clear preferences to act as a new device. Steps that depend
 * on the server are waited for with await on a preference or database change, not on the call
 * itself.
 */
package com.brivovia.android;

import static com.brivovia.android.ForumTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivovia.android.sync.DriveServiceHelper;
import com.brivovia.android.task.MakeRequestTaskBackupSync;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
    /**
     * Local backups are written here as zip files, and tests count its files to tell whether a
     * backup ran.
     */
    private final File backups = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Backup/");

    @Before
    public void setUp() throws Exception {
        TestDatabases.reset();
        FirebaseAuth.getInstance().signOut();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Makes the backup folder so tests can list it even before any backup has run.
        Constants.create_folder();
    }

    @After
    public void signOutOfGoogle() {
        // Clears the stored Google sign-in so the next test starts with no signed-in account.
        com.google.android.gms.auth.api.signin.internal.zzp.zzd(ctx).clear();
    }

    /** A signed-in user whose wizard is done. */
    private MainActivity signedIn() {
        // Signs in to Firebase and fills the account preferences that MainActivity needs to stay
        // open rather than hand over to Wizard.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("token-1", null));
        sp.edit().putString("drive", "mum@gmail.com").putString("accountName", "mum@gmail.com").putInt("user_id", 7).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(a).clearNextStartedActivities(); // the Google session sign-in of SyncHelper
        return a;
    }

    private View settingsRow(MainActivity a, int position) {
        // The rows the tests use are: 0 family sharing, 1 sync, 2 sign out, 3 and 4 Drive backup
        // and restore, 5 and 6 local backup and restore, 7 more settings, 8 night mode, 9 weight
        // units.
        a.onNavigationItemSelected(a.navigationView.getMenu().findItem(R.id.nav_settings));
        shadowOf(Looper.getMainLooper()).idle();
        return row(a.fragmentManager.findFragmentById(R.id.container).getView().findViewById(R.id.recycler_view), position);
    }

    private static View row(RecyclerView list, int position) {
        // Laid out over 1080 by 5000, so every row position used here has a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static AlertDialog dialog() {
        // Idling first lets a dialog that a click posted be shown before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idles after the click so the work the button posts runs before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pick(AlertDialog d, int position) {
        ListView list = d.getListView();
        // performItemClick with a view from the adapter, using the position as the id, reproduces
        // a tap on a dialog list item, so the dialog's item listener runs.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static long babies() {
        // Uses a new DB helper on each call. The 0 asserted after deleteDatabase relies on that
        // helper recreating the database with its tables.
        SQLiteDatabase db = new DB(RuntimeEnvironment.getApplication()).getReadableDatabase();
        long n = DatabaseUtils.queryNumEntries(db, "BABY");
        db.close();
        return n;
    }

    private void addBaby() {
        SQLiteDatabase db = new DB(ctx).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("NAME", "Lena");
        // UNIC_ID b1 matches the select value several tests store.
        cv.put("UNIC_ID", "b1");
        db.insert("BABY", null, cv);
        db.close();
    }

    /** Answers the Google sign-in that the activity started, as the sign-in stand-in does on a device with that account. */
    private static void signInAs(String email, Activity caller) {
        // Takes the sign-in intent off the caller's started list, so the sign-in must be the next
        // activity it started.
        Intent signIn = shadowOf(caller).getNextStartedActivity();
        System.setProperty("account", email);
        try {
            SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn).create().get();
            // Hands the hub's result code and intent to the caller as the result of that started
            // activity.
            shadowOf(caller).receiveResult(signIn, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        } finally {
            // Cleared in finally so the account never carries over into a later sign-in.
            System.clearProperty("account");
        }
    }

    @Test
    public void firstStartOpensTheWizardAndItsSignInStoresTheAccount() throws Exception {
        for (File dir : backups.getParentFile().listFiles()) dir.delete();
        backups.getParentFile().delete(); // no app folders yet, though the storage permission is held
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Wizard.class.getName(), next.getComponent().getClassName());
        // With no account preferences, the main screen starts Wizard and finishes.
        assertTrue(main.isFinishing());

        Wizard wizard = Robolectric.buildActivity(Wizard.class, next).setup().get();
        signInAs("nina@example.com", wizard);
        // user_id comes from the server, so the test waits for it before checking the other
        // preferences.
        await(() -> sp.getInt("user_id", 0) != 0);

        assertEquals("nina@example.com", sp.getString("drive", ""));
        assertEquals("nina@example.com", sp.getString("accountName", ""));
        // acc_id must hold the Google account id and id_key the Firebase user id.
        assertEquals(GoogleSignIn.getLastSignedInAccount(ctx).getId(), sp.getString("acc_id", ""));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), sp.getString("id_key", ""));
        assertTrue("user_id from user.php", sp.getInt("user_id", 0) > 0);
        assertEquals(MainActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
        // the wizard is done: the next start stays in MainActivity, signed in to Google and Drive, and a local backup finds its folder
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        assertNotNull(main.mDriveServiceHelper);
        settingsRow(main, 5).performClick();
        // The local backup on the second start recreates the deleted folder and writes exactly one
        // zip into it.
        assertEquals(1, backups.listFiles().length);
    }

    @Test
    public void mainScreenSignsInToGoogleWhenItsAccountIsMissing() throws Exception {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("token-1", null));
        sp.edit().putString("accountName", "dad@example.com").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // accountName is set but no Google account is signed in, so the screen records google_acc
        // as false and starts a Google sign-in.
        assertFalse(sp.getBoolean("google_acc", true));
        signInAs("dad@example.com", main);
        await(() -> sp.getInt("user_id", 0) != 0);

        assertEquals("dad@example.com", sp.getString("drive", ""));
        assertEquals(GoogleSignIn.getLastSignedInAccount(ctx).getId(), sp.getString("acc_id", ""));
        assertTrue(sp.getBoolean("google_acc", false));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), sp.getString("id_key", ""));
        assertNotNull(main.mDriveServiceHelper);
        assertTrue("user_id from user.php", sp.getInt("user_id", 0) > 0);
    }

    @Test
    public void signOutBacksUpResetsTheAccountAndRestarts() {
        // Values that sign-out must reset: a selected baby, the Drive flag and a Drive backup
        // date.
        sp.edit().putString("select", "b1").putBoolean("g_drive", true).putLong("db_date", 5).commit();
        MainActivity main = signedIn();
        settingsRow(main, 2).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("", sp.getString("drive", null));
        assertEquals("", sp.getString("select", null));
        assertFalse(sp.getBoolean("g_drive", true));
        assertEquals(0, sp.getLong("db_date", -1));
        // Sign-out writes a local backup zip first.
        assertEquals(1, backups.listFiles().length);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TASK starts the restarted main screen with nothing left behind it.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // With drive now empty, the restarted screen sends the user to Wizard.
        assertEquals(Wizard.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void localBackupZipsBothDatabasesAndRestorePutsThemBack() throws Exception {
        addBaby();
        MainActivity main = signedIn();
        settingsRow(main, 5).performClick();
        File[] zips = backups.listFiles();
        assertEquals(1, zips.length);
        // The zip holds both databases, diary first and bookmarks second, with empty entries
        // skipped.
        assertEquals(java.util.Arrays.asList("brivovia.db", "bookmarks.db"), entries(zips[0]));

        ctx.deleteDatabase("brivovia.db");
        assertEquals(0, babies());
        settingsRow(main, 6).performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The restore list titles each zip as its name and its size in whole kilobytes by integer
        // division, so a 5000-byte zip shows as "name | 4Kb".
        assertEquals(zips[0].getName() + " | " + zips[0].length() / 1024 + "Kb",
                ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());
        row(list, 0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        // Confirming the restore brings back the one baby and restarts MainActivity.
        assertEquals(1, babies());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The names of a zip's non-empty entries. */
    private static List<String> entries(File file) throws Exception {
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(file)) {
            // Entries of size 0 are left out. ZipFile gives each size from the zip's central
            // directory.
            for (ZipEntry e : java.util.Collections.list(zip.entries())) if (e.getSize() > 0) entries.add(e.getName());
        }
        return entries;
    }

    @Test
    public void legacyLocalBackupZipsBothDatabasesOnAFirstInstall() throws Exception {
        // Both databases are deleted to play a first install, before either exists.
        ctx.deleteDatabase("brivovia.db");
        ctx.deleteDatabase("bookmarks.db");
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Finds the backup_local preference on the older screen and runs its click listener
        // directly.
        android.preference.Preference local = ((SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference("backup_local");
        local.getOnPreferenceClickListener().onPreferenceClick(local);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> { // until its zip is whole: ZipFile reads the directory written last
            try { return backups.listFiles().length == 1 && entries(backups.listFiles()[0]) != null; } catch (Exception e) { return false; }
        });
        assertEquals(java.util.Arrays.asList("brivovia.db", "bookmarks.db"), entries(backups.listFiles()[0]));
    }

    @Test
    public void driveBackupIsListedAndTheOneRestoredPutsTheDiaryBack() throws Exception {
        addBaby();
        MainActivity main = DriveTest.onDrive("backup@gmail.com");
        // Row 3 uploads a backup to Drive; the test waits for its success toast.
        settingsRow(main, 3).performClick();
        await(() -> main.getString(R.string.backup_success).equals(ShadowToast.getTextOfLatestToast()));
        // The Drive backup also leaves a local zip, whose name the Drive restore list must show.
        String zip = backups.listFiles()[0].getName();
        ctx.deleteDatabase("brivovia.db");

        settingsRow(main, 4).performClick();
        // The restore list is loaded from Drive, so the test waits until the dialog with its
        // recycler is shown.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.recycler) != null);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recycler);
        assertEquals(1, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals(zip, ((TextView) first.findViewById(R.id.title)).getText().toString());
        first.performClick();
        // The restore is asynchronous; the baby count reaching 1 marks it as done.
        await(() -> babies() == 1);

        assertEquals(1, babies());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Plays a device (its ANDROID_ID, fresh prefs) signed in with a Google account; user.php gives its user_id. */
    private MainActivity device(String androidId, String email) throws Exception {
        // Setting ANDROID_ID and clearing preferences makes the same process act as another
        // device. send_user then registers it, and the server's user_id arrives in preferences.
        android.provider.Settings.Secure.putString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, androidId);
        sp.edit().clear().commit();
        MainActivity a = DriveTest.onDrive(email);
        a.send_user();
        await(() -> sp.getInt("user_id", 0) != 0);
        return a;
    }

    /** Opens family sharing (settings row 0); with no invitation pending, the server's user list. */
    private RecyclerView familyList(MainActivity a) throws Exception {
        // Keeps the dialog shown before the click so the wait can tell the new family dialog apart
        // from it.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        settingsRow(a, 0).performClick();
        await(() -> listLoaded(before));
        return ShadowDialog.getLatestDialog().findViewById(R.id.list);
    }

    /** A dialog newer than before is the family list, and its users have come. */
    private static boolean listLoaded(android.app.Dialog before) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // A missing or unchanged latest dialog, or one without a progress view, counts as not
        // loaded; loading ends when the progress view is GONE.
        View progress = d == null || d == before ? null : d.findViewById(R.id.progress);
        return progress != null && progress.getVisibility() == View.GONE;
    }

    private static List<com.brivovia.android.Items.UserRecord> users(MainActivity a) {
        // The family list's users are held by the SettingsFragment2 now in the container.
        return ((SettingsFragment2) a.fragmentManager.findFragmentById(R.id.container)).users;
    }

    @Test
    public void familySharingInviteAcceptAndRemove() throws Exception {
        MainActivity dad = device("device-dad", "dad@gmail.com");
        // Premium lets the owner invite; addingAFamilyMemberNeedsPremium covers the path without
        // it.
        sp.edit().putBoolean("premium", true).commit();
        await(() -> !sp.getString("drive_id", "").isEmpty()); // the diary's Drive folder, found or made by SyncHelper
        // The owner's family key, Drive folder and user id are saved here, because acting as the
        // other device clears preferences.
        String family = sp.getString("id_key", ""), folder = sp.getString("drive_id", "");
        int dadId = sp.getInt("user_id", 0);
        RecyclerView list = familyList(dad);
        boolean[] told = {false};
        // The observer records an onChanged call, which shows the open list was refreshed and not
        // only its backing users list.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        // The family dialog's neutral button opens the invite dialog.
        press(DialogInterface.BUTTON_NEUTRAL);
        AlertDialog invite = dialog();
        ((EditText) invite.findViewById(R.id.account)).setText("Gran@gmail.com");
        ((RadioButton) invite.findViewById(R.id.write)).setChecked(true);
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> users(dad).size() == 2 && told[0]); // the open list is told of the new row
        // The account, typed in mixed case, is shown lower-cased in row 1.
        assertEquals("gran@gmail.com", ((TextView) row(list, 1).findViewById(R.id.name)).getText().toString());

        // the invited user's device: the invitation is waiting; accepting joins the owner's diary
        MainActivity gran = device("device-gran", "gran@gmail.com");
        // The invited device gets a diary of its own, which is saved aside and cleared when she
        // accepts.
        addBaby();
        android.app.Dialog list1 = ShadowDialog.getLatestDialog();
        settingsRow(gran, 0).performClick();
        // With an invitation pending, the family row shows the invitation instead of the user
        // list, so the wait is only for a new dialog.
        await(() -> ShadowDialog.getLatestDialog() != list1);
        assertEquals(String.format(gran.getString(R.string.msg_accept), "dad@gmail.com"),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // The wait is on access; the other shared-diary preferences are checked once it is set.
        await(() -> sp.getBoolean("access", false));
        assertEquals("dad@gmail.com", sp.getString("owner", ""));
        assertEquals(family, sp.getString("id_key", ""));
        assertEquals(1, sp.getInt("write", 0));
        assertTrue(sp.getBoolean("connect", false) && sp.getBoolean("sync", false));
        // the own diary is saved aside and cleared
        assertEquals(1, backups.listFiles().length);
        assertFalse(ctx.getDatabasePath("brivovia.db").exists());

        // back on the owner's device: removing the user takes her off the list
        sp.edit().clear().putString("drive", "dad@gmail.com").putInt("user_id", dadId).putString("id_key", family).putString("drive_id", folder).commit();
        android.provider.Settings.Secure.putString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "device-dad");
        list = familyList(dad);
        // Row 1 is the invited user, now marked as accepted.
        assertTrue(users(dad).get(1).accept);
        row(list, 1).findViewById(R.id.delete).performClick();
        // Confirming the delete removes her on the server, and the list shrinks back to the owner
        // alone.
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> users(dad).size() == 1);
    }

    @Test
    public void addingAFamilyMemberNeedsPremium() throws Exception {
        MainActivity main = device("device-mum", "mum@gmail.com");
        familyList(main);
        press(DialogInterface.BUTTON_NEUTRAL);
        // Without premium, the neutral button opens the Premium screen instead of the invite
        // dialog.
        assertEquals(Premium.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Logs a nappy change through its dialog; the sync that its save starts (premium, sync on) sends it. */
    private String syncedNappy() throws Exception {
        // Opens the nappy entry screen as a new entry of vid 15, given both the id and ids extras.
        Intent entry = new Intent(ctx, com.brivovia.android.dialogs.Nappy.class).putExtra("vid", 15).putExtra("id", 0).putExtra("ids", "");
        shadowOf(Robolectric.buildActivity(com.brivovia.android.dialogs.Nappy.class, entry).setup().get()).clickMenuItem(R.id.ok);
        // The saved row is found through UPD=1, the mark for a row not yet synced.
        String id = main("UNIC_ID", "VID=15 AND UPD=1");
        // Fires the scheduled sync alarm's PendingIntent now instead of waiting for its time.
        shadowOf((android.app.AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        await(() -> "0".equals(main("UPD", "UNIC_ID=?", id))); // the server has answered: marked as synced
        return id;
    }

    /** A column of the MAIN row that meets the condition, or null if there is none. */
    private String main(String column, String where, String... args) {
        SQLiteDatabase db = new DB(ctx).getReadableDatabase();
        try {
            // column and where are pasted into the SQL, and args fill only its ? marks.
            // stringForQuery throws SQLiteDoneException when no row matches, which is turned into
            // null below.
            return DatabaseUtils.stringForQuery(db, "SELECT " + column + " FROM MAIN WHERE " + where, args);
        } catch (android.database.sqlite.SQLiteDoneException e) {
            return null;
        } finally {
            db.close();
        }
    }

    /** A new device of the same account: no diary of its own yet; premium is set by the test. */
    private MainActivity secondDevice(String androidId, String email) throws Exception {
        // The diary file is deleted before the reset, so the second device holds none of the first
        // device's rows.
        ctx.deleteDatabase("brivovia.db");
        TestDatabases.reset();
        MainActivity a = device(androidId, email);
        // Premium and sync are set after device, because device clears preferences.
        sp.edit().putBoolean("premium", true).putBoolean("sync", true).commit();
        return a;
    }

    @Test
    public void syncedRowsReachASecondDeviceOfTheAccount() throws Exception {
        device("device-eve-1", "eve@gmail.com");
        // select b1 matches the baby that addBaby writes next.
        sp.edit().putBoolean("premium", true).putBoolean("sync", true).putString("select", "b1").commit();
        addBaby();
        String first = syncedNappy(); // its sync also puts the diary on Drive (sync_db)
        await(() -> sp.getLong("new_device_db_date", 0) != 0); // that upload is done
        String second = syncedNappy(); // after that upload: it reaches other devices through the server only

        secondDevice("device-eve-2", "eve@gmail.com");
        // what the push that send_notifi_sync asks for would start (FCM can't reach the app here)
        new com.brivovia.android.sync.SyncBroad().onReceive(ctx, new Intent(ctx, com.brivovia.android.sync.SyncBroad.class));
        await(() -> sp.getLong("new_device_db_date", 0) != 0); // the diary's copy on Drive is in place (read it only then)
        await(() -> main("UNIC_ID", "UNIC_ID=?", second) != null);
        // Both rows have reached the second device: the one in the Drive copy and the one sent
        // through the server.
        assertEquals(first, main("UNIC_ID", "UNIC_ID=?", first));
        assertEquals(second, main("UNIC_ID", "UNIC_ID=?", second));
    }

    @Test
    public void serverBackupIsRestoredOnASecondDevice() throws Exception {
        MainActivity first = device("device-ann-1", "ann@gmail.com");
        sp.edit().putBoolean("premium", true).putBoolean("sync", true).putString("select", "b1").commit();
        addBaby();
        new DbBookmark(ctx).getWritableDatabase().close(); // the bookmarks database, made on first use
        // Runs a server backup with the first device's activity; db_date being set marks it as
        // done.
        new MakeRequestTaskBackupSync(null, first, false, true).execute();
        await(() -> sp.getLong("db_date", 0) != 0);
        String later = syncedNappy(); // synced after the backup

        // the server restore is offered with premium
        secondDevice("device-ann-2", "ann@gmail.com");
        // The new device starts with no baby.
        assertEquals(0, babies());
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        android.preference.Preference restore = ((SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference("recover_server");
        // Clicks recover_server through its listener and confirms; the screen finishes once the
        // restore is done.
        restore.getOnPreferenceClickListener().onPreferenceClick(restore);
        press(DialogInterface.BUTTON_POSITIVE);
        await(settings::isFinishing);

        // Both the backed-up baby and the nappy synced after the backup are present.
        assertEquals(1, babies());
        assertEquals(later, main("UNIC_ID", "UNIC_ID=?", later));
    }

    @Test
    public void appStartAsksForAnAndroidBackupAtMostEvery12Hours() {
        // 13 hours ago is past the 12-hour limit, so onCreate must ask for a backup.
        sp.edit().putLong("backup_agent", System.currentTimeMillis() - 13 * 3600 * 1000L).commit();
        ((MyApp) RuntimeEnvironment.getApplication()).onCreate();
        assertTrue(shadowOf(new android.app.backup.BackupManager(ctx)).isDataChanged());
        long stamp = sp.getLong("backup_agent", 0);
        // The stamp is moved to now, within a minute, so it becomes the new point the 12 hours are
        // counted from.
        assertTrue(stamp > System.currentTimeMillis() - 60000);
    }

    @Test
    public void serverRestoreIsOfferedOnlyWithPremiumOrSharedAccess() {
        sp.edit().putBoolean("premium", false).putBoolean("access", false).commit();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        SettingsFragment f = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceCategory backup = (PreferenceCategory) f.findPreference("backup_cat");
        // With neither premium nor access, recover_server is left out of the backup category.
        assertEquals(null, backup.findPreference("recover_server"));

        sp.edit().putBoolean("access", true).commit();
        MainActivity main = signedIn();
        // access alone is enough; this time the older screen is reached from row 7 of the settings
        // list.
        settingsRow(main, 7).performClick(); // "More settings" opens this screen
        Intent legacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), legacy.getComponent().getClassName());
        settings = Robolectric.buildActivity(Settings.class, legacy).setup().get();
        f = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        android.preference.Preference restore = ((PreferenceCategory) f.findPreference("backup_cat")).findPreference("recover_server");
        assertNotEquals(settings.getString(R.string.s195), restore.getTitle().toString()); // a title, not the dialog's question
    }

    @Test
    public void syncSwitchShowsOffOnAFirstStartAndTurnedOnSchedulesTheSync() {
        sp.edit().putBoolean("premium", true).commit();
        android.widget.CompoundButton sync = settingsRow(signedIn(), 1).findViewById(R.id.sw);
        // The switch shows off on a first start, even with premium.
        assertFalse(sync.isChecked());
        // Marks the switch pressed before the click, as a real tap would leave it.
        sync.setPressed(true);
        sync.performClick();
        assertTrue(sp.getBoolean("sync", false));
        // Turning sync on schedules an alarm.
        assertNotNull(shadowOf((android.app.AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void nightModeDarkShowsOnTheRestartedMainScreen() {
        MainActivity main = signedIn();
        settingsRow(main, 8).performClick();
        // Choosing item 1 of the night mode list restarts MainActivity.
        pick(dialog(), 1);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The restarted screen's configuration carries the night flag.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, again.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void weightUnitsSettingChangesThePrefTheEntryDialogsRead() {
        MainActivity main = signedIn();
        View units = settingsRow(main, 9);
        // The subtitle shows the current unit, metric when nothing is set.
        assertEquals(main.getString(R.string.metric), ((TextView) units.findViewById(R.id.subtitle)).getText().toString());
        units.performClick();
        pick(dialog(), 1);

        // Item 1 stores unit_w as 1, and the row's subtitle changes to the empirical unit.
        assertEquals(1, sp.getInt("unit_w", 0));
        assertEquals(main.getString(R.string.empir), ((TextView) settingsRow(main, 9).findViewById(R.id.subtitle)).getText().toString());
    }
}
