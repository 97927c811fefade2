/*
 * Shows the user's answer history as a paged list with pull-to-refresh and load-more.
 * BGARefreshLayout calls the two delegate methods, which set pageIndex and loadMode and call
 * loadRecords. Its OkHttp callback parses a page on a worker thread and sends it to handler, which
 * on the main thread replaces records for a refresh or appends to them for a load-more and ends
 * the matching spinner. totalCount from each reply decides when load-more stops, and a failed
 * load-more rolls pageIndex back. A server error code opens LoginActivity and calls
 * AppSharePreferenceMgr.clear.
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
import android.text.TextUtils;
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

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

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

//	历史页面
public class LSActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {
	
	Context context;
	RelativeLayout rootLayout;
	BGARefreshLayout refreshLayout;
	DefineBAGRefreshWithLoadView loadMoreView;
	RecyclerView recyclerView;
	
	MyAdapter adapter;
	
	Handler handler = new Handler();
	
	List<AnswerSheetItem> records = new ArrayList<>();
	
	String userId;
	String token;
	String requestUrl;
	/**
	 * Sent as num and divided into totalCount to find the last page.
	 */
	int pageSize = 10;
	/**
	 * The page requested next as p: reset to 1 by a refresh, raised by load-more and lowered again
	 * when that request fails.
	 */
	int pageIndex = 1;
	int loadMode = -1;		// 加载模式 1刷新 2加载
	/**
	 * Taken from the reply's top-level count on each successful load; 0 until the first reply
	 * arrives.
	 */
	int totalCount;		// 数据总数
	
	
	/**
	 * Treats the input as whole seconds and appends "000" to make milliseconds, e.g. "1600000000"
	 * becomes 1600000000000; a non-numeric value makes Long.parseLong throw NumberFormatException,
	 * and the text uses the device's default time zone.
	 */
	public static String formatTimestamp(String timestamp) {
		long millis = Long.parseLong(timestamp + "000");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//给定格式
		return dateFormat.format(millis);
	}
	
//----------------------------------------------------------------------------------------------
	@Override
	public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
		loadMoreView.updateLoadingMoreText("加载中...");
		loadMoreView.showLoadingMoreImg();
		
		// A refresh restarts from page 1; handler reads loadMode only when it processes a reply,
		// so setting it just after the call still tags this load.
		pageIndex = 1;
		loadRecords();
		loadMode = 1;
	}
	
	@Override
	public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
		// Integer division: with count 25 and pageSize 10 the limit is 2, so pages 2 and 3 are
		// fetched before this stops; with count 20 page 3 is still requested.
		if (pageIndex > totalCount/pageSize) {
			loadMoreView.updateLoadingMoreText("没有更多数据了");
			loadMoreView.hideLoadingMoreImg();
			// Message 2 ends the load-more state after 1000 ms, so the "no more data" text stays
			// visible for a second.
			handler.sendEmptyMessageDelayed(2, 1000);
			return true;
		}
		// Advances before the request so loadRecords asks for the next page; message 3 undoes this
		// if the request fails.
		pageIndex++;
		loadRecords();
		loadMode = 2;
		return true;
	}
	
