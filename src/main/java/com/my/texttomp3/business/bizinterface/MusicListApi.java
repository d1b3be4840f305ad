/*
 * Serves the background music list from a cached file unless the remote config reports a newer
 * music version, and separately downloads the user's own music list to a file. Unlike the other
 * request classes here, both requests run synchronously on the calling thread, and callbacks fire
 * on that thread. queryOnlineMusic compares the version stored in AppSettings with the count from
 * RemoteConfig. It then either reads onlinemusic.data or calls fetchOnlineMusic, which on success
 * rewrites that file and stores the new version. The public entry methods set the inherited
 * context field, because no constructor takes one.
 */
package com.my.texttomp3.business.bizinterface;

import android.content.Context;

import com.my.texttomp3.bl.bizinterface.model.BgMusics;
import com.my.texttomp3.bl.bizinterface.model.UserMusicItems;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.bl.settings2.RemoteConfig;
import com.my.util.DateUtils;
import com.my.util.StringCipher;
import com.my.util.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

/**
 *  Queries the online background music list and the user's music list,
 *  caching the responses in local files.
 */
public class MusicListApi extends BizRequest {

    public interface MusicListCallback {
        void onSuccess(List<BgMusics.ItemsBean> items);
        void onError();
    }

    /**
     * Sets the inherited context field, then performs the blocking user-music request. Nothing is
     * returned and failures are only logged, so the caller learns the outcome only through the
     * written file.
     */
    public void syncUserMusic(Context context) {
        this.context = context;
        queryUserMusicList(context);
    }

    private void queryUserMusicList(Context context) {
        int version = 1018;
        // cmdID and version differ here. The URL carries cmdID, while the cipher key uses version,
        // which this request shares with fetchOnlineMusic.
        int cmdID = 1019;
        String descString = "QueryUserMusicList";
        try {
            String time = DateUtils.getCompactTimestamp();
            String apiStr = String.format("%sapi.php?c=%s&v=%s&t=%s&a=%s",
                    "http://biz.app.example/tts/", "" + cmdID, "2.1", time, "texttomp3");
            URL apiURL = new URL(apiStr);
            JSONObject obj = new JSONObject();
            obj.put("cmd", descString);

            JSONObject baseObj = buildBaseParams();
            obj.put("base", baseObj);

            HttpURLConnection conn = (HttpURLConnection) apiURL.openConnection();
            conn.setConnectTimeout(20000 /* milliseconds */ );
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Charset", "UTF-8");
            String encryptedString = StringCipher.encrypt(obj.toString(), ""+version);

            logRequestStart(descString);

            DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
            outStream.write(encryptedString.getBytes("utf8"));
            outStream.flush();
            outStream.close();

            InputStream is = conn.getInputStream();
            String line;
            String rst = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            while ((line=reader.readLine()) != null)
            {
                rst += line;
            }


            String strRet = StringCipher.decrypt(rst, ""+version);
            
            logRequestEnd("QueryOnlineMusicList");

            // The decrypted reply is written to usermusic.data before it is parsed or its status
            // checked, so an error reply also replaces the file.
            writeMusicFile(strRet, "usermusic.data");
            // If fastjson yields null or the reply has no status, the next line throws and the
            // catch below only logs it.
            UserMusicItems value = com.alibaba.fastjson.JSONObject.parseObject(strRet, UserMusicItems.class);
            // The status is only checked; the parsed user music list is not used further
            value.status.equalsIgnoreCase("0");
        } catch (Exception e) {
            logRequestError(e.getMessage(), "QueryOnlineMusicList");
        }
    }

    /**
     * Performs network I/O on the caller's thread, and Android rejects network calls on the main
     * thread, so this must be called from a worker thread. For example, a stored version of 3 and
     * a remote count of 5 fetch from the server. A remote count of 0 or 3 reads the cache.
     * forceRefresh fetches regardless.
     */
    public void queryOnlineMusic(boolean forceRefresh, MusicListCallback callback, Context context) {
        this.context = context;
        int currentVersion = AppSettings.getInstance(context).getBackgroundMusicVersion();
        int onlineVersion = RemoteConfig.getInstance(context).getOnlineMusicCount();
        // Load from the server when forced or when the remote music version is newer than the cached one
        boolean shouldFetchOnline = forceRefresh || (onlineVersion > 0 && onlineVersion > currentVersion);
        if(shouldFetchOnline) {
            fetchOnlineMusic(callback, context, onlineVersion);
        } else{
            // readMusicFile returns null when the file is missing or unreadable, and Gson returns
            // null for empty text. Both cases fall back to a server fetch, so a first run with no
            // cache always goes online.
            String jsonStr = readMusicFile(context,"onlinemusic.data");
            if(jsonStr != null) {
                BgMusics bgMusics = new com.google.gson.Gson().fromJson(jsonStr, BgMusics.class);
                if (bgMusics != null) {
                    callback.onSuccess(bgMusics.getItems());
                } else {
                    fetchOnlineMusic(callback, context, onlineVersion);
                }
            }else{
                fetchOnlineMusic(callback, context, onlineVersion);
            }
        }
    }

