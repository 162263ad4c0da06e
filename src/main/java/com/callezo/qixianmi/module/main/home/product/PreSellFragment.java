/*
 * Shows one page of pre-sale products as a two-row vertical list, taking the rows from a JSON
 * array passed in through the fragment arguments. newInstance stores the page index and the whole
 * array string, and onCreate reads them back. onCreateView then parses the array, copies this
 * page's one or two elements into presellList and hands that list to the inner adapter. The
 * adapter always reports two rows and binds each one from presellList or hides it, so a page with
 * a single product keeps the height of two. Tapping a row opens ProductDetailActivity with the
 * product's id.
 */
package com.callezo.qixianmi.module.main.home.product;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.callezo.library.widget.BaseFragment;
import com.callezo.qixianmi.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PreSellFragment extends BaseFragment {
    private OnFragmentInteractionListener mListener;

    /**
     * Holds at most two elements, this page's slice of the array; the adapter reads it by row
     * position.
     */
    private List<JsonElement> presellList = new ArrayList<>();
    private RecyclerView rv_preSell_list;
    private RvAdapter rvAdapter;

    /**
     * Bundle keys for the page index and the JSON string; both are written in newInstance and read
     * back in onCreate.
     */
    private static final String ARG_PAGE_INDEX = "param1";

    private static final String ARG_PRESELL_JSON = "param2";

    private int pageIndex;

    private String presellJson;

    /**
     * pageIndex is the zero-based page index and presellJson is the whole product array serialized
     * as JSON. Every page gets the full array and picks its own slice. pageIndex must not be null,
     * because putInt unboxes it.
     */
    public static PreSellFragment newInstance(Integer pageIndex, String presellJson) {
        PreSellFragment fragment = new PreSellFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_INDEX, pageIndex);
        args.putString(ARG_PRESELL_JSON, presellJson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, pageIndex keeps its default of 0 and presellJson stays null.
            pageIndex = getArguments().getInt(ARG_PAGE_INDEX);
            presellJson = getArguments().getString(ARG_PRESELL_JSON);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pre_sell, container, false);
        rv_preSell_list = view.findViewById(R.id.rv_preSell_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        rv_preSell_list.setLayoutManager(linearLayoutManager);

        // Draws the recycle_divider drawable between the rows of the vertical list.
        final DividerItemDecoration divider = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.recycle_divider));
        rv_preSell_list.addItemDecoration(divider);//分割线
        linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        rvAdapter = new RvAdapter();
        rv_preSell_list.setAdapter(rvAdapter);

        // 每页显示两个预售商品
        JsonArray jsonArray = new JsonParser().parse(presellJson).getAsJsonArray();
        // An empty array leaves the list empty, and both rows then bind as invisible. The list is
        // filled anew for each view, since the fragment may outlive the view it was made for.
        presellList.clear();
        // Page p takes elements 2p and 2p+1. With five products, page 1 takes indices 2 and 3, and
        // page 2 takes index 4 alone, because 5 is not below the size 5.
        if (jsonArray.size() != 0){
            presellList.add(jsonArray.get(pageIndex * 2));
            if (pageIndex * 2 + 1 < jsonArray.size()){
                presellList.add(jsonArray.get(pageIndex * 2 + 1));
            }

            // Rebinds both rows so that the filled ones become visible.
            rvAdapter.notifyDataSetChanged();
        }
        return view;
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

    /**
     * 预售列表适配器
     */
    private class RvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // Inflated without a parent view, which is why the lint warning for a null root is
            // suppressed.
            @SuppressLint("InflateParams") View view = View.inflate(getContext(), R.layout.presell_item_layout,null);
            return new RvViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            RvViewHolder rvViewHolder = (RvViewHolder)viewHolder;
            // INVISIBLE keeps the row's space in the layout, so a missing second product leaves an
            // empty slot rather than shrinking the list.
            if (i >= presellList.size()){
                viewHolder.itemView.setVisibility(View.INVISIBLE);
            } else{
                viewHolder.itemView.setVisibility(View.VISIBLE);
                JsonObject object = presellList.get(i).getAsJsonObject();
                // Each field is read with get(...).getAs..., so every product object needs
                // goodsName, preferentialPrice, price, endTime, beginTime, goodsImage, save and
                // id.
                String goodsName = object.get("goodsName").getAsString();
                rvViewHolder.tv_presell_title.setText(goodsName);
                double preferentialPrice = object.get("preferentialPrice").getAsDouble();
                double price = object.get("price").getAsDouble();
                String endTime = object.get("endTime").getAsString();
                String startTime = object.get("beginTime").getAsString();
                // Both times are parsed with this pattern in the device's default time zone and
                // compared with the current moment to pick one of three states.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();
                try {
                    int startResult = simpleDateFormat.parse(startTime).compareTo(date);
                    int endResult = simpleDateFormat.parse(endTime).compareTo(date);
                    // If the begin time is still ahead, the row shows the begin time under the
                    // opening label. Once begin has passed but end has not, it shows the end time
                    // under the closing label. When both have passed, only the ended text is
                    // shown, and the time view is removed from the layout.
                    if (startResult > 0){
                        rvViewHolder.tv_presell_end_time.setText(startTime);
                        rvViewHolder.tvEndTimeText.setText("预售开启时间:");
                        rvViewHolder.tv_presell_end_time.setVisibility(View.VISIBLE);
                    } else if (endResult > 0){
                        rvViewHolder.tv_presell_end_time.setText(endTime);
                        rvViewHolder.tvEndTimeText.setText("预售结束时间:");
                        rvViewHolder.tv_presell_end_time.setVisibility(View.VISIBLE);
                    } else {
                        rvViewHolder.tvEndTimeText.setText("预售已结束");
                        rvViewHolder.tv_presell_end_time.setVisibility(View.GONE);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String picUrl = object.get("goodsImage").getAsString();
                // String.valueOf prints a double in Java's default form, so a price of 12 shows as
                // ¥12.0 and 9.9 shows as ¥9.9.
                rvViewHolder.tv_presell_original_price.setText("¥"+String.valueOf(price));
                // setFlags replaces every paint flag with strike-through alone, which is why
                // anti-aliasing is switched back on in the next line.
                rvViewHolder.tv_presell_original_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);//设置中划线
                rvViewHolder.tv_presell_original_price.getPaint().setAntiAlias(true);//去掉锯齿
                rvViewHolder.tv_presell_current_price.setText("¥"+String.valueOf(preferentialPrice));
                // Glide loads the goodsImage URL into the row's image view, using this fragment's
                // context.
                Glide.with(getContext()).load(picUrl).into(rvViewHolder.iv_presell_image);
                // The "save" field is what the row shows as the remaining stock count.
                int stock = object.get("save").getAsInt();
                rvViewHolder.tv_presell_distine.setText("库存剩余"+stock);
                // The bar is reset to 0 of 100 on every bind; no product field feeds it.
                rvViewHolder.pb_presell.setMax(100);
                rvViewHolder.pb_presell.setProgress(0);
                // Made final so the click listener can put it in the intent under "productID".
                final int id = object.get("id").getAsInt();
                rvViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getContext(), ProductDetailActivity.class)
                                .putExtra("productID",id));
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Fixed at two whatever the size of presellList, matching the two-per-page split;
            // onBindViewHolder hides the rows that have no element.
            return 2;
        }

        //列表项视图
        class RvViewHolder extends RecyclerView.ViewHolder{
            ImageView iv_presell_image;
            TextView tv_presell_title,tv_presell_current_price,tv_presell_original_price,tv_presell_distine,tv_presell_end_time,tvEndTimeText;
            ProgressBar pb_presell;
            /**
             * Looks up every child view once per holder, so binding never searches the layout
             * again.
             */
            public RvViewHolder(@NonNull View itemView) {
                super(itemView);
                iv_presell_image = itemView.findViewById(R.id.iv_presell_image);
                tv_presell_title = itemView.findViewById(R.id.tv_presell_title);
                tv_presell_current_price = itemView.findViewById(R.id.tv_presell_current_price);
                tv_presell_original_price = itemView.findViewById(R.id.tv_presell_original_price);
                pb_presell = itemView.findViewById(R.id.pb_presell);
                tv_presell_distine = itemView.findViewById(R.id.tv_presell_distine);
                tv_presell_end_time = itemView.findViewById(R.id.tv_presell_end_time);
                tvEndTimeText = itemView.findViewById(R.id.tvEndTimeText);
            }
        }
    }
    /**
     * Callback for the host; onButtonPressed forwards a Uri to it while mListener is set, and
     * onDetach clears it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
