/*
 * Tests the favourites screen against the in-process shop. Each test sets up favourites through
 * the shop's own call or its data, opens the screen, and then checks the rows, the tick boxes and
 * what is left in the shop. One test covers a guest, another an account the server does not know.
 * The favourites helper takes the shop's monitor before reading, and every wait polls a condition
 * over the list.
 */
package com.callezo.qixianmi;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.callezo.qixianmi.module.main.home.product.ProductDetailActivity;
import com.callezo.qixianmi.module.main.my.collection.CollectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import shopserver.Shop;

import static org.junit.Assert.*;

/** J47 favourites and batch un-collecting. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest extends AppHost {
    /** The user collects the goods (through the shop's own call). */
    private static void collect(Shop.User u, int goodsId) {
        // Goes through the same app call the screen's collect action uses, passing name and value
        // pairs, so the shop records the favourite the way it records a real one.
        call("app/collectGoods", "userId", u.id, "goodsId", goodsId);
    }

    private static List<Integer> favourites(Shop.User u) {
        // Holds the shop object's monitor while streaming, so this read does not interleave with
        // other code that locks the same object. The filter and map keep list order, so equals
        // checks order as well as content.
        synchronized (shop()) {
            return shop().favourites.stream().filter(f -> f.userId == u.id).map(f -> f.goodsId).collect(Collectors.toList());
        }
    }

    /**
     * Only counts children the RecyclerView has attached, not every adapter item. With two short
     * rows both are attached, so a count of 2 means every row shows its box.
     */
    private static int ticks(RecyclerView rv) {
        int shown = 0;
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (rv.getChildAt(i).findViewById(R.id.cbCollection).getVisibility() == View.VISIBLE) shown++;
        }
        return shown;
    }

    @Test
    public void unCollectFromMyFavourites() {
        Shop.User u = newUser();
        collect(u, 1);
        collect(u, 3);
        logIn(u.phone, u.password);
        CollectionActivity c = (CollectionActivity) fromMyTab(R.id.ll8);
        RecyclerView rv = c.findViewById(R.id.rvCollection);
        waitFor(() -> rows(rv) == 2);
        assertTrue(texts(row(rv, 0)).containsAll(List.of("有机小米", "19.9", "35.0")));
        assertTrue(texts(row(rv, 1)).containsAll(List.of("五常稻花香大米", "59.9", "89.0")));

        TextView edit = c.findViewById(R.id.tv_collection_edit);
        assertEquals("编辑", edit.getText().toString());
        edit.performClick();
        assertEquals("删除", edit.getText().toString());
        waitFor(() -> ticks(rv) == 2);
        // Row 1 holds goods 1 because row 0 shows goods 3's name. Ticking it and tapping the label
        // again leaves exactly [3] in the shop.
        row(rv, 1).findViewById(R.id.cbCollection).performClick();
        edit.performClick();
        assertEquals("编辑", edit.getText().toString());
        waitFor(() -> favourites(u).equals(List.of(3)) && rows(rv) == 1);
        assertTrue(texts(row(rv, 0)).contains("有机小米"));
        // Once the delete finishes, the boxes are hidden again on the row that stays.
        assertEquals(0, ticks(rv));
    }

    @Test
    public void noFavouritesThenOneThatOpensItsGoods() {
        Shop.User u = loggedInUser();
        CollectionActivity c = open(CollectionActivity.class, null);
        // The shop has nothing collected yet, so the first load reports an empty list. The goods
        // collected next only appear after the pull refreshes the list.
        toast("没有收藏");
        collect(u, 2);
        RecyclerView rv = c.findViewById(R.id.rvCollection);
        pull(c.findViewById(R.id.srl_collection), 200);
        waitFor(() -> rows(rv) == 1);

        // Delete with nothing ticked removes nothing.
        TextView edit = c.findViewById(R.id.tv_collection_edit);
        // The first tap enters edit mode. The second deletes with no box ticked.
        edit.performClick();
        edit.performClick();
        assertEquals(List.of(2), favourites(u));
        assertEquals(1, rows(rv));

        row(rv, 0).performClick();
        assertOpens(ProductDetailActivity.class, "productID", 2, nextIntent());
    }

    @Test
    public void aFailedLoadMoreThenTickScrollAndDelete() {
        Shop.User u = newUser();
        LocalDateTime now = LocalDateTime.now();
        // Twelve pre-sale goods with ids 9100 to 9111, each open from now until a day later, so
        // the list needs two pages: 10 rows, then 2.
        for (int i = 0; i < 12; i++) collect(u, presell(9100 + i, "米" + i, now, now.plusDays(1)).id);
        logIn(u.phone, u.password);
        CollectionActivity c = open(CollectionActivity.class, null);
        RecyclerView rv = c.findViewById(R.id.rvCollection);
        waitFor(() -> rows(rv) == 10);
        loadMoreAfterAFailure(c.findViewById(R.id.srl_collection), rv);
        waitFor(() -> rows(rv) == 12);
        // The tick of the first row, scrolled away, shows on no row that reuses its view.
        TextView edit = c.findViewById(R.id.tv_collection_edit);
        edit.performClick();
        row(rv, 0).findViewById(R.id.cbCollection).performClick();
        // Scrolls 60 px at a time until the end. At each step every attached row's box must be
        // checked exactly when its adapter position is 0, so a recycled view that keeps the first
        // row's tick fails.
        while (rv.canScrollVertically(1)) {
            rv.scrollBy(0, 60);
            for (int i = 0; i < rv.getChildCount(); i++) {
                View v = rv.getChildAt(i);
                assertEquals(rv.getChildAdapterPosition(v) == 0, ((CheckBox) v.findViewById(R.id.cbCollection)).isChecked());
            }
        }
        // Deleting it loads the list again from its first page.
        edit.performClick();
        // The ticked first row is goods 9111, the newest collected. After the delete, 11
        // favourites remain and the list goes back to a single first page of 10.
        waitFor(() -> favourites(u).size() == 11 && !favourites(u).contains(9111) && rows(rv) == 10);
    }

    @Test
    public void aRefusedListShowsTheServersMessage() {
        // The server refuses the list, and the screen shows the refusal's own message as a toast.
        unknownAccount();
        open(CollectionActivity.class, null);
        toast("用户未登录");
    }
}
