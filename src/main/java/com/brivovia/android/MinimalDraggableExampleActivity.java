/*
 * Lets the user reorder menu entries stored in the SETTINGS_MENU table and show or hide each one.
 * load reads the rows in MENU_NPP order into items, pairing each ID_MENU with a label, tint and
 * icon. MyAdapter shows the items with a switch each, and the drag manager moves them on long
 * press. save writes back each item's visibility and its list position as the new MENU_NPP; it
 * runs when leaving by the back key or the up arrow.
 */
package com.brivovia.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MinimalDraggableExampleActivity extends AppCompatActivity {
    private SQLiteDatabase db;
    private DB dbHelper;
    MyAdapter adapter;
    /**
     * defaultOrder, iconResIds, colorResIds and load's texts are parallel arrays: the index of an
     * ID_MENU in defaultOrder selects the entry in each, so all four must keep the same length
     * (20) and order.
     */
    int[] defaultOrder = {10,11,12,13,14,15,19,16,17,18,2,3,4,5,6,7,8,9,1,20};
    /**
     * Filled from defaultOrder by load and searched with indexOf to map a stored ID_MENU to its
     * array index.
     */
    ArrayList<Integer> menuIds;
    private Toolbar toolbar;
    int[] iconResIds = {R.drawable.ic_breast, R.drawable.ic_action_bottle,R.drawable.ic_action_solid, R.drawable.ic_action_pump,
            R.drawable.ic_action_sleep,R.drawable.ic_action_nappy,R.drawable.ic_potty,R.drawable.ic_stroller,
            R.drawable.ic_bath,R.drawable.ic_other,R.drawable.ic_action_star,R.drawable.ic_action_length,R.drawable.ic_symp,
            R.drawable.ic_action_pill,R.drawable.ic_action_temp,R.drawable.ic_action_tooth,R.drawable.ic_action_vacc,R.drawable.ic_doctor_visit,
            R.drawable.ic_event_note_white_24dp,R.drawable.ic_mom_food};
    int[] colorResIds = {R.color.md_amber_400, R.color.md_light_blue_400,R.color.md_light_green_400,R.color.amber300,
            R.color.md_indigo_400,R.color.md_deep_orange_400,R.color.md_indigo_400,R.color.md_light_green_400,R.color.md_blue_400,
            R.color.md_indigo_400,R.color.md_amber_400,R.color.md_light_green_400,R.color.md_deep_orange_400,R.color.md_indigo_400,
            R.color.md_deep_orange_400,R.color.md_light_blue_400,R.color.md_light_green_400,R.color.md_light_blue_400,R.color.md_amber_400,
            R.color.md_light_green_400};
    List<MyItem> items;
    private void load(){
        String[] texts = {getString(R.string.breastfeed), getString(R.string.bottle), getString(R.string.solid),
                getString(R.string.pump), getString(R.string.sleep), getString(R.string.nappy), getString(R.string.potty),
                getString(R.string.stroll), getString(R.string.bath), getString(R.string.other_act), getString(R.string.develop),
                getString(R.string.param_razv), getString(R.string.symp), getString(R.string.pill), getString(R.string.temp),
                getString(R.string.teeth), getString(R.string.vacc), getString(R.string.doctor_visit), getString(R.string.note),
                getString(R.string.mom_food)};
        items.clear();
        // Appends without clearing; because indexOf returns the first match, a repeated call would
        // still map ids the same way.
        for (int i = 0; i < defaultOrder.length; i++) menuIds.add(defaultOrder[i]);
        db = DatabaseManager.getInstance().openDatabase();
        // Null columns return every column in table order, and sorting by MENU_NPP yields the
        // saved display order.
        Cursor c = db.query("SETTINGS_MENU", null, null, null, null, null, "MENU_NPP");
        if (c.moveToFirst()) {
            do {
                // For example, ID_MENU 19 sits at index 6 of defaultOrder, so the row gets the
                // seventh label, tint and icon; an id missing from defaultOrder gives -1, and the
                // array lookups then throw.
                int pos = menuIds.indexOf(c.getInt(c.getColumnIndex("ID_MENU")));
                // Column 0 is taken as the row id and column 1 as the visibility flag (1 =
                // visible), so this relies on the table's column order rather than on column
                // names.
                if (c.getInt(1) == 1) {
                    items.add(new MyItem(c.getInt(0),texts[pos],colorResIds[pos],iconResIds[pos],true,c.getInt(c.getColumnIndex("ID_MENU"))));
                } else {
                    items.add(new MyItem(c.getInt(0),texts[pos],colorResIds[pos],iconResIds[pos],false,c.getInt(c.getColumnIndex("ID_MENU"))));
                }
            } while (c.moveToNext());
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rewrites every row by its id: MENU_NPP becomes the item's current list index, so an item
     * dragged to the top gets 0; ID_MENU is written back as loaded.
     */
    private void save(){
        db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < items.size(); i++) {
            ContentValues cv = new ContentValues();
            cv.put("MENU_VISIBLE", items.get(i).check?1:0);
            cv.put("MENU_NPP", i);
            cv.put("ID_MENU", items.get(i).id_menu);
            db.update("SETTINGS_MENU", cv, "id="+items.get(i).id, null);
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    @Override
    public void onBackPressed() {
        save();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_minimal);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.sett_menu));
        // The DatabaseManager singleton must be initialised before load opens the database through
        // it.
        DatabaseManager.initializeInstance(new DB(MinimalDraggableExampleActivity.this));
        menuIds = new ArrayList<>();
        final RecyclerView rv = (RecyclerView) findViewById(R.id.recycler_view);
        final RecyclerViewDragDropManager dmgr = new RecyclerViewDragDropManager();
        dmgr.setInitiateOnMove(false);
        // Drags start on long press rather than on touch movement.
        dmgr.setInitiateOnLongPress(true);
        rv.setLayoutManager(new LinearLayoutManager(this));
        items = new ArrayList<>();
        load();
        adapter = new MyAdapter();
        // The RecyclerView is given the drag manager's wrapper around MyAdapter, and MyAdapter's
        // callbacks are reached through it.
        RecyclerView.Adapter wrappedAdapter = dmgr.createWrappedAdapter(adapter);
        rv.setAdapter(wrappedAdapter);
        dmgr.attachRecyclerView(rv);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            save();
            finish();
        }
        // Every menu item is reported as handled; only the up arrow saves and closes.
        return true;
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    class MyViewHolder extends AbstractDraggableItemViewHolder {
        ImageView iconView;
        TextView titleView;
        SwitchCompat checkSwitch;

        public MyViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            iconView = (ImageView) itemView.findViewById(R.id.img);
            checkSwitch = (SwitchCompat) itemView.findViewById(R.id.sw);
        }
    }

    /**
     * One menu row: id is the table row id and the adapter's stable id, b_img a colour resource
     * used as tint, img the icon resource, check the visibility flag and id_menu the menu entry
     * id.
     */
    class MyItem {
        public final long id;
        public final String text;
        public int b_img,img;
        public boolean check;
        public int id_menu;

        public MyItem(long id, String text, int b_img, int img, boolean check, int id_menu) {
            this.id = id;
            this.text = text;
            this.b_img = b_img;
            this.img = img;
            this.check = check;
            this.id_menu = id_menu;
        }
    }

    class MyAdapter extends RecyclerView.Adapter<MyViewHolder> implements DraggableItemAdapter<MyViewHolder> {

        public MyAdapter() {
            // Stable ids come from the row id, letting RecyclerView track items as they move.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_for_drag_minimal, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            holder.titleView.setText(items.get(position).text);
            holder.iconView.setImageResource(items.get(position).img);
            // The icon is tinted by multiplying it with the item's colour resource.
            holder.iconView.setColorFilter(ContextCompat.getColor(MinimalDraggableExampleActivity.this, items.get(position).b_img), PorterDuff.Mode.MULTIPLY);
            if (items.get(position).check){
                holder.checkSwitch.setChecked(true);
            }else {
                holder.checkSwitch.setChecked(false);
            }
            // The listener updates the item object captured here rather than a position, so a
            // toggle always changes the item this row was bound to.
            final MyItem boundItem = items.get(position);
            holder.checkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Only react to user taps, not to programmatic setChecked calls
                    if (compoundButton.isPressed()) {
                        if (b) {
                            boundItem.check = true;
                        } else {
                            boundItem.check = false;
                        }
                        // Rebinds every row so the switches reflect the updated check values.
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
            // A drag may start from any point in any row.
            return true;
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
            return null;
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            MyItem item = items.remove(fromPosition);
            items.add(toPosition, item);
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            return false;
        }
    }
}
