/*
 * Hosts a profile screen with a toolbar whose up arrow closes it, plus one of two bottom
 * navigation bars, chosen by the boolean "flag" intent extra. Each tapped bottom item puts a fresh
 * instance of its mapped fragment class into R.id.container, built by reflection. onCreate selects
 * the first item as its last step. The listener must be installed before that call, or no fragment
 * appears on launch.
 */
package com.brivovia.android.forum;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.brivovia.android.DB;
import com.brivovia.android.R;
import com.google.android.gms.ads.InterstitialAd;

public class UserProfile extends AppCompatActivity {

    Toolbar toolbar;

    //This is our viewPager
    public ViewPager viewPager;
    private SharedPreferences sp;
    private DB db;
    private TabLayout tabLayout;

    private Bundle extras;
    private InterstitialAd interstitial;

@Override
public void onBackPressed(){
    super.onBackPressed();
}

    @Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.user_profile);

    sp = PreferenceManager.getDefaultSharedPreferences(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // These action bar calls depend on setSupportActionBar having installed the toolbar on the
        // line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);


    // The caller must pass extras. When "flag" is true, the title is R.string.my_profile and the
    // bottom_navigation bar is used. Otherwise the title is R.string.general and
    // bottom_navigation2 is used. getBoolean returns false for an absent key, so a missing flag
    // takes the second branch.
    extras = getIntent().getExtras();
         BottomNavigationView bottomNavigationView;
        if(extras.getBoolean("flag")){
            toolbar.setTitle(getString(R.string.my_profile));
            bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);

        }else{
            bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation2);
            toolbar.setTitle(getString(R.string.general));

        }
        // Only the chosen bar is made visible and given the listener; the other bar is left as the
        // layout defines it.
        bottomNavigationView.setVisibility(View.VISIBLE);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // The listener maps each of the ids id1 to id5 to one fragment class,
                        // whichever bar raised the event.
                        Class fragmentClass = null;
                        switch (item.getItemId()) {
                            case R.id.id1:
                                fragmentClass = Profile.class;
                                break;
                            case R.id.id2:
                                fragmentClass = MyMessages.class;
                                break;
                            case R.id.id3:
                                fragmentClass = MyPosts.class;


                                break;
                            case R.id.id4:
                                fragmentClass = ForumNotifi.class;

                                break;
                            case R.id.id5:
                                fragmentClass= Reply.class;


                                break;
                        }
                        try {
                            // newInstance needs a public no-argument constructor on the fragment
                            // class. If it fails, the exception is printed, no transaction runs,
                            // and the current fragment stays in place.
                            Fragment fragment = (Fragment) fragmentClass.newInstance();


                            // replace removes whatever fragment R.id.container holds, so only one
                            // tab fragment is attached at a time. Each tap builds a new instance,
                            // and the previous fragment's state is lost.
                            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                        } catch (InstantiationException e) {
                            e.printStackTrace();

                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        // Returning true marks the tapped item as selected, even when creating its
                        // fragment failed.
                        return true;
                    }
                });

        // Selecting id1 in code runs the listener above, so the Profile fragment is shown as soon
        // as the screen opens.
        bottomNavigationView.setSelectedItemId(R.id.id1);

}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the up arrow, android.R.id.home, is handled, by finishing this activity. True is
        // returned for every item, so none reaches the superclass handler.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;


        }
        return true;
    }

}
