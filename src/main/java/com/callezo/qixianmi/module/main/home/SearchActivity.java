/*
 * Shows a two-column grid of products that match a search term, taken first from the launching
 * intent's SEARCH extra and later from the search box. Every search goes through doSearch, which
 * sends page, page size and term to the goods-by-name service on an IO thread and handles the
 * reply on the main thread. The shared page counter and searchList drive paging. Pull-to-refresh
 * and a new search reset page to 1 and replace the list, while load-more raises the page and
 * appends. The reply handlers lower the page again when a later page comes back empty or the
 * request fails, and the adapter reads searchList directly.
 */
package com.callezo.qixianmi.module.main.home;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.callezo.library.widget.BaseAppCompatActivity;
import com.callezo.qixianmi.R;
import com.callezo.qixianmi.bean.Product;
import com.callezo.qixianmi.bean.Specification;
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

public class SearchActivity extends BaseAppCompatActivity {

    /**
     * Intent extra key under which a caller passes the initial search term.
     */
    public static final String SEARCH = "search";
    /**
     * Current term sent as goodsName; replaced only when the user submits non-empty text with the
     * keyboard's search action.
     */
    private String search;
    private EditText etSearchProduct;
    private SmartRefreshLayout srl;
    private RecyclerView rvSearch;
    /**
     * Backing list for SearchAdapter; cleared when page 1 is loaded and appended to for later
     * pages, always on the main thread.
     */
    private List<Product> searchList = new ArrayList<>();
    /**
     * One-based page of the most recent request; the reply handlers read it to choose between
     * replacing and appending, so it must not change between a request and its reply.
     */
    private int page = 1;
    /**
     * Holds the info array of the last successful reply.
     */
    private JsonArray infoArray = new JsonArray();
    private ImageView ivLeft;

    private void bindViews() {
        ivLeft = findViewById(R.id.ivLeft);
        etSearchProduct = findViewById(R.id.etSearchProduct);
        srl = findViewById(R.id.srl);
        rvSearch = findViewById(R.id.rvSearch);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // May be null when the caller gave no extra; it is then sent as the term unchanged.
        search = getIntent().getStringExtra(SEARCH);
        bindViews();

        // bindViews must run first, because initView uses every view it looks up.
        initView();
    }