    /**
     * onlineVersion is stored only after a successful reply, so a failed fetch keeps the old
     * version and the next queryOnlineMusic call tries again. Under forceRefresh with a remote
     * count of 0, a success stores 0.
     */
    private void fetchOnlineMusic(MusicListCallback callback, Context context, int onlineVersion){
        int version = 1018;
        int cmdID = 1018;
        String descString = "QueryOnlineMusicList";
        try {
            String time = DateUtils.getCompactTimestamp();

            String apiStr = String.format("%sapi.php?c=%s&v=%s&t=%s&a=%s",
                    "http://biz.app.example/tts/", "" + cmdID, "2.1", time, "texttomp3");
            URL apiURL = new URL(apiStr);
            JSONObject obj = new JSONObject();
            obj.put("cmd", descString);

            JSONObject baseObj = buildBaseParams();
            obj.put("base", baseObj);

            HttpURLConnection conn = (HttpURLConnection) apiURL.openConnection();
            conn.setConnectTimeout(50000 /* milliseconds */ );
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Charset", "UTF-8");
            String encryptedString = StringCipher.encrypt(obj.toString(), ""+version);

            logRequestStart(descString);

            DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
            outStream.write(encryptedString.getBytes("utf8"));
            outStream.flush();
            outStream.close();

            InputStream is = conn.getInputStream();
            String line;
            String rst = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            while ((line=reader.readLine()) != null)
            {
                rst += line;
            }


            String strRet = StringCipher.decrypt(rst, ""+version);

            logRequestEnd("QueryOnlineMusicList");
            
            // Gson returns null for an empty decrypted reply, and then getStatus throws. That case
            // and a null status both end in the catch and call onError.
            BgMusics bgMusics = new com.google.gson.Gson().fromJson(strRet, BgMusics.class);
            String status = bgMusics.getStatus();
            if (status.equalsIgnoreCase("0")) {
                // The cache file and version are updated before onSuccess, so code run from the
                // callback already sees the new cache state.
                writeMusicFile(strRet, "onlinemusic.data");
                AppSettings.getInstance(context).setBackgroundMusicVersion(onlineVersion);
                callback.onSuccess(bgMusics.getItems());
            } else {
                Logger.info("queryOnlineBgm", "no result");
                callback.onError();
            }
        } catch (Exception e) {
            Logger.info("queryOnlineBgm", "no result Exception");
            callback.onError();
            logRequestError(e.getMessage(), "QueryOnlineMusicList");
        }
    }

    private void writeMusicFile(String content,String fileName) {
        try{
            // The path is plain string concatenation, so StoragePaths.getDirectory() must end with
            // a separator. The old file is deleted first; if the write then fails, the previous
            // contents are gone and the error is only logged.
            File file = new File(StoragePaths.getDirectory() + fileName);
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream out = new FileOutputStream(StoragePaths.getDirectory() + fileName);
            out.write(content.getBytes("UTF-8"));
            out.close();
        }
        catch (IOException e){
            e.printStackTrace();
            Logger.error(TAG, "Write music data fail: " + e.getMessage());
        }
    }

    private String readMusicFile(Context context, String fileName){
        try{
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            String path = StoragePaths.getDirectory() + fileName;
            FileInputStream in = new FileInputStream(path);
            // Reads in 1 KB chunks into an in-memory buffer. read returns -1 at end of file, which
            // ends the loop.
            byte[] bytes = new byte[1024];
            int bytesRead = in.read(bytes);
            while (bytesRead > 0) {
                buffer.write(bytes, 0, bytesRead);
                bytesRead = in.read(bytes);
            }
            in.close();
            // Decode once so multi-byte characters split across chunks stay intact
            return new String(buffer.toByteArray(), "UTF-8");
        }
        catch (IOException e) {
            e.printStackTrace();
            Logger.error(TAG, "Read music data fail: " + e.getMessage());
            return null;
        }
    }
}
