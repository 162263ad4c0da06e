package com.callezo.qixianmi;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.callezo.qixianmi.module.main.MainActivity;
import com.callezo.qixianmi.module.main.my.address.AddressActivity;
import com.callezo.qixianmi.module.main.my.address.EditAddressActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import shopserver.Shop;

import static com.callezo.qixianmi.Screens.*;
import static org.junit.Assert.*;

/** J45 the address book and deleting, J46 adding and editing an address with the region pickers. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {
    @Before
    public void setUp() {
        reset();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    /** An address the user saved before (through the shop's own call). */
    private static int address(Shop.User u, int province, int city, int county, int street, String name, String line, boolean isDefault) {
        Map<String, String> p = new HashMap<>();
        p.put("userId", "" + u.id);
        p.put("provinceId", "" + province);
        p.put("cityId", "" + city);
        p.put("countyId", "" + county);
        p.put("streetId", "" + street);
        p.put("username", name);
        p.put("phone", "13900000001");
        p.put("address", line);
        p.put("isDefault", isDefault ? "1" : "0");
        JsonObject answer = shop().call("app/addDispatch", p, Collections.emptyMap());
        return answer.getAsJsonObject("info").get("id").getAsInt();
    }

    private static List<Shop.Address> saved(Shop.User u) {
        synchronized (shop()) {
            return shop().addresses.stream().filter(a -> a.userId == u.id).collect(Collectors.toList());
        }
    }

    private static AddressActivity book(Shop.User u) {
        AppHost.logIn(u.phone, "123456");
        return start(AddressActivity.class, null);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void submit(EditAddressActivity e, String toast) {
        e.findViewById(R.id.tvSubmit).performClick();
        AppHost.waitFor(() -> ShadowToast.showedToast(toast));
    }

    @Test
    public void deleteFromTheAddressBook() {
        Shop.User u = newUser();
        int home = address(u, 33, 3302, 330203, 330203001, "张三", "中山西路1号", true);
        address(u, 33, 3301, 330106, 0, "李四", "文三路2号", false);
        AppHost.logIn(u.phone, "123456");
        MainActivity main = main();
        tab(main, 4);
        main.findViewById(R.id.ll11).performClick();
        AddressActivity book = next(AddressActivity.class);
        RecyclerView rv = book.findViewById(R.id.rvAddress);
        AppHost.waitFor(() -> rows(rv) == 2);
        assertTrue(row(rv, 0).containsAll(List.of("张三", "13900000001", "浙江省宁波市海曙区鼓楼街道中山西路1号")));
        assertTrue(row(rv, 1).containsAll(List.of("李四", "浙江省杭州市西湖区文三路2号")));

        rowView(rv, 1).findViewById(R.id.llDelete).performClick();
        AppHost.waitFor(() -> ShadowToast.showedToast("删除成功") && rows(rv) == 1);
        assertTrue(row(rv, 0).contains("张三"));
        assertEquals(List.of(home), saved(u).stream().map(a -> a.id).collect(Collectors.toList()));
    }

    @Test
    public void aDeleteTheServerRefusesAndAnEmptyBook() {
        Shop.User u = newUser();
        int id = address(u, 33, 3301, 330106, 0, "李四", "文三路2号", false);
        AddressActivity book = book(u);
        RecyclerView rv = book.findViewById(R.id.rvAddress);
        AppHost.waitFor(() -> rows(rv) == 1);
        // Deleted meanwhile on another phone.
        shop().call("app/delDispatch", Map.of("dispatchId", "" + id), Collections.emptyMap());
        rowView(rv, 0).findViewById(R.id.llDelete).performClick();
        AppHost.waitFor(() -> ShadowToast.showedToast("收货地址不存在"));
        pull(book.findViewById(R.id.srl), 200);
        AppHost.waitFor(() -> ShadowToast.showedToast("没有地址"));
        assertEquals(0, rows(rv));
    }

    @Test
    public void addAnAddressWithTheRegionPickers() {
        Shop.User u = newUser();
        AddressActivity book = book(u);
        AppHost.waitFor(() -> ShadowToast.showedToast("没有地址"));
        book.findViewById(R.id.llNew).performClick();
        EditAddressActivity e = next(EditAddressActivity.class);
        assertEquals("添加收货地址", text(e, R.id.tvCenter));
        type(e, R.id.etName, "王五");
        type(e, R.id.etPhone, "13900000002");
        pick(e, R.id.llProvince, "浙江省");
        pick(e, R.id.llCity, "宁波市");
        pick(e, R.id.llArea, "海曙区");
        pick(e, R.id.llStreet, "南门街道");
        type(e, R.id.etAddress, "药行街10号");
        e.findViewById(R.id.rlDefault).performClick();
        submit(e, "添加成功");
        assertTrue(e.isFinishing());
        Shop.Address a = saved(u).get(0);
        assertEquals(List.of("王五", "13900000002", "浙江省", "宁波市", "海曙区", "南门街道", "药行街10号"),
                List.of(a.userName, a.phone, a.province, a.city, a.county, a.street, a.address));
        assertEquals(1, a.isDefault);

        back(book);
        RecyclerView rv = book.findViewById(R.id.rvAddress);
        AppHost.waitFor(() -> rows(rv) == 1);
        assertTrue(row(rv, 0).contains("浙江省宁波市海曙区南门街道药行街10号"));
    }

    @Test
    public void theRegionLevelsAreChosenInOrder() {
        Shop.User u = newUser();
        AppHost.logIn(u.phone, "123456");
        EditAddressActivity e = start(EditAddressActivity.class, null);
        e.findViewById(R.id.llCity).performClick();
        assertEquals("请选择省份", ShadowToast.getTextOfLatestToast());
        e.findViewById(R.id.llArea).performClick();
        assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());
        e.findViewById(R.id.llStreet).performClick();
        assertEquals("请选择区县", ShadowToast.getTextOfLatestToast());
        e.findViewById(R.id.tvSubmit).performClick();
        assertEquals("请选择地址", ShadowToast.getTextOfLatestToast());

        // Another province clears the city, county and street chosen under the first.
        pick(e, R.id.llProvince, "浙江省");
        pick(e, R.id.llCity, "宁波市");
        pick(e, R.id.llArea, "海曙区");
        pick(e, R.id.llStreet, "鼓楼街道");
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
        Shop.User u = newUser();
        AppHost.logIn(u.phone, "123456");
        EditAddressActivity e = start(EditAddressActivity.class, null);
        pick(e, R.id.llProvince, "浙江省");
        pick(e, R.id.llCity, "杭州市");
        pick(e, R.id.llArea, "西湖区");
        pick(e, R.id.llStreet, "全部");
        assertEquals(List.of("全部"), choices(ShadowAlertDialog.getLatestAlertDialog()));
        // Name, phone and street line are left to the server to check.
        submit(e, "请填写完整的收货信息");
        assertFalse(e.isFinishing());
        type(e, R.id.etName, "赵六");
        type(e, R.id.etPhone, "13900000003");
        type(e, R.id.etAddress, "文三路2号");
        submit(e, "添加成功");
        Shop.Address a = saved(u).get(0);
        assertEquals(List.of("杭州市", "西湖区", "", "0"), List.of(a.city, a.county, a.street, "" + a.streetId));
    }

    /** Fails until the empty street list labels are mended (issue 8): the picker kept the former county's streets. */
    @Test
    public void aCountyWithoutStreetsOffersOnlyAll() {
        Shop.Region ningbo = shop().regions.get(0).children.get(0), bare = new Shop.Region();
        bare.id = 330299;
        bare.name = "新区";
        synchronized (shop()) {
            ningbo.children.add(bare);
        }
        try {
            Shop.User u = newUser();
            AppHost.logIn(u.phone, "123456");
            EditAddressActivity e = start(EditAddressActivity.class, null);
            type(e, R.id.etName, "钱七");
            type(e, R.id.etPhone, "13900000004");
            type(e, R.id.etAddress, "新区1号");
            pick(e, R.id.llProvince, "浙江省");
            pick(e, R.id.llCity, "宁波市");
            pick(e, R.id.llArea, "海曙区");
            pick(e, R.id.llStreet, "鼓楼街道");
            pick(e, R.id.llArea, "新区");
            pick(e, R.id.llStreet, "全部");
            assertEquals(List.of("全部"), choices(ShadowAlertDialog.getLatestAlertDialog()));
            submit(e, "添加成功");
            assertEquals(List.of("新区", ""), List.of(saved(u).get(0).county, saved(u).get(0).street));
        } finally {
            synchronized (shop()) {
                ningbo.children.remove(bare);
            }
        }
    }

    @Test
    public void editAnAddress() {
        Shop.User u = newUser();
        int id = address(u, 33, 3302, 330203, 330203001, "张三", "中山西路1号", true);
        AddressActivity book = book(u);
        RecyclerView rv = book.findViewById(R.id.rvAddress);
        AppHost.waitFor(() -> rows(rv) == 1);
        rowView(rv, 0).findViewById(R.id.llEdit).performClick();
        EditAddressActivity e = next(EditAddressActivity.class);
        assertEquals(id, e.getIntent().getIntExtra("addressID", -1));
        AppHost.waitFor(() -> text(e, R.id.etName).length() > 0);
        assertEquals(List.of("编辑收货地址", "张三", "13900000001", "浙江省", "宁波市", "海曙区", "鼓楼街道", "中山西路1号"),
                List.of(text(e, R.id.tvCenter), text(e, R.id.etName), text(e, R.id.etPhone), text(e, R.id.tvProvince),
                        text(e, R.id.tvCity), text(e, R.id.tvArea), text(e, R.id.tvStreet), text(e, R.id.etAddress)));

        // Moved to another city, under a new name.
        type(e, R.id.etName, "张三丰");
        pick(e, R.id.llProvince, "浙江省");
        pick(e, R.id.llCity, "杭州市");
        pick(e, R.id.llArea, "上城区");
        pick(e, R.id.llStreet, "全部");
        submit(e, "修改成功");
        assertTrue(e.isFinishing());
        Shop.Address a = saved(u).get(0);
        assertEquals(List.of("张三丰", "杭州市", "上城区", ""), List.of(a.userName, a.city, a.county, a.street));

        back(book);
        AppHost.waitFor(() -> rows(rv) == 1 && row(rv, 0).contains("浙江省杭州市上城区中山西路1号"));
    }
}
