/*
 * Builds a milestones PDF for the selected child and opens it in a PDF viewer, all within the
 * constructor. SPR rows of VID 4 fill the parallel milestoneNames/milestoneIds lists. Each
 * non-deleted MAIN row of VID 2, newest first, then becomes a three-cell table row: a star icon,
 * the milestone names with the row's DESCR below them, and the child's age on the row's DAT. Cells
 * have no borders and use DottedCell events, drawn over a background image page event. The
 * database opened at the start is closed at the end.
 */
package com.brivovia.android.pdf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.R;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.html.WebColors;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class R_Milestones {

    private final SharedPreferences sp;
    /**
     * Parallel lists: milestoneNames.get(i) is the name for milestoneIds.get(i).
     */
    ArrayList<String> milestoneNames = new ArrayList<>();
    ArrayList<String> milestoneIds = new ArrayList<>();
    private SQLiteDatabase database;
    Context context;
    private DB db;
    /**
     * These two formats parse each row's DAT and the select_birth preference respectively, and
     * both are used for the age column.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public R_Milestones(Context context) {
        this.context = context;

        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();

        sp = PreferenceManager.getDefaultSharedPreferences(context);
        FileOutputStream fOut = null;
        try {
            BaseFont f = BaseFont.createFont("assets/font/RobotoCondensed-LightItalic.ttf", "Identity-H", true);
            BaseFont f3 = BaseFont.createFont("assets/font/RobotoCondensed-LightItalic.ttf", "Identity-H", true);

            Font fontRed = new Font(f, 200);
            Font font3 = new Font(f3, 30);

            fontRed.setColor(WebColors.getRGBColor("#ff757d"));

            // step 1: creation of a document-object
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            sdf.format(date);
            // Always overwrites milestones.pdf in the Reports folder of external storage; if the
            // folder is missing, FileOutputStream throws FileNotFoundException, which is caught
            // below.
            File file = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/milestones.pdf");
            fOut = new FileOutputStream(file);

            Rectangle r = new Rectangle(1654, 2339);
            // Margins are 200 points left, right and bottom and 440 at the top, so table content
            // starts 440 points below the top edge of each page; the content width is 1654 - 400 =
            // 1354 points.
            Document document = new Document(r, 200f, 200f, 440F, 200F);

            PdfWriter writer = PdfWriter.getInstance(document, fOut);

            // Listeners accumulate rather than replace each other, so both headers and the
            // background registered later all receive page events.
            writer.setPageEvent(new MilestonesHeader(context));
            writer.setPageEvent(new Header());


            // step 3: we open the document
            document.open();

            AssetManager assets = context.getAssets();


            // The PNG background is decoded and re-encoded as full-quality JPEG bytes, the form
            // passed to Image.getInstance.
            InputStream bgStream = assets.open("img/milestone_bg.png");
            Bitmap bm = BitmapFactory.decodeStream(bgStream);
            bgStream.close();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            byte[] picture = baos.toByteArray();
            Image img = Image.getInstance(picture);

            writer.setPageEvent(new PDFBackground(img, 1, sp));

            PdfPTable table = new PdfPTable(3);
            table.setWidthPercentage(100f);


            // The relative widths 100:754:500 sum to 1354, the width between the margins, so the
            // star, text and age columns get exactly those widths in points.
            table.setTotalWidth(new float[]{100, 754, 500});

            // One star image, scaled to fit 50 x 50, is shared by the icon cell of every row.
            InputStream starStream = assets.open("img/star.jpg");
            Bitmap bm2 = BitmapFactory.decodeStream(starStream);
            starStream.close();
            ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
            bm2.compress(Bitmap.CompressFormat.JPEG, 100, baos2);
            byte[] picture2 = baos2.toByteArray();
            Image img2 = Image.getInstance(picture2);
            img2.scaleToFit(50, 50);


            // Milestone names come from SPR rows with VID 4; column 1 is the name and column 3 the
            // id that MAIN TITLE values refer to.
            Cursor names = database.query("SPR", null, "VID=4", null, null, null, null);
            if (names.moveToFirst()) {
                do {
                    milestoneNames.add(names.getString(1));
                    milestoneIds.add(names.getString(3));
                } while (names.moveToNext());
            }
            names.close();

            // Non-deleted VID 2 rows for the child id in the select preference, ordered newest
            // TIMESTAMP first.
            Cursor q = database.query("MAIN", null, "DEL<>1 AND BABY_ID=? AND VID=2", new String[]{sp.getString("select", "")}, null, null, "TIMESTAMP DESC");

            if (q.moveToFirst()) {
                do {
                    Calendar.getInstance().setTimeInMillis(q.getLong(q.getColumnIndex("TIMESTAMP")));

                    StringBuffer sb = new StringBuffer();
                    String mu = q.getString(q.getColumnIndex("TITLE"));

                    // TITLE holds semicolon-separated milestone ids that are joined here into
                    // comma-separated names; for example, "2;5" with both ids known gives their
                    // two names separated by ", ".
                    if (mu != null && mu.length() > 0) {
                        String[] arr = mu.split(";");
                        for (int i = 0; i < arr.length; i++) {
                            try {
                                // An unknown id makes indexOf return -1, so get throws; the
                                // exception is logged and that id is left out.
                                String name = milestoneNames.get(milestoneIds.indexOf(arr[i]));
                                if (sb.length() > 0)
                                    sb.append(", ");
                                sb.append(name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        mu = sb.toString();
                    }


                    PdfPCell ps = new PdfPCell(img2);
                    ps.setBorder(Rectangle.NO_BORDER);
                    ps.setPaddingTop(20);
                    ps.setPaddingBottom(20);
                    // Each cell has its border removed and gets a DottedCell(2) event instead,
                    // applied to all three cells of the row.
                    ps.setCellEvent(new DottedCell(2));
                    table.addCell(ps);

                    PdfPCell cell2 = new PdfPCell(new Paragraph(mu + "\n" + q.getString(q.getColumnIndex("DESCR")), font3));
                    cell2.setBorder(Rectangle.NO_BORDER);
                    cell2.setPaddingTop(20);
                    cell2.setPaddingBottom(20);
                    cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell2.setCellEvent(new DottedCell(2));
                    table.addCell(cell2);

                    Date mu2 = null;
                    try {
                        // DAT is parsed with the yyyy-MM-dd HH:mm:ss pattern; on a parse failure
                        // the error is logged and mu2 stays null.
                        mu2 = dateTimeFormat.parse(q.getString(q.getColumnIndex("DAT")));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    Date bDate = null;
                    try {
                        // The birth date comes from the select_birth preference in yyyy-MM-dd
                        // form; a missing or malformed value is logged and leaves bDate null.
                        bDate = dateFormat.parse(sp.getString("select_birth", ""));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Age at the milestone is the period from the birth date to DAT, as computed
                    // by Constants.calcDiff.
                    Period period = Constants.calcDiff(bDate, mu2);

                    // Prints years, months, weeks and days, each with the singular suffix for a
                    // value of 1 and the plural suffix otherwise. Zero fields are not printed, so
                    // a period of 1 year, 0 months, 2 weeks and 3 days shows only the year, week
                    // and day parts, separated by spaces.
                    PeriodFormatter formatter = new PeriodFormatterBuilder()
                            .appendYears()
                            .appendSuffix(context.getString(R.string.year), context.getString(R.string.years))
                            .appendSeparator(" ")
                            .appendMonths()
                            .appendSuffix(context.getString(R.string.month), context.getString(R.string.months))
                            .appendSeparator(" ")
                            .appendWeeks()
                            .appendSuffix(context.getString(R.string.week), context.getString(R.string.weeks))
                            .appendSeparator(" ")
                            .appendDays()
                            .appendSuffix(context.getString(R.string.day), context.getString(R.string.days))
                            .printZeroNever()
                            .toFormatter();

                    PdfPCell age = new PdfPCell(new Paragraph(formatter.print(period), font3));
                    age.setBorder(Rectangle.NO_BORDER);
                    age.setPaddingLeft(20);
                    age.setPaddingTop(20);
                    age.setPaddingBottom(20);
                    age.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    age.setCellEvent(new DottedCell(2));
                    table.addCell(age);

                } while (q.moveToNext());
            }
            q.close();

            // The table is added after all rows are built, and document.close completes the file
            // before the viewer intent is sent.
            document.add(table);
            document.close();

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Shared through a FileProvider content URI with a read grant; any failure to
                // start the viewer is only logged.
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", file), "application/pdf");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


        } catch (DocumentException de) {
            de.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the stream is released both on success and after any of the
            // caught failures.
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Balances the openDatabase call at the start of the constructor.
        DatabaseManager.getInstance().closeDatabase();
    }
}
