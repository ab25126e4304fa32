/*
 * Shows a recharge page with a grid of preset recharge options loaded from the server and a field
 * for a free amount, and opens the method page for whichever the user picks. onViewCreated builds
 * the views, then sends the info request once READ_PHONE_STATE is held. The response fills the
 * grid adapter and mChannelList, and that list is passed on to every method page. A preset pick
 * sends its recharge ID with price 0, while a typed amount sends ID 0 with the amount, so the next
 * page can tell them apart by the price.
 */
package com.evrelio.android.sdk.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.tandy.android.fw2.utils.Helper;
import com.tandy.android.fw2.utils.JsonHelper;
import com.tandy.android.fw2.utils.NetworkHelper;
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.adapter.RechargeListAdapter;
import com.evrelio.android.sdk.base.BaseFragment;
import com.evrelio.android.sdk.data.DataRequestCreator;
import com.evrelio.android.sdk.data.EvrelioRechargeInfo;
import com.evrelio.android.sdk.entity.BaseEntity;
import com.evrelio.android.sdk.entity.ChannelInfoEntity;
import com.evrelio.android.sdk.entity.RechargeInfoEntity;
import com.evrelio.android.sdk.entity.RechargeListInfoEntity;
import com.evrelio.android.sdk.loadretry.BaseEmptyView;
import com.evrelio.android.sdk.widget.NonScrollGridView;

