/*
 * Shows a chart of 20 tooth buttons for the baby whose id is stored under the "select" preference,
 * and opens the AddTeeth screen for a tapped tooth. onCreate sets up the toolbar, registers a DB
 * helper with DatabaseManager, paints the chart through refresh, and binds each button bN to
 * dialog(N). onResume repaints, so edits made in AddTeeth show on return. Both refresh and dialog
 * read rows through queryDB, which refills the shared records list in place and returns it, so
 * each call discards the rows of the one before. A tooth with a record gets a tinted copy of its
 * group's drawable and the baby's age in months at that record's date, counted from the
 * "select_birth" preference.
 */
package com.brivovia.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.dialogs.AddTeeth;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.Period;

public class Teeth extends AppCompatActivity {


    /**
     * Handle opened by the latest queryDB call; it is released through
     * DatabaseManager.closeDatabase before that call returns.
     */
    private SQLiteDatabase database;

    /**
     * Parses the birth date from the "select_birth" preference in refresh, so that value is
     * expected as a date with no time part.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Parses each record's DAT column in refresh; a DAT that does not match throws ParseException
     * out of refresh.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Default shared preferences, set in onCreate before the first refresh; "select" supplies the
     * BABY_ID query argument and "select_birth" the birth date.
     */
    private SharedPreferences sp;
    /**
     * Shared by dialog and refresh. queryDB clears it before filling it, so it only ever holds the
     * rows of whichever query ran last.
     */
    ArrayList<MyRecord> records = new ArrayList<>();
    private DB db;

    /**
     * Opens AddTeeth for tooth number tooth (1 to 20), passing it as the "vid" extra along with
     * the "id" of that tooth's first live record by DAT, or 0 when the tooth has none. For
     * example, tapping b5 when tooth 5 has records dated in March and in May sends the id of the
     * March row.
     */
    public void dialog(int tooth) {
        Intent intent2 = new Intent(this, AddTeeth.class);
        // The copy made here is the intent that gets the extras and is started.
        intent2 = new Intent(intent2);
        final int vid = tooth;
        Bundle bundle = new Bundle();
        bundle.putInt("vid", vid);
        // Only live tooth rows (VID 7) of the baby and tooth: a bath keeps a number in TOOTH too.
        // Rows come back ordered by DAT, so index 0 is the earliest record for the tooth.
        records = queryDB("BABY_ID=? AND VID=7 AND DEL<>1 AND TOOTH=?", new String[]{sp.getString("select", ""), Integer.toString(vid)}, records);
        // An empty result still sends an "id" extra, set to 0, so the bundle always carries both
        // keys.
        if (records.size() > 0) {
            bundle.putInt("id", records.get(0).id);
        } else {
            bundle.putInt("id", 0);
        }
        intent2.putExtras(bundle);
        startActivity(intent2);
    }

