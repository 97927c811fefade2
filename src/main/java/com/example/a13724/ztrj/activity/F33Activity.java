/*
 * Shows an order confirmation screen for the cart items passed in the intent, with their summed
 * price, a delivery address fetched from the server and a submit button. Background OkHttp
 * callbacks never touch views directly: they send numbered messages (0 show loading, 1 hide, 2
 * toast text, 3 order placed) or post Runnables to the main-thread handler. The address is also
 * cached in shared preferences, and the "tjdz" broadcast from the address editor triggers a
 * reload. Submitting needs the agreement box ticked; a successful order empties the list and moves
 * on to F35Activity with the total and the order identifiers.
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
import android.widget.CheckBox;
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

import com.bumptech.glide.Glide;
import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.model.CartItem;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F33Activity extends BaseActivity {

    RelativeLayout backLayout;
    RelativeLayout addressEditLayout;
    LinearLayout emptyAddressLayout;
    LinearLayout addAddressLayout;
    LinearLayout addressInfoLayout;
    SwipeMenuRecyclerView goodsRecyclerView;
    TextView totalPriceText;
    TextView payPriceText;
    TextView submitButton;

    TextView goodsCountText;
    TextView goodsTotalText;

    TextView nameText;
    TextView phoneText;
    TextView deliveryText;
    CheckBox agreeCheckBox;

    Context context;
    MyAdapter adapter;
    /**
     * Replaced in initData by the list from the intent; the adapter holds this same list object,
     * so clearing it empties the visible rows.
     */
    List<CartItem> goodsList = new ArrayList<>();
    /**
     * Filled with id and title pairs from the "pay_type" array of a successful order response.
     */
    List<CartItem> payTypeList = new ArrayList<>();
    String userId;
    /**
     * Replaced in initData by a handler that understands message codes 0 to 3; loadAddress depends
     * on that replacement having happened first.
     */
    Handler handler = new Handler();
    RefreshReceiver refreshReceiver;
    /**
     * Sum of item prices; shown twice on screen and passed to F35Activity as extra "c".
     */
    double totalPrice = 0;
    /**
     * Both order fields are written on the OkHttp thread before message 3 is sent, so the handler
     * reads them already set.
     */
    String orderId;
    String orderNumber;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f33);

        // Order matters: views must be bound before initData writes the price texts, and initData
        // must load goodsList and the handler before the adapter and address request use them.
        bindViews();
        initData();
        setListeners();
        initRecyclerView();
        loadAddress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in initData so the receiver does not outlive the activity.
        unregisterReceiver(refreshReceiver);
    }

    public void bindViews() {
        backLayout = findViewById(R.id.relativeLayout1);
        addressEditLayout = findViewById(R.id.relativeLayout2);
        emptyAddressLayout = findViewById(R.id.linearLayout);
        addAddressLayout = findViewById(R.id.linearLayout01);
        addressInfoLayout = findViewById(R.id.linearLayout02);
        goodsRecyclerView = findViewById(R.id.swipeMenuRecyclerView);
        totalPriceText = findViewById(R.id.textView1);
        payPriceText = findViewById(R.id.textView2);
        submitButton = findViewById(R.id.textView3);
        goodsCountText = findViewById(R.id.textView4);
        goodsTotalText = findViewById(R.id.textView5);
        nameText = findViewById(R.id.textView01);
        phoneText = findViewById(R.id.textView02);
        deliveryText = findViewById(R.id.textView03);
        agreeCheckBox = findViewById(R.id.checkBox);
    }

    public void initData() {
        context = this;
        refreshReceiver = new RefreshReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("tjdz");
        // F34Activity broadcasts "tjdz" after saving an address, which makes this screen reload
        // it.
        registerReceiver(refreshReceiver,filter);

        // Requires a "list" serializable extra; a missing extra leaves goodsList null and the loop
        // below would fail.
        goodsList = (List<CartItem>) getIntent().getSerializableExtra("list");

        // Plain sum of getPrice per item, not weighted by any quantity; for prices 12.5 and 7.3
        // the total is 19.8, shown as "19.80元".
        for (int i = 0; i < goodsList.size(); i++) {
            totalPrice += goodsList.get(i).getPrice();
        }

        totalPriceText.setText(String.format("%.2f",totalPrice) +"元");
        payPriceText.setText(String.format("%.2f",totalPrice)  + "元");

        // Runs on the main thread, so every view change and toast requested from network callbacks
        // goes through here.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 0:// 显示对话框
                        showLoading();
                        break;
                    case 1:// 关闭对话框
                        hideLoading();
                        break;
                    case 2:// 提示信息
                        Toast.makeText(context, (String) msg.obj,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 3:// 下单成功
                        // Passes the total plus the order id and number captured from the submit
                        // response, then finishes so the user cannot go back to this confirmation.
                        Intent intent = new Intent(context,F35Activity.class);
                        intent.putExtra("c",totalPrice);
                        intent.putExtra("order_id",orderId);
                        intent.putExtra("or_number",orderNumber);
                        startActivity(intent);
                        finish();
                        break;
                }
            }
        };
    }

    public void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both address entry points open the same editor; only the title text passed as "f"
        // differs.
        addAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,F34Activity.class);
                intent.putExtra("f","添加地址");
                startActivity(intent);
            }
        });

        addressEditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,F34Activity.class);
                intent.putExtra("f","修改地址");
                startActivity(intent);
            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order request is sent only when the agreement checkbox is ticked; otherwise
                // a toast explains why nothing happened.
                if (agreeCheckBox.isChecked()) {
                    submitOrder();
                } else {
                    Toast.makeText(context,"需同意协议才能提交订单",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Fetches the saved address with a GET keyed by the stored user id; called from onCreate and
     * again on each "tjdz" broadcast.
     */
    public void loadAddress() {
        handler.sendEmptyMessage(0);
        // Falls back to an empty string when no user id is stored, which still builds a request
        // with an empty user_id.
        userId = (String) AppSharePreferenceMgr.get(context,"user_id","");
        final String url = "https://app.store.example/V2/User/address?user_id=" + userId;
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // 设置具体请求信息
        Request mRequest = new Request.Builder().url(url).get().build();
        Log.i("url",url);
        // 异步处理请求
        mOkHttpClient.newCall(mRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Loading is hidden before the error toast so the dialog never stays up after a
                // failure.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Hides the loading dialog first on every response path, whether the body parses
                // or not.
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject resObj = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = resObj.optInt("code");
                        String msg = resObj.optString("msg");
                        Log.i("jsonObject",resObj.toString());
                        if (code == 0) {
                            JSONObject data = resObj.optJSONObject("data");
                            // A successful response with no data object means the user has no
                            // address yet, so only the add prompt is shown.
                            if (data == null) { // 没有存储地址
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        addAddressLayout.setVisibility(View.VISIBLE);
                                        addressInfoLayout.setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                // The address is written to preferences first and the UI Runnable
                                // then reads it back from there, so the displayed values and the
                                // cache match.
                                AppSharePreferenceMgr.put(context,"name_zhens",data.optString("name_zhens"));
                                AppSharePreferenceMgr.put(context,"phone",data.optString("phone"));
                                AppSharePreferenceMgr.put(context,"delivery",data.optString("delivery"));
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 显示地址数据
                                        addAddressLayout.setVisibility(View.GONE);
                                        addressInfoLayout.setVisibility(View.VISIBLE);
                                        nameText.setText((String) AppSharePreferenceMgr.get(context,"name_zhens",""));
                                        phoneText.setText((String) AppSharePreferenceMgr.get(context,"phone",""));
                                        // A text value of "null" from the server is shown as blank
                                        // instead of the literal word.
                                        if (AppSharePreferenceMgr.get(context,"delivery","").equals("null")) {
                                            deliveryText.setText("");
                                        } else {
                                            deliveryText.setText((String) AppSharePreferenceMgr.get(context,"delivery",""));
                                        }
                                    }
                                });
                            }
                        } else {
                            // 结果有误
                            handler.sendMessage(handler.obtainMessage(2,msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // 解析异常
                        handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
                    }
                } else {
                    // 请求失败
                    response.close();
                    // For non-200 statuses the HTTP reason phrase is shown as the toast text.
                    handler.sendMessage(handler.obtainMessage(2,response.message()));
                }
            }
        });
    }

    /**
     * The adapter gets the same list object as goodsList, so later changes to goodsList show after
     * notifyDataSetChanged.
     */
    public void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        goodsRecyclerView.setLayoutManager(layoutManager);

        adapter = new MyAdapter(context,goodsList);
        goodsRecyclerView.setAdapter(adapter);

    }


    /**
     * Reloads the address whenever the editor broadcasts "tjdz", so a saved address appears
     * without restarting this screen.
     */
    public class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadAddress();
        }
    }


    /**
     * Binds each cart item to a row with image, title, price and an agreement link.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        Context context;
        List<CartItem> goods;

        public MyAdapter(Context context, List<CartItem> goods) {
            this.context = context;
            this.goods = goods;
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_3_6, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(MyAdapter.ViewHolder holder, int position) {
            holder.goodsTitleText.setText(goods.get(position).getTitle());
            // The price is the raw double turned to text, so 19.8 shows as "19.8" without the
            // two-decimal formatting used for the total.
            holder.goodsPriceText.setText(goods.get(position).getPrice() + "");
            Glide.with(context)
                    .load(goods.get(position).getImage())
                    .into(holder.goodsImage);
            // Hides the divider only under the last row; with 3 items, position 2 gives size 3
            // equal to 2 + 1, so that row has no divider.
            if (goods.size() == position + 1) {
                holder.divider.setVisibility(View.INVISIBLE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

            // Opens AgreementActivity with the txt_id of the item in this row.
            holder.agreementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,AgreementActivity.class);
                    intent.putExtra("txt_id",goods.get(position).getTxtId());
                    context.startActivity(intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            return goods.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView goodsImage;
            TextView goodsTitleText;
            TextView goodsPriceText;
            TextView agreementButton;
            View divider;

            public ViewHolder(View itemView) {
                super(itemView);
                goodsImage = itemView.findViewById(R.id.imageView);
                goodsTitleText = itemView.findViewById(R.id.textView1);
                goodsPriceText = itemView.findViewById(R.id.textView2);
                agreementButton = itemView.findViewById(R.id.textView3);
                divider = itemView.findViewById(R.id.view);
            }
        }

    }



    /**
     * Places the order with a GET whose query is the prebuilt "s" intent extra plus the user id,
     * then clears the list and navigates once the server accepts it.
     */
    public void submitOrder() {

        handler.sendEmptyMessage(0);
        userId = (String) AppSharePreferenceMgr.get(context,"user_id","");
        // The "s" extra is inserted as-is, so it must already be a query string without a leading
        // "?".
        final String url = "https://app.store.example/V2/Order/store?" + getIntent().getStringExtra("s") + "&user_id=" + userId;
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // 设置具体请求信息
        Request mRequest = new Request.Builder().url(url).get().build();
        Log.i("url",url);
        // 异步处理请求
        mOkHttpClient.newCall(mRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject resObj = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = resObj.optInt("code");
                        String msg = resObj.optString("msg");
                        Log.i("jsonObject",resObj.toString());
                        if (code == 0) {
                            // The adapter reads goodsList, so it is cleared on the main thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    goodsList.clear();
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            // Navigation to F35 happens only when the response carries a data
                            // object; code 0 without data clears the list but stays on this
                            // screen.
                            JSONObject data = resObj.optJSONObject("data");
                            if (data != null) {
                                orderId = data.optString("order_id");
                                orderNumber = data.optString("or_number");

                                JSONArray pay_type = data.optJSONArray("pay_type");
                                if (pay_type != null && pay_type.length() != 0) {
                                    for (int i = 0; i < pay_type.length(); i++) {
                                        CartItem cartItem = new CartItem();
                                        JSONObject item = pay_type.optJSONObject(i);
                                        cartItem.setId(item.optString("id"));
                                        cartItem.setTitle(item.optString("title"));
                                        payTypeList.add(cartItem);
                                    }
                                }
                                // Sent after the list-clearing Runnable is queued on the same
                                // handler, so the list is emptied before F35Activity is started.
                                handler.sendEmptyMessage(3);

                            }
                        } else {
                            // 结果有误
                            handler.sendMessage(handler.obtainMessage(2,msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // 解析异常
                        handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
                    }
                } else {
                    // 请求失败
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2,response.message()));
                }
            }
        });
    }

}
