/*
 * Drives the cart tab of the main screen against the in-process shop server and checks what it
 * shows and what it writes back. Each test starts from a logged-in user with two cart lines: 69.9
 * × 2 and 28.0 × 1. A test clicks views on the main screen, then compares the tab's labels with
 * the shop's cart list, read under the shop's lock. Totals follow from the ticked lines: both
 * lines come to 139.8 + 28 = 167.8. Checkout opens the confirm screen, and submitting there
 * empties the cart.
 */
package com.callezo.qixianmi;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.module.main.my.order.confirm.OrderConfirmActivity;
import com.callezo.qixianmi.module.main.my.order.pay.OrderPayActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import shopserver.Shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J22–J26: the cart tab. Lists are newest first: row 0 the millet (28.0 ×1), row 1 the rice (69.9 ×2). */
@RunWith(RobolectricTestRunner.class)
public class CartTest extends AppHost {
    private Shop.User user;
    private int rice;

    @Before
    public void setUp() {
        // A balance of 500 for the logged-in user; no test in this file spends it.
        user = loggedInUser(500);
        // Only the rice line's id is kept, so tests can delete that line on the server without
        // going through the screen. The millet line is added second and so sits in row 0.
        rice = cartLine(user, 1, 101, 2);
        cartLine(user, 3, 301, 1);
    }

    /** The main screen, turned to the cart tab. */
    private static MainActivity cartTab() {
        MainActivity main = main();
        tab(main, 3);
        return main;
    }

    private RecyclerView cart(MainActivity main) {
        // Row 1 is fetched once before the list is returned, so callers start with the second of
        // the two rows reached.
        RecyclerView list = main.findViewById(R.id.rvCart);
        row(list, 1);
        return list;
    }

    private static void tap(RecyclerView list, int row, int id) {
        row(list, row).findViewById(id).performClick();
        // A waitFor on a condition that is already true gives it one pass after the click.
        waitFor(() -> true);
    }

    private List<Integer> lines() {
        // Holds the shop lock, as every read and write of shop() in these tests does. Returns the
        // quantities of this user's lines in the shop's stored order.
        synchronized (shop()) {
            return shop().cart.stream().filter(c -> c.userId == user.id).map(c -> c.quantity).collect(Collectors.toList());
        }
    }

    @Test
    public void viewCart_showsEachLineWithPriceAndCount() {
        RecyclerView list = cart(cartTab());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(List.of("五常稻花香大米", "东北五常产区，当季新米，粒粒饱满", "5kg", "69.9", "89.0", "2"), texts(row(list, 1)));
        assertEquals(List.of("有机小米", "山西黄小米，熬粥香浓", "1kg", "28.0", "35.0", "1"), texts(row(list, 0)));
    }

    @Test
    public void companyUser_seesAndPaysTradePrices() {
        // The flag is set on the shop's user and then the user logs in again. The cart below shows
        // 62.0 per bag of rice, so 124 of the 149 total comes from that line.
        user.isCompany = 1;
        logIn(user.username, "123456");
        MainActivity main = cartTab();
        RecyclerView list = cart(main);
        assertEquals("62.0", ((TextView) row(list, 1).findViewById(R.id.tvPrice)).getText().toString());
        main.findViewById(R.id.cbAll).performClick();
        assertEquals("149", text(main, R.id.tvAmount));
    }

    @Test
    public void guest_seesAnEmptyCartAndCannotCheckOut() {
        loggedOut();
        MainActivity main = cartTab();
        RecyclerView list = main.findViewById(R.id.rvCart);
        assertEquals(0, list.getAdapter().getItemCount());
        main.findViewById(R.id.tvSubmit).performClick();
        assertNull(started());
        // Pulling to refresh with no user must still end with the layout back in its idle state,
        // or the wait below never ends.
        SmartRefreshLayout srl = tab(main, 3).findViewById(R.id.srl);
        pull(srl, 200);
        waitFor(() -> srl.getState() == RefreshState.None);
    }

    @Test
    public void selectItems_totalsTheTickedOnes() {
        MainActivity main = cartTab();
        RecyclerView list = cart(main);
        CheckBox all = main.findViewById(R.id.cbAll);
        tap(list, 1, R.id.cbCart);
        // Ticking only rice gives 2 × 69.9 = 139.8. Ticking millet as well makes every line
        // ticked, so the select-all box turns on by itself. Unticking rice leaves 28, shown
        // without a decimal.
        assertEquals("139.8", text(main, R.id.tvAmount));
        assertFalse(all.isChecked());
        tap(list, 0, R.id.cbCart);
        assertEquals("167.8", text(main, R.id.tvAmount));
        assertTrue(all.isChecked());
        tap(list, 1, R.id.cbCart);
        assertEquals("28", text(main, R.id.tvAmount));
        assertFalse(all.isChecked());
        all.performClick();
        assertEquals("167.8", text(main, R.id.tvAmount));
        // Select-all ticks the row boxes too; the wait lets the rice row catch up.
        waitFor(() -> ((CheckBox) row(list, 1).findViewById(R.id.cbCart)).isChecked());
        all.performClick();
        assertEquals("0", text(main, R.id.tvAmount));

        // A ticked line that leaves the cart elsewhere is not counted once the screen is back.
        tap(list, 1, R.id.cbCart);
        synchronized (shop()) {
            shop().cart.removeIf(c -> c.id == rice);
        }
        back(main);
        // Going back to the tab reloads the list, and the ticked line that is gone no longer
        // counts: the amount stays 0.
        waitFor(() -> rows(list) == 1);
        assertEquals("0", text(main, R.id.tvAmount));
    }

