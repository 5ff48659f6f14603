/*
 * Builds a one-page teeth chart PDF for the currently selected child and hands it to a PDF viewer,
 * all within the R_Teeth constructor. The constructor opens the shared database and creates a
 * large custom-size page whose background is supplied by a PDFBackground page event. It then
 * queries the child's tooth records and writes the age in months at each tooth's fixed position on
 * a template. The template and two jaw labels are added as an image, the document is closed, and a
 * view intent is started through a FileProvider URI. Checked exceptions are printed and swallowed;
 * the stream and database are closed afterwards.
 */
package com.brivovia.android.pdf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.R;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfTemplate;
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

/**
 * Creating an instance does all the work: the constructor writes the report and starts the viewer.
 */
public class R_Teeth {

    private final SharedPreferences sp;
    private DB db;
    private SQLiteDatabase database;
    /**
     * sdf parses the DAT column of each row; sdf1 parses the stored birth date under the
     * "select_birth" preference.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
    ArrayList<String> item_list = new ArrayList<>();
    ArrayList<String> item_names = new ArrayList<>();

    Context context;

    /**
     * The "select" preference must hold the child id used in the query, and the Rainbow/Reports
     * folder must already exist on external storage; otherwise FileOutputStream throws
     * FileNotFoundException, which is printed and no PDF is produced.
     */
    public R_Teeth(Context context) {
        this.context = context;
        sp = PreferenceManager.getDefaultSharedPreferences(context);

        // The database opened here is released by the closeDatabase call at the end of the
        // constructor.
        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();


        FileOutputStream out = null;
        try {
            // Embedding the font with IDENTITY_H encoding lets the localized strings render their
            // own glyphs. f1 is used for the title, f2 for per-tooth ages and f3 for the jaw
            // labels.
            BaseFont base = BaseFont.createFont("assets/font/RobotoCondensed-LightItalic.ttf", BaseFont.IDENTITY_H, true);
            BaseFont base1 = BaseFont.createFont("assets/font/RobotoCondensed-LightItalic.ttf", BaseFont.IDENTITY_H, true);


            Font f1 = new Font(base, 150f);
            Font f2 = new Font(base1, 40f);
            Font f3 = new Font(base1, 60f);

            f1.setColor(BaseColor.WHITE);
            f2.setColor(BaseColor.WHITE);
            f3.setColor(BaseColor.WHITE);

            Date today = new Date();
            new SimpleDateFormat("yyyyMMdd").format(today);

            // Create a new file
            File file = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/teeth.pdf");
            out = new FileOutputStream(file);

            // 1654 by 2339 points has the A4 ratio (1654/2339 ≈ 0.707 ≈ 210/297). The 410-point
            // top margin places the title that far below the page top.
            Document doc = new Document(new Rectangle(1654f, 2339f), 0f, 0f, 410f, 0f);
            PdfWriter writer = PdfWriter.getInstance(doc, out);
            doc.open();


            // The asset is decoded to a Bitmap and re-encoded as JPEG at quality 100, so iText
            // receives JPEG bytes; the finally block closes the asset stream even if decoding
            // throws.
            InputStream bgStream = context.getAssets().open("img/teeth_bg.jpg");
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(bgStream);
            } finally {
                bgStream.close();
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            Image image = Image.getInstance(stream.toByteArray());

            // The event is registered on the writer, so it receives the page events of the
            // document being written.
            PDFBackground event = new PDFBackground(image, 4, sp);
            writer.setPageEvent(event);


            Paragraph pTitle = new Paragraph(context.getString(R.string.teeth_chart), f1);
            pTitle.setAlignment(Element.ALIGN_CENTER);
            doc.add(pTitle);

            // The template is a 1654 by 1310 canvas with its origin at the bottom left; every
            // coordinate below is in this space, not in page space.
            PdfTemplate template = writer.getDirectContent().createTemplate(1654f, 1310f);

            // Rows are non-deleted records for the selected child with VID 7, in TIMESTAMP order.
            // If two rows share a TOOTH value, both are drawn at the same point. An empty result
            // leaves only the jaw labels.
            Cursor c = database.query("MAIN", null, "DEL<>1 AND BABY_ID=? AND VID=7", new String[]{sp.getString("select", "")}, null, null, "TIMESTAMP");
            String m = "";
            if (c.moveToFirst()) {
                do {
                    Date date1 = null;
                    try {
                        // On a parse failure the date stays null and is still passed to
                        // Constants.calcDiff.
                        date1 = sdf.parse(c.getString(c.getColumnIndex("DAT")));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    Date date2 = null;
                    try {
                        // The birth date does not change between rows but is parsed again for each
                        // one.
                        date2 = sdf1.parse(sp.getString("select_birth", ""));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    Period p = Constants.calcDiff(date2, date1);

                    // Years are folded into months, for example a period of 1 year 9 months gives
                    // 21. The unit string follows the count: 21 uses m1, 22 uses m2, while 11 or
                    // 25 fall through to m3.
                    int months = p.getYears() * 12 + p.getMonths();

                    if (months == 1 || months == 21 || months == 31) {
                        m = months + " " + context.getString(R.string.m1);
                    } else if (months == 2 || months == 3 || months == 4 || months == 22 || months == 23 || months == 24 || months == 32 || months == 33 || months == 34) {
                        m = months + " " + context.getString(R.string.m2);
                    } else {
                        m = months + " " + context.getString(R.string.m3);
                    }


                    int tooth;
                    tooth = c.getInt(c.getColumnIndex("TOOTH"));

                    // Odd tooth numbers are placed on the left (x 80 to 330) and even ones on the
                    // right (x 1030 to 1290), with y falling from about 1280 to 0 down the chart.
                    // Any number outside 1 to 20 draws nothing.
                    switch (tooth) {
                        case 1:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 280f, 1275f, 0);
                            break;
                        case 2:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 1060f, 1280f, 0);
                            break;
                        case 3:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 170f, 1170f, 0);
                            break;
                        case 4:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 1160f, 1190f, 0);
                            break;
                        case 5:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 90f, 1070f, 0);
                            break;
                        case 6:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 1230f, 1065f, 0);
                            break;
                        case 7:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 80f, 920f, 0);
                            break;
                        case 8:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 1260f, 930f, 0);
                            break;
                        case 9:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 80f, 760f, 0);
                            break;
                        case 10:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 1270f, 800f, 0);
                            break;
                        case 11:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 80f, 520f, 0);
                            break;
                        case 12:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 1290f, 525f, 0);
                            break;
                        case 13:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 80f, 370f, 0);
                            break;
                        case 14:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 1270f, 390f, 0);
                            break;
                        case 15:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 120f, 240f, 0);
                            break;
                        case 16:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 1240f, 220f, 0);
                            break;
                        case 17:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 190f, 120f, 0);
                            break;
                        case 18:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 1160f, 105f, 0);
                            break;
                        case 19:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 330f, 30f, 0);
                            break;
                        case 20:
                            ColumnText.showTextAligned(template, Element.ALIGN_LEFT, new Phrase(m, f2), 1030f, 0f, 0);
                            break;
                    }


                } while (c.moveToNext());
            }
            c.close();


            // Both labels are centred at x 827, half the template width, and rotated 10 degrees;
            // the lt label sits at y 400 and the ut label at y 900.
            ColumnText.showTextAligned(template, Element.ALIGN_CENTER, new Phrase(context.getString(R.string.lt), f3), 827f, 400f, 10);

            ColumnText.showTextAligned(template, Element.ALIGN_CENTER, new Phrase(context.getString(R.string.ut), f3), 827f, 900f, 10);

            // The template is wrapped as an image so it flows below the title. doc.close then
            // finishes the page and writes the file.
            Image img = Image.getInstance(template);
            doc.add(img);

            doc.close();

            try {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The authority string must match a FileProvider declared by the app. The
                // read-grant flag lets the viewer open the content URI. A failure here, such as no
                // app handling PDFs, is caught and printed.
                Uri uri = FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", file);
                intent.setDataAndType(uri, "application/pdf");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);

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
            // The stream is closed here as well, so it is released on the exception paths where
            // doc.close was never reached.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after the try statement, including when a checked exception was caught above.
        DatabaseManager.getInstance().closeDatabase();
    }
}
