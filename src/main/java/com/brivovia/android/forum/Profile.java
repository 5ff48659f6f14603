/*
 * Shows a forum user's profile inside a UserProfile activity and, when the profile is the viewer's
 * own, lets the viewer edit it. onCreateView decides whose profile to show from the host intent or
 * from stored preferences, then wires either the edit dialogs or the mail and call buttons.
 * onStart fetches the profile as a JSON array and fills the views. Each text, city and children
 * edit is sent as a form POST with id_user, email and secure fields built from preferences, and
 * the profile views change only after the server answers with a true "response". The children list
 * lives in babies: showBabyDialog and BabyAdapter change it, saveBabies uploads it as JSON, and
 * refreshBabyViews draws it with ages from getAge.
 */
package com.brivovia.android.forum;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brivovia.android.Constants;
import com.brivovia.android.Items.BabyInfo;
import com.brivovia.android.R;
import com.brivovia.android.Utils;
import com.brivovia.android.VolleyCallback;
import com.brivovia.android.VolleyCallbackError;
import com.brivovia.android.dialogs.AddAvatar;
import com.brivovia.android.holders.BabyForumViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is kept in plain fields that the nested listeners and callbacks read and write. rootView,
 * preferences, my_id, isOwnProfile and mRequestQueue are assigned in onCreateView, and every
 * listener and onStart assume they are already set.
 */
public class Profile extends Fragment {
    int startIndex = 1;
    SharedPreferences preferences;
    /**
     * Id of the user whose profile is shown. It is used in the load URL, in the id_user field of
     * every POST and in the secure field.
     */
    int my_id;
    View rootView;
    private Type type_baby;
    /**
     * Phone number of another user, filled by onStart and read by the call button. It stays "" for
     * the viewer's own profile.
     */
    public String tel = "";
    /**
     * Public email of another user, filled by onStart and read by the write button. It stays ""
     * for the viewer's own profile.
     */
    public String mail = "";
    /**
     * Chooses between the editable branch and the read-only branch in onCreateView. It also
     * controls whether onStart fills tel and mail and caches the avatar link.
     */
    boolean isOwnProfile = true;
    /**
     * Shown when loading the profile fails, whether by a network error or by JSON that cannot be
     * read. It is hidden after a successful parse.
     */
    private LinearLayout conn;
    /**
     * List shared by BabyAdapter, refreshBabyViews, showBabyDialog and saveBabies. onStart
     * replaces it whole when the profile has baby_info.
     */
    ArrayList<BabyInfo> babies = new ArrayList<>();
    private Bundle bundle;
    private Gson gson;
    UserProfile activity;
    private VolleyCallback voll;
    private VolleyCallbackError voll2;
    /**
     * All requests in this fragment go through this single queue, which onCreateView creates again
     * each time the view is built.
     */
    private RequestQueue mRequestQueue;

    /**
     * Stores the host only when the context is an Activity, and casts it to UserProfile, so a host
     * of another class makes the cast throw. onCreateView casts getContext() the same way to read
     * the intent extras.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (UserProfile) context;
        }
    }

    /**
     * Builds an age label from the years and months of the period only. Weeks and days are
     * dropped, so "2 years, 3 months, 1 week" gives "2" + god string + " 3" + mes string.
     */
    private String getAge(Period period) {
        String age = "";

        int years = period.getYears();
        int months = period.getMonths();

        // Three bands. Years 1 to 4 give years with R.string.god plus months. Years below 1,
        // including negative ones, give months only, so 7 months gives "7" + mes string. Years 5
        // or more give years with R.string.let plus months.
        if (years > 0 && years < 5)
            age = years + getString(R.string.god) + " " + months + getString(R.string.mes);
        else if (years < 5)
            age = months + getString(R.string.mes);
        else if (years >= 5)
            age = years + getString(R.string.let) + " " + months + getString(R.string.mes);

        return age;
    }

