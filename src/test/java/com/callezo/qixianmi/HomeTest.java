/*
 * Tests the home tab, product search and the event quiz that leads to a cent-price order. Each
 * test drives real activities and reads their views, the started intents and the shop's orders and
 * attempts. Some tests first change the shop (pre-sales, an empty category, no event) or log in as
 * a company account, then check what the screens show. One test holds RxJava IO work in a queue so
 * the home answer arrives after its view is gone. The answer helper starts the quiz only when
 * needed, so it can be called again on the same quiz.
 */
package com.callezo.qixianmi;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.module.main.home.SearchActivity;
import com.callezo.qixianmi.module.main.home.answer.AnswerActivity;
import com.callezo.qixianmi.module.main.home.product.ProductDetailActivity;
import com.callezo.qixianmi.module.main.information.InformationDetailActivity;
import com.callezo.qixianmi.module.main.my.account.LogInActivity;
import com.callezo.qixianmi.module.main.my.order.confirm.OrderConfirmActivity;
import com.callezo.qixianmi.module.main.my.order.pay.OrderPayActivity;
import com.sunfusheng.marqueeview.MarqueeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import shopserver.Shop;

import static org.junit.Assert.*;

/** Home (J10), search (J11) and the quiz into the cent-price purchase (J14). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppHost {
    // J10: a guest browses the home screen: banners, news ticker, pre-sale pager, event card, categories and goods.
    @Test
    public void browseHome() {
        // One flattened text list of the whole screen is checked for each expected string, and the
        // message names the missing string.
        MainActivity main = launch();
        List<String> screen = screen(main);
        List<String> presell = texts(main.findViewById(R.id.vp_presell_list));
        for (String s : new String[]{"今年秋收新米即将上市", "秋收新米预售", "¥79.0", "¥99.0", "库存剩余50", "预售结束时间:", "2030-12-31 23:59:59",
                "答题抢购：9.9元珍珠米", "共3道", "9.9", "答题抢购", "大米", "杂粮", "五常稻花香大米", "￥69.9", "89.0", "东北珍珠米", "￥45.8"}) {
            assertTrue(s + " in " + screen, screen.contains(s));
        }
        // The second category's goods are absent here and only show after its tab is selected
        // below.
        assertFalse(screen.contains("有机小米"));
        // Two banner pages and two indicator dots, so the dot count follows the banner count. The
        // second pager has one page.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.vpAD)).getAdapter().getCount());
        assertEquals(2, ((LinearLayout) main.findViewById(R.id.llPoints)).getChildCount());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vpAD2)).getAdapter().getCount());

        RecyclerView grid = main.findViewById(R.id.rvProduct);
        ((TabLayout) main.findViewById(R.id.tl_classify)).getTabAt(1).select();
        waitFor(() -> texts(grid).contains("有机小米"));
        // A grid row reads as category, name, description, price, original price and buy label, in
        // that order.
        assertEquals(List.of("杂粮", "有机小米", "山西黄小米，熬粥香浓", "￥28.0", "35.0", "购买"), texts(grid));

        row(grid, 0).performClick();
        assertOpens(ProductDetailActivity.class, "productID", 3, started());
        ((MarqueeView) main.findViewById(R.id.mv)).getCurrentView().performClick();
        assertOpens(InformationDetailActivity.class, "informationID", 1, started());
        row(main.findViewById(R.id.rv_preSell_list), 0).performClick();
        assertOpens(ProductDetailActivity.class, "productID", 4, started());

        // Back from another tab, the pre-sale page shows its one product once.
        tab(main, 4);
        tab(main, 0);
        assertEquals(presell, texts(main.findViewById(R.id.vp_presell_list)));
    }

    // J10 rules: a company account sees trade prices; the pre-sale pager tells each window apart; an empty category says so.
    @Test
    public void homeRules() {
        LocalDateTime now = LocalDateTime.now();
        // One pre-sale opens tomorrow and one ended yesterday, so the list shows both the
        // not-yet-open and the ended window.
        presell(9101, "早稻预售", now.plusDays(1), now.plusDays(2));
        presell(9102, "晚稻预售", now.minusDays(2), now.minusDays(1));
        Shop.Category empty = new Shop.Category();
        empty.id = 9103;
        empty.classifyName = "空分类";
        added(shop().categories, empty);
        // A company account gets trade prices, such as 62.0 against the 69.9 a guest sees for the
        // same rice.
        loggedInCompany();

        MainActivity main = launch();
        RecyclerView grid = main.findViewById(R.id.rvProduct);
        assertEquals(List.of("大米", "五常稻花香大米", "东北五常产区，当季新米，粒粒饱满", "￥62.0", "89.0", "购买",
                "大米", "东北珍珠米", "圆粒珍珠米，软糯香甜", "￥41.0", "59.0", "购买"), texts(grid));

        List<String> presell = texts(main.findViewById(R.id.rv_preSell_list));
        // Formatted with the same pattern the app shows, so the open time can be compared as text.
        String begin = now.plusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // The upcoming item shows an opening label followed by its time. The ended item shows only
        // its ended label, with no time.
        assertEquals(List.of("早稻预售", "¥79.0", "¥99.0", "库存剩余10", "预售开启时间:", begin,
                "晚稻预售", "¥79.0", "¥99.0", "库存剩余10", "预售已结束"), presell);

        TabLayout tabs = main.findViewById(R.id.tl_classify);
        // The added category has no goods, so selecting its tab gives only the empty-category
        // toast and clears the grid.
        assertEquals("没有产品", toastOf(() -> tabs.getTabAt(2).select()));
        waitFor(() -> texts(grid).isEmpty());

        // The tab is left before the home answer arrives: the answer finds no view and is let go (no crash).
        tab(main, 4);
        Deque<Runnable> held = new ArrayDeque<>();
        List<Throwable> crashes = new ArrayList<>();
        // Every IO task is pushed onto the deque instead of run, so the home request stays
        // pending. The error handler collects any error RxJava cannot deliver instead of letting
        // it be thrown.
        RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.from(held::push));
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            tab(main, 0);
            tab(main, 4);
            while (!held.isEmpty()) held.pop().run();
            waitFor(() -> true);
        } finally {
            // Resetting in finally puts back the default schedulers and error handler even when an
            // assertion above fails, so later tests are not left with held work.
            RxJavaPlugins.reset();
        }
        assertEquals(List.of(), crashes);

        // No running event: the server sends an empty array, the goods still show and the event card stays hidden.
        Shop.Event event = shop().event;
        // With no event in the shop, the home answer carries an empty event array. undo is given
        // the step that puts the event back.
        shop().event = null;
        undo(() -> shop().event = event);
        // A new main activity is needed so the home screen loads again without the event.
        MainActivity noEvent = main();
        assertEquals(View.GONE, noEvent.findViewById(R.id.llEvent).getVisibility());
    }

    // J11: search from home, search again inside, open a result.
    @Test
    public void searchGoods() {
        MainActivity main = launch();
        EditText search = main.findViewById(R.id.etSearchProduct);
        search.setText("米");
        // The search runs from the keyboard's search action, not from a button.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchActivity found = (SearchActivity) startNext();
        RecyclerView list = found.findViewById(R.id.rvSearch);
        // The search for that character matches four goods, and the rows show guest prices.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        List<String> rows = texts(list);
        assertTrue(rows.toString(), rows.containsAll(List.of("五常稻花香大米", "69.9", "89.0", "东北珍珠米", "45.8", "有机小米", "28.0", "秋收新米预售", "79.0")));

        EditText again = found.findViewById(R.id.etSearchProduct);
        again.setText("小米");
        again.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("杂粮", "有机小米", "山西黄小米，熬粥香浓", "28.0", "35.0", "购买"), texts(list));
        // The click goes on the row's inner parent layout rather than the row view.
        row(list, 0).findViewById(R.id.llParent).performClick();
        assertOpens(ProductDetailActivity.class, "productID", 3, started());
    }

    // J11 rules: empty text on both screens, no match, and the trade price for a company account.
    @Test
    public void searchRules() {
        loggedInCompany();
        MainActivity main = launch();
        EditText search = main.findViewById(R.id.etSearchProduct);
        // An empty query only toasts, and no activity is started.
        assertEquals("请输入搜索内容", toastOf(() -> search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)));
        assertNull(started());

        search.setText("五常");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Activity found = startNext();
        RecyclerView list = found.findViewById(R.id.rvSearch);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The search result also shows the company's trade price.
        assertTrue(texts(list).contains("62.0"));

        EditText again = found.findViewById(R.id.etSearchProduct);
        again.setText("");
        assertEquals("请输入搜索内容", toastOf(() -> again.onEditorAction(EditorInfo.IME_ACTION_SEARCH)));
        again.setText("黑米");
        assertEquals("未找到商品", toastOf(() -> again.onEditorAction(EditorInfo.IME_ACTION_SEARCH)));
        // The adapter is already empty when the no-match toast is read, before any wait.
        assertEquals(0, list.getAdapter().getItemCount());
        waitFor(() -> texts(list).isEmpty());

        // Twelve matches: a load-more that fails ends its indicator, and the next one brings page two.
        for (int i = 0; i < 8; i++) presell(9110 + i, "新米" + i, LocalDateTime.now(), LocalDateTime.now().plusDays(1));
        again.setText("米");
        again.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> rows(list) == 10);
        loadMoreAfterAFailure(found.findViewById(R.id.srl), list);
        waitFor(() -> rows(list) == 12);
    }

    // J14: from the home event card, answer the quiz, open the goods at the cent price and order it at that price.
    @Test
    public void quizIntoCentPurchase() {
        Shop.User u = newUser();
        // The new user's default address is what the order confirm screen shows.
        address(u, NINGBO, "张三", u.phone, "中山西路8号", true);
        logIn(u.phone, u.password);
        MainActivity main = launch();
        main.findViewById(R.id.tvAnswer).performClick();
        Activity quiz = startNext();
        assertTrue(quiz instanceof AnswerActivity);
        waitFor(() -> "答题抢购：9.9元珍珠米".equals(text(quiz, R.id.tvTitle)));
        // A, C, B is the combination the quiz accepts. quizRules shows A, C, C refused.
        answer(quiz, "A", "C", "B");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The dialog's detail button opens the goods and finishes the quiz.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDetail).performClick();
        assertTrue(quiz.isFinishing());

        Activity product = startNext();
        waitFor(() -> "东北珍珠米".equals(text(product, R.id.tvProduct)));
        // Opened at the cent price, the product shows its cent label and hides the add-to-cart
        // button.
        assertEquals(View.VISIBLE, product.findViewById(R.id.tvCent).getVisibility());
        assertEquals(View.GONE, product.findViewById(R.id.tvCart).getVisibility());
        product.findViewById(R.id.tvBuy).performClick();
        Activity confirm = startNext();
        assertTrue(confirm instanceof OrderConfirmActivity);
        waitFor(() -> "张三".equals(text(confirm, R.id.tvName)));
        confirm.findViewById(R.id.tvSubmit).performClick();
        assertOpens(OrderPayActivity.class, nextIntent());
        // Reads the newest order in the shop. It must belong to this user, have type 1 and carry
        // the 9.9 event price, and the attempt must now be marked as bought.
        Shop.Order order = shop().orders.get(shop().orders.size() - 1);
        assertEquals(u.id, order.account_id);
        assertEquals(1, order.type);
        assertEquals(9.9, order.orderInfoList.get(0).goodsPrice, 0.001);
        assertEquals(1, attempt(u).isBuy);
    }

    // J14 rules: a guest must log in; every question needs an answer; a wrong answer is refused; after a right answer
    // the card leads straight to the cent price and the quiz is closed; after buying, the card says so.
    @Test
    public void quizRules() {
        Activity guestQuiz = open(AnswerActivity.class, null);
        waitFor(() -> "答题抢购：9.9元珍珠米".equals(text(guestQuiz, R.id.tvTitle)));
        guestQuiz.findViewById(R.id.tvStart).performClick();
        // A guest tapping start is sent to the login screen instead of the questions.
        assertOpens(LogInActivity.class, started());

        Shop.User u = loggedInUser();
        Activity quiz = open(AnswerActivity.class, null);
        waitFor(() -> "答题抢购：9.9元珍珠米".equals(text(quiz, R.id.tvTitle)));
        // Two picks for three questions give the incomplete-answer toast.
        assertEquals("还有未选择项", toastOf(() -> answer(quiz, "A", "C")));
        // A wrong third answer gives the retry toast and leaves the attempt not marked right.
        assertEquals("回答错误，请再试一次", toastOf(() -> answer(quiz, "A", "C", "C")));
        assertEquals(0, attempt(u).isRight);
        answer(quiz, "A", "C", "B");
        waitFor(() -> attempt(u).isRight == 1);

        MainActivity main = launch();
        // After a right answer the event card's label changes and the card stays visible.
        assertEquals("去购买", text(main, R.id.tvAnswer));
        assertEquals(View.VISIBLE, main.findViewById(R.id.llEvent).getVisibility());
        main.findViewById(R.id.tvAnswer).performClick();
        Intent buy = started();
        assertOpens(ProductDetailActivity.class, "productID", 2, buy);
        // The card opens the goods with the isCent extra set to true.
        assertTrue(buy.getBooleanExtra("isCent", false));
        Activity again = open(AnswerActivity.class, null);
        waitFor(() -> "答题抢购：9.9元珍珠米".equals(text(again, R.id.tvTitle)));
        assertEquals("您已完成过答题", toastOf(() -> again.findViewById(R.id.tvStart).performClick()));
        // On a finished quiz, the start button toasts once and then has no click listener left.
        assertFalse(again.findViewById(R.id.tvStart).hasOnClickListeners());

        // Marks the attempt bought directly in the shop. The tab switch makes the home screen load
        // again and show the bought label.
        attempt(u).isBuy = 1;
        tab(main, 4);
        tab(main, 0);
        waitFor(() -> "已购买".equals(text(main, R.id.tvAnswer)));
        main.findViewById(R.id.tvAnswer).performClick();
        Activity bought = startNext();
        waitFor(() -> !bought.findViewById(R.id.tvStart).hasOnClickListeners());
    }

    /** Starts the quiz if it is not on the questions yet, picks the given options in order, and submits. */
    private static void answer(Activity quiz, String... picks) {
        // Only taps start when the question panel is not yet visible, so a second call on the same
        // quiz goes straight to the options.
        if (quiz.findViewById(R.id.llSecond).getVisibility() != View.VISIBLE) {
            quiz.findViewById(R.id.tvStart).performClick();
            waitFor(() -> quiz.findViewById(R.id.llSecond).getVisibility() == View.VISIBLE);
        }
        RecyclerView questions = quiz.findViewById(R.id.rvAnswer);
        for (int i = 0; i < picks.length; i++) {
            // A, B and C map to their option views, and any other letter falls to D.
            int id = picks[i].equals("A") ? R.id.tvA : picks[i].equals("B") ? R.id.tvB : picks[i].equals("C") ? R.id.tvC : R.id.tvD;
            // Row i of the list is question i, so picks[i] answers question i.
            row(questions, i).findViewById(id).performClick();
        }
        quiz.findViewById(R.id.tvSubmit).performClick();
    }

    private static Shop.Attempt attempt(Shop.User u) {
        // Returns the first stored attempt for the user. Without one, a new, unstored attempt for
        // event 1 is returned, so its fields read as defaults and changes to it never reach the
        // shop.
        for (Shop.Attempt a : shop().attempts) if (a.userId == u.id) return a;
        Shop.Attempt none = new Shop.Attempt();
        none.userId = u.id;
        none.activeId = 1;
        return none;
    }
}
