/*
 * Shows the voice anchors in a swipeable pager. Below the pager it shows the chosen anchor's
 * introduction, a price table and a list of sample clips, and it lets the user pick that anchor as
 * the voice before opening TTSActivity. The anchor list from VoicePersonManage, and entries in it,
 * may be null while loading, so initViews and showAnchor retry once a second through uiHandler
 * until the data is there. showAnchor builds priceItems and sends message 1, and the handler then
 * fills the views. The pager adapter and the sample adapter each report when they start loading a
 * clip, and the activity stops the other one in response.
 */
package com.my.texttomp3.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.model.AnchorDetail;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.texttomp3.controller.ProgressWheel;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.util.ScreenMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnchorDetailActivity extends Activity implements
        ViewPager.OnPageChangeListener , View.OnClickListener , View.OnTouchListener , AnchorViewPagerAdapter.PlaybackListener, AnchorSampleAdapter.PlaybackListener
{
    private RelativeLayout      pagerLayout;
    private ViewPager           viewPager;
    private AnchorViewPagerAdapter pagerAdapter;
    private List<AnchorDetail> anchors;
    private AnchorDetail currentAnchor;
    private TextView            introView;
    private ListView            priceList;
    private ListView            sampleList;
    private ScrollView          scrollView;
    private ProgressWheel       progressWheel;
    private RelativeLayout      loadingLayout;
    /**
     * Starts as the intent's voice_id, which indexOfAnchor compares with anchor names. showAnchor
     * then replaces it with the shown anchor's id, and that id is what the select button stores as
     * the voice person name.
     */
    private String              voiceId           = "";
    private boolean             dataLoaded        = false;
    private AnchorSampleAdapter sampleAdapter;
    /**
     * Rebuilt by showAnchor for each anchor. The keys "range" and "price" must match the from-keys
     * of the SimpleAdapter built in message 1.
     */
    List<Map<String, Object>> priceItems = new ArrayList<Map<String, Object>>();

    /**
     * Handles two messages. what 1 renders currentAnchor and priceItems into the views. what 2
     * retries showAnchor for the index in arg1 while that entry is still null.
     */
    private Handler uiHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    introView.setText(currentAnchor.getAnchor().getDesc());
                    priceList.setAdapter(new SimpleAdapter(AnchorDetailActivity.this , priceItems, R.layout.price_item, new String[] {"range" , "price"}, new int[] {R.id
                            .range , R.id.price}));
                    sampleAdapter = new AnchorSampleAdapter(currentAnchor.getSample(), AnchorDetailActivity.this);
                    sampleList.setAdapter(sampleAdapter);
                    // The lists give up focus and the introduction takes it. The posted fullScroll
                    // then brings the scroll view back to the top after the layout pass that
                    // applies the new list heights.
                    priceList.setFocusable(false);
                    sampleList.setFocusable(false);
                    fixListHeight(priceList);
                    fixListHeight(sampleList);
                    introView.setFocusable(true);
                    introView.setFocusableInTouchMode(true);
                    introView.requestFocus();

                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_UP);
                        }
                    });
                    loadingLayout.setVisibility(View.GONE);
                    break;
                case 2:
                    showAnchor(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * This callback is not part of the pager adapter's listener, so it comes from the sample
     * adapter: a sample is starting, and the pager's clip is stopped.
     */
    @Override
    public void onPreparing() {
        pagerAdapter.stopPlayback();
    }

    /**
     * The pager adapter is loading a clip, so any playing sample is stopped.
     */
    @Override
    public void onLoadStarted() {
        if(sampleAdapter != null)
            sampleAdapter.stopPlayback();
    }

    @Override
    public void onLoadFinished() {
        if(!dataLoaded)
            dataLoaded = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anchor_detail);
        // Read before initViews, because indexOfAnchor matches this value to pick the first page.
        voiceId = getIntent().getStringExtra("voice_id");
        initViews();
    }

    /**
     * Can run several times. The header listeners are set on each attempt, but the pager is built
     * only once the anchor list is non-null.
     */
    private void initViews()
    {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.select).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(R.string.title_anchor_detail);
        findViewById(R.id.next).setVisibility(View.GONE);

        pagerLayout = (RelativeLayout) findViewById(R.id.viewparge_layout);
        viewPager = (ViewPager) findViewById(R.id.vp_main_pager);
        anchors = VoicePersonManage.instance(this).getAnchorsDetail();
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        // Sets the wheel's bar width to 1.5 dp, converted to pixels for this screen.
        progressWheel.setBarWidth(ScreenMetrics.dpToPx(1.5f));

        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        // The anchors load in the background: until they are there, the loading layout shows and
        // the views are built again a second later.
        if (anchors == null)
        {
            loadingLayout.setVisibility(View.VISIBLE);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initViews();
                }
            }, 1000);
            return;
        }
        // If no anchor name matches, the first page (index 0) is shown. Entries not loaded yet
        // (null) match no name.
        int index = indexOfAnchor(voiceId);
        // The activity is both the context and the PlaybackListener.
        pagerAdapter = new AnchorViewPagerAdapter(this, anchors, this);
        // Keeps up to four pages on each side of the current one, so instantiateItem, and any
        // detail request it makes, runs for those neighbours before the user swipes to them.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(false, new GalleryTransformer());
        // Set before the page listener is added, so onPageSelected is not called for the first
        // page. showAnchor is called directly below instead.
        viewPager.setCurrentItem(index);
        viewPager.addOnPageChangeListener(this);
        introView = (TextView) findViewById(R.id.introduction);
        priceList = (ListView) findViewById(R.id.price);
        sampleList = (ListView) findViewById(R.id.sample_list);
        showAnchor(index);
    }

    /**
     * A linear search where the first match wins. For names [null, "a", "b"] and name "b", index 0
     * is skipped as null, index 1 does not match, and 2 is returned.
     */
    private int indexOfAnchor(String name)
    {
        int index = 0;
        for (int i = 0; i < anchors.size(); i++)
        {
            if (anchors.get(i) != null && name.equals(anchors.get(i).getAnchor().getName()))
            {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        // Every page change re-renders the detail section for the new anchor.
        showAnchor(position);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued render, showAnchor retry or initViews retry, so none of them touches
        // views after destruction. Both players are then stopped.
        uiHandler.removeCallbacksAndMessages(null);
        if(sampleAdapter != null)
            sampleAdapter.stopPlayback();
        if(pagerAdapter != null)
            pagerAdapter.stopPlayback();
    }

    private void showAnchor(final int index)
    {
        currentAnchor = anchors.get(index);
        if (currentAnchor == null)//数据尚未加载完
        {
            loadingLayout.setVisibility(View.VISIBLE);
            Message message = uiHandler.obtainMessage(2);
            message.arg1 = index;
            uiHandler.sendMessageDelayed(message, 1000);
            return;
        }
        // Cancels a retry queued for any index. For example, if the user swipes from unloaded page
        // 3 to loaded page 1, the pending showAnchor(3) would otherwise overwrite page 1's details
        // a second later.
        uiHandler.removeMessages(2);
        loadingLayout.setVisibility(View.GONE);
        voiceId = currentAnchor.getAnchor().getId();
        String text = currentAnchor.getAnchor().getPrice();
        // The price text holds entries separated by "|", each written as "upper,price".
        // "1000,5|5000,20" gives the rows "0-1000 words / 5 coins" and "1000-5000 words / 20
        // coins", because each range starts at the previous upper bound and the first starts at
        // "0".
        String[] prices = text.split("\\|");
        // The same list object is shared with the SimpleAdapter across anchors, so it is emptied
        // before being refilled.
        priceItems.clear();
        String last = "0";

        for (String price : prices)
        {
            String[] items = price.split(",");
            String upper = items[0];
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("range", last + "-" + upper + " " + getString(R.string.words));
            item.put("price", items[1] + " " + getString(R.string.coins));
            priceItems.add(item);
            last = upper;
        }
        // Removes a render still queued from an earlier call, so only one runs, using the latest
        // currentAnchor and priceItems.
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessage(1);
        // Switching anchors stops any sample that is still playing.
        if(sampleAdapter != null)
            sampleAdapter.stopPlayback();
    }

    /**
     * 问题描述：ScrollView里嵌套ListView的时候，显示出来的ListView只有一个item打印能出来。
     * 处理方法：动态计算ListView的高度。
     *
     * @param listView
     */
    public static void fixListHeight(ListView listView)
    {
        // Measures each row with an unspecified spec (0, 0), adds the measured heights, and adds
        // one divider between each pair of rows. For three 40 px rows and a 1 px divider the
        // height is 120 + 2 = 122.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
        {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++)
        {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);                    //计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight();    //统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    @Override
    public boolean onTouch(View v , MotionEvent event) {
        // Forwards the touch event to the pager and returns whether the pager handled it.
        return viewPager.dispatchTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.back:
                finish();
                break;
            case R.id.select:
                // The speed is reset to 50 only when the selected voice changes. Reselecting the
                // current voice keeps the user's speed.
                if (!AppSettings.getInstance(this).getVoicePersonName().equals(voiceId))
                {
                    AppSettings.getInstance(this).setVoicePersonName(voiceId);
                    AppSettings.getInstance(this).setVoiceSpeed(50);
                }
                if (sampleAdapter != null)
                    sampleAdapter.stopPlayback();
                if (pagerAdapter != null)
                    pagerAdapter.stopPlayback();
                // Both players are stopped above before this screen closes and the editor opens.
                Intent intent = new Intent(this , TTSActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }
}
