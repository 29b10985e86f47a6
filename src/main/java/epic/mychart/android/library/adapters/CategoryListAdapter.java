/*
 * Shows the categories in single-choice rows, with each row's text set from the category's name
 * instead of its toString.
 */
package epic.mychart.android.library.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.Category;

import java.util.List;

/**
 * Lists categories by name, one choosable row each.
 *
 * @param <T> The kind of category.
 */
public class CategoryListAdapter<T extends Category> extends ArrayAdapter<T>
{
    /**
     * @param context    The context.
     * @param categories The categories. The adapter shows this list itself, so later changes to it
     *                   show after {@link #notifyDataSetChanged()}.
     */
    public CategoryListAdapter(Context context, List<T> categories)
    {
        super(context, R.layout.wp_single_choice_list_item, categories);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        // The base adapter inflates or reuses the row; the cast needs the root of
        // wp_single_choice_list_item to be a TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        T category = getItem(position);
        // Overwrites the text the base adapter set, and shows an empty row for a null category.
        view.setText(category == null ? "" : category.getName());
        return view;
    }
}
