/*
 * Lists payment channels, each row showing the channel name and an icon chosen from the channel
 * type. As in the other adapters, a row is inflated only when no recycled view is given, and its
 * child views are cached in a ViewHolder stored as the row's tag.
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
import com.evrelio.android.sdk.entity.ChannelInfoEntity;

/**
 * <p>Description: 充值方式adapter</p>
 */
public class RechargeMethodAdapter extends AbstractAdapter<ChannelInfoEntity> {

	private Context mContext;
	private LayoutInflater mLayoutInflater;

	/**
	 * 构造
	 * @param context
	 */
	public RechargeMethodAdapter(Context context) {
		super(context);
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder = null;
		// The cast on the tag relies on recycled rows coming from this method, which sets a
		// ViewHolder tag on every row it inflates.
		if (Helper.isNull(convertView)) {
			viewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.evrelio_item_recharge_method,null);

			viewHolder.txvRechargeMethodTitle = (TextView) convertView.findViewById(R.id.evrelio_txv_recharge_method_title);
			viewHolder.imvRechargeMethodIcon = (ImageView) convertView.findViewById(R.id.evrelio_imv_recharge_method_icon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ChannelInfoEntity channelInfoEntity = getItem(position);
		int channelType = channelInfoEntity.getChannelType();
		String channelName = channelInfoEntity.getChannelName();
		viewHolder.txvRechargeMethodTitle.setText(channelName);
		// Every branch sets an image, so a recycled row never keeps the previous channel's icon;
		// types other than 1, 2 and 3 fall back to the same drawable as type 3.
		switch (channelType){
			case 1://支付宝
				viewHolder.imvRechargeMethodIcon.setImageResource(R.drawable.evrelio_recharge_method_alipay);
				break;
			case 2://微信
				viewHolder.imvRechargeMethodIcon.setImageResource(R.drawable.evrelio_recharge_method_wechat);
				break;
			case 3://网银
				viewHolder.imvRechargeMethodIcon.setImageResource(R.drawable.evrelio_recharge_method_bank);
				break;
			default:
				viewHolder.imvRechargeMethodIcon.setImageResource(R.drawable.evrelio_recharge_method_bank);
				break;
		}
		return convertView;
	}

	static class ViewHolder {
		TextView txvRechargeMethodTitle;
		ImageView imvRechargeMethodIcon;
	}
}
