/*
 * Builds a home screen with an image banner, a navigation grid, a video course grid and a news
 * grid, all filled from one GET request. onCreateView binds the views, installs a Handler that
 * shows or hides loading and shows toasts, wires the two "more" links, and then starts the
 * request. The OkHttp callback parses the JSON on a background thread into four shared Article
 * lists. It posts each section's setup to uiHandler so that views are touched only on the main
 * thread. The three nested adapters read those same lists by reference and report taps through
 * their own listener interfaces, which the fragment turns into a broadcast or an activity start.
 */
package com.example.a13724.ztrj.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import com.bumptech.glide.Glide;
import com.donkingliang.banner.CustomBanner;
import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.activity.F31Activity;
import com.example.a13724.ztrj.activity.NewsActivity;
import com.example.a13724.ztrj.activity.UrlActivity;
import com.example.a13724.ztrj.model.Article;
import com.example.a13724.ztrj.utils.DensityUtil;
import com.makeramen.roundedimageview.RoundedImageView;
import com.szysky.customize.siv.SImageView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most fields are assigned in bindViews and initViews, so every method that uses them depends on
 * onCreateView having run those two first.
 */
public class F1Fragment extends BaseFragment {
    // 控件
    CustomBanner<String> banner;
    /**
     * The two "more" links, bound from textView1 and textView2 in bindViews.
     */
    TextView courseMoreView, newsMoreView;
    RecyclerView navigateRecycler, videoRecycler, newsRecycler;
    // 数据
    MyAdapter1 navigateAdapter;
    MyAdapter2 videoAdapter;
    MyAdapter3 newsAdapter;
    Context context;
    /**
     * This first Handler is only good for posting runnables. initViews replaces it with one whose
     * handleMessage understands codes 0, 1 and 2, so a message sent before that replacement does
     * nothing.
     */
    Handler uiHandler = new Handler();
    /**
     * Filled on the OkHttp callback thread and read by the adapters on the main thread.
     * bannerItems keeps id, image and url for each slide, while the banner widget itself is given
     * only the image URLs.
     */
    List<Article> bannerItems = new ArrayList<>();
    List<Article> navigateItems = new ArrayList<>();
    List<Article> videoItems = new ArrayList<>(); //视频课程列表
    List<Article> newsItems = new ArrayList<>(); //资讯列表

    //时间戳转换为时间
    public static String formatDate(String time) {
        // Parses time as epoch milliseconds, and non-numeric text throws NumberFormatException.
        // The default time zone is used, so "86400000" gives 1970-01-02 when that zone is UTC.
        long millis = Long.parseLong(time);
        // A new SimpleDateFormat is created per call, so no formatter instance is shared between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(millis);
    }

