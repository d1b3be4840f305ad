/*
 * Hosts three fragment pages in a swipe-less pager driven by three bottom tab labels. A tab click
 * moves the pager and recolours the tabs. onCreate builds the fragment list in the order the
 * FRAGMENT_ constants expect, creates the user session and the storage directories, and reads the
 * remote config. After that it may start the speech engine. Both onResume and onPageSelected call
 * the visible fragment's onResume directly, so the page on screen refreshes each time it is shown.
 */
package com.my.texttomp3.ui.main;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.CustomViewPager;
import com.my.texttomp3.base.update.UpdateChecker;
import com.my.texttomp3.bl.account.AccountApplyManager;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.bl.settings2.RemoteConfig;
import com.my.texttomp3.bl.tts.SynthesizerManage;
import com.my.texttomp3.voicedata.UserSession;
import com.my.texttomp3.ui.main.fragment.AnchorFragment;
import com.my.texttomp3.ui.main.fragment.HomeFragment;
import com.my.texttomp3.ui.main.fragment.UserFragment;
import com.my.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用主界面
 */
public class HomeActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener{

	/**
	 * Pager positions and indexes into fragments; they must match the order of the adds in
	 * onCreate.
	 */
	private static final int FRAGMENT_HOME = 0;
	private static final int FRAGMENT_ANCHOR = 1;
	private static final int FRAGMENT_USER = 2;

	TextView homeTab;
	TextView anchorTab;
	TextView userTab;
	CustomViewPager viewPager;
	/**
	 * Shared with MyViewPagerAdapter and the page listener, both of which index it by pager
	 * position.
	 */
	List<Fragment> fragments;
	int currentTab = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		viewPager = (CustomViewPager) findViewById(R.id.viewpager);
		// Registers this activity so onPageSelected runs whenever the pager lands on a page.
		viewPager.setOnPageChangeListener(this);
		homeTab = (TextView) findViewById(R.id.tab_home);
		anchorTab = (TextView) findViewById(R.id.tab_anchor);
		userTab = (TextView) findViewById(R.id.tab_user);
		homeTab.setOnClickListener(this);
		anchorTab.setOnClickListener(this);
		userTab.setOnClickListener(this);

		// Add order fixes each fragment's position: HomeFragment 0, AnchorFragment 1, UserFragment
		// 2.
		fragments = new ArrayList<>();
		fragments.add(new HomeFragment());
		fragments.add(new AnchorFragment());
		fragments.add(new UserFragment());

