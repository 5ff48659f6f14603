/*
 * Shows a list of help topics and opens the link for the one tapped. Titles come from R.array.help
 * and links from R.array.help_url, matched by index. The inner Adapter renders one item_help row
 * per title and starts an ACTION_VIEW intent for the URL at the same position. The toolbar's up
 * arrow closes the screen.
 */
package com.brivovia.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Help
        extends AppCompatActivity {
    String[] titles, urls;

    Toolbar mToolbar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setTitle(getString(R.string.help));
        // The two arrays are parallel, and getItemCount counts titles, so urls must hold an entry
        // for every title.
        titles = getResources().getStringArray(R.array.help);
        urls = getResources().getStringArray(R.array.help_url);
        RecyclerView rv = (RecyclerView) findViewById(R.id.recycler);
        rv.setLayoutManager(new LinearLayoutManager(this));
        Adapter adapter = new Adapter();
        rv.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

        Uri uri = null;

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_help, parent, false);
            MyViewHolder holder = new MyViewHolder(itemView);
            return holder;
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            holder.text.setText(titles[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Opens the URL in whatever app handles ACTION_VIEW for it; if no app does,
                    // startActivity throws ActivityNotFoundException.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls[position])));

                }
            });
        }

        /**
         * Keeps the row's TextView so that binding does not look it up again each time.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView text;
            public MyViewHolder(View view) {
                super(view);
                text = (TextView) view.findViewById(R.id.text);
            }
        }
    }
}
