/*
 * Shows the recharge-success screen with two buttons. One finishes this page and sends a local
 * broadcast whose action is the host package name followed by "_FINISH_MAIN_FRAGMENT". The other
 * pops back to EvrelioRechargeInfoFragment so the user can pay again.
 */
package com.evrelio.android.sdk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.Evrelio;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.base.BaseFragment;

/**
 * 充值成功
 */
public class EvrelioRechargeSuccessFragment extends BaseFragment implements View.OnClickListener{

    public static EvrelioRechargeSuccessFragment newInstance() {
        Bundle args = new Bundle();
        EvrelioRechargeSuccessFragment fragment = new EvrelioRechargeSuccessFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evrelio_frag_recharge_success, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
    }

    @Override
    public String setPagerTitle() {
        return getString(R.string.evrelio_title_recharge_success);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.evrelio_txv_back_game) {
            // The page is finished first, then the package-prefixed finish action is sent through
            // LocalBroadcastManager for any receiver that listens for it.
            finish();
            Intent intent = new Intent(Evrelio.getInstance().getPackageName()
                    .concat("_FINISH_MAIN_FRAGMENT"));
            LocalBroadcastManager.getInstance(EvrelioApplication.getInstance()).sendBroadcast(intent);
        } else if(id == R.id.evrelio_txv_recharge_again) {
            // Goes back to the EvrelioRechargeInfoFragment already on the stack and does not
            // create a new one.
            popTo(EvrelioRechargeInfoFragment.class, false);
        }
    }

    private void initUI() {
        findView(R.id.evrelio_txv_back_game).setOnClickListener(this);
        findView(R.id.evrelio_txv_recharge_again).setOnClickListener(this);
    }

}
