/*
 * Drives the album posting screen end to end against a stub server. The test opens the album from
 * the home card, fills a post through the picture picker, sends it, and then checks what the
 * server stored, the upload progress, the toast and the message to the partner. setUp creates
 * three pictures with descending modification times, so the picker's row order is fixed. pick and
 * laidOut wrap the grid's add-cell flow, and openPost combines them into a post that holds p1 and
 * p2. The failure case reuses openPost but stops the server before sending.
 */
package com.valrimex.xql.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrimex.stub.server.StubServer;
import com.valrimex.xql.Phone;
import com.valrimex.xql.R;
import com.valrimex.xql.view.XListView;
import com.valrimex.xql.vo.UsersPhoto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlbumPostActivityTest {
    private StubServer server;
    private Phone phone;
    /**
     * setUp fills this array, and index i holds the picture named p plus i. The send test compares
     * these files byte for byte with what the server stored.
     */
    private File[] pictures = new File[3];

    @Before
    public void setUp() throws Exception {
        server = Phone.server(new File("src/test/resources/album/album.json"));
        phone = new Phone("860000000000101");
        for (int i = 0; i < 3; i++) {
            // Widths are 30, 31 and 32 with height 20, so the stored sizes tell the pictures
            // apart. The modification time drops by 1000 ms per index, which makes p0 the newest
            // picture and the first picker row.
            pictures[i] = Phone.picture("p" + i + (i == 1 ? ".png" : ".jpg"), 30 + i, 20, 0);
            pictures[i].setLastModified(1000000000000L - i * 1000);
        }
    }

    @After
    public void tearDown() {
        // The IM client is reached through getInstance, so it is disconnected here rather than
        // left connected into the next test.
        io.rong.imlib.RongIMClient.getInstance().disconnect();
        server.stop();
    }

    /** Taps the grid's add cell and picks these rows (newest picture first) in the picker. */
    private void pick(RecyclerView grid, int... rows) {
        // The helper takes the grid's last adapter position as the add cell.
        RecyclerView.ViewHolder add = grid.findViewHolderForAdapterPosition(grid.getAdapter().getItemCount() - 1);
        add.itemView.findViewById(R.id.iv_grid_image).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = picker.getListView();
        for (int row : rows) {
            list.performItemClick(list.getChildAt(row), row, row);
        }
        // The positive button hands the checked rows to the grid, and laidOut then waits until the
        // new cells are bound.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        laidOut(grid);
    }

    private void laidOut(RecyclerView grid) {
        // Waits up to 2000 ms until the grid is idle and has one child per adapter item. Only then
        // does findViewHolderForAdapterPosition return a holder for each position.
        phone.settle(2000, () -> !grid.isAnimating() && grid.getChildCount() == grid.getAdapter().getItemCount());
    }

    private AlbumPostActivity openPost(AlbumActivity album) {
        ArrayList<View> upload = new ArrayList<>();
        album.getWindow().getDecorView().findViewsWithText(upload, "上传", View.FIND_VIEWS_WITH_TEXT);
        upload.get(0).performClick();
        AlbumPostActivity post = (AlbumPostActivity) phone.follow(1000);
        RecyclerView grid = post.findViewById(R.id.recycler);
        laidOut(grid);
        // Worked through: rows 0 and 1 pick p0 and p1, deleting position 0 removes p0, and row 2
        // adds p2. The post therefore holds p1 then p2, the pair the send test expects with widths
        // 31 and 32.
        pick(grid, 0, 1);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_grid_delete).performClick();
        laidOut(grid);
        pick(grid, 2);
        ((EditText) post.findViewById(R.id.content_et)).setText("出游");
        return post;
    }

    @Test
    public void postsTwoPicturesAndAlbumShowsItFirst() throws Exception {
        AlbumActivity album = (AlbumActivity) phone.tapHomeCard();
        XListView list = album.findViewById(R.id.listview);
        // The album list must show its 8 rows before posting, so the later check for 8 rows
        // compares like with like.
        assertTrue(phone.settle(5000, () -> AlbumActivityTest.shown(list) == 8));
        AlbumPostActivity post = openPost(album);
        post.findViewById(R.id.send_album_btn).performClick();
        // The progress dialog is captured right after the click, before the upload ends, so its
        // bar can still be read after the screen closes.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(phone.settle(10000, post::isFinishing));
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.pb_filebrowser_uploading)).getProgress());
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());

        UsersPhoto saved = server.data.photos.get(10);
        assertEquals("出游", saved.getBeizhu());
        assertEquals(2, saved.getImages().size());
        for (int i = 0; i < 2; i++) {
            File file = pictures[i + 1];
            // Stripping the stub server's address from the stored URL leaves the key the upload
            // was saved under.
            String key = saved.getImages().get(i).getUrl().replace("http://localhost:18080/", "");
            assertArrayEquals(Files.readAllBytes(file.toPath()), server.objects.get(key));
            assertEquals(31 + i, saved.getImages().get(i).getWidth());
            assertEquals(20, saved.getImages().get(i).getHeight());
        }
        // The partner's phone must receive the add-album action within 5000 ms.
        assertEquals("{\"name\":\"action_add_album\"}", phone.told("860000000000102", 5000));
        assertEquals("出游", server.data.dongtai.get(server.data.dongtai.size() - 1).getContent());

        phone.back(album);
        // After going back, the album still shows 8 rows, and the new caption is in the first one.
        assertTrue(phone.settle(5000, () -> AlbumActivityTest.shown(list) == 8
                && "出游".equals(((TextView) AlbumActivityTest.row(list, 0).findViewById(R.id.content)).getText().toString())));
    }

    @Test
    public void failedSendSaysSoAndStays() throws Exception {
        AlbumPostActivity post = openPost((AlbumActivity) phone.tapHomeCard());
        // Stopping the server only after the post is composed makes the send the one step that
        // fails.
        server.stop();
        post.findViewById(R.id.send_album_btn).performClick();
        // The failure toast must appear within 20000 ms, and the post screen must stay open.
        assertTrue(phone.settle(20000, () -> "上传失败".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(post.isFinishing());
    }
}
