/*
 * All shared state (the two listener lists, anchors, anchorsLoading and samples) is read and
 * written under the object's lock, while listener callbacks run outside it on copies. Both lists
 * load the same way. If the RemoteConfig version is no higher than the one stored in AppSettings,
 * the cache file is tried first. A missing or empty cache, or a newer version, goes to the server,
 * whose answer is written back along with its version. anchorsLoading keeps anchor loading to one
 * at a time, and samples are loaded only from onCreate.
 */
package com.my.texttomp3;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.google.gson.Gson;
import com.my.texttomp3.bl.bizinterface.model.AnchorDetail;
import com.my.texttomp3.bl.bizinterface.model.AnchorDetails;
import com.my.texttomp3.bl.bizinterface.model.LanguageSamples;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.bl.settings2.RemoteConfig;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.business.bizinterface.AnchorRequest;
import com.my.texttomp3.business.bizinterface.LanguageSamplesApi;
import com.my.util.CrashHandler;
import com.my.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: the process-wide Context under its three names, and the listeners for the
 * app events (start, sample list) and for the anchor list. At start it installs the crash handler,
 * fills AppInfo and loads the samples and anchors, from their cache files until RemoteConfig's
 * versions rise above the cached ones.
 */
public class MyApplication extends Application {

    /**
     * Set in onCreate; null before it.
     */
    private static MyApplication instance;

    /**
     * Kept for the life of the app; each listener gets onAppStart when registered and the sample
     * list once it is loaded.
     */
    private final List<AppEventListener> appEventListeners = new ArrayList<>();
    /**
     * Listeners waiting for the anchor list; emptied when the list arrives.
     */
    private final List<AnchorLoadListener> anchorLoadListeners = new ArrayList<>();
    /**
     * null until loaded; once it is set, loadAnchors answers from it without loading again.
     */
    private List<AnchorDetail> anchors;
    /**
     * True while a cache read or server request runs, so concurrent callers queue instead of
     * starting a second one.
     */
    private boolean anchorsLoading;
    private List<LanguageSamples.ItemsBean> samples;

    public interface AppEventListener {
        void onAppStart();

        void onSamplesLoaded(List<LanguageSamples.ItemsBean> items);
    }

    public interface AnchorLoadListener {
        void onAnchorLoadComplete(List<AnchorDetail> anchorsDetail);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance and getContext already work for the calls below.
        instance = this;
        CrashHandler.getInstance().install();
        AppInfo.getInstance().init(this);
        loadSamples();
        // Starts the anchor load with nobody waiting; later callers get the result from anchors.
        loadAnchors(null);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    /** The app has started when anyone registers; the samples follow once they are loaded. */
    public void registerAppEventListener(AppEventListener listener) {
        List<LanguageSamples.ItemsBean> loaded;
        // The listener is added and samples read under one lock, so it receives the list once:
        // here if it is already loaded, otherwise from samplesLoaded.
        synchronized (this) {
            appEventListeners.add(listener);
            loaded = samples;
        }
        // Called outside the lock, on the caller's thread.
        listener.onAppStart();
        if (loaded != null) {
            listener.onSamplesLoaded(loaded);
        }
    }

    /** Keeps the listener until the anchor list is loaded; a failed load is retried by the next call. */
    public void loadAnchors(AnchorLoadListener listener) {
        List<AnchorDetail> loaded;
        boolean start = false;
        synchronized (this) {
            loaded = anchors;
            // Example: with no list yet, the first caller starts the load and a second caller
            // during it is only queued. After a failure, anchorsLoading is false again, so the
            // next call restarts the load and the listeners still waiting get that result.
            if (loaded == null) {
                if (listener != null) {
                    anchorLoadListeners.add(listener);
                }
                start = !anchorsLoading;
                anchorsLoading = true;
            }
        }
        // A loaded list with no listener needs nothing done.
        if (loaded != null && listener != null) {
            listener.onAnchorLoadComplete(loaded);
        } else if (start) {
            requestAnchors();
        }
    }

    /** From the cache file while RemoteConfig's AnchorDetailVersion is not newer than the cached one. */
    private void requestAnchors() {
        final int version = RemoteConfig.getInstance(this).getAnchorDetailVersion();
        // A newer remote version skips the cache; an unreadable or empty cache also falls through
        // to the server.
        if (version <= AppSettings.getInstance(this).getAnchorDetailVersion()) {
            List<AnchorDetail> cached = readAnchors();
            if (cached != null) {
                anchorsLoaded(cached);
                return;
            }
        }
        new AnchorRequest(this).getAnchorDetails(new AnchorRequest.AnchorDetailsCallback() {
            @Override
            public void onSuccess(AnchorDetails details) {
                StringBuilder lines = new StringBuilder();
                for (AnchorDetail detail : details.getItems()) {
                    // One AnchorDetail as JSON per line, the format that readAnchors reads back.
                    lines.append(new Gson().toJson(detail)).append("\n");
                }
                FileUtils.writeString(StoragePaths.getDataFilePath(), lines.toString(), false);
                // Stored after the file is written, so the next start reads this cache instead of
                // asking the server again.
                AppSettings.getInstance(MyApplication.this).setAnchorDetailVersion(version);
                anchorsLoaded(details.getItems());
            }

            @Override
            public void onFailure(String error) {
                synchronized (MyApplication.this) {
                    // Listeners stay queued; only the flag is cleared so that a later loadAnchors
                    // can retry.
                    anchorsLoading = false;
                }
            }
        });
    }

