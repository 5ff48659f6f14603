/*
 * Adapts a list of SolidStatistic records into a RecyclerView that shows two kinds of row. Records
 * whose type is 0 become header rows, and every other record becomes a card holding a title, a
 * period and one small sub-row per item. getItemViewType picks the row kind from the record,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills the card by building
 * its sub-rows fresh on every bind. Header rows are inflated but get no data.
 */
package com.brivovia.android.statistic;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivovia.android.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;

public class FoodStatisticAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * This empty list is replaced in the constructor, so the field refers to the caller's own
     * list, and later changes to that list show up on the next bind.
     */
    ArrayList<SolidStatistic> statistics = new ArrayList<>();
    Context context;

    public FoodStatisticAdapter(Context context, ArrayList<SolidStatistic> statistics) {
        this.context = context;
        this.statistics = statistics;
    }

    /**
     * The row kind depends only on the record's type field: 0 means header, and any other value
     * means item. The position must be inside the list, or get throws.
     */
    private boolean isPositionHeader(int position) {
        return statistics.get(position).type == 0;
    }

    @Override
    public int getItemCount() {
        return statistics.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        return TYPE_ITEM;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Header rows keep whatever their layout shows, because nothing is bound into them.
        if (holder instanceof FeedingHeaderStatisticViewHolder) {

        } else if (holder instanceof FoodStatisticViewHolder) {
            ((FoodStatisticViewHolder) holder).title.setText(statistics.get(position).title);
            ((FoodStatisticViewHolder) holder).period.setText(statistics.get(position).period);
            ((FoodStatisticViewHolder) holder).container.removeAllViews();
            // The container is emptied just above this loop because cards are recycled. Without
            // that, a reused card would keep the previous record's sub-rows and add new ones after
            // them.
            for (int i = 0; i < statistics.get(position).items.size(); i++) {
                final View view = LayoutInflater.from(context).inflate(R.layout.item_solid_statistic, null, false);
                TextView smile1, smile2, smile3, title;
                SimpleDraweeView icon;
                smile1 = view.findViewById(R.id.smile1);
                smile2 = view.findViewById(R.id.smile2);
                smile3 = view.findViewById(R.id.smile3);
                title = view.findViewById(R.id.title);
                icon = view.findViewById(R.id.icon);
                // The counters are written in reverse order: smile1 gets val3, smile2 gets val1
                // and smile3 gets val0.
                smile1.setText("" + statistics.get(position).items.get(i).val3);
                smile2.setText("" + statistics.get(position).items.get(i).val1);
                smile3.setText("" + statistics.get(position).items.get(i).val0);
                title.setText(statistics.get(position).items.get(i).spr.name);
                // When vid is 1, the image comes from the bundled assets under solids/ and is
                // named by unic_id. Otherwise it is looked up as a JPEG under Rainbow/Images on
                // external storage.
                if (statistics.get(position).items.get(i).spr.vid == 1) {
                    Uri uri = Uri.parse("asset:///solids/" + statistics.get(position).items.get(i).spr.unic_id + ".jpeg");
                    icon.setImageURI(uri);
                } else {
                    File file = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/" + statistics.get(position).items.get(i).spr.unic_id + ".jpeg");
                    // If the file is missing, no URI is set. Because the sub-row is newly
                    // inflated, the icon then keeps its layout default rather than an older image.
                    if (file.exists()) {
                        // getUriForFile throws IllegalArgumentException unless this authority
                        // matches a declared FileProvider whose configured paths cover the file.
                        Uri contentUri = FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", file);
                        icon.setImageURI(contentUri);
                    }
                }
                ((FoodStatisticViewHolder) holder).container.addView(view);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the two values that getItemViewType returns reach this method, and any other value
        // throws.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_header_stat, parent, false);
            return new FeedingHeaderStatisticViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_solid_stat, parent, false);
            return new FoodStatisticViewHolder(view);
        } else {
            throw new RuntimeException("No match for " + viewType + ".");
        }
    }
}
