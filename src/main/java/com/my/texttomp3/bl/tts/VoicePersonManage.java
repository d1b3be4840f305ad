/*
 * Keeps one in-memory catalogue of text-to-speech voices along with their pricing data. The
 * constructor builds a hard-coded voice list and groups it by language code. It picks the voices
 * for the language stored in AppSettings, falling back to en-US, and wraps each group in a
 * LanguageItems. It also starts an asynchronous anchor load through MyApplication, whose callback
 * fills the anchor details and a map from name to price tier. Name lookups scan the full list,
 * getAmzList re-filters the current-language list in place on every call, and price queries read
 * the tier map only after that load has finished.
 */
package com.my.texttomp3.bl.tts;

import android.content.Context;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.bl.settings2.RemoteConfig;
import com.my.texttomp3.bl.bizinterface.model.AnchorDetail;
import com.my.texttomp3.bl.bizinterface.model.LanguageItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoicePersonManage {
    private static final String TAG = VoicePersonManage.class.getSimpleName();
    /**
     * Singleton slot, set once by instance().
     */
    private static VoicePersonManage mSelf = null;
    private Context mContext;
    private ArrayList<LanguageItems> mLanguageAll;
    /**
     * Maps a language code to the voices with exactly that code, each list in the order the voices
     * are added in initAmzBasicArray; built once and read by the constructor and
     * getVoicePersonIcon.
     */
    private Map<String, ArrayList<VoicePerson>> mPersonAllMap;
    /**
     * Stays null until the first anchor-load callback runs, so the anchor getters return null
     * before then.
     */
    private List<AnchorDetail> mAnchorsDetail;
    /**
     * Static, so the counter is shared by every construction and is never reset.
     */
    private static int lgId = 0;
    private String mLanguageCode;
    private static final String DEFAULTLG = "en-US";

    /**
     * Voices for the current language; this same list object is cleared and refilled by
     * refreshAnchorsList, so callers holding it see the change.
     */
    private List<VoicePerson> mAmzBasicArray;
    private List<VoicePerson> mAmzBasicArrayAll;
    /**
     * Anchor name to its price-tier string from the anchor load; empty until that load completes.
     */
    private Map<String, String> mPriceMap;

    public interface VoicePersonManageListener {
        void onPurcaseSuccess(String productId);
    }

    public VoicePersonManage(Context context) {
        mContext = context;
        mLanguageCode = AppSettings.getInstance(context).getLanguageCode();
        mLanguageAll = new ArrayList<LanguageItems>();
        mPersonAllMap = new HashMap<String, ArrayList<VoicePerson>>();
        mPriceMap = new HashMap<String, String>();
        // Must run before the loop below, because it is what fills mPersonAllMap.
        initAmzBasicArray();
        // HashMap iteration order is unspecified, so the language list does not follow the order
        // in which voices are declared.
        for( Map.Entry<String,ArrayList<VoicePerson>> en : mPersonAllMap.entrySet()){
            LanguageItems lg = new LanguageItems(lgId++, en.getKey(),en.getValue());
            mLanguageAll.add(lg.getId(),lg);
        }
    }

    /**
     * Lazily creates the shared instance; synchronized so two first callers cannot build two, and
     * the context passed on later calls is ignored.
     */
    public static synchronized VoicePersonManage instance(Context context) {
        if(mSelf == null) {
            mSelf = new VoicePersonManage(context);
        }
        return mSelf;
    }

    public List<VoicePerson> getAmzList() {
        // Re-filters against the language currently stored in AppSettings, so a language change
        // made after construction shows up here.
        refreshAnchorsList();
        return mAmzBasicArray;
    }

    public List<VoicePerson> getAmzAllList() {
        return mAmzBasicArrayAll;
    }

    public ArrayList<LanguageItems> getLanguageAll() {
        return mLanguageAll;
    }

    private void initAmzBasicArray() {
        // Both lists start empty; mAmzBasicArrayAll receives every voice in the order added, and
        // that order fixes the order inside each language group.
        mAmzBasicArray = new ArrayList<VoicePerson>();
        mAmzBasicArrayAll = new ArrayList<VoicePerson>();

        VoicePerson ap;
        //Turkish
        ap = new VoicePerson("Filiz", "Filiz", "Turkish", "Filiz", "Female", "tr-TR",false);
        mAmzBasicArrayAll.add(ap);
        //Swedish
        ap = new VoicePerson("Astrid", "Astrid", "Swedish", "Astrid", "Female", "sv-SE",false);
        mAmzBasicArrayAll.add(ap);
        //Russian
        ap = new VoicePerson("Tatyana", "Tatyana", "Russian", "Tatyana", "Female", "ru-RU",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Maxim", "Maxim", "Russian", "Maxim", "Male", "ru-RU",false);
        mAmzBasicArrayAll.add(ap);
        //Romanian
        ap = new VoicePerson("Carmen", "Carmen", "Romanian", "Carmen", "Female", "ro-RO",false);
        mAmzBasicArrayAll.add(ap);
        //Portuguese
        ap = new VoicePerson("Inês", "Inês", "Portuguese", "Ines", "Female", "pt-PT",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Cristiano", "Cristiano", "Portuguese", "Cristiano", "Male", "pt-PT",false);
        mAmzBasicArrayAll.add(ap);
        //Brazilian Portuguese
        ap = new VoicePerson("Vitória", "Vitória", "Brazilian Portuguese", "Vitoria", "Female", "pt-BR",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Ricardo", "Ricardo", "Brazilian Portuguese", "Ricardo", "Male", "pt-BR",false);
        mAmzBasicArrayAll.add(ap);
        //Polish
        ap = new VoicePerson("Maja", "Maja", "Polish", "Maja", "Female", "pl-PL",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Jan", "Jan", "Polish", "Jan", "Male", "pl-PL",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Jacek", "Jacek", "Polish", "Jacek", "Male", "pl-PL",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Ewa", "Ewa", "Polish", "Ewa", "Female", "pl-PL",false);
        mAmzBasicArrayAll.add(ap);
        //Dutch
        ap = new VoicePerson("Ruben", "Ruben", "Dutch", "Ruben", "Male", "nl-NL",false);
        mAmzBasicArrayAll.add(ap);
            ap = new VoicePerson("Lotte", "Lotte", "Dutch", "Lotte", "Female", "nl-NL",false);
        mAmzBasicArrayAll.add(ap);
        //Norwegian, bokmål
        ap = new VoicePerson("Liv", "Liv", "Norwegian", "Liv", "Female", "nb-NO",false);
        mAmzBasicArrayAll.add(ap);
                //Korean
        ap = new VoicePerson("Seoyeon", "Seoyeon", "Korean", "Seoyeon", "Female", "ko-KR",false);
        mAmzBasicArrayAll.add(ap);
        //Japanese
        ap = new VoicePerson("Takumi", "Takumi", "Japanese", "Takumi", "Male", "ja-JP",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Mizuki", "Mizuki", "Japanese", "Mizuki", "Female", "ja-JP",false);
        mAmzBasicArrayAll.add(ap);
        //Italian
        ap = new VoicePerson("Giorgio", "Giorgio", "Italian", "Giorgio", "Male", "it-IT",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Carla", "Carla", "Italian", "Carla", "Female", "it-IT",false);
        mAmzBasicArrayAll.add(ap);
        //Icelandic
        ap = new VoicePerson("Karl", "Karl", "Icelandic", "Karl", "Male", "is-IS",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Dóra", "Dóra", "Icelandic", "Dora", "Female", "is-IS",false);
        mAmzBasicArrayAll.add(ap);
        //French
        ap = new VoicePerson("Mathieu", "Mathieu", "French", "Mathieu", "Male", "fr-FR",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Léa", "Léa", "French", "Lea", "Female", "fr-FR",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Céline", "Céline", "French", "Celine", "Female", "fr-FR",false);
        mAmzBasicArrayAll.add(ap);
        //Canadian French
        ap = new VoicePerson("Chantal", "Chantal", "Canadian French", "Chantal", "Female", "fr-CA",false);
        mAmzBasicArrayAll.add(ap);
        //US Spanish
        ap = new VoicePerson("Penélope", "Penélope", "US Spanish", "Penelope", "Female", "es-US",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Miguel", "Miguel", "US Spanish", "Miguel", "Male", "es-US",false);
        mAmzBasicArrayAll.add(ap);
        //Castilian Spanish
        ap = new VoicePerson("Enrique", "Enrique", "Castilian Spanish", "Enrique", "Male", "es-ES",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Conchita", "Conchita", "Castilian Spanish", "Conchita", "Female", "es-ES",false);
        mAmzBasicArrayAll.add(ap);
        //Welsh English
        ap = new VoicePerson("Geraint", "Geraint", "Welsh English", "Geraint", "Male", "en-GB-WLS",false);
        mAmzBasicArrayAll.add(ap);
        //US English
        ap = new VoicePerson("Salli", "Salli", "US English", "Salli", "Female", "en-US",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Matthew", "Matthew", "US English", "Matthew", "Male", "en-US",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Kimberly", "Kimberly", "US English", "Kimberly", "Female", "en-US",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Kendra", "Kendra", "US English", "Kendra", "Female", "en-US", false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Justin", "Justin", "US English", "Justin", "Male", "en-US", false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Joey", "Joey", "US English", "Joey", "Male", "en-US",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Joanna", "Joanna", "US English", "Joanna", "Female", "en-US",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Ivy", "Ivy", "US English", "Ivy", "Female", "en-US",false);
        mAmzBasicArrayAll.add(ap);
        //Indian English
         ap = new VoicePerson("Raveena", "Raveena", "Indian English", "Raveena", "Female", "en-IN",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Aditi", "Aditi", "Indian English", "Aditi", "Female", "en-IN",false);
        mAmzBasicArrayAll.add(ap);
        //British English
        ap = new VoicePerson("Emma", "Emma", "British English", "Emma", "Female", "en-GB",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Brian", "Brian", "British English","Brian", "Male", "en-GB",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Amy", "Amy", "British English", "Amy", "Female", "en-GB",false);
        mAmzBasicArrayAll.add(ap);
        //Australian English
        ap = new VoicePerson("Russell", "Russell", "Australian English","Russell" , "Male", "en-AU",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Nicole", "Nicole", "Australian English", "Nicole", "Female", "en-AU",false);
        mAmzBasicArrayAll.add(ap);
        //German
        ap = new VoicePerson("Vicki", "Vicki", "German", "Vicki", "Female", "de-DE",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Marlene", "Marlene", "German", "Marlene", "Female", "de-DE",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Hans", "Hans", "German", "Hans", "Male", "de-DE",false);
        mAmzBasicArrayAll.add(ap);
        //Danish
        ap = new VoicePerson("Naja", "Naja", "Danish", "Naja", "Female", "da-DK",false);
        mAmzBasicArrayAll.add(ap);
        ap = new VoicePerson("Mads", "Mads", "Danish", "Mads","Male", "da-DK",false);
        mAmzBasicArrayAll.add(ap);
        //Welsh
        ap = new VoicePerson("Gwyneth", "Gwyneth", "Welsh", "Gwyneth", "Female", "cy-GB",false);
        mAmzBasicArrayAll.add(ap);
        //China
        ap = new VoicePerson("Zhiyu", "Zhiyu", "China", "Zhiyu", "Female", "cmn-CN",false);
        mAmzBasicArrayAll.add(ap);
        //Castilian Spanish
        ap = new VoicePerson("Lucia", "Lucia", "Castilian Spanish", "Lucia","Female" , "es-ES",false);
        // Appended after the main block, so in the es-ES group Lucia comes after Enrique and
        // Conchita, which affects her index in getVoicePersonIcon.
        mAmzBasicArrayAll.add(ap);
        //Italian
        ap = new VoicePerson("Bianca", "Bianca", "Italian", "Bianca", "Female", "it-IT",false);
        mAmzBasicArrayAll.add(ap);
        //Mexican Spanish
        ap = new VoicePerson("Mia", "Mia", "Mexican Spanish", "Mia", "Female", "es-MX",false);
        mAmzBasicArrayAll.add(ap);

        // One pass both selects the current-language voices and groups every voice by exact
        // language code, e.g. the four pl-PL voices form one list in the order Maja, Jan, Jacek,
        // Ewa.
        for(VoicePerson voicePerson:mAmzBasicArrayAll){
            if(voicePerson.mLanguageCode.equals(AppSettings.getInstance(mContext).getLanguageCode())){
                mAmzBasicArray.add(voicePerson);
            }
            ArrayList<VoicePerson> vpr = mPersonAllMap.get(voicePerson.mLanguageCode);
            if(vpr == null){
                ArrayList<VoicePerson> vpl = new ArrayList<VoicePerson>();
                vpl.add(voicePerson);
                mPersonAllMap.put(voicePerson.mLanguageCode,vpl);
            }else{
                vpr.add(voicePerson);
            }
        }

        // When the stored language code matches no voice, the en-US group is used instead; that
        // key exists because the US English voices are added above.
        if(mAmzBasicArray.size() == 0) {
            ArrayList<VoicePerson>  pl = mPersonAllMap.get(DEFAULTLG);
            mAmzBasicArray.addAll(pl);
        }

        // The load is asynchronous, so mAnchorsDetail and mPriceMap may still be empty right after
        // construction; the callback adds or overwrites price entries by anchor name and never
        // removes old ones.
        MyApplication.getInstance().loadAnchors(new MyApplication.AnchorLoadListener() {
            @Override
            public void onAnchorLoadComplete(List<AnchorDetail> anchorsDetail) {
                mAnchorsDetail = anchorsDetail;
                for (AnchorDetail detail:anchorsDetail){
                    if (mPriceMap == null){
                        mPriceMap = new HashMap<>();
                    }
                    mPriceMap.put(detail.getAnchor().getName(), detail.getAnchor().getPrice());
                }
            }
        });
    }

    public List<AnchorDetail> getAnchorsDetail() {
        if (mAnchorsDetail != null) {
            return mAnchorsDetail;
        }
        return null;
    }

    /**
     * Linear scan by anchor name; anchorName must be non-null because equals is called on it, and
     * null comes back before loading or when nothing matches.
     */
    public AnchorDetail getAnchorDetailByName(String anchorName) {
        if (mAnchorsDetail != null) {
            for (AnchorDetail detail:mAnchorsDetail) {
                if (anchorName.equals(detail.getAnchor().getName())) {
                    return detail;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the contents of mAmzBasicArray with the anchors of the LanguageItems whose code
     * equals the stored language; if none matches, the list keeps what it had, e.g. the en-US
     * fallback.
     */
    public void refreshAnchorsList() {
        for (LanguageItems lg:mLanguageAll) {
            if(lg.getLgCode().equals(AppSettings.getInstance(mContext).getLanguageCode())) {
                mAmzBasicArray.clear();
                mAmzBasicArray.addAll(lg.getAnchors());
                return;
            }
        }
    }

    /**
     * Scans the full catalogue and returns the id of the first voice with that name; an unknown
     * name is returned unchanged in place of an id.
     */
    public String getVoiceIdByName(String vName) {
        for (VoicePerson voicePerson:mAmzBasicArrayAll) {
            if (voicePerson.mName.equals(vName)) {
                return voicePerson.mId;
            }
        }
        return vName;
    }

    /**
     * Same scan as getVoiceIdByName, but returns null when no voice has that name.
     */
    public VoicePerson getVoicePersonByName(String vName) {
        for (VoicePerson voicePerson:mAmzBasicArrayAll) {
            if (voicePerson.mName.equals(vName)) {
                return voicePerson;
            }
        }
        return null;
    }
    /**
     * Returns the position of the voice among the voices of its language that share its isMale
     * value, counting in group order. For the pl-PL group Maja, Jan, Jacek, Ewa, if Jan and Jacek
     * report isMale true and the other two false, then Jacek gets 1 and Ewa gets 1.
     */
    public int getVoicePersonIcon(VoicePerson voicePerson) {
        int i = 0;
        // The voice's language code must be a key in mPersonAllMap; otherwise get returns null and
        // the loop throws NullPointerException.
        for(VoicePerson vr : mPersonAllMap.get(voicePerson.mLanguageCode)){
            // Negating both sides leaves the XOR unchanged: it is true exactly when the two isMale
            // values differ, so voices of the other gender are skipped and not counted.
            if((!vr.isMale())^(!voicePerson.isMale())){
                continue;
            }
            if (vr.mName.equals(voicePerson.mName)) {
                return i;
            }
            i++;
        }
        // A name not found among same-gender voices also yields 0, the same result as the first
        // voice.
        return 0;
    }

    /**
     * Returns {price, tier limit} for anchorName at the given count, or null when prices have not
     * loaded yet.
     */
    public int[] getAnchorPriceByName(String anchorName, int count) {
        // With no prices cached, this call only starts a load and returns null; the caller must
        // ask again after the callback has filled mPriceMap.
        if (mPriceMap == null || mPriceMap.size() == 0){
            MyApplication.getInstance().loadAnchors(new MyApplication.AnchorLoadListener() {
                @Override
                public void onAnchorLoadComplete(List<AnchorDetail> anchorsDetail) {
                    mAnchorsDetail = anchorsDetail;
                    for (AnchorDetail detail:anchorsDetail){
                        if (mPriceMap == null){
                            mPriceMap = new HashMap<>();
                        }
                        mPriceMap.put(detail.getAnchor().getName(), detail.getAnchor().getPrice());
                    }
                }
            });
        } else {
            // Default when no tier matches: the remote record price paired with a limit of 1.
            int price[] = new int[]{RemoteConfig.getInstance(mContext).getRecordPrice(), 1};
            for (Map.Entry<String,String> entry : mPriceMap.entrySet()) {
                if (entry.getKey().equals(anchorName)) {
                    // price tiers: "limit,price|limit,price|..."
                    String[] strings = entry.getValue().split("\\|");
                    // max holds the previous tier's limit, so each tier covers counts strictly
                    // between that limit and its own.
                    String max = "0";
                    for (String string : strings) {
                        // Each tier needs a comma and two integers; otherwise parseInt throws
                        // NumberFormatException or split[1] throws ArrayIndexOutOfBoundsException.
                        String[] split = string.split(",");
                        // With "100,5|500,3|1000,2" and count 250, the first tier fails because
                        // 250 < 100 is false, the second matches and gives {3, 500}, and the third
                        // fails because 250 > 500 is false. A count of exactly 100, or of 1000 or
                        // more, matches no tier and keeps the default.
                        if (count > Integer.parseInt(max) && count < Integer.parseInt(split[0])) {
                            price[0] = Integer.parseInt(split[1]);
                            price[1] = Integer.parseInt(split[0]);
                        }
                        max = split[0];
                    }
                }
            }
            return price;
        }
        return null;
    }

    /**
     * Returns the language code of the first voice with that name, or null when none matches.
     */
    public String getLanguageCodeByName(String vName) {
        for (VoicePerson voicePerson:mAmzBasicArrayAll) {
            if (voicePerson.mName.equals(vName)) {
                return voicePerson.mLanguageCode;
            }
        }
        return null;
    }

    public String getVoiceNameByKey(String vKey) {
        return "";
    }

}
