package com.callezo.qixianmi;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.callezo.qixianmi.module.main.my.address.AddressActivity;
import com.callezo.qixianmi.module.main.my.address.EditAddressActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import shopserver.Shop;

import static org.junit.Assert.*;

/** J45 the address book and deleting, J46 adding and editing an address with the region pickers. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest extends AppHost {
    private static final int[] HANGZHOU = {33, 3301, 330106, 0}; // 浙江省杭州市西湖区

    private static List<Shop.Address> saved(Shop.User u) {
        synchronized (shop()) {
            return shop().addresses.stream().filter(a -> a.userId == u.id).collect(Collectors.toList());
        }
    }

    private static AddressActivity book(Shop.User u) {
        logIn(u.phone, u.password);
        return open(AddressActivity.class, null);
    }

    /** The address book's list, once it shows this many rows. */
    private static RecyclerView addresses(AddressActivity book, int count) {
        RecyclerView rv = book.findViewById(R.id.rvAddress);
        waitFor(() -> rows(rv) == count);
        return rv;
    }

    /** Picks the province, city, county and street given, in turn. */
    private static void region(EditAddressActivity e, String... labels) {
        int[] rows = {R.id.llProvince, R.id.llCity, R.id.llArea, R.id.llStreet};
        for (int i = 0; i < labels.length; i++) pick(e, rows[i], labels[i]);
    }

    @Test
    public void deleteFromTheAddressBook() {
        Shop.User u = newUser();
        int home = address(u, NINGBO, "张三", "13900000001", "中山西路1号", true);
        address(u, HANGZHOU, "李四", "13900000001", "文三路2号", false);
        logIn(u.phone, u.password);
        AddressActivity book = (AddressActivity) fromMyTab(R.id.ll11);
        RecyclerView rv = addresses(book, 2);
        assertTrue(texts(row(rv, 0)).containsAll(List.of("张三", "13900000001", "浙江省宁波市海曙区鼓楼街道中山西路1号")));
        assertTrue(texts(row(rv, 1)).containsAll(List.of("李四", "浙江省杭州市西湖区文三路2号")));

        row(rv, 1).findViewById(R.id.llDelete).performClick();
        toast("删除成功");
        waitFor(() -> rows(rv) == 1);
        assertTrue(texts(row(rv, 0)).contains("张三"));
        assertEquals(List.of(home), saved(u).stream().map(a -> a.id).collect(Collectors.toList()));
    }

    @Test
    public void aDeleteTheServerRefusesAndAnEmptyBook() {
        Shop.User u = newUser();
        int id = address(u, HANGZHOU, "李四", "13900000001", "文三路2号", false);
        AddressActivity book = book(u);
        RecyclerView rv = addresses(book, 1);
        // Deleted meanwhile on another phone.
        call("app/delDispatch", "dispatchId", id);
        row(rv, 0).findViewById(R.id.llDelete).performClick();
        toast("收货地址不存在");
        pull(book.findViewById(R.id.srl), 200);
        toast("没有地址");
        assertEquals(0, rows(rv));
    }

    @Test
    public void addAnAddressWithTheRegionPickers() {
        Shop.User u = newUser();
        AddressActivity book = book(u);
        toast("没有地址");
        book.findViewById(R.id.llNew).performClick();
        EditAddressActivity e = (EditAddressActivity) startNext();
        assertEquals("添加收货地址", text(e, R.id.tvCenter));
        type(e, R.id.etName, "王五");
        type(e, R.id.etPhone, "13900000002");
        region(e, "浙江省", "宁波市", "海曙区", "南门街道");
        type(e, R.id.etAddress, "药行街10号");
        e.findViewById(R.id.rlDefault).performClick();
        tapToast(e, R.id.tvSubmit, "添加成功");
        assertTrue(e.isFinishing());
        Shop.Address a = saved(u).get(0);
        assertEquals(List.of("王五", "13900000002", "浙江省", "宁波市", "海曙区", "南门街道", "药行街10号"),
                List.of(a.userName, a.phone, a.province, a.city, a.county, a.street, a.address));
        assertEquals(1, a.isDefault);

        back(book);
        RecyclerView rv = addresses(book, 1);
        assertTrue(texts(row(rv, 0)).contains("浙江省宁波市海曙区南门街道药行街10号"));
    }

    @Test
    public void theRegionLevelsAreChosenInOrder() {
        Shop.User u = loggedInUser();
        EditAddressActivity e = open(EditAddressActivity.class, null);
        e.findViewById(R.id.llCity).performClick();
        assertEquals("请选择省份", ShadowToast.getTextOfLatestToast());
        e.findViewById(R.id.llArea).performClick();
        assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());
        e.findViewById(R.id.llStreet).performClick();
        assertEquals("请选择区县", ShadowToast.getTextOfLatestToast());
        e.findViewById(R.id.tvSubmit).performClick();
        assertEquals("请选择地址", ShadowToast.getTextOfLatestToast());

        // Another province clears the city, county and street chosen under the first.
        region(e, "浙江省", "宁波市", "海曙区", "鼓楼街道");
        pick(e, R.id.llProvince, "上海市");
        assertEquals("", text(e, R.id.tvCity) + text(e, R.id.tvArea) + text(e, R.id.tvStreet));
        e.findViewById(R.id.llArea).performClick();
        assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());
        e.findViewById(R.id.tvSubmit).performClick();
        assertEquals("请选择地址", ShadowToast.getTextOfLatestToast());
        assertTrue(saved(u).isEmpty());
    }

    @Test
    public void aCityOutsideNingboHasTheOneStreetAll() {
        Shop.User u = loggedInUser();
        EditAddressActivity e = open(EditAddressActivity.class, null);
        region(e, "浙江省", "杭州市", "西湖区", "全部");
        assertEquals(List.of("全部"), choices(ShadowAlertDialog.getLatestAlertDialog()));
        // Name, phone and street line are left to the server to check.
        tapToast(e, R.id.tvSubmit, "请填写完整的收货信息");
        assertFalse(e.isFinishing());
        type(e, R.id.etName, "赵六");
        type(e, R.id.etPhone, "13900000003");
        type(e, R.id.etAddress, "文三路2号");
        tapToast(e, R.id.tvSubmit, "添加成功");
        Shop.Address a = saved(u).get(0);
        assertEquals(List.of("杭州市", "西湖区", "", "0"), List.of(a.city, a.county, a.street, "" + a.streetId));
    }

    /** Fails until the empty street list labels are mended (issue 8): the picker kept the former county's streets. */
    @Test
    public void aCountyWithoutStreetsOffersOnlyAll() {
        Shop.Region ningbo = shop().regions.get(0).children.get(0), bare = new Shop.Region();
        bare.id = 330299;
        bare.name = "新区";
        added(ningbo.children, bare);
        Shop.User u = loggedInUser();
        EditAddressActivity e = open(EditAddressActivity.class, null);
        type(e, R.id.etName, "钱七");
        type(e, R.id.etPhone, "13900000004");
        type(e, R.id.etAddress, "新区1号");
        region(e, "浙江省", "宁波市", "海曙区", "鼓楼街道");
        pick(e, R.id.llArea, "新区");
        pick(e, R.id.llStreet, "全部");
        assertEquals(List.of("全部"), choices(ShadowAlertDialog.getLatestAlertDialog()));
        tapToast(e, R.id.tvSubmit, "添加成功");
        assertEquals(List.of("新区", ""), List.of(saved(u).get(0).county, saved(u).get(0).street));
    }

    @Test
    public void editAnAddress() {
        Shop.User u = newUser();
        int id = address(u, NINGBO, "张三", "13900000001", "中山西路1号", true);
        AddressActivity book = book(u);
        RecyclerView rv = addresses(book, 1);
        row(rv, 0).findViewById(R.id.llEdit).performClick();
        // The answers come back in the opposite order from the asks: the network work the screen starts is held,
        // then run last ask first (a province list that came before the address was never chosen again).
        Deque<Runnable> asked = new ArrayDeque<>();
        RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.from(asked::push));
        Activity opened;
        try {
            opened = startNext();
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
        while (!asked.isEmpty()) asked.pop().run();
        EditAddressActivity e = (EditAddressActivity) opened;
        assertEquals(id, e.getIntent().getIntExtra("addressID", -1));
        waitFor(() -> text(e, R.id.etName).length() > 0);
        assertEquals(List.of("编辑收货地址", "张三", "13900000001", "浙江省", "宁波市", "海曙区", "鼓楼街道", "中山西路1号"),
                List.of(text(e, R.id.tvCenter), text(e, R.id.etName), text(e, R.id.etPhone), text(e, R.id.tvProvince),
                        text(e, R.id.tvCity), text(e, R.id.tvArea), text(e, R.id.tvStreet), text(e, R.id.etAddress)));

        // Saved under a new name in the region shown, once the pickers have found it (保存 says 请选择地址 until then).
        type(e, R.id.etName, "张三丰");
        waitFor(() -> "修改成功".equals(toastOf(() -> tap(e, R.id.tvSubmit))));
        assertTrue(e.isFinishing());
        Shop.Address a = saved(u).get(0);
        assertEquals(List.of("张三丰", "宁波市", "海曙区", "鼓楼街道"), List.of(a.userName, a.city, a.county, a.street));

        // Moved to another city.
        back(book);
        row(rv, 0).findViewById(R.id.llEdit).performClick();
        EditAddressActivity again = (EditAddressActivity) startNext();
        region(again, "浙江省", "杭州市", "上城区", "全部");
        tapToast(again, R.id.tvSubmit, "修改成功");
        a = saved(u).get(0);
        assertEquals(List.of("张三丰", "杭州市", "上城区", ""), List.of(a.userName, a.city, a.county, a.street));

        back(book);
        waitFor(() -> rows(rv) == 1 && texts(row(rv, 0)).contains("浙江省杭州市上城区中山西路1号"));
    }
}
