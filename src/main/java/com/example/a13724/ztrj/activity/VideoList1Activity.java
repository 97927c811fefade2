/*
 * Shows a paged list of videos for one category, named by the sort_name and sort_id intent extras,
 * and opens VideoList2Activity for a tapped row. The BGARefreshLayout delegate callbacks set page
 * and loadType and then call requestVideos. requestVideos fetches one page with OkHttp and reports
 * back only through messageHandler messages 0 to 3. The handler runs on the main thread: it ends
 * the refresh or load-more indicator, clears or appends to videos (the list the Adapter shares),
 * and redraws the list. Leaving with the back key or by tapping the root layout sends an
 * "F21Fragment" broadcast half a second later, while a rightward swipe only finishes.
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

public class VideoList1Activity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {

    BGARefreshLayout refreshLayout;
    DefineBAGRefreshWithLoadView loadMoreView;
    Context context;
    /**
     * initData replaces this plain Handler with the one that handles messages 0 to 3, and no
     * request is made before that happens.
     */
    Handler messageHandler = new Handler();

    /**
     * page starts at 1 and is sent as p; pageSize is sent as num and is also the divisor in the
     * last-page test in onBGARefreshLayoutBeginLoadingMore.
     */
    int pageSize = 10;
    int page=1;

    // Converts a timestamp in seconds to a yyyy-MM-dd date string.
    public static String formatDate(String date){
        // Appending "000" turns seconds into milliseconds, so "1500000000" becomes 1500000000000.
        // A time the server sends as null, read as the text "null", shows no date.
        if (date.equals("null")) {
            return "";
        }
        long num = Long.parseLong(date + "000");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(num);
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        loadMoreView.updateLoadingMoreText("加载中...");
        loadMoreView.showLoadingMoreImg();
        // A refresh always starts again from the first page; message 0 later clears videos because
        // loadType is 1.
        page = 1;
        requestVideos();
        // loadType is set after requestVideos returns, but the reply is only handled later on the
        // main thread through messageHandler, so the handler already sees 1.
        loadType = 1;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Integer division: with totalCount 25 and pageSize 10 the limit is 2, so page 1 loads
        // page 2, page 2 loads page 3, and at page 3 loading stops; before any successful response
        // totalCount is 0, so page 1 > 0 stops at once.
        if(page>totalCount/pageSize){
            loadMoreView.updateLoadingMoreText("没有更多数据了");
            loadMoreView.hideLoadingMoreImg();
            // Message 2 ends the load-more indicator after one second, so the no-more-data text
            // stays visible briefly.
            messageHandler.sendEmptyMessageDelayed(2,1000);
            return true;
        }
        // page is raised before the request is sent; if the request fails, message 3 lowers it
        // again.
        page++;
        requestVideos();
        loadType = 2;
        return true;
    }

    /**
     * Touch positions are recorded at ACTION_DOWN and compared at ACTION_UP in dispatchTouchEvent.
     */
    float startX = 0;
    float endX =0;
    float startY = 0;
    float endY =0;

    // A swipe to the right closes the screen.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startX = ev.getX();
            startY = ev.getY();

        }
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            endX =ev.getX();
            endY =ev.getY();
            // The gesture needs more than 300 pixels to the right and less than 50 downward; the
            // vertical test is one-sided, so any upward movement passes it.
            if((endX-startX)>300 && (endY-startY)<50){
                finish();
            }
        }
        // The event is always passed on, so a swipe still reaches the child views under it.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);

        // The order matters: initData uses the views found by initViews, and initAdapter needs the
        // context that initData sets.
        initViews();
        initData();
        setClickListeners();
        initAdapter();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The broadcast goes out 500 ms later through messageHandler while the activity
            // finishes at once; returning true stops the default back handling.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("F21Fragment");
                    sendBroadcast(intent);
                }
            },500);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds AnswerSheetItem rows to the list_2_2 layout and reports taps through optional
     * listeners that the activity sets.
     */
    public static class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        Context context;
        List<AnswerSheetItem> items;

        public Adapter(Context context,List<AnswerSheetItem> items) {
            this.context = context;
            // The list is kept by reference, so changes the activity makes to videos appear after
            // notifyDataSetChanged.
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder vh;
            vh = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_2_2,parent,false));
            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so RecyclerView never reuses a row's holder for
            // a different position.
            return position;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Glide.with(context)
                    .load(items.get(position).getImageUrl())
                    .into(holder.thumbnail);
            // The row title comes from the item's sub title, and the second and fourth text views
            // are hidden in every row.
            holder.titleText.setText(items.get(position).getSubTitle());
            holder.subtitleText.setVisibility(View.GONE);
            holder.dateText.setText(formatDate(items.get(position).getTime()));
            holder.countText.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder{
            ImageView thumbnail;
            TextView titleText,subtitleText,dateText,countText;

            public ViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.imageView);
                titleText = (TextView) itemView.findViewById(R.id.textView1);
                subtitleText = (TextView) itemView.findViewById(R.id.textView2);
                dateText = (TextView) itemView.findViewById(R.id.textView3);
                countText = (TextView) itemView.findViewById(R.id.textView4);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A holder whose position is pending during a layout change reports
                        // NO_POSITION, and that tap is ignored.
                        if(itemClickListener!=null&&getAdapterPosition()!=RecyclerView.NO_POSITION){
                            itemClickListener.onItemClick(view,getAdapterPosition(),items.get(getAdapterPosition()));
                        }
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if(itemLongClickListener!=null){
                            itemLongClickListener.onItemLongClick(view,getAdapterPosition(),items.get(getAdapterPosition()));
                        }
                        // Returning true consumes the long press, so it does not also fire the
                        // click listener.
                        return true;
                    }
                });
            }
        }

        /**
         * Both listeners start as null, and the click handlers check for null before calling them.
         */
        OnItemClickListener itemClickListener;
        public void setOnItemClickListener(OnItemClickListener listener){
            itemClickListener = listener;
        }

        public interface OnItemClickListener{
            void onItemClick(View view,int position,AnswerSheetItem item);
        }

        OnItemLongClickListener itemLongClickListener;
        public void setOnItemLongClickListener(OnItemLongClickListener listener){
            itemLongClickListener = listener;
        }

        public interface OnItemLongClickListener{
            void onItemLongClick(View view,int position,AnswerSheetItem item);
        }


    }


    TextView titleText;
    RecyclerView recyclerView;
    RelativeLayout rootLayout;

    public void initViews(){
        // All four views come from activity_video_list, which onCreate sets just before this call.
        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        titleText = (TextView) findViewById(R.id.textView);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.bgaRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    String sortName,sortId;
    public void initData(){
        // context is this activity; the handler, the preference reads and the adapter all use it.
        context = this;
        sortName =  getIntent().getStringExtra("sort_name");
        sortId =  getIntent().getStringExtra("sort_id");
        titleText.setText(sortName);

        loadMoreView = new DefineBAGRefreshWithLoadView(context,true,true);
        refreshLayout.setRefreshViewHolder(loadMoreView);
        loadMoreView.updateLoadingMoreText("加载中...");
        refreshLayout.setDelegate(this);
        messageHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Message codes: 0 carries a List of AnswerSheetItem, 1 ends the indicator, 2 ends
                // load-more after no more data is found, and 3 carries a String to toast.
                switch (msg.what){
                    case 0:
                        // A refresh replaces the whole list and an appended page extends it; both
                        // write into videos, which the adapter is showing.
                        if(loadType==1){
                            videos.clear();
                            refreshLayout.endRefreshing();
                        }else {
                            refreshLayout.endLoadingMore();
                        }
                        List<AnswerSheetItem> items = (List<AnswerSheetItem>) msg.obj;
                        videos.addAll(items);
                        adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        // Every request outcome sends 1 first, so the indicator stops even when a
                        // 0 or 3 message follows.
                        if(loadType==1){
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
                        if(loadType==2){
                            page--;
                        }
                        Toast.makeText(context, (String)msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        // Starting the refresh calls the delegate, which requests page 1. initAdapter has not run
        // yet, but replies are handled only after onCreate returns, so adapter is set by then.
        refreshLayout.beginRefreshing();
    }

    public void setClickListeners(){
        // Tapping the root layout leaves the screen the same way the back key does, including the
        // delayed broadcast.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("F21Fragment");
                        sendBroadcast(intent);
                    }
                },500);
                finish();
            }
        });
    }


    /**
     * videos is only changed inside messageHandler on the main thread, and the adapter reads this
     * same list.
     */
    List<AnswerSheetItem> videos = new ArrayList<>();
    public void requestVideos(){
        // The stored credentials are read again on every request and default to empty strings when
        // nothing is stored.
        String userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        String token = (String) AppSharePreferenceMgr.get(context,"token","");
        String url = "https://app.videoservice.example/V2/Video/videoNexts" +
                "?user_id="+userId +
                "&token="+token +
                "&sort_id="+sortId +
                "&p="+page +
                "&num="+pageSize;
        // A new OkHttpClient is built for every page request.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        // The logged URL has the token replaced with *** so the token value is not written to the
        // log.
        Log.i("url",url.replace("&token="+token, "&token=***"));
        // enqueue runs the callbacks on a background thread, which is why all view changes go
        // through messageHandler.
        client.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure stops the indicator and then toasts the exception
                        // message; message 3 also rolls back page on a failed load-more.
                        messageHandler.sendEmptyMessage(1);
                        messageHandler.sendMessage(messageHandler.obtainMessage(3,
                                e.getMessage()));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        messageHandler.sendEmptyMessage(1);
                        // This checks the HTTP status; the code field inside the JSON body is
                        // checked separately below.
                        if(response.code()==200){
                            try {
                                JSONObject jsonObject = new JSONObject(new String(response.body().bytes(),
                                        "UTF-8"));
                                int code = jsonObject.optInt("code");
                                String msg = jsonObject.optString("msg");
                                Log.i("jsonObject", jsonObject.toString());
                                if(code==200){
                                    // count from the server sets totalCount, which decides when
                                    // load-more stops.
                                    totalCount = jsonObject.optInt("count");
                                    List<AnswerSheetItem> items = new ArrayList<>();
                                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                                    // An empty or missing data array sends message 0 with no
                                    // items, so a refresh clears the list.
                                    if(jsonArray!=null && jsonArray.length()>0){
                                        for(int i=0;i<jsonArray.length();i++){
                                            AnswerSheetItem item = new AnswerSheetItem();
                                            JSONObject itemJson = jsonArray.optJSONObject(i);
                                            String imgUrl = itemJson.optString("v_img");
                                            String subTitle = itemJson.optString("sub_title");
                                            // This local sortId hides the field; each item keeps
                                            // its own sort_id, which a tap passes on to
                                            // VideoList2Activity.
                                            String sortId = itemJson.optString("sort_id");
                                            String time = itemJson.optString("time");
                                            item.setImageUrl(imgUrl);
                                            item.setSubTitle(subTitle);
                                            item.setSortId(sortId);
                                            item.setTime(time);
                                            items.add(item);
                                        }
                                    }
                                    messageHandler.sendMessage(messageHandler.obtainMessage(0,items));
                                }
                                else {
                                    // Any JSON code other than 200 toasts msg, then opens
                                    // LoginActivity with position 1, finishes this screen and
                                    // clears all stored preferences. The toast message is queued
                                    // before the runnable, so it is handled first.
                                    messageHandler.sendMessage(messageHandler.obtainMessage(3,msg));
                                    messageHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(context, LoginActivity.class);
                                            intent.putExtra("position",1);
                                            startActivity(intent);
                                            finish();
                                            AppSharePreferenceMgr.clear(context);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A body that is not valid JSON toasts the parser's message and
                                // leaves the list as it was.
                                messageHandler.sendMessage(messageHandler.obtainMessage(3,
                                        e.getMessage()));
                            }
                        }else {
                            // For anything other than 200 from response.code(), the toast shows
                            // response.message() and the list is left unchanged.
                            response.close();
                            messageHandler.sendMessage(messageHandler.obtainMessage(3,response.message()));
                        }
                    }
                });
    }

    Adapter adapter;
    public void initAdapter(){
        // The adapter gets the videos list itself, so later additions in the handler need only
        // notifyDataSetChanged.
        adapter = new Adapter(context,videos);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, AnswerSheetItem item) {
                // The tapped row's sub title and sort_id become the extras for the next list
                // screen.
                Intent intent = new Intent(context,VideoList2Activity.class);
                intent.putExtra("sub_title",videos.get(position).getSubTitle());
                intent.putExtra("sort_id",videos.get(position).getSortId());
                startActivity(intent);
            }
        });
    }

    /**
     * totalCount is 0 until the first successful response and is updated from count on each later
     * success.
     */
    int totalCount;
    /**
     * -1 until the first refresh or load-more. 1 means refresh and 2 means load-more; the message
     * handler uses it to choose between refreshLayout.endRefreshing() and endLoadingMore().
     */
    int loadType =-1;
}
