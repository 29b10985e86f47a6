package epic.mychart.android.library.customviews;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;

import java.util.List;

/**
 * Picker for a single selection. A TextView shows the current item text, and an AlertDialog
 * shows the list of items for selection.
 * <p/>
 * The items to select from must be provided to the object by calling {@link #setItems} A
 * corresponding {@link TextView} must be set by calling {@link #setTextView} or through the
 * constructor.
 */
public class SingleChoicePicker<T> {
	/**
	 * selectedIndex keeps its last value; hasSelection decides whether it is reported at all.
	 */
	private TextView textView;
	private View.OnClickListener selectionListener;
	private boolean hasSelection = false;
	protected List<T> items;
	protected final int titleResId;

	protected int selectedIndex = -1;
	protected AlertDialog dialog = null;

	public SingleChoicePicker(TextView textView, int titleResId){
		this.titleResId = titleResId;
		setTextView(textView);
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public TextView getTextView() {
		return textView;
	}

	/**
	 * The list is stored by reference. It must be set before select or showDialog is used.
	 */
	public void setItems(List<T> items) {
		this.items = items;
	}

	/**
	 * Gets the currently selected item index.
	 * @return -1 if a selection has not been made, or the object's set of items has not been populated.
	 */
	public int getSelectedIndex() {
		if (!hasSelection) return -1;
		return selectedIndex;
	}

	/**
	 * Programmatically select an item by its index in the item list. This method will also update
	 * the text of the {@link TextView} and call the selection listener, if one was provided.
	 */
	public void select(int itemIndex) {
		// Out-of-range indexes are ignored without any change or callback.
		if(itemIndex >= 0 && itemIndex < getItemCount()) {
			this.selectedIndex = itemIndex;
			this.hasSelection = true;
			this.textView.setText(getItemText(itemIndex));

			// Setting the text view content description to text at index
            textView.setContentDescription(getItemText(itemIndex));

			if (selectionListener != null) {
				// The listener receives the text view as its View argument.
				selectionListener.onClick(textView);
			}
		}
	}

	protected int getItemCount() {
		return items.size();
	}

	/**
	 * Item text comes from toString, the same text ArrayAdapter shows in the dialog rows.
	 */
	protected String getItemText(int index) {
		T item = items.get(index);
		return item.toString();
	}

	/**
	 * Set a listener for when an item from the list is selected. The provided listener will be
	 * called when {@link #select} is called, even if the selected item is the same one that was
	 * selected before.
	 */
	public void setOnSelectionListener(View.OnClickListener listener) {
		selectionListener = listener;
	}

	public boolean isDialogShowing() {
		return dialog != null && dialog.isShowing();
	}

	public void showDialog(final Activity activity, final View anchorView) {
		// The dialog is built only once. Its items and the initially checked index come from the
		// first call, so later setItems calls are not reflected in it.
		if(dialog == null) {
			ArrayAdapter<T> adapter = new ArrayAdapter<>(
					activity, R.layout.wp_single_choice_list_item, items);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(titleResId));
			// A selectedIndex of -1 shows the list with nothing checked.
			builder.setSingleChoiceItems(adapter, selectedIndex,
										 new DialogInterface.OnClickListener() {
											 @Override
											 public void onClick(DialogInterface dialog, int which) {
												 // Choosing a row goes through select, so the text,
												 // the content description and the listener all
												 // update before the dialog closes.
												 select(which);
												 dialog.dismiss();
											 }
										 });
			dialog = builder.create();
			dialog.setOwnerActivity(activity);
		}
		dialog.show();
	}
}
