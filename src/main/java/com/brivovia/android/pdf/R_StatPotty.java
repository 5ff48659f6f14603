/*
 * Builds a monthly potty statistics PDF for the selected child and then asks the system to open
 * it. All of the work happens in the constructor. It loads fonts, then writes a heading block, the
 * three summary strings and the supplied chart bitmap. It then queries MAIN for potty rows in the
 * start–end range and adds one four-column table row per record. The shared DatabaseManager opens
 * the database at the start, and the finally block releases it and closes the file stream. getimg
 * supplies the icon for each table row, and getWatermarkedImage is a separate helper that stamps
 * text onto an image.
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
import com.brivovia.android.Items.MyRecordPotty;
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
 * Holds the context, assets, preferences, open database and Gson instance that the constructor
 * sets up and that the row loop and getimg read afterwards.
 */
public class R_StatPotty {
    AssetManager assets;
    private SQLiteDatabase database;

    private String time_format;
    private SharedPreferences sp;

    Gson gson;
    /**
     * Gson target type for decoding the JSON stored in a potty row's TITLE column into a
     * MyRecordPotty.
     */
    Type recordType = new TypeToken<MyRecordPotty>() {}.getType();

    Context context;

    /**
     * The whole report is written during construction, so creating an instance is the call that
     * produces the file. start and end are epoch milliseconds compared inclusively with TIMESTAMP.
     * s1, s2 and s3 are preformatted totals printed after the pee, poo and in-potty labels. Year
     * and Month are only used to name the file.
     */
    public R_StatPotty(Context c, Bitmap res, String pdftitle, String pdfsubtitle,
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

        // Registers a fresh DB helper with the shared manager and opens it. The matching
        // closeDatabase call is in the finally block, so the handle is released on every path once
        // the try block is entered.
        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();
        FileOutputStream fos = null;

        try {
            // IDENTITY_H with embedding turned on writes localized strings using glyphs from the
            // bundled fonts, embedded in the PDF itself.
            BaseFont hv = BaseFont.createFont("assets/font/Roboto-Bold.ttf", BaseFont.IDENTITY_H, true);
            BaseFont hvl = BaseFont.createFont("assets/font/Roboto-Medium.ttf", BaseFont.IDENTITY_H, true);
            BaseFont hvli = BaseFont.createFont("assets/font/RobotoCondensed-LightItalic.ttf", BaseFont.IDENTITY_H, true);

            Font hv80 = new Font(hv, 80);
            Font hv60 = new Font(hv, 60);
            Font hv40 = new Font(hv, 40);
            Font hvl30 = new Font(hvl, 30);

            Date d = new Date();
            new SimpleDateFormat("yyyyMMdd").format(d);

            // The name combines the selected-name preference with Year and Month, so regenerating
            // the same month overwrites the earlier file. If the directory does not exist, the
            // stream constructor throws FileNotFoundException, which is caught below, and no PDF
            // is produced.
            File reportFile = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/Statistics/"+sp.getString("select_name", "")+"_potty_"+Year+"y"+Month+"m.pdf");

            fos = new FileOutputStream(reportFile);
            // Pages are 1654 by 2339 points with 100-point margins on every side, leaving a
            // content area 1454 points wide.
            Rectangle pagesize = new Rectangle(1654, 2339);
            Document document2 = new Document(pagesize, 100, 100, 100, 100);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The chart bitmap is re-encoded as JPEG at quality 100 because iText builds its Image
            // from encoded bytes, not from an Android Bitmap.
            res.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            Image img = Image.getInstance(stream.toByteArray());
            float factor = img.getScaledWidth();
            // ww reduces to 1200, and hh keeps the aspect ratio. For an image whose scaled size is
            // 800 by 600, hh = 600 * 1200 / 800 = 900, so the chart is drawn 1200 by 900.
            float ww = factor * 1200 / factor;
            float hh = img.getScaledHeight() * 1200 / factor;
            img.scaleAbsolute(ww, hh);
            img.setAlignment(Image.MIDDLE);

            PdfWriter writer = PdfWriter.getInstance(document2, fos);
            //Header
            Header event = new Header();
            // Registered before open so the header event is already in place when the first page
            // starts.
            writer.setPageEvent(event);

            document2.open();

            // The heading is entry 12 of the stat_title array, so that array needs at least 13
            // entries.
            Paragraph cur = new Paragraph(stat_title[12], hv80);
            cur.setAlignment(Paragraph.ALIGN_CENTER);
            document2.add(cur);

            Paragraph border = new Paragraph(pdftitle, hv60);
            border.setAlignment(Paragraph.ALIGN_CENTER);
            document2.add(border);

            Paragraph header1 = new Paragraph(pdfsubtitle,hv40);
            header1.setAlignment(Paragraph.ALIGN_CENTER);
            document2.add(header1);

            document2.add(new Paragraph(context.getString(R.string.pee)+": "+s1,hv40));
            document2.add(new Paragraph(context.getString(R.string.poo)+": "+s2,hv40));
            document2.add(new Paragraph(context.getString(R.string.in_potty)+": "+s3,hv40));

            document2.add(img);

            // Non-premium reports get the background page event
            if(!sp.getBoolean("premium",false))
            writer.setPageEvent(new PDFBackgroundMedical());

            // Rule separating the summary lines and chart from the record table.
            document2.add(new LineSeparator());

            PdfPTable table = new PdfPTable(4);
            table.setWidthPercentage(100);
            // With the width percentage at 100, these act as relative weights summing to 103. Of
            // the 1454-point content width, the icon column gets 1454 * 13 / 103 ≈ 184 points and
            // the notes column 1454 * 45 / 103 ≈ 635.
            table.setTotalWidth(new float[] { 13,20,25,45 });

            // Selects rows not marked deleted with VID 19, for the child id stored under the
            // select preference, with TIMESTAMP between start and end inclusive, newest first. All
            // three values are bound as string arguments.
            Cursor allRows  = database.query("MAIN", null, "DEL<>1 AND BABY_ID=? AND VID=19 AND (TIMESTAMP>=? AND TIMESTAMP<=?)", new String[]{sp.getString("select", ""), String.valueOf(start), String.valueOf(end)}, null, null, "TIMESTAMP DESC");

            // With no matching rows the loop body never runs, and the table is added with no
            // cells.
            if (allRows.moveToFirst()) {
                do {
                    Calendar c2 = Calendar.getInstance();
                    c2.setTimeInMillis(allRows.getLong(allRows.getColumnIndex("TIMESTAMP")));

                    StringBuffer buffer = new StringBuffer();

                    String title = allRows.getString(allRows.getColumnIndex("TITLE"));
                    String descr = allRows.getString(allRows.getColumnIndex("DESCR"));
                    String time_str = android.text.format.DateFormat.format(time_format, allRows.getLong(allRows.getColumnIndex("TIMESTAMP"))).toString();
                    // This is true for every row, because the query already restricts VID to 19.
                    // The block turns the stored JSON title into readable text.
                    if (allRows.getInt(allRows.getColumnIndex("VID")) == 19) {
                        MyRecordPotty rec = gson.fromJson(title, recordType);
                        title = context.getString(R.string.in_potty);
                        // target 0 switches to the not-in-potty label; any other value keeps the
                        // in-potty label.
                        if (rec.target == 0)
                            title = context.getString(R.string.not_in_potty);

                        // pee and poo are compared with 1 and 0. With pee 1 and poo 1, both words
                        // are appended in parentheses after the label. With exactly one of them 1,
                        // only that word is appended. With both 0, or any other values, the label
                        // is left bare.
                        if (rec.pee == 1 && rec.poo == 0)
                            title += " (" + context.getString(R.string.pee) + ")";
                        else if (rec.pee == 0 && rec.poo == 1)
                            title += " (" + context.getString(R.string.poo) + ")";
                        else if (rec.pee == 1 && rec.poo == 1)
                            title += " (" + context.getString(R.string.pee) + ", " + context.getString(R.string.poo) + ")";
                    }

                    // getimg returns the potty icon asset for each row, shown in the first column.
                    PdfPCell cell99 = new PdfPCell(getimg(allRows.getInt(allRows.getColumnIndex("VID"))));
                    cell99.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell99.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell99.setPadding(20);
                    cell99.setBorder(PdfPCell.BOTTOM);
                    table.addCell(cell99);

                    // The date column applies the date_format2 resource pattern to the same
                    // TIMESTAMP that the time column uses.
                    Paragraph datep = new Paragraph(DateFormat.format(context.getString(R.string.date_format2), allRows.getLong(allRows.getColumnIndex("TIMESTAMP"))).toString(), hvl30);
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

                    // The last column shows the decoded title on one line and the row's DESCR text
                    // beneath it.
                    Paragraph notes1 = new Paragraph(title +"\n"+descr, hvl30);
                    PdfPCell cell6 = new PdfPCell(notes1);
                    cell6.setPadding(20);
                    cell6.setBorder(PdfPCell.BOTTOM);
                    cell6.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    table.addCell(cell6);

                } while (allRows.moveToNext());
            }

            allRows.close();

            document2.add(table);

            // Closing the document flushes the last page and finishes the PDF. This must happen
            // before the viewer is launched below, or the viewer would get an incomplete file.
            document2.close();

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The authority must match a FileProvider declared in the app manifest whose paths
                // cover the report directory. Otherwise getUriForFile throws, the catch below logs
                // it, and the file stays on disk.
                Uri contentUri = FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", reportFile);
                intent.setDataAndType(contentUri, "application/pdf");
                // Grants the receiving viewer temporary read access to the content URI, which it
                // needs to open the file.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            } catch (Exception e) {
                // Launch failures, such as no installed app handling application/pdf, are only
                // logged; the written report is unaffected.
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
            // fos is null only when the failure came before the stream was opened. Closing here
            // covers runs that stopped before document2.close(), and closing a FileOutputStream a
            // second time has no effect.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Pairs with the openDatabase call made just before the try block.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Draws img at its scaled size into a 1554 by 2239 template, 100 points less than each page
     * dimension. It then writes text right-aligned so it ends at x 835, y 1170, in a 50-point font
     * coloured #b60548, and wraps the template as an Image. It reads no instance state.
     */
    public Image getWatermarkedImage(PdfContentByte canvas, Image img, String text) throws DocumentException, IOException {
        BaseFont f_cn = BaseFont.createFont("assets/font/Babylove.ttf", BaseFont.IDENTITY_H, true);
        Font babylovef = new Font(f_cn, 50);
        babylovef.setSize(50);
        babylovef.setColor(WebColors.getRGBColor("#b60548"));

        float w = img.getScaledWidth();
        float h = img.getScaledHeight();
        PdfTemplate template = canvas.createTemplate(1554, 2239);
        // The matrix w, 0, 0, h, 0, 0 scales the image to w by h and puts its lower-left corner at
        // the template origin.
        template.addImage(img, w, 0, 0, h, 0, 0);
        ColumnText.showTextAligned(template, Element.ALIGN_RIGHT, new Phrase(text,babylovef), 835, 1170, 0);

        return Image.getInstance(template);
    }

    /**
     * Decodes img/ic_potty.jpg from the assets, re-encodes it as JPEG and scales it to fit a 64 by
     * 64 box while keeping its aspect ratio. Returns null when the asset cannot be read or iText
     * rejects the bytes.
     */
    public Image getimg(int vid) {
        Image pair_img = null;
        try {
            InputStream in = assets.open("img/ic_potty.jpg");
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                // Closed in finally so the asset handle is released even if decoding throws.
                in.close();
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