import java.util.ArrayList;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class EvrelioRechargeInfoFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        TextWatcher, View.OnClickListener {

    /**
     * Switches the page among loading, content, error and empty states; it is set in initUI, so
     * initUI must run before any request or error handling touches it.
     */
    private BaseEmptyView mBevRechargeContent;

    private NonScrollGridView mGvRechargeList;

    private EditText mEdtInputMoney;
    private TextView  mTxvInputGold;


    private RechargeListAdapter mAdapter;

    /**
     * Cleared and refilled on each successful response, so repeated loads never duplicate
     * channels; it stays empty until the first success, and a page opened before then gets an
     * empty list.
     */
    private ArrayList<ChannelInfoEntity> mChannelList = new ArrayList<>();


    public static EvrelioRechargeInfoFragment  newInstance() {
        Bundle args = new Bundle();

        EvrelioRechargeInfoFragment fragment = new EvrelioRechargeInfoFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evrelio_frag_recharge_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initUI has to come first because requestRechargeInfo calls showLoading on
        // mBevRechargeContent.
        initUI();
        requestRechargeInfoTask();
    }

    @Override
    protected void onEnterAnimationEnd(Bundle savedInstanceState) {
        super.onEnterAnimationEnd(savedInstanceState);
    }


    @Override
    public boolean onResponseSuccess(int gact, String response, Object... extras) {
        // The info request is the only request this fragment sends, so every success response is
        // parsed as recharge info.
        responseRechargeInfo(response);
        return super.onResponseSuccess(gact, response, extras);
    }


    @Override
    public boolean onResponseError(int gact, String response, VolleyError error, Object... extras) {
        showError();
        return super.onResponseError(gact, response, error, extras);
    }

    @Override
    public void retryRequest() {
        super.retryRequest();
        // A retry sends the request directly and does not pass through the permission check in
        // requestRechargeInfoTask.
        requestRechargeInfo();
    }

    private void showError() {
        // A failure with a network shows the error view; without one the empty view is shown
        // instead.
        if (NetworkHelper.isNetworkAvailable(EvrelioApplication.getInstance())) {
            mBevRechargeContent.showError();
        } else {
            mBevRechargeContent.showEmpty();
        }
    }

    @Override
    public String setPagerTitle() {
        return getString(R.string.evrelio_title_recharge_info);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        RechargeInfoEntity rechargeInfoEntity = mAdapter.getItem(position);
        if (Helper.isNotNull(rechargeInfoEntity)) {
            int rechargeId = rechargeInfoEntity.getRechargeID();
            // Price 0 tells the method page to order by this recharge ID rather than by an amount.
            start(EvrelioRechargeMethodFragment.newInstance(rechargeId, 0, mChannelList));
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.evrelio_txv_go_recharge) {
            goRecharge();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        String text = charSequence.toString();
        if(Helper.isEmpty(text)) {
            return;
        }

        // A leading zero wipes both the field and the gold text, so "0" and "05" can never be
        // entered. Clearing the field fires this method again with empty text, which returns at
        // the empty check above.
        if(text.startsWith("0")) {
            mTxvInputGold.setText("");
            mEdtInputMoney.getText().clear();
            return;
        }

        // Only digits reach here because of the key listener set in initUI, so any length parses.
        double money = Double.parseDouble(text);
        // This only warns: for "60000" the toast appears but the gold text still shows 60000; the
        // hard limit is applied in goRecharge.
        if(money > 50000) {
            showShortToast("单次最多充值5万");
        }
        mTxvInputGold.setText(text);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    private void initUI() {
        findView(R.id.evrelio_txv_go_recharge).setOnClickListener(this);


        mTxvInputGold = findView(R.id.umgame_txv_recharge_input_gold);
        mEdtInputMoney = findView(R.id.umgame_edt_recharge_input_money);

        mBevRechargeContent = findView(R.id.evrelio_bev_content_recharge);

        mGvRechargeList = findView(R.id.evrelio_gv_recharge_list);
        mAdapter = new RechargeListAdapter(EvrelioApplication.getInstance());
        mGvRechargeList.setAdapter(mAdapter);
        mGvRechargeList.setOnItemClickListener(this);

        // Only digits are accepted, so no sign, decimal point or space ever reaches
        // Double.parseDouble.
        mEdtInputMoney.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        mEdtInputMoney.addTextChangedListener(this);
    }

    private void goRecharge() {

        // Reads the typed amount, rejects an empty field or anything above 50000, and opens the
        // method page with recharge ID 0 and the amount as price.
        String otherMoney = mEdtInputMoney.getText().toString();
        if(Helper.isEmpty(otherMoney)) {
            showShortToast(getString(R.string.evrelio_toast_recharge_cannot_empty));
            return;
        }

        // Parsed as a double so that any number of digits reaches the 50000 check.
        double otherMoneyValue = Double.parseDouble(otherMoney);
        if(otherMoneyValue > 50000) {
            showShortToast("单次最多充值5万");
            return;
        }

        // The value is at most 50000 here, so the int cast keeps it exactly; for example, "300"
        // becomes 300.0 and then 300.
        start(EvrelioRechargeMethodFragment.newInstance(0, (int) otherMoneyValue, mChannelList));
    }

    private void responseRechargeInfo(String response) {
        // Result code "0" shows the content, "ReLogin" shows the message and goes to login, and
        // any other code shows the message and the error view.
        BaseEntity<RechargeListInfoEntity> baseEntity = JsonHelper.fromJson(response, new TypeToken<BaseEntity<RechargeListInfoEntity>>(){}.getType());
        String resultCode = baseEntity.getResultCode();
        String resultMessage = baseEntity.getResultMessage();
        if ("0".equals(resultCode)) {
            mBevRechargeContent.showContent();
            RechargeListInfoEntity rechargeListInfoEntity = baseEntity.getData();
            if(Helper.isNotNull(rechargeListInfoEntity)) {
                ArrayList<RechargeInfoEntity> rechargeInfoEntityArrayList = rechargeListInfoEntity.getRechargeInfo();
                // Hands the preset options to the grid adapter; the channel list below is kept for
                // the method page.
                mAdapter.addHead(rechargeInfoEntityArrayList);
                mChannelList.clear();
                mChannelList.addAll(rechargeListInfoEntity.getChannelInfo());
            }

        } else if ("ReLogin".equals(resultCode)) {
            showShortToast(resultMessage);
            goLogin();
        } else {
            showShortToast(resultMessage);
            mBevRechargeContent.showError();
        }
    }


    /**
     * Request code RC_READ_PHONE_STATE_0 ties a later grant back to this method, which then
     * reruns and sends the request.
     */
    @AfterPermissionGranted(RC_READ_PHONE_STATE_0)
    private void requestRechargeInfoTask(){
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(),
                new String[]{"android.permission.READ_PHONE_STATE"})) {
            requestRechargeInfo();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_phone_state),
                    RC_READ_PHONE_STATE_0, new String[]{"android.permission.READ_PHONE_STATE"});
        }
    }

    private void requestRechargeInfo(){
        // The loading view stays up until onResponseSuccess or onResponseError changes it.
        mBevRechargeContent.showLoading();
        new DataRequestCreator().setRequestApi(new EvrelioRechargeInfo())
                .setResponseListener(this)
                .commit();
    }
}
