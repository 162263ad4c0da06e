package com.callezo.qixianmi;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.callezo.qixianmi.bean.User;
import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.module.main.home.product.ProductDetailActivity;
import com.callezo.qixianmi.module.main.my.collection.CollectionActivity;
import com.callezo.qixianmi.utils.Constants;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import shopserver.Shop;

import static com.callezo.qixianmi.Screens.*;
import static org.junit.Assert.*;

/** J47 favourites and batch un-collecting. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
    @Before
    public void setUp() {
        reset();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    /** The user collects the goods (through the shop's own call). */
    private static void collect(Shop.User u, int goodsId) {
        shop().call("app/collectGoods", Map.of("userId", "" + u.id, "goodsId", "" + goodsId), Collections.emptyMap());
    }

    private static List<Integer> favourites(Shop.User u) {
        synchronized (shop()) {
            return shop().favourites.stream().filter(f -> f.userId == u.id).map(f -> f.goodsId).collect(Collectors.toList());
        }
    }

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
        AppHost.logIn(u.phone, "123456");
        MainActivity main = main();
        tab(main, 4);
        main.findViewById(R.id.ll8).performClick();
        CollectionActivity c = next(CollectionActivity.class);
        RecyclerView rv = c.findViewById(R.id.rvCollection);
        AppHost.waitFor(() -> rows(rv) == 2);
        assertTrue(row(rv, 0).containsAll(List.of("有机小米", "19.9", "35.0")));
        assertTrue(row(rv, 1).containsAll(List.of("五常稻花香大米", "59.9", "89.0")));

        TextView edit = c.findViewById(R.id.tv_collection_edit);
        assertEquals("编辑", edit.getText().toString());
        edit.performClick();
        assertEquals("删除", edit.getText().toString());
        AppHost.waitFor(() -> ticks(rv) == 2);
        rowView(rv, 1).findViewById(R.id.cbCollection).performClick();
        edit.performClick();
        assertEquals("编辑", edit.getText().toString());
        AppHost.waitFor(() -> favourites(u).equals(List.of(3)) && rows(rv) == 1);
        assertTrue(row(rv, 0).contains("有机小米"));
        assertEquals(0, ticks(rv));
    }

    @Test
    public void noFavouritesThenOneThatOpensItsGoods() {
        Shop.User u = newUser();
        AppHost.logIn(u.phone, "123456");
        CollectionActivity c = start(CollectionActivity.class, null);
        AppHost.waitFor(() -> ShadowToast.showedToast("没有收藏"));
        collect(u, 2);
        RecyclerView rv = c.findViewById(R.id.rvCollection);
        pull(c.findViewById(R.id.srl_collection), 200);
        AppHost.waitFor(() -> rows(rv) == 1);

        // Delete with nothing ticked removes nothing.
        TextView edit = c.findViewById(R.id.tv_collection_edit);
        edit.performClick();
        edit.performClick();
        assertEquals(List.of(2), favourites(u));
        assertEquals(1, rows(rv));

        rowView(rv, 0).performClick();
        assertEquals(2, nextIntent(ProductDetailActivity.class).getIntExtra("productID", -1));
    }

    @Test
    public void aRefusedListShowsTheServersMessage() {
        // Logged in on the phone with an account the server does not know.
        Constants.Companion.setLogin(true);
        Constants.Companion.setUser(new Gson().fromJson("{\"id\":911998,\"username\":\"13911199998\"}", User.class));
        start(CollectionActivity.class, null);
        AppHost.waitFor(() -> ShadowToast.showedToast("用户未登录"));
    }
}
