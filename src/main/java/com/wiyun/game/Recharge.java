/*
 * Lets the user top up coins by card or by one of three amount-based methods, and follows each
 * request to its end. After the layout is built, onPostCreate asks WiGameApi for the card options
 * and locks the main panel. Every server reply comes back through onEvent, keyed by message type,
 * which then unlocks the panel, opens RechargeRedirect with a returned URL, or polls for a card
 * order's result. The context menus on the method, face value and bank buttons feed
 * onContextItemSelected, which switches panels through showPanel and stores the choices that
 * onClick checks before submitting. Closing by button or back key first reopens PurchaseDialog
 * when the activity was started from a purchase.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.dialog.DialogHelper;
import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.EventMessage;
import com.wiyun.game.model.entity.RechargeOption;
import com.wiyun.game.model.entity.RechargeResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 充值中心
 */
public class Recharge extends Activity implements TextWatcher, View.OnClickListener, DialogHelper.OnDialogResultListener, EventListener {
    /**
     * Card options from the type-83 reply. The card items in the method menu use their positions
     * in this list as menu item ids, and onContextItemSelected and updateExchangeHint index back
     * into it with selectedOptionIndex.
     */
    private List<RechargeOption> rechargeOptions;
    private String cardType;
    /**
     * Chosen card face value. It stays 0 until a face value menu item is picked, and onClick
     * refuses a card submit while it is 0.
     */
    private int faceValue;
    private String cardNumber;
    private String cardPassword;
    private boolean fromPurchase;
    private String bankCode;
    /**
     * Index into rechargeOptions of the chosen card option. It is -1 until a card option is picked
     * from the method menu.
     */
    private int selectedOptionIndex;
    /**
     * Uptime in milliseconds, recorded when the first result query for orderNo is sent. The
     * type-82 handler stops polling once 60000 ms have passed since this time.
     */
    private long orderStartTime;
    private String orderNo;
    /**
     * Extras received from the caller. They are passed on to RechargeRedirect and handed back to
     * PurchaseDialog in launchPurchase, so the purchase can carry on with the same data.
     */
    private Bundle purchaseExtras;

    // UI
    private View progressPanel;
    private ViewGroup mainPanel;
    private View cardPanel;
    private View alipayPanel;
    private View mobileBankPanel;
    private View paypalPanel;
    private View hintPanel;
    private EditText cardNumberInput;
    private EditText passwordInput;
    private EditText alipayAmountInput;
    private EditText mobileBankAmountInput;
    private EditText paypalAmountInput;
    private TextView totalCoinsLabel;
    private TextView rechargeHintLabel;
    private TextView progressHintLabel;
    private Button rechargeMethodButton;
    private Button faceValueButton;
    private Button bankButton;
    private Button submitButton;

    /**
     * Set on the first back key down and cleared on the matching key up, so one press closes the
     * activity exactly once.
     */
    private boolean backPressed;

    /**
     * Runs before any reply can be handled, because the type-83 handler fills the list created
     * here. The listener added here is removed again in onDestroy.
     */
    private void initState() {
        rechargeOptions = new ArrayList<RechargeOption>();
        selectedOptionIndex = -1;
        EventDispatcher.getInstance().addListener(this);
    }

    /**
     * Hides all five panels and shows the given one. The submit label is then chosen by testing
     * visibility, so each method panel gets its own label, and passing hintPanel leaves the
     * previous label in place. It ends by refreshing the coin estimate for the panel now shown.
     */
    private void showPanel(View panel) {
        alipayPanel.setVisibility(View.GONE);
        mobileBankPanel.setVisibility(View.GONE);
        cardPanel.setVisibility(View.GONE);
        paypalPanel.setVisibility(View.GONE);
        hintPanel.setVisibility(View.GONE);

        panel.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);

        if (alipayPanel.getVisibility() == View.VISIBLE) {
            submitButton.setText(ResourceLookup.getStringId("wy_button_enter_alipay_wap"));
        } else if (mobileBankPanel.getVisibility() == View.VISIBLE) {
            submitButton.setText(ResourceLookup.getStringId("wy_button_enter_mobile_bank_wap"));
        } else if (cardPanel.getVisibility() == View.VISIBLE) {
            submitButton.setText(ResourceLookup.getStringId("wy_button_recharge"));
        } else if (paypalPanel.getVisibility() == View.VISIBLE) {
            submitButton.setText(ResourceLookup.getStringId("wy_button_enter_paypal_wap"));
        }

