/*
 * Robolectric tests of the growth, teeth and report screens, run with native graphics so bitmaps
 * and charts are really drawn. setUp calls TestDatabases.reset, stores baby-1 named Mia with a
 * birth date as the selection in the default preferences, and builds MainActivity. Each test then
 * writes MAIN rows through DB and picks a drawer item with open. For screens, the test builds the
 * started activity from the captured Intent. For reports, it reads the PDF under external storage
 * and the view Intent that open returns.
 */
package com.brivovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivovia.android.dialogs.AddTeeth;
import com.github.mikephil.charting.charts.LineChart;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GrowthTeethReportsTest {
    /**
     * Built fresh in setUp for each test; open selects drawer items on it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestDatabases.reset();
        // commit writes synchronously, so the selection is in place before MainActivity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("select", "baby-1").putString("select_name", "Mia")
                .putString("select_birth", "2024-01-10").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Writes one MAIN row for the given baby, with an empty DESCR and DEL 0, through its own DB
     * helper that is closed straight after.
     */
    private void row(String baby, int vid, String dat, float we, float h, float he, int tooth) {
        ContentValues v = new ContentValues();
        v.put("VID", vid);
        v.put("DAT", dat);
        v.put("WE", we);
        v.put("H", h);
        v.put("HE", he);
        v.put("TOOTH", tooth);
        v.put("DESCR", "");
        v.put("BABY_ID", baby);
        v.put("DEL", 0);
        DB db = new DB(RuntimeEnvironment.getApplication());
        db.getWritableDatabase().insert("MAIN", null, v);
        db.close();
    }

    /**
     * Robolectric records the started activity instead of launching it, so the Intent is returned
     * for the test to build or inspect; it is null if the item starts nothing.
     */
    private Intent open(int navId) {
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(navId));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void growthScreenListsTheBabysMeasurementsNewestFirst() {
        row("baby-1", 3, "2024-02-10 10:00:00", 4200, 55, 37, 0);
        row("baby-1", 3, "2024-01-10 10:00:00", 3450, 51, 35, 0);
        // A row for baby-2 that must not be listed, since baby-1 is selected.
        row("baby-2", 3, "2024-03-10 10:00:00", 5000, 60, 39, 0);
        Weight weight = Robolectric.buildActivity(Weight.class, open(R.id.nav_growth)).setup().get();

        RecyclerView list = weight.findViewById(R.id.recycler);
        // Measuring and laying out the list creates its child views, which getChildAt needs.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 3000);
        assertEquals(2, list.getAdapter().getItemCount());
        // Child 0 is the later row, so the list is newest first; WE 4200 shows as 4 kg and 200 g
        // with no spaces.
        assertEquals("4kg 200g", ((TextView) list.getChildAt(0).findViewById(R.id.w)).getText().toString());
        // Child 1, the earlier row, shows H 51 with one decimal.
        assertEquals("51.0cm", ((TextView) list.getChildAt(1).findViewById(R.id.h)).getText().toString());
    }

    @Test
    public void girlsGrowthChartsShowTheGirlsWhoCurves() {
        // gend 1 selects the girls' charts, read when Weight is built below.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("gend", 1).commit();
        Weight weight = Robolectric.buildActivity(Weight.class, open(R.id.nav_growth)).setup().get();
        View pager = weight.findViewById(R.id.pager);
        // Measuring the ViewPager at an exact size makes it create its pages, so their fragments
        // are in the manager.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));

        List<Fragment> charts = weight.getSupportFragmentManager().getFragments();
        // Fragment 0 is the weight page, whose median starts at 3.2; fragment 1 is the length
        // page, whose median starts at 49.1.
        assertEquals(3.2f, medianAtBirth(charts.get(0)), 0.01);
        assertEquals(49.1f, medianAtBirth(charts.get(1)), 0.01);
    }

    /** The weight and length pages draw the WHO median as their third curve. */
    private static float medianAtBirth(Fragment page) {
        LineChart chart = page.getView().findViewById(R.id.chart1);
        // Data set 2, entry 0 is the median's point at birth.
        return chart.getData().getDataSets().get(2).getValues().get(0).getY();
    }

    @Test
    public void toothOneIsNotTheBathWithHairWash() {
        // A VID 17 row whose TOOTH column holds 1, the same value a tooth-1 entry would hold.
        row("baby-1", 17, "2024-03-01 19:00:00", 36.5f, 0, 0, 1);
        Teeth teeth = Robolectric.buildActivity(Teeth.class, open(R.id.nav_teeth)).setup().get();
        // Button b1 stands for tooth 1.
        teeth.findViewById(R.id.b1).performClick();

        // The id extra must stay 0, so the bath row is not taken as tooth 1's entry.
        assertEquals(0, shadowOf(teeth).getNextStartedActivity().getIntExtra("id", -1));
    }

    @Test
    public void notesReportHoldsTheNotesPhoto() throws Exception {
        // A real 200 by 150 JPEG is written to external storage so the report can load and embed
        // it.
        File photo = new File(Environment.getExternalStorageDirectory(), "smile.jpg");
        Bitmap picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues v = new ContentValues();
        v.put("VID", 1);
        v.put("DAT", "2024-02-01 09:00:00");
        v.put("TITLE", "First smile");
        // SOURCE names the photo by its real path, so the report finds it on disk.
        v.put("SOURCE", "[{\"path\":\"" + photo.getPath() + "\",\"path_firebase\":\"\",\"url\":\"a1\",\"vid\":2}]");
        v.put("BABY_ID", "baby-1");
        v.put("DEL", 0);
        DB db = new DB(RuntimeEnvironment.getApplication());
        db.getWritableDatabase().insert("MAIN", null, v);
        db.close();
        // The test expects notes.pdf to be written by the time this call returns.
        open(R.id.nav_report_notes);

        File pdf = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/notes.pdf");
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched; an image
        // dictionary with /Width 200/Height 150 shows the photo was embedded at its full size.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").contains("/Width 200/Height 150"));
    }

    @Test
    public void toothButtonOpensTheEntryThatSavesAVid7Row() {
        Teeth teeth = Robolectric.buildActivity(Teeth.class, open(R.id.nav_teeth)).setup().get();
        // Button b5 stands for tooth 5; its Intent is built into AddTeeth below.
        teeth.findViewById(R.id.b5).performClick();
        AddTeeth add = Robolectric.buildActivity(AddTeeth.class, shadowOf(teeth).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.body)).setText("first one");
        // Saving through the done menu item must write the row and finish the screen.
        shadowOf(add).clickMenuItem(R.id.done);

        DB db = new DB(RuntimeEnvironment.getApplication());
        Cursor c = db.getReadableDatabase().query("MAIN", null, "VID=7", null, null, null, null);
        assertTrue(c.moveToFirst());
        // The saved row carries tooth 5, the typed text and the selected baby.
        assertEquals(5, c.getInt(c.getColumnIndex("TOOTH")));
        assertEquals("first one", c.getString(c.getColumnIndex("DESCR")));
        assertEquals("baby-1", c.getString(c.getColumnIndex("BABY_ID")));
        c.close();
        db.close();
        assertTrue(add.isFinishing());
    }

    @Test
    public void aDeletedToothShowsItsNumberAgain() {
        // Kept as a controller so pause and resume can refresh the tooth labels.
        ActivityController<Teeth> screen = Robolectric.buildActivity(Teeth.class, open(R.id.nav_teeth)).setup();
        Button tooth = screen.get().findViewById(R.id.b1);
        tooth.performClick();
        // Saves an entry for tooth 1 through the done item without typing anything.
        shadowOf(Robolectric.buildActivity(AddTeeth.class, shadowOf(screen.get()).getNextStartedActivity()).setup().get()).clickMenuItem(R.id.done);
        // Pause and resume reload the labels from the database.
        screen.pause().resume();
        // A tooth with an entry gets the R.string.m suffix after its number.
        assertTrue(tooth.getText().toString().endsWith(main.getString(R.string.m)));

        tooth.performClick();
        AddTeeth saved = Robolectric.buildActivity(AddTeeth.class, shadowOf(screen.get()).getNextStartedActivity()).setup().get();
        // Delete asks for confirmation first; idling the looper lets the dialog show.
        shadowOf(saved).clickMenuItem(R.id.delete);
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().resume();
        // With the entry gone the label is just the tooth number again.
        assertEquals("1", tooth.getText().toString());
    }

    @Test
    public void medicalReportFromTheDrawerWritesMedicalPdfAndOpensIt() throws Exception {
        // A VID 6 row and a VID 7 row for tooth 5 give the medical report content.
        row("baby-1", 6, "2024-02-01 09:00:00", 38.2f, 0, 0, 0);
        row("baby-1", 7, "2024-06-01 09:00:00", 0, 0, 0, 5);
        Intent view = open(R.id.nav_report_medical);

        File pdf = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/medical.pdf");
        // Read in the default charset; only the ASCII header and end marker are checked.
        String text = new String(Files.readAllBytes(pdf.toPath()));
        assertTrue(text.startsWith("%PDF"));
        assertTrue(text.contains("%%EOF"));
        // the watermark's text is read with the font its page holds
        assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getPath()), 1).contains("BrivoVia"));
        // The returned Intent must view the written file as a PDF.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void medicalReportWithoutABirthDateIsStillWrittenAndOpened() throws Exception {
        // Removing select_birth runs the report for a baby without a birth date.
        PreferenceManager.getDefaultSharedPreferences(main).edit().remove("select_birth").commit();
        Intent view = open(R.id.nav_report_medical);

        File pdf = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/medical.pdf");
        // The first page must still carry the selected baby's name.
        assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getPath()), 1).contains("Mia"));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
    }

    @Test
    public void growthReportOfASingleMeasurementListsItsWeightAndHeight() throws Exception {
        row("baby-1", 3, "2024-02-10 10:00:00", 4200, 55, 37, 0);
        Intent view = open(R.id.nav_report_growth);

        File pdf = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/growth.pdf");
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getPath()), 1);
        // The report writes weight with spaces, "4 kg 200 g", unlike the growth list's "4kg 200g";
        // the page text is the assertion message.
        assertTrue(text, text.contains("4 kg 200 g") && text.contains("55.0 cm"));
        assertEquals("application/pdf", view.getType());
    }
}
