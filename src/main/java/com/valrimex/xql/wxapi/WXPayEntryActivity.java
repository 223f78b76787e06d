/*
 * Receives WeChat payment results. onCreate and onNewIntent pass the launching intent to the SDK,
 * which calls onResp. onResp forwards the response to the PayService listener first. On success it
 * reads the amount saved earlier in the private file payMoney.obj, builds a PayLog with the buy
 * time and an expiry derived from that amount, and stores it through PayService.saveMoney. Cancel
 * and failure codes only show a centred toast, and each handled result ends by closing the
 * activity.
 */
package com.valrimex.xql.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valrimex.R;
import com.valrimex.payapi.PayService;
import com.valrimex.payapi.util.DataService;
import com.valrimex.payapi.util.PayLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
    
	private IWXAPI api;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        // Creation and registration happen before handleIntent, which dispatches the intent's
        // result to this handler.
        api = WXAPIFactory.createWXAPI(this, DataService.APP_ID);
        api.registerApp(DataService.APP_ID);
        api.handleIntent(getIntent(), this);
    }
    
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest result; api already exists because
		// onCreate ran first.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		
	}
	
	@Override
	public void onResp(BaseResp resp) {
		// Both the instance and its listener are null-checked, so the forward is skipped when no
		// listener is set.
		if(PayService.getInstance()!=null&&PayService.getInstance().getListener()!=null){
			PayService.getInstance().getListener().onResp(resp);
		}
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			showMsg( "支付成功");
			PayLog payLog = new PayLog();
			// Amount read back from payMoney.obj; any read error gives -100, which matches no tier
			// and takes the 30-day default.
			Long money = getPayMoney();
			payLog.setMoney(money);
			payLog.setBuyTime(new Date());
			// Tiers add days to now: 99 and 199 give 30, 299 gives 180, 399 gives 365, 499 gives
			// 3650, and anything else gives 30.
			if(Long.valueOf(99L).equals(money)){
				Date buyTime = new Date();
				Calendar buyTimeCal = Calendar.getInstance();
				buyTimeCal.setTime(buyTime); 
				// Calendar.add on DAY_OF_MONTH rolls into later months and years as needed.
				buyTimeCal.add(Calendar.DAY_OF_MONTH, 30);
				payLog.setExpireTime(buyTimeCal.getTime());
			}else if(Long.valueOf(199L).equals(money)){
				Date buyTime = new Date();
				Calendar buyTimeCal = Calendar.getInstance();
				buyTimeCal.setTime(buyTime); 
				buyTimeCal.add(Calendar.DAY_OF_MONTH, 30);
				payLog.setExpireTime(buyTimeCal.getTime());
			}else if(Long.valueOf(299L).equals(money)){
				Date buyTime = new Date();
				Calendar buyTimeCal = Calendar.getInstance();
				buyTimeCal.setTime(buyTime); 
				buyTimeCal.add(Calendar.DAY_OF_MONTH, 180);
				payLog.setExpireTime(buyTimeCal.getTime());
			}else if(Long.valueOf(399L).equals(money)){
				Date buyTime = new Date();
				Calendar buyTimeCal = Calendar.getInstance();
				buyTimeCal.setTime(buyTime); 
				buyTimeCal.add(Calendar.DAY_OF_MONTH, 365);
				payLog.setExpireTime(buyTimeCal.getTime());
			}else if(Long.valueOf(499L).equals(money)){
				Date buyTime = new Date();
				Calendar buyTimeCal = Calendar.getInstance();
				buyTimeCal.setTime(buyTime); 
				buyTimeCal.add(Calendar.DAY_OF_MONTH, 3650);
				payLog.setExpireTime(buyTimeCal.getTime());
			}else{
				Date buyTime = new Date();
				Calendar buyTimeCal = Calendar.getInstance();
				buyTimeCal.setTime(buyTime); 
				buyTimeCal.add(Calendar.DAY_OF_MONTH, 30);
				payLog.setExpireTime(buyTimeCal.getTime());
			}
			PayService.saveMoney(payLog);
			break;
		// Codes 2 and 1 are matched as raw numbers; any other code shows no message.
		case 2:
			showMsg( "您已取消支付");
			break;
		case 1:
			showMsg("支付失败，请检查网络或稍后重新再试");
			break;
		default:
			break;
		}
		// Runs after every branch, including unmatched codes.
		WXPayEntryActivity.this.finish();
	}
	
    /**
     * Shows a short toast centred on screen and returns the shown Toast.
     */
    public Toast showMsg(CharSequence msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        return toast;
    }
    
    /**
     * Serializes the amount as a Long into payMoney.obj in app-private storage, replacing any
     * earlier file; getPayMoney reads it back.
     */
    public void savePayMoney(Long payMoney) {
		ObjectOutputStream out = null;      // 声明一个对象输出流的引用
		try {
			// 获得文件输出流
			FileOutputStream fileOut = this.openFileOutput("payMoney.obj",Context.MODE_PRIVATE);
			// 准备好一个对象输出流
			out = new ObjectOutputStream(fileOut);
			// 输出对象
			out.writeObject(payMoney);
		} catch (Exception e) {
			// Errors are only logged, so the caller gets no sign that the write failed.
			Log.i("error", e.getMessage());
		}finally{
			try {
				if(out!=null){
					// Closing the object stream also closes the file stream under it.
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads back the Long written by savePayMoney; 0 is only the starting value, since a missing
	 * file, a wrong type or corrupt data all go to the catch.
	 */
	public Long getPayMoney() {
		ObjectInputStream in = null;      // 声明一个对象输入流的引用
		Long payMoney = 0L;
		try {
			// 获得文件输入流
			InputStream fileIn = this.openFileInput("payMoney.obj");
			// 准备一个对象输入流
			in = new ObjectInputStream(fileIn);
			// 输入对象
			payMoney = (Long)in.readObject();
		} catch (Exception e) {
			Log.i("error", e.getMessage());
			payMoney = -100L;
		}finally{
			try {
				if(in!=null){
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return payMoney;
	}

}
