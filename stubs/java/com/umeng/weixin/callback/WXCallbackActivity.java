/*
 * Stand-in for the Umeng share SDK's WeChat callback screen (not served by any registry). No
 * WeChat share is ever made, so there is nothing to hand back: it closes at once.
 */
package com.umeng.weixin.callback;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
