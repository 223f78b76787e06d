/*
 * Sells paid access through a singleton that the static query and pay methods create or refresh
 * with init, which also starts a background load of payment config into DataService statics and
 * then registers the WeChat API. A purchase runs as a chain. A plan dialog sets money and payCode.
 * chongzhiTask reloads config and picks a route from DataService.paytype. chongzhiTask2 then
 * fetches an order code or a WeChat request in the background and launches the payment on the UI
 * thread. Alipay results return from a worker thread to mHandler, which on success writes a PayLog
 * with a price-based expiry to external storage, the file the isPayed, getPayType, isAlive and
 * getPayLog queries read back.
 */
package com.valrimex.payapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valrimex.payapi.util.DataService;
import com.valrimex.payapi.util.PayConfig;
import com.valrimex.payapi.util.PayLog;
import com.valrimex.payapi.util.PayResult;
import com.valrimex.payapi.util.SignUtils;
import com.valrimex.xql.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

public class PayService {

	/**
	 * Message.what code for mHandler; the pay thread sends SDK_PAY_FLAG with the raw Alipay result
	 * string as msg.obj.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	// 付款金额（单位元）
	private String money = "99";
	//0001按次收费，0002包月会员，0003半年会员，0004包年会员，0005永久使用会员,0006测试
	private String payCode = "0001";
	/**
	 * Singleton shared by every static method; it stays null until the first init call, so
	 * getInstance returns null before any query or pay method has run.
	 */
	public static PayService instance;

	/**
	 * Overwritten on every init, so dialogs, toasts, progress dialogs and the Alipay PayTask all
	 * use the Activity from the most recent call.
	 */
	private Activity context;

	/**
	 * Sent with each order request in chongzhiTask2 to identify the device or user to DataService.
	 */
	private String imei;

	/**
	 * Assigned only in getConfigInitTask.doPost, so the WeChat route works only after that task
	 * has finished.
	 */
	private IWXAPI api;
	
	/**
	 * Set only by the five-argument pay; this class stores it and exposes it through getListener
	 * without calling it.
	 */
	private OnPayListener listener;
	
	public static PayService getInstance() {
		return instance;
	}

