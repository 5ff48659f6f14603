/*
 * Shows a bottom sheet with a four-column grid of shortcuts, one for each SETTINGS_MENU row whose
 * MENU_VISIBLE is 1, in MENU_NPP order, followed by a fixed last entry. Each row's ID_MENU is
 * looked up in ids, and the index found selects the colour, icon and label from the parallel
 * arrays color, icons and the menu string array. Tapping an entry closes the sheet and starts the
 * screen mapped to its id, passing a "vid" extra plus either an "id" or an "ids" extra for most of
 * them.
 */
package com.brivovia.android;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.android.Items.MenuItem;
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

import java.util.ArrayList;

public class CustomBottomSheetDialogFragment extends BottomSheetDialogFragment {
    private SQLiteDatabase db;
    private DB dbHelper;
    /**
     * Entries shown by the grid, rebuilt by each onCreateView and read by the adapter by position.
     */
    ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
    private RecyclerView mRecyclerView;

    /**
     * Menu ids in display-array order: position k here owns icons[k], color[k] and mDataset[k]. It
     * holds each value from 0 to 20 once, and the last slot, id 0, is the entry appended after the
     * database rows.
     */
    public int[] ids = new int[]{10,11,12,13,14,15,19,16,17,18,2,3,4,5,6,7,8,9,1,20,0};

    /**
     * Icon for each position of ids, so it must keep the same length and order.
     */
    private Integer[] icons=new Integer[]{
            R.drawable.ic_breast,
            R.drawable.ic_action_bottle,
            R.drawable.ic_action_solid,
            R.drawable.ic_action_pump,
            R.drawable.ic_action_sleep,
            R.drawable.ic_action_nappy,
            R.drawable.ic_potty,
            R.drawable.ic_stroller,
            R.drawable.ic_bath,
            R.drawable.ic_other,
            R.drawable.ic_action_star,
            R.drawable.ic_action_length,
            R.drawable.ic_symp,
            R.drawable.ic_action_pill,
            R.drawable.ic_action_temp,
            R.drawable.ic_action_tooth,
            R.drawable.ic_action_vacc,
            R.drawable.ic_doctor_visit,
            R.drawable.ic_event_note_white_24dp,
            R.drawable.ic_mom_food,
            R.drawable.ic_more};

    /**
     * Tint for each position of ids, applied to the matching icon with a multiply filter.
     */
    private Integer[] color=new Integer[]{R.color.md_amber_400,
            R.color.md_light_blue_400,
            R.color.md_light_green_400,
            R.color.amber300,
            R.color.md_indigo_400,
            R.color.md_deep_orange_400,
            R.color.md_indigo_400,
            R.color.md_light_green_400,
            R.color.md_blue_400,
            R.color.md_indigo_400,
            R.color.md_amber_400,
            R.color.md_light_green_400,
            R.color.md_deep_orange_400,
            R.color.md_indigo_400,
            R.color.md_deep_orange_400,
            R.color.md_light_blue_400,
            R.color.md_light_green_400,
            R.color.md_light_blue_400,
            R.color.md_amber_400,
            R.color.md_light_green_400,
            R.color.md_blue_grey_400};

    private MyAdapter2 mAdapter2;

