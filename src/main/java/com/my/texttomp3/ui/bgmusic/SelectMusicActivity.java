/*
 * Hosts two pages in a ViewPager, the online list at index 0 and the local list at index 1, with a
 * segmented tab bar whose tab index is passed straight to the pager. The fragments choose the
 * music and finish this activity with a result, while the back button here just finishes.
 */
package com.my.texttomp3.ui.bgmusic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.my.texttomp3.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class SelectMusicActivity extends FragmentActivity implements View.OnClickListener, OnTabSelectListener {

    private SegmentTabLayout tabLayout;
    ViewPager viewPager;
    List<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    void initViews() {
        // Set first, because both fragments look up R.id.viewpager from this layout when they
        // inflate their views.
        setContentView(R.layout.activity_selectbgmusic);
        findViewById(R.id.back).setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        fragments = new ArrayList<>();
        // List order defines page order, and it must match the order of titles in
        // R.array.music_title so that tab i shows page i.
        fragments.add(new OnlineMusicFragment());
        fragments.add(new LocalMusicFragment());
        viewPager.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager()));

        tabLayout = (SegmentTabLayout) findViewById(R.id.music_title);
        tabLayout.setTabData(getResources().getStringArray(R.array.music_title));
        tabLayout.setOnTabSelectListener(this);
    }

    @Override
    public void onTabSelect(int position) {
        // Passing true animates the scroll to the chosen page.
        viewPager.setCurrentItem(position, true);
    }

    @Override
    public void onTabReselect(int position) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * Non-static so it can read the activity's fragments list; getItem returns the prebuilt
     * instance for each index.
     */
    public class MyViewPagerAdapter extends FragmentPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
