/*
 * Binds a section header row: it finds the text view once, colors it with the server color from
 * SessionStore, then sets text and top padding. Both convenience setters go through
 * setHeaderTextAndPadding, one with zero padding and one with the general padding dimension
 * rounded to pixels.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * RecyclerView ViewHolder for section headers.
 */
public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
    private TextView m_headerText;

    public SectionHeaderViewHolder(View v) {
        super(v);
        m_headerText = v.findViewById(R.id.wp_section_header_view_holder);
        m_headerText.setTextColor(SessionStore.getServerColor4());
    }
    public void setHeaderText(String text){
        setHeaderTextAndPadding(text, 0);
    }

    public void setHeaderTextWithPadding(String text, Context context){
        int padding = Math.round(context.getResources().getDimension(R.dimen.wp_general_padding));
        setHeaderTextAndPadding(text, padding);
    }

    public void setHeaderTextAndPadding(String text, int padding){
        m_headerText.setText(text);
        // Only the top padding is variable; left, right and bottom are reset to 0 on every call.
        m_headerText.setPadding(0, padding, 0, 0);
    }
}
