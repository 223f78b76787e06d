/*
 * Robolectric tests check the nearby-people list against fixture users whose last-active times are
 * set relative to now. users seeds the server and sets those times, and each test must call it
 * before tearDown stops the server. row inflates a fresh row view for an adapter position and
 * reads one text view from it. Position 0 is a header row in both tests. One test finds a user on
 * refresh after an empty first load. The other checks row order and fields, filtering by sex and
 * time, the end of paging, and opening a stranger's page and a chat.
 */
package com.valrimex.xql.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valrimex.stub.server.StubServer;
import com.valrimex.xql.Phone;
import com.valrimex.xql.R;
import com.valrimex.xql.util.DateUtil;
import com.valrimex.xql.view.XListView;
import com.valrimex.xql.vo.Users;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearbyActivityTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Seeds the users and sets how many minutes ago each was last active. */
    private Users[] users(long... minutesAgo) throws Exception {
        // The server is created here rather than in a setup method, so each test must call users
        // before anything else.
        server = Phone.server(new File("src/test/resources/nearby/users.json"));
        Users[] users = server.data.users.toArray(new Users[0]);
        for (int i = 0; i < users.length; i++) {
            // minutesAgo is read by the same index as the users, so there must be at least one
            // value per fixture user; for example, 10 sets the time 600000 ms before now.
            users[i].setAlivetime(new Date(System.currentTimeMillis() - minutesAgo[i] * 60000));
        }
        return users;
    }

    private String row(XListView list, int position, int id) {
        // A null convertView makes the adapter inflate a new row, so nothing is reused between
        // reads.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void usersFoundAfterAnEmptyFirstPageAreListed() throws Exception {
        Users[] users = users(0, 10, 5, 180, 30, 3000);
        // Only users[0], the phone's own user, is left, so the first load finds nobody.
        server.data.users.subList(1, users.length).clear();
        Phone phone = new Phone(users[0].getImei());
        NearbyActivity nearby = phone.start(NearbyActivity.class, new Intent().putExtra("user", users[0]));
        // The first load is done once its progress dialog is no longer showing.
        assertTrue(phone.settle(5000, () -> !ShadowDialog.getLatestDialog().isShowing()));
        server.data.users.add(users[2]);
        // users[2] is put back and a refresh is triggered by hand.
        nearby.onRefresh();
        XListView list = (XListView) nearby.findViewById(R.id.lv_nearby_lists);
        // 3 is the header row, the one user found and the load-more footer.
        assertTrue(phone.settle(5000, () -> list.getCount() == 3));
        assertEquals("阿杰", row(list, 1, R.id.tv_nearby_nickname));
    }

    @Test
    public void listsFiltersPagesAndOpensStranger() throws Exception {
        Users[] users = users(0, 10, 5, 180, 30, 3000);
        Users me = users[0];
        Users xiaoyu = users[1];
        Phone phone = new Phone(me.getImei());
        // The screen is reached from the discover tab rather than started directly.
        NearbyActivity nearby = (NearbyActivity) phone.discover(R.id.rl_discover_nearby);
        XListView list = (XListView) nearby.findViewById(R.id.lv_nearby_lists);
        // header row + users + load-more footer
        assertTrue(phone.settle(5000, () -> list.getAdapter().getCount() == 7));
        // Expected order of the five other users from position 1 on.
        String[] names = {"小雨", "阿杰", "小红", "小美", "大伟"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], row(list, i + 1, R.id.tv_nearby_nickname));
        }
        assertEquals(DateUtil.getAgeByBirthday(xiaoyu.getBirthday()) + "", row(list, 1, R.id.tv_nearby_age));
        assertEquals("今天也要开心", row(list, 1, R.id.tv_nearby_intro));
        assertEquals("1.11km", row(list, 1, R.id.tv_naerby_distance));
        // users[1] was set 10 minutes back, which the row shows as "10分钟前".
        assertEquals("10分钟前", row(list, 1, R.id.tv_nearby_time));
        // A user with no intro shows the default placeholder text.
        assertEquals("这家伙很懒，什么也没留下。", row(list, 2, R.id.tv_nearby_intro));

        Activity filter = phone.open(nearby, R.id.tv_nearby_fliter);
        filter.findViewById(R.id.rl_fliter_sex_female).performClick();
        filter.findViewById(R.id.tv_fliter_1hour).performClick();
        filter.findViewById(R.id.tv_fliter_sure).performClick();
        assertTrue(filter.isFinishing());
        phone.back(nearby);
        // After filtering to female users active within the last hour, 4 rows remain: the header,
        // two users and the footer.
        assertTrue(phone.settle(5000, () -> list.getAdapter().getCount() == 4));
        assertEquals("小雨", row(list, 1, R.id.tv_nearby_nickname));
        assertEquals("小红", row(list, 2, R.id.tv_nearby_nickname));

        filter = phone.open(nearby, R.id.tv_nearby_fliter);
        // Reopened, the filter screen shows the chosen sex and time options as disabled.
        assertFalse(filter.findViewById(R.id.rl_fliter_sex_female).isEnabled());
        assertFalse(filter.findViewById(R.id.tv_fliter_1hour).isEnabled());
        phone.setTop(nearby);

        ListAdapter adapter = list.getAdapter();
        // The last adapter position is the load-more footer, and clicking it asks for the next
        // page.
        adapter.getView(adapter.getCount() - 1, null, list).performClick();
        assertTrue(phone.settle(5000, () -> "已经没有更多数据了".equals(ShadowToast.getTextOfLatestToast())));
        // The server has no more users, so the count stays 4 after the toast.
        assertEquals(4, list.getAdapter().getCount());

        list.performItemClick(null, 1, 0);
        Activity stranger = phone.follow(5000);
        assertEquals("小雨", ((TextView) stranger.findViewById(R.id.tv_stranger_title)).getText());
        // The stranger page shows the same age as the list row.
        assertEquals(row(list, 1, R.id.tv_nearby_age), ((TextView) stranger.findViewById(R.id.tv_stranger_age)).getText());
        assertEquals("狮子座", ((TextView) stranger.findViewById(R.id.tv_stranger_star)).getText());
        assertEquals("1.11km", ((TextView) stranger.findViewById(R.id.tv_stranger_distance)).getText());
        assertEquals("家乡：上海市", ((TextView) stranger.findViewById(R.id.tv_stranger_city)).getText());
        assertEquals("今天也要开心", ((TextView) stranger.findViewById(R.id.tv_stranger_intro)).getText());
        stranger.findViewById(R.id.btn_stranger_chat).performClick();
        Intent chat = shadowOf(stranger).getNextStartedActivity();
        // The chat opens as a private conversation URI with the stranger's imei as target; it is
        // decoded before comparing so the Chinese title reads plainly.
        assertEquals("rong://com.valrimex.xql/conversation/private?targetId=" + xiaoyu.getImei() + "&title=小情侣",
                Uri.decode(chat.getDataString()));
    }
}
