/*
 * Reuses the inherited WXCallbackActivity behaviour under this class name, adding nothing.
 */
package com.valrimex.xql.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity{
	
}
