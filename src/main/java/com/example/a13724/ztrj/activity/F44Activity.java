/*
 * Shows a user's commission history as a paged list with pull-to-refresh and load-more. The
 * refresh layout's delegate callbacks set the page number and call requestData, which fetches one
 * page with OkHttp and reports back through numbered messages to a Handler on the main thread.
 * That Handler ends the refresh or load-more animation, replaces or extends the items list that
 * MyAdapter shares, and writes the total into two text views. The page, hasNextPage, loadMode and
 * totalIncome fields carry state from the request path to the Handler.
 */
package com.example.a13724.ztrj.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.model.IncomeRecord;
import com.example.a13724.ztrj.bgarefresh.DefineBAGRefreshWithLoadView;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 佣金明细
 */
public class F44Activity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {

    /**
     * Registered in initData and unregistered in onDestroy; its onReceive body is empty.
     */
    CommissionReceiver receiver;

    RelativeLayout backLayout;//返回
    RelativeLayout invoiceLayout;//申请发票
    RelativeLayout incomeLayout;
    RelativeLayout expenseLayout;
    TextView incomeTotalView;//累计金币收入
    TextView textView2;
    TextView balanceView;
    TextView textView4;
    TextView textView5;
    TextView detailLayout;//明细
    BGARefreshLayout refreshLayout;//刷新控件
    RecyclerView recyclerView;

    Context context;
    DefineBAGRefreshWithLoadView refreshViewHolder;
    /**
     * Replaced in initData by the subclass that handles messages; this first instance handles none
     * of them.
     */
    Handler handler = new Handler();
    MyAdapter adapter;
    String userId;
    /**
     * The same list object is handed to MyAdapter, so clearing or appending here and then calling
     * notifyDataSetChanged is how the screen updates.
     */
    List<IncomeRecord> items = new ArrayList<>();
    /**
     * Written from data.total_income of the latest successful response on an OkHttp thread, then
     * read by the handler.
     */
    String totalIncome;

    /**
     * Page sent as the p query parameter: reset to 1 on refresh and raised by one before each
     * load-more.
     */
    int page = 1;
    /**
     * Taken from pagination.has_next_page of the last response. It starts false and keeps its old
     * value when a response has no pagination object.
     */
    boolean hasNextPage;

    /**
     * 1 after a pull-to-refresh, 2 after a load-more, -1 before the first request; the handler
     * reads it to choose between clearing and appending and to pick which animation to end.
     */
    int loadMode = -1;//下啦加载方式FLAG

