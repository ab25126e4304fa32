/*
 * A single host activity for the SDK's screens. onCreate applies the SDK's screen orientation and
 * the stored CAN_TOUCH_OUTSIDE preference, installs a bare FrameLayout as the container, and on
 * first creation picks a root fragment from the KEY_FRAME_TYPE extra. A type that matches no case
 * makes createRootFragment return null, and the activity finishes at once. onDestroy tells the SDK
 * when a notice screen is actually closing.
 */
package com.evrelio.android.sdk.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.tandy.android.fw2.utils.PreferencesHelper;
import com.evrelio.android.sdk.Evrelio;
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.base.BaseFragmentActivity;
import com.evrelio.android.sdk.entity.GameOrderInfo;
import com.evrelio.android.sdk.fragment.EvrelioLoginAutoFragment;
import com.evrelio.android.sdk.fragment.EvrelioLoginFragment;
import com.evrelio.android.sdk.fragment.EvrelioMainFragment;
import com.evrelio.android.sdk.fragment.EvrelioPayCenterFragment;
import com.evrelio.android.sdk.fragment.EvrelioRechargeInfoFragment;
import com.evrelio.android.sdk.fragment.EvrelioUserCenterFragment;
import com.evrelio.android.sdk.fragment.EvrelioWebFragment;
import com.evrelio.android.sdk.helper.SwitchHelper;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * SDK页面容器：按KEY_FRAME_TYPE加载根页面
 */
public class EvrelioFrameActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(Evrelio.getInstance().getScreenOrientation());
        setFinishOnTouchOutside(PreferencesHelper.getInstance().getBoolean("CAN_TOUCH_OUTSIDE"));

        FrameLayout container = new FrameLayout(this);
        // The fixed id lets fragments restored after recreation reattach to the same container.
        container.setId(R.id.evrelio_fl_frame_container);
        setContentView(container);

        // After recreation the fragment manager restores the earlier fragments itself, so a root
        // is loaded only on first creation; loading again would stack a duplicate.
        if (null == savedInstanceState) {
            SupportFragment fragment = createRootFragment();
            if (null == fragment) {
                finish();
                return;
            }
            loadRootFragment(container.getId(), fragment);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing separates a real close from a destroy caused by a configuration change, so
        // onNoticeClosed fires when a notice is closed and not on rotation.
        if (isFinishing() && SwitchHelper.FRAME_TYPE_NOTICE == getIntent().getIntExtra("KEY_FRAME_TYPE", 0)) {
            Evrelio.getInstance().onNoticeClosed(this);
        }
    }

    private SupportFragment createRootFragment() {
        // Title and URL are read for every type, but only the menu web and user-centre cases use
        // them; either may be null.
        String title = getIntent().getStringExtra("KEY_WEB_TITLE");
        String url = getIntent().getStringExtra("KEY_WEB_URL");
        switch (getIntent().getIntExtra("KEY_FRAME_TYPE", 0)) {
            case SwitchHelper.FRAME_TYPE_NOTICE:
                // The notice page ignores the intent's title and URL and uses a fixed title with
                // the NOTICE_URL preference.
                return EvrelioWebFragment.newInstance("公告", PreferencesHelper.getInstance().getString("NOTICE_URL"));
            case SwitchHelper.FRAME_TYPE_LOGIN:
                return EvrelioLoginFragment.newInstance();
            case SwitchHelper.FRAME_TYPE_LOGIN_AUTO:
                return EvrelioLoginAutoFragment.newInstance();
            case SwitchHelper.FRAME_TYPE_MAIN:
                return EvrelioMainFragment.newInstance();
            case SwitchHelper.FRAME_TYPE_MENU_WEB:
                return EvrelioWebFragment.newInstance(title, url);
            case SwitchHelper.FRAME_TYPE_USER_CENTER:
                return EvrelioUserCenterFragment.newInstance(title, url);
            case SwitchHelper.FRAME_TYPE_PAY_CENTER:
                // The order arrives as a Parcelable extra under KEY_GAME_ORDER_INFO; if it is
                // absent, null is passed on.
                return EvrelioPayCenterFragment.newInstance(getIntent().<GameOrderInfo>getParcelableExtra("KEY_GAME_ORDER_INFO"));
            case SwitchHelper.FRAME_TYPE_RECHARGE:
                return EvrelioRechargeInfoFragment.newInstance();
            default:
                return null;
        }
    }
}
