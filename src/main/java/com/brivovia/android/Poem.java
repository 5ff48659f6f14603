/*
 * Shows a scrollable list of poem cards read from the app's assets, with a category picker, a
 * filter picker and a bookmark view backed by the SQLite table LIKE_POEM. onCreateView restores
 * the chosen category ("kat") and filter ("kat2") from the default SharedPreferences and starts
 * MyTask. MyTask works off the UI thread: it picks an asset folder plus matching image and title
 * string arrays, reads each poem, and checks LIKE_POEM for a matching row. Its onPostExecute then
 * swaps the six parallel lists that PoemsAdapter binds by index. The bookmark menu item switches
 * between that asset list and the LIKE_POEM rows, newest first, and the like button on each card
 * inserts or deletes a row.
 */
package com.brivovia.android;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.android.holders.PoemsViewHolder;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Must be hosted by MainActivity: onAttach casts the context to it, and the adapter uses the
 * mainActivity field for colours and inflation while MyTask uses it for assets.
 */
public class Poem extends Fragment
{

    /**
     * Labels from R.array.list_poem for the category dialog, indexed by kat, so a stored kat must
     * be a valid index into this array.
     */
    String[] categoryTitles;
    MainActivity mainActivity;

    private static final int HIDE_THRESHOLD = 10;

    /**
     * Index n of each of these six lists describes the nth card. MyTask.onPostExecute replaces the
     * list objects, while bookmark mode clears and refills them in place.
     */
    ArrayList<String> poemTexts = new ArrayList<>();
    ArrayList<String> categoryKeys = new ArrayList<>();
    ArrayList<Integer> positions = new ArrayList<>();
    ArrayList<String> titles = new ArrayList<>();
    ArrayList<String> links = new ArrayList<>();
    ArrayList<Boolean> likes = new ArrayList<>();
    /**
     * Folder name under poems/ for the current load; loadPoems overwrites it from the background
     * thread before readPoemText builds paths from it.
     */
    public String str_kat = "barto";
    /**
     * kat is the category index and kat2 the filter index, both persisted under the same
     * preference keys; loadPoems consults the filter only when the category is 0.
     */
    public int kat = 0, kat2 = 0;
    RecyclerView recyclerView;
    /**
     * 0 while the asset list is shown, 1 while the bookmark list is shown; onOptionsItemSelected
     * flips it.
     */
    int bookmarkMode = 0;
    /**
     * Shared handle that is fetched from DatabaseManager2.openDatabase before each query or write
     * and released with closeDatabase afterwards.
     */
    SQLiteDatabase database;
    /**
     * Filter labels from R.array.list_poem_filter, indexed by kat2.
     */
    private String[] list2;
    private View root;
    private PoemsAdapter adapter;
    /**
     * Kept so onOptionsItemSelected can swap the bookmark icon later; it stays null until
     * onCreateOptionsMenu has run.
     */
    Menu optionsMenu;

    /**
     * Builds the path poems/<str_kat>/<i>.txt, so with str_kat "barto" and i 3 it opens
     * poems/barto/3.txt. It copies the stream byte by byte into a buffer. A failure to open
     * propagates as IOException, while a failure during reading is printed and the bytes read so
     * far are returned.
     */
    final String readPoemText(int i) throws IOException {

        InputStream open = getContext().getAssets().open("poems/" + this.str_kat + "/" + i + ".txt");
        System.out.println(open);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {

            while (true) {
                // InputStream.read returns -1 only at end of stream; every other value is one byte
                // (0 to 255).
                int read = open.read();
                if (read == -1) {
                    break;
                }

                byteArrayOutputStream.write(read);

            }
            open.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
        return byteArrayOutputStream.toString();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the hosting Activity is not a MainActivity.
        if (context instanceof Activity) {
            mainActivity = (MainActivity) context;
        }
    }

    private MyTask mt;
    private int actionBarHeight;
    private SharedPreferences sp;
    String[] imageUrls;
    String[] poemTitles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be called.
        setHasOptionsMenu(true);


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // R.menu.audio supplies the bookmark item that is looked up here and again in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.audio, menu);
        this.optionsMenu = menu;

        MenuItem item = menu.findItem(R.id.bookmark);
        Drawable icon = item.getIcon();
        // mutate gives this icon its own drawable state, so the white tint does not spread to
        // other users of the same drawable.
        icon.mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
        item.setIcon(icon);


    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {


        this.root = layoutInflater.inflate(R.layout.poem, viewGroup, false);
        this.sp = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Has to run before the first DatabaseManager2.getInstance call, which happens in the
        // MyTask started at the end of this method.
        DatabaseManager2.initializeInstance(new DbBookmark(getContext()));


        this.kat = this.sp.getInt("kat", 0);
        this.kat2 = this.sp.getInt("kat2", 0);
        // The stored kat indexes this array directly, so a saved value outside its range would
        // throw here.
        this.categoryTitles = mainActivity.getResources().getStringArray(R.array.list_poem);
        ((TextView) root.findViewById(R.id.t_ll)).setText(this.categoryTitles[this.sp.getInt("kat", 0)]);

        // The filter row ll2 only makes sense for category 0, because that is the only category in
        // which loadPoems reads the filter.
        if (sp.getInt("kat", 0) > 0) {
            ((LinearLayout) this.root.findViewById(R.id.ll2)).setVisibility(View.GONE);
        } else {
            ((LinearLayout) this.root.findViewById(R.id.ll2)).setVisibility(View.VISIBLE);
        }

        ((LinearLayout) this.root.findViewById(R.id.ll)).getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.light_gray), PorterDuff.Mode.MULTIPLY);

