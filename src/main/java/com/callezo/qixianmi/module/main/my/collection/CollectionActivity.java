/*
 * Shows the signed-in user's collected goods as a paged list, loaded from the remote service with
 * pull-to-refresh and load-more, and lets the user tick rows and send their ids through
 * collectGoods. The page counter, the accumulated collectionArray and the checksList of ticked ids
 * are shared by the refresh listeners, the network callbacks and the adapter. collectionList
 * fetches the current page and appends it, and the adapter draws collectionArray. While isEdit is
 * set, the adapter shows checkboxes that edit checksList. Tapping the edit label once enters edit
 * mode, and tapping it again calls cancelCollection, which posts the ticked ids and reloads from
 * page one.
 */
package com.callezo.qixianmi.module.main.my.collection;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.callezo.library.widget.BaseAppCompatActivity;
import com.callezo.qixianmi.R;
import com.callezo.qixianmi.module.main.home.product.ProductDetailActivity;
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

import org.jetbrains.annotations.NotNull;

public class CollectionActivity extends BaseAppCompatActivity {
    /**
     * One-based page that the next request asks for. Refresh resets it to 1, load-more raises it
     * before the request, and an empty or failed later page lowers it again.
     */
    private int page = 1;
    private RelativeLayout rl_my_title;
    private ImageView ivLeft;
    private TextView tv_collection_edit;
    private SmartRefreshLayout srl_collection;
    private RecyclerView rvCollection;
    /**
     * Holds only the last page's info array, while collectionArray gathers every loaded page and
     * is the adapter's only data source.
     */
    private JsonArray infoArray = new JsonArray();
    private JsonArray collectionArray = new JsonArray();
    private boolean isEdit = false;
    /**
     * Goods ids of ticked rows, kept as strings so that contains and remove match by string
     * equality rather than by index.
     */
    private List<String> checksList = new ArrayList<>();
    /**
     * Scratch buffer for the comma-joined ids built in cancelCollection.
     */
    private String ids;


