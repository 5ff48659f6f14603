/*
 * Builds a feeding report as a PDF file on external storage and then asks the system to open it,
 * doing all of the work inside the constructor. The constructor opens the shared database, writes
 * a title block, optional totals and a chart image, then fills a four-column table with one row
 * per feeding record of the selected baby in the given time range, newest first. Each record's
 * TITLE column holds JSON that Gson turns into a breast, bottle or solid-food record. Those
 * records are rendered to text with the help of elaps_left, elaps_right and the items_bottle
 * labels, while getimg supplies each row's icon. The database handle opened at the start is
 * released in the finally block whatever happens.
 */
package com.brivovia.android.pdf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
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
import com.brivovia.android.Items.ItemSolid;
import com.brivovia.android.Items.MyRecordBottle;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Creating an instance produces the report as a side effect; the fields below let the helper
 * methods reach the context, assets, Gson and formats during that single constructor call.
 */
public class R_StatFeed {
    /**
     * Labels indexed by MyRecordBottle.vid, so a bottle record's vid must be 0, 1 or 2.
     */
    private String[] items_bottle;
    private SharedPreferences sp;
    /**
     * Pattern for the time column, set from the device's 24-hour or am/pm preference before any
     * row is formatted.
     */
    private String time_format;
    Context context;
    private SQLiteDatabase database;
    AssetManager assets;
    Gson gson;
    /**
     * Gson needs a TypeToken to keep the generic ArrayList<ItemSolid> element type at runtime; the
     * two non-generic tokens below are built the same way.
     */
    Type solidItemListType = new TypeToken<ArrayList<ItemSolid>>(){}.getType();
    Type breastTrackType = new TypeToken<MyRecordTrackBreast>(){}.getType();
    Type bottleRecordType = new TypeToken<MyRecordBottle>(){}.getType();


