/*
 * Shows a focusable popup list of saved accounts and passes item clicks and adapter delete events
 * to one registered UserListItemClickListener. The list is filled once, at construction, from
 * SdcardUserHelper in update-time order. The constructor inflates the layout, sets up the window,
 * then calls initData, so the adapter exists before setCurrentAccout can be called. A click
 * dismisses the popup before notifying the listener. With no listener set, clicks do nothing and
 * deletions are not forwarded.
 */
package com.evrelio.android.sdk.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.tandy.android.fw2.utils.Helper;
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.adapter.UserListAdapter;
import com.evrelio.android.sdk.adapter.UserListAdapter.UserListItemDeleteListener;
import com.evrelio.android.sdk.entity.SdcardUserEntity;
import com.evrelio.android.sdk.helper.SdcardUserHelper;

public class UserListPopupWindow extends RelativePopupWindow implements
    OnItemClickListener {
  private View contentView;
  private int width;
  private int height;
  boolean isFocusable;
  boolean isOutsideTouchable;

  private ListView mLvUserList;
  private UserListAdapter mAdapter;
  private UserListItemClickListener mListener;

  /**
   * The caller sets the width; the height is fixed to wrap the list's content.
   */
  public UserListPopupWindow(Context context, int width) {
    super(context);
    // 初始化界面
    contentView = LayoutInflater.from(context).inflate(
        R.layout.evrelio_view_userlist, null);
    this.width = width;
    this.height = LayoutParams.WRAP_CONTENT;
    this.isFocusable = true;
    this.isOutsideTouchable = true;

    setContentView(contentView);
    setFocusable(true);
    setOutsideTouchable(true);

    // 设置View的宽度
    setWidth(width);
    // 设置View的高度
    setHeight(height);
    // 点击外部关闭popup
    setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    // This runs last because it looks up the list inside contentView and creates mAdapter, which
    // setCurrentAccout and onItemClick both rely on.
    initData();
  }

  /**
   * 设置当前账号
   */
  public void setCurrentAccout(String account) {
    // The list is notified so its rows are rebound against the new current account.
    mAdapter.setCurrentAccout(account);
    mAdapter.notifyDataSetChanged();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    // The position comes from this list's own adapter, so it indexes mAdapter directly.
    SdcardUserEntity userEntity = mAdapter.getItem(position);
    if (Helper.isNotNull(mListener)) {
      // Dismissal happens first, so the popup is already closing when the listener runs.
      dismiss();
      mListener.onUserListItemClick(userEntity);
    }
  }

  /**
   * 初始化控件基本数据
   */
  private void initData() {
    // 初始化控件
    mLvUserList = (ListView) contentView.findViewById(R.id.evrelio_lv_userlist);
    mAdapter = new UserListAdapter(EvrelioApplication.getInstance());
    mLvUserList.setAdapter(mAdapter);

    // The saved users are sorted by update time and loaded only here, not on later shows.
    mAdapter.add(SdcardUserHelper.getInstance().getUserListOrderForUpdateTime());

    mAdapter.setOnUserListItemDeleteListener(new UserListItemDeleteListener() {

      @Override
      public void onUserListItemDelete(SdcardUserEntity userEntity, int userSum) {
        if (Helper.isNotNull(mListener)) {
          // userSum is passed on unchanged from the adapter.
          mListener.onUserListItemDelete(userEntity, userSum);
        }
      }
    });
    mAdapter.notifyDataSetChanged();
    mLvUserList.setOnItemClickListener(this);
  }

  public void setOnUserListItemClickListener(UserListItemClickListener listener) {
    mListener = listener;
  }

  public interface UserListItemClickListener {
    public void onUserListItemClick(SdcardUserEntity userEntity);

    public void onUserListItemDelete(SdcardUserEntity userEntity, int userSum);
  }

}
