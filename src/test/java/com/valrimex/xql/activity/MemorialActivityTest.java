/*
 * Robolectric tests drive the memorial-day screen of a paired phone against a stub server seeded
 * from a JSON fixture, and compare the shown rows with texts worked out from today's date. setUp
 * seeds the server and edits its data before the Phone is built, and tearDown disconnects the IM
 * client before stopping the server. The list helper waits until the list has both header views
 * and the expected number of days. The rows helper reads each day's two text views through the
 * header-wrapped adapter, and row builds the text such a day should read. add writes a day
 * straight into the server's data, and the app sees it on its next fetch.
 */
package com.valrimex.xql.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valrimex.stub.server.StubServer;
import com.valrimex.xql.Phone;
import com.valrimex.xql.R;
import com.valrimex.xql.vo.MemorialDay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static com.valrimex.xql.Phone.text;
import static com.valrimex.xql.activity.AlarmActivityTest.ME;
import static com.valrimex.xql.activity.AlarmActivityTest.PARTNER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Memorial days, reached from the home feed card of a paired phone. */
@RunWith(RobolectricTestRunner.class)
public class MemorialActivityTest {
    private StubServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        server = Phone.server(new File("src/test/resources/couple/clocks_days.json"));
        // The first feed entry gets type "1", the type the memorial day's feed entry is checked to
        // carry in addDayFromHomeCard; this happens before the Phone is built, so the feed the
        // phone loads already has it.
        server.data.dongtai.get(0).setType("1");
        phone = new Phone(ME);
    }

    @After
    public void tearDown() {
        // The IM client is disconnected before the server stops, so the next test starts without a
        // live connection.
        io.rong.imlib.RongIMClient.getInstance().disconnect();
        server.stop();
    }

    /** What a row reads for a day on month-day: "距 <remark> 还有 N天" with N days to its next anniversary. */
    private static String row(String remark, int month, int day) {
        // Example: today 2025-03-20 and day 3-15 give 2025-03-15, which is before today, so the
        // next date is 2026-03-15 and n is 360; with day 3-20, n is 0 and the text ends in "到了".
        LocalDate today = LocalDate.now();
        LocalDate next = today.withMonth(month).withDayOfMonth(day);
        long n = ChronoUnit.DAYS.between(today, next.isBefore(today) ? next.plusYears(1) : next);
        return n == 0 ? remark + " 到了" : "距 " + remark + " 还有 " + n + "天";
    }

    /** The rows the list shows, in order. */
    private static List<String> rows(ListView lv) {
        // With no adapter set yet the wrapped adapter is null, the loop never runs and an empty
        // list comes back, so list() keeps polling rather than failing.
        HeaderViewListAdapter list = (HeaderViewListAdapter) lv.getAdapter();
        ListAdapter days = list == null ? null : list.getWrappedAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; days != null && i < days.getCount(); i++) {
            View v = days.getView(i, null, lv);
            // Remark view and time view are joined with one space, and the result must equal what
            // row() builds for the same day.
            rows.add(((TextView) v.findViewById(R.id.tv_memorial_beizhu)).getText() + " "
                    + ((TextView) v.findViewById(R.id.tv_memorial_time)).getText());
        }
        return rows;
    }

    /** The list once its header is in and it shows that many days. */
    private static ListView list(Activity days, Phone phone, int count) {
        ListView lv = days.findViewById(R.id.lv_memorial_lists);
        // The header check is there because rows are addressed by position below, and positions
        // count the two header views first.
        assertTrue(phone.settle(5000, () -> lv.getHeaderViewsCount() == 2 && rows(lv).size() == count));
        return lv;
    }

    private void add(long id, String imei, String time, String remark) {
        MemorialDay day = new MemorialDay();
        day.setId(id);
        day.setImei(imei);
        day.setTime(time);
        day.setBeizhu(remark);
        server.data.memorialDays.add(day);
    }

    @Test
    public void addDayFromHomeCard() {
        Activity days = phone.tapHomeCard();
        assertEquals(MemorialActivity.class, days.getClass());
        // The fixture holds two days, so the list must show exactly two before anything is added.
        list(days, phone, 2);
        assertEquals("起始日：2024-02-14", text(days, R.id.tv_memorial_start_time));
        // The elapsed-days field shows the whole days from the fixture's start date to today.
        assertEquals("" + ChronoUnit.DAYS.between(LocalDate.of(2024, 2, 14), LocalDate.now()), text(days, R.id.tv_memorial_yiqi_time));

        days.findViewById(R.id.iv_memorial_add).performClick();
        Activity add = phone.follow(5000);
        ((DatePicker) add.findViewById(R.id.dp_memorial_add_date)).updateDate(2018, 2, 15);
        // Submitting with an empty remark only shows a toast; the server still holds the two
        // fixture days.
        add.findViewById(R.id.tv_memorial_add_submit).performClick();
        assertEquals("请输入纪念日备注", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.data.memorialDays.size());

        ((EditText) add.findViewById(R.id.et_memorial_add_beizhu)).setText("相识");
        add.findViewById(R.id.tv_memorial_add_submit).performClick();
        assertTrue(phone.settle(5000, add::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Index 2 is the first day after the fixture's two, which is the one just submitted.
        MemorialDay day = server.data.memorialDays.get(2);
        assertEquals(ME + " 2018-03-15 相识", day.getImei() + " " + day.getTime() + " " + day.getBeizhu());
        assertTrue(server.data.dongtai.stream().anyMatch(d -> "1".equals(d.getType()) && "相识".equals(d.getContent())));
        // Adding a day also sends the partner an IM command naming the action.
        assertEquals("{\"name\":\"action_add_memorial\"}", phone.told(PARTNER, 5000));

        phone.back(days);
        // After going back the list reloads and shows the new day among three rows.
        assertTrue(rows(list(days, phone, 3)).contains(row("相识", 3, 15)));
    }

    /** Rows sorted by days to go, today's reads "到了"; only own days delete; pull reloads; unpaired header. */
    @Test
    public void rowsDeleteRefreshAndUnpairedHeader() {
        // Today's month and day in 2016 put the next anniversary at today, zero days away, so this
        // row reads "今天 到了".
        add(23, ME, LocalDate.now().withYear(2016).toString(), "今天");
        Activity days = phone.tapHomeCard();
        ListView lv = list(days, phone, 3);
        List<String> rows = rows(lv);
        assertTrue(rows.containsAll(List.of(row("跨年", 12, 31), row("生日", 7, 7), "今天 到了")));
        // Each row's number is read by dropping every non-digit; rows for today have no number and
        // count as 0, for example "距 生日 还有 45天" becomes 45.
        List<Long> n = rows.stream().map(r -> r.endsWith("到了") ? 0 : Long.parseLong(r.replaceAll("\\D", ""))).collect(Collectors.toList());
        // The list must already be in ascending order of days to go.
        assertEquals(n.stream().sorted().collect(Collectors.toList()), n);

        // Long-click positions include the two header views, hence the offset of 2.
        int his = 2 + rows.indexOf(row("跨年", 12, 31));
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, his, 0);
        // A long click on a day the partner owns opens no delete dialog.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        int mine = 2 + rows.indexOf(row("生日", 7, 7));
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, mine, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The day removed is id 22, the fixture day behind the "生日" row.
        assertTrue(phone.settle(5000, () -> server.data.memorialDays.stream().noneMatch(d -> d.getId() == 22L)));
        // The deleted row leaves the list without a reload.
        assertEquals(2, rows(lv).size());

        add(24, PARTNER, "2016-10-01", "国庆");
        Phone.pullDown(lv);
        // A pull-down reload brings in the day added to the server after the list was loaded.
        assertTrue(phone.settle(5000, () -> rows(lv).contains(row("国庆", 10, 1))));

        server.data.users.get(0).setFriendImei(null);
        // A fresh activity is started after the friend imei is cleared, so it loads as an unpaired
        // phone.
        Activity unpaired = phone.start(MemorialActivity.class, null);
        // Of the three days left, only id 23 is this phone's own, and the unpaired list shows one
        // day.
        list(unpaired, phone, 1);
        assertEquals("邀请好友绑定，有更好体验！", text(unpaired, R.id.tv_memorial_unbound));
    }
}
