package com.wiyun.game;

import android.app.Activity;

/**
 * The purchase dialog that the recharge screens return to. The purchase itself is not in this code.
 */
public class PurchaseDialog extends Activity {
}
