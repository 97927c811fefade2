/*
 * Shows a paginated, pull-to-refresh list of the signed-in user's orders, each with a nested list
 * of its items. A pull-down refresh asks for page 1, and load-more asks for the next page.
 * requestOrders sends a GET request, parses the JSON reply on OkHttp's callback thread and posts
 * the outcome to the handler as message codes 0 to 3. The handler runs on the main thread, where
 * it updates the shared orders list and ends the refresh or load-more animation. MyAdapter binds
 * each order and gives each row's inner RecyclerView a new MyAdapter2 built over that order's item
 * list.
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
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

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

public class F42Fragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {

    RecyclerView recyclerView;
    MyAdapter adapter;

    /**
     * This is the same list object MyAdapter reads, so the handler's clear and addAll show up on
     * screen once notifyDataSetChanged runs. Replacing the field with a new list would cut that
     * link.
     */
    List<IncomeRecord> orders=new ArrayList<IncomeRecord>();

    /**
     * Placeholder only; initRefreshAndHandler replaces it with the handler that handles codes 0 to
     * 3.
     */
    Handler handler=new Handler();
    DefineBAGRefreshWithLoadView refreshViewHolder;
    BGARefreshLayout refreshLayout;
    /**
     * Written on the network thread from the reply's pagination block. It starts false, so a
     * load-more before any reply with pagination goes straight to the no-more-data branch.
     */
    boolean hasNextPage;
    String userId;
    Context context;
    /**
     * -1 before any request, 1 for pull-down refresh and 2 for load-more. The handler uses it to
     * pick which animation to end, whether to clear the list first and whether to roll back
     * pageIndex.
     */
    int refreshMode=-1;
    /**
     * One-based page number, sent as the p query parameter.
     */
    int pageIndex=1;
    int currentPage;

    /**
     * The calls must run in this order: views are found before the refresh layout is wired, and
     * the handler exists before beginRefreshing starts the first request. The adapter is created
     * only afterwards; that works because replies reach the list only later, through messages on
     * the main thread.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_f41,container,false);
        initViews(view);
        initRefreshAndHandler();
        initData();
        initRecyclerView();

        return view;
    }

    public void initViews(View view){

        refreshLayout=view.findViewById(R.id.bgaRefreshLayout);
        recyclerView=view.findViewById(R.id.recyclerView);

    }

    public void initRefreshAndHandler(){

        // The activity context is kept for toasts, the preference lookup in requestOrders and the
        // adapter.
        context=getActivity();

        refreshViewHolder=new DefineBAGRefreshWithLoadView(getActivity(),true,true);

        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshViewHolder.updateLoadingMoreText("加载中...");

        // Hands pull-down and load-more gestures to the two onBGARefreshLayoutBegin callbacks
        // below.
        refreshLayout.setDelegate(this);


        // 0: data loaded, 1: request finished, 2: stop loading more, 3: show a message
        handler=new Handler(){

            // Created with no Looper argument on the main thread inside onCreateView, so messages
            // posted from OkHttp's threads are handled here on the UI thread.
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 0:

                        // On refresh the old rows are dropped before the new page is appended, so
                        // page 1 replaces the list. On load-more it is appended: 10 shown rows
                        // plus a second page of 10 gives 20.
                        if(refreshMode==1){
                            orders.clear();
                            recyclerView.removeAllViews();
                            recyclerView.requestLayout();
                            refreshLayout.endRefreshing();
                        }else{
                            refreshLayout.endLoadingMore();
                        }

                        // Holds the parsed records from onResponse; the list can be empty when the
                        // reply has no orders.
                        List<IncomeRecord> records=(List<IncomeRecord>)msg.obj;
                        orders.addAll(records);
                        adapter.notifyDataSetChanged();
                        break;
                    // Both network callbacks send this first, so the spinner stops even when the
                    // request fails or the reply cannot be parsed.
                    case 1:
                        if(refreshMode==1){
                            refreshLayout.endRefreshing();
                        }else{
                            refreshLayout.endLoadingMore();
                        }
                        break;
                    case 2:
                        // Arrives one second after the no-more-data branch of
                        // onBGARefreshLayoutBeginLoadingMore, so its text stays visible before the
                        // footer closes.
                        refreshLayout.endLoadingMore();
                        break;
                    case 3:
                        // Every failed request ends here, so a failed load-more asks for the same page
                        // again next time.
                        if(refreshMode==2){
                            pageIndex--;
                        }
                        // The text is the exception message, the server's msg field or the HTTP
                        // reason phrase, depending on which path sent it.
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                }

            }
        };

        // Opens the first page when the fragment's view is created.
        refreshLayout.beginRefreshing();

    }

    public void initData(){

    }

    public void initRecyclerView(){

        adapter=new MyAdapter(context,orders);
        LinearLayoutManager layoutManager=new LinearLayoutManager(context);

        recyclerView.setLayoutManager(layoutManager);

        // Uses the list size at this moment, before any reply has been handled; it is not updated
        // as pages arrive.
        recyclerView.setItemViewCacheSize(orders.size());

        // Stable ids come from MyAdapter.getItemId, which returns the position itself.
        adapter.setHasStableIds(true);

        //绑定adapter
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshViewHolder.showLoadingMoreImg();
        // Going back to page 1 makes the refresh always fetch the first page, whatever page
        // load-more had reached.
        pageIndex=1;
        requestOrders();
        // Setting this after enqueue still works: the callback only posts messages, and the
        // handler cannot run them until this main-thread method returns.
        refreshMode=1;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {

        // The footer text changes and its image is hidden. Returning true in both branches keeps
        // the load-more state on until message 2 or the reply ends it.
        if(!hasNextPage){
            refreshViewHolder.updateLoadingMoreText("没有更多数据了");
            refreshViewHolder.hideLoadingMoreImg();
            handler.sendEmptyMessageDelayed(2,1000);
            return true;
        }
        // Moves to the next page before the request. If it fails, message 3 steps back; for
        // example, 2 becomes 3 on a failed load and returns to 2, so the next try asks for 3
        // again.
        pageIndex++;
        requestOrders();
        refreshMode=2;
        return true;
    }

    public void requestOrders(){

        // Read again on each call from shared preferences; it is an empty string when no user id
        // is stored.
        userId=(String) AppSharePreferenceMgr.get(context,"user_id","");
        // Requests the given page, with or_state always fixed to 1.
        String url="https://app.shop.example/V2/User/order?user_id="+userId+"&p="+pageIndex+"&or_state="+"1";

        // A new client is built for every request.
        OkHttpClient client=new OkHttpClient();

        Request request=new Request.Builder().url(url).get().build();

        Log.i("url",url);

        Call call=client.newCall(request);

        // enqueue returns at once. The callbacks run on an OkHttp worker thread, which is why they
        // only send handler messages and never touch views.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // Code 1 ends the animation first; code 3 then shows the error text and undoes the
                // page step for load-more.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(3,e.getMessage()));

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Sent before any parsing, so even an empty or unusable reply closes the spinner.
                handler.sendEmptyMessage(1);
                // Two checks in a row: the HTTP status must be 200, then the JSON code field must
                // also be 200.
                if(response.code()==200){
                    try {

                        // Reads the whole body and decodes it as UTF-8 before handing it to
                        // JSONObject.
                        String jsonStr=new String(response.body().bytes(),"UTF-8");
                        JSONObject jsonObject=new JSONObject(jsonStr);
                        int code=jsonObject.optInt("code");
                        String msg=jsonObject.optString("msg");

                        Log.i("jsonObject",jsonObject.toString());

                        if(code==200){
                            JSONObject dataObject=jsonObject.optJSONObject("data");
                            // When data is missing under a success code, no code 0 is sent, so the
                            // list stays unchanged.
                            if(dataObject!=null){
                                //解析数据
                                List<IncomeRecord> records =new ArrayList<IncomeRecord>();
                                // This local JSONArray hides the orders field; the field is not
                                // touched on this thread.
                                JSONArray orders=dataObject.optJSONArray("orders");
                                if(orders!=null){
                                    if(orders.length()>0){

                                        for(int i=0;i<orders.length();i++){

                                            IncomeRecord order=new IncomeRecord();

                                            // optString and optDouble give an empty string and NaN
                                            // for missing keys, so an absent field ends up empty
                                            // or NaN.
                                            JSONObject temp=orders.optJSONObject(i);

                                            order.setOrderId(temp.optString("or_id"));
                                            order.setOrderNumber(temp.optString("or_number"));
                                            order.setOrderTotal(temp.optDouble("or_total"));
                                            order.setPaidTotal(temp.optString("or_sftotal"));
                                            order.setPointsTotal(temp.optString("or_jiftotal"));
                                            order.setOrderState(temp.optString("or_state"));
                                            order.setOrderTime(temp.optString("or_time"));
                                            order.setCourseId(temp.optString("or_kc_id"));
                                            order.setOrderTxtId(temp.optString("or_txt_id"));

                                            order.setStatusDesc(temp.optString("status_desc"));

                                            order.setAbbreviation(temp.optString("abbreviation"));
                                            order.setThumbnail(temp.optString("image_slt"));

                                            //item list
                                            List<IncomeRecord> orderdetails=new ArrayList<IncomeRecord>();
                                            // Line items reuse IncomeRecord with a separate set of
                                            // setters. An absent or empty item_list leaves an
                                            // empty list rather than null.
                                            JSONArray array2=temp.optJSONArray("item_list");

                                            if(array2!=null&&array2.length()!=0){
                                                for(int k=0;k<array2.length();k++){

                                                    IncomeRecord temp2=new IncomeRecord();
                                                    JSONObject object=array2.optJSONObject(k);
                                                    temp2.setTxtId(object.optString("txt_id"));
                                                    temp2.setCourseName(object.optString("kc_name"));
                                                    temp2.setCourseImage(object.optString("kc_image"));
                                                    temp2.setTip(object.optString("tip"));
                                                    temp2.setItemMoney(object.optString("cou_money"));
                                                    orderdetails.add(temp2);
                                                }
                                            }

                                            order.setItemList(orderdetails);
                                            records.add(order);
                                        }
                                    }
                                }

                                // hasNextPage changes only when pagination is present; otherwise
                                // the previous value stays.
                                JSONObject pagination=dataObject.optJSONObject("pagination");

                                if(pagination!=null){
                                    currentPage=pagination.optInt("current_page");
                                    hasNextPage=pagination.optBoolean("has_next_page");
                                }

                                // Sent even when records is empty, so a refresh with no orders
                                // still clears the shown list.
                                handler.sendMessage(handler.obtainMessage(0,records));
                            }
                        }else{
                            handler.sendMessage(handler.obtainMessage(3,msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(3,e.getMessage()));
                    }
                }else{
                    // Only the error branch closes the response; the success branch has already
                    // read the body through bytes().
                    response.close();
                    handler.sendMessage(handler.obtainMessage(3,response.message()));
                }

            }
        });

    }

    /**
     * Holds the fragment's orders list by reference and binds one order per row. getItemViewType
     * returns the position, so each row has its own view type and a holder is only reused at its
     * own position.
     */
    public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>{

        Context context;

        List<IncomeRecord> orders;

        ItemClickListener itemClickListener;

        ItemLongClickListener itemLongClickListener;

        MyAdapter2 adapter2;

        public MyAdapter(Context context, List<IncomeRecord> orders) {
            this.context = context;
            this.orders = orders;
        }

        public void setOnItemClickListener(ItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public void setOnItemLongClickListener(ItemLongClickListener itemLongClickListener) {
            this.itemLongClickListener = itemLongClickListener;
        }

        /**
         * The click handlers are set once here and read getAdapterPosition when clicked, so they
         * report the row's position at click time.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{

            TextView titleView;
            TextView orderNumberView;
            TextView totalView;
            TextView statusView;
            TextView tagView;
            RecyclerView recyclerView;
            Button payButton;
            View dividerView;

            public ViewHolder(View itemView) {
                super(itemView);

                titleView=itemView.findViewById(R.id.textView1);
                orderNumberView=itemView.findViewById(R.id.textView2);
                statusView=itemView.findViewById(R.id.textView3);
                tagView=itemView.findViewById(R.id.textView4);
                totalView=itemView.findViewById(R.id.textView5);
                recyclerView=itemView.findViewById(R.id.recyclerView);
                payButton=itemView.findViewById(R.id.button);
                dividerView=itemView.findViewById(R.id.view);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(v, getAdapterPosition(),orders.get(getAdapterPosition()));
                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (itemLongClickListener != null) {
                            itemLongClickListener.onItemLongClick(v, getAdapterPosition(),orders.get(getAdapterPosition()));
                        }
                        // Returning true marks the long press as handled, even when no listener is
                        // set.
                        return true;
                    }
                });

            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_4_1,parent,false));
        }

        /**
         * orderState drives two switches: "4" colours the status blue and shows the pay button,
         * and "2" shows the tag view. Any other value hides both.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {


            holder.titleView.setText("创建时间："+orders.get(position).getOrderTime());
            holder.orderNumberView.setText("订单号："+orders.get(position).getOrderNumber());
            holder.statusView.setText(orders.get(position).getStatusDesc());

            if(orders.get(position).getOrderState().equals("4")){
                holder.statusView.setTextColor(context.getResources().getColor(R.color.app_blue));
                holder.payButton.setVisibility(View.VISIBLE);
            }else{
                holder.statusView.setTextColor(context.getResources().getColor(R.color.app_black));
                holder.payButton.setVisibility(View.INVISIBLE);
            }

            if(orders.get(position).getOrderState().equals("2")){
                holder.tagView.setVisibility(View.VISIBLE);
            }else{
                holder.tagView.setVisibility(View.GONE);
            }

            holder.totalView.setText("总金额："+orders.get(position).getOrderTotal()+"元");

            // Opens F35Activity with the order total, id and number as extras, then broadcasts an
            // Intent with the action "finish".
            holder.payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(context, F35Activity.class);
                    intent.putExtra("c",orders.get(position).getOrderTotal());
                    intent.putExtra("order_id",orders.get(position).getOrderId());
                    intent.putExtra("or_number",orders.get(position).getOrderNumber());
                    context.startActivity(intent);
                    context.sendBroadcast(new Intent("finish"));
                }
            });

            // Only the last row hides its divider. After a page is appended, notifyDataSetChanged
            // rebinds the rows, so the old last row shows its divider again.
            if(position==orders.size()-1){
                holder.dividerView.setVisibility(View.GONE);
            }else{
                holder.dividerView.setVisibility(View.VISIBLE);
            }

            // Each bind rebuilds the inner list from this order's items.
            setupInnerRecyclerView(holder.recyclerView, orders.get(position).getItemList());
        }

        /**
         * Builds a new MyAdapter2 and layout manager on every call. The adapter2 field only keeps
         * the one made most recently.
         */
        public void setupInnerRecyclerView(RecyclerView recyclerView, List<IncomeRecord> orderdetails){

            adapter2=new MyAdapter2(context,orderdetails);
            LinearLayoutManager layoutManager=new LinearLayoutManager(context);

            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setItemViewCacheSize(orderdetails.size());

            adapter2.setHasStableIds(true);

            //绑定adapter
            recyclerView.setAdapter(adapter2);

        }

        /**
         * Returns the position as the id; the fragment sets stable ids to true.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return orders.size();
        }

        /**
         * Callback for a tap on an order row, given the view, its position and the record at that
         * position.
         */
        public interface ItemClickListener{

            void onItemClick(View view, int position, IncomeRecord record);

        }

        /**
         * Like ItemClickListener, but for a long press.
         */
        public interface ItemLongClickListener{

            void onItemLongClick(View view, int position,IncomeRecord record);

        }

        /**
         * Shows one order's line items in that row's nested RecyclerView, one item per row.
         */
        public static class MyAdapter2 extends RecyclerView.Adapter<MyAdapter2.ViewHolder>{

            Context context;

            /**
             * Each instance gets the item list of one order.
             */
            List<IncomeRecord> orders;

            ItemClickListener itemClickListener;

            ItemLongClickListener itemLongClickListener;

            public MyAdapter2(Context context, List<IncomeRecord> orders) {
                this.context = context;
                this.orders = orders;
            }

            public void setOnItemClickListener(ItemClickListener itemClickListener) {
                this.itemClickListener = itemClickListener;
            }

            public void setOnItemLongClickListener(ItemLongClickListener itemLongClickListener) {
                this.itemLongClickListener = itemLongClickListener;
            }

            public class ViewHolder extends RecyclerView.ViewHolder{

                TextView titleView;
                TextView priceView;
                ImageView imageView;

                /**
                 * The click handlers look up the item at the current adapter position when the
                 * user clicks.
                 */
                public ViewHolder(View itemView) {
                    super(itemView);

                    titleView=itemView.findViewById(R.id.textView1);
                    priceView=itemView.findViewById(R.id.textView2);
                    imageView=itemView.findViewById(R.id.imageView);

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemClickListener != null) {
                                itemClickListener.onItemClick(v, getAdapterPosition(),orders.get(getAdapterPosition()));
                            }
                        }
                    });

                    itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (itemLongClickListener != null) {
                                itemLongClickListener.onItemLongClick(v, getAdapterPosition(),orders.get(getAdapterPosition()));
                            }
                            return true;
                        }
                    });

                }
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_4_5,parent,false));
            }

            /**
             * Glide shows the grey placeholder while the course image loads.
             */
            @Override
            public void onBindViewHolder(final ViewHolder holder, int position) {

                Glide.with(context).load(orders.get(position).getCourseImage()).apply(new RequestOptions().placeholder(R.drawable.grey)).into(holder.imageView);
                holder.titleView.setText(orders.get(position).getCourseName());

                holder.priceView.setText("金额："+orders.get(position).getItemMoney()+"元");
            }

            /**
             * Returns the position as the id; setupInnerRecyclerView sets stable ids to true.
             */
            @Override
            public long getItemId(int position) {
                return position;
            }

            /**
             * As in MyAdapter, each row gets its own view type equal to its position.
             */
            @Override
            public int getItemViewType(int position) {
                return position;
            }

            @Override
            public int getItemCount() {
                return orders.size();
            }

            /**
             * Callback for a tap on an item row, with the same arguments as the outer listener.
             */
            public interface ItemClickListener{

                void onItemClick(View view, int position,IncomeRecord record);

            }

            /**
             * Like this adapter's ItemClickListener, but for a long press.
             */
            public interface ItemLongClickListener{

                void onItemLongClick(View view, int position,IncomeRecord record);

            }

        }

    }

}
