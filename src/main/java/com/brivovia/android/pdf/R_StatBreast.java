/*
 * Builds a PDF breastfeeding report for one baby and one time window, saves it to a file on
 * external storage and asks Android to open it in a PDF viewer. All of the work happens inside the
 * constructor: it opens the shared database, writes a heading block with the summary values the
 * caller passes in, adds the caller's chart bitmap, and then adds a four-column table with one row
 * per breastfeeding record read from the MAIN table. Each row's TITLE column holds JSON that Gson
 * parses into a MyRecordTrackBreast, and the elaps_left and elaps_right helpers turn its durations
 * into text. The getimg helper loads the row icon from the app's assets. The database is closed
 * and the file stream released in a finally block, whether or not the PDF was written.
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
import com.brivovia.android.Items.MyRecordTrackBreast;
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

public class R_StatBreast {
    /**
     * Type that Gson uses to parse each row's TITLE JSON into a MyRecordTrackBreast.
     */
    Type recordType = new TypeToken<MyRecordTrackBreast>() {
    }.getType();
    /**
     * Kept so that elaps_left and elaps_right can read localized strings after the constructor has
     * stored it.
     */
    Context context;
    private SharedPreferences sp;
    Gson gson;
    /**
     * Assigned in the constructor before the row loop starts, because getimg reads icons through
     * it and would fail if it were still unset.
     */
    AssetManager assets;
    /**
     * Set once per report, so every time cell in the table uses the same 12-hour or 24-hour
     * pattern.
     */
    private String time_format;
    /**
     * Obtained from DatabaseManager and used only for the single query made in the constructor.
     */
    private SQLiteDatabase database;

    /**
     * start and end are millisecond bounds that are matched inclusively against TIMESTAMP; sum and
     * the three aver_ strings are printed exactly as passed; Y and M appear only in the output
     * file name. Failures are logged and swallowed, so the caller gets no signal when no PDF was
     * produced.
     */
    public R_StatBreast(final Context context, Bitmap getBitmap, String baby, String date, long start, long end, String sum, String aver_left, String aver_right, String aver_manual, int Y, int M) {
        this.context = context;
        String HourFormat = "hh:mm a";
        // Uses the 24-hour pattern when the device is set to 24-hour time, and otherwise a 12-hour
        // pattern with an AM/PM marker.
        time_format = DateFormat.is24HourFormat(context) ? "kk:mm" : HourFormat;

        String[] titles = context.getResources().getStringArray(R.array.stat_title);

        gson = new Gson();
        assets = context.getAssets();

        sp = PreferenceManager.getDefaultSharedPreferences(context);

        // This open is balanced by the closeDatabase call in the finally block, so every exit path
        // releases it.
        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();

        FileOutputStream foutput = null;
        try {
            // IDENTITY_H with EMBEDDED lets the report show any Unicode text the fonts cover, such
            // as a baby name, and the PDF shows it the same way on any viewer.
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
            // The name is the "select_name" preference plus "_breast_" plus Y, "y", M and "m.pdf",
            // so Y=2 and M=3 give "<name>_breast_2y3m.pdf". A later report with the same name, Y
            // and M overwrites the earlier file.
            File pdfFile = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/Statistics/" + sp.getString("select_name", "") + "_breast_" + Y + "y" + M + "m.pdf");
            // If the Reports/Statistics folder does not exist this throws FileNotFoundException,
            // which the outer catch logs, and then no file is written or opened.
            foutput = new FileOutputStream(pdfFile);

            // The page is 1654 by 2339 points and the margins are 100 on each side, which leaves a
            // content width of 1454, so the 1200-wide chart fits inside it.
            Rectangle myrect = new Rectangle(1654, 2339);

            Document document = new Document(myrect, 100, 100, 100, 100);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // iText's Image.getInstance takes encoded image bytes rather than an Android Bitmap,
            // so the chart is first re-encoded as a JPEG at full quality.
            getBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            Image image = Image.getInstance(byteArray);
            // scale the chart to a width of 1200, keeping its aspect ratio
            float width = image.getScaledWidth();
            image.scaleAbsolute(width * 1200 / width, image.getScaledHeight() * 1200 / width);
            image.setAlignment(Image.ALIGN_CENTER);


            PdfWriter writer = PdfWriter.getInstance(document, foutput);

            // The Header page event is registered before document.open so that it is already
            // attached when the first page starts.
            writer.setPageEvent(new Header());

            document.open();

            // Index 5 of the stat_title array supplies the report heading, and the array must hold
            // at least six entries.
            Paragraph preface81 = new Paragraph(titles[5], headerFont);
            preface81.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(preface81);

            Paragraph preface8 = new Paragraph(baby, headerFont2);
            preface8.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(preface8);

            Paragraph preface82 = new Paragraph(date, textFont);
            preface82.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(preface82);

            // These four summary lines use the default left alignment, below the three centred
            // heading lines.
            Paragraph preface7 = new Paragraph(context.getString(R.string.total) + ": " + sum, textFont);
            document.add(preface7);
            Paragraph preface7l = new Paragraph(context.getString(R.string.left) + ": " + aver_left, textFont);
            document.add(preface7l);
            Paragraph preface7r = new Paragraph(context.getString(R.string.right) + ": " + aver_right, textFont);
            document.add(preface7r);
            Paragraph preface7m = new Paragraph(context.getString(R.string.aver_breast) + ": " + aver_manual, textFont);
            document.add(preface7m);

            document.add(image);

            // The background page event is attached only when the "premium" preference is false or
            // missing.
            if (!sp.getBoolean("premium", false))
                writer.setPageEvent(new PDFBackgroundMedical());

            document.add(new LineSeparator());

            // The table has four columns per record: icon, date, time or time range, and text.
            PdfPTable table = new PdfPTable(4);

            table.setWidthPercentage(100);

            // Because widthPercentage is 100, these widths act as proportions 13:20:20:50 of the
            // 1454-point text width, which is about 184, 282, 282 and 706 points.
            table.setTotalWidth(new float[]{13, (float) 20, (float) 20, 2 * (float) 25});


            // Selects rows that are not deleted (DEL<>1), belong to the baby whose id is stored in
            // the "select" preference, and have VID 10, with the newest first. An empty result
            // leaves the table without rows.
            Cursor cur = database.query("MAIN", null,
                    "DEL<>1 AND BABY_ID=? AND VID=10  AND (TIMESTAMP>=? AND TIMESTAMP<=?)",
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

                    // The query already limits rows to VID 10, so this branch runs for every row.
                    if (cur.getInt(cur.getColumnIndex("VID")) == 10) {
                        MyRecordTrackBreast jsonRecord = gson.fromJson(title, recordType);
                        // When compleat is 1, the time cell shows the l_start to l_end range
                        // instead of the row's own TIMESTAMP.
                        if (jsonRecord.compleat == 1) {
                            time_t = DateFormat.format(time_format, jsonRecord.l_start).toString() + " - " + DateFormat.format(time_format, jsonRecord.l_end).toString();
                            // A negative value marks a side with no duration, and if only one side
                            // is non-negative only that side is printed. For example, left=-1 and
                            // right=300000 gives the text for 5 min 0 sec on the right side, and
                            // when both sides are non-negative they appear on two lines.
                            if (jsonRecord.left < 0 || jsonRecord.right < 0) {
                                if (jsonRecord.left >= 0)
                                    title = elaps_left(jsonRecord.left);
                                else if (jsonRecord.right >= 0)
                                    title = elaps_right(jsonRecord.right);
                            } else {
                                title = elaps_left(jsonRecord.left) + "\n" + elaps_right(jsonRecord.right);
                            }
                        } else {
                            // A session that is not yet complete is shown as the breastfeed label
                            // with the progress label in brackets, next to the row's own
                            // timestamp.
                            title = context.getString(R.string.breastfeed) + " (" + context.getString(R.string.progress) + ")";
                        }
                    }

                    // Cells must be added in column order, because PdfPTable fills each row left
                    // to right and starts a new row after every four cells.
                    Image img = getimg(cur.getInt(cur.getColumnIndex("VID")));
                    PdfPCell cell_img = new PdfPCell(img);
                    cell_img.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell_img.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell_img.setPadding(20);
                    cell_img.setBorder(Rectangle.BOTTOM);
                    table.addCell(cell_img);


                    // The date format pattern comes from the date_format2 string resource, so its
                    // layout can change with the locale.
                    String date_s = DateFormat.format(context.getString(R.string.date_format2), cur.getLong(cur.getColumnIndex("TIMESTAMP"))).toString();
                    Paragraph date_time = new Paragraph(date_s, baseFont3);
                    PdfPCell cell_time = new PdfPCell(date_time);
                    cell_time.setPadding(20);
                    cell_time.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell_time.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell_time.setBorder(Rectangle.BOTTOM);
                    table.addCell(cell_time);


                    Paragraph date_t = new Paragraph(time_t, baseFont3);
                    PdfPCell cell_t = new PdfPCell(date_t);
                    cell_t.setPadding(20);
                    cell_t.setBorder(Rectangle.BOTTOM);
                    cell_t.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell_t.setHorizontalAlignment(Element.ALIGN_LEFT);
                    table.addCell(cell_t);

                    // DESCR always goes on a new line under the title in the last column.
                    title += "\n" + descr;
                    Paragraph text = new Paragraph(title, baseFont3);
                    PdfPCell cell_text = new PdfPCell(text);
                    cell_text.setPadding(20);
                    cell_text.setBorder(Rectangle.BOTTOM);
                    cell_text.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    table.addCell(cell_text);

                } while (cur.moveToNext());
            }

            // The cursor is closed here, which happens only if no exception was thrown inside the
            // loop.
            cur.close();

            document.add(table);

            // Closing the document finishes writing the PDF, and it has to come before the viewer
            // is launched so the viewer does not read a partial file.
            document.close();
            try {
                Intent intc = new Intent(Intent.ACTION_VIEW);
                // The authority must match a FileProvider that the app declares, and the
                // read-permission flag lets the viewer read the content URI without storage
                // permission.
                Uri uri = FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", pdfFile);
                intc.setDataAndType(uri, "application/pdf");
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
            // The stream is closed here on every path, including after a failure in the middle of
            // writing.
            if (foutput != null) {
                try {
                    foutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // This balances the openDatabase call at the start of the constructor.
            DatabaseManager.getInstance().closeDatabase();
        }
    }


    /**
     * Splits the duration in milliseconds into whole hours, minutes and seconds, and shows only
     * the two largest non-zero units. For example, 3725000 ms is 3725 s, giving 1 h 2 min with the
     * 5 s dropped; 65000 ms gives 1 min 5 sec; and 42000 ms gives 42 sec.
     */
    private String elaps_left(long duration) {
        String string = context.getString(R.string.left) + ": ";
        int second = (int) (duration / 1000);
        int hours = second / 3600;
        second = second - 3600 * hours;
        int min = second / 60;
        second = second - 60 * min;
        if (hours > 0) {
            string += hours + context.getString(R.string.h) + " " + min + context.getString(R.string.min);
            return string;
        } else {
            if (min > 0) {
                string += min + context.getString(R.string.min) + " " + second + context.getString(R.string.sec);
                return string;
            } else {
                string += second + context.getString(R.string.sec);
                return string;
            }
        }
    }

    /**
     * Same breakdown as elaps_left but with the right-side label: 125000 ms is 125 s, which is 0
     * h, 2 min and 5 sec, so it prints the minutes-and-seconds form.
     */
    private String elaps_right(long duration) {
        String string = context.getString(R.string.right) + ": ";
        int second = (int) (duration / 1000);
        int hours = second / 3600;
        second = second - 3600 * hours;
        int min = second / 60;
        second = second - 60 * min;
        if (hours > 0) {
            string += hours + context.getString(R.string.h) + " " + min + context.getString(R.string.min);
            return string;
        } else {
            if (min > 0) {
                string += min + context.getString(R.string.min) + " " + second + context.getString(R.string.sec);
                return string;
            } else {
                string += second + context.getString(R.string.sec);
                return string;
            }
        }
    }

    /**
     * Draws the image at its scaled size at the origin of a 1554 by 2239 template, then writes
     * text in size 50 of the Babylove font, coloured #b60548, right-aligned so that it ends at
     * x=835 and y=1170. The whole template is returned as a single Image.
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
     * Picks an icon by record type: 10 for breast, 11 for bottle and 12 for solid food. In this
     * class only VID 10 reaches it. It returns null when the asset cannot be read or decoded into
     * an Image.
     */
    public Image getimg(int vid) {
        Image img = null;
        InputStream is = null;

        try {
            if (vid == 10)
                is = assets.open("img/ic_breast.jpg");
            else if (vid == 11)
                is = assets.open("img/ic_bottle.jpg");
            else if (vid == 12)
                is = assets.open("img/ic_solid.jpg");

            // The asset is decoded and re-encoded as a JPEG so that iText receives encoded bytes
            // it can read.
            Bitmap bitmap = BitmapFactory.decodeStream(is);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            img = Image.getInstance(byteArray);

            // scaleToFit keeps the aspect ratio, so the longer side of the icon becomes 64 points.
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
        // This is reached only after an exception has been caught and logged.
        return null;
    }
}
