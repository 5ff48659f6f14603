/*
 * Builds a growth report PDF for the selected child and opens it in a PDF viewer, all inside the
 * R_Weight constructor. The constructor registers header and background page events and reads MAIN
 * rows through queryDB. It reverses those rows so the newest comes first, then writes one
 * five-cell table row per record: age at the record date, the w value, its change from the nearest
 * older non-zero w, the h value and its change. Units follow the unit_w and unit_g preferences,
 * and the finished file is handed to a viewer through a FileProvider URI.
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

import com.brivovia.android.Constants;
import com.brivovia.android.Converter;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.MyRecord;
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
import java.util.Date;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class R_Weight {
    private SharedPreferences sp;
    private DB db;
    private SQLiteDatabase database;
    /**
     * Parses each record's DAT string, so DAT values must match this pattern; dateFormat below
     * parses only the stored birth date.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Holds the queried rows in reverse order, newest first, so that for index i every older
     * record sits at i+1 and beyond; queriedRecords keeps the ascending DAT order returned by
     * queryDB.
     */
    ArrayList<MyRecord> records = new ArrayList<MyRecord>();
    ArrayList<MyRecord> queriedRecords = new ArrayList<MyRecord>();
    Context context;

    /**
     * All the work happens here: constructing the object writes the PDF to external storage and
     * starts the viewer activity. Checked exceptions are caught and printed, so a failure leaves
     * no file or an incomplete one, and it is not reported to the caller.
     */
    public R_Weight(Context context) {
        this.context = context;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Opens the database for the whole report; queryDB opens and closes it again around its
        // own query. The closeDatabase call after the try block pairs with this open.
        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();
        FileOutputStream outStream = null;
        try {
            BaseFont bfName = BaseFont.createFont("assets/font/RobotoCondensed-LightItalic.ttf", BaseFont.IDENTITY_H, true);
            BaseFont bfDate = BaseFont.createFont("assets/font/RobotoCondensed-LightItalic.ttf", BaseFont.IDENTITY_H, true);
            // All four fonts use the same face; NormalFont is the plain text, AddFont marks zero
            // or positive changes, and MinusFont marks decreases.
            Font BigFont = new Font(bfName, 200);
            Font NormalFont = new Font(bfDate, 30);
            Font AddFont = new Font(bfDate, 30);
            Font MinusFont = new Font(bfDate, 30);

            AddFont.setColor(WebColors.getRGBColor("#aedbc9"));
            BigFont.setColor(WebColors.getRGBColor("#ffa28b"));
            MinusFont.setColor(WebColors.getRGBColor("#ef9a9a"));

            Date now = new Date();
            String date = new SimpleDateFormat("yyyyMMdd").format(now);
            // Writes to a fixed name, so each report overwrites the last; if the Rainbow/Reports
            // folder is missing, FileOutputStream throws FileNotFoundException and no report is
            // made.
            File file = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/growth.pdf");
            outStream = new FileOutputStream(file);

            Rectangle rectangle = new Rectangle(1654, 2339);
            // iText takes the margins in the order left, right, top, bottom, so the page keeps 300
            // points free at the top for the header events.
            Document document = new Document(rectangle,250, 250, 300, 250);
            PdfWriter writer = PdfWriter.getInstance(document, outStream);
            // Each setPageEvent call adds to the writer's events, so both header events and the
            // background event registered below all run.
            writer.setPageEvent(new GrowthHeader(context));
            writer.setPageEvent(new Header());
            document.open();
            // The asset is decoded to a Bitmap and then re-encoded as JPEG at quality 100, because
            // iText's Image.getInstance needs the raw image bytes.
            InputStream path = context.getAssets().open("img/growth_bg.jpg");
            Bitmap bitmap = BitmapFactory.decodeStream(path);
            path.close();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            Image background = Image.getInstance(stream.toByteArray());
            writer.setPageEvent(new PDFBackground(background, 2, sp));

            // Relative widths 30:20:20:15:15 across 100% of the page width; the header uses spans
            // of 1, 2 and 2, so every data row must add exactly five cells to stay aligned.
            PdfPTable table = new PdfPTable(5);
            table.setWidthPercentage(100);
            table.setTotalWidth(new float[]{30, 20, 20, 15, 15});
            PdfPCell cell = new PdfPCell(new Paragraph(context.getString(R.string.age2), NormalFont));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBackgroundColor(WebColors.getRGBColor("#e3e2de"));
            cell.setPadding(20);
            cell.setBorderColor(WebColors.getRGBColor("#e3e2de"));
            table.addCell(cell);

            cell = new PdfPCell(new Paragraph(context.getString(R.string.weight), NormalFont));
            cell.setPadding(20);
            cell.setColspan(2);
            cell.setBorderColor(WebColors.getRGBColor("#e3e2de"));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBackgroundColor(WebColors.getRGBColor("#e3e2de"));
            table.addCell(cell);

            cell = new PdfPCell(new Paragraph(context.getString(R.string.height), NormalFont));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBackgroundColor(WebColors.getRGBColor("#e3e2de"));
            cell.setColspan(2);
            cell.setBorderColor(WebColors.getRGBColor("#e3e2de"));
            cell.setPadding(20);
            table.addCell(cell);
            // Marks the first row as the header, so iText repeats it at the top of each page the
            // table spills onto.
            table.setHeaderRows(1);

            queriedRecords.clear();
            // Selects non-deleted rows with VID 3 for the child whose id is stored under the
            // "select" preference; an empty preference matches only rows whose BABY_ID is an empty
            // string.
            queriedRecords = queryDB("VID=3 AND "
                            + "DEL<>1 AND "
                            + "BABY_ID=?",
                    new String[]{sp.getString("select", "")},
                    queriedRecords);

            // newest record first
            for(int i = queriedRecords.size() - 1; i >= 0; i--) {
                records.add(queriedRecords.get(i));
            }

            // Cells fill the table left to right, so each pass must add cells in column order:
            // age, w, w change, h, h change.
            for (int i = 0; i < records.size(); i++) {
                Date recordDate = null;
                try {
                    recordDate = dateTimeFormat.parse(records.get(i).dat);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Date birthDate = null;
                try {
                    birthDate = dateFormat.parse(sp.getString("select_birth", ""));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The age is counted from the "select_birth" date to this record's date, not to
                // today.
                Period period = Constants.calcDiff(birthDate, recordDate);
                // The suffixes take singular or plural form by value (1 month, 2 months), and
                // printZeroNever drops zero fields, so 0 years 2 months 0 weeks 3 days prints only
                // the months and days with their suffixes.
                PeriodFormatter pF = new PeriodFormatterBuilder()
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


                // When every field is zero or less, the formatter would print an empty string, so
                // an explicit 0 days is shown instead; this covers a record made on the birth
                // date.
                if(period.getDays() <= 0 && period.getWeeks() <= 0 && period.getYears() <= 0 && period.getMonths() <= 0) {
                    cell = new PdfPCell(new Paragraph("0" + context.getString(R.string.day), NormalFont));
                } else {
                    cell = new PdfPCell(new Paragraph(pF.print(period), NormalFont));
                }
                cell.setBorderColor(WebColors.getRGBColor("#e3e2de"));
                cell.setPadding(20);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                table.addCell(cell);

                String weightStr = "";
                // A unit_w of 1 selects pounds and ounces; any other value, including the default
                // 0, selects kilograms and grams.
                if(sp.getInt("unit_w", 0) == 1) {
                    weightStr = Converter.gToLb(records.get(i).w) + " " + context.getString(R.string.lb) + " "
                            + Converter.round1(Converter.gToOunce(records.get(i).w)) + " " + context.getString(R.string.oz);
                } else {
                    // Splits w into whole kilograms and the remaining grams by truncation; for
                    // example, 3450.7 gives kg 3 and gr 450, shown as 3 kg 450 g.
                    int kg = (int) (records.get(i).w / 1000);
                    int gr = (int) (records.get(i).w - kg * 1000);
                    weightStr = kg + " " + context.getString(R.string.kg) + " "
                            + gr + " " + context.getString(R.string.g);
                }

                String heightStr = "";
                if(sp.getInt("unit_g", 0) == 1) {
                    heightStr = Converter.round1(Converter.cmToIn(records.get(i).h)) + " " + context.getString(R.string.in);
                } else {
                    heightStr = Converter.round1(records.get(i).h) + " " + context.getString(R.string.cm);
                }

                cell = new PdfPCell(new Paragraph(weightStr, NormalFont));
                cell.setBorderColor(WebColors.getRGBColor("#e3e2de"));
                cell.setPadding(20);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                table.addCell(cell);


                if(i != records.size()) {
                    // The last index holds the oldest record, which has nothing older to compare
                    // with, so it takes the else branch and gets blank change cells.
                    if (i != records.size() - 1) {
                        // nearest older record with a non-zero value
                        float weight = 0;
                        float height = 0;
                        for (int j = 1; j < records.size() - i; j++) {
                            if (records.get(i + j).w > 0) {
                                weight = records.get(i + j).w;
                                break;
                            }
                        }
                        for (int j = 1; j < records.size() - i; j++) {
                            if (records.get(i + j).h > 0) {
                                height = records.get(i + j).h;
                                break;
                            }
                        }
                        // If no older record has a non-zero value, weight or height stays 0 and
                        // the change equals the current value; for example, w 3450 against an
                        // older 3200 gives +250 g.
                        float weightDiff = records.get(i).w - weight;
                        float heightDiff = records.get(i).h - height;

                        // Metric text is built first and then replaced when a unit preference asks
                        // for imperial; the int cast drops fractional grams, so 250.8 shows as
                        // 250.
                        String weightDiffStr = (int)weightDiff + " " + context.getString(R.string.g);
                        String heightDiffStr = Converter.round1(heightDiff) + " " + context.getString(R.string.cm);
                        if (sp.getInt("unit_w", 0) == 1) {
                            weightDiffStr = "";
                            if (Converter.gToLb(weightDiff) > 0) {
                                weightDiffStr += Converter.gToLb(weightDiff) + context.getString(R.string.lb);
                            }
                            weightDiffStr += " "
                                    + ((weightDiff >= 0 ? 1 : -1) * Converter.round1(Converter.gToOunce(weightDiff)))  + " " + context.getString(R.string.oz);
                        }
                        if (sp.getInt("unit_g", 0) == 1) {
                            heightDiffStr = Converter.round1(Converter.cmToIn(heightDiff)) + " " + context.getString(R.string.in);
                        }
                        // Zero or positive changes get a plus sign and the AddFont colour. A
                        // negative change already carries its minus sign from the number. When the
                        // current w is 0, the cell stays blank, so a missing measurement does not
                        // show as a large loss.
                        if (weightDiff >= 0) {
                            cell = new PdfPCell(new Paragraph("+" + weightDiffStr.toString(), AddFont));
                        } else if (records.get(i).w > 0) {
                            cell = new PdfPCell(new Paragraph(weightDiffStr.toString(), MinusFont));
                        } else {
                            cell = new PdfPCell(new Paragraph("", AddFont));
                        }
                        cell.setPadding(20);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        cell.setBorderColor(WebColors.getRGBColor("#e3e2de"));
                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        table.addCell(cell);




                        // The h cell is added between the two change cells so the order matches
                        // the header spans.
                        cell = new PdfPCell(new Paragraph(heightStr, NormalFont));
                        cell.setPadding(20);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        cell.setBorderColor(WebColors.getRGBColor("#e3e2de"));
                        table.addCell(cell);

                        // Chooses the cell like the w change cell, except that a zero or positive
                        // h change gets no plus sign.
                        if (heightDiff >= 0) {
                            cell = new PdfPCell(new Paragraph(heightDiffStr.toString(), AddFont));
                        } else if (records.get(i).h > 0) {
                            cell = new PdfPCell(new Paragraph(heightDiffStr.toString(), MinusFont));
                        } else {
                            cell = new PdfPCell(new Paragraph("", AddFont));
                        }
                        cell.setPadding(20);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        cell.setBorderColor(WebColors.getRGBColor("#e3e2de"));
                        table.addCell(cell);
                    } else {
                        // The oldest row still needs four more cells to fill the five columns: a
                        // blank w change, the h value and a blank h change.
                        cell = new PdfPCell(new Paragraph("", AddFont));
                        cell.setPadding(20);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        cell.setBorderColor(WebColors.getRGBColor("#e3e2de"));
                        table.addCell(cell);

                        cell = new PdfPCell(new Paragraph(heightStr, NormalFont));
                        cell.setPadding(20);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        cell.setBorderColor(WebColors.getRGBColor("#e3e2de"));

                        table.addCell(cell);

                        cell = new PdfPCell(new Paragraph("", NormalFont));
                        cell.setPadding(20);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        cell.setBorderColor(WebColors.getRGBColor("#e3e2de"));

                        table.addCell(cell);
                    }
                }
            }
            // The table goes into the document only after every row is built; closing the document
            // finishes the PDF, and the finally block closes the stream.
            document.add(table);
            document.close();
            // Launching is guarded on its own, so a missing viewer or a URI failure is only
            // printed and the written file is kept.
            try {
                Intent target = new Intent(Intent.ACTION_VIEW);
                // The authority must match a FileProvider declared for the app, and the file must
                // lie under one of its configured paths, or getUriForFile throws.
                target.setDataAndType(FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", file),"application/pdf");
                target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(target);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after the try block whether the report succeeded or not, balancing the open at the
        // start of the constructor.
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Clears the list passed in, fills it with every row of MAIN that matches where and arg,
     * ordered by DAT ascending, and returns that same list. It opens and closes the database
     * itself, so it can be called on its own.
     */
    public ArrayList<MyRecord> queryDB(String where, String[] arg, ArrayList<MyRecord> records) {
        records.clear();
        database = DatabaseManager.getInstance().openDatabase();
        // A null column list returns all columns, which the getColumnIndex lookups below rely on.
        Cursor cursor = database.query("MAIN",
                null,
                where,
                arg,
                null, null,
                "DAT");

        // An empty result skips the loop and returns the cleared list.
        if (cursor.moveToFirst()) {
            do {
                // Each row becomes one MyRecord; the device's Constants.android_id is passed in
                // where the other arguments come from columns.
                MyRecord item = new MyRecord(cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getInt(cursor.getColumnIndex("VID")),
                        cursor.getString(cursor.getColumnIndex("DAT")),
                        cursor.getLong(cursor.getColumnIndex("TIMESTAMP")),
                        cursor.getString(cursor.getColumnIndex("TITLE")),
                        cursor.getString(cursor.getColumnIndex("DESCR")),
                        cursor.getString(cursor.getColumnIndex("SOURCE")),
                        cursor.getFloat(cursor.getColumnIndex("H")),
                        cursor.getFloat(cursor.getColumnIndex("WE")),
                        cursor.getFloat(cursor.getColumnIndex("HE")),
                        cursor.getInt(cursor.getColumnIndex("TOOTH")),
                        cursor.getString(cursor.getColumnIndex("BABY_ID")),
                        cursor.getString(cursor.getColumnIndex("UNIC_ID")),
                        cursor.getInt(cursor.getColumnIndex("DEL")),
                        Constants.android_id,
                        cursor.getInt(cursor.getColumnIndex("UPD")));
                records.add(item);
            } while (cursor.moveToNext());
        }
        // The cursor is closed before the database is released; the cursor cannot be read once it
        // is closed.
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return records;
    }
}
