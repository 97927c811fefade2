/*
 * Shows the detail screen for one product whose id arrives as the kc_id extra: a header, a
 * horizontal list of selectable courses, a catalog list and a web page with the detail text.
 * Network calls run on OkHttp threads and report back through handler, where message 0 shows the
 * loading state, 1 hides it, 2 shows its String obj as a toast, and posted runnables update views
 * on the main thread. Course selection lives in MyAdapter1 as checkbox state mirrored by
 * selectedIds, which the add-to-cart path (a local broadcast to CartReceiver, then addToCart) and
 * the checkout path (submitOrder, then F33Activity) both read. onCreate's call order matters,
 * because later steps use the context, handler and courseAdapter that earlier steps create.
 */
package com.example.a13724.ztrj.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import com.bumptech.glide.Glide;
import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.model.CartItem;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.example.a13724.ztrj.utils.DensityUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F31Activity extends BaseActivity {
    ScrollView scrollView;

    RelativeLayout relativeLayout;
    ImageView imageView;
    TextView tabOneText, tabTwoText, nameText, priceText, cartCountText, addToCartButton, checkoutText;
    View tabOneIndicator, tabTwoIndicator;
    RecyclerView courseRecycler, catalogRecycler;
    WebView detailWebView;
    LinearLayout courseLayout, catalogLayout, phoneLayout1, phoneLayout2, orderLayout;

    Context context;
    /**
     * The adapters hold these same list objects, so loadProduct refills them in place with clear
     * and addAll; assigning new lists here would leave the adapters showing the old ones.
     */
    List<CartItem> courseList = new ArrayList<>();
    List<CartItem> catalogList = new ArrayList<>();
    MyAdapter1 courseAdapter;
    MyAdapter2 catalogAdapter;
    /**
     * courseId comes from the launching intent; courseName, imageUrl, detailUrl and priceRange are
     * written on the OkHttp thread in loadProduct and read in the runnable it posts; userId is set
     * on each addToCart call.
     */
    String userId, courseId, courseName, imageUrl, detailUrl, priceRange, pendingText;
    /**
     * initData replaces this instance with one that handles the message codes; both are made on
     * the main thread, so anything posted to them from network callbacks runs there.
     */
    Handler handler = new Handler();
    CartReceiver cartReceiver;
    /**
     * selectedCourses is rebuilt by CartReceiver on each add-to-cart broadcast; cartCourses is
     * filled from the order reply and handed to F33Activity.
     */
    List<CartItem> selectedCourses = new ArrayList<>();
    List<CartItem> cartCourses = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f31);
        // Views must be bound before initData configures detailWebView, initData must set context
        // and handler before initCourseList and the network calls, and initCourseList must create
        // courseAdapter before loadProduct's posted runnable notifies it.
        bindViews();
        initData();
        setListeners();
        initCourseList();
        loadProduct();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initData, so broadcasts no longer reach this receiver
        // after the screen is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cartReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the one both phone layouts use when asking for CALL_PHONE, so only
        // those requests lead to a call here.
        if (requestCode == 1) {
            // An empty grantResults array means the request was interrupted, which is treated like
            // a denial and only shows a toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callService();
            } else {
                Toast.makeText(F31Activity.this, "请开启权限以拨号", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on first show and again on every return to this screen, so the cart
        // badge follows changes made on other screens such as login or the cart.
        refreshCartCount();
    }

    public void bindViews() {
        scrollView = findViewById(R.id.scrollView);

        relativeLayout = findViewById(R.id.relativeLayout);
        imageView = findViewById(R.id.imageView);
        tabOneText = findViewById(R.id.textView1);
        tabTwoText = findViewById(R.id.textView2);
        nameText = findViewById(R.id.textView3);
        priceText = findViewById(R.id.textView4);
        cartCountText = findViewById(R.id.textView5);
        addToCartButton = findViewById(R.id.textView6);
        checkoutText = findViewById(R.id.textView7);
        tabOneIndicator = findViewById(R.id.view1);
        tabTwoIndicator = findViewById(R.id.view2);
        courseRecycler = findViewById(R.id.recyclerView1);
        catalogRecycler = findViewById(R.id.recyclerView2);
        detailWebView = findViewById(R.id.webView);
        courseLayout = findViewById(R.id.linearLayout01);
        catalogLayout = findViewById(R.id.linearLayout02);
        phoneLayout1 = findViewById(R.id.linearLayout1);
        phoneLayout2 = findViewById(R.id.linearLayout2);
        orderLayout = findViewById(R.id.linearLayout3);
    }

    public void initData() {
        context = this;

        Intent intent = getIntent();
        // If the extra is missing, courseId is null and the product URL built in loadProduct ends
        // with the text null.
        courseId = intent.getStringExtra("kc_id");

        detailWebView.getSettings().setJavaScriptEnabled(true);
        // This fixed page stays visible until loadProduct's reply supplies detailUrl and the
        // WebView is pointed at it.
        detailWebView.loadUrl("https://www.baidu.com");

        cartReceiver = new CartReceiver();
        IntentFilter filter = new IntentFilter();
        // The same action string is sent by addToCartButton, so a click there ends up in
        // CartReceiver.onReceive.
        filter.addAction("gwc");
        LocalBroadcastManager.getInstance(this).registerReceiver(cartReceiver, filter);

        // The Handler is created on the main thread inside onCreate, so toasts and loading changes
        // requested from OkHttp threads are carried out on the main thread; a message code outside
        // 0 to 2 is ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        showLoading();
                        break;
                    case 1:
                        hideLoading();
                        break;
                    case 2:
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }

    public void setListeners() {
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping this header area closes the screen.
                finish();
            }
        });

        tabOneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabOneText.setTextColor(getResources().getColor(R.color.app_blue));
                tabTwoText.setTextColor(getResources().getColor(R.color.app_grey_3));

                tabOneIndicator.setVisibility(View.VISIBLE);
                tabTwoIndicator.setVisibility(View.INVISIBLE);

                // Tab one shows both course and catalog sections and hides the catalog
                // RecyclerView that tab two uses.
                courseLayout.setVisibility(View.VISIBLE);
                catalogLayout.setVisibility(View.VISIBLE);
                catalogRecycler.setVisibility(View.GONE);
            }
        });

        tabTwoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabOneText.setTextColor(getResources().getColor(R.color.app_grey_3));
                tabTwoText.setTextColor(getResources().getColor(R.color.app_blue));

                tabOneIndicator.setVisibility(View.INVISIBLE);
                tabTwoIndicator.setVisibility(View.VISIBLE);

                courseLayout.setVisibility(View.GONE);
                catalogLayout.setVisibility(View.GONE);
                catalogRecycler.setVisibility(View.VISIBLE);
                // A fresh MyAdapter2 is built over catalogList on every tab two click, so it shows
                // whatever loadProduct has put in that list by then; loadProduct itself never
                // notifies a catalog adapter.
                initCatalogList();
            }
        });

        phoneLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From API 23 on, CALL_PHONE must be granted at run time; when it isn't, the call
                // is deferred to onRequestPermissionsResult with request code 1, otherwise it is
                // placed at once.
                if (Build.VERSION.SDK_INT >= 23) {
                    int checkResult = ContextCompat.checkSelfPermission(F31Activity.this, Manifest.permission.CALL_PHONE);
                    if (checkResult != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(F31Activity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                    } else {
                        callService();
                    }
                } else {
                    callService();
                }
            }
        });

        phoneLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same permission flow as phoneLayout1, so both layouts lead to the same
                // callService.
                if (Build.VERSION.SDK_INT >= 23) {
                    int checkResult = ContextCompat.checkSelfPermission(F31Activity.this, Manifest.permission.CALL_PHONE);
                    if (checkResult != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(F31Activity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                    } else {
                        callService();
                    }
                } else {
                    callService();
                }
            }
        });

        orderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty stored user_id means nobody is logged in, so the user is sent to
                // LoginActivity with position 5 instead of the order screen.
                if (TextUtils.isEmpty((String) AppSharePreferenceMgr.get(context, "user_id", ""))) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("position", 5);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(context, F32Activity.class);
                    startActivity(intent);
                }
            }
        });

        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty((String) AppSharePreferenceMgr.get(context, "user_id", ""))) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("position", 5);
                    startActivity(intent);
                } else {
                    // courseAdapter exists here because initCourseList runs in onCreate; an empty
                    // selectedIds means no course checkbox is ticked.
                    if (courseAdapter.selectedIds.size() == 0) {
                        Toast.makeText(context, "请选择需要加入购物车的科目", Toast.LENGTH_SHORT).show();
                    } else {
                        // handled by CartReceiver, which adds the selected courses to the cart
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("gwc"));
                    }
                }
            }
        });

        checkoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty((String) AppSharePreferenceMgr.get(context, "user_id", ""))) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("position", 5);
                    startActivity(intent);
                } else {
                    if (courseAdapter.selectedIds.size() == 0) {
                        Toast.makeText(context, "请先选择科目", Toast.LENGTH_SHORT).show();
                    } else {
                        // Builds the order query from the ticked courses in the order they were
                        // ticked; for example selectedIds ["2","0"] with cou_ids c0 and c2 at
                        // those positions gives cou_id[]=c2&cou_id[]=c0.
                        String s = "";
                        for (int i = 0; i < courseAdapter.selectedIds.size(); i++) {
                            if (i == courseAdapter.selectedIds.size() - 1) {
                                s = s + "cou_id[]=" + courseList.get(Integer.parseInt(courseAdapter.selectedIds.get(i))).getCouId();
                                // Called only on the last index, so one order request is sent with
                                // the complete query string.
                                submitOrder(s);
                            } else {
                                s = s + "cou_id[]=" + courseList.get(Integer.parseInt(courseAdapter.selectedIds.get(i))).getCouId() + "&";
                            }
                        }
                        Log.i("s", s + "");
                    }
                }
            }
        });
    }

    /**
     * ACTION_CALL dials without further user confirmation and needs the CALL_PHONE permission,
     * which is why both phone listeners check it before reaching here.
     */
    public void callService() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:4000000000"));
        startActivity(intent);
    }

    /**
     * Fetches the product by courseId, parses its name, image, detail URL, price range, catalog
     * and courses, then fills the header, lists and WebView on the main thread.
     */
    public void loadProduct() {
        // Every callback path below sends 1 first, so the loading state shown here is always
        // cleared whatever the outcome.
        handler.sendEmptyMessage(0);
        String url = "https://api.example/V2/Product/detail?kc_id=" + courseId;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Log.i("url", url);
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                // Two levels of success: the HTTP status must be 200, and then the JSON code field
                // must also be 200.
                if (response.code() == 200) {
                    try {
                        // The body is read and decoded as UTF-8 on the OkHttp thread, so no view
                        // may be touched until the handler post below.
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        if (code == 200) {
                            // The reply is parsed into lists of its own, which replace the
                            // adapters' lists on the main thread; a success reply without a data
                            // object leaves them as they were.
                            final List<CartItem> courses = new ArrayList<>();
                            final List<CartItem> catalogs = new ArrayList<>();
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                courseName = data.optString("kc_name");
                                imageUrl = data.optString("kc_image");
                                detailUrl = data.optString("kc_centen");
                                priceRange = data.optString("price_range");

                                // Each catalog entry keeps its txt_id, title and every sub_title
                                // string; a missing sub_title array gives an empty list, so
                                // MyAdapter2 always has a non-null list to iterate.
                                JSONArray catalogArray = data.optJSONArray("catalog");
                                if (catalogArray != null && catalogArray.length() > 0) {
                                    for (int i = 0; i < catalogArray.length(); i++) {
                                        CartItem cartItem2 = new CartItem();
                                        JSONObject catalog = catalogArray.optJSONObject(i);
                                        cartItem2.setTxtId(catalog.optString("txt_id"));
                                        cartItem2.setTitle(catalog.optString("title"));
                                        List<String> subTitle = new ArrayList<>();
                                        JSONArray subTitleArray = catalog.optJSONArray("sub_title");
                                        if (subTitleArray != null && subTitleArray.length() > 0) {
                                            for (int j = 0; j < subTitleArray.length(); j++) {
                                                subTitle.add((String) subTitleArray.opt(j));
                                            }
                                        }
                                        cartItem2.setSubTitles(subTitle);
                                        catalogs.add(cartItem2);
                                    }
                                }

                                JSONArray courseArray = data.optJSONArray("course");
                                if (courseArray != null && courseArray.length() > 0) {
                                    for (int i = 0; i < courseArray.length(); i++) {
                                        CartItem cartItem1 = new CartItem();
                                        // Course i takes the txt_id of catalog entry i, so this
                                        // step relies on the catalog array having at least as many
                                        // entries as the course array.
                                        JSONObject course = courseArray.optJSONObject(i);
                                        cartItem1.setCouId(course.optString("cou_id"));
                                        cartItem1.setAbbreviation(course.optString("abbreviation"));
                                        // cou_money fills both the money shown by MyAdapter1 and
                                        // couMoney, and every course shows the product image
                                        // rather than its own.
                                        cartItem1.setMoney(course.optDouble("cou_money"));
                                        cartItem1.setImage(imageUrl);
                                        cartItem1.setTitle(course.optString("abbreviation"));
                                        cartItem1.setCouMoney(course.optDouble("cou_money"));
                                        cartItem1.setTxtId(catalogs.get(i).getTxtId());
                                        courses.add(cartItem1);
                                    }
                                }

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Glide is skipped once the activity is finishing or
                                        // destroyed, while the text and list updates below still
                                        // run.
                                        if (!isActivityDestroyed((Activity) context)) {
                                            Glide.with(context)
                                                    .load(imageUrl)
                                                    .into(imageView);
                                        }

                                        nameText.setText(courseName);
                                        priceText.setText(priceRange);
                                        // Clearing and refilling keeps the same list objects the
                                        // adapters were built with; only courseAdapter is
                                        // notified, since a catalog adapter is created on each tab
                                        // two click.
                                        courseList.clear();
                                        courseList.addAll(courses);
                                        catalogList.clear();
                                        catalogList.addAll(catalogs);
                                        courseAdapter.notifyDataSetChanged();

                                        detailWebView.getSettings().setJavaScriptEnabled(true);
                                        detailWebView.loadUrl(detailUrl);
                                    }
                                });
                            }
                        } else {
                            // A well-formed reply whose code is not 200 shows its msg field as a
                            // toast.
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    // Closing the response releases the body that is never read on this path, and
                    // the HTTP reason phrase becomes the toast.
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                }
            }
        });
    }

    /**
     * Asks the cart endpoint for the current user's item total and shows it as a badge on
     * cartCountText.
     */
    public void refreshCartCount() {
        handler.sendEmptyMessage(0);
        // With nobody logged in the stored user_id is empty, and the request is still sent with an
        // empty user_id value.
        String url = "https://api.example/V2/Cart/cart_total?user_id=" + AppSharePreferenceMgr.get(context, "user_id", "");
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Log.i("url", url);
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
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
                        if (code == 200) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                int total = data.optInt("total");

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A total of 0 hides the badge entirely; any other value,
                                        // for example 3, shows it as the text "3".
                                        if (total == 0) {
                                            cartCountText.setVisibility(View.GONE);
                                        } else {
                                            cartCountText.setVisibility(View.VISIBLE);
                                            cartCountText.setText(total + "");
                                        }
                                    }
                                });
                            }
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                }
            }
        });
    }

    /**
     * Creates courseAdapter over courseList in a horizontal list; the item click only records the
     * position, and the actual toggle happens in onBindViewHolder during the rebind that
     * notifyDataSetChanged triggers.
     */
    public void initCourseList() {
        courseAdapter = new MyAdapter1(context, courseList);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(context);
        layoutManager1.setOrientation(LinearLayoutManager.HORIZONTAL);
        courseRecycler.setLayoutManager(layoutManager1);
        courseRecycler.setAdapter(courseAdapter);
        courseAdapter.setOnItemClickListener(new MyAdapter1.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, CartItem cartItem) {
                // the clicked item's selection is toggled while it is rebound
                courseAdapter.selectedPosition = position;
                courseAdapter.notifyDataSetChanged();
            }
        });
    }

    public void initCatalogList() {
        catalogAdapter = new MyAdapter2(context, catalogList);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(context);
        layoutManager2.setOrientation(LinearLayoutManager.VERTICAL);
        catalogRecycler.setLayoutManager(layoutManager2);
        catalogRecycler.setAdapter(catalogAdapter);
    }

    /**
     * Posts the given courses to the cart for the stored user and updates the badge from the total
     * in the reply.
     */
    public void addToCart(List<CartItem> cartList) {
        handler.sendEmptyMessage(0);
        String url = "https://api.example/V2/Cart/add";
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        OkHttpClient okHttpClient = new OkHttpClient();
        // Sends a multipart form with user_id and one indexed part per course; two courses give
        // the parts user_id, cou_id[0] and cou_id[1].
        MultipartBody.Builder postBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("user_id", userId);
        for (int i = 0; i < cartList.size(); i++) {
            postBuilder.addFormDataPart("cou_id[" + i + "]", cartList.get(i).getCouId());
        }
        MultipartBody formBody = postBuilder.build();
        Request request = new Request.Builder().url(url).post(formBody).build();
        Log.i("url", url);
        // Reads the first element, so cartList must be non-empty; CartReceiver only calls this
        // method when at least one course is selected.
        Log.i("参数", userId + " " + cartList.get(0).getCouId());

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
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
                        // Here the JSON code 0 marks success, unlike 200 in the other requests of
                        // this screen, and the badge is updated from data.total the same way as in
                        // refreshCartCount.
                        if (code == 0) { // 成功
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                int total = data.optInt("total");

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (total == 0) {
                                            cartCountText.setVisibility(View.GONE);
                                        } else {
                                            cartCountText.setVisibility(View.VISIBLE);
                                            cartCountText.setText(total + "");
                                        }
                                    }
                                });
                            }
                        } else { // 失败
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                }
            }
        });
    }

    /**
     * The parameter selectedCourses is the ready query string and hides the list field of the same
     * name throughout this method.
     */
    public void submitOrder(String selectedCourses) {
        handler.sendEmptyMessage(0);
        // The query string from the checkout listener goes straight after the question mark,
        // giving for example ...?cou_id[]=c2&cou_id[]=c0.
        String url = "https://api.example/V2/Order/pay?" + selectedCourses;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Log.i("url", url);
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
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
                        if (code == 200) { // 成功
                            // cartCourses is cleared and refilled on the OkHttp thread and is only
                            // read once the posted runnable runs on the main thread.
                            cartCourses.clear();
                            JSONArray dataArray = jsonObject.optJSONArray("data");
                            // A success reply with no data entries hides the loading state and
                            // does nothing else: there is no toast and no navigation.
                            if (dataArray != null && dataArray.length() > 0) {
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject object = dataArray.optJSONObject(i);
                                    CartItem cartItem = new CartItem();
                                    cartItem.setCouId(object.optString("cou_id"));
                                    cartItem.setTxtId(object.optString("txt_id"));
                                    cartItem.setAbbreviation(object.optString("abbreviation"));
                                    cartItem.setNum(object.optString("num"));
                                    cartItem.setTitle(object.optString("title"));
                                    // cou_money fills both price and couMoney, and image_slt fills
                                    // both imageSlt and image.
                                    cartItem.setPrice(object.optDouble("cou_money"));
                                    cartItem.setImageSlt(object.optString("image_slt"));
                                    cartItem.setCouMoney(object.optDouble("cou_money"));
                                    cartItem.setImage(object.optString("image_slt"));
                                    cartCourses.add(cartItem);
                                }

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(context, F33Activity.class);
                                        intent.putExtra("s", selectedCourses);
                                        // The list is passed as an ArrayList, which implements
                                        // Serializable, so it can travel as an intent extra
                                        // together with the query string under key s.
                                        intent.putExtra("list", (Serializable) cartCourses);
                                        startActivity(intent);
                                        // This screen finishes after starting F33Activity, so
                                        // going back from there does not return here.
                                        finish();
                                    }
                                });
                            }
                        } else { // 失败
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                }
            }
        });
    }

    /**
     * Reports true for a null activity, one that is finishing, or on API 17 and later one that is
     * already destroyed, since isDestroyed only exists from that level on.
     */
    public static boolean isActivityDestroyed(Activity activity) {
        if (activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Horizontal course list in which each row has a checkbox; selection is toggled one row per
     * click through selectedPosition and recorded in selectedIds.
     */
    public static class MyAdapter1 extends RecyclerView.Adapter<MyAdapter1.ViewHolder> {
        Context context;
        List<CartItem> courses;
        OnItemClickListener clickListener;
        OnItemLongClickListener longClickListener;

        /**
         * -1 means no click is waiting to be applied; the activity's click listener sets a
         * position and the next bind of that row resets it.
         */
        int selectedPosition = -1;
        // positions of the checked items, kept as strings
        List<String> selectedIds = new ArrayList<>();

        public MyAdapter1(Context context, List<CartItem> courses) {
            this.context = context;
            this.courses = courses;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.clickListener = listener;
        }

        public void setOnItemLongClickListener(OnItemLongClickListener listener) {
            this.longClickListener = listener;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.titleText.setText(courses.get(position).getAbbreviation());
            holder.priceText.setText(courses.get(position).getMoney() + "");

            // Only the clicked position changes state, on the bind that follows the click, and
            // the click is then spent, so a later rebind of that row toggles nothing. Every other
            // holder keeps the checkbox state it already has, so the checkbox is the record of
            // selection, and selectedIds must be kept in step with it here.
            if (selectedPosition == position) {
                selectedPosition = -1;
                if (holder.checkBox.isChecked()) {
                    holder.checkBox.setChecked(false);
                    holder.itemLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.layout_white_2));
                    holder.titleText.setTextColor(context.getResources().getColor(R.color.app_black));
                    holder.priceText.setTextColor(context.getResources().getColor(R.color.app_orange));
                    // Because the argument is a String, List.remove(Object) is used, which removes
                    // the matching position text wherever it sits, not the entry at that index.
                    selectedIds.remove(position + "");
                } else {
                    holder.checkBox.setChecked(true);
                    holder.itemLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.layout_orange));
                    holder.titleText.setTextColor(context.getResources().getColor(R.color.app_white));
                    holder.priceText.setTextColor(context.getResources().getColor(R.color.app_yellow));

                    // Positions are appended in click order, which fixes the order of cou_id
                    // values at checkout and in the cart request; ticking rows 2 then 0 gives
                    // ["2","0"].
                    selectedIds.add(position + "");
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.list_3_3, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return courses.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Giving each position its own view type means a recycled holder is only reused at its
            // own position, which is what lets each checkbox keep that row's state across rebinds.
            return position;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            CheckBox checkBox;
            TextView titleText, priceText;

            public ViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.linearLayout);
                checkBox = itemView.findViewById(R.id.checkBox);
                titleText = itemView.findViewById(R.id.textView1);
                priceText = itemView.findViewById(R.id.textView2);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            // getAdapterPosition gives the row's current place in the adapter,
                            // which the listener stores as selectedPosition.
                            int position = getAdapterPosition();
                            clickListener.onItemClick(v, position, courses.get(getAdapterPosition()));
                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (longClickListener != null) {
                            int position = getAdapterPosition();
                            longClickListener.onItemLongClick(v, position, courses.get(getAdapterPosition()));
                        }
                        // Returning true consumes the long press even when no listener is set, so
                        // it never also counts as a click.
                        return true;
                    }
                });
            }
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position, CartItem course);
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, CartItem course);
        }
    }

    /**
     * Vertical catalog list: each row shows a title followed by one single-line, end-ellipsized
     * TextView per subtitle.
     */
    public static class MyAdapter2 extends RecyclerView.Adapter<MyAdapter2.ViewHolder> {
        Context context;
        List<CartItem> items;
        MyAdapter2.OnItemClickListener clickListener;
        MyAdapter2.OnItemLongClickListener longClickListener;

        public MyAdapter2(Context context, List<CartItem> items) {
            this.context = context;
            this.items = items;
        }

        public void setOnItemClickListener(MyAdapter2.OnItemClickListener listener) {
            this.clickListener = listener;
        }

        public void setOnItemLongClickListener(MyAdapter2.OnItemLongClickListener listener) {
            this.longClickListener = listener;
        }

        @Override
        public void onBindViewHolder(final MyAdapter2.ViewHolder holder, final int position) {
            holder.titleText.setText(items.get(position).getTitle());

            // A rebind starts from an empty tagsLayout, and only the first subtitle gets the grey
            // background.
            holder.tagsLayout.removeAllViews();
            for (int i = 0; i < items.get(position).getSubTitles().size(); i++) {
                TextView textView = new TextView(context);
                // Each subtitle row is full width and 30dp high with a 12dp left padding,
                // converted to pixels by DensityUtil.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 30));
                textView.setText(items.get(position).getSubTitles().get(i));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setPadding(DensityUtil.dip2px(context, 12), 0, 0, 0);
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);

                if (i == 0) {
                    textView.setBackgroundColor(context.getResources().getColor(R.color.app_grey_1));
                }
                holder.tagsLayout.addView(textView, layoutParams);
            }
        }

        @Override
        public MyAdapter2.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.list_3_4, parent, false);
            return new MyAdapter2.ViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // As in MyAdapter1, each position has its own view type, so holders are not shared
            // between rows.
            return position;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            LinearLayout tagsLayout;

            public ViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.textView);
                tagsLayout = itemView.findViewById(R.id.linearLayout);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            int position = getAdapterPosition();
                            clickListener.onItemClick(v, position, items.get(getAdapterPosition()));
                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (longClickListener != null) {
                            int position = getAdapterPosition();
                            longClickListener.onItemLongClick(v, position, items.get(getAdapterPosition()));
                        }
                        return true;
                    }
                });
            }
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position, CartItem item);
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, CartItem item);
        }
    }

    /**
     * Inner receiver for the local gwc action; LocalBroadcastManager delivers it on the main
     * thread, so it can read the adapter and lists directly.
     */
    public class CartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts from an empty list on each broadcast, so courses from an earlier add are not
            // sent again.
            selectedCourses.clear();
            if (courseAdapter.selectedIds.size() != 0) {
                for (int i = 0; i < courseAdapter.selectedIds.size(); i++) {
                    // Each stored position text is parsed back into an index into courseList,
                    // keeping the order in which the rows were ticked.
                    selectedCourses.add(courseList.get(Integer.parseInt(courseAdapter.selectedIds.get(i))));
                }
                addToCart(selectedCourses);
            }
        }
    }
}