    /**
     * initAdapter runs last, yet the adapter is ready for the first page, because the handler only
     * runs its messages after onCreate has returned.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f44);
        initView();
        initData();
        initListener();
        initAdapter();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in initData; without that registration this call
        // would throw.
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    public void initView() {
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        invoiceLayout = (RelativeLayout) findViewById(R.id.relativeLayout2);
        incomeLayout = (RelativeLayout) findViewById(R.id.relativeLayout3);
        expenseLayout = (RelativeLayout) findViewById(R.id.relativeLayout4);
        incomeTotalView = (TextView) findViewById(R.id.textView1);
        textView2 = (TextView) findViewById(R.id.textView2);
        balanceView = (TextView) findViewById(R.id.textView3);
        textView4 = (TextView) findViewById(R.id.textView4);
        textView5 = (TextView) findViewById(R.id.textView5);
        detailLayout = (TextView) findViewById(R.id.textView6);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.bgaRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    public void initData() {
        context = this;

        // Draws these two labels at 20% opacity.
        textView2.setAlpha(0.2f);
        textView4.setAlpha(0.2f);

        receiver = new CommissionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts carrying this action reach CommissionReceiver.
        intentFilter.addAction("wddd");
        registerReceiver(receiver, intentFilter);

        refreshViewHolder = new DefineBAGRefreshWithLoadView(context, true, true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshViewHolder.updateLoadingMoreText("加载中...");
        // Routes pull-down and load-more gestures to the two onBGARefreshLayout methods below.
        refreshLayout.setDelegate(this);

        // Built on the main thread in onCreate, so it runs there, and the OkHttp callbacks post to
        // it instead of touching views. what codes: 0 a parsed page in obj, 1 end the running
        // animation, 2 end a load-more that found no next page, 3 show obj as a toast.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // A refresh replaces the list, while a load-more appends to it.
                        if (loadMode == 1) { //下啦刷新
                            items.clear();
                            refreshLayout.endRefreshing();
                        } else {//上啦加载
                            refreshLayout.endLoadingMore();
                        }

                        // The list built in onResponse, possibly empty.
                        List<IncomeRecord> list = (List<IncomeRecord>) msg.obj;
                        items.addAll(list);
                        adapter.notifyDataSetChanged();

                        // optString turns a JSON null into the text "null", which is shown as 0;
                        // both views always show the same total.
                        if (totalIncome.equals("null")) {
                            incomeTotalView.setText("0金币");
                            balanceView.setText("0金币");
                        } else {
                            incomeTotalView.setText(totalIncome + "金币");
                            balanceView.setText(totalIncome + "金币");
                        }

                        break;
                    // Sent first for every finished request, successful or not, so the animation
                    // stops even when no page follows; on success, message 0 then arrives and ends
                    // it again.
                    case 1:
                        if (loadMode == 1) { //下啦刷新
                            refreshLayout.endRefreshing();
                        } else {//上啦加载
                            refreshLayout.endLoadingMore();
                        }
                        break;
                    case 2:
                        // Posted with a one-second delay by the no-more-data branch, so the footer
                        // text stays visible before the footer closes.
                        refreshLayout.endLoadingMore();
                        break;
                    case 3:
                        // Every failed request ends here, so a failed load-more asks for the same page
                        // again next time.
                        if (loadMode == 2) {
                            page--;
                        }
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        // Starts the first load through the same path as a manual pull-down.
        refreshLayout.beginRefreshing();
    }

    public void initListener() {

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        invoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UrlActivity.class);
                intent.putExtra("title", "发票");
                intent.putExtra("url", "https://www.service.example/invoice");
                startActivity(intent);
            }
        });

        incomeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, F45Activity.class);
                startActivity(intent);
            }
        });

        expenseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, F45Activity.class);
                startActivity(intent);
            }
        });

        detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, F45Activity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Restores the footer text and image that the no-more-data branch changed, then reloads from
     * page 1.
     */
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        //下啦刷新
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshViewHolder.showLoadingMoreImg();
        page = 1;
        requestData();
        // Set after the request starts; the result still sees 1 because the handler can only run
        // its messages once this main-thread callback has returned.
        loadMode = 1;
    }

    /**
     * Returns true in both branches. With no next page, it only swaps the footer text, hides its
     * image and ends loading a second later through message 2. Otherwise it moves to the next
     * page, for example from 1 to 2, and requests it.
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        //上啦加载
        if (!hasNextPage) {
            refreshViewHolder.updateLoadingMoreText("没有更多数据了");
            refreshViewHolder.hideLoadingMoreImg();
            handler.sendEmptyMessageDelayed(2, 1000);
            return true;
        }
        //更新页数
        page++;
        requestData();
        loadMode = 2;
        return true;
    }

    /**
     * Reads user_id from preferences on each call and sends a GET with user_id and p=page, so
     * callers must set page first. It returns nothing; every result comes back as handler
     * messages.
     */
    public void requestData() {
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        String url = "https://app.service.example/V2/User/commission?user_id=" + userId + "&p=" + page;

        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Log.i("url", url);
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // Message 1 ends the animation, then message 3 shows the exception text.
                handler.sendEmptyMessage(1);//错误
                handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Sent before the body is read, so the animation is ending whatever happens below.
                handler.sendEmptyMessage(1);

                // Two checks apply: the HTTP status, then the code field in the JSON body. Both
                // must be 200 for a page to be delivered.
                if (response.code() == 200) {
                    String result = new String(response.body().bytes(), "UTF-8");
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());

                        if (code == 200) {
                            JSONObject obj = jsonObject.optJSONObject("data");
                            // With code 200 but no data object, nothing follows message 1, so the
                            // list, total and page stay as they were.
                            if (obj != null) {
                                totalIncome = obj.optString("total_income");

                                IncomeRecord incomeRecord;
                                List<IncomeRecord> list = new ArrayList<>();

                                JSONArray jsonArray = obj.optJSONArray("income");

                                // A missing or empty income array still yields an empty list; on a
                                // refresh, message 0 then clears the screen.
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        incomeRecord = new IncomeRecord();
                                        JSONObject data = jsonArray.optJSONObject(i);

                                        // Each entry's tg_ keys become one IncomeRecord; a missing
                                        // key gives an empty string from optString.
                                        incomeRecord.setFlows(data.optString("tg_flows"));
                                        incomeRecord.setContent(data.optString("tg_centent"));
                                        incomeRecord.setPayment(data.optString("tg_payment"));//金额
                                        incomeRecord.setTime(data.optString("tg_time"));//时间
                                        incomeRecord.setFlowsDesc(data.optString("tg_flows_desc"));
                                        list.add(incomeRecord);
                                    }
                                }

                                JSONObject object = obj.optJSONObject("pagination");
                                if (object != null) {
                                    hasNextPage = object.optBoolean("has_next_page");//有下一页
                                }
                                // obj carries the list to the main thread; totalIncome and
                                // hasNextPage were already written as fields before this send.
                                handler.sendMessage(handler.obtainMessage(0, list));

                            }
                        } else {
                            // The server reported a non-200 code, so the body's msg text becomes
                            // the toast.
                            handler.sendMessage(handler.obtainMessage(3, msg));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not valid JSON ends in a toast of the parser's message.
                        handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
                    }
                } else {
                    response.close();
                    // A non-200 HTTP status shows the response's reason phrase.
                    handler.sendMessage(handler.obtainMessage(3, response.message()));
                }
            }
        });
    }

    /**
     * Wires the list to the shared items field; rows appear as soon as the handler adds to it and
     * notifies.
     */
    public void initAdapter() {
        adapter = new MyAdapter(context, items);
        // 2.设置RecyclerView的布局方式
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // 3.设置Adapter
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new MyAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position, IncomeRecord incomeRecord) {
                // Shows only the tapped row's position, for example "3".
                Toast.makeText(context, position + "", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Renders IncomeRecord rows from the list it was given; the owner must call
     * notifyDataSetChanged after changing that list.
     */
    public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        Context context;
        List<IncomeRecord> items;

        OnItemClickListener itemClickListener;
        OnItemLongClickListener itemLongClickListener;

        public MyAdapter(Context context, List<IncomeRecord> items) {
            this.context = context;
            this.items = items;
        }

        public interface OnItemClickListener {
            void onItemClick(View v, int position, IncomeRecord yqfDetail);
        }

        public void setOnItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View v, int position, IncomeRecord yqfDetail);
        }

        public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
            this.itemLongClickListener = itemLongClickListener;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // textView1 to textView4 of list_4_3 receive content, flows description, time and
            // payment, in that order.
            holder.flowText.setText(items.get(position).getContent());
            holder.typeText.setText(items.get(position).getFlowsDesc());
            holder.contentText.setText(items.get(position).getTime());
            holder.amountText.setText(items.get(position).getPayment());
            // The payment is blue when the flows description equals "收入" and red for any other
            // value.
            if (items.get(position).getFlowsDesc().equals("收入")) {
                holder.amountText.setTextColor(context.getResources().getColor(R.color.app_blue));
            } else {
                holder.amountText.setTextColor(context.getResources().getColor(R.color.app_red));
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_4_3, parent, false));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView flowText;
            TextView typeText;
            TextView contentText;
            TextView amountText;


            public ViewHolder(View itemView) {

                super(itemView);

                flowText = (TextView) itemView.findViewById(R.id.textView1);
                typeText = (TextView) itemView.findViewById(R.id.textView2);
                contentText = (TextView) itemView.findViewById(R.id.textView3);
                amountText = (TextView) itemView.findViewById(R.id.textView4);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A row being removed or not yet laid out reports NO_POSITION and is
                        // ignored.
                        if (itemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                            itemClickListener.onItemClick(v, getAdapterPosition(), items.get(getAdapterPosition()));
                        }
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (itemLongClickListener != null) {
                            itemLongClickListener.onItemLongClick(v, getAdapterPosition(), items.get(getAdapterPosition()));
                        }
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Registered only to pair with the unregister call in onDestroy; it ignores every broadcast.
     */
    public class CommissionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
