/*
 * Walks the mine tab's feedback, help and about entries on the paired-phone setup from Couple.
 * Feedback is submitted twice: a two-character message is refused and the screen stays, while a
 * longer one closes the screen. The longer message lands on the server as a single entry, prefixed
 * with this user's id and a colon. Help and about then run from one loop over a table of entry,
 * back button and expected text.
 */
package com.valrimex.xql.activity;

import android.app.Activity;
import android.widget.EditText;

import com.valrimex.xql.Couple;
import com.valrimex.xql.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest extends Couple {

    @Test
    public void feedbackHelpAndAboutFromTheMineTab() {
        Activity main = start();
        assertEquals(MainActivity.class, main.getClass());
        main.findViewById(R.id.btn_tab_mine).performClick();

        main.findViewById(R.id.rl_mine_feedback).performClick();
        Activity feedback = phone.follow(5000);
        EditText message = (EditText) feedback.findViewById(R.id.et_feedback_message);
        message.setText("好的");
        feedback.findViewById(R.id.btn_feedback_submit).performClick();
        // Two characters fall under the five-character minimum that the toast names, so nothing is
        // sent.
        assertEquals("请输入5个字以上的内容！", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        message.setText("界面很好看，谢谢");
        feedback.findViewById(R.id.btn_feedback_submit).performClick();
        assertTrue(phone.settle(5000, feedback::isFinishing));
        assertEquals("感谢您宝贵的意见，我们会尽快处理！", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(ME + ":界面很好看，谢谢"), server.data.feedback);

        // Each row holds the entry on the mine tab, that page's back button, and the string
        // resource its text must contain.
        int[][] pages = {{R.id.rl_mine_help, R.id.iv_help_back, R.string.text_help_content},
                {R.id.rl_mine_about, R.id.iv_about_back, R.string.text_about_content}};
        String text = null;
        for (int[] page : pages) {
            // Makes main the front screen again before each click, because the previous page has
            // just been closed.
            phone.setTop(main);
            main.findViewById(page[0]).performClick();
            Activity screen = phone.follow(5000);
            text = shadowOf(screen.getWindow().getDecorView()).innerText();
            assertTrue(text, text.contains(screen.getString(page[2])));
            screen.findViewById(page[1]).performClick();
            assertTrue(screen.isFinishing());
        }
        // text holds the last page visited, the about page, which must also show the app name and
        // the version.
        assertTrue(text.contains("小情侣") && text.contains("版本号：1.0"));
    }
}
