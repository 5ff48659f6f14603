/*
 * Builds a monthly pump statistics PDF for the selected child and then asks the system to open it.
 * All of the work happens in the constructor, which first writes the fonts, heading block, three
 * summary lines and chart bitmap. It then queries MAIN for VID 13 rows in the start–end range.
 * Each row becomes a four-column table row whose text depends on the record's side index and the
 * unit_w preference. The database is opened through the shared DatabaseManager and released in the
 * outer finally, which also closes the file stream; the cursor has its own try/finally. getimg
 * supplies the per-row icon, and getWatermarkedImage stamps text onto an image.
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

import com.brivovia.android.Converter;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.MyRecordBottle;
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

/**
 * Follows the same page layout as R_StatPotty. The differences are the side and volume decoding of
 * each row, the unit preference and the cursor's own try/finally.
 */
@SuppressWarnings("deprecation")
public class R_StatPump {
    AssetManager assets;
    private SQLiteDatabase database;

    private SharedPreferences sp;
    /**
     * Side labels indexed by MyRecordBottle.vid: 0 left, 1 right, 2 the leftright label. A vid
     * outside 0..2 throws ArrayIndexOutOfBoundsException, which none of the constructor's catch
     * clauses handle.
     */
    private String[] items_pump;

    Gson gson;
    private String time_format;

    Context context;
    /**
     * Gson target type for decoding the JSON in a pump row's TITLE column into a MyRecordBottle.
     */
    Type recordType = new TypeToken<MyRecordBottle>() {}.getType();