//----------------------------------------------------------------------------------------------
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ls);
		
		// initData ends by starting a refresh, which needs the delegate and handler it sets up
		// first; initRecyclerView creates the adapter that message 0 notifies.
		initViews();
		initData();
		initListeners();
		initRecyclerView();
	}
	
	public void initViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		refreshLayout = (BGARefreshLayout) findViewById(R.id.bgaRefreshLayout);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
	}
	
	public void initData() {
		context = LSActivity.this;
		// Read once; every later request reuses these values.
		userId = (String) AppSharePreferenceMgr.get(LSActivity.this, "user_id", "");
		token = (String) AppSharePreferenceMgr.get(context, "token", "");
		requestUrl = "https://api.quizserver.example/V2/Test/learningRecord"
				+ "?user_id=" + userId + "&token=" + token + "&p=" + pageIndex + "&num=" + pageSize ;
		
		loadMoreView = new DefineBAGRefreshWithLoadView(context, true, true);
		refreshLayout.setRefreshViewHolder(loadMoreView);
		loadMoreView.updateLoadingMoreText("加载中...");
		// Makes the layout's pull and load-more gestures call the two delegate methods of this
		// activity.
		refreshLayout.setDelegate(this);
		
		
		// Created on the main thread, so reply data reaches records and the views there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 0:
						// A refresh clears records before adding, so page 1 replaces the list,
						// while a load-more appends its page; the spinner was usually already
						// ended by message 1, which onResponse sends first.
						if (loadMode == 1) {
							records.clear();
							refreshLayout.endRefreshing();
						} else {
							refreshLayout.endLoadingMore();
						}
						List<AnswerSheetItem> displayItems = (List<AnswerSheetItem>) msg.obj;
						records.addAll(displayItems);
						adapter.notifyDataSetChanged();
						break;
					case 1:
						// Sent at the start of every callback, success or failure, so the active
						// spinner ends even when parsing fails.
						if (loadMode == 1) {
							refreshLayout.endRefreshing();
						} else {
							refreshLayout.endLoadingMore();
						}
						break;
					case 2:
						refreshLayout.endLoadingMore();		// 结束加载状态
						break;
					case 3:
						// Every failed request ends here, so a failed load-more asks for the same page
						// again next time.
						if (loadMode == 2) {
							pageIndex--;
						}
						Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
						break;
					
					
					default:
						break;
				}
			}
		};
		
		// Starts the first load through the same refresh path as a pull gesture.
		refreshLayout.beginRefreshing();
	}
	
	public void initListeners() {
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void loadRecords() {		//（获取用户答题记录）
		// 按当前页码重新拼接请求地址
		requestUrl = "https://api.quizserver.example/V2/Test/learningRecord"
				+ "?user_id=" + userId + "&token=" + token + "&p=" + pageIndex + "&num=" + pageSize ;
		OkHttpClient httpClient = new OkHttpClient();
		Request request = new Request.Builder()
				.url(requestUrl)
				.get()
				.build();
		// 只记录接口地址，不记录 token
		Log.i("url", requestUrl.substring(0, requestUrl.indexOf('?')));
		// Callbacks run on OkHttp worker threads; parsed pages and errors go to handler as
		// messages 0 and 3.
		httpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				handler.sendEmptyMessage(1);
				handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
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
							// Stored for the load-more limit; optInt gives 0 when count is
							// missing, and then the next load-more stops at once because 1 > 0.
							totalCount = jsonObject.optInt("count");
							List<AnswerSheetItem> displayItems = new ArrayList<>();
							JSONArray jsonArray = jsonObject.optJSONArray("data");
							if ( jsonArray != null && jsonArray.length() > 0 ) {
								for (int i = 0; i < jsonArray.length(); i++) {
									AnswerSheetItem displayItem = new AnswerSheetItem();
									JSONObject jsonItem = jsonArray.optJSONObject(i);
									
									// Shadows the userId field inside this loop; it holds the
									// row's own user_id.
									String userId = jsonItem.optString("user_id");
									String subId = jsonItem.optString("sub_id");
									String dotime = jsonItem.optString("dotime");
									String aid = jsonItem.optString("aid");
									String subsFrom = jsonItem.optString("subs_from");
									String subTitle = jsonItem.optString("sub_title");
									String title = jsonItem.optString("title");
									String qid = jsonItem.optString("q_id");
									String answerNumber = jsonItem.optString("count");
									String correct = jsonItem.optString("testtrue");
									String wrong = jsonItem.optString("testfalse");
									String unanswered = jsonItem.optString("notdo");
									
									displayItem.setUserId(userId);
									displayItem.setSubId(subId);
									displayItem.setDoTime(dotime);
									displayItem.setAid(aid);
									displayItem.setSubsFrom(subsFrom);
									displayItem.setSubTitle(subTitle);
									displayItem.setTitle(title);
									displayItem.setQId(qid);
									displayItem.setCount(answerNumber);
									displayItem.setTestTrue(correct);
									displayItem.setTestFalse(wrong);
									displayItem.setNotDo(unanswered);
									
									// Rows with an empty sub_title or the text "null" are left
									// out, so a page can yield fewer than pageSize rows.
									if (!TextUtils.isEmpty(subTitle) && !subTitle.equals("null")) {
										displayItems.add(displayItem);
									}
								}
							}
							// Sent even when the list is empty, so a refresh with no rows still
							// clears records.
							handler.sendMessage(handler.obtainMessage(0, displayItems));
						} else {
							// A body code other than 200 shows msg, then opens LoginActivity with
							// position 1, finishes this screen and calls
							// AppSharePreferenceMgr.clear.
							handler.sendMessage(handler.obtainMessage(3, msg));
							Intent intent = new Intent(context, LoginActivity.class);
							intent.putExtra("position", 1);
							startActivity(intent);
							finish();
							AppSharePreferenceMgr.clear(context);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
					}
				} else {
					// For a non-200 HTTP status the body is closed unread and the reason phrase
					// goes to message 3.
					response.close();
					handler.sendMessage(handler.obtainMessage(3, response.message()));
				}
			}
		});
	}

