/*
 * Adapts a list of Provider objects to Android's single-choice list rows, whose text view has the
 * ID android.R.id.text1.
 */
package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import epic.mychart.android.library.sharedmodel.Provider;

import java.util.List;

/**
 * The rows of one center in the location and provider list: one checkable row per provider,
 * showing the provider's name.
 */
public class ProviderRow extends ArrayAdapter<Provider> {

    public ProviderRow(@NonNull Context context, @NonNull List<Provider> providers) {
        super(context, android.R.layout.simple_list_item_single_choice, android.R.id.text1, providers);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // super.getView inflates or reuses the row and fills text1 from the item's toString. The
        // name set afterwards replaces that text, and because rows are recycled it has to be set
        // on every call.
        View view = super.getView(position, convertView, parent);
        Provider provider = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(provider == null ? "" : provider.getName());
        return view;
    }
}
