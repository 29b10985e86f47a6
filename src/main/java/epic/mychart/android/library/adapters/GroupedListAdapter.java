/*
 * Joins several adapters into one list, with a header row before each section's rows. Every
 * position method walks the sections in order and subtracts each section's size (its rows plus one
 * header) until the position falls inside one. View types are spread the same way: 0 is the
 * header, and each section's own types are shifted past those of the sections before it. Headers
 * are not enabled, so they cannot be clicked.
 */
package epic.mychart.android.library.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import epic.mychart.android.library.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several lists one after another, each under a header row. Positions count the header of
 * each section and then its rows.
 */
public class GroupedListAdapter extends BaseAdapter
{
    private static final int TYPE_HEADER = 0;

    /**
     * Used only to inflate header rows.
     */
    private final Context context;
    /**
     * headers and sections are parallel lists: index i holds the header and the adapter of the
     * same section.
     */
    private final List<String> headers = new ArrayList<>();
    private final List<Adapter> sections = new ArrayList<>();

    public GroupedListAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * Adds a section at the end.
     *
     * @param header  The section's header text.
     * @param adapter The section's rows.
     */
    public void addSection(String header, Adapter adapter)
    {
        headers.add(header);
        sections.add(adapter);
    }

    /**
     * Removes all sections.
     */
    public void clear()
    {
        // Nothing is notified here; the caller refreshes the list.
        headers.clear();
        sections.clear();
    }

    @Override
    public int getCount()
    {
        int count = 0;
        for (Adapter section : sections)
        {
            // Each section counts its rows plus its header; sections of 2 and 3 rows give 7.
            count += section.getCount() + 1;
        }
        return count;
    }

    /**
     * Returns the header text for a header row, or the section's item for any other row.
     */
    @Override
    public Object getItem(int position)
    {
        // With sections of 2 and 3 rows, position 4 is past the first section's 3 positions,
        // becomes 1 in the second section and returns that section's item 0.
        for (int i = 0; i < sections.size(); i++)
        {
            Adapter section = sections.get(i);
            int size = section.getCount() + 1;
            if (position == 0)
            {
                return headers.get(i);
            }
            if (position < size)
            {
                return section.getItem(position - 1);
            }
            position -= size;
        }
        // A position beyond the last section has no item.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        // The header type plus the types of every section.
        int total = 1;
        for (Adapter section : sections)
        {
            total += section.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position)
    {
        // The first section's types start after the header type, at 1.
        int typeOffset = TYPE_HEADER + 1;
        for (Adapter section : sections)
        {
            int size = section.getCount() + 1;
            if (position == 0)
            {
                return TYPE_HEADER;
            }
            if (position < size)
            {
                return typeOffset + section.getItemViewType(position - 1);
            }
            position -= size;
            // Shifts the next section past this one's types: if the first section has 2 types (1
            // and 2), the second starts at 3, so the list never hands a view of one section to
            // another.
            typeOffset += section.getViewTypeCount();
        }
        // A position beyond the last section gets a type the list does not recycle.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Only header rows have type 0, since section types are always shifted to 1 or more.
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        for (int i = 0; i < sections.size(); i++)
        {
            Adapter section = sections.get(i);
            int size = section.getCount() + 1;
            if (position == 0)
            {
                // A recycled view is reused as the header only if it is a TextView; the header's
                // own view type makes the list pass header views here.
                TextView header = convertView instanceof TextView ? (TextView) convertView
                        : (TextView) LayoutInflater.from(context).inflate(R.layout.wp_grouped_list_header, parent, false);
                header.setText(headers.get(i));
                return header;
            }
            if (position < size)
            {
                // The recycled view goes to the section unchanged; the shifted view type keeps it
                // to views of this section's type.
                return section.getView(position - 1, convertView, parent);
            }
            position -= size;
        }
        return null;
    }
}
