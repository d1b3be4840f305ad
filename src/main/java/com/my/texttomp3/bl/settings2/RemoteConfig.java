/*
 * Supplies server-controlled settings such as URLs, prices, flags and version info, read from a
 * string map that falls back to fixed defaults. The singleton's constructor calls refresh. refresh
 * first loads the map from a serialized file in the data directory, then, once per instance, asks
 * GrayControlApi for fresh values. A successful reply is written to that file and replaces the
 * map. Each getter looks up one key, returns its default when the value is missing or empty, and
 * otherwise returns the text or parses a number or flag from it.
 */
package com.my.texttomp3.bl.settings2;

import android.content.Context;

import com.my.texttomp3.business.bizinterface.GrayControlApi;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.util.text.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Server-side configuration values, cached in a local file, with built-in defaults.
 */
public class RemoteConfig {
    
	/**
	 * Never null after the constructor, because loadConfig installs at least an empty map, so the
	 * getters call get on it directly.
	 */
	HashMap<String, String> configMap;

	public RemoteConfig(Context context) {
		// Assigned before refresh because GrayControlApi is built with it.
		this.context = context;
		refresh();
	}

	/**
	 * Non-null after the first refresh, which limits the server request to once per instance.
	 */
	GrayControlApi configLoader;

	public void refresh() {
		// Reads the file only while configMap is still null, so later refreshes keep the in-memory
		// values.
		loadConfig();
		if (configLoader == null) {
			configLoader = new GrayControlApi(context);
			// The reply arrives through the callback; until then the getters use the cached file
			// or the defaults.
			configLoader.getGrayControl(new GrayControlApi.GrayControlCallback() {
				@Override
				public void onSuccess(HashMap<String, String> hashMap) {
					// Written to disk before being installed, so a later launch starts from these
					// values even before its own request returns.
					saveConfig(hashMap);
					configMap = hashMap;
				}

				// Errors are dropped; the current map and the defaults stay in use.
				@Override
				public void onError(String error) {

				}
			});
		}
	}
	
	
	private void saveConfig(HashMap<String, String> map){
		
		try {
			File file = new File(StoragePaths.getDataDir() + "graycontrol.data");
			if (file.exists())
				file.delete();
			FileOutputStream fio = null;
			fio = new FileOutputStream(StoragePaths.getDataDir() + "graycontrol.data");
			// Writes the whole map with Java serialization, in the form loadConfig reads back with
			// readObject from the same path.
			ObjectOutputStream os = new ObjectOutputStream(fio);
			os.writeObject(map);
			fio.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	
	private void loadConfig(){
		// Returns at once when a map is already present, making this a one-time load.
		if (configMap != null)
		
			return;
		
		// An empty map is set first, so a missing, unreadable or mismatched file leaves every
		// getter on its default.
		configMap = new HashMap<String, String>();
		
		File file = new File(StoragePaths.getDataDir() + "graycontrol.data");
		if(file.exists()){
			try {
				FileInputStream fio=new FileInputStream(file);
				ObjectInputStream ois = new ObjectInputStream(fio);
				Object myobj;
				myobj = ois.readObject();
				// Must be the HashMap that saveConfig wrote; any other object type throws
				// ClassCastException, which is caught below and leaves the empty map.
				configMap = (HashMap<String, String>)myobj;
				fio.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
	public int getCacheVersion()
	{
		return 1;
	}

	/**
	 * A missing or empty GiftCardUrl returns the built-in address; any other value is returned
	 * unchanged, and the other URL getters follow the same rule.
	 */
	public String getGiftCardUrl(){
		String url = configMap.get("GiftCardUrl");
		if (StringUtils.isEmpty(url))
			return "http://biz.voiceapp.example/app/giftcard/zh_hans/index.php";
		else
			return url;
	}
	
	public String getRecommendCodeUrl(){
		String url = configMap.get("RecommendCodeUrl");
		if (StringUtils.isEmpty(url))
			return "http://biz.voiceapp.example/tts/app/recommend/zh_hans/index.php";
		else
			return url;
	}
	
	public String getHelpUrl(){
		// The key always carries the zh_hans suffix; no locale is consulted when choosing it.
		String url = configMap.get("help_zh_hans");
		if (StringUtils.isEmpty(url))
			return "http://www.voiceapp.example/app/android/help/en-us/index.html";
		else
			return url;
	}
	
	public String getShareUrl(){
		String url = configMap.get("shareUrl_zh_hans");
		if (StringUtils.isEmpty(url))
			return "http://www.voiceapp.example";
		else
			return url;
	}
	
	public String getShareAudioUrl(){
		String url = configMap.get("shareAudioUrl_zh_hans");
		if (StringUtils.isEmpty(url))
			return "http://media.voiceapp.example/ios/share/2015/11/20/3EC15914-BA25-44CA-BA09-E13998921535.mp3";
		else
			return url;
	}
	
	public String getShareImageUrl(){
		String url = configMap.get("shareImage_zh_hans");
		if (StringUtils.isEmpty(url))
			return "http://oss.voiceapp.example/image/sharelogo.png";
		else
			return url;
	}
	
	/**
	 * Parsed as a float: "7.1" gives 7.1f, while an absent or empty key gives 6.8f.
	 */
	public float getUsdExchangeRate(){
		String rateStr = configMap.get("USDExchangeRate");
		if (StringUtils.isNotEmpty(rateStr))
			return Float.parseFloat(rateStr);
		else
			return 6.8f;
	}
	
	/**
	 * The integer getters share one pattern: an empty or missing value returns the default (0
	 * here), otherwise Integer.parseInt of the stored text.
	 */
	public int getOnlineMusicCount(){
		String countStr = configMap.get("OnlineMusicCount");
		if (StringUtils.isNotEmpty(countStr))
			return Integer.parseInt(countStr);
		else
			return 0;
	}
	
	public int getDemoLanguageVersion(){
		String demoVersionString = configMap.get("DemoLanguageVersion");
		if (StringUtils.isNotEmpty(demoVersionString))
			return Integer.parseInt(demoVersionString);
		else
			return 0;
	}

	/**
	 * Defaults to 10 when the server has not set RecordPrice.
	 */
	public int getRecordPrice() {
		String priceStr = configMap.get("RecordPrice");
		if (StringUtils.isNotEmpty(priceStr))
			return Integer.parseInt(priceStr);
		else
			return 10;
	}

	public int getLocalMusicPrice() {
		String priceStr = configMap.get("LocalMusicPrice");
		if (StringUtils.isNotEmpty(priceStr))
			return Integer.parseInt(priceStr);
		else
			return 0;
	}

	public int getTtsEngineType() {
		String type = configMap.get("TtsEngineType");
		if (StringUtils.isNotEmpty(type))
			return Integer.parseInt(type);
		else
			return 0;
	}

	public int getAnchorDetailVersion() {
		String version = configMap.get("AnchorDetailVersion");
		if (StringUtils.isNotEmpty(version))
			return Integer.parseInt(version);
		else
			return 0;
	}
	
	/**
	 * Only the exact text "1" turns this on; "0", "true" or a missing key all give false.
	 */
	public boolean isChargeWhenSave(){
		String ret = configMap.get("ChargeWhenSave");
		if (StringUtils.isEmpty(ret))
			return false;
		else
			return ret.equals("1") ? true : false;
	}
	
	public String getAboutContact1(){
		String value = configMap.get("AboutContact1");
		if (StringUtils.isEmpty(value))
			return "WeChat：support_wechat";
		else
			return value;
	}
	
	public String getAboutContact2(){
		String value = configMap.get("AboutContact2");
		if (StringUtils.isEmpty(value))
			return "QQ：100000000";
		else
			return value;
	}
	
	/**
	 * Returned as text, with "0" when unset, so callers compare or parse it themselves.
	 */
	public String getNewVersionCode(){
		String value = configMap.get("newversioncode");
		if (StringUtils.isEmpty(value))
			return "0";
		else
			return value;
	}
	
	/**
	 * Returns an empty string rather than null when unset.
	 */
	public String getNewVersionUrl(){
		String url = configMap.get("newversionurl");
		if (StringUtils.isEmpty(url))
			return "";
		else
			return url;
	}
	
	public String getNewVersionDesc(){
		String value = configMap.get("newversiondesc");
		if (StringUtils.isEmpty(value))
			return "";
		else
			return value;
	}
	
	/**
	 * Parsed as an integer and compared with 1, so "1" is on and "2" is off; unlike
	 * isChargeWhenSave, the stored text must be numeric.
	 */
	public boolean isNo3ApplyOpen(){
		String value = configMap.get("No3applyopen");
		if (StringUtils.isNotEmpty(value)){
			return Integer.parseInt(value) == 1;
		}else{
			return false;
		}
	}
	
	/**
	 * Defaults to 120 when unset.
	 */
	public int getNo3ApplyTimeSpan(){
		String value = configMap.get("No3applytimespan");
		if (StringUtils.isNotEmpty(value)){
			return Integer.parseInt(value);
		}else{
			return 120;
		}
	}

	private Context context;

	private static RemoteConfig instance;

	/**
	 * Later calls replace the stored context, while the map and loader stay as first built, so the
	 * constructor's refresh runs only once.
	 */
	public static synchronized RemoteConfig getInstance(Context context){
		if (instance == null) {
			instance = new RemoteConfig(context);
		}else{
			instance.context = context;
		}
		
		return instance;
	}

}
