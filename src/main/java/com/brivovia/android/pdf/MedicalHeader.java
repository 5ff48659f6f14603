/*
 * Page event that starts every page with a report header: a logo on the left and, on the right, a
 * nested table. That table has a title row, then label and value rows for a name and a birth date
 * read from the default shared preferences. The whole header is rebuilt at each page start and
 * added to the document flow, followed by an image of an empty 800 by 100 template. Nothing is
 * drawn at page end.
 */
package com.brivovia.android.pdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.brivovia.android.R;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MedicalHeader extends PdfPageEventHelper {

    Font titleFont = new Font(Font.FontFamily.UNDEFINED, 40, Font.ITALIC);
    /**
     * Fonts are built in field initializers, so loading the bundled font files can throw from the
     * constructor, which declares DocumentException and IOException.
     */
    Font bodyFont = new Font(BaseFont.createFont("assets/font/RobotoCondensed-LightItalic.ttf",
            BaseFont.IDENTITY_H, true), 40);
    Font reportFont = new Font(BaseFont.createFont("assets/font/Roboto-Light.ttf",
            BaseFont.IDENTITY_H, true), 120);

    /**
     * Gives the form in which the stored birth date is parsed, for example 2020-03-05.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    Image logo;
    Context context;

    private final SharedPreferences preferences;

    public MedicalHeader(Context context, Image logo) throws DocumentException, IOException {
        this.logo = logo;

        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
    }

    @Override
    public void onStartPage(PdfWriter writer, Document document) {
        super.onStartPage(writer, document);

        PdfContentByte canvas = writer.getDirectContent();
        Phrase phrase = new Phrase(" - " + writer.getPageNumber() + " - ", titleFont);
        PdfContentByte cb = writer.getDirectContent();

        try {

            // The shared logo is scaled to fit within 250 by 250 points, matching the 250-point
            // first column of the outer table.
            logo.scaleToFit(250, 250);
            PdfPTable table = new PdfPTable(2);
            table.setTotalWidth(new float[]{ 250, 800 });

            PdfPCell cell = new PdfPCell(logo);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            // The logo cell spans three rows at the left of the outer table; the right-hand cell
            // holds the nested info table.
            cell.setRowspan(3);
            table.addCell(cell);

            PdfPTable infoTable = new PdfPTable(2);
            infoTable.setTotalWidth(new float[]{ 300, 600 });
            // Locking the width keeps the nested table at its 900 points of columns, 300 for
            // labels and 600 for values.
            infoTable.setLockedWidth(true);

            PdfPCell topCell = new PdfPCell(new Phrase(context.getString(R.string.med_report), reportFont));
            topCell.setBorder(Rectangle.NO_BORDER);
            topCell.setPaddingTop(20);
            topCell.setPaddingBottom(20);
            topCell.setPaddingLeft(60);
            topCell.setColspan(2);
            infoTable.addCell(topCell);

            PdfPCell infoCell1 = new PdfPCell(new Paragraph(context.getString(R.string.name2), bodyFont));
            infoCell1.setPaddingTop(20);
            infoCell1.setPaddingBottom(20);
            infoCell1.setPaddingLeft(60);
            infoCell1.setBorder(Rectangle.NO_BORDER);
            infoTable.addCell(infoCell1);

            PdfPCell selectedCell = new PdfPCell(new Paragraph(preferences.getString("select_name", ""), bodyFont));
            selectedCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            selectedCell.setBorder(Rectangle.NO_BORDER);
            // The later setBorder call replaces the earlier one, so only a bottom line is drawn,
            // under the value.
            selectedCell.setBorder(Rectangle.BOTTOM);
            selectedCell.setPadding(20);
            infoTable.addCell(selectedCell);


            PdfPCell infoCell2 = new PdfPCell(new Paragraph(context.getString(R.string.birth2), bodyFont));
            infoCell2.setBorder(Rectangle.NO_BORDER);
            infoCell2.setPaddingTop(20);
            infoCell2.setPaddingBottom(20);
            infoCell2.setPaddingLeft(60);
            infoTable.addCell(infoCell2);


            Date date = null;
            try {
                // An empty or badly formed stored value raises ParseException. It is printed and
                // leaves date null, so the value cell shows an empty string instead of failing the
                // header.
                date = dateFormat.parse(preferences.getString("select_birth", ""));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // A parsed date is shown through the platform DateFormat helper, using the date
            // pattern held in a string resource.
            PdfPCell selectedCell2 = new PdfPCell(new Paragraph(date == null ? "" : DateFormat.format(context.getString(R.string.date_report), date).toString(), bodyFont));
            selectedCell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            selectedCell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
            selectedCell2.setBorder(Rectangle.NO_BORDER);
            selectedCell2.setBorder(Rectangle.BOTTOM);
            selectedCell2.setPadding(20);
            infoTable.addCell(selectedCell2);

            cell = new PdfPCell(infoTable);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell(cell);

            document.add(table);
            Image img = Image.getInstance(cb.createTemplate(800, 100));
            document.add(img);
        } catch (DocumentException e) {
            // A DocumentException is only printed, so that page starts without the header.
            e.printStackTrace();
        }
    }


}