    private void anchorsLoaded(List<AnchorDetail> loaded) {
        List<AnchorLoadListener> waiting;
        synchronized (this) {
            anchors = loaded;
            anchorsLoading = false;
            // Listeners are copied and cleared under the lock and called outside it. A listener
            // that calls loadAnchors again is then answered from anchors and is not added to the
            // list being looped over.
            waiting = new ArrayList<>(anchorLoadListeners);
            anchorLoadListeners.clear();
        }
        for (AnchorLoadListener listener : waiting) {
            listener.onAnchorLoadComplete(loaded);
        }
    }

    /** The cache holds one JSON AnchorDetail a line (AnchorViewPagerAdapter appends to it too). */
    private List<AnchorDetail> readAnchors() {
        List<AnchorDetail> cached = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(StoragePaths.getDataFilePath()))) {
            for (String line; (line = reader.readLine()) != null; ) {
                AnchorDetail detail = new Gson().fromJson(line, AnchorDetail.class);
                // Lines that parse to null or carry no anchor are skipped.
                if (detail != null && detail.getAnchor() != null) {
                    cached.add(detail);
                }
            }
        } catch (Exception e) {
            // A missing file or a bad line makes the whole cache count as absent.
            return null;
        }
        // An empty cache also returns null, which sends the caller to the server.
        return cached.isEmpty() ? null : cached;
    }

    /** From the cache file while RemoteConfig's DemoLanguageVersion is not newer than the cached one. */
    private void loadSamples() {
        final int version = RemoteConfig.getInstance(this).getDemoLanguageVersion();
        // The same rule as requestAnchors, applied to the sample versions.
        if (version <= AppSettings.getInstance(this).getSampleListVersion()) {
            List<LanguageSamples.ItemsBean> cached = readSamples();
            if (cached != null) {
                samplesLoaded(cached);
                return;
            }
        }
        new LanguageSamplesApi(this).getLanguageSamples(new LanguageSamplesApi.LanguageSamplesCallback() {
            @Override
            public void onSuccess(LanguageSamples languageSamples) {
                writeSamples(languageSamples.getItems());
                AppSettings.getInstance(MyApplication.this).setSampleListVersion(version);
                samplesLoaded(languageSamples.getItems());
            }

            @Override
            public void onError(String descinfo) {
            }
        });
    }

    private void samplesLoaded(List<LanguageSamples.ItemsBean> items) {
        List<AppEventListener> listeners;
        synchronized (this) {
            samples = items;
            // The copy is taken under the lock, and the callbacks run outside it.
            listeners = new ArrayList<>(appEventListeners);
        }
        for (AppEventListener listener : listeners) {
            listener.onSamplesLoaded(items);
        }
    }

    /** The sample cache is the XML that HomeFragment writes too. */
    private void writeSamples(List<LanguageSamples.ItemsBean> items) {
        // Written as XML: a sample root with one dict per item, each holding id, anchorname, title
        // and url.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<sample>");
        for (LanguageSamples.ItemsBean item : items) {
            // htmlEncode escapes characters such as & and <, so text containing them still parses
            // back.
            xml.append(String.format("<dict>\n<id>%s</id>\n<anchorname>%s</anchorname>\n<title>%s</title>\n<url>%s</url>\n</dict>\n",
                    TextUtils.htmlEncode(item.getId()), TextUtils.htmlEncode(item.getAnchorName()),
                    TextUtils.htmlEncode(item.getTitle()), TextUtils.htmlEncode(item.getUrl())));
        }
        FileUtils.writeString(StoragePaths.getSampleFilePath(), xml.append("</sample>").toString(), false);
    }

    private List<LanguageSamples.ItemsBean> readSamples() {
        try (FileInputStream in = new FileInputStream(StoragePaths.getSampleFilePath())) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "utf-8");
            JSONArray items = new JSONArray();
            JSONObject item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only start tags count, and the root tag is passed over.
                if (event != XmlPullParser.START_TAG || parser.getName().equals("sample")) {
                    continue;
                }
                if (parser.getName().equals("dict")) {
                    // Each dict starts a new JSON object that the field tags after it fill. A
                    // field tag before any dict leaves item null, and the exception makes the
                    // cache count as absent.
                    items.put(item = new JSONObject());
                } else {
                    // anchorname is stored under the key anchorName, and other tag names are used
                    // as keys unchanged; nextText reads the element's text.
                    item.put(parser.getName().equals("anchorname") ? "anchorName" : parser.getName(), parser.nextText());
                }
            }
            // The array is wrapped as {"items": [...]} so that Gson can parse it as
            // LanguageSamples and return its items.
            List<LanguageSamples.ItemsBean> cached = new Gson().fromJson("{\"items\":" + items + "}", LanguageSamples.class).getItems();
            return cached.isEmpty() ? null : cached;
        } catch (Exception e) {
            return null;
        }
    }
}
