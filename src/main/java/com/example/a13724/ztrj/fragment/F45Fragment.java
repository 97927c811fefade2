/*
 * Shows a paged list of commission records for the stored user, requested with tg_flows=0, in a
 * pull-to-refresh layout. onCreateView binds the views, installs the refresh delegate and a
 * main-thread Handler, then starts the first refresh. A refresh resets page to 1 and load-more
 * advances it; both call loadIncome. loadIncome's OkHttp callback parses JSON off the main thread
 * and posts numbered messages. The Handler then ends the spinner, replaces or appends rows in
 * incomeList, or shows a toast. page and refreshMode are shared between the request side and the
 * Handler.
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

public class F45Fragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {

    BGARefreshLayout refreshLayout;
    RecyclerView recyclerView;
    Context context;
    MyAdapter adapter;

    /**
     * The adapter holds this same list object, so the Handler changes it in place with clear and
     * addAll and then calls notifyDataSetChanged.
     */
    List<IncomeRecord> incomeList = new ArrayList<>();

    //USERINFO相关
    String userId;
    String totalIncome;

    /**
     * Sent as the p query value. It is set to 1 on refresh and raised by 1 on each load-more. A
     * failed load-more lowers it again through message 3, for example 2 back to 1.
     */
    int page = 1;
    /**
     * Starts false and changes only when a reply holds a pagination object, so a load-more before
     * the first such reply shows the end-of-list text.
     */
    boolean hasNextPage;//下一页是否有内容

    DefineBAGRefreshWithLoadView refreshViewHolder;

    //1：下拉刷新，2：加载更多
    int refreshMode = -1;

    /**
     * Has no handleMessage override; initRefreshLayout replaces it with the Handler that switches
     * on message codes.
     */
    Handler handler = new Handler();


    //加载更多
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // When the last reply reported no further page, no request is sent: the footer shows an
        // end text without its image and message 2 closes it after 1000 ms.
        if (!hasNextPage) {
            refreshViewHolder.updateLoadingMoreText("没有更多数据了");
            refreshViewHolder.hideLoadingMoreImg();
            //延迟结束加载更多
            handler.sendEmptyMessageDelayed(2, 1000);
            return true;
        }
        page += 1;
        loadIncome();//加载收益列表
        // Assigned after loadIncome returns, yet before any reply is handled, because reply
        // messages queue on the main thread that is running this method.
        refreshMode = 2;
        return true;
    }

    //创建视图
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_f41, container, false);
        bindViews(view);
        // initRefreshLayout starts the first refresh before setupRecyclerView creates the adapter;
        // the reply that uses adapter is only handled from the main queue after onCreateView
        // returns.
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
        // Activity context kept for preference reads in loadIncome and for the adapter; it must be
        // set before setupRecyclerView runs.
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
                        // Unchecked cast; message 0 is only sent from onResponse with a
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
                        // Only the delayed no-more-data path sends 2; it ends load-more whatever
                        // refreshMode is.
                        refreshLayout.endLoadingMore();
                        break;
                    case 3://显示提示
                        // Every failed request ends here, so a failed load-more asks for the same page
                        // again next time.
                        if (refreshMode == 2) {
                            page--;
                        }
                        // The text is the reply's msg, an exception message, or the HTTP reason
                        // phrase.
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        // Calls back into onBGARefreshLayoutBeginRefreshing through the delegate set above, which
        // loads page 1.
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
        // Restores the footer text and image that a no-more-data load-more may have changed.
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshViewHolder.showLoadingMoreImg();
        //修改相关参数
        page = 1;
        loadIncome();//加载收益列表
        // Set after the request is queued; the reply is handled later on the main thread, so the
        // Handler already sees mode 1.
        refreshMode = 1;
    }

    /* —————————————————————————— 网络请求 —————————————————————————— */
    public void loadIncome() {
        // Read from preferences on every call, with an empty default when no user id is stored.
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        // Example: user 42 on page 2 gives ...commission?user_id=42&tg_flows=0&p=2.
        String url = "https://api.example/V2/User/commission?user_id=" + userId + "&tg_flows=0" + "&p=" + page;
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Log.i("url", url);
        Call call = mOkHttpClient.newCall(request);
        // enqueue runs the callback on an OkHttp worker thread, so all view work is passed to
        // handler as messages.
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
                // Only when response.code() is 200 is the reply parsed. Any other value shows
                // response.message() as a toast.
                if (response.code() == 200) {
                    try {
                        // Reads the whole body and decodes it as UTF-8 before parsing.
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));

                        // optInt yields 0 when code is absent or not numeric, which takes the
                        // failure branch and toasts msg.
                        int code = jsonObject.optInt("code");
                        String message = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());

                        if (code == 200) {
                            JSONObject json = jsonObject.optJSONObject("data");

                            // Without a data object neither message 0 nor 3 is sent; the list is
                            // left as it was and page is not lowered.
                            if (json != null) {
                                totalIncome = json.optString("total_income");
                                List<IncomeRecord> incomes = new ArrayList<>();

                                JSONArray array = json.optJSONArray("income");
                                // An empty or absent income array still sends message 0 with an
                                // empty list, so a refresh then clears all rows.
                                if (array != null && array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        IncomeRecord item = new IncomeRecord();

                                        JSONObject obj = array.optJSONObject(i);
                                        // optString gives empty text for a missing key, so each
                                        // record's five fields are never null.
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
                                    // Left unchanged when pagination is absent, so the previous
                                    // reply's flag decides the next load-more.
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
                        // A body that is not valid JSON is reported like a failed request, which
                        // also rolls back page on load-more.
                        handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
                    }
                } else {//服务器错误
                    response.close();
                    // The body is closed first; message() is the status reason held on the
                    // Response, not read from the body.
                    handler.sendMessage(handler.obtainMessage(3, response.message()));
                }
            }
        });
    }

    /* —————————————————————————— 适配器 —————————————————————————— */
    public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        Context context;
        /**
         * Same list as the fragment's incomeList, so getItemCount follows its size.
         */
        List<IncomeRecord> items;

        public MyAdapter(Context context, List<IncomeRecord> items) {
            this.context = context;
            this.items = items;
        }

        //创建ViewHolder
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row inflates list_4_3; its four TextViews are looked up once in ViewHolder.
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

            // Amount is blue only when tg_flows_desc equals "收入" and red otherwise; both branches
            // set a colour, so a recycled row never keeps the previous row's colour.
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
         * Declared here, while the listener fields and setters below use the like-named interfaces
         * of F44Activity.MyAdapter.
         */
        public interface OnItemClickListener {
            void onItemClick(View view, int position, IncomeRecord incomeRecord);
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, IncomeRecord incomeRecord);
        }

        /**
         * Null until a setter is called; clicks and long clicks do nothing while it is null.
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
         * Inner class, so its click handlers read the adapter's items and listener fields
         * directly.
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
                            // Position is taken at click time, so it matches the row's current
                            // place after list changes.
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
                        // Returning true consumes the long press even when no listener is set, so
                        // no click follows it.
                        return true;
                    }
                });
            }
        }
    }
}
