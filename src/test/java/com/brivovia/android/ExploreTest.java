/*
 * Robolectric tests of the log screen: each builds MainActivity, takes the Explore fragment from
 * its container and checks the RecyclerView rows built from MAIN rows. Taps are then followed
 * through to the started Intent or the saved settings. Rows come from the entry helper of
 * LogTestBase or from insert, both called before the screen is built, so the first load reads
 * them. One test writes while the activity is paused and checks the list after resume. Entries are
 * read from position 1 on.
 */
package com.brivovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brivovia.android.dialogs.Bath;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.cache.BitmapMemoryCacheKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest extends LogTestBase {

    /**
     * Builds and fully sets up MainActivity, then drains the main looper so posted fragment work
     * has run before the container is read; the cast fails if the container holds anything but
     * Explore.
     */
    private Explore start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (Explore) main.fragmentManager.findFragmentById(R.id.container);
    }

    /**
     * Reads a TextView of a bound row; findViewHolderForAdapterPosition gives null for a row that
     * is not laid out, which here surfaces as a NullPointerException.
     */
    private static String text(RecyclerView list, int pos, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(pos).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void appOpensOnTheSelectedBabysLogAndATapEditsTheEntry() {
        // Two entries for baby a1 on the same day and one for b2; the b2 entry must stay out of
        // the list.
        entry("a1", 1, "2024-03-05 09:00:00", "First smile", "so sweet");
        entry("a1", 17, "2024-03-05 08:00:00", "", "warm water");
        entry("b2", 1, "2024-03-05 10:00:00", "Ben's note", "");
        Explore explore = start();

        assertEquals("Anna", ((TextView) explore.getView().findViewById(R.id.name)).getText().toString());
        RecyclerView list = list(explore.getView(), R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount()); // month header + Anna's two entries
        // The 09:00 entry comes before the 08:00 one, so entries of a day are listed newest first.
        assertEquals("First smile", text(list, 1, R.id.title));
        // The vid 17 entry has an empty title, so the check reads its description field instead.
        assertEquals("warm water", text(list, 2, R.id.descr));

        // Tapping that row must start the Bath dialog with the entry's vid 17 in the "vid" extra.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent edit = shadowOf(explore.getActivity()).getNextStartedActivity();
        assertEquals(Bath.class.getName(), edit.getComponent().getClassName());
        assertEquals(17, edit.getIntExtra("vid", 0));
    }

    /**
     * Inserts one row from alternating column and value arguments; every value is stored as its
     * String form, and an odd count throws ArrayIndexOutOfBoundsException on the missing value.
     */
    private void insert(String table, Object... kv) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
        DatabaseManager.getInstance().openDatabase().insert(table, null, cv);
        // Matches the openDatabase call above, one close per insert.
        DatabaseManager.getInstance().closeDatabase();
    }

    @Test
    public void measuredEntriesShowTheirValues() {
        // A VID 3 row holds weight in WE, height in H and head size in HE; the four rows get
        // earlier times downward so they appear at positions 1 to 4 in this order.
        insert("MAIN", "VID", 3, "DAT", "2024-03-05 12:00:00", "TITLE", "", "WE", 4250, "H", 55, "HE", 38, "BABY_ID", "a1", "DEL", 0);
        insert("MAIN", "VID", 6, "DAT", "2024-03-05 11:00:00", "TITLE", "", "WE", 37.5, "BABY_ID", "a1", "DEL", 0);
        insert("MAIN", "VID", 7, "DAT", "2024-03-05 10:00:00", "TITLE", "", "TOOTH", 2, "BABY_ID", "a1", "DEL", 0);
        insert("MAIN", "VID", 17, "DAT", "2024-03-05 09:00:00", "TITLE", "", "WE", 36.5, "TOOTH", 1, "BABY_ID", "a1", "DEL", 0);
        RecyclerView list = list(start().getView(), R.id.recycler);
        // WE 4250 splits into 4250 / 1000 = 4 kg with 250 g left, H 55 and HE 38 print with one
        // decimal, and each part ends with "; ".
        assertEquals("Weight 4 kg 250 g; Height 55.0 cm; Head 38.0 cm; ", text(list, 1, R.id.title));
        // For VID 6 the WE column is shown as a temperature in °C.
        assertEquals("Temperature 37.5 °C", text(list, 2, R.id.title));
        // For VID 7 the TOOTH value 2 is shown as that tooth's name rather than a number.
        assertEquals("Upper right first molar", text(list, 3, R.id.title));
        // For VID 17 WE is the water temperature and TOOTH 1 adds the hair-wash note, so the same
        // columns mean different things per VID.
        assertEquals("Bath 36.5 °C (hair wash)", text(list, 4, R.id.title));
    }

    @Test
    public void aCatalogueItemAddedInADialogShowsOnReturn() {
        // Kept as a controller so the activity can be paused and resumed around the database
        // writes.
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // the symptom dialog adds "Teething rash" to the catalogue and saves the entry with it
        main.pause();
        // The SPR row gives UNIC_ID s9 its name; the MAIN row's TITLE lists catalogue ids, each
        // ending with ";".
        insert("SPR", "NAME", "Teething rash", "VID", 1, "UNIC_ID", "s9", "DEL", 0);
        insert("MAIN", "VID", 4, "DAT", "2024-03-05 09:00:00", "TITLE", "s9;", "BABY_ID", "a1", "DEL", 0);
        // Resuming must reload the list, since both rows were written after the first load.
        main.resume();
        Explore explore = (Explore) main.get().fragmentManager.findFragmentById(R.id.container);
        // Position 1 must show the catalogue name, not the raw "s9;" title.
        assertEquals("Teething rash", text(list(explore.getView(), R.id.recycler), 1, R.id.title));
    }

    @Test
    public void aNoteWhosePhotoIsGoneShowsThePlaceholder() throws Exception {
        // SOURCE is a JSON array of photos; this one's path names a file that does not exist.
        insert("MAIN", "VID", 1, "DAT", "2024-03-05 09:00:00", "TITLE", "Bath time", "DESCR", "", "BABY_ID", "a1", "DEL", 0,
                "SOURCE", "[{\"path\":\"/gone/p1.jpeg\",\"path_firebase\":\"\",\"url\":\"p1\",\"vid\":2}]");
        RecyclerView list = list(start().getView(), R.id.recycler);
        SimpleDraweeView img = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img);
        // The controller's private mCacheKey is read by reflection because it holds the URI the
        // image was actually requested from.
        java.lang.reflect.Field key = PipelineDraweeController.class.getDeclaredField("mCacheKey");
        key.setAccessible(true);
        Uri shown = Uri.parse(((BitmapMemoryCacheKey) key.get(img.getController())).getSourceUriString());
        // A "res" URI means an app resource was loaded in place of the missing file.
        assertEquals("res", shown.getScheme());
        int id = Integer.parseInt(shown.getPath().substring(1)); // as Fresco's resource fetcher reads it
        // The resource id taken from the URI path must name the placeholder drawable.
        assertEquals("com.brivovia.android:drawable/no_prod_photo", context.getResources().getResourceName(id));
    }

    @Test
    public void choosingAnotherBabySwitchesTheSelectionAndTheLog() {
        // Only baby b2 has an entry, so the log changes visibly once b2 is chosen.
        entry("b2", 1, "2024-03-05 10:00:00", "Ben's note", "");
        Explore explore = start();
        MainActivity main = (MainActivity) explore.getActivity();

        // Opens the baby chooser, whose list is read from ad_list.
        explore.show_babies();
        RecyclerView babies = list(explore.ad_list.findViewById(R.id.list), R.id.list);
        // Position 1 is expected to be Ben, the second baby.
        babies.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Lets the posted work of the switch finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The choice is saved in the preferences as id and name.
        assertEquals("b2", sp.getString("select", ""));
        assertEquals("Ben", sp.getString("select_name", ""));
        // The container is read again because the switch may put a new Explore there.
        Explore shown = (Explore) main.fragmentManager.findFragmentById(R.id.container);
        RecyclerView list = list(shown.getView(), R.id.recycler);
        // One header row plus Ben's single note.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Ben's note", text(list, 1, R.id.title));
    }

    @Test
    public void quickAddSheetOpensTheChosenEntryDialog() {
        Explore explore = start();
        explore.getView().findViewById(R.id.add_entry).performClick(); // the word on the add button
        // Drains the looper so the bottom sheet is attached before the lookup below.
        shadowOf(Looper.getMainLooper()).idle();

        // The sheet is expected in Explore's child fragment manager under the tag "menu".
        CustomBottomSheetDialogFragment sheet = (CustomBottomSheetDialogFragment) explore.getChildFragmentManager().findFragmentByTag("menu");
        RecyclerView grid = list(sheet.getView(), R.id.recycler);
        // The Bath item is found by its id 17 rather than a fixed index; if no item has id 17,
        // bath stays -1 and the get below throws.
        int bath = -1;
        for (int i = 0; i < sheet.menuItems.size(); i++) {
            if (sheet.menuItems.get(i).id == 17) bath = i;
        }
        assertEquals("Bath", sheet.menuItems.get(bath).title);
        grid.findViewHolderForAdapterPosition(bath).itemView.performClick();

        Intent open = shadowOf(explore.getActivity()).getNextStartedActivity();
        assertEquals(Bath.class.getName(), open.getComponent().getClassName());
        assertEquals(17, open.getIntExtra("vid", 0));
        // A new entry opens with an empty "ids" extra.
        assertEquals("", open.getStringExtra("ids"));
    }

    @Test
    public void menuCustomisationSavesVisibilityAndOrder() {
        // Builds the menu customisation screen on its own; its result is checked afterwards in
        // SETTINGS_MENU.
        MinimalDraggableExampleActivity activity = Robolectric.buildActivity(MinimalDraggableExampleActivity.class).setup().get();
        RecyclerView rv = list(activity.getWindow().getDecorView(), R.id.recycler_view);
        int last = activity.items.size() - 1; // mum's food (menu 20), hidden at first
        assertEquals(20, activity.items.get(last).id_menu);
        android.view.View sw = rv.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.sw);
        // The switch is marked pressed before the click, as a finger on it would leave it.
        sw.setPressed(true);
        sw.performClick();
        // Moves the item from the last position to the top through the adapter's move callback.
        activity.adapter.onMoveItem(last, 0);
        // Leaving the screen by back is what must write visibility and order to the database.
        activity.onBackPressed();

        android.database.sqlite.SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The row for menu 20 must now be visible (1) and first in order (0).
        android.database.Cursor c = db.rawQuery("SELECT MENU_VISIBLE, MENU_NPP FROM SETTINGS_MENU WHERE ID_MENU=20", null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        assertEquals(0, c.getInt(1));
        c.close();
        DatabaseManager.getInstance().closeDatabase();
    }
}
