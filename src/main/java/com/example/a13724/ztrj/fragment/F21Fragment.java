/*
 * Shows a paged list of video categories fetched from the course server, with pull-to-refresh and
 * load-more driven by BGARefreshLayout. Each refresh or load-more sets pageIndex and calls
 * loadVideoList. That method sends an OkHttp GET and reports the results through handler messages
 * 0 to 3, so list and layout changes happen on the thread that created the handler. The handler
 * appends rows or replaces them depending on refreshMode, which the two delegate callbacks set.
 * The nested Adapter draws the same sortList object, and tapping a row opens VideoList1Activity
 * for that category.
 */
package com.example.a13724.ztrj.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.activity.LoginActivity;
import com.example.a13724.ztrj.activity.VideoList1Activity;
import com.example.a13724.ztrj.bgarefresh.DefineBAGRefreshWithLoadView;
import com.example.a13724.ztrj.model.AnswerSheetItem;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F21Fragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {
    ImageView bannerImage;
    BGARefreshLayout refreshLayout;
    RecyclerView recyclerView;

    Adapter adapter;
    Context context;
    DefineBAGRefreshWithLoadView loadingView;
    /**
     * Total row count the server sent in "count" on the last successful page. It stays 0 until
     * then, so a load-more before any data arrives goes straight to the no-more-data branch.
     */
    int totalCount;
    RefreshReceiver receiver;
    /**
     * Replaced in initUi by the handler that understands messages 0 to 3. Loads can only start
     * after that, since the refresh delegate is also set there.
     */
    Handler handler = new Handler();
    /**
     * The adapter is given this same list object, so every clear and addAll made here is what the
     * RecyclerView draws.
     */
    List<AnswerSheetItem> sortList = new ArrayList<>();
    int pageSize = 5; //每页大小
    /**
     * A 1-based page number sent as p. Message 3 rolls it back when a load-more fails.
     */
    int pageIndex = 1;
    /**
     * Holds -1 until the first refresh or load-more. Any value other than 1 makes message 0 append
     * rows and message 1 end load-more.
     */
    int refreshMode = -1;  //1代表下拉刷新，2代表上拉加载更多
    /**
     * Any broadcast with action "F21Fragment" puts the layout into refreshing, which calls
     * onBGARefreshLayoutBeginRefreshing and reloads from page 1.
     */
    public class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshLayout.beginRefreshing(); //收到广播后开始刷新
        }
    }
    public static String formatDate(String data) {
        // Appending "000" turns seconds into milliseconds, so "1700000000" becomes 1700000000000.
        // A time the server sends as null, read as the text "null", shows no date. The date is
        // written in the device's default time zone.
        if (data.equals("null")) {
            return "";
        }
        long millis = Long.parseLong(data + "000");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(millis);
    }

    /**
     * Order matters here: the views must be bound before initUi uses refreshLayout and
     * bannerImage, and initUi installs the delegate and handler before anything can start a load.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_f21, container, false);
        bindViews(view);
        initUi();
        initExtras();
        initRecyclerView();
        return view;
    }
    /**
     * Restarts at page 1. refreshMode is set after loadVideoList returns, yet it is still set in
     * time: results reach the list only through handler messages, and those cannot run on this
     * thread until this callback has returned.
     */
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        loadingView.updateLoadingMoreText("加载中...");
        loadingView.showLoadingMoreImg();
        pageIndex = 1;
        loadVideoList();
        refreshMode = 1;
    }
    /**
     * Trace with pageSize 5 and totalCount 12. Integer division gives 12/5 = 2, so starting from
     * page 1 the layout loads page 2 and then page 3 (rows 11 and 12). At pageIndex 3 the test 3 >
     * 2 shows the no-more-data text instead of loading.
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        if (pageIndex > totalCount/pageSize) {  //如果当前页码大于总页数
            loadingView.updateLoadingMoreText("没有更多数据了");
            loadingView.hideLoadingMoreImg();
            // Message 2 ends load-more after one second, so the no-more-data text stays visible
            // for that long.
            handler.sendEmptyMessageDelayed(2, 1000);
            return true;
        }
        else {
            pageIndex++;
            loadVideoList();
            refreshMode = 2;
        }
        return true;
    }

    public void bindViews(View view) {
        bannerImage = view.findViewById(R.id.imageView);
        refreshLayout =view.findViewById(R.id.bgaRefreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
    }
    /**
     * Stores getContext() in context. The receiver registration, requests, toasts, the login
     * intent and the adapter all use that stored value later.
     */
    public void initUi( ) {
        context = getContext();
        receiver = new RefreshReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("F21Fragment");
        // This registration has to be matched by the unregisterReceiver call in onDestroyView, as
        // each new view registers a receiver of its own.
        context.registerReceiver(receiver, intentFilter);
        Glide.with(context).load(R.drawable.ztrj_2_16).into(bannerImage);
        loadingView = new DefineBAGRefreshWithLoadView(context, true, true);
        refreshLayout.setRefreshViewHolder(loadingView);
        loadingView.updateLoadingMoreText("加载中...");
        refreshLayout.setDelegate(this);

        //2.实例化handler
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0: //刷新列表数据
                        // A refresh replaces the shown rows, while a load-more appends its page
                        // after them.
                        if (refreshMode == 1) {
                            sortList.clear(); //清空之前数据
                            refreshLayout.endRefreshing(); //结束下拉刷新
                        }
                        else {
                            refreshLayout.endLoadingMore(); //结束默认上拉加载
                        }
                        // The only sender of message 0 is loadVideoList, which always passes an
                        // ArrayList of AnswerSheetItem, possibly empty.
                        sortList.addAll((List<AnswerSheetItem>) msg.obj);
                        adapter.notifyDataSetChanged(); //将数据刷新到列表中
                        break;

                    case 3: //提示错误信息
                        // Every failed request ends here, so a failed load-more asks for the same page
                        // again next time.
                        if (refreshMode == 2) {
                            pageIndex--;
                        }
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;

                    // Sent by both request callbacks before anything else.
                    case 1:
                        if (refreshMode == 1) refreshLayout.endRefreshing(); //结束下拉刷新
                        else refreshLayout.endLoadingMore(); //结束上拉加载
                        break;

                    case 2: //上拉加载更多
                        refreshLayout.endLoadingMore(); //结束上拉加载更多
                        break;

                    default:
                }
            }
        };
    }

    public void initExtras() {
    }

    /**
     * Builds the page query from the stored user_id and token, each read as "" when absent, plus
     * pageIndex and pageSize. For example, the second page asks for p=2&num=5.
     */
    public void loadVideoList() {
        String u = "https://app.courses.example/";
        String user_id = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        String token = (String) AppSharePreferenceMgr.get(context, "token", "");
        String url = u + "V2/Video/videoList?user_id=" + user_id
                + "&token=" + token + "&p=" + pageIndex + "&num=" + pageSize;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        // The logged URL leaves out the token.
        Log.i("url", u + "V2/Video/videoList?user_id=" + user_id + "&p=" + pageIndex + "&num=" + pageSize);
        Call call= client.newCall(request );
        // enqueue runs these callbacks on an OkHttp worker thread, so the list, toasts and layout
        // are reached only through handler.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                Message msg = handler.obtainMessage(3, e.getMessage());
                handler.sendMessage(msg);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Stops the refresh animation before the body is read, whatever the outcome.
                handler.sendEmptyMessage(1);
                // Only HTTP 200 is parsed. Any other status closes the response and toasts its
                // reason phrase.
                if (response.code() == 200) {
                    try {
                        // bytes() reads the whole body and closes it.
                        String sres = new String(response.body().bytes(), "UTF-8");
                        JSONObject jsonObject = new JSONObject(sres);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        // A missing "code" reads as 0, so it takes the else branch just like a
                        // rejected token: the msg is toasted and the login screen opens.
                        if (code == 200) {
                            // The row total across all pages, which the load-more check divides by
                            // pageSize.
                            totalCount = jsonObject.optInt("count");
                            List<AnswerSheetItem> dataList = new ArrayList<>();
                            JSONArray array = jsonObject.optJSONArray("res");
                            // A missing or empty "res" array sends message 0 with no rows, so a
                            // pull-to-refresh clears the old rows.
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    AnswerSheetItem item = new AnswerSheetItem();
                                    JSONObject object = array.optJSONObject(i);
                                    // optString gives "" for a missing key and "null" for a JSON
                                    // null. The adapter and formatDate check for that "null" text.
                                    String sort_id = object.optString("sort_id");
                                    String sort_name = object.optString("sort_name");
                                    String video_img = object.optString("video_img");
                                    String setnum = object.optString("setnum");
                                    String v_count = object.optString("v_count");
                                    String v_time = object.optString("v_time");
                                    item.setSortId(sort_id);
                                    item.setSortName(sort_name);
                                    item.setVideoImg(video_img);
                                    item.setSetNum(setnum);
                                    item.setVCount(v_count);
                                    item.setVTime(v_time);
                                    dataList.add(item);
                                }
                            }
                            handler.sendMessage(handler.obtainMessage(0, dataList));
                        } else {
                            handler.sendMessage(handler.obtainMessage(3, msg));
                            // Posted after message 3, so the error toast is queued before
                            // LoginActivity is started.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    intent.putExtra("position", 2);
                                    // Through the activity, since the fragment may be gone by now.
                                    context.startActivity(intent);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // Malformed JSON ends in message 3 like any other failure, so a failed
                        // load-more rolls back its page.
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
     * Passing sortList itself means the handler's changes show up once it calls
     * notifyDataSetChanged.
     */
    public void initRecyclerView() {
        adapter = new Adapter(context, sortList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, AnswerSheetItem item) {
                Intent intent = new Intent(context, VideoList1Activity.class);
                intent.putExtra("sort_name", sortList.get(position).getSortName());
                intent.putExtra("sort_id", sortList.get(position).getSortId());
                startActivity(intent);
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the context saved in initUi, the same one the receiver was registered on.
        context.unregisterReceiver(receiver);
    }
    /**
     * A static class, so it keeps its own context and list. ViewHolder is an inner class, so its
     * click handlers read this adapter's listener fields and list at the moment of the click.
     */
    public static class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        Context context;
        List<AnswerSheetItem> sortList;
        Adapter.OnItemClickListener itemClickListener;
        OnItemLongClickListener itemLongClickListener;
        public Adapter(Context context, List<AnswerSheetItem> list) {
            this.context = context;
            this.sortList = list;
        }

        public void setOnItemClickListener(Adapter.OnItemClickListener listener) {
            this.itemClickListener = listener;
        }
        public void setOnItemLongClickListener(Adapter.OnItemLongClickListener listener) {
            this.itemLongClickListener = listener;
        }
        public interface OnItemClickListener {
            void onItemClick(View view, int position, AnswerSheetItem item);
        }
        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, AnswerSheetItem item);
        }
        @NonNull
        @Override
        public Adapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Adapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_2_1, parent, false));
        }
        @Override
        public void onBindViewHolder(@NonNull Adapter.ViewHolder holder, int position) {
            Glide.with(context).load(sortList.get(position).getVideoImg()).into(holder.imageView);
            holder.titleText .setText(sortList.get(position).getSortName());
            // A JSON null setnum arrives as the text "null" and is shown as 0.
            if(sortList.get(position).getSetNum().equals("null")) holder.learnedText.setText("已学习"+0+"集");
            else holder.learnedText.setText("已学习" + sortList.get(position).getSetNum() + "考点");
            holder.dateText.setText(formatDate(sortList.get(position).getVTime()));
            holder.pointText.setText(sortList.get(position).getVCount() +"考点");
        }
        /**
         * Returning the position as the view type gives every row a type of its own. RecyclerView
         * reuses a holder only for the same position and inflates a new one for each new position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
        @Override
        public int getItemCount() {
            return sortList.size() ;
        }
        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView titleText;
            TextView learnedText;
                TextView dateText;
                TextView pointText;
            public ViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.imageView);
                titleText = view.findViewById(R.id.textView1);
                learnedText = view.findViewById(R.id.textView2);
                dateText = view.findViewById(R.id.textView3);
                pointText = view.findViewById(R.id.textView4);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns NO_POSITION while a row is being removed or
                        // rebound, and a click in that state is ignored.
                        if (itemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                            itemClickListener.onItemClick(v, getAdapterPosition(), sortList.get(getAdapterPosition()));
                        }
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (itemLongClickListener != null) {
                            itemLongClickListener.onItemLongClick(v, getAdapterPosition(), sortList.get(getAdapterPosition()));
                        }
                        // Returning true consumes the long press, so the plain click listener does
                        // not also fire.
                        return  true;
                    }
                });
            }
        }
    }
}
