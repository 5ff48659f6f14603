/*
 * Renders a statistics report as a PDF file on external storage and opens it in a viewer, all
 * inside the R_StatBottle constructor. The constructor loads fonts and preferences, writes heading
 * paragraphs, three caller-supplied summary values and the supplied chart bitmap. It then queries
 * table MAIN for one selected owner's type-11 rows in a time window and lays each row out in a
 * four-column table. getimg supplies each row's icon from the app assets, and getWatermarkedImage
 * draws text over an image on a template. The shared database is opened near the start and closed,
 * with the file stream, in the constructor's finally block.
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

public class R_StatBottle {

    Gson gson;
    Context context;
    AssetManager assets;
    private SharedPreferences mPrefs;
    private SQLiteDatabase database;
    private String[] items_bottle;
    private String time_format;

    /**
     * Gson target type for decoding the JSON held in the TITLE column of type-11 rows into
     * MyRecordBottle.
     */
    Type bottleType = new TypeToken<MyRecordBottle>() {
    }.getType();

    /**
     * The report is generated and opened as a side effect of construction; nothing is returned,
     * and checked failures are only printed. milisFrom and milisTo bound TIMESTAMP inclusively, b1
     * to b3 are printed beside their labels, and searchYear and searchMonth only name the output
     * file.
     */
    public R_StatBottle(Context context, Bitmap chart, String forTitle, String forPeriod, long milisFrom, long milisTo, String b1, String b2, String b3, int searchYear, int searchMonth) {

        // Declared outside the try so the finally block can close it whatever step fails.
        FileOutputStream pdfFos = null;
        try {
            this.context = context;

            // Row times follow the device clock setting: the 24-hour "kk:mm" pattern, otherwise
            // the 12-hour "hh:mm a" pattern with an AM/PM marker.
            if (android.text.format.DateFormat.is24HourFormat(context)) {
                time_format = "kk:mm";
            } else {
                time_format = "hh:mm a";
            }

            // Index 6 of this array supplies the main heading, so the array needs at least seven
            // entries.
            String[] titles = context.getResources().getStringArray(R.array.stat_title);

            gson = new Gson();
            assets = context.getAssets();
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Labels indexed by MyRecordBottle.vid when a row is formatted, so vid must be 0, 1 or
            // 2.
            items_bottle = new String[3];
            items_bottle[0] = context.getString(R.string.b1);
            items_bottle[1] = context.getString(R.string.b2);
            items_bottle[2] = context.getString(R.string.b3);

            // Must run before getInstance; the matching closeDatabase is in the finally block, so
            // the database is released even when generation fails.
            DatabaseManager.initializeInstance(new DB(context));
            database = DatabaseManager.getInstance().
                    openDatabase();

            // IDENTITY_H with embedding set to true lets the PDF carry the Roboto glyphs for any
            // Unicode text in the titles and rows.
            BaseFont bf_bold = BaseFont.createFont("assets/font/Roboto-Bold.ttf", BaseFont.IDENTITY_H, true);
            BaseFont bf_med = BaseFont.createFont("assets/font/Roboto-Medium.ttf", BaseFont.IDENTITY_H, true);
            BaseFont bf_light = BaseFont.createFont("assets/font/RobotoCondensed-LightItalic.ttf", BaseFont.IDENTITY_H, true);
            Font TitleFont = new Font(bf_bold, 80);
            Font titleChart = new Font(bf_bold, 60);
            Font subtitle = new Font(bf_bold, 40);

            Font small = new Font(bf_med, 30);

            Date curDate = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            String DateToStr = formatter.format(curDate);

            File pdfFile;
            File root = Environment.getExternalStorageDirectory();
            // Builds the path
            // /Rainbow/Reports/Statistics/<select_name>_bottle_<year>y<month>m.pdf, so year 5 and
            // month 3 with an empty name give "_bottle_5y3m.pdf". A later report for the same
            // period overwrites the file, and if the folders are absent FileOutputStream throws
            // FileNotFoundException, which the outer catch prints.
            String custIDname = "/Rainbow/Reports/Statistics/" + mPrefs.getString("select_name", "") + "_" + "bottle" + "_" + searchYear + "y" + searchMonth + "m.pdf";
            pdfFile = new File(root, custIDname);
            pdfFos = new FileOutputStream(pdfFile);
            // The page is 1654 by 2339 points with 100-point margins on every side, leaving a text
            // area 1454 points wide.
            Rectangle pageSize = new Rectangle(1654, 2339);
            Document document = new Document(pageSize, 100, 100, 100, 100);


            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Re-encodes the chart as JPEG at quality 100 so iText can build an Image from bytes.
            chart.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            Image imageS = Image.getInstance(byteArray);

            // scale the chart to a width of 1200, keeping its aspect ratio
            float startWidth = 1200;
            float origWidth = imageS.getScaledWidth();
            float origHeight = imageS.getScaledHeight();
            // Worked example: an 800 by 600 chart becomes 800*1200/800 = 1200 wide and
            // 600*1200/800 = 900 high.
            imageS.scaleAbsolute(origWidth * startWidth / origWidth, origHeight * startWidth / origWidth);
            imageS.setAlignment(Image.ALIGN_CENTER);


            // The writer and its Header page event are attached before document.open, so the event
            // is in place for the first page.
            PdfWriter writer = PdfWriter.getInstance(document, pdfFos);
            writer.setPageEvent(new Header());


            document.open();

            // The heading order is fixed: the resource title, the caller's title, the period, the
            // three labelled values, then the chart.
            String image = titles[6];
            Paragraph Zagolovok = new Paragraph(image, TitleFont);
            Zagolovok.setAlignment(Element.ALIGN_CENTER);
            document.add(Zagolovok);
            Paragraph Vk = new Paragraph(forTitle, titleChart);
            Vk.setAlignment(Element.ALIGN_CENTER);
            document.add(Vk);
            Paragraph Period = new Paragraph(forPeriod, subtitle);
            Period.setAlignment(Element.ALIGN_CENTER);
            document.add(Period);
            String b_1 = context.getString(R.string.b1) + ": " + b1;
            document.add(new Paragraph(b_1, subtitle));
            String b_2 = context.getString(R.string.b2) + ": " + b2;
            document.add(new Paragraph(b_2, subtitle));
            String b_3 = context.getString(R.string.b3) + ": " + b3;
            document.add(new Paragraph(b_3, subtitle));
            document.add(imageS);

            // A second page event is registered only while the premium preference is false, which
            // is also its default.
            boolean m = mPrefs.getBoolean("premium", false);
            if (!m) {
                writer.setPageEvent(new PDFBackgroundMedical());
            }
            document.add(new LineSeparator());

            // The four columns are icon, date, time, and value with description; the widths are
            // relative, so the last column gets 50 of 103 parts.
            PdfPTable table = new PdfPTable(4);

            table.setWidthPercentage(100);
            float[] widths = {13, 20, 20, 50};
            table.setTotalWidth(widths);

            // Selects rows not marked DEL=1 whose owner id matches the "select" preference, with
            // VID 11 and TIMESTAMP between the two bounds inclusive, newest first; the bounds are
            // passed as strings.
            Cursor cursor = database.query("MAIN",
                    null,
                    "DEL<>1 AND BABY_ID=? AND VID=11 AND (TIMESTAMP>=? AND TIMESTAMP<=?)", new String[]{mPrefs.getString("select", ""),
                            String.valueOf(milisFrom),
                            String.valueOf(milisTo)}
                    ,
                    null,
                    null,
                    "TIMESTAMP DESC"
            );

            // moveToFirst returns false on an empty result, so the table gets no rows.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {


                    Calendar cal = Calendar.getInstance();
                    long milis = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
                    cal.setTimeInMillis(milis);

                    StringBuffer sb = new StringBuffer();

                    String value = cursor.getString(cursor.getColumnIndex("TITLE"));
                    String descr = cursor.getString(cursor.getColumnIndex("DESCR"));
                    String dateS = DateFormat.format(time_format, milis).toString();

                    // Because the query fixes VID to 11, only the case 11 branch changes value;
                    // the other cases leave the raw TITLE text.
                    switch (cursor.getInt(cursor.getColumnIndex("VID"))) {

                        case 10:

                            break;

                        case 15:

                            break;
                        case 12:
                            break;
                        case 11:
                            // TITLE holds JSON. A unit_w preference of 1 passes the amount through
                            // Converter.mlTofl and labels it with the floz string; any other value
                            // labels the amount with the ml string. Either way the amount is
                            // passed through Converter.round1.
                            MyRecordBottle my = gson.fromJson(value, bottleType);
                            if (mPrefs.getInt("unit_w", 0) == 1) {
                                value = items_bottle[my.vid] + " " + Converter.round1(Converter.mlTofl(my.val)) + " " + context.getString(R.string.floz);
                            } else {
                                value = items_bottle[my.vid] + " " + Converter.round1(my.val) + " " + context.getString(R.string.ml);
                            }
                            break;
                        case 13:
                            break;
                        case 14:
                            break;
                        case 3:
                            break;

                    }
                    // Column one holds the icon for the row's VID. Every cell has only a bottom
                    // border, so rows read as ruled lines.
                    Image imgc = getimg(cursor.getInt(cursor.getColumnIndex("VID")));
                    PdfPCell pdfcellDataCell = new PdfPCell(imgc);
                    pdfcellDataCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    pdfcellDataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfcellDataCell.setPadding(20);
                    pdfcellDataCell.setBorder(Rectangle.BOTTOM);
                    table.addCell(pdfcellDataCell);
                    // Column two uses the date_format2 resource pattern, and column three uses the
                    // hour pattern chosen at the start.
                    String dataCellText = DateFormat.format(context.getString(R.string.date_format2), cursor.getLong(cursor.getColumnIndex("TIMESTAMP"))).toString();
                    Paragraph dataCell = new Paragraph(dataCellText, small);
                    PdfPCell cellC = new PdfPCell(dataCell);
                    cellC.setPadding(20);
                    cellC.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cellC.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cellC.setBorder(Rectangle.BOTTOM);
                    table.addCell(cellC);

                    Paragraph Left = new Paragraph(dateS, small);
                    PdfPCell cellA = new PdfPCell(Left);
                    cellA.setPadding(20);
                    cellA.setBorder(Rectangle.BOTTOM);
                    cellA.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cellA.setHorizontalAlignment(Element.ALIGN_LEFT);
                    table.addCell(cellA);


                    // Column four puts the formatted value above the DESCR text; a null DESCR is
                    // concatenated as the text "null".
                    String text = value + "\n" + descr;
                    Paragraph pa = new Paragraph(text, small);
                    PdfPCell p = new PdfPCell(pa);
                    p.setPadding(20);
                    p.setBorder(Rectangle.BOTTOM);
                    p.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    table.addCell(p);
                    // Without this advance the loop would never reach isAfterLast.
                    cursor.moveToNext();
                }
            }
            cursor.close();

            // Closing the document writes the remaining PDF output, so the file is complete before
            // the viewer is launched.
            document.add(table);
            document.close();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The file is shared through FileProvider under this authority with a read grant.
                // A failure to launch is printed and leaves the saved file in place.
                final Uri uri = FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", pdfFile);
                intent.setDataAndType(uri, "application/pdf");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (DocumentException documentException) {
            documentException.printStackTrace();
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, closing the file stream and then releasing the
            // database.
            if (pdfFos != null) {
                try {
                    pdfFos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            DatabaseManager.getInstance().
                    closeDatabase();
        }
    }

    /**
     * Draws image on a template, then writes waterMarkText right-aligned so it ends at x 835, y
     * 1170, unrotated, in a 50-point font tinted with the given hex colour. The template is 100
     * points smaller than the page in each direction and is returned as an Image; exceptions go to
     * the caller.
     */
    public Image getWatermarkedImage(final PdfContentByte cb, Image image, String waterMarkText) throws DocumentException, IOException {
        BaseFont font = BaseFont.createFont("assets/font/Babylove.ttf", "UTF-8", true);
        Font TitleFont = new Font(font, 50);
        TitleFont.setSize(50);
        TitleFont.setColor(WebColors.getRGBColor("#b60548"));
        float width = image.getScaledWidth();
        float height = image.getScaledHeight();
        PdfTemplate template = cb.createTemplate(1554, 2239);
        // The matrix arguments width, 0, 0, height, 0, 0 draw the image at its scaled size with no
        // rotation, with its lower-left corner at the template origin.
        template.addImage(image, width, 0, 0, height, 0, 0);

        ColumnText.showTextAligned(template, Element.ALIGN_RIGHT, new Phrase(waterMarkText, TitleFont), 835, 1170, 0);
        return Image.getInstance(template);
    }

    /**
     * Maps a record VID to an icon asset: 10, 12 and 11 each open a JPEG under img/, while 15, 13,
     * 14, 3 and unlisted values open nothing. On IOException or BadElementException the trace is
     * printed and null is returned.
     */
    public Image getimg(int p) {
        InputStream ims = null;


        try {
            switch (p) {
                case 10:
                    ims = assets.open("img/ic_breast.jpg");
                    break;

                case 15:

                    break;
                case 12:
                    ims = assets.open("img/ic_solid.jpg");
                    break;
                case 11:
                    ims = assets.open("img/ic_bottle.jpg");

                    break;
                case 13:
                    break;
                case 14:

                    break;
                case 3:

                    break;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(ims);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Re-encodes the decoded bitmap as JPEG bytes so iText can build an Image from them.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            Image imageS = Image.getInstance(byteArray);
            // scaleToFit keeps the aspect ratio within a 64 by 64 box, so a 128 by 96 icon becomes
            // 64 by 48.
            imageS.scaleToFit(64, 64);
            return imageS;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BadElementException e) {
            e.printStackTrace();
        } finally {
            // Closes the asset stream on both the return path and the exception path.
            if (ims != null) {
                try {
                    ims.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
