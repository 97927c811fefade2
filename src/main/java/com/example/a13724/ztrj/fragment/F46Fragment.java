/*
 * Shows a paged list of commission records for the stored user, requested with tg_flows=1, in a
 * pull-to-refresh layout. onCreateView binds the views, installs the refresh delegate and a
 * main-thread Handler, then triggers the first refresh. Refresh resets page to 1 and load-more
 * raises it; each calls loadIncome. The OkHttp callback parses the JSON reply on a worker thread
 * and posts numbered messages. The Handler stops the spinner, replaces or extends incomeList, or
 * toasts an error. page and refreshMode are shared by both sides.
 */
package com.example.a13724.ztrj.fragment;

import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.activity.F44Activity;
import com.example.a13724.ztrj.bgarefresh.DefineBAGRefreshWithLoadView;
import com.example.a13724.ztrj.model.IncomeRecord;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F46Fragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {

    BGARefreshLayout refreshLayout;
    RecyclerView recyclerView;
    Context context;
    MyAdapter adapter;

    /**
     * The adapter reads this very list, so it is only changed in place with clear and addAll,
     * followed by notifyDataSetChanged.
     */
    List<IncomeRecord> incomeList = new ArrayList<>();

    //USERINFO相关
    String userId;
    String totalIncome;

    /**
     * Sent as p. It becomes 1 on refresh and goes up by 1 per load-more. A failed load-more takes
     * it back down through message 3, for example 3 back to 2.
     */
    int page = 1;
    /**
     * False at start and updated only from a reply's pagination object, so load-more before such a
     * reply shows the end-of-list text.
     */
    boolean hasNextPage;//下一页是否有内容

    DefineBAGRefreshWithLoadView refreshViewHolder;

    //1：下拉刷新，2：加载更多
    int refreshMode = -1;

    /**
     * No handleMessage override; initRefreshLayout swaps in the Handler that dispatches on message
     * codes.
     */
    Handler handler = new Handler();


    //加载更多
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // No request when the last reply said no further page: the footer shows an end text
        // without its image, and message 2 closes it 1000 ms later.
        if (!hasNextPage) {
            refreshViewHolder.updateLoadingMoreText("没有更多数据了");
            refreshViewHolder.hideLoadingMoreImg();
            //延迟结束加载更多
            handler.sendEmptyMessageDelayed(2, 1000);
            return true;
        }
        page += 1;
        loadIncome();//加载收益列表
        // Assigned after loadIncome returns, but before the reply is handled, since reply messages
        // are queued to this same main thread.
        refreshMode = 2;
        return true;
    }

    //创建视图
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_f41, container, false);
        bindViews(view);
        // The first refresh starts here, before setupRecyclerView builds the adapter; its reply is
        // handled from the main queue after onCreateView has returned.
        initRefreshLayout();
        initExtra();

        setupRecyclerView();
        return view;
    }

    public void bindViews(View view) {
        refreshLayout = view.findViewById(R.id.bgaRefreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
    }

    public void initRefreshLayout() {
        // Activity context used by loadIncome for preferences and by the adapter; it must exist
        // before setupRecyclerView.
        context = getActivity();
        /* —————————————————————————— 下拉刷新控件 —————————————————————————— */
        refreshViewHolder = new DefineBAGRefreshWithLoadView(getActivity(), true, true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshViewHolder.updateLoadingMoreText("加载中...");

        //监听器
        refreshLayout.setDelegate(this);

        /* —————————————————————————— 消息统一处理 —————————————————————————— */
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        //修改适配器的数据并刷新
                        if (refreshMode == 1) {
                            incomeList.clear();
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }
                        // Unchecked cast; onResponse sends message 0 only with a
                        // List<IncomeRecord>.
                        List<IncomeRecord> incomes = (List<IncomeRecord>) msg.obj;
                        incomeList.addAll(incomes);
                        adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        //控件结束
                        if (refreshMode == 1) {
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }
                        break;
                    case 2:
                        // Sent only by the delayed no-more-data path; it ends load-more regardless
                        // of refreshMode.
                        refreshLayout.endLoadingMore();
                        break;
                    case 3://显示提示
                        // Every failed request ends here, so a failed load-more asks for the same page
                        // again next time.
                        if (refreshMode == 2) {
                            page--;
                        }
                        // Text comes from the reply's msg, an exception message, or the HTTP
                        // reason phrase.
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        // Goes through the delegate set above into onBGARefreshLayoutBeginRefreshing, which loads
        // page 1.
        refreshLayout.beginRefreshing();//第一次加载
    }

    public void initExtra() {

    }

    public void setupRecyclerView() {
        //设置适配器
        adapter = new MyAdapter(context, incomeList);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    //下拉刷新
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Undoes the footer text and hidden image left by a no-more-data load-more.
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshViewHolder.showLoadingMoreImg();
        //修改相关参数
        page = 1;
        loadIncome();//加载收益列表
        // Set after queuing the request; the reply is handled later on the main thread and sees
        // mode 1.
        refreshMode = 1;
    }

    /* —————————————————————————— 网络请求 —————————————————————————— */
    public void loadIncome() {
        // Read from preferences on each call, with an empty default when unset.
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        // Example: user 7 on page 1 gives ...commission?user_id=7&tg_flows=1&p=1.
        String url = "https://api.example/V2/User/commission?user_id=" + userId + "&tg_flows=1" + "&p=" + page;
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Log.i("url", url);
        Call call = mOkHttpClient.newCall(request);
        // The callback runs on an OkHttp worker thread, so view changes are passed to handler as
        // messages.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //控件结束
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //控件结束
                handler.sendEmptyMessage(1);
                // A response.code() value other than 200 skips parsing and toasts response.message().
                if (response.code() == 200) {
                    try {
                        // The whole body is read and decoded as UTF-8 before parsing.
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));

                        // optInt returns 0 for an absent or non-numeric code, which goes to the
                        // failure branch and toasts msg.
                        int code = jsonObject.optInt("code");
                        String message = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());

                        if (code == 200) {
                            JSONObject json = jsonObject.optJSONObject("data");

                            // With no data object neither 0 nor 3 is sent; rows stay as they were
                            // and page is not rolled back.
                            if (json != null) {
                                totalIncome = json.optString("total_income");
                                List<IncomeRecord> incomes = new ArrayList<>();

                                JSONArray array = json.optJSONArray("income");
                                // An absent or empty income array still posts message 0 with an
                                // empty list, so a refresh clears the rows.
                                if (array != null && array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        IncomeRecord item = new IncomeRecord();

                                        JSONObject obj = array.optJSONObject(i);
                                        // optString yields empty text for missing keys, so no
                                        // record field is null.
                                        item.setTgFlows(obj.optString("tg_flows"));
                                        item.setTgCentent(obj.optString("tg_centent"));
                                        item.setTgPayment(obj.optString("tg_payment"));
                                        item.setTgTime(obj.optString("tg_time"));
                                        item.setTgFlowsDesc(obj.optString("tg_flows_desc"));

                                        incomes.add(item);
                                    }
                                }

                                JSONObject pagination = json.optJSONObject("pagination");
                                if (pagination != null) {
                                    // Kept as is when pagination is absent, so the prior reply's
                                    // flag governs the next load-more.
                                    hasNextPage = pagination.optBoolean("has_next_page");
                                }

                                //获取数据成功
                                handler.sendMessage(handler.obtainMessage(0, incomes));
                            }
                        } else {//获取数据失败
                            handler.sendMessage(handler.obtainMessage(3, message));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unparseable JSON is reported like any failed request, including the page
                        // rollback on load-more.
                        handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
                    }
                } else {//服务器错误
                    // Closed before reading message(), which is the status reason stored on the
                    // Response rather than body data.
                    response.close();
                    handler.sendMessage(handler.obtainMessage(3, response.message()));
                }
            }
        });
    }

    /* —————————————————————————— 适配器 —————————————————————————— */
    public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        Context context;
        /**
         * Same list object as incomeList, so the row count follows the fragment's data.
         */
        List<IncomeRecord> items;

        public MyAdapter(Context context, List<IncomeRecord> items) {
            this.context = context;
            this.items = items;
        }

        //创建ViewHolder
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows inflate list_4_3; the four TextViews are found once per ViewHolder.
            View view = LayoutInflater.from(context).inflate(R.layout.list_4_3, parent, false);
            return new ViewHolder(view);
        }

        //绑定数据
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.descText.setText(items.get(position).getTgCentent());
            holder.typeText.setText(items.get(position).getTgFlowsDesc());
            holder.paymentText.setText(items.get(position).getTgTime());
            holder.amountText.setText(items.get(position).getTgPayment());

            // Blue only when tg_flows_desc equals "收入", red for anything else; setting a colour in
            // both branches keeps recycled rows from showing a stale colour.
            if (items.get(position).getTgFlowsDesc().equals("收入"))
                holder.amountText.setTextColor(context.getResources().getColor(R.color.app_blue));
            else
                holder.amountText.setTextColor(context.getResources().getColor(R.color.app_red));
        }

        //条目数量
        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Declared here, but the listener fields and setters below take the like-named interfaces
         * of F44Activity.MyAdapter.
         */
        public interface OnItemClickListener {
            void onItemClick(View view, int position, IncomeRecord incomeRecord);
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, IncomeRecord incomeRecord);
        }

        /**
         * Stays null until set; clicks and long clicks are ignored while null.
         */
        F44Activity.MyAdapter.OnItemClickListener itemClickListener;

        F44Activity.MyAdapter.OnItemLongClickListener itemLongClickListener;

        public void setOnItemClickListener(F44Activity.MyAdapter.OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public void setOnItemLongClickListener(F44Activity.MyAdapter.OnItemLongClickListener itemLongClickListener) {
            this.itemLongClickListener = itemLongClickListener;
        }

        /**
         * Inner class, so its handlers reach the adapter's items and listener fields.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView descText;
            TextView typeText;
            TextView paymentText;
            TextView amountText;

            public ViewHolder(View view) {
                super(view);
                descText = view.findViewById(R.id.textView1);
                typeText = view.findViewById(R.id.textView2);
                paymentText = view.findViewById(R.id.textView3);
                amountText = view.findViewById(R.id.textView4);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            // Position is read when the click happens, so it reflects the row's
                            // current index after data changes.
                            itemClickListener.onItemClick(v, ViewHolder.this.getAdapterPosition(), items.get(ViewHolder.this.getAdapterPosition()));
                        }
                    }
                });

                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (itemLongClickListener != null) {
                            itemLongClickListener.onItemLongClick(v, ViewHolder.this.getAdapterPosition(), items.get(ViewHolder.this.getAdapterPosition()));
                        }
                        // True consumes the long press even without a listener, so no click fires
                        // after it.
                        return true;
                    }
                });
            }
        }
    }
}
