/*
 * Checks the main screen of the paired phones from Couple. The message tab opens a private chat
 * with the partner, or the conversation list once the partner removes the pairing. The tab buttons
 * follow the pager, the discover page has a location entry, and back must be pressed twice to
 * exit. Each test begins from start(). Started intents are read from the shadow activity instead
 * of being run, except the conversation list, which is started through phone.
 */
package com.valrimex.xql.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valrimex.xql.Couple;
import com.valrimex.xql.Phone;
import com.valrimex.xql.R;
import com.valrimex.xql.fragment.MineFragment;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.vo.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.valrimex.xql.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Couple {

    @Test
    public void messageTabChatsWithThePartnerOrListsConversations() throws Exception {
        Activity main = start();
        View message = main.findViewById(R.id.btn_tab_message);
        // The message tab's grandparent holds a second child that starts hidden.
        assertEquals(View.GONE, ((ViewGroup) message.getParent().getParent()).getChildAt(1).getVisibility());
        message.performClick();
        Uri chat = shadowOf(main).getNextStartedActivity().getData();
        // Without its query, the chat URI must be the private-conversation path, and the query
        // names the partner as target and the app name as title.
        assertEquals("rong://com.valrimex.xql/conversation/private", chat.buildUpon().clearQuery().toString());
        assertEquals(HER, chat.getQueryParameter("targetId"));
        assertEquals("小情侣", chat.getQueryParameter("title"));

        // the partner removes the relation
        DataService.clearrelation(HER);
        // The server record is cleared before the action reaches this phone, so anything the app
        // reads afterwards already lacks the partner.
        Phone.tell(HER, ME, "action_remove");
        // The mine tab's relation label turning into the bind request shows that the app took in
        // the removal.
        assertTrue(phone.settle(5000, () -> text(main, R.id.tv_mine_remove).equals("申请绑定")));
        main.findViewById(R.id.rl_discover_location).performClick();
        // Without a partner, the location screen is started with no friendUser extra.
        assertNull(shadowOf(main).getNextStartedActivity().getSerializableExtra("friendUser"));
        message.performClick();
        Intent list = shadowOf(main).getNextStartedActivity();
        // Resolving through the package manager checks that the intent targets the conversation
        // list, however the intent was built.
        assertEquals(ConversationListActivity.class.getName(),
                main.getPackageManager().resolveActivity(list, 0).activityInfo.name);
        Activity conversations = phone.start(ConversationListActivity.class, list);
        conversations.findViewById(R.id.iv_conversation_back).performClick();
        assertTrue(conversations.isFinishing());
    }

    @Test
    public void tabsMarkTheirPagesAndTheDiscoverPageOpensLocation() {
        Activity main = start();
        ViewPager pager = main.findViewById(R.id.vp_main_content);
        main.findViewById(R.id.btn_tab_mine).performClick();
        // Clicking the mine tab moves the pager to the MineFragment page, and the selected tab is
        // shown disabled.
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()) instanceof MineFragment);
        assertFalse(main.findViewById(R.id.btn_tab_mine).isEnabled());
        // Moving the pager directly also updates the tabs, disabling discover and enabling mine
        // again.
        pager.setCurrentItem(1);
        assertFalse(main.findViewById(R.id.btn_tab_discover).isEnabled());
        assertTrue(main.findViewById(R.id.btn_tab_mine).isEnabled());
        main.findViewById(R.id.rl_discover_location).performClick();
        Intent location = shadowOf(main).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), location.getComponent().getClassName());
        assertEquals(HER, ((Users) location.getSerializableExtra("friendUser")).getImei());
    }

    @Test
    public void backTwiceExits() {
        Activity main = start();
        // The first back press is answered with the toast only. The second press, with no other
        // event in between, finishes the screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
