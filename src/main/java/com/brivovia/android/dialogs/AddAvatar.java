/*
 * Lets the user pick one image, with the camera offered, and uploads it as the user's avatar,
 * closing itself after every outcome. onCreate opens the picker. onActivityResult passes the
 * chosen file path to upload, which sends a Volley form POST while a blocking progress dialog is
 * shown. The request body is built only when Volley asks getParams for it: the image is read,
 * turned upright using its EXIF orientation, scaled and base64-encoded there. Both listeners stop
 * the queue, dismiss the dialog and call finish, so the activity never stays open without a
 * dialog.
 */
package com.brivovia.android.dialogs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brivovia.android.Constants;
import com.brivovia.android.R;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the forum avatar: picks one image, uploads it (base64 JPEG, at most 500 px) for the
 * signed-in forum user and stores the returned link as pref "photo". The profile screen reloads
 * when it comes back to the front.
 */
public class AddAvatar extends AppCompatActivity {
    /**
     * Request code that onActivityResult checks to know the result came from this picker.
     */
    private static final int RC_CODE_PICKER = 2001;
    private static final String AVATAR_URL = "https://api.example/set_avatar.php";
    private SharedPreferences sp;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The picker is launched only on first creation; after a recreation the picker is already
        // showing and its result still comes back here, so launching again would open a second
        // one.
        if (savedInstanceState == null) {
            ImagePicker.create(this).single().showCamera(true).start(RC_CODE_PICKER);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code, missing data or an empty list all fall through
        // to finish, so no empty screen is left behind.
        if (requestCode == RC_CODE_PICKER && resultCode == RESULT_OK && data != null) {
            List<Image> images = ImagePicker.getImages(data);
            if (images.size() > 0) {
                upload(images.get(0).getPath());
                return;
            }
        }
        finish();
    }

    final void upload(final String path) {
        // Not cancelable, so the dialog stays up until one of the two listeners dismisses it.
        final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.please_wait), false, false);
        // Defaults to 0 when no user is stored; the same id goes into the file name, id_user and
        // the secure hash.
        final int id = sp.getInt("user_id", 0);
        final RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, AVATAR_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A new queue is made for each upload, so each listener stops its own queue once
                // the single request is done.
                queue.stop();
                progress.dismiss();
                try {
                    JSONObject obj = new JSONObject(response);
                    // The link is saved only when "response" is true; a false flag or unparseable
                    // JSON leaves the stored photo unchanged, and the activity closes either way.
                    if (obj.getBoolean("response")) {
                        sp.edit().putString("photo", obj.getString("link")).commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                progress.dismiss();
                Toast.makeText(AddAvatar.this, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
                finish();
            }
        }) {
            @Override
            public final Map<String, String> getParams() {
                Map<String, String> params = new Hashtable<>();
                int orientation = ExifInterface.ORIENTATION_UNDEFINED;
                try {
                    // If EXIF cannot be read the orientation stays ORIENTATION_UNDEFINED, which
                    // rotateBitmap then receives along with the 500 size limit.
                    orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, orientation);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Bitmap bm = Constants.rotateBitmap(BitmapFactory.decodeFile(path), 500, orientation);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // JPEG at quality 80; the bytes are base64-encoded with the DEFAULT flag, which
                // inserts line breaks into the text.
                bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
                params.put("image", Base64.encodeToString(out.toByteArray(), Base64.DEFAULT));
                // The UUID loses its four hyphens, giving 32 hex characters; for user 42 the name
                // looks like 42_ followed by those 32 characters and .jpeg.
                params.put("name", id + "_" + UUID.randomUUID().toString().replaceAll("-", "") + ".jpeg");
                params.put("id_user", "" + id);
                params.put("email", sp.getString("drive", ""));
                // Derived from the stored "drive" value, a fixed string and the user id, so the
                // same user always sends the same value.
                params.put("secure", Constants.md5(sp.getString("drive", "") + "YOUR_SECRET_SALT" + id));
                return params;
            }
        };
        queue.add(request);
    }
}