//----------------------------------------------------------------------------------------------
	public void initRecyclerView() {
		adapter = new MyAdapter(context, records);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(linearLayoutManager);
		// Takes the list size at this moment; pages added later do not change the cache size.
		recyclerView.setItemViewCacheSize(records.size());
		recyclerView.setAdapter(adapter);
		
		// Opens DTActivity with position 2, the row's subs_from as form and sub_title as title;
		// records and the adapter's items are the same list, so position indexes either.
		adapter.setOnItemClickListener(new MyAdapter.ItemClickListener() {
			@Override
			public void onItemClick(View v, int position, AnswerSheetItem item) {
				Intent intent = new Intent(context, DTActivity.class);
				intent.putExtra("position", 2);
				intent.putExtra("form", records.get(position).getSubsFrom());
				intent.putExtra("q_id", records.get(position).getQId());
				intent.putExtra("aid", records.get(position).getAid());
				intent.putExtra("title", records.get(position).getSubTitle());
				startActivity(intent);
			}
		});
	}

//----------------------------------------------------------------------------------------------
	
	// 1、在LSActivity中初始化适配器数据
	public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>{
		
		Context context;
		List<AnswerSheetItem> items;
		/**
		 * Keeps the activity's list by reference, so appended pages appear after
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
		// - 常见事件 end-
		
		//	1、自定义ViewHolder
		public class ViewHolder extends RecyclerView.ViewHolder {
			TextView titleView;
			TextView correctView;
			TextView wrongView;
			TextView timeView;
			View divider;
			
			public ViewHolder(View view) {
				super(view);
				titleView = (TextView) view.findViewById(R.id.textView1);
				correctView = (TextView) view.findViewById(R.id.textView2);
				wrongView = (TextView) view.findViewById(R.id.textView3);
				timeView = (TextView) view.findViewById(R.id.textView4);
				divider = view.findViewById(R.id.view);
				
				
				// - 常见事件 -
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// NO_POSITION (-1) is returned while the holder is being removed or not
						// yet laid out; the check keeps items.get from receiving it.
						if (itemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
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
				// - 常见事件 end -
			}
		}
		
		//	2、加载布局
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			View view = layoutInflater.inflate(R.layout.list_2_9, parent, false);
			return new ViewHolder(view);
		}
		
		//	3、处理绑定数据
		@Override
		public void onBindViewHolder(ViewHolder holder, final int i /*i 代表当前item 显示的数据是第几个*/) {
			
			// sub_title is non-empty and not "null" here, because loadRecords drops other rows.
			holder.titleView.setText(items.get(i).getSubTitle());
			holder.correctView.setText("答对" + items.get(i).getTestTrue() + "题");
			holder.wrongView.setText("错误" + items.get(i).getTestFalse() + "题");
			holder.timeView.setText(formatTimestamp(items.get(i).getDoTime()));	// 时间毫秒转换
			// Hides the divider under the last row only: with 10 rows, i 9 hides it, and when a
			// load-more rebinds the rows the old last row shows it again.
			if (i+1 == items.size()) {
				holder.divider.setVisibility(View.GONE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}
		}
		
		// 4、 获取数据的数量
		@Override
		public int getItemCount() {
			return items.size();
		}
	}
}
