/*
 * Builds its list in code, with no layout file, over a ContentListAdapter; a tap hands the row's
 * activation to SignalUI.showContent and a long press deletes the row through the adapter.
 */
package com.aldavio.sdk.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.ui.SignalUI;
import com.aldavio.sdk.ui.internal.adapters.ContentListAdapter;

/**
 * Lists the active URL content. Tapping a row opens its content; a long press removes it from the
 * list for good.
 */
public class SignalContentNavigatorActivity extends Activity {

	private ContentListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ListView list = new ListView(this);
		mAdapter = new ContentListAdapter(this);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The null check keeps a tap on a row without an activation from reaching
				// showContent.
				SignalActivation activation = (SignalActivation) mAdapter.getItem(position);
				if (activation != null) {
					SignalUI.get().showContent(SignalContentNavigatorActivity.this, activation);
				}
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Redraws the list once the row is gone; returning true consumes the long press so
				// no click fires after it.
				mAdapter.deleteItem(position);
				mAdapter.notifyDataSetChanged();
				return true;
			}
		});
		setContentView(list);
	}
}
