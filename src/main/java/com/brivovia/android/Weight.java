/*
 * Shows the selected baby's growth records as a newest-first list, with weight, height and head
 * charts in swipeable tabs above it. fill() loads the rows through queryDB(), which opens the
 * shared database, reads table MAIN ordered by DAT, and closes it again. The list adapter keeps a
 * reference to itemList, so fill() refills that same list in place and the caller then notifies
 * the adapter. onResume() repeats the load and makes the pager rebuild its chart pages, so entries
 * added from the FAB's dialog show up on return. DatabaseManager must be initialized in onCreate()
 * before the first fill().
 */
package com.brivovia.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.adapters.RecyclerWeightAdapter;
import com.brivovia.android.chart.ChartHead;
import com.brivovia.android.chart.ChartHeight;
import com.brivovia.android.chart.ChartWeight;
import com.brivovia.android.dialogs.Dialog_Weight;

import java.util.ArrayList;
import java.util.List;

public class Weight extends AppCompatActivity
{

    private DB db;
    /**
     * Display list, newest first. The adapter holds this exact instance, so it must only be
     * cleared and refilled, never reassigned.
     */
    private ArrayList<MyRecord> itemList = new ArrayList<>();
    /**
     * Buffer for the query result in ascending DAT order. fill() copies it into itemList in
     * reverse.
     */
    private ArrayList<MyRecord> _itemList = new ArrayList<>();
    private SharedPreferences sp;
    private FloatingActionButton fab;
    private ViewPager mPager;
    private TabLayout tabLayout;
    ViewPagerAdapter pagerAdapter;

    private RecyclerWeightAdapter adapter;
    private SQLiteDatabase database;
    private Toolbar toolbar;

    /**
     * Loads rows with VID 3 that are not marked deleted (DEL<>1) for the baby id stored under
     * "select", then reverses their order. For rows dated A < B < C, _itemList is [A, B, C] and
     * itemList is [C, B, A]. The card around the list is hidden when no rows match.
     */
    private void fill() {
        _itemList.clear();
        itemList.clear();
        // The baby id is bound to the ? placeholder rather than concatenated into the selection.
        // queryDB clears and returns the same list it receives.
        _itemList = queryDB("VID=3 AND DEL<>1 AND BABY_ID=?", new String[]{sp.getString("select", "")}, _itemList);

        for (int z=_itemList.size()-1; z>=0; z--){
            itemList.add(_itemList.get(z));
        }
        // An empty result removes the card from the layout (GONE) instead of showing an empty
        // frame.
        if (itemList.size()>0){
            ((CardView)findViewById(R.id.card_w)).setVisibility(View.VISIBLE);
        } else {
            ((CardView)findViewById(R.id.card_w)).setVisibility(View.GONE);
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is initialized here, ahead of fill() further down, because queryDB relies on
        // DatabaseManager.getInstance().
        setContentView(R.layout.weight);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.param_razv));

        DatabaseManager.initializeInstance(new DB(this));
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        tabLayout = (TabLayout) findViewById(R.id.tablayout);

        // Tabs are added in order weight, height, head. Each title is paired with its fragment by
        // index in the adapter.
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Добавляем фрагменты
        pagerAdapter.addFragment(new ChartWeight(), getString(R.string.chart_w));
        pagerAdapter.addFragment(new ChartHeight(), getString(R.string.chart_h));
        pagerAdapter.addFragment(new ChartHead(), getString(R.string.chart_he));

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(pagerAdapter);
        // The tabs are built from the adapter's getPageTitle values.
        tabLayout.setupWithViewPager(mPager);