    /**
     * Marks the fragment as taking part in the options menu. No menu callback is overridden in
     * this class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.profile, container, false);
        // Default preferences of the host. This class reads "user_id" and "drive" from them and
        // writes "display_name" and "photo".
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        gson = new Gson();

        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds BabyInfo
        // objects instead of a list of generic maps.
        type_baby = new TypeToken<ArrayList<BabyInfo>>() {
        }.getType();

        // The extras come from the intent that started the host UserProfile activity.
        bundle = ((UserProfile) getContext()).getIntent().getExtras();
        if (bundle != null) {
            my_id = bundle.getInt("id", 0);
            // getBoolean returns false when "flag" is absent. A bundle with only an id therefore
            // shows a read-only profile, and a missing id gives user 0.
            isOwnProfile = bundle.getBoolean("flag");
        } else {
            // Without extras the stored user id is shown as the viewer's own, editable profile.
            my_id = preferences.getInt("user_id", 0);
            isOwnProfile = true;
        }

        // onStart runs after onCreateView in the fragment lifecycle, so the queue exists before
        // the profile request is added.
        mRequestQueue = Volley.newRequestQueue(getContext());

        conn = (LinearLayout) rootView.findViewById(R.id.conn);

        // Own profile: every editable row gets a dialog. Each dialog's OK button posts one field
        // and then updates the matching view pair.
        if (isOwnProfile) {

            // Tapping the avatar opens AddAvatar. This fragment reads the avatar link back only
            // when onStart loads the profile.
            rootView.findViewById(R.id.image).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(activity, AddAvatar.class));
                }
            });

            // The about dialog starts from the text currently shown in about2. about2 holds the
            // text and about is the placeholder shown when it is empty.
            rootView.findViewById(R.id.edit_about).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
                    // A null parent is used because the view is handed to the dialog builder,
                    // which attaches it.
                    View dialogLayout = inflater.inflate(R.layout.dialog_about, null);
                    ((EditText) dialogLayout.findViewById(R.id.about)).setText(((TextView) rootView.findViewById(R.id.about2)).getText());
                    builder.setView(dialogLayout);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Surrounding whitespace is trimmed, so an entry of only spaces is
                            // sent as "" and clears the field.
                            final String text = ((EditText) dialogLayout.findViewById(R.id.about)).getText().toString().trim();
                            // escapeJava turns control characters into escape sequences: a typed
                            // line break becomes the two characters backslash and n. onStart
                            // reverses this with unescapeJava when it shows "about".
                            final String text_set = StringEscapeUtils.escapeJava(text);
                            // The last two false arguments make the dialog determinate and not
                            // cancelable. It stays up until one of the two listeners below
                            // dismisses it.
                            final ProgressDialog progress2 = ProgressDialog.show(activity, null, getString(R.string.please_wait), false, false);

                            StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/set_about.php", new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Dismissed before parsing, so the progress dialog closes even
                                    // when the body is not valid JSON.
                                    progress2.dismiss();
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        // getBoolean throws when "response" is missing or cannot
                                        // be read as a boolean. The catch then leaves the views
                                        // unchanged.
                                        boolean resp = jsonObject.getBoolean("response");

                                        if (resp) {
                                            // escapeJava of an empty string is empty, so this test
                                            // matches the trimmed input. The unescaped text is
                                            // shown, not the escaped copy.
                                            if (text_set.length() > 0) {
                                                ((TextView) rootView.findViewById(R.id.about2)).setVisibility(View.VISIBLE);
                                                ((TextView) rootView.findViewById(R.id.about)).setVisibility(View.GONE);
                                                ((TextView) rootView.findViewById(R.id.about2)).setText(text);
                                            } else {
                                                ((TextView) rootView.findViewById(R.id.about2)).setVisibility(View.GONE);
                                                ((TextView) rootView.findViewById(R.id.about)).setVisibility(View.VISIBLE);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    progress2.dismiss();
                                    try {
                                        // Uses the error message when there is one and the error's
                                        // toString otherwise. Any exception from showing the toast
                                        // is swallowed.
                                        Toast.makeText(activity, error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }) {
                                @Override
                                public final Map<String, String> getParams() {

                                    // Hashtable rejects null values. The "" defaults on the
                                    // preference reads keep every value a string.
                                    Map<String, String> params = new Hashtable<String, String>();
                                    params.put("text", text_set);
                                    // Concatenation with "" turns the int id into its decimal
                                    // string, for example 42 becomes "42".
                                    params.put("id_user", "" + my_id);
                                    params.put("email", preferences.getString("drive", ""));
                                    // secure is whatever Constants.md5 returns for the stored
                                    // "drive" value, then a fixed string, then the id. With id 42
                                    // the input ends in the fixed string followed by "42". The
                                    // same recipe is repeated in every POST in this class.
                                    params.put("secure", Constants.md5(preferences.getString("drive", "") + "YOUR_SECRET_SALT" + my_id));

                                    return params;

                                }

                            };
                            // Volley delivers both the response and the error on the main thread,
                            // so the listeners can touch views directly.
                            mRequestQueue.add(stringRequest);

                        }
                    });
                    // The cancel listener is empty. The AlertDialog closes itself after any button
                    // press.
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.create().show();
                }
            });
            // Same flow as the about dialog, but for the phone number, shown in phone2 with phone
            // as the placeholder.
            rootView.findViewById(R.id.edit_phone).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
                    View dialogLayout = inflater.inflate(R.layout.dialog_phone, null);
                    ((EditText) dialogLayout.findViewById(R.id.phone)).setText(((TextView) rootView.findViewById(R.id.phone2)).getText());
                    builder.setView(dialogLayout);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Not trimmed or escaped. An entry of only spaces is sent and shown as
                            // is, because its length is above zero.
                            final String text = ((EditText) dialogLayout.findViewById(R.id.phone)).getText().toString();
                            final ProgressDialog progress2 = ProgressDialog.show(activity, null, getString(R.string.please_wait), false, false);

                            StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/set_phone.php", new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    progress2.dismiss();
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        boolean resp = jsonObject.getBoolean("response");

                                        if (resp) {
                                            // An empty result shows the phone placeholder again,
                                            // but only after the server accepted the empty value.
                                            if (text.length() > 0) {
                                                ((TextView) rootView.findViewById(R.id.phone2)).setVisibility(View.VISIBLE);
                                                ((TextView) rootView.findViewById(R.id.phone)).setVisibility(View.GONE);
                                                ((TextView) rootView.findViewById(R.id.phone2)).setText(text);
                                            } else {
                                                ((TextView) rootView.findViewById(R.id.phone2)).setVisibility(View.GONE);
                                                ((TextView) rootView.findViewById(R.id.phone)).setVisibility(View.VISIBLE);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    progress2.dismiss();
                                    try {
                                        Toast.makeText(activity, error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }) {
                                @Override
                                public final Map<String, String> getParams() {

                                    Map<String, String> params = new Hashtable<String, String>();
                                    // The new number goes in "phone". "email" stays the stored
                                    // account value used for the secure field.
                                    params.put("phone", text);
                                    params.put("id_user", "" + my_id);
                                    params.put("email", preferences.getString("drive", ""));
                                    params.put("secure", Constants.md5(preferences.getString("drive", "") + "YOUR_SECRET_SALT" + my_id));

                                    return params;

                                }

                            };
                            mRequestQueue.add(stringRequest);

                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.create().show();
                }
            });
            // Same flow for the public email shown in email2. It is sent as "public_email", apart
            // from the "email" field that identifies the account.
            rootView.findViewById(R.id.edit_email).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
                    View dialogLayout = inflater.inflate(R.layout.dialog_email, null);
                    ((EditText) dialogLayout.findViewById(R.id.email)).setText(((TextView) rootView.findViewById(R.id.email2)).getText());
                    builder.setView(dialogLayout);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Not trimmed or escaped on the way out, while onStart unescapes
                            // "public_email" when it shows it.
                            final String text = ((EditText) dialogLayout.findViewById(R.id.email)).getText().toString();
                            final ProgressDialog progress2 = ProgressDialog.show(activity, null, getString(R.string.please_wait), false, false);

                            StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/set_email.php", new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    progress2.dismiss();
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        boolean resp = jsonObject.getBoolean("response");

                                        if (resp) {
                                            // Empty accepted input hides email2 and shows the
                                            // email placeholder.
                                            if (text.length() > 0) {
                                                ((TextView) rootView.findViewById(R.id.email2)).setVisibility(View.VISIBLE);
                                                ((TextView) rootView.findViewById(R.id.email)).setVisibility(View.GONE);
                                                ((TextView) rootView.findViewById(R.id.email2)).setText(text);
                                            } else {
                                                ((TextView) rootView.findViewById(R.id.email2)).setVisibility(View.GONE);
                                                ((TextView) rootView.findViewById(R.id.email)).setVisibility(View.VISIBLE);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    progress2.dismiss();
                                    try {
                                        Toast.makeText(activity, error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }) {
                                @Override
                                public final Map<String, String> getParams() {

                                    Map<String, String> params = new Hashtable<String, String>();
                                    params.put("public_email", text);
                                    params.put("id_user", "" + my_id);
                                    params.put("email", preferences.getString("drive", ""));
                                    params.put("secure", Constants.md5(preferences.getString("drive", "") + "YOUR_SECRET_SALT" + my_id));

                                    return params;

                                }

                            };
                            mRequestQueue.add(stringRequest);

                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.create().show();
                }
            });
            // The name dialog is filled from the name TextView. That view has no placeholder pair,
            // so it always shows the last accepted name.
            rootView.findViewById(R.id.edit_name).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
                    View dialogLayout = inflater.inflate(R.layout.dialog_name, null);
                    ((EditText) dialogLayout.findViewById(R.id.name)).setText(((TextView) rootView.findViewById(R.id.name)).getText());
                    builder.setView(dialogLayout);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            final String text = ((EditText) dialogLayout.findViewById(R.id.name)).getText().toString();
                            // Input that is empty after trimming is ignored without a message, and
                            // the dialog still closes. Other input is sent untrimmed.
                            if (text.trim().length() > 0) {
                                final ProgressDialog progress2 = ProgressDialog.show(activity, null, getString(R.string.please_wait), false, false);

                                StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/set_name.php", new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        progress2.dismiss();
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            boolean resp = jsonObject.getBoolean("response");

                                            if (resp) {
                                                ((TextView) rootView.findViewById(R.id.name)).setText(text);
                                                // commit writes display_name synchronously, so
                                                // anything that reads the preferences next sees the
                                                // new name.
                                                preferences.edit().putString("display_name", text).commit();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        progress2.dismiss();
                                        try {
                                            Toast.makeText(activity, error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }) {
                                    @Override
                                    public final Map<String, String> getParams() {

                                        Map<String, String> params = new Hashtable<String, String>();
                                        params.put("name", text);
                                        params.put("id_user", "" + my_id);
                                        params.put("email", preferences.getString("drive", ""));
                                        params.put("secure", Constants.md5(preferences.getString("drive", "") + "YOUR_SECRET_SALT" + my_id));

                                        return params;
                                    }
                                };
                                mRequestQueue.add(stringRequest);
                            }
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.create().show();
                }
            });
            // Opens a dialog listing the children with edit and delete buttons per row, plus an
            // add button.
            rootView.findViewById(R.id.edit_baby).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
                    View dialogLayout = inflater.inflate(R.layout.dialog_list_baby, null);
                    builder.setView(dialogLayout);

                    RecyclerView list = (RecyclerView) dialogLayout.findViewById(R.id.list);
                    list.setLayoutManager(new LinearLayoutManager(activity));
                    // A new adapter is made for each opening, and the field keeps the latest one.
                    // saveBabies calls notifyDataSetChanged on this field, and every path that
                    // reaches saveBabies starts inside this dialog, after this assignment.
                    babyAdapter = new BabyAdapter();
                    list.setAdapter(babyAdapter);
                    // The list's own size does not depend on its contents, which lets RecyclerView
                    // skip relayout of the whole list when items change.
                    list.setHasFixedSize(true);

                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    // The neutral button closes the list dialog and opens an empty child dialog. A
                    // null argument means a new entry.
                    builder.setNeutralButton(getString(R.string.add), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showBabyDialog(null);
                        }
                    });
                    builder.create().show();
                }
            });
            // The city is chosen in two steps: a GeoNames search on the typed text, then a pick
            // list of the results. Only the picked entry is posted.
            rootView.findViewById(R.id.edit_city).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
                    final View dialogLayout = inflater.inflate(R.layout.dialog_live_city, null);
                    builder.setView(dialogLayout);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            String text = ((EditText) dialogLayout.findViewById(R.id.city)).getText().toString();
                            final ProgressDialog progress2 = ProgressDialog.show(getContext(), null, getString(R.string.please_wait), false, false);

                            // If encoding failed the request would go to an empty URL. UTF-8 is a
                            // charset every Java platform must support, so the catch is not
                            // reached.
                            String url = "";
                            try {
                                // The typed text is trimmed and URL-encoded into q, and maxRows
                                // caps the reply at 10 places.
                                url = "http://api.geonames.org/searchJSON?formatted=true&q=" + URLEncoder.encode(text.trim(), "UTF-8") + "&maxRows=10&lang=ru&username=YOUR_GEONAMES_USERNAME&cities=cities1000";
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            // A null body makes this a GET request whose reply is parsed as one
                            // JSON object.
                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(final JSONObject jsn) {
                                    try {
                                        progress2.dismiss();
                                        final JSONArray jsonArray = jsn.getJSONArray("geonames");
                                        // Four parallel lists: position i in each describes the
                                        // same place, so the index picked in the list dialog
                                        // selects the matching city, country and id.
                                        final List<String> list = new ArrayList<String>();
                                        final List<String> city = new ArrayList<String>();
                                        final List<String> country = new ArrayList<String>();
                                        final List<Integer> geonameid = new ArrayList<Integer>();
                                        // totalResultsCount counts all matches, while the loop
                                        // covers only the returned rows. 25 matches give a count
                                        // of 25 but at most 10 rows.
                                        if (jsn.getInt("totalResultsCount") > 0) {
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                                city.add(jsonObject.getString("name"));
                                                country.add(jsonObject.getString("countryName"));
                                                // The label shown is "country, name, adminName1".
                                                // Only country and city are stored and later shown,
                                                // as "country, city".
                                                list.add(jsonObject.getString("countryName") + ", " + jsonObject.getString("name") + ", " + jsonObject.getString("adminName1"));
                                                geonameid.add(jsonObject.getInt("geonameId"));
                                            }
                                            final CharSequence[] items = list.toArray(new String[list.size()]);

                                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                            builder.setTitle(getString(R.string.choise_list));
                                            // item is the tapped position in items, which is the
                                            // same index into city, country and geonameid.
                                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int item) {

                                                    final ProgressDialog progress3 = ProgressDialog.show(getContext(), null, getString(R.string.please_wait), false, false);
                                                    StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/set_city.php", new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String response) {
                                                            progress3.dismiss();
                                                            try {
                                                                JSONObject jsonObject = new JSONObject(response);
                                                                boolean resp = jsonObject.getBoolean("response");

                                                                if (resp) {
                                                                    ((TextView) rootView.findViewById(R.id.city2)).setVisibility(View.VISIBLE);
                                                                    ((TextView) rootView.findViewById(R.id.city)).setVisibility(View.GONE);
                                                                    ((TextView) rootView.findViewById(R.id.city2)).setText(country.get(item) + ", " + city.get(item));
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }, new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            progress3.dismiss();
                                                            try {
                                                                Toast.makeText(getContext(), error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                                                            } catch (Exception ignored) {
                                                            }
                                                        }
                                                    }) {
                                                        @Override
                                                        public final Map<String, String> getParams() {

                                                            Map<String, String> params = new Hashtable<String, String>();
                                                            // getParams runs when Volley builds the body,
                                                            // reading the lists captured by this closure at the
                                                            // chosen index.
                                                            params.put("country", country.get(item));
                                                            params.put("city", city.get(item));
                                                            params.put("geonameid", geonameid.get(item) + "");
                                                            params.put("id_user", "" + my_id);
                                                            params.put("email", preferences.getString("drive", ""));
                                                            params.put("secure", Constants.md5(preferences.getString("drive", "") + "YOUR_SECRET_SALT" + my_id));

                                                            return params;

                                                        }
                                                    };
                                                    mRequestQueue.add(stringRequest);
                                                }
                                            });
                                            builder.create().show();
                                        } else {
                                            // A count of zero shows the typed text followed by the
                                            // not-found message, and nothing is posted.
                                            Toast.makeText(getContext(), text + getString(R.string.city_not_found), Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        // A JSON error also dismisses the progress dialog. On
                                        // success it was already dismissed at the top of the try.
                                        e.printStackTrace();
                                        progress2.dismiss();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A failed search only closes the progress dialog, with no
                                    // message.
                                    progress2.dismiss();
                                }
                            });

                            mRequestQueue.add(jsonObjectRequest);

                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.create().show();
                }
            });
        } else {
            // Someone else's profile: the edit controls' parent views become INVISIBLE, which
            // keeps their layout space. The email and phone rows and the divider are removed
            // entirely.
            rootView.findViewById(R.id.backg).setVisibility(View.GONE);
            ((View) rootView.findViewById(R.id.edit_about).getParent()).setVisibility(View.INVISIBLE);
            ((View) rootView.findViewById(R.id.edit_baby).getParent()).setVisibility(View.INVISIBLE);
            ((View) rootView.findViewById(R.id.edit_city).getParent()).setVisibility(View.INVISIBLE);
            ((View) rootView.findViewById(R.id.edit_name).getParent()).setVisibility(View.INVISIBLE);
            ((View) rootView.findViewById(R.id.edit_phone).getParent()).setVisibility(View.INVISIBLE);
            ((View) rootView.findViewById(R.id.edit_email).getParent()).setVisibility(View.INVISIBLE);

            rootView.findViewById(R.id.ll_email).setVisibility(View.GONE);
            rootView.findViewById(R.id.ll_phone).setVisibility(View.GONE);
            rootView.findViewById(R.id.line).setVisibility(View.GONE);

            // The write button reads mail when tapped, so it uses the value onStart filled in.
            // Before that it sends to an empty address.
            rootView.findViewById(R.id.write).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent email = new Intent(Intent.ACTION_SEND);
                    // message/rfc822 narrows the chooser to apps that handle email. The catch
                    // shows a message when no app matches.
                    email.setType("message/rfc822");
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
                    try {
                        startActivity(Intent.createChooser(email, "Send mail..."));
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed. tel is read when tapped.
            rootView.findViewById(R.id.call).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + tel));
                    startActivity(intent);
                }
            });
        }
        return rootView;
    }

    /**
     * The profile is fetched again on each start, so returning to this screen shows changes made
     * elsewhere, for example a new avatar.
     */
    @Override
    public void onStart() {
        super.onStart();

        String url = "http://api.example/get_profile.php?id=" + my_id;

        // Fills the views from the array. Each JSON field is applied only when present and not
        // null, so missing fields keep the views' current state.
        voll = new VolleyCallback() {
            @Override
            public void onSuccess(final JSONArray users) {
                try {
                    rootView.findViewById(R.id.nested).setVisibility(View.VISIBLE);
                    // An empty array fills nothing and never reveals the profile view, but the
                    // progress bar and the connection view are still hidden below.
                    if (users.length() > 0) {
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject json = users.getJSONObject(i);

                            if (!json.isNull("total_likes")) {
                                ((TextView) rootView.findViewById(R.id.total_like)).setText(json.getString("total_likes"));
                            }
                            if (!json.isNull("total_mess")) {
                                ((TextView) rootView.findViewById(R.id.total_mess)).setText(json.getString("total_mess"));
                            }
                            if (!json.isNull("total_thanks")) {
                                ((TextView) rootView.findViewById(R.id.total_thanks)).setText(json.getString("total_thanks"));

                                // Medal ladder, checked only when total_thanks is present. status
                                // 1 always shows the admin icon. Otherwise 10 to 24 thanks give
                                // medal3, 25 to 49 medal2, 50 to 99 medal1, 100 to 499 the trophy
                                // and 500 or more the crown, so 30 gives medal2. Below 10 the
                                // medal is hidden. A missing "status" throws into the catch.
                                if (json.getInt("status") == 1) {
                                    ((ImageView) rootView.findViewById(R.id.medal)).setVisibility(View.VISIBLE);
                                    ((ImageView) rootView.findViewById(R.id.medal)).setImageResource(R.drawable.admin);
                                } else if (json.getInt("total_thanks") >= 10 && json.getInt("total_thanks") < 25) {
                                    ((ImageView) rootView.findViewById(R.id.medal)).setVisibility(View.VISIBLE);
                                    ((ImageView) rootView.findViewById(R.id.medal)).setImageResource(R.drawable.medal3);
                                } else if (json.getInt("total_thanks") >= 25 && json.getInt("total_thanks") < 50) {
                                    ((ImageView) rootView.findViewById(R.id.medal)).setVisibility(View.VISIBLE);
                                    ((ImageView) rootView.findViewById(R.id.medal)).setImageResource(R.drawable.medal2);
                                } else if (json.getInt("total_thanks") >= 50 && json.getInt("total_thanks") < 100) {
                                    ((ImageView) rootView.findViewById(R.id.medal)).setVisibility(View.VISIBLE);
                                    ((ImageView) rootView.findViewById(R.id.medal)).setImageResource(R.drawable.medal1);
                                } else if (json.getInt("total_thanks") >= 100 && json.getInt("total_thanks") < 500) {
                                    ((ImageView) rootView.findViewById(R.id.medal)).setVisibility(View.VISIBLE);
                                    ((ImageView) rootView.findViewById(R.id.medal)).setImageResource(R.drawable.trophy);
                                } else if (json.getInt("total_thanks") >= 500) {
                                    ((ImageView) rootView.findViewById(R.id.medal)).setVisibility(View.VISIBLE);
                                    ((ImageView) rootView.findViewById(R.id.medal)).setImageResource(R.drawable.crown);
                                } else {
                                    ((ImageView) rootView.findViewById(R.id.medal)).setVisibility(View.GONE);
                                }
                            }

                            // City is shown only when both country and city are non-empty, as
                            // "country, city", matching the text the city dialog sets.
                            if (!json.isNull("country") && !json.isNull("city")) {
                                if (!json.getString("country").equals("") && !json.getString("city").equals("")) {
                                    ((TextView) rootView.findViewById(R.id.city2)).setVisibility(View.VISIBLE);
                                    ((TextView) rootView.findViewById(R.id.city)).setVisibility(View.GONE);
                                    ((TextView) rootView.findViewById(R.id.city2)).setText(json.getString("country") + ", " + json.getString("city"));
                                } else {
                                    ((TextView) rootView.findViewById(R.id.city2)).setVisibility(View.GONE);
                                    ((TextView) rootView.findViewById(R.id.city)).setVisibility(View.VISIBLE);
                                }
                            }

                            if (!json.isNull("name")) {
                                ((TextView) rootView.findViewById(R.id.name)).setText(json.getString("name"));
                            }
                            if (!json.isNull("about")) {
                                // The stored about text is unescaped, which reverses the
                                // escapeJava applied when it was saved.
                                if (!json.getString("about").equals("")) {
                                    ((TextView) rootView.findViewById(R.id.about)).setVisibility(View.GONE);
                                    ((TextView) rootView.findViewById(R.id.about2)).setVisibility(View.VISIBLE);
                                    ((TextView) rootView.findViewById(R.id.about2)).setText(StringEscapeUtils.unescapeJava(json.getString("about")));
                                } else {
                                    ((TextView) rootView.findViewById(R.id.about)).setVisibility(View.VISIBLE);
                                    ((TextView) rootView.findViewById(R.id.about2)).setVisibility(View.GONE);
                                }
                            }
                            if (!json.isNull("telephone")) {
                                if (!json.getString("telephone").equals("")) {
                                    ((TextView) rootView.findViewById(R.id.phone)).setVisibility(View.GONE);
                                    ((TextView) rootView.findViewById(R.id.phone2)).setVisibility(View.VISIBLE);
                                    ((TextView) rootView.findViewById(R.id.phone2)).setText(json.getString("telephone"));

                                    // The call row is revealed and tel is set only for another
                                    // user's non-empty number.
                                    if (!json.getString("telephone").equals("") && !isOwnProfile) {
                                        ((View) rootView.findViewById(R.id.call).getParent()).setVisibility(View.VISIBLE);
                                        tel = json.getString("telephone");
                                    }
                                } else {
                                    ((TextView) rootView.findViewById(R.id.phone)).setVisibility(View.VISIBLE);
                                    ((TextView) rootView.findViewById(R.id.phone2)).setVisibility(View.GONE);
                                }
                            }
                            if (!json.isNull("public_email")) {
                                if (!json.getString("public_email").equals("")) {
                                    ((TextView) rootView.findViewById(R.id.email)).setVisibility(View.GONE);
                                    ((TextView) rootView.findViewById(R.id.email2)).setVisibility(View.VISIBLE);
                                    ((TextView) rootView.findViewById(R.id.email2)).setText(StringEscapeUtils.unescapeJava(json.getString("public_email")));

                                    // The write row is revealed and mail is set only for another
                                    // user's non-empty email, after unescaping.
                                    if (!StringEscapeUtils.unescapeJava(json.getString("public_email")).equals("") && !isOwnProfile) {
                                        ((View) rootView.findViewById(R.id.write).getParent()).setVisibility(View.VISIBLE);
                                        mail = StringEscapeUtils.unescapeJava(json.getString("public_email"));
                                    }
                                } else {
                                    ((TextView) rootView.findViewById(R.id.email)).setVisibility(View.VISIBLE);
                                    ((TextView) rootView.findViewById(R.id.email2)).setVisibility(View.GONE);
                                }
                            }

                            // The avatar is loaded from the link. For the viewer's own profile the
                            // link is also saved as "photo".
                            if (!json.isNull("avatar_link")) {
                                Uri imageUri = Uri.parse(json.getString("avatar_link"));
                                ((SimpleDraweeView) rootView.findViewById(R.id.image)).setImageURI(imageUri);
                                if (isOwnProfile)
                                    preferences.edit().putString("photo", json.getString("avatar_link")).commit();
                            }

                            // A non-empty baby_info replaces babies with the parsed list. If
                            // parsing throws, the previous list stays and is redrawn. An empty
                            // string shows the placeholder.
                            if (!json.isNull("baby_info")) {
                                String baby_info = json.getString("baby_info");
                                if (!baby_info.equals("")) {
                                    try {
                                        babies = gson.fromJson(baby_info, type_baby);
                                    } catch (Exception ignored) {
                                    }

                                    refreshBabyViews();
                                } else {
                                    ((TextView) rootView.findViewById(R.id.baby_info)).setVisibility(View.VISIBLE);
                                    ((LinearLayout) rootView.findViewById(R.id.ll_childs)).setVisibility(View.GONE);
                                }
                            }
                            // The profile view is revealed once per array element that parsed
                            // without error.
                            rootView.findViewById(R.id.profile).setVisibility(View.VISIBLE);
                        }
                    }
                    ((ProgressBar) rootView.findViewById(R.id.progressBar)).setVisibility(View.GONE);
                    // Reached only when the whole array was read, so a JSON error skips this and
                    // the catch shows conn instead.
                    conn.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    ((ProgressBar) rootView.findViewById(R.id.progressBar)).setVisibility(View.GONE);
                    conn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailed(String error) {
            }
        };

        // On a network error only the loading bar is hidden and the connection view shown. The
        // profile view stays hidden.
        voll2 = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError error) {
                ((ProgressBar) rootView.findViewById(R.id.progressBar)).setVisibility(View.GONE);
                conn.setVisibility(View.VISIBLE);
            }
        };

