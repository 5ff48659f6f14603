/*
 * Runs the screen for creating or editing a note with a title, body, date and time, and attached
 * photos and videos. A nonzero "id" extra loads that MAIN row: text fields, timestamp and the
 * SOURCE JSON, which is parsed into mediaItems. The inner Adapter shows mediaItems in a two-column
 * grid, and picker results append to the same list. The selected* fields and calendar hold the
 * date state: the picker listeners write the fields, updateDateTimeDisplay rebuilds calendar, and
 * saving reads calendar. Saving writes the record to MAIN, media rows to MEDIA_DRIVE and removed
 * remote paths to DEL_MEDIA, then may schedule the UploadMedia broadcast.
 */
package com.brivovia.android.dialogs;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.ImageItem;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.NewBaseDriveActivity;
import com.brivovia.android.R;
import com.brivovia.android.sync.SyncBroad;
import com.brivovia.android.sync.UploadMedia;
import com.brivovia.android.widget.MyProvider2;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class AddNote extends NewBaseDriveActivity {
	
Toolbar toolbar;
Gson gson;
/**
 * Text of calendar in the "yyyy-MM-dd HH:mm:ss" pattern, built when saving and passed into the
 * record.
 */
String noteDate;

/**
 * Request code for the gallery video pick; it must differ from RC_CODE_PICKER so onActivityResult
 * can tell the two results apart.
 */
private static final int SELECT_VIDEO = 1;
private AdView mAdView;


ProgressDialog progressDialog;

Calendar calendar;

private SharedPreferences prefs;

private TextView start_date, start_time;

/**
 * Use Calendar conventions: the month is zero-based and the hour runs 0 to 23. A selectedYear of 0
 * means nothing has been chosen or loaded yet, and updateDateTimeDisplay then falls back to the
 * current time.
 */
private int selectedYear, selectedMonth, selectedDay, selectedMinute, selectedHour;

TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Redrawing also rebuilds calendar, so a later save stores the newly picked time.
		selectedHour = hourOfDay;
		selectedMinute = minute;
		updateDateTimeDisplay();
	}
};

DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// DatePicker months are zero-based like Calendar.MONTH, so the value is stored unchanged.
		selectedYear = year;
		selectedMonth = monthOfYear;
		selectedDay = dayOfMonth;
		updateDateTimeDisplay();
	}
};


/**
 * Reads the row named by the "id" extra into the form, following the same steps as onCreate. It
 * needs adapter, recyclerView, bodyEditText and the date views to exist already, and extras to be
 * set.
 */
private void load() {
	database = DatabaseManager.getInstance().openDatabase();	
	if (extras.getInt("id")!=0 ) {
		// Only the first row is read, so the TIMESTAMP ordering matters only if several rows share
		// the id.
		Cursor cursor = database.query ("MAIN", null, "id= " + extras.getInt("id"), null, null, null, "TIMESTAMP DESC");
		if (cursor.moveToFirst()) {
			((EditText)findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndex("TITLE")));	
			bodyEditText.setText(cursor.getString(cursor.getColumnIndex("DESCR")));
			Date date = new Date(cursor.getLong(cursor.getColumnIndex("TIMESTAMP")));
			uniqueId=cursor.getString(cursor.getColumnIndex("UNIC_ID"));
	    	calendar = Calendar.getInstance();
			calendar.setTimeInMillis(date.getTime());
			selectedYear = calendar.get(Calendar.YEAR);
			selectedMonth = calendar.get(Calendar.MONTH);
			selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
			selectedMinute = calendar.get(Calendar.MINUTE);
			selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
			updateDateTimeDisplay();
			Gson gson = new Gson();
	 		Type listType = new TypeToken<ArrayList<ImageItem>>() {}.getType();
	 		// An empty SOURCE means no media, and mediaItems stays the existing empty list.
	 		if (!cursor.getString(cursor.getColumnIndex("SOURCE")).equals("")) {
	 			sourceJson=cursor.getString(cursor.getColumnIndex("SOURCE"));
	 			// Gson builds a new list that replaces the field. The adapter always reads the
	 			// field, so the notify call below shows the loaded items.
	 			mediaItems= gson.fromJson(cursor.getString(cursor.getColumnIndex("SOURCE")), listType);
	 			adapter.notifyDataSetChanged();
			 	recyclerView.setVisibility(View.VISIBLE);
			 
			 	 if (mediaItems.size()>0){
			       // Only the first item is checked: vid 1 hides the photo and video buttons, and
			       // any other vid shows them.
			       if (mediaItems.get(0).vid!=1){
			       	((ImageView)findViewById(R.id.photo)).setVisibility(View.VISIBLE);
			           ((ImageView)findViewById(R.id.video)).setVisibility(View.VISIBLE);
			           findViewById(R.id.media_buttons).setVisibility(View.VISIBLE);
			       }
			       else { 
			       	((ImageView)findViewById(R.id.photo)).setVisibility(View.GONE);
			           ((ImageView)findViewById(R.id.video)).setVisibility(View.GONE);
			           findViewById(R.id.media_buttons).setVisibility(View.GONE);
			       }
			      }
	 		}
		}
		cursor.close();
		}
	DatabaseManager.getInstance().closeDatabase();
}

