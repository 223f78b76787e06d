/*
 * Checks the mine tab of a started couple: its names and VIP status, the share chooser, the
 * personal data screen, and removing the relation. After a removal, no server user keeps a friend
 * IMEI, the partner is sent action_remove, and both tabs offer an invitation. The second test
 * holds AsyncTask work in a PausedExecutorService so it can stop the server between the removal
 * and the next user lookup, then expects the removal failure toast.
 */
package com.valrimex.xql.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.valrimex.xql.Couple;
import com.valrimex.xql.R;
import com.valrimex.xql.activity.InvitationActivity;
import com.valrimex.xql.activity.PersonalDataActivity;
import com.valrimex.xql.vo.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static com.valrimex.xql.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest extends Couple {

    private static String opened(Activity main, int id) {
        main.findViewById(id).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees only
        // the activity the latest click started.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mineTabOpensItsScreensAndRemovesTheRelation() throws Exception {
        Activity main = start();
        main.findViewById(R.id.btn_tab_mine).performClick();
        assertEquals("阿杰", text(main, R.id.tv_mine_nickname));
        assertEquals("小雨", text(main, R.id.tv_mine_nickname_another));
        assertEquals("未开通VIP会员", text(main, R.id.tv_mine_vipstatus));

        main.findViewById(R.id.rl_mine_share).performClick();
        // The share row must start a chooser titled with the app name whose inner intent's text
        // holds the share link.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("小情侣", chooser.getStringExtra(Intent.EXTRA_TITLE));
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("http://app.example/share.html"));
        assertEquals(PersonalDataActivity.class.getName(), opened(main, R.id.rl_mine_info));

        main.findViewById(R.id.tv_mine_remove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The remove button's text turning into the bind label marks the end of the removal.
        assertTrue(phone.settle(5000, () -> text(main, R.id.tv_mine_remove).equals("申请绑定")));
        assertEquals("等待另一半加入", text(main, R.id.tv_mine_nickname_another));
        for (Users u : server.data.users) {
            assertNull(u.getFriendImei());
        }
        assertEquals("{\"name\":\"action_remove\"}", phone.told(HER, 5000));
        // the home tab is reset: the partner slot invites
        assertEquals("等待另一半加入", text(main, R.id.tv_home_friend_city));
        assertEquals("我们在一起0天", text(main, R.id.tv_home_days));
        // The partner avatar on home and the remove button on mine now both open
        // InvitationActivity.
        assertEquals(InvitationActivity.class.getName(), opened(main, R.id.iv_home_avatar_another));
        assertEquals(InvitationActivity.class.getName(), opened(main, R.id.tv_mine_remove));
    }

    @Test
    public void aFailedLookupAfterTheRemovalKeepsTheUser() {
        Activity main = start();
        main.findViewById(R.id.btn_tab_mine).performClick();
        PausedExecutorService tasks = new PausedExecutorService();
        // From here on, AsyncTask background work waits in tasks until runAll, which fixes when
        // each lookup runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Runnable remove = () -> {
            main.findViewById(R.id.tv_mine_remove).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper before and after runAll lets the click post its task and then
            // deliver the task's result.
            shadowOf(Looper.getMainLooper()).idle();
            tasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        };
        remove.run();
        // the server goes away once the relation is removed, before the user is looked up again
        server.stop();
        // Runs whatever was queued after the first removal while the server is down. The second
        // removal then has to fail.
        tasks.runAll();
        remove.run();
        assertEquals("解除关系失败!", ShadowToast.getTextOfLatestToast());
    }
}