    /**
     * Set to this in onCreate and used by refresh to load drawables and colours, so refresh must
     * not run before onCreate.
     */
    Context context;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before refresh runs below, because refresh reads the baby id and birth date
        // from it.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The layout has to be in place before any findViewById call, including those that refresh
        // makes.
        setContentView(R.layout.teeth);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.teeth));
        context = this;
        // Registers the helper behind DatabaseManager.getInstance(), which queryDB uses to open
        // the database; this is why it runs before refresh.
        DatabaseManager.initializeInstance(new DB(context));
        // A record whose DAT fails to parse ends the painting loop there. The buttons for that
        // record and for every later record keep the reset look, and the exception is only
        // printed.
        try {
            refresh();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ((Button) findViewById(R.id.b1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(1);
            }
        });
        ((Button) findViewById(R.id.b2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(2);
            }
        });
        ((Button) findViewById(R.id.b3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(3);
            }
        });
        ((Button) findViewById(R.id.b4)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(4);
            }
        });
        ((Button) findViewById(R.id.b5)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(5);
            }
        });
        ((Button) findViewById(R.id.b6)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(6);
            }
        });
        ((Button) findViewById(R.id.b7)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(7);
            }
        });
        ((Button) findViewById(R.id.b8)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(8);
            }
        });
        ((Button) findViewById(R.id.b9)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(9);
            }
        });
        ((Button) findViewById(R.id.b10)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(10);
            }
        });
        ((Button) findViewById(R.id.b11)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(11);
            }
        });
        ((Button) findViewById(R.id.b12)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(12);
            }
        });
        ((Button) findViewById(R.id.b13)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(13);
            }
        });
        ((Button) findViewById(R.id.b14)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(14);
            }
        });
        ((Button) findViewById(R.id.b15)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(15);
            }
        });
        ((Button) findViewById(R.id.b16)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(16);
            }
        });
        ((Button) findViewById(R.id.b17)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(17);
            }
        });
        ((Button) findViewById(R.id.b18)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(18);
            }
        });
        ((Button) findViewById(R.id.b19)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(19);
            }
        });
        ((Button) findViewById(R.id.b20)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(20);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Every selected item, the toolbar's home-as-up arrow included, ends the activity before the
     * superclass handles it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        finish();
        return super.onOptionsItemSelected(item);
    }


    /**
     * onResume also follows onCreate, so on first start the chart is painted twice; on a return
     * from AddTeeth it picks up added or removed records.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            refresh();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads every column of table MAIN for the given selection and arguments, ordered by DAT
     * ascending, into history, and returns that same list. Each row becomes one MyRecord whose
     * device id comes from Constants.android_id rather than from a column. Every call opens and
     * closes the database through DatabaseManager as a pair.
     */
    public ArrayList<MyRecord> queryDB(String selection, String[] selectionArgs, ArrayList<MyRecord> history) {
        // Clearing first means a caller passing records loses its previous rows, even if the query
        // fails or finds nothing.
        history.clear();
        database = DatabaseManager.getInstance().openDatabase();
        // A null column list selects all columns. DAT holds text in the yyyy-MM-dd HH:mm:ss form
        // that refresh parses, a form whose text order is also its time order.
        Cursor c = database.query("MAIN", null, selection, selectionArgs, null, null, "DAT");
        // moveToFirst is false on an empty result, and history is then returned empty.
        if (c.moveToFirst()) {
            do {
                MyRecord comp = new MyRecord(
                        c.getInt(c.getColumnIndex("id")),
                        c.getInt(c.getColumnIndex("VID")),
                        c.getString(c.getColumnIndex("DAT")),
                        c.getLong(c.getColumnIndex("TIMESTAMP")),
                        c.getString(c.getColumnIndex("TITLE")),
                        c.getString(c.getColumnIndex("DESCR")),
                        c.getString(c.getColumnIndex("SOURCE")),
                        c.getFloat(c.getColumnIndex("H")),
                        c.getFloat(c.getColumnIndex("WE")),
                        c.getFloat(c.getColumnIndex("HE")),
                        c.getInt(c.getColumnIndex("TOOTH")),
                        c.getString(c.getColumnIndex("BABY_ID")),
                        c.getString(c.getColumnIndex("UNIC_ID")),
                        c.getInt(c.getColumnIndex("DEL")),
                        Constants.android_id,
                        c.getInt(c.getColumnIndex("UPD"))
                );
                history.add(comp);
            } while (c.moveToNext());
        }
        // The cursor is closed before the database is handed back, because the cursor reads from
        // that database.
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return history;
    }


    /**
     * Paints the chart. All 20 buttons are first reset to their group colour and their number, so
     * a tooth whose record has gone back loses its highlight and its age. Tooth n and tooth 21-n
     * share a colour: 1, 2, 19 and 20 are purple; 3, 4, 17 and 18 amber; 5, 6, 15 and 16 green;
     * 7, 8, 13 and 14 blue; 9 to 12 deep purple.
     */
    public void refresh() throws ParseException {
        // Index n - 1 holds the button for tooth n, so the loop writes "1" on b1 through "20" on
        // b20 and wipes any age shown by an earlier refresh.
        int[] numbered = {R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7, R.id.b8, R.id.b9, R.id.b10,
                R.id.b11, R.id.b12, R.id.b13, R.id.b14, R.id.b15, R.id.b16, R.id.b17, R.id.b18, R.id.b19, R.id.b20};
        for (int n = 1; n <= numbered.length; n++) {
            ((Button) findViewById(numbered[n - 1])).setText(Integer.toString(n));
        }
        // The reset uses the shared plain drawables. Only teeth with a record get a mutated,
        // tinted copy below.
        Button but = (Button) findViewById(R.id.b1);
        but.setBackgroundResource(R.drawable.circle_button_purple);
        but = (Button) findViewById(R.id.b2);
        but.setBackgroundResource(R.drawable.circle_button_purple);
        but = (Button) findViewById(R.id.b19);
        but.setBackgroundResource(R.drawable.circle_button_purple);
        but = (Button) findViewById(R.id.b20);
        but.setBackgroundResource(R.drawable.circle_button_purple);
        but = (Button) findViewById(R.id.b3);
        but.setBackgroundResource(R.drawable.circle_button_amber);
        but = (Button) findViewById(R.id.b4);
        but.setBackgroundResource(R.drawable.circle_button_amber);
        but = (Button) findViewById(R.id.b17);
        but.setBackgroundResource(R.drawable.circle_button_amber);
        but = (Button) findViewById(R.id.b18);
        but.setBackgroundResource(R.drawable.circle_button_amber);
        but = (Button) findViewById(R.id.b5);
        but.setBackgroundResource(R.drawable.circle_button_green);
        but = (Button) findViewById(R.id.b6);
        but.setBackgroundResource(R.drawable.circle_button_green);
        but = (Button) findViewById(R.id.b15);
        but.setBackgroundResource(R.drawable.circle_button_green);
        but = (Button) findViewById(R.id.b16);
        but.setBackgroundResource(R.drawable.circle_button_green);
        but = (Button) findViewById(R.id.b7);
        but.setBackgroundResource(R.drawable.circle_button_blue);
        but = (Button) findViewById(R.id.b8);
        but.setBackgroundResource(R.drawable.circle_button_blue);
        but = (Button) findViewById(R.id.b13);
        but.setBackgroundResource(R.drawable.circle_button_blue);
        but = (Button) findViewById(R.id.b14);
        but.setBackgroundResource(R.drawable.circle_button_blue);
        but = (Button) findViewById(R.id.b9);
        but.setBackgroundResource(R.drawable.circle_button_deeppurple);
        but = (Button) findViewById(R.id.b10);
        but.setBackgroundResource(R.drawable.circle_button_deeppurple);
        but = (Button) findViewById(R.id.b11);
        but.setBackgroundResource(R.drawable.circle_button_deeppurple);
        but = (Button) findViewById(R.id.b12);
        but.setBackgroundResource(R.drawable.circle_button_deeppurple);
        // All live tooth records of the baby, ordered by DAT. A tooth with several records is
        // painted once per record, so the latest one by DAT decides its text.
        records = queryDB("BABY_ID=? AND VID=7 AND DEL<>1", new String[]{sp.getString("select", "")}, records);
        // Each tooth from 1 to 20 falls into exactly one group below, so shape is reassigned on
        // every pass for those teeth. A TOOTH value outside 1 to 20 matches no switch case and
        // paints nothing.
        Drawable shape = null;
        for (int i = 0; i < records.size(); i++) {

            Date d1 = dateTimeFormat.parse(records.get(i).dat);
            Date d2 = null;
            // A birth date that fails to parse is printed here and leaves d2 null going into
            // calcDiff, rather than ending the loop.
            try {
                // The same preference is parsed again on every pass, and gives the same date each
                // time.
                d2 = dateFormat.parse(sp.getString("select_birth", ""));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Only the years and months of this period are shown, as years * 12 + months; days are
            // dropped. For example, 1 year, 2 months and 20 days shows 14 followed by R.string.m.
            Period period = Constants.calcDiff(d2, d1);

            if (records.get(i).tooth == 1 || records.get(i).tooth == 2 || records.get(i).tooth == 19 || records.get(i).tooth == 20) {
                // mutate gives this drawable its own state, so the MULTIPLY tint with the 300
                // shade does not carry over to other buttons using the same resource, such as the
                // untinted ones reset above.
                shape = context.getResources().getDrawable(R.drawable.circle_button_purple).mutate();
                shape.setColorFilter(ContextCompat.getColor(context, R.color.purple300), PorterDuff.Mode.MULTIPLY);
            }
            if (records.get(i).tooth == 3 || records.get(i).tooth == 4 || records.get(i).tooth == 17 || records.get(i).tooth == 18) {
                shape = context.getResources().getDrawable(R.drawable.circle_button_amber).mutate();
                shape.setColorFilter(ContextCompat.getColor(context, R.color.amber300), PorterDuff.Mode.MULTIPLY);
            }
            if (records.get(i).tooth == 5 || records.get(i).tooth == 6 || records.get(i).tooth == 15 || records.get(i).tooth == 16) {
                shape = context.getResources().getDrawable(R.drawable.circle_button_green).mutate();
                shape.setColorFilter(ContextCompat.getColor(context, R.color.green300), PorterDuff.Mode.MULTIPLY);
            }
            if (records.get(i).tooth == 7 || records.get(i).tooth == 8 || records.get(i).tooth == 13 || records.get(i).tooth == 14) {
                shape = context.getResources().getDrawable(R.drawable.circle_button_blue).mutate();
                shape.setColorFilter(ContextCompat.getColor(context, R.color.blue300), PorterDuff.Mode.MULTIPLY);
            }
            if (records.get(i).tooth == 9 || records.get(i).tooth == 10 || records.get(i).tooth == 11 || records.get(i).tooth == 12) {
                shape = context.getResources().getDrawable(R.drawable.circle_button_deeppurple).mutate();
                shape.setColorFilter(ContextCompat.getColor(context, R.color.deeppurple300), PorterDuff.Mode.MULTIPLY);
            }
            // Picks the button whose number equals the tooth. Each case sets the age text and the
            // tinted shape from this pass.
            switch (records.get(i).tooth) {
                case 1:
                    ((Button) findViewById(R.id.b1)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b1)).setBackgroundDrawable(shape);
                    break;
                case 2:
                    ((Button) findViewById(R.id.b2)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b2)).setBackgroundDrawable(shape);
                    break;
                case 3:
                    ((Button) findViewById(R.id.b3)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b3)).setBackgroundDrawable(shape);
                    break;
                case 4:
                    ((Button) findViewById(R.id.b4)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b4)).setBackgroundDrawable(shape);
                    break;
                case 5:
                    ((Button) findViewById(R.id.b5)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b5)).setBackgroundDrawable(shape);
                    break;
                case 6:
                    ((Button) findViewById(R.id.b6)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b6)).setBackgroundDrawable(shape);
                    break;
                case 7:
                    ((Button) findViewById(R.id.b7)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b7)).setBackgroundDrawable(shape);
                    break;
                case 8:
                    ((Button) findViewById(R.id.b8)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b8)).setBackgroundDrawable(shape);
                    break;
                case 9:
                    ((Button) findViewById(R.id.b9)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b9)).setBackgroundDrawable(shape);
                    break;
                case 10:
                    ((Button) findViewById(R.id.b10)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b10)).setBackgroundDrawable(shape);
                    break;
                case 11:
                    ((Button) findViewById(R.id.b11)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b11)).setBackgroundDrawable(shape);
                    break;
                case 12:
                    ((Button) findViewById(R.id.b12)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b12)).setBackgroundDrawable(shape);
                    break;
                case 13:
                    ((Button) findViewById(R.id.b13)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b13)).setBackgroundDrawable(shape);
                    break;
                case 14:
                    ((Button) findViewById(R.id.b14)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b14)).setBackgroundDrawable(shape);
                    break;
                case 15:
                    ((Button) findViewById(R.id.b15)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b15)).setBackgroundDrawable(shape);
                    break;
                case 16:
                    ((Button) findViewById(R.id.b16)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b16)).setBackgroundDrawable(shape);
                    break;
                case 17:
                    ((Button) findViewById(R.id.b17)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b17)).setBackgroundDrawable(shape);
                    break;
                case 18:
                    ((Button) findViewById(R.id.b18)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b18)).setBackgroundDrawable(shape);
                    break;
                case 19:
                    ((Button) findViewById(R.id.b19)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b19)).setBackgroundDrawable(shape);
                    break;
                case 20:
                    ((Button) findViewById(R.id.b20)).setText(Integer.toString(period.getYears() * 12 + period.getMonths()) + getString(R.string.m));
                    ((Button) findViewById(R.id.b20)).setBackgroundDrawable(shape);
                    break;
            }
        }
    }


}