        updateExchangeHint();
    }

    /**
     * Every view is found by resource name through ResourceLookup. If an id is missing from the
     * layout, findViewById returns null and the listener calls below throw.
     */
    private void bindViews() {
        progressPanel = findViewById(ResourceLookup.getId("wy_ll_progress_panel"));
        mainPanel = (ViewGroup) findViewById(ResourceLookup.getId("wy_ll_main_panel"));
        cardPanel = findViewById(ResourceLookup.getId("wy_ll_card_panel"));
        alipayPanel = findViewById(ResourceLookup.getId("wy_ll_alipay_panel"));
        mobileBankPanel = findViewById(ResourceLookup.getId("wy_ll_mobile_bank_panel"));
        paypalPanel = findViewById(ResourceLookup.getId("wy_ll_paypal_panel"));
        hintPanel = findViewById(ResourceLookup.getId("wy_ll_hint_panel"));
        totalCoinsLabel = (TextView) findViewById(ResourceLookup.getId("wy_tv_total_coins"));
        rechargeHintLabel = (TextView) findViewById(ResourceLookup.getId("wy_tv_recharge_hint"));
        progressHintLabel = (TextView) findViewById(ResourceLookup.getId("wy_tv_progress_hint"));
        cardNumberInput = (EditText) findViewById(ResourceLookup.getId("wy_et_card_number"));
        passwordInput = (EditText) findViewById(ResourceLookup.getId("wy_et_password"));
        alipayAmountInput = (EditText) findViewById(ResourceLookup.getId("wy_et_alipay_recharge_value"));
        mobileBankAmountInput = (EditText) findViewById(ResourceLookup.getId("wy_et_mobile_bank_recharge_value"));
        paypalAmountInput = (EditText) findViewById(ResourceLookup.getId("wy_et_paypal_recharge_value"));
        faceValueButton = (Button) findViewById(ResourceLookup.getId("wy_b_select_face_value"));
        bankButton = (Button) findViewById(ResourceLookup.getId("wy_b_select_bank"));
        rechargeMethodButton = (Button) findViewById(ResourceLookup.getId("wy_b_recharge_method"));
        submitButton = (Button) findViewById(ResourceLookup.getId("wy_b_submit"));

        // Attach event handlers
        submitButton.setOnClickListener(this);
        // Each of the three selector buttons gets both a context menu listener and a click
        // listener, so a plain tap opens its menu through openContextMenu in onClick, not only a
        // long press.
        rechargeMethodButton.setOnCreateContextMenuListener(this);
        rechargeMethodButton.setOnClickListener(this);
        faceValueButton.setOnCreateContextMenuListener(this);
        faceValueButton.setOnClickListener(this);
        bankButton.setOnCreateContextMenuListener(this);
        bankButton.setOnClickListener(this);
        // Editing any of the three amount fields recomputes the coin estimate through
        // afterTextChanged.
        alipayAmountInput.addTextChangedListener(this);
        mobileBankAmountInput.addTextChangedListener(this);
        paypalAmountInput.addTextChangedListener(this);
        findViewById(ResourceLookup.getId("wy_b_close")).setOnClickListener(this);
    }

    /**
     * Called just before finish on close or back. It reopens the purchase screen with the same
     * extras it handed over; when fromPurchase is false it does nothing.
     */
    private void launchPurchase() {
        if(fromPurchase) {
            Intent i = new Intent(this, PurchaseDialog.class);
            i.putExtras(purchaseExtras);
            startActivity(i);
        }
    }

    /**
     * Recomputes the coin label for whichever panel is visible. The amount methods multiply the
     * typed amount and truncate the result to int. For example, 2.5 in the alipay field gives
     * (int)(2.5 * 190) = 475, while the same amount on the mobile bank or paypal panel gives 500.
     * The label is hidden when the parsed amount is 0 or less.
     */
    private void updateExchangeHint() {
        float amount;
        if (alipayPanel.getVisibility() == View.VISIBLE) {
            amount = ViewUtils.parseFloat(alipayAmountInput.getText().toString().trim());
            totalCoinsLabel.setVisibility(amount <= 0 ? View.GONE : View.VISIBLE);
            totalCoinsLabel.setText(String.format(ResourceLookup.getString("wy_label_exchange_to_x"), (int)(amount * 190)));
        } else if (mobileBankPanel.getVisibility() == View.VISIBLE) {
            amount = ViewUtils.parseFloat(mobileBankAmountInput.getText().toString().trim());
            totalCoinsLabel.setVisibility(amount <= 0 ? View.GONE : View.VISIBLE);
            totalCoinsLabel.setText(String.format(ResourceLookup.getString("wy_label_exchange_to_x"), (int)(amount * 200)));
        } else if (paypalPanel.getVisibility() == View.VISIBLE) {
            amount = ViewUtils.parseFloat(paypalAmountInput.getText().toString().trim());
            totalCoinsLabel.setVisibility(amount <= 0 ? View.GONE : View.VISIBLE);
            totalCoinsLabel.setText(String.format(ResourceLookup.getString("wy_label_exchange_to_x"), (int)(amount * 200)));
        } else if (cardPanel.getVisibility() == View.VISIBLE) {
            // The card estimate is faceValue times the chosen option's exchange rate. For example,
            // a face value of 50 at a rate of 10 shows 500.
            if (faceValue > 0) {
                RechargeOption option = rechargeOptions.get(selectedOptionIndex);
                totalCoinsLabel.setVisibility(View.VISIBLE);
                totalCoinsLabel.setText(String.format(ResourceLookup.getString("wy_label_exchange_to_x"), faceValue * option.getExchangeRate()));
            } else {
                totalCoinsLabel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onNegativeClick(int id) {
    }

    /**
     * Of the three TextWatcher methods, only this one does any work.
     */
    public void afterTextChanged(Editable s) {
        updateExchangeHint();
    }

    /**
     * Id 1 is the face value confirmation dialog built in onCreateDialog. The card fields stored
     * by onClick are sent only after OK, and the panel stays locked until the type-77 reply
     * arrives.
     */
    @Override
    public void onPositiveClick(int id) {
        switch (id) {
            case 1:
                progressPanel.setVisibility(View.VISIBLE);
                progressHintLabel.setText(ResourceLookup.getStringId("wy_progress_may_be_long_when_recharging"));
                ViewUtils.disableViews(mainPanel);
                WiGameApi.startCardRecharge(cardType, cardNumber, cardPassword, faceValue);
                break;
        }
    }

    /**
     * View and toast work below is wrapped in runOnUiThread, which runs the code at once on the UI
     * thread and otherwise posts it there. The case comments name each reply, and each case reads
     * msg.data as the type that reply carries.
     */
    @Override
    public void onEvent(final EventMessage msg) {
        switch (msg.type) {
            // Start recharging response
            case 77:
                // A failed card start shows the server's text and unlocks the panel, so the user
                // can correct the card and try again without reopening the screen.
                if (msg.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(Recharge.this, (String)msg.data, Toast.LENGTH_SHORT).show();
                            progressPanel.setVisibility(View.INVISIBLE);
                            ViewUtils.enableViews(mainPanel);
                        }
                    });
                } else {
                    // On success the reply data is the order number. It is stored because each
                    // later query, including the delayed ones in case 82, reuses it.
                    orderNo = (String) msg.data;
                    WiGameApi.queryRechargeResult(orderNo);
                    orderStartTime = SystemClock.uptimeMillis();
                }
                break;

            // Start recharging response
            case 78:
            case 79:
            case 80:
                // The three amount-method replies share one path. Failure closes the activity.
                // Success opens the returned URL in RechargeRedirect with the purchase extras and
                // then finishes, so leaving the browser does not come back to this screen.
                if (msg.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(Recharge.this, (String)msg.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    String url = (String) msg.data;
                    Intent i = new Intent(this, RechargeRedirect.class);
                    i.putExtra("url", url);
                    i.putExtra("from_purchase", fromPurchase);
                    i.putExtra("purchase_extra", purchaseExtras);
                    startActivity(i);
                    finish();
                }
                break;

            // Query recharging result response
            case 82:
                // A failed query does not show a failed recharge. The user is told the recharge
                // was submitted, and the activity closes.
                if (msg.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(Recharge.this, ResourceLookup.getStringId("wy_toast_recharging_is_submitted"), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    final RechargeResult result = (RechargeResult) msg.data;
                    if (result.isSuccessful()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                WiGameApi.refreshUser(WiGame.getMyId());
                                Toast.makeText(Recharge.this, ResourceLookup.getStringId("wy_toast_recharging_is_successful"), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    } else if (result.isFailed()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(Recharge.this, ResourceLookup.getStringId("wy_toast_recharging_is_failed"), Toast.LENGTH_SHORT).show();
                                progressPanel.setVisibility(View.INVISIBLE);
                                ViewUtils.enableViews(mainPanel);
                            }
                        });
                    } else {
                        // A result that is neither successful nor failed is polled again. Another
                        // query is scheduled 5000 ms later, as long as less than 60000 ms of
                        // uptime have passed since orderStartTime; after that the user is told the
                        // recharge was submitted. postDelayed on a view runs the query on the UI
                        // thread.
                        if (SystemClock.uptimeMillis() - orderStartTime < 60000) {
                            // Just wait 5 seconds later to query again
                            rechargeMethodButton.postDelayed(new Runnable() {
                                public void run() {
                                    WiGameApi.queryRechargeResult(orderNo);
                                }
                            }, 5000);
                        } else {
                            // Just exit
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(Recharge.this, ResourceLookup.getStringId("wy_toast_recharging_is_submitted"), Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                        }
                    }
                }
                break;

            // Card recharge options response
            case 83:
                // The screen cannot offer card recharge without the options, so a failed load
                // shows the message and closes.
                if (msg.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(Recharge.this, (String)msg.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    // The list is refilled in place rather than replaced, so the indices used by
                    // the menus refer to the new contents.
                    rechargeOptions.clear();
                    List<RechargeOption> options = (List<RechargeOption>) msg.data;
                    rechargeOptions.addAll(options);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressPanel.setVisibility(View.INVISIBLE);
                            ViewUtils.enableViews(mainPanel);
                        }
                    });
                }
                break;
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Submit checks only the visible panel's inputs and shows a toast for the first problem it
     * finds. The amount methods reject amounts below 1, so for example 0.5 is refused.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceLookup.getId("wy_b_submit")) {
            if (alipayPanel.getVisibility() == View.VISIBLE) {
                float amount = ViewUtils.parseFloat(alipayAmountInput.getText().toString().trim());
                if (amount < 1) {
                    Toast.makeText(this, ResourceLookup.getStringId("wy_toast_please_input_recharge_amount"), Toast.LENGTH_SHORT).show();
                } else {
                    progressPanel.setVisibility(View.VISIBLE);
                    progressHintLabel.setText(ResourceLookup.getStringId("wy_progress_loading"));
                    ViewUtils.disableViews(mainPanel);
                    WiGameApi.startAlipayRecharge(amount);
                }
            } else if (mobileBankPanel.getVisibility() == View.VISIBLE) {
                float amount = ViewUtils.parseFloat(mobileBankAmountInput.getText().toString().trim());
                if (amount < 1) {
                    Toast.makeText(this, ResourceLookup.getStringId("wy_toast_please_input_recharge_amount"), Toast.LENGTH_SHORT).show();
                } else if (bankCode == null) {
                    Toast.makeText(this, ResourceLookup.getStringId("wy_toast_please_select_bank"), Toast.LENGTH_SHORT).show();
                } else {
                    progressPanel.setVisibility(View.VISIBLE);
                    progressHintLabel.setText(ResourceLookup.getStringId("wy_progress_loading"));
                    ViewUtils.disableViews(mainPanel);
                    WiGameApi.startMobileBankRecharge(amount, bankCode);
                }
            } else if (cardPanel.getVisibility() == View.VISIBLE) {
                // The card values are stored in fields because onPositiveClick sends them later,
                // after the confirmation dialog.
                cardNumber = cardNumberInput.getText().toString().trim();
                // The password is kept exactly as typed, while the card number is trimmed.
                cardPassword = passwordInput.getText().toString();
                if (TextUtils.isEmpty(cardType)) {
                    Toast.makeText(this, ResourceLookup.getStringId("wy_toast_please_select_card_type"), Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(cardNumber)) {
                    Toast.makeText(this, ResourceLookup.getStringId("wy_toast_please_input_card_number"), Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(cardPassword)) {
                    Toast.makeText(this, ResourceLookup.getStringId("wy_toast_please_input_card_password"), Toast.LENGTH_SHORT).show();
                } else if (faceValue == 0) {
                    Toast.makeText(this, ResourceLookup.getStringId("wy_toast_please_select_card_face_value"), Toast.LENGTH_SHORT).show();
                } else {
                    // Card details are sent only after the face value is confirmed in dialog 1;
                    // see onPositiveClick. It is made anew, so that it shows the current face value.
                    removeDialog(1);
                    showDialog(1);
                }
            } else if (paypalPanel.getVisibility() == View.VISIBLE) {
                float amount = ViewUtils.parseFloat(paypalAmountInput.getText().toString().trim());
                if (amount < 1) {
                    Toast.makeText(this, ResourceLookup.getStringId("wy_toast_please_input_recharge_amount"), Toast.LENGTH_SHORT).show();
                } else {
                    progressPanel.setVisibility(View.VISIBLE);
                    progressHintLabel.setText(ResourceLookup.getStringId("wy_progress_loading"));
                    ViewUtils.disableViews(mainPanel);
                    WiGameApi.startPaypalRecharge(amount);
                }
            }
        } else if (id == ResourceLookup.getId("wy_b_recharge_method")
                || id == ResourceLookup.getId("wy_b_select_face_value")
                || id == ResourceLookup.getId("wy_b_select_bank")) {
            openContextMenu(v);
        } else if (id == ResourceLookup.getId("wy_b_close")) {
            launchPurchase();
            finish();
        }
    }

    /**
     * Menu item ids show what was picked: ids above 10000 are face values offset by 10000, 1001 to
     * 1003 are methods, 2001 to 2003 are banks, and any other id is a card option index. For
     * example, item 10050 sets faceValue to 50.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id > 10000) {
            faceValue = id - 10000;
            faceValueButton.setText(String.format(ResourceLookup.getString("wy_label_x_yuan"), faceValue));
            // The estimate needs a chosen card option; without one the label stays hidden.
            if (selectedOptionIndex != -1) {
                RechargeOption option = rechargeOptions.get(selectedOptionIndex);
                totalCoinsLabel.setVisibility(View.VISIBLE);
                totalCoinsLabel.setText(String.format(ResourceLookup.getString("wy_label_exchange_to_x"), option.getExchangeRate() * faceValue));
            } else {
                totalCoinsLabel.setVisibility(View.GONE);
            }
        } else if (id == 1001) {
            showPanel(alipayPanel);
            rechargeHintLabel.setText(ResourceLookup.getStringId("wy_context_item_alipay"));
        } else if (id == 1002) {
            showPanel(mobileBankPanel);
            rechargeHintLabel.setText(ResourceLookup.getStringId("wy_context_item_mobile_bank"));
        } else if (id == 1003) {
            showPanel(paypalPanel);
            rechargeHintLabel.setText(ResourceLookup.getStringId("wy_context_item_paypal"));
        } else if (id == 2001) {
            // The bank code stored here is what startMobileBankRecharge receives. onClick refuses
            // the mobile bank submit while bankCode is still null.
            bankButton.setText(ResourceLookup.getStringId("wy_label_icbc"));
            bankCode = "icbc1301";
        } else if (id == 2002) {
            bankButton.setText(ResourceLookup.getStringId("wy_label_ccb"));
            bankCode = "ccb1301";
        } else if (id == 2003) {
            bankButton.setText(ResourceLookup.getStringId("wy_label_cmb"));
            bankCode = "cmb1301";
        } else {
            // Card option positions start at 0. They reach this branch only while they match none
            // of the fixed ids above.
            selectedOptionIndex = id;
            RechargeOption option = rechargeOptions.get(selectedOptionIndex);
            cardType = option.getCardType();
            rechargeHintLabel.setText(option.getName());
            // Called after cardType and selectedOptionIndex are set, so the estimate that
            // showPanel refreshes uses the new option.
            showPanel(cardPanel);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The purchase flag and extras are read before the orientation is set, because the
        // orientation depends on the flag.
        Intent i = getIntent();
        fromPurchase = i.getBooleanExtra("from_purchase", false);
        purchaseExtras = i.getParcelableExtra("purchase_extra");
        setRequestedOrientation(fromPurchase ? WiGame.purchaseOrientation : WiGame.screenOrientation);
        
        // requestWindowFeature must be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceLookup.getLayout("wy_activity_recharge"));

        // initState runs first, so the option list exists and the listener is registered before
        // the views are wired.
        initState();
        bindViews();
    }

    /**
     * Builds the menu for whichever selector was opened; its item ids must match the decoding in
     * onContextItemSelected. Card options come from rechargeOptions, so until the type-83 reply
     * arrives the method menu holds only the three fixed methods.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v == rechargeMethodButton) {
            int n = rechargeOptions.size();
            for (int i = 0; i < n; ++i) {
                menu.add(0, i, 0, rechargeOptions.get(i).getName());
            }
            menu.add(0, 1001, 0, ResourceLookup.getStringId("wy_context_item_alipay"));
            menu.add(0, 1002, 0, ResourceLookup.getStringId("wy_context_item_mobile_bank"));
            menu.add(0, 1003, 0, ResourceLookup.getStringId("wy_context_item_paypal"));
        } else if (v == faceValueButton) {
            // Each face value id is 10000 plus the value, for example 10300 for 300.
            menu.add(0, 10010, 0, String.format(ResourceLookup.getString("wy_label_x_yuan"), 10));
            menu.add(0, 10020, 0, String.format(ResourceLookup.getString("wy_label_x_yuan"), 20));
            menu.add(0, 10030, 0, String.format(ResourceLookup.getString("wy_label_x_yuan"), 30));
            menu.add(0, 10050, 0, String.format(ResourceLookup.getString("wy_label_x_yuan"), 50));
            menu.add(0, 10100, 0, String.format(ResourceLookup.getString("wy_label_x_yuan"), 100));
            menu.add(0, 10300, 0, String.format(ResourceLookup.getString("wy_label_x_yuan"), 300));
            menu.add(0, 10500, 0, String.format(ResourceLookup.getString("wy_label_x_yuan"), 500));
        } else if (v == bankButton) {
            menu.add(0, 2001, 0, ResourceLookup.getStringId("wy_label_icbc"));
            menu.add(0, 2002, 0, ResourceLookup.getStringId("wy_label_ccb"));
            menu.add(0, 2003, 0, ResourceLookup.getStringId("wy_label_cmb"));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 1:
                // Passing this as the listener sends OK to onPositiveClick and cancel to
                // onNegativeClick, which does nothing.
                dialog = DialogHelper.createAlertDialog(this, id,
                        android.R.drawable.ic_dialog_alert,
                        ResourceLookup.getString("wy_label_confirm_face_value"),
                        String.format(ResourceLookup.getString("wy_label_confirm_face_value_is_x"), faceValue),
                        ResourceLookup.getStringId("wy_button_ok"),
                        ResourceLookup.getStringId("wy_button_cancel"), this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Unregistering here means a finished activity handles no more replies.
        EventDispatcher.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Only the first down event of a back press is claimed; auto-repeated downs go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backPressed = true;
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        // The close work happens on key up, and only after the matching down was seen; a lone key
        // up goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && backPressed) {
            backPressed = false;
            launchPurchase();
            finish();
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has bound every view. The panel stays locked until the type-83 reply
        // unlocks it or closes the activity.
        progressPanel.setVisibility(View.VISIBLE);
        progressHintLabel.setText(ResourceLookup.getStringId("wy_progress_loading"));
        ViewUtils.disableViews(mainPanel);
        WiGameApi.getCardRechargeOptions();
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
