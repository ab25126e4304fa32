/*
 * Shows the SDK's main panel: the player's avatar, nickname and gold balance, plus a row of menu
 * entries built from a JSON list cached in preferences. Each resume fills the panel from locally
 * stored user info. After onViewCreated it checks READ_PHONE_STATE and then requests fresh user
 * info, whose reply saves the user, repaints the header and rebuilds the menu with red-dot badges
 * for entries whose server timestamp differs from the last saved one. Tapping an entry clears its
 * badge, saves that timestamp under the menu code and opens the entry's URL. A package-named local
 * broadcast closes the fragment.
 */
package com.evrelio.android.sdk.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.tandy.android.fw2.utils.Helper;
import com.tandy.android.fw2.utils.JsonHelper;
import com.tandy.android.fw2.utils.PreferencesHelper;
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.Evrelio;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.base.BaseFragment;
import com.evrelio.android.sdk.data.DataRequestCreator;
import com.evrelio.android.sdk.data.EvrelioUserInfo;
import com.evrelio.android.sdk.entity.BaseEntity;
import com.evrelio.android.sdk.entity.MenuEntity;
import com.evrelio.android.sdk.entity.MenuHotEntity;
import com.evrelio.android.sdk.entity.UserInfoDataEntity;
import com.evrelio.android.sdk.entity.UserInfoEntity;
import com.evrelio.android.sdk.helper.PicassoHelper;
import com.evrelio.android.sdk.helper.SwitchHelper;
import com.evrelio.android.sdk.helper.EvrelioHelper;
import com.evrelio.android.sdk.helper.UserInfoHelper;
import com.evrelio.android.sdk.text.SimpleText;
import com.evrelio.android.sdk.widget.BadgeView;
import com.evrelio.android.sdk.widget.CircleImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The fragment is the click listener only for the user-center row; each menu item gets its own
 * anonymous listener.
 */
public class EvrelioMainFragment extends BaseFragment implements View.OnClickListener {

    /**
     * These view fields are looked up in initUI and stay null until onViewCreated has run.
     * initMainData, responseUserInfo and fillGold all write into them, which works because
     * onResume always follows onViewCreated.
     */
    private CircleImageView mImvHeader;
    private TextView mTxvNickname;
    private TextView mTxvGold;
    private LinearLayout mLinMenu;

