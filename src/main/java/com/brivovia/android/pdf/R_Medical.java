/*
 * Builds a medical-history PDF report for the selected child and opens it in a PDF viewer, all
 * inside the constructor. The constructor first loads the SPR lookup table into three pairs of
 * parallel name/id lists. It then walks MAIN rows of kinds 4 to 9, newest first, and turns each
 * into a table row of icon, date, time and description. The description text depends on the row's
 * VID: stored id lists are resolved to names through the lookup lists, temperatures follow the
 * user's unit setting, and doctor visits are decoded from JSON. getimg supplies the per-kind icon,
 * and the database opened at the start is closed at the end.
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
import android.text.format.DateFormat;

import com.brivovia.android.Converter;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.ItemDoctor;
import com.brivovia.android.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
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

public class R_Medical {

    /**
     * Symptom names and ids are parallel lists: symptomNames.get(i) is the name for
     * symptomIds.get(i), so both are always appended together and a lookup goes through indexOf on
     * the id list.
     */
    ArrayList<String> symptomNames = new ArrayList<>();
    ArrayList<String> symptomIds = new ArrayList<>();
    ArrayList<String> pillNames = new ArrayList<>();
    ArrayList<String> pillIds = new ArrayList<>();
    ArrayList<String> vaccineNames = new ArrayList<>();
    ArrayList<String> vaccineIds = new ArrayList<>();
    private final SharedPreferences sp;
    private SQLiteDatabase database;
    Context context;
    /**
     * Chosen once from the device's 24-hour setting and used for the time column of every row.
     */
    private final String time_format;
    Gson gson;
    /**
     * Gson target type for decoding a doctor-visit row's DESCR JSON into an ItemDoctor.
     */
    Type doctorType;
    AssetManager assets;
    /**
     * Tooth names from resources; a row's TOOTH value n maps to index n - 1.
     */
    private final String[] teethNames;

    public R_Medical(Context context) {
        this.context = context;

        // The shared database manager is initialised with this context before opening; the
        // matching closeDatabase call is at the end of the constructor.
        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();

        time_format = android.text.format.DateFormat.is24HourFormat(context) ? "kk:mm" : "hh:mm a";
        gson = new Gson();
        doctorType = new TypeToken<ItemDoctor>() {
        }.getType();
        assets = context.getAssets();
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        teethNames = context.getResources().getStringArray(R.array.teeth);


        FileOutputStream fOut = null;
        try {
            // The font is read through its asset path with Identity-H encoding and embedded, so
            // Unicode text in names and notes can render.
            BaseFont f = BaseFont.createFont("assets/font/RobotoCondensed-LightItalic.ttf", "Identity-H", true);
            BaseFont f2 = BaseFont.createFont("assets/font/RobotoCondensed-LightItalic.ttf", "Identity-H", true);
            BaseFont f3 = BaseFont.createFont("assets/font/RobotoCondensed-LightItalic.ttf", "Identity-H", true);

            Font fontRed = new Font(f, 80);
            Font fontRed2 = new Font(f, 40);
            Font font2 = new Font(f3, 40);
            // font3, at size 30, is the font used for every table cell below.
            Font font3 = new Font(f3, 30);
            // step 1: creation of a document-object
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            sdf.format(date);
            // The report always overwrites the same medical.pdf in the Reports folder of external
            // storage; if that folder does not exist, FileOutputStream throws
            // FileNotFoundException, which is caught below.
            File file = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/medical.pdf");
            fOut = new FileOutputStream(file);

            // Page size is 1654 x 2339 points with 100-point margins on each side, which leaves a
            // content area 1454 points wide for the table.
            Rectangle r = new Rectangle(1654, 2339);
            Document document = new Document(r, 100f, 100f, 100f, 100f);

            // The logo asset is decoded to a Bitmap and re-encoded as full-quality JPEG bytes,
            // because iText's Image.getInstance takes encoded image data rather than an Android
            // Bitmap.
            InputStream logoStream = assets.open("img/logo_medical.jpg");
            Bitmap bm23 = BitmapFactory.decodeStream(logoStream);
            logoStream.close();
            ByteArrayOutputStream baos23 = new ByteArrayOutputStream();
            bm23.compress(Bitmap.CompressFormat.JPEG, 100, baos23);
            byte[] picture23 = baos23.toByteArray();
            Image img = Image.getInstance(picture23);

            // step 2: we create a writer that listens to the document
            PdfWriter writer = PdfWriter.getInstance(document, fOut);
            // Each setPageEvent call adds a listener instead of replacing the previous one, so
            // both the medical header and the generic Header receive page events.
            writer.setPageEvent(new MedicalHeader(context, img));
            writer.setPageEvent(new Header());

            // step 3: we open the document
            document.open();

            // The background listener is added only when the premium preference is false or unset.
            if (!sp.getBoolean("premium", false))
                writer.setPageEvent(new PDFBackgroundMedical());


            // Four columns: icon, date, time and description.
            PdfPTable table = new PdfPTable(4);

            PdfPCell c0 = new PdfPCell(new Paragraph(context.getString(R.string.icon), font3));
            c0.setHorizontalAlignment(Element.ALIGN_CENTER);
            c0.setBackgroundColor(BaseColor.LIGHT_GRAY);
            c0.setPadding(20);
            table.addCell(c0);

            PdfPCell c00 = new PdfPCell(new Paragraph(context.getString(R.string.date), font3));
            c00.setPadding(20);
            c00.setHorizontalAlignment(Element.ALIGN_CENTER);
            c00.setBackgroundColor(BaseColor.LIGHT_GRAY);
            table.addCell(c00);

            PdfPCell c00_1 = new PdfPCell(new Paragraph(context.getString(R.string.time), font3));
            c00_1.setHorizontalAlignment(Element.ALIGN_CENTER);
            c00_1.setBackgroundColor(BaseColor.LIGHT_GRAY);
            c00_1.setPadding(20);
            table.addCell(c00_1);

            PdfPCell c01 = new PdfPCell(new Paragraph(context.getString(R.string.med_descr), font3));
            c01.setPadding(20);
            c01.setBackgroundColor(BaseColor.LIGHT_GRAY);
            c01.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(c01);

            // The first row of four grey title cells repeats at the top of every page the table
            // spans; the relative widths 13:20:20:50 give the description column about half of the
            // full width.
            table.setHeaderRows(1);
            table.setWidthPercentage(100f);
            table.setTotalWidth(new float[]{13, 20, 20, 50});


            // SPR columns are read by position: column 1 is the name, column 2 the kind (1
            // symptom, 2 pill, any other value vaccine) and column 3 the id that MAIN TITLE values
            // refer to.
            Cursor names = database.query("SPR", null, null, null, null, null, null);
            if (names.moveToFirst()) {
                do {
                    if (names.getInt(2) == 1) {
                        symptomNames.add(names.getString(1));
                        symptomIds.add(names.getString(3));
                    } else if (names.getInt(2) == 2) {
                        pillNames.add(names.getString(1));
                        pillIds.add(names.getString(3));
                    } else {
                        vaccineNames.add(names.getString(1));
                        vaccineIds.add(names.getString(3));
                    }
                } while (names.moveToNext());
            }
            names.close();

            // Selects non-deleted rows of kinds 4 to 9 for the child id stored in the select
            // preference, ordered newest TIMESTAMP first.
            Cursor q = database.query("MAIN", null, "DEL<>1 AND BABY_ID=? AND (VID=4 OR VID=5 OR VID=6 OR VID=7 OR VID=8 OR VID=9)", new String[]{sp.getString("select", "")}, null, null, "TIMESTAMP DESC");

            if (q.moveToFirst()) {
                do {
                    Calendar.getInstance().setTimeInMillis(q.getLong(q.getColumnIndex("TIMESTAMP")));


                    StringBuffer sb = new StringBuffer();
                    // pills starts as the stored TITLE and is replaced per kind below; pills and
                    // descr become the two lines of the description cell.
                    String pills = q.getString(q.getColumnIndex("TITLE"));
                    String descr = q.getString(q.getColumnIndex("DESCR"));

                    // Kind 6 is a temperature taken from WE: it is labelled ℃ unless unit_t is 1,
                    // in which case the value first goes through Converter.celToFar and is
                    // labelled ℉; round1 formats it in both cases.
                    if (q.getInt(q.getColumnIndex("VID")) == 6) {
                        if (sp.getInt("unit_t", 0) == 1) {
                            pills = context.getString(R.string.temp) + ": " + Converter.round1(Converter.celToFar(q.getFloat(q.getColumnIndex("WE")))) + " ℉";
                        } else {
                            pills = context.getString(R.string.temp) + ": " + Converter.round1(q.getFloat(q.getColumnIndex("WE"))) + " ℃ ";
                        }
                    } else if (q.getInt(q.getColumnIndex("VID")) == 7) {
                        // Kind 7 shows a tooth name: TOOTH 1 selects teethNames[0], and TOOTH 5
                        // selects teethNames[4].
                        pills = teethNames[q.getInt(q.getColumnIndex("TOOTH")) - 1];
                    } else {
                        // Kinds 4, 5 and 8 store a semicolon-separated list of SPR ids in TITLE;
                        // each id is resolved through the matching name/id lists and the names are
                        // joined with commas.
                        if (q.getInt(q.getColumnIndex("VID")) == 4) {
                            if (pills != null && pills.length() > 0) {
                                String[] arr = pills.split(";");
                                for (int i = 0; i < arr.length; i++) {
                                    try {
                                        // An id missing from symptomIds makes indexOf return -1,
                                        // so get throws and the empty catch skips that id; for
                                        // example, TITLE "3;9" with only id 3 known yields just
                                        // the name for 3.
                                        String name = symptomNames.get(symptomIds.indexOf(arr[i]));
                                        if (sb.length() > 0)
                                            sb.append(", ");
                                        sb.append(name);
                                    } catch (Exception e) {
                                    }
                                }
                                // When TITLE is null or empty the loop is skipped and pills keeps
                                // that value.
                                pills = sb.toString();
                            }
                        } else if (q.getInt(q.getColumnIndex("VID")) == 5) {
                            if (pills != null && pills.length() > 0) {
                                String[] arr = pills.split(";");
                                for (int i = 0; i < arr.length; i++) {
                                    try {
                                        // Same lookup as for symptoms, against the pill lists.
                                        String name = pillNames.get(pillIds.indexOf(arr[i]));
                                        if (sb.length() > 0)
                                            sb.append(", ");
                                        sb.append(name);
                                    } catch (Exception e) {
                                    }
                                }
                                pills = sb.toString();
                            }
                        } else if (q.getInt(q.getColumnIndex("VID")) == 8) {
                            if (pills != null && pills.length() > 0) {
                                String[] arr = pills.split(";");
                                for (int i = 0; i < arr.length; i++) {
                                    try {
                                        // Same lookup, against the vaccine lists.
                                        String name = vaccineNames.get(vaccineIds.indexOf(arr[i]));
                                        if (sb.length() > 0)
                                            sb.append(", ");
                                        sb.append(name);
                                    } catch (Exception e) {
                                    }
                                }
                                pills = sb.toString();
                            }
                        } else if (q.getInt(q.getColumnIndex("VID")) == 9) {
                            // Kind 9 is a doctor visit: DESCR holds an ItemDoctor as JSON, which
                            // is rebuilt into clinic and doctor lines followed by the note.
                            if (descr != null && descr.length() > 0) {
                                StringBuffer sb2 = new StringBuffer();
                                ItemDoctor doktor = gson.fromJson(q.getString(q.getColumnIndex("DESCR")), doctorType);
                                boolean nwline = false;

                                if (!doktor.clinic.equals("")) {
                                    sb2.append(context.getString(R.string.hospital) + ": " + doktor.clinic + "\n");
                                    nwline = true;
                                }
                                if (!doktor.doctor.equals("")) {
                                    sb2.append(context.getString(R.string.doctor) + ": " + doktor.doctor + "\n");
                                    nwline = true;

                                }

                                // A blank line separates the clinic/doctor block from the note
                                // only when at least one of those lines was written.
                                if (nwline)
                                    sb2.append("\n");

                                descr = sb2.append(doktor.note).toString();

                                // For a visit, TITLE is the reason; sb is still empty here, so
                                // pills becomes the reason label plus TITLE, or the empty string
                                // when TITLE is empty.
                                if (pills != null && pills.length() > 0)
                                    sb.append(context.getString(R.string.reason) + ": " + pills);
                                pills = sb.toString();
                            }
                        }
                    }

                    // Icon cell built by getimg for this row's VID, scaled to at most 50 x 50.
                    PdfPCell cell = new PdfPCell(getimg(q.getInt(q.getColumnIndex("VID"))));
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setPadding(20);
                    table.addCell(cell);

                    // Date and time both come from TIMESTAMP, formatted with the date_format2
                    // resource pattern and with time_format respectively.
                    PdfPCell dateCell = new PdfPCell(new Paragraph(DateFormat.format(context.getString(R.string.date_format2), q.getLong(q.getColumnIndex("TIMESTAMP"))).toString(), font3));
                    dateCell.setPadding(20);
                    dateCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    dateCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(dateCell);

                    PdfPCell time = new PdfPCell(new Paragraph(DateFormat.format(time_format, q.getLong(q.getColumnIndex("TIMESTAMP"))).toString(), font3));
                    time.setPadding(20);
                    time.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    time.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(time);

                    // The description cell puts the kind-specific text above descr, separated by a
                    // newline.
                    PdfPCell cell2 = new PdfPCell(new Paragraph(pills + "\n" + descr, font3));
                    cell2.setPadding(20);
                    cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    table.addCell(cell2);
                } while (q.moveToNext());
            }
            q.close();


            // The table is added once after all rows are built, and document.close finishes
            // writing the PDF before the viewer is asked to open the file.
            document.add(table);
            document.close();

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The file is shared through a FileProvider content URI with a read grant so the
                // external PDF viewer can open it; any failure to start the viewer is only logged.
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
            // The output stream is closed here whether building succeeded or one of the listed
            // exceptions was caught.
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Releases the database opened at the start; reached after the try block completes or one
        // of its listed exceptions is caught.
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Draws the image at its scaled size into a 1554 x 2239 template, which is the constructor's
     * page size less 100 points each way. It then writes the watermark in size 50 with the given
     * colour, right-aligned at x 835, y 1170, and returns the template wrapped as an Image.
     */
    public Image getWatermarkedImage(PdfContentByte content, Image image, String watermark) throws DocumentException, IOException {

        BaseFont font = BaseFont.createFont("assets/font/Babylove.ttf", "UTF-8", BaseFont.EMBEDDED);


        com.itextpdf.text.Font watermarkFont = new com.itextpdf.text.Font(font, 50);
        watermarkFont.setSize(50);
        watermarkFont.setColor(WebColors.getRGBColor("#b60548"));

        float w = image.getScaledWidth();
        float h = image.getScaledHeight();
        PdfTemplate template = content.createTemplate(1554, 2239);
        template.addImage(image, w, 0, 0, h, 0, 0);

        ColumnText.showTextAligned(template, Element.ALIGN_RIGHT,
                new Phrase(watermark, watermarkFont), 835, 1172 - 2, 0);

        Image img = Image.getInstance(template);

        return img;
    }


    /**
     * Maps a row kind to its icon asset (4 symp.jpg, 5 pill.jpg, 6 temp.jpg, 7 teeth.jpg, 8
     * vacc.jpg, 9 visit.jpg), re-encodes it as JPEG and scales it to fit 50 x 50 with its aspect
     * ratio kept; returns null if an IOException or BadElementException is thrown.
     */
    public Image getimg(int id) {
        Image img = null;
        try {
            InputStream ips = null;
            if (id == 5)
                ips = assets.open("img/pill.jpg");
            else if (id == 4)
                ips = assets.open("img/symp.jpg");
            else if (id == 6)
                ips = assets.open("img/temp.jpg");
            else if (id == 7)
                ips = assets.open("img/teeth.jpg");
            else if (id == 8)
                ips = assets.open("img/vacc.jpg");
            else if (id == 9)
                ips = assets.open("img/visit.jpg");

            Bitmap bm = BitmapFactory.decodeStream(ips);
            // ips stays null for a kind with no asset, so the stream is closed only when one was
            // opened.
            if (ips != null)
                ips.close();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            byte[] picture = baos.toByteArray();
            img = Image.getInstance(picture);

            img.scaleToFit(50, 50);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BadElementException e) {
            e.printStackTrace();
        }
        return img;
    }

}
