/*
 * Shows a list of SprItem names in a RecyclerView and lets each one be added, renamed or deleted
 * through an AlertDialog. Tapping a row's edit button calls add_item with that row's name, id and
 * position, while add_item with an empty id builds a new item instead. On save or confirmed
 * delete, crudSpr writes the change to the SPR table of the local SQLite database, the in-memory
 * itemList is changed to match, and the whole list is redrawn. Rows are keyed in SPR by UNIC_ID,
 * so edits and deletions are both updates on that column, and a deletion only sets DEL to 1.
 */
package com.brivovia.android.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.SprItem;
import com.brivovia.android.R;
import com.brivovia.android.holders.SprHolder;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SprAdapter extends RecyclerView.Adapter<SprHolder> {
    private List<SprItem> itemList = new ArrayList<>();
    private Context context;
    private final SharedPreferences sp;
    SQLiteDatabase database;
    /**
     * Written into the VID column of every item this adapter saves.
     */
    int vid;
    /**
     * Id of the item the open dialog is working on; each add_item call sets it and the dialog's
     * button handlers read it.
     */
    String unicId;

    private DatabaseReference mDatabase;

    public SprAdapter(Context context, List<SprItem> itemList, SQLiteDatabase db, int vid, DatabaseReference mDb) {
        this.itemList = itemList;
        this.context = context;
        this.database = db;
        this.vid = vid;
        this.mDatabase = mDb;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Opens the edit dialog. An empty name leaves the field blank. An empty unic_id means a new
     * item: a fresh id is made, save inserts it and appends it to the list, and Delete is hidden.
     * Otherwise save updates the row and replaces the list entry at position, and Delete asks for
     * confirmation first.
     */
    public void add_item(String name, String unic_id, final int position) {

        View dialogView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.add_item_pill, null);

        final AutoCompleteTextView editText = (AutoCompleteTextView) dialogView.findViewById(R.id.autoCompleteTextView1);

        if (!name.equals("")) {
            editText.setText(name);
        }

        unicId = unic_id;
        if (unic_id.equals("")) {
            // A random UUID string without its four dashes, which leaves 32 hex characters.
            unicId = UUID.randomUUID().toString().replaceAll("-", "");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setView(dialogView)
                .setPositiveButton(context.getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        SprItem item = new SprItem(0, editText.getText().toString(), vid, unicId, 1, 0, 0);
                        // Same test as when the dialog was built, so a new item is inserted (crud
                        // 1) and appended, and an existing one is updated (crud 2) and replaced in
                        // place.
                        if (unic_id.equals("")) {
                            crudSpr(item, 1, 1);
                            itemList.add(item);
                        } else {
                            crudSpr(item, 2, 1);
                            itemList.set(position, item);
                        }

                        notifyDataSetChanged();
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNeutralButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                context);
                        builder.setMessage(context.getString(R.string.do_you_want_to_delete))
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface confirmDialog, int id) {
                                        // Closes the outer edit dialog; the confirmation dialog
                                        // closes itself when its button is pressed.
                                        dialog.cancel();
                                        SprItem item = new SprItem(0, editText.getText().toString(), vid, unicId, 1, 1, 0);
                                        // crud 3 falls into crudSpr's last branch, which forces
                                        // DEL to 1, so the row stays in SPR and is only dropped
                                        // from the list here.
                                        crudSpr(item, 3, 1);
                                        itemList.remove(position);
                                        notifyDataSetChanged();
                                    }
                                })
                                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                        builder.create().show();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the dialog's buttons only after show(), so hiding Delete for a new
        // item has to come after it.
        if (unic_id.equals("")) {
            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            neutralButton.setVisibility(View.GONE);
        }

    }

    /**
     * crud 1 inserts a row, 2 updates the row whose UNIC_ID matches item.unic_id, and any other
     * value updates that row with DEL set to 1. upd goes straight into UPD, and every call in this
     * adapter passes 1.
     */
    public void crudSpr(SprItem item, int crud, int upd) {
        // Takes a handle from DatabaseManager, stores it in the field, and hands it back through
        // closeDatabase after the single write.
        database = DatabaseManager.getInstance().openDatabase();

        ContentValues newValues = new ContentValues();
        // Assign values for each row.
        newValues.clear();
        newValues.put("NAME", item.name);
        newValues.put("SEL", item.sel);
        newValues.put("VID", item.vid);
        newValues.put("UNIC_ID", item.unic_id);
        newValues.put("UPD", upd);
        newValues.put("DEL", item.del);
        if (crud == 1) {
            database.insert("SPR", null, newValues);
        } else if (crud == 2) {
            database.update("SPR", newValues, "UNIC_ID=?", new String[]{item.unic_id});
        } else {
            newValues.put("DEL", 1);
            database.update("SPR", newValues, "UNIC_ID=?", new String[]{item.unic_id});
        }
        DatabaseManager.getInstance().closeDatabase();
    }


    @Override
    public SprHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_spr, parent, false);
        return new SprHolder(view);
    }

    @Override
    public void onBindViewHolder(final SprHolder holder, final int position) {

        holder.name.setText(itemList.get(position).name);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.getPackageManager();
                // position is the one captured when the row was bound, and add_item uses it to
                // replace or remove the matching list entry.
                add_item(itemList.get(position).name, itemList.get(position).unic_id, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

}
