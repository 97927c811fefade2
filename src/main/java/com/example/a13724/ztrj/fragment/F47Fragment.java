/*
 * Shows a paged list of income records fetched from a remote commission endpoint, with
 * pull-to-refresh and load-more driven by a BGARefreshLayout. Each gesture callback sets the page
 * number and starts loadIncome, whose OkHttp callback runs off the main thread and only posts
 * numbered messages to the fragment's Handler. The Handler updates the shared incomeList, ends the
 * refresh or load-more animation according to refreshMode, and shows errors. The adapter holds the
 * same list instance, so the Handler's clear and addAll followed by notifyDataSetChanged are what
 * the RecyclerView shows. initRefresh must run before any request, because it sets context and
 * replaces handler.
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
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Callback;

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

/**
 * Acts as its own refresh delegate, so the two onBGARefreshLayoutBegin... callbacks below are the
 * only entry points that start network requests.
 */
public class F47Fragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {

    BGARefreshLayout refreshLayout;
    RecyclerView recyclerView;
    Context context;

    MyAdapter adapter;
    DefineBAGRefreshWithLoadView loadView;
    /**
     * Shared by reference with the adapter, and changed only inside the main-thread Handler;
     * replacing this list instead of mutating it would leave the adapter showing the old one.
     */
    List<IncomeRecord> incomeList = new ArrayList<>();
    String userId;
    /**
     * One-based page sent as the p query parameter: a refresh resets it to 1, load-more adds one,
     * and a failed load-more takes one back off.
     */
    int page = 1;
    // 1: pull to refresh, 2: load more
    int refreshMode = -1;
    /**
     * Starts false, so a load-more before the first response shows the end-of-data text; it keeps
     * its last value when a response has no pagination object.
     */
    boolean hasNextPage;
    /**
     * Holds the total_income string from the latest successful response that had a data object.
     */
    String totalIncome;
    /**
     * Only a placeholder until initRefresh swaps in the Handler that actually processes messages.
     */
    Handler handler = new Handler();

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The order matters: initRefresh sets context and starts a refresh before initRecyclerView
        // builds the adapter, which works because results come back as later main-thread messages.
        View view = inflater.inflate(R.layout.fragment_f41, container, false);
        initViews(view);
        initRefresh();
        initData();
        initRecyclerView();
        return view;
    }

    public void initViews(View view) {
        refreshLayout = view.findViewById(R.id.bgaRefreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
    }

    public void initData() {

    }

    /**
     * Requests the current page for the stored user and turns the reply into messages: 1 always
     * comes first to end the animation, then 0 with the parsed list or 3 with an error text.
     */
    public void loadIncome() {
        // Falls back to an empty string when no user_id is stored, so the request is still sent
        // with an empty id.
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        String urlPath = "https://api.service.example/V2/User/commission?user_id=" + userId + "&tg_flows=2&p=" + page;
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        Request request = builder.url(urlPath).get().build();
        Log.i("url", urlPath);
        // enqueue runs the callback on an OkHttp worker thread, which is why no view or list is
        // touched here.
        client.newCall(request).enqueue(new Callback() {
            //请求失败执行
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
            }

            //请求成功执行
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Sent before parsing, so the animation stops even when the body turns out to be
                // invalid.
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        // Reading bytes() consumes and closes the body, so only the non-200 branch
                        // below needs an explicit close.
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        if (code == 200) {
                            JSONObject dataObj = jsonObject.optJSONObject("data");
                            // When code is 200 but data is missing, no list message is sent and
                            // only the earlier message 1 reaches the Handler.
                            if (dataObj != null) {
                                totalIncome = dataObj.optString("total_income");
                                List<IncomeRecord> updataList = new ArrayList<>();
                                JSONArray arr = dataObj.optJSONArray("income");
                                // An empty or missing income array still sends an empty list,
                                // which clears the screen on a refresh.
                                if (arr != null && arr.length() > 0) {
                                    for (int i = 0; i < arr.length(); i++) {
                                        IncomeRecord record = new IncomeRecord();
                                        JSONObject obj = arr.optJSONObject(i);
                                        // optString yields an empty string for a missing key, so
                                        // every record field is non-null.
                                        record.setFlows(obj.optString("tg_flows"));
                                        record.setContent(obj.optString("tg_centent"));
                                        record.setPayment(obj.optString("tg_payment"));
                                        record.setTime(obj.optString("tg_time"));
                                        record.setFlowsDesc(obj.optString("tg_flows_desc"));
                                        updataList.add(record);
                                    }
                                }
                                JSONObject obj = dataObj.optJSONObject("pagination");
                                if (obj != null) {
                                    hasNextPage = obj.optBoolean("has_next_page");
                                }
                                // The list object is handed to the main thread as msg.obj; nothing
                                // else refers to it after this.
                                handler.sendMessage(handler.obtainMessage(0, updataList));
                            }
                        } else {
                            handler.sendMessage(handler.obtainMessage(3, msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
                    }
                } else {
                    response.close();
                    handler.sendMessage(handler.obtainMessage(3, response.message()));
                }
            }
        });
    }

    /**
     * Static, so it reaches the fragment's data only through the list passed in, which the adapter
     * does not copy.
     */
    public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        Context context;
        List<IncomeRecord> incomes;
        F44Activity.MyAdapter.OnItemClickListener itemClickListener;
        F44Activity.MyAdapter.OnItemLongClickListener itemLongClickListener;

        public MyAdapter(Context context, List<IncomeRecord> incomeList) {
            this.context = context;
            this.incomes = incomeList;
        }

        public void setOnItemClickListener(F44Activity.MyAdapter.OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public void setOnItemLongClickListener(F44Activity.MyAdapter.OnItemLongClickListener itemLongClickListener) {
            this.itemLongClickListener = itemLongClickListener;
        }

        @Override
        public F47Fragment.MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_4_3, parent, false));
        }

        @Override
        public void onBindViewHolder(F47Fragment.MyAdapter.ViewHolder holder, int position) {
            // Each row shows content, flow description, time and payment from the record at that
            // position.
            holder.titleView.setText(incomes.get(position).getContent());
            holder.typeView.setText(incomes.get(position).getFlowsDesc());
            holder.timeView.setText(incomes.get(position).getTime());
            holder.amountView.setText(incomes.get(position).getPayment());
            // Blue is used only for an exact match with this label; any other description, empty
            // ones included, is shown in red.
            if (incomes.get(position).getFlowsDesc().equals("收入")) {
                holder.amountView.setTextColor(context.getResources().getColor(R.color.app_blue));
            } else {
                holder.amountView.setTextColor(context.getResources().getColor(R.color.app_red));
            }
        }

        @Override
        public int getItemCount() {
            return incomes.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView titleView, typeView, timeView, amountView;

            public ViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.textView1);
                typeView = (TextView) itemView.findViewById(R.id.textView2);
                timeView = (TextView) itemView.findViewById(R.id.textView3);
                amountView = (TextView) itemView.findViewById(R.id.textView4);

                // The click listeners are attached once per holder and look up the record by its
                // current adapter position at click time, so recycled views report the right item.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(v, getAdapterPosition(), incomes.get(getAdapterPosition()));
                        }
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (itemLongClickListener != null) {
                            itemLongClickListener.onItemLongClick(v, getAdapterPosition(), incomes.get(getAdapterPosition()));
                        }
                        // Returns true even when no listener is set, so a long press never also
                        // fires the normal click.
                        return true;
                    }
                });
            }
        }

        /**
         * Declared with the same shape as the listener types used above, but the setters take the
         * F44Activity.MyAdapter types.
         */
        public interface OnItemClickListener {
            void onItemClick(View itemView, int position, IncomeRecord item);
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View itemView, int position, IncomeRecord item);
        }
    }

    public void initRecyclerView() {
        adapter = new MyAdapter(context, incomeList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

    }

    public void initRefresh() {
        context = getActivity();
        // Keeps a reference to the loading view so the load-more text and image can be switched
        // between the loading and end-of-data states.
        loadView = new DefineBAGRefreshWithLoadView(context, true, true);
        refreshLayout.setRefreshViewHolder(loadView);
        loadView.updateLoadingMoreText("加载中...");
        refreshLayout.setDelegate(this);

        // 0: data loaded, 1: request finished, 2: stop loading more, 3: show message
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // On a refresh the old rows are cleared before the new page is added; on
                    // load-more the page is appended.
                    case 0:
                        if (refreshMode == 1) {
                            incomeList.clear();
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }
                        List<IncomeRecord> list = (List<IncomeRecord>) msg.obj;
                        incomeList.addAll(list);
                        adapter.notifyDataSetChanged();
                        break;
                    // Ends whichever animation refreshMode names; message 0 may then end it again,
                    // which the layout tolerates as the normal flow.
                    case 1:
                        if (refreshMode == 1) {
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }
                        break;
                    // Sent with a one-second delay from the end-of-data branch, so the end-of-data
                    // text stays visible before the footer closes.
                    case 2:
                        refreshLayout.endLoadingMore();
                        break;
                    case 3:
                        // Every failed request ends here, so a failed load-more asks for the same page
                        // again next time.
                        if (refreshMode == 2) {
                            page--;
                        }
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        // Triggers onBGARefreshLayoutBeginRefreshing, which loads page 1 as soon as the view is
        // set up.
        refreshLayout.beginRefreshing();
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
        // Restores the loading text and image that the end-of-data branch may have changed, so a
        // later load-more looks normal again.
        loadView.updateLoadingMoreText("加载中...");
        loadView.showLoadingMoreImg();
        page = 1;
        loadIncome();
        // Set after the request is enqueued; the Handler reads it only when the reply's messages
        // are processed on the main thread.
        refreshMode = 1;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        // Ends the gesture without a request, since the last response said there is no next page.
        if (!hasNextPage) {
            loadView.updateLoadingMoreText("没有更多数据了");
            loadView.hideLoadingMoreImg();
            handler.sendEmptyMessageDelayed(2, 1000);
            return true;
        }
        // Example: after page 1 is shown, this asks for page 2; if that fails, message 3 with
        // refreshMode 2 sets page back to 1, so the next load-more asks for page 2 again.
        page++;
        loadIncome();
        refreshMode = 2;
        return true;
    }
}