        ((LinearLayout) this.root.findViewById(R.id.ll)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Category dialog: picking entry i updates the label and the filter row's
                // visibility, saves both indexes and reloads the list.
                AlertDialog.Builder builder = new AlertDialog.Builder(Poem.this.getContext());

                builder.setItems(Poem.this.categoryTitles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        ((TextView) Poem.this.root.findViewById(R.id.t_ll)).setText(Poem.this.categoryTitles[i]);

                        if (i > 0) {
                            ((LinearLayout) Poem.this.root.findViewById(R.id.ll2)).setVisibility(View.GONE);

                        } else {
                            ((LinearLayout) Poem.this.root.findViewById(R.id.ll2)).setVisibility(View.VISIBLE);

                        }

                        // kat2 is left as it was, so switching back to category 0 brings back the
                        // last filter chosen.
                        kat = i;

                        // Both keys are written so the next onCreateView restores the same
                        // selection.
                        sp.edit().putInt("kat", kat).commit();
                        sp.edit().putInt("kat2", kat2).commit();
                        // A new task is created on each choice because an AsyncTask instance can
                        // only be executed once.
                        mt = new MyTask(kat, kat2);
                        mt.execute();


                    }

                });
                builder.create().show();
            }
        });

        // The saved kat2 indexes this array directly to set the filter label.
        list2 = getContext().getResources().getStringArray(R.array.list_poem_filter);
        ((TextView) this.root.findViewById(R.id.t_ll2)).setText(list2[this.sp.getInt("kat2", 0)]);


        ((LinearLayout) this.root.findViewById(R.id.ll2)).getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.light_gray), PorterDuff.Mode.MULTIPLY);


        ((LinearLayout) this.root.findViewById(R.id.ll2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Poem.this.getContext());
                builder.setItems(Poem.this.list2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Filter dialog: entry i becomes kat2, and kat is kept so the reload uses
                        // the current category.
                        kat2 = i;
                        ((TextView) Poem.this.root.findViewById(R.id.t_ll2)).setText(Poem.this.list2[kat2]);

                        // kat is saved again unchanged alongside the new filter value.
                        Poem.this.sp.edit().putInt("kat", Poem.this.kat).commit();
                        Poem.this.sp.edit().putInt("kat2", Poem.this.kat2).commit();
                        Poem.this.mt = new MyTask(Poem.this.kat, Poem.this.kat2);
                        Poem.this.mt.execute();


                    }
                });
                android.support.v7.app.AlertDialog create = builder.create();
                create.show();


            }
        });


        recyclerView = (RecyclerView) this.root.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        this.recyclerView.setLayoutManager(layoutManager);
        // The list's own size does not depend on its contents, so RecyclerView can skip a
        // re-measure when items change.
        this.recyclerView.setHasFixedSize(true);
        adapter = new PoemsAdapter();


        this.recyclerView.setAdapter(adapter);

        // Card holding both pickers; the scroll listener below slides it up out of view and back
        // down.
        final CardView scrollCard = (CardView) this.root.findViewById(R.id.scroll);

        // hides the filter card while scrolling down and shows it again when scrolling up or at the top
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {


            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Whenever the first item is visible the card is shown, no matter how much scroll
                // has built up.
                if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0) {
                    if (!Poem.this.controlsVisible) {
                        scrollCard.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
                        Poem.this.controlsVisible = true;

                    }
                } else if (Poem.this.scrolledDistance > 10 && Poem.this.controlsVisible) {
                    // Hides the card once the downward scroll collected while it was visible
                    // passes 10 px; translating by its own height moves it fully above its spot.
                    // The counter resets so the next change starts from 0.
                    scrollCard.animate().translationY(-(float) scrollCard.getHeight()).setInterpolator(new AccelerateInterpolator(2));
                    Poem.this.controlsVisible = false;
                    Poem.this.scrolledDistance = 0;

                } else if (Poem.this.scrolledDistance < -10 && !Poem.this.controlsVisible) {
                    // Mirror case: an upward scroll of more than 10 px collected while the card
                    // was hidden shows it again.
                    scrollCard.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
                    Poem.this.controlsVisible = true;
                    Poem.this.scrolledDistance = 0;

                }
                // dy is only counted in the direction that can change the state: downward while
                // the card is visible, upward while it is hidden. With the card visible and dy 4
                // on each event, the total reads 4, 8 and 12 after three events, and the fourth
                // event hides the card.
                if ((!Poem.this.controlsVisible || dy <= 0) && (Poem.this.controlsVisible || dy >= 0)) {
                    return;
                }
                Poem.this.scrolledDistance = Poem.this.scrolledDistance + dy;

            }
        });


        this.mt = new MyTask(this.sp.getInt("kat", 0), this.sp.getInt("kat2", 0));
        this.mt.execute();
        return this.root;
    }

    /**
     * Signed pixel total of the counted scroll since the last show or hide; controlsVisible tracks
     * whether the picker card is in view.
     */
    private int scrolledDistance = 0;
    private boolean controlsVisible = true;

    /**
     * Raw AsyncTask that loads one category/filter pair, fixed at construction, into its own
     * lists; onPostExecute runs on the UI thread and hands those lists to the fragment.
     */
    class MyTask extends AsyncTask {
        int category, filter;
        // Filled off the UI thread and handed to the fragment's lists in onPostExecute.
        ArrayList<String> newTexts = new ArrayList<>();
        ArrayList<String> newKeys = new ArrayList<>();
        ArrayList<Integer> newPositions = new ArrayList<>();
        ArrayList<String> newTitles = new ArrayList<>();
        ArrayList<String> newLinks = new ArrayList<>();
        ArrayList<Boolean> newLikes = new ArrayList<>();

        public MyTask(int category, int filter) {
            this.category = category;
            this.filter = filter;
        }


        @Override
        protected Object doInBackground(Object[] params) {
            // loadPoems always returns null; its results live in the task's list fields.
            return loadPoems();
        }


        /**
         * Maps (category, filter) to a folder name plus image and title string arrays, writing the
         * fragment fields str_kat, imageUrls and poemTitles. Any pair not covered by a case leaves
         * those fields as the last load set them.
         */
        private Void loadPoems() {

            // Category 0 has eleven sub-folders chosen by filter 0 to 10; categories 1 and 2 each
            // map to one folder and ignore the filter.
            switch (category) {
                case 0:

                    switch (filter)
                    {
                        case 0:
                            str_kat = "barto";
                            imageUrls = getContext().getResources().getStringArray(R.array.barto_img);
                            poemTitles = getContext().getResources().getStringArray(R.array.barto_title);
                            break;
                        case 1:
                            str_kat = "berestov";
                            imageUrls = getContext().getResources().getStringArray(R.array.berestov_img);
                            poemTitles = getContext().getResources().getStringArray(R.array.berestov_title);
                            break;

                        case 2:
                            str_kat = "zima";
                            imageUrls = getContext().getResources().getStringArray(R.array.zima_img);
                            poemTitles = getContext().getResources().getStringArray(R.array.zima_title);
                            break;
                        case 3:
                            str_kat = "vesna";
                            imageUrls = getContext().getResources().getStringArray(R.array.vesna_img);
                            poemTitles = getContext().getResources().getStringArray(R.array.vesna_title);
                            break;
                        case 4:
                            str_kat = "leto";
                            imageUrls = getContext().getResources().getStringArray(R.array.leto_img);
                            poemTitles = getContext().getResources().getStringArray(R.array.leto_title);
                            break;
                        case 5:
                            str_kat = "osen";
                            imageUrls = getContext().getResources().getStringArray(R.array.osen_img);
                            poemTitles = getContext().getResources().getStringArray(R.array.osen_title);
                            break;
                        case 6:
                            str_kat = "mama";
                            imageUrls = getContext().getResources().getStringArray(R.array.mama_img);
                            poemTitles = getContext().getResources().getStringArray(R.array.mama_title);
                            break;
                        case 7:
                            str_kat = "papa";
                            imageUrls = getContext().getResources().getStringArray(R.array.papa_img);
                            poemTitles = getContext().getResources().getStringArray(R.array.papa_title);
                            break;
                        case 8:
                            str_kat = "baba";
                            imageUrls = getContext().getResources().getStringArray(R.array.baba_img);
                            poemTitles = getContext().getResources().getStringArray(R.array.baba_title);
                            break;
                        case 9:
                            str_kat = "deda";
                            imageUrls = getContext().getResources().getStringArray(R.array.deda_img);
                            poemTitles = getContext().getResources().getStringArray(R.array.deda_title);
                            break;
                        case 10:
                            str_kat = "new_year";
                            imageUrls = getContext().getResources().getStringArray(R.array.new_year_img);
                            poemTitles = getContext().getResources().getStringArray(R.array.new_year_title);
                            break;


                    }
                    break;
                case 1:
                    str_kat = "poteski";
                    imageUrls = getContext().getResources().getStringArray(R.array.poteski_img);
                    poemTitles = getContext().getResources().getStringArray(R.array.poteski_title);
                    break;

                case 2:
                    str_kat = "chisto";
                    imageUrls = getContext().getResources().getStringArray(R.array.chisto_img);
                    poemTitles = getContext().getResources().getStringArray(R.array.chisto_title);
                    break;

            }
            // Emptied so each load starts with empty lists.
            newTexts.clear();
            newLikes.clear();
            newLinks.clear();
            newTitles.clear();
            newKeys.clear();
            newPositions.clear();
            try {
                // The listing is only used for its size: entry i is read as i.txt, so poem files
                // must be named 0.txt up to count minus one.
                String[] list = mainActivity.getAssets().list("poems/" + str_kat);
                for (int i = 0; i < list.length; i++) {
                    newKeys.add(str_kat);
                    newPositions.add(i);
                    // Html.fromHtml parses any markup in the file, and toString keeps only the
                    // plain text.
                    newTexts.add(Html.fromHtml(readPoemText(i)).toString());


                        // The database is opened and released once per poem.
                        database = DatabaseManager2.getInstance().openDatabase();
                        // A poem counts as liked if LIKE_POEM has a row whose KAT equals the
                        // folder name and whose POS equals the poem's index; the folder name is
                        // bound as an argument while the index is appended to the clause as a
                        // number.
                        Cursor cursor = database.query("LIKE_POEM", null, "KAT=? AND POS=" + String.valueOf(i), new String[]{str_kat}, null, null, null);


                        // moveToFirst returns true only when at least one row matched.
                        if (cursor.moveToFirst()) {
                            newLikes.add(true);
                        } else {
                            newLikes.add(false);
                        }
                cursor.close();
                DatabaseManager2.getInstance().closeDatabase();

                }
            } catch (Exception e) {
                // Any exception ends the loop early and is only printed; the lists keep whatever
                // was added before it.
                e.printStackTrace();
            }

            // Links and titles come from the resource arrays, so their lengths follow those arrays
            // and not the number of asset files.
            newLinks = new ArrayList<String>(Arrays.asList(imageUrls));
            newTitles = new ArrayList<String>(Arrays.asList(poemTitles));
            return null;

        }

        @Override
        protected void onPostExecute(Object ob) {
            super.onPostExecute((Void) ob);

            // The references are swapped rather than copied, so the adapter reads the new data as
            // soon as it is notified.
            poemTexts = newTexts;
            likes = newLikes;
            links = newLinks;
            titles = newTitles;
            categoryKeys = newKeys;
            positions = newPositions;

            // The fragment may have been detached while the task ran; without this check, touching
            // views or getString would fail.
            if (isAdded()) {
                Poem.this.adapter.notifyDataSetChanged();
                // The empty message depends on the length of the title array, not on how many poem
                // files were read.
                if (poemTitles.length > 0) {
                    ((TextView) Poem.this.root.findViewById(R.id.no)).setVisibility(View.GONE);
                } else {
                    ((TextView) Poem.this.root.findViewById(R.id.no)).setVisibility(View.VISIBLE);
                    ((TextView) Poem.this.root.findViewById(R.id.no)).setText(getString(R.string.no_poem));
                }
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }


    /**
     * Binds cards straight from the fragment's parallel lists; the item count follows poemTexts,
     * so every other list needs at least as many entries.
     */
    public class PoemsAdapter extends RecyclerView.Adapter<PoemsViewHolder> {
        public int getItemCount() {
            return Poem.this.poemTexts.size();
        }


        public void onBindViewHolder(final PoemsViewHolder holder, final int position) {

            // When there are no titles the holder is left as it was, so a recycled card keeps its
            // earlier content.
            if (titles.size() > 0) {

                holder.title.setText(titles.get(position));
                // Long texts get a preview of the first 180 characters plus "... " and a read-more
                // button. A 250-character poem shows 180 characters, while one of exactly 180 is
                // shown in full.
                if (poemTexts.get(position).length() > 180) {
                    holder.read_more.setVisibility(View.VISIBLE);
                    holder.body.setText(poemTexts.get(position).substring(0, 180) + "... ");

                } else {
                    holder.body.setText(poemTexts.get(position));
                    holder.read_more.setVisibility(View.GONE);

                }
                // Expands only this holder; when the view is recycled, binding runs again and the
                // text is cut back to the preview.
                holder.read_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.body.setText(poemTexts.get(position));
                        holder.read_more.setVisibility(View.GONE);
                    }
                });


                // The image link for this card, which Fresco loads into holder.img through the
                // controller built below.
                final Uri uri = Uri.parse(links.get(position));

                BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        Fresco.getImagePipeline().isInBitmapMemoryCache(uri);

                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {

                    }


                };
                // Local thumbnail previews let Fresco show a thumbnail first when the URI points
                // to a local file.
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setLocalThumbnailPreviewsEnabled(true).build();


                AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder().setImageRequest(request).setControllerListener(listener).build();

                // Any exception from setController is swallowed, so the share and like buttons
                // below still get bound.
                try {
                    holder.img.setController(draweeController);
                } catch (Exception e) {
                }


                // Sends the full poem text, not the preview, as a plain-text ACTION_SEND intent.
                holder.share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, poemTexts.get(position));
                        startActivity(shareIntent);
                    }
                });


                // The icon, label and tint follow the in-memory likes flag for this card.
                if (likes.get(position)) {
                    holder.like.setImageResource(R.drawable.ic_favorite_black_24dp);
                    holder.like_text.setText(R.string.unlike);
                    holder.like.setColorFilter(ContextCompat.getColor(mainActivity, R.color.colorAccent));

                } else {
                    holder.like.setColorFilter(ContextCompat.getColor(mainActivity, R.color.icon_color3));
                    holder.like.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                    holder.like_text.setText(R.string.like);
                }


                // Toggles the like: it deletes the matching row or inserts a new one, then updates
                // the icon and the likes flag so later binds show the same state.
                holder.like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        database = DatabaseManager2.getInstance().openDatabase();
                        if (likes.get(position)) {

                            // Uses this card's own categoryKeys and positions entries instead of
                            // str_kat, so it also works in bookmark mode, where cards can come
                            // from different folders.
                            database.delete("LIKE_POEM", "KAT=? AND POS=" + String.valueOf(positions.get(position)), new String[]{categoryKeys.get(position)});

                            holder.like.setColorFilter(ContextCompat.getColor(mainActivity, R.color.icon_color3));
                            holder.like.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                            holder.like_text.setText(R.string.like);
                            likes.set(position, false);

                        } else {


                            Calendar myCal = Calendar.getInstance();
                            ContentValues contentValues = new ContentValues();
                            // The row stores everything needed to rebuild the card in bookmark
                            // mode without reading the asset file again.
                            contentValues.put("KAT", categoryKeys.get(position));
                            contentValues.put("POS", positions.get(position));
                            // Time of the like in milliseconds; the bookmark query sorts by DAT
                            // descending, so the newest bookmark comes first.
                            contentValues.put("DAT", myCal.getTimeInMillis());
                            contentValues.put("TITLE", titles.get(position));
                            contentValues.put("CONTENT", poemTexts.get(position));
                            contentValues.put("LINK", links.get(position));
                            database.insert("LIKE_POEM", null, contentValues);

                            holder.like.setImageResource(R.drawable.ic_favorite_black_24dp);
                            holder.like_text.setText(R.string.unlike);
                            holder.like.setColorFilter(ContextCompat.getColor(mainActivity, R.color.colorAccent));
                            likes.set(position, true);


                        }

                        DatabaseManager2.getInstance().closeDatabase();


                    }
                });


            }

        }

        public PoemsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Each card is inflated from R.layout.item_poem with the host activity's inflater and
            // wrapped in a PoemsViewHolder.
            return new PoemsViewHolder(LayoutInflater.from(Poem.this.mainActivity).inflate(R.layout.item_poem, viewGroup, false));
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The bookmark item is the only one handled here: any other item returns false so other
     * handlers can process it.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.bookmark:
                // Scrolls back to the top so the list that replaces the current one starts at its
                // first card.
                recyclerView.scrollToPosition(0);
                // Clears the same list objects the adapter reads. Both branches below first fill
                // them with bookmarks, and when bookmark mode is being left, MyTask then replaces
                // them with the asset list.
                poemTexts.clear();
                likes.clear();
                links.clear();
                titles.clear();
                categoryKeys.clear();
                positions.clear();

                database = DatabaseManager2.getInstance().openDatabase();
                // Reads every LIKE_POEM row, ordered by DAT from newest to oldest.
                Cursor cursorx = database.query("LIKE_POEM", null, null, null, null, null, "DAT DESC");


                if (cursorx.moveToFirst()) {
                    do {

                        // Columns are read by index: 1 fills categoryKeys, 2 positions, 4 titles,
                        // 5 texts and 6 links, so these indexes must match the LIKE_POEM column
                        // order.
                        poemTexts.add(cursorx.getString(5));
                        // Every bookmarked row is a liked poem, so its flag is always true.
                        likes.add(true);
                        links.add(cursorx.getString(6));
                        titles.add(cursorx.getString(4));
                        categoryKeys.add(cursorx.getString(1));
                        positions.add(cursorx.getInt(2));
                    } while (cursorx.moveToNext());
                }
                cursorx.close();

                adapter.notifyDataSetChanged();

                if (bookmarkMode == 0) {
                    //book stuff is on
                    bookmarkMode = 1;

                    // The picker card is hidden in this mode, so the list drops its padding.
                    recyclerView.setPadding(0,0,0,0);
                    MenuItem bookmarkItem = optionsMenu.findItem(R.id.bookmark);
                    Drawable icon1 = getResources().getDrawable(R.drawable.ic_bookmark_black_24dp);
                    icon1.mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                    bookmarkItem.setIcon(icon1);

                    ((CardView) root.findViewById(R.id.scroll)).setVisibility(View.GONE);

                    // The empty message here reflects the number of bookmark rows read.
                    if (poemTexts.size() > 0) {
                        ((TextView) root.findViewById(R.id.no)).setVisibility(View.GONE);
                    } else {
                        ((TextView) root.findViewById(R.id.no)).setVisibility(View.VISIBLE);
                        ((TextView) root.findViewById(R.id.no)).setText(getString(R.string.no_bookmarks));
                    }
                } else {
                    //book stuff is off

                    //get the action bar height
                    final TypedValue tv = new TypedValue();
                    // Resolves the theme's action bar height to pixels; if the attribute is not
                    // found, the previous actionBarHeight (0 at first) is kept.
                    if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                    }


                    // Top padding matches the resolved action bar height, and the bottom padding
                    // is 16 raw pixels, not dp.
                    recyclerView.setPadding(0, actionBarHeight, 0, 16);

                    ((CardView) root.findViewById(R.id.scroll)).setVisibility(View.VISIBLE);
                    bookmarkMode = 0;
                    MenuItem bookmarkItem = optionsMenu.findItem(R.id.bookmark);
                    Drawable icon1 = getResources().getDrawable(R.drawable.ic_bookmark_border_black_24dp);
                    icon1.mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                    bookmarkItem.setIcon(icon1);
                    // Reloads the asset list for the current kat and kat2, replacing the bookmark
                    // rows loaded above.
                    mt = new MyTask(kat, kat2);
                    mt.execute();
                }
                // Pairs with the openDatabase call made before the query, in both branches.
                DatabaseManager2.getInstance().closeDatabase();

                return true;
        }
        return false;
    }
}