    /**
     * Labels from the menu string array, indexed like ids, so that array needs at least 21 items.
     */
    public String[] mDataset;
    /**
     * List copy of ids, kept so that indexOf can turn an ID_MENU into an array index.
     */
    ArrayList<Integer> menuIds= new ArrayList<Integer>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_dialog_bottom_sheet, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);

        mRecyclerView.setHasFixedSize(true);

        // Four columns per row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));



        // The database manager is set up here, before getInstance is used below.
        DatabaseManager.initializeInstance(new DB(getContext()));

        // menuItems and menuIds are fields, so they are emptied first; otherwise a second
        // onCreateView on the same fragment would add every entry twice.
        menuItems.clear();
        mDataset = getResources().getStringArray(R.array.menu);
        menuIds.clear();
        for(int i = 0; i< ids.length; i++){
            menuIds.add(ids[i]);
        }

        // This open is paired with closeDatabase after the cursor is closed.
        db= DatabaseManager.getInstance().openDatabase();
        // Only visible menu rows are read, ordered by MENU_NPP, so the grid follows the stored
        // ordering.
        Cursor c=db.query("SETTINGS_MENU", null, "MENU_VISIBLE=1",null, null, null, "MENU_NPP");
        // An empty result skips the loop and leaves only the fixed last entry.
        if (c.moveToFirst()){
            do{
                // Every ID_MENU must appear in ids, because the index is used directly. For
                // example, ID_MENU 19 gives index 6, so the entry gets md_indigo_400, ic_potty and
                // the seventh menu label.
                int numb = menuIds.indexOf(c.getInt(c.getColumnIndex("ID_MENU")));
                menuItems.add(new MenuItem(c.getInt(c.getColumnIndex("ID_MENU")),color[numb],icons[numb], mDataset[numb]));
            } while (c.moveToNext());
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        // Always appended last, whatever the settings hold; id 0 opens the activity in case 0 of
        // the click handler.
        menuItems.add(new MenuItem(0,color[20],icons[20],mDataset[20]));

        mAdapter2 = new CustomBottomSheetDialogFragment.MyAdapter2();
        mRecyclerView.setAdapter(mAdapter2);


        return rootView;
    }

    /**
     * Binds menuItems into the grid. It reads the enclosing fragment's list directly, so it shows
     * whatever onCreateView built.
     */
    public class MyAdapter2 extends RecyclerView.Adapter<CustomBottomSheetDialogFragment.MyAdapter2.ViewHolder> {

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public ImageView icon;
            /**
             * Looks up the label and icon views of item_menu once per holder, so binding does not
             * search for them again.
             */
            public ViewHolder(View v) {
                super(v);
                title = (TextView) v.findViewById(R.id.title);
                icon = (ImageView) v.findViewById(R.id.icon);

            }
        }


        // Create new views (invoked by the layout manager)
        @Override
        public CustomBottomSheetDialogFragment.MyAdapter2.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_menu, parent, false);

            CustomBottomSheetDialogFragment.MyAdapter2.ViewHolder vh = new CustomBottomSheetDialogFragment.MyAdapter2.ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(CustomBottomSheetDialogFragment.MyAdapter2.ViewHolder holder, final int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.title.setText(menuItems.get(position).title);
            holder.icon.setImageResource(menuItems.get(position).drawable);
            // Multiplies the icon's pixels by the entry's colour, so the drawable keeps its shape
            // but takes the tint.
            holder.icon.setColorFilter(ContextCompat.getColor(getContext(),menuItems.get(position).color), PorterDuff.Mode.MULTIPLY);


            // The adapter position is captured when the row is bound, and the listener is replaced
            // on each bind, so a recycled row always reacts for its current entry.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is closed before the new screen starts.
                    CustomBottomSheetDialogFragment.this.dismiss();
                    Intent intent = null;
                    Bundle bundle = new Bundle();
                    // Because ids covers every value from 0 to 20 and each entry's id comes from
                    // it, every entry reaches one of these cases and intent is set.
                    switch (menuItems.get(position).id){
                        case 0:
                            // The fixed last grid entry; no extras are added, so the bundle stays
                            // empty.
                            intent = new Intent(getContext(), MinimalDraggableExampleActivity.class);
                            break;
                        case 1:
                            intent = new Intent(getContext(), AddNote.class);
                            // New-record screens in cases 1 to 9 receive their menu id as "vid"
                            // and an "id" of 0.
                            bundle.putInt("vid",1);
                            bundle.putInt("id", 0);
                            break;
                        case 2:
                            // Symptoms serves ids 2, 4, 5 and 8, and "vid" is what tells it which
                            // kind of record to handle.
                            intent = new Intent(getContext(), Symptoms.class);
                            bundle.putInt("vid",2);
                            bundle.putInt("id", 0);
                            break;
                        case 3:
                            intent = new Intent(getContext(), Dialog_Weight.class);
                            bundle.putInt("vid",3);
                            bundle.putInt("id", 0);
                            break;
                        case 4:
                            intent = new Intent(getContext(), Symptoms.class);
                            bundle.putInt("vid",4);
                            bundle.putInt("id", 0);
                            break;
                        case 5:
                            intent = new Intent(getContext(), Symptoms.class);
                            bundle.putInt("vid",5);
                            bundle.putInt("id", 0);
                            break;
                        case 6:
                            intent = new Intent(getContext(), Temp.class);
                            bundle.putInt("vid",6);
                            bundle.putInt("id", 0);
                            break;
                        case 7:
                            // Teeth gets no extras, so its bundle stays empty.
                            intent = new Intent(getContext(), Teeth.class);
                            break;

                        case 8:
                            intent = new Intent(getContext(), Symptoms.class);
                            bundle.putInt("vid",8);
                            bundle.putInt("id", 0);
                            break;
                        case 9:
                            intent = new Intent(getContext(), AddDoctorVisit.class);
                            bundle.putInt("vid",9);
                            bundle.putInt("id", 0);
                            break;
                        case 10:
                            intent = new Intent(getContext(), Breastfeed.class);
                            bundle.putInt("vid",10);
                            // Activity screens in cases 10 to 20 receive "vid" and an empty "ids"
                            // string instead of "id".
                            bundle.putString("ids","");
                            break;
                        case 11:
                            intent = new Intent(getContext(), Bottle.class);
                            bundle.putInt("vid",11);
                            bundle.putString("ids","");
                            break;
                        case 12:
                            intent = new Intent(getContext(), Solids.class);
                            bundle.putInt("vid",12);
                            bundle.putString("ids","");
                            break;
                        case 13:
                            intent = new Intent(getContext(), Pump.class);
                            bundle.putInt("vid",13);
                            bundle.putString("ids","");
                            break;
                        case 14:
                            intent = new Intent(getContext(), Sleep.class);
                            bundle.putInt("vid",14);
                            bundle.putString("ids","");
                            break;
                        case 15:
                            intent = new Intent(getContext(), Nappy.class);
                            bundle.putInt("vid",15);
                            bundle.putString("ids","");
                            break;
                        case 16:
                            intent = new Intent(getContext(), Stroll.class);
                            bundle.putInt("vid",16);
                            bundle.putString("ids","");
                            break;
                        case 17:
                            intent = new Intent(getContext(), Bath.class);
                            bundle.putInt("vid",17);
                            bundle.putString("ids","");
                            break;
                        case 18:
                            intent = new Intent(getContext(), OtherActiv.class);
                            bundle.putInt("vid",18);
                            bundle.putString("ids","");
                            break;
                        case 19:
                            intent = new Intent(getContext(), Potty.class);
                            bundle.putInt("vid",19);
                            bundle.putString("ids","");
                            break;
                        case 20:
                            intent = new Intent(getContext(), MomFood.class);
                            bundle.putInt("vid",20);
                            bundle.putString("ids","");
                            break;
                    }

                    // The bundle is attached even when it is empty.
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });


        }


        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // The count includes the appended last entry, so it is at least 1 after onCreateView.
            return menuItems.size();
        }

    }
}
