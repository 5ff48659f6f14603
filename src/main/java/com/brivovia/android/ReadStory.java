/*
 * Shows the stories of one category in a swipeable pager, one FragmentStory per item, with the
 * category picked by the "vid" extra and the start page by "pos". The selected category's titles,
 * links, audio names and author list are kept in public static arrays that getItem reads when
 * building pages. The activity binds NotificationService2 while visible and registers itself as
 * its callback target. When the service calls doSomething, the pager jumps to the page stored
 * under "song_sk" and resets that page's fragment. The service's static logEnabled flag is true
 * only between onResume and onStop or onDestroy.
 */
package com.brivovia.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ViewGroup;

public class ReadStory extends AppCompatActivity implements ServiceCallbacks {
    // Pager adapter for the viewpager
    MyFragmentPagerAdapter pagerAdapter;
    // the viewpage
    private ViewPager viewPager;
    public static String[] songslist;
    private String[] content;
    private Bundle intentExtras;
    public static String[] title;
    public static String[] url;
    public static String[] author;
    public static String[] link_music;
    /**
     * Category index taken from the "vid" extra.
     */
    public static int kat;
    public static int buffer;
    public static int mediaFileLengthInMilliseconds;
    FragmentStory currentFragment;
    Toolbar toolbar;
    private SharedPreferences sPref;
    public boolean click = false;
    private NotificationService2 myService;
    private boolean bound = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_story);

        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        // Get the intent extras
        intentExtras = getIntent().getExtras();

        // Titles for the toolbar, indexed by category; an out-of-range "vid" throws here.
        author = getResources().getStringArray(R.array.list_title);

        toolbar.setTitle(author[intentExtras.getInt("vid", 0)]);

        kat = intentExtras.getInt("vid", 0);
        // Each category from 0 to 4 has its own set of parallel resource arrays. For any other
        // value no case matches, and the static arrays keep whatever they held before.
        switch (intentExtras.getInt("vid", 0)) {
            case 0:
                title = getResources().getStringArray(R.array.skazki_1);
                songslist = getResources().getStringArray(R.array.skazki_1_audio);
                url = getResources().getStringArray(R.array.skazki_1_url);
                content = getResources().getStringArray(R.array.skazki_1_txt);

                break;
            case 1:
                title = getResources().getStringArray(R.array.skazki_2);
                songslist = getResources().getStringArray(R.array.skazki_2_audio);
                url = getResources().getStringArray(R.array.skazki_2_url);
                content = getResources().getStringArray(R.array.skazki_2_txt);
                break;
            case 2:
                title = getResources().getStringArray(R.array.skazki_3);
                songslist = getResources().getStringArray(R.array.skazki_3_audio);
                url = getResources().getStringArray(R.array.skazki_3_url);
                content = getResources().getStringArray(R.array.skazki_3_txt);
                break;
            case 3:
                title = getResources().getStringArray(R.array.skazki_4);
                songslist = getResources().getStringArray(R.array.skazki_4_audio);
                url = getResources().getStringArray(R.array.skazki_4_url);
                content = getResources().getStringArray(R.array.skazki_4_txt);
                break;
            case 4:
                title = getResources().getStringArray(R.array.skazki_5);
                songslist = getResources().getStringArray(R.array.skazki_5_audio);
                url = getResources().getStringArray(R.array.skazki_5_url);
                content = getResources().getStringArray(R.array.skazki_5_txt);
                break;
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The adapter only knows fragments that are currently instantiated, so this may be
                // null; the catch then swallows the resulting exception.
                currentFragment = pagerAdapter.getRegisteredFragment(position);
                try {
                    int stringPosition = currentFragment.getPosition();
                    currentFragment.deafault();
                } catch (Exception e) {
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // A missing "pos" extra reads as 0, the first page.
        viewPager.setCurrentItem(intentExtras.getInt("pos"));
        final int currentPosition = viewPager.getCurrentItem();



        // After one second the pager has usually created its fragments, so the lookup then tends
        // to find the current page.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                currentFragment = pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());

                try {
                    int stringPosition = currentFragment.getPosition();
                } catch (Exception e) {
                }
            }
        }, 1000);

    }

    /**
     * Our ViewPager PagerAdapter
     */
    class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        // SparseArray for holding the fragments obtained
        SparseArray<FragmentStory> registeredFragments = new SparseArray<>();
        public MyFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Returns the fragment for the page at the specified index
         *
         * @param position Int - The position of the page in the fragment pager adapter
         * @return Fragment object if one exists for this position, null otherwise
         */
        public FragmentStory getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public FragmentStory getItem(int position) {
            // Take all that we need to create an instance from the main activity ;)
            FragmentStory story = FragmentStory.newInstance(
                    position, title[position], url[position], content[position], author[intentExtras.getInt("vid", 0)], intentExtras.getInt("vid", 0), songslist[position]);
            return story;
        }
        @Override
        public int getCount() {
            // The page count follows the titles array; shorter companion arrays would throw in
            // getItem.
            return title.length;
        }
        // Registers each fragment as it is instantiated
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a freshly created fragment or one the FragmentManager already
            // holds, so both cases get recorded.
            FragmentStory fragment = (FragmentStory) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every menu item, not only Up, closes the screen.
        finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationService2.logEnabled = false;

        if (NotificationService2.mediaPlayer != null) {
            // Only a stopped or paused player asks the service to leave the foreground; ongoing
            // playback keeps it in the foreground after the screen closes.
            if (NotificationService2.mediaPlayer.isPlaying() == false) {
                Intent i = new Intent(ReadStory.this, NotificationService2.class);
                i.setAction("com.com.brivovia.action.stopforeground");
                startService(i);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationService2.logEnabled = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(this, NotificationService2.class);
        // bound records whether binding started, so onStop only unbinds a bind that actually
        // happened.
        bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            NotificationService2.LocalBinder binder = (NotificationService2.LocalBinder) service;
            myService = binder.getService();
            bound = true;
            // Registers this activity so the service can call doSomething; onStop clears it again.
            myService.setCallbacks(ReadStory.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;
        }
    };


    @Override
    public void doSomething(int sk_album) {
        // A stored value of -1 leaves the page unchanged. A missing key reads as 0, so for example
        // no saved value jumps to page 0, and 3 jumps to page 3.
        if (sPref.getInt("song_sk", 0) != -1) {
            viewPager.setCurrentItem(sPref.getInt("song_sk", 0));
        }

        // Waits one second so the pager can create the target page before its fragment is reset.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                currentFragment = pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
                currentFragment.deafault();
            }
        }, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (bound) {
            // Clearing the callback first means the service stops calling into an activity that is
            // no longer visible.
            if (myService != null) myService.setCallbacks(null);
            unbindService(serviceConnection);
            bound = false;
        }

        NotificationService2.logEnabled = false;

    }

}
