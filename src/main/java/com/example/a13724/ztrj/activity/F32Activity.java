/*
 * Shows the signed-in user's cart in a swipeable list, lets the user tick rows one by one or all
 * at once, shows the sum of the ticked rows, deletes a row from a swipe menu, and sends the ticked
 * course ids to the pay endpoint. Network calls finish on OkHttp worker threads and report back to
 * the main thread through the handler, using what codes 0 (show loading), 1 (hide loading), 2
 * (toast text), 3 (replace list) and 4 (reload and reset selection). Selection is kept in two
 * places: each CartItem's selected flag, which drives the check icon, and
 * adapter.selectedPositions, which the total and the settle button read. Each selection change,
 * and each row bind, sends the "sfk" broadcast, and CartTotalReceiver answers it by recomputing
 * the total. onCreate must keep its order, because loadCartList sends through the handler and
 * initRecyclerView uses the context that initReceiverAndHandler sets.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import com.bumptech.glide.Glide;
import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.model.CartItem;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F32Activity extends BaseActivity {

    /**
     * Set to this activity in initReceiverAndHandler and null before that, so everything that uses
     * it has to run after that call.
     */
    Context context;

    RelativeLayout backLayout;

    SwipeMenuRecyclerView cartRecyclerView;

    /**
     * Registered in initReceiverAndHandler and unregistered in onDestroy.
     */
    CartTotalReceiver receiver;

    /**
     * Built in initRecyclerView; the click listeners, the handler and the receiver all dereference
     * it, so they rely on that call having run.
     */
    MyAdapter adapter;

    /**
     * This first instance is replaced in initReceiverAndHandler by the subclass that handles the
     * what codes, so messages only take effect after that.
     */
    Handler handler = new Handler();

    /**
     * The same list object is passed to MyAdapter, so the handler refills it in place instead of
     * reassigning it, which keeps the adapter and the activity looking at one list.
     */
    List<CartItem> cartItems = new ArrayList<>();

    //全选按钮
    LinearLayout selectAllLayout;
    ImageView selectAllIcon;

    //购物车汇总（价格）
    TextView totalPriceText;
    //结算按钮
    TextView settleText;

    /**
     * Only the select-all button and handler case 4 change this; ticking rows by hand leaves it as
     * it is.
     */
    int selectMode = 1; //1:未全选  2:已全选

    /**
     * Read from shared preferences in loadCartList, with "" as the default when nothing is stored.
     */
    String userId;

    /**
     * Binds the shared cart list to rows and keeps the ticked positions that the total and the
     * settle query are built from.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        Context context;

        List<CartItem> items;

        /**
         * Positions are kept as decimal strings, for example "2", so remove(""+position) uses the
         * Object overload and drops the matching entry rather than an index; the list order is the
         * order of ticking, which the pay query follows.
         */
        List<String> selectedPositions = new ArrayList<>();

        public MyAdapter(Context context, List<CartItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with the parent but false gives the row the parent's layout params while
            // RecyclerView does the attaching itself.
            return new MyAdapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_3_5, parent, false));
        }

        @Override
        public void onBindViewHolder(MyAdapter.ViewHolder holder, final int position) {
            // The listener captures the position from bind time and toggles both the item flag and
            // selectedPositions, so the two stay in step for clicks.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A flag of 1 means ticked; a tap flips it, swaps the icon and adds or removes
                    // the position string.
                    if(items.get(position).getSelected() == 1){
                        items.get(position).setSelected(0);
                        holder.checkIcon.setImageResource(R.drawable.ztrj_3_4);
                        selectedPositions.remove(""+position);
                    }else{
                        items.get(position).setSelected(1);
                        holder.checkIcon.setImageResource(R.drawable.ztrj_3_5);
                        selectedPositions.add(""+position);
                    }
                    // Tells CartTotalReceiver to recompute the shown total from selectedPositions.
                    context.sendBroadcast(new Intent("sfk"));
                }
            });
            // The broadcast is sent on every bind in both branches, so after notifyDataSetChanged,
            // for example from select-all, the total is recomputed as rows are redrawn.
            if(items.get(position).getSelected() == 0){
                holder.checkIcon.setImageResource(R.drawable.ztrj_3_4);
                context.sendBroadcast(new Intent("sfk"));
            }else{
                holder.checkIcon.setImageResource(R.drawable.ztrj_3_5);
                context.sendBroadcast(new Intent("sfk"));
            }
            holder.titleText.setText(items.get(position).getTitle());
            // The double total is turned into text by string concatenation, so 12.5 shows as
            // "12.5" with no currency suffix.
            holder.priceText.setText(items.get(position).getTotal()+"");
            Glide.with(context).load(items.get(position).getImage()).into(holder.coverImage);
            //判断是否隐藏分割线
            if(items.size() == position+1){
                holder.divider.setVisibility(View.INVISIBLE);
            }else{
                holder.divider.setVisibility(View.VISIBLE);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder{

            LinearLayout itemLayout;
            ImageView checkIcon;
            ImageView coverImage;
            TextView titleText;
            TextView priceText;
            View divider;

            public ViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.linearLayout);
                checkIcon = itemView.findViewById(R.id.imageView1);
                coverImage = itemView.findViewById(R.id.imageView2);
                titleText = itemView.findViewById(R.id.textView1);
                priceText = itemView.findViewById(R.id.textView2);
                divider = itemView.findViewById(R.id.view);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives each row its own view type, so the swipe menu creator
            // receives a per-row viewType and holders are only reused for the same position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            // Item ids are simply the positions.
            return position;
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f32);
        initViews();
        initReceiverAndHandler();
        setClickListeners();
        initRecyclerView();
        loadCartList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(receiver);
    }

    //组件初始化
    public void initViews(){
        // These ids are looked up in activity_f32; the row layout uses some of the same id names,
        // but findViewById here searches only the activity's content view.
        backLayout = findViewById(R.id.relativeLayout);
        cartRecyclerView = findViewById(R.id.swipeMenuRecyclerView);
        selectAllLayout = findViewById(R.id.linearLayout);
        selectAllIcon = findViewById(R.id.imageView);
        totalPriceText = findViewById(R.id.textView1);
        settleText = findViewById(R.id.textView2);
    }

    //初始化广播接收器和Handler
    public void initReceiverAndHandler(){
        context = this;
        //广播接收器
        receiver = new CartTotalReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("sfk");
        registerReceiver(receiver,filter);
        //Handler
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
                        // The reply's rows replace the shown list here, on the main thread, so a
                        // layout pass never meets a list that changed without a notify.
                        cartItems.clear();
                        cartItems.addAll((List<CartItem>)msg.obj);
                        adapter.notifyDataSetChanged();
                        break;
                    // After a pay or delete this reloads the cart, clears the ticked positions,
                    // broadcasts so the total drops to "0元", and resets the select-all button to
                    // its unticked state.
                    case 4:
                        loadCartList();
                        adapter.selectedPositions.clear();
                        context.sendBroadcast(new Intent("sfk"));
                        selectMode = 1;
                        selectAllIcon.setImageResource(R.drawable.ztrj_3_4);
                        break;
                }
            }
        };
    }

    //设置组件点击事件
    public void setClickListeners(){
        //返回
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //全选
        selectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ticking all rebuilds the positions as "0" to "n-1" in order, so with 3 rows
                // selectedPositions becomes ["0","1","2"].
                if(selectMode == 1){
                    adapter.selectedPositions.clear();
                    for(int i=0;i<cartItems.size();i++){
                        cartItems.get(i).setSelected(1);
                        adapter.selectedPositions.add(""+i);
                    }
                    adapter.notifyDataSetChanged();
                    selectAllIcon.setImageResource(R.drawable.ztrj_3_5);
                    selectMode = 2;
                }else{
                    // Unticking all clears the positions and every flag, and the rebind broadcasts
                    // then make the total "0元".
                    adapter.selectedPositions.clear();
                    for(int i=0;i<cartItems.size();i++){
                        cartItems.get(i).setSelected(0);
                    }
                    adapter.notifyDataSetChanged();
                    selectAllIcon.setImageResource(R.drawable.ztrj_3_4);
                    selectMode = 1;
                }
            }
        });
        //结算
        settleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(adapter.selectedPositions.size() == 0){
                    Toast.makeText(context,"请选择需要结算的课程",Toast.LENGTH_SHORT).show();
                }else{
                    // The query is rebuilt from empty on each tap as cou_id[]=A&cou_id[]=B in
                    // ticking order; for positions ["2","0"] it takes row 2's couId first, then
                    // row 0's, and payOrder runs once, at the last index.
                    orderParams = "";
                    for(int i=0;i<adapter.selectedPositions.size();i++){
                        if(i == adapter.selectedPositions.size()-1){
                            orderParams += "cou_id[]="+cartItems.get(Integer.parseInt(adapter.selectedPositions.get(i))).getCouId();
                            payOrder(orderParams);
                            Log.i("s",""+orderParams);
                        }else{
                            orderParams += "cou_id[]="+cartItems.get(Integer.parseInt(adapter.selectedPositions.get(i))).getCouId()+"&";
                        }
                    }
                }
            }
        });
    }

    /**
     * Holds the last query built by the settle button; it is reset to "" before each build.
     */
    String orderParams;

    //加载购物车数据
    public void loadCartList(){
        // Shows loading before the request; both callbacks send what 1 to hide it again.
        handler.sendEmptyMessage(0);
        userId = (String)AppSharePreferenceMgr.get(context,"user_id","");
        String url = "https://app.course-mall.example/V2/Cart/cart_list?user_id="+userId;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Log.i("url",url);
        // enqueue runs the callbacks on an OkHttp worker thread, which is why every UI change
        // below goes through the handler.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                // Success needs both HTTP status 200 and a JSON code of 200; any other code shows
                // the reply's msg as a toast.
                if(response.code() == 200){
                    try {
                        final JSONObject jsonObject = new JSONObject(new String(response.body().bytes(),"UTF-8"));
                        final int code = jsonObject.optInt("code");
                        final String msg = jsonObject.optString("msg");
                        Log.i("jsonObject",jsonObject.toString());
                        if(code == 200){
                            // The rows are built off the main thread and handed over whole in what
                            // 3, so the shown list is only touched on the main thread.
                            List<CartItem> rows = new ArrayList<>();
                            JSONObject dataObj = jsonObject.optJSONObject("data");
                            // A reply with no data object, or an empty or missing cart_list, still
                            // sends an empty list, which clears the shown cart.
                            if(dataObj != null){
                                JSONArray cartArray = dataObj.optJSONArray("cart_list");
                                if(cartArray != null && cartArray.length() > 0){
                                    for(int i=0;i<cartArray.length();i++){
                                        CartItem cartItem = new CartItem();
                                        JSONObject object = cartArray.optJSONObject(i);
                                        cartItem.setShId(object.optString("sh_id"));
                                        cartItem.setCouId(object.optString("cou_id"));
                                        cartItem.setTotal(object.optDouble("sh_total"));
                                        cartItem.setIsSelected(object.optString("is_selected"));
                                        cartItem.setTitle(object.optString("title"));
                                        cartItem.setImage(object.optString("image"));
                                        // Every loaded row starts unticked, which agrees with the
                                        // cleared selectedPositions after a what 4 reload.
                                        cartItem.setSelected(0);
                                        rows.add(cartItem);
                                    }
                                }
                            }
                            handler.sendMessage(handler.obtainMessage(3,rows));
                        }else{
                            handler.sendMessage(handler.obtainMessage(2,msg));
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(2,e1.getMessage()));
                    }
                }else{
                    // On a non-200 status the body is closed unread and the status message is
                    // shown as a toast.
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2,response.message()));
                }
            }
        });
    }

    /**
     * Filled on the worker thread and then passed whole to the next screen as a Serializable
     * extra.
     */
    List<CartItem> orderItems = new ArrayList<>();

    public void payOrder(final String query){
        // What 4 reloads the cart and resets the selection while the pay request runs; the query
        // was already built, so the reset does not change it.
        handler.sendEmptyMessage(4);
        String url = "https://app.course-mall.example/V2/Order/pay?"+query;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Log.i("url",url);
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if(response.code() == 200){
                    try {
                        final JSONObject jsonObject = new JSONObject(new String(response.body().bytes(),"UTF-8"));
                        final int code = jsonObject.optInt("code");
                        final String msg = jsonObject.optString("msg");
                        Log.i("jsonObject",jsonObject.toString());
                        // The pay endpoint also signals success with code 200, and its data is an
                        // array of course rows rather than an object.
                        if(code == 200){
                            orderItems.clear();
                            JSONArray array = jsonObject.optJSONArray("data");
                            // The next screen opens only when data is a non-empty array; with code
                            // 200 but no rows, nothing is shown and this screen stays open.
                            if(array != null && array.length()>0){
                                for(int i=0;i<array.length();i++){
                                    JSONObject object = array.optJSONObject(i);
                                    CartItem cartItem = new CartItem();
                                    cartItem.setCouId(object.optString("cou_id"));
                                    cartItem.setTxtId(object.optString("txt_id"));
                                    cartItem.setAbbreviation(object.optString("abbreviation"));
                                    cartItem.setNum(object.optString("num"));
                                    cartItem.setTitle(object.optString("title"));
                                    cartItem.setPrice(object.optDouble("cou_money"));
                                    cartItem.setImageSlt(object.optString("image_slt"));
                                    // cou_money fills both price and total, and image_slt fills
                                    // both imageSlt and image, so the next screen can read either
                                    // field.
                                    cartItem.setTotal(object.optDouble("cou_money"));
                                    cartItem.setImage(object.optString("image_slt"));
                                    orderItems.add(cartItem);
                                }
                                // Posting runs this on the main thread; it opens F33Activity with
                                // the query under "s" and the rows under "list", then finishes so
                                // Back does not return to this cart.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(context, F33Activity.class);
                                        intent.putExtra("s",query);
                                        intent.putExtra("list", (Serializable) orderItems);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                            }
                        }else{
                            handler.sendMessage(handler.obtainMessage(2,msg));
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(2,e1.getMessage()));
                    }
                }else{
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2,response.message()));
                }
            }
        });
    }

    //初始化RecyclerView
    public void initRecyclerView(){
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        cartRecyclerView.setLayoutManager(layoutManager);
        adapter = new MyAdapter(context,cartItems);

        //设置滑动菜单
        //设置菜单创建器
        cartRecyclerView.setSwipeMenuCreator(new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
                // The delete button is 200 pixels wide and MATCH_PARENT high, so it fills the
                // row's height.
                SwipeMenuItem deleteItem = new SwipeMenuItem(context)
                        .setBackground(R.color.app_red)
                        .setText("删除")
                        .setTextColor(getResources().getColor(R.color.app_white))
                        .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setWidth(200);
                // Only the right-side menu gets an item, so one swipe direction reveals the delete
                // button.
                swipeRightMenu.addMenuItem(deleteItem);
            }
        });
        cartRecyclerView.setSwipeMenuItemClickListener(new SwipeMenuItemClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge) {
                // The menu is closed before the delete starts, so the row is not left open when
                // the list reloads.
                menuBridge.closeMenu();
                // The value from menuBridge.getAdapterPosition() is used as an index into cartItems, so it has to
                // match the order the adapter shows.
                int adapterPosition = menuBridge.getAdapterPosition();
                // The cart row is deleted on the server by its sh_id, not by its course id.
                removeCartItem(cartItems.get(adapterPosition).getShId());
            }
        });

        cartRecyclerView.setAdapter(adapter);
    }

    //监听结算汇总价格改变的广播
    public class CartTotalReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(adapter.selectedPositions.size() == 0){
                totalPriceText.setText("0元");
            }else{
                double totalPrice = 0.00;
                for(int i=0;i<adapter.selectedPositions.size();i++){
                    // Each position string is parsed back to an int to index cartItems, so it has
                    // to be a valid index into the current list.
                    totalPrice += cartItems.get(Integer.parseInt(adapter.selectedPositions.get(i))).getTotal();
                }
                totalPriceText.setText(String.format("%.2f",totalPrice)+"元");
            }
        }
    }

    //移除指定商品
    public void removeCartItem(String shId){
        // What 4 at the start reloads the cart and resets the selection before the delete reply
        // arrives.
        handler.sendEmptyMessage(4);
        String url = "https://app.course-mall.example/V2/Cart/del";
        Log.i("url",url);
        OkHttpClient okHttpClient = new OkHttpClient();
        // The row id goes as a form field in a POST body, unlike the GET query strings used by the
        // other two calls.
        FormBody formBody = new FormBody.Builder()
                .add("sh_id",shId)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if(response.code() == 200){
                    try {
                        final JSONObject jsonObject = new JSONObject(new String(response.body().bytes(),"UTF-8"));
                        final int code = jsonObject.optInt("code");
                        final String msg = jsonObject.optString("msg");
                        Log.i("jsonObject",jsonObject.toString());
                        // This endpoint signals success with code 0, unlike the cart list and pay
                        // calls, which use 200.
                        if(code == 0){
                            handler.sendMessage(handler.obtainMessage(2,"删除成功"));
                            // A second reload after a successful delete makes the removed row
                            // disappear from the list.
                            handler.sendEmptyMessage(4);
                        }else{
                            handler.sendMessage(handler.obtainMessage(2,msg));
                        }
                    }catch (Exception e){
                        handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
                    }
                }else{
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2,response.message()));
                }
            }
        });
    }
}
