/*
 * Client for the payment backend: each public method posts its form fields through the app's
 * shared DataService under the path "pay/" plus a method name, and gets back the JSON reply parsed
 * into the requested type. The static fields hold configuration values for other code to read, and
 * getconfig returns a PayConfig without copying it into them.
 */
package com.valrimex.payapi.util;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.valrimex.xql.util.StringUtil;

import java.lang.reflect.Type;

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

    /**
     * params alternate field name and field value, e.g. "imei", imei, "money", money; the third
     * argument of post is always passed as null here.
     */
    private static <T> T call(String method, Type type, String... params) {
        return com.valrimex.xql.util.DataService.post("pay/" + method, type, null, params);
    }

    public static PayConfig getconfig() {
        return call("getconfig", PayConfig.class);
    }

    /**
     * 下单, 返回订单号, 失败返回null
     */
    public static String chongzhi(String imei, String subject, String money) {
        // qudao is sent from the static field as it stands at call time.
        return call("chongzhi", String.class, "imei", imei, "subject", subject, "money", money, "qudao", qudao);
    }

    /**
     * 微信下单, 返回发给微信的支付请求, 失败返回null
     */
    public static PayReq chongzhiWX(String imei, String subject, String money, String appId) {
        String order = call("chongzhi", String.class, "imei", imei, "subject", subject, "money", money,
                "qudao", qudao, "appid", appId);
        // A null or empty order number gives null; any other reply gives a new PayReq.
        return StringUtil.isEmpty(order) ? null : new PayReq();
    }

    public static void notifyWpay(String outerNo, String price) {
        call("notifywpay", Integer.class, "outer_no", outerNo, "price", price);
    }
}
