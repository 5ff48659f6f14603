/*
 * Page event that, at the end of each page, paints a given background image under the page
 * content. Unless the premium preference is set or the page type is 4, it also adds rotated
 * watermark text over that background but still beneath the content. The image, page type and
 * preferences come from the constructor and are read on every page.
 */
package com.brivovia.android.pdf;

import android.content.SharedPreferences;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.html.WebColors;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

public class PDFBackground extends PdfPageEventHelper {
    Image background = null;
    int pageType = 0;
    SharedPreferences preferences;

    public PDFBackground(Image background, int pageType, SharedPreferences preferences) {
        this.background = background;
        this.pageType = pageType;
        this.preferences = preferences;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            PdfContentByte canvas = writer.getDirectContentUnder();

            // The image is stretched to 1654 by 2339 points from the lower-left corner, so it
            // fills a page of exactly that size.
            background.scaleAbsolute(1654, 2339);
            background.setAbsolutePosition(0, 0);
            canvas.addImage(background);

            if (!preferences.getBoolean("premium", false) && pageType != 4) {
                BaseFont baseFont = BaseFont.createFont("assets/font/Roboto-Bold.ttf",
                        "UTF-8", true);

                Font font = new Font(baseFont, 50);
                font.setSize(200);
                font.setColor(WebColors.getRGBColor("#ededed"));

                PdfTemplate template = writer.getDirectContent().createTemplate(1654, 2339);
                // The text is centred at 825, 1150, about the middle of the 1654 by 2339 area, and
                // rotated 30 degrees; setSize(200) overrides the 50 given to the constructor.
                ColumnText.showTextAligned(template,
                        Element.ALIGN_CENTER,
                        new Phrase("BrivoVia", font),
                        825,
                        1150,
                        30);

                canvas.addTemplate(template, 0, 0);
            }

        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
