/*
 * Shows a paged, pull-to-refresh list of orders with state filter 2 for the stored user, and each
 * order row holds a nested list of its items. loadOrders fetches one page on an OkHttp background
 * thread, parses it into IncomeRecord objects and posts the result to the handler built in
 * initRefreshLayout. That handler runs on the main thread and either replaces or extends the
 * shared orders list behind MyAdapter. The refresh and load-more callbacks set pageNumber and
 * refreshMode, and the handler reads refreshMode to decide whether to clear the list and which
 * indicator to stop.
 */
package com.example.a13724.ztrj.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Callback;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.activity.F35Activity;
import com.example.a13724.ztrj.bgarefresh.DefineBAGRefreshWithLoadView;
import com.example.a13724.ztrj.model.IncomeRecord;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F43Fragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {

    BGARefreshLayout refreshLayout;
    RecyclerView recyclerView;

    Context context;
    MyAdapter adapter;

    /**
     * Replaced in initRefreshLayout by a handler that dispatches on message codes; messages sent
     * to this first instance would reach the default, empty handleMessage, so requests must start
     * only after that replacement.
     */
    Handler handler = new Handler();
    String userId; //用户ID

    DefineBAGRefreshWithLoadView loadMoreView;
    /**
     * Starts false, so a load-more before any page has arrived reports that there is no more data;
     * it is set only from a response's pagination block.
     */
    boolean hasNextPage;//下一页数据是否存在
    /**
     * The page that the next loadOrders call requests as the p parameter; a refresh resets it to 1
     * and each load-more raises it by one.
     */
    int pageNumber = 1;//当前页数
    /**
     * currentPage takes current_page from the last response; refreshMode is 1 for pull-to-refresh,
     * 2 for load-more and -1 before either callback has run, and the handler uses it to decide how
     * results are merged.
     */
    int currentPage,refreshMode = -1;
    /**
     * The same instance is handed to MyAdapter, so the handler changes it in place and then calls
     * notifyDataSetChanged instead of passing a new list.
     */
    List<IncomeRecord> orders = new ArrayList<>();


    /**
     * Outer adapter that binds one order per row, with its status styling, its action button and a
     * nested RecyclerView of the order's items.
     */
    public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>{

        Context context;
        List<IncomeRecord> items;
        /**
         * Holds whichever inner adapter the most recent bind created; each row's nested
         * RecyclerView keeps a reference to its own adapter.
         */
        MyAdapter2 innerAdapter;

        /**
         * Both listeners stay null unless a caller sets them, and the row click handlers skip the
         * callback while they are null.
         */
        ItemClickListener itemClickListener;
        ItemLongClickListener itemLongClickListener;

        //声明item点击的接口
        public interface ItemClickListener{
            void onItemClick(View view, int position, IncomeRecord item);
        }

        //声明item长按的接口
        public interface ItemLongClickListener{
            void onItemLongClick(View view, int position, IncomeRecord item);
        }

        public void setItemClickListener(ItemClickListener itemClickListener){
            this.itemClickListener = itemClickListener;
        }

        public void setItemLongClickListener(ItemLongClickListener itemLongClickListener){
            this.itemLongClickListener = itemLongClickListener;
        }

        /**
         * Looks up the row's views once and routes item-level click and long-click to the
         * adapter's listeners.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView timeText;
            TextView numberText;
            TextView nameText;
            TextView statusText;
            TextView totalText;
            RecyclerView innerRecyclerView;
            Button actionButton;
            View dividerView;

            public ViewHolder(View itemView) {
                super(itemView);

                timeText = itemView.findViewById(R.id.textView1);
                numberText = itemView.findViewById(R.id.textView2);
                nameText = itemView.findViewById(R.id.textView3);
                statusText = itemView.findViewById(R.id.textView4);
                totalText = itemView.findViewById(R.id.textView5);
                innerRecyclerView = itemView.findViewById(R.id.recyclerView);
                actionButton = itemView.findViewById(R.id.button);
                dividerView = itemView.findViewById(R.id.view);

                //为ItemView设置点击
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is read at click time, so the item passed is the one
                        // at the row's current place in items rather than its place when bound.
                        if(itemClickListener != null){
                            //在ViewHolder内部让点击监听器被回调,回调时需要提供数据源以便调出数据
                            itemClickListener.onItemClick(view,getAdapterPosition(),items.get(getAdapterPosition()));
                        }
                    }
                });

                //为ItemView设置长按
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if(itemLongClickListener != null){
                            //在ViewHolder内部让点击监听器被回调,回调时需要提供数据源以便调出数据
                            itemLongClickListener.onItemLongClick(view,getAdapterPosition(),items.get(getAdapterPosition()));
                        }
                        return true;//长按后不会触发点击事件
                    }
                });
            }
        }

        /**
         * Stores the caller's list reference rather than a copy, so later changes to that list
         * appear after a notify call.
         */
        public MyAdapter(Context context, List<IncomeRecord> items){
            this.context = context;
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates list_4_1 without attaching it, because the RecyclerView adds the row
            // itself.
            View view = LayoutInflater.from(context).inflate(R.layout.list_4_1,parent,false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            holder.timeText.setText("创建时间："+ items.get(position).getOrTime());
            holder.numberText.setText("订单号：" + items.get(position).getOrNumber());
            holder.nameText.setText(items.get(position).getStatusDesc());

            // State 4 colours the status text blue and shows the action button; every other state
            // turns the text black and makes the button INVISIBLE, which hides it but keeps its
            // space in the layout.
            if(items.get(position).getOrState().equals("4")){
                holder.nameText.setTextColor(context.getResources().getColor(R.color.app_blue));
                holder.actionButton.setVisibility(View.VISIBLE);
            }else{
                holder.nameText.setTextColor(context.getResources().getColor(R.color.app_black));
                holder.actionButton.setVisibility(View.INVISIBLE);
            }

            // Only state 2 shows statusText; GONE for any other state removes it from the layout
            // completely.
            switch (items.get(position).getOrState()){
                case "2":
                    holder.statusText.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.statusText.setVisibility(View.GONE);
                    break;
            }

            holder.totalText.setText("总金额：" + items.get(position).getOrTotal() +"元");

            //按钮的点击
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, F35Activity.class);
                    // Uses the position captured when the row was bound; the order total goes
                    // under the key c, with the id and number under their own keys.
                    intent.putExtra("c",items.get(position).getOrTotal());
                    intent.putExtra("order_id",items.get(position).getOrId());
                    intent.putExtra("or_number",items.get(position).getOrNumber());
                    context.startActivity(intent);
                    // The broadcast with action finish is sent right after F35Activity is started,
                    // so any receiver registered for that action reacts once the new screen is on
                    // its way.
                    context.sendBroadcast(new Intent("finish"));
                }
            });

            // Both branches set visibility explicitly, because a rebound holder would otherwise
            // keep what its previous bind left; only the last row hides its divider.
            if(position == items.size() - 1){
                holder.dividerView.setVisibility(View.GONE);
            }else{
                holder.dividerView.setVisibility(View.VISIBLE);
            }

            // The nested list is rebuilt on every bind from the order's item list, which must not
            // be null because setupInnerRecycler reads its size.
            setupInnerRecycler(holder.innerRecyclerView, items.get(position).getItemList());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        //setup inner recycler view
        public void setupInnerRecycler(RecyclerView innerRecyclerView, List<IncomeRecord> items2){
            innerAdapter = new MyAdapter2(context,items2);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            innerRecyclerView.setLayoutManager(linearLayoutManager);
            innerRecyclerView.setItemViewCacheSize(items2.size());
            innerAdapter.setHasStableIds(true);
            innerRecyclerView.setAdapter(innerAdapter);
        }



        /**
         * Uses the position as the id to go with the setHasStableIds(true) call in
         * setupRecyclerView.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * Gives each position its own view type, so a holder is only reused for the same position
         * and each row's nested RecyclerView stays with one order.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Inner adapter for one order's items, showing an image, a name and an amount per row,
         * with the same optional click and long-click hooks as the outer adapter.
         */
        public static class MyAdapter2 extends RecyclerView.Adapter<MyAdapter2.ViewHolder> {

            Context context;
            List<IncomeRecord> items;

            InnerItemClickListener clickListener;
            InnerItemLongClickListener longClickListener;

            public interface InnerItemClickListener{
                void onItemClick(View view, int position, IncomeRecord item);
            }

            public interface InnerItemLongClickListener{
                void onItemLongClick(View view, int position, IncomeRecord item);
            }

            public void setItemClickListener(InnerItemClickListener itemClickListener){
                this.clickListener = itemClickListener;
            }

            public void setItemLongClickListener(InnerItemLongClickListener itemLongClickListener){
                this.longClickListener = itemLongClickListener;
            }

            public class ViewHolder extends RecyclerView.ViewHolder{

                TextView titleText;
                TextView priceText;
                ImageView imageView;

                public ViewHolder(View itemView) {
                    super(itemView);

                    titleText = itemView.findViewById(R.id.textView1);
                    priceText = itemView.findViewById(R.id.textView2);
                    imageView = itemView.findViewById(R.id.imageView);

                    //为ItemView设置点击
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(clickListener != null){
                                //在ViewHolder内部让点击监听器被回调,回调时需要提供数据源以便调出数据
                                clickListener.onItemClick(view,getAdapterPosition(),items.get(getAdapterPosition()));
                            }
                        }
                    });

                    //为ItemView设置长按
                    itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if(longClickListener != null){
                                //在ViewHolder内部让点击监听器被回调,回调时需要提供数据源以便调出数据
                                longClickListener.onItemLongClick(view,getAdapterPosition(),items.get(getAdapterPosition()));
                            }
                            return true;//长按后不会触发点击事件
                        }
                    });
                }
            }

            public MyAdapter2(Context context, List<IncomeRecord> items){
                this.context = context;
                this.items = items;
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(context).inflate(R.layout.list_4_5,parent,false);

                return new ViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {

                // Glide shows the grey drawable until kc_image has loaded, and Glide.with(context)
                // ties the request to that context's lifecycle.
                Glide.with(context).load(items.get(position).getKcImage()).apply(new RequestOptions().placeholder(R.drawable.grey)).into(holder.imageView);

                holder.titleText.setText(items.get(position).getKcName());
                // cou_money is inserted as parsed, between the amount label and the currency unit.
                holder.priceText.setText("金额："+ items.get(position).getCouMoney() + "元");
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            /**
             * Same position-as-id and position-as-view-type scheme as the outer adapter.
             */
            @Override
            public long getItemId(int position) {
                return position;
            }
            @Override
            public int getItemViewType(int position) {
                return position;
            }

        }

    }


    //加载订单列表
    public void loadOrders(){
        // Reads user_id from preferences on every call, with an empty string as the fallback, then
        // asks for page pageNumber with or_state fixed at 2.
        userId = (String) AppSharePreferenceMgr.get(context,"user_id","");
        final String url = "https://app.example/V2/User/order?user_id=" + userId + "&p=" + pageNumber + "&or_state=2";
        // A new client is built for each call; enqueue runs the request off the main thread and
        // calls back on a background thread, which is why every result goes through handler.
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Log.i("url",url);
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {//调用失败
                // On failure, message 1 stops the indicator first, then message 3 carries the
                // exception text to the toast and the page rollback.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(3,e.getMessage()));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Sent before any parsing for every response, so the indicator stops even when no
                // data message follows.
                handler.sendEmptyMessage(1);

                // Both the HTTP status and the body's own code field must be 200 before anything
                // is parsed.
                if(response.code() == 200){
                    try{

                        // The whole body is read into memory and decoded as UTF-8 before JSON
                        // parsing.
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(),"UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");

                        Log.i("jsonObject",jsonObject.toString());

                        if(code == 200){

                            JSONObject jsonObject2 = jsonObject.optJSONObject("data");

                            // Without a data object only message 1 has been sent, so the list on
                            // screen stays as it was.
                            if(jsonObject2 != null){

                                List<IncomeRecord> orderList = new ArrayList<>();

                                JSONArray jsonArray = jsonObject2.optJSONArray("orders");

                                // The null and length checks sit in the loop condition, so a
                                // missing or empty orders array still yields an empty page that is
                                // posted as message 0; after a refresh this empties the list.
                                for(int i = 0; jsonArray != null && jsonArray.length() > 0 && i < jsonArray.length(); i ++){

                                    IncomeRecord order = new IncomeRecord();

                                    JSONObject jsonObject3 = jsonArray.optJSONObject(i);
                                    order.setOrId(jsonObject3.optString("or_id"));
                                    order.setOrNumber(jsonObject3.optString("or_number"));
                                    // optDouble gives NaN when or_total is missing or not numeric.
                                    order.setOrTotal(jsonObject3.optDouble("or_total"));
                                    order.setOrSftotal(jsonObject3.optString("or_sftotal"));
                                    order.setOrJiftotal(jsonObject3.optString("or_jiftotal"));
                                    order.setOrState(jsonObject3.optString("or_state"));
                                    order.setOrTime(jsonObject3.optString("or_time"));
                                    order.setOrKcId(jsonObject3.optString("or_kc_id"));
                                    order.setOrTxtId(jsonObject3.optString("or_txt_id"));
                                    order.setStatusDesc(jsonObject3.optString("status_desc"));
                                    order.setAbbreviation(jsonObject3.optString("abbreviation"));
                                    order.setImageSlt(jsonObject3.optString("image_slt"));

                                    //解析子ARRAY
                                    List<IncomeRecord> innerList = new ArrayList<>();
                                    // A missing or empty item_list leaves innerList empty but
                                    // never null, which the size read in setupInnerRecycler relies
                                    // on.
                                    JSONArray arrayView = jsonObject3.optJSONArray("item_list");
                                    if (arrayView != null && arrayView.length() != 0) {
                                        for (int j = 0; j < arrayView.length(); j ++) {
                                            IncomeRecord item = new IncomeRecord();
                                            JSONObject jsonObject4 = arrayView.optJSONObject(j);
                                            item.setTxtId(jsonObject4.optString("txt_id"));
                                            item.setKcName(jsonObject4.optString("kc_name"));
                                            item.setKcImage(jsonObject4.optString("kc_image"));
                                            item.setTip(jsonObject4.optString("tip"));
                                            item.setCouMoney(jsonObject4.optString("cou_money"));
                                            innerList.add(item);

                                        }
                                    }
                                    order.setItemList(innerList);

                                    orderList.add(order);
                                }

                                //分析分页数据
                                JSONObject jsonObject5 = jsonObject2.optJSONObject("pagination");
                                // When pagination is absent, currentPage and hasNextPage keep the
                                // values from the previous response.
                                if(jsonObject5 != null){
                                    currentPage = jsonObject5.optInt("current_page");
                                    hasNextPage = jsonObject5.optBoolean("has_next_page");
                                }

                                // Posts the parsed page as message 0, and the handler casts
                                // msg.obj back to List<IncomeRecord>.
                                handler.sendMessage(handler.obtainMessage(0,orderList));


                            }

                        }else{
                            // A body code other than 200 sends the server's msg to the toast
                            // through message 3.
                            handler.sendMessage(handler.obtainMessage(3,msg));
                        }

                    }catch (JSONException e){
                        e.printStackTrace();

                        handler.sendMessage(handler.obtainMessage(3,e.getMessage()));

                    }
                }else{
                    // Closes the unread body before reporting the HTTP status message.
                    response.close();
                    handler.sendMessage(handler.obtainMessage(3,response.message()));

                }

            }
        });
    }


    /**
     * Attaches MyAdapter to the shared orders list; the view cache size comes from orders.size()
     * at this moment, which is 0 on first creation because the first page's message is handled
     * only after onCreateView returns.
     */
    public void setupRecyclerView() {

        adapter = new MyAdapter(context, orders);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemViewCacheSize(orders.size());
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Resets the footer text and image, goes back to page 1 and sets refreshMode to 1. Setting
     * refreshMode after loadOrders still comes first, because the handler runs its messages on the
     * main thread only after this callback returns.
     */
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        //开始刷新
        loadMoreView.updateLoadingMoreText("加载中...");
        loadMoreView.showLoadingMoreImg();

        pageNumber = 1;
        loadOrders();
        refreshMode = 1;
    }

    /**
     * When the last response reported no next page, this shows the end text, hides the image and
     * ends loading one second later through message 2. Otherwise it asks for the next page, for
     * example page 2 after page 1, and sets refreshMode to 2. Both paths return true.
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        //开始加载更多
        if(!hasNextPage){
            loadMoreView.updateLoadingMoreText("没有更多数据了");
            loadMoreView.hideLoadingMoreImg();
            handler.sendEmptyMessageDelayed(2,1000);
            return true;
        }

        pageNumber++;

        loadOrders();

        refreshMode = 2;

        return true;
    }

    /**
     * Views are bound first; initRefreshLayout then sets context, installs the handler and starts
     * the first refresh, and the adapter is attached before any message from that refresh is
     * handled.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_f41,container,false);

        bindViews(view);

        initRefreshLayout();

        initListeners();

        setupRecyclerView();

        return view;
    }

    //绑定控件
    public void bindViews(View v){
        refreshLayout = v.findViewById(R.id.bgaRefreshLayout);
        recyclerView = v.findViewById(R.id.recyclerView);
    }

    /**
     * Takes context from the host activity, installs the custom refresh view and this fragment as
     * delegate, swaps in the dispatching handler and only then starts the first refresh.
     */
    public void initRefreshLayout(){
        context = getActivity();
        loadMoreView = new DefineBAGRefreshWithLoadView(context,true,true);
        refreshLayout.setRefreshViewHolder(loadMoreView);
        loadMoreView.updateLoadingMoreText("加载中...");
        refreshLayout.setDelegate(this);

        // Created on the main thread, so every list and UI update from a request happens here.
        // Message codes: 0 is page data, 1 means the request finished, 2 ends a load-more that
        // found no next page, and 3 is error text.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 0:

                        // A refresh replaces the list by clearing the old rows before the new page
                        // is added; any other mode, including -1, appends the page and ends
                        // loading more.
                        if(refreshMode == 1){
                            orders.clear();
                            recyclerView.removeAllViews();
                            recyclerView.requestLayout();
                            refreshLayout.endRefreshing();
                        }else{
                            refreshLayout.endLoadingMore();

                        }

                        // Appends the page and redraws every row through notifyDataSetChanged.
                        List<IncomeRecord> newOrders = (List<IncomeRecord>)msg.obj;
                        orders.addAll(newOrders);
                        adapter.notifyDataSetChanged();

                        break;

                    case 1://加载数据结束
                        // For a given response, message 1 arrives before 0 or 3, so the indicator
                        // stops first; on success, message 0 ends it a second time.
                        if(refreshMode == 1){
                            refreshLayout.endRefreshing();
                        }else{
                            refreshLayout.endLoadingMore();
                        }
                        break;
                    // Arrives one second after a load-more found no next page, so the end text
                    // stays visible for that long.
                    case 2://加载更多结束
                        refreshLayout.endLoadingMore();
                        break;

                    case 3:
                        // Every failed request ends here, so a failed load-more asks for the same page
                        // again next time.
                        if (refreshMode == 2) {
                            // For example, a failed request for page 3 sets pageNumber back to 2,
                            // and the next load-more raises it to 3 again.
                            pageNumber--;
                        }

                        // Shows the server msg, the exception text or the HTTP status message,
                        // whichever the failing path posted.
                        Toast.makeText(context,(String)msg.obj,Toast.LENGTH_SHORT).show();

                        break;
                }
            }
        };


        // Starts the first load through this fragment's refresh callback, which sets pageNumber to
        // 1 and refreshMode to 1.
        refreshLayout.beginRefreshing();
    }

    //各控件的监听
    public void initListeners(){

    }

}
