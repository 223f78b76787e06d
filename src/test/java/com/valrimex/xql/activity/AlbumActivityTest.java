/*
 * Robolectric tests of the album feed reached by tapping the home card. They cover paging with
 * load-more, likes, comments, deletes, refresh, opening photos and the avatar, the empty view, and
 * that each action lands on the post it was started from. Each test starts a stub server seeded
 * from album.json and a phone with a fixed IMEI, drives screens through Phone's helpers, and
 * checks both the views and the server's data. The helpers row and shown translate between post
 * positions, header rows and child views.
 */
package com.valrimex.xql.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valrimex.stub.server.StubServer;
import com.valrimex.xql.Phone;
import com.valrimex.xql.R;
import com.valrimex.xql.view.CommentEdit;
import com.valrimex.xql.view.XListView;
import com.valrimex.xql.vo.UsersPhoto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {
    private StubServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        server = Phone.server(new File("src/test/resources/album/album.json"));
        phone = new Phone("860000000000101");
    }

    @After
    public void tearDown() {
        io.rong.imlib.RongIMClient.getInstance().disconnect();
        server.stop();
    }

    /** A real picture file's bytes. */
    static byte[] picture(int width, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    static View row(XListView list, int position) {
        // Turns a post position into a child index by adding the header rows and subtracting the
        // first visible position; with one header and nothing scrolled, post 0 is child 1.
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    static int shown(XListView list) {
        // Counts posts only, since the wrapped adapter leaves out the list's header and footer.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private void loadMore(XListView list) {
        // The last adapter position is the footer; building its view and clicking it asks for the
        // next page.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
    }

    private void popupItem(View row, int item) {
        // Opens the row's action popup and clicks one of its entries; in these tests item 0 likes
        // the post and item 1 opens the comment bar.
        row.findViewById(R.id.comment_pressed).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView().findViewById(R.id.popup_album_actions)).getChildAt(item).performClick();
    }

    @Test
    public void feedPagesAndTakesLikesCommentsAndDeletes() throws Exception {
        AlbumActivity album = (AlbumActivity) phone.tapHomeCard();
        XListView list = album.findViewById(R.id.listview);
        // The first page shows 8 posts, and one load-more adds the remaining 2 of the seed's 10.
        assertTrue(phone.settle(5000, () -> shown(list) == 8));
        loadMore(list);
        assertTrue(phone.settle(5000, () -> shown(list) == 10));
        // Runs main-looper work posted for the next 3 s before asking for another page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        loadMore(list);
        // With ten posts after one header, the footer sits at position 11.
        TextView foot = (TextView) list.getAdapter().getView(11, null, list).findViewById(R.id.xlistview_footer_hint_textview);
        // With nothing left, a further load-more turns the footer hint to 已到底.
        assertTrue(phone.settle(5000, () -> "已到底".equals(foot.getText().toString())));

        popupItem(row(list, 0), 0);
        // Row 0 is the last entry of the server's list, so the feed shows the newest post first.
        assertTrue(phone.settle(5000, () -> "阿杰".equals(((TextView) row(list, 0).findViewById(R.id.zan)).getText().toString())));
        assertEquals("阿杰", server.data.photos.get(9).getZan());

        popupItem(row(list, 0), 1);
        album.findViewById(R.id.comment_send).performClick();
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) album.findViewById(R.id.comment_et_album)).setText("好看");
        album.findViewById(R.id.comment_send).performClick();
        assertTrue(phone.settle(5000, () -> ((TextView) row(list, 0).findViewById(R.id.commentList)).getText().toString().contains("阿杰:好看")));
        assertEquals("好看", server.data.photos.get(9).getCommentList().get(0).getComment());

        // The partner's post in row 1 hides its delete button; only the own post in row 0 offers
        // one.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.delete).getVisibility());
        row(list, 0).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming removes the post on the server and in the list, and the next post, 三张, moves
        // to the top.
        assertTrue(phone.settle(5000, () -> shown(list) == 9));
        assertEquals(9, server.data.photos.size());
        assertEquals("三张", ((TextView) row(list, 0).findViewById(R.id.content)).getText().toString());

        // the partner posts; a refresh shows page 1 again although load-more has moved on
        UsersPhoto post = new UsersPhoto();
        post.setId(11L);
        post.setUsers(server.data.users.get(1));
        post.setBeizhu("新照片");
        post.setImages(new ArrayList<>());
        post.setCommentList(new ArrayList<>());
        server.data.photos.add(post);
        album.onRefresh();
        // A second of real time lets the reload's background thread send its request, which then
        // waits on the server's lock.
        Thread.sleep(1000);
        synchronized (server) { // holding the server's lock keeps the reload of page 1 unanswered until the refresh has emptied the list
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, shown(list));
        }
        Thread.sleep(1000);
        assertEquals(0, shown(list)); // the reloaded page reaches the shown list on the main thread only
        // Once the main looper runs, page 1 comes back with 8 posts and the new one on top.
        assertTrue(phone.settle(5000, () -> shown(list) == 8
                && "新照片".equals(((TextView) row(list, 0).findViewById(R.id.content)).getText().toString())));

        // a pull that finds no photos folds the refresh header away all the same
        server.data.photos.clear();
        // With the server's photos cleared, a pull shows the loading hint and, after the empty
        // answer, returns to 下拉刷新.
        TextView hint = list.findViewById(R.id.xlistview_header_hint_textview);
        Phone.pullDown(list);
        assertEquals("正在加载...", hint.getText().toString());
        assertTrue(phone.settle(5000, () -> "下拉刷新".equals(hint.getText().toString())));
    }

    @Test
    public void opensPhotosAndAvatar() {
        for (int i = 0; i < 4; i++) {
            // Seeds four picture files that the stub server serves under /p/0.jpg to /p/3.jpg,
            // where the posts' image URLs point.
            server.objects.put("p/" + i + ".jpg", picture(30, Bitmap.CompressFormat.JPEG));
        }
        AlbumActivity album = (AlbumActivity) phone.tapHomeCard();
        XListView list = album.findViewById(R.id.listview);
        assertTrue(phone.settle(5000, () -> shown(list) == 8));

        // Row 0's single picture opens PhotoViewActivity with its full URL on port 18080.
        row(list, 0).findViewById(R.id.iv_oneimage).performClick();
        Activity one = phone.follow(1000);
        assertEquals(PhotoViewActivity.class, one.getClass());
        assertEquals("http://localhost:18080/p/0.jpg", one.getIntent().getStringExtra("photo_url"));

        // follow left the viewer as top; putting the album back lets the next follow watch the
        // album for the screen it starts.
        phone.setTop(album);
        ((ViewGroup) row(list, 1).findViewById(R.id.iv_ngrid_layout)).getChildAt(1).performClick();
        // The second cell of row 1's grid opens the pager at index 1, so its hint reads 2/3 for
        // that post's three pictures, and a tap on the loaded picture closes the viewer.
        Activity viewer = phone.follow(1000);
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(phone.settle(5000, () -> "2/3".equals(((TextView) viewer.findViewById(R.id.hint)).getText().toString())));
        View page = pager.getChildAt(0).findViewById(R.id.iv_main_pic);
        assertTrue(phone.settle(5000, () -> ((ImageView) page).getDrawable() != null));
        Phone.tap(page);
        assertTrue(phone.settle(2000, viewer::isFinishing));

        phone.setTop(album);
        row(list, 1).findViewById(R.id.user_hear_img).performClick();
        // The avatar in row 1 opens a screen given the partner's head image URL.
        assertEquals("http://localhost:18080/head/860000000000102.jpg", phone.follow(1000).getIntent().getStringExtra("url"));
    }

    @Test
    public void emptyAlbumShowsEmptyView() {
        server.data.photos.clear();
        AlbumActivity album = (AlbumActivity) phone.tapHomeCard();
        assertTrue(phone.settle(5000, () -> album.findViewById(R.id.no_data).getVisibility() == View.VISIBLE));
    }

    @Test
    public void likeAndCommentGoToTheirOwnPostAndAFailedDeleteKeepsThePost() {
        AlbumActivity album = (AlbumActivity) phone.tapHomeCard();
        XListView list = album.findViewById(R.id.listview);
        assertTrue(phone.settle(5000, () -> shown(list) == 8));
        // a like for the first post, then the second post's popup before the server answers
        PausedExecutorService tasks = new PausedExecutorService();
        // The paused executor holds the like request until runAll, so the second row's popup opens
        // while the like is pending. The like must still land on row 0 and leave row 1's like text
        // hidden.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        popupItem(row(list, 0), 0);
        row(list, 1).findViewById(R.id.comment_pressed).performClick();
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("阿杰", ((TextView) row(list, 0).findViewById(R.id.zan)).getText().toString());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.zan).getVisibility());
        // Restores the normal executor so later tasks run without runAll.
        ShadowPausedAsyncTask.reset();
        // the comment bar opened for the first post, then the second post's popup before sending
        popupItem(row(list, 0), 1);
        row(list, 1).findViewById(R.id.comment_pressed).performClick();
        ((EditText) album.findViewById(R.id.comment_et_album)).setText("好看");
        // The comment goes to the post whose bar was opened, photos.get(9), not to photos.get(8),
        // whose popup opened after it.
        album.findViewById(R.id.comment_send).performClick();
        assertTrue(phone.settle(5000, () -> !server.data.photos.get(9).getCommentList().isEmpty()));
        assertTrue(server.data.photos.get(8).getCommentList().isEmpty());
        // the back key in a comment field that has no resize listener
        new CommentEdit(album).dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // With the server stopped, the delete request fails: a 删除失败 toast shows and all 8 posts
        // stay.
        server.stop();
        row(list, 0).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(phone.settle(5000, () -> "删除失败".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(8, shown(list));
    }
}
