/*
 * Shows one section header string, colored with the theme's primary header text color when a theme
 * was given. bindTitle can also raise the top padding to a fixed double padding, so headers below
 * other rows stand apart.
 */
package com.brivitra.patientengagement.medications.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.medications.R;

public class SectionHeaderViewHolder extends BaseViewHolder<String> {

    private final IPETheme theme;
    private final Context context;
    private final View view;
    private final TextView titleView;

    public SectionHeaderViewHolder(@NonNull View view, IPETheme theme, Context context) {
        super(view);
        this.view = view;
        titleView = view.findViewById(R.id.wp_sectionheader_textview);
        this.theme = theme;
        this.context = context;
    }

    private void applyTopPadding()
    {
        // A missing view, context or resources object skips the padding change instead of
        // throwing.
        if(this.view == null || this.context == null || this.context.getResources() == null){
            return;
        }
        int topPadding = this.context.getResources().getDimensionPixelSize(R.dimen.wp_general_padding_double);
        // Only the top edge changes; left, right and bottom keep the layout's values.
        this.view.setPadding(this.view.getPaddingLeft(), topPadding, this.view.getPaddingRight(), this.view.getPaddingBottom());
    }

    public void setTitle(String title)
    {
        titleView.setText(title);
        // Without a theme the layout's own text color stays.
        if (theme != null){
            titleView.setTextColor(theme.getPrimaryHeaderTextColor());
        }
    }

    public void bindTitle(String title, boolean applyTopPadding)
    {
        setTitle(title);
        if(applyTopPadding){ applyTopPadding();}
    }

}
