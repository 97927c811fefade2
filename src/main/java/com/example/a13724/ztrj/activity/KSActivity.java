/*
 * Shows an exam's list of question sets and lets the user expand a row or open one for answering.
 * onCreate wires the views, registers a receiver for the "back" broadcast and starts
 * loadQuestions. Its OkHttp callback parses the reply on a worker thread and reaches the main
 * thread through handler messages 0 to 2 or posted runnables. questionList is shared with
 * MyAdapter and is cleared and refilled on the main thread before notifyDataSetChanged. The "fy"
 * extra picks both the endpoint and which JSON field becomes each row's title.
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

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.model.AnswerSheetItem;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//	考试页面
public class KSActivity extends BaseActivity{
	
	Context context;
	RelativeLayout rootLayout;
	TextView titleView;
	RecyclerView recyclerView;
	
	MyAdapter adapter;
	BackReceiver backReceiver;
	
	/**
	 * Replaced in initData by a handler that understands messages 0 to 2; a plain Handler does
	 * nothing with messages, so loads must start only after that replacement.
	 */
	Handler handler = new Handler();
	
	List<AnswerSheetItem> questionList = new ArrayList<>();
	
	String userId;
	String token;
	String txtId;
	/**
	 * Rebuilt by each loadQuestions call; it carries user_id and token in its query, which is why
	 * only the part before '?' is logged.
	 */
	String requestUrl;
	
	
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ks);
		
		// Order matters: initData writes titleView, so initViews must run first, and initData
		// starts the first load before initRecyclerView creates the adapter that the reply
		// handling uses.
		initViews();
		initData();
		initListeners();
		initRecyclerView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in initData, so the receiver lives exactly as long
		// as the activity.
		unregisterReceiver(backReceiver);
	}
	
	public void initViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		titleView = (TextView) findViewById(R.id.textView);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
	}
	
	public void initData() {
		context = KSActivity.this;
		
		backReceiver = new BackReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("back");
		// Registered without a Handler, so onReceive runs on the main thread and may clear
		// questionList directly.
		registerReceiver(backReceiver, intentFilter);
		
		// Kept in a field because every loadQuestions call, including reloads from BackReceiver,
		// sends it as txt_id.
		txtId =  getIntent().getStringExtra("txt_id");
		
		// Created on the main thread in onCreate, so handleMessage runs there: 0 calls
		// showLoading, 1 calls hideLoading, 2 shows msg.obj as a short toast.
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
					default:
						break;
				}
			}
		};
		
		// A missing extra gives 0, which takes the else branch, so any value other than 1 is
		// treated as a chapter exam.
		int fy = getIntent().getIntExtra("fy", 0);
		if (fy == 1) {		// - fy（1模拟考试，2章节考试） -
			titleView.setText("模拟考试");
			loadQuestions(1);
		}else {
			titleView.setText("章节考试");
			loadQuestions(2);
		}
	}
	
	public void initListeners() {
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void initRecyclerView() {
		adapter = new MyAdapter(context, questionList);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(linearLayoutManager);
		// Takes the list size at this moment; rows added later by loadQuestions do not change the
		// cache size.
		recyclerView.setItemViewCacheSize(questionList.size());
		recyclerView.setAdapter(adapter);
	}
	
	
	
	// --------------------------------------------------------------------------------
	public class BackReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Clears and notifies first so the old rows disappear while the new request is in
			// flight.
			questionList.clear();
			adapter.notifyDataSetChanged();
			
			// The broadcast's own fy picks the endpoint, and a missing extra gives 0, which
			// loadQuestions treats like 2; the title field in the reply is still chosen from the
			// activity's launch intent.
			int fy = intent.getIntExtra("fy", 0);
			loadQuestions(fy);
		}
	}
	// --------------------------------------------------------------------------------
	
	// 1、获取题目信息
	public void loadQuestions(int fy) {
		// Message 0 shows the loading state; both callbacks send 1 before anything else, so it is
		// hidden however the call ends.
		handler.sendEmptyMessage(0);
		userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
		token = (String) AppSharePreferenceMgr.get(context, "token", "");
		// fy 1 uses the testListSecret endpoint; every other value uses testList.
		if (fy == 1){
			requestUrl = "https://api.quizserver.example/V2/Test/testListSecret"
					+ "?user_id=" + userId + "&token=" + token + "&txt_id=" + txtId ;
		} else {
			requestUrl = "https://api.quizserver.example/V2/Test/testList"
					+ "?user_id=" + userId + "&token=" + token + "&txt_id=" + txtId ;
		}
		OkHttpClient httpClient = new OkHttpClient();
		Request request = new Request.Builder()
				.url(requestUrl)
				.get()
				.build();
		// 只记录接口地址，不记录 token
		Log.i("url", requestUrl.substring(0, requestUrl.indexOf('?')));
		// enqueue runs the call on OkHttp worker threads, so the callbacks below reach the UI
		// through handler instead of touching views.
		httpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				handler.sendEmptyMessage(1);
				handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
			}
			
			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				handler.sendEmptyMessage(1);
				// Only HTTP 200 is parsed; any other status closes the response and toasts its
				// reason phrase.
				if (response.code() == 200) {
					try {
						JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
						// optInt gives 0 when code is absent, so such a body takes the login
						// branch.
						int code = jsonObject.optInt("code");
						String msg = jsonObject.optString("msg");
						Log.i("jsonObject", jsonObject.toString());
						
						if (code == 200) {
							// The reply is parsed into a list of its own, which replaces the
							// questions on the main thread instead of being appended to them.
							final List<AnswerSheetItem> rows = new ArrayList<>();
							JSONArray jsonArray = jsonObject.optJSONArray("data");
							// A missing or empty data array leaves rows empty, which still clears
							// the displayed list below.
							if (jsonArray != null && jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									AnswerSheetItem displayItem = new AnswerSheetItem();
									JSONObject jsonItem = jsonArray.optJSONObject(i);
									
									String subId = jsonItem.optString("sub_id");
									String subCont = jsonItem.optString("sub_cont");
									String qid = jsonItem.optString("q_id");
									String aid = jsonItem.optString("aid");
									String from = jsonItem.optString("form");
									
									displayItem.setSubId(subId);
									displayItem.setSubCont(subCont);
									displayItem.setQId(qid);
									displayItem.setAid(aid);
									displayItem.setForm(from);
									
									// Read from the activity's launch intent for every row, not
									// from the fy passed to loadQuestions: 1 takes title, anything
									// else sub_title.
									int fy = getIntent().getIntExtra("fy", 0);
									if (fy == 1) {		// - fy（1模拟考试，2章节考试） -
										adapter.displayMode = 1;
										String title = jsonItem.optString("title");
										displayItem.setTitle(title);
									} else {
										adapter.displayMode = 2;
										String subTitle = jsonItem.optString("sub_title");
										displayItem.setTitle(subTitle);
									}
									
									rows.add(displayItem);
								}
							}
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									questionList.clear();
									questionList.addAll(rows);
									adapter.notifyDataSetChanged();
								}
							});
						} else {
							// Any body code other than 200 shows msg, then on the main thread
							// opens LoginActivity with position 1, finishes this screen and calls
							// AppSharePreferenceMgr.clear.
							handler.sendMessage(handler.obtainMessage(2, msg));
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
						// A body that is not valid JSON lands here; the loading state was already
						// hidden by message 1.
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
	
	// --------------------------------------------------------------------------------
	// 适配器
	public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
		
		Context context;
		List<AnswerSheetItem> items;
		
		/**
		 * Keeps the caller's list reference, so the activity's clear and addAll appear here after
		 * notifyDataSetChanged.
		 */
		public MyAdapter(Context context, List<AnswerSheetItem> items) {
			this.context = context;
			this.items = items;
		}
		
		// - 常见事件 -
		ItemClickListener itemClickListener;
		ItemLongClickListener itemLongClickListener;
		
		public interface ItemClickListener {
			void onItemClick(View view, int position, AnswerSheetItem item);
		}
		
		public interface ItemLongClickListener {
			public void onItemLongClick(View view, int position, AnswerSheetItem item);
		}
		
		public void setOnItemClickListener(ItemClickListener listener) {
			this.itemClickListener = listener;
		}
		
		public void setOnItemLongClickListener(ItemLongClickListener listener) {
			this.itemLongClickListener = listener;
		}
		// - 常见事件 end -
		
		// 1 模拟考试, 2 章节考试
		int displayMode;
		
		// 2.1、自定义ViewHolder
		public class ViewHolder extends RecyclerView.ViewHolder {
			
			TextView titleView;
			LinearLayout expandArea;
			
			LinearLayout detailPanel;
			ImageView arrowView;
			Button actionButton;
			
			/**
			 * Click handlers are attached once per holder and look up the row with
			 * getAdapterPosition at click time, so they follow the holder when it is rebound.
			 */
			public ViewHolder(View view) {
				super(view);
				titleView = (TextView) view.findViewById(R.id.textView);
				expandArea = (LinearLayout) view.findViewById(R.id.linearLayout1);
				detailPanel = (LinearLayout) view.findViewById(R.id.linearLayout2);
				arrowView = (ImageView) view.findViewById(R.id.imageView);
				actionButton = (Button) view.findViewById(R.id.button);
				
				// - 常见事件 -
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (itemClickListener != null) {
							itemClickListener.onItemClick(v, getAdapterPosition(), items.get(getAdapterPosition()));
						}
					}
				});
				
				view.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (itemLongClickListener != null) {
							itemLongClickListener.onItemLongClick(v, getAdapterPosition(), items.get(getAdapterPosition()));
						}
						return true;
					}
				});
				// ---------------------------
			}
		}
		
		// 2.2、加载布局
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			// attachToRoot is false: RecyclerView adds the view itself, while parent still
			// supplies the layout params.
			View view = layoutInflater.inflate(R.layout.list_2_5, parent, false);
			return new ViewHolder(view);
		}
		
		// 2.3、处理绑定数据
		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position /*position 代表当前item 显示的数据是第几个*/ ) {
			
			holder.titleView.setText(items.get(position).getTitle());
			// A holder may come back for another item, so each bind starts collapsed.
			holder.arrowView.setImageResource(R.drawable.ztrj_2_12);
			holder.detailPanel.setVisibility(View.GONE);
			// Flips the detail panel between GONE and VISIBLE and swaps the arrow drawable to
			// match; the listener is replaced on every bind so it refers to this holder's views.
			holder.expandArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder.detailPanel.getVisibility() == View.GONE) {
						holder.arrowView.setImageResource(R.drawable.ztrj_2_11);
						holder.detailPanel.setVisibility(View.VISIBLE);
					} else {
						holder.arrowView.setImageResource(R.drawable.ztrj_2_12);
						holder.detailPanel.setVisibility(View.GONE);
					}
				}
			});
			
			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens DTActivity for the row bound at this position, passing position 1 plus
					// that row's form, q_id, aid and title.
					Intent intentDTActivity = new Intent(context, DTActivity.class);
					intentDTActivity.putExtra("position", 1);
					intentDTActivity.putExtra("form", items.get(position).getForm());
					intentDTActivity.putExtra("q_id", items.get(position).getQId());
					intentDTActivity.putExtra("aid", items.get(position).getAid());
					intentDTActivity.putExtra("title", items.get(position).getTitle());
					context.startActivity(intentDTActivity);
				}
			});
		}
		
		// 2.4、获取数据的数量
		@Override
		public int getItemCount() {
			return items.size();
		}
	}
	// 适配器 end  ----------------------------------------------------------------------------------------------
	
}