public static Uri resourceToUri(Context context, int resID) {
	//example @drawable/apps
    return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
            context.getResources().getResourcePackageName(resID) + '/' +
            context.getResources().getResourceTypeName(resID) + '/' +
            context.getResources().getResourceEntryName(resID) );
}

/**
 * If selectedYear is 0, calendar keeps the current time. Otherwise it is set to the selected
 * fields with seconds at 0, while milliseconds keep the value from getInstance. The selected
 * fields are then read back, which normalizes overflow through the lenient Calendar. For example,
 * day 31 with month 3 (April) reads back as day 1 of month 4.
 */
final void updateDateTimeDisplay() {
    calendar = Calendar.getInstance();
     
  	if (selectedYear != 0) {
   		 calendar.set(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute, 0);
   	 }
   	 selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
   	 selectedMonth = calendar.get(Calendar.MONTH);
   	 selectedYear = calendar.get(Calendar.YEAR);
   	 selectedMinute = calendar.get(Calendar.MINUTE);
   	 selectedHour = calendar.get(Calendar.HOUR_OF_DAY);  

	// time_format is "kk:mm" or "hh:mm a", chosen in onCreate from the device's 24-hour setting.
	start_time.setText(android.text.format.DateFormat.format(time_format, calendar));
	// Shows the day, the full month name and the four-digit year.
	start_date.setText(android.text.format.DateFormat.format("d MMMM yyyy", calendar));
}

private String selectedVideoPath;

/**
 * Its calendar is replaced by the note's calendar before formatting, so it uses the same time
 * zone.
 */
SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

/**
 * Set when media is added, removed or cleared.
 */
boolean hasChanges=false;

private SQLiteDatabase database;
EditText titleEditText, bodyEditText;
Bundle extras;

/**
 * Copies src to dst in 1 KB chunks until read returns -1 at end of stream. FileOutputStream
 * truncates any existing dst first.
 */
public void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}


/**
 * Binds mediaItems to the grid. Every method reads the outer field directly, so replacing or
 * editing that list followed by notifyDataSetChanged is enough to refresh the grid.
 */