    private void initView() {
        etSearchProduct.setText(search);

        // Two products per row.
        rvSearch.setLayoutManager(new GridLayoutManager(getBaseContext(), 2));
        rvSearch.setAdapter(new SearchAdapter());

        // The first search starts at once with page 1, before the refresh listeners are attached;
        // its reply finds the layout neither refreshing nor loading, so nothing is finished.
        doSearch();

        ClassicsHeader classicsHeader = new ClassicsHeader(this).setEnableLastTime(false);
        classicsHeader.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshHeader(classicsHeader);
        ClassicsFooter classicsFooter = new ClassicsFooter(this);
        classicsFooter.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshFooter(classicsFooter);
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Refresh restarts from page 1, which makes the reply clear the list before adding
                // results.
                page = 1;
                doSearch();
            }
        });
        srl.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // The page is raised before the request; if that page comes back empty or fails,
                // the handlers step it back, e.g. an empty page 3 returns page to 2, so the next
                // load-more asks for 3 again.
                page++;
                doSearch();
            }
        });
        etSearchProduct.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled; other actions do nothing, and
                // empty text only shows a toast without a request.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && v != null) {
                    if (!v.getText().toString().isEmpty()) {
                        search = v.getText().toString();
                        page = 1;
                        doSearch();
                    } else {
                        toast(getBaseContext(), "请输入搜索内容");
                    }
                }
                // Returning false leaves the action to the default handling as well.
                return false;
            }
        });
    }

    /**
     * Builds the request from the current page, the fixed page size and the search term; the
     * result arrives in onNext or onError on the main thread.
     */
    private void doSearch() {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("rows", Constants.PAGE_SIZE);
        params.put("goodsName", search);
        RetrofitUtils.Companion.getService().getGoodsListByName(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement value) {
                        super.onNext(value);
                        // Stops whichever indicator started this request; both states are checked,
                        // so the order of refresh and load-more does not matter.
                        if (srl.getState() == RefreshState.Refreshing) {
                            srl.finishRefresh();
                        }
                        if (srl.getState() == RefreshState.Loading) {
                            srl.finishLoadMore();
                        }
                        // Page 1 replaces the list instead of appending to it; the adapter is told
                        // at once, so no row of the old list stays shown.
                        if (page == 1) {
                            searchList.clear();
                            rvSearch.getAdapter().notifyDataSetChanged();
                        }
                        if (!value.isJsonNull()) {
                            // Only code 1000 counts as success; any other code shows the reply's
                            // message, or a generic failure text when the message is JSON null.
                            if (!value.getAsJsonObject().get("code").isJsonNull()
                                    && value.getAsJsonObject().get("code").getAsInt() == 1000) {
                                infoArray = value.getAsJsonObject().get("info").getAsJsonArray();
                                // An empty first page means nothing matched; an empty later page
                                // means the end was passed, so page returns to the last page that
                                // had items.
                                if (infoArray.size() == 0 && page == 1) {
                                    toast(getBaseContext(), "未找到商品");
                                } else if (infoArray.size() == 0 && page > 1) {
                                    page--;
                                } else {
                                    // Gson maps each element of info to a Product, and the
                                    // products are appended, so later pages follow earlier ones in
                                    // the grid.
                                    List<Product> products = new Gson().fromJson(infoArray, new TypeToken<List<Product>>() {
                                    }.getType());
                                    searchList.addAll(products);
                                    if (rvSearch.getAdapter() != null) {
                                        rvSearch.getAdapter().notifyDataSetChanged();
                                    }
                                }
                            } else {
                                if (!value.getAsJsonObject().get("message").isJsonNull()) {
                                    toast(getBaseContext(), value.getAsJsonObject().get("message").getAsString());
                                } else {
                                    toast(getBaseContext(), R.string.obtain_failed);
                                }
                            }
                        } else {
                            toast(getBaseContext(), R.string.return_empty_data);
                        }
                    }

                    @Override
                    public void onError(@NotNull Throwable e) {
                        super.onError(e);
                        // Stops the indicator as onNext does, and a failed load-more lowers the page
                        // again, so the next one asks for the same page.
                        if (srl.getState() == RefreshState.Refreshing) {
                            srl.finishRefresh();
                        }
                        if (srl.getState() == RefreshState.Loading) {
                            srl.finishLoadMore();
                        }
                        if (page > 1) {
                            page--;
                        }
                    }
                });
    }

    /**
     * Only the ivLeft id leaves the screen; any other id does nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivLeft:
                onBackPressed();
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Adapter over searchList; each row opens the product's detail screen and shows prices from
     * the product's first specification.
     */
    private class SearchAdapter extends RecyclerView.Adapter {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Held as final so the click listener opens the detail of this row's product by its
            // id.
            final Product product = searchList.get(position);
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.llParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(SearchActivity.this, ProductDetailActivity.class)
                            .putExtra("productID", product.getId()));
                }
            });
            // The image is loaded only when the product has a non-empty image URL.
            if (!TextUtils.isEmpty(product.getGoodsImage())) {
                Glide.with(SearchActivity.this).load(product.getGoodsImage()).into(viewHolder.ivProduct);
            }
            viewHolder.tvTag.setText(product.getClassifyName());
            viewHolder.tvProduct.setText(product.getGoodsName());
            viewHolder.tvDescription.setText(product.getGoodsDescript());
            // Prices come from the first specification only; when a product has no specification,
            // the price views are not set here.
            if (!product.getSpecList().isEmpty()) {
                double tradePrice = product.getSpecList().get(0).getTradePrice();
                double discountPrice = product.getSpecList().get(0).getDiscountPrice();
                double priceTemp;
                // Logged-in users whose isCompany value is 1 see the trade price; every other
                // logged-in user and every guest sees the discount price.
                if (Constants.Companion.isLogin()) {
                    if (Constants.Companion.getUser().isCompany() == 1) {
                        priceTemp = tradePrice;
                    } else {
                        priceTemp = discountPrice;
                    }
                } else {
                    priceTemp = discountPrice;
                }
                // The list price is shown struck through beside the chosen price.
                double marketPrice = product.getSpecList().get(0).getPrice();
                viewHolder.tvPrice.setText(String.valueOf(priceTemp));
                viewHolder.tvMarket.setText(String.valueOf(marketPrice));
                viewHolder.tvMarket.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        @Override
        public int getItemCount() {
            return searchList.size();
        }

        /**
         * Holds the views of one item_product row, looked up once when the row is inflated.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout llParent;
            ImageView ivProduct;
            TextView tvTag;
            TextView tvProduct;
            TextView tvDescription;
            TextView tvPrice;
            TextView tvMarket;
            TextView tvBuy;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                llParent = itemView.findViewById(R.id.llParent);
                ivProduct = itemView.findViewById(R.id.ivProduct);
                tvTag = itemView.findViewById(R.id.tvTag);
                tvProduct = itemView.findViewById(R.id.tvProduct);
                tvDescription = itemView.findViewById(R.id.tvDescription);
                tvPrice = itemView.findViewById(R.id.tvPrice);
                tvMarket = itemView.findViewById(R.id.tvMarket);
                tvBuy = itemView.findViewById(R.id.tvBuy);
            }
        }
    }
}
