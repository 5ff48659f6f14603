/*
 * Builds a PDF diaper report for one baby and one time window, saves it to a file on external
 * storage and opens it through a viewer intent. Everything runs inside the constructor: it opens
 * the shared database, writes the heading and the wet, dirty and combined counts that the caller
 * passes in, adds the caller's chart, and then fills a four-column table with one row per diaper
 * record from the MAIN table. Each row's TITLE JSON is parsed by Gson into a MyRecordNappy, whose
 * pee and poo flags choose the label, and getimg supplies the nappy icon. The finally block closes
 * the output stream and releases the database whether or not writing succeeded.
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
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;

import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.MyRecordNappy;
import com.brivovia.android.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.html.WebColors;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class R_StatDiaper {
    /**
     * Type that Gson uses to turn each row's TITLE JSON into a MyRecordNappy.
     */
    Type recordType = new TypeToken<MyRecordNappy>() {
    }.getType();
    Context context;
    Gson gson;
    AssetManager assets;
    private SharedPreferences sp;
    private String time_format;
    private SQLiteDatabase database;

    /**
     * start and end bound TIMESTAMP inclusively in milliseconds, the three count strings are
     * printed as given, and Y and M only shape the file name. Errors are logged and not passed
     * back to the caller.
     */
    public R_StatDiaper(final Context context, Bitmap getBitmap, String baby, String date, long start, long end, String total_wet, String total_dirty, String manual_wet_dirty, int Y, int M) {
        this.context = context;

        DatabaseManager.initializeInstance(new DB(context));
        // The database is opened before the try block, so the finally block's closeDatabase call
        // balances it on every exit.
        database = DatabaseManager.getInstance().openDatabase();

        // Pattern for the time column, 24-hour or 12-hour with AM/PM depending on the device
        // setting.
        time_format = DateFormat.is24HourFormat(context) ? "kk:mm": "hh:mm a";

        String[] titles = context.getResources().getStringArray(R.array.stat_title);

        gson = new Gson();
        assets = context.getAssets();

        sp = PreferenceManager.getDefaultSharedPreferences(context);

        FileOutputStream foutput = null;
        try {
            BaseFont baseFontBold = BaseFont.createFont("assets/font/Roboto-Bold.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
            BaseFont baseFontMedium = BaseFont.createFont("assets/font/Roboto-Medium.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
            BaseFont baseFontItalic = BaseFont.createFont("assets/font/RobotoCondensed-LightItalic.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);

            Font headerFont = new Font(baseFontBold, 80);

            Font headerFont2 = new Font(baseFontBold, 60);

            Font textFont = new Font(baseFontBold, 40);

            Font baseFont3 = new Font(baseFontMedium, 30);

            Date d = new Date();
            SimpleDateFormat std = new SimpleDateFormat("yyyyMMdd");
            String cur_date = std.format(d);
            // With Y=1 and M=6 the file is "<name>_diaper_1y6m.pdf" in the Reports/Statistics
            // folder, where the name comes from the "select_name" preference. Running the same Y
            // and M again replaces the file.
            File pdfFile = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/Statistics/" + sp.getString("select_name", "") + "_diaper_" + Y + "y" + M + "m.pdf");
            foutput = new FileOutputStream(pdfFile);

            Rectangle myrect = new Rectangle(1654, 2339);

            // A 1654 by 2339 page with 100-point margins leaves 1454 points of width for the chart
            // and the table.
            Document document = new Document(myrect, 100, 100, 100, 100);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // iText needs encoded image bytes, so the chart bitmap is re-encoded as a JPEG at full
            // quality.
            getBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            Image image = Image.getInstance(byteArray);
            // scale the chart to a width of 1200, keeping its aspect ratio
            float width = image.getScaledWidth();
            image.scaleAbsolute(width * 1200 / width, image.getScaledHeight() * 1200 / width);
            image.setAlignment(Image.ALIGN_CENTER);


            PdfWriter writer = PdfWriter.getInstance(document, foutput);

            // Registered before document.open so that the event is attached from the first page
            // onward.
            writer.setPageEvent(new Header());

            document.open();

            // Index 11 of the stat_title array supplies the heading, so the array must have at
            // least twelve entries.
            Paragraph preface81 = new Paragraph(titles[11], headerFont);
            preface81.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(preface81);

            Paragraph preface8 = new Paragraph(baby, headerFont2);
            preface8.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(preface8);

            Paragraph preface82 = new Paragraph(date, textFont);
            preface82.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(preface82);

            // These are three left-aligned summary lines, one for each count string the caller
            // supplied.
            Paragraph preface7 = new Paragraph(context.getString(R.string.wet) + ": " + total_wet, textFont);
            document.add(preface7);
            Paragraph preface7l = new Paragraph(context.getString(R.string.dirty) + ": " + total_dirty, textFont);
            document.add(preface7l);
            Paragraph preface7r = new Paragraph(context.getString(R.string.wet_dirty) + ": " + manual_wet_dirty, textFont);
            document.add(preface7r);


            document.add(image);

            // The background page event is added only when the "premium" preference is false or
            // has never been set.
            if (!sp.getBoolean("premium", false))
                writer.setPageEvent(new PDFBackgroundMedical());

            document.add(new LineSeparator());

            PdfPTable table = new PdfPTable(4);

            table.setWidthPercentage(100);

            // With widthPercentage 100, these act as proportions 13:20:20:50 of the 1454-point
            // width.
            table.setTotalWidth(new float[]{13, (float) 20, (float) 20, 2 * (float) 25});

            // Selects rows that are not deleted, belong to the baby in the "select" preference,
            // and have VID 15, ordered newest first. If no rows match, the table has no rows.
            Cursor cur = database.query("MAIN", null,
                    "DEL<>1 AND BABY_ID=? AND VID=15 AND (TIMESTAMP>=? AND TIMESTAMP<=?)",
                    new String[]{sp.getString("select", ""), String.valueOf(start), String.valueOf(end)},
                    null, null, "TIMESTAMP DESC");

            if (cur.moveToFirst()) {
                do {
                    long stamp = cur.getLong(cur.getColumnIndex("TIMESTAMP"));

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(stamp);

                    StringBuffer tim = new StringBuffer();

                    String title = cur.getString(cur.getColumnIndex("TITLE"));
                    String descr = cur.getString(cur.getColumnIndex("DESCR"));
                    String time_t = DateFormat.format(time_format, cur.getLong(cur.getColumnIndex("TIMESTAMP"))).toString();

                    if (cur.getInt(cur.getColumnIndex("VID")) == 15) {
                        MyRecordNappy jsonRecord = gson.fromJson(title, recordType);
                        // Each of pee and poo is compared with 1 and 0: 1/0 gives wet, 0/1 gives
                        // dirty and 1/1 gives both. Any other combination, such as 0/0, shows the
                        // plain nappy label.
                        if (jsonRecord.pee == 1 && jsonRecord.poo == 0)
                            title = context.getString(R.string.nappy) + " (" + context.getString(R.string.wet) + ")";
                        else if (jsonRecord.pee == 0 && jsonRecord.poo == 1)
                            title = context.getString(R.string.nappy) + " (" + context.getString(R.string.dirty) + ")";
                        else if (jsonRecord.pee == 1 && jsonRecord.poo == 1)
                            title = context.getString(R.string.nappy) + " (" + context.getString(R.string.wet) + ", " + context.getString(R.string.dirty) + ")";
                        else
                            title = context.getString(R.string.nappy);
                    }

                    // The four addCell calls in each pass fill one table row from left to right,
                    // so their order fixes the column order.
                    Image img = getimg(cur.getInt(cur.getColumnIndex("VID")));
                    PdfPCell cell_img = new PdfPCell(img);
                    cell_img.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell_img.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell_img.setPadding(20);
                    cell_img.setBorder(Rectangle.BOTTOM);
                    table.addCell(cell_img);


                    // time_t is reused here to hold the date string built from the date_format2
                    // resource pattern.
                    time_t = DateFormat.format(context.getString(R.string.date_format2), cur.getLong(cur.getColumnIndex("TIMESTAMP"))).toString();
                    Paragraph date_time = new Paragraph(time_t, baseFont3);
                    PdfPCell cell_time = new PdfPCell(date_time);
                    cell_time.setPadding(20);
                    cell_time.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell_time.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell_time.setBorder(Rectangle.BOTTOM);
                    table.addCell(cell_time);


                    // time_t is reassigned to the clock time in time_format for the third column,
                    // because the date string above has already been placed in its cell.
                    time_t = DateFormat.format(time_format, cur.getLong(cur.getColumnIndex("TIMESTAMP"))).toString();
                    Paragraph date_t = new Paragraph(time_t, baseFont3);
                    PdfPCell cell_t = new PdfPCell(date_t);
                    cell_t.setPadding(20);
                    cell_t.setBorder(Rectangle.BOTTOM);
                    cell_t.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell_t.setHorizontalAlignment(Element.ALIGN_LEFT);
                    table.addCell(cell_t);

                    // The description is placed on its own line under the diaper label.
                    title += "\n" + descr;
                    Paragraph text = new Paragraph(title, baseFont3);
                    PdfPCell cell_text = new PdfPCell(text);
                    cell_text.setPadding(20);
                    cell_text.setBorder(Rectangle.BOTTOM);
                    cell_text.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    table.addCell(cell_text);

                } while (cur.moveToNext());
            }

            cur.close();

            document.add(table);


            // The PDF has to be fully written before the viewer intent tries to read it.
            document.close();
            try {
                Intent intc = new Intent(Intent.ACTION_VIEW);
                // The authority must match the app's declared FileProvider. Failures here, or no
                // app able to show PDFs, are caught and logged below.
                Uri uri = FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", pdfFile);
                intc.setDataAndType(uri, "application/pdf");
                // This flag grants the viewer read access to the content URI.
                intc.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intc);
            } catch (Exception e) {
                e.printStackTrace();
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
            // The file stream is closed on every path, including a failure partway through
            // writing.
            if (foutput != null) {
                try {
                    foutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // This releases the database connection opened at the start of the constructor.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Places the scaled image at the origin of a 1554 by 2239 template and writes text in size 50
     * of the Babylove font, coloured #b60548, right-aligned so it ends at x=835 and y=1170. It
     * returns the template as one Image.
     */
    public Image getWatermarkedImage(PdfContentByte cb, Image image, String text) throws DocumentException, IOException {
        BaseFont baseFont = BaseFont.createFont("assets/font/Babylove.ttf", "UTF-8", BaseFont.EMBEDDED);

        Font baseFont3 = new Font(baseFont, 50);
        baseFont3.setSize(50);
        baseFont3.setColor(WebColors.getRGBColor("#b60548"));

        float w = image.getScaledWidth();
        float h = image.getScaledHeight();
        PdfTemplate template = cb.createTemplate(1554, 2239);
        template.addImage(image, w, 0, 0, h, 0, 0);
        ColumnText.showTextAligned(template, Element.ALIGN_RIGHT, new Phrase(text, baseFont3), 835, 1170, 0);
        return Image.getInstance(template);
    }

    /**
     * vid is ignored, so every row gets the same nappy icon. The method returns null if reading
     * the asset or building the Image fails.
     */
    public Image getimg(int vid) {
        Image img = null;
        InputStream is = null;

        try {
            is = assets.open("img/ic_nappy.jpg");

            // The asset is decoded to a Bitmap and then re-encoded to JPEG bytes, because iText
            // accepts encoded bytes rather than a Bitmap.
            Bitmap bitmap = BitmapFactory.decodeStream(is);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            img = Image.getInstance(byteArray);

            // Keeps the aspect ratio and limits the longer side of the icon to 64 points.
            img.scaleToFit(64, 64);

            return img;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BadElementException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an IOException or BadElementException has been caught and logged.
        return null;
    }
}
