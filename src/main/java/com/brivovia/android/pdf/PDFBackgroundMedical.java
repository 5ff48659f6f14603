/*
 * Page event that, at each page end, draws fixed watermark text beneath the page content, with no
 * condition and no background image.
 */
package com.brivovia.android.pdf;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.html.WebColors;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

public class PDFBackgroundMedical extends PdfPageEventHelper {
    public PDFBackgroundMedical() {
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Drawing on the under canvas keeps the watermark behind anything the page itself
            // placed.
            PdfContentByte canvas = writer.getDirectContentUnder();

            BaseFont baseFont = BaseFont.createFont("assets/font/Roboto-Bold.ttf",
                    "UTF-8", true);

            Font font = new Font(baseFont, 50);
            // The 200-point size replaces the 50 passed to the constructor; the font is loaded
            // again on every page.
            font.setSize(200);
            font.setColor(WebColors.getRGBColor("#ededed"));

            PdfTemplate tmp = writer.getDirectContent().createTemplate(1654, 2339);
            // Centred at 825, 1150 in a 1654 by 2339 template and turned 30 degrees.
            ColumnText.showTextAligned(tmp,
                    Element.ALIGN_CENTER,
                    new Phrase("BrivoVia", font),
                    825,
                    1150,
                    30);

            canvas.addTemplate(tmp, 0, 0);

        } catch (BadElementException e) {
            // Any failure is only printed, so that page ends without the watermark.
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
