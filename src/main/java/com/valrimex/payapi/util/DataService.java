package com.valrimex.payapi.util;

import android.util.Log;

import com.google.gson.Gson;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.valrimex.xql.util.StringUtil;

import java.lang.reflect.Type;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 支付后台: 读取支付配置、生成订单号. 每个方法向 server_url + "pay/方法名" 提交表单, 服务器以JSON返回结果.
 * 配置读到的值保存在静态字段中, 由PayService使用.
 */
public class DataService {

    public static String paytype;
    public static String SERVERPAYURL;
    public static String PARTNER;
    public static String SELLER;
    public static String RSA_PRIVATE;
    public static String APP_ID;
    public static String qudao;
    public static String appname = "小情侣";

    private static final Gson gson = new Gson();
    private static final OkHttpClient client = new OkHttpClient();
    private static String serverUrl;

    public static void init(String url) {
        serverUrl = url;
    }

    private static <T> T call(String method, Type type, String... params) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                form.add(params[i], params[i + 1]);
            }
        }
        Request request = new Request.Builder().url(serverUrl + "pay/" + method).post(form.build()).build();
        try {
            Response response = client.newCall(request).execute();
            try {
                return response.isSuccessful() ? gson.<T>fromJson(response.body().string(), type) : null;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Log.e("PayDataService", method + " failed", e);
            return null;
        }
    }

    public static PayConfig getconfig() {
        return call("getconfig", PayConfig.class);
    }

    /**
     * 下单, 返回订单号, 失败返回null
     */
    public static String chongzhi(String imei, String subject, String money) {
        return call("chongzhi", String.class, "imei", imei, "subject", subject, "money", money, "qudao", qudao);
    }

    /**
     * 微信下单, 返回发给微信的支付请求, 失败返回null
     */
    public static PayReq chongzhiWX(String imei, String subject, String money, String appId) {
        String order = call("chongzhi", String.class, "imei", imei, "subject", subject, "money", money,
                "qudao", qudao, "appid", appId);
        return StringUtil.isEmpty(order) ? null : new PayReq();
    }

    public static void notifyWpay(String outerNo, String price) {
        call("notifywpay", Integer.class, "outer_no", outerNo, "price", price);
    }
}
