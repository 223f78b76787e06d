/*
 * One Robolectric test covers the discover tab's shop list, the chosen shop's product list and a
 * product's web page. Shops come from a fixture on the stub server. The test checks that a
 * pull-down reload takes the server's current first page, that scrolling to the footer loads the
 * next page, and that the footer then reads "没有更多了". It then checks that a product opens its page
 * on the local server, and that the page's back button goes back in history before finishing. The
 * helpers find the RecyclerView and SwipeRefreshLayout inside the list wrapper's first child. They
 * also bind rows through the adapter and end the spinner animation by reflection.
 */
package com.valrimex.xql.activity;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrimex.stub.server.StubServer;
import com.valrimex.xql.Phone;
import com.valrimex.xql.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShoppingActivityTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** The RecyclerView inside a RefreshRecyclerView. */
    private static RecyclerView list(View v) {
        // The wrapper's first child holds the RecyclerView among its own children.
        ViewGroup swipe = (ViewGroup) ((ViewGroup) v).getChildAt(0);
        for (int i = 0; ; i++) {
            if (swipe.getChildAt(i) instanceof RecyclerView) {
                return (RecyclerView) swipe.getChildAt(i);
            }
        }
    }

    /** The text each item row shows in the view with this id, footer left out. */
    @SuppressWarnings("unchecked")
    private static Set<String> rows(RecyclerView rv, int id) {
        Set<String> texts = new LinkedHashSet<>();
        RecyclerView.Adapter adapter = rv.getAdapter();
        // The last adapter item is the footer, so it is left out; a LinkedHashSet keeps row order
        // but would merge two rows with the same text.
        for (int i = 0; i < adapter.getItemCount() - 1; i++) {
            // Holders are created and bound straight from the adapter, so off-screen rows are read
            // too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            texts.add(((TextView) holder.itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Scrolls to the footer; the text it shows once laid out. */
    private static String footer(Phone phone, RecyclerView rv) {
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        // The condition never holds, so the call just waits its 100 ms for layout after the
        // scroll.
        phone.settle(100, () -> false);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1);
        // Null when the footer has not been laid out, which makes the polling caller try again.
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.view_footer_text)).getText().toString();
    }

    @Test
    public void shopsPageAndRefreshThenProductOpensItsPage() throws Exception {
        server = Phone.server(new File("src/test/resources/shopping/shops.json"));
        Phone phone = new Phone("860000000000009");
        Activity shopping = phone.discover(R.id.rl_discover_shopping);
        View refresh = shopping.findViewById(R.id.recycler_view);
        RecyclerView rv = list(refresh);
        // 9 is the first page of 8 shops plus the footer.
        assertTrue(phone.settle(5000, () -> rv.getAdapter().getItemCount() == 9));
        // The first shop is removed before the pull, so the reloaded page starts at 店铺2 and now
        // reaches 店铺9.
        server.data.shops.remove(0);
        Phone.pullDown(refresh);
        endSpinnerAnimation(refresh);
        assertTrue(phone.settle(5000, () -> !refreshing(refresh) && rows(rv, R.id.tv_item_shopping_name).contains("店铺9")));
        assertEquals("店铺2", rows(rv, R.id.tv_item_shopping_name).iterator().next());
        assertEquals(8, rows(rv, R.id.tv_item_shopping_name).size());
        // After the reload the list is replaced, not appended to, so it still has 8 shops plus the
        // footer.
        assertEquals(9, rv.getAdapter().getItemCount());

        // Scrolling to the footer at position 8 loads the next page, giving 9 shops plus the
        // footer.
        rv.scrollToPosition(8);
        assertTrue(phone.settle(5000, () -> rv.getAdapter().getItemCount() == 10));
        assertEquals(9, rows(rv, R.id.tv_item_shopping_name).size());
        assertTrue(phone.settle(5000, () -> "没有更多了".equals(footer(phone, rv))));

        rv.scrollToPosition(0);
        phone.settle(200, () -> false);
        // Position 1 is clicked after scrolling back to the top so its holder is laid out.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity multi = phone.follow(5000);
        View productsRefresh = multi.findViewById(R.id.multi_recycler_view);
        RecyclerView products = list(productsRefresh);
        // 3 is two products plus the footer, and the same count after the pull shows the reload
        // did not duplicate rows.
        assertTrue(phone.settle(5000, () -> products.getAdapter().getItemCount() == 3));
        Phone.pullDown(productsRefresh);
        endSpinnerAnimation(productsRefresh);
        assertTrue(phone.settle(5000, () -> !refreshing(productsRefresh)));
        assertEquals(3, products.getAdapter().getItemCount());
        assertEquals("[手写明信片, 情侣抱枕]", rows(products, R.id.multishopp_name).toString());
        assertEquals("[¥ 12.5, ¥ 59.0]", rows(products, R.id.multishopp_price).toString());

        products.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity web = phone.follow(5000);
        WebView page = (WebView) web.findViewById(R.id.webview);
        // The product page is loaded from the local stub server.
        assertEquals("http://localhost:18080/item/1", shadowOf(page).getLastLoadedUrl());
        // the shop's page loads, then the user follows a link in it
        shadowOf(page).pushEntryToHistory("http://localhost:18080/item/1");
        shadowOf(page).pushEntryToHistory("http://localhost:18080/item/1/detail");
        // With two history entries, the first back goes back one page and keeps the activity open;
        // the second, with no history left, finishes it.
        web.findViewById(R.id.webview_back).performClick();
        assertFalse(web.isFinishing());
        assertFalse(page.canGoBack());
        web.findViewById(R.id.webview_back).performClick();
        assertTrue(web.isFinishing());
    }

    /** The pulled spinner's animation ends as on a phone's next frames (Robolectric draws none). */
    private static void endSpinnerAnimation(View refresh) throws Exception {
        ViewGroup swipe = (ViewGroup) ((ViewGroup) refresh).getChildAt(0);
        // onAnimationEnd is a protected View method, so it is reached by reflection and made
        // accessible.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // The spinner is whichever of the first two children is not the RecyclerView.
        end.invoke(swipe.getChildAt(0) instanceof RecyclerView ? swipe.getChildAt(1) : swipe.getChildAt(0));
    }

    private static boolean refreshing(View refresh) {
        // The refresh wrapper's first child is the SwipeRefreshLayout whose state is read.
        return ((android.support.v4.widget.SwipeRefreshLayout) ((ViewGroup) refresh).getChildAt(0)).isRefreshing();
    }
}
