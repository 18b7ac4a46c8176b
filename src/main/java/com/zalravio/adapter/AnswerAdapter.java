/*
 * Feeds a list of Answer objects into a list view, one QAItemView per row. The adapter keeps its
 * own copy of the answers and a single answered flag that it hands to every row it builds or
 * rebinds; setAnswerList swaps both and asks the view to redraw.
 */
package com.zalravio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalravio.model.Answer;
import com.zalravio.view.QAItemView;

import java.util.ArrayList;
import java.util.List;

public class AnswerAdapter extends BaseAdapter {

	private List<Answer> mAnswerList = new ArrayList<Answer>();
	private Context mContext;
	private boolean mIsAnswered = false;

	/**
	 * A null or empty list leaves the adapter with zero rows; otherwise the answers are copied
	 * into the adapter's own list.
	 */
	public AnswerAdapter(Context context, List<Answer> list, boolean isAnswer) {
		mContext = context;
		mIsAnswered = isAnswer;
		if (list != null && list.size() > 0) {
			mAnswerList.addAll(list);
		}
	}

	@Override
	public int getCount() {
		return mAnswerList.size();
	}

	@Override
	public Answer getItem(int position) {
		return mAnswerList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Answer answer = getItem(position);
		ViewHolder holder = null;
		// A recycled QAItemView carries the ViewHolder tagged on it at creation, so it is rebound
		// instead of rebuilt.
		if (convertView != null && convertView instanceof QAItemView) {
			holder = (ViewHolder) convertView.getTag();
			holder.view.setAnswer(answer, mIsAnswered);
		} else {
			QAItemView view = new QAItemView(mContext, answer, mIsAnswered);
			holder = new ViewHolder();
			holder.view = view;
			view.setTag(holder);
		}
		return holder.view;
	}

	public void setAnswerList(List<Answer> list, boolean isAnswer) {
		if (mAnswerList.size() > 0)
			mAnswerList.clear();
		mIsAnswered = isAnswer;
		mAnswerList.addAll(list);
		notifyDataSetChanged();
	}

	private class ViewHolder {
		public QAItemView view;
	}

}