        // Opens Dialog_Weight with id 0 in its extras. When the user comes back, onResume reloads
        // the list.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                Intent intent = new Intent(Weight.this, Dialog_Weight.class);
                extras.putInt("id", 0);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });
        // The inline add button reuses the FAB's click path, so both open the same screen.
        findViewById(R.id.add_entry).setOnClickListener(v -> fab.performClick());

        ((NestedScrollView)findViewById(R.id.nested)).setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // hide the button while scrolling down, show it otherwise
                findViewById(R.id.add_entry).setVisibility(scrollY > oldScrollY ? View.GONE : View.VISIBLE);
                if (scrollY > oldScrollY) {
                    fab.hide();
                } else {
                    fab.show();
                }}
        });

        // Loads the data before the adapter is created, so the adapter starts with the rows
        // already in place.
        fill();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        new CustomLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // A grid with one span lays the rows out as a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(this,1));
        // With nested scrolling off, the outer NestedScrollView scrolls the list along with the
        // page, and its scroll events drive the FAB listener above.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.addItemDecoration(new Divider(this));
        recyclerView.setHasFixedSize(false);

        adapter = new RecyclerWeightAdapter(this, itemList, null);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Inflates the menu and tints every icon white.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.weight, menu);
        for (int z=0; z<menu.size(); z++){
            Drawable drawable = menu.getItem(z).getIcon();
            if(drawable != null) {
                // mutate() gives this drawable its own state, so the color filter does not reach
                // other users of the same icon resource.
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * The help item shows a scrollable message dialog. Every other item, including the up arrow,
     * closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==R.id.help){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View container = inflater.inflate(R.layout.scroll_mess, null);
            builder.setView(container);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }});
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        fill();
        if (adapter != null) {
            // The adapter may still be null if onCreate did not reach its creation.
            adapter.notifyDataSetChanged();
        }
        // Because getItemPosition returns POSITION_NONE, this makes the pager rebuild all chart
        // pages so they pick up new data.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Pager adapter backed by two parallel lists. addFragment keeps them the same length, so
     * position i yields both the fragment and its tab title.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        // Лист фрагментов
        private final List<Fragment> mFragmentList = new ArrayList<>();
        // Лист заголовков для фрагментов
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager){
            super(manager);
        }

        // Добавление фрагмента
        public void addFragment(Fragment fragment, String title){
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public Fragment getItem(int position){
            return mFragmentList.get(position);
        }

        @Override
        public int getCount(){
            return mFragmentList.size();
        }

        /**
         * Reports every page as gone, so each notifyDataSetChanged() rebuilds the pages instead of
         * reusing them.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position){
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Clears the given list, then fills it with one MyRecord per MAIN row matching the selection,
     * in ascending DAT order, and returns that same list. The database is opened for this query
     * and closed afterwards. Each record also gets Constants.android_id. An empty result leaves
     * the list empty.
     */
    public ArrayList<MyRecord> queryDB(String selection, String[] selectArgs, ArrayList<MyRecord> list) {
        list.clear();
        database = DatabaseManager.getInstance().openDatabase();
        String orderBy = "DAT";
        Cursor cursorOutFrom = database.query("MAIN", null, selection, selectArgs, null, null, orderBy);
        // moveToFirst() returns false when no row matches, so the do-while loop never reads from
        // an empty cursor.
        if (cursorOutFrom.moveToFirst()) {
            do {
                list.add(new MyRecord(
                        cursorOutFrom.getInt(cursorOutFrom.getColumnIndex("id")),
                        cursorOutFrom.getInt(cursorOutFrom.getColumnIndex("VID")),
                        cursorOutFrom.getString(cursorOutFrom.getColumnIndex("DAT")),
                        cursorOutFrom.getLong(cursorOutFrom.getColumnIndex("TIMESTAMP")),
                        cursorOutFrom.getString(cursorOutFrom.getColumnIndex("TITLE")),
                        cursorOutFrom.getString(cursorOutFrom.getColumnIndex("DESCR")),
                        cursorOutFrom.getString(cursorOutFrom.getColumnIndex("SOURCE")),
                        cursorOutFrom.getFloat(cursorOutFrom.getColumnIndex("H")),
                        cursorOutFrom.getFloat(cursorOutFrom.getColumnIndex("WE")),
                        cursorOutFrom.getFloat(cursorOutFrom.getColumnIndex("HE")),
                        cursorOutFrom.getInt(cursorOutFrom.getColumnIndex("TOOTH")),
                        cursorOutFrom.getString(cursorOutFrom.getColumnIndex("BABY_ID")),
                        cursorOutFrom.getString(cursorOutFrom.getColumnIndex("UNIC_ID")),
                        cursorOutFrom.getInt(cursorOutFrom.getColumnIndex("DEL")),
                        Constants.android_id,
                        cursorOutFrom.getInt(cursorOutFrom.getColumnIndex("UPD"))));
            } while (cursorOutFrom.moveToNext());
        }
        // The cursor is closed first, then the database is released through the manager.
        cursorOutFrom.close();
        DatabaseManager.getInstance().closeDatabase();
        return list;
    }
}
