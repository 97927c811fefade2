/*
 * Fetches an article list from the server and shows it in a two-column grid; tapping an item opens
 * UrlActivity with that article's title and url. onCreate binds the views, creates the main-thread
 * handler and the articles list, sets the back listener, and then calls loadArticles().
 * loadArticles() refills the list inside the OkHttp callback and posts setupAdapter() to the main
 * thread. The nested Adapter reads that same list instance, shows at most four items, and passes
 * taps and long presses to optional listeners.
 */
package com.example.a13724.ztrj.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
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

import com.bumptech.glide.Glide;
import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.model.Article;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsActivity extends BaseActivity {
    RelativeLayout backLayout;
    RecyclerView recyclerView;
    Adapter adapter;
    List<Article> articles;
    Context context;
    /**
     * Replaced in initData; loadArticles sends codes 0–2 to it, so initData must run first or
     * loading and toasts would never appear.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        initViews();
        initData();
        initListeners();
        // Called last because it needs the handler and the articles list that initData creates.
        loadArticles();
    }

    public void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    public void initData() {
        context = this;
        // Created once here. Each successful load clears and refills this same instance, which the
        // adapter also reads.
        articles = new ArrayList<>();
        // 0: show loading, 1: hide loading, 2: show message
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
                        String s = (String) msg.obj;
                        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }

    public void initListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void loadArticles() {
        handler.sendEmptyMessage(0);
        String url = "https://app.service.example/V2/Article/articleList";
        Log.i("url", url);
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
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
                int code = response.code();
                if (code == 200) {
                    try {
                        final JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code1 = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        if (code1 == 200) {
                            // The list is emptied only when the server code is 200; failures leave
                            // the earlier contents alone.
                            articles.clear();
                            JSONArray jsonArray = jsonObject.optJSONArray("data");
                            // When "data" is missing or empty, no adapter is installed and no
                            // message is shown, so the grid stays empty.
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Article article = new Article();
                                    JSONObject jsonObject2 = jsonArray.optJSONObject(i);
                                    // optString yields an empty string for a missing key, so an
                                    // Article never holds null for these fields.
                                    String article_id = jsonObject2.optString("article_id");
                                    String article_title = jsonObject2.optString("article_title");
                                    String article_time = jsonObject2.optString("article_time");
                                    String article_url = jsonObject2.optString("article_url");
                                    String article_img = jsonObject2.optString("article_img");
                                    article.setId(article_id);
                                    article.setTitle(article_title);
                                    article.setTime(article_time);
                                    article.setUrl(article_url);
                                    article.setImg(article_img);
                                    articles.add(article);
                                }
                                // The list is filled on the background thread; the adapter is
                                // created on the main thread only after the loop ends.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setupAdapter();
                                    }
                                });
                            }
                        } else {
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

    public void setupAdapter() {
        adapter = new Adapter(context, articles);
        // Two columns per row, so the maximum of four items fills two rows.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Article article) {
                Intent intent = new Intent(context, UrlActivity.class);
                // Looks up the article by position in the shared list instead of using the article
                // argument; both refer to the same entry.
                intent.putExtra("title", articles.get(position).getTitle());
                intent.putExtra("url", articles.get(position).getUrl());
                startActivity(intent);
            }
        });
    }

    /**
     * Keeps the list reference it is given without copying it, so changes to the activity's list
     * show up here. Both click listeners are optional and are checked for null at click time.
     */
    public static class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        Context context;
        List<Article> articles;
        OnItemClickListener clickListener;
        OnItemLongClickListener longClickListener;

        public Adapter(Context context, List<Article> articles) {
            this.context = context;
            this.articles = articles;
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position, Article article);
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, Article article);
        }

        public void setOnItemClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
            this.longClickListener = longClickListener;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Glide loads the "article_img" string into the rounded image.
            Glide.with(context).load(articles.get(position).getImg()).into(holder.image);
            holder.title.setText(articles.get(position).getTitle());
            holder.time.setText(articles.get(position).getTime());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against parent with attach set to false, so the item gets the grid's layout
            // params and RecyclerView attaches it itself.
            View view = LayoutInflater.from(context).inflate(R.layout.list_1_3, parent, false);
            return new ViewHolder(view);
        }

        // Shows at most four articles
        @Override
        public int getItemCount() {
            // Worked example: seven articles give 4 items, two articles give 2, and an empty list
            // gives 0.
            return Math.min(4, articles.size());
        }

        @Override
        public int getItemViewType(int position) {
            // Each position reports its own view type, so a holder is never reused for a different
            // position.
            return position;
        }

        /**
         * An inner class, not static, so its click handlers can read the adapter's listeners and
         * list.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView image;
            TextView title, time;

            public ViewHolder(View itemView) {
                super(itemView);
                image = (RoundedImageView) itemView.findViewById(R.id.roundedImageView);
                title = (TextView) itemView.findViewById(R.id.textView1);
                time = (TextView) itemView.findViewById(R.id.textView2);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickListener != null) {
                            // getAdapterPosition() picks the article from the holder's current
                            // position, not the one it was bound with.
                            clickListener.onItemClick(view, getAdapterPosition(), articles.get(getAdapterPosition()));
                        }
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (longClickListener != null) {
                            longClickListener.onItemLongClick(view, getAdapterPosition(), articles.get(getAdapterPosition()));
                        }
                        // Returns true even without a listener, consuming the long press so a
                        // normal click does not fire too.
                        return true;
                    }
                });
            }
        }
    }
}
