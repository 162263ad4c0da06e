package com.callezo.qixianmi;

import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.module.main.my.order.confirm.OrderConfirmActivity;
import com.callezo.qixianmi.module.main.my.order.pay.OrderPayActivity;
import com.callezo.qixianmi.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import shopserver.Shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22–J26: the cart tab. Lists are newest first: row 0 the millet (28.0 ×1), row 1 the rice (69.9 ×2). */
@RunWith(RobolectricTestRunner.class)
public class CartTest {
    private Shop.User user;
    private int rice;

    @Before
    public void setUp() {
        user = Checkout.newUser(500);
        rice = Checkout.cartLine(user, 1, 101, 2);
        Checkout.cartLine(user, 3, 301, 1);
    }

    @After
    public void tearDown() {
        Checkout.closeAll();
    }

    private RecyclerView cart(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.rvCart);
        Checkout.row(list, 1);
        return list;
    }

    private static void tap(RecyclerView list, int row, int id) {
        Checkout.row(list, row).findViewById(id).performClick();
        AppHost.waitFor(() -> true);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private List<Integer> lines() {
        synchronized (Checkout.shop()) {
            return Checkout.shop().cart.stream().filter(c -> c.userId == user.id).map(c -> c.quantity).collect(Collectors.toList());
        }
    }

    @Test
    public void viewCart_showsEachLineWithPriceAndCount() {
        RecyclerView list = cart(Checkout.main(3));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(List.of("五常稻花香大米", "东北五常产区，当季新米，粒粒饱满", "5kg", "69.9", "89.0", "2"), AppHost.texts(Checkout.row(list, 1)));
        assertEquals(List.of("有机小米", "山西黄小米，熬粥香浓", "1kg", "28.0", "35.0", "1"), AppHost.texts(Checkout.row(list, 0)));
    }

    @Test
    public void companyUser_seesAndPaysTradePrices() {
        user.isCompany = 1;
        AppHost.logIn(user.username, "123456");
        MainActivity main = Checkout.main(3);
        RecyclerView list = cart(main);
        assertEquals("62.0", ((TextView) Checkout.row(list, 1).findViewById(R.id.tvPrice)).getText().toString());
        main.findViewById(R.id.cbAll).performClick();
        assertEquals("149", text(main, R.id.tvAmount));
    }

    @Test
    public void guest_seesAnEmptyCartAndCannotCheckOut() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Constants.Companion.setLogin(false);
        Constants.Companion.setUser(null);
        MainActivity main = Checkout.main(3);
        RecyclerView list = main.findViewById(R.id.rvCart);
        assertEquals(0, list.getAdapter().getItemCount());
        main.findViewById(R.id.tvSubmit).performClick();
        assertTrue(Checkout.nothingStarted());
    }

    @Test
    public void selectItems_totalsTheTickedOnes() {
        MainActivity main = Checkout.main(3);
        RecyclerView list = cart(main);
        CheckBox all = main.findViewById(R.id.cbAll);
        tap(list, 1, R.id.cbCart);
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
        AppHost.waitFor(() -> ((CheckBox) Checkout.row(list, 1).findViewById(R.id.cbCart)).isChecked());
        all.performClick();
        assertEquals("0", text(main, R.id.tvAmount));
    }

    @Test
    public void changeQuantity_savesItAndRetotals_neverBelowOne() {
        MainActivity main = Checkout.main(3);
        RecyclerView list = cart(main);
        View row = Checkout.row(list, 1);
        tap(list, 1, R.id.cbCart);
        tap(list, 1, R.id.ivAdd);
        assertEquals("3", ((TextView) row.findViewById(R.id.tvCount)).getText().toString());
        AppHost.waitFor(() -> lines().contains(3) && text(main, R.id.tvAmount).equals("209.7"));
        tap(list, 1, R.id.ivSub);
        tap(list, 1, R.id.ivSub);
        AppHost.waitFor(() -> lines().equals(List.of(1, 1)) && text(main, R.id.tvAmount).equals("69.9"));
        assertEquals(R.mipmap.ic_sub_off, shadowOf(((ImageView) row.findViewById(R.id.ivSub)).getDrawable()).getCreatedFromResId());
        tap(list, 1, R.id.ivSub);
        assertEquals("1", ((TextView) row.findViewById(R.id.tvCount)).getText().toString());
        assertEquals(List.of(1, 1), lines());
    }

    @Test
    public void changeQuantity_failingAnswerShowsItsMessage() {
        RecyclerView list = cart(Checkout.main(3));
        synchronized (Checkout.shop()) {
            Checkout.shop().cart.removeIf(c -> c.id == rice);
        }
        tap(list, 1, R.id.ivAdd);
        Checkout.toast("购物车中没有该商品");
    }

    @Test
    public void delete_tickedItems_thenAll() {
        MainActivity main = Checkout.main(3);
        RecyclerView list = cart(main);
        main.findViewById(R.id.tvRight).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llDelete).getVisibility());
        assertEquals("完成", text(main, R.id.tvRight));
        main.findViewById(R.id.tvDelete).performClick();
        AppHost.waitFor(() -> true);
        assertEquals(2, lines().size());
        tap(list, 0, R.id.cbCart);
        main.findViewById(R.id.tvDelete).performClick();
        AppHost.waitFor(() -> lines().equals(List.of(2)) && list.getAdapter().getItemCount() == 1);
        assertEquals("五常稻花香大米", ((TextView) Checkout.row(list, 0).findViewById(R.id.tvTitle)).getText().toString());
        main.findViewById(R.id.tvDeleteAll).performClick();
        AppHost.waitFor(() -> lines().isEmpty() && list.getAdapter().getItemCount() == 0);
        main.findViewById(R.id.tvRight).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.llDelete).getVisibility());
        assertEquals("管理", text(main, R.id.tvRight));
    }

    @Test
    public void checkOut_opensTheOrderWithTheTickedItems_andEmptiesTheCartOnSubmit() {
        Checkout.address(user, "张三", "13912345678", true);
        MainActivity main = Checkout.main(3);
        RecyclerView list = cart(main);
        main.findViewById(R.id.tvSubmit).performClick();
        assertTrue(Checkout.nothingStarted());
        main.findViewById(R.id.cbAll).performClick();
        main.findViewById(R.id.tvSubmit).performClick();
        OrderConfirmActivity confirm = (OrderConfirmActivity) Checkout.next();
        List<String> seen = AppHost.texts(confirm.findViewById(R.id.llProducts));
        assertTrue(seen.toString(), seen.containsAll(List.of("五常稻花香大米", "有机小米", "2", "1")));
        assertEquals(View.GONE, confirm.findViewById(R.id.llCount).getVisibility());
        AppHost.waitFor(() -> ((TextView) confirm.findViewById(R.id.tvAmount1)).getText().toString().equals("￥184.8"));
        confirm.findViewById(R.id.tvSubmit).performClick();
        assertTrue(Checkout.next() instanceof OrderPayActivity);
        AppHost.waitFor(() -> lines().isEmpty() && list.getAdapter().getItemCount() == 0);
    }
}
