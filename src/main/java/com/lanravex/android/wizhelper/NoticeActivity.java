/*
 * Shows a paged list of notices fetched from the server and, on tap, one notice's full content.
 * onCreate puts a NoticeListFragment into R.id.fragment. That fragment asks for page 1 once its
 * views exist, then appends 10-item pages as the list is scrolled to its end, tracking progress in
 * loadedCount against the server's totalCount. Tapping a row hides the list and adds a
 * NoticeDetailFragment on the back stack. The detail fragment fetches the notice by seq and
 * renders its HTML in a WebView. Both fragments parse responses with the activity's shared gson,
 * and the Up button pops back to the list or closes the screen.
 */
package com.lanravex.android.wizhelper;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.support.DateFormatter;
import app.support.DialogUtils;
import app.support.HttpUtils.HttpCallback;
import app.support.HttpUtils.HttpMethod;
import app.support.HttpUtils.HttpRequest;
import app.support.HttpUtils.ResponseType;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class NoticeActivity extends AppCompatActivity {

	private static final Logger LOG = Logger.getLogger(NoticeActivity.class);
	/**
	 * Set in onCreate and read by the list fragment's click handler, which hides this instance
	 * when a detail is opened.
	 */
	NoticeListFragment listFragment;
	/**
	 * Dates in notice JSON must match this pattern, or parsing the list or detail response fails
	 * and the catch reports it as a failed fetch.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	WizHelperApplication app;
	Context context;

	/**
	 * Fetches one notice by its seq and shows its title, date and HTML body. The progress bar is
	 * shown when the request starts and hidden when the WebView reports full progress.
	 */
	public static class NoticeDetailFragment extends Fragment {
		View rootView;
		NoticeActivity activity;
		WizHelperApplication appContext;
		WebView webView;
		TextView titleView, dateView;
		ProgressBar progressBar;
		NoticeVo notice;

		/**
		 * The system recreates a fragment through its public no-argument constructor, so the
		 * notice's seq travels in the arguments.
		 */
		public NoticeDetailFragment() {
		}

		/**
		 * The seq is copied into the arguments because setupViews reads it from there and not from
		 * the notice field. A fragment rebuilt through the no-argument constructor has a null
		 * notice but the same arguments.
		 */
		public NoticeDetailFragment(NoticeVo notice) {
			this.notice = notice;
			Bundle arguments = new Bundle();
			arguments.putLong("seq", notice.getSeq());
			setArguments(arguments);
		}

		/**
		 * Posts the seq to noticeView.do and parses the response's "bean" member into a NoticeVo
		 * with the activity's gson. Both a network error and a parse error show the same alert.
		 */
		private void loadDetail(long seq) {
			LOG.debug("get view >> seq : " + seq);
			progressBar.setVisibility(View.VISIBLE);
			new HttpRequest()
					.setUrl(appContext.getServerInfo().getUrl(appContext,
							"/external/support/noticeView.do"))
					.setMethod(HttpMethod.POST)
					.setResponseType(ResponseType.GSON)
					.setCallbacksEnabled(true)
					.addParam("seq", String.valueOf(seq))
					.setCallback(new HttpCallback() {
						@Override
						public void onError(HttpRequest request) {
							LOG.debug("onFailure ");
							DialogUtils.showAlert(activity,
									R.string.noticeDetailFetchFailed);
						}

						@Override
						public void onSuccess(HttpRequest request, Object result) {
							LOG.debug("onSuccess");

							// The cast assumes the GSON response type yields a JsonObject; a
							// missing "bean" member makes get() return null and the catch below
							// reports the error as a failed fetch.
							JsonObject object = (JsonObject) result;

							try {
								NoticeVo vo = activity.gson.fromJson(object
										.get("bean").toString(), NoticeVo.class);
								titleView.setText(vo.getTitle());
								dateView.setText(DateFormatter.formatDate(
										DateFormat.MEDIUM,
										DateFormat.MEDIUM,
										vo.getCreateDate()));
								// With the "base64" encoding, the WebView decodes the content
								// string itself, so the server's content field is expected to be
								// base64-encoded HTML.
								webView.loadData(vo.getContent(),
										"text/html; charset=utf-8", "base64");

							} catch (Exception e) {
								LOG.error("", e);
								DialogUtils.showAlert(activity,
										R.string.noticeDetailFetchFailed);
							}
						}
					}).execute(getActivity());
		}

		private void setupViews() {
			titleView = (TextView) rootView.findViewById(R.id.title);
			dateView = (TextView) rootView.findViewById(R.id.date);
			webView = (WebView) rootView.findViewById(R.id.content);
			progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

			setupWebView();

			// Runs only after the views and WebView are set up, because the callback writes into
			// titleView, dateView and webView.
			loadDetail(getArguments().getLong("seq"));
		}

		private void setupWebView() {
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// Only the final value of 100 hides the bar, so it stays visible through
					// partial loads.
					if (newProgress == 100) {
						progressBar.setVisibility(View.GONE);
					}
				}
			});

			// Links inside the notice open in an external viewer
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true below stops the WebView from navigating itself. The link is
					// handed to whatever app handles ACTION_VIEW, and a missing handler is only
					// logged.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						LOG.error("no viewer for " + url, e);
					}
					return true;
				}
			});

			webView.getSettings().setDefaultTextEncodingName("UTF-8");
			webView.getSettings().setJavaScriptEnabled(true);

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.notice_detail, container,
					false);
			// The casts assume the host is NoticeActivity and the application class is
			// WizHelperApplication. The callbacks use activity for gson and for alerts.
			activity = (NoticeActivity) getActivity();
			appContext = (WizHelperApplication) getActivity()
					.getApplicationContext();

			setupViews();

			return rootView;
		}
	}

	/**
	 * New clears the current rows before adding the fetched page, and Append adds the page after
	 * the existing rows.
	 */
	static enum LoadMode {
		New, Append
	}

	@SuppressLint("ValidFragment")
	public static class NoticeListFragment extends Fragment {
		View rootView;
		NoticeActivity activity;
		WizHelperApplication appContext;
		SwipeRefreshLayout refreshLayout;
		ListView listView;
		List<NoticeVo> notices;
		NoticeAdapter adapter;
		int loadedCount, totalCount;

		private class NoticeAdapter extends ArrayAdapter<NoticeVo> {
			int layoutResId;

			public NoticeAdapter(Context context, int layoutResource,
					List<NoticeVo> objects) {
				super(context, layoutResource, objects);
				layoutResId = layoutResource;
			}

			public void clear() {
				super.clear();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reused rows are cast back to NoticeItemView. This holds because this adapter
				// only ever creates that view type.
				NoticeItemView ret = (NoticeItemView) convertView;

				if (ret == null) {
					ret = new NoticeItemView(getContext(), layoutResId);
				}

				NoticeVo vo = getItem(position);
				ret.titleView.setText(vo.getTitle());
				
				LOG.debug("vo >>>>>>>>>> " + vo.getCreateDate());

				ret.dateView.setText(DateFormatter.formatDateDefault(
						DateFormat.SHORT, vo.getCreateDate()));
					

				return ret;
			}

		}

		private class NoticeItemView extends LinearLayout {
			TextView titleView, dateView;

			public NoticeItemView(Context context, int layoutResId) {
				super(context);

				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// With attachToRoot true, the layout's views become children of this LinearLayout,
				// so the lookups below search them.
				View view = inflater.inflate(layoutResId, this, true);
				titleView = (TextView) view.findViewById(R.id.title);
				dateView = (TextView) view.findViewById(R.id.date);
			}
		}

		private void setupViews() {
			refreshLayout = (SwipeRefreshLayout) rootView
					.findViewById(R.id.noticeListRefresh);
			refreshLayout.setColorSchemeColors(android.graphics.Color.BLUE,
					android.graphics.Color.GREEN, android.graphics.Color.DKGRAY,
					android.graphics.Color.RED, android.graphics.Color.CYAN);
			// Disabling the layout turns off the pull-to-refresh gesture. The spinner is driven
			// only from code, as a loading indicator.
			refreshLayout.setEnabled(false);

			listView = (ListView) rootView.findViewById(R.id.listView);
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

				}
			});

			adapter = new NoticeAdapter(getActivity(), R.layout.notice_item,
					notices = new ArrayList<NoticeVo>());
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View view, int pos,
						long id) {
					NoticeVo vo = notices.get(pos);
					NoticeDetailFragment fragment = new NoticeDetailFragment(vo);
					// The list is hidden rather than replaced, so it keeps its rows and scroll
					// position. The back stack entry undoes both the hide and the add when back or
					// Up is pressed.
					getParentFragmentManager().beginTransaction()
							.hide(activity.listFragment)
							.add(R.id.fragment, fragment).addToBackStack(null)
							.commit();
				}
			});
			
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					// Fetch the next page of 10 once the end of the list is visible
					if(firstVisibleItem+visibleItemCount >= totalItemCount && totalItemCount > 0) {
						if(!refreshLayout.isRefreshing()) {
							// Example with totalCount 25: after two pages, 20 rows are visible at
							// the end, and 20 < 25, so loadedCount becomes 30 and page 3 is
							// requested. At 25 rows the test fails and paging stops.
							if((firstVisibleItem+visibleItemCount) < totalCount) {
								// Set at once, not posted, so the scroll callbacks that follow
								// before the post runs start no second request.
								refreshLayout.setRefreshing(true);
								loadedCount += 10;
								loadPage(LoadMode.Append, loadedCount / 10);
							}
						}	
					}
				}
			});
			
			// Matches the page 1 that onActivityCreated requests.
			loadedCount = 10;

		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Runs after onCreateView has built the views, so refreshLayout and adapter exist when the first
			// page is requested.
			loadPage(LoadMode.New, 1);
		}

		/**
		 * Posting defers the change to the layout's message queue instead of applying it at once.
		 */
		private void setRefreshing(final boolean refreshing) {
			refreshLayout.post(new Runnable() {
				@Override
				public void run() {
					refreshLayout.setRefreshing(refreshing);
				}
			});
		}

		/**
		 * Posts ipage to noticeList.do. On success, totalCount is always updated. The rows change
		 * only when totalCount > 0; a zero total leaves the current rows in place. Every path ends
		 * by clearing the spinner.
		 */
		private void loadPage(final LoadMode mode, int ipage) {
			setRefreshing(true);

			LOG.debug("get list >> ipage : " + ipage);
			new HttpRequest()
					.setUrl(appContext.getServerInfo().getUrl(appContext,
							"/external/support/noticeList.do"))
					.setMethod(HttpMethod.POST)
					.setResponseType(ResponseType.GSON)
					.setCallbacksEnabled(true)
					.addParam("ipage", String.valueOf(ipage))
					.setCallback(new HttpCallback() {
						@Override
						public void onError(HttpRequest request) {
							LOG.debug("onFailure ");
							DialogUtils.showAlert(activity,
									R.string.noticeFetchFailed);
							// The page that failed is asked for again on the next scroll.
							if (mode == LoadMode.Append)
								loadedCount -= 10;
							setRefreshing(false);
						}

						@Override
						public void onSuccess(HttpRequest request, Object result) {
							LOG.debug("onSuccess");

							JsonObject object = (JsonObject) result;

							try {
								// A missing "totalCount" or "list" member throws inside the try,
								// which reports the same failure as a network error.
								totalCount = object.get("totalCount").getAsInt();
								if(totalCount > 0) {
									// The old rows are cleared only after the new response is
									// read, so a failed refresh keeps what was shown.
									if(mode == LoadMode.New)
										notices.clear();
									
									NoticeVo[] vos = activity.gson.fromJson(
											object.get("list").toString(),
											NoticeVo[].class);
																
									LOG.debug("list >>>>>>> " + vos.length);
									for (NoticeVo vo : vos) {									
										notices.add(vo);
									}
								}
								
								adapter.notifyDataSetChanged();

							} catch (Exception e) {
								LOG.error("", e);
								DialogUtils.showAlert(activity,
										R.string.noticeFetchFailed);
							}

							setRefreshing(false);
						}
					}).execute(getActivity());
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			rootView = inflater
					.inflate(R.layout.notice_list, container, false);

			activity = (NoticeActivity) getActivity();
			appContext = (WizHelperApplication) getActivity()
					.getApplicationContext();

			setupViews();

			return rootView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (WizHelperApplication) getApplicationContext();
		context = this;

		setContentView(R.layout.activity_notice);

		// getSupportActionBar assumes the activity theme provides an action bar.
		getSupportActionBar().setSubtitle(R.string.noticeTitle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listFragment = new NoticeListFragment();

		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment, listFragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// A back stack entry means a detail is open, so back returns to the list; otherwise Up
			// leaves the screen.
			if (getSupportFragmentManager().getBackStackEntryCount() > 0)
				onBackPressed();
			else
				finish();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Gson fills these fields by matching JSON member names. createDate must follow the gson date
	 * pattern, seq is what the detail fragment requests, and content is the encoded HTML body.
	 */
	private class NoticeVo {
		private String content;
		private Date createDate;
		private int index;
		private String lang;
		private long seq;
		private String title;

		public String getContent() {
			return content;
		}

		public Date getCreateDate() {
			return createDate;
		}

		public int getIndex() {
			return index;
		}

		public String getLang() {
			return lang;
		}

		public long getSeq() {
			return seq;
		}

		public String getTitle() {
			return title;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public void setCreateDate(Date createDate) {
			this.createDate = createDate;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public void setLang(String lang) {
			this.lang = lang;
		}

		public void setSeq(long seq) {
			this.seq = seq;
		}

		public void setTitle(String title) {
			this.title = title;
		}
	}
}
