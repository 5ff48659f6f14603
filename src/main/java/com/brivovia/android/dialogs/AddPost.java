/*
 * Provides the screen for composing a forum post: the user enters a title and body, picks a
 * category, inserts links and attaches photos. Each picked photo is rotated by its EXIF
 * orientation, JPEG-encoded and uploaded as Base64 right away. The server's link and name and the
 * local file path are appended to three parallel lists that drive the thumbnail grid and stay
 * index-aligned. Removing a thumbnail, pressing back or choosing any menu item other than send
 * asks the server to delete uploaded files. Sending posts the collected fields, then on success
 * notifies subscribers, updates local SQLite rows and subscribes to the new post's topic.
 */
package com.brivovia.android.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.R;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPost extends AppCompatActivity {

    private RequestQueue mRequestQueue;
    /**
     * categoryId is the spinner position, where 0 means no category and the post goes to cityId
     * instead; both start from the launching intent's "vid" and "city" extras.
     */
    int categoryId, cityId;
    String body;
    Toolbar toolbar;
    ProgressDialog progressDialog;
    Bundle extras;
    private static final int RC_CODE_PICKER = 2000;
    private Adapter adapter;
    private Spinner spin;
    /**
     * 2 when the device language is Russian, otherwise 1; sent as "lang" and built into the
     * notification topic.
     */
    int language = 1;
    RecyclerView recyclerView;
    EditText titleEdit, bodyEdit;
    private SharedPreferences sp;
    private DB db;
    private SQLiteDatabase database;
    /**
     * URLs entered through the link dialog; on send each "[link:url]" marker in the body is
     * swapped for an anchor tag.
     */
    ArrayList<String> linkList = new ArrayList<>();
    /**
     * The picker's current selection, passed back to the picker as its preselection and pruned
     * when a thumbnail is deleted.
     */
    public ArrayList<Image> images = new ArrayList<>();
    /**
     * imagePaths, imageNames and localPaths are parallel: entry i of each describes the same
     * uploaded photo (server link, server file name, device path), so additions and removals must
     * touch all three at the same index.
     */
    ArrayList<String> imagePaths = new ArrayList<>();
    ArrayList<String> imageNames = new ArrayList<>();
    ArrayList<String> localPaths = new ArrayList<>();
    private String UPLOAD_URL = "http://forum-app.example/uploadImage.php";
    private String DELETE_URL = "http://forum-app.example/deleteImage.php";
    private String ADD_URL = "http://forum-app.example/add_post.php";

    private String KEY_IMAGE = "image";
    private String KEY_NAME = "name";
    private String[] categories;
    private String[] titles;
    /**
     * Cleared while an add-post request is in flight so a second tap on send does nothing until a
     * response or error arrives.
     */
    boolean canSubmit = true;

    /**
     * Uploads one device image; the request body is built in getParams when Volley runs the
     * request, not at this call.
     */
    private void uploadImage(final String imagePath) {
        // Non-cancelable dialog, so each selected image shows its own dialog until its reply or
        // error arrives.
        final ProgressDialog pd = ProgressDialog.show(this, "Uploading...", "Please wait...", false, false);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, UPLOAD_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        pd.dismiss();
                        try {
                            JSONObject obj = new JSONObject(s);
                            //true - status upload image
                            if (obj.getBoolean("response")) {
                                // Only a successful upload adds an entry; appending to all three
                                // lists together keeps them aligned, and the adapter refresh shows
                                // the new thumbnail.
                                imagePaths.add(obj.getString("link"));
                                imageNames.add(obj.getString("name"));
                                localPaths.add(imagePath);
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            // A reply that is not the expected JSON adds nothing and shows a
                            // generic server error toast.
                            e.printStackTrace();
                            Toast.makeText(AddPost.this, getString(R.string.server_err), Toast.LENGTH_LONG).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        pd.dismiss();
                        try {
                            Toast.makeText(AddPost.this, volleyError.getMessage() != null ? volleyError.getMessage() : volleyError.toString(), Toast.LENGTH_LONG).show();
                        } catch (Exception ignored) {
                        }
                    }
                }) {
            @Override
            public final Map<String, String> getParams() {
                try {
                    Bitmap bm;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    ExifInterface ei = null;
                    try {
                        ei = new android.support.media.ExifInterface(imagePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The orientation tag, or ORIENTATION_UNDEFINED when absent, is passed to
                    // Constants.rotateBitmap together with the decoded bitmap.
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED);
                    bm = Constants.rotateBitmap(BitmapFactory.decodeFile(imagePath, options), 1000, orientation);
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    // Re-encoded as JPEG at quality 80 whatever the source format, then turned
                    // into Base64 text for the form field.
                    bm.compress(Bitmap.CompressFormat.JPEG, 80, bao);
                    byte[] ba = bao.toByteArray();
                    Calendar calendar = Calendar.getInstance();
                    String image = Base64.encodeToString(ba, Base64.DEFAULT);
                    // Unique name from the stored user id plus a dashless random UUID, for example
                    // user 15 gives "15_" followed by 32 hex digits and ".jpeg"; with no stored id
                    // it starts with "0_".
                    String name = sp.getInt("user_id", 0) + "_" + UUID.randomUUID().toString().replaceAll("-", "") + ".jpeg";
                    Map<String, String> params = new Hashtable<String, String>();
                    params.put(KEY_IMAGE, image);
                    params.put(KEY_NAME, name);
                    // Server folder by year, month and day; Calendar months count from 0, so March
                    // appears as 2 in the path.
                    params.put("dir", "uploads_image/" + calendar.get(Calendar.YEAR) + "/" + calendar.get(Calendar.MONTH) + "/" + calendar.get(Calendar.DATE));
                    return params;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while preparing the image is rethrown unchecked from getParams.
                    throw new IllegalStateException(e);
                }
            }
        };

        RequestQueue requestQueue = mRequestQueue;
        requestQueue.add(stringRequest);
    }

    /**
     * Asks the server to delete the uploaded image at index. With delete true the local entries
     * are removed once the server answers; with false only the server request is made, as when
     * leaving the screen.
     */
    final void deleteImage(final int index, final boolean delete) {
        // Path and name are captured now because the lists may shift before the response arrives.
        final String deletePath = imagePaths.get(index);
        final String deleteName = imageNames.get(index);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, DELETE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // The index is looked up again by path rather than reusing index, since
                        // earlier deletions may have moved the entry; -1 means it is already gone
                        // and nothing changes.
                        int i = imagePaths.indexOf(deletePath);
                        if (delete && i >= 0) {
                            imagePaths.remove(i);
                            imageNames.remove(i);
                            String localPath = localPaths.remove(i);
                            // Also drops the matching picker Image, so reopening the picker does
                            // not preselect the removed photo.
                            for (int j = 0; j < images.size(); j++) {
                                if (localPath.equals(images.get(j).getPath())) {
                                    images.remove(j);
                                    break;
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        try {
                            Toast.makeText(AddPost.this, volleyError.getMessage() != null ? volleyError.getMessage() : volleyError.toString(), Toast.LENGTH_LONG).show();
                        } catch (Exception ignored) {
                        }
                    }
                }) {
            @Override
            public final Map<String, String> getParams() {

                Map<String, String> params = new Hashtable<>();
                params.put("id", "" + sp.getInt("user_id", 0));
                params.put("path", deletePath);
                params.put("name", deleteName);
                return params;
            }
        };

        RequestQueue requestQueue = mRequestQueue;
        requestQueue.add(stringRequest);

    }

    public boolean isDeviceOnline() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Online means an active network that reports itself connected; the server itself is not
        // contacted.
        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picker results are handled only when the picker returned OK and the device is online;
        // offline, the selection is dropped after the toast.
        if (resultCode == Activity.RESULT_OK)
            if (!isDeviceOnline()) {
                Toast.makeText(this, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
            } else {
                if (requestCode == RC_CODE_PICKER && resultCode == RESULT_OK && data != null) {
                    // Replaces the whole selection with the picker's list, which includes earlier
                    // picks because start passes them as origin.
                    images = (ArrayList<Image>) ImagePicker.getImages(data);
                    for (int i = 0; i < images.size(); i++) {
                        // Skips paths already uploaded so only newly added photos are sent;
                        // picking A and B, then A, B and C, uploads only C the second time.
                        if (!localPaths.contains(images.get(i).getPath()))
                            uploadImage(images.get(i).getPath());
                    }
                }
            }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Deletes every uploaded file on the server without touching the local lists (delete
        // false), since the post is being abandoned.
        if (imagePaths.size() > 0) {
            for (int i = 0; i < imagePaths.size(); i++)
                deleteImage(i, false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_post);
        spin = findViewById(R.id.spinner);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (Locale.getDefault().getLanguage().equals("ru"))
            language = 2;
        else language = 1;
        // Sets up the shared database manager that the send handler opens after a successful post.
        DatabaseManager.initializeInstance(new DB(this));
        categories = getResources().getStringArray(R.array.cat_forum);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        toolbar.setTitle(getString(R.string.add_article));
        // One queue for every request on this screen, created before any upload can be started.
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());


        recyclerView = findViewById(R.id.recycler);
        // Two-column grid of uploaded thumbnails, backed by imagePaths.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);


        extras = getIntent().getExtras();
        if (extras != null) {
            categoryId = extras.getInt("vid", 0);
            cityId = extras.getInt("city", 0);
            // Preselects the category from the extras; position 0 stands for no category.
            spin.setSelection(categoryId);
        }

        titleEdit = findViewById(R.id.title);
        bodyEdit = findViewById(R.id.body);
        ImageView photo = findViewById(R.id.photo);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                start();
            }
        });

        ImageView add_link = findViewById(R.id.add_link);
        add_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AddPost.this);
                builder.setTitle(getString(R.string.add_link));
                LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                final View linkView = inflater.inflate(R.layout.add_link, null);
                builder.setView(linkView)
                        // Add action buttons
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String url = ((EditText) linkView.findViewById(R.id.link)).getText().toString();
                                // Blank input is ignored; otherwise the URL is remembered and a
                                // marker appended to the body, so body "Hi" and url x become "Hi
                                // [link:x]".
                                if (url.trim().length() > 0) {
                                    linkList.add(url);
                                    bodyEdit.setText(bodyEdit.getText() + " [link:" + url + "]");
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.create();
                builder.show();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_post, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Send needs a connection, a non-blank title and body, no request in flight, and
            // either a category or a city; otherwise the tap does nothing.
            case R.id.send:
                if (isDeviceOnline()) {
                    body = bodyEdit.getText().toString();
                    categoryId = spin.getSelectedItemPosition();
                    if (!titleEdit.getText().toString().trim().equals("") &&
                            !bodyEdit.getText().toString().trim().equals("") && canSubmit && (categoryId != 0 || cityId != 0)) {
                        // Each remembered URL's marker becomes an anchor with the URL as href and
                        // text; markers the user deleted from the body are simply not found.
                        if (linkList.size() > 0)
                            for (int i = 0; i < linkList.size(); i++)
                                body = body.replace("[link:" + linkList.get(i) + "]", "<a href='" + linkList.get(i) + "'>" + linkList.get(i) + "</a>");
                        canSubmit = false;
                        final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.add_post), getString(R.string.please_wait), false, false);
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, ADD_URL,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String s) {
                                        canSubmit = true;
                                        dialog.dismiss();
                                        try {
                                            JSONObject obj = new JSONObject(s);
                                            // A true "response" means the post was created and
                                            // "id_post" holds its id; otherwise "text" carries a
                                            // message shown in a dialog.
                                            if (obj.getBoolean("response")) {
                                                String topic;
                                                // With no category the topic is the city's, e.g.
                                                // city 7 gives "/topics/post_city_7"; otherwise
                                                // language and category, e.g. language 2 and
                                                // category 3 give "/topics/post_2_1_3".
                                                if (categoryId == 0)
                                                    topic = ("/topics/post_city_" + cityId);
                                                else
                                                    topic = ("/topics/post_" + language + "_1_" + categoryId);

                                                // Fire-and-forget notification carrying the post id,
                                                // title, category label and the stored "drive" value
                                                // as email.
                                                send_message("send_notifi_forum.php", obj.getInt("id_post") + "", titleEdit.getText().toString(), categories[categoryId], sp.getString("drive", ""), topic, "1");
                                                database = DatabaseManager.getInstance().openDatabase();
                                                // Bumps the local post count of the chosen category
                                                // and sets the "update" flag in preferences.
                                                database.execSQL("UPDATE FORUM SET TOTAL=TOTAL+1  WHERE VID=" + categoryId);
                                                sp.edit().putBoolean("update", true).commit();
                                                ContentValues cv = new ContentValues();
                                                // Records the new post in FORUM_NOTIFI with VID 2,
                                                // its server id and its title.
                                                cv.put("VID", 2);
                                                cv.put("ID_POST", obj.getInt("id_post"));
                                                cv.put("TITLE", titleEdit.getText().toString());
                                                database.insert("FORUM_NOTIFI", null, cv);
                                                DatabaseManager.getInstance().closeDatabase();
                                                finish();
                                                // Subscribes this device to the new post's own
                                                // topic.
                                                FirebaseMessaging.getInstance().subscribeToTopic("/topics/post_id_" + obj.getInt("id_post"));
                                            } else {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(AddPost.this);
                                                builder.setMessage(obj.getString("text"));
                                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                });
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(AddPost.this, getString(R.string.server_err), Toast.LENGTH_LONG).show();
                                        }

                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        // Re-enables send so the user can try again.
                                        canSubmit = true;
                                        try {
                                            Toast.makeText(AddPost.this, volleyError.getMessage() != null ? volleyError.getMessage() : volleyError.toString(), Toast.LENGTH_LONG).show();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }) {
                            @Override
                            public final Map<String, String> getParams() {
                                // Joins the image links; i is always below the size inside the
                                // loop, so every link gets a trailing semicolon, e.g. "a;b;", and
                                // the value is empty when nothing was uploaded.
                                String imgs = "";
                                for (int i = 0; i < imagePaths.size(); i++)
                                    imgs = imgs + (i <= imagePaths.size() ? imagePaths.get(i) + ";" : imagePaths.get(i));
                                String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                Map<String, String> params = new Hashtable<>();
                                params.put("id_user", "" + sp.getInt("user_id", 0));
                                params.put("title", titleEdit.getText().toString());
                                // descr carries the body with Java string escaping, descr2 the
                                // same text unescaped.
                                params.put("descr", StringEscapeUtils.escapeJava(body));
                                params.put("descr2", body);
                                params.put("imgs", imgs);
                                // The city is sent only when no category was chosen; otherwise
                                // "0".
                                params.put("city", categoryId == 0 ? "" + cityId : "0");
                                params.put("vid", "" + categoryId);
                                params.put("lang", "" + language);
                                params.put("anonym", "" + (((CheckBox) findViewById(R.id.anonym)).isChecked() ? 1 : 0));
                                // "secure" is an MD5 of the stored "drive" value, a constant
                                // string and the user id.
                                params.put("secure", Constants.md5(sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER" + sp.getInt("user_id", 0)));
                                params.put("email", sp.getString("drive", ""));
                                params.put("title_notifi", categories[categoryId]);
                                params.put("device_id", android_id);
                                return params;
                            }
                        };
                        RequestQueue requestQueue = mRequestQueue;
                        // Retry policy with an initial timeout of 0, one retry and the default
                        // backoff multiplier.
                        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                                0,
                                1,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        requestQueue.add(stringRequest);
                    }
                } else
                    Toast.makeText(this, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
                return true;

            // Any other item, including the close icon in the toolbar, abandons the post: uploaded
            // files are deleted on the server and the screen finishes.
            default:
                if (imagePaths.size() > 0) {
                    for (int i = 0; i < imagePaths.size(); i++)
                        deleteImage(i, false);
                }
                finish();
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Posts the given fields to the named script on the server; replies and errors are both
     * ignored.
     */
    public void send_message(final String name, final String id, final String message, final String title, final String email, final String topic, final String vid) {
        String REGISTER_URL_R = "http://www.forum-app.example/" + name;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, REGISTER_URL_R,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            public final Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", id);
                params.put("m", message);
                params.put("t", title);
                params.put("vid", vid);
                params.put("email", email);
                params.put("topic", topic);
                return params;
            }

        };
        mRequestQueue.add(stringRequest);
    }


    /**
     * Renders one cell per entry in imagePaths; it reads the activity's lists and keeps none of
     * its own.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {
        Uri imageUri = null;

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_img, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // Thumbnails load from the server link, not the local file, so a photo appears only
            // after its upload succeeded.
            imageUri = Uri.parse("http://forum-app.example/" + imagePaths.get(position));
            holder.img.setImageURI(imageUri);

            holder.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is fixed at bind time; the size check avoids an out-of-range call
                    // if the list shrank before the tap.
                    if (imagePaths.size() > position)
                        deleteImage(position, true);
                }
            });
        }

        @Override
        public int getItemCount() {
            return imagePaths.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public SimpleDraweeView img;
            public ImageView del;

            public MyViewHolder(View view) {
                super(view);
                img = view.findViewById(R.id.img);
                del = view.findViewById(R.id.del);
            }
        }
    }

    /**
     * Opens a multi-select picker limited to four images, with camera and the current selection
     * preselected; the result arrives in onActivityResult under RC_CODE_PICKER.
     */
    public void start() {
        ImagePicker.create(this)
                .folderMode(true) // set folder mode
                .folderTitle("Folder") // folder selection title
                .imageTitle("Tap to select") // image selection title
                .multi() // multi mode
                .limit(4) // max images can be selected
                .showCamera(true) // show camera or not
                .imageDirectory("Camera") // directory name for captured image
                .origin(images) // original selected images
                .start(RC_CODE_PICKER);
    }
}
