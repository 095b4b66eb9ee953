/*
 * Shows the detail of one exception indicator whose id comes from the "itemid" extra. onCreate
 * wires the tab clicks, reads the id and requests the detail. A successful body is parsed by
 * GsonHelper in a runnable posted via handler4, and its values are copied into the string fields
 * the tabs display. Until then those fields are null and the tabs show empty text. The first tab
 * shows the reference range and introduction, and each of the other four hides the range row and
 * shows one text.
 */
package com.dalrolor.ui.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.dialog.GsonHelper;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.entities.ExceptionIndicator;
import com.dalrolor.net.ApiClient;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 查看异常指标的详情
 */
public class ExceptionIndicatorActivity extends BaseActivity implements
		View.OnClickListener {

	private static String TAG = "ExceptionIndicatorActivity";
	private LinearLayout tabLayout, rangesLayout;
	/**
	 * Filled only after a successful parse; the reason, observation, advice and tips come from the
	 * indicator's "high" variants.
	 */
	private String itemId, projectName, compValue, introduction,
			abnormalReason, focusObservation, expertAdvice, healthTips;
	private ExceptionIndicator indicator;
	private TextView referenceRangesView, referenceContentView, projectTitleView;
	private ApiClient httpClient = (ApiClient) new RequestBuilder<>().build(RequestBuilder.ApiType.NONE);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exception_indicator);
		StringUtils.init(this);
		this.initViews();
		// The id must be read before loadDetail, which sends it as the request parameter.
		this.readItemId();
		this.loadDetail(this.itemId);
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		this.findViewById(R.id.tab_description).setOnClickListener(this);
		this.findViewById(R.id.tab_exception_reason).setOnClickListener(this);
		this.findViewById(R.id.tab_obtain_fouse).setOnClickListener(this);
		this.findViewById(R.id.tab_expert_suggestion).setOnClickListener(this);
		this.findViewById(R.id.tab_health_tips).setOnClickListener(this);
		this.tabLayout = (LinearLayout) this.findViewById(R.id.top_layout);
		this.rangesLayout = (LinearLayout) this.findViewById(R.id.layout_ranges);
		this.referenceRangesView = (TextView) this.findViewById(R.id.reference_ranges);
		this.referenceContentView = (TextView) this.findViewById(R.id.reference_contents);
		this.projectTitleView = (TextView) this.findViewById(R.id.textView2);
	}

	/**
	 * 读取传递过来的参数
	 */
	private void readItemId() {
		this.itemId = this.getIntent().getStringExtra("itemid");
	}

	/**
	 * 显示默认tab的内容
	 * @param index
	 */
	private void showTabContent(int index) {
		// Selects the first tab and fills range, introduction and project title; the title is set
		// only here, never on tab clicks.
		this.rangesLayout.setVisibility(View.VISIBLE);
		this.selectTab(0);
		this.referenceRangesView.setText(this.compValue);
		this.referenceContentView.setText(this.introduction);
		this.projectTitleView.setText(this.projectName);
	}

	/**
	 * 加载异常指标详情信息
	 * @param id
	 */
	private void loadDetail(String id) {
		// The returned call is not kept, so this request is not cancelled when the screen closes.
		this.httpClient.queryIndicatorDetail(this, id, new HttpHelper.HttpCallback() {
					@Override
					public void onFailure(Call call, IOException exception) {
						// A failure is only logged; the screen keeps its empty texts.
						Logger.debug(TAG, "----请求查询指标解读详情失败---"+ call.toString());
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						final String body = response.body().string();
						Logger.info(TAG, "---查询指标解读详情返回：---" + body);
						if (response.isSuccessful() && JsonParseUtil.isStatusOk(body)) {
							handler4.post(new Runnable() {
								@Override
								public void run() {
									try {
										// Parsing runs inside try, so a bad body prints its stack
										// trace and leaves the views as they were.
										indicator = GsonHelper.parseExceptionIndicator(body);
										if (indicator != null) {
											projectName = indicator.projectName;
											compValue = indicator.compValue;
											introduction = indicator.introduction;
											abnormalReason = indicator.highAbnormalReason;
											focusObservation = indicator.highFocusObservation;
											expertAdvice = indicator.highExpertAdvice;
											healthTips = indicator.highHealthyTips;
											showTabContent(0);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else if(!showCrowdedOfflineIfNeeded(body)){
							// When parsing yields null the toast text is "", and
							// showCrowdedOfflineIfNeeded returning true suppresses the toast.
							JSONObject object = JsonParseUtil.parseObject(body);
							String msg = object != null ? object.optString("msg") : "";
							ToastHelper.showText(ExceptionIndicatorActivity.this, msg,Toast.LENGTH_SHORT);
						}
					}
				});
	}

	/**
	 * 选择tab
	 * @param index
	 */
	private void selectTab(int index) {
		// Tabs are the children of top_layout in click order. An index at or beyond the child
		// count changes nothing, e.g. index 5 with five tabs.
		int tabs = this.tabLayout.getChildCount();
		if (index < tabs) {
			for (int i = 0; i < tabs; i++) {
				View view = this.tabLayout.getChildAt(i);
				if (i == index) {
					view.setSelected(true);
				} else {
					view.setSelected(false);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The first tab restores the range row that the other tabs hide and shows compValue again.
		switch (v.getId()) {
		case R.id.tab_description:
			this.rangesLayout.setVisibility(View.VISIBLE);
			this.selectTab(0);
			this.referenceRangesView.setText(this.compValue);
			this.referenceContentView.setText(this.introduction);
			break;
		case R.id.tab_exception_reason:
			this.selectTab(1);
			this.rangesLayout.setVisibility(View.GONE);
			this.referenceContentView.setText(this.abnormalReason);
			break;
		case R.id.tab_obtain_fouse:
			this.selectTab(2);
			this.rangesLayout.setVisibility(View.GONE);
			this.referenceContentView.setText(this.focusObservation);
			break;
		case R.id.tab_expert_suggestion:
			this.selectTab(3);
			this.rangesLayout.setVisibility(View.GONE);
			this.referenceContentView.setText(this.expertAdvice);
			break;
		case R.id.tab_health_tips:
			this.selectTab(4);
			this.rangesLayout.setVisibility(View.GONE);
			this.referenceContentView.setText(this.healthTips);
			break;
		}
	}
}
