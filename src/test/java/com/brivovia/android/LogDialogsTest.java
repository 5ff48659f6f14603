/*
 * Robolectric tests that drive each daily-log entry screen as a user would: they open the screen
 * with an intent carrying the entry kind in "vid", fill its fields, and press the save menu item.
 * Each test then reads the saved row back through the base class's row helper. That helper insists
 * on exactly one matching row, so every test also shows that one save writes one row. The base
 * class gives each test a fresh database with baby "a1" selected, which is why saved rows carry
 * that BABY_ID.
 */
package com.brivovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brivovia.android.dialogs.AddDoctorVisit;
import com.brivovia.android.dialogs.AddNote;
import com.brivovia.android.dialogs.Bath;
import com.brivovia.android.dialogs.Dialog_Weight;
import com.brivovia.android.dialogs.MomFood;
import com.brivovia.android.dialogs.Potty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Each entry dialog of the log saves its MAIN row for the selected baby. */
@RunWith(RobolectricTestRunner.class)
public class LogDialogsTest extends LogTestBase {

    /**
     * Builds the screen and runs it through create, start and resume. byIds picks the extra the
     * screen gets: an "ids" extra, as the bath, potty and food tests use, or an "id" of 0. The
     * note edit test passes a stored row's id instead of 0.
     */
    private <T extends Activity> T open(Class<T> type, int vid, boolean byIds) {
        Intent intent = new Intent(context, type).putExtra("vid", vid);
        if (byIds) intent.putExtra("ids", ""); else intent.putExtra("id", 0);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void bathStoresWaterTemperatureInCelsiusAndHairWash() {
        // A unit_t of 1 makes the screen read Fahrenheit, so 98.6 is converted before saving:
        // (98.6 - 32) x 5 / 9 = 37.0.
        sp.edit().putInt("unit_t", 1).commit();
        Bath bath = open(Bath.class, 17, true);
        type(bath, R.id.val, "98.6");
        ((CheckBox) bath.findViewById(R.id.hair)).setChecked(true);
        type(bath, R.id.body, "bubbles");
        // Selecting the done item through onOptionsItemSelected saves the entry and writes its
        // MAIN row.
        bath.onOptionsItemSelected(new RoboMenuItem(R.id.done));

        ContentValues row = row("MAIN", 17);
        assertEquals(37.0, row.getAsDouble("WE"), 0.05);
        // The hair-wash check box is stored in the TOOTH column as 1.
        assertEquals(Integer.valueOf(1), row.getAsInteger("TOOTH"));
        assertEquals("bubbles", row.getAsString("DESCR"));
        assertEquals("a1", row.getAsString("BABY_ID"));
    }

    @Test
    public void bathWithAnEmptyFahrenheitFieldStoresTheDefaultInCelsius() {
        // In Fahrenheit mode with the field left empty, the stored WE is still 36.6, checked to
        // within 0.05.
        sp.edit().putInt("unit_t", 1).commit();
        Bath bath = open(Bath.class, 17, true);
        type(bath, R.id.val, "");
        bath.onOptionsItemSelected(new RoboMenuItem(R.id.done));

        assertEquals(36.6, row("MAIN", 17).getAsDouble("WE"), 0.05);
    }

    @Test
    public void bathReadsACommaDecimalTemperature() {
        // unit_t is left unset here, and the comma is read as a decimal point, so "36,5" is saved
        // as 36.5.
        Bath bath = open(Bath.class, 17, true);
        type(bath, R.id.val, "36,5");
        bath.onOptionsItemSelected(new RoboMenuItem(R.id.done));

        assertEquals(36.5, row("MAIN", 17).getAsDouble("WE"), 0.05);
    }

    @Test
    public void pottyStoresItsFlags() {
        // The potty flags go into TITLE as quoted key:value pairs. The unchecked poo box must
        // appear as 0 rather than be left out.
        Potty potty = open(Potty.class, 19, true);
        ((CheckBox) potty.findViewById(R.id.pee)).setChecked(true);
        ((CheckBox) potty.findViewById(R.id.target)).setChecked(true);
        potty.onOptionsItemSelected(new RoboMenuItem(R.id.ok));

        String title = row("MAIN", 19).getAsString("TITLE");
        assertTrue(title, title.contains("\"pee\":1") && title.contains("\"poo\":0") && title.contains("\"target\":1"));
    }

    /**
     * Walks the two-step add flow. The add button opens a product list dialog, whose ok button
     * opens a second dialog for a new product, so each getLatestDialog call picks up the dialog
     * the previous click opened.
     */
    private static void addNewProduct(MomFood food, String name, String descr) {
        food.findViewById(R.id.enter_product).performClick(); // the word on the add button
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        list.findViewById(R.id.ok).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.name)).setText(name);
        ((EditText) add.findViewById(R.id.descr)).setText(descr);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive button posts, so the product is in the
        // screen's list before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void momFoodAddsACatalogueItemAndSavesIt() {
        MomFood food = open(MomFood.class, 20, true);
        addNewProduct(food, "Broccoli", "a little");
        food.onOptionsItemSelected(new RoboMenuItem(R.id.ok));

