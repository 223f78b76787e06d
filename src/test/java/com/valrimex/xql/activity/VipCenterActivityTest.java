/*
 * Opens the VIP center from the mine tab of the main screen and checks its status, expiry date and
 * logo for three pay log states: none, current and expired. It then checks two purchases. A plain
 * purchase fails, yet the server still records the order. A purchase with paytype "wx" produces a
 * PayLog only after WXPayEntryActivity receives a success errcode. setUp leaves main on the mine
 * tab, which vipCenter relies on each time it reopens the screen.
 */
package com.valrimex.xql.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.valrimex.payapi.PayService;
import com.valrimex.payapi.util.PayLog;
import com.valrimex.xql.Couple;
import com.valrimex.xql.Phone;
import com.valrimex.xql.R;
import com.valrimex.xql.util.DateUtil;
import com.valrimex.xql.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.valrimex.xql.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VipCenterActivityTest extends Couple {
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, used to turn the pay log's span from buy time to expire
     * time into whole days.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Activity main;

    /** On the mine tab. */
    @Before
    public void setUp() {
        main = start();
        assertEquals(MainActivity.class, main.getClass());
        main.findViewById(R.id.btn_tab_mine).performClick();
    }

    /**
     * Putting main back on top before the click lets a test reopen the screen after each pay log
     * change, so it shows the new state.
     */
    private Activity vipCenter() {
        phone.setTop(main);
        main.findViewById(R.id.rl_mine_vip).performClick();
        return phone.follow(5000);
    }

    /**
     * Tells the VIP logo from the not-VIP one by the drawable resource id Robolectric recorded
     * when the image was created.
     */
    private static int logo(Activity vip) {
        return shadowOf(((ImageView) vip.findViewById(R.id.iv_vip_logo)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsStateFromPayLogAndBuyingStaysUnpaid() {
        Activity vip = vipCenter();
        assertEquals("未开通VIP会员", text(vip, R.id.tv_vip_status));
        assertEquals(" ", text(vip, R.id.tv_vip_time));
        assertEquals(R.drawable.not_vip_logo, logo(vip));

        Phone.payLog(199, 30);
        vip = vipCenter();
        assertEquals("已开通VIP包月会员", text(vip, R.id.tv_vip_status));
        assertEquals(DateUtil.dateFormate(PayService.getMoney().getExpireTime(), "yyyy-MM-dd"), text(vip, R.id.tv_vip_time));
        assertEquals(R.drawable.vip_logo, logo(vip));

        // A negative second argument gives the expired status.
        Phone.payLog(199, -1);
        vip = vipCenter();
        assertEquals("VIP会员已过期", text(vip, R.id.tv_vip_status));

        // With the pay log file deleted, the purchase must end in the failure toast, while the
        // server still holds an order for 199 with a non-empty orderNo.
        new File(PayService.getSDPath() + "/xql/paylog.obj").delete();
        vip.findViewById(R.id.vip_buy0).performClick();
        assertTrue(phone.settle(10000, () -> "支付失败".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("199", server.data.orders.get(0).get("money"));
        assertTrue(server.data.orders.get(0).get("orderNo").length() > 0);
        assertNull(PayService.getMoney());
    }

    @Test
    public void weChatSendsNothingAndOnlyItsSuccessResponseWritesThePayLog() {
        server.data.paytype = "wx";
        Activity vip = vipCenter();
        vip.findViewById(R.id.vip_buy1).performClick();
        assertTrue(phone.settle(10000, () -> server.data.orders.size() == 1));
        assertEquals("wx0000000000000000", server.data.orders.get(0).get("appid"));
        // Nothing is paid before a response arrives, so getMoney() stays null even though
        // payMoney.obj now exists.
        assertTrue(phone.settle(5000, () -> new File(vip.getFilesDir(), "payMoney.obj").exists()));
        assertNull(PayService.getMoney());

        // An errcode of -2 lets the entry activity finish without any pay log. Only ERR_OK below
        // writes one.
        Intent cancel = new Intent().putExtra("_wxapi_baseresp_errcode", -2);
        assertTrue(phone.start(WXPayEntryActivity.class, cancel).isFinishing());
        assertNull(PayService.getMoney());

        Intent ok = new Intent().putExtra("_wxapi_baseresp_errcode", BaseResp.ErrCode.ERR_OK);
        assertTrue(phone.start(WXPayEntryActivity.class, ok).isFinishing());
        PayLog log = PayService.getMoney();
        assertEquals(299L, (long) log.getMoney());
        // The success log spans 180 days. Integer division by DAY drops any leftover part of a
        // day.
        long days = (log.getExpireTime().getTime() - log.getBuyTime().getTime()) / DAY;
        assertEquals(180, days);
    }
}