    /**
     * The argument bundle is left empty, and nothing in this class reads it.
     */
    public static EvrelioMainFragment newInstance() {
        Bundle args = new Bundle();
        EvrelioMainFragment fragment = new EvrelioMainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action is the host package name plus a fixed suffix, so each embedding app has its
        // own close signal, and onReceive builds the same string to compare. mMainReceiver is
        // initialised when the object is constructed, so it is already set here.
        IntentFilter intentFilter = new IntentFilter(Evrelio.getInstance().getPackageName()
                .concat("_FINISH_MAIN_FRAGMENT"));
        // The receiver is registered in onCreate and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(EvrelioApplication.getInstance())
                .registerReceiver(mMainReceiver, intentFilter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evrelio_frag_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initUI must come first because both the request's reply and onResume write into the
        // views it looks up.
        initUI();

        // The network request is sent only once READ_PHONE_STATE is held.
        requestUserInfoTask();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, including the first one right after onViewCreated, so cached
        // data shows before the server replies. It clears and rebuilds the menu without badges, so
        // returning to this fragment later drops any red dots that the server reply added.
        initMainData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This is only a guard, because mMainReceiver is assigned at construction.
        if(Helper.isNotNull(mMainReceiver)) {
            LocalBroadcastManager.getInstance(EvrelioApplication.getInstance()).unregisterReceiver(mMainReceiver);
        }
    }

    @Override
    public boolean onResponseSuccess(int gact, String response, Object... extras) {
        // gact is not checked, so every successful reply is parsed as the user-info response. The
        // user-info request is the only request this fragment sends.
        responseUserInfo(response);

        return super.onResponseSuccess(gact, response, extras);
    }

    @Override
    public boolean onResponseError(int gact, String response, VolleyError error, Object... extras) {
        return super.onResponseError(gact, response, error, extras);
    }

    @Override
    protected void onEnterAnimationEnd(Bundle savedInstanceState) {
        super.onEnterAnimationEnd(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // The page URL is read from the "USER_CENTER_URL" preference each time the row is tapped.
        if(viewId == R.id.evrelio_rel_main_usercenter) {
            SwitchHelper.switchToUserCentr(EvrelioApplication.getInstance(),
                    "用户中心", PreferencesHelper.getInstance().getString("USER_CENTER_URL"));
        }
    }

    private void initUI() {
        mImvHeader = findView(R.id.evrelio_imv_main_header);
        mTxvNickname = findView(R.id.evrelio_imv_main_nickname);
        mTxvGold = findView(R.id.evrelio_imv_main_gold);
        mLinMenu = findView(R.id.evrelio_lin_main_menu);

        findView(R.id.evrelio_rel_main_usercenter).setOnClickListener(this);
    }

    /**
     * Fills the header and menu from local data only, with no network call. If no user info is
     * stored, nothing is drawn. Menu items built here carry no badges and save no timestamp when
     * tapped.
     */
    private void initMainData() {
        UserInfoEntity userInfoEntity = UserInfoHelper.getInstance().getUserInfo();
        if(Helper.isNotNull(userInfoEntity)) {
            String header = userInfoEntity.getFaceUrl();
            if(Helper.isNotEmpty(header)) {
                PicassoHelper.load(EvrelioApplication.getInstance(), header).into(mImvHeader);
            }
            mTxvNickname.setText(userInfoEntity.getNickName());
            fillGold(userInfoEntity.getGoldValue());

            // 从Preferences中读取菜单信息
            String menu = PreferencesHelper.getInstance().getString("MAIN_MENU_INFO");
            // The menu is a JSON list of MenuEntity objects stored under "MAIN_MENU_INFO", and its
            // order sets the order of items in the row.
            ArrayList<MenuEntity> menuList = JsonHelper.fromJson(menu,
                    new TypeToken<ArrayList<MenuEntity>>(){}.getType());
            // 清空所有MenuView
            mLinMenu.removeAllViews();
            for(final MenuEntity menuEntity : menuList) { // 设置菜单内容
                String title = menuEntity.getTitle();
                String normalIcon = menuEntity.getNormalIcon();

                // The item is inflated without a parent, so its layout params come from the
                // addView call below.
                View itemView = View.inflate(EvrelioApplication.getInstance(),
                        R.layout.evrelio_item_main_menu, null);
                ImageView imvMenuIcon = (ImageView)itemView.findViewById(R.id.evrelio_imv_menu_icon);
                TextView txvMenuTitle = (TextView)itemView.findViewById(R.id.evrelio_txv_menu_text);

                PicassoHelper.load(EvrelioApplication.getInstance(), normalIcon).into(imvMenuIcon);
                txvMenuTitle.setText(title);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switchToNewFragment(menuEntity);
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // With weight 1 on every item, the container shares its spare space equally among
                // them however many entries the JSON holds.
                params.weight = 1;
                mLinMenu.addView(itemView, params);
            }
        }
    }

    /**
     * Result code "0" means success: stored user info is replaced, the header is repainted and the
     * menu is rebuilt as in initMainData, but with badges and timestamp saving. "ReLogin" shows
     * the server message and sends the user to login, and any other code only shows the message. A
     * success with no data or no user info leaves the screen unchanged.
     */
    private void responseUserInfo(String response) {
        BaseEntity<UserInfoDataEntity> baseEntity =
                JsonHelper.fromJson(response, new TypeToken<BaseEntity<UserInfoDataEntity>>(){}.getType());
        String resultCode = baseEntity.getResultCode();
        String resultMessage = baseEntity.getResultMessage();
        if("0".equals(resultCode)) {
            UserInfoDataEntity data = baseEntity.getData();
            if(Helper.isNull(data)) {
                return;
            }
            UserInfoEntity userInfoEntity = data.getUserInfo();
            // Declared final so the click listeners below can capture it. It may be null when the
            // server sends no hot info; shouldShowDot and saveMenuTime then do nothing.
            final MenuHotEntity menuHotEntity = data.getMenuHot();
            if(Helper.isNotNull(userInfoEntity)) {
                // Saving first means a later onResume repaints from this fresh copy.
                UserInfoHelper.getInstance().setUserInfo(userInfoEntity);
                String header = userInfoEntity.getFaceUrl();
                if(Helper.isNotEmpty(header)) {
                    PicassoHelper.load(EvrelioApplication.getInstance(), header).into(mImvHeader);
                }
                mTxvNickname.setText(userInfoEntity.getNickName());
                fillGold(userInfoEntity.getGoldValue());

                // 从Preferences中读取菜单信息
                String menu = PreferencesHelper.getInstance().getString("MAIN_MENU_INFO");
                ArrayList<MenuEntity> menuList = JsonHelper.fromJson(menu,
                        new TypeToken<ArrayList<MenuEntity>>(){}.getType());
                // 清空所有MenuView
                mLinMenu.removeAllViews();
                // menuCode and menuEntity are final so the click listener below can capture them.
                for(final MenuEntity menuEntity : menuList) { // 设置菜单内容
                    final String menuCode = menuEntity.getMenuCode();
                    String title = menuEntity.getTitle();
                    String normalIcon = menuEntity.getNormalIcon();

                    View itemView = View.inflate(EvrelioApplication.getInstance(),
                            R.layout.evrelio_item_main_menu, null);
                    ImageView imvMenuIcon = (ImageView) itemView.findViewById(R.id.evrelio_imv_menu_icon);
                    TextView txvMenuTitle = (TextView) itemView.findViewById(R.id.evrelio_txv_menu_text);

                    PicassoHelper.load(EvrelioApplication.getInstance(), normalIcon).into(imvMenuIcon);
                    txvMenuTitle.setText(title);

                    // A badge is created only when shouldShowDot returns true. The tags store the
                    // flag, the menu code, the icon and the badge on the item view so the click
                    // handler can read them from the clicked view.
                    BadgeView badgeView = null;
                    boolean shouldShowDot = shouldShowDot(menuCode, menuHotEntity);
                    if(shouldShowDot) {
                        badgeView = EvrelioHelper.createDot(EvrelioApplication.getInstance());
                        badgeView.setBadgeCount(20).bind(imvMenuIcon);
                        itemView.setTag(R.id.tag_four, badgeView);
                    }
                    itemView.setTag(R.id.tag_first, shouldShowDot);
                    itemView.setTag(R.id.tag_second, menuCode);
                    itemView.setTag(R.id.tag_third, imvMenuIcon);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean shouldShowDot = (boolean) view.getTag(R.id.tag_first);
                            String menucode = (String) view.getTag(R.id.tag_second);
                            ImageView icon = (ImageView) view.getTag(R.id.tag_third);
                            // When a badge was attached at build time, it is bound to the icon
                            // again and then unbound, which removes the dot.
                            if(shouldShowDot) {
                                BadgeView badgeView = (BadgeView)view.getTag(R.id.tag_four);
                                badgeView.setBadgeCount(20).bind(icon).unbind();
                            }

                            // Storing the server's timestamp for this code makes shouldShowDot
                            // return false for it until the server sends a different value.
                            saveMenuTime(menuCode, menuHotEntity);
                            switchToNewFragment(menuEntity);
                        }
                    });
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.weight = 1;
                    mLinMenu.addView(itemView, params);
                }
            }
        } else if("ReLogin".equals(resultCode)){
            showShortToast(resultMessage);
            goLogin();
        } else {
            showShortToast(resultMessage);
        }
    }

    /**
     * All six known menu codes open the entry's URL in a web page titled with the entry's title.
     * Any other code does nothing when tapped.
     */
    private void switchToNewFragment(MenuEntity menuEntity) {
        if(Helper.isNull(menuEntity)) {
            return;
        }
        String menuCode = menuEntity.getMenuCode();
        String title = menuEntity.getTitle();
        String url = menuEntity.getUrl();
        if(menuCode.equals("Message")) { // 消息
            SwitchHelper.switchToMenuWeb(EvrelioApplication.getInstance(), title, url);
        } else if(menuCode.equals("Rect")) { // 优惠劵
            SwitchHelper.switchToMenuWeb(EvrelioApplication.getInstance(), title, url);
        } else if(menuCode.equals("Pack")) { // 礼包
            SwitchHelper.switchToMenuWeb(EvrelioApplication.getInstance(), title, url);
        } else if(menuCode.equals("Article")) { // 资讯
            SwitchHelper.switchToMenuWeb(EvrelioApplication.getInstance(), title, url);
        } else if(menuCode.equals("Activity")) { // 活动
            SwitchHelper.switchToMenuWeb(EvrelioApplication.getInstance(), title, url);
        } else if(menuCode.equals("Service")) { // 客服
            SwitchHelper.switchToMenuWeb(EvrelioApplication.getInstance(), title, url);
        }

    }

    /**
     * A dot shows only when a timestamp is already stored for the code (not the "0" default) and
     * it differs from the server value as text. For example, stored "1500" and server 1600 become
     * "1500" vs "1600", which differ, so the dot shows. With nothing stored, the "0" default hides
     * the dot until saveMenuTime stores a value on a tap.
     */
    private boolean shouldShowDot(String menuCode, MenuHotEntity menuHotEntity) {
        if(Helper.isNull(menuHotEntity)) {
            return false;
        }
        if(menuCode.equals("Message")) {
            String oldMessageTime = PreferencesHelper.getInstance().getString("Message", "0");
            // Appending "" turns the server value into text so it can be compared with the stored
            // string.
            String newMessageTime = menuHotEntity.getMessage()+"";
            // 如果最新时间和缓存中的时间不一致，那么显示热点
            if(!"0".equals(oldMessageTime) && !oldMessageTime.equals(newMessageTime)) {
                return true;
            }
        } else if(menuCode.equals("Rect")) {
            String oldRectTime = PreferencesHelper.getInstance().getString("Rect", "0");
            String newRectTime = menuHotEntity.getRect()+"";
            // 如果最新时间和缓存中的时间不一致，那么显示热点
            if(!"0".equals(oldRectTime) && !oldRectTime.equals(newRectTime)) {
                return true;
            }
        } else if(menuCode.equals("Pack")) {
            String oldPackTime = PreferencesHelper.getInstance().getString("Pack", "0");
            String newPackTime = menuHotEntity.getPack()+"";
            // 如果最新时间和缓存中的时间不一致，那么显示热点
            if(!"0".equals(oldPackTime) && !oldPackTime.equals(newPackTime)) {
                return true;
            }
        } else if(menuCode.equals("Article")) {
            String oldArticleTime = PreferencesHelper.getInstance().getString("Article", "0");
            String newArticleTime = menuHotEntity.getArticle()+"";
            // 如果最新时间和缓存中的时间不一致，那么显示热点
            if(!"0".equals(oldArticleTime) && !oldArticleTime.equals(newArticleTime)) {
                return true;
            }
        } else if(menuCode.equals("Activity")) {
            String oldActivityTime = PreferencesHelper.getInstance().getString("Activity", "0");
            String newActivityTime = menuHotEntity.getActivity()+"";
            // 如果最新时间和缓存中的时间不一致，那么显示热点
            if(!"0".equals(oldActivityTime) && !oldActivityTime.equals(newActivityTime)) {
                return true;
            }
        } else if(menuCode.equals("Service")) {
            String oldServiceTime = PreferencesHelper.getInstance().getString("Service", "0");
            String newServiceTime = menuHotEntity.getService()+"";
            // 如果最新时间和缓存中的时间不一致，那么显示热点
            if(!"0".equals(oldServiceTime) && !oldServiceTime.equals(newServiceTime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The preference keys are the menu codes themselves, the same keys shouldShowDot reads. An
     * unknown code or a null hot entity saves nothing.
     */
    private void saveMenuTime(String menuCode, MenuHotEntity menuHotEntity) {
        if(Helper.isNull(menuHotEntity)) {
            return;
        }
        if(menuCode.equals("Message")) {
            PreferencesHelper.getInstance().putString("Message", menuHotEntity.getMessage()+"");
        } else if(menuCode.equals("Rect")) {
            PreferencesHelper.getInstance().putString("Rect", menuHotEntity.getRect()+"");
        } else if(menuCode.equals("Pack")) {
            PreferencesHelper.getInstance().putString("Pack", menuHotEntity.getPack()+"");
        } else if(menuCode.equals("Article")) {
            PreferencesHelper.getInstance().putString("Article", menuHotEntity.getArticle()+"");
        } else if(menuCode.equals("Activity")) {
            PreferencesHelper.getInstance().putString("Activity", menuHotEntity.getActivity()+"");
        } else if(menuCode.equals("Service")) {
            PreferencesHelper.getInstance().putString("Service", menuHotEntity.getService()+"");
        }
    }

    /**
     * The pattern gives at least one integer digit and exactly two decimals, e.g. 3.456 becomes
     * "3.46", 12.5 becomes "12.50" and 0 becomes "0.00". That text is inserted into the gold label
     * string, then the label is coloured white and the part selected by first(goldString) is
     * coloured red.
     */
    private void fillGold(double gold) {
        DecimalFormat df = new DecimalFormat("######0.00");
        String goldText = String.format(getString(R.string.evrelio_lable_user_gold), String.valueOf(df.format(gold)));
        String goldString = String.valueOf(df.format(gold));
        SimpleText goldSimpleText = SimpleText.create(EvrelioApplication.getInstance(), goldText)
                .textColor(android.R.color.white)
                .first(goldString)
                .textColor(R.color.evrelio_red);
        goldSimpleText.linkify(mTxvGold);
        mTxvGold.setText(goldSimpleText);
    }

    /** 广播接收器 */
    private BroadcastReceiver mMainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the package-specific close action finishes the fragment.
            if(Evrelio.getInstance().getPackageName().concat("_FINISH_MAIN_FRAGMENT")
                    .equals(action)) {
                // 结束本Fragment
                finish();
            }
        }
    };

    // READ_PHONE_STATE权限请求码
    private static final int RC_READ_PHONE_STATE = 0x78;
    /**
     * EasyPermissions calls this annotated method again once the permission for this request code
     * is granted, so the request also goes out after the grant dialog. If the permission is
     * denied, no request is sent and only cached data is shown.
     */
    @AfterPermissionGranted(RC_READ_PHONE_STATE)
    private void requestUserInfoTask() {
        // READ_PHONE_STATE权限检查
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(),
                Manifest.permission.READ_PHONE_STATE)) {
            requestUserInfo();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_phone_state),
                    RC_READ_PHONE_STATE, Manifest.permission.READ_PHONE_STATE);
        }
    }

    // 用户信息和菜单信息
    private void requestUserInfo() {
        // The fragment registers itself as the listener, so the reply arrives in onResponseSuccess
        // or onResponseError.
        new DataRequestCreator()
                .setRequestApi(new EvrelioUserInfo())
                .setResponseListener(this)
                .commit();
    }
}