        // The saved entry names the product in TITLE.
        assertTrue(row("MAIN", 20).getAsString("TITLE").contains("Broccoli"));
        // The new product was also written to the SPR_MOM_FOOD catalogue, where it is found by VID
        // 0.
        assertEquals("Broccoli", row("SPR_MOM_FOOD", 0).getAsString("NAME"));
    }

    @Test
    public void momFoodRowDeleteKeepsTheProductInTheCatalogue() {
        MomFood food = open(MomFood.class, 20, true);
        addNewProduct(food, "Broccoli", "a little");
        // Clicks the del button of the first row in the entry's own product list.
        list(food.getWindow().getDecorView(), R.id.recycler).getChildAt(0).findViewById(R.id.del).performClick();

        assertEquals(0, list(food.getWindow().getDecorView(), R.id.recycler).getAdapter().getItemCount());
        // The product stays in the catalogue with DEL still 0, so removing it from this entry does
        // not mark it deleted.
        assertEquals(Integer.valueOf(0), row("SPR_MOM_FOOD", 0).getAsInteger("DEL"));
    }

    @Test
    public void noteStoresTitleAndText() {
        AddNote note = open(AddNote.class, 1, false);
        type(note, R.id.title, "First steps");
        type(note, R.id.body, "Three steps to the sofa");
        note.onOptionsItemSelected(new RoboMenuItem(R.id.done));

        ContentValues row = row("MAIN", 1);
        assertEquals("First steps", row.getAsString("TITLE"));
        assertEquals("Three steps to the sofa", row.getAsString("DESCR"));
    }

    @Test
    public void notePhotosWaitingForUploadAreQueuedOnceEachWhenTheNoteIsEditedWithAnother() throws Exception {
        AddNote note = open(AddNote.class, 1, false);
        type(note, R.id.title, "Smiles");
        // Request code 2000 with a file Uri hands the screen a picked photo; the note is then
        // saved once with it.
        note.onActivityResult(2000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("first.jpg", "first"))));
        note.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        // Reopens the saved note for editing, passing its stored id instead of 0.
        AddNote edit = Robolectric.buildActivity(AddNote.class, new Intent(context, AddNote.class).putExtra("vid", 1)
                .putExtra("id", row("MAIN", 1).getAsInteger("id"))).setup().get();
        edit.onActivityResult(2000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("second.jpg", "second"))));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.done));

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Two rows with two distinct UNIC_IDs mean the first photo was not queued again when the
        // note was saved a second time.
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "MEDIA_DRIVE"));
        assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT COUNT(DISTINCT UNIC_ID) FROM MEDIA_DRIVE", null));
        // Pairs with the openDatabase call above, as DatabaseManager expects.
        DatabaseManager.getInstance().closeDatabase();
    }

    @Test
    public void growthStoresGramsAndCentimetres() {
        Dialog_Weight weight = open(Dialog_Weight.class, 3, false);
        // Weight is split into kilograms and grams and stored as one value in grams: 4 x 1000 +
        // 250 = 4250 in WE.
        type(weight, R.id.w, "4");
        type(weight, R.id.w2, "250");
        type(weight, R.id.h, "55");
        type(weight, R.id.he, "38");
        weight.onOptionsItemSelected(new RoboMenuItem(R.id.done));

        ContentValues row = row("MAIN", 3);
        assertEquals(4250.0, row.getAsDouble("WE"), 0.01);
        assertEquals(55.0, row.getAsDouble("H"), 0.01);
        assertEquals(38.0, row.getAsDouble("HE"), 0.01);
    }

    @Test
    public void doctorVisitStoresClinicDoctorAndNote() {
        AddDoctorVisit visit = open(AddDoctorVisit.class, 9, false);
        type(visit, R.id.title, "Check-up");
        type(visit, R.id.hosp, "City clinic");
        type(visit, R.id.doctor, "Dr Lee");
        type(visit, R.id.body, "all fine");
        visit.onOptionsItemSelected(new RoboMenuItem(R.id.done));

        ContentValues row = row("MAIN", 9);
        assertEquals("Check-up", row.getAsString("TITLE"));
        String descr = row.getAsString("DESCR");
        // Clinic, doctor and note are all joined into DESCR. The test checks only that each one is
        // present, not their order or separator.
        assertTrue(descr, descr.contains("City clinic") && descr.contains("Dr Lee") && descr.contains("all fine"));
    }
}
