package com.brivovia.android;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app from its launcher intent and follows the activities it starts as the device would:
 * an activity started for a result (the Google sign-in) hands its result back to its caller, a
 * permission asked for is granted. Then it prints the texts on the screen that comes up and saves it
 * as target/start.png (README: "Start the app"). A first start opens the sign-in wizard;
 * -Daccount=<e-mail> is the Google account the sign-in stand-in answers with, and -Dopen=<n> then
 * also picks the drawer's entry n (0 the log ... 11-15 the five reports ... 17 help) and follows
 * the activity it opens; it prints each activity started, and the texts of a dialog shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ShowStart {
    /** The activities started; the device keeps them until it destroys them. */
    private final List<Activity> activities = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String account = System.getProperty("account");
        // the device's part: its id, and the Google account that is on it
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1d0e7c3b2f4a69");
        if (account != null) shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        // the lullaby and white noise screens bind the app's player services, as on a device
        for (Class<? extends android.app.Service> c : java.util.Arrays.asList(NotificationService.class, NotificationService2.class, NotificationService3.class)) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, c),
                    new android.content.ComponentName(app, c), Robolectric.buildService(c).create().get().onBind(null));
        }
        Activity activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.brivovia.android", Splash.class.getName()));
        String open = System.getProperty("open");
        for (int i = 0; i < 20; i++) {
            settle();
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next == null && activity instanceof MainActivity && open != null) { // the user picks that drawer entry
                ((MainActivity) activity).onNavigationItemSelected(entry(((MainActivity) activity).navigationView.getMenu(), Integer.parseInt(open)));
                open = null;
                continue;
            }
            if (next == null) break;
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) { // the user allows
                String[] asked = next.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                shadowOf(app).grantPermissions(asked);
                activity.onRequestPermissionsResult(next.requestCode, asked, new int[asked.length]);
                continue;
            }
            System.out.println("Started: " + next.intent);
            if (next.intent.getComponent() == null) break; // another app's screen (a report's PDF viewer)
            Activity started = launch(next.intent);
            if (next.requestCode < 0) activity = started;
            else if (started.isFinishing()) shadowOf(activity).receiveResult(next.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        GoogleSignInAccount google = GoogleSignIn.getLastSignedInAccount(app);
        System.out.println("Signed in: " + (google == null ? "no" : google.getEmail() + ", user_id " + sp.getInt("user_id", 0)
                + ", Firebase uid " + sp.getString("id_key", "")));
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(root);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog(); // a dialog over the screen (not in the png)
        if (dialog != null && dialog.isShowing()) { System.out.println("Dialog:"); print(dialog.getWindow().getDecorView()); }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap)); // a picture Fresco shows fades in over 300 ms from its first drawing on, frame by frame on a device
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    private Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        activities.add(Robolectric.buildActivity(type, intent).setup().get());
        return activities.get(activities.size() - 1);
    }

    /** Drawer entry n, counted as the drawer lists them: the items of a submenu (the reports) in place of its heading. */
    private static MenuItem entry(Menu menu, int n) {
        List<MenuItem> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            SubMenu sub = menu.getItem(i).getSubMenu();
            for (int k = 0; k < (sub == null ? 1 : sub.size()); k++) entries.add(sub == null ? menu.getItem(i) : sub.getItem(k));
        }
        return entries.get(n);
    }

    /** Runs the main thread until it has had nothing to do for a second (answers from the servers come in between), 15 s at most. */
    private static void settle() throws InterruptedException {
        for (int quiet = 0, i = 0; quiet < 20 && i < 300; i++) {
            Thread.sleep(50);
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
