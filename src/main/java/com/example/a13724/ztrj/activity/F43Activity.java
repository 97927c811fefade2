/*
 * Shows a paged, pull-to-refresh list of users promoted by the current user, with the total count
 * above it. A refresh resets page to 1 and a load-more advances it; either way, loadPromoters then
 * fetches that page with OkHttp on a worker thread. The callback parses the JSON into IncomeRecord
 * objects, updates totalCount and hasNextPage, and posts numbered messages to messageHandler. That
 * handler runs on the main thread: it replaces or extends the shared promoters list the adapter
 * shows, ends the refresh or load-more animation, or shows a toast. The first refresh starts
 * inside initData, before initRecyclerView creates the adapter. This still works because its
 * result can only be handled after onCreate returns.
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

public class F43Activity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate{

    RecyclerView recyclerView;
    BGARefreshLayout refreshLayout;
    RelativeLayout backLayout;
    DefineBAGRefreshWithLoadView refreshViewHolder;
    TextView totalCountText;
    Context context;
    /**
     * The adapter holds this same list instance. The handler's clear and addAll change what is
     * displayed once notifyDataSetChanged runs, and both happen on the main thread.
     */
    List<IncomeRecord> promoters = new ArrayList<>();
    /**
     * One-based page number sent as the p query parameter. A refresh resets it to 1, a load-more
     * adds 1, and a failed load-more takes the 1 back.
     */
    int page = 1;
    UpdateReceiver receiver;
    String userId;
    String totalCount; // 总条数
    /**
     * Read by the handler to choose between replacing and appending. It is set right after
     * loadPromoters enqueues the call, so it is in place before the response can be handled on the
     * main thread.
     */
    int loadType = -1; // 1=刷新，2=加载更多
    /**
     * Starts false and changes only when a response carries a pagination object; while it is
     * false, load-more sends no request.
     */
    boolean hasNextPage; // 有无下一页
    MyAdapter adapter;
    /**
     * Replaced in initData by a subclass that actually handles the message codes; this first
     * instance is never sent anything.
     */
    Handler messageHandler = new Handler();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f43);

        bindViews();
        initData();
        initListeners();
        initRecyclerView();
    }

    //刷新
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {

        // Restores the footer text and spinner that the no-more-data branch of load-more may have
        // changed.
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshViewHolder.showLoadingMoreImg();
        page = 1;
        loadPromoters();
        loadType = 1;
    }

    //加载更多
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {

        // When the last response reported no next page, no request is sent. Message 2 ends
        // load-more after one second, so the "no more data" text stays visible briefly. Returning
        // true in both branches keeps the footer in its loading state until endLoadingMore is
        // called.
        if(hasNextPage == false) {
            refreshViewHolder.updateLoadingMoreText("没有更多数据了");
            refreshViewHolder.hideLoadingMoreImg();
            messageHandler.sendEmptyMessageDelayed(2, 1000);
            return true;
        }

        page++; //页码递增

        loadPromoters();
        loadType = 2;

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver added in initData, so the registration does not outlive the
        // activity.
        unregisterReceiver(receiver);
    }

    public void bindViews(){
        backLayout = findViewById(R.id.relativeLayout);
        totalCountText = findViewById(R.id.textView);
        refreshLayout = findViewById(R.id.bgaRefreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
    }

    public void initData() {
        context = this;

        receiver = new UpdateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update");
        registerReceiver(receiver, intentFilter);
        refreshViewHolder = new DefineBAGRefreshWithLoadView(context,true,true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshViewHolder.updateLoadingMoreText("加载中...");

        // The delegate must be set before beginRefreshing below, or the refresh callback would not
        // reach this activity.
        refreshLayout.setDelegate(this);

        // Built on the main thread, so handleMessage runs there and may touch views. Code 0
        // delivers a page of records, 1 ends whichever animation is running, 2 ends load-more
        // only, and 3 toasts a message string.
        messageHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 0: //加载推广用户列表
                        List<IncomeRecord> tmpList = (List<IncomeRecord>)msg.obj;
                        // A refresh replaces the whole list, while load-more appends to it. For
                        // example, after pages 1 and 2 of ten rows each, a refresh leaves only the
                        // ten rows of page 1.
                        if(loadType == 1) {
                            promoters.clear();
                            refreshLayout.endRefreshing(); // 刷新结束
                        } else { // 加载更多
                            refreshLayout.endLoadingMore(); // 加载更多结束
                        }

                        promoters.addAll(tmpList);
                        adapter.notifyDataSetChanged(); //通知适配器
                        // totalCount is the string the latest pagination object gave, shown
                        // without conversion.
                        totalCountText.setText("总人数：" + totalCount + "人");

                        break;

                    case 1: //加载服务错误后
                        if(loadType == 1) { // 刷新
                            refreshLayout.endRefreshing(); // 刷新结束
                        } else {
                            refreshLayout.endLoadingMore(); // 加载更多结束
                        }
                        break;

                    case 2: // 关闭加载更多
                        refreshLayout.endLoadingMore();
                        break;

                    case 3: //提示
                        // Every failed request ends here, so a failed load-more asks for the same page
                        // again next time.
                        if(loadType == 2){
                            page--;
                        }
                        Toast.makeText(context, (String)msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        // Starting a refresh calls onBGARefreshLayoutBeginRefreshing, which loads page 1 for the
        // first display.
        refreshLayout.beginRefreshing();

    }

    public void initListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    // 获取推广用户列表
    public void loadPromoters(){

        // Read again on every request, so a change to the stored id takes effect on the next load.
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        String url = "https://app.training.example/V2/User/promote?user_id=" +
                userId + "&p=" + page;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Log.i("url", url);
        // enqueue runs the request on OkHttp's worker thread. The callbacks below never touch
        // views and report only through messageHandler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure sends 1 and then 3: the animation ends and the exception
                // message appears as a toast.
                messageHandler.sendEmptyMessage(1);
                messageHandler.sendMessage(messageHandler.obtainMessage(3, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException{
                // Sent for every HTTP response before the body is examined. Any message 0 for this
                // response is therefore handled after the animation has been asked to end.
                messageHandler.sendEmptyMessage(1);
                if(response.code() == 200){

                    try {
                        String resultsString = new String(response.body().bytes(),"UTF-8");
                        JSONObject jsonObject = new JSONObject(resultsString);
                        // The code field in the body decides success, separately from the HTTP
                        // status. optInt gives 0 when the field is missing, which goes to the
                        // toast branch together with msg.
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");

                        Log.i("jsonObject", jsonObject.toString());

                        if(code == 200){
                            // 处理业务逻辑
                            JSONObject dataJSONObject = jsonObject.optJSONObject("data");
                            // With no data object, only message 1 goes out for this response, so
                            // the list and the counts stay as they were.
                            if(dataJSONObject != null){

                                // A local list, not the field of the same name, so the worker
                                // thread never touches the list the adapter reads. It reaches the
                                // main thread as message 0's obj.
                                List<IncomeRecord> promoters = new ArrayList<>();
                                JSONArray usersArray = dataJSONObject.optJSONArray("users");
                                // An empty or missing users array still leads to message 0 with an
                                // empty list; on a refresh, that clears the display.
                                if(usersArray != null && usersArray.length() > 0){
                                    for(int i = 0; i < usersArray.length(); i++){
                                        JSONObject jo = usersArray.optJSONObject(i);
                                        IncomeRecord incomeRecord = new IncomeRecord();
                                        incomeRecord.setId(jo.optString("id"));
                                        incomeRecord.setName(jo.optString("name_zhens"));
                                        incomeRecord.setPhone(jo.optString("phone"));
                                        incomeRecord.setTime(jo.optString("time"));
                                        incomeRecord.setTotalClass(jo.optString("total_class"));
                                        promoters.add(incomeRecord);
                                    }
                                }
                                JSONObject paginationJO = dataJSONObject.optJSONObject("pagination");
                                // Without a pagination object, totalCount and hasNextPage keep
                                // their values from the previous response.
                                if(paginationJO != null){
                                    totalCount = paginationJO.optString("total");
                                    hasNextPage = paginationJO.optBoolean("has_next_page");

                                }

                                // 发送数据到刷新页面上
                                messageHandler.sendMessage(messageHandler.obtainMessage(0, promoters));

                            }

                        }else{
                            messageHandler.sendMessage(messageHandler.obtainMessage(3, msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        messageHandler.sendMessage(messageHandler.obtainMessage(3, e.getMessage()));
                    }

                } else {
                    // On a non-200 status, the body is closed without being read and the HTTP
                    // reason phrase is shown as a toast.
                    response.close();
                    messageHandler.sendMessage(messageHandler.obtainMessage(3, response.message()));
                }
            }
        });
    }

    public void initRecyclerView(){
        // Passes the field itself, not a copy, which is why the handler's edits show up in the
        // list.
        adapter = new MyAdapter(context,promoters);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Being static, it holds no hidden reference to the activity, only the Context passed in. Item
     * clicks are reported only when a listener has been set through the setters.
     */
    public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        Context context;
        OnItemClickListener onItemClickListener;
        OnItemLongClickListener onItemLongClickListener;
        List<IncomeRecord> promoters;

        public MyAdapter(Context context,List<IncomeRecord> promoters){
            this.context = context;
            this.promoters = promoters;
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener){

            this.onItemClickListener = onItemClickListener;
        }

        public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener){

            this.onItemLongClickListener = onItemLongClickListener;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView nameView,phoneView,courseCountView,timeView;
            public ViewHolder(final View itemView){
                super(itemView);
                nameView = itemView.findViewById(R.id.textView1);
                phoneView = itemView.findViewById(R.id.textView2);
                courseCountView = itemView.findViewById(R.id.textView3);
                timeView = itemView.findViewById(R.id.textView4);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {

                        if(onItemClickListener!=null){
                            // getAdapterPosition is read at click time, so the reported position
                            // and record follow the row's current place after the list changes.
                            onItemClickListener.onItemClick(view,getAdapterPosition(),promoters.get(getAdapterPosition()));
                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if(onItemLongClickListener!=null){
                            onItemLongClickListener.onItemLongClick(view,getAdapterPosition(),promoters.get(getAdapterPosition()));
                        }
                        // Returning true consumes the long press, so no ordinary click follows it,
                        // whether or not a listener is set.
                        return true;
                    }
                });
            }
        }

        @Override
        public void onBindViewHolder(MyAdapter.ViewHolder holder, int position) {
            holder.nameView.setText(promoters.get(position).getName());
            holder.phoneView.setText(promoters.get(position).getPhone());
            // Wraps the course count in full-width brackets; for example, "3" is shown as 拥有课程（3）.
            holder.courseCountView.setText("拥有课程（" + promoters.get(position).getTotalClass() + "）");
            holder.timeView.setText(promoters.get(position).getTime());
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {

            // The parent is passed so that the row's layout params are resolved, but the view is
            // not attached, because RecyclerView adds rows itself.
            View view = LayoutInflater.from(context).inflate(R.layout.list_4_2,parent,false);
            MyAdapter.ViewHolder mVH = new MyAdapter.ViewHolder(view);
            return mVH;
        }


        @Override
        public int getItemCount() {
            // Follows the shared list, so the row count changes as soon as the handler edits it.
            return promoters.size();
        }

        public interface OnItemClickListener{
            void onItemClick(View view,int postion,IncomeRecord promoter);
        }
        public interface OnItemLongClickListener{
            void onItemLongClick(View view,int postion,IncomeRecord promoter);
        }


    }

    public class UpdateReceiver extends BroadcastReceiver {

        /**
         * Receives "update" broadcasts and does nothing with them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

}