        // The success listener is built from voll and the error listener from voll2, each wrapped
        // together with the activity.
        JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(url, new Utils.SListener(activity, voll), new Utils.SListenerError(activity, voll2));
        mRequestQueue.add(jsonObjectRequest);
    }

    int selectedGender = 0;

    /**
     * True only when an active network exists and reports itself connected. A null NetworkInfo,
     * meaning no active network, gives false.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    int babyIndex = 0;

    /**
     * Opens the add or edit dialog for one child. A null argument means a new child, starting with
     * gender 0 and today's date. The dialog state lives in the fields babyIndex, selectedGender,
     * day, month, year and dialogView, which the picker listeners share.
     */
    final void showBabyDialog(final BabyInfo bbf) {
        final Calendar cal = Calendar.getInstance();

        // Reset first, so a new child does not reuse the index of the last edited one.
        babyIndex = 0;
        if (bbf == null) {
            selectedGender = 0;
        } else {
            // indexOf finds the first element equal to bbf, or -1. The adapter checks contains
            // before calling, so an edit starts with an index inside the list.
            babyIndex = babies.indexOf(bbf);
            selectedGender = bbf.gender;
            cal.setTimeInMillis(bbf.birth);
        }
        // Copied to fields so the DatePickerDialog opens on this date and dateSetListener can
        // overwrite it. month is zero-based, as in Calendar.
        day = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);

        // Gender is an index into this array: 0 is the boy string and 1 the girl string.
        // refreshBabyViews treats 1 as female.
        final String[] genders = {getString(R.string.boy), getString(R.string.girl)};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        // Stored in a field because dateSetListener writes the chosen date into this view.
        dialogView = inflater.inflate(R.layout.dialog_forum_baby, null);

        ((TextView) dialogView.findViewById(R.id.date)).setText(dateFormat.format(cal.getTime()));
        ((TextView) dialogView.findViewById(R.id.bg)).setText(genders[selectedGender]);

        if (bbf != null) {
            ((EditText) dialogView.findViewById(R.id.name)).setText(bbf.name);
            selectedGender = bbf.gender;
        }

        // The single-choice list starts at selectedGender and has a null item listener. The choice
        // is read from the list only when OK is pressed.
        dialogView.findViewById(R.id.gender).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setSingleChoiceItems(genders, selectedGender, null)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Because the list opened with an item checked, the position is 0
                                // or 1, which keeps genders[selectedGender] in range.
                                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                                selectedGender = selectedPosition;
                                ((TextView) dialogView.findViewById(R.id.bg)).setText(genders[selectedGender]);
                            }
                        })
                        .show();
            }
        });

        // The picker opens on the day, month and year fields and reports back through
        // dateSetListener.
        dialogView.findViewById(R.id.birth).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog Ddialog = new DatePickerDialog(activity, dateSetListener, year, month, day);
                Ddialog.show();
            }
        });

        // The title is "add" for a new child and "edit" for an existing one.
        builder.setTitle(getString(bbf == null ? R.string.add : R.string.edit));
        builder.setView(dialogView);
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String text = ((EditText) dialogView.findViewById(R.id.name)).getText().toString();

                // Only an exactly empty name is rejected. A name of spaces is saved.
                if (!text.equals("")) {

                    Calendar cal = Calendar.getInstance();
                    // set changes only the date fields, so the stored birth keeps the current time
                    // of day. refreshBabyViews clears the time when it computes ages.
                    cal.set(year, month, day);

                    // A new child is appended. An edit replaces the entry at babyIndex with a new
                    // BabyInfo instead of changing the old object.
                    if (bbf == null)
                        babies.add(new BabyInfo(((EditText) dialogView.findViewById(R.id.name)).getText().toString(), cal.getTimeInMillis(), selectedGender));
                    else
                        babies.set(babyIndex, new BabyInfo(((EditText) dialogView.findViewById(R.id.name)).getText().toString(), cal.getTimeInMillis(), selectedGender));
                    // The list is already changed in memory, and saveBabies uploads the whole
                    // list.
                    saveBabies();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // The second setNegativeButton call replaces the first, so cancel runs the empty listener.
        // The dialog still closes on any button.
        Dialog d = builder.create();
        d.show();
    }

    /**
     * Uploads the whole children list. The profile rows are redrawn and the list dialog refreshed
     * only after the server returns a true "response".
     */
    final void saveBabies() {
        final ProgressDialog progress2 = ProgressDialog.show(activity, null, getString(R.string.please_wait), false, false);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/set_baby.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress2.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean resp = jsonObject.getBoolean("response");

                    if (resp) {
                        refreshBabyViews();

                        // notifyDataSetChanged rebinds every row, so positions captured in
                        // onBindViewHolder follow the changed list.
                        babyAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress2.dismiss();
                try {
                    Toast.makeText(activity, error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {
                }
            }
        }) {
            @Override
            public final Map<String, String> getParams() {

                Map<String, String> params = new Hashtable<String, String>();
                // The list is sent as the Gson JSON array that onStart later parses back from
                // baby_info.
                params.put("text", gson.toJson(babies));
                params.put("id_user", "" + my_id);
                params.put("email", preferences.getString("drive", ""));
                params.put("secure", Constants.md5(preferences.getString("drive", "") + "YOUR_SECRET_SALT" + my_id));

                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * Binds babies to the rows of the list dialog. Each row keeps its BabyInfo object, not its
     * position, so the delete and edit buttons act on that object.
     */
    public class BabyAdapter extends RecyclerView.Adapter<BabyForumViewHolder> {

        @Override
        public BabyForumViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.item_forum_baby, viewGroup, false);

            return new BabyForumViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(BabyForumViewHolder holder, final int position) {
            holder.name.setText(babies.get(position).name);
            final BabyInfo item = babies.get(position);

            // remove(item) drops the first element equal to item, and the change is uploaded at
            // once, without a confirmation step.
            holder.del.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    babies.remove(item);
                    saveBabies();
                }
            });
            holder.edit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The contains check skips an item that a delete has already removed but whose
                    // row has not been rebound yet.
                    if (babies.contains(item)) showBabyDialog(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return babies.size();
        }
    }

    BabyAdapter babyAdapter;

    /**
     * Rebuilds the children rows from babies. Each row shows the name, the age from getAge, a
     * background by gender, and an icon on whole-month or whole-year ages: exactly 1 year 0
     * months, or 0 years 7 months, both with 0 weeks and 0 days, show the icon.
     */
    final void refreshBabyViews() {
        ((LinearLayout) rootView.findViewById(R.id.ll_childs)).removeAllViews();
        if (babies.size() > 0) {
            ((LinearLayout) rootView.findViewById(R.id.ll_childs)).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.baby_info)).setVisibility(View.GONE);

            for (int i = 0; i < babies.size(); i++) {
                // The birth instant is taken in UTC and its hour, minute and second are cleared,
                // giving UTC midnight of that UTC date. Milliseconds are not cleared.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(babies.get(i).birth);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);

                // That instant is moved to the default zone and cleared again. In a zone three
                // hours ahead of UTC, UTC midnight is 03:00 local, so the result is local midnight
                // of the same date.
                Calendar cal2 = Calendar.getInstance(TimeZone.getDefault());
                cal2.setTime(cal.getTime());
                cal2.set(Calendar.HOUR_OF_DAY, 0);
                cal2.set(Calendar.MINUTE, 0);
                cal2.set(Calendar.SECOND, 0);

                // Joda splits the span into years, months, weeks and days. Years and months feed
                // the label, and weeks and days decide the icon.
                Period period = new Period(new DateTime(cal2), new DateTime(Calendar.getInstance()));

                // A null parent is used because the row is added to ll_childs just below.
                LinearLayout lnr = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.item_baby_info_full, null, false);
                ((TextView) lnr.findViewById(R.id.age)).setText(getAge(period));
                ((TextView) lnr.findViewById(R.id.name)).setText(babies.get(i).name);
                ((TextView) lnr.findViewById((babies.get(i).gender == 1 ? R.id.age : R.id.age))).setBackgroundResource((babies.get(i).gender == 1 ? R.drawable.female_bckg : R.drawable.male_bckg));
                // icon on a whole-month age in the first year, on a whole-year age later
                if (period.getDays() == 0 && period.getWeeks() == 0 && (period.getYears() <= 0 || period.getMonths() == 0))
                    ((ImageView) lnr.findViewById(R.id.icon)).setVisibility(View.VISIBLE);

                ((LinearLayout) rootView.findViewById(R.id.ll_childs)).addView(lnr);
            }
        } else {
            ((TextView) rootView.findViewById(R.id.baby_info)).setVisibility(View.VISIBLE);
            ((LinearLayout) rootView.findViewById(R.id.ll_childs)).setVisibility(View.GONE);
        }
    }

    /**
     * Date being edited in the child dialog, with a zero-based month. Set by showBabyDialog and
     * changed by dateSetListener.
     */
    int day;
    int month;
    int year;

    /**
     * Uses the default locale for the month name, for example "05 Mar, ..." in English.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy");

    /**
     * Accepts a picked date only if it is not later than today. It then saves the date to the
     * fields and shows it in the open child dialog.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
            Calendar currentDate = Calendar.getInstance();
            Calendar selectedDate = Calendar.getInstance();

            // dates compared as yyyymmdd numbers; future dates are rejected
            int currentNumDate = currentDate.get(Calendar.YEAR) * 10000 + currentDate.get(Calendar.MONTH) * 100 + currentDate.get(Calendar.DAY_OF_MONTH);
            // Both sides use the zero-based month, so ordering holds. With today at month index 2
            // day 5 the low digits are 205, and picking day 6 gives 206, which is larger and
            // rejected.
            int selectedNumDate = selectedYear * 10000 + selectedMonth * 100 + selectedDay;

            if (selectedNumDate <= currentNumDate) {
                year = selectedYear;
                month = selectedMonth;
                day = selectedDay;

                selectedDate.set(year, month, day);

                // dialogView belongs to the child dialog opened by the latest showBabyDialog call,
                // which is the one that launched this picker.
                TextView dateText = (TextView) dialogView.findViewById(R.id.date);
                dateText.setText(dateFormat.format(selectedDate.getTime()));
            } else {
                Toast.makeText(activity, getString(R.string.feature), Toast.LENGTH_LONG).show();
            }
        }

    };

    /**
     * Set by showBabyDialog and read by dateSetListener, so only one child dialog's date view is
     * tracked at a time.
     */
    View dialogView;
}
