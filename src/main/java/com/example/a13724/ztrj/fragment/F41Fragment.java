/*
 * Shows one user's orders as a paged, pull-to-refresh list whose pages are fetched as JSON over
 * HTTP. A refresh or load-more callback sets pageNumber and refreshAction and calls loadOrders.
 * That method's OkHttp callback runs off the UI thread, parses the body into IncomeRecord orders,
 * each with its own item list, and posts the result to the Handler. The Handler runs on the main
 * thread: it ends the spinners, replaces or extends the shared orders list and notifies MyAdapter,
 * or shows a toast on failure. MyAdapter draws each order row and nests a MyAdapter2 list for that
 * order's items.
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

/**
 * Acts as its own refresh delegate, so the pull-down and load-more gestures of refreshLayout both
 * arrive at the two onBGARefreshLayout callbacks below.
 */
public class F41Fragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate{

    Context context;

    RecyclerView recyclerView;

    BGARefreshLayout refreshLayout;

    DefineBAGRefreshWithLoadView loadMoreView;

    MyAdapter adapter;

    /**
     * Shared by reference with MyAdapter, so the Handler changes this list in place and then calls
     * notifyDataSetChanged; replacing the list object would leave the adapter drawing the old one.
     */
    List<IncomeRecord> orders = new ArrayList<IncomeRecord>();

    /**
     * Page requested by the next loadOrders call: reset to 1 on refresh, raised by one on
     * load-more, and lowered again when a load-more fails.
     */
    int pageNumber = 1;

    /**
     * Starts false and is only set from a response's pagination block, so a load-more attempted
     * before any page has arrived shows the no-more-data text.
     */
    boolean hasNextPage;

    int currentPage;

    /**
     * 1 after a pull-to-refresh and 2 after a load-more. It stays -1 until the first request
     * starts, and the Handler reads it to decide between clearing the list and appending to it.
     */
    int refreshAction = -1;

    String userId;

