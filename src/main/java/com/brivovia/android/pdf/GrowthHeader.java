/*
 * Page event that starts every page with a large centred title taken from a string resource,
 * followed by an image made from an empty zero-height template; nothing is drawn at page end.
 */
package com.brivovia.android.pdf;

import android.content.Context;

import com.brivovia.android.R;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.html.WebColors;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

public class GrowthHeader extends PdfPageEventHelper {

    /**
     * The font is loaded in a field initializer, which is why the constructor declares
     * DocumentException and IOException.
     */
    BaseFont baseFont = BaseFont.createFont("assets/font/RobotoCondensed-LightItalic.ttf",
            BaseFont.IDENTITY_H, true);

    Font font = new Font(baseFont, 200);
    Context context;

    public GrowthHeader(Context context) throws DocumentException, IOException {
        this.context = context;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
    }

    @Override
    public void onStartPage(PdfWriter writer, Document document) {
        super.onStartPage(writer, document);

        // The colour is set on the shared font object at each page start; a DocumentException is
        // only printed, leaving that page without the title.
        font.setColor(WebColors.getRGBColor("#ffa28b"));
        Paragraph text = new Paragraph(context.getString(R.string.growth_chart), font);
        text.setAlignment(Element.ALIGN_CENTER);

        try {
            document.add(text);
            PdfContentByte cb = writer.getDirectContent();
            Image img = Image.getInstance(cb.createTemplate(500, 0));
            document.add(img);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }
}