public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {
	
	
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_img, parent, false);
        
     
        return new MyViewHolder(itemView);
    }
    
    /**
     * Set on each bind, just before the image request is built from it.
     */
    Uri mediaUri=null;

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {	
    			   // The item's local path is tried first, and each vid branch below picks a
    			   // fallback when that file is missing.
    			   File myFile = new File(mediaItems.get(position).path);
    			   Uri imageUri;
    	    	// For vid 1 the item's url is parsed as the URI when there is no local file. Items
    	    	// added in this class use vid 2 for picked images and vid 3 for picked videos.
    	    	if (mediaItems.get(position).vid==1){
    	    		if (!myFile.exists()) {
    	    			imageUri = Uri.parse(mediaItems.get(position).url);
    	    		}
    	    		else {
    	    			imageUri = Uri.fromFile(myFile);
    	    		}
    	    		mediaUri=imageUri;
    	    	}
    	    	else if (mediaItems.get(position).vid==2){
    	    		// fall back to the app's photo folder when the original file is gone
    	    		if (!myFile.exists()) {
    	    			// The url from onActivityResult is a dashless UUID, so the fallback has
    	    			// the form Photos/<32 hex chars>.jpeg under external storage.
    	    			myFile = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Photos/" +mediaItems.get(position).url+ ".jpeg");
    	    		}
    	    		
    	    		imageUri = Uri.fromFile(myFile);
    	    		mediaUri=imageUri;
    	    	}
    	    	else if (mediaItems.get(position).vid==3){
    	    		// fall back to the app's video folder when the original file is gone
    	    		if (!myFile.exists()) {
    	    			myFile = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Videos/" +mediaItems.get(position).url+ ".mp4");
    	    		}
    	    		
    	    		imageUri = Uri.fromFile(myFile);
    	    		mediaUri=imageUri;
    	    	}
    	    	
    	    	BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {

    	    		  @Override
    	    		  public void onFinalImageSet(
    	    		      String id,
    	    		      @Nullable ImageInfo imageInfo,
    	    		      @Nullable Animatable anim) {

    					  Fresco.getImagePipeline().isInBitmapMemoryCache( mediaUri );
    	    		  }


    	    		  @Override
    	    		  public void onFailure(String id, Throwable throwable) {

    	    		  }
    	    		};

    	    				// Local thumbnail previews are allowed, and the decode is resized
    	    				// toward 400 by 400 so grid cells don't hold full-size bitmaps.
    	    				ImageRequest request = ImageRequestBuilder.newBuilderWithSource(mediaUri)
    	    			    		.setLocalThumbnailPreviewsEnabled(true)
    	    			    		.setResizeOptions(new ResizeOptions(400, 400))
    	    						.build();

    				final AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()

    	  .setImageRequest(request)
    	  .setControllerListener(controllerListener)
    	  .build();
    			
    				holder.img.setController(controller);
    			// Only for an existing note: the delete control's parent is hidden for vid 1 items
    			// and shown otherwise. For a new note the layout's own visibility applies.
    			if (extras.getInt("id")!=0 ){
    	    		if (mediaItems.get(position).vid==1){
    					((View) holder.del.getParent()).setVisibility(View.GONE);
    	    		} else {
    					((View) holder.del.getParent()).setVisibility(View.VISIBLE);
    	    		}
    			}
    	
    	// position is captured at bind time. The full notifyDataSetChanged after a removal rebinds
    	// every cell, so later clicks use the shifted positions.
    	holder.del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	hasChanges=true;
            	// An item with a remote path is queued in deletedPaths, and saving writes it to
            	// DEL_MEDIA.
            	if (!mediaItems.get(position).path_firebase.equals("")){
            		deletedPaths.add(mediaItems.get(position).path_firebase);
            	}
                if (mediaItems.size()>position){
               	
                    mediaItems.remove(position);
                }      
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mediaItems.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
    	
        public SimpleDraweeView img;
        public ImageView del;
        public MyViewHolder(View view) {
            super(view);
            img = (SimpleDraweeView) view.findViewById(R.id.img);
            del = (ImageView) view.findViewById(R.id.del);
        }
    }
}

/**
 * Looks up the MediaStore DATA column, the file path, for a picked content URI and returns null
 * when the query gives no cursor. managedQuery ties the cursor to the activity's lifecycle.
 */
public String getPath(Uri uri) {
    String[] projection = { MediaStore.Images.Media.DATA };
    Cursor cursor = managedQuery(uri, projection, null, null, null);
    if (cursor != null) {
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    } else
        return null;
}

/**
 * Request code for the image picker, distinct from SELECT_VIDEO.
 */