		// The adapter is attached only after the list is filled, so getCount already reports three
		// pages.
		viewPager.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager()));
		viewPager.setScanScroll(false);
		// The returned instance is not kept; the call is made only for what getInstance sets up
		// with this context.
		UserSession.getInstance(HomeActivity.this);
		createDirectories();
		RemoteConfig remoteConfig = RemoteConfig.getInstance(this);

		// The synthesizer manager is created here only when the remote engine type is 1; any other
		// value leaves it uncreated.
		if (remoteConfig.getTtsEngineType() == 1) {
			SynthesizerManage.instance(this);
		}
	}

	/**
	 * StoragePaths.init runs first so the getters return usable paths. Each directory is created
	 * with mkdirs, which also creates missing parents, and only if it does not already exist.
	 */
	public void createDirectories(){
		StoragePaths.init();
		File file = new File(StoragePaths.getAudioDir());
		if (!file.exists()) {
			file.mkdirs();
		}
		file = new File(StoragePaths.getEffectDir());
		if (!file.exists()) {
			file.mkdirs();
		}
		// Runs after the effect directory is ensured so the copied diamond.wav has a target
		// folder.
		FileUtils.copyRawResource(this, R.raw.diamond, "diamond.wav", StoragePaths.getEffectDir());

		file = new File(StoragePaths.getTempDir());
		if (!file.exists()) {
			file.mkdirs();
		}
		file = new File(StoragePaths.getCacheDir());
		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(StoragePaths.getRecordDir());
		if (!file.exists()) {
			file.mkdirs();
		}
		file = new File(StoragePaths.getBackgroundMusicDir());
		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(StoragePaths.getDownloadDir());
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	boolean resumedOnce;
	UpdateChecker updateChecker;

	@Override
	protected void onResume() {
		super.onResume();

		if(!resumedOnce){
			resumedOnce = true;
		}
		
		// Guards the lookup so a pager position outside the list cannot index past its end.
		int currentItem = viewPager.getCurrentItem();
		if(currentItem < fragments.size()){
			// An extra direct call, beyond the fragment manager's own lifecycle calls, so the page
			// currently on screen reruns its refresh logic.
			fragments.get(currentItem).onResume();
		}
		// A new checker is made on every resume, so the update check repeats each time the
		// activity comes forward.
		updateChecker = new UpdateChecker(this);
		updateChecker.checkUpdate();
		AccountApplyManager.applyAccount(HomeActivity.this);
	}

	/**
	 * Serves the same fragment instances held in the outer list rather than creating new ones per
	 * position.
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

	@Override
	public void onClick(View view) {
		// Tab styling is updated here, not in onPageSelected, so only clicks change the tab
		// colours and icons.
		switch (view.getId()) {
		case R.id.tab_home:
			viewPager.setCurrentItem(FRAGMENT_HOME, true);
			updateTabs(FRAGMENT_HOME);
			break;
		case R.id.tab_anchor:
			viewPager.setCurrentItem(FRAGMENT_ANCHOR, true);
			updateTabs(FRAGMENT_ANCHOR);
			break;
		case R.id.tab_user:
			viewPager.setCurrentItem(FRAGMENT_USER, true);
			updateTabs(FRAGMENT_USER);
			break;
		}
	}

	/**
	 * Gives the chosen tab the selected colour and its _click icon, and gives the other two the
	 * normal colour and plain icons. setBounds is required because setCompoundDrawables draws each
	 * drawable with the bounds it already has.
	 */
	private void updateTabs(int tabFlag) {
		Resources resources = getResources();
		int selectedColor = resources.getColor(R.color.tab_selected_color);
		int normalColor = resources.getColor(R.color.tab_normal_color);
		Drawable home;
		Drawable anchor;
		Drawable user;
		switch (tabFlag) {
		case FRAGMENT_HOME:
			homeTab.setTextColor(selectedColor);
			home = getResources().getDrawable(R.drawable.home_click);
			home.setBounds(0, 0, home.getMinimumWidth(), home.getMinimumHeight());
			anchorTab.setTextColor(normalColor);
			anchor = getResources().getDrawable(R.drawable.anchor);
			anchor.setBounds(0, 0, anchor.getMinimumWidth(), anchor.getMinimumHeight());
			userTab.setTextColor(normalColor);
			user = getResources().getDrawable(R.drawable.user);
			user.setBounds(0, 0, user.getMinimumWidth(), user.getMinimumHeight());
			break;
		case FRAGMENT_ANCHOR:
			homeTab.setTextColor(normalColor);
			home = getResources().getDrawable(R.drawable.home);
			home.setBounds(0, 0, home.getMinimumWidth(), home.getMinimumHeight());
			anchorTab.setTextColor(selectedColor);
			anchor = getResources().getDrawable(R.drawable.anchor_click);
			anchor.setBounds(0, 0, anchor.getMinimumWidth(), anchor.getMinimumHeight());
			userTab.setTextColor(normalColor);
			user = getResources().getDrawable(R.drawable.user);
			user.setBounds(0, 0, user.getMinimumWidth(), user.getMinimumHeight());
			break;
		case FRAGMENT_USER:
			homeTab.setTextColor(normalColor);
			home = getResources().getDrawable(R.drawable.home);
			home.setBounds(0, 0, home.getMinimumWidth(), home.getMinimumHeight());
			anchorTab.setTextColor(normalColor);
			anchor = getResources().getDrawable(R.drawable.anchor);
			anchor.setBounds(0, 0, anchor.getMinimumWidth(), anchor.getMinimumHeight());
			userTab.setTextColor(selectedColor);
			user = getResources().getDrawable(R.drawable.user_click);
			user.setBounds(0, 0, user.getMinimumWidth(), user.getMinimumHeight());
			break;
		// Any unknown flag falls back to the home tab's styling.
		default:
			homeTab.setTextColor(selectedColor);
			home = getResources().getDrawable(R.drawable.home_click);
			home.setBounds(0, 0, home.getMinimumWidth(), home.getMinimumHeight());
			anchorTab.setTextColor(normalColor);
			anchor = getResources().getDrawable(R.drawable.anchor);
			anchor.setBounds(0, 0, anchor.getMinimumWidth(), anchor.getMinimumHeight());
			userTab.setTextColor(normalColor);
			user = getResources().getDrawable(R.drawable.user);
			user.setBounds(0, 0, user.getMinimumWidth(), user.getMinimumHeight());
			break;
		}
		// Icons go in the top slot, above each tab's text.
		homeTab.setCompoundDrawables(null, home, null, null);
		anchorTab.setCompoundDrawables(null, anchor, null, null);
		userTab.setCompoundDrawables(null, user, null, null);
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		// The position comes from the pager, so it stays within the three fragments in the list.
		fragments.get(position).onResume();
	}
}
