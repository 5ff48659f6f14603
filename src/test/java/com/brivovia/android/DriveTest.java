/*
 * Robolectric tests of the Google Drive features on a device signed in through onDrive. They cover
 * a note's photo uploaded and downloaded again, a queued upload for a missing note not blocking
 * the queue, a backup restored through the Wizard on a wiped device, and a family member finding
 * the owner's Drive folders. onDrive sets up the account, the Play services sign-in, the Firebase
 * credential and the preferences, then starts MainActivity; the Drive folder ids then appear in
 * the preferences that awaitFolders polls. Uploads run by firing the alarm AddNote schedules for
 * UploadMedia, and the stored Google sign-in is cleared after each test.
 */
package com.brivovia.android;

import static com.brivovia.android.ForumTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.brivovia.android.Items.ImageItem;
import com.brivovia.android.dialogs.AddNote;
import com.brivovia.android.sync.UploadMedia;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The Drive jobs against the Drive stand-in, each test with its own Google accounts. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest extends LogTestBase {

    @After
    public void signOutOfGoogle() {
        // Clears the sign-in that onDrive stored through the same zzp.zzd object, so the next
        // test, or the wiped device in the wizard test, starts with no stored account.
        zzp.zzd(context).clear();
    }

    /** A Google account as the sign-in answers it: id, ID token (a JWT with sub and email), e-mail. */
    static GoogleSignInAccount account(String email) throws Exception {
        // Builds a three-part token "h.<payload>.s" whose middle part is the URL-safe, unpadded
        // Base64 of a JSON object with sub and email; the outer parts are fixed text.
        String token = "h." + android.util.Base64.encodeToString(("{\"sub\":\"g-" + email + "\",\"email\":\"" + email + "\"}").getBytes(),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING) + ".s";
        // The id is "g-" plus the e-mail, the same value as the token's sub, so the account id and
        // the token subject agree.
        return GoogleSignInAccount.zaa("{\"id\":\"g-" + email + "\",\"tokenId\":\"" + token + "\",\"email\":\"" + email + "\","
                + "\"displayName\":\"" + email + "\",\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[]}");
    }

    /**
     * MainActivity of a device signed in with a Google account whose wizard is done: the account
     * is on the device, Play services keep it as the last signed-in one (as their sign-in does),
     * Firebase is signed in with its ID token. SyncHelper then opens the Drive session.
     */
    static MainActivity onDrive(String email) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        GoogleSignInAccount account = account(email);
        // Puts the account on the device's AccountManager with type com.google.
        shadowOf(AccountManager.get(ctx)).addAccount(new Account(email, "com.google"));
        zzp.zzd(ctx).zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null));
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("drive", email).putString("accountName", email).commit();
        // Storage access is granted before the app's folders are created and MainActivity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Constants.create_folder();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what MainActivity posted to the main looper during start-up before the activity is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private void awaitFolders() throws InterruptedException {
        // The Drive work runs off the main thread, so the three folder ids are polled rather than
        // read once.
        await(() -> !sp.getString("image_drive_id", "").isEmpty() && !sp.getString("video_drive_id", "").isEmpty()
                && !sp.getString("photo_drive_id", "").isEmpty());
    }

    private ImageItem notePhoto() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The note saved by saveNoteAndRunItsUpload has VID 1. Its SOURCE column holds a Gson
        // array of ImageItem, and the first element is the note's photo.
        Cursor c = db.query("MAIN", new String[]{"SOURCE"}, "VID=1", null, null, null, null);
        c.moveToFirst();
        ImageItem item = new Gson().fromJson(c.getString(0), ImageItem[].class)[0];
        // The cursor and database are closed before returning, keeping openDatabase and
        // closeDatabase paired, because await calls this repeatedly.
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return item;
    }

    /** Saves a new note with the photo and sends the alarm AddNote set, which runs the upload, until its Drive id is in. */
    private void saveNoteAndRunItsUpload(String title, File photo) throws Exception {
        AddNote note = Robolectric.buildActivity(AddNote.class, new Intent(context, AddNote.class).putExtra("vid", 1).putExtra("id", 0)).setup().get();
        ((EditText) note.findViewById(R.id.title)).setText(title);
        // Hands the photo's file URI to AddNote as the result of its request 2000.
        note.onActivityResult(2000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        note.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        // Only alarms whose saved intent targets UploadMedia are fired; the others stay scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (UploadMedia.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) alarm.operation.send();
        }
        // path_firebase stays empty until the upload records the photo's Drive id.
        await(() -> !notePhoto().path_firebase.isEmpty());
    }

    @Test
    public void aNotesPhotoGoesToDriveAndComesBackWhenItIsGoneFromTheDevice() throws Exception {
        onDrive("photos@gmail.com");
        awaitFolders();
        File photo = photo("smile.jpg", "first smile");
        saveNoteAndRunItsUpload("First smile", photo);
        ImageItem uploaded = notePhoto();
        assertNotEquals("", uploaded.path_firebase);

        // gone from the device: on the next start the log showing the note downloads it again
        photo.delete();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list(again.fragmentManager.findFragmentById(R.id.container).getView(), R.id.recycler);
        // The download is expected under Rainbow/Photos on external storage, named after the
        // item's url with a .jpeg suffix.
        File back = new File(Environment.getExternalStorageDirectory(), "Rainbow/Photos/" + uploaded.url + ".jpeg");
        await(() -> back.length() > 0);
        // Content equal to what the deleted file held shows the file came back from Drive.
        assertArrayEquals("first smile".getBytes(), Files.readAllBytes(back.toPath()));
    }

    @Test
    public void aQueuedPhotoOfANoteThatIsGoneDoesNotHoldUpTheNextUpload() throws Exception {
        onDrive("queue@gmail.com");
        awaitFolders();
        File photo = photo("walk.jpg", "walk");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Queues an upload row whose note id matches no note, ahead of the new note's upload.
        db.insert("MEDIA_DRIVE", null, DB.getMedia("old", photo.getPath(), "", "no-such-note", 2, 1, 0));
        DatabaseManager.getInstance().closeDatabase();
        saveNoteAndRunItsUpload("A walk", photo);
        db = DatabaseManager.getInstance().openDatabase();
        // Both rows are gone afterwards: the orphan row did not block the queue, and the new
        // photo's row was removed once uploaded.
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db, "MEDIA_DRIVE"));
        DatabaseManager.getInstance().closeDatabase();
    }

    @Test
    public void theWizardsRecoverRestoresABackupFromDrive() throws Exception {
        MainActivity main = onDrive("wizard@gmail.com");
        // The backup runs in the background, and the success toast is the sign that it reached
        // Drive.
        main.create_backup();
        await(() -> main.getString(R.string.backup_success).equals(ShadowToast.getTextOfLatestToast()));
        // a new device, with nothing but the Google account on it
        signOutOfGoogle();
        FirebaseAuth.getInstance().signOut();
        sp.edit().clear().commit();
        context.deleteDatabase("brivovia.db");
        // Storage access is denied so GoogleDrive has to ask for it, which the test answers below.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Wizard wizard = Robolectric.buildActivity(Wizard.class).setup().get();
        // the sign-in the wizard starts at once is cancelled, which leaves its buttons
        wizard.onActivityResult(9001, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.CANCELED)));
        assertFalse(wizard.isFinishing());
        wizard.findViewById(R.id.recover).performClick();
        // The recover button starts the sign-in again; its result is delivered by hand with the
        // account that owns the backup.
        wizard.onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account("wizard@gmail.com")));
        shadowOf(Looper.getMainLooper()).idle();
        // Kept to tell the source choice apart from the backup list that replaces it later.
        android.app.Dialog choice = ShadowDialog.getLatestDialog();
        SettingsTest.pick((AlertDialog) ShadowDialog.getLatestDialog(), 1); // from Google Drive
        Intent next;
        // Skips other started activities until the GoogleDrive intent, which is then used to build
        // the screen so its extras are kept.
        do next = shadowOf(wizard).getNextStartedActivity(); while (!next.getComponent().getClassName().equals(GoogleDrive.class.getName()));
        GoogleDrive drive = Robolectric.buildActivity(GoogleDrive.class, next).setup().get();
        // Grants exactly what GoogleDrive requested, then reports two grants back under its
        // request code 1003.
        String[] asked = shadowOf(drive).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        drive.onRequestPermissionsResult(1003, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        await(() -> ShadowDialog.getLatestDialog() != choice); // the list of the backups on Drive
        SettingsTest.pick((AlertDialog) ShadowDialog.getLatestDialog(), 0);
        // The restored database holds two babies; the wait covers the download and restore running
        // in the background.
        await(() -> SettingsTest.babies() == 2);

        assertEquals(2, SettingsTest.babies());
        // After restoring, GoogleDrive moves on to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(drive).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFamilyMemberAddedInSettingsFindsTheOwnersFolders() throws Exception {
        MainActivity owner = onDrive("owner@gmail.com");
        awaitFolders();
        // The owner's Drive folder id, photo folder id and diary key, compared on the member's
        // device below.
        String folder = sp.getString("drive_id", ""), photos = sp.getString("photo_drive_id", ""), key = sp.getString("id_key", "");
        owner.onNavigationItemSelected(owner.navigationView.getMenu().findItem(R.id.nav_settings));
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment2 settings = (SettingsFragment2) owner.fragmentManager.findFragmentById(R.id.container);
        sp.edit().putBoolean("premium", true).commit(); // adding a member is for premium owners only
        // With empty values, add_rule opens the dialog for a new member, which is then read back
        // as the latest dialog.
        settings.add_rule("", false, 0, "");
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.account)).setText("dad@gmail.com");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drive answered the permission: the fragment goes on to tell the app's server
        await(() -> {
            try {
                // The callback field is read by reflection; a non-null value ends the wait.
                return ForumTestSupport.field(settings, "addUserSuccessCallback") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // dad's device after he accepted: the owner's diary key, shared access
        signOutOfGoogle();
        // Shared access to the owner's account with the owner's key; no folder ids are set, so the
        // member's device has to find them.
        sp.edit().clear().putBoolean("access", true).putString("owner", "owner@gmail.com").putString("id_key", key).commit();
        onDrive("dad@gmail.com");
        awaitFolders();
        // The member's folder ids equal the owner's, so the owner's folders were found rather than
        // new ones created.
        assertEquals(folder, sp.getString("drive_id", ""));
        assertEquals(photos, sp.getString("photo_drive_id", ""));
    }
}