    /**
     * image is the chart drawn under the header; name and date are printed as given; _dateStart
     * and _dateEnd are inclusive millisecond bounds on TIMESTAMP; each count is printed only when
     * above zero; year and month only shape the file name.
     */
    public R_StatFeed(Context cont, Bitmap image, String name, String date, long _dateStart, long _dateEnd,
                      int cntFeediingNumBreast, int cntFeediingNumBottle, int cntFeediingNumSolid, int year,int month) {
        context = cont;

        // initializeInstance must run before getInstance, and this openDatabase is balanced by
        // closeDatabase in the finally block.
        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();

        if (DateFormat.is24HourFormat(context))
            time_format = "kk:mm";
        else
            time_format = "hh:mm a";

        Resources res = context.getResources();
        // The report title is taken from index 4, so the stat_title array needs at least five
        // entries.
        String[] t_array = res
                .getStringArray(R.array.stat_title);
        gson = new Gson();
        assets = context.getAssets();
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Order matters: position 0, 1 and 2 is what rec.vid selects when a bottle row is built.
        items_bottle = new String[]{
                context.getString(R.string.b1),
                context.getString(R.string.b2),
                context.getString(R.string.b3),
        };

        FileOutputStream output = null;
        Document document = null;
        try {
            // Fonts are loaded from the app's assets with IDENTITY_H encoding and embedded, so
            // text in any script the fonts cover renders in the file.
            BaseFont bf = BaseFont.createFont("assets/font/Roboto-Bold.ttf", BaseFont.IDENTITY_H, true);
            BaseFont bh = BaseFont.createFont("assets/font/Roboto-Medium.ttf", BaseFont.IDENTITY_H, true);

            BaseFont bh2 = BaseFont.createFont("assets/font/RobotoCondensed-LightItalic.ttf", BaseFont.IDENTITY_H, true);


            // Sizes are large because the page below is 1654 by 2339 points rather than a normal
            // paper size.
            Font id = new Font(bf, 80);
            Font fb = new Font(bf, 60);
            Font fm = new Font(bf, 40);
            Font fm2 = new Font(bh, 30);

            Date d = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            sdf.format(d);


            // The name is built from the "select_name" preference, "_feeding", then the year and
            // month without padding, so month 5 gives "...5m.pdf"; if the Statistics folder is
            // missing, the FileOutputStream fails with FileNotFoundException, which is caught
            // below.
            File file = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/Statistics/" + sp.getString("select_name", "")+ "_feeding" + "_" + year + "y" + month + "m" + ".pdf");
            output = new FileOutputStream(file);


            // 1654 by 2339 keeps the A4 proportion; the 100-point margins on every side leave 1454
            // points of content width.
            Rectangle pagesize = new Rectangle(1654, 2339);
            document = new Document(pagesize, 100, 100, 100, 100);

            PdfWriter writer;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The chart bitmap is re-encoded as full-quality JPEG bytes because iText builds its
            // Image from encoded data.
            image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            Image img = Image.getInstance(stream
                    .toByteArray());
            // scale the chart to a width of 1200 keeping its aspect ratio
            float width = img.getScaledWidth();
            // For example, an 800 by 400 chart gets factor 1200/800 = 1.5 and is drawn at 1200 by
            // 600.
            img.scaleAbsolute(width * 1200 / width, img.getScaledHeight() * 1200 / width);
            img.setAlignment(Image.ALIGN_CENTER);

            // The writer must be attached before document.open so the Header event receives the
            // first page's events.
            writer = PdfWriter.getInstance(document, output);

            Header event = new Header();
            writer.setPageEvent(event);

            document.open();

            Paragraph preface = new Paragraph(t_array[4], id);
            preface.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(preface);

            Paragraph preface2 = new Paragraph(name, fb);
            preface2.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(preface2);

            Paragraph preface3 = new Paragraph(date, fm);
            preface3.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(preface3);

            // A zero or negative count omits that line entirely, so a month with only bottle feeds
            // shows only the bottle total.
            if (cntFeediingNumBreast > 0)
                document.add(new Paragraph(context.getString(R.string.total_breast) + ": " + cntFeediingNumBreast, fm));
            if (cntFeediingNumBottle > 0)
                document.add(new Paragraph(context.getString(R.string.total_bottle) + ": " + cntFeediingNumBottle, fm));
            if (cntFeediingNumSolid > 0)
                document.add(new Paragraph(context.getString(R.string.total_solid) + ": " + cntFeediingNumSolid, fm));

            document.add(img);

            // The background event is registered only when the "premium" preference is false, and
            // only receives page events raised after this point.
            boolean premium = sp.getBoolean("premium", false);
            if (!premium) {
                PDFBackgroundMedical background = new PDFBackgroundMedical();
                writer.setPageEvent(background);
            }

            document.add(new LineSeparator());

            // Columns are icon, date, time and details; the width array gives their relative
            // proportions while the table spans the full content width.
            PdfPTable table = new PdfPTable(4);
            table.setWidthPercentage(100f);
            table.setTotalWidth(new float[]{13f, 20f, 20f, 50f});


            // Selects rows not marked DEL=1, belonging to the baby id in the "select" preference,
            // of kinds 10, 11 or 12, with TIMESTAMP inside both bounds inclusive, ordered newest
            // first.
            Cursor cursor = database.query("MAIN", null, "DEL<>1 AND BABY_ID=? AND (VID=10 OR VID=11 OR VID=12) AND (TIMESTAMP>=? AND TIMESTAMP<=?)", new String[]{sp.getString("select", ""), String.valueOf(_dateStart), String.valueOf(_dateEnd)}, null, null, "TIMESTAMP" + " DESC");
            // With no matching rows the loop is skipped and an empty table is still added.
            if (cursor.moveToFirst()) {

                do {

                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("TIMESTAMP")));
                    StringBuffer sb = new StringBuffer();
                    String str_title = cursor.getString(cursor.getColumnIndex("TITLE"));
                    String str_descr = cursor.getString(cursor.getColumnIndex("DESCR"));
                    // Default time text is the record's own timestamp; finished breast sessions
                    // replace it with a start to end range.
                    String str_start_stop = DateFormat.format(time_format, cursor.getLong(cursor.getColumnIndex("TIMESTAMP"))).toString();

                    if (cursor.getInt(cursor.getColumnIndex("VID")) == 10) {

                        // Kind 10 stores a breast-tracking record; compleat equal to 1 marks a
                        // finished session, and a negative left or right duration means that side
                        // was not used, so both sides give two lines.
                        MyRecordTrackBreast lastRec = gson.fromJson(str_title, breastTrackType);
                        if (lastRec.compleat == 1) {
                            str_start_stop = DateFormat.format(time_format, lastRec.l_start).toString() + " - " + DateFormat.format(time_format, lastRec.l_end).toString();
                            if ((lastRec.left >= 0) && (lastRec.right >= 0))
                                str_title = elaps_left(lastRec.left) + "\n" + elaps_right(lastRec.right);
                            else if (lastRec.left >= 0) {
                                str_title = elaps_left(lastRec.left);
                            } else if (lastRec.right >= 0) {
                                str_title = elaps_right(lastRec.right);
                            }
                        } else {
                            // An unfinished session shows a fixed in-progress label next to its
                            // start timestamp.
                            str_title = context.getString(R.string.breastfeed) + " - " + context.getString(R.string.progress);
                        }
                    } else if (cursor.getInt(cursor.getColumnIndex("VID")) == 11) {
                        // When "unit_w" is 1 the stored millilitres are converted to fluid ounces
                        // and rounded to one decimal; otherwise the millilitre value is shown,
                        // also rounded.
                        MyRecordBottle rec = gson.fromJson(str_title, bottleRecordType);
                        if (sp.getInt("unit_w", 0) == 1) {
                            str_title = items_bottle[rec.vid] + " " + Converter.round1(Converter.mlTofl(rec.val)) + " " + context.getString(R.string.floz);
                        } else {
                            str_title = items_bottle[rec.vid] + " " + Converter.round1(rec.val) + " " + context.getString(R.string.ml);
                        }
                    } else if (cursor.getInt(cursor.getColumnIndex("VID")) == 12) {
                        // Kind 12 stores a JSON list of foods; each item becomes "name value unit"
                        // with unit codes 0 to 5 mapping to the ts, cup, pc, oz, g and ml strings,
                        // and an unknown code adds no text for that item.
                        ArrayList<ItemSolid> lastRec = gson.fromJson(str_title, solidItemListType);
                        str_title = "";
                        for (int i = 0; i < lastRec.size(); i++) {
                            switch (lastRec.get(i).unit) {
                                case 0:
                                    str_title += lastRec.get(i).spr.name + " " + lastRec.get(i).value + " " + context.getString(R.string.ts);
                                    break;
                                case 1:
                                    str_title += lastRec.get(i).spr.name + " " + lastRec.get(i).value + " " + context.getString(R.string.cup);
                                    break;
                                case 2:
                                    str_title += lastRec.get(i).spr.name + " " + lastRec.get(i).value + " " + context.getString(R.string.pc);
                                    break;
                                case 3:
                                    str_title += lastRec.get(i).spr.name + " " + lastRec.get(i).value + " " + context.getString(R.string.oz);
                                    break;
                                case 4:
                                    str_title += lastRec.get(i).spr.name + " " + lastRec.get(i).value + " " + context.getString(R.string.g);
                                    break;
                                case 5:
                                    str_title += lastRec.get(i).spr.name + " " + lastRec.get(i).value + " " + context.getString(R.string.ml);
                                    break;
                            }
                            // Newlines go between items only, so two foods give "A 2 cup\nB 50 g"
                            // with no trailing break, and an empty list leaves an empty title.
                            if (i != (lastRec.size() - 1))
                                str_title += "\n";
                        }
                    }
                    PdfPCell image_celll;
                    // getimg chooses the icon from the same kind code; the query guarantees it is
                    // 10, 11 or 12.
                    image_celll = new PdfPCell(getimg(cursor.getInt(cursor.getColumnIndex("VID"))));
                    image_celll.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    image_celll.setHorizontalAlignment(Element.ALIGN_CENTER);
                    image_celll.setPadding(20);
                    image_celll.setBorder(PdfPCell.BOTTOM);
                    table.addCell(image_celll);

                    PdfPCell date_cell;
                    // The date column uses the date_format2 resource pattern, while the time
                    // column uses time_format.
                    date_cell = new PdfPCell(new Paragraph(DateFormat.format(context.getString(R.string.date_format2), cursor.getLong(cursor.getColumnIndex("TIMESTAMP"))).toString(), fm2));
                    date_cell.setPadding(20);
                    date_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    date_cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    date_cell.setBorder(PdfPCell.BOTTOM);
                    table.addCell(date_cell);

                    PdfPCell time_cell;
                    time_cell = new PdfPCell(new Paragraph(str_start_stop, fm2));
                    time_cell.setPadding(20);
                    time_cell.setBorder(PdfPCell.BOTTOM);
                    time_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    time_cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    table.addCell(time_cell);

                    PdfPCell cell3;
                    // The details cell puts the decoded title first and the record's free-text
                    // description on the following line.
                    cell3 = new PdfPCell(new Paragraph(str_title + "\n" + str_descr, fm2));
                    cell3.setPadding(20);
                    cell3.setBorder(PdfPCell.BOTTOM);
                    cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    table.addCell(cell3);

                } while (cursor.moveToNext());

            }

