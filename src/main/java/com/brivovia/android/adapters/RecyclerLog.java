/*
 * Feeds a RecyclerView with a diary of log entries. Entries whose vid_log is 0 become date
 * headers, and every other entry is bound into a card whose icon, title, date line, photos and
 * detail rows depend on its numeric vid. Most entry kinds keep their details as JSON in title or
 * descr, which onBindViewHolder turns into typed records through Gson and the Type tokens built in
 * the constructor. Timer readings for running entries come from parallel id/value lists handed in
 * by the caller. Card menus and taps lead to deleteItem, which flags the database row and may
 * schedule a sync broadcast, to openEditor, which starts the screen for the entry's vid, and to
 * openImage.
 */
package com.brivovia.android.adapters;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.android.Converter;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Explore;
import com.brivovia.android.Items.ImageItem;
import com.brivovia.android.Items.ItemDoctor;
import com.brivovia.android.Items.ItemMomFood;
import com.brivovia.android.Items.ItemSolid;
import com.brivovia.android.Items.LogItems;
import com.brivovia.android.Items.MyRecordBottle;
import com.brivovia.android.Items.MyRecordNappy;
import com.brivovia.android.Items.MyRecordPotty;
import com.brivovia.android.Items.MyRecordTrackActivity;
import com.brivovia.android.Items.MyRecordTrackBreast;
import com.brivovia.android.Items.MyRecordTrackSleep;
import com.brivovia.android.MainActivity;
import com.brivovia.android.R;
import com.brivovia.android.ShowImage;
import com.brivovia.android.Teeth;
import com.brivovia.android.dialogs.AddDoctorVisit;
import com.brivovia.android.dialogs.AddNote;
import com.brivovia.android.dialogs.Bath;
import com.brivovia.android.dialogs.Bottle;
import com.brivovia.android.dialogs.Breastfeed;
import com.brivovia.android.dialogs.Dialog_Weight;
import com.brivovia.android.dialogs.MomFood;
import com.brivovia.android.dialogs.Nappy;
import com.brivovia.android.dialogs.OtherActiv;
import com.brivovia.android.dialogs.Potty;
import com.brivovia.android.dialogs.Pump;
import com.brivovia.android.dialogs.Sleep;
import com.brivovia.android.dialogs.Solids;
import com.brivovia.android.dialogs.Stroll;
import com.brivovia.android.dialogs.Symptoms;
import com.brivovia.android.dialogs.Temp;
import com.brivovia.android.holders.HeaderViewHolder;
import com.brivovia.android.holders.LogViewHolders;
import com.brivovia.android.sync.SyncBroad;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Two view types share one list: header rows (TYPE_HEADER) and log cards (TYPE_ITEM), chosen per
 * position from the entry's vid_log.
 */
