/*
 * Shows the payment-success page and lets the user leave only toward the game. The back key is
 * swallowed, and the title bar's back arrow is hidden and replaced by a close icon. Both that icon
 * and the back-to-game button run backGame, which sends a package-named broadcast and then
 * finishes the fragment.
 */
package com.evrelio.android.sdk.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.Evrelio;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.base.BaseFragment;
import com.evrelio.android.sdk.helper.EvrelioHelper;

public class EvrelioPaySuccessFragment extends BaseFragment {

    public static EvrelioPaySuccessFragment newInstance() {
        Bundle args = new Bundle();
        EvrelioPaySuccessFragment fragment = new EvrelioPaySuccessFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evrelio_frag_pay_success, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findView(R.id.evrelio_txv_back_game).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backGame();
            }
        });
    }

    @Override
    public String setPagerTitle() {
        return getString(R.string.evrelio_title_pay_center);
    }

    /**
     * Returning true consumes the back press, so the back key cannot dismiss this page.
     */
    @Override
    public boolean onBackPressedSupport() {
        return true;
    }

    /**
     * Hides the usual back arrow and shows a right-hand close icon that leaves the same way the
     * button does.
     */
    @Override
    public void setPagerBack() {
        findView(R.id.evrelio_imv_pager_back).setVisibility(View.GONE);
        ImageView imvPagerRight = findView(R.id.evrelio_imv_pager_right);
        imvPagerRight.setVisibility(View.VISIBLE);
        imvPagerRight.setImageResource(R.drawable.evrelio_ic_close);
        imvPagerRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backGame();
            }
        });
    }

    /**
     * Broadcasts the package name plus "_EVRELIO_ACTION_MESSAGE_POSTFIX" with the value 8 and an
     * empty bundle, and only then finishes this fragment.
     */
    private void backGame() {
        Bundle bundle = new Bundle();
        EvrelioHelper.sendBroadcast(Evrelio.getInstance().getPackageName()
                        .concat("_EVRELIO_ACTION_MESSAGE_POSTFIX"), 8,
                EvrelioApplication.getInstance(), bundle);

        finish();
    }
}
