/*
 * Shows a paged, pull-to-refresh list of videos for the sort id passed in the launching intent,
 * and opens VideoActivity for a tapped row. Pull-down and pull-up gestures from BGARefreshLayout
 * call back into this activity, which sets page and loadType and then calls loadVideoList. The
 * OkHttp callback thread parses the JSON reply and reports only through handler messages, so the
 * shared videoList is changed and the adapter notified on the main thread. The nested Adapter
 * holds that same list instance and binds each AnswerSheetItem to a row. A failed request shows a
 * toast, and any body code other than 200 also clears stored preferences and opens LoginActivity.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.bumptech.glide.Glide;
import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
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

/**
 * Registered as the refresh delegate in initData, so both gesture callbacks below land here.
 */
public class VideoList2Activity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {

    Context context;
    /**
     * Both come from the intent extras sort_id and sub_title; sortId goes into every request URL,
     * and subTitle goes into the title bar and into VideoActivity's sort_name extra.
     */
    String sortId,subTitle;

    /**
     * Replaced in initData by a handler that understands message codes 0 to 3; that one is created
     * on the main thread, so its messages run there even when sent from the OkHttp callback.
     */
    Handler handler = new Handler();

    RelativeLayout layout;
    TextView titleView;
    BGARefreshLayout refreshLayout;
    RecyclerView recyclerView;
    Adapter adapter;
    /**
     * The adapter holds this same instance; only handler message 0 clears or extends it.
     */
    List<AnswerSheetItem> videoList = new ArrayList<>();

    int pageSize = 10;
    /**
     * page is the 1-based page number sent as p; pageSize is sent as num and also divides
     * totalCount to decide when loading more stops.
     */
    int page = 1;
    /**
     * Written on the network callback thread and read on the main thread in onBGARefreshLayoutBeginLoadingMore.
     */
    int totalCount;
    /**
     * Stays -1 until the first onBGARefreshLayoutBeginRefreshing or
     * onBGARefreshLayoutBeginLoadingMore call. The handler treats any value other than 1, including
     * -1, as a load-more result.
     */
    int loadType = -1;