	public OnPayListener getListener() {
		return listener;
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs PayService, so
	 * Alipay results posted from payThread are handled on that thread rather than the worker.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// PayResult parses the SDK's result string; only its status is used to choose
				// success, pending or failure.
				PayResult payResult = new PayResult((String) msg.obj);
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
					PayLog paylog = new PayLog();
					// The price string becomes the stored amount, e.g. "299" becomes 299; the
					// query methods treat any stored amount above zero as paid.
					paylog.setMoney(Long.parseLong(PayService.this.instance.money));
					paylog.setBuyTime(new Date());
					// The price, not payCode, chooses the validity period: money "299" matches
					// bannian and the expiry becomes now plus 180 days, while a price matching no
					// plan, such as the test price "10", falls to the last branch and gets 30
					// days.
					if (PayService.paytype.anci
							.equals(PayService.this.money)) {
						Date date = new Date();
						// 当前日期
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						calendar.add(Calendar.DAY_OF_MONTH, 30);
						paylog.setExpireTime(calendar.getTime());
					} else if (PayService.paytype.baoyue
							.equals(PayService.this.money)) {
						Date date = new Date();
						// 当前日期
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						calendar.add(Calendar.DAY_OF_MONTH, 30);
						paylog.setExpireTime(calendar.getTime());
					}else if (PayService.paytype.bannian
							.equals(PayService.this.money)) {
						Date date = new Date();
						// 当前日期
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						calendar.add(Calendar.DAY_OF_MONTH, 180);
						paylog.setExpireTime(calendar.getTime());
					} else if (PayService.paytype.baonian
							.equals(PayService.this.money)) {
						Date date = new Date();
						// 当前日期
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						calendar.add(Calendar.DAY_OF_MONTH, 365);
						paylog.setExpireTime(calendar.getTime());
					}else if (PayService.paytype.yongjiu
							.equals(PayService.this.money)) {
						Date date = new Date();
						// 当前日期
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						calendar.add(Calendar.DAY_OF_MONTH, 3650);
						paylog.setExpireTime(calendar.getTime());
					}else{
						Date date = new Date();
						// 当前日期
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						calendar.add(Calendar.DAY_OF_MONTH, 30);
						paylog.setExpireTime(calendar.getTime());
					}
					// The record goes to external storage; if storage is not mounted, saveMoney
					// returns without writing anything.
					saveMoney(paylog);
				} else {
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(context, "支付结果确认中", Toast.LENGTH_SHORT)
								.show();

					} else {
						// 其他值判断为支付失败
						Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
			case SDK_CHECK_FLAG: {
				Toast.makeText(context, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * Plan prices that double as plan identifiers; they must equal the strings the pay methods
	 * assign to money, because the handler compares them with equals. getPayType returns nopayed
	 * when no purchase is recorded.
	 */
	public static class paytype {
		public static final String baoyue = "199";
		public static final String bannian = "299";
		public static final String baonian = "399";
		public static final String yongjiu = "499";
		public static final String anci = "99";
		public static final String nopayed = "0";
	}

	/**
	 * 判断用户是否付过款
	 * 
	 * @param context
	 * @param imei
	 * @return
	 */
	public static boolean isPayed(Activity context, String imei) {
		// Only the stored amount is checked here, so a record whose expiry has passed still counts
		// as paid, unlike isAlive.
		PayService.init(context, imei);
		PayLog paylog = PayService.getMoney();
		if (paylog != null && paylog.getMoney() > 0) {
			Log.d("json",
					"getBuyTime:" + paylog.getBuyTime() + " getExpireTime:"
							+ paylog.getExpireTime() + " getMoney:"
							+ paylog.getMoney());
			return true;
		}
		return false;
	}

	/**
	 * 得到用户付款的金额，未付款返回"0"
	 * 
	 * @param context
	 * @param imei
	 * @return
	 */
	public static String getPayType(Activity context, String imei) {
		PayService.init(context, imei);
		PayLog paylog = PayService.getMoney();
		if (paylog != null && paylog.getMoney() > 0) {
			Log.d("json",
					"getBuyTime:" + paylog.getBuyTime() + " getExpireTime:"
							+ paylog.getExpireTime() + " getMoney:"
							+ paylog.getMoney());
			// Returns the amount as text, e.g. a record of 199 yields "199", which matches
			// paytype.baoyue.
			return "" + paylog.getMoney();
		}
		return PayService.paytype.nopayed;
	}

	/**
	 * 判断用户的付款是否有效：已经付过款(money不等于0)，并且到期时间晚于当前时间
	 * 
	 * @param context
	 * @param imei
	 * @return
	 */
	public static boolean isAlive(Activity context, String imei) {
		PayService.init(context, imei);
		PayLog paylog = PayService.getMoney();
		boolean isalive = false;
		if (paylog != null && paylog.getMoney() > 0) {
			Log.d("json",
					"getBuyTime:" + paylog.getBuyTime() + " getExpireTime:"
							+ paylog.getExpireTime() + " getMoney:"
							+ paylog.getMoney());
			// A record with a null expiry is treated as not alive even when its amount is
			// positive.
			if (paylog.getExpireTime() != null
					&& paylog.getExpireTime().getTime() > System
							.currentTimeMillis())
				isalive = true;
		}
		return isalive;
	}

	/**
	 * 得到付款的相关信息
	 * 
	 * @param context
	 * @param imei
	 * @return
	 */
	public static PayLog getPayLog(Activity context, String imei) {
		PayService.init(context, imei);
		PayLog paylog = PayService.getMoney();
		if (paylog != null)
			Log.d("json",
					"getBuyTime:" + paylog.getBuyTime() + " getExpireTime:"
							+ paylog.getExpireTime() + " getMoney:"
							+ paylog.getMoney());
		// Null when no record exists, storage is not mounted or reading fails; callers must check
		// before use.
		return paylog;
	}

	/**
	 * Template for the tasks below. Subclasses put blocking work in doInback, which runs on the
	 * background thread, and UI work in doPre and doPost, which run on the main thread around it.
	 * The Integer params and result carry no data.
	 */
	abstract class HttpTask extends AsyncTask<Integer, Integer, Integer> {

		private ProgressDialog dialog;
		private boolean hasProgressBar;
		private String loadingText;

		protected void doPre() {

		}

		protected void doPost() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (hasProgressBar) {
				if (StringUtil.isEmpty(loadingText))
					loadingText = "loading";
				// Shown with the outer class's current context, so init must have set it before
				// the task starts.
				dialog = ProgressDialog.show(context, "", loadingText);
				dialog.setCancelable(true);
			}
			doPre();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (hasProgressBar) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					// 对话框可能已失效，忽略
				}
			}
			doPost();
		}

		abstract protected void doInback();

		@Override
		protected Integer doInBackground(Integer... params) {
			doInback();
			return null;
		}

		/**
		 * Callers use these overloads so hasProgressBar and loadingText are set before
		 * onPreExecute reads them; an AsyncTask instance can run only once, so every use needs a
		 * new task.
		 */
		protected void execute(boolean hasProgressBar) {
			this.hasProgressBar = hasProgressBar;
			this.execute(new Integer[] { 0 });
		}

		protected void execute(boolean hasProgressBar, String loadingText) {
			this.hasProgressBar = hasProgressBar;
			this.loadingText = loadingText;
			this.execute(new Integer[] { 0 });
		}

	}

