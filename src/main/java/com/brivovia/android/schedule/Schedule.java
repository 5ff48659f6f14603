package com.brivovia.android.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.brivovia.android.R;
import com.brivovia.android.adapters.CachingFragmentStatePagerAdapter;
import com.brivovia.android.dialogs.AddSchedule;

import java.util.Calendar;

/**
 * The weekly routine: one FragmentDay page per week day (Calendar.DAY_OF_WEEK 1-7), the week
 * starting on Sunday or Monday as pref f_d_of_w says (0 Sunday, 1 Monday). It opens on today's
 * page; the button adds an entry to the day shown.
 */
public class Schedule extends AppCompatActivity {
    public PagerAdapter adapter_p;
    private ViewPager pager;
    private int firstDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setTitle(getString(R.string.schedule));
        firstDay = PreferenceManager.getDefaultSharedPreferences(this).getInt("f_d_of_w", 0) == 1 ? Calendar.MONDAY : Calendar.SUNDAY;

        final String[] names = new String[]{getString(R.string.sun), getString(R.string.mond), getString(R.string.tue),
                getString(R.string.wed), getString(R.string.thu), getString(R.string.fri), getString(R.string.sat)};
        pager = (ViewPager) findViewById(R.id.pager);
        adapter_p = new CachingFragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return new FragmentDay(weekDay(position));
            }

            @Override
            public int getCount() {
                return 7;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return names[weekDay(position) - 1];
            }

            // Pages are rebuilt on every notifyDataSetChanged, so they show the table as it is now.
            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }

            // FragmentDay notifies from inside its copy loop and then still needs its activity:
            // the pages are rebuilt once its click has returned.
            @Override
            public void notifyDataSetChanged() {
                pager.post(() -> super.notifyDataSetChanged());
            }
        };
        pager.setAdapter(adapter_p);
        ((TabLayout) findViewById(R.id.tablayout)).setupWithViewPager(pager);
        pager.setCurrentItem((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7);

        ((FloatingActionButton) findViewById(R.id.fab)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putInt("day", weekDay(pager.getCurrentItem()));
                b.putInt("id", 0);
                b.putString("unic_id", "");
                startActivity(new Intent(Schedule.this, AddSchedule.class).putExtras(b));
            }
        });
        findViewById(R.id.new_activity).setOnClickListener(v -> findViewById(R.id.fab).performClick());
    }

    /** Week day (1 Sunday ... 7 Saturday) shown on the given page. */
    int weekDay(int position) {
        return (firstDay - 1 + position) % 7 + 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from AddSchedule: the pages reload their day.
        adapter_p.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
