/*
 * Builds a list of voice anchors grouped by language, reusing the language-choose layout with its
 * next, help and back controls hidden. onCreate inflates and wires the whole view once, and
 * onCreateView just returns it. Tapping an anchor opens a detail screen for that anchor's name.
 * The adapter's make-voice callback selects that voice, resetting the speed when the voice
 * changes, then hands a sample text to the TTS screen through the clipboard or through CacheStore
 * entries before starting it.
 */
package com.my.texttomp3.ui.main.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.model.LanguageItems;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.bl.tts.VoicePerson;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.texttomp3.ui.main.AnchorDetailActivity;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.texttomp3.ui.tts.VoicePersonAdapter;
import com.my.util.CacheStore;

import java.util.ArrayList;

public class AnchorFragment extends Fragment implements
        ExpandableListView.OnChildClickListener,
        VoicePersonAdapter.VoiceMakeListener {

    private View rootView;
    private ExpandableListView languageListView;
    private VoicePersonAdapter adapter;
    private ArrayList<LanguageItems> languages;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        // The view is built once per fragment instance in onCreate, with the activity's viewpager
        // as a parent only for layout params (attachToRoot false), so every onCreateView call gets
        // the same view.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.activity_language_choose,
                (ViewGroup) getActivity().findViewById(R.id.viewpager), false);
        rootView.findViewById(R.id.next).setVisibility(View.GONE);
        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setText(R.string.title_anchor);
        rootView.findViewById(R.id.help).setVisibility(View.GONE);
        rootView.findViewById(R.id.back).setVisibility(View.GONE);

        languageListView = (ExpandableListView) rootView.findViewById(R.id.language_listview);
        // Kept in a field because onChildClick indexes this same list by group and child position,
        // which matches the adapter's rows since the adapter was given this list.
        languages = VoicePersonManage.instance(getContext()).getLanguageAll();
        adapter = new VoicePersonAdapter(languages, getContext());
        adapter.setVoiceListener(this);
        adapter.setHideMakeButton(false);
        languageListView.setAdapter(adapter);

        languageListView.setOnChildClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        Intent intent = new Intent(getActivity(), AnchorDetailActivity.class);
        // The anchor's mName is what goes out under the "voice_id" key; returning false leaves the
        // click unconsumed.
        intent.putExtra("voice_id", languages.get(groupPosition).getAnchors().get(childPosition).mName);
        startActivity(intent);
        return false;
    }

    @Override
    public void onMakeVoice(String voiceId) {
        VoicePerson person = VoicePersonManage.instance(getContext())
                .getVoicePersonByName(voiceId);
        String text = getSampleText(person);
        // Speed resets to 50 only when a different voice is chosen, so making a sample with the
        // current voice keeps the user's speed.
        if (!AppSettings.getInstance(getContext()).getVoicePersonName().equals(voiceId)) {
            AppSettings.getInstance(getContext()).setVoicePersonName(voiceId);
            AppSettings.getInstance(getContext()).setVoiceSpeed(50);
        }
        if (AppSettings.getInstance(getContext()).isClipboardEnable()) {
            ((ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
        } else {
            CacheStore.getInstance(getContext()).put("tts_text", text);
            // Stores the sample's length as a string, so a 120-character sample stores "120" and
            // an empty sample stores "0".
            CacheStore.getInstance(getContext()).put("tts_position", String.valueOf(text.length()));
        }
        startActivity(new Intent(getActivity(), TTSActivity.class));
    }

    /**
     * Looks up a string resource by a derived name, so language code "en-US" with id "Amy" gives
     * "sample_en_us_amy"; returns "" for a null person or when no such resource exists
     * (getIdentifier returns 0).
     */
    String getSampleText(VoicePerson person) {
        if (person == null) {
            return "";
        }
        String key = "sample_" + person.mLanguageCode.replace("-", "_").toLowerCase()
                + "_" + person.mId.toLowerCase();
        int resId = getResources().getIdentifier(key, "string", getContext().getPackageName());
        if (resId == 0) {
            return "";
        } else {
            return getString(resId);
        }
    }
}
