/*
 * Shows a vertical list of stories inside a fragment. When the view is created, it loads title and
 * content string arrays from resources and gives a StoryAdapter to the RecyclerView. The adapter
 * fills each row from parallel arrays by row position and makes the HTML link clickable. Tapping a
 * row replaces the container with a Story fragment for that position and adds it to the back
 * stack.
 */
package com.brivovia.android;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivovia.android.holders.StoryViewHolder;

import java.util.ArrayList;

public class ListStory extends Fragment {

    private View root;
    /**
     * Indexed by row position, so row 0 shows author1 and row 4 shows author5.
     */
    private int[] img = new int[]{R.drawable.author1, R.drawable.author2, R.drawable.author3, R.drawable.author4, R.drawable.author5};
    private String[] title;
    private String[] content;
    /**
     * Each entry is an HTML anchor that Html.fromHtml parses at bind time; the fourth and fifth
     * rows point to the same target.
     */
    private String[] urls = new String[]{"<a href=\"https://www.ozon.ru/context/detail/id/4562814/&partner=PARTNER_ID\">Купить книгу</a>",
            "<a href=\"https://www.ozon.ru/context/detail/id/21435456/&partner=PARTNER_ID\">Купить книгу</a>",
            "<a href=\"https://www.ozon.ru/context/detail/id/5898646/&partner=PARTNER_ID\">Купить книгу</a>",
            "<a href=\"https://www.ozon.ru/context/detail/id/19398297/&partner=PARTNER_ID\">Купить книгу</a>",
            "<a href=\"https://www.ozon.ru/context/detail/id/19398297/&partner=PARTNER_ID\">Купить книгу</a>"};
    StoryAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.list_story, container, false);

        // These are loaded here, not in field initializers, because getResources needs the
        // fragment to be attached, which is the case during onCreateView.
        title = getResources().getStringArray(R.array.list_title);
        content = getResources().getStringArray(R.array.list_content);
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Tells the RecyclerView that its own size does not change with adapter content, so it can
        // skip a relayout when items change.
        recyclerView.setHasFixedSize(true);
        ArrayList<String> items = new ArrayList<>();
        adapter = new StoryAdapter();
        recyclerView.setAdapter(adapter);
        return root;
    }

    /**
     * An inner, non-static class, so it can read the fragment's arrays and call getFragmentManager
     * directly.
     */
    public class StoryAdapter extends RecyclerView.Adapter<StoryViewHolder> {

        @Override
        public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_story, parent, false);
            return new StoryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(StoryViewHolder holder, final int position) {
            holder.title.setText(title[position]);
            holder.url.setVisibility(View.VISIBLE);
            holder.url.setText(Html.fromHtml(urls[position]));
            // Without LinkMovementMethod the parsed anchor would show as text, but tapping it
            // would not follow the link.
            holder.url.setMovementMethod(LinkMovementMethod.getInstance());
            holder.author.setText(content[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Story story = null;
                    try {
                        // The position is captured as final at bind time; for example, tapping the
                        // third row calls Story.newInstance(2).
                        story = Story.newInstance(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    FragmentManager manager = getFragmentManager();
                    // addToBackStack lets the back button return from the story to this list.
                    manager.beginTransaction()
                            .replace(R.id.container, story).addToBackStack(null)
                            .commit();
                }
            });
            // Puts the drawable's numeric id in the path of a res-scheme URI; for example,
            // position 0 uses the id of author1.
            Uri uri = (new Uri.Builder())
                    .scheme("res")
                    .path(String.valueOf(img[position]))
                    .build();
            try {
                holder.img.setImageURI(uri);
            } catch (Exception e) {
            }
        }

        @Override
        public int getItemCount() {
            // The row count comes from the title array alone, so img, urls and content must each
            // have at least this many entries, or binding goes out of bounds.
            return title.length;
        }

    }
}
