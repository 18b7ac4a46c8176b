/*
 * A dialog with no title that lists exams in a full-width list docked to the bottom of the window.
 * Rows come from a BaseAdapter over the caller's list. A tap writes the selection flags into that
 * same list, so the caller sees the choice in its own items. It then hands the tap to the caller's
 * listener and dismisses.
 */
package com.zalravio.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.zalravio.model.KaoShi;

import java.util.List;

/**
 * 选择考试的对话框: one CorpusSelectionItemView per exam, at the bottom of the window, bottomMargin
 * above its edge. A tap marks that exam as the selected one, passes the row view to the listener
 * and closes the dialog.
 */
public class CorpusSelectionDialog extends Dialog {

	public CorpusSelectionDialog(Context context, final List<KaoShi> items, int bottomMargin,
			final AdapterView.OnItemClickListener listener) {
		super(context);
		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		ListView listView = new ListView(context);
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is ignored, so every row is a new view and none can keep an earlier
				// exam's state.
				return new CorpusSelectionItemView(getContext(), items.get(position));
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				for (int i = 0; i < items.size(); i++) {
					// Every other flag is cleared, so at most one exam is selected after a tap.
					items.get(i).isSelected = (i == position);
				}
				// The listener runs before dismiss, while the dialog's row views are still
				// attached.
				listener.onItemClick(parent, view, position, id);
				dismiss();
			}
		});
		setContentView(listView);

		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.BOTTOM;
		// With BOTTOM gravity, y is an upward offset from the bottom edge.
		params.y = bottomMargin;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(params);
	}
}