    /**
     * Writes the report during construction. start and end are epoch milliseconds matched
     * inclusively against TIMESTAMP. s1 is the total, s2 the right-side figure and s3 the
     * left-side figure. Year and Month only name the file.
     */
    public R_StatPump(Context c, Bitmap res, String pdftitle, String pdfsubtitle,
                      long start, long end,
                      String s1, String s2, String s3,
                      int Year, int Month) {
        context = c;

        // Row times follow the device's 24-hour setting, otherwise a 12-hour pattern with an AM/PM
        // marker.
        time_format = DateFormat.is24HourFormat(context) ? "kk:mm" : "hh:mm a";
        String stat_title[] = context.getResources().getStringArray(R.array.stat_title);

        gson = new Gson();
        assets = context.getAssets();

        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Built once here, so every row in the loop reuses the same localized side labels.
        items_pump = new String[]{context.getString(R.string.left), context.getString(R.string.right), context.getString(R.string.leftright)};

        // Registers a DB helper with the shared manager and opens it. The outer finally releases
        // it once the try block is entered.
        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();

        FileOutputStream fos = null;
        try {
            // Bundled fonts are embedded with IDENTITY_H so localized text keeps its glyphs in the
            // PDF.
            BaseFont hv = BaseFont.createFont("assets/font/Roboto-Bold.ttf", BaseFont.IDENTITY_H, true);
            BaseFont hvl = BaseFont.createFont("assets/font/Roboto-Medium.ttf", BaseFont.IDENTITY_H, true);
            BaseFont hvli = BaseFont.createFont("assets/font/RobotoCondensed-LightItalic.ttf", BaseFont.IDENTITY_H, true);

            Font hv80 = new Font(hv, 80);
            Font hv60 = new Font(hv, 60);
            Font hv40 = new Font(hv, 40);
            Font hvl30 = new Font(hvl, 30);

            Date d = new Date();
            new SimpleDateFormat("yyyyMMdd").format(d);

            // Same month and selected name give the same path, so a rerun overwrites the earlier
            // report. A missing directory makes this constructor throw FileNotFoundException,
            // which is caught below.
            File reportFile = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/Statistics/"+sp.getString("select_name", "")+"_pump_"+Year+"y"+Month+"m.pdf");

            fos = new FileOutputStream(reportFile);
            // 1654 by 2339 points with 100-point margins leaves 1454 points of content width.
            Rectangle pagesize = new Rectangle(1654, 2339);
            Document document2 = new Document(pagesize, 100, 100, 100, 100);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Re-encoded as JPEG bytes because iText's Image is created from encoded data, not
            // from a Bitmap.
            res.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            Image img = Image.getInstance(stream.toByteArray());
            float factor = img.getScaledWidth();
            // ww reduces to 1200, and hh scales by the same ratio. A 1000 by 500 scaled image
            // gives hh = 500 * 1200 / 1000 = 600.
            float ww = factor * 1200 / factor;
            float hh = img.getScaledHeight() * 1200 / factor;
            img.scaleAbsolute(ww, hh);
            img.setAlignment(Image.MIDDLE);

            PdfWriter writer = PdfWriter.getInstance(document2, fos);
            //Header
            Header event = new Header();
            // Set before open so the header event covers the first page.
            writer.setPageEvent(event);

            document2.open();

            // The heading is entry 7 of the stat_title array, which must therefore have at least 8
            // entries.
            String pdfcurrencySymbol = stat_title[7];
            Paragraph cur = new Paragraph(pdfcurrencySymbol,hv80);
            cur.setAlignment(Paragraph.ALIGN_CENTER);
            document2.add(cur);

            Paragraph border = new Paragraph(pdftitle,hv60);
            border.setAlignment(Paragraph.ALIGN_CENTER);
            document2.add(border);

            Paragraph header1 = new Paragraph(pdfsubtitle,hv40);
            header1.setAlignment(Paragraph.ALIGN_CENTER);
            document2.add(header1);

            // Total prints s1, the left line prints s3 and the right line prints s2, so callers
            // must pass the right figure second and the left figure third.
            document2.add(new Paragraph(context.getString(R.string.total)+": "+s1,hv40));
            document2.add(new Paragraph(context.getString(R.string.left)+": "+s3,hv40));
            document2.add(new Paragraph(context.getString(R.string.right)+": "+s2,hv40));

            document2.add(img);

            // Non-premium reports get the background page event
            if(!sp.getBoolean("premium",false))
            writer.setPageEvent(new PDFBackgroundMedical());

            // Separates the summary and chart from the record table.
            document2.add(new LineSeparator());

            PdfPTable table = new PdfPTable(4);
            table.setWidthPercentage(100);
            // At 100 percent width these are relative weights out of 103. The date column gets
            // 1454 * 20 / 103 ≈ 282 points and the notes column 1454 * 45 / 103 ≈ 635.
            table.setTotalWidth(new float[] { 13,20,25,45 });

            // Selects rows not marked deleted with VID 13, for the child id from the select
            // preference, with TIMESTAMP inside start..end inclusive, newest first.
            Cursor allRows  = database.query("MAIN", null, "DEL<>1 AND BABY_ID=? AND VID=13 AND (TIMESTAMP>=? AND TIMESTAMP<=?)", new String[]{sp.getString("select", ""), String.valueOf(start), String.valueOf(end)}, null, null, "TIMESTAMP DESC");

            // The cursor is closed in its own finally, so it is released even if decoding a row
            // throws, before the outer finally closes the database.
            try {
            if (allRows.moveToFirst()) {
                do {
                    Calendar c2 = Calendar.getInstance();
                    c2.setTimeInMillis(allRows.getLong(allRows.getColumnIndex("TIMESTAMP")));

                    StringBuffer buffer = new StringBuffer();

                    String title = allRows.getString(allRows.getColumnIndex("TITLE"));
                    String notes = allRows.getString(allRows.getColumnIndex("DESCR"));
                    String time_str = android.text.format.DateFormat.format(time_format, allRows.getLong(allRows.getColumnIndex("TIMESTAMP"))).toString();
                    // True for every row, since the query already filters on VID 13. The block
                    // replaces the JSON title with side, amount and unit.
                    if (allRows.getInt(allRows.getColumnIndex("VID"))==13) {
                        MyRecordBottle rec = gson.fromJson(title, recordType);
                        // unit_w 1 selects fluid ounces: rec.val is passed through
                        // Converter.mlTofl and then Converter.round1. Any other value, including
                        // the default 0, prints round1(rec.val) with the ml label. For example,
                        // vid 1 gives the right label followed by the amount and unit.
                        if (sp.getInt("unit_w", 0) == 1) {
                            title = items_pump[rec.vid] + " " + Converter.round1(Converter.mlTofl(rec.val)) + " " + context.getString(R.string.floz);
                        } else {
                            title = items_pump[rec.vid] + " " + Converter.round1(rec.val) + " " + context.getString(R.string.ml);
                        }
                    }

                    // getimg returns the pump icon asset, which fills the first column of each
                    // row.
                    PdfPCell cell99 = new PdfPCell(getimg(allRows.getInt(allRows.getColumnIndex("VID"))));
                    cell99.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell99.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell99.setPadding(20);
                    cell99.setBorder(PdfPCell.BOTTOM);
                    table.addCell(cell99);

                    // The date column applies the date_format2 resource pattern to the row's
                    // TIMESTAMP.
                    Paragraph datep = new Paragraph(android.text.format.DateFormat.format(context.getString(R.string.date_format2), allRows.getLong(allRows.getColumnIndex("TIMESTAMP"))).toString(),hvl30);
                    PdfPCell cell3 = new PdfPCell(datep);
                    cell3.setPadding(20);
                    cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell3.setBorder(PdfPCell.BOTTOM);
                    table.addCell(cell3);

                    Paragraph timep = new Paragraph(time_str,hvl30);
                    PdfPCell cell4 = new PdfPCell(timep);
                    cell4.setPadding(20);
                    cell4.setBorder(PdfPCell.BOTTOM);
                    cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
                    table.addCell(cell4);

                    // Shows the side-and-amount title on one line and the row's DESCR text below
                    // it.
                    Paragraph notes1 = new Paragraph(title +"\n"+notes,hvl30);
                    PdfPCell cell6 = new PdfPCell(notes1);
                    cell6.setPadding(20);
                    cell6.setBorder(PdfPCell.BOTTOM);
                    cell6.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    table.addCell(cell6);

                } while (allRows.moveToNext());
            }
            } finally {
                allRows.close();
            }

            document2.add(table);

            // Finishes the PDF. This must precede the viewer launch, or the viewer would receive a
            // partially written file.
            document2.close();

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The authority must match a manifest-declared FileProvider whose paths include
                // the report directory; otherwise getUriForFile throws and is logged below.
                Uri contentUri = FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", reportFile);
                intent.setDataAndType(contentUri, "application/pdf");
                // Lets the viewer app read the content URI without any storage permission of its
                // own.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            } catch (Exception e) {
                // A missing PDF viewer or URI failure is only logged, and the report file remains
                // on disk.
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
            // Covers runs that stopped before document2.close(). A repeated close of a
            // FileOutputStream has no effect.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // This runs after the caught exceptions and also when an unchecked exception escapes
            // the loop.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    public Image getWatermarkedImage(PdfContentByte canvas, Image img, String text) throws DocumentException, IOException {
        // Same drawing as R_StatPotty's version, except the font is created with the UTF-8
        // encoding argument instead of IDENTITY_H.
        BaseFont f_cn = BaseFont.createFont("assets/font/Babylove.ttf", "UTF-8", true);
        Font babylovef = new Font(f_cn, 50);
        babylovef.setSize(50);
        babylovef.setColor(WebColors.getRGBColor("#b60548"));

        float w = img.getScaledWidth();
        float h = img.getScaledHeight();
        PdfTemplate template = canvas.createTemplate(1554, 2239);
        // The matrix w, 0, 0, h, 0, 0 draws the image at w by h with its lower-left corner at the
        // template origin. The text is then right-aligned to end at x 835, y 1170.
        template.addImage(img, w, 0, 0, h, 0, 0);
        ColumnText.showTextAligned(template, Element.ALIGN_RIGHT, new Phrase(text,babylovef), 835, 1170, 0);

        return Image.getInstance(template);
    }

    /**
     * Decodes img/ic_pump.jpg from the assets, re-encodes it as JPEG and scales it to fit 64 by 64
     * while keeping its aspect ratio. Returns null if reading fails or iText rejects the bytes.
     */
    public Image getimg(int vid) {
        Image pair_img = null;
        try {
            InputStream is = assets.open("img/ic_pump.jpg");
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                // Closed in finally so the asset stream is released even when decoding throws.
                is.close();
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            pair_img = Image.getInstance(stream.toByteArray());
            pair_img.scaleToFit(64, 64);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BadElementException e) {
            e.printStackTrace();
        }
        return pair_img;
    }
}