private static final int RC_CODE_PICKER = 2000;

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled or failed picks are ignored.
    if (resultCode == RESULT_OK) {
	     if (requestCode == SELECT_VIDEO) {
	    	selectedVideoPath =  getPath(data.getData());
	    	 try {
	     		
	     		if (selectedVideoPath!=null) {
	     			// Adds a vid 3 entry whose id is a random UUID with the dashes removed, for
	     			// example 123e4567e89b12d3a456426614174000.
	     			mediaItems.add(new ImageItem(selectedVideoPath,"",UUID.randomUUID().toString().replaceAll("-", ""),3));
	     			recyclerView.setVisibility(View.VISIBLE);
	     			adapter.notifyDataSetChanged();
	     		}
			} catch (Exception e) {
				e.printStackTrace();
			}
	     }

     // Picking images also hides the vid layout and clears selectedVideoPath.
     if (requestCode == RC_CODE_PICKER && resultCode == RESULT_OK && data != null) {
         recyclerView.setVisibility(View.VISIBLE);
         ((RelativeLayout)findViewById(R.id.vid)).setVisibility(View.GONE);
         selectedVideoPath="";
            // The picker is started in single mode, so this list normally holds one image. Each
            // image becomes a vid 2 entry with a fresh dashless UUID.
            images = (ArrayList<Image>) ImagePicker.getImages(data);
            // The loop counter is the imageIndex field, not a local variable.
            for( imageIndex=0;imageIndex<images.size();imageIndex++) {
        		mediaItems.add(new ImageItem(images.get(imageIndex).getPath(),"",UUID.randomUUID().toString().replaceAll("-", ""),2));
            }
            adapter.notifyDataSetChanged();
     	}
    
    }
}

int imageIndex=0;

private String time_format;

int counter=0;

ProgressDialog waitDialog;

boolean saved=false;

String uniqueId="";

RecyclerView recyclerView;

/**
 * Shared by the adapter, both pickers and saving. Saving serializes it to JSON, the same form load
 * parses from SOURCE.
 */
ArrayList<ImageItem> mediaItems=new ArrayList<>();

/**
 * Remote paths of items removed in this session, written to DEL_MEDIA on save.
 */
ArrayList<String> deletedPaths=new ArrayList<>();

Context context;

private Adapter adapter;

private AlarmManager alarmManager;

/**
 * Targets SyncBroad. pendingIntent2 targets UploadMedia with the same request code, and the
 * different components keep the two PendingIntents distinct.
 */
private PendingIntent pendingIntent;

private PendingIntent pendingIntent2;

public ArrayList<Image> images=new ArrayList<>();

