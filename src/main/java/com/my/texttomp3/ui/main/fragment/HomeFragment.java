/*
 * Drives the home tab: onCreate builds the view once, copies the bundled banner images from assets
 * into storage, shows them in an auto-playing banner and wires the shortcut buttons that open
 * recording, drafts, text-to-speech, works and help screens. Sample lists arrive through
 * onSamplesLoaded or onSuccess. Both callbacks hop onto the UI thread and show a SampleAdapter in
 * a list whose height is set to fit every row. onSuccess also rewrites the sample file as a small
 * XML document. Pull-to-refresh only schedules a message, through a handler that holds the
 * fragment weakly, which ends the refresh animation three seconds later.
 */
package com.my.texttomp3.ui.main.fragment;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.my.util.FileUtils;
import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BannerImageLoader;
import com.my.texttomp3.base.ui.CircleRefreshLayout;
import com.my.texttomp3.business.bizinterface.LanguageSamplesApi;
import com.my.texttomp3.bl.bizinterface.model.LanguageSamples;
import com.my.texttomp3.bl.settings2.RemoteConfig;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.ui.main.DraftListActivity;
import com.my.texttomp3.ui.main.WorkListActivity;
import com.my.texttomp3.ui.main.fragment.adapter.SampleAdapter;
import com.my.texttomp3.ui.tts.RecordActivity;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.texttomp3.ui.usercenter.HelpActivity;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment implements View.OnClickListener,
        MyApplication.AppEventListener,AdapterView.OnItemClickListener,
        CircleRefreshLayout.RefreshListener,LanguageSamplesApi.LanguageSamplesCallback,SampleAdapter.SampleListener {

    View rootView;
    private Banner banner;
    ListView listView;
    SampleAdapter adapter;
    List<LanguageSamples.ItemsBean> samples;
    private CircleRefreshLayout refreshLayout;
    private ScrollView scrollView;
    RefreshHandler handler;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        // As with the other tabs, the view is inflated once here against the viewpager for layout
        // params only, and onCreateView returns it.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_home,
                (ViewGroup) getActivity().findViewById(R.id.viewpager), false);
        banner = (Banner) rootView.findViewById(R.id.banner);
        List<String> bannerList = new ArrayList<>();
        try {
            // Each asset under "banner" is copied only if absent from the banner directory. Its
            // path is added even when the copy fails, because copyAssetFile only prints errors. If
            // listing fails, the banner gets whatever paths were gathered so far, possibly none.
            String[] files = getActivity().getAssets().list("banner");
            for (int i = 0; i < files.length; i++) {
                copyAssetFile(false, "banner/" + files[i], StoragePaths.getBannerDir() + files[i]);
                bannerList.add(StoragePaths.getBannerDir() + files[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setupBanner(bannerList);
        rootView.findViewById(R.id.text_sync).setOnClickListener(this);
        rootView.findViewById(R.id.output).setOnClickListener(this);
        rootView.findViewById(R.id.draft).setOnClickListener(this);
        rootView.findViewById(R.id.help).setOnClickListener(this);
        rootView.findViewById(R.id.text_record).setOnClickListener(this);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
        listView = (ListView) rootView.findViewById(R.id.samples_list);
        listView.setOnItemClickListener(this);

        MyApplication.getInstance().registerAppEventListener(this);

        // The handler exists before the refresh listener is set, so onRefresh never sees it null.
        handler = new RefreshHandler(this);
        refreshLayout = (CircleRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);
    }

    private void copyAssetFile(boolean updateIfExist, String asset, String path) {
        File file = new File(path);
        // This reduces to updateIfExist || !file.exists(), so with false an existing file is left
        // alone.
        if (updateIfExist || !updateIfExist && !file.exists()) {
            AssetManager assetManager = getActivity().getResources().getAssets();
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(asset);
                out = new FileOutputStream(path);
                byte[] buff = new byte[1024];
                int read = 0;
                // Copies in 1024-byte chunks until read returns -1; a read of 0 bytes writes
                // nothing and loops again.
                while ((read = in.read(buff, 0, 1024)) >= 0) {
                    out.write(buff, 0, read);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Each stream is closed in its own try, so a failing close of the output still
                // lets the input be closed.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void setupBanner(List<String> bannerList) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bundled banner drawable is decoded only to read its height, which becomes the
        // banner's layout height in pixels for the copied images.
        BitmapFactory.decodeResource(getResources(), R.drawable.banner, options);
        int height = options.outHeight;
        int width = options.outWidth;
        banner.getLayoutParams().height = height;
        banner.setBannerStyle(1);
        //设置图片加载器
        banner.setImageLoader(new BannerImageLoader());
        //设置图片集合
        banner.setImages(bannerList);
        banner.setBannerAnimation(Transformer.Stack);
        banner.isAutoPlay(true);
        // Slides advance every 8000 ms while auto-play runs; onStart and onStop start and stop it,
        // so it runs only while the fragment is started.
        banner.setDelayTime(8000);
        banner.setIndicatorGravity(6);
        banner.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Static with a weak reference, so a pending delayed message does not keep the fragment alive;
     * a message with what 1 ends the refresh only if the fragment is still reachable.
     */
    private static class RefreshHandler extends Handler {
        WeakReference<HomeFragment> fragmentRef;

        public RefreshHandler(HomeFragment fragment) {
            fragmentRef = new WeakReference<HomeFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HomeFragment fragment = fragmentRef.get();
            if (msg.what == 1 && fragment != null) {
                fragment.refreshLayout.finishRefreshing();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Each pull queues its own message, so two pulls within three seconds produce two
        // finishRefreshing calls.
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    @Override
    public void onAppStart() {
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        banner.startAutoPlay();
    }

    @Override
    public void onStop() {
        super.onStop();
        banner.stopAutoPlay();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void showSampleList() {
        // The adapter is created only on the first call, from the samples at that moment; later
        // calls set the same adapter again and remeasure.
        if (adapter == null) {
            adapter = new SampleAdapter(samples,this, 0);
        }
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(adapter);
        updateListHeight();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return rootView;
    }

    @Override
    public void onSamplesLoaded(final List<LanguageSamples.ItemsBean> items) {
        // The callback may arrive off the main thread, so list updates are posted to the UI
        // thread. A null or empty result leaves the current list untouched, and so does a result
        // that arrives after the fragment has left its activity.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (items != null && items.size() > 0) {
                    samples = items;
                    showSampleList();
                }
            }
        });
    }

    /**
     * Sums the measured height of every row plus one divider between each pair, e.g. 3 rows of 100
     * px with a 2 px divider gives 300 + 2*2 = 304, then fixes the list at that height so all rows
     * show at once.
     */
    public void updateListHeight() {
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = adapter.getCount(); i < len; i++) { //adapter.getCount()返回数据项的数目
            View listItem = adapter.getView(i, null, listView);
            // Both specs of 0 mean UNSPECIFIED, so each row reports its natural height.
            listItem.measure(0, 0);  //计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight();  //统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listView.getCount() - 1));
        //listView.getDividerHeight()获取子项间分隔符占用的高度
        //params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    @Override
    public void onClick(View view) {
        // Clicks on ids not listed here do nothing; the help screen's address comes from
        // RemoteConfig.
        switch (view.getId()) {
            case R.id.text_record:
                startActivity(new Intent(getActivity(), RecordActivity.class));
                break;
            case R.id.draft:
                startActivity(new Intent(getActivity(), DraftListActivity.class));
                break;
            case R.id.text_sync:
                startActivity(new Intent(getActivity(), TTSActivity.class));
                break;
            case R.id.output:
                startActivity(new Intent(getActivity(), WorkListActivity.class));
                break;
            case R.id.help:
                HelpActivity.start(getActivity(), RemoteConfig.getInstance(getActivity()).getHelpUrl());
                break;
        }
    }

    @Override
    public void onError(String error) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter exists only if samples were shown, so the play icon is restored only in that
        // case.
        if (adapter != null) {
            adapter.restorePlayIcon();
        }
    }

    @Override
    public void onSuccess(final LanguageSamples languageSamples) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An adapter that already exists is kept, so this response only updates the file
                // unless it is the first list shown.
                if (adapter == null) {
                    adapter = new SampleAdapter(languageSamples.getItems(), HomeFragment.this, 0);
                }
                // Append false truncates the file and restarts it with the header; the entries and
                // closing tag that follow append.
                FileUtils.writeString(StoragePaths.getSampleFilePath(), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<sample>", false);
                for (LanguageSamples.ItemsBean item : languageSamples.getItems()) {
                    // One block per item, e.g. id 3, anchor A, title T and url u give
                    // "<dict>\n<id>3</id>\n<anchorname>A</anchorname>\n<title>T</title>\n<url>u</url>\n</dict>\n".
                    String entry = String.format("<dict>\n<id>%s</id>\n<anchorname>%s</anchorname>\n<title>%s</title>\n<url>%s</url>\n</dict>\n",
                            item.getId(), item.getAnchorName(), item.getTitle(), item.getUrl());
                    FileUtils.writeString(StoragePaths.getSampleFilePath(), entry, true);
                }
                FileUtils.writeString(StoragePaths.getSampleFilePath(), "</sample>", true);
                // The list is shown and resized the same way as in showSampleList.
                listView.setVisibility(View.VISIBLE);
                listView.setAdapter(adapter);
                updateListHeight();
            }
        });
    }
}
