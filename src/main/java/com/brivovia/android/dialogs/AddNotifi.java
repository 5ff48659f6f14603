/*
 * Activity for creating or editing one reminder row in the SCHEDULE table. The date and time come
 * from picker dialogs, and the colour and icon come from a grid dialog; the other fields are a
 * name, a description and vibrate/sound checkboxes. The selected* fields and calendar are kept in
 * step by refreshDateTime, and the save code reads both. onCreate fills the form from an existing
 * row when the "unic_id" extra is non-empty. The save menu item inserts or updates the row with
 * UPD=1, and delete marks it DEL=1. Both can then fire an immediate SyncBroad broadcast when the
 * device is online and the sync preferences allow it.
 */
package com.brivovia.android.dialogs;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Helper;
import com.brivovia.android.Items.RecSchedule;
import com.brivovia.android.NewBaseDriveActivity;
import com.brivovia.android.R;
import com.brivovia.android.notifi.MyService;
import com.brivovia.android.sync.SyncBroad;

import java.util.Calendar;
import java.util.UUID;

/**
 * Holds the form state in fields so that the listeners, the grid adapter and the menu handler all
 * work on the same selection.
 */
public class AddNotifi extends NewBaseDriveActivity {

	private TextView start_date, start_time,notifi;
	/**
	 * vibrate and sound are 0/1 flags and are written to the H1 and H2 columns.
	 */
	int status = 0, vibrate=0, sound=0;
	private AlarmManager am;
	private View layout_spr;
	private String unic_id,  time_format;
    /**
     * The five selected* fields mirror calendar; selectedYear == 0 means nothing has been chosen
     * yet, so refreshDateTime falls back to the current time.
     */
    private int selectedHour;
    private int selectedMinute;
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
	private RecSchedule rec;
	private SharedPreferences sp;
	private DB db;
	private AlertDialog ad_list, ad_grid;
	private String[] arr;
	private ImageView image_label;
	private TextView title, body;
	Toolbar toolbar;
	private ProgressDialog Progress;
	private AddSchedule.SprScheduleAdapter adapter_spr;
	private Bundle extras;
	SQLiteDatabase database;
	private Context ctx; 
	private PendingIntent pintent;
	 /**
	  * Stores only the hour and minute, then lets refreshDateTime rebuild calendar and the labels.
	  */
	 TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            selectedHour = hourOfDay;
            selectedMinute = minute;
            refreshDateTime();
        }
    };
	/**
	 * These are indexes into Helper.icons and Helper.color. onCreate sets them to defaults of 47
	 * and 0 and may replace them from a stored row.
	 */
	int iconIndex, colorIndex;
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;
            refreshDateTime();
        }
    };
    /**
     * Holds the reminder's moment; its millis are saved as DAT and its DAY_OF_WEEK as W_DAY.
     */
    Calendar calendar;
    // Rebuilds the calendar from the selected fields (or now, if nothing is selected yet) and updates the labels
    final void refreshDateTime() {
    	calendar = Calendar.getInstance();
        if (selectedYear != 0) calendar.set(selectedYear, selectedMonth,
            selectedDay, selectedHour, selectedMinute, 0);
        // Reading the fields back makes the first call, when nothing is selected, fill them with
        // today's date and time, so the pickers open on the current moment.
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        selectedMonth = calendar.get(Calendar.MONTH);
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMinute = calendar.get(Calendar.MINUTE);
        selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
        // In 12-hour mode "hh:mm a" shows 14:05 as "02:05 PM".
        start_time.setText(DateFormat.format(time_format, calendar));
        start_date.setText(DateFormat.format("EE, MMM dd, yyyy", calendar));
    }
	
	/**
	 * mode 1 shows the colour palette and any other value shows the icons; the GridAdapter reads
	 * the same mode.
	 */
	final void showGridDialog(final int mode){
		  AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    	LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	layout_spr= inflater.inflate(R.layout.dialog_list_baby,null);
	   	    builder.setView(layout_spr);
	   	    RecyclerView rv = (RecyclerView) layout_spr.findViewById(R.id.list);
	   	    // Lays the swatches out four per row.
	   	    rv.setLayoutManager(new GridLayoutManager(ctx, 4));
	   	    rv.setAdapter(new GridAdapter(mode));
	   	    rv.setHasFixedSize(true);
	   	    builder.setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener(){
	   	    	@Override
	   	    	public void onClick(DialogInterface dialog, int which) {
	   	    		dialog.dismiss();
	   	    	}
	     	   
	     	});
	   	    // Kept in ad_grid so that a click inside GridAdapter can dismiss this dialog.
	   	    ad_grid = builder.show();
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_reminder);
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		Progress = new ProgressDialog(this);
		Progress.setCancelable(false);
		Progress.setMessage(getString(R.string.please_wait));

		
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
	    toolbar.setTitle(getString(R.string.new_reminder));
	    
	    ctx = this;
		am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// One broadcast PendingIntent to SyncBroad with a fixed request code; FLAG_UPDATE_CURRENT
		// keeps reusing the same one each time it is created. It is fired through am.set after a
		// save or a delete.
		pintent = PendingIntent.getBroadcast(ctx,
				8888888, new Intent(ctx,
						SyncBroad.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		extras = getIntent().getExtras();
		iconIndex = 47;
		colorIndex = 0;
		// Must run before getInstance().openDatabase() further down.
		DatabaseManager.initializeInstance(new DB(ctx));
		time_format = DateFormat.is24HourFormat(ctx) ? "kk:mm" : "hh:mm a";
		start_date = (TextView) findViewById(R.id.date_start);
		start_time = (TextView) findViewById(R.id.time_start);
		start_time.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The pickers open on the current selection; DatePickerDialog months are
				// zero-based like Calendar.MONTH, so the values pass through unchanged.
				new TimePickerDialog(AddNotifi.this, timeSetListener, selectedHour, selectedMinute, DateFormat.is24HourFormat(ctx)).show();
			}
		});
		start_date.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(AddNotifi.this, dateSetListener, selectedYear, selectedMonth, selectedDay).show();
			}
		});
		// Must run before the edit branch because calendar is null until this call, and it is used
		// there to decode DAT.
		refreshDateTime();
	    LinearLayout l_color = (LinearLayout) findViewById(R.id.l_color);
	    l_color.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showGridDialog(1);
			}
		});
	    LinearLayout l_icon = (LinearLayout) findViewById(R.id.l_icon);
	    l_icon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showGridDialog(2);
			}
		});
		database = DatabaseManager.getInstance().openDatabase();
				// A non-empty "unic_id" extra means editing an existing reminder; only the first
				// matching row is read.
				if (!extras.getString("unic_id").equals("")) {
				 	toolbar.setTitle(getString(R.string.edit_reminder));
							Cursor c = database.query("SCHEDULE", null, "UNIC_ID=?", new String[] { extras.getString("unic_id") }, null, null, null);
							if(c.moveToFirst()){
								((EditText) findViewById(R.id.body)).setText(c.getString(c.getColumnIndex("DESCR")));
								 ((EditText) findViewById(R.id.name)).setText(c.getString(c.getColumnIndex("LABEL")));
								 // Hour and minute come from FROM_H/FROM_M, and the day comes from
								 // DAT. The refreshDateTime call below recombines them, so the
								 // clock part of DAT is replaced by FROM_H:FROM_M.
								 selectedMinute=c.getInt(c.getColumnIndex("FROM_M"));
								 selectedHour=c.getInt(c.getColumnIndex("FROM_H"));
								 calendar.setTimeInMillis(c.getLong(c.getColumnIndex("DAT")));
								 selectedYear = calendar.get(Calendar.YEAR);
								 selectedMonth = calendar.get(Calendar.MONTH);
								selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
								// A stored value of 1 checks the box; any other value leaves it
								// unchecked. H1 holds vibrate and H2 holds sound.
								if(c.getInt(c.getColumnIndex("H1"))==1){
									 ((CheckBox) findViewById(R.id.vibra)).setChecked(true);
								}else{
									((CheckBox) findViewById(R.id.vibra)).setChecked(false);
								} 

								if(c.getInt(c.getColumnIndex("H2"))==1){
									 ((CheckBox) findViewById(R.id.sound)).setChecked(true);
								}else{
									((CheckBox) findViewById(R.id.sound)).setChecked(false);
								}
								refreshDateTime();
								// Read after refreshDateTime; the label image below is tinted and
								// set from these values.
								iconIndex = c.getInt(c.getColumnIndex("ICON"));
								colorIndex = c.getInt(c.getColumnIndex("COLOR"));
							}
							c.close();
				 
				}
				// Paired with the openDatabase call above; it runs whether or not the edit branch
				// was taken.
				DatabaseManager.getInstance().closeDatabase();
				image_label = (ImageView) findViewById(R.id.image);
				// mutate() gives this view its own drawable state, so the tint does not spread to
				// other views that share the background.
				image_label.getBackground().mutate().setColorFilter(ContextCompat.getColor(ctx, Helper.color[colorIndex]), PorterDuff.Mode.MULTIPLY);
				image_label.setImageResource(Helper.icons[iconIndex]);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        getMenuInflater().inflate(R.menu.save, menu);
	        return true;
	    }
	    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}  

	
    @SuppressWarnings("deprecation")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
	
        default:
        		// Saving and deleting both need a non-blank name; otherwise only the toast below
        		// is shown.
        		if (!((EditText) findViewById(R.id.name)).getText().toString().trim().equals("")) {
        		vibrate=0; sound=0;
    			if(((CheckBox) findViewById(R.id.vibra)).isChecked()) vibrate=1;
    			if(((CheckBox) findViewById(R.id.sound)).isChecked()) sound=1;
    				// An "id" extra of 0 counts as new. The new key is a random UUID with its
    				// dashes removed, which leaves 32 hex characters.
    				if (extras.getInt("id") == 0) {
				unic_id = UUID.randomUUID().toString().replaceAll("-", "");
  				rec = new RecSchedule(((EditText) findViewById(R.id.name)).getText().toString(), ((EditText) findViewById(R.id.body)).getText().toString(), "cat1",1,calendar.get(Calendar.DAY_OF_WEEK),selectedHour, selectedMinute,selectedHour*100+selectedMinute,2,0,0,0,unic_id,0,calendar.getTimeInMillis(),colorIndex,iconIndex,vibrate,sound);
			} else {

 				rec = new RecSchedule(((EditText) findViewById(R.id.name)).getText().toString(), ((EditText) findViewById(R.id.body)).getText().toString(), "cat1",1,calendar.get(Calendar.DAY_OF_WEEK),selectedHour, selectedMinute,selectedHour*100+selectedMinute,2,0,0,0,extras.getString("unic_id"),0,calendar.getTimeInMillis(),colorIndex,iconIndex,vibrate,sound); 

			}
			
				switch (item.getItemId()) {
				case R.id.done:
					// FROM_HM packs the time as hour*100+minute, so 14:05 becomes 1405. UPD=1
					// flags the row as changed and DEL=0 keeps it live.
					ContentValues values = new ContentValues();
					values.put("LABEL", ((EditText) findViewById(R.id.name)).getText().toString());
					values.put("DESCR",((EditText) findViewById(R.id.body)).getText().toString());
					values.put("CAT","cat1");
					values.put("NOTIFI",1);
					values.put("W_DAY",calendar.get(Calendar.DAY_OF_WEEK));
					values.put("FROM_H",selectedHour);
					values.put("FROM_M",selectedMinute);
					values.put("FROM_HM",selectedHour*100+selectedMinute);
					values.put("DAT",calendar.getTimeInMillis());
					values.put("ICON",iconIndex);
					values.put("COLOR",colorIndex);
					values.put("H1",vibrate);
					values.put("H2",sound);
					values.put("VID",2);
					values.put("TO_H",0);
					values.put("TO_M",0);
					values.put("TO_HM",0);
					values.put("UPD",1);
					values.put("DEL",0);
	 				database = DatabaseManager.getInstance().openDatabase();
					// An existing reminder is updated by its key. A new one gets the generated
					// unic_id added, and only then is inserted.
					if (!extras.getString("unic_id").equals("")) {
						database.update("SCHEDULE", values, "UNIC_ID=?", new String[] {extras.getString("unic_id")});
					} else {
						values.put("UNIC_ID",unic_id);
						database.insert("SCHEDULE", null, values);
					}
					 
					DatabaseManager.getInstance().closeDatabase();
 					// Runs MyService after the row is written and the database is closed.
 					new MyService(this).execute();
 					 // Syncs only when online, the "sync" preference is on, and either "premium"
 					 // or "access" is true. RTC_WAKEUP at the current time makes the broadcast
 					 // fire at once.
 					 if(isDeviceOnline()) {
					      if((sp.getBoolean("sync", false))&&(sp.getBoolean("premium", false)||sp.getBoolean("access",false))){
					    	  am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pintent);
					      }
					 }
					 finish();
					// Returning true consumes the event, so the super call at the end is skipped.
					return true;
				case R.id.delete:
					// Deletion only runs after confirmation. It keeps the row and sets DEL=1 and
					// UPD=1 on the row that has the extra's unic_id.
					new AlertDialog.Builder(ctx).setMessage(getString(R.string.do_you_want_to_delete)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									database = DatabaseManager.getInstance().openDatabase();
									rec.del = 1;
								
									ContentValues del = new ContentValues();
									del.put("DEL", 1);
									del.put("UPD", 1);
									database.update("SCHEDULE", del, "UNIC_ID=?", new String[] { extras.getString("unic_id") });
									
									DatabaseManager.getInstance().closeDatabase();

				 					 if(isDeviceOnline()) {
								      if((sp.getBoolean("sync", false))&&(sp.getBoolean("premium", false)||sp.getBoolean("access",false))){
								    	  am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pintent);
								      }
								 }
								 finish();
								}
							}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create().show();
					// Only shows the dialog, then falls through to the super call; the actual
					// delete happens in the positive button callback.
					break;
				
				default:
					break;
				}
			} else {
				Toast.makeText(ctx, getString(R.string.enter_name), Toast.LENGTH_LONG).show();
			}
 
            break;
        }
        // Reached for home, for delete, for unknown items and for the blank-name case.
        return super.onOptionsItemSelected(item);
    }	
	
    @Override
	public void onStop(){
 		
    	super.onStop();
	}
    

	/**
	 * Fills the grid dialog with either colour swatches (mode 1) or icons. A click stores the
	 * chosen position as the index and updates the label preview.
	 */
	public class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridHolder> {
		 
	    int mode ;
		public GridAdapter(int m ) {
			mode = m;
		}


		@Override
	    public int getItemCount() {
	        // The count follows whichever array the mode shows.
	        if (mode == 1) {
				return (Helper.color.length);
			} else {
	        
	        
			return (Helper.icons.length);
			}
	    }

	    @Override
	    public void onBindViewHolder(GridHolder holder, final int position) {
	    	if (mode == 1) {
	    		// Swatches are tinted backgrounds, and mutate() keeps each cell's tint separate.
	    		holder.image.getBackground().mutate().setColorFilter(ContextCompat.getColor(ctx, Helper.color[position]), PorterDuff.Mode.MULTIPLY);
			} else {
	    		holder.image.setImageResource(Helper.icons[position]);
	    	}
	    	holder.itemView.setOnClickListener(new OnClickListener() {
	 			
	 			@Override
	 			public void onClick(View v) {
	 				// ad_grid was set by showGridDialog before this adapter could be shown, so it
	 				// refers to the open dialog.
	 				ad_grid.dismiss();
	 				if (mode == 1) {
	 					// The position is the stored index; it is saved to COLOR or ICON on the
	 					// next save.
	 					colorIndex = position;
	 					image_label.getBackground().setColorFilter(ContextCompat.getColor(ctx, Helper.color[position]), PorterDuff.Mode.MULTIPLY);
	 				} else {
	 					iconIndex = position;
	 					image_label.setImageResource(Helper.icons[position]);
	 				}
	 				
	 			}
	 		});
	    }

	    @Override
	    public GridHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        // Inflating with the parent but attachToRoot false lets the item's layout params apply
	        // while RecyclerView attaches the view itself.
	        View itemView = LayoutInflater.
	                from(parent.getContext()).
	                inflate(R.layout.item_grid, parent, false);

	        return new GridHolder(itemView);
	    }
	    
	    /**
	     * Caches the single ImageView that each grid cell uses for either the swatch or the icon.
	     */
	    public class GridHolder extends RecyclerView.ViewHolder {
	         
	        public ImageView image;
	 
	        public GridHolder(View itemView) {
	            super(itemView);
	            image = (ImageView) itemView.findViewById(R.id.image);
	        }
	    }
	}	
	
}