@Override
public void onCreate(@Nullable Bundle savedInstanceState) {
	
	// The order below matters. extras, the adapter, the date views and the DatabaseManager
	// instance must all exist before the note row is loaded further down.
	super.onCreate(savedInstanceState);
	setContentView(R.layout.add_note);
	prefs = PreferenceManager.getDefaultSharedPreferences(this);
	
	 waitDialog = new ProgressDialog(AddNote.this);
		waitDialog.setCancelable(false);
		waitDialog.setMessage(getString(R.string.please_wait));
	
	
	toolbar = (Toolbar) findViewById(R.id.toolbar);
	setSupportActionBar(toolbar);
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	getSupportActionBar().setDisplayShowTitleEnabled(false);
	getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
	toolbar.setTitle(getString(R.string.note));
	
	
	
	extras = getIntent().getExtras();
	
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
    adapter = new Adapter();
    recyclerView.setAdapter(adapter);

	// Must run before openDatabase is called below.
	DatabaseManager.initializeInstance(new DB(AddNote.this));

	bodyEditText = (EditText) findViewById(R.id.body);
	Constants.create_folder();
	
	context=AddNote.this;
	alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	// FLAG_UPDATE_CURRENT reuses a matching PendingIntent and refreshes its extras instead of
	// creating another.
	pendingIntent = PendingIntent.getBroadcast(context, 8888888, new Intent(context, SyncBroad.class), PendingIntent.FLAG_UPDATE_CURRENT);
	pendingIntent2 = PendingIntent.getBroadcast(context, 8888888, new Intent(context, UploadMedia.class), PendingIntent.FLAG_UPDATE_CURRENT);
	
	time_format = DateFormat.is24HourFormat(context)?"kk:mm":"hh:mm a";
	
	start_date = (TextView) findViewById(R.id.date_start);
	start_time = (TextView) findViewById(R.id.time_start);
	
	start_time.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The dialog opens on the current selection, which updateDateTimeDisplay has already
			// filled by the time a click happens.
			new TimePickerDialog(AddNote.this, timeSetListener, selectedHour, selectedMinute, android.text.format.DateFormat.is24HourFormat(context)).show();
		}
	});
	
	start_date.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			new DatePickerDialog(AddNote.this, dateSetListener, selectedYear, selectedMonth, selectedDay).show();
		}
	});
	

	
	database = DatabaseManager.getInstance().openDatabase();	
	// getInt returns 0 when "id" is absent, so 0 means a new note.
	if (extras.getInt("id")!=0 ) {
		Cursor cursor = database.query ("MAIN", null, "id= " + extras.getInt("id"), null, null, null, "TIMESTAMP DESC");
		if (cursor.moveToFirst()) {
			((EditText)findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndex("TITLE")));	
			bodyEditText.setText(cursor.getString(cursor.getColumnIndex("DESCR")));
			Date date = new Date(cursor.getLong(cursor.getColumnIndex("TIMESTAMP")));
			uniqueId=cursor.getString(cursor.getColumnIndex("UNIC_ID"));
	    	calendar = Calendar.getInstance();
			calendar.setTimeInMillis(date.getTime());
			selectedYear = calendar.get(Calendar.YEAR);
			selectedMonth = calendar.get(Calendar.MONTH);
			selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
			selectedMinute = calendar.get(Calendar.MINUTE);
			selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
			updateDateTimeDisplay();
			Gson gson = new Gson();
	 		Type listType = new TypeToken<ArrayList<ImageItem>>() {}.getType();
	 		if (!cursor.getString(cursor.getColumnIndex("SOURCE")).equals("")) {
	 			sourceJson=cursor.getString(cursor.getColumnIndex("SOURCE"));
	 			// Replaces the list the adapter reads, then refreshes the grid.
	 			mediaItems= gson.fromJson(cursor.getString(cursor.getColumnIndex("SOURCE")), listType);
	 			adapter.notifyDataSetChanged();
			 	recyclerView.setVisibility(View.VISIBLE);
			 
			 	 if (mediaItems.size()>0){
			       if (mediaItems.get(0).vid!=1){
			       	((ImageView)findViewById(R.id.photo)).setVisibility(View.VISIBLE);
			           ((ImageView)findViewById(R.id.video)).setVisibility(View.VISIBLE);
			           findViewById(R.id.media_buttons).setVisibility(View.VISIBLE);
			       }
			       else { 
			       	((ImageView)findViewById(R.id.photo)).setVisibility(View.GONE);
			           ((ImageView)findViewById(R.id.video)).setVisibility(View.GONE);
			           findViewById(R.id.media_buttons).setVisibility(View.GONE);
			       }
			      }
	 		}
		}
		cursor.close();
		}
	DatabaseManager.getInstance().closeDatabase();
	
	
	// For a new note selectedYear is still 0 here, so the display and calendar take the current
	// time.
	updateDateTimeDisplay();
	
	// Assigned only after loading, which is why the load step reaches the title view through
	// findViewById.
	titleEditText = (EditText) findViewById(R.id.title);
	bodyEditText = (EditText) findViewById(R.id.body);
	
	((ImageView)findViewById(R.id.video)).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hasChanges=true;
			// A picker is started only while fewer than four items are attached. Otherwise a toast
			// is shown.
			if (mediaItems.size()<4) {
			Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI );
			startActivityForResult(i, SELECT_VIDEO);
			}
			else {
				Toast.makeText(context, "limit", Toast.LENGTH_LONG).show();
			}
		}
	});
	
	((ImageView)findViewById(R.id.photo)).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hasChanges=true;
			if (mediaItems.size()<4) {
				start();
			}
			else {
				Toast.makeText(context, "limit", Toast.LENGTH_LONG).show();
			}
		}
	});
	
	
	
	((ImageView)findViewById(R.id.del_img)).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Clears the chosen video path and hides its preview layout.
			selectedVideoPath = "";
			((RelativeLayout)findViewById(R.id.vid)).setVisibility(View.GONE);
			hasChanges=true;
		}
	});
	

}

