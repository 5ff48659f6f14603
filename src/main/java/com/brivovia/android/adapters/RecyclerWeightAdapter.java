/*
 * Shows measurement records (w in grams, h and he in centimetres) under a single header. A null
 * entry in itemList marks the header position, and that row gets the shared headerView moved into
 * it. Each item row shows the record's date and the age at that date, measured from the
 * "select_birth" preference. It shows w, h and he in metric or imperial units, chosen by "unit_w"
 * and "unit_g". It also shows the change from the nearest later entry with a positive value. The
 * last entry has nothing after it, so its change views are hidden.
 */
package com.brivovia.android.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivovia.android.Converter;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.R;
import com.brivovia.android.holders.WeightHolder;
import com.brivovia.android.statistic.WeightHeaderStatisticViewHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class RecyclerWeightAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Parses record timestamps such as "2020-02-10 14:30:00"; dateformat below parses the birth
     * date saved as "select_birth".
     */
    SimpleDateFormat dateformat_1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private List<MyRecord> itemList = new ArrayList<>();
    View headerView;
    private Context context;
    private final SharedPreferences preferences;

    SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
    public RecyclerWeightAdapter(Context context, ArrayList<MyRecord> itemList, View headerView) {
        this.itemList = itemList;
        this.context = context;
        this.headerView=headerView;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the Joda Period from birth to record. Joda treats a null instant as the current
     * time. For example, 2020-01-01 to 2020-02-10 gives 1 month, 1 week and 2 days.
     */
    private Period calcDiff(Date startDate, Date endDate) {
        DateTime start = (startDate == null) ? null : new DateTime(startDate);
        DateTime end = (endDate == null) ? null : new DateTime(endDate);
        return new Period(start, end);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * The header is a null entry, so getItemCount already counts it.
     */
    private boolean isPositionHeader(int position) {
        return itemList.get(position) == null;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder  holder, int position) {
        if(holder instanceof WeightHeaderStatisticViewHolder){
            WeightHeaderStatisticViewHolder header = (WeightHeaderStatisticViewHolder) holder;
            header.ll.removeAllViews();
            // Only one headerView instance exists, so it is detached from its old parent first.
            // Android throws IllegalStateException if a view that already has a parent is added
            // again.
            if (headerView.getParent() != null) ((ViewGroup) headerView.getParent()).removeView(headerView);
            header.ll.addView(headerView);
        }else{
            WeightHolder rowViewHolder = (WeightHolder) holder;
            Date date = null;
            try {
                // If the timestamp does not parse, date stays null, and calcDiff then measures up
                // to the current time.
                date = dateformat_1.parse(itemList.get(position).dat);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Date select_date = null;
            try {
                // An empty or missing "select_birth" fails to parse, leaving select_date null, so
                // the age is measured from the current time.
                select_date = dateformat.parse(preferences.getString("select_birth", ""));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Period period = calcDiff(
                    select_date,
                    date

            );
            // Prints years, months, weeks and days, with singular or plural suffixes.
            // printZeroNever leaves out zero fields, so a 9-day age prints only week and day
            // parts.
            PeriodFormatter formatter = new PeriodFormatterBuilder()
                    .appendYears()
                    .appendSuffix(context.getString(R.string.year),context.getString(R.string.years))
                    .appendSeparator(" ")
                    .appendMonths()
                    .appendSuffix(context.getString(R.string.month),context.getString(R.string.months))
                    .appendSeparator(" ")
                    .appendWeeks()
                    .appendSuffix(context.getString(R.string.week),context.getString(R.string.weeks))
                    .appendSeparator(" ")
                    .appendDays()
                    .appendSuffix(context.getString(R.string.day),context.getString(R.string.days))
                    .printZeroNever()
                    .toFormatter();

            rowViewHolder.date.setText(DateFormat.format("dd MMM, yyyy", date)+" ("+formatter.print(period)+")");


            if(preferences.getInt("unit_w",0)==1){
                rowViewHolder.w.setText(Converter.gToLb(itemList.get(position).w)+context.getString(R.string.lb)+" "+
                        Converter.round1(Converter.gToOunce(itemList.get(position).w))+context.getString(R.string.oz));
            }else{
                // Splits grams into whole kilograms and the rest; for example, w=3250 gives k=3
                // and 250, shown as "3" kg and "250" g.
                int k=(int)(itemList.get(position).w/1000);
                rowViewHolder.w.setText(k+context.getString(R.string.kg)+" "+
                        (int)(itemList.get(position).w-k*1000)+context.getString(R.string.g));
            }

            if(preferences.getInt("unit_g",0)==1){
                rowViewHolder.h.setText(Converter.round1(Converter.cmToIn(itemList.get(position).h))+context.getString(R.string.in));
            }else{
                rowViewHolder.h.setText(Converter.round1(itemList.get(position).h)+context.getString(R.string.cm));
            }

            if(preferences.getInt("unit_g",0)==1){
                rowViewHolder.he.setText(Converter.round1(Converter.cmToIn(itemList.get(position).he))+context.getString(R.string.in));
            }else{
                rowViewHolder.he.setText(Converter.round1(itemList.get(position).he)+context.getString(R.string.cm));
            }

            // Change values need at least two entries; the last index has nothing after it, so its
            // change views are hidden in the else branch.
            if(position!=itemList.size()&&itemList.size()>1){
                if(position!=itemList.size()-1){
                    rowViewHolder._w.setVisibility(View.VISIBLE);
                    rowViewHolder._h.setVisibility(View.VISIBLE);
                    rowViewHolder._he.setVisibility(View.VISIBLE);
                    float weight=0;
                    // Takes the first later entry with a positive weight, so entries with 0 (not
                    // measured) are skipped. If none is found the reference stays 0, and the
                    // change equals the current value. The h and he scans below work the same way.
                    for (int j = 1; j < itemList.size()-position; j++){
                        if(itemList.get(position+j).w>0){
                            weight=itemList.get(position+j).w;
                            break;
                        }
                    }
                    float height=0;
                    for (int j = 1; j < itemList.size()-position; j++){
                        if(itemList.get(position+j).h>0){
                            height=itemList.get(position+j).h;
                            break;
                        }
                    }
                    float height_a=0;
                    for (int j = 1; j < itemList.size()-position; j++){
                        if(itemList.get(position+j).he>0){
                            height_a=itemList.get(position+j).he;
                            break;
                        }
                    }



                    // Example: w=3250 against a later 3100 gives diff=150, shown as "+150" g in
                    // green.
                    float diff=itemList.get(position).w-weight;
                    float diff_height=itemList.get(position).h-height;
                    float diff_height_a=itemList.get(position).he-height_a;

                    String string_diff=(int)diff+context.getString(R.string.g);
                    String string_diff_height = Converter.round1(diff_height)+context.getString(R.string.cm);
                    String string_diff_height_a = Converter.round1(diff_height_a)+" "+context.getString(R.string.cm);

                    if(preferences.getInt("unit_w",0)==1){
                        // In imperial units, the pound part is shown only when the converted
                        // pounds are positive. The rounded ounce part is multiplied by +1 or -1
                        // depending on the sign of diff.
                        string_diff = ((Converter.gToLb(diff)>0)?Converter.gToLb(diff)+context.getString(R.string.lb):"")+" "+(diff>=0?1:-1)*Converter.round1(Converter.gToOunce(diff))+context.getString(R.string.oz);
                    }

                    if(preferences.getInt("unit_g",0)==1){
                        string_diff_height = Converter.round1(Converter.cmToIn(diff_height))+context.getString(R.string.in);
                        string_diff_height_a=Converter.round1(Converter.cmToIn(diff_height_a))+" "+context.getString(R.string.in);
                    }

                    // Non-negative changes get a "+" prefix and green text. Negative ones already
                    // carry their minus sign and get orange text.
                    if(diff>=0){
                        rowViewHolder._w.setTextColor(ContextCompat.getColor(context, R.color.md_green_400));
                        rowViewHolder._w.setText("+" + string_diff);
                    }else{
                        rowViewHolder._w.setText(""+string_diff);
                        rowViewHolder._w.setTextColor(ContextCompat.getColor(context, R.color.md_deep_orange_400));
                    }

                    if(diff_height>=0){
                        rowViewHolder._h.setText("+" + string_diff_height);
                        rowViewHolder._h.setTextColor(ContextCompat.getColor(context, R.color.md_green_400));
                    }else{
                        rowViewHolder._h.setText(""+string_diff_height);
                        rowViewHolder._h.setTextColor(ContextCompat.getColor(context, R.color.md_deep_orange_400));
                    }

                    if(diff_height_a>=0){
                        rowViewHolder._he.setText("+" + string_diff_height_a);
                        rowViewHolder._he.setTextColor(ContextCompat.getColor(context, R.color.md_green_400));
                    }else{
                        rowViewHolder._he.setText(""+string_diff_height_a);
                        rowViewHolder._he.setTextColor(ContextCompat.getColor(context, R.color.md_deep_orange_400));
                    }

                    // Hides each change view when the current record has no positive value for
                    // that measurement, overriding the VISIBLE set above.
                    if(itemList.get(position).w>0){
                        rowViewHolder._w.setVisibility(View.VISIBLE);
                    }else{
                        rowViewHolder._w.setVisibility(View.GONE);
                    }

                    if(itemList.get(position).h>0){
                        rowViewHolder._h.setVisibility(View.VISIBLE);
                    }else{
                        rowViewHolder._h.setVisibility(View.GONE);
                    }

                    if(itemList.get(position).he>0){
                        rowViewHolder._he.setVisibility(View.VISIBLE);
                    }else{
                        rowViewHolder._he.setVisibility(View.GONE);
                    }
                }else{
                    rowViewHolder._w.setVisibility(View.GONE);
                    rowViewHolder._h.setVisibility(View.GONE);
                    rowViewHolder._he.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_weight_header, parent, false);
            return new WeightHeaderStatisticViewHolder(view);
        }else if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_weight, parent, false);
            return new WeightHolder(view);
        }
        // Only TYPE_HEADER and TYPE_ITEM are produced by getItemViewType, so any other value
        // throws.
        throw new RuntimeException("No match for " + viewType + ".");
    }

}
