package com.brivovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovia.android.sync.DriveServiceHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
    private final File backups = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Backup/");

    @Before
    public void setUp() throws Exception {
        TestDatabases.reset();
        FirebaseAuth.getInstance().signOut();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Constants.create_folder();
    }

    /** A signed-in user whose wizard is done. */
    private MainActivity signedIn() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("token-1", null));
        sp.edit().putString("drive", "mum@gmail.com").putString("accountName", "mum@gmail.com").putInt("user_id", 7).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(a).clearNextStartedActivities(); // the Google session sign-in of SyncHelper
        return a;
    }

    private View settingsRow(MainActivity a, int position) {
        a.onNavigationItemSelected(a.navigationView.getMenu().findItem(R.id.nav_settings));
        shadowOf(Looper.getMainLooper()).idle();
        return row(a.fragmentManager.findFragmentById(R.id.container).getView().findViewById(R.id.recycler_view), position);
    }

    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(AlertDialog d, int position) {
        ListView list = d.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private long babies() {
        SQLiteDatabase db = new DB(ctx).getReadableDatabase();
        long n = DatabaseUtils.queryNumEntries(db, "BABY");
        db.close();
        return n;
    }

    private void addBaby() {
        SQLiteDatabase db = new DB(ctx).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("NAME", "Lena");
        cv.put("UNIC_ID", "b1");
        db.insert("BABY", null, cv);
        db.close();
    }

    /** Answers the Google sign-in that the activity started, as the sign-in stand-in does on a device with that account. */
    private static void signInAs(String email, Activity caller) {
        Intent signIn = shadowOf(caller).getNextStartedActivity();
        System.setProperty("account", email);
        try {
            SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn).create().get();
            shadowOf(caller).receiveResult(signIn, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        } finally {
            System.clearProperty("account");
        }
    }

    @Test
    public void firstStartOpensTheWizardAndItsSignInStoresTheAccount() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Wizard.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        Wizard wizard = Robolectric.buildActivity(Wizard.class, next).setup().get();
        signInAs("nina@example.com", wizard);
        await(() -> sp.getInt("user_id", 0) != 0);

        assertEquals("nina@example.com", sp.getString("drive", ""));
        assertEquals("nina@example.com", sp.getString("accountName", ""));
        assertEquals(GoogleSignIn.getLastSignedInAccount(ctx).getId(), sp.getString("acc_id", ""));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), sp.getString("id_key", ""));
        assertTrue("user_id from user.php", sp.getInt("user_id", 0) > 0);
        assertEquals(MainActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
        // the wizard is done: the next start stays in MainActivity, signed in to Google and Drive
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        assertNotNull(main.mDriveServiceHelper);
    }

    @Test
    public void mainScreenSignsInToGoogleWhenItsAccountIsMissing() throws Exception {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("token-1", null));
        sp.edit().putString("accountName", "dad@example.com").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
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
        sp.edit().putString("select", "b1").putBoolean("g_drive", true).putLong("db_date", 5).commit();
        MainActivity main = signedIn();
        settingsRow(main, 2).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("", sp.getString("drive", null));
        assertEquals("", sp.getString("select", null));
        assertFalse(sp.getBoolean("g_drive", true));
        assertEquals(0, sp.getLong("db_date", -1));
        assertEquals(1, backups.listFiles().length);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void localBackupZipsBothDatabasesAndRestorePutsThemBack() throws Exception {
        addBaby();
        MainActivity main = signedIn();
        settingsRow(main, 5).performClick();
        File[] zips = backups.listFiles();
        assertEquals(1, zips.length);
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) entries.add(e.getName());
        }
        assertEquals(java.util.Arrays.asList("brivovia.db", "bookmarks.db"), entries);

        ctx.deleteDatabase("brivovia.db");
        assertEquals(0, babies());
        settingsRow(main, 6).performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(zips[0].getName() + " | " + zips[0].length() / 1024 + "Kb",
                ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());
        row(list, 0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, babies());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void driveRestoreListsTheBackupsAndUnzipsThePickedOne() throws Exception {
        addBaby();
        MainActivity main = signedIn();
        settingsRow(main, 5).performClick();
        byte[] zip = Files.readAllBytes(backups.listFiles()[0].toPath());
        ctx.deleteDatabase("brivovia.db");

        List<String> calls = new ArrayList<>();
        MockHttpTransport drive = new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, String url) {
                calls.add(method + " " + url.replaceAll("\\?.*", ""));
                return new MockLowLevelHttpRequest(url) {
                    @Override
                    public LowLevelHttpResponse execute() {
                        MockLowLevelHttpResponse r = new MockLowLevelHttpResponse();
                        if (url.contains("alt=media")) return r.setContent(new java.io.ByteArrayInputStream(zip));
                        return r.setContentType("application/json").setContent(
                                "{\"files\":[{\"id\":\"f1\",\"name\":\"2024_05_01___10_00.zip\",\"size\":\"2048\"}]}");
                    }
                };
            }
        };
        main.mDriveServiceHelper = new DriveServiceHelper(new Drive.Builder(drive, JacksonFactory.getDefaultInstance(), null).build());

        settingsRow(main, 4).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.recycler) != null);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recycler);
        View first = row(list, 0);
        assertEquals("2024_05_01___10_00.zip", ((TextView) first.findViewById(R.id.title)).getText().toString());
        first.performClick();
        await(() -> babies() == 1);

        assertEquals(1, babies());
        assertEquals("GET https://www.googleapis.com/drive/v3/files/f1", calls.get(1));
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void acceptingAnInvitationJoinsTheOwnersDiary() throws Exception {
        addBaby();
        MainActivity main = signedIn();
        settingsRow(main, 0).performClick();
        SettingsFragment2 settings = (SettingsFragment2) main.fragmentManager.findFragmentById(R.id.container);
        callback(settings, "getUserSuccessCallback").onSuccess("{\"response\":true,\"owner\":\"dad@gmail.com\",\"folder\":\"key-dad\",\"rule\":1}");
        press(DialogInterface.BUTTON_POSITIVE);
        callback(settings, "updateSuccessCallback").onSuccess("{\"response\":true}");

        assertTrue(sp.getBoolean("access", false));
        assertEquals("dad@gmail.com", sp.getString("owner", ""));
        assertEquals("key-dad", sp.getString("id_key", ""));
        assertEquals(1, sp.getInt("write", 0));
        assertTrue(sp.getBoolean("sync", false));
        // the own diary is saved aside and cleared
        assertEquals(1, backups.listFiles().length);
        assertFalse(ctx.getDatabasePath("brivovia.db").exists());
    }

    @Test
    public void addingAFamilyMemberNeedsPremium() throws Exception {
        MainActivity main = signedIn();
        settingsRow(main, 0).performClick();
        SettingsFragment2 settings = (SettingsFragment2) main.fragmentManager.findFragmentById(R.id.container);
        callback(settings, "getUserSuccessCallback").onSuccess("{\"response\":false}");
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Premium.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static VolleyCallback2 callback(SettingsFragment2 f, String name) throws Exception {
        Field field = SettingsFragment2.class.getDeclaredField(name);
        field.setAccessible(true);
        return (VolleyCallback2) field.get(f);
    }

    @Test
    public void appStartAsksForAnAndroidBackupAtMostEvery12Hours() {
        sp.edit().putLong("backup_agent", System.currentTimeMillis() - 13 * 3600 * 1000L).commit();
        ((MyApp) RuntimeEnvironment.getApplication()).onCreate();
        assertTrue(shadowOf(new android.app.backup.BackupManager(ctx)).isDataChanged());
        long stamp = sp.getLong("backup_agent", 0);
        assertTrue(stamp > System.currentTimeMillis() - 60000);
    }

    @Test
    public void serverRestoreIsOfferedOnlyWithPremiumOrSharedAccess() {
        sp.edit().putBoolean("premium", false).putBoolean("access", false).commit();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        SettingsFragment f = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceCategory backup = (PreferenceCategory) f.findPreference("backup_cat");
        assertEquals(null, backup.findPreference("recover_server"));

        sp.edit().putBoolean("access", true).commit();
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        f = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(((PreferenceCategory) f.findPreference("backup_cat")).findPreference("recover_server"));
    }

    @Test
    public void weightUnitsSettingChangesThePrefTheEntryDialogsRead() {
        MainActivity main = signedIn();
        View units = settingsRow(main, 9);
        assertEquals(main.getString(R.string.metric), ((TextView) units.findViewById(R.id.subtitle)).getText().toString());
        units.performClick();
        pick(dialog(), 1);

        assertEquals(1, sp.getInt("unit_w", 0));
        assertEquals(main.getString(R.string.empir), ((TextView) settingsRow(main, 9).findViewById(R.id.subtitle)).getText().toString());
    }
}
