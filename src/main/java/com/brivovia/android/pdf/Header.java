/*
 * Page event that writes a footer of the form "Page N of" followed by a placeholder image.
 * onOpenDocument creates a small template, wraps it as that image and loads the font. onEndPage
 * places a three-column table with the text and the image at a fixed spot on each page.
 * onCloseDocument writes a number into the shared template, so the same number shows on every
 * page. The fields stay null until onOpenDocument runs, so it must come before any page ends.
 */
package com.brivovia.android.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

public class Header extends PdfPageEventHelper {
    Font font;
    PdfTemplate template;
    Image image;

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        template = writer.getDirectContent().createTemplate(80, 74);
        try {
            image = Image.getInstance(template);
            image.setRole(PdfName.ARTIFACT);
            BaseFont baseFont = BaseFont.createFont("assets/font/RobotoCondensed-LightItalic.ttf",
                    BaseFont.IDENTITY_H, true);

            font = new Font(baseFont, 30);
        } catch (DocumentException e) {
            throw new ExceptionConverter(e);
        } catch (IOException e) {
            throw new ExceptionConverter(e);
        }
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        PdfPTable table = new PdfPTable(3);
        try {
            // Widths 24:24:4 split the 1554-point total into about 717, 717 and 120 points. The
            // right alignment set after the blank first cell applies to the page text; the image
            // cell is an explicit cell with its own settings.
            table.setWidths(new int[]{24, 24, 4});
            table.setTotalWidth(1554);
            table.getDefaultCell().setFixedHeight(40);
            table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
            table.addCell(new Phrase(" ", font));
            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(new Phrase(String.format("Page %d of", writer.getPageNumber()), font));
            PdfPCell cell = new PdfPCell(image);
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);
            PdfContentByte content = writer.getDirectContent();
            content.beginMarkedContentSequence(PdfName.ARTIFACT);
            // Rows are drawn with their top-left at 82, 70 inside an artifact sequence, so they
            // are marked as page decoration rather than document content.
            table.writeSelectedRows(0, -1, 82, 70, content);
            content.endMarkedContentSequence();
        } catch(DocumentException de) {
            throw new ExceptionConverter(de);
        }
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        ColumnText.showTextAligned(template, Element.ALIGN_LEFT,
                new Phrase(String.valueOf(writer.getPageNumber()), font),
                10, 42, 0);
    }

}