    @Test
    public void changeQuantity_savesItAndRetotals_neverBelowOne() {
        MainActivity main = cartTab();
        RecyclerView list = cart(main);
        View row = row(list, 1);
        tap(list, 1, R.id.cbCart);
        tap(list, 1, R.id.ivAdd);
        assertEquals("3", ((TextView) row.findViewById(R.id.tvCount)).getText().toString());
        // One add takes the count to 3, 3 × 69.9 = 209.7, and the new quantity is saved on the
        // server. Two subtracts bring it to 1 and 69.9.
        waitFor(() -> lines().contains(3) && text(main, R.id.tvAmount).equals("209.7"));
        tap(list, 1, R.id.ivSub);
        tap(list, 1, R.id.ivSub);
        waitFor(() -> lines().equals(List.of(1, 1)) && text(main, R.id.tvAmount).equals("69.9"));
        // At count 1 the minus icon shows its off state, and a further tap neither changes the
        // label nor sends a new quantity.
        assertEquals(R.mipmap.ic_sub_off, icon(row.findViewById(R.id.ivSub)));
        tap(list, 1, R.id.ivSub);
        assertEquals("1", ((TextView) row.findViewById(R.id.tvCount)).getText().toString());
        assertEquals(List.of(1, 1), lines());
    }

    @Test
    public void changeQuantity_failingAnswerShowsItsMessage() {
        RecyclerView list = cart(cartTab());
        // The line is removed only on the server, so the row stays on screen and the add request
        // fails with the server's message.
        synchronized (shop()) {
            shop().cart.removeIf(c -> c.id == rice);
        }
        tap(list, 1, R.id.ivAdd);
        toast("购物车中没有该商品");
    }

    @Test
    public void delete_tickedItems_thenAll() {
        MainActivity main = cartTab();
        RecyclerView list = cart(main);
        // The right-hand title button switches manage mode on: the delete bar appears and the
        // label changes.
        main.findViewById(R.id.tvRight).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llDelete).getVisibility());
        assertEquals("完成", text(main, R.id.tvRight));
        main.findViewById(R.id.tvDelete).performClick();
        waitFor(() -> true);
        // Deleting with nothing ticked removes no line.
        assertEquals(2, lines().size());
        tap(list, 0, R.id.cbCart);
        main.findViewById(R.id.tvDelete).performClick();
        // Deleting the ticked millet row leaves only the rice line, with quantity 2.
        waitFor(() -> lines().equals(List.of(2)) && list.getAdapter().getItemCount() == 1);
        assertEquals("五常稻花香大米", ((TextView) row(list, 0).findViewById(R.id.tvTitle)).getText().toString());
        main.findViewById(R.id.tvDeleteAll).performClick();
        waitFor(() -> lines().isEmpty() && list.getAdapter().getItemCount() == 0);
        main.findViewById(R.id.tvRight).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.llDelete).getVisibility());
        assertEquals("管理", text(main, R.id.tvRight));
    }

    @Test
    public void checkOut_opensTheOrderWithTheTickedItems_andEmptiesTheCartOnSubmit() {
        address(user, NINGBO, "张三", "13912345678", "中山西路张三", true);
        MainActivity main = cartTab();
        RecyclerView list = cart(main);
        main.findViewById(R.id.tvSubmit).performClick();
        // Submitting with nothing ticked opens no screen.
        assertNull(started());
        main.findViewById(R.id.cbAll).performClick();
        main.findViewById(R.id.tvSubmit).performClick();
        OrderConfirmActivity confirm = (OrderConfirmActivity) startNext();
        List<String> seen = texts(confirm.findViewById(R.id.llProducts));
        assertTrue(seen.toString(), seen.containsAll(List.of("五常稻花香大米", "有机小米", "2", "1")));
        // Lines from the cart come without the count stepper that the confirm screen hides here.
        assertEquals(View.GONE, confirm.findViewById(R.id.llCount).getVisibility());
        // 184.8 is 17.0 above the 167.8 of goods, so it includes freight.
        waitFor(() -> ((TextView) confirm.findViewById(R.id.tvAmount1)).getText().toString().equals("￥184.8"));
        confirm.findViewById(R.id.tvSubmit).performClick();
        assertTrue(startNext() instanceof OrderPayActivity);
        // Submitting the order removes the ordered lines from the cart, and the cart tab's list
        // follows.
        waitFor(() -> lines().isEmpty() && list.getAdapter().getItemCount() == 0);
    }
}
