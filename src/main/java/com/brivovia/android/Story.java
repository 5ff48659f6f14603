/*
 * Fragment that lists the stories of one collection, chosen by the vid argument, and has a search
 * box that filters the list by title. onCreateView loads parallel string arrays of titles, image
 * URLs and texts, plus the collection's author name. It builds ItemStory rows for a RecyclerView
 * and keeps titleList in the original order. Typing runs the adapter's Filter, which builds a
 * narrowed list and swaps it in. Tapping a row opens ReadStory with vid and the row's index in the
 * unfiltered list. Each row image is loaded through Fresco, resized to 120 by 120.
 */
package com.brivovia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;

import com.brivovia.android.Items.ItemStory;
import com.brivovia.android.holders.StoryViewHolder;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.List;

public class Story extends Fragment {
    StoryAdapter adapter;
    /**
     * Author names indexed by collection number vid, not by story.
     */
    private String[] author;
    private String[] content;
    MainActivity activity;
    private View rootView;
    /**
     * Titles of the chosen collection; url and content are parallel to it, so element i of each
     * describes the same story.
     */
    private String[] title;
    private String[] url;

    /**
     * Titles in unfiltered order, so a row in the filtered list can be mapped back to its index in
     * the full collection.
     */
    ArrayList<String> titleList = new ArrayList<String>();

    int position = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            // Kept as the Context for the layout manager, divider, inflater and the ReadStory
            // intent.
            this.activity = (MainActivity) context;
        }
    }

    /**
     * Stores the collection number under "vid" in the arguments bundle, which onCreateView and the
     * row click read back; arguments survive fragment re-creation by the framework.
     */
    public static Story newInstance(int v_id) {
        Story f = new Story();
        Bundle args = new Bundle();
        args.putInt("vid", v_id);
        f.setArguments(args);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.story,viewGroup,false);

        author = getResources().getStringArray(R.array.list_title);

        // Values 0 to 4 each pick one collection's three parallel arrays; the same vid also
        // indexes the author array below.
        switch (getArguments().getInt("vid",0)) {
            case 0:
                title = getResources().getStringArray(R.array.skazki_1);
                url = getResources().getStringArray(R.array.skazki_1_url);
                content = getResources().getStringArray(R.array.skazki_1_txt);
                break;
            case 1:
                title = getResources().getStringArray(R.array.skazki_2);
                url = getResources().getStringArray(R.array.skazki_2_url);
                content = getResources().getStringArray(R.array.skazki_2_txt);
                break;
            case 2:
                title = getResources().getStringArray(R.array.skazki_3);
                url = getResources().getStringArray(R.array.skazki_3_url);
                content = getResources().getStringArray(R.array.skazki_3_txt);
                break;
            case 3:
                title = getResources().getStringArray(R.array.skazki_4);
                url = getResources().getStringArray(R.array.skazki_4_url);
                content = getResources().getStringArray(R.array.skazki_4_txt);
                break;
            case 4:
                title = getResources().getStringArray(R.array.skazki_5);
                url = getResources().getStringArray(R.array.skazki_5_url);
                content = getResources().getStringArray(R.array.skazki_5_txt);
                break;

        }

        RecyclerView lv = (RecyclerView) rootView.findViewById(R.id.list);
        lv.setLayoutManager(new LinearLayoutManager(activity));
        // Tells the RecyclerView its own size does not change with the adapter contents, so it can
        // skip a full relayout on updates.
        lv.setHasFixedSize(true);
        lv.addItemDecoration(new Divider(activity));
        List<ItemStory> items = new ArrayList<ItemStory>();
        // The loop length comes from title, so url and content need at least as many entries;
        // every row of a collection gets the same author.
        for (int i = 0 ; i < title.length; i++){
            items.add(new ItemStory(title[i],author[getArguments().getInt("vid",0)],content[i],url[i]));
            titleList.add(title[i]);
        }

        adapter = new StoryAdapter(items);
        lv.setAdapter(adapter);
        EditText ed = (EditText) rootView.findViewById(R.id.search);
        ed.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each keystroke passes the whole current text to the filter, which runs in the
            // background and then republishes the list.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter !=null) {
                    adapter.getFilter().filter(s.toString());
                }
            }
        });

        return rootView;
    }

    /**
     * Holds the full row list and the currently shown subset; until the first search both fields
     * refer to the same list.
     */
    public class StoryAdapter extends RecyclerView.Adapter<StoryViewHolder> implements Filterable {

        private List<ItemStory> originalData = null;
        private List<ItemStory> filteredData = null;
        private ItemFilter mFilter = new ItemFilter();

        public StoryAdapter(List<ItemStory> data) {
            this.filteredData = data;
            this.originalData = data;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        @Override
        public int getItemCount() {
            // Counts only filtered rows, so the list shrinks as the search narrows.
            return filteredData.size();
        }

        @Override
        public void onBindViewHolder(StoryViewHolder viewHolder, final int position) {
            viewHolder.title.setText(filteredData.get(position).title);
            viewHolder.author.setText(filteredData.get(position).author);

            // A new listener is set on every bind, so it captures this row's current position in
            // filteredData.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(activity, ReadStory.class);
                    Bundle b = new Bundle();
                    b.putInt("vid", getArguments().getInt("vid", 0));
                    // Looking up the title in titleList turns the filtered position into the index
                    // in the full collection; with repeated titles, indexOf returns the first
                    // match. E.g. if the search leaves only the story that was originally at index
                    // 4, a tap on position 0 sends pos 4.
                    b.putInt("pos", titleList.indexOf(filteredData.get(position).title));
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });

            final Uri uri = Uri.parse(filteredData.get(position).url);
            BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFailure(String id, Throwable throwable) {
                }

                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                    ImagePipeline imagePipeline = Fresco.getImagePipeline();
                    boolean inMemoryCache = imagePipeline.isInBitmapMemoryCache(uri);
                }
            };

            // Asks Fresco to downscale the decoded image to about 120 by 120 pixels, and allows
            // local thumbnail previews, so each row holds only a small bitmap.
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setLocalThumbnailPreviewsEnabled(true)
                    .setResizeOptions(new ResizeOptions(120, 120))
                    .build();

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setControllerListener(listener)
                    .build();
            try {
                viewHolder.img.setController(controller);
            } catch (Exception ex) {
            }
        }

        @Override
        public StoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Rows are inflated from item_story without attaching them to the parent, because
            // RecyclerView attaches rows itself.
            LayoutInflater inflater = LayoutInflater.from(activity);
            View tv = inflater.inflate(R.layout.item_story, viewGroup, false);

            return new StoryViewHolder(tv);
        }

        /**
         * Android Filter that matches on title; performFiltering runs on a worker thread and
         * publishResults on the UI thread.
         */
        class ItemFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Matching is a case-insensitive substring test, so an empty query keeps every
                // row.
                String filterString = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();
                // Always filters from originalData, never from the last result, so deleting
                // characters widens the list again.
                final List<ItemStory> list = originalData;
                int count = list.size();
                final ArrayList<ItemStory> nlist = new ArrayList<ItemStory>(count);
                String filterableString;

                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i).title;
                    if (filterableString.toLowerCase().contains(filterString)) {
                        nlist.add(list.get(i));
                    }
                }
                results.values = nlist;
                results.count = nlist.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replacing filteredData and notifying the adapter redraws all rows; originalData
                // is left unchanged for the next query.
                filteredData = (ArrayList<ItemStory>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
