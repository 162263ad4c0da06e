/*
 * Shows the user's messages in two paged lists, system messages and order notifications, switched
 * by two tabs above a shared pull-to-refresh layout. systemClick and orderClick flip isSys,
 * restyle the tabs, show one RecyclerView and load page 1 of its list. Pull-down and load-more
 * re-run whichever loader matches isSys. Both loaders share the page counter and build the same
 * query map. Each runs its request on an io thread, then adds the results on the main thread to
 * the list held by the visible adapter. Because isSys, page and the two lists are shared, a tab
 * switch restarts paging at 1.
 */
package com.callezo.qixianmi.module.main.message;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.callezo.library.widget.BaseFragment;
import com.callezo.qixianmi.R;
import com.callezo.qixianmi.bean.Message;
import com.callezo.qixianmi.bean.MessageOrder;
import com.callezo.qixianmi.module.main.my.message.MessageAdapter;
import com.callezo.qixianmi.module.main.my.message.MessageOrderAdapter;
import com.callezo.qixianmi.utils.Constants;
import com.callezo.qixianmi.utils.network.BaseObserver;
import com.callezo.qixianmi.utils.network.RetrofitUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageFragment extends BaseFragment implements View.OnClickListener {

    private OnFragmentInteractionListener mListener;

    /**
     * 系统，订单选择
     */
    private boolean isSys = false;
    /**
     * Taken once in onCreate and used for the adapters, layout managers, refresh header and
     * footer, and all toasts.
     */
    private Context ctx;
    private ImageView ivLeft;
    private TextView tvSystem, tvOrder;//系统，订单
    private RecyclerView rvMessage, rvMessageOrder;//系统，订单列表
    private SmartRefreshLayout srl;

    /**
     * One-based page number shared by both lists; each tab switch and each pull-down set it to 1,
     * and load-more raises it.
     */
    private int page = 1;
    /**
     * The adapters are built around these same list objects, so the loaders change the lists in
     * place and then call notifyDataSetChanged instead of handing the adapter a new list.
     */
    private List<Message> messages = new ArrayList<>();
    private List<MessageOrder> messageOrders = new ArrayList<>();

    public MessageFragment() {
    }

    /**
     * Both parameters are ignored; the fragment gets an empty argument Bundle.
     */
    public static MessageFragment newInstance(String param1, String param2) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this.getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        // Inserts a white spacer TextView as tall as the status bar as the first child of the main
        // layout, which pushes the content below the status bar.
        int statusBarHeight = getStatusBarHeight(getActivity());
        LinearLayout ll_message_main = view.findViewById(R.id.ll_message_main);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView tv = new TextView(getContext());
        tv.setHeight(statusBarHeight);
        tv.setBackgroundColor(getResources().getColor(R.color.white));
        tv.setLayoutParams(params);
        ll_message_main.addView(tv, 0);

        tvSystem = view.findViewById(R.id.tv_message_system);
        tvOrder = view.findViewById(R.id.tv_message_order);
        srl = view.findViewById(R.id.srl_message_all);

        rvMessage = view.findViewById(R.id.rv_message_system);
        rvMessageOrder = view.findViewById(R.id.rv_message_order);

        tvSystem.setOnClickListener(this);
        tvOrder.setOnClickListener(this);


        // The adapters are attached here, before the first load, because the loaders call
        // getAdapter() on these views.
        rvMessage.setLayoutManager(new LinearLayoutManager(ctx));
        rvMessage.setAdapter(new MessageAdapter(ctx, messages));

        rvMessageOrder.setLayoutManager(new LinearLayoutManager(ctx));
        rvMessageOrder.setAdapter(new MessageOrderAdapter(ctx, messageOrders));

        // The tab host keeps this fragment and makes a new view for it each time the tab comes
        // back, so the new view starts with no sub-tab chosen: this call then passes the guard in
        // systemClick, selects the system tab and loads its first page. It must come after the
        // adapters are set, because the loader notifies rvMessage's adapter.
        isSys = false;
        systemClick();


        // The header hides the last refresh time, and header and footer share the background_1
        // color.
        ClassicsHeader classicsHeader = new ClassicsHeader(ctx).setEnableLastTime(false);
        classicsHeader.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshHeader(classicsHeader);
        ClassicsFooter classicsFooter = new ClassicsFooter(ctx);
        classicsFooter.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshFooter(classicsFooter);
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A pull-down restarts the visible list at page 1, which makes its loader clear
                // the list before the request goes out.
                page = 1;
                if (isSys) {
                    messageList();
                } else {
                    messageOrderList();
                }
            }
        });
        srl.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Raised before the request. If that page comes back empty, or the request fails,
                // the loader lowers it again.
                page++;
                if (isSys) {
                    messageList();
                } else {
                    messageOrderList();
                }
            }
        });

        return view;
    }

    /**
     * 消息列表
     */
    private void messageList() {
        // On page 1 the old rows are cleared and the view is redrawn at once, so a refresh or tab
        // switch shows no stale rows while the request runs.
        if (page == 1) {
            messages.clear();
            if (rvMessage.getAdapter() != null) rvMessage.getAdapter().notifyDataSetChanged();
        }
        // Query sent to the server: the page, the rows per page from Constants.PAGE_SIZE, and the
        // logged-in user's id.
        Map<String, Integer> map = new HashMap<>();
        map.put("page", page);
        map.put("rows", Constants.PAGE_SIZE);
        if (Constants.Companion.getUser() != null) {
            map.put("userId", Constants.Companion.getUser().getId());
        } else {
            // Without a logged-in user no request is made, and whichever spinner started this call
            // is stopped so the layout does not keep spinning.
            toast(ctx, "用户未登录");
            if (srl.getState() == RefreshState.Refreshing) srl.finishRefresh();
            if (srl.getState() == RefreshState.Loading) srl.finishLoadMore();
            return;
        }

        // The request runs on the io scheduler and its result arrives on the main thread, where
        // the views and the lists may be touched.
        RetrofitUtils.Companion.getService().messageList(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // The spinner is stopped before any outcome is checked, so every response
                        // ends it, whether or not it fills the list.
                        if (srl.getState() == RefreshState.Refreshing) srl.finishRefresh();
                        if (srl.getState() == RefreshState.Loading) srl.finishLoadMore();

                        if (!jsonElement.isJsonNull()) {
                            // Only code 1000 fills the list. Any other code leaves it unchanged
                            // and shows the server's message, or obtain_failed when that is null.
                            if (jsonElement.getAsJsonObject().get("code").getAsInt() == 1000) {

                                //获取到消息列表
                                Gson gson = new Gson();
                                List<Message> list = gson.fromJson(jsonElement.getAsJsonObject().get("info"), new TypeToken<List<Message>>() {
                                }.getType());

                                // An empty first page shows a no-messages toast, and non-empty
                                // pages are appended. With an empty page 3, page drops back to 2,
                                // so the next load-more asks for 3 again.
                                if (list.isEmpty() && page == 1) {
                                    toast(ctx, "没有消息");
                                } else if (list.isEmpty() && page > 1) {
                                    page--;
                                } else if (!list.isEmpty()) {
                                    messages.addAll(list);
                                    rvMessage.getAdapter().notifyDataSetChanged();
                                }
                            } else if (!jsonElement.getAsJsonObject().get("message").isJsonNull()) {
                                toast(ctx, jsonElement.getAsJsonObject().get("message").getAsString());
                            } else {
                                toast(ctx, R.string.obtain_failed);
                            }
                        } else {
                            // A JSON null body shows the return_empty_data string instead.
                            toast(ctx, R.string.return_empty_data);
                        }

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (srl.getState() == RefreshState.Refreshing) srl.finishRefresh();
                        if (srl.getState() == RefreshState.Loading) srl.finishLoadMore();
                        // A failed load-more lowers page again, so the next one asks for the same page.
                        if (page > 1) page--;
                        // After the local clean-up, BaseObserver's own error handling runs.
                        super.onError(throwable);
                    }
                });
    }

    /**
     * 通知订单列表
     */
    private void messageOrderList() {
        // Same steps as messageList, but against the service's messageOrderList, the messageOrders
        // list and rvMessageOrder.
        if (page == 1) {
            messageOrders.clear();
            if (rvMessageOrder.getAdapter() != null)
                rvMessageOrder.getAdapter().notifyDataSetChanged();
        }
        Map<String, Integer> map = new HashMap<>();
        map.put("page", page);
        map.put("rows", Constants.PAGE_SIZE);
        if (Constants.Companion.getUser() != null) {
            map.put("userId", Constants.Companion.getUser().getId());
        } else {
            toast(ctx, "用户未登录");
            if (srl.getState() == RefreshState.Refreshing) srl.finishRefresh();
            if (srl.getState() == RefreshState.Loading) srl.finishLoadMore();
            return;
        }

        RetrofitUtils.Companion.getService().messageOrderList(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        if (srl.getState() == RefreshState.Refreshing) srl.finishRefresh();
                        if (srl.getState() == RefreshState.Loading) srl.finishLoadMore();

                        if (!jsonElement.isJsonNull()) {
                            // Same rule as for the system list: only code 1000 parses "info", here
                            // into MessageOrder items.
                            if (jsonElement.getAsJsonObject().get("code").getAsInt() == 1000) {

                                //获取到消息列表
                                Gson gson = new Gson();
                                List<MessageOrder> list = gson.fromJson(jsonElement.getAsJsonObject().get("info"), new TypeToken<List<MessageOrder>>() {
                                }.getType());

                                // Same empty-page handling as messageList, so an empty later page
                                // hands its number back to the counter.
                                if (list.isEmpty() && page == 1) {
                                    toast(ctx, "没有消息");
                                } else if (list.isEmpty() && page > 1) {
                                    page--;
                                } else if (!list.isEmpty()) {
                                    messageOrders.addAll(list);
                                    rvMessageOrder.getAdapter().notifyDataSetChanged();
                                }
                            } else if (!jsonElement.getAsJsonObject().get("message").isJsonNull()) {
                                toast(ctx, jsonElement.getAsJsonObject().get("message").getAsString());
                            } else {
                                toast(ctx, R.string.obtain_failed);
                            }
                        } else {
                            toast(ctx, R.string.return_empty_data);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (srl.getState() == RefreshState.Refreshing) srl.finishRefresh();
                        if (srl.getState() == RefreshState.Loading) srl.finishLoadMore();
                        // Lowered as in messageList, so a retried load-more repeats the page that
                        // failed.
                        if (page > 1) page--;
                        super.onError(throwable);
                    }
                });
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Ids other than the two tabs match no case and do nothing.
        switch (v.getId()) {
            case R.id.tv_message_order://订单通知
                orderClick();
                break;
            case R.id.tv_message_system://系统消息
                systemClick();
                break;
        }
    }

    /**
     * 系统消息点击事件
     */
    private void systemClick() {
        // Clicking the tab that is already chosen returns at once, with no restyling and no
        // reload. Only the first call after onCreateView, or a click after switching away to the
        // order tab, gets past this check.
        if (isSys) return;
        // Always sets isSys to true here, since the guard lets only false through.
        isSys = !isSys;

        // The active tab gets red text and the bottom_red_layer background; the other tab gets
        // black text and no background.
        tvSystem.setTextColor(resColor(R.color.red));//颜色
        tvSystem.setBackgroundResource(R.drawable.bottom_red_layer);//背景
        tvOrder.setTextColor(resColor(R.color.black));//颜色
        tvOrder.setBackgroundResource(0);//背景

        rvMessage.setVisibility(View.VISIBLE);
        rvMessageOrder.setVisibility(View.GONE);

        // The counter is shared with the order list, so it is reset before page 1 of the system
        // list is loaded.
        page = 1;
        messageList();//加载数据
    }

    /**
     * 订单消息点击事件
     */
    private void orderClick() {
        // Mirror of systemClick: passes only while the system tab is active, then sets isSys to
        // false.
        if (!isSys) return;
        isSys = !isSys;

        tvSystem.setTextColor(resColor(R.color.black));//颜色
        tvSystem.setBackgroundResource(0);//背景
        tvOrder.setTextColor(resColor(R.color.red));//颜色
        tvOrder.setBackgroundResource(R.drawable.bottom_red_layer);//背景

        rvMessage.setVisibility(View.GONE);
        rvMessageOrder.setVisibility(View.VISIBLE);

        // Resets the shared counter so the order list starts again from its first page.
        page = 1;
        messageOrderList();//加载数据
    }


    /**
     * Callback for the host; onButtonPressed forwards a Uri to it while mListener is set, and
     * onDetach clears it.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }
}
