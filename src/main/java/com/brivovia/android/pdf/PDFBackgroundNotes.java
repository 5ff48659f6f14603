/*
 * Page event that, at each page end, loads one of three background pictures from the app assets by
 * page number and paints it stretched under the page content. Unless the premium preference is
 * set, it adds rotated watermark text over the background but beneath the content. The context
 * supplies both the assets and the default shared preferences, which are read on every page.
 */
package com.brivovia.android.pdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class PDFBackgroundNotes extends PdfPageEventHelper {
    Image background = null;
    Context context;
    SharedPreferences preferences;

    public PDFBackgroundNotes(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            AssetManager am = context.getAssets();
            String filePath;
            // Even pages take bckg1 first, so the divisible-by-3 test only sees odd pages: page 1
            // gives bckg2, 2 gives bckg1, 3 gives bckg3, 6 gives bckg1 and 9 gives bckg3.
            if (writer.getPageNumber() % 2 == 0) {
                filePath = "img/bckg1.jpg";
            } else if (writer.getPageNumber() % 3 == 0)
                filePath = "img/bckg3.jpg";
            else
                filePath = "img/bckg2.jpg";

            InputStream is = am.open(filePath);
            Bitmap bmp;
            // The finally block closes the asset stream even when decoding throws.
            try {
                bmp = BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The decoded bitmap is re-encoded as JPEG at quality 100 so its bytes can be passed
            // to Image.getInstance; asset reading and decoding repeat on every page.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            Image image = Image.getInstance(bos.toByteArray());

            PdfContentByte canvas = writer.getDirectContentUnder();
            image.scaleAbsolute(1654, 2339);
            image.setAbsolutePosition(0, 0);
            canvas.addImage(image);

            if (!preferences.getBoolean("premium", false)) {
                BaseFont baseFont = BaseFont.createFont("assets/font/Roboto-Bold.ttf",
                        "UTF-8", true);

                Font font = new Font(baseFont, 50);
                font.setSize(200);
                font.setColor(WebColors.getRGBColor("#ededed"));

                // This template is 2339 wide and 1654 high, with the text centred at 600, 825 and
                // rotated 30 degrees; it is placed at the origin on the under canvas after the
                // background.
                PdfTemplate template = writer.getDirectContent().createTemplate(2339, 1654);
                ColumnText.showTextAligned(template,
                        Element.ALIGN_CENTER,
                        new Phrase("BrivoVia", font),
                        600,
                        825,
                        30);

                canvas.addTemplate(template, 0, 0);
            }

        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