/**
 * Opens the image picker for one image, with folder browsing and the camera allowed. The earlier
 * picks in images are passed as origin, and the result returns under RC_CODE_PICKER.
 */
public void start() {
	
	ImagePicker.create(this)
        .folderMode(true)
        .folderTitle("Folder")
        .imageTitle("Tap to select")
        .single() // single image only 
        .showCamera(true)
        .imageDirectory("Camera")
        .origin(images)
        .start(RC_CODE_PICKER);
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.save, menu);

	// For a new note the first item of the save menu is hidden.
	if (extras.getInt("id")==0) {
		MenuItem item = menu.getItem(0);
		item.setVisible(false);
	}
    return true;
}

@Override
public void onDestroy() {
    super.onDestroy();
    if (progressDialog!=null) {
    	progressDialog.dismiss();
    }
    
    // Every time this screen is destroyed, saved or not, an APPWIDGET_UPDATE broadcast carrying
    // all MyProvider2 widget ids is sent so those widgets redraw.
    Intent intent = new Intent(this, MyProvider2.class);
	  intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

	
	  AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
	  ComponentName widgetComponent = new ComponentName(getApplication(), MyProvider2.class);
	  int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
	  intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
	  
	  sendBroadcast(intent);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    // handle button activities
    int itemId_ = item.getItemId();
    // The home button closes the screen without saving.
    if (itemId_ == android.R.id.home) {
        finish();
    }
    else {
    	// Any other menu item requires a non-empty title. Otherwise only a toast is shown.
    	if (!titleEditText.getText().toString().equals("")) {
    	    	
    			if (extras.getInt("id")==0){
    			uniqueId=UUID.randomUUID().toString().replaceAll("-", "");
    			}
    	
    	    	
    		gson = new Gson();
    		// noteDate becomes the wall-clock text of the chosen moment in the calendar's time
    		// zone.
    		dateFormat.setCalendar(calendar);
    		Date iosStartDate = calendar.getTime();		
    		noteDate=dateFormat.format(iosStartDate);

    		MyRecord mRec = null;
    		if (extras.getInt("id")==0) {
    			// This replaces the id generated above, and the record and its media rows use this
    			// value.
    			uniqueId=UUID.randomUUID().toString().replaceAll("-", "");
    	    	// The media list goes into the record as JSON. The "select" preference is passed
    	    	// through as stored.
    	    	mRec = new MyRecord(0, 1, noteDate, calendar.getTimeInMillis(), titleEditText.getText().toString(), bodyEditText.getText().toString(), gson.toJson(mediaItems), 0f, 0f, 0f, 0, prefs.getString("select", ""), uniqueId, 0, Constants.android_id,1);
    		}
    		else {
    			mRec = new MyRecord(extras.getInt("id"), 1, noteDate, calendar.getTimeInMillis(), titleEditText.getText().toString(), bodyEditText.getText().toString(), gson.toJson(mediaItems), 0f, 0f, 0f, 0, prefs.getString("select", ""), uniqueId, 0, Constants.android_id,1);
    		}
    		
    		int itemId = item.getItemId();
    		if (itemId == R.id.done) {
    		
    			database = DatabaseManager.getInstance().openDatabase();
    			// A new note is inserted, and each attached item gets its own MEDIA_DRIVE row tied
    			// to the note through uniqueId.
    			if (mRec.id==0){
    			ContentValues content = DB.getContent(mRec);		
    			database.insert("MAIN", null, content);
    				for (int i = 0; i < mediaItems.size(); i++) {
    					ContentValues values = DB.getMedia(mediaItems.get(i).url,mediaItems.get(i).path,"",uniqueId,mediaItems.get(i).vid,1,0);
    					database.insert("MEDIA_DRIVE", null, values);
    				}
    			}
    			else {
    				ContentValues content = DB.getContent(mRec);		
    				// An existing note is matched by UNIC_ID, not by the numeric id.
    				database.update("MAIN", content, "UNIC_ID=?",new String[] {mRec.unic_id});
    				
    				// Each queued remote path becomes a DEL_MEDIA row in its DISK column.
    				for (int i = 0; i < deletedPaths.size(); i++) {						
    	    			ContentValues values = new ContentValues();
    	    			values.put("DISK", deletedPaths.get(i));
    	    			database.insert("DEL_MEDIA", null, values);
    	    		}
    				
    				// media not uploaded yet: update its row, or insert one if none exists
    				for (int i = 0; i < mediaItems.size(); i++) {
    					// Items that already have a remote path are left untouched.
    					if (mediaItems.get(i).path_firebase.equals("")){
    					ContentValues values = DB.getMedia(mediaItems.get(i).url,mediaItems.get(i).path,mediaItems.get(i).path_firebase,uniqueId,mediaItems.get(i).vid,1,0);
        				// updatedRows is the number of rows changed. The WHERE clause matches the
        				// MEDIA_DRIVE row of this item (its UNIC_ID is the item's url), and a row is
        				// inserted only when none does.
        				long updatedRows = database.update("MEDIA_DRIVE", values,"UNIC_ID=?",new String[]{mediaItems.get(i).url});
            			if (updatedRows==0) {
            				database.insert("MEDIA_DRIVE", null, values);
            			}
    					}
    				}
    		
    			}
            
    	    	DatabaseManager.getInstance().closeDatabase();
    	    	
    	    	// Only when online and with both the "drive" and "image_drive_id" preferences set
    	    	// is the UploadMedia broadcast scheduled for right now. RTC_WAKEUP lets it fire
    	    	// even if the device is asleep.
    	    	if (isDeviceOnline()){
    	    	if (!prefs.getString("drive", "").equals("") && prefs.getString("image_drive_id", null) != null){	    		
    	    	alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),pendingIntent2);	
    	    	}
    	    	}
    	    	
    			finish();
    	    	return true;
    		}
    		// Shows a confirmation dialog. The Ok action does anything only for an existing note.
    		if (itemId == R.id.delete) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setMessage(getString(R.string.do_you_want_to_delete));
    			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    	if (extras.getInt("id")!=0){
                    		database = DatabaseManager.getInstance().openDatabase();
                    		ContentValues values = DB.deleteRecord();
                    		// The MAIN row is updated with the values from DB.deleteRecord rather
                    		// than removed.
                    		database.update("MAIN", values, "UNIC_ID=?", new String[] {uniqueId});
                    		
                    		// queue uploaded media for remote removal and drop local photo copies
                    		for (int i = 0; i < mediaItems.size(); i++) {    				
                    			// Uploaded items are queued in DEL_MEDIA for remote removal.
                    			if (!mediaItems.get(i).path_firebase.equals("")){
                            			ContentValues valuesD = new ContentValues();
                            			valuesD.put("DISK", mediaItems.get(i).path_firebase);
                            			database.insert("DEL_MEDIA", null, valuesD);
                    			}
                    			
                    			// Local photo copies are named <url>.jpeg under the Photos folder.
                    			File file = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Photos/"+ mediaItems.get(i).url+".jpeg");
                    			if(file.exists()) {
                    				file.delete();
                    			}
                				
                            }
                    		DatabaseManager.getInstance().closeDatabase();
                    		if (isDeviceOnline()){
                    		if (!prefs.getString("drive", "").equals("") && prefs.getString("image_drive_id", null) != null){
                    	    alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),pendingIntent2);
                    	    }
                    	    }
                    		finish();
                    	}
                    }
                });
    			 builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int id) {
	                    }
	                });
                builder.create().show();
    		}
        }
    	else {
    		Toast.makeText(AddNote.this, getString(R.string.enter_title), Toast.LENGTH_LONG).show();
    	}
    }

    // The home and delete paths and the empty-title case also reach the superclass handler. Only a
    // save returns early.
    return super.onOptionsItemSelected(item);
}

/**
 * The raw SOURCE JSON of the loaded note, kept alongside the parsed mediaItems.
 */
String sourceJson = "";

@Override
public void onStop() {
	super.onStop();
}
/**
 * Overrides the base activity's hook by closing this screen.
 */
@Override
public void update() {
	finish();
}

}
