/*
 * Shows baby records as a list, one row per record, with the name, the birth date and a Fresco
 * photo taken from a local file or from a URL. onBindViewHolder reformats the stored birth date
 * and asks get_image for a fresh image request. It also sets two click handlers. Tapping a row
 * saves the record's unic_id under the "select" preference, refreshes the Explore screen and shows
 * a new Explore fragment through MainActivity. Tapping edit turns the record into JSON with Gson
 * and opens AddBaby with it. Both handlers cast context to MainActivity.
 */
package com.brivovia.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivovia.android.AddBaby;
import com.brivovia.android.Explore;
import com.brivovia.android.Items.BabyRecord;
import com.brivovia.android.MainActivity;
import com.brivovia.android.R;
import com.brivovia.android.holders.BabyHolder;
import com.facebook.cache.common.SimpleCacheKey;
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

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BabyAdapter extends RecyclerView.Adapter<BabyHolder> {

    /**
     * Parses stored birth strings such as "2020-03-05"; sdf_spec then renders them as "05 Mar,
     * 2020", with the month name taken from the default locale.
     */
    SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat sdf_spec = new SimpleDateFormat("dd MMM, yyyy");
    private List<BabyRecord> itemList = new ArrayList<>();
    private Context context;
    /**
     * Default shared preferences; a row click writes the chosen record's unic_id here under
     * "select".
     */
    private final SharedPreferences preferences;
    Explore explore;

    public BabyAdapter(Context context, List<BabyRecord> itemList, Explore explore) {
        this.itemList = itemList;
        this.context = context;
        this.explore = explore;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Chooses the source in order. An existing file at link is wrapped as a content URI through
     * the FileProvider authority; otherwise a non-empty linkOfGoods is parsed as a URI. If neither
     * applies, uri stays null and building the cache key throws NullPointerException, which
     * onBindViewHolder catches to clear the photo.
     */
    public void get_image(String link,
                          SimpleDraweeView imageView,
                          String linkOfGoods) {
        File imgFile = new File(link);
        Uri uri = null;
        final ImageRequest request;
        if (imgFile.exists()) {
            uri = FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", imgFile);
        } else if (!linkOfGoods.equals("")) {
            uri = Uri.parse(linkOfGoods);
        }
        // Removing the URI from the memory cache and from both disk caches makes Fresco load the
        // image from its source again, instead of serving an earlier copy stored under the same
        // URI.
        Fresco.getImagePipeline().evictFromMemoryCache ( uri );
        Fresco.getImagePipelineFactory().getMainDiskStorageCache ().remove( new SimpleCacheKey(uri.toString()));
        Fresco.getImagePipelineFactory().getSmallImageDiskStorageCache ().remove( new SimpleCacheKey(uri.toString()));
        ControllerListener listener = new BaseControllerListener<ImageInfo>() {

            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                imagePipeline.clearMemoryCaches();
                imagePipeline.clearDiskCaches();
                imagePipeline.clearCaches();
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
            }
        };

        // Decodes the image downsampled to about 150x150, and allows local thumbnail previews when
        // the source is a file.
        request = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setLocalThumbnailPreviewsEnabled(true)
                .setResizeOptions(new ResizeOptions(150, 150))
                .build();


        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .build();
        imageView.setController(controller);
    }

    @Override
    public void onBindViewHolder(BabyHolder holder, int position) {
        holder.name.setText(itemList.get(position).name);
        Date date = null;
        try {
            // If the stored birth string does not parse, date stays null and the date text is set
            // to empty.
            date = dateformat.parse(itemList.get(position).birth);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.date.setText(date != null ? sdf_spec.format(date) : "");

        try {
            // The local photo is expected at <external storage>/Rainbow/<unic_id>.jpg, with url as
            // the fallback. If loading throws, the row's photo is cleared.
            get_image(Environment.getExternalStorageDirectory() + "/Rainbow/" + itemList.get(position).unic_id + ".jpg", holder.photo, itemList.get(position).url);
        } catch (Exception e) {
            holder.photo.setController(null);
        }

        // Attach a click listener to the entire row view
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes synchronously, so the new selection is stored before refresh_ui
                // runs below.
                preferences.edit().putString("select", itemList.get(position).unic_id).commit();
                try {
                    // If dismissing the ad list or refreshing Explore throws, the outer catch
                    // swallows it and no fragment switch happens.
                    explore.ad_list.dismiss();
                    explore.refresh_ui(true, false, false);
                    try {
                        // Creates a fresh Explore fragment by reflection, checks the first
                        // navigation menu item, sets the title and replaces the container's
                        // content with the fragment.
                        Class fragmentClass = Explore.class;
                        Fragment fragment = (Fragment) fragmentClass.newInstance();
                        ((MainActivity) context).navigationView.getMenu().getItem(0).setChecked(true);
                        ((MainActivity) context).setTitle(context.getString(R.string.activity));
                        ((MainActivity) context).fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }catch (Exception e){

                }
            }
        });

        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Gson gson = new Gson();
                    Bundle write = new Bundle();
                    Intent add = new Intent(context, AddBaby.class);
                    // Passes the whole record as a JSON string under the "baby" extra for AddBaby
                    // to read. Any failure here finishes the hosting activity.
                    write.putString("baby", gson.toJson(itemList.get(position)));
                    add.putExtras(write);
                    context.startActivity(add);
                } catch (Exception e) {
                    ((MainActivity)context).finish();
                }
            }
        });

    }

    @Override
    public BabyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching to parent, because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_baby, parent, false);
        return new BabyHolder(view);
    }

}