    // 设置监听器
    public void setClickListeners() {
        // Sends a broadcast with action "MainActivity" and extras position 3 and wz 0. The
        // receiving side decides what those extras mean.
        courseMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("MainActivity");
                intent.putExtra("position", 3);
                intent.putExtra("wz", 0);
                // Uses context, which initViews must have set before any tap can arrive.
                context.sendBroadcast(intent);
            }
        });

        newsMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens NewsActivity directly, with no extras.
                startActivity(new Intent(context, NewsActivity.class));
            }
        });
    }

    // 从网络加载首页数据
    public void loadHomeData() {
        // Code 0 shows the loading indicator before the request goes out. Both callbacks send 1
        // first to hide it again.
        uiHandler.sendEmptyMessage(0);
        String url = "https://api.example/V2/Index/index";
        Log.i("url", url);
        // A new client is built for each load. enqueue runs the call asynchronously, so this
        // method returns at once and all results arrive through the callback.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Call newCall = client.newCall(request);

        newCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure, loading is hidden and then the exception message is
                // toasted.
                uiHandler.sendEmptyMessage(1);
                uiHandler.sendMessage(uiHandler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Loading is hidden before any status check, so success and every error path both
                // clear the indicator.
                uiHandler.sendEmptyMessage(1);
                // The HTTP status is checked first. The body's own "code" field is a second,
                // separate check made after parsing.
                if (response.code() == 200) {
                    try {
                        // The body bytes are decoded as UTF-8. A parse error, or a null element
                        // returned by optJSONObject, lands in the catch below and becomes a toast.
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        // The four lists are cleared and refilled only when code is 200. Any other
                        // code toasts msg and leaves the lists as they were.
                        if (code == 200) {
                            bannerItems.clear();
                            navigateItems.clear();
                            videoItems.clear();
                            newsItems.clear();
                            // If the "data" object is missing, the lists stay cleared and no
                            // section setup is posted.
                            final JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                JSONArray bannerArray = data.optJSONArray("banner");
                                // A fresh local list captured by the runnable below, so the banner
                                // gets the URLs from this response only.
                                final List<String> bannerUrls = new ArrayList<>();
                                if (bannerArray != null && bannerArray.length() > 0) {
                                    // Each entry is added to bannerUrls and bannerItems in the
                                    // same order, so index i refers to the same slide in both
                                    // lists.
                                    for (int i = 0; i < bannerArray.length(); i++) {
                                        Article article = new Article();
                                        JSONObject item = bannerArray.optJSONObject(i);
                                        bannerUrls.add(item.optString("image"));
                                        article.setId(item.optString("id"));
                                        article.setImage(item.optString("image"));
                                        article.setUrl(item.optString("url"));
                                        bannerItems.add(article);
                                    }
                                    // The banner setup is posted because it touches views, while
                                    // this code runs on OkHttp's callback thread.
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // createView makes a plain ImageView for each page,
                                            // and updateUI loads that page's URL into it with
                                            // Glide. startTurning(3000) starts automatic paging
                                            // with 3000 as the interval.
                                            banner.setPages(new CustomBanner.ViewCreator<String>() {
                                                @Override
                                                public View createView(Context context, int position) {
                                                    return new ImageView(context);
                                                }

                                                @Override
                                                public void updateUI(Context context, View view, int i, String url) {
                                                    Glide.with(context).load(url).into((ImageView) view);
                                                }
                                            }, bannerUrls).startTurning(3000);
                                        }
                                    });
                                }

                                // Each section is handled on its own: an absent or empty array
                                // skips both the filling and the UI setup for that section.
                                // Navigate entries keep kc_id, kc_p_logo and the kc_englishi
                                // field.
                                JSONArray kcArray = data.optJSONArray("navigate");
                                if (kcArray != null && kcArray.length() > 0) {
                                    for (int i = 0; i < kcArray.length(); i++) {
                                        Article article = new Article();
                                        JSONObject item = kcArray.optJSONObject(i);
                                        article.setKcId(item.optString("kc_id"));
                                        article.setKcPLogo(item.optString("kc_p_logo"));
                                        article.setKcEnglish(item.optString("kc_englishi"));
                                        navigateItems.add(article);
                                    }
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setupNavigate();
                                        }
                                    });
                                }

                                // Video entries keep id, name, image, price and count as strings.
                                // The price string is compared with "0" later, in MyAdapter2.
                                JSONArray courseArray = data.optJSONArray("video");
                                if (courseArray != null && courseArray.length() > 0) {
                                    for (int i = 0; i < courseArray.length(); i++) {
                                        Article article = new Article();
                                        JSONObject kcItem = courseArray.optJSONObject(i);
                                        article.setKcId(kcItem.optString("kc_id"));
                                        article.setKcName(kcItem.optString("kc_name"));
                                        article.setKcImage(kcItem.optString("kc_image"));
                                        article.setKcMoney(kcItem.optString("kc_money"));
                                        article.setKcKdtotal(kcItem.optString("kc_kdtotal"));
                                        videoItems.add(article);
                                    }
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setupVideo();
                                        }
                                    });
                                }

                                // News entries keep id, title, article URL, image and the time
                                // string as received.
                                JSONArray newsArray = data.optJSONArray("news");
                                if (newsArray != null && newsArray.length() > 0) {
                                    for (int i = 0; i < newsArray.length(); i++) {
                                        Article article = new Article();
                                        JSONObject newsJs = newsArray.optJSONObject(i);
                                        article.setTxtId(newsJs.optString("txt_id"));
                                        article.setTitle(newsJs.optString("title"));
                                        article.setArticleUrl(newsJs.optString("article_url"));
                                        article.setImage(newsJs.optString("image"));
                                        article.setTime(newsJs.optString("time"));
                                        newsItems.add(article);
                                    }
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setupNews();
                                        }
                                    });
                                }
                            }
                        } else {
                            // The server reported a failure inside an HTTP 200 response, so its
                            // msg is toasted.
                            uiHandler.sendMessage(uiHandler.obtainMessage(2, msg));
                        }
                    } catch (Exception e) {
                        // Catches JSON errors and I/O errors raised while reading the body, and
                        // toasts the exception message.
                        uiHandler.sendMessage(uiHandler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    // For a non-200 HTTP status, the response is closed and its status message is
                    // toasted.
                    response.close();
                    uiHandler.sendMessage(uiHandler.obtainMessage(2, response.message()));
                }
            }
        });
    }

    /// 设置导航列表适配器
    public void setupNavigate() {
        // Each call builds a new adapter over the shared navigateItems list, so a repeated load
        // replaces the old adapter instead of updating it.
        navigateAdapter = new MyAdapter1(context, navigateItems);
        // Five columns, with all navigation items shown.
        navigateRecycler.setLayoutManager(new GridLayoutManager(context, 5));
        navigateRecycler.setAdapter(navigateAdapter);
        // Sends the same broadcast as the course "more" link, but wz is the tapped item's adapter
        // position. For example, the third icon sends wz 2.
        navigateAdapter.setOnItemClickListener(new MyAdapter1.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Article item) {
                Intent intent = new Intent("MainActivity");
                intent.putExtra("position", 3);
                intent.putExtra("wz", position);
                context.sendBroadcast(intent);
            }
        });
    }

    // 设置视频列表适配器
    public void setupVideo() {
        // Two columns. MyAdapter2 caps the number of rows at four.
        videoAdapter = new MyAdapter2(context, videoItems);
        videoRecycler.setLayoutManager(new GridLayoutManager(context, 2));
        videoRecycler.setAdapter(videoAdapter);
        videoAdapter.setOnItemClickListener(new MyAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Article item) {
                Intent intent = new Intent(context, F31Activity.class);
                // Reads kc_id from videoItems at the tapped position, which is the same element
                // the listener receives as item.
                intent.putExtra("kc_id", videoItems.get(position).getKcId());
                startActivity(intent);
            }
        });
    }

    // 设置资讯列表适配器
    public void setupNews() {
        // Two columns over newsItems. MyAdapter3 also caps the rows at four.
        newsAdapter = new MyAdapter3(context, newsItems);
        newsRecycler.setLayoutManager(new GridLayoutManager(context, 2));
        newsRecycler.setAdapter(newsAdapter);
        newsAdapter.setOnItemClickListener(new MyAdapter3.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Article item) {
                Intent intent = new Intent(context, UrlActivity.class);
                // The title and article_url of the tapped item go to UrlActivity as the extras
                // "title" and "url".
                intent.putExtra("title", newsItems.get(position).getTitle());
                intent.putExtra("url", newsItems.get(position).getArticleUrl());
                startActivity(intent);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment host attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_f1, container, false);
        // The order matters. bindViews sets the view fields that initViews and the listeners use.
        // initViews sets context and the message Handler, and both must exist before loadHomeData
        // sends code 0.
        bindViews(view);
        initViews();
        setClickListeners();
        loadHomeData();
        return view;
    }

    public void bindViews(View view) {
        // These IDs come from fragment_f1: textView1 is the course link and textView2 is the news
        // link.
        banner = view.findViewById(R.id.customBanner);
        courseMoreView = view.findViewById(R.id.textView1);
        newsMoreView = view.findViewById(R.id.textView2);
        navigateRecycler = view.findViewById(R.id.recyclerView1);
        videoRecycler = view.findViewById(R.id.recyclerView2);
        newsRecycler = view.findViewById(R.id.recyclerView3);
    }

    public void initViews() {
        // The activity is the context used for toasts, broadcasts, adapters and Glide.
        context = getActivity();
        // The cast requires the banner's parent to be a LinearLayout, or a ClassCastException is
        // thrown. The height is set to 150 dp, converted to pixels for the device's density.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) banner.getLayoutParams();
        layoutParams.height = DensityUtil.dip2px(context, 150);
        banner.setLayoutParams(layoutParams);
        // Replaces the field-initialized Handler. Code 0 calls showLoading, 1 calls hideLoading
        // and 2 shows a toast; any other code is ignored.
        uiHandler = new Handler() {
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
                        // msg.obj is cast to String. The senders pass an exception message, the
                        // server's msg or the HTTP status message.
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }

    // 导航列表适配器类
    public static class MyAdapter1 extends RecyclerView.Adapter<MyAdapter1.ViewHolder> {
        /**
         * items holds the very list the fragment passed in, so changes to navigateItems appear
         * once the adapter redraws.
         */
        Context context;
        List<Article> items;
        /**
         * Both listeners are optional, and each row checks for null before calling one.
         */
        MyAdapter1.OnItemClickListener clickListener;
        MyAdapter1.OnItemLongClickListener longClickListener;

        public MyAdapter1(Context context, List<Article> items) {
            this.context = context;
            this.items = items;
        }

        public void setOnItemClickListener(MyAdapter1.OnItemClickListener listener) {
            this.clickListener = listener;
        }

        public void setOnItemLongClickListener(MyAdapter1.OnItemLongClickListener listener) {
            this.longClickListener = listener;
        }

        @Override
        public MyAdapter1.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflates list_1_1 without attaching it, since RecyclerView attaches the row itself.
            return new ViewHolder(inflater.inflate(R.layout.list_1_1, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // A white drawable is shown both while the image loads and on error, and then the
            // kc_p_logo URL is loaded.
            holder.image.setErrPicResID(R.drawable.white).setLoadingResID(R.drawable.white).setImageUrls(items.get(position).getKcPLogo());
            // The label shows the value parsed from the kc_englishi field.
            holder.name.setText(items.get(position).getKcEnglish());
        }

        @Override
        public int getItemCount() {
            // Every navigation item is shown, with no cap, unlike the video and news adapters.
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position makes each row its own view type, so a holder is reused only
            // for the same position.
            return position;
        }

        /**
         * A non-static inner class, so the click handlers can read the adapter's listeners and
         * items.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            SImageView image;
            TextView name;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.sImageView);
                name = itemView.findViewById(R.id.textView);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickListener != null) {
                            // The index from getAdapterPosition() is used directly into items. Nothing happens when
                            // no click listener is set.
                            clickListener.onItemClick(view, getAdapterPosition(), items.get(getAdapterPosition()));
                        }
                    }
                });

                // Returns true even when no listener is set, which consumes the long press so no
                // click follows it.
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (longClickListener != null) {
                            longClickListener.onItemLongClick(view, getAdapterPosition(), items.get(getAdapterPosition()));
                        }
                        return true;
                    }
                });
            }
        }

        /**
         * Receives the tapped view, its adapter position and the Article at that position in
         * items.
         */
        public interface OnItemClickListener {
            void onItemClick(View view, int position, Article item);
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, Article item);
        }
    }

    // 视频列表适配器类
    public static class MyAdapter2 extends RecyclerView.Adapter<MyAdapter2.ViewHolder> {
        /**
         * Same structure as MyAdapter1, but the fragment binds it to videoItems.
         */
        Context context;
        List<Article> items;
        MyAdapter2.OnItemClickListener clickListener;
        MyAdapter2.OnItemLongClickListener longClickListener;

        public MyAdapter2(Context context, List<Article> items) {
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
        public MyAdapter2.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflates list_1_2, which holds the rounded image and three text views.
            return new MyAdapter2.ViewHolder(inflater.inflate(R.layout.list_1_2, parent, false));
        }

        @Override
        public void onBindViewHolder(MyAdapter2.ViewHolder holder, int position) {
            // Glide loads the kc_image URL into the rounded image.
            Glide.with(context).load(items.get(position).getKcImage()).into(holder.image);
            holder.name.setText(items.get(position).getKcName());
            // The count is kc_kdtotal followed by "个考点", so "12" becomes "12个考点".
            holder.lessonCount.setText(items.get(position).getKcKdtotal() + "个考点");
            // Only the exact string "0" shows 免费. Any other value gets ￥ appended: "99" shows
            // "99￥", and "0.00" shows "0.00￥" because it is not equal to "0".
            if (items.get(position).getKcMoney().equals("0")) {
                holder.price.setText("免费");
            } else {
                holder.price.setText(items.get(position).getKcMoney() + "￥");
            }
        }

        // 首页最多显示4条
        @Override
        public int getItemCount() {
            // For example, six videos show four rows and three videos show three.
            return Math.min(4, items.size());
        }

        @Override
        public int getItemViewType(int position) {
            // As in MyAdapter1, each position is its own view type.
            return position;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView image;
            TextView name, price, lessonCount;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.roundedImageView);
                name = itemView.findViewById(R.id.textView1);
                price = itemView.findViewById(R.id.textView2);
                lessonCount = itemView.findViewById(R.id.textView3);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickListener != null) {
                            // The position comes from getAdapterPosition and indexes items
                            // directly, the same way MyAdapter1 does.
                            clickListener.onItemClick(view, getAdapterPosition(), items.get(getAdapterPosition()));
                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Returning true consumes the long press whether or not a listener is set.
                        if (longClickListener != null) {
                            longClickListener.onItemLongClick(view, getAdapterPosition(), items.get(getAdapterPosition()));
                        }
                        return true;
                    }
                });
            }
        }

        /**
         * Called with the tapped row's view, its position and the matching Article.
         */
        public interface OnItemClickListener {
            void onItemClick(View view, int position, Article item);
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, Article item);
        }
    }

    // 资讯列表适配器类
    public static class MyAdapter3 extends RecyclerView.Adapter<MyAdapter3.ViewHolder> {
        /**
         * Same structure again, bound by the fragment to newsItems.
         */
        Context context;
        List<Article> items;
        MyAdapter3.OnItemClickListener clickListener;
        MyAdapter3.OnItemLongClickListener longClickListener;

        public MyAdapter3(Context context, List<Article> items) {
            this.context = context;
            this.items = items;
        }

        public void setOnItemClickListener(MyAdapter3.OnItemClickListener listener) {
            this.clickListener = listener;
        }

        public void setOnItemLongClickListener(MyAdapter3.OnItemLongClickListener listener) {
            this.longClickListener = listener;
        }

        @Override
        public MyAdapter3.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflates list_1_3, which holds the rounded image, a title and a date text view.
            return new MyAdapter3.ViewHolder(inflater.inflate(R.layout.list_1_3, parent, false));
        }

        @Override
        public void onBindViewHolder(MyAdapter3.ViewHolder holder, int position) {
            // Glide loads the news image URL into the rounded image.
            Glide.with(context).load(items.get(position).getImage()).into(holder.image);
            holder.title.setText(items.get(position).getTitle());
            // Shows the time string exactly as it was parsed from the response.
            holder.date.setText(items.get(position).getTime());
        }

        // 首页最多显示4条
        @Override
        public int getItemCount() {
            // For example, ten news items show four rows, and an empty list shows none.
            return Math.min(4, items.size());
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is again its own view type, so rows are not recycled across positions.
            return position;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView image;
            TextView title, date;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.roundedImageView);
                title = itemView.findViewById(R.id.textView1);
                date = itemView.findViewById(R.id.textView2);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickListener != null) {
                            // Indexes items with the adapter position, matching the item the
                            // fragment reads from newsItems.
                            clickListener.onItemClick(view, getAdapterPosition(), items.get(getAdapterPosition()));
                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (longClickListener != null) {
                            // Returning true consumes the long press even when no long-click
                            // listener is set.
                            longClickListener.onItemLongClick(view, getAdapterPosition(), items.get(getAdapterPosition()));
                        }
                        return true;
                    }
                });
            }
        }

        /**
         * Called with the tapped row's view, its position and the matching news Article.
         */
        public interface OnItemClickListener {
            void onItemClick(View view, int position, Article item);
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, Article item);
        }
    }
}
