/*
 * Drives the news screens under Robolectric against the shop data that AppHost's shop() exposes.
 * Each test seeds news items, comments, likes or users there, opens the list, the detail, the
 * all-comments screen or the comment box, and then checks both the views and the shop's counters.
 * A static counter gives every seeded item a fresh id and a release time just below 2099, and one
 * commenter per test instance authors all seeded comments. Code here locks shop() whenever it
 * touches the shop's lists. Logging in before a screen opens is what separates the reader tests
 * from the guest test.
 */
package com.callezo.qixianmi;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.module.main.information.InformationDetailActivity;
import com.callezo.qixianmi.module.main.information.comment.CommentActivity;
import com.callezo.qixianmi.module.main.information.comment.CommentAddActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import shopserver.Shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J36 the news list, J37 a news item with its comment preview, J38 like, J39 all comments, J40 post a comment. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends AppHost {
    /**
     * Static, so it keeps counting across tests in the same JVM: the ids 911001, 911002 and so on
     * never repeat, and each later item is one minute older than the one before.
     */
    private static int made;
    /**
     * Created on the first comment() call of a test and reused afterwards, so every seeded comment
     * in that test has the same author, whose nickname the preview rows are checked against.
     */
    private Shop.User commenter;

    /** A news item of the test's own, newer than any other (the newest is listed first). */
    private Shop.News news(String title, int comments) {
        Shop.News n = new Shop.News();
        made++;
        n.id = 911000 + made;
        n.title = title;
        n.content = title + "：正文";
        n.image = "news-harvest";
        // Counting back from 2099-01-01 00:00 puts these items ahead of ordinary data. The first
        // gets 2098-12-31 23:59:00 and the second 23:58:00, so the earliest item made in a test is
        // listed first.
        n.releaseTime = LocalDateTime.of(2099, 1, 1, 0, 0).minusMinutes(made).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        n.visitNum = 12;
        n.zanNum = 3;
        added(shop().news, n);
        // Comments are seeded once the item exists, so each one can carry the item's id and raise
        // its commentNum.
        comment(n, comments);
        return n;
    }

    /** More comments on the item by another user, numbered on ("评论1" is the oldest). */
    private void comment(Shop.News n, int count) {
        // Lazy, so a test that seeds no comments creates no extra user.
        if (commenter == null) {
            commenter = newUser();
            commenter.nickName = "评论人";
        }
        // Held across the whole loop, so commentNum and the comment list change together for any
        // code that also locks the shop.
        synchronized (shop()) {
            for (int i = 0; i < count; i++) {
                Shop.Comment c = new Shop.Comment();
                c.informationId = n.id;
                c.userId = commenter.id;
                // Pre-increment numbering from the current count. With commentNum 0 and count 6
                // the texts are 评论1 to 评论6 and commentNum ends at 6. A later call continues at
                // 评论7.
                c.content = "评论" + ++n.commentNum;
                c.createTime = "2025-10-01 10:00:00";
                shop().comments.add(c);
            }
        }
    }

    private static InformationDetailActivity detail(Shop.News n) {
        InformationDetailActivity d = open(InformationDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InformationDetailActivity.class).putExtra("informationID", n.id));
        // The title is filled only once the detail answer has been applied, so callers can read
        // the other fields straight after.
        waitFor(() -> ((TextView) d.findViewById(R.id.tvTitle)).getText().length() > 0);
        return d;
    }

    /** A logged-in user with a nickname, as comments show it. */
    private static Shop.User reader() {
        Shop.User u = newUser();
        // Appending the id keeps nicknames distinct, so a row can be matched to this reader and
        // not to the seeded commenter.
        u.nickName = "读者" + u.id;
        // The login must come before any screen opens. Without it the detail screen behaves as for
        // a guest, as aGuestReadsButCannotLikeOrComment shows.
        logIn(u.phone, u.password);
        return u;
    }

    /** Opens the comment box from the screen, writes the text and sends it. */
    private static CommentAddActivity send(Activity from, String text) {
        tap(from, R.id.rlComment);
        // The comment box is reached only through the screen's own rlComment, so this also checks
        // that the screen starts it.
        CommentAddActivity add = (CommentAddActivity) startNext();
        type(add, R.id.etContent, text);
        tap(add, R.id.tvSubmit);
        return add;
    }

    private static boolean liked(Shop.User u, Shop.News n) {
        synchronized (shop()) {
            // A like counts only when both the user and the item match. Other users' likes on the
            // same item are ignored.
            return shop().likes.stream().anyMatch(l -> l.userId == u.id && l.informationId == n.id);
        }
    }

    private static int likeIcon(InformationDetailActivity d) {
        return icon(d.findViewById(R.id.ivGood));
    }

    @Test
    public void readANewsItemFromTheListWithItsCommentPreview() {
        Shop.News n = news("新米品鉴会", 6);
        MainActivity main = main();
        tab(main, 1);
        RecyclerView rv = main.findViewById(R.id.rvInformation);
        waitFor(() -> rows(rv) > 0);
        // "12已阅" comes from visitNum 12, "6" from the six seeded comments, and "3" from zanNum.
        // Row 0 is this item because its release time is newer than any data not seeded by these
        // tests.
        assertEquals(Arrays.asList("新米品鉴会", n.releaseTime, "12已阅", "评论 ", "6", "赞 ", "3"), texts(row(rv, 0)));

        row(rv, 0).performClick();
        InformationDetailActivity d = (InformationDetailActivity) startNext();
        waitFor(() -> text(d, R.id.tvTitle).length() > 0);
        assertEquals("新米品鉴会：正文", text(d, R.id.tvContent));
        // Opening the detail counts one more read, so visitNum 12 shows as 阅读：13.
        assertEquals("阅读：13", text(d, R.id.tvRead));
        assertEquals("6", text(d, R.id.tvComment));
        assertEquals("3", text(d, R.id.tvGood));
        RecyclerView preview = d.findViewById(R.id.rvComment);
        // Six comments exist but the preview holds five, newest first: row 0 is 评论6 and row 4 is
        // 评论2, so 评论1 is left out.
        waitFor(() -> rows(preview) == 5);
        assertTrue(texts(row(preview, 0)).containsAll(Arrays.asList(commenter.nickName, "评论6")));
        assertTrue(texts(row(preview, 4)).contains("评论2"));
    }

    @Test
    public void theNewsListPagesAndRefreshes() {
        // Eleven items ensure the list spans more than one page of ten.
        for (int i = 0; i < 11; i++) news("资讯" + i, 0);
        MainActivity main = main();
        tab(main, 1);
        RecyclerView rv = main.findViewById(R.id.rvInformation);
        waitFor(() -> rows(rv) == 10);
        int total;
        synchronized (shop()) {
            // Other tests may have left items in the shop, so the expected second page is
            // min(total, 20). With only these eleven items that is 11 rows.
            total = shop().news.size();
        }
        loadMore(main.findViewById(R.id.srl), rv);
        waitFor(() -> rows(rv) == Math.min(total, 20));

        Shop.News latest = news("刚发布的资讯", 0);
        synchronized (shop()) {
            // Made last, this item would be the oldest of the test's items (see news()). Moving
            // its time past all of theirs makes it row 0 after the refresh.
            latest.releaseTime = "2100-01-01 00:00:00";
        }
        rv.scrollToPosition(0);
        // The pull-to-refresh gesture is only sent once the list is back at its top.
        waitFor(() -> !rv.canScrollVertically(-1));
        pull(main.findViewById(R.id.srl), 200);
        // A refresh replaces the two loaded pages with a first page of ten.
        waitFor(() -> rows(rv) == 10);
        assertTrue(texts(row(rv, 0)).contains("刚发布的资讯"));
    }

    @Test
    public void noNewsSaysSoAlsoWhenTheTabWasLeftBeforeTheAnswer() {
        emptied(shop().news);
        MainActivity main = main();
        // Toasts shown before the tab switch are not counted, so only the news tab's own "没有资讯"
        // satisfies the wait.
        int home = ShadowToast.shownToastCount();
        tab(main, 1);
        waitFor(() -> ShadowToast.shownToastCount() > home && "没有资讯".equals(ShadowToast.getTextOfLatestToast()));
        // The baseline is taken after the first empty-list toast, so the next wait needs a second
        // one, produced by the answer that arrives after the tab was left.
        int shown = ShadowToast.shownToastCount();
        // The answer comes only after the user has gone on to another tab (the server is held meanwhile).
        synchronized (shop()) {
            tab(main, 4);
            tab(main, 1);
            tab(main, 4);
        }
        waitFor(() -> ShadowToast.shownToastCount() > shown && "没有资讯".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aGuestReadsButCannotLikeOrComment() {
        Shop.News n = news("游客看资讯", 0);
        InformationDetailActivity d = detail(n);
        d.findViewById(R.id.llGood).performClick();
        d.findViewById(R.id.rlComment).performClick();
        // Neither tap started an activity while logged out, and zanNum is still the seeded 3.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(3, n.zanNum);

        // All comments has no login check before the comment box; sending from it does nothing.
        d.findViewById(R.id.tvSeeAll).performClick();
        CommentActivity all = (CommentActivity) startNext();
        // The all-comments list is empty for this new item, so it announces that first.
        toast("没有评论");
        CommentAddActivity add = send(all, "游客的评论");
        pull(all.findViewById(R.id.srl), 200);
        // Two toasts in all, both "没有评论": the second comes from the pull. Sending from the box
        // added none, and the box stays open.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("没有评论", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(0, n.commentNum);
    }

    @Test
    public void likeANewsItem() {
        Shop.User u = loggedInUser();
        Shop.News n = news("点赞资讯", 0);
        InformationDetailActivity d = detail(n);
        // Grey is a drawable and red is a mipmap, so the exact resource id is compared and not
        // just the look.
        assertEquals(R.drawable.informtaion_good_grey, likeIcon(d));
        d.findViewById(R.id.llGood).performClick();
        waitFor(() -> likeIcon(d) == R.mipmap.informtaion_good_red);
        assertTrue(liked(u, n));
        // The server's count goes from the seeded 3 to 4.
        assertEquals(4, n.zanNum);

        // Opened again it shows the like, and offers no second one.
        InformationDetailActivity again = detail(n);
        assertEquals(R.mipmap.informtaion_good_red, likeIcon(again));
        // With no click listener, the reopened screen cannot send a second like.
        assertFalse(again.findViewById(R.id.llGood).hasOnClickListeners());
    }

    @Test
    public void aLikeTheServerRefusesShowsItsMessage() {
        Shop.User u = loggedInUser();
        Shop.News n = news("已在别处点赞", 0);
        InformationDetailActivity d = detail(n);
        // The like is stored only after the screen has loaded, so the screen still shows grey and
        // accepts the tap, while the server already holds a like for this user.
        synchronized (shop()) {
            Shop.Like l = new Shop.Like();
            l.userId = u.id;
            l.informationId = n.id;
            shop().likes.add(l);
        }
        tapToast(d, R.id.llGood, "已点赞");
        // A refused like leaves the grey icon in place.
        assertEquals(R.drawable.informtaion_good_grey, likeIcon(d));
    }

    @Test
    public void readAllCommentsPageByPage() {
        Shop.User u = reader();
        Shop.News n = news("评论很多的资讯", 12);
        InformationDetailActivity d = detail(n);
        d.findViewById(R.id.tvSeeAll).performClick();
        CommentActivity all = (CommentActivity) startNext();
        RecyclerView rv = all.findViewById(R.id.rvComment);
        // Twelve comments give a first page of ten, newest first, starting with 评论12.
        waitFor(() -> rows(rv) == 10);
        assertTrue(texts(row(rv, 0)).contains("评论12"));
        // A pull-up that fails brings nothing; the next one brings the second page.
        loadMoreAfterAFailure(all.findViewById(R.id.srl), rv);
        waitFor(() -> rows(rv) == 12);
        // The second page adds the remaining two, ending with the oldest, 评论1.
        assertTrue(texts(row(rv, 11)).contains("评论1"));

        // An empty page keeps the list, and the next pull asks for that page again.
        SmartRefreshLayout srl = all.findViewById(R.id.srl);
        loadMore(srl, rv);
        // RefreshState.None means the load-more that found an empty third page has finished.
        waitFor(() -> srl.getState() == RefreshState.None);
        assertEquals(12, rows(rv));
        // Nine more comments make 21. Asked again for page three (rows 21–30, newest first), the
        // server returns one comment, so the list grows by one to 13, not by nine.
        comment(n, 9);
        loadMore(srl, rv);
        waitFor(() -> rows(rv) == 13);

        // A comment sent from here reloads the list from its first page.
        send(all, "新评论");
        // After a successful send the list holds a fresh first page of ten, headed by the new
        // comment.
        waitFor(() -> rows(rv) == 10);
        assertTrue(texts(row(rv, 0)).containsAll(Arrays.asList(u.nickName, "新评论")));
    }

    @Test
    public void postAComment() {
        Shop.User u = reader();
        Shop.News n = news("写评论的资讯", 0);
        InformationDetailActivity d = detail(n);
        // An empty text is refused at once with its own message.
        CommentAddActivity add = send(d, "");
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        type(add, R.id.etContent, "   ");
        // Text of spaces only gets a different message from an empty one, and the box stays open.
        tapToast(add, R.id.tvSubmit, "请输入评论内容");
        assertFalse(add.isFinishing());

        type(add, R.id.etContent, "米很香");
        // While the answer is {"code":1001} the send reports "提交失败" and the box stays open for a
        // retry.
        answering("{\"code\":1001}", () -> tapToast(add, R.id.tvSubmit, "提交失败"));
        assertFalse(add.isFinishing());
        tap(add, R.id.tvSubmit);
        // The retry with the normal answer succeeds and the box finishes.
        waitFor(add::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, n.commentNum);
        RecyclerView preview = d.findViewById(R.id.rvComment);
        // The detail's preview reloads and shows the single new comment with the reader's
        // nickname.
        waitFor(() -> rows(preview) == 1);
        assertTrue(texts(row(preview, 0)).containsAll(Arrays.asList(u.nickName, "米很香")));
    }
}
