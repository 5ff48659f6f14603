/*
 * Builds the selected baby's notes report as a PDF in one pass inside the constructor. It opens
 * the shared database, prepares fonts and a page-event background, writes one block per note row
 * (date with the baby's age, title, text, photos), and then opens the file with FileProvider for a
 * viewer. Row order comes from the query, so the newest notes appear first. Most failures are only
 * printed: a parse error blanks a date, and an I/O or PDF error ends the report. The database is
 * closed at the end in every case that returns normally.
 */
package com.brivovia.android.pdf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;

import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.ImageItem;
import com.brivovia.android.R;
import com.google.gson.Gson;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.html.WebColors;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Builds the notes report in the constructor: every note (MAIN VID 1) of the selected baby, newest
 * first, with its date and the baby's age, title, text and attached photos (ImageItem vid 2,
 * as AddNote stores them, whose file is on the device), over the notes backgrounds. Writes
 * /Rainbow/Reports/notes.pdf and tries to open it in a viewer.
 */
public class R_Notes {

    private final SharedPreferences sp;
    private SQLiteDatabase database;
    Context context;
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public R_Notes(Context context) {
        this.context = context;

        // Paired with closeDatabase at the end, which runs even when PDF or I/O errors occur,
        // because those are caught inside.
        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        Type listType = new R_Notes$1(this).getType();

        try {
            // Identity-H with embedding on lets the fonts print any Unicode glyph they contain,
            // not only Latin-1.
            BaseFont f = BaseFont.createFont("assets/font/RobotoCondensed-LightItalic.ttf", "Identity-H", true);
            BaseFont fb = BaseFont.createFont("assets/font/Roboto-Bold.ttf", "Identity-H", true);
            Font fontTitle = new Font(fb, 50);
            fontTitle.setColor(WebColors.getRGBColor("#ff757d"));
            Font fontDate = new Font(f, 34);
            fontDate.setColor(WebColors.getRGBColor("#546e7a"));
            Font fontText = new Font(f, 40);

            // The Reports folder must already exist; otherwise the stream throws an IOException,
            // which is caught below, and no report is written or shown.
            File file = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/notes.pdf");
            FileOutputStream fOut = new FileOutputStream(file);

            // 1654 by 2339 points with 200 on each side leaves a text width of 1254, the width the
            // photos are scaled to below.
            Document document = new Document(new Rectangle(1654, 2339), 200f, 200f, 200f, 200f);
            Cursor q = null;
            try {
            PdfWriter writer = PdfWriter.getInstance(document, fOut);
            writer.setPageEvent(new PDFBackgroundNotes(context));
            writer.setPageEvent(new Header());
            document.open();

            // printZeroNever drops zero fields, and each suffix is chosen as singular or plural by
            // its value, e.g. 1 year, 0 months, 2 weeks, 3 days prints as the year, week and day
            // parts only.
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
            Date birth = null;
            try {
                // select_birth must be yyyy-MM-dd; when it is empty or malformed, birth stays null
                // and is passed on to calcDiff as null.
                birth = dateFormat.parse(sp.getString("select_birth", ""));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Excludes rows with DEL 1; DAT DESC puts the newest notes first.
            q = database.query("MAIN", null, "DEL<>1 AND BABY_ID=? AND VID=1", new String[]{sp.getString("select", "")}, null, null, "DAT DESC");
            if (q.moveToFirst()) {
                do {
                    Date dat = null;
                    try {
                        // DAT must be yyyy-MM-dd HH:mm:ss; when it fails to parse, the date part
                        // below is empty but the age in parentheses is still printed.
                        dat = dateTimeFormat.parse(q.getString(q.getColumnIndex("DAT")));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    Period period = Constants.calcDiff(birth, dat);
                    String when = (dat == null ? "" : DateFormat.format("dd MMMM yyyy", dat).toString())
                            + "  (" + formatter.print(period) + ")";
                    document.add(new Paragraph(when, fontDate));

                    String title = q.getString(q.getColumnIndex("TITLE"));
                    if (title != null && title.length() > 0) {
                        document.add(new Paragraph(title, fontTitle));
                    }
                    String text = q.getString(q.getColumnIndex("DESCR"));
                    if (text != null && text.length() > 0) {
                        document.add(new Paragraph(text, fontText));
                    }

                    String source = q.getString(q.getColumnIndex("SOURCE"));
                    if (source != null && source.length() > 0) {
                        // SOURCE holds a JSON list of ImageItem, as AddNote stores it.
                        ArrayList<ImageItem> items = gson.fromJson(source, listType);
                        for (ImageItem item : items) {
                            // Only items with vid 2 whose file still exists are printed; all
                            // others are skipped without a message.
                            if (item.vid == 2 && item.path != null && new File(item.path).exists()) {
                                Bitmap bm = BitmapFactory.decodeFile(item.path);
                                // An unreadable image is skipped rather than ending the report.
                                if (bm == null) continue;
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // Re-encoding as JPEG at quality 90 hands iText bytes in a single
                                // format, whatever format the file had.
                                bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                                Image img = Image.getInstance(baos.toByteArray());
                                // Keeps the aspect ratio and fits within the text width (1654 - 2
                                // × 200 = 1254) and a height of 900.
                                img.scaleToFit(1254, 900);
                                img.setSpacingBefore(20);
                                document.add(img);
                            }
                        }
                    }
                    // A blank paragraph with 40 of spacing after it separates one note from the
                    // next.
                    Paragraph gap = new Paragraph(" ", fontText);
                    gap.setSpacingAfter(40);
                    document.add(gap);
                } while (q.moveToNext());
            }
            // Closed early on success; the finally block below checks isClosed so the cursor is
            // never closed twice.
            q.close();

            writer.setPageEmpty(false); // with no notes yet the report is its background page, as an empty milestones table is
            document.close();
            } finally {
                // The nested finally closes the file stream even when closing the cursor or the
                // document throws.
                try {
                    if (q != null && !q.isClosed()) q.close();
                    if (document.isOpen()) document.close();
                } finally {
                    fOut.close();
                }
            }

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The authority must match a provider declared for this app, and the file must lie
                // in a path it shares; any failure here, including no PDF viewer, is only printed.
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", file), "application/pdf");
                // Gives the viewer read access to the content URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (DocumentException de) {
            de.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        DatabaseManager.getInstance().closeDatabase();
    }
}
