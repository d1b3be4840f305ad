/*
 * RecyclerView adapter that lists voice persons, each with a gender-based icon, and marks one
 * selected row with a check icon. The constructor appends a "More" entry to the caller's own list,
 * so the count is one more than the list passed in. Each row view's click listener is cached in
 * its tag and given the current position on every bind. A click reports that position to the
 * AnchorSelectListener and then moves the selection, refreshing only the old and new rows.
 */
package com.my.texttomp3.ui.tts;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.bl.tts.VoicePerson;

import java.util.ArrayList;

public class TextAnchorAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<VoicePerson> voicePersons;
    /**
     * Starts at 0, so the first row shows as selected until setSelected changes it.
     */
    private int selectedIndex = 0;
    private AnchorSelectListener listener;
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((AnchorHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent,viewType);
    }

    public TextAnchorAdapter(Context context,
                             ArrayList<VoicePerson> voicePersons, AnchorSelectListener listener){
        this.context = context;
        this.listener = listener;
        this.voicePersons = voicePersons;
        // The entry is added to the passed list itself, not a copy. Building two adapters on the
        // same list adds two "More" entries.
        this.voicePersons.add(new VoicePerson("More","More",
                AppSettings.getInstance(context).getLanguageCode(), "More", "Male",AppSettings.getInstance(context).getLanguageCode(),false));
    }
    public void setSelected(int selectedIndex){
        // Out-of-range or unchanged indexes are ignored; for example, with two persons plus "More"
        // (3 items), setSelected(3) does nothing.
        if(selectedIndex < 0 || selectedIndex >= getItemCount()){
            return;
        }
        if(selectedIndex ==this.selectedIndex){
            return;
        }
        int oldSelectedIndex = this.selectedIndex;
        this.selectedIndex = selectedIndex;
        // Both rows are refreshed, so the old one loses the check icon and the new one gains it.
        notifyItemChanged(oldSelectedIndex);
        notifyItemChanged(this.selectedIndex);
    }
    public AnchorHolder createItemHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the item root's layout params from XML are not
        // applied.
        View view =  LayoutInflater.from(context).inflate(R.layout.creat_new_text_anchor_item, null);
        return new AnchorHolder(view);
    }

    public void bindItem(AnchorHolder holder, int position) {
        VoicePerson voicePerson = voicePersons.get(position);
        holder.nameText.setText(voicePerson.mShow);

        // Any gender other than exactly "Female", including null, gets the male icon.
        if("Female".equals(voicePerson.mGender)) {
            holder.coverImage.setImageResource(R.drawable.icon_women);
        }
        else{
            holder.coverImage.setImageResource(R.drawable.icon_man);
        }
        if(position == selectedIndex){
            holder.statusIcon.setImageResource(R.drawable.icon_select);
        }
        else {
            // Recycled holders may still show a previous check icon, so unselected rows are reset
            // to the transparent drawable.
            holder.statusIcon.setImageResource(R.drawable.transparent);
        }
        bindClickListener(holder, position);
    }

    private void bindClickListener(AnchorHolder holder, int position){
        if(holder == null){
            return;
        }

        // Holders are reused for different positions, so the cached listener is kept but its
        // position is rewritten on each bind.
        AnchorClickListener listener = (AnchorClickListener) holder.baseView.getTag();
        if(listener == null){
            listener = new AnchorClickListener();
            holder.baseView.setTag(listener);
        }

        listener.setPosition(position);
        holder.baseView.setOnClickListener(listener);

    }
    public class AnchorClickListener implements View.OnClickListener {

        private int position;
        public AnchorClickListener(){
        }

        public void setPosition(int position){
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            // Without an AnchorSelectListener, a click changes nothing, not even the selection.
            if(listener != null) {
                // The callback runs before setSelected, so during it selectedIndex still holds the
                // previous row.
                listener.onItemSelected(position);
                setSelected(position);
            }
        }
    }
    @Override
    public int getItemCount() {
        // A null list gives 0 instead of throwing.
        return voicePersons == null || voicePersons.isEmpty() ? 0 : voicePersons.size();
    }
    public interface AnchorSelectListener {
        public void onItemSelected(int position);
    }
}
