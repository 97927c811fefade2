/*
 * Shows a chapter picker and the practice counts for one chosen chapter, then opens practice,
 * collection or lesson screens from tiles. A "get" broadcast calls loadTestBank, which fetches
 * categories with nested chapters on an OkHttp worker thread and flattens them into topics on the
 * main thread. It then selects the first chapter and calls loadTestIndex, which fetches the counts
 * for txtId. Worker callbacks reach the UI only through handler, using what codes 0, 1 and 2 or
 * posted runnables. The chapter dialog builds a fresh adapter over the shared topics list and
 * copies the highlighted row back only on confirm.
 */
package com.example.a13724.ztrj.fragment;

import android.app.Dialog;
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.activity.CollectActivity;
import com.example.a13724.ztrj.activity.KSActivity;
import com.example.a13724.ztrj.activity.LSActivity;
import com.example.a13724.ztrj.model.AnswerSheetItem;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.example.a13724.ztrj.view.CornerLabelView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F22Fragment extends BaseFragment {

    /**
     * Reassigned each time the chapter dialog opens, so it always points at the list inside the
     * most recent dialog.
     */
    RecyclerView recyclerView;
    TextView titleView, chapterButton, totalCountView, correctCountView, testCountView, secretCountView, testedCountView;
    RelativeLayout practice1Layout, practice2Layout, collect1Layout, collect2Layout, lessonLayout;
    Context context;
    DataReceiver receiver;
    /**
     * initReceiver replaces this with a handler that acts on the what codes; the plain Handler
     * here leaves those messages unhandled.
     */
    Handler handler = new Handler();
    /**
     * Holds one entry per category, each carrying its chapters as children; it is rewritten only
     * on the main thread.
     */
    List<AnswerSheetItem> categories = new ArrayList<>();
    /**
     * Flat chapter list in server order, shared by reference with every MyAdapter, so its contents
     * are cleared and refilled rather than swapping the list object.
     */
    List<AnswerSheetItem> topics = new ArrayList<>();
    /**
     * Index into topics of the current chapter; reset to 0 on each bank load that returns
     * chapters.
     */
    int selectedIndex = 0;
    MyAdapter adapter;
    /**
     * txtId is the chapter id sent to testIndex and to KSActivity; it stays null until a bank load
     * with chapters or a confirmed pick.
     */
    String txtId, chapterTitle;

    /**
     * Registered for the "get" action, so each such broadcast, such as the one F2Fragment sends
     * when its second tab is tapped, reloads the whole bank.
     */
    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadTestBank();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_f22, container, false);
        // Views are bound first because setListeners attaches to them; initReceiver sets the
        // context and handler that the listeners and loads rely on.
        initViews(view);
        initReceiver();
        setListeners();
        return view;
    }

    public void initViews(View view) {
        titleView = (TextView) view.findViewById(R.id.textView1);
        chapterButton = (TextView) view.findViewById(R.id.textView2);
        totalCountView = (TextView) view.findViewById(R.id.textView3);
        correctCountView = (TextView) view.findViewById(R.id.textView4);
        testCountView = (TextView) view.findViewById(R.id.textView5);
        secretCountView = (TextView) view.findViewById(R.id.textView6);
        testedCountView = (TextView) view.findViewById(R.id.textView7);
        practice1Layout = (RelativeLayout) view.findViewById(R.id.relativeLayout1);
        practice2Layout = (RelativeLayout) view.findViewById(R.id.relativeLayout2);
        collect1Layout = (RelativeLayout) view.findViewById(R.id.relativeLayout3);
        collect2Layout = (RelativeLayout) view.findViewById(R.id.relativeLayout4);
        lessonLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout5);
    }

    /**
     * Must run before any load, since loadTestBank and loadTestIndex post through the handler
     * created here.
     */
    public void initReceiver() {
        // context serves the listeners, the loads and the unregister call in onDestroy. It must be the
        // same object used for registerReceiver here.
        context = getActivity();
        receiver = new DataReceiver();
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("get");
        // The receiver stays registered on the activity until onDestroy, even while this page is
        // off screen.
        context.registerReceiver(receiver, localIntentFilter);
        // 0: show loading, 1: hide loading, 2: toast the message in obj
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
                        // This runs on the main thread because the handler is created there during
                        // onCreateView, so worker threads can request toasts by sending what 2.
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public void setListeners() {
        chapterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog and list are built on every tap, so nothing from a previous dialog
                // is reused.
                final Dialog dialog = new Dialog(context);
                LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
                        .inflate(R.layout.dialog_2_1, null);
                TextView textView = (TextView) layout.findViewById(R.id.textView);
                recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerView);
                // A fresh adapter starts from the stored selectedIndex, so an unconfirmed tap in
                // an earlier dialog does not carry over.
                setupRecyclerView();
                adapter.selectedPosition = selectedIndex;
                adapter.notifyDataSetChanged();
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming copies the highlighted row back and fetches counts for it.
                        // Closing the dialog any other way, or confirming while the list has no
                        // such row, keeps the old chapter.
                        if (adapter.selectedPosition < topics.size()) {
                            selectedIndex = adapter.selectedPosition;
                            txtId = topics.get(selectedIndex).getTxtId();
                            chapterTitle = topics.get(selectedIndex).getTxtTitle();
                            // loadTestIndex reads the txtId field, so txtId has to be assigned on
                            // the line above first.
                            loadTestIndex();
                            // The title changes at once, while the counts arrive later from the
                            // asynchronous request.
                            titleView.setText(chapterTitle);
                        }
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(layout);
                // Called between setContentView and show, so the window already exists when its
                // size is set.
                setDialogSize(dialog);
                dialog.show();
            }
        });
        practice1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, KSActivity.class);
                // Both practice tiles open KSActivity with the same chapter id and differ only in
                // the fy extra, which is 1 here and 2 below.
                intent.putExtra("fy", 1);
                intent.putExtra("txt_id", txtId);
                startActivity(intent);
            }
        });
        practice2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, KSActivity.class);
                intent.putExtra("fy", 2);
                intent.putExtra("txt_id", txtId);
                startActivity(intent);
            }
        });
        collect1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CollectActivity.class);
                // The position extra is passed as a String ("1" or "2"), not as an int.
                intent.putExtra("position", "1");
                startActivity(intent);
            }
        });
        collect2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CollectActivity.class);
                intent.putExtra("position", "2");
                startActivity(intent);
            }
        });
        lessonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LSActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters on the same activity object that initReceiver used to register.
        context.unregisterReceiver(receiver);
    }

    /**
     * Shows loading, then requests the category and chapter tree with the stored user id and
     * token, each defaulting to "" when absent; both callbacks run on an OkHttp worker thread.
     */
    public void loadTestBank() {
        handler.sendEmptyMessage(0);
        String url = "https://app.exambank.example/V2/Test/testBank?user_id="
                + AppSharePreferenceMgr.get(context, "user_id", "") + "&token="
                + AppSharePreferenceMgr.get(context, "token", "");
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        // Masks the token before logging: everything after "token=" up to the next "&" becomes
        // "***", so "…&token=abc" is logged as "…&token=***".
        Log.i("url", url.replaceAll("token=[^&]*", "token=***"));
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Loading is hidden before the toast; the handler processes messages in the order
                // they were sent.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Loading is hidden for every response, whatever its status.
                handler.sendEmptyMessage(1);
                // The body is parsed only when response.code() is 200; otherwise the toast text comes
                // from response.message(). The body's own "code" field is then checked separately.
                if (response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(new String(
                                response.body().bytes(), "UTF-8"));
                        // optInt gives 0 and optString gives "" when the key is missing, so a body
                        // without code falls through to the final toast branch.
                        int code = object.optInt("code");
                        String msg = object.optString("msg");
                        Log.i("jsonObject", object.toString());
                        if (code == 200) {
                            // Both lists are replaced only on code 200, so a 404 or any other code
                            // leaves the previous chapters in place. The reply is parsed into lists
                            // of its own, which replace them on the main thread.
                            final List<AnswerSheetItem> sorts = new ArrayList<>();
                            final List<AnswerSheetItem> chapters = new ArrayList<>();
                            JSONArray array1 = object.optJSONArray("data");
                            // A missing or empty data array leaves both new lists empty; they
                            // still replace the old ones, but the runnable then returns before
                            // touching txtId, selectedIndex or the title.
                            if (array1 != null && array1.length() > 0) {
                                int length = array1.length();
                                for (int i = 0; i < length; i++) {
                                    AnswerSheetItem item = new AnswerSheetItem();
                                    JSONObject object1 = array1.optJSONObject(i);
                                    String sortId = object1.optString("sort_id");
                                    String sortAlias = object1.optString("sort_alias");
                                    List<AnswerSheetItem> items = new ArrayList<>();
                                    JSONArray array2 = object1.optJSONArray("next");
                                    if (array2 != null && array2.length() > 0) {
                                        int length_ = array2.length();
                                        for (int j = 0; j < length_; j++) {
                                            AnswerSheetItem item_ = new AnswerSheetItem();
                                            JSONObject object2 = array2.optJSONObject(j);
                                            // This local shadows the txtId field, so parsing never
                                            // changes the current selection.
                                            String txtId = object2.optString("txt_id");
                                            String txtTitle = object2.optString("txt_title");
                                            // only the first entry of a category shows its header
                                            String title = (j == 0) ? sortAlias : "";
                                            item_.setTxtId(txtId);
                                            item_.setTxtTitle(txtTitle);
                                            item_.setSortAlias(sortAlias);
                                            item_.setSectionTitle(title);
                                            items.add(item_);
                                        }
                                    }
                                    // Each category keeps its own children, and chapters receives
                                    // the same item objects in order: categories A{a1,a2} and
                                    // B{b1} give topics [a1,a2,b1].
                                    item.setSortId(sortId);
                                    item.setSectionTitle(sortAlias);
                                    item.setChildren(items);
                                    sorts.add(item);
                                    chapters.addAll(items);
                                }
                            }
                            // Lists bound to the adapter and views are changed only here on the
                            // main thread, never on the worker thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    categories.clear();
                                    categories.addAll(sorts);
                                    topics.clear();
                                    topics.addAll(chapters);
                                    if (topics.isEmpty()) {
                                        return;
                                    }
                                    // Every reload that returns chapters resets the pick to the
                                    // first chapter and discards any earlier choice.
                                    selectedIndex = 0;
                                    txtId = topics.get(0).getTxtId();
                                    titleView.setText(topics.get(0).getTxtTitle());
                                    // Re-enables the chapter button, which the 404 branch
                                    // disables.
                                    chapterButton.setClickable(true);
                                    loadTestIndex();
                                }
                            });
                        } else if (code == 404) {
                            // On 404 the message is both toasted and shown as the title, and
                            // chapter picking is switched off; categories and topics keep their
                            // old contents.
                            handler.sendMessage(handler.obtainMessage(2, msg));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    titleView.setText(msg);
                                    chapterButton.setClickable(false);
                                }
                            });
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not valid JSON is reported by toasting the parser's
                        // message.
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    // For a non-200 HTTP status the body is closed unread and the status reason
                    // phrase is toasted.
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                }
            }
        });
    }

    /**
     * Fetches practice counts for the current txtId, using the same loading, toast and error
     * handling as loadTestBank.
     */
    public void loadTestIndex() {
        handler.sendEmptyMessage(0);
        String url = "https://app.exambank.example/V2/Test/testIndex?user_id="
                + AppSharePreferenceMgr.get(context, "user_id", "") + "&token="
                + AppSharePreferenceMgr.get(context, "token", "") + "&txt_id=" + txtId;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Log.i("url", url.replaceAll("token=[^&]*", "token=***"));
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
                        JSONObject object = new JSONObject(new String(
                                response.body().bytes(), "UTF-8"));
                        int code = object.optInt("code");
                        String msg = object.optString("msg");
                        Log.i("jsonObject", object.toString());
                        if (code == 200) {
                            JSONObject object_ = object.optJSONObject("data");
                            // Each value is read as a string and shown as-is; a missing key shows
                            // as "".
                            String total = object_.optString("total");
                            String correct = object_.optString("correct");
                            String testCount = object_.optString("testcount");
                            String secret = object_.optString("secret");
                            String test = object_.optString("test");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    totalCountView.setText(total);
                                    correctCountView.setText(correct);
                                    testCountView.setText(testCount);
                                    // The secret and test counts are wrapped in fixed text before
                                    // and after the number, while the first three counts are shown
                                    // bare.
                                    secretCountView.setText("已练习" + secret + "道");
                                    testedCountView.setText("已练习" + test + "道");
                                }
                            });
                        } else {
                            // On any other body code the message is toasted and the previous
                            // counts stay on screen.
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
     * The adapter wraps topics itself rather than a copy, and the view cache is sized so that up
     * to topics.size() off-screen rows can stay cached.
     */
    public void setupRecyclerView() {
        adapter = new MyAdapter(context, topics);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(topics.size());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new MyAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, AnswerSheetItem item) {
                // A tap only moves the highlight inside the adapter; the fragment's chapter
                // changes only when the dialog's confirm text is pressed.
                adapter.selectedPosition = position;
                // A full refresh is needed so that the previously highlighted row also redraws
                // with the unselected icon.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Lists chapters, shows a category header only on rows whose sectionTitle is non-empty, and
     * marks the row at selectedPosition with a different icon.
     */
    public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        Context context;
        List<AnswerSheetItem> items;
        /**
         * Defaults to 0; the fragment overwrites it with selectedIndex before the dialog is shown.
         */
        int selectedPosition;
        OnItemClickListener itemClickListener;
        OnItemLongClickListener itemLongClickListener;

        public MyAdapter(Context context, List<AnswerSheetItem> items) {
            this.context = context;
            this.items = items;
        }

        public void setOnItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
            this.itemLongClickListener = itemLongClickListener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_2_4, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Rows are recycled, so both branches must set visibility: a2 in A{a1,a2} has an empty
            // sectionTitle and hides its header and divider, while a1 shows "A".
            if (TextUtils.isEmpty(items.get(position).getSectionTitle())) {
                holder.titleView.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);
                holder.titleView.setText(items.get(position).getSectionTitle());
            }
            if (selectedPosition == position) {
                holder.iconView.setImageResource(R.drawable.ztrj_2_10);
            } else {
                holder.iconView.setImageResource(R.drawable.ztrj_2_9);
            }
            // The label shows the chapter's category name on every row, even rows whose header is
            // hidden.
            holder.labelView.setText(items.get(position).getSortAlias());
            holder.subtitleView.setText("— " + items.get(position).getTxtTitle() + " —");
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position, AnswerSheetItem item);
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(View view, int position, AnswerSheetItem item);
        }

        /**
         * As an inner class of MyAdapter, each holder reaches its adapter's listeners and items
         * through MyAdapter.this.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView titleView, subtitleView;
            CornerLabelView labelView;
            View divider;
            ImageView iconView;

            public ViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.textView1);
                labelView = (CornerLabelView) view.findViewById(R.id.textView2);
                subtitleView = (TextView) view.findViewById(R.id.textView3);
                divider = view.findViewById(R.id.view);
                iconView = (ImageView) view.findViewById(R.id.imageView);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is looked up at click time, so one set after the holders
                        // were created still receives clicks.
                        if (getAdapter().itemClickListener != null) {
                            int position = getAdapterPosition();
                            getAdapter().itemClickListener.onItemClick(v, position, getAdapter().items.get(getAdapterPosition()));
                        }
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (getAdapter().itemLongClickListener != null) {
                            int position = getAdapterPosition();
                            getAdapter().itemLongClickListener.onItemLongClick(v, position, getAdapter().items.get(getAdapterPosition()));
                        }
                        // Returning true consumes the long press, so no ordinary click follows it.
                        return true;
                    }
                });
            }

            final MyAdapter getAdapter() {
                return MyAdapter.this;
            }
        }
    }

    /**
     * Sizes the dialog window to the display's pixel width and height read at call time; for
     * example, a 1080×1920 display gives a 1080×1920 window.
     */
    public void setDialogSize(Dialog dialog) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = width;
        attributes.height = height;
        dialog.getWindow().setAttributes(attributes);
    }
}
