/*
 * A full-screen viewer that pages through images and videos. onCreate builds the item list from
 * the intent extras: a Gson-encoded list when vid is 1, otherwise a semicolon-separated list of
 * URLs. It then opens the pager at the pos extra, with the toolbar title showing the position out
 * of the total. Each page is a Fresco drawee loading from a local file, a photo or video file
 * under external storage, or the item's URL. Video pages get a play button that hands the file to
 * another app, and any options menu item closes the activity.
 */
package com.brivovia.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.transition.TransitionInflater;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivovia.android.Items.ImageItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class ShowImage extends AppCompatActivity {
    Bundle extras;
    Gson gson;
    Type itemListType;
    Toolbar toolbar;
    private CustomPagerAdapter mCustomPagerAdapter;
    private ViewPager mViewPager;
    DisplayMetrics displayMetrics;
    /**
     * touchStartY and touchEndY are shared by the touch listener of every page, so the latest
     * ACTION_DOWN on any page sets the start.
     */
    private float touchStartY;
    private float touchEndY;
    int offset = 0;
    int pagerMode = 1;
    /**
     * Starts empty, and onCreate either replaces it with the Gson result or appends to it; the
     * adapter reads it by position.
     */
    ArrayList<ImageItem> items = new ArrayList();

    class CustomPagerAdapter extends PagerAdapter {
        Context context;
        LayoutInflater inflater;
        int viewMode;

        public CustomPagerAdapter(Context context, int viewMode) {
            this.context = context;
            this.inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
            this.viewMode = viewMode;
        }

        /**
         * Pages are the RelativeLayout roots returned by instantiateItem, so identity comparison
         * matches a page to its view.
         */
        public boolean isViewFromObject(View view, Object object) {
            return view == ((RelativeLayout) object);
        }

        /**
         * Source priority: an existing file at the item's path wins. Otherwise vid 2 maps url to a
         * .jpeg in the photos folder, vid 3 maps it to a .mp4 in the videos folder, and any other
         * vid parses url as a URI. For example, an item with a missing path, vid 3 and url abc
         * loads abc.mp4 from the videos folder.
         */
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = this.inflater.inflate(R.layout.pager_item, container, false);
            SimpleDraweeView imageView;
            Uri uri;
            if (new File(ShowImage.this.items.get(position).path).exists()) {
                imageView = (SimpleDraweeView) itemView.findViewById(R.id.imageView);
                File file = new File(ShowImage.this.items.get(position).path);
                uri = Uri.fromFile(file);
            } else if (ShowImage.this.items.get(position).vid == 2) {
                imageView = (SimpleDraweeView) itemView.findViewById(R.id.imageView);
                File imgFile = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Photos/" + ShowImage.this.items.get(position).url + ".jpeg");
                uri = Uri.fromFile(imgFile);
            } else if (ShowImage.this.items.get(position).vid == 3) {
                imageView = (SimpleDraweeView) itemView.findViewById(R.id.imageView);
                File videoFile = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Videos/" + ShowImage.this.items.get(position).url + ".mp4");
                uri = Uri.fromFile(videoFile);
            } else {
                imageView = (SimpleDraweeView) itemView.findViewById(R.id.imageView);
                uri = Uri.parse(ShowImage.this.items.get(position).url);
            }
            // Only vid 3 items show the play overlay's parent, and the visibility is set on every
            // new page either way.
            if (ShowImage.this.items.get(position).vid == 3) {
                ((View) itemView.findViewById(R.id.play).getParent()).setVisibility(View.VISIBLE);
                ((ImageView) itemView.findViewById(R.id.play)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            Intent myIntent = null;
                            Uri uri;
                            // The play handler repeats the path check. If the .mp4 fallback does
                            // not exist, myIntent stays null, the resulting exception is caught,
                            // and the tap does nothing.
                            if (new File(ShowImage.this.items.get(position).path).exists()) {
                                // A FileProvider content URI, together with the read-grant flag
                                // added below, lets the receiving app open the file.
                                uri = FileProvider.getUriForFile(ShowImage.this, "com.brivovia.android.imagepicker.provider", new File(ShowImage.this.items.get(position).path));
                                myIntent = new Intent("android.intent.action.VIEW", uri);
                            } else {
                                File videoFile = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Videos/" + ShowImage.this.items.get(position).url + ".mp4");
                                uri = FileProvider.getUriForFile(ShowImage.this, "com.brivovia.android.imagepicker.provider", videoFile);
                                if (videoFile.exists()) {
                                    myIntent = new Intent("android.intent.action.VIEW", uri);
                                }
                            }
                            myIntent.setDataAndType(uri, "video/mp4");
                            myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            ShowImage.this.startActivity(myIntent);
                        } catch (Exception e) {
                        }
                    }
                });
            } else {
                ((View) itemView.findViewById(R.id.play).getParent()).setVisibility(View.GONE);
            }
            final Uri uri2 = uri;
            BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                    Fresco.getImagePipeline().isInBitmapMemoryCache(uri2);
                }

                public void onFailure(String id, Throwable throwable) {
                }
            };
            // Decoding is resized to the screen's pixel size, so on a 1080 by 1920 display a
            // larger photo is scaled down to fit those bounds.
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setLocalThumbnailPreviewsEnabled(true).setResizeOptions(new ResizeOptions(ShowImage.this.displayMetrics.widthPixels, ShowImage.this.displayMetrics.heightPixels)).build();
            imageView.setController(((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder().setImageRequest(request).setAutoPlayAnimations(true).setControllerListener(controllerListener)).build());
            // The page is added to the container before it is returned, since instantiateItem
            // returns the view itself as the page key.
            container.addView(itemView);
            // A vertical swipe longer than 150px closes the viewer
            imageView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ShowImage.this.touchStartY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            ShowImage.this.touchEndY = event.getY();
                            // For example, pressing at y=200 and lifting at y=400 gives 200, which
                            // closes the viewer, while lifting at y=300 gives 100 and the page
                            // stays.
                            if (Math.abs(ShowImage.this.touchEndY - ShowImage.this.touchStartY) > 150.0f) {
                                ShowImage.this.finish();
                            }
                            break;
                    }
                    // Returning true consumes every touch, so the drawee's own touch handling does
                    // not run.
                    return true;
                }
            });
            return itemView;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added.
            container.removeView((RelativeLayout) object);
        }

        public int getCount() {
            // One page per item, so an empty list gives an empty pager.
            return ShowImage.this.items.size();
        }
    }

    /**
     * Carries the generic type ArrayList<ImageItem> so Gson builds ImageItem objects rather than
     * generic maps.
     */
    class ItemListTypeToken extends TypeToken<ArrayList<ImageItem>> {
        ItemListTypeToken() {
        }
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.images);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        // Window enter transitions exist only from API 21 onward.
        if (Build.VERSION.SDK_INT >= 21) {
            Fade fade = (Fade) TransitionInflater.from(this).inflateTransition(R.transition.activity_fade);
            getWindow().setEnterTransition(fade);
        }
        // Expects the extras vid, arr and pos, and getInt returns 0 for any of vid or pos that is
        // absent.
        this.extras = getIntent().getExtras();
        this.displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        // vid 1 means arr is a Gson list of ImageItem. Any other value means arr holds URLs
        // separated by semicolons, each trimmed, and with vid 3 each one is prefixed with a fixed
        // server base. For example, "a.jpg; b.jpg" yields two items.
        if (this.extras.getInt("vid") == 1) {
            this.gson = new Gson();
            this.itemListType = new ItemListTypeToken().getType();
            this.items = (ArrayList) this.gson.fromJson(this.extras.getString("arr"), this.itemListType);
        } else {
            for (String url : this.extras.getString("arr").split(";")) {
                if (this.extras.getInt("vid") == 3) {
                    this.items.add(new ImageItem("", "", "http://server.example/" + url.trim(), 1));
                } else {
                    this.items.add(new ImageItem("", "", url.trim(), 1));
                }
            }
        }
        // The title is 1-based, so pos 0 with 5 items reads 1, the localized "of", then 5.
        this.toolbar.setTitle((this.extras.getInt("pos") + 1) + " " + getString(R.string.of) + " " + this.items.size());
        this.mCustomPagerAdapter = new CustomPagerAdapter(this, this.pagerMode);
        this.mViewPager = (ViewPager) findViewById(R.id.pager);
        this.mViewPager.setAdapter(this.mCustomPagerAdapter);
        // The adapter must be set before jumping to pos, or there is no page to select.
        this.mViewPager.setCurrentItem(this.extras.getInt("pos"));
        this.mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Keeps the title in step with swipes, using the same 1-based format.
            public void onPageSelected(int position) {
                ShowImage.this.toolbar.setTitle((position + 1) + " " + ShowImage.this.getString(R.string.of) + " " + ShowImage.this.items.size());
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the home-as-up arrow, finishes the activity.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
