package com.brivovia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app from its launcher intent, follows the activities it starts, then prints the texts
 * on the screen that comes up and saves it as target/start.png (README: "Start the app").
 * A first start opens the sign-in wizard; -Daccount=<e-mail> starts as after the wizard, and
 * -Dopen=<menu position> then also picks that drawer entry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ShowStart {

    @Test
    public void start() throws Exception {
        if (System.getProperty("account") != null) {
            android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                    .edit().putString("accountName", System.getProperty("account")).commit();
        }
        // the lullaby and white noise screens bind the app's player services, as on a device
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        for (Class<? extends android.app.Service> c : java.util.Arrays.asList(NotificationService.class, NotificationService2.class, NotificationService3.class)) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, c),
                    new android.content.ComponentName(app, c), Robolectric.buildService(c).create().get().onBind(null));
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.brivovia.android", Splash.class.getName());
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        String open = System.getProperty("open");
        if (activity instanceof MainActivity && open != null) {
            MainActivity main = (MainActivity) activity;
            main.onNavigationItemSelected(main.navigationView.getMenu().getItem(Integer.parseInt(open)));
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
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
