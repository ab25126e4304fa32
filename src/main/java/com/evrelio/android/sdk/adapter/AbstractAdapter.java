/*
 * Keeps the rows of a list view in one linked list that subclasses render: the count and item
 * lookup come straight from that list, and each row's position is used as its id. The mutators
 * replace, prepend, append, insert or remove entries, and most then call notifyDataSetChanged so
 * the view redraws.
 */
package com.evrelio.android.sdk.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.tandy.android.fw2.utils.Helper;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>Description:adapter基类</p>
 */
public abstract class AbstractAdapter<E> extends BaseAdapter {

	private Context mContext;
	private LinkedList<E> mListData = new LinkedList<>();

	public Context getContext() {
		return mContext;
	}

	public AbstractAdapter(Context context) {
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return mListData.size();
	}

	@Override
	public E getItem(int position) {
		// Returns null without indexing when Helper reports the list empty; on a non-empty list an
		// out-of-range position still throws from LinkedList.get.
		return Helper.isNotEmpty(mListData) ? mListData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 清空并重新加载
	 * @param data
	 */
	public void refresh(List<E> data) {
		mListData.clear();
		if (Helper.isNotEmpty(data)) {
			mListData.addAll(data);
		}
		notifyDataSetChanged();
	}

	public void refresh(E object, int position) {
		mListData.set(position, object);
		notifyDataSetChanged();
	}
	
	public void addHead(List<E> data) {
		if (Helper.isNotEmpty(data)) {
			mListData.addAll(0, data);
		}
		notifyDataSetChanged();
	}

	/**
	 * 加载更多
	 * @param data
	 */
	public void add(List<E> data) {
		if (Helper.isNotEmpty(data)) {
			mListData.addAll(data);
		}
		notifyDataSetChanged();
	}

	public void add(E object) {
		// Inserts at the head, not the end: with [a, b], add(c) gives [c, a, b].
		add(object, 0);
	}

	public void add(E object, int position) {
		if (Helper.isNotNull(object)) {
			mListData.add(position, object);
		}

		notifyDataSetChanged();
	}

	/**
	 * 删除一项
	 * @param item
	 */
	public void remove(E item) {

		if (mListData.contains(item)) {
			mListData.remove(item);
			notifyDataSetChanged();
		}
	}

	public void clear() {
		if (Helper.isNull(mListData)) {
			return;
		}
		// Unlike most mutators, this and clear(List) do not call notifyDataSetChanged, so callers
		// ask for the redraw themselves when they need one.
		this.mListData.clear();
	}

	/**
	 * 从列表中移除给定的数据
	 */
	public void clear(List<E> data) {
		if (Helper.isEmpty(data)) {
			return;
		}

		if (Helper.isNull(mListData)) {
			return;
		}

		this.mListData.removeAll(data);
	}

	/**
	 * 子类所持链表
	 * @return
	 */
	public LinkedList<E> getItemList() {
		return mListData;
	}
}
