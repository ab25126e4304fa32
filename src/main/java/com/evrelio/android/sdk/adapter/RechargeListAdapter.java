/*
 * Shows recharge options as list rows, each with a label built from the price and gold amount and
 * an optional hot badge. A row is inflated only when no recycled view is passed in, and its child
 * views are cached in a ViewHolder stored as the row's tag, so recycled rows skip the lookups.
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
import com.evrelio.android.sdk.entity.RechargeInfoEntity;

/**
 * <p>Description: 充值列表adapter</p>
 */
public class RechargeListAdapter extends AbstractAdapter<RechargeInfoEntity> {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	 
	/**
	 * 构造
	 * @param context
	 */
	public RechargeListAdapter(Context context) {
		super(context);
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder = null;
		if (Helper.isNull(convertView)) {
			viewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.evrelio_item_recharge_list,null);

			viewHolder.txvRechargeItem = (TextView) convertView
					.findViewById(R.id.evrelio_txv_recharge_item);
			
			viewHolder.imvRechargeHot = (ImageView) convertView
					.findViewById(R.id.evrelio_imv_recharge_hot);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		RechargeInfoEntity entity = getItem(position);
		double payPrice = entity.getPayPrice();
		int goldValue = entity.getGoldValue();
		int isHot = entity.getIsHot();
		// The price is passed in as text, so a payPrice of 6 becomes "6.0" through String.valueOf,
		// while goldValue stays an int argument.
		String text = String.format(mContext.getString(R.string.evrelio_lale_recharge_money), String.valueOf(payPrice), goldValue);
		viewHolder.txvRechargeItem.setText(text);

		// Both branches set visibility because a recycled row may still show the badge of the item
		// it held before; only an isHot of exactly 1 shows it.
		if(isHot == 1){
			viewHolder.imvRechargeHot.setVisibility(View.VISIBLE);
		}else {
			viewHolder.imvRechargeHot.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView txvRechargeItem;
		ImageView imvRechargeHot;
	}
}
