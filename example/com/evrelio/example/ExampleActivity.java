/*
 * A minimal host game screen that configures and drives the Evrelio SDK singleton. onCreate builds
 * a vertical layout with a log TextView first and one button per SDK call after it. It sets fixed
 * game, area and role values plus an app key taken from the launching intent, then initialises the
 * SDK. Every SDK callback goes through listener(name), which formats the result code and any error
 * message and passes the line to show, so each outcome appears both in the on-screen log and on
 * standard output. onDestroy calls the SDK singleton's finish before the activity goes away.
 */
package com.evrelio.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.evrelio.android.sdk.Evrelio;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.entity.GameOrderInfo;
import com.evrelio.android.sdk.listener.OnProcessListener;
import com.tandy.android.fw2.helper.ResponseListener;

/**
 * The game's part, and no more: init the SDK, then call it from buttons and show every result code it receives.
 */
public class ExampleActivity extends Activity {

    private TextView mLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mLog = new TextView(this);
        root.addView(mLog);
        setContentView(root);

        EvrelioApplication.initContext(getApplication());
        Evrelio evrelio = Evrelio.getInstance();
        evrelio.setPID("1001");
        // The key comes from the APP_KEY extra; if the intent lacks it, getStringExtra returns
        // null and that null is passed to setAppKey.
        evrelio.setAppKey(getIntent().getStringExtra("APP_KEY"));
        evrelio.setAreaCode("s1");
        evrelio.setAreaName("Server 1");
        evrelio.setRoleCode("r1");
        evrelio.setRoleName("Hero");
        // Init runs only after every setter call above; its result is logged as "init -> code",
        // the line ExampleStart waits for before pressing anything.
        evrelio.initEvrelio(this, listener("init"));
        // after init: initEvrelio clears the message callbacks
        evrelio.setMessageCallBack(listener("message"));

        addButton(root, "Login", v -> evrelio.login(listener("login")));
        addButton(root, "Logout", v -> evrelio.logout(listener("logout")));
        addButton(root, "Pay centre", v -> {
            GameOrderInfo order = new GameOrderInfo();
            order.setOrderTitle("60 gems");
            // The order number is "G" followed by the current millisecond count, so two presses
            // give distinct numbers only when they fall in different milliseconds.
            order.setGameOrderNo("G" + System.currentTimeMillis());
            order.setItemCode("gem60");
            order.setItemName("60 gems");
            // Total equals unit price here because a single item is bought.
            order.setUnitPrice(6);
            order.setTotalPrice(6);
            evrelio.openPayCenter(order);
        });
        addButton(root, "Recharge", v -> evrelio.openRecharge());
        addButton(root, "Float icon", v -> evrelio.startFloatView());
        addButton(root, "Hide icon", v -> evrelio.hideFloatingView());
        addButton(root, "Show icon", v -> evrelio.showFloatingView());
        addButton(root, "Remove icon", v -> evrelio.destroyFloatingView());
        // pushGameArea reports through a Volley-style ResponseListener rather than an
        // OnProcessListener, so success shows the raw response string and failure shows the
        // VolleyError.
        addButton(root, "Push area", v -> evrelio.pushGameArea("12", new ResponseListener() {
            @Override
            public boolean onResponseSuccess(int gact, String response, Object... extras) {
                show("pushGameArea -> " + response);
                return false;
            }

            @Override
            public boolean onResponseError(int gact, String response, VolleyError error, Object... extras) {
                show("pushGameArea error -> " + error);
                return false;
            }
        }));
    }

    /**
     * Produces one callback per SDK action: the name, an arrow and the code, then the
     * KEY_ERROR_MESSAGE string only when the bundle is non-null and has that key, e.g. login with
     * code 6 and no bundle gives "login -> 6".
     */
    private OnProcessListener listener(final String name) {
        return (code, bundle) -> show(name + " -> " + code
                + (null != bundle && bundle.containsKey("KEY_ERROR_MESSAGE") ? " " + bundle.getString("KEY_ERROR_MESSAGE") : ""));
    }

    private void addButton(LinearLayout root, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        root.addView(button);
    }

    /**
     * Relies on mLog, which onCreate assigns before any listener or button exists.
     */
    private void show(String line) {
        mLog.append(line + "\n");
        System.out.println("game received: " + line);
    }

    @Override
    protected void onDestroy() {
        Evrelio.getInstance().finish();
        super.onDestroy();
    }
}
