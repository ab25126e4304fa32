/*
 * Shows saved accounts, highlights the one set through setCurrentAccout, and lets each row delete
 * its own account. A delete removes the entity from the adapter's list and redraws. It then
 * removes the entity from storage through SdcardUserHelper and tells the registered listener how
 * many accounts remain.
 */
package com.evrelio.android.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tandy.android.fw2.utils.Helper;
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.entity.SdcardUserEntity;
import com.evrelio.android.sdk.helper.SdcardUserHelper;

/**
 * <p>Description: 账号切换adapter</p>
 */
public class UserListAdapter extends AbstractAdapter<SdcardUserEntity> {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private UserListItemDeleteListener mListener;
	/**
	 * Compared against each entity's user string; while it is null, no row is highlighted.
	 */
	private String mCurrentAccout;//当前正在使用账号

	public UserListAdapter(Context context) {
		super(context);
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (Helper.isNull(convertView)) {
			viewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.evrelio_item_userlist, null);

			viewHolder.txvUserAccout = (TextView) convertView.findViewById(R.id.evrelio_txv_user_accout);
			viewHolder.imvUserDelete = (ImageView) convertView.findViewById(R.id.evrelio_imv_user_delete);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final SdcardUserEntity entity = getItem(position);
		final String user = entity.getUser();
		// Both branches reset the text and background colours, since a recycled row may still
		// carry the highlight of the account it showed before.
		if (user.equals(mCurrentAccout)) {//当前正在使用的sdk账号
			viewHolder.txvUserAccout.setTextColor(mContext.getResources().getColor(R.color.evrelio_red));
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.evrelio_red_light));
		} else {
			viewHolder.txvUserAccout.setTextColor(mContext.getResources().getColor(R.color.evrelio_balck_text_default));
			convertView.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
		}

		// A new listener is set on every bind, so the delete button of a recycled row acts on the
		// entity now shown, not on the one it showed earlier.
		viewHolder.imvUserDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//移除
				getItemList().remove(entity);
				// The entity was removed through the live list from getItemList, which bypasses
				// the base class's notifying mutators, so the redraw is requested here.
				UserListAdapter.this.notifyDataSetChanged();
				//回写sd卡
				SdcardUserHelper.getInstance().deleteSdcardUser(entity);
				if(Helper.isNotNull(mListener)){
					// The count is taken after the removal, so deleting one of three accounts
					// reports 2.
					mListener.onUserListItemDelete(entity, getItemList().size());
				}
			}
		});

		viewHolder.txvUserAccout.setText(user);
		return convertView;
	}

	static class ViewHolder {
		TextView txvUserAccout;
		ImageView imvUserDelete;
	}

	/**
	 * 设置当前正在使用账号
	 * @param accout
	 */
	public void setCurrentAccout(String accout) {
		mCurrentAccout = accout;
	}

	public interface UserListItemDeleteListener {

		/**
		 * leftCount is the number of accounts remaining after the deletion.
		 */
		void onUserListItemDelete(SdcardUserEntity entity, int leftCount);
	}

	public void setOnUserListItemDeleteListener(UserListItemDeleteListener listener) {
		mListener = listener;
	}
}