    /**
     * Looks up the layout's views. It must run after setContentView and before initView, which
     * uses the list and the refresh layout.
     */
    private void bindViews() {

        rl_my_title = findViewById(R.id.rl_my_title);
        ivLeft = findViewById(R.id.iv_left);
        tv_collection_edit = findViewById(R.id.tv_collection_edit);
        srl_collection = findViewById(R.id.srl_collection);
        rvCollection = findViewById(R.id.rvCollection);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);
        bindViews();
        initView();

    }

    /**
     * Sets up the list, the refresh header and footer, and both listeners, then loads the first
     * page.
     */
    private void initView() {
        rvCollection.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        rvCollection.setAdapter(new CollectionAdapter());

        ClassicsHeader classicsHeader = new ClassicsHeader(this);
        classicsHeader.setEnableLastTime(false);
        classicsHeader.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl_collection.setRefreshHeader(classicsHeader);
        ClassicsFooter classicsFooter = new ClassicsFooter(this);
        classicsFooter.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl_collection.setRefreshFooter(classicsFooter);
        srl_collection.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                // A refresh starts over, so collectionList drops the rows it already holds.
                page = 1;
                collectionList();

            }
        });
        srl_collection.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                // The counter is raised before the request, and if that page comes back empty or
                // fails, the callbacks lower it again.
                page++;
                collectionList();

            }
        });
        collectionList();
    }

    /**
     * Requests the page held in page and appends its items to collectionArray. On page 1 the old
     * rows are dropped first, so a refresh replaces the rows rather than duplicating them.
     */
    private void collectionList() {
        if (page == 1) {
            int length = collectionArray.size();
            if (length > 0) {
                // Removing from the last index down keeps every index still to visit valid as the
                // array shrinks.
                for (int i = length - 1; i >= 0; i--) {
                    collectionArray.remove(i);
                }

            }

        }
        // The adapter reads the array's size directly, so it is told at once, before the request,
        // that the rows may be gone.
        rvCollection.getAdapter().notifyDataSetChanged();


        Map<String, Integer> map = new HashMap<>();
        // Request parameters are the current user's id, the page number and the page size, all of
        // them integers.
        map.put("userId", Constants.Companion.getUser().getId());
        map.put("page", page);
        map.put("rows", Constants.PAGE_SIZE);

        RetrofitUtils.Companion.getService().getMyCollectGoodsList(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement httpResult) {
                        // The indicator is stopped before any checks, so the early returns below
                        // cannot leave it spinning.
                        if (srl_collection.getState() == RefreshState.Refreshing) {
                            srl_collection.finishRefresh();
                        }
                        if (srl_collection.getState() == RefreshState.Loading) {
                            srl_collection.finishLoadMore();
                        }
                        super.onNext(httpResult);
                        // A JSON null body shows an empty-data notice and leaves the rows as they
                        // are.
                        if (httpResult.isJsonNull()) {
                            toast(getBaseContext(), R.string.return_empty_data);
                            return;
                        }
                        // Any code other than 1000 counts as failure. The server's message is
                        // shown if it has one, otherwise a fixed failure string.
                        if (httpResult.getAsJsonObject().get("code").isJsonNull()
                                || httpResult.getAsJsonObject().get("code").getAsInt() != 1000) {
                            if (!httpResult.getAsJsonObject().get("message").isJsonNull()) {
                                toast(getBaseContext(), httpResult.getAsJsonObject().get("message").getAsString());
                            } else {
                                toast(getBaseContext(), R.string.obtain_failed);
                            }
                            return;
                        }

                        // A null info leaves the rows unchanged and shows no notice.
                        if (!httpResult.getAsJsonObject().get("info").isJsonNull()) {
                            infoArray = httpResult.getAsJsonObject().get("info").getAsJsonArray();
                            // An empty first page shows a notice. An empty later page lowers the
                            // counter, so after page 3 comes back empty, page is 2 and the next
                            // load-more asks for 3 again.
                            if (infoArray.size() == 0 && page == 1) {
                                toast(getBaseContext(), "没有收藏");
                                return;
                            } else if (infoArray.size() == 0 && page > 1) {
                                page--;
                                return;
                            }
                            // Appends to the rows already loaded, so pages pile up in request
                            // order.
                            for (JsonElement d : infoArray) {
                                collectionArray.add(d);
                            }
                            rvCollection.getAdapter().notifyDataSetChanged();
                        }


                    }

                    @Override
                    public void onError(@NotNull Throwable e) {
                        super.onError(e);
                        // Stops the indicator as onNext does, and a failed load-more lowers the page
                        // again, so the next one asks for the same page.
                        if (srl_collection.getState() == RefreshState.Refreshing) {
                            srl_collection.finishRefresh();
                        }
                        if (srl_collection.getState() == RefreshState.Loading) {
                            srl_collection.finishLoadMore();
                        }
                        if (page > 1) {
                            page--;
                        }
                    }
                });


    }

    /**
     * Dispatches taps by view id: the back arrow leaves the screen and the edit label toggles edit
     * mode.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                onBackPressed();
                finish();
                break;
            case R.id.tv_collection_edit:
                editCheck();
                break;
        }
    }

    /**
     * Flips edit mode. The label is swapped while isEdit still holds the old value; then entering
     * redraws the rows with checkboxes, and leaving hands the ticked ids to cancelCollection.
     */
    private void editCheck() {
        if (rvCollection.getAdapter() == null) {
            toast(getBaseContext(), "当前无数据");
            return;
        }
        if (isEdit) {
            tv_collection_edit.setText("编辑");
        } else {
            tv_collection_edit.setText("删除");

        }
        isEdit = !isEdit;
        if (isEdit) {
            rvCollection.getAdapter().notifyDataSetChanged();
        } else {
            cancelCollection();
        }


    }

    /**
     * Sends the ticked ids, comma-joined, to collectGoods with the user's id, and on success
     * clears the ticks and reloads. With nothing ticked, no request is made and edit mode simply
     * ends.
     */
    private void cancelCollection() {
        if (checksList.size() != 0) {
            ids = "";
            // Puts a comma before each id, so ticks 12 and 7 give ",12,7", which becomes "12,7"
            // below.
            for (int i = 0; i < checksList.size(); i++) {
                String id = checksList.get(i);
                ids = ids + "," + id;

            }
            // drop the leading separator
            String goodsId = ids.substring(ids.indexOf(",") + 1, ids.length());
            // Raw map, because it holds a String goodsId next to an integer userId.
            Map map = new HashMap<>();
            map.put("goodsId", goodsId);
            map.put("userId", Constants.Companion.getUser().getId());
            RetrofitUtils.Companion.getService().collectGoods(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>() {
                        @Override
                        public void onNext(JsonElement jsonElement) {
                            super.onNext(jsonElement);
                            checksList.clear();
                            // The list is loaded again from its first page, so no removed row stays.
                            page = 1;
                            collectionList();

                        }

                        @Override
                        public void onError(@NotNull Throwable e) {
                            super.onError(e);
                        }
                    });


        }
        // Runs whether or not a request was sent, so rows lose their checkboxes as soon as edit
        // mode ends.
        rvCollection.getAdapter().notifyDataSetChanged();
    }

    /**
     * Draws one row per collectionArray element. Each row opens the product detail by id and, in
     * edit mode, ties its checkbox to checksList.
     */
    private class CollectionAdapter extends RecyclerView.Adapter {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.collection_list_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JsonObject object = collectionArray.get(position).getAsJsonObject();
            // The goods id is captured as a final value for this binding's click and checkbox
            // listeners.
            final int id = object.get("id").getAsInt();
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the goods id to the detail screen under the productID extra.
                    startActivity(new Intent(CollectionActivity.this, ProductDetailActivity.class)
                            .putExtra("productID", id));
                }
            });
            if (isEdit) {
                viewHolder.cbCollection.setVisibility(View.VISIBLE);
                // A reused row shows this item's own check, without telling the former item's listener.
                viewHolder.cbCollection.setOnCheckedChangeListener(null);
                viewHolder.cbCollection.setChecked(checksList.contains(String.valueOf(id)));
            } else {
                viewHolder.cbCollection.setVisibility(View.GONE);
                viewHolder.cbCollection.setChecked(false);
            }
            // Attached after the checked state is set, so setting that state adds or removes no
            // ids. From then on, the user's taps keep checksList in step.
            viewHolder.cbCollection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checksList.add(String.valueOf(id));
                    } else {
                        checksList.remove(String.valueOf(id));
                    }
                }
            });
            viewHolder.tvTitle.setText(object.get("goodsName").getAsString());
            // Both prices come from the first entry of specList, so each item needs at least one
            // spec. The preferential price goes to the main price view and the plain price to the
            // market one.
            viewHolder.tvPrice.setText(String.valueOf(object.get("specList").getAsJsonArray().get(0).getAsJsonObject().get("preferentialPrice").getAsDouble()));
            viewHolder.tvMarket.setText(String.valueOf(object.get("specList").getAsJsonArray().get(0).getAsJsonObject().get("price").getAsDouble()));
            Glide.with(getBaseContext()).load(object.get("goodsImage").getAsString()).into(viewHolder.ivProduct);
        }

        @Override
        public int getItemCount() {
            return collectionArray.size();
        }

        /**
         * Caches each inflated row's views once, so binding does not search the layout again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            CheckBox cbCollection;
            ImageView ivProduct;
            TextView tvTitle;
            TextView tvPrice;
            TextView tvMarket;


            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                cbCollection = itemView.findViewById(R.id.cbCollection);
                ivProduct = itemView.findViewById(R.id.iv_pro_cell_thumb);
                // The title id is taken from the library module's resources, not this app's.
                tvTitle = itemView.findViewById(com.callezo.library.R.id.tvTitle);
                tvPrice = itemView.findViewById(R.id.tv_pro_cell_price);
                tvMarket = itemView.findViewById(R.id.tv_pro_cell_market);

            }
        }
    }

}