public class RecyclerLog extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder; any other
     * code makes onCreateViewHolder throw.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 0;
    /**
     * timerIds and timerValues are parallel lists: the value at index i is a millisecond reading
     * for the entry whose id sits at index i in timerIds, found with indexOf in the breastfeed,
     * bottle and solid cases. The constructor replaces these empty defaults with the caller's
     * lists.
     */
    ArrayList<Integer> timerIds = new ArrayList<>();
    ArrayList<Long> timerValues = new ArrayList<>();
    /**
     * Same parallel id/value layout as timerIds and timerValues, read by the vid 14 case.
     */
    ArrayList<Integer> sleepTimerIds = new ArrayList<>();
    ArrayList<Long> sleepTimerValues = new ArrayList<>();
    /**
     * Another id/value pair supplied by the caller, with the same parallel layout.
     */
    ArrayList<Integer> otherTimerIds = new ArrayList<>();
    ArrayList<Long> otherTimerValues = new ArrayList<>();
    /**
     * Format of the stored entry date and of the end strings inside tracked records; parse
     * failures are caught case by case. SimpleDateFormat is not thread-safe, and these shared
     * instances are used from bind and click code, which RecyclerView runs on the UI thread.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Format of the birth date read from the select_birth preference.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * symptomNames and symptomKeys, and the medicine, vaccine and state pairs below, are parallel
     * lists: a key's position in the keys list gives the display name at the same position in the
     * names list.
     */
    List<String> symptomNames;
    List<String> symptomKeys;
    List<String> medicineNames;
    List<String> medicineKeys;
    List<String> vaccineNames;
    List<String> vaccineKeys;
    List<String> stateNames;
    List<String> stateKeys;
    /**
     * Tags shown only on the header at position 0.
     */
    List<String> tags = new ArrayList<>();
    boolean initialized = true;
    boolean active = true;
    /**
     * Icons indexed by ItemMomFood.vid in the vid 20 case, so a stored vid must lie in 0..15 for
     * these 16 entries.
     */
    int[] foodIcons = new int[]{
            R.drawable.ic_food_1,
            R.drawable.ic_food_2,
            R.drawable.ic_food_3,
            R.drawable.ic_food_4,
            R.drawable.ic_food_5,
            R.drawable.ic_food_6,
            R.drawable.ic_food_7,
            R.drawable.ic_food_8,
            R.drawable.ic_food_9,
            R.drawable.ic_food_10,
            R.drawable.ic_food_11,
            R.drawable.ic_food_12,
            R.drawable.ic_food_13,
            R.drawable.ic_food_14,
            R.drawable.ic_food_15,
            R.drawable.ic_food_16,
    };
    /**
     * Scratch field reassigned by every loadImage call; get_file receives the file as a parameter,
     * so this value only matters within a single call.
     */
    File photoFile;
    /**
     * Alarm service and pending broadcast to SyncBroad, built once in the constructor and fired by
     * deleteItem after a delete.
     */
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private List<LogItems> itemList;
    private Context context;
    /**
     * Opened and closed around the single update in deleteItem.
     */
    private SQLiteDatabase database;
    private int lastPosition = 0;
    /**
     * Gson target type for the bottle and pump records (vids 11 and 13).
     */
    private final Type type_bottle;
    /**
     * Pattern for android.text.format.DateFormat, chosen once in the constructor from the device's
     * 24-hour setting.
     */
    private final String time_format;
    private final SharedPreferences sp;
    /**
     * Display labels indexed by MyRecordBottle.vid: bottleTypes for vid 11 entries, breastSides
     * for vid 13 entries. Each holds three strings, so a stored vid must be 0, 1 or 2.
     */
    final String[] bottleTypes;
    final String[] breastSides;
    /**
     * Activity labels from the other_activ array, indexed by MyRecordTrackActivity.vid in the vid
     * 18 case.
     */
    private final String[] arr_other;
    /**
     * elapsedHours, elapsedMinutes and elapsedSeconds are written by elaps and elaps_right, the
     * time* fields by elaps_left and elaps_sleep. They are overwritten on each call, and only the
     * returned string carries the result.
     */
    int elapsedHours;
    int elapsedMinutes;
    int elapsedSeconds;
    int timeHours;
    int timeMinutes;
    int timeSeconds;
    Gson gson;
    Explore explore;
    /**
     * Gson needs these TypeToken-derived Types to rebuild generic lists such as
     * ArrayList<ImageItem>, whose element type is erased at run time.
     */
    Type imageListType;
    public Type type_doctor;
    public Type type_breast;
    public Type type_sleep;
    public Type type_nappy;
    public Type type_potty;
    public Type type_solid;
    public Type type_mom_food;
    public Type type_other;
    /**
     * maxPixelSide is the side of a square with the same pixel count as 1024x768: sqrt(786432) is
     * about 886.8, rounded up to 887.
     */
    private static final int MAX_WIDTH = 1024;
    private static final int MAX_HEIGHT = 768;
    int maxPixelSide = (int) Math.ceil(Math.sqrt(MAX_WIDTH * MAX_HEIGHT));

    /**
     * The parameters come in name/key pairs (sn/sk, mn/mk, vn/vk, stn/stk) and in value/id timer
     * pairs, and each pair must line up index by index. Label resources, the 24-hour setting and
     * preferences are read once here, so a changed clock setting only takes effect in a new
     * adapter.
     */
    public RecyclerLog(Context context, List<LogItems> itemList, List<String> sn, List<String> sk,
                       List<String> mn, List<String> mk, List<String> vn, List<String> vk,
                       List<String> stn, List<String> stk, Explore explore,
                       ArrayList<Long> timerValues, ArrayList<Integer> timerIds,
                       ArrayList<Long> otherTimerValues, ArrayList<Integer> otherTimerIds,
                       ArrayList<Long> sleepTimerValues, ArrayList<Integer> sleepTimerIds,
                       List<String> tags) {
        // Plain assignment shares the caller's list object, so deleteItem's removal also shrinks
        // the caller's list, and changes the caller makes to the timer lists show up on the next
        // bind.
        this.itemList = itemList;
        this.context = context;
        this.timerIds = timerIds;
        this.timerValues = timerValues;
        this.sleepTimerIds = sleepTimerIds;
        this.sleepTimerValues = sleepTimerValues;
        this.otherTimerIds = otherTimerIds;
        this.otherTimerValues = otherTimerValues;
        this.symptomNames = sn;
        this.symptomKeys = sk;
        this.medicineNames = mn;
        this.medicineKeys = mk;
        this.vaccineNames = vn;
        this.vaccineKeys = vk;
        this.stateNames = stn;
        this.stateKeys = stk;
        this.explore = explore;
        this.tags = tags;

        // Order matters: indexes 0, 1 and 2 match the vid stored in bottle and pump records.
        bottleTypes = new String[]{context.getString(R.string.b1), context.getString(R.string.b2), context.getString(R.string.b3)};
        breastSides = new String[]{context.getString(R.string.left), context.getString(R.string.right), context.getString(R.string.leftright)};
        arr_other = context.getResources().getStringArray(R.array.other_activ);

        // kk gives a 24-hour clock; hh with a gives a 12-hour clock plus an AM/PM marker.
        if (DateFormat.is24HourFormat(context)) {
            time_format = "kk:mm";
        } else {
            time_format = "hh:mm a";
        }
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        gson = new Gson();
        // Anonymous TypeToken subclasses capture the full generic type, for example
        // ArrayList<ImageItem>, which Gson needs to build the right element objects.
        imageListType = new TypeToken<ArrayList<ImageItem>>() {
        }.getType();
        type_doctor = new TypeToken<ItemDoctor>() {
        }.getType();
        type_breast = new TypeToken<MyRecordTrackBreast>() {
        }.getType();
        type_sleep = new TypeToken<MyRecordTrackSleep>() {
        }.getType();
        type_bottle = new TypeToken<MyRecordBottle>() {
        }.getType();
        type_nappy = new TypeToken<MyRecordNappy>() {
        }.getType();
        type_potty = new TypeToken<MyRecordPotty>() {
        }.getType();
        type_solid = new TypeToken<ArrayList<ItemSolid>>() {
        }.getType();
        type_mom_food = new TypeToken<ArrayList<ItemMomFood>>() {
        }.getType();
        type_other = new TypeToken<MyRecordTrackActivity>() {
        }.getType();

        // FLAG_UPDATE_CURRENT makes each construction reuse the pending broadcast already
        // registered under this request code, replacing its extras rather than creating another
        // one.
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent Notifintent = new Intent(context, SyncBroad.class);
        pendingIntent = PendingIntent.getBroadcast(context, 8888888, Notifintent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Joda-Time's Period constructor reads a null instant as the current time, so a missing date
     * measures from or to now. The default period type splits the gap into years, months, weeks,
     * days and smaller fields, but the caller prints only the first four.
     */
    private Period calcDiff(Date date1, Date date2) {
        DateTime startDate = null;
        DateTime endDate = null;
        if (date1 != null) {
            startDate = new DateTime(date1);
        }
        if (date2 != null) {
            endDate = new DateTime(date2);
        }
        return new Period(startDate, endDate);
    }

    /**
     * Splits a millisecond count into hours and whole minutes, and only those two reach the text.
     * With ago true the result starts with "  |  " and ends with the ago string. Example:
     * 5,430,000 ms gives 1 hour and (5,430,000 - 3,600,000) / 60,000 = 30 minutes, so 1h 30min ago
     * with the resource suffixes. Anything under a minute prints 0 minutes.
     */
    private String elaps(long ms, boolean ago) {
        String return_string;
        // Integer division truncates at each step, so values round down: 119,999 ms is 0 hours and
        // 1 minute.
        elapsedHours = (int) (ms / (60 * 60 * 1000));
        elapsedMinutes = (int) (ms - (elapsedHours * 60 * 60 * 1000)) / (60 * 1000);
        elapsedSeconds = (int) (ms - (elapsedHours * 60 * 60 * 1000) - (elapsedMinutes * 60 * 1000)) / 1000;

        if (elapsedHours > 0) {
            return_string = (ago ? "  |  " : "") + elapsedHours + context.getString(R.string.h) + " " + elapsedMinutes + context.getString(R.string.min) + " " + (ago ? context.getString(R.string.ago) : "");
        } else if (elapsedMinutes > 0) {
            return_string = (ago ? "  |  " : "") + elapsedMinutes + context.getString(R.string.min) + " " + (ago ? context.getString(R.string.ago) : "");
        } else {
            return_string = (ago ? "  |  " : "") + 0 + context.getString(R.string.min) + " " + (ago ? context.getString(R.string.ago) : "");
        }
        return return_string;
    }

    /**
     * Uses the same split as elaps, prefixed with the left label, and the precision changes with
     * size: hours and minutes from one hour up, minutes and seconds from one minute up, seconds
     * alone below that. Example: 95,000 ms gives 0 hours, 95,000 / 60,000 = 1 minute and 35
     * seconds, so left: 1min 35sec.
     */
    private String elaps_left(long ms) {
        String return_string;
        timeHours = (int) (ms / (60 * 60 * 1000));
        timeMinutes = (int) (ms - (timeHours * 60 * 60 * 1000)) / (60 * 1000);
        timeSeconds = (int) (ms - (timeHours * 60 * 60 * 1000) - (timeMinutes * 60 * 1000)) / 1000;

        if (timeHours > 0) {
            return_string = context.getString(R.string.left) + ": " + timeHours + context.getString(R.string.h) + " " + timeMinutes + context.getString(R.string.min);
        } else if (timeMinutes > 0) {
            return_string = context.getString(R.string.left) + ": " + timeMinutes + context.getString(R.string.min) + " " + timeSeconds + context.getString(R.string.sec);
        } else {
            return_string = context.getString(R.string.left) + ": " + timeSeconds + context.getString(R.string.sec);
        }
        return return_string;
    }

    /**
     * Mirror of elaps_left for the right label. It writes to the elapsed* fields instead of the
     * time* fields.
     */
    private String elaps_right(long ms) {
        String return_string;
        elapsedHours = (int) (ms / (60 * 60 * 1000));
        elapsedMinutes = (int) (ms - (elapsedHours * 60 * 60 * 1000)) / (60 * 1000);
        elapsedSeconds = (int) (ms - (elapsedHours * 60 * 60 * 1000) - (elapsedMinutes * 60 * 1000)) / 1000;

        if (elapsedHours > 0) {
            return_string = context.getString(R.string.right) + ": " + elapsedHours + context.getString(R.string.h) + " " + elapsedMinutes + context.getString(R.string.min);
        } else if (elapsedMinutes > 0) {
            return_string = context.getString(R.string.right) + ": " + elapsedMinutes + context.getString(R.string.min) + " " + elapsedSeconds + context.getString(R.string.sec);
        } else {
            return_string = context.getString(R.string.right) + ": " + elapsedSeconds + context.getString(R.string.sec);
        }
        return return_string;
    }

    /**
     * Duration text without a label, placed after the title of sleep, stroll and other-activity
     * records. Example: 7,260,000 ms is 2 hours and (7,260,000 - 7,200,000) / 60,000 = 1 minute,
     * so 2h 1min. Under a minute only seconds are shown.
     */
    private String elaps_sleep(long ms) {
        String return_string;

        timeHours = (int) (ms / (60 * 60 * 1000));
        timeMinutes = (int) (ms - (timeHours * 60 * 60 * 1000)) / (60 * 1000);
        timeSeconds = (int) (ms - (timeHours * 60 * 60 * 1000) - (timeMinutes * 60 * 1000)) / 1000;

        if (timeHours > 0) {
            return_string = timeHours + context.getString(R.string.h) + " " + timeMinutes + context.getString(R.string.min);
        } else if (timeMinutes > 0) {
            return_string = timeMinutes + context.getString(R.string.min) + " " + timeSeconds + context.getString(R.string.sec);
        } else {
            return_string = timeSeconds + context.getString(R.string.sec);
        }
        return return_string;
    }

    /**
     * Points the drawee at a local file through Fresco. The request asks for a decoded size around
     * 400 by 400, which keeps memory low for the thumbnail grid, and lets Fresco show a local
     * thumbnail preview while the full file decodes.
     */
    private void get_file(File photoFile, SimpleDraweeView img) {
        final Uri uri = Uri.fromFile(photoFile);
        // On success the listener checks whether the file's URI is in Fresco's bitmap memory
        // cache; failures get no handling here.
        ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(
                    String id,
                    @Nullable ImageInfo imageInfo,
                    @Nullable Animatable animatable) {
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                boolean inBitmapCacheSync = imagePipeline.isInBitmapMemoryCache(uri);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
            }
        };

        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setLocalThumbnailPreviewsEnabled(true)
                .setResizeOptions(new ResizeOptions(400, 400))
                .build();
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setAutoPlayAnimations(true)
                .setControllerListener(controllerListener)
                .build();
        img.setController(controller);
    }

    /**
     * The list mixes header and item entries in display order, so adapter positions map directly
     * to itemList indices.
     */
    private boolean isPositionHeader(int position) {
        return itemList.get(position).vid_log == 0;
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Inflates header_layout for headers and item_log for cards, with parent passed but not
     * attached, as RecyclerView requires. An unknown type throws.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {

        RecyclerView.ViewHolder holder;

        if (itemType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_layout, parent, false);
            holder = new HeaderViewHolder(view);
        } else if (itemType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_log, parent, false);
            holder = new LogViewHolders(view);
        } else {
            throw new RuntimeException("No match for " + itemType + ".");
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    /**
     * Picks a source by the ImageItem type code. Type 1 tries the local path and otherwise loads
     * the url itself. Type 2 and any other value try the local path, then a file under external
     * storage named after url: .jpeg in a Photos folder for 2, .mp4 in a Videos folder otherwise.
     * When neither file exists, a fixed local resource is shown and MainActivity.recover_media is
     * called, so context must be a MainActivity.
     */
    private void loadImage(SimpleDraweeView img, String path, String url, int type_) {
        if (type_ == 1) {
            photoFile = new File(path);

            if (photoFile.exists()) {
                get_file(photoFile, img);
            } else {
                // For type 1 the url is parsed as it stands, so it must be a full URI Fresco can
                // fetch. The same 400 by 400 resize and listener are used as in get_file.
                final Uri u = Uri.parse(url);

                ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(
                            String id,
                            @Nullable ImageInfo imageInfo,
                            @Nullable Animatable animatable) {
                        ImagePipeline imagePipeline = Fresco.getImagePipeline();
                        boolean inBitmapCacheSync = imagePipeline.isInBitmapMemoryCache(u);
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                    }
                };

                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(u)
                        .setLocalThumbnailPreviewsEnabled(true)
                        .setResizeOptions(new ResizeOptions(400, 400))
                        .build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setAutoPlayAnimations(true)
                        .setControllerListener(controllerListener)
                        .build();
                img.setController(controller);
            }
        } else if (type_ == 2) {
            photoFile = new File(path);

            if (photoFile.exists()) {
                get_file(photoFile, img);
            } else {
                // Here url is a file stem, not a link: .jpeg is appended to build the file name.
                photoFile = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Photos/" + url + ".jpeg");
                if (photoFile.exists()) {
                    get_file(photoFile, img);
                } else {
                    // A resource from the app's own package stands in for the missing picture
                    // while recover_media is called.
                    img.setImageURI(new Uri.Builder().scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
                            .path("2131099910").build());
                    ((MainActivity) context).recover_media();
                }
            }
        } else {
            photoFile = new File(path);

            if (photoFile.exists()) {
                get_file(photoFile, img);
            } else {
                photoFile = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Videos/" + url + ".mp4");
                if (photoFile.exists()) {
                    get_file(photoFile, img);
                } else {
                    img.setImageURI(new Uri.Builder().scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
                            .path("2131099910").build());
                    ((MainActivity) context).recover_media();
                }
            }
        }
    }

    /**
     * Binds one row. Holders are recycled, so every view some entry kind turns on (progress bar,
     * cont2, timelapse row, image grids, descr, date colour) is reset before the switch on vid
     * sets what this entry needs. Click listeners capture position, so after removals the list
     * must be fully rebound, which deleteItem does.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // Header entries carry their display text in date.
            headerViewHolder.headerTitle.setText(itemList.get(position).date);
            if (position == 0) {
                headerViewHolder.tags.setVisibility(View.VISIBLE);
                headerViewHolder.tags.setTags(tags);
            } else {
                headerViewHolder.tags.setVisibility(View.GONE);
            }
        } else if (holder instanceof LogViewHolders) {
            final LogViewHolders which = (LogViewHolders) holder;
            // A digit of 0 means no day marker. INVISIBLE, unlike GONE, keeps the space these
            // views take up.
            if (itemList.get(position).digit != 0) {
                which.digit.setText(itemList.get(position).digit + "");
                which.day.setText(itemList.get(position).day);
                which.digit.setVisibility(View.VISIBLE);
                which.day.setVisibility(View.VISIBLE);
            } else {
                which.digit.setVisibility(View.INVISIBLE);
                which.day.setVisibility(View.INVISIBLE);
            }

            // The date colour is reset here because the tracked cases (10, 14, 16 and 18) turn it
            // green or orange for running and paused records.
            which.date.setTextColor(ContextCompat.getColor(context, R.color.md_grey_500));

            // Hidden by default; only the cases that need them show them again.
            which.pb.setVisibility(View.GONE);
            which.cont2.setVisibility(View.GONE);
            which.ll_timelapse.setVisibility(View.GONE);

            lastPosition = position;

            which.title.setText(itemList.get(position).title);

            // A null descr throws inside the try and is swallowed by the empty catch.
            try {
                if (itemList.get(position).descr.length() > 0) {
                    which.descr.setVisibility(View.VISIBLE);
                    which.descr.setText(itemList.get(position).descr);
                } else {
                    which.descr.setVisibility(View.GONE);
                }
            } catch (Exception ignore) {
            }

            // The menu is built on each tap from the current vid: notes (vid 1) get share and
            // edit, vid 12 gets delete, edit and copy, and every other vid gets delete and edit.
            which.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu;

                    if (itemList.get(position).vid == 1) {
                        popupMenu = new PopupMenu(context, v);
                        popupMenu.inflate(R.menu.share);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.menu1:
                                        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                        ArrayList<Uri> shareUris = new ArrayList<>();
                                        ArrayList<ImageItem> images;

                                        shareUris.clear();
                                        // Only ImageItems with type code 1 are attached; items
                                        // with any other code are left out of the share.
                                        if (!(itemList.get(position).source == null || itemList.get(position).source.equals(""))) {
                                            images = gson.fromJson(itemList.get(position).source, imageListType);
                                            for (int i = 0; i < images.size(); i++) {
                                                if (images.get(i).vid == 1) {
                                                    File file = new File(images.get(i).path);
                                                    shareUris.add(Uri.fromFile(file));
                                                }
                                            }
                                        }

                                        share.setType("image/*");
                                        share.putExtra(Intent.EXTRA_TEXT, itemList.get(position).title + "\n" + itemList.get(position).descr);
                                        share.putExtra(Intent.EXTRA_TITLE, itemList.get(position).title + "\n" + itemList.get(position).descr);
                                        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
                                        ((MainActivity) context).startActivityForResult(Intent.createChooser(share, "Share to"), 99);
                                        break;
                                    case R.id.menu2:
                                        // Edit opens AddNote for this note's id, the same target
                                        // openEditor uses for vid 1.
                                        Bundle b = new Bundle();
                                        Intent intent = new Intent(context, AddNote.class);
                                        b.putInt("vid", 1);
                                        b.putInt("id", itemList.get(position).id);
                                        intent.putExtras(b);
                                        context.startActivity(intent);
                                        break;
                                }
                                return true;
                            }
                        });
                    } else if (itemList.get(position).vid == 12) {
                        popupMenu = new PopupMenu(context, v);
                        popupMenu.inflate(R.menu.edit_del_copy);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.menu1:
                                        deleteItem(position);
                                        break;
                                    case R.id.menu2:
                                        openEditor(position);
                                        break;
                                    case R.id.menu3:
                                        Intent intent;
                                        // Copy opens Solids with the record JSON under data and an
                                        // empty ids, whereas openEditor passes the entry's unic_id
                                        // as ids.
                                        intent = new Intent(context, Solids.class);
                                        Bundle b = new Bundle();
                                        b.putInt("vid", 12);
                                        b.putString("data", itemList.get(position).title);
                                        b.putString("ids", "");
                                        intent.putExtras(b);
                                        context.startActivity(intent);
                                        break;
                                }
                                return true;
                            }
                        });
                    } else {
                        popupMenu = new PopupMenu(context, v);
                        popupMenu.inflate(R.menu.edit_del);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.menu1:
                                        deleteItem(position);
                                        break;
                                    case R.id.menu2:
                                        openEditor(position);
                                        break;
                                }
                                return true;
                            }
                        });
                    }
                    popupMenu.show();
                }
            });

            // ndate stays null if the stored date does not match yyyy-MM-dd HH:mm:ss.
            Date ndate = null;
            try {
                ndate = dateTimeFormat.parse(itemList.get(position).date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Date rightNow = new Date();

            // notes, weight, teeth, states and vaccinations show the baby's age instead of the time passed
            if (itemList.get(position).vid == 1 ||
                    itemList.get(position).vid == 3 ||
                    itemList.get(position).vid == 7 ||
                    itemList.get(position).vid == 2 ||
                    itemList.get(position).vid == 8) {
                Date bdate = null;
                try {
                    // An empty or malformed select_birth leaves bdate null, which calcDiff reads
                    // as the current time.
                    bdate = dateFormat.parse(sp.getString("select_birth", ""));
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }
                Period diff = calcDiff(bdate, ndate);

                // printZeroNever omits zero fields, and each field gets its singular or plural
                // suffix by value. Example: a period of 1 month, 2 weeks and 3 days prints the
                // month, week and day parts joined by spaces and leaves out years.
                PeriodFormatter prFormat = new PeriodFormatterBuilder()
                        .appendYears()
                        .appendSuffix(context.getString(R.string.year), context.getString(R.string.years))
                        .appendSeparator(" ")
                        .appendMonths()
                        .appendSuffix(context.getString(R.string.month), context.getString(R.string.months))
                        .appendSeparator(" ")
                        .appendWeeks()
                        .appendSuffix(context.getString(R.string.week), context.getString(R.string.weeks))
                        .appendSeparator(" ")
                        .appendDays()
                        .appendSuffix(context.getString(R.string.day), context.getString(R.string.days))
                        .printZeroNever()
                        .toFormatter();
                String elapsed = prFormat.print(diff);
                // The formatter prints nothing for a period under one day, so an explicit 0 and
                // the day label are shown instead.
                if (diff.getYears() + diff.getMonths() + diff.getWeeks() + diff.getDays() == 0) {
                    which.date.setText(DateFormat.format(time_format, ndate).toString() + "  |  " + "0" + context.getString(R.string.day));
                } else {
                    which.date.setText(DateFormat.format(time_format, ndate).toString() + "  |  " + elapsed);
                }
            } else {
                Calendar cal = Calendar.getInstance();
                // 172,800,000 ms is 48 hours. Entries from the last two days get the relative
                // part: 3,000,000 ms adds "  |  50min ago". Entries in the future or older than
                // that show only the clock time.
                Long elapsed = rightNow.getTime() - ndate.getTime();
                if (elapsed > 0 && elapsed < 172800000) {
                    which.date.setText(DateFormat.format(time_format, ndate).toString() + elaps(elapsed, true));
                } else {
                    which.date.setText(DateFormat.format(time_format, ndate).toString());
                }
            }

            // which.view is shown only for vid 1 entries.
            if (itemList.get(position).vid == 1) {
                which.view.setVisibility(View.VISIBLE);
            } else {
                which.view.setVisibility(View.GONE);
            }

            // Tapping the card body opens the same editor as the menu's edit item.
            which.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEditor(position);
                }
            });

            // Grids for 1, 2, 3 and 4 media items. All start hidden, so a list of more than four
            // items shows none of them.
            which.ll1.setVisibility(View.GONE);
            which.ll4.setVisibility(View.GONE);
            which.ll3.setVisibility(View.GONE);
            which.ll2.setVisibility(View.GONE);

            if (!(itemList.get(position).source == null || itemList.get(position).source.equals(""))) {
                // source is a JSON array of ImageItem. path is a local file, url is either a full
                // URI (type 1) or a file stem, and type 3 is handled as a video.
                final ArrayList<ImageItem> images = gson.fromJson(itemList.get(position).source, imageListType);
                if (images.size() == 1) {
                    which.ll1.setVisibility(View.VISIBLE);
                    if (images.get(0).vid == 3) {
                        ((View) which.play.getParent()).setVisibility(View.VISIBLE);
                        loadImage(which.img, images.get(0).path, images.get(0).url, images.get(0).vid);
                        which.img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    Uri photoUri = null;
                                    File file;
                                    File vfile = new File(images.get(0).path);
                                    if (vfile.exists()) {
                                        // FileProvider gives the viewer app a content URI instead
                                        // of a raw path, and FLAG_GRANT_READ_URI_PERMISSION lets
                                        // it read through that URI. Any failure, such as no app
                                        // handling video/mp4, is swallowed.
                                        photoUri = FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", vfile);
                                    } else {
                                        file = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Videos/" + images.get(0).url + ".mp4");
                                        if (!file.exists()) {
                                            ((MainActivity) context).recover_media();
                                            return;
                                        }
                                        photoUri = FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", file);
                                    }
                                    intent.setDataAndType(photoUri, "video/mp4");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    context.startActivity(intent);
                                } catch (Exception ignore) {
                                }
                            }
                        });
                    } else {
                        // If loading throws, the single-item grid is hidden instead of left
                        // half-bound.
                        try {
                            loadImage(which.img, images.get(0).path, images.get(0).url, images.get(0).vid);
                            ((View) which.play.getParent()).setVisibility(View.GONE);
                            which.img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openImage(0, position);
                                }
                            });
                        } catch (Exception ignore) {
                            which.ll1.setVisibility(View.GONE);
                        }
                    }
                } else {
                    which.ll1.setVisibility(View.GONE);
                }
                // Each tile opens ShowImage at its own index; the whole source JSON goes along
                // with that index.
                if (images.size() == 2) {
                    which.ll2.setVisibility(View.VISIBLE);
                    loadImage(which.img2, images.get(0).path, images.get(0).url, images.get(0).vid);
                    loadImage(which.img3, images.get(1).path, images.get(1).url, images.get(1).vid);

                    which.img2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openImage(0, position);
                        }
                    });
                    which.img3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openImage(1, position);
                        }
                    });
                } else {
                    which.ll2.setVisibility(View.GONE);
                }
                if (images.size() == 3) {
                    which.ll3.setVisibility(View.VISIBLE);
                    loadImage(which.img4, images.get(0).path, images.get(0).url, images.get(0).vid);
                    loadImage(which.img5, images.get(1).path, images.get(1).url, images.get(1).vid);
                    loadImage(which.img6, images.get(2).path, images.get(2).url, images.get(2).vid);
                    which.img4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openImage(0, position);
                        }
                    });
                    which.img5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openImage(1, position);
                        }
                    });
                    which.img6.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openImage(2, position);
                        }
                    });
                } else {
                    which.ll3.setVisibility(View.GONE);
                }
                if (images.size() == 4) {
                    which.ll4.setVisibility(View.VISIBLE);

                    loadImage(which.img7, images.get(0).path, images.get(0).url, images.get(0).vid);
                    loadImage(which.img8, images.get(1).path, images.get(1).url, images.get(1).vid);
                    loadImage(which.img9, images.get(2).path, images.get(2).url, images.get(2).vid);
                    loadImage(which.img10, images.get(3).path, images.get(3).url, images.get(3).vid);

                    which.img7.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openImage(0, position);
                        }
                    });
                    which.img8.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openImage(1, position);
                        }
                    });
                    which.img9.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openImage(2, position);
                        }
                    });
                    which.img10.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openImage(3, position);
                        }
                    });
                } else {
                    which.ll4.setVisibility(View.GONE);
                }
            }

            // The share button and read_more are reset after the previous bind. sbuffer collects
            // translated names for the list-valued cases, and at most one case fills it per bind.
            which.share.setVisibility(View.VISIBLE);

            StringBuffer sbuffer = new StringBuffer();
            which.read_more.setVisibility(View.GONE);

            // Each vid sets its icon and tint. Cases with JSON payloads also rebuild the title,
            // descr or date text set above.
            switch (itemList.get(position).vid) {
                case 1:
                    which.icon.setImageResource(R.drawable.ic_event_note_white_24dp);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_amber_400), PorterDuff.Mode.MULTIPLY);

                    // Notes longer than 180 characters are cut to their first 180 plus "... ", and
                    // read_more puts the full text back in place. A 200-character note shows
                    // characters 0 to 179.
                    if (itemList.get(position).descr.length() > 180) {
                        which.descr.setText(itemList.get(position).descr.substring(0, 180) + "... ");
                        which.read_more.setVisibility(View.VISIBLE);
                    } else {
                        which.descr.setText(itemList.get(position).descr);
                    }

                    which.read_more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            which.descr.setText(itemList.get(position).descr);
                            which.read_more.setVisibility(View.GONE);
                        }
                    });
                    break;
                case 3:
                    which.icon.setImageResource(R.drawable.ic_action_length);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_light_green_400), PorterDuff.Mode.MULTIPLY);
                    break;
                case 7:
                    which.icon.setImageResource(R.drawable.ic_action_tooth);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_light_blue_400), PorterDuff.Mode.MULTIPLY);
                    break;
                case 4:
                    which.icon.setImageResource(R.drawable.ic_symp);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_deep_orange_400), PorterDuff.Mode.MULTIPLY);
                    if (itemList.get(position).title != null && itemList.get(position).title.length() > 0) {
                        // title holds keys separated by ";". Each key is looked up by position in
                        // symptomKeys, and the name at that index is appended. An unknown key
                        // gives index -1, whose get throws and is skipped. Example: keys [a, b, c]
                        // and title "c;a" produce names[2], then ", ", then names[0].
                        String[] s2 = itemList.get(position).title.split(";");
                        for (int j = 0; j < s2.length; j++) {
                            try {
                                sbuffer.append(symptomNames.get(symptomKeys.indexOf(s2[j])));
                                if (j != s2.length - 1) {
                                    sbuffer.append(", ");
                                }
                            } catch (Exception ignore) {
                            }
                        }
                        which.title.setText(sbuffer);
                    }
                    break;
                case 2:
                    which.icon.setImageResource(R.drawable.ic_action_star);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_amber_400), PorterDuff.Mode.MULTIPLY);
                    if (itemList.get(position).title != null && itemList.get(position).title.length() > 0) {
                        // Same key-to-name lookup, against the state lists.
                        String[] s2 = itemList.get(position).title.split(";");
                        for (int j = 0; j < s2.length; j++) {
                            try {
                                sbuffer.append(stateNames.get(stateKeys.indexOf(s2[j])));
                                if (j != s2.length - 1) {
                                    sbuffer.append(", ");
                                }
                            } catch (Exception ignore) {
                            }
                        }
                        which.title.setText(sbuffer);
                    }
                    break;
                case 5:
                    which.icon.setImageResource(R.drawable.ic_action_pill);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_indigo_400), PorterDuff.Mode.MULTIPLY);
                    if (itemList.get(position).title != null && itemList.get(position).title.length() > 0) {
                        // Same key-to-name lookup, against the medicine lists.
                        String[] s2 = itemList.get(position).title.split(";");
                        for (int j = 0; j < s2.length; j++) {
                            try {
                                sbuffer.append(medicineNames.get(medicineKeys.indexOf(s2[j])));
                                if (j != s2.length - 1) {
                                    sbuffer.append(", ");
                                }
                            } catch (Exception ignore) {
                            }
                        }
                        which.title.setText(sbuffer);
                    }
                    break;
                case 8:
                    which.icon.setImageResource(R.drawable.ic_action_vacc);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_light_green_400), PorterDuff.Mode.MULTIPLY);
                    if (itemList.get(position).title != null && itemList.get(position).title.length() > 0) {
                        // Same key-to-name lookup, against the vaccine lists.
                        String[] s2 = itemList.get(position).title.split(";");
                        for (int j = 0; j < s2.length; j++) {
                            try {
                                sbuffer.append(vaccineNames.get(vaccineKeys.indexOf(s2[j])));
                                if (j != s2.length - 1) {
                                    sbuffer.append(", ");
                                }
                            } catch (Exception ignore) {
                            }
                        }
                        which.title.setText(sbuffer);
                    }
                    break;
                case 6:
                    which.icon.setImageResource(R.drawable.ic_action_temp);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_deep_orange_400), PorterDuff.Mode.MULTIPLY);
                    break;
                case 9:
                    which.icon.setImageResource(R.drawable.ic_doctor_visit);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_light_blue_400), PorterDuff.Mode.MULTIPLY);
                    // For vid 9, descr holds ItemDoctor JSON, not free text. Example: clinic X, an
                    // empty doctor and note "rest" give the hospital line for X, a blank line,
                    // then rest. An all-empty record hides descr.
                    ItemDoctor itemDoctor = gson.fromJson(itemList.get(position).descr, type_doctor);
                    String note = "";
                    boolean next = false;

                    if (!itemDoctor.clinic.equals("")) {
                        note += context.getString(R.string.hospital) + ": " + itemDoctor.clinic + "\n";
                        next = true;
                    }
                    if (!itemDoctor.doctor.equals("")) {
                        note += context.getString(R.string.doctor) + ": " + itemDoctor.doctor + "\n";
                        next = true;
                    }
                    // The blank line comes before the note only when a clinic or doctor line was
                    // written first.
                    if (next && itemDoctor.note.length() > 0) {
                        note += "\n";
                    }
                    note += itemDoctor.note;

                    if (note.length() > 0) {
                        which.descr.setVisibility(View.VISIBLE);
                        which.descr.setText(note);
                    } else {
                        which.descr.setVisibility(View.GONE);
                    }
                    break;
                case 10:
                    which.icon.setImageResource(R.drawable.ic_breast);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_amber_400), PorterDuff.Mode.MULTIPLY);
                    // title holds MyRecordTrackBreast JSON. An empty title keeps the generic title
                    // and date set above.
                    if (!itemList.get(position).title.equals("")) {
                        try {
                            String sb = context.getString(R.string.left);
                            MyRecordTrackBreast myRecordTrack = gson.fromJson(itemList.get(position).title, type_breast);
                            // compleat 0 is an unfinished record. proc 1 shows the progress label
                            // in green, and any other value shows the pause label in orange, both
                            // after the start time taken from timestamp rather than ndate.
                            if (myRecordTrack.compleat == 0) {
                                if (myRecordTrack.proc == 1) {
                                    which.date.setText(DateFormat.format(time_format, itemList.get(position).timestamp).toString() + " - " + context.getString(R.string.progress));
                                    which.date.setTextColor(ContextCompat.getColor(context, R.color.md_light_green_400));
                                } else {
                                    which.date.setText(DateFormat.format(time_format, itemList.get(position).timestamp).toString() + " - " + context.getString(R.string.pause));
                                    which.date.setTextColor(ContextCompat.getColor(context, R.color.md_orange_400));
                                }
                            } else {
                                Date bdate = null;
                                try {
                                    // end is parsed first. If that fails, the millisecond l_end
                                    // field supplies the end time.
                                    bdate = dateTimeFormat.parse(myRecordTrack.end);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    bdate = new Date();
                                    bdate.setTime(myRecordTrack.l_end);
                                }
                                Calendar cal = Calendar.getInstance();
                                Long elapsed;
                                // The breast_start preference (default true) picks where the "ago"
                                // text counts from: the start time when true, the end time when
                                // false.
                                if (sp.getBoolean("breast_start", true)) {
                                    elapsed = rightNow.getTime() - ndate.getTime();
                                } else {
                                    elapsed = rightNow.getTime() - bdate.getTime();
                                }
                                if (elapsed > 0 && elapsed < 172800000) {
                                    // Example in 24-hour format: start 10:00, end 10:20, viewed at
                                    // 11:00 with breast_start on gives elapsed 3,600,000 ms, so
                                    // the line reads 10:00 - 10:20 followed by "  |  1h 0min ago".
                                    which.date.setText(DateFormat.format(time_format, ndate).toString() + " - " + DateFormat.format(time_format, bdate).toString() + elaps(elapsed, true));
                                } else {
                                    which.date.setText(DateFormat.format(time_format, ndate).toString() + " - " + DateFormat.format(time_format, bdate).toString());
                                }

                                // Timer lookup by entry id in the shared timer lists; an absent id
                                // hides the timelapse row.
                                int index1 = timerIds.indexOf(itemList.get(position).id);
                                if (index1 >= 0) {
                                    which.timelapse.setText(elaps(timerValues.get(index1), false));
                                    which.ll_timelapse.setVisibility(View.VISIBLE);
                                } else {
                                    which.ll_timelapse.setVisibility(View.GONE);
                                }

                                // left and right hold per-side durations in milliseconds. A
                                // negative value hides that side, and when both are negative descr
                                // keeps the text set earlier in this bind.
                                if (myRecordTrack.left >= 0 && myRecordTrack.right >= 0) {
                                    which.descr.setText(elaps_left(myRecordTrack.left) + "\n" + elaps_right(myRecordTrack.right));
                                } else if (myRecordTrack.left >= 0) {
                                    which.descr.setText(elaps_left(myRecordTrack.left));
                                } else if (myRecordTrack.right >= 0) {
                                    which.descr.setText(elaps_right(myRecordTrack.right));
                                }
                                // User text from descr is appended below the side durations.
                                if (!itemList.get(position).descr.equals("")) {
                                    which.descr.setText(which.descr.getText() + "\n" + itemList.get(position).descr);
                                }
                                which.descr.setVisibility(View.VISIBLE);
                            }

                            // last_breast 2 names the right side; any other value keeps the left
                            // label.
                            String side = sb;
                            if (myRecordTrack.last_breast == 2) {
                                side = context.getString(R.string.right);
                            }
                            which.title.setText(context.getString(R.string.breastfeed) + " (" + side + ")");
                        } catch (Exception ignore) {
                        }

                    }
                    break;
                case 11:
                    which.icon.setImageResource(R.drawable.ic_action_bottle);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_light_blue_400), PorterDuff.Mode.MULTIPLY);
                    // title holds MyRecordBottle JSON. A unit_w of 1 converts the stored ml value
                    // to fluid ounces through Converter before rounding to one decimal; otherwise
                    // the ml value is rounded and shown.
                    MyRecordBottle myRecordTrack = gson.fromJson(itemList.get(position).title, type_bottle);
                    if (sp.getInt("unit_w", 0) == 1) {
                        which.title.setText(bottleTypes[myRecordTrack.vid] + " " + Converter.round1(Converter.mlTofl(myRecordTrack.val)) + " " + context.getString(R.string.floz));
                    } else {
                        which.title.setText(bottleTypes[myRecordTrack.vid] + " " + Converter.round1(myRecordTrack.val) + " " + context.getString(R.string.ml));
                    }
                    // Timers are shown only for bottle types 0 and 1. For other types, and for
                    // types 0 or 1 with no timer entry, the row stays hidden from the reset above.
                    if (myRecordTrack.vid == 0 || myRecordTrack.vid == 1) {
                        int index1 = timerIds.indexOf(itemList.get(position).id);
                        if (index1 >= 0) {
                            which.timelapse.setText(elaps(timerValues.get(index1), false));
                            which.ll_timelapse.setVisibility(View.VISIBLE);
                        }
                    } else {
                        which.ll_timelapse.setVisibility(View.GONE);
                    }
                    break;
                case 13:
                    which.icon.setImageResource(R.drawable.ic_action_pump);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_amber_400), PorterDuff.Mode.MULTIPLY);
                    // Pump records use the bottle record layout, with vid indexing breastSides
                    // instead of bottleTypes.
                    MyRecordBottle myRecordBottle = gson.fromJson(itemList.get(position).title, type_bottle);

                    if (sp.getInt("unit_w", 0) == 1) {
                        which.title.setText(breastSides[myRecordBottle.vid] + " " + Converter.round1(Converter.mlTofl(myRecordBottle.val)) + " " + context.getString(R.string.floz));
                    } else {
                        which.title.setText(breastSides[myRecordBottle.vid] + " " + Converter.round1(myRecordBottle.val) + " " + context.getString(R.string.ml));
                    }
                    break;
                case 12:
                    which.icon.setImageResource(R.drawable.ic_action_solid);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_light_green_400), PorterDuff.Mode.MULTIPLY);
                    which.title.setText(context.getString(R.string.solid));

                    // Solid meals share timerIds and timerValues with the breastfeed and bottle
                    // cases.
                    int index1 = timerIds.indexOf(itemList.get(position).id);
                    if (index1 >= 0) {
                        which.timelapse.setText(elaps(timerValues.get(index1), false));
                        which.ll_timelapse.setVisibility(View.VISIBLE);
                    }
                    which.cont2.setVisibility(View.VISIBLE);

                    // title holds a JSON array of ItemSolid, and each item becomes a row inflated
                    // into cont2.
                    ArrayList<ItemSolid> solidList = gson.fromJson(itemList.get(position).title, type_solid);

                    // cont2 is cleared first because a recycled holder still contains the rows
                    // from its previous entry.
                    which.cont2.removeAllViews();
                    for (int i = 0; i < solidList.size(); i++) {
                        View viev = LayoutInflater.from(context).inflate(R.layout.item_solid_diary, null, false);
                        ImageView smile = (ImageView) viev.findViewById(R.id.smile);
                        TextView descr = (TextView) viev.findViewById(R.id.descr);
                        SimpleDraweeView eimg = (SimpleDraweeView) viev.findViewById(R.id.icon);

                        // Unit codes 0 to 5 choose the suffix; any other code leaves the row text
                        // as inflated.
                        switch (solidList.get(i).unit) {
                            case 0:
                                descr.setText(solidList.get(i).spr.name + " " + solidList.get(i).value + " " + context.getString(R.string.ts));
                                break;
                            case 1:
                                descr.setText(solidList.get(i).spr.name + " " + solidList.get(i).value + " " + context.getString(R.string.cup));
                                break;
                            case 2:
                                descr.setText(solidList.get(i).spr.name + " " + solidList.get(i).value + " " + context.getString(R.string.pc));
                                break;
                            case 3:
                                descr.setText(solidList.get(i).spr.name + " " + solidList.get(i).value + " " + context.getString(R.string.oz));
                                break;
                            case 4:
                                descr.setText(solidList.get(i).spr.name + " " + solidList.get(i).value + " " + context.getString(R.string.g));
                                break;
                            case 5:
                                descr.setText(solidList.get(i).spr.name + " " + solidList.get(i).value + " " + context.getString(R.string.ml));
                                break;
                        }
                        smile.setVisibility(View.VISIBLE);
                        // Rates 0 and 1 pick the first two faces; every other rate, including
                        // negatives, shows the third face in red.
                        if (solidList.get(i).rate == 0) {
                            smile.setImageResource(R.drawable.ic_smile1);
                            smile.setColorFilter(ContextCompat.getColor(context, R.color.md_light_green_500), PorterDuff.Mode.MULTIPLY);
                        } else if (solidList.get(i).rate == 1) {
                            smile.setImageResource(R.drawable.ic_smile2);
                            smile.setColorFilter(ContextCompat.getColor(context, R.color.md_amber_500), PorterDuff.Mode.MULTIPLY);
                        } else {
                            smile.setImageResource(R.drawable.ic_smile3);
                            smile.setColorFilter(ContextCompat.getColor(context, R.color.md_red_500), PorterDuff.Mode.MULTIPLY);
                        }

                        // An spr.vid of 1 loads a picture bundled in the app's assets under
                        // solids. Any other value looks for an image in an external Images folder,
                        // and a missing file triggers recover_media without setting an image.
                        if (solidList.get(i).spr.vid == 1) {
                            Uri uri = Uri.parse("asset:///solids/" + solidList.get(i).spr.unic_id + ".jpeg");
                            eimg.setImageURI(uri);
                        } else {
                            File photoFile = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/" + solidList.get(i).spr.unic_id + ".jpeg");
                            if (!photoFile.exists()) {
                                ((MainActivity) context).recover_media();
                            } else {
                                Uri photoUri = FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", photoFile);
                                eimg.setImageURI(photoUri);
                            }
                        }
                        which.cont2.addView(viev);
                    }

                    break;
                case 20:
                    which.cont2.setVisibility(View.VISIBLE);
                    which.icon.setImageResource(R.drawable.ic_mom_food);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_light_green_400), PorterDuff.Mode.MULTIPLY);
                    which.title.setText(context.getString(R.string.mom_food));
                    // title holds a JSON array of ItemMomFood. Each item is shown with its name,
                    // its descr and the foodIcons entry at its vid.
                    ArrayList<ItemMomFood> foodList = gson.fromJson(itemList.get(position).title, type_mom_food);

                    which.cont2.removeAllViews();
                    for (int i = 0; i < foodList.size(); i++) {
                        View viev = LayoutInflater.from(context).inflate(R.layout.item_mom_food_diary, null, false);
                        TextView descr = (TextView) viev.findViewById(R.id.descr);
                        ImageView eimg = (ImageView) viev.findViewById(R.id.icon);

                        descr.setText(foodList.get(i).name + " " + foodList.get(i).descr);
                        eimg.setImageResource(foodIcons[foodList.get(i).vid]);
                        which.cont2.addView(viev);
                    }
                    break;
                case 15:
                    which.icon.setImageResource(R.drawable.ic_action_nappy);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_deep_orange_400), PorterDuff.Mode.MULTIPLY);
                    MyRecordNappy myRecordNappy = gson.fromJson(itemList.get(position).title, type_nappy);
                    // Only the exact pee/poo combinations 1/0, 0/1 and 1/1 add labels; any other
                    // values show the plain nappy title.
                    if (myRecordNappy.pee == 1 && myRecordNappy.poo == 0) {
                        which.title.setText(context.getString(R.string.nappy) + " (" + context.getString(R.string.wet) + ")");
                    } else if (myRecordNappy.pee == 0 && myRecordNappy.poo == 1) {
                        which.title.setText(context.getString(R.string.nappy) + " (" + context.getString(R.string.dirty) + ")");
                    } else if (myRecordNappy.pee == 1 && myRecordNappy.poo == 1) {
                        which.title.setText(context.getString(R.string.nappy) + " (" + context.getString(R.string.wet) + ", " + context.getString(R.string.dirty) + ")");
                    } else {
                        which.title.setText(context.getString(R.string.nappy));
                    }
                    break;
                case 19:
                    which.icon.setImageResource(R.drawable.ic_potty);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_indigo_400), PorterDuff.Mode.MULTIPLY);
                    MyRecordPotty myRecordPotty = gson.fromJson(itemList.get(position).title, type_potty);
                    String target = context.getString(R.string.in_potty);
                    // A target of 0 gives the not-in-potty label; any other value keeps the
                    // in-potty label.
                    if (myRecordPotty.target == 0) {
                        target = context.getString(R.string.not_in_potty);
                    }
                    if (myRecordPotty.pee == 1 && myRecordPotty.poo == 0) {
                        which.title.setText(target + " (" + context.getString(R.string.pee) + ")");
                    } else if (myRecordPotty.pee == 0 && myRecordPotty.poo == 1) {
                        which.title.setText(target + " (" + context.getString(R.string.poo) + ")");
                    } else if (myRecordPotty.pee == 1 && myRecordPotty.poo == 1) {
                        which.title.setText(target + " (" + context.getString(R.string.pee) + ", " + context.getString(R.string.poo) + ")");
                    } else {
                        which.title.setText(target);
                    }
                    break;
                case 16:
                    which.icon.setImageResource(R.drawable.ic_stroller);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_light_green_400), PorterDuff.Mode.MULTIPLY);
                    // Stroll, sleep and other-activity records share one layout. compleat 0 shows
                    // progress or pause after the start time. Otherwise the card shows start -
                    // end, the duration from left after the title, and an "ago" part measured from
                    // the end time.
                    if (!itemList.get(position).title.equals("")) {
                        MyRecordTrackSleep myRecordSleep = gson.fromJson(itemList.get(position).title, type_sleep);
                        if (myRecordSleep.compleat == 0) {
                            if (myRecordSleep.proc == 1) {
                                // Here the start time comes from ndate, whereas the breastfeed
                                // case formats timestamp.
                                which.date.setText(DateFormat.format(time_format, ndate).toString() + " - " + context.getString(R.string.progress));
                                which.date.setTextColor(ContextCompat.getColor(context, R.color.md_light_green_400));
                            } else {
                                which.date.setText(DateFormat.format(time_format, ndate).toString() + " - " + context.getString(R.string.pause));
                                which.date.setTextColor(ContextCompat.getColor(context, R.color.md_orange_400));
                            }
                            which.title.setText(context.getString(R.string.stroll));
                        } else {
                            Date bdate = null;
                            try {
                                bdate = dateTimeFormat.parse(myRecordSleep.end);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                bdate = new Date();
                                bdate.setTime(myRecordSleep.l_end);
                            }
                            // left holds the total duration in milliseconds, formatted by
                            // elaps_sleep.
                            which.title.setText(context.getString(R.string.stroll) + " " + elaps_sleep(myRecordSleep.left));

                            Calendar cal = Calendar.getInstance();
                            Long elapsed = rightNow.getTime() - bdate.getTime();
                            if (elapsed > 0 && elapsed < 172800000) {
                                which.date.setText(DateFormat.format(time_format, ndate).toString() + " - " + DateFormat.format(time_format, bdate).toString() + elaps(elapsed, true));
                            } else {
                                which.date.setText(DateFormat.format(time_format, ndate).toString() + " - " + DateFormat.format(time_format, bdate).toString());
                            }
                            if (!itemList.get(position).descr.equals("")) {
                                which.descr.setVisibility(View.VISIBLE);
                                which.descr.setText(itemList.get(position).descr);
                            }
                        }
                    }
                    break;
                case 14:
                    which.icon.setImageResource(R.drawable.ic_action_sleep);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_indigo_400), PorterDuff.Mode.MULTIPLY);
                    if (!itemList.get(position).title.equals("")) {
                        MyRecordTrackSleep myRecordSleep = gson.fromJson(itemList.get(position).title, type_sleep);
                        if (myRecordSleep.compleat == 0) {
                            if (myRecordSleep.proc == 1) {
                                which.date.setText(DateFormat.format(time_format, ndate).toString() + " - " + context.getString(R.string.progress));
                                which.date.setTextColor(ContextCompat.getColor(context, R.color.md_light_green_400));
                            } else {
                                which.date.setText(DateFormat.format(time_format, ndate).toString() + " - " + context.getString(R.string.pause));
                                which.date.setTextColor(ContextCompat.getColor(context, R.color.md_orange_400));
                            }
                            which.title.setText(context.getString(R.string.sleep));
                        } else {
                            Date bdate;
                            try {
                                // If the end string fails to parse, the current time becomes the
                                // end, so the "ago" part is about zero.
                                bdate = dateTimeFormat.parse(myRecordSleep.end);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                bdate = new Date();
                            }
                            which.title.setText(context.getString(R.string.sleep) + " " + elaps_sleep(myRecordSleep.left));

                            Calendar cal = Calendar.getInstance();
                            Long elapsed = rightNow.getTime() - bdate.getTime();
                            if (elapsed > 0 && elapsed < 172800000) {
                                which.date.setText(DateFormat.format(time_format, ndate).toString() + " - " + DateFormat.format(time_format, bdate).toString() + elaps(elapsed, true));
                            } else {
                                which.date.setText(DateFormat.format(time_format, ndate).toString() + " - " + DateFormat.format(time_format, bdate).toString());
                            }

                            // Sleep entries look up their own timer lists, not timerIds.
                            int indexs = sleepTimerIds.indexOf(itemList.get(position).id);
                            if (indexs >= 0) {
                                which.timelapse.setText(elaps(sleepTimerValues.get(indexs), false));
                                which.ll_timelapse.setVisibility(View.VISIBLE);
                            } else {
                                which.ll_timelapse.setVisibility(View.GONE);
                            }

                            try {
                                if (!itemList.get(position).descr.equals("")) {
                                    which.descr.setVisibility(View.VISIBLE);
                                    which.descr.setText(itemList.get(position).descr);
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    }
                    break;
                case 17:
                    which.icon.setImageResource(R.drawable.ic_bath);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_light_blue_400), PorterDuff.Mode.MULTIPLY);
                    break;
                case 18:
                    which.icon.setImageResource(R.drawable.ic_other);
                    which.icon.setColorFilter(ContextCompat.getColor(context, R.color.md_indigo_400), PorterDuff.Mode.MULTIPLY);
                    if (!itemList.get(position).title.equals("")) {
                        MyRecordTrackActivity myRecordActivity = gson.fromJson(itemList.get(position).title, type_other);
                        if (myRecordActivity.compleat == 0) {
                            if (myRecordActivity.proc == 1) {
                                which.date.setText(DateFormat.format(time_format, ndate).toString() + " - " + context.getString(R.string.progress));
                                which.date.setTextColor(ContextCompat.getColor(context, R.color.md_light_green_400));
                            } else {
                                which.date.setText(DateFormat.format(time_format, ndate).toString() + " - " + context.getString(R.string.pause));
                                which.date.setTextColor(ContextCompat.getColor(context, R.color.md_orange_400));
                            }
                            // vid indexes arr_other, so it must fall within that resource array.
                            which.title.setText(arr_other[myRecordActivity.vid]);
                        } else {
                            Date bdate = null;
                            try {
                                bdate = dateTimeFormat.parse(myRecordActivity.end);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                bdate = new Date();
                                bdate.setTime(myRecordActivity.l_end);
                            }
                            // The title is the activity label followed by the duration from left.
                            which.title.setText(arr_other[myRecordActivity.vid] + " " + elaps_sleep(myRecordActivity.left));

                            Calendar cal = Calendar.getInstance();
                            Long elapsed = rightNow.getTime() - bdate.getTime();
                            if (elapsed > 0 && elapsed < 172800000) {
                                which.date.setText(DateFormat.format(time_format, ndate).toString() + " - " + DateFormat.format(time_format, bdate).toString() + elaps(elapsed, true));
                            } else {
                                which.date.setText(DateFormat.format(time_format, ndate).toString() + " - " + DateFormat.format(time_format, bdate).toString());
                            }

                            if (!itemList.get(position).descr.equals("")) {
                                which.descr.setVisibility(View.VISIBLE);
                                which.descr.setText(itemList.get(position).descr);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Asks for confirmation, then flags the entry as deleted: the MAIN row matching the entry's
     * UNIC_ID gets UPD 1 and DEL 1 and stays in the table. pos must still be the entry's index
     * when Ok is pressed, because it was captured when the menu was built.
     */
    final void deleteItem(final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.do_you_want_to_delete));
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The database manager is set up again on each delete. openDatabase and
                        // closeDatabase must stay paired around the update.
                        DatabaseManager.initializeInstance(new DB(context));
                        database = DatabaseManager.getInstance().openDatabase();
                        ContentValues values = new ContentValues();
                        values.put("UPD", 1);
                        values.put("DEL", 1);
                        database.update("MAIN", values, "UNIC_ID=?", new String[]{itemList.get(pos).unic_id});
                        DatabaseManager.getInstance().closeDatabase();
                        // notifyDataSetChanged rebinds every row, so the positions captured by
                        // click listeners match the shortened list.
                        itemList.remove(pos);
                        notifyDataSetChanged();
                        // A sync broadcast is scheduled only when the device is online, the sync
                        // preference is on, and either premium or access is set. RTC_WAKEUP at the
                        // current time makes the alarm fire right away.
                        if (isDeviceOnline() && (sp.getBoolean("sync", false))) {
                            if (sp.getBoolean("premium", false) || sp.getBoolean("access", false)) {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                            }
                        }
                    }
                });
        builder.setNegativeButton(context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        AlertDialog alm = builder.create();
        alm.show();
    }

    /**
     * True only when an active network exists and reports itself connected; with no active network
     * the result is false.
     */
    public boolean isDeviceOnline() {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * pos is the index within the entry's media list; id is the adapter position whose source JSON
     * is passed on.
     */
    final void openImage(int pos, int id) {
        Bundle b = new Bundle();
        Intent intent;
        intent = new Intent(context, ShowImage.class);
        b.putInt("vid", 1);
        // ShowImage receives the raw JSON string, vid 1 and the starting index.
        b.putString("arr", itemList.get(id).source);
        b.putInt("pos", pos);
        intent.putExtras(b);
        context.startActivity(intent);
    }

    /**
     * Maps each vid to its editor. Vids 1 to 9, except 7, pass the numeric id. Vids 10 to 20 pass
     * the unic_id string as ids. Vid 7 opens Teeth with no extras.
     */
    final void openEditor(int position) {
        Intent intent;
        Bundle b = new Bundle();
        switch (itemList.get(position).vid) {
            case 1:
                intent = new Intent(context, AddNote.class);
                b.putInt("vid", 1);
                b.putInt("id", itemList.get(position).id);
                intent.putExtras(b);
                break;
            case 2:
                intent = new Intent(context, Symptoms.class);
                b.putInt("vid", 2);
                b.putInt("id", itemList.get(position).id);
                intent.putExtras(b);
                break;
            case 3:
                intent = new Intent(context, Dialog_Weight.class);
                b.putInt("vid", 3);
                b.putInt("id", itemList.get(position).id);
                intent.putExtras(b);
                break;
            case 4:
                intent = new Intent(context, Symptoms.class);
                b.putInt("vid", 4);
                b.putInt("id", itemList.get(position).id);
                intent.putExtras(b);
                break;
            case 5:
                intent = new Intent(context, Symptoms.class);
                b.putInt("vid", 5);
                b.putInt("id", itemList.get(position).id);
                intent.putExtras(b);
                break;
            case 6:
                intent = new Intent(context, Temp.class);
                b.putInt("vid", 6);
                b.putInt("id", itemList.get(position).id);
                intent.putExtras(b);
                break;
            // Teeth gets no bundle, so it opens without a reference to this entry.
            case 7:
                intent = new Intent(context, Teeth.class);
                break;
            case 8:
                intent = new Intent(context, Symptoms.class);
                b.putInt("vid", 8);
                b.putInt("id", itemList.get(position).id);
                intent.putExtras(b);
                break;
            case 9:
                intent = new Intent(context, AddDoctorVisit.class);
                b.putInt("vid", 9);
                b.putInt("id", itemList.get(position).id);
                intent.putExtras(b);
                break;
            case 10:
                intent = new Intent(context, Breastfeed.class);
                b.putInt("vid", 10);
                b.putString("ids", itemList.get(position).unic_id);
                intent.putExtras(b);
                break;
            case 11:
                intent = new Intent(context, Bottle.class);
                b.putInt("vid", 11);
                b.putString("ids", itemList.get(position).unic_id);
                intent.putExtras(b);
                break;
            case 12:
                intent = new Intent(context, Solids.class);
                b.putInt("vid", 12);
                b.putString("ids", itemList.get(position).unic_id);
                intent.putExtras(b);
                break;
            case 13:
                intent = new Intent(context, Pump.class);
                b.putInt("vid", 13);
                b.putString("ids", itemList.get(position).unic_id);
                intent.putExtras(b);
                break;
            case 14:
                intent = new Intent(context, Sleep.class);
                b.putInt("vid", 14);
                b.putString("ids", itemList.get(position).unic_id);
                intent.putExtras(b);
                break;
            case 15:
                intent = new Intent(context, Nappy.class);
                b.putInt("vid", 15);
                b.putString("ids", itemList.get(position).unic_id);
                intent.putExtras(b);
                break;
            case 16:
                intent = new Intent(context, Stroll.class);
                b.putInt("vid", 16);
                b.putString("ids", itemList.get(position).unic_id);
                intent.putExtras(b);
                break;
            case 17:
                intent = new Intent(context, Bath.class);
                b.putInt("vid", 17);
                b.putString("ids", itemList.get(position).unic_id);
                intent.putExtras(b);
                break;
            case 18:
                intent = new Intent(context, OtherActiv.class);
                b.putInt("vid", 18);
                b.putString("ids", itemList.get(position).unic_id);
                intent.putExtras(b);
                break;
            case 19:
                intent = new Intent(context, Potty.class);
                b.putInt("vid", 19);
                b.putString("ids", itemList.get(position).unic_id);
                intent.putExtras(b);
                break;
            case 20:
                intent = new Intent(context, MomFood.class);
                b.putInt("vid", 20);
                b.putString("ids", itemList.get(position).unic_id);
                intent.putExtras(b);
                break;
            default:
                intent = null;
        }
        context.startActivity(intent);
    }
}