    DefineBAGRefreshWithLoadView loadView;

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        loadView.updateLoadingMoreText("加载中...");
        loadView.showLoadingMoreImg();
        page = 1;
        loadVideoList();
        // Setting loadType after queuing the request still takes effect in time, because the reply
        // is handled by the main-thread handler only after this callback returns.
        loadType = 1;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        // Integer division: with totalCount 25, 25/10 is 2, so pages 2 and 3 are requested, and
        // once page is 3 the test 3 > 2 stops further loads.
        if (page>(totalCount/pageSize)){
            loadView.updateLoadingMoreText("没有更多数据了");
            loadView.hideLoadingMoreImg();
            // Message 2 calls endLoadingMore after one second, ending this load-more round while
            // the no-more-data text is shown.
            handler.sendEmptyMessageDelayed(2,1000);
            return true;
        }else {
            // Incremented before the request because the URL reads it. A failed request steps it
            // back in message 3.
            page++;
            loadVideoList();
            loadType = 2;
            return true;
        }
    }

    float downX = 0,upX =0,downY = 0,upY = 0;
    // A swipe to the right closes the screen
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN){
            downX = ev.getX();
            downY = ev.getY();
        }
        if (ev.getAction() == MotionEvent.ACTION_UP){
            upX = ev.getX();
            upY = ev.getY();

            // Needs more than 300 pixels rightwards and less than 50 downwards; a press at
            // (100,400) released at (450,420) gives 350 and 20, so the screen closes.
            if ((upX - downX > 300)&&(upY -downY < 50)){
                finish();
            }
        }
        // The event is passed on in every case, so taps and scrolls still reach the list.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        // initViews must run first because initData writes to titleView and refreshLayout; any
        // reply from the first load is handled only after onCreate returns, by which time
        // initAdapter has set adapter.
        initViews();
        initData();
        initListeners();
        initAdapter();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == event.KEYCODE_BACK){
            // finish does not remove runnables already queued on handler, so the broadcast still
            // goes out half a second after the screen closes.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendBroadcast(new Intent("F21Fragment"));
                }
            },500);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void initViews(){
        layout = (RelativeLayout)findViewById(R.id.relativeLayout);
        titleView = (TextView)findViewById(R.id.textView);
        refreshLayout = (BGARefreshLayout)findViewById(R.id.bgaRefreshLayout);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
    }

    public void initData(){
        context = VideoList2Activity.this;
        Intent intent = getIntent();
        subTitle = intent.getStringExtra("sub_title");
        sortId = intent.getStringExtra("sort_id");
        titleView.setText(subTitle);
        loadView = new DefineBAGRefreshWithLoadView(context,true,true);
        // loadView supplies the header and footer views that the refresh and load-more messages
        // update.
        refreshLayout.setRefreshViewHolder(loadView);
        loadView.updateLoadingMoreText("加载中...");
        // From here on, pull gestures call onBGARefreshLayoutBeginRefreshing and
        // onBGARefreshLayoutBeginLoadingMore.
        refreshLayout.setDelegate(this);


        // 0: data loaded, 1: request finished, 2: end loading more, 3: show message
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 0:
                        // msg.obj holds the list built on the callback thread; it is handed over
                        // whole, never shared while being filled.
                        List<AnswerSheetItem> videoList2 = (List<AnswerSheetItem>)msg.obj;
                        // A refresh replaces the rows, while a load-more (loadType 2, or -1 before
                        // any gesture) appends to them.
                        if (loadType == 1){
                            videoList.clear();
                            refreshLayout.endRefreshing();
                        }else {
                            refreshLayout.endLoadingMore();
                        }
                        videoList.addAll(videoList2);
                        adapter.notifyDataSetChanged();
                        break;
                    // Every callback sends this first, so the indicator is ended even when no data
                    // message follows.
                    case 1:
                        if (loadType == 1){
                            refreshLayout.endRefreshing();
                        }else {
                            refreshLayout.endLoadingMore();
                        }
                        break;
                    case 2:
                        refreshLayout.endLoadingMore();
                        break;
                    case 3:
                        // Every failed request ends here, so a failed load-more asks for the same page
                        // again next time.
                        if (loadType == 2) {
                            page--;
                        }
                        Toast.makeText(context,(String)msg.obj,Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        // Starts the first load: the delegate's refresh callback resets page to 1 and requests it.
        refreshLayout.beginRefreshing();
    }

    public void initListeners(){
        // Tapping this layout closes the screen with the same delayed broadcast as the back key.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(new Intent("F21Fragment"));
                    }
                },500);
                finish();
            }
        });
    }

    public void loadVideoList(){
        // Missing values fall back to an empty string and are still placed in the URL.
        String userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        String token = (String)AppSharePreferenceMgr.get(context, "token", "");
        // With page 2 the query ends in "&sort_id=<sortId>&p=2&num=10".
        String number = userId+"&token="+token+"&sort_id="+sortId+"&p="+page+"&num="+pageSize;
        String url = "https://app.example/V2/Video/videoNextss?user_id="+number;
        // A new client is built for every request.
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder().url(url).get().build();
        // The token is masked before logging; the request itself uses the full URL.
        Log.i("url",url.replace("&token="+token,"&token=***"));
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Message 1 ends the spinner, then message 3 shows the exception message as a
                // toast.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(3,e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code() == 200){
                    try {
                        // The whole body is read and decoded as UTF-8 before parsing; a body that
                        // is not a JSON object ends in the JSONException branch.
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(),"UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject",jsonObject.toString());
                        if (code == 200){
                            // Stored on the callback thread and read by the next load-more check
                            // to decide whether another page exists.
                            totalCount = jsonObject.optInt("count");
                            List<AnswerSheetItem> videoList2 = new ArrayList<>();
                            JSONArray data = jsonObject.optJSONArray("data");
                            // A missing or empty data array sends no message 0, so the list keeps
                            // its rows and only message 1 ends the indicator.
                            if (data!=null&&data.length()>0){
                                for (int i=0;i<data.length();i++){
                                    AnswerSheetItem videoItem = new AnswerSheetItem();
                                    JSONObject object = data.optJSONObject(i);
                                    String id = object.optString("sub_id");
                                    String name = object.optString("sub_title");
                                    String image = object.optString("sub_img");
                                    String price = object.optString("sub_cont");
                                    String number = object.optString("art_id");
                                    String comments = object.optString("sub_order");
                                    String type = object.optString("v_img");

                                    String type_id = object.optString("setnum");
                                    String push_time = object.optString("v_video");
                                    String sold_number = object.optString("time");
                                    // The setters follow the JSON keys, not the local variable
                                    // names: sub_cont goes to setSubCont, time to setTime, and so
                                    // on.
                                    videoItem.setSubId(id);
                                    videoItem.setSubTitle(name);
                                    videoItem.setSubImg(image);
                                    videoItem.setSubCont(price);
                                    videoItem.setArtId(number);
                                    videoItem.setSubOrder(comments);

                                    videoItem.setVImg(type);
                                    videoItem.setSetNum(type_id);
                                    videoItem.setVVideo(push_time);
                                    videoItem.setTime(sold_number);
                                    videoList2.add(videoItem);
                                }
                                handler.sendMessage(handler.obtainMessage(0,videoList2));
                            }
                        }else {
                            // Any other code sends the user back to the login screen
                            handler.sendMessage(handler.obtainMessage(3,msg));
                            // Message 3 and this runnable share one queue, so the toast is shown
                            // before LoginActivity starts; preferences, including user_id and
                            // token, are cleared after the screen finishes.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(context,LoginActivity.class);
                                    intent.putExtra("position",1);
                                    startActivity(intent);
                                    finish();
                                    AppSharePreferenceMgr.clear(context);
                                }
                            });
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(3,e.getMessage()));
                    }
                }else {
                    // The body is closed unread, and the HTTP status message becomes the toast
                    // text.
                    response.close();
                    handler.sendMessage(handler.obtainMessage(3,response.message()));
                }
            }
        });
    }

    public void initAdapter(){
        // The adapter gets the activity's own list, so the clear and addAll done by message 0 plus
        // notifyDataSetChanged are enough to redraw.
        adapter = new Adapter(context,videoList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, AnswerSheetItem data) {
                Intent intent = new Intent(context,VideoActivity.class);
                intent.putExtra("sort_name",subTitle);
                // position indexes videoList, which is the list the adapter shows.
                intent.putExtra("sub_id",videoList.get(position).getSubId());
                startActivity(intent);
            }
        });
    }

    public static String formatTimestamp(String timestamp){
        // Appends three zeros to turn a seconds value into milliseconds, so "12" becomes 12000;
        // text that is not a whole number makes Long.parseLong throw NumberFormatException. The
        // date uses the device's default time zone.
        long time = Long.parseLong(timestamp+"000");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(time);
    }


    /**
     * Binds AnswerSheetItem rows from a list it holds by reference, and forwards clicks and long
     * clicks to listeners set from outside.
     */
    public static class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder>{

        Context context;
        List<AnswerSheetItem> videos;
        OnItemClickListener itemClickListener;
        OnItemLongClickListener itemLongClickListener;

        public Adapter(Context context, List<AnswerSheetItem> videos){
            this.context = context;
            this.videos = videos;
        }

        public void setOnItemClickListener(OnItemClickListener listener){
            this.itemClickListener = listener;
        }

        public void setOnItemLongClickListener(OnItemLongClickListener listener){
            this.itemLongClickListener = listener;
        }

        public interface OnItemClickListener{
            void onItemClick(View view,int position,AnswerSheetItem data);
        }

        public interface OnItemLongClickListener{
            void onItemLongClick(View view,int position,AnswerSheetItem data);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.list_2_2,parent,false);
            return new ViewHolder(contentView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // The row image comes from the v_img value of the item.
            Glide.with(context).load(videos.get(position).getVImg()).into(holder.imageView);
            holder.titleView.setText(videos.get(position).getSubTitle());
            // Android's org.json optString turns a JSON null into the text "null", which is the
            // case shown as 0% here.
            if (videos.get(position).getSetNum().equals("null")){
                holder.progressView.setText("已学习0%");
            }else {
                holder.progressView.setText("已学习"+videos.get(position).getSetNum());
            }

            // The time field is parsed as seconds since the epoch and shown as yyyy-MM-dd.
            holder.dateView.setText(formatTimestamp(videos.get(position).getTime()));
            // The sub_order value is shown as the episode count.
            holder.countView.setText(videos.get(position).getSubOrder()+"集");
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so RecyclerView reuses a holder only for the
            // same position; onCreateViewHolder ignores viewType and always inflates the same
            // layout.
            return position;
        }

        public class ViewHolder extends RecyclerView.ViewHolder{

            ImageView imageView;
            TextView titleView,progressView,dateView,countView;

            public ViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView)itemView.findViewById(R.id.imageView);
                titleView = (TextView)itemView.findViewById(R.id.textView1);
                progressView = (TextView)itemView.findViewById(R.id.textView2);
                dateView = (TextView)itemView.findViewById(R.id.textView3);
                countView = (TextView)itemView.findViewById(R.id.textView4);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OnItemClickListener listener = outerAdapter().itemClickListener;
                        // NO_POSITION means the row has been removed from the adapter but its view
                        // is still on screen, so the click is dropped.
                        if (listener!=null&&getAdapterPosition()!=RecyclerView.NO_POSITION){
                            listener.onItemClick(view,getAdapterPosition(),videos.get(getAdapterPosition()));
                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        OnItemLongClickListener listener = outerAdapter().itemLongClickListener;
                        if (listener!=null){
                            listener.onItemLongClick(view,getAdapterPosition(),videos.get(getAdapterPosition()));
                        }
                        return true;
                    }
                });
            }

            /**
             * ViewHolder is an inner class, and this gives its click handlers the current listener
             * of the enclosing adapter at click time.
             */
            private Adapter outerAdapter(){
                return Adapter.this;
            }
        }
    }
}
