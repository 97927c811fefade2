/*
 * Shows a paged list of questions from one of two server lists, chosen by the position extra: 1
 * loads the collection list and any other value loads the wrong-question list. A BGARefreshLayout
 * drives paging: pull-to-refresh resets page to 1, load-more raises it, and both call requestData.
 * requestData fetches one page with OkHttp and sends the parsed Question list back to the main
 * thread through handler. handler merges the results into items according to loadMode, and the
 * adapter shows each item's title. Tapping a row opens DTActivity for that question.
 */
package com.example.a13724.ztrj.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.example.a13724.ztrj.bean.Question;
import com.example.a13724.ztrj.bgarefresh.DefineBAGRefreshWithLoadView;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {


    RelativeLayout relativeLayout;
    TextView titleView;
    BGARefreshLayout refreshLayout;
    RecyclerView recyclerView;
    DefineBAGRefreshWithLoadView refreshViewHolder;
    MyAdapter adapter;
    Context context;
    List<Question> items = new ArrayList<>();
    Handler handler = new Handler();
    /**
     * requestUrl holds the base list address with user_id and token; requestData appends the page
     * parameters to it on each call.
     */
    String position,userId,token,requestUrl;
    /**
     * Total item count from the count field of the last successful response; load-more compares
     * page against it.
     */
    int total;

    //分页参数
    int pageSize = 10;
    int page = 1;
    /**
     * Holds 1 during a refresh, 2 during load-more, and -1 before the first request. handler reads
     * it to choose between ending the refresh or the load-more, and to decide whether the list is
     * replaced.
     */
    int loadMode = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collcet);
        bindViews();
        initData();
        setListeners();
        setupRecyclerView();
    }

    public void bindViews() {
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        titleView = (TextView) findViewById(R.id.textView);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.bgaRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    public void initData() {
        context = this;
        position = getIntent().getStringExtra("position");
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        token = (String) AppSharePreferenceMgr.get(context, "token", "");

        // The caller must supply position. 1 selects the collection list; any other value selects
        // the wrong-question list.
        if (position.equals("1")){
            titleView.setText("我的收藏");
            requestUrl = "https://app.quizapp.example/V2/Test/collectionList?user_id="+userId+"&token="+token;
        }else {
            titleView.setText("错题本");
            requestUrl = "https://app.quizapp.example/V2/Test/wrongTest?user_id="+userId+"&token="+token;
        }
        refreshViewHolder = new DefineBAGRefreshWithLoadView(context, true, true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshLayout.setDelegate(this);
        // All network results arrive here on the main thread: 0 delivers a page of items, 1 ends
        // the running indicator, 2 ends load-more after the no-more-data notice, and 3 toasts an
        // error.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // A refresh replaces the list, so the old items are cleared before the new
                        // page is added; load-more only appends.
                        if (loadMode == 1) {
                            items.clear();
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }
                        List<Question> itemList = (List<Question>) msg.obj;
                        items.addAll(itemList);
                        // adapter exists by this point because setupRecyclerView runs in onCreate
                        // right after initData, and queued messages are handled only after
                        // onCreate returns.
                        adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        if (loadMode == 1) {
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }
                        break;
                    case 2:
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
        // Starts the first load through onBGARefreshLayoutBeginRefreshing, so page 1 is requested
        // with loadMode 1.
        refreshLayout.beginRefreshing();
    }

    public void setListeners() {
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 数据请求
     */
    public void requestData() {
        // For example, page 2 with pageSize 10 appends &p=2&num=10 to requestUrl.
        String url = requestUrl+"&p="+page+"&num="+pageSize;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        // the token is masked so it does not end up in the log
        Log.i("url", url.replace("token="+token, "token=***"));
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Message 1 is always queued before the result message, so the indicator ends
                // first; on a refresh, message 0 then calls endRefreshing again.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        // Success here means the body's code is 200, not the HTTP status; count
                        // supplies the total used for paging.
                        if (code == 200) {
                            total = jsonObject.optInt("count");
                            List<Question> itemList = new ArrayList<>();
                            JSONArray array = jsonObject.optJSONArray("data");
                            if (array != null && array.length() > 0) {
                                for (int i = 0;i<array.length();i++){
                                    Question item = new Question();
                                    JSONObject obj = array.optJSONObject(i);
                                    String sct_id = obj.optString("sct_id");
                                    String user_id = obj.optString("user_id");
                                    String sct_from = obj.optString("sct_from");
                                    String sub_cont = obj.optString("sub_cont");
                                    String q_id = obj.optString("q_id");
                                    String scs_from = obj.optString("scs_from");
                                    String aid = obj.optString("aid");
                                    String sub_title = obj.optString("sub_title");
                                    String sub_id = obj.optString("sub_id");
                                    item.setSctId(sct_id);
                                    item.setUserId(user_id);
                                    item.setSctFrom(sct_from);
                                    item.setSubCont(sub_cont);
                                    item.setQId(q_id);
                                    item.setScsFrom(scs_from);
                                    item.setAid(aid);
                                    item.setSubTitle(sub_title);
                                    item.setSubId(sub_id);
                                    // Rows without a usable title are dropped, including those
                                    // whose title is the text null, so a page may hold fewer than
                                    // pageSize items.
                                    if (!TextUtils.isEmpty(sub_title) && !sub_title.equals("null")){
                                        itemList.add(item);
                                    }
                                }
                            }
                            // An empty or missing data array still sends message 0 with an empty
                            // list, and on a refresh that clears the screen.
                            Message message = handler.obtainMessage(0, itemList);
                            handler.sendMessage(message);
                        } else {

                            // Any other body code is handled as a lost login. The message is
                            // toasted, which also lowers page during load-more. Then the posted
                            // Runnable opens LoginActivity with position 1, closes this screen and
                            // clears all stored preferences.
                            handler.sendMessage(handler.obtainMessage(3, msg));
                            // Posting runs the screen change on the main thread, after the toast
                            // message queued just before it.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    intent.putExtra("position", 1);
                                    startActivity(intent);
                                    finish();
                                    AppSharePreferenceMgr.clear(context);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
                    }
                } else {
                    // The body is closed because it is not read on this path.
                    response.close();
                    handler.sendMessage(handler.obtainMessage(3, response.message()));
                }

            }
        });
    }

    public void setupRecyclerView() {
        adapter = new MyAdapter(context, items);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // items is still empty when this runs, so the cache size given here is 0.
        recyclerView.setItemViewCacheSize(items.size());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new MyAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Question item) {
                // Passes position 2 to DTActivity along with the clicked item's sctFrom (under the
                // key form), q_id, aid and title.
                Intent intent = new Intent(context, DTActivity.class);
                intent.putExtra("position", 2);
                intent.putExtra("form", items.get(position).getSctFrom());
                intent.putExtra("q_id", items.get(position).getQId());
                intent.putExtra("aid", items.get(position).getAid());
                intent.putExtra("title", items.get(position).getSubTitle());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        refreshViewHolder.updateLoadingMoreText("加载中...");
        refreshViewHolder.showLoadingMoreImg();
        // page is reset to 1 before requestData builds the URL. loadMode is set after the call but
        // before any result is handled, because results come back as queued main-thread messages.
        page = 1;
        requestData();
        loadMode = 1;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // This uses integer division. With total 25 and pageSize 10 the limit is 2: from page 1
        // load-more fetches page 2, from page 2 it fetches page 3, and at page 3 it stops and
        // shows the no-more-data text.
        if (page > (total/pageSize)){
            refreshViewHolder.updateLoadingMoreText("没有更多数据了");
            refreshViewHolder.hideLoadingMoreImg();
            // Message 2 ends the load-more indicator after one second, so the no-more-data text
            // stays visible for that time.
            handler.sendEmptyMessageDelayed(2, 1000);
            return true;
        }else {
            // page is raised before the request, and message 3 lowers it again if this load fails.
            page++;
            requestData();
            loadMode = 2;
            return true;
        }
    }


    /**
     * The adapter keeps the activity's own items list, not a copy, so changes made in handler show
     * up after notifyDataSetChanged.
     */
    public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        Context context;
        List<Question> items;
        OnItemClickListener itemClickListener;
        OnItemLongClickListener itemLongClickListener;

        public MyAdapter(Context context, List<Question> items) {
            this.context = context;
            this.items = items;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            itemClickListener = listener;
        }

        public void setOnItemLongClickListener(OnItemLongClickListener listener) {
            itemLongClickListener = listener;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Each row shows only the question title.
            holder.titleView.setText(items.get(position).getSubTitle());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_2_5, viewGroup, false));
            return holder;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            LinearLayout contentLayout;
            LinearLayout actionLayout;
            ImageView iconView;
            Button actionButton;

            public ViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.textView);
                contentLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout1);
                actionLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout2);
                iconView = (ImageView) itemView.findViewById(R.id.imageView);
                actionButton = (Button) itemView.findViewById(R.id.button);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OnItemClickListener listener = outerAdapter().itemClickListener;
                        // Skips clicks on a row whose adapter position is NO_POSITION, such as a
                        // row being removed.
                        if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                            listener.onItemClick(view, getAdapterPosition(), outerAdapter().items.get(getAdapterPosition()));
                        }
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        OnItemLongClickListener listener = outerAdapter().itemLongClickListener;
                        if (listener != null) {
                            listener.onItemLongClick(view, getAdapterPosition(), outerAdapter().items.get(getAdapterPosition()));
                        }
                        // The long click is always consumed, even when no listener is set, so it
                        // does not also trigger the click listener.
                        return true;
                    }
                });
            }

            /**
             * Lets the holder's listeners read the adapter's listener fields and items at click
             * time, so listeners set after the holder was created are still used.
             */
            final MyAdapter outerAdapter() {
                return MyAdapter.this;
            }
        }

        public interface OnItemClickListener {
            public void onItemClick(View view, int position, Question item);
        }

        public interface OnItemLongClickListener {
            public void onItemLongClick(View view, int position, Question item);
        }

    }


}
