/*
 * Shows a two-pane course browser: a left list of sorts and a right, paged list of courses for the
 * selected sort. A broadcast with action "F3Fragment" starts the flow. ClassReceiver stores the
 * requested index, and loadMoreClasses fetches the sorts. The handler's message 3 then fills the
 * left list, picks a sort and starts a refresh, which the BGARefreshLayout delegate turns into
 * loadCourses for page 1; pulling up for more calls loadCourses with the next page. Both requests
 * run on OkHttp background threads and only post Message objects to handler, so the lists and
 * views are changed on the main thread.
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
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Callback;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.bumptech.glide.Glide;
import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.activity.F31Activity;
import com.example.a13724.ztrj.bgarefresh.DefineBAGRefreshWithLoadView;
import com.example.a13724.ztrj.model.CartItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F3Fragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {

    //******************F3Class列表界面**********************
    //***1.左侧列表***
    RecyclerView sortRecyclerView;
    /**
     * The same list object is handed to sortAdapter, so the clear and addAll in message 3 show up
     * after notifyDataSetChanged without passing a new list.
     */
    List<CartItem> sortList = new ArrayList<>();
    MyAdapter1 sortAdapter;
    /**
     * Set from the broadcast's "wz" extra before the sorts are fetched; stays -1 until the first
     * broadcast arrives.
     */
    int selectedIndex = -1;

    //***2.右侧列表***
    RecyclerView courseRecyclerView;
    /**
     * Shared with courseAdapter like sortList; a refresh clears it and a load-more appends to it.
     */
    List<CartItem> courseList = new ArrayList<>();
    MyAdapter2 courseAdapter;
    BGARefreshLayout refreshLayout;
    ClassReceiver receiver;
    /**
     * Taken from the last course response's pagination; false until one arrives, so a load-more
     * before any data ends at once with the no-more-data footer.
     */
    boolean hasNextPage;
    String sortId;
    /**
     * One-based page of the current sort; reset to 1 by a refresh, raised by a load-more and
     * lowered again when that load-more fails.
     */
    int page = 1;
    /**
     * 1 for a pull-down refresh and 2 for a load-more; the handler reads it to decide whether to
     * clear the list and which spinner to end.
     */
    int refreshAction = -1;

    Context context;
    DefineBAGRefreshWithLoadView loadMoreView;
    /**
     * Replaced in initReceiverAndHandler before any request can post to it.
     */
    Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_f3,container,false);

        // bindViews must run first because initReceiverAndHandler uses refreshLayout, and
        // initReceiverAndHandler sets context, which both adapters need.
        bindViews(view);
        initReceiverAndHandler();
        initPlaceholder();
        initSortAdapter();
        initCourseAdapter();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initReceiverAndHandler, using the activity stored in
        // context at that time.
        context.unregisterReceiver(receiver);
    }

    public void bindViews(View view){

        //Class界面
        this.sortRecyclerView = view.findViewById(R.id.recyclerView1);
        this.courseRecyclerView = view.findViewById(R.id.recyclerView2);
        this.refreshLayout = view.findViewById(R.id.bgaRefreshLayout);
    }

    public void initReceiverAndHandler(){
        context = this.getActivity();

        //初始化receiver等
        receiver = new ClassReceiver();
        IntentFilter filter = new IntentFilter();
        // Only broadcasts carrying this action reach ClassReceiver and reload the sorts.
        filter.addAction("F3Fragment");
        context.registerReceiver(receiver,filter);

        //初始化Refresh
        loadMoreView = new DefineBAGRefreshWithLoadView(context,true,true);
        refreshLayout.setRefreshViewHolder(loadMoreView);
        loadMoreView.updateLoadingMoreText("加载中...");
        // With the fragment as delegate, beginRefreshing and pull-up gestures end up in the two
        // onBGARefreshLayout callbacks below.
        refreshLayout.setDelegate(this);

        // 0/1: loading shown/hidden, 2: toast, 3: sorts loaded, 4: courses loaded, 5: course request done, 6: no more data
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what){
                    case 0:
                        showLoading();
                        break;
                    case 1:
                        hideLoading();
                        break;
                    case 2:
                        Toast.makeText(context,(String)msg.obj,Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        // Carries the parsed sorts, which replace sortList here on the main thread.
                        // Message 3 is sent only after at least one sort was parsed, and an index
                        // from the broadcast extra that is past the list selects the first sort.
                        sortList.clear();
                        sortList.addAll((List<CartItem>) msg.obj);
                        if (selectedIndex >= sortList.size()) {
                            selectedIndex = 0;
                        }
                        sortAdapter.selectedPosition = selectedIndex;
                        sortAdapter.notifyDataSetChanged();
                        sortId = sortList.get(selectedIndex).getId();
                        refreshLayout.beginRefreshing();
                        break;
                    case 4:
                        // A refresh replaces the courses with page 1, for example switching sort
                        // drops the old sort's courses; a load-more appends the new page below
                        // them.
                        if (refreshAction == 1){
                            courseList.clear();
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }

                        List<CartItem> temp = (List<CartItem>) msg.obj;
                        courseList.addAll(temp);
                        courseAdapter.notifyDataSetChanged();
                        break;
                    case 5:
                        // Sent first by every course response or failure, so the spinner stops
                        // even when parsing later fails or sends nothing else.
                        if (refreshAction == 1){
                            refreshLayout.endRefreshing();
                        } else {
                            refreshLayout.endLoadingMore();
                        }
                        break;
                    case 6:
                        // Posted one second after a load-more with no next page, so the
                        // no-more-data footer stays visible for that long before being hidden.
                        refreshLayout.endLoadingMore();
                        break;
                    case 7:
                        // A failed course request: a failed load-more asks for the same page again
                        // next time.
                        if (refreshAction == 2){
                            page--;
                        }
                        Toast.makeText(context,(String)msg.obj,Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }

    public void initPlaceholder(){
    }

    public void initSortAdapter() {
        sortAdapter = new MyAdapter1(context, sortList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        sortRecyclerView.setLayoutManager(linearLayoutManager);
        sortRecyclerView.setAdapter(sortAdapter);

        sortAdapter.setOnItemClickListener(new MyAdapter1.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, CartItem model) {
                // Highlights the tapped row and makes its id the sort for course requests;
                // beginRefreshing then reloads page 1 through the delegate.
                sortAdapter.selectedPosition = position;
                sortAdapter.notifyDataSetChanged();
                sortId = sortList.get(position).getId();
                refreshLayout.beginRefreshing();
            }
        });
    }

    public void initCourseAdapter(){
        courseAdapter = new MyAdapter2(context, courseList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        courseRecyclerView.setLayoutManager(linearLayoutManager);
        courseRecyclerView.setAdapter(courseAdapter);

        courseAdapter.setOnItemClickListener(new MyAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, CartItem model) {
                // Opens the detail screen for the tapped course, passing its course id under
                // "kc_id".
                Intent intent = new Intent(context, F31Activity.class);
                intent.putExtra("kc_id",courseList.get(position).getCourseId());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // A previous load-more may have switched the footer to the no-more-data text and hidden
        // its image, so both are reset for the new sort.
        loadMoreView.updateLoadingMoreText("加载中...");
        loadMoreView.showLoadingMoreImg();
        page = 1;
        loadCourses();
        // Set after the request is enqueued; this is in time because the replies are handled later
        // on the main thread, after this method returns.
        refreshAction = 1;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // With no next page no request is made; the footer shows the end text and message 6 closes
        // it.
        if (!hasNextPage){
            loadMoreView.updateLoadingMoreText("没有更多数据了");
            loadMoreView.hideLoadingMoreImg();
            handler.sendEmptyMessageDelayed(6,1000);
            return true;
        } else {
            // The page is raised before the request; if it fails, message 7 lowers it again, so
            // from page 2 a failed request for page 3 leaves page at 2 and the next pull asks for
            // 3 again.
            page ++;
            loadCourses();
            refreshAction = 2;
        }
        return true;
    }

    public void loadMoreClasses() {
        // Message 0 shows the loading view; both callbacks below post message 1 to hide it before
        // anything else.
        handler.sendEmptyMessage(0);

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url("https://courses.example/V2/Index/moreClass").get()
                .build();

        Log.i("url","https://courses.example/V2/Index/moreClass");

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                // The HTTP status is checked first and the "code" field inside the JSON body
                // second; only when both are 200 are sorts parsed, otherwise the "msg" text or the
                // HTTP reason is toasted.
                if (response.code() == 200){
                    try {
                        // The whole body is read and decoded as UTF-8 before parsing, so a
                        // malformed body ends in the JSONException branch and its message is
                        // toasted.
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String message = jsonObject.optString("msg");
                        Log.i("jsonObject",jsonObject.toString());
                        if (code == 200){
                            // The sorts are parsed into a list of their own. If "data" is missing
                            // or empty, no message 3 is sent and sortList stays as it was.
                            List<CartItem> sorts = new ArrayList<>();

                            JSONArray dataArray = jsonObject.optJSONArray("data");
                            if (dataArray != null){
                                if (dataArray.length() > 0){
                                    for (int i = 0; i < dataArray.length(); i ++){
                                        CartItem temp = new CartItem();
                                        JSONObject temp1 = dataArray.optJSONObject(i);
                                        temp.setId(temp1.optString("id"));
                                        temp.setEnglishName(temp1.optString("englishi"));

                                        sorts.add(temp);
                                    }

                                    handler.sendMessage(handler.obtainMessage(3, sorts));
                                }
                            }
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, message));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    // Only this path closes the response explicitly.
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                }
            }
        });

    }

    public void loadCourses(){
        // The sort id and page number go straight into the query string, for example sort 7, page
        // 2 gives getClass?sort_id=7&p=2.
        String url = "https://courses.example/V2/Index/getClass?sort_id="+sortId+"&p="+page;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get()
                .build();

        Log.i("url",url);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(5);
                handler.sendMessage(handler.obtainMessage(7, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(5);
                if (response.code() == 200){
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String message = jsonObject.optString("msg");
                        Log.i("jsonObject",jsonObject.toString());
                        if (code == 200){
                            // Without a "data" object no message 4 is sent; message 5 has already
                            // ended the spinner and the list stays as it was.
                            JSONObject jsonObject2 = jsonObject.optJSONObject("data");
                            if (jsonObject2 != null){
                                List<CartItem> temp = new ArrayList<>();
                                JSONArray dataArray = jsonObject2.optJSONArray("classes");
                                if (dataArray != null){
                                    if (dataArray.length() > 0){
                                        for (int i = 0; i < dataArray.length(); i ++){
                                            CartItem tt = new CartItem();
                                            JSONObject temp1 = dataArray.optJSONObject(i);
                                            tt.setCourseId(temp1.optString("kc_id"));
                                            tt.setSortId(temp1.optString("kc_sortid"));
                                            tt.setCourseName(temp1.optString("kc_name"));
                                            tt.setPrice(temp1.optString("kc_money"));
                                            tt.setImageUrl(temp1.optString("kc_image"));
                                            tt.setKdTotal(temp1.optString("kc_kdtotal"));
                                            temp.add(tt);
                                        }
                                    }
                                }
                                // An empty or missing classes array sends 4 with no courses, so a
                                // refresh clears the previous sort's courses.
                                handler.sendMessage(handler.obtainMessage(4, temp));

                                // Read after message 4 is posted; if "pagination" is missing,
                                // hasNextPage keeps the value from the previous response.
                                JSONObject pagination = jsonObject2.optJSONObject("pagination");
                                if (pagination != null){
                                    hasNextPage = pagination.optBoolean("has_next_page");
                                }
                            }
                        } else {
                            // Message 7 rather than 2 is used so a failed load-more also rolls
                            // back page.
                            handler.sendMessage(handler.obtainMessage(7, message));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(7, e.getMessage()));
                    }
                } else {
                    response.close();
                    handler.sendMessage(handler.obtainMessage(7, response.message()));
                }
            }
        });
    }

    /**
     * Adapter for the left list; it shows each sort's English name and marks the row at
     * selectedPosition.
     */
    public static class MyAdapter1 extends RecyclerView.Adapter<MyAdapter1.ViewHolder> {
        Context context;
        List<CartItem> items;
        /**
         * Written directly by the fragment before notifyDataSetChanged; the adapter never changes
         * it itself.
         */
        int selectedPosition;

        public MyAdapter1(Context context, List<CartItem> items){
            this.context = context;
            this.items = items;
        }

        OnItemClickListener clickListener;

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.clickListener = listener;
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position, CartItem model);
        }

        OnItemLongClickListener longClickListener;

        public void setOnItemLongClickListener(OnItemLongClickListener listener) {
            this.longClickListener = listener;
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, CartItem model);
        }

        public class ViewHolder extends RecyclerView.ViewHolder{
            View selectedView;
            TextView titleView;

            public ViewHolder(final View itemView) {
                super(itemView);

                selectedView = itemView.findViewById(R.id.view);
                titleView = itemView.findViewById(R.id.textView);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null){
                            // The position is read at click time, so the listener gets the row's
                            // current index and the item from the shared list at that index.
                            clickListener.onItemClick(v,getAdapterPosition(),items.get(getAdapterPosition()));
                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (longClickListener != null){
                            longClickListener.onItemLongClick(v,getAdapterPosition(),items.get(getAdapterPosition()));
                        }
                        return true;
                    }
                });
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            return new ViewHolder(layoutInflater.inflate(R.layout.list_3_1, parent,false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int i) {

            holder.titleView.setText(items.get(i).getEnglishName());

            // The selected row shows its marker view on a white background; every other row hides
            // the marker, keeping its space, and uses the grey background.
            if (selectedPosition == i){
                holder.selectedView.setVisibility(View.VISIBLE);
                holder.titleView.setBackgroundColor(context.getResources().getColor(R.color.app_white));
            } else {
                holder.selectedView.setVisibility(View.INVISIBLE);
                holder.titleView.setBackgroundColor(context.getResources().getColor(R.color.app_grey_1));
            }

        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, and RecyclerView only reuses holders of the
            // same type, so a holder is never moved to another row.
            return position;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Adapter for the right list; it binds only the course image, loaded by Glide from the item's
     * image URL.
     */
    public static class MyAdapter2 extends RecyclerView.Adapter<MyAdapter2.ViewHolder> {
        Context context;
        List<CartItem> items;

        public MyAdapter2(Context context, List<CartItem> items){
            this.context = context;
            this.items = items;
        }

        OnItemClickListener clickListener;

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.clickListener = listener;
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position, CartItem model);
        }

        OnItemLongClickListener longClickListener;

        public void setOnItemLongClickListener(OnItemLongClickListener listener) {
            this.longClickListener = listener;
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, CartItem model);
        }

        public class ViewHolder extends RecyclerView.ViewHolder{
            ImageView imageView;

            public ViewHolder(final View itemView) {
                super(itemView);

                imageView = itemView.findViewById(R.id.imageView);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks while the holder has no adapter position, such as during a data
                        // change, are ignored instead of indexing the list.
                        if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION){
                            clickListener.onItemClick(v,getAdapterPosition(),items.get(getAdapterPosition()));
                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (longClickListener != null){
                            longClickListener.onItemLongClick(v,getAdapterPosition(),items.get(getAdapterPosition()));
                        }
                        return true;
                    }
                });
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            return new ViewHolder(layoutInflater.inflate(R.layout.list_3_2, parent,false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int i) {
            // Glide loads the URL into the row's ImageView; the other course fields are not shown
            // by this adapter.
            Glide.with(context)
                    .load(items.get(i).getImageUrl())
                    .into(holder.imageView);
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * An inner class, so it writes the fragment's selectedIndex directly; a receiver registered
     * without a handler gets onReceive on the main thread.
     */
    public class ClassReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without "wz" selects the first sort; an index past the fetched list is
            // turned into 0 by message 3.
            selectedIndex = intent.getIntExtra("wz",0);
            loadMoreClasses();
        }
    }
}