            // Rows are collected into one table that is added once after the loop; document.close
            // then finishes writing the file.
            cursor.close();
            document.add(table);
            document.close();

            try {
                // The PDF is shared as a content URI from FileProvider, and the read-grant flag
                // lets the viewing app open it; a failure such as having no PDF viewer is only
                // printed, and the file stays on disk.
                Intent openDoc = new Intent(Intent.ACTION_VIEW);
                Uri myDoc;
                myDoc = FileProvider.getUriForFile(cont, "com.brivovia.android.imagepicker.provider", file);
                openDoc.setDataAndType(myDoc, "application/pdf");
                openDoc.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                cont.startActivity(openDoc);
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
            // On the normal path the document is already closed, so this only matters when an
            // exception left it open.
            if (document != null && document.isOpen())
                document.close();
            // Closes the file stream on every path, including when an exception struck before the
            // document was opened.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Releases the handle taken from openDatabase at the start of the constructor.
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    /**
     * Splits a millisecond duration with integer division: 3,725,000 ms gives 1 h, 2 min and 5 s,
     * shown as hours and minutes only; 125,000 ms shows "2 min 5 sec"; 45,000 ms shows only "45
     * sec".
     */
    private String elaps_left(long _time) {
        int diffHours = (int) (_time / (60 * 60 * 1000));
        int diffMinutes = (int) (_time - (diffHours * (60 * 60 * 1000))) / (60 * 1000);
        int diffSeconds = (int) (_time - (diffHours * (60 * 60 * 1000) + (diffMinutes * (60 * 1000)))) / 1000;

        if (diffHours > 0)
            return context.getString(R.string.left) + ": " + diffHours + context.getString(R.string.h) + " " + diffMinutes + context.getString(R.string.min);
        else if (diffMinutes > 0)
            return context.getString(R.string.left) + ": " + diffMinutes + context.getString(R.string.min) + " " + diffSeconds + context.getString(R.string.sec);
        else
            return context.getString(R.string.left) + ": " + diffSeconds + context.getString(R.string.sec);
    }

    /**
     * Same arithmetic and cut-offs as elaps_left, but labelled with the right-side string.
     */
    private String elaps_right(long _time) {
        int diffHours = (int) (_time / (60 * 60 * 1000));
        int diffMinutes = (int) (_time - (diffHours * (60 * 60 * 1000))) / (60 * 1000);
        int diffSeconds = (int) (_time - (diffHours * (60 * 60 * 1000) + (diffMinutes * (60 * 1000)))) / 1000;

        if (diffHours > 0)
            return context.getString(R.string.right) + ": " + diffHours + context.getString(R.string.h) + " " + diffMinutes + context.getString(R.string.min);
        else if (diffMinutes > 0)
            return context.getString(R.string.right) + ": " + diffMinutes + context.getString(R.string.min) + " " + diffSeconds + context.getString(R.string.sec);
        else
            return context.getString(R.string.right) + ": " + diffSeconds + context.getString(R.string.sec);
    }

    /**
     * Draws img into a fixed 1554 by 2239 template and writes the watermark text over it,
     * right-aligned at template point (835, 1170) in the given colour; the returned Image wraps
     * that template, so it is placed like any other image.
     */
    public Image getWatermarkedImage(PdfContentByte cb, Image img,
                                     String watermark) throws DocumentException, IOException {

        BaseFont bf = BaseFont.createFont("assets/font/Babylove.ttf", "UTF-8", true);
        Font FONT = new Font(bf, 50);
        FONT.setSize(50);
        FONT.setColor(WebColors.getRGBColor("#b60548"));
        // get the width and height of the image
        float w = img.getScaledWidth();
        float h = img.getScaledHeight();
        // create a new template of a fixed size
        PdfTemplate tmpl = cb.createTemplate(1554, 2239);
        // add the image to the template
        tmpl.addImage(img, w, 0, 0, h, 0, 0);
        // add a watermark to the template
        ColumnText.showTextAligned(tmpl, Element.ALIGN_RIGHT,
                new Phrase(watermark, FONT), 835,1170, 0);
        // retrieve an Image object from the template
        return Image.getInstance(tmpl);
    }

    /**
     * Maps record kinds 10, 11 and 12 to icon assets, decodes and re-encodes the icon as JPEG, and
     * fits it into 64 by 64 while keeping its aspect ratio; it returns null when an IOException or
     * BadElementException is caught.
     */
    public Image getimg(int type) {
        try {
            InputStream is = null;
            if (type == 10) {
                is = assets.open("img/ic_breast.jpg");
            } else if (type == 11) {
                is = assets.open("img/ic_bottle.jpg");
            } else if (type == 12) {
                is = assets.open("img/ic_solid.jpg");
            }
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            // The stream can be closed as soon as decoding finishes, because the Bitmap already
            // holds the pixels.
            if (is != null)
                is.close();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            Image myImg = null;
            myImg = Image.getInstance(stream.toByteArray());
            myImg.scaleToFit(64, 64);

            return myImg;
        } catch (IOException e) {

            e.printStackTrace();
        } catch (BadElementException e) {

            e.printStackTrace();
        }
        return null;
    }
}