	protected class HttpTask2 extends AsyncTask<Integer, Integer, Integer> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(context, "", "loading");
			dialog.setCancelable(true);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try {
				dialog.dismiss();
			} catch (Exception e) {
				// 对话框可能已失效，忽略
			}
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return null;
		}

	}
	
	/**
	 * 回调监听 接口
	 */
	public interface OnPayListener {
		/**
		 * Callback the five-argument pay stores on the singleton; callers read it back through
		 * getListener.
		 */
		void onResp(BaseResp resp);
	}

	/**
	 * 读取支付配置并保存到DataService
	 */
	public void getconfig() {
		// When DataService returns no config, the DataService fields keep whatever values they
		// already had.
		PayConfig config = DataService.getconfig();
		if (config != null) {
			DataService.paytype = config.getPaytype();// 支付方式,wx,xfc,fl,zj,wpay,paypal
			DataService.SERVERPAYURL = config.getSERVERPAYURL();// 服务器异步通知地址
			DataService.PARTNER = config.getPARTNER();// 服务商id
			DataService.SELLER = config.getSELLER();// 服务商帐户id
			DataService.RSA_PRIVATE = config.getRSA_PRIVATE();// 服务商密钥
			DataService.APP_ID = config.getWxappid();// 微信appid
		}
	}

	/**
	 * The first call builds the singleton and starts getConfigInitTask without a progress dialog,
	 * then returns without waiting, so api stays null until that task's doPost runs.
	 */
	private static void init(Activity context, String imei) {
		if (instance == null) {
			instance = new PayService();
			instance.imei = imei;
			instance.context = context;
			// 后台读取配置，结束后注册微信
			instance.new getConfigInitTask().execute(false);
		}
		// Repeated for an existing instance so a later call from another Activity retargets the
		// dialogs and toasts and updates the identifier sent with orders.
		instance.imei = imei;
		instance.context = context;
	}

	// 支付操作
	public static void pay(final Activity context, String imei, String title, String qudao) {
		init(context, imei);
		// Stored globally on DataService before any order is created, so later order requests in
		// the chain can use it.
		DataService.qudao = qudao;
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		if (StringUtil.isEmpty(title))
			ab.setTitle("开通功能-请按您的需要选择购买");
		else
			ab.setTitle(title);
		// Item order must match the switch cases below; index 4, the 499 plan, is preselected.
		String[] vips = new String[] { "99元-按次收费", "199元-包月会员", "299元-半年会员",
				"399元-包年会员", "499元-永久使用会员" };
		// Tapping an item fixes the plan, e.g. index 1 sets money "199" and payCode "0002", then
		// starts chongzhiTask with a progress dialog and closes this dialog.
		ab.setSingleChoiceItems(vips, 4, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case 0:
					PayService.instance.money = "99";
					PayService.instance.payCode = "0001";
					break;
				case 1:
					PayService.instance.money = "199";
					PayService.instance.payCode = "0002";
					break;
				case 2:
					PayService.instance.money = "299";
					PayService.instance.payCode = "0003";
					break;
				case 3:
					PayService.instance.money = "399";
					PayService.instance.payCode = "0004";
					break;
				case 4:
					PayService.instance.money = "499";
					PayService.instance.payCode = "0005";
					break;
				default:
					PayService.instance.money = "99";
					PayService.instance.payCode = "0001";
					break;
				}
				PayService.instance.new chongzhiTask(PayService.instance.money)
						.execute(true);

				dialog.dismiss();
			}
		});
		// This button buys the 499 plan whatever item is highlighted, because a highlighted item
		// alone never sets money.
		ab.setNegativeButton("立即开通", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				PayService.instance.money = "499";
				PayService.instance.payCode = "0005";
				PayService.instance.new chongzhiTask(PayService.instance.money)
						.execute(true);
			}
		});
		ab.create().show();

	}
	
	// 支付操作
		public static void payTest(final Activity context, String imei, String title) {
			// Same dialog as pay, but every choice charges "10" with payCode "0006"; that price
			// matches no plan, so a successful payment gets the 30-day default expiry.
			init(context, imei);
			AlertDialog.Builder ab = new AlertDialog.Builder(context);
			if (StringUtil.isEmpty(title))
				ab.setTitle("开通功能-请按您的需要选择购买");
			else
				ab.setTitle(title);
			String[] vips = new String[] { "99元-按次收费", "199元-包月会员", "299元-半年会员", 
					"399元-包年会员", "499元-永久使用会员" };
			ab.setSingleChoiceItems(vips, 4, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
						PayService.instance.money = "10";
						PayService.instance.payCode = "0006";
					PayService.instance.new chongzhiTask(PayService.instance.money)
							.execute(true);

					dialog.dismiss();
				}
			});
			ab.setNegativeButton("立即开通", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
						PayService.instance.money = "10";
						PayService.instance.payCode = "0006";
					PayService.instance.new chongzhiTask(PayService.instance.money)
							.execute(true);
				}
			});
			ab.create().show();

		}

	/**
	 * Only money is set, e.g. 199L becomes "199"; payCode keeps its earlier value and qudao is not
	 * changed.
	 */
	public static void pay(Activity context, String imei, Long money) {
		PayService.init(context, imei);
		PayService.instance.money = money + "";
		instance.new chongzhiTask(PayService.instance.money).execute(true);
	}
	
	/**
	 * 带回调方法和渠道名称的支付
	 * @param context
	 * @param imei
	 * @param moneyType
	 * @param qudao
	 * @param listener
	 */
	public static void pay(Activity context, String imei, String moneyType, String qudao, OnPayListener listener) {
		// moneyType should equal one of the paytype prices for the expiry lookup to pick its
		// period; anything else gets 30 days after success.
		PayService.init(context, imei);
		DataService.qudao = qudao;
		instance.listener = listener;
		PayService.instance.money = moneyType + "";
		instance.new chongzhiTask(PayService.instance.money).execute(true);
	}
	
	/**
	 * call alipay sdk pay. 调用SDK支付
	 */
	public void pay(String money, String subject, final String outer_no) {
		// Without partner, seller and key no order can be signed, so the method shows a warning
		// and stops before contacting the SDK.
		if (TextUtils.isEmpty(DataService.PARTNER) || TextUtils.isEmpty(DataService.RSA_PRIVATE)
				|| TextUtils.isEmpty(DataService.SELLER)) {
			new AlertDialog.Builder(instance.context).setTitle("警告").setMessage("需要配置PARTNER | RSA_PRIVATE| SELLER")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
						}
					}).show();
			return;
		}
		String orderInfo = getOrderInfo(money, subject, outer_no);

		// The order text is signed with the RSA key from DataService; the signature is appended
		// with sign_type so the SDK can check it.
		String sign = sign(orderInfo);
		try {
			// 仅需对sign 做URL编码
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// 完整的符合支付宝参数规范的订单信息
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ getSignType();

		// PayTask.pay blocks until the user finishes paying, so it runs on a new thread and its
		// result string is passed to mHandler as SDK_PAY_FLAG.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(instance.context);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		// 在子线程中调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * get the sdk version. 获取SDK版本号
	 * 
	 */
	public void getSDKVersion(Activity context) {
		// Constructs a PayTask only to read and toast the SDK's version; no payment is started.
		PayTask payTask = new PayTask(context);
		String version = payTask.getVersion();
		Toast.makeText(context, version, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 创建订单信息
	 * 
	 * @param money
	 *            商品价格
	 * @param subject
	 *            商品名称，同时用作商品详情
	 * @param outer_no
	 *            商家订单号
	 */
	private String getOrderInfo(String money, String subject, String outer_no) {
		// 合作者身份ID
		String orderInfo = "partner=" + "\"" + DataService.PARTNER + "\"";
		// 卖家支付宝账号
		orderInfo += "&" + "seller_id=" + "\"" + DataService.SELLER + "\"";
		// 商家网站唯一订单号
		orderInfo += "&" + "out_trade_no=" + "\"" + outer_no + "\"";
		// 商品名称
		orderInfo += "&" + "subject=" + "\"" + subject + "\"";
		// 商品详情
		orderInfo += "&" + "body=" + "\"" + subject + "\"";
		// 商品金额
		orderInfo += "&" + "total_fee=" + "\"" + money + "\"";
		// 服务器异步通知页面路径
		orderInfo += "&" + "notify_url=" + "\"" + DataService.SERVERPAYURL + "\"";
		// 服务接口名称， 固定值
		orderInfo += "&" + "service=\"mobile.securitypay.pay\"";
		// 支付类型， 固定值
		orderInfo += "&" + "payment_type=\"1\"";
		// 参数编码， 固定值
		orderInfo += "&" + "_input_charset=\"utf-8\"";
		// 设置未付款交易的超时时间
		orderInfo += "&it_b_pay=\"30m\"";

		// The result looks like partner="…"&seller_id="…"&out_trade_no="…"&…&it_b_pay="30m", with
		// each value quoted and not escaped; pay signs this exact string, so any change to field
		// order or quoting here changes the signed content.
		return orderInfo;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param content
	 *            待签名订单信息
	 */
	private String sign(String content) {
		// SignUtils signs with DataService.RSA_PRIVATE, which pay has already checked is not
		// empty.
		return SignUtils.sign(content, DataService.RSA_PRIVATE);
	}

	/**
	 * get the sign type we use. 获取签名方式 obtain the sign type
	 */
	private String getSignType() {
		// Must name the algorithm SignUtils uses, since it is sent alongside the signature.
		return "sign_type=\"RSA\"";
	}

	/**
	 * Centred short toast on the current context; it needs the singleton, so it is only called
	 * after init.
	 */
	private static Toast showMsg(CharSequence msg) {
		Toast t = Toast.makeText(PayService.instance.context, msg,
				Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
		return t;
	}

	/**
	 * Started once by init: loads config off the main thread, then registers the WeChat API from
	 * the loaded app id.
	 */
	private class getConfigInitTask extends HttpTask {

		@Override
		protected void doInback() {
			instance.getconfig();
		}
		
		@Override
		protected void doPost() {
			// Runs on the main thread after getconfig, so DataService.APP_ID is already loaded
			// when the API is created and registered.
			instance.api = WXAPIFactory.createWXAPI(PayService.this.context, DataService.APP_ID);
			instance.api.registerApp(DataService.APP_ID);
		}

	}
	
	/**
	 * 充值
	 */
	private class chongzhiTask extends HttpTask {

		private String money;
		private int selectPay = -1;

		public chongzhiTask(String money) {
			super();
			this.money = money;
		}

		@Override
		protected void doInback() {
			// Config is read again before every purchase, so DataService.paytype reflects the
			// latest config when doPost chooses a route.
			instance.getconfig();
		}

		@Override
		protected void doPost() {
			// A "+" in paytype means several methods are enabled, so the user picks one. For
			// example, "wx+zj" shows the dialog: item 0 yields route 4 because "zj" is found and
			// "xfc" and "fl" are not, and item 1 yields route 1.
			if (DataService.paytype != null
					&& DataService.paytype.indexOf("+") != -1) {
				String[] methods = new String[] { "支付宝支付", "微信支付", "PayPal" };

				AlertDialog.Builder ab = new AlertDialog.Builder(
						PayService.this.context);

				ab.setTitle(money + "元" + " 选择支付方式");
				String[] vips = methods;
				ab.setSingleChoiceItems(vips, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								switch (whichButton) {
								case 0:
									// For the first item, matches are tried in the order xfc, fl,
									// zj, so "xfc+zj" yields route 0, and a paytype with none of
									// them falls back to 4.
									if (DataService.paytype.indexOf("xfc") != -1)
										selectPay = 0;
									else if (DataService.paytype.indexOf("fl") != -1)
										selectPay = 2;
									else if (DataService.paytype.indexOf("zj") != -1)
										selectPay = 4;
									else
										selectPay = 4;
									break;
								case 1:
									selectPay = 1;
									break;
								case 2:
									selectPay = 5;
									break;
								default:
									selectPay = 4;
									break;
								}
								PayService.this.instance.new chongzhiTask2(
										selectPay, money).execute(true);
								dialog.dismiss();
							}
						});
				// Uses the same xfc, fl, zj order as the first item, so this button behaves like
				// choosing item 0.
				ab.setNegativeButton("立即支付",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {

								if (DataService.paytype.indexOf("xfc") != -1)
									selectPay = 0;
								else if (DataService.paytype.indexOf("fl") != -1)
									selectPay = 2;
								else if (DataService.paytype.indexOf("zj") != -1)
									selectPay = 4;
								else
									selectPay = 4;
								PayService.this.instance.new chongzhiTask2(
										selectPay, money).execute(true);
							}
						});
				ab.create().show();
			} else {
				// A single method must match exactly, e.g. "wx" yields route 1; a null or unknown
				// paytype falls back to route 4.
				if ("xfc".equals(DataService.paytype))
					selectPay = 0;
				else if ("fl".equals(DataService.paytype))
					selectPay = 2;
				else if ("zj".equals(DataService.paytype))
					selectPay = 4;
				// 微信
				else if ("wx".equals(DataService.paytype))
					selectPay = 1;
				else if ("wpay".equals(DataService.paytype))
					selectPay = 3;
				else if ("paypal".equals(DataService.paytype))
					selectPay = 5;
				else
					selectPay = 4;

				PayService.this.instance.new chongzhiTask2(selectPay, money)
						.execute(true);
			}
		}
	}

	/**
	 * 充值
	 */
	private class chongzhiTask2 extends HttpTask {

		private String money;
		private String code;
		/**
		 * Route number: 0, 2 and 4 request Alipay order codes under different labels, 1 builds a
		 * WeChat request, and 3 and 5 request order codes.
		 */
		private int selectPay;
		private PayReq req;

		public chongzhiTask2(int selectPay, String money) {
			super();
			this.money = money;
			this.selectPay = selectPay;
		}

		@Override
		protected void doInback() {
			// Runs on the background thread: the network or DataService work happens here, and its
			// result is kept in code or req for doPost.
			switch (selectPay) {
			case 0:
				code = DataService.chongzhi(imei, "支付宝-星河" + DataService.appname,
						money);
				break;
			case 1:
				req = DataService.chongzhiWX(imei, "微信支付-云杉" + DataService.appname,
						money, DataService.APP_ID);
				break;
			case 2:
				code = DataService.chongzhi(imei, "支付宝-云杉" + DataService.appname,
						money);
				break;
			case 3:
				code = DataService.chongzhi(imei, "微派-" + DataService.appname,
						money);
				break;
			case 4:
				code = DataService.chongzhi(imei, "支付宝-青石" + DataService.appname,
						money);
				break;
			case 5:
				code = DataService.chongzhi(imei, "PayPal-" + DataService.appname,
						money);
				break;
			default:
				code = DataService.chongzhi(imei, "支付宝-青石" + DataService.appname,
						money);
				break;
			}
		}

		@Override
		protected void doPost() {
			// Routes 0, 2, 4 and the default share one path: a non-empty order code becomes
			// out_trade_no for the Alipay call, and an empty code shows the busy message instead.
			switch (selectPay) {
			case 0:
				if (!StringUtil.isEmpty(code)) {
					pay(money, "购买使用", code);
				} else {
					showMsg("系统忙，请稍后再试！");
				}
				break;
			case 1:
				// 保存金额后发起微信支付请求
				savePayMoney(Long.parseLong(money));
				// Depends on getConfigInitTask having finished, since api is assigned only in its
				// doPost, and on doInback having built req.
				api.sendReq(req);
				break;
			case 2:
				if (!StringUtil.isEmpty(code)) {
					pay(money, "购买使用", code);
				} else
					showMsg("系统忙，请稍后再试！");
				break;
			case 3:
			case 5:
				break;
			case 4:
				if (!StringUtil.isEmpty(code)) {
					pay(money, "购买使用", code);
				} else
					showMsg("系统忙，请稍后再试！");
				break;
			default:
				if (!StringUtil.isEmpty(code)) {
					pay(money, "购买使用", code);
				} else
					showMsg("系统忙，请稍后再试！");
				break;
			}
		}
	}

	/**
	 * WPAY-微派支付的服务端通知请求
	 */
	private class wpayNotifyTask extends HttpTask {

		private String price;
		private String outer_no;

		public wpayNotifyTask(String outer_no, String price) {
			super();
			this.outer_no = outer_no;
			this.price = price;
		}

		@Override
		protected void doInback() {
			DataService.notifyWpay(outer_no, price);
		}
	}

	/**
	 * Writes only the amount to the app-private payMoney.obj (mode 0 is Context.MODE_PRIVATE,
	 * which overwrites). The query methods read paylog.obj instead, so this file does not affect
	 * them.
	 */
	public void savePayMoney(Long money) {
		ObjectOutputStream oos = null;
		try {
			FileOutputStream fos = instance.context.openFileOutput("payMoney.obj", 0);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(money);
		} catch (Exception e) {
			Log.i("error", e.getMessage());
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Overwrites paylog.obj under the xql folder on external storage. Failures are only logged,
	 * and the method returns nothing, so callers get no sign that the record was not written.
	 */
	public static void saveMoney(PayLog paylog) {
		ObjectOutputStream oos = null;

		// 检测SD卡状态
		String path = getSDPath();
		if (path == null)
			return;
		path = path + "/xql/";
		File pathFile = new File(path);
		if (!pathFile.exists())
			pathFile.mkdir();
		File objFile = new File(path + "paylog.obj");
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(objFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(paylog);
		} catch (Exception e) {
			Log.i("error", e.getMessage());
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 获取内置SD卡路径
	public static String getSDPath() {
		// Returns null unless the external storage state is MEDIA_MOUNTED; saveMoney and getMoney
		// then skip the file entirely.
		File sdDir = null;
		boolean sdCardExit = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExit) {
			sdDir = Environment.getExternalStorageDirectory(); // 获取根目录
		}
		return sdDir != null ? sdDir.toString() : null;
	}

	/**
	 * Reads back the record saveMoney wrote from the same path. Returns null when storage is
	 * unmounted, the file is missing, or deserialization or the cast fails; such errors are only
	 * logged.
	 */
	public static PayLog getMoney() {
		ObjectInputStream ois = null;
		PayLog payLog = null;
		String path = getSDPath();
		if (path == null)
			return null;
		path = path + "/xql/";
		File objFile = new File(path + "paylog.obj");
		if (objFile.exists()) {
			try {
				InputStream is = new FileInputStream(objFile);
				ois = new ObjectInputStream(is);
				// The cast succeeds only if the file holds an object of the PayLog class, as
				// saveMoney writes it.
				payLog = (PayLog) ois.readObject();
			} catch (Exception e) {
				Log.i("error", e.getMessage());
			} finally {
				try {
					if (ois != null)
						ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return payLog;
		} else {
			return null;
		}
	}
}
