/*
 * Shows one row per day of activity totals in a RecyclerView. onCreateViewHolder inflates each row
 * and wraps it in a DaysStatisticViewHolder. onBindViewHolder clears that row's container and
 * appends one small item_days line for each activity kind whose count is positive; if every
 * checked count is zero, it shows the no-data label instead. Durations are formatted by elaps.
 * Volume and temperature units come from default SharedPreferences, read again on every bind, so a
 * changed setting shows up the next time a row is bound. The list given to the constructor is
 * stored by reference, not copied.
 */
package com.brivovia.android.statistic;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.android.Converter;
import com.brivovia.android.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;

public class DaysStatisticAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Backing data with one entry per row. The constructor replaces the empty initial list with
     * the caller's list, so changes the caller makes to that list only appear after the adapter is
     * notified.
     */
    ArrayList<DaysStatistic> statistics = new ArrayList<>();
    Context context;
    /**
     * Read on each bind for "unit_w" (volume unit) and "unit_t" (temperature unit). A missing key
     * falls back to 0, which means millilitres and Celsius.
     */
    private final SharedPreferences sp;

    public DaysStatisticAdapter(Context context, ArrayList<DaysStatistic> statistics) {
        this.context = context;
        this.statistics = statistics;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Formats a duration given in milliseconds as hours/minutes/seconds text
    private String elaps(long time) {
        // Splits a millisecond count into whole hours, minutes and seconds by repeated
        // subtraction. For example, 5,430,000 ms gives hours 1, rest 1,830,000, min 30 and sec 30.
        // Any leftover milliseconds are dropped.
        int hours = (int) (time / 3600000L);
        long rest = time - 3600000 * hours;
        int min = (int) rest / 60000;
        int sec = (int) (rest - 60000 * min) / 1000;
        // Only the two largest non-zero units are shown. With hours present, seconds are omitted,
        // so the example above prints 1 hour and 30 minutes. With 90,000 ms it prints 1 minute and
        // 30 seconds. With 0 ms it still prints a zero seconds value.
        if (hours > 0) {
            return hours + context.getString(R.string.h) + " " + min + context.getString(R.string.min);
        } else {
            if (min > 0) {
                return min + context.getString(R.string.min) + " " + sec + context.getString(R.string.sec);
            } else {
                return sec + context.getString(R.string.sec);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Every list entry becomes a day row; no header rows are added to the count.
        return statistics.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder builds a DaysStatisticViewHolder for every
        // view type.
        DaysStatisticViewHolder holder = (DaysStatisticViewHolder) viewHolder;
        // Pattern gives abbreviated weekday, day of month without padding, full month name and
        // four-digit year, localised by Android's DateFormat.
        holder.date.setText(DateFormat.format("EE, d MMMM yyyy", statistics.get(position).date).toString());
        DaysStatistic ds = statistics.get(position);
        // Rows are recycled, so lines added for a previously bound day must be removed before this
        // day's lines are appended.
        holder.container.removeAllViews();
        // Only the counters are checked. Detail fields such as durations, volumes or wet and dirty
        // counts are never consulted, so a day is treated as empty purely by its counters.
        if (ds.total_breast == 0 && ds.total_bottle1 == 0 && ds.total_bottle2 == 0 && ds.total_bottle3 == 0 && ds.total_solids == 0 && ds.total_pump == 0 &&
                ds.total_sleep == 0 && ds.total_bath == 0 && ds.total_diaper == 0 && ds.total_potty == 0 && ds.total_stroll == 0 && ds.total_bath == 0 &&
                ds.develop == 0 && ds.growth == 0 && ds.note == 0 && ds.other == 0 && ds.symp == 0 && ds.pill == 0 && ds.temp == 0 && ds.teeth == 0 &&
                ds.visit == 0 && ds.vacc == 0) {
            holder.noData.setVisibility(View.VISIBLE);
        } else {
            holder.noData.setVisibility(View.GONE);
            // Breastfeeding line: count followed by the left and right durations, each formatted
            // by elaps.
            if (ds.total_breast > 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_days, null, false);
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_breast);
                ((ImageView) v.findViewById(R.id.icon)).setColorFilter(ContextCompat.getColor(context, R.color.md_amber_400), PorterDuff.Mode.MULTIPLY);
                ((TextView) v.findViewById(R.id.descr)).setText(context.getString(R.string.breastfeed) + ": " + ds.total_breast +
                        " (" + context.getString(R.string.left) + " " + elaps(ds.left) + ", " + context.getString(R.string.right) + " " + elaps(ds.right) + ")");
                holder.container.addView(v);
            }

            // All three bottle kinds share a single line, added when at least one of them has a
            // positive count.
            if (ds.total_bottle1 > 0 || ds.total_bottle2 > 0 || ds.total_bottle3 > 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_days, null, false);
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_bottle);
                ((ImageView) v.findViewById(R.id.icon)).setColorFilter(ContextCompat.getColor(context, R.color.md_light_blue_400), PorterDuff.Mode.MULTIPLY);
                // Each segment is added by concatenating onto the TextView's current text, so
                // segments accumulate in order b1, b2, b3, each ending in "; ". Any text the
                // layout already puts in descr stays as a prefix.
                TextView t = ((TextView) v.findViewById(R.id.descr));
                // A value of 1 converts each bottle volume with Converter.mlTofl and labels it
                // with the floz string. Any other value shows the stored volume rounded by
                // Converter.round1 with the ml label.
                if (sp.getInt("unit_w", 0) == 1) {
                    if (ds.total_bottle1 > 0) {
                        t.setText(t.getText() + context.getString(R.string.b1) + ": " + ds.total_bottle1 +
                                " (" + Converter.round1(Converter.mlTofl(ds.b1)) + " " + context.getString(R.string.floz) + "); ");
                    }
                    if (ds.total_bottle2 > 0) {
                        t.setText(t.getText() + context.getString(R.string.b2) + ": " + ds.total_bottle2 +
                                " (" + Converter.round1(Converter.mlTofl(ds.b2)) + " " + context.getString(R.string.floz) + "); ");
                    }
                    if (ds.total_bottle3 > 0) {
                        t.setText(t.getText() + context.getString(R.string.b3) + ": " + ds.total_bottle3 +
                                " (" + Converter.round1(Converter.mlTofl(ds.b3)) + " " + context.getString(R.string.floz) + "); ");
                    }
                } else {
                    if (ds.total_bottle1 > 0) {
                        t.setText(t.getText() + context.getString(R.string.b1) + ": " + ds.total_bottle1 +
                                " (" + Converter.round1(ds.b1) + " " + context.getString(R.string.ml) + "); ");
                    }
                    if (ds.total_bottle2 > 0) {
                        t.setText(t.getText() + context.getString(R.string.b2) + ": " + ds.total_bottle2 +
                                " (" + Converter.round1(ds.b2) + " " + context.getString(R.string.ml) + "); ");
                    }
                    if (ds.total_bottle3 > 0) {
                        t.setText(t.getText() + context.getString(R.string.b3) + ": " + ds.total_bottle3 +
                                " (" + Converter.round1(ds.b3) + " " + context.getString(R.string.ml) + "); ");
                    }
                }
                holder.container.addView(v);
            }

            if (ds.total_solids > 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_days, null, false);
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_action_solid);
                ((ImageView) v.findViewById(R.id.icon)).setColorFilter(ContextCompat.getColor(context, R.color.md_light_green_400), PorterDuff.Mode.MULTIPLY);
                // Builds the solids line as the label, the count, then a parenthesised list of
                // amounts. Each amount s1 to s6 is included only when positive and carries its own
                // unit label. For example, with s1 = 2, s5 = 100 and the others zero, the brackets
                // hold two segments, each ending in "; ".
                StringBuilder sb = new StringBuilder();
                sb.append(context.getString(R.string.solid));
                sb.append(": ").append(ds.total_solids);
                sb.append(" (");
                sb.append(ds.s1 > 0 ? ds.s1 + context.getString(R.string.ts)+ "; " : "");
                sb.append(ds.s2 > 0 ? ds.s2 + context.getString(R.string.cup)+ "; " : "");
                sb.append(ds.s3 > 0 ? ds.s3 + context.getString(R.string.pc)+ "; " : "");
                sb.append(ds.s4 > 0 ? ds.s4 + context.getString(R.string.oz)+ "; " : "");
                sb.append(ds.s5 > 0 ? ds.s5 + context.getString(R.string.g)+ "; " : "");
                sb.append(ds.s6 > 0 ? ds.s6 + context.getString(R.string.ml)+ "; " : "").append(")");
                ((TextView) v.findViewById(R.id.descr)).setText(sb.toString());
                ((LinearLayout) v.findViewById(R.id.ll2)).removeAllViews();
                // ids_solids and vids_solids are read as parallel lists by the same index s, so
                // vids_solids must be at least as long as ids_solids. One thumbnail view is added
                // per entry.
                for (int s = 0; s < ds.vids_solids.size(); s++) {
                    View v2 = LayoutInflater.from(context).inflate(R.layout.item_image_prod, null, false);
                    // A flag of 1 loads a bundled image from the app's assets under solids/, named
                    // by the id with a .jpeg extension.
                    if (ds.vids_solids.get(s) == 1) {
                        SimpleDraweeView img = (SimpleDraweeView) v2.findViewById(R.id.icon);
                        img.setImageURI(Uri.parse("asset:///solids/" + ds.ids_solids.get(s) + ".jpeg"));
                    } else {
                        // Any other flag looks for the same file name under Rainbow/Images on
                        // external storage and hands it to Fresco through a FileProvider content
                        // URI.
                        File img = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/" + ds.ids_solids.get(s) + ".jpeg");
                        // If the file does not exist, the thumbnail view is still added, just
                        // without an image.
                        if (img.exists()) {
                            SimpleDraweeView imageView = (SimpleDraweeView) v2.findViewById(R.id.icon);
                            imageView.setImageURI(FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", img));
                        }
                    }
                    ((LinearLayout) v.findViewById(R.id.ll2)).addView(v2);
                }
                holder.container.addView(v);
            }

            if (ds.total_pump > 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_days, null, false);
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_action_pump);
                ((ImageView) v.findViewById(R.id.icon)).setColorFilter(ContextCompat.getColor(context, R.color.md_amber_400), PorterDuff.Mode.MULTIPLY);
                // Same unit rule as the bottle line: 1 converts the pumped volume to fluid ounces;
                // anything else shows millilitres.
                if (sp.getInt("unit_w", 0) == 1) {
                    ((TextView) v.findViewById(R.id.descr)).setText(context.getString(R.string.pump) + ": " + ds.total_pump + "(" + Converter.round1(Converter.mlTofl(ds.pump)) + " " +
                            context.getString(R.string.floz) + ")");
                } else {
                    ((TextView) v.findViewById(R.id.descr)).setText(context.getString(R.string.pump) + ": " + ds.total_pump + " (" + Converter.round1(ds.pump) + " " +
                            context.getString(R.string.ml) + ")");
                }
                holder.container.addView(v);
            }

            // Diaper line: total changes, with the wet count from d_pee and the dirty count from
            // d_poo.
            if (ds.total_diaper > 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_days, null, false);
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_nappy);
                ((ImageView) v.findViewById(R.id.icon)).setColorFilter(ContextCompat.getColor(context, R.color.md_deep_orange_400), PorterDuff.Mode.MULTIPLY);
                ((TextView) v.findViewById(R.id.descr)).setText(context.getString(R.string.nappy) + ": " + ds.total_diaper + " (" + context.getString(R.string.wet) + " " + ds.d_pee +
                        ", " + context.getString(R.string.dirty) + " " + ds.d_poo + ")");
                holder.container.addView(v);
            }

            // Potty line: total uses, with separate pee and poo counts.
            if (ds.total_potty > 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_days, null, false);
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_potty);
                ((ImageView) v.findViewById(R.id.icon)).setColorFilter(ContextCompat.getColor(context, R.color.md_indigo_400), PorterDuff.Mode.MULTIPLY);
                ((TextView) v.findViewById(R.id.descr)).setText(context.getString(R.string.potty) + ": " + ds.total_potty + " (" + context.getString(R.string.pee) + " " + ds.pee +
                        ", " + context.getString(R.string.poo) + " " + ds.poo + ")");
                holder.container.addView(v);
            }

            // Sleep line: number of sleeps plus their summed duration, formatted by elaps.
            if (ds.total_sleep > 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_days, null, false);
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_sleep);
                ((ImageView) v.findViewById(R.id.icon)).setColorFilter(ContextCompat.getColor(context, R.color.md_indigo_400), PorterDuff.Mode.MULTIPLY);
                ((TextView) v.findViewById(R.id.descr)).setText(context.getString(R.string.sleep) + ": " + ds.total_sleep + " (" + elaps(ds.sleep) + ")");
                holder.container.addView(v);
            }

            // Stroll line: number of strolls plus total time outdoors, formatted by elaps.
            if (ds.total_stroll > 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_days, null, false);
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_stroll_24);
                ((ImageView) v.findViewById(R.id.icon)).setColorFilter(ContextCompat.getColor(context, R.color.md_light_green_400), PorterDuff.Mode.MULTIPLY);
                ((TextView) v.findViewById(R.id.descr)).setText(context.getString(R.string.stroll) + ": " + ds.total_stroll + " (" + elaps(ds.stroll) + ")");
                holder.container.addView(v);
            }

            // Bath line: number of baths, with total_wash shown next to the hair label.
            if (ds.total_bath > 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_days, null, false);
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_bath);
                ((ImageView) v.findViewById(R.id.icon)).setColorFilter(ContextCompat.getColor(context, R.color.md_light_blue_400), PorterDuff.Mode.MULTIPLY);
                ((TextView) v.findViewById(R.id.descr)).setText(context.getString(R.string.bath) + ": " + ds.total_bath + " (" + context.getString(R.string.hair) + " " + ds.total_wash + ")");
                holder.container.addView(v);
            }

            // From here on, each kind shows only its label and count, with no detail in brackets.
            if (ds.other > 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_days, null, false);
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_other);
                ((ImageView) v.findViewById(R.id.icon)).setColorFilter(ContextCompat.getColor(context, R.color.md_indigo_400), PorterDuff.Mode.MULTIPLY);
                ((TextView) v.findViewById(R.id.descr)).setText(context.getString(R.string.other_act) + ": " + ds.other);
                holder.container.addView(v);
            }

            if (ds.develop > 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_days, null, false);
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_action_star);
                ((ImageView) v.findViewById(R.id.icon)).setColorFilter(ContextCompat.getColor(context, R.color.md_amber_400), PorterDuff.Mode.MULTIPLY);
                ((TextView) v.findViewById(R.id.descr)).setText(context.getString(R.string.develop) + ": " + ds.develop);
                holder.container.addView(v);
            }

            if (ds.growth > 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_days, null, false);
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_action_length);
                ((ImageView) v.findViewById(R.id.icon)).setColorFilter(ContextCompat.getColor(context, R.color.md_light_green_400), PorterDuff.Mode.MULTIPLY);
                ((TextView) v.findViewById(R.id.descr)).setText(context.getString(R.string.param_razv) + ": " + ds.growth);
                holder.container.addView(v);
            }

            if (ds.symp > 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_days, null, false);
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_symp);
                ((ImageView) v.findViewById(R.id.icon)).setColorFilter(ContextCompat.getColor(context, R.color.md_deep_orange_400), PorterDuff.Mode.MULTIPLY);
                ((TextView) v.findViewById(R.id.descr)).setText(context.getString(R.string.symp) + ": " + ds.symp);
                holder.container.addView(v);
            }

            if (ds.pill > 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_days, null, false);
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_action_pill);
                ((ImageView) v.findViewById(R.id.icon)).setColorFilter(ContextCompat.getColor(context, R.color.md_indigo_400), PorterDuff.Mode.MULTIPLY);
                ((TextView) v.findViewById(R.id.descr)).setText(context.getString(R.string.pill) + ": " + ds.pill);
                holder.container.addView(v);
            }

            if (ds.temp > 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_days, null, false);
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_action_temp);
                ((ImageView) v.findViewById(R.id.icon)).setColorFilter(ContextCompat.getColor(context, R.color.md_deep_orange_400), PorterDuff.Mode.MULTIPLY);
                // A value of 1 shows the day's maximum temperature converted by Converter.celToFar
                // with the Fahrenheit label. Any other value shows max_temp as stored with the
                // Celsius label.
                if (sp.getInt("unit_t", 0) == 1) {
                    ((TextView) v.findViewById(R.id.descr)).setText(context.getString(R.string.temp) + ": " + ds.temp + "(" + context.getString(R.string.max) + " " + Converter.round1(Converter.celToFar(ds.max_temp)) + " " +
                            context.getString(R.string.f) + ")");
                } else {
                    ((TextView) v.findViewById(R.id.descr)).setText(context.getString(R.string.temp) + ": " + ds.temp + "(" + context.getString(R.string.max) + " " + Converter.round1(ds.max_temp) + " " +
                            context.getString(R.string.c) + ")");
                }
                holder.container.addView(v);
            }

            if (ds.teeth > 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_days, null, false);
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_action_tooth);
                ((ImageView) v.findViewById(R.id.icon)).setColorFilter(ContextCompat.getColor(context, R.color.md_light_blue_400), PorterDuff.Mode.MULTIPLY);
                ((TextView) v.findViewById(R.id.descr)).setText(context.getString(R.string.teeth) + ": " + ds.teeth);
                holder.container.addView(v);
            }

            if (ds.vacc > 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_days, null, false);
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_action_vacc);
                ((ImageView) v.findViewById(R.id.icon)).setColorFilter(ContextCompat.getColor(context, R.color.md_light_green_400), PorterDuff.Mode.MULTIPLY);
                ((TextView) v.findViewById(R.id.descr)).setText(context.getString(R.string.vacc) + ": " + ds.vacc);
                holder.container.addView(v);
            }

            if (ds.visit > 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_days, null, false);
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_doctor_visit);
                ((ImageView) v.findViewById(R.id.icon)).setColorFilter(ContextCompat.getColor(context, R.color.md_light_blue_400), PorterDuff.Mode.MULTIPLY);
                ((TextView) v.findViewById(R.id.descr)).setText(context.getString(R.string.doctor_visit) + ": " + ds.visit);
                holder.container.addView(v);
            }

            if (ds.note > 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_days, null, false);
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_event_note_white_24dp);
                ((ImageView) v.findViewById(R.id.icon)).setColorFilter(ContextCompat.getColor(context, R.color.md_amber_400), PorterDuff.Mode.MULTIPLY);
                ((TextView) v.findViewById(R.id.descr)).setText(context.getString(R.string.notes) + ": " + ds.note);
                holder.container.addView(v);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflating against the parent without attaching lets the row take its layout
            // parameters from the RecyclerView. viewType is ignored, so every row uses the same
            // layout.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_days_stat, viewGroup, false);
            return new DaysStatisticViewHolder(view);
    }
}
