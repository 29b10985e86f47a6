/*
 * Base for one action row in a change detail list. The constructor inflates a fixed layout with
 * name, details and icon views, and bind fills them from a model of type T by calling the three
 * abstract getters that subclasses supply. Callers create an item, call bind, then add getView to
 * a parent.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;

/**
 * View that handles the rendering for an action item in a detail list. This class can be customized
 * to display specific change action text on a per-change basis.
 *
 */
public abstract class ChangeActionItem<T> {

    /**
     * Inflated without a parent, so it has no layout params until a caller adds it to a container.
     */
    private View view;
    private TextView nameText;
    private TextView detailsText;
    private ImageView iconView;

    public ChangeActionItem(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.wp_todo_change_action_item, null, false);
        nameText = (TextView) view.findViewById(R.id.wp_todo_change_name);
        detailsText = (TextView) view.findViewById(R.id.wp_todo_change_details);
        iconView = (ImageView) view.findViewById(R.id.wp_todo_change_icon);
    }

    /**
     * Null or blank details hide the details view; otherwise the view is shown with the text.
     */
    public void bind(T model) {
        nameText.setText(getTitle(nameText.getContext(), model));
        String details = getDetails(detailsText.getContext(), model);
        if (StringUtils.isNullOrWhiteSpace(details)) {
            detailsText.setVisibility(View.GONE);
        } else {
            detailsText.setVisibility(View.VISIBLE);
            detailsText.setText(details);
        }

        // The icon is set only when the current session context has an organization theme to tint
        // with. Without one, the layout's default icon stays and getIcon is never called.
        if (ContextProvider.get().getContext() != null &&
                ContextProvider.get().getContext().getOrganization() != null &&
                ContextProvider.get().getContext().getOrganization().getTheme() != null) {

            int tintColor = ContextProvider.get().getContext().getOrganization().getTheme().getTintColor();
            iconView.setImageDrawable(TodoDisplayHelper.DrawableTintHelper.tintDrawable(
                    getIcon(iconView.getContext(), model), tintColor));
        }
    }

    public View getView() {
        return view;
    }

    public abstract String getTitle(Context context, T model);

    public abstract String getDetails(Context context, T model);

    public abstract Drawable getIcon(Context context, T model);

}