    /**
     * Replaced in initRefresh by a subclass that handles the result messages; this first instance
     * has no handleMessage of its own.
     */
    Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_f41, parent, false);

        // initRefresh reads `context` and installs the Handler, so it must run after initViews has
        // found refreshLayout and before setupRecyclerView uses `context`.
        initViews(rootView);
        initRefresh();


        setupData();
        // The adapter is created after initRefresh has already started a refresh. This is fine
        // because `adapter` is only touched when a Handler message is processed, and that happens
        // on the main thread after onCreateView has returned.
        setupRecyclerView();

        return rootView;
    }

    public void setupData() {

    }

    public void initViews(View rootView) {
        refreshLayout = rootView.findViewById(R.id.bgaRefreshLayout);
        recyclerView = rootView.findViewById(R.id.recyclerView);

    }

    public void initRefresh() {
        // Stored once here and used later by loadOrders, the toasts and both adapters.
        context = getActivity();

        // The same holder object is kept as loadMoreView, so the delegate callbacks can change the
        // load-more footer text and spinner image.
        DefineBAGRefreshWithLoadView refreshViewHolder = loadMoreView = new DefineBAGRefreshWithLoadView(context, true, true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        loadMoreView.updateLoadingMoreText("加载中...");

        refreshLayout.setDelegate(this);

        // Created here on the main thread with the no-argument constructor, so it is bound to the
        // main looper and every message from the network thread is handled on the UI thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 0：数据加载完成 1：请求结束 2：结束加载更多 3：提示消息
                switch (msg.what) {
                    case 0:
                        // On a refresh the old rows are dropped before the new page is added, so
                        // the list shows only page 1; on a load-more the page is added after the
                        // rows already shown.
                        if (refreshAction == 1) {
                            orders.clear();
                            recyclerView.removeAllViews();
                            recyclerView.requestLayout();

                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }

                        // The list built in onResponse; it may be empty when the response has no
                        // orders array, and then only the spinners change.
                        List<IncomeRecord> list = (List<IncomeRecord>) msg.obj;
                        orders.addAll(list);

                        adapter.notifyDataSetChanged();
                        break;
                    // Sent before every result message, so the spinner stops even when the reply
                    // has code 200 but no data object and no message 0 follows.
                    case 1:
                        if (refreshAction == 1) {
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }
                        break;
                    // Sent with a one-second delay from onBGARefreshLayoutBeginLoadingMore, so the
                    // no-more-data footer stays visible briefly before load-more ends.
                    case 2:
                        refreshLayout.endLoadingMore();
                        break;
                    case 3:
                        // Every failed request ends here, so a failed load-more asks for the same page
                        // again next time.
                        if (refreshAction == 2) {
                            pageNumber--;
                        }
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        // Starts the first load: the layout calls onBGARefreshLayoutBeginRefreshing, which
        // requests page 1.
        refreshLayout.beginRefreshing();
    }

    public void setupRecyclerView() {
        adapter = new MyAdapter(context, orders);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // Takes the list size at this moment only; it is not raised as later pages are appended.
        recyclerView.setItemViewCacheSize(orders.size());
        // Ids are positions (see getItemId), so each id is stable only while rows keep their
        // order.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    public void loadOrders() {

        // Reads the user id from shared preferences and uses "" when none is stored; the request
        // is sent either way.
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");

        // Example: with pageNumber 2 and stored id "7", the query ends in
        // user_id=7&p=2&or_state=0.
        final String url = "https://api.shop.example/V2/User/order?user_id=" + userId + "&p=" + pageNumber + "&or_state=0";

        // A new client is built for every page request; enqueue runs the call asynchronously and
        // calls back on an OkHttp worker thread.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();

        Log.i("url", url);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // 结束刷新
                handler.sendEmptyMessage(1);

                // The IOException text becomes the toast message. Because refreshAction is 2 after
                // a load-more, message 3 also steps pageNumber back.
                Message msg = handler.obtainMessage(3, e.getMessage());
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // 结束刷新
                handler.sendEmptyMessage(1);

                // Only HTTP 200 bodies are parsed; any other status goes to the else branch at the
                // bottom.
                if (response.code() == 200) {    // 请求成功
                    try {
                        // The body is read fully as UTF-8 before parsing; malformed JSON throws
                        // JSONException, which is caught below and shown as a toast.
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        // optInt gives 0 when "code" is missing, which falls to the default branch
                        // and toasts the server's "msg" (or "" if that is missing too).
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        switch (code) {
                            case 200:       // 请求成功

                                JSONObject data = jsonObject.optJSONObject("data");

                                // With no data object no message 0 is posted, so the list and the
                                // paging state stay as they were.
                                if (data != null) {

                                    List<IncomeRecord> list = new ArrayList<IncomeRecord>();

                                    // Each element becomes one IncomeRecord. Missing string fields
                                    // come back from optString as "", so later equals() checks on
                                    // the state do not meet null.
                                    JSONArray ordersArray = data.optJSONArray("orders");
                                    if (ordersArray != null && ordersArray.length() > 0) {

                                        for (int i=0; i<ordersArray.length(); i++) {

                                            IncomeRecord order = new IncomeRecord();
                                            JSONObject orderObject = ordersArray.optJSONObject(i);

                                            String order_id = orderObject.optString("or_id");
                                            String order_number = orderObject.optString("or_number");
                                            // optDouble returns NaN when or_total is missing, and
                                            // that NaN is what the row and the payment screen then
                                            // receive.
                                            double order_total = orderObject.optDouble("or_total");
                                            String order_sftotal = orderObject.optString("or_sftotal");
                                            String order_jiftotal = orderObject.optString("or_jiftotal");
                                            String order_state = orderObject.optString("or_state");
                                            String order_time = orderObject.optString("or_time");
                                            String order_kc_id = orderObject.optString("or_kc_id");
                                            String order_txt_id = orderObject.optString("or_txt_id");
                                            String status_desc = orderObject.optString("status_desc");
                                            String abbreviation = orderObject.optString("abbreviation");
                                            String image_slt = orderObject.optString("image_slt");

                                            order.setOrId(order_id);
                                            order.setOrNumber(order_number);
                                            order.setOrTotal(order_total);
                                            order.setOrSftotal(order_sftotal);
                                            order.setOrJiftotal(order_jiftotal);
                                            order.setOrState(order_state);
                                            order.setOrTime(order_time);
                                            order.setOrKcId(order_kc_id);
                                            order.setOrTxtId(order_txt_id);
                                            order.setStatusDesc(status_desc);
                                            order.setAbbreviation(abbreviation);
                                            order.setImageSlt(image_slt);

                                            // Every order gets an item list, empty when item_list
                                            // is absent or has no elements, so MyAdapter can call
                                            // size() on it without a null check.
                                            List<IncomeRecord> order_products = new ArrayList<IncomeRecord>();

                                            JSONArray order_products_array = orderObject.optJSONArray("item_list");

                                            if (order_products_array != null && order_products_array.length() != 0) {

                                                for (int j=0; j<order_products_array.length(); j++) {
                                                    IncomeRecord product = new IncomeRecord();

                                                    JSONObject productObject = order_products_array.optJSONObject(j);

                                                    String product_uuid = productObject.optString("txt_id");
                                                    String product_name = productObject.optString("kc_name");
                                                    String product_image = productObject.optString("kc_image");
                                                    String product_subtitle = productObject.optString("tip");
                                                    String product_price = productObject.optString("cou_money");

                                                    product.setTxtId(product_uuid);
                                                    product.setKcName(product_name);
                                                    product.setKcImage(product_image);
                                                    product.setTip(product_subtitle);
                                                    product.setCouMoney(product_price);

                                                    order_products.add(product);
                                                }
                                            }

                                            order.setItemList(order_products);

                                            list.add(order);
                                        }
                                    }

                                    // Paging state is written straight from this worker thread.
                                    // When the pagination block is missing, hasNextPage and
                                    // currentPage keep their values from the previous page.
                                    JSONObject pageInfo = data.optJSONObject("pagination");
                                    if (pageInfo != null) {
                                        currentPage = pageInfo.optInt("current_page");
                                        hasNextPage = pageInfo.optBoolean("has_next_page");
                                    }

                                    // The parsed list travels to the main thread inside the
                                    // message; the shared orders list is only changed there.
                                    Message message = handler.obtainMessage(0, list);

                                    handler.sendMessage(message);
                                }

                                break;
                            default:
                                // A non-200 "code" in the JSON is shown to the user with the
                                // server's own message text.
                                Message message = handler.obtainMessage(3, msg);
                                handler.sendMessage(message);

                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Message message = handler.obtainMessage(3, e.getMessage());
                        handler.sendMessage(message);
                    }
                } else {
                    // The unread body is closed before the status text is shown; the parsed branch
                    // above has already consumed its body with bytes().
                    response.close();
                    Message message = handler.obtainMessage(3, response.message());
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Resets the footer in case an earlier load-more changed it to the no-more-data text and
        // hid the image.
        loadMoreView.updateLoadingMoreText("加载中...");
        loadMoreView.showLoadingMoreImg();

        // Refresh always starts again from the first page, whatever page the list had reached.
        pageNumber = 1;
        loadOrders();

        // Set after the request starts, yet it is in place before any reply is handled, because
        // the reply's messages wait in the main-thread queue until this callback returns.
        refreshAction = 1;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // No request is made at the end of the list; returning true keeps the footer shown until
        // message 2 arrives one second later and ends the load-more.
        if (!hasNextPage) {
            loadMoreView.updateLoadingMoreText("没有更多数据了");
            loadMoreView.hideLoadingMoreImg();

            handler.sendEmptyMessageDelayed(2, 1000);

            return true;
        }

        // Example: after pages 1 and 2 this asks for page 3. If that fails, message 3 puts
        // pageNumber back to 2, so the next load-more asks for page 3 again.
        pageNumber++;
        loadOrders();

        refreshAction = 2;

        return true;
    }

    /**
     * Binds each order to a row; its list is the fragment's own orders list, so it shows exactly
     * what the Handler last put there.
     */
    public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        Context context;
        List<IncomeRecord> orders;

        OnItemClickListener itemClickListener;
        OnItemLongClickListener itemLongClickListener;

        MyAdapter2 subAdapter;

        public MyAdapter(Context context, List<IncomeRecord> orders) {
            this.context = context;
            this.orders = orders;
        }

        public static interface OnItemClickListener {
            void onItemClick(View view, int position, IncomeRecord order);
        }

        public static interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, IncomeRecord order);
        }

        public void setOnItemClickListener(final OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public void setOnItemLongClickListener(final OnItemLongClickListener itemLongClickListener) {
            this.itemLongClickListener = itemLongClickListener;
        }



        /**
         * Looks up its views once per inflated row and fixes the click handlers here. Those
         * handlers read the row's current position when clicked, not the position it had when
         * bound.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView createTimeView;
            TextView orderNumberView;
            TextView titleView;
            TextView statusView;
            TextView totalView;

            RecyclerView subRecyclerView;

            Button payButton;

            View dividerView;

            public ViewHolder(View view) {
                super(view);

                createTimeView = view.findViewById(R.id.textView1);

                orderNumberView = view.findViewById(R.id.textView2);

                titleView = view.findViewById(R.id.textView3);

                statusView = view.findViewById(R.id.textView4);

                totalView = view.findViewById(R.id.textView5);

                subRecyclerView = view.findViewById(R.id.recyclerView);

                payButton = view.findViewById(R.id.button);

                dividerView = view.findViewById(R.id.view);

                // Does nothing unless a listener was set through setOnItemClickListener.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(view, getAdapterPosition(), orders.get(getAdapterPosition()));
                        }
                    }
                });

                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (itemLongClickListener != null) {
                            itemLongClickListener.onItemLongClick(view, getAdapterPosition(), orders.get(getAdapterPosition()));
                        }

                        // Returns true even with no listener set, so a long press is always
                        // consumed here.
                        return true;
                    }
                });
            }
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);

            View view = inflater.inflate(R.layout.list_4_1, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {

            viewHolder.createTimeView.setText("创建时间：" + orders.get(position).getOrTime());

            viewHolder.orderNumberView.setText("订单号：" + orders.get(position).getOrNumber());

            viewHolder.titleView.setText(orders.get(position).getStatusDesc());

            // Orders whose state is "4" get a blue title and a visible pay button. INVISIBLE, not
            // GONE, keeps the button's space in the layout for other states.
            if (orders.get(position).getOrState().equals("4")) {
                viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.app_blue));
                viewHolder.payButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.app_black));
                viewHolder.payButton.setVisibility(View.INVISIBLE);
            }

            // The status view appears only for state "2"; for other states it is GONE and takes no
            // space.
            if (orders.get(position).getOrState().equals("2")) {
                viewHolder.statusView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.statusView.setVisibility(View.GONE);
            }

            viewHolder.totalView.setText("总金额：" + orders.get(position).getOrTotal() + "元");

            // A new listener is set on every bind and captures this bind's position, then passes
            // that order's total, id and number to F35Activity.
            viewHolder.payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, F35Activity.class);
                    i.putExtra("c", orders.get(position).getOrTotal());
                    i.putExtra("order_id", orders.get(position).getOrId());
                    i.putExtra("or_number", orders.get(position).getOrNumber());
                    context.startActivity(i);

                    // Sent right after the payment screen is started, as a broadcast with action
                    // "finish" to any receiver registered for it.
                    context.sendBroadcast(new Intent("finish"));
                }
            });

            // The last row hides its divider. Because notifyDataSetChanged rebinds rows, the row
            // that used to be last gets its divider back after a load-more.
            if (position == orders.size() - 1) {
                viewHolder.dividerView.setVisibility(View.GONE);
            } else {
                viewHolder.dividerView.setVisibility(View.VISIBLE);
            }

            // Never null for lists from onResponse, which always sets at least an empty item list.
            List<IncomeRecord> subList = orders.get(position).getItemList();

            setupSubList(viewHolder.subRecyclerView, subList);
        }

        /**
         * A new MyAdapter2 wrapping list is built on every call and set on the bound row's own inner
         * list. The view cache size is taken from the list at that moment.
         */
        public void setupSubList(RecyclerView subRecyclerView, List<IncomeRecord> list) {
            subAdapter = new MyAdapter2(context, list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            subRecyclerView.setLayoutManager(layoutManager);
            subRecyclerView.setItemViewCacheSize(list.size());
            subAdapter.setHasStableIds(true);
            subRecyclerView.setAdapter(subAdapter);

        }

        @Override
        public int getItemCount() {
            return orders.size();
        }

        /**
         * Position doubles as the stable id; this only holds while rows are neither inserted nor
         * removed in the middle of the list.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each position has its own view type. RecyclerView reuses holders only within a type, so
         * a row's holder is never rebound to a different position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Binds one order's items, each shown with an image, a name and an amount, inside that
         * order's row.
         */
        public static class MyAdapter2 extends RecyclerView.Adapter<MyAdapter2.ViewHolder> {

            Context context;
            List<IncomeRecord> items;

            OnItemClickListener itemClickListener;
            OnItemLongClickListener itemLongClickListener;



            public MyAdapter2(Context context, List<IncomeRecord> items) {
                this.context = context;
                this.items = items;
            }

            public static interface OnItemClickListener {
                void onItemClick(View view, int position, IncomeRecord order);
            }

            public static interface OnItemLongClickListener {
                void onItemLongClick(View view, int position, IncomeRecord order);
            }

            public void setOnItemClickListener(final OnItemClickListener itemClickListener) {
                this.itemClickListener = itemClickListener;
            }

            public void setOnItemLongClickListener(final OnItemLongClickListener itemLongClickListener) {
                this.itemLongClickListener = itemLongClickListener;
            }

            public class ViewHolder extends RecyclerView.ViewHolder {
                ImageView imageView;
                TextView nameView;
                TextView priceView;

                public ViewHolder(View view) {
                    super(view);

                    nameView = view.findViewById(R.id.textView1);

                    priceView = view.findViewById(R.id.textView2);

                    imageView = view.findViewById(R.id.imageView);

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (itemClickListener != null) {
                                itemClickListener.onItemClick(view, getAdapterPosition(), items.get(getAdapterPosition()));
                            }
                        }
                    });

                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if (itemLongClickListener != null) {
                                itemLongClickListener.onItemLongClick(view, getAdapterPosition(), items.get(getAdapterPosition()));
                            }

                            return true;
                        }
                    });
                }
            }

            @Override
            public MyAdapter2.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(context);

                View view = inflater.inflate(R.layout.list_4_5, parent, false);

                return new MyAdapter2.ViewHolder(view);
            }

            @Override
            public void onBindViewHolder(MyAdapter2.ViewHolder viewHolder, int position) {

                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.drawable.grey);

                // Glide shows the grey placeholder until kc_image loads. An empty URL, as
                // optString gives for a missing field, leaves the placeholder showing.
                Glide.with(context).load(items.get(position).getKcImage())
                        .apply(requestOptions)
                        .into(viewHolder.imageView);

                viewHolder.nameView.setText(items.get(position).getKcName());

                viewHolder.priceView.setText("金额：" + items.get(position).getCouMoney() + "元");

            }

            /**
             * Counts the item list given at construction, which setupSubList passes in on every
             * bind of the outer row.
             */
            @Override
            public int getItemCount() {
                return items.size();
            }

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
}
