/*
 * Builds a monthly sleep statistics PDF and then opens it in a PDF viewer, all inside the
 * constructor. The caller passes a rendered chart bitmap, preformatted summary strings and a
 * millisecond time window. The constructor writes the headings, totals and chart, then queries the
 * shared database for matching records and adds one four-cell table row per record, using
 * elaps_left for durations and getimg for icons. The database is opened through DatabaseManager at
 * the start and closed in finally, where an unfinished output file is also deleted.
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

import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.MyRecordTrackSleep;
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

public class R_StatSleep {
	Context context;
	Gson gson;
	private String time_format;
	AssetManager assets;
	private SharedPreferences sp;
	private SQLiteDatabase database;
	/**
	 * Gson target type for the JSON held in each row's TITLE column; the anonymous TypeToken
	 * subclass captures MyRecordTrackSleep for fromJson below.
	 */
	Type recordType = new TypeToken<MyRecordTrackSleep>() {}.getType();
	/**
	 * Constructing the object produces the report as a side effect. start and end are epoch
	 * milliseconds that bound the query inclusively; y and m only shape the file name, so a later
	 * report for the same name, y and m overwrites the earlier file.
	 */
	public R_StatSleep(Context c, Bitmap chartbitmap, String graph_title, String stat, long start, long end, String total, String times, String aver, int y , int m) {
		context = c;
		// Follows the device's 12/24-hour setting for the per-row time column.
		time_format = DateFormat.is24HourFormat(c) ? "kk:mm" : "hh:mm a";
		String[] stat_title =  c.getResources().getStringArray(R.array.stat_title);

		gson = new Gson();
		assets = c.getAssets();
		sp= PreferenceManager.getDefaultSharedPreferences(c);
		// The matching closeDatabase call sits in finally, so each open is paired with a close
		// whether the report succeeds or fails.
		DatabaseManager.initializeInstance(new DB(c));
		database = DatabaseManager.getInstance().openDatabase();
		FileOutputStream fos = null;
		File file = null;
		boolean done = false;
		try {
			String smallfont = "assets/font/Roboto-Bold.ttf";
			String mediumfont = "assets/font/Roboto-Medium.ttf";
			String watermarkfont = "assets/font/RobotoCondensed-LightItalic.ttf";
			// Identity-H with EMBEDDED embeds the TrueType fonts in the PDF so localized strings
			// render with their own glyphs.
			BaseFont bf = BaseFont.createFont(smallfont,"Identity-H", BaseFont.EMBEDDED);
			BaseFont mf = BaseFont.createFont(mediumfont,"Identity-H", BaseFont.EMBEDDED);
			BaseFont wf = BaseFont.createFont(watermarkfont,"Identity-H", BaseFont.EMBEDDED);
			Font title_font = new Font(bf, 80.0f);
			Font font = new Font(bf, 60.0f);
			Font big_font = new Font(bf, 40.0f);
			Font small_font = new Font(mf, 30.0f);

			Date dateNow = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			formatter.format(dateNow);
			File mPath = Environment.getExternalStorageDirectory();
			String filename = "/Rainbow/Reports/Statistics/"+sp.getString("select_name", "")+"_sleep_"+y+"y"+m+"m.pdf";
			file = new File(mPath,filename);
			// No folders are created here; if the path is missing this throws
			// FileNotFoundException, fos stays null and finally has nothing to delete.
			fos = new FileOutputStream (file);
			Rectangle pagesize = new Rectangle(1654, 2339);
			Document document = new Document(pagesize, 100, 100, 100, 100);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			chartbitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			Image chart = Image.getInstance(stream.toByteArray());
			// For example, an 800-wide, 400-high chart becomes 1200 by 600 after the scaling
			// below.
			float chartWidth = chart.getScaledWidth();
			// scale the chart to a width of 1200 keeping its aspect ratio
			chart.scaleAbsolute(chartWidth * 1200 / chartWidth, chart.getScaledHeight() * 1200 / chartWidth);
			chart.setAlignment(Element.ALIGN_CENTER);



			// The writer must be bound to the document before open(); registering Header now lets
			// it fire from the first page.
			PdfWriter writer = PdfWriter.getInstance(document, fos);
			writer.setPageEvent(new Header());
			document.open();

			// Index 9 of the stat_title array is this report's heading.
			Paragraph main = new Paragraph(stat_title[9], title_font);
			main.setAlignment(Element.ALIGN_CENTER);
			document.add(main);
			Paragraph subam = new Paragraph(graph_title, font);
			subam.setAlignment(Element.ALIGN_CENTER);
			document.add(subam);
			Paragraph subam1 = new Paragraph(stat, big_font);
			subam1.setAlignment(Element.ALIGN_CENTER);
			document.add(subam1);

			// The three summary lines each pair a localized label with the caller's preformatted
			// value.
			String total_text = c.getString(R.string.total)+": "+total;
			document.add(new Paragraph(total_text, big_font));
			String times_text = c.getString(R.string.total_sleep_times)+": "+times;
			document.add(new Paragraph(times_text, big_font));
			String aver_text = c.getString(R.string.aver_sleep)+": "+aver;
			document.add(new Paragraph(aver_text, big_font));
			document.add(chart);

			// The extra page event is added only when the premium preference is false, its
			// default; iText's setPageEvent adds it alongside Header instead of replacing it.
			boolean org = sp.getBoolean("premium", false);
			if(!org) {
				PDFBackgroundMedical event = new PDFBackgroundMedical();
				writer.setPageEvent(event);
			}
			// Draw a line.
			document.add(new LineSeparator());
			// Columns are icon, date, time and title with description, in width ratios 13:20:25:45
			// across the full usable width.
			PdfPTable table = new PdfPTable(4);
			table.setWidthPercentage(100);
			table.setTotalWidth(new float[]{ 13, 20, 25, 45 });
			Cursor[] cursors = new Cursor[1];
			// Selects non-deleted rows for the profile id stored under the select preference, with
			// VID 14 and timestamps from start to end inclusive, newest first.
			cursors[0] = database.query("MAIN", null,
						"DEL<>1 AND BABY_ID=? AND VID=14  AND (TIMESTAMP>=? AND TIMESTAMP<=?)", new String[]{sp.getString("select", ""), String.valueOf(start), String.valueOf(end)}, 
						null, null, "TIMESTAMP DESC");
			for(Cursor cursor: cursors){
				// An empty result skips the loop, so the table is added with no rows.
				if (cursor.moveToFirst()) {
					do {
						Calendar mCalendar = Calendar.getInstance();
						mCalendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("TIMESTAMP")));
						StringBuffer stringBuffer = new StringBuffer();
						String title = cursor.getString(cursor.getColumnIndex("TITLE"));
						String descr = cursor.getString(cursor.getColumnIndex("DESCR"));
						String time = DateFormat.format(time_format, cursor.getLong(cursor.getColumnIndex("TIMESTAMP"))).toString();
						if(cursor.getInt(cursor.getColumnIndex("VID")) == 14){
							// For these rows TITLE holds JSON rather than display text; it is
							// decoded and replaced by a localized label.
							MyRecordTrackSleep session = gson.fromJson(title, recordType);
							// compleat == 1 marks a finished session: the time column becomes its
							// start–end span and the title gets the duration from left; otherwise
							// the title says in progress and the time stays the record timestamp.
							if(session.compleat == 1) {
								time = DateFormat.format(time_format, session.l_start).toString()
										+" - " + DateFormat.format(time_format, session.l_end).toString();
								title = context.getString(R.string.sleep)+ " "+elaps_left(session.left);
							}
							else {
								title = context.getString(R.string.sleep) + " - " + context.getString(R.string.progress);
							}
						}
						// Each record adds exactly four cells, matching the column count, so rows
						// stay aligned; getimg reloads the icon asset for every row.
						Image img = getimg(cursor.getInt(cursor.getColumnIndex("VID")));


						PdfPCell vid = new PdfPCell(img);
						vid.setVerticalAlignment(Element.ALIGN_MIDDLE);
						vid.setHorizontalAlignment(Element.ALIGN_CENTER);
						vid.setPadding(20.0f);
						vid.setBorder(Rectangle.BOTTOM);
						table.addCell(vid);
						// The date pattern comes from the date_format2 string resource, so it
						// follows the app's localization.
						String time_format3 = context.getString(R.string.date_format2);
						String date = DateFormat.format(time_format3, cursor.getLong(cursor.getColumnIndex("TIMESTAMP"))).toString();
						Paragraph date_per = new Paragraph(date, small_font);
						PdfPCell date_cell = new PdfPCell(date_per);
						date_cell.setPadding(20.0f);
						date_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						date_cell.setHorizontalAlignment(Element.ALIGN_LEFT);
						date_cell.setBorder(Rectangle.BOTTOM);
						table.addCell(date_cell);
						Paragraph time_per = new Paragraph(time, small_font);
						PdfPCell time_cell = new PdfPCell(time_per);
						time_cell.setPadding(20.0f);
						time_cell.setBorder(Rectangle.BOTTOM);
						time_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						time_cell.setHorizontalAlignment(Element.ALIGN_LEFT);
						table.addCell(time_cell);
						// Title and description share the last cell on two lines.
						String titledescr = title+"\n"+descr;
						Paragraph cell_per = new Paragraph(titledescr, small_font);
						PdfPCell cell = new PdfPCell(cell_per);
						cell.setPadding(20.0f);
						cell.setBorder(Rectangle.BOTTOM);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						table.addCell(cell);

					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			document.add(table);
			document.close();
			// done is set only after close() has written the file, so a failure while launching
			// the viewer below does not delete a finished report.
			done = true;
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The FileProvider URI plus the read grant let an outside viewer open the file;
				// any failure here, such as no PDF app, is only logged.
				Uri photoURI =  FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider",
						file);
				intent.setDataAndType(photoURI, "application/pdf");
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
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
				// Removes a partly written file when an exception stopped generation; this runs
				// only if the output stream was opened.
				if (!done) file.delete();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	/**
	 * Picks the units by size: hours and minutes from one hour up, minutes and seconds from one
	 * minute, else seconds alone. E.g. 5,430,000 ms gives hours 1, remainder 1,830,000, min 30, so
	 * ": 1" + h + " 30" + min; 95,000 ms gives ": 1" + min + " 35" + sec.
	 */
	private String elaps_left(long value){
		String elaps ="";
		int hours = (int) (value / 3600000L);
		long ms = value - 3600000 * hours;  				//ms - остаток миллисекунд
		// ms is below 3,600,000 here, so casting it to int before dividing cannot overflow.
		int min = (int) ms / 60000;	       			    //min - минуты 
		int sec = (int) (ms - 60000 * min)/1000;
		if(hours>0) elaps = ": "+hours+context.getString(R.string.h)+" "+min+context.getString(R.string.min);
		else if(min>0) elaps = ": "+min+context.getString(R.string.min)+" "+sec+context.getString(R.string.sec);
		else elaps = ": "+sec+context.getString(R.string.sec);
		return elaps;
	}

	/**
	 * Draws image at its scaled size into a 1554 by 2239 template, writes the watermark
	 * right-aligned to end at x 835, y 1170 in the Babylove font at size 50, and wraps the
	 * template as an Image; cb must belong to an open writer.
	 */
	public Image getWatermarkedImage(PdfContentByte cb, Image image, String watermark) throws DocumentException, IOException {

		String watermarkfont = "assets/font/Babylove.ttf";
		BaseFont wf = BaseFont.createFont(watermarkfont,"UTF-8", BaseFont.EMBEDDED);
		Font font = new Font(wf, 50);
		font.setSize(50);
		font.setColor(WebColors.getRGBColor("#b60548"));
		float width = image.getScaledWidth();
		float height = image.getScaledHeight();
		PdfTemplate template = cb.createTemplate(1554, 2239);
		// The matrix (width, 0, 0, height, 0, 0) places the image unrotated at the template's
		// lower-left corner.
		template.addImage(image, width, 0, 0, height, 0, 0);
		ColumnText.showTextAligned(template, Element.ALIGN_RIGHT,
				new Phrase(watermark, font), 835, 1170, 0);
		return Image.getInstance(template);
	}
	/**
	 * Loads the sleep icon asset whatever type is passed, re-encodes it as JPEG and scales it to
	 * fit 64 by 64 keeping its aspect ratio; returns null when an IOException or
	 * BadElementException occurs.
	 */
	public Image getimg(int type){
		Image img=null;
		Bitmap bitmap = null;
		try {
			InputStream ims =  assets.open("img/ic_sleep.jpg");
			bitmap  = BitmapFactory.decodeStream(ims);
			ims.close();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

			img = Image.getInstance(stream.toByteArray());
			img.scaleToFit(64,64);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BadElementException e) {
			e.printStackTrace();
		}
		return img;
	}
}
