/*
 * Posts content notifications once more than a day has passed since the stored "last_enter" time.
 * onReceive chooses by device language and day of month between a fixed reminder and, for Russian
 * and English only, a Volley request that returns a JSON array of posts. A post without images
 * goes straight to showNotification; a post with images first has its first image downloaded by
 * LoadImage and is then shown as a big-picture notification. Both paths share the "last_id_post"
 * preference to avoid repeating a post, and both read the context and prefs fields that onReceive
 * sets first.
 */
package com.brivovia.android.notifi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.brivovia.android.MainActivity;
import com.brivovia.android.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReciverServ extends BroadcastReceiver {
    Intent intent;
    Context context;
    /**
     * title and text hold the post being parsed; each item overwrites them, and a field that is
     * absent or null in an item keeps the previous item's value.
     */
    private String title, text;
    SharedPreferences prefs;
    /**
     * last_id is the id of the post being handled; getData resets it to 0, and 0 makes
     * showNotification skip its repeat check.
     */
    private int last_id;
    /**
     * Sent as the lang query parameter: 2 for Russian devices, 1 for English.
     */
    private int lang;


    final String LOG_TAG = "myLogs";

    /**
     * A new RequestQueue is made on each call and stopped in both the success and the error
     * listener, so it serves exactly one request.
     */
    private void getData() {
        last_id = 0;
        final RequestQueue queue = Volley.newRequestQueue(context);

        // The d parameter is the current time in whole seconds, e.g. 90,500 ms becomes 90.
        long current_date = Calendar.getInstance().getTimeInMillis()
                / 1000L;
        String url ="https://www.news-service.example/notifi.php?lang=" + lang + "&d=" + current_date;
        JsonArrayRequest jsObjRequest = new JsonArrayRequest
                (url, new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        queue.stop();
                        // An empty array shows nothing.
                        if (response.length() > 0) {
                            try {
                                for (int i = 0; i < response.length(); i++) {

                                    JSONObject c = response.getJSONObject(i);

                                    if (!c.isNull("title"))
                                        title = c.getString("title");

                                    if (!c.isNull("descr"))
                                        text = Html.fromHtml(c.getString("descr")).toString();

                                    if (!c.isNull("id"))
                                        last_id = c.getInt("id");

                                    if (!c.isNull("imgs")) {
                                        String s = c.getString("imgs");
                                        // imgs is a semicolon-separated list, and only its first
                                        // entry, trimmed of surrounding spaces, is downloaded,
                                        // e.g. " a.png ; b.png" loads "a.png".
                                        String[] arr = s.split(";");
                                        for (int ii = 0; ii < arr.length; ii++) {
                                            arr[ii] = arr[ii].trim();
                                        }
                                        if (arr.length > 0) {
                                            LoadImage load = new LoadImage();
                                              // The download runs asynchronously. LoadImage keeps
                                              // the title, text and last_id this item had when it
                                              // was created.
                                              load.execute(arr[0]);
                                        }
                                    }else{
                                        // This item's "id" has already been read above, so the
                                        // comparison uses this item's last_id.
                                        showNotification(title, text);
                                    }

                                }
                            } catch (JSONException e) {
                                // A malformed item ends the loop; items before it have already
                                // been posted or handed to LoadImage.
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or parse error nothing is shown.
                        queue.stop();
                    }
                }
                );
        queue.add(jsObjRequest);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // last_enter defaults to 0, so with no stored value the check always passes. 86,400,000 ms
        // is 24 hours: a last_enter of 10:00 today lets the body run only from 10:00 tomorrow.
        long lastEnter = prefs.getLong("last_enter", 0);
        if (lastEnter + 86400000 < Calendar.getInstance().getTimeInMillis()) {
            // context is kept in a field because getData, showNotification and LoadImage read it
            // later, on the asynchronous paths after onReceive has returned.
            this.context = context;
            this.intent = intent;
            Calendar c2 = Calendar.getInstance();
            // Russian and English devices get the fixed reminder on the 14th and 28th and fetched
            // posts on other days, with the language also choosing lang.
            if (Locale.getDefault().getLanguage().equals("ru")) {
                if (c2.get(Calendar.DAY_OF_MONTH) == 14 || c2.get(Calendar.DAY_OF_MONTH) == 28) {
                    showNotification(context.getString(R.string.app_name), context.getString(R.string.do_note));
                } else if (c2.get(Calendar.DAY_OF_MONTH) == 14 && c2.get(Calendar.DAY_OF_MONTH) == 28) {

                } else {
                    lang = 2;
                    getData();
                }
            } else if (Locale.getDefault().getLanguage().equals("en")) {
                if (c2.get(Calendar.DAY_OF_MONTH) == 14 || c2.get(Calendar.DAY_OF_MONTH) == 28) {
                    showNotification(context.getString(R.string.app_name), context.getString(R.string.do_note));
                } else if (c2.get(Calendar.DAY_OF_MONTH) == 14 && c2.get(Calendar.DAY_OF_MONTH) == 28) {

                } else {
                    lang = 1;
                    getData();
                }
            } else {
                // Other languages never fetch posts; they only get the fixed reminder on the 7th,
                // 14th, 21st and 28th.
                if (c2.get(Calendar.DAY_OF_MONTH) == 7 || c2.get(Calendar.DAY_OF_MONTH) == 14 || c2.get(Calendar.DAY_OF_MONTH) == 21 || c2.get(Calendar.DAY_OF_MONTH) == 28) {
                    showNotification(context.getString(R.string.app_name), context.getString(R.string.do_note));
                }
            }
        }
    }

    /**
     * Posts a text notification that opens MainActivity with action "data". last_id_post stores
     * only the most recent id, so an id shown two posts earlier would be shown again.
     */
    final void showNotification(String title, String text) {
        // The id is stored with commit() before posting, so a second call with the same last_id
        // shows nothing, except for the fixed reminder, whose last_id is 0.
        if (last_id == 0 || prefs.getInt("last_id_post", -1) != last_id) {
            prefs.edit().putInt("last_id_post", last_id).commit();

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // On API 26 and above "channel1" is registered at low importance on every call;
            // registering an existing channel id again does not change its importance.
            if (Build.VERSION.SDK_INT >= 26) {
                String CHANNEL_ID = "channel1";
                CharSequence name = context.getString(R.string.app_name);
                String description = "description";
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setDescription(description);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            Intent intent2 = new Intent(context, MainActivity.class);
            intent2.setAction("data");
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent2, 0);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context)
                            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                            .setContentTitle(title)
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(pi)
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.ic_stat_notifi);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("channel1");
                builder.setOnlyAlertOnce(true);
            }
            // Texts over 120 characters are cut to their first 120 plus "... ", e.g. a
            // 200-character text shows 124 characters, and the expanded BigTextStyle shows the
            // same cut text. A null text takes the else branch and leaves the body empty.
            if (text != null && text.length() > 120) {
                builder.setContentText(text.substring(0, 120) + "... ").
                        setTicker(text.substring(0, 120) + "... ").
                        setStyle(new NotificationCompat.BigTextStyle().bigText(text.substring(0, 120) + "... "));
            } else {
                builder.setContentText(text).
                        setTicker(text);
            }


            // The notification id is random in 0 to 999, so two posts drawing the same number
            // replace one another.
            int n3 = new Random().nextInt(1000);
            mNotificationManager.notify(n3, builder.build());
        }
    }

    /**
     * Downloads one image off the main thread and, when it decodes, posts the captured post as a
     * big-picture notification that opens MainActivity with action "post".
     */
    class LoadImage extends AsyncTask<String, String, Bitmap> {
        private final String title = ReciverServ.this.title, text = ReciverServ.this.text;
        private final int last_id = ReciverServ.this.last_id;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Bitmap doInBackground(String... args) {
            Bitmap bitmap = null;
            try {
                // Any exception, such as a failed connection or a failed cast, is printed and
                // leaves bitmap null.
                InputStream in = (InputStream) new URL(args[0]).getContent();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    // The stream is closed in finally whether or not decoding succeeds.
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap image) {

            // There is no last_id == 0 exception here, unlike showNotification: a post whose id
            // equals the stored last_id_post, or whose image failed to download or decode, shows
            // nothing.
            if (prefs.getInt("last_id_post", -1) != last_id && image != null) {
                prefs.edit().putInt("last_id_post", last_id).commit();

                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= 26) {
                    String CHANNEL_ID = "channel1";
                    CharSequence name = context.getString(R.string.app_name);
                    String description = "description";
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                    mChannel.setDescription(description);
                    mNotificationManager.createNotificationChannel(mChannel);
                }

                // shorten long texts to 120 characters
                String summary = text != null && text.length() > 120 ? text.substring(0, 120) + "... " : text;

                Intent intent = new Intent(context, MainActivity.class);
                intent.setAction("post");
                PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context)
                                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                                .setContentTitle(title)
                                .setStyle(new NotificationCompat.BigPictureStyle()
                                        .bigPicture(image).setSummaryText(summary))
                                .setContentText(summary)
                                .setTicker(title)
                                .setWhen(System.currentTimeMillis())
                                .setPriority(Notification.PRIORITY_MAX)
                                .setContentIntent(pi)
                                .setAutoCancel(true)
                                .setSmallIcon(R.drawable.ic_stat_notifi);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId("channel1");
                    builder.setOnlyAlertOnce(true);
                }

                int n3 = new Random().nextInt(1000);
                // getNotification() builds the same Notification as build(); the id is again
                // random in 0 to 999.
                mNotificationManager.notify(n3, builder.getNotification());
            }
        }
    }
}
