/*
 * Base class for the record-query fragments. It sends network requests through a RegistrationApi
 * and keeps one pending call per URL key. It routes each result back through onResponse or
 * onFailure by comparing the request URL with the constants below. Successful config, family and
 * hospital responses are written to the local DAOs and announced with refresh events. Record
 * queries become delayed EventCenter status events: 0 none, 1 found, 3 server error, 4 network
 * failure, or the server's own value for the history check. Subclasses set the id, family and card
 * fields before calling a request method, and they receive onRequestResult after each response
 * that is not handled elsewhere.
 */
package com.dalrolor.ui.activity.records;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.dao.DepartmentDao;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.HospitalDao;
import com.dalrolor.dao.MedicalCardDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.dialog.GsonHelper;
import com.dalrolor.common.tools.EventCenter;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.entities.Department;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.Hospital;
import com.dalrolor.entities.MedicalCard;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.MessageUtils;
import com.dalrolor.net.RegistrationApi;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.activity.user.FriendInfoActivity;
import com.dalrolor.ui.base.BaseFragment;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Passes itself as the callback to every request, so all results arrive in onFailure and
 * onResponse below.
 */
public abstract class BaseObtainRecordFragment extends BaseFragment implements HttpHelper.HttpCallback
{
	protected static final int REQUEST_CODE_ADD = 100;
	protected static final int REQUEST_CODE_EDIT = 101;
	protected static final int REQUEST_CODE_DELETE = 102;
	protected static final int REQUEST_CODE_SELECT = 103;

	protected static final String TAG = "ObtainRecordFragment";

	protected static final String CONFIG_URL = ApiUrls.getAllConfigInfo;

	protected static final String FAMILY_INFO_URL = ApiUrls.insertRelativeInfo;

	protected static final String FAMILIES_URL = ApiUrls.getAllRelativeInfo;

	protected static final String HOSPITALS_URL = ApiUrls.getAllCustomerHospital;

	protected static final String VERIFICATION_CODE_URL = ApiUrls.getRelativeMobileCode;

	protected static final String RECORD_URL = ApiUrls.submitMedicalRecord;

	protected static final String REMIND_URL = ApiUrls.reportRemind;

	protected static final String HISTORY_COUNT_URL = ApiUrls.getReportByBarcode;

	protected static final String RECORD_STATUS_URL = ApiUrls.getReportByMedicalCard;

	protected static final String RECORD_LIST_URL = ApiUrls.getReportByMobile;

	protected static final String EXIST_HISTORY_URL = ApiUrls.checkupByMobile;

	protected static final String CHECKUP_CODE_URL = ApiUrls.getCheckupMobileCode;

	protected String userId;

	protected Family family;

	protected String hospitalId;

	protected String departmentId;

	protected Hospital hospital;

	protected String idCard;

	protected String medicalCardNo;

	protected String mobile;

	protected CharSequence titles;

	/**
	 * Created once per fragment for the MEDICAL API type; every request method goes through this
	 * instance.
	 */
	protected RegistrationApi api = (RegistrationApi) new RequestBuilder<>().create(RequestBuilder.ApiType.MEDICAL);

	/**
	 * Bound to the Looper of the thread that constructs the fragment. It delays status events and
	 * posts the family refresh event.
	 */
	protected Handler handler2 = new Handler();

	/**
	 * Holds at most one pending call per URL key, since each request method cancels and replaces
	 * the call under its key. Entries are removed only by cancelRequest.
	 */
	private Map<String, Call> requests = new HashMap<String, Call>();

	/**
	 * Always builds a QueryRecordFragment and passes the values under the keys "label", "extra",
	 * "from", "hid" and "code_type".
	 */
	public static Fragment newInstance(CharSequence label, CharSequence extra, CharSequence from, String hid, CharSequence codeType)
	{
		Fragment fragment = new QueryRecordFragment();
		Bundle bundle = new Bundle();
		bundle.putCharSequence("label", label);
		bundle.putCharSequence("extra", extra);
		bundle.putCharSequence("from", from);
		bundle.putString("hid", hid);
		bundle.putCharSequence("code_type", codeType);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Cancels every stored call but leaves the entries in the map. If a canceled call still
	 * reports to onFailure, its isCanceled check stops a status 4 event.
	 */
	protected void cancelAllRequests()
	{
		Collection<Call> call = requests.values();
		for (Call httpCall : call)
		{
			if (!httpCall.isCanceled())
			{
				httpCall.cancel();
			}
		}
	}

	/**
	 * Does nothing for a key with no pending call. Removing the entry before cancelling means a
	 * later cancelAllRequests no longer sees this call.
	 */
	protected void cancelRequest(String url)
	{
		if (requests.containsKey(url))
		{
			Call call = requests.remove(url);
			if (!call.isCanceled())
			{
				call.cancel();
			}
		}
	}

	/**
	 * Unlike most request methods here, config, hospitals, record status, medical card and remind
	 * have no try/catch, so an exception from the api reaches the caller.
	 */
	protected void requestConfig()
	{
		cancelRequest(CONFIG_URL);
		Call call = api.requestMraidDetail(getActivity(), CONFIG_URL, this);
		requests.put(CONFIG_URL, call);
	}

	protected void requestVerificationCode()
	{
		Logger.d(TAG, "postGetVerification !");
		cancelRequest(VERIFICATION_CODE_URL);
		try
		{
			Call call = api.requestSmsCode(getActivity(), this, userId, hospitalId);
			requests.put(VERIFICATION_CODE_URL, call);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void requestCheckupCode()
	{
		Logger.d(TAG, "postGetVerificationnCheckup !");
		cancelRequest(CHECKUP_CODE_URL);
		try
		{
			Call call = api.requestMobileBinding(getActivity(), this, userId);
			requests.put(CHECKUP_CODE_URL, call);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The hospitalId and userId parameters shadow the fields, while family is still read from the
	 * fragment. The api call takes magnetic before password.
	 */
	protected void requestRecord(String hospitalId, String password, String magnetic, String verificationCode,
			String userId)
	{
		Logger.d(TAG, "post get record !");
		cancelRequest(RECORD_URL);
		try
		{
			Call call = api.requestRegistrationDetail(getActivity(), this, hospitalId, magnetic, password, family,
					verificationCode, userId);
			requests.put(RECORD_URL, call);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Families load through the same requestMraidDetail call as config, told apart only by URL.
	 */
	protected void requestCheckupFamilies()
	{
		cancelRequest(FAMILIES_URL);
		try
		{
			Call call = api.requestMraidDetail(getActivity(), FAMILIES_URL, this);
			requests.put(FAMILIES_URL, call);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void requestHospitals()
	{
		cancelRequest(HOSPITALS_URL);
		Call call = api.requestMraidDetail(getActivity(), HOSPITALS_URL, this);
		requests.put(HOSPITALS_URL, call);
	}

	protected void requestRecordList()
	{
		cancelRequest(RECORD_LIST_URL);
		try
		{
			Call call = api.submitRegistration(getActivity(), this, userId, hospitalId, departmentId, family,
					idCard);
			requests.put(RECORD_LIST_URL, call);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void requestExistHistory()
	{
		cancelRequest(EXIST_HISTORY_URL);
		try
		{
			Call call = api.confirmRegistration(getActivity(), this, userId, family, idCard);
			requests.put(EXIST_HISTORY_URL, call);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void requestHistoryCount()
	{
		cancelRequest(HISTORY_COUNT_URL);
		try
		{
			Call call = api.queryBarcodeInfo(getActivity(), this, userId, hospitalId, departmentId, family,
					medicalCardNo);
			requests.put(HISTORY_COUNT_URL, call);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void requestRecordStatus()
	{
		cancelRequest(RECORD_STATUS_URL);
		Call call = api.queryBarcodeReport(getActivity(), this, userId, hospitalId, departmentId, family, mobile);
		requests.put(RECORD_STATUS_URL, call);
	}

	/**
	 * Keyed by ApiUrls.getAllReport, which onResponse and onFailure both treat as a record query.
	 */
	protected void requestMedicalCard(String magnetic)
	{
		cancelRequest(ApiUrls.getAllReport);
		Call call = api.bindCid(getActivity(), this, family, magnetic);
		requests.put(ApiUrls.getAllReport, call);
	}

	/**
	 * Reads family.id, so family must be set before this is called.
	 */
	protected void requestRemind()
	{
		cancelRequest(REMIND_URL);
		Call call = api.queryRegistrationRecord(getActivity(), this, userId, hospitalId, departmentId, family.id);
		requests.put(REMIND_URL, call);
	}

	protected boolean isValidResponse(String response) throws IOException
	{
		return JsonParseUtil.isStatusOk(response);
	}

	protected JSONObject parseJson(String response)
	{
		return JsonParseUtil.parseObject(response);
	}

	/**
	 * Example: postStatusEvent(1, body) posts (1, body) to EventCenter 800 ms later on handler2's
	 * thread. onDestroy does not remove posts that are still pending.
	 */
	protected void postStatusEvent(final int status, final String message)
	{
		handler2.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				EventCenter.getDefault().post(status, message);
			}
		}, 800);
	}

	@Override
	public void onDestroy()
	{
		// Cancels pending calls before the base class tears the fragment down.
		cancelAllRequests();
		super.onDestroy();
	}

	@Override
	public void onFailure(Call call, IOException e)
	{
		// A branch matches only when the full URL string equals a constant exactly.
		String url = call.request().url().toString();
		// Only record queries turn a failure into status 4, and canceled calls are skipped.
		if (!call.isCanceled() && (url.equals(RECORD_URL) || url.equals(HISTORY_COUNT_URL) || url.equals(RECORD_LIST_URL)
				|| url.equals(EXIST_HISTORY_URL) || url.equals(RECORD_STATUS_URL) || url.equals(ApiUrls.getAllReport)))
		{
			postStatusEvent(4, null);
		}

		// The loading indicator is hidden on every failure, whatever the URL.
		hideLoading();
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException
	{
		Logger.d(TAG, " onResponse : " + response.toString());
		// Hidden before parsing, so it is gone even if a step below throws.
		hideLoading();
		// A response body can be read only once; every branch below uses this string.
		String body = response.body().string();
		Logger.d(TAG, " onResponse : " + body);
		String url = response.request().url().toString();
		// Needs both an HTTP success code and an ok status from JsonParseUtil; anything else falls
		// to the error branch.
		if (response.isSuccessful() && isValidResponse(body))
		{
			if (url.equals(CONFIG_URL))
			{
				saveConfigData(body);
				EventCenter.getDefault().postRefresh();
			}
			else if (url.equals(FAMILIES_URL))
			{
				// getActivity is null once the fragment is detached, and the DAOs need it as a
				// context.
				if (getActivity() != null)
				{
					saveFamilies(body);
					handler2.post(new Runnable()
					{
						@Override
						public void run()
						{
							Logger.d(TAG, "onResponse  URL_GET_FAMILIES");
							EventCenter.getDefault().postRefresh();
						}
					});
				}
			}
			else if (url.equals(FAMILY_INFO_URL))
			{
				// Expects a "data" object describing the new member. It is stored, then announced
				// with postFamily(true, item).
				JSONObject jsonObject = JsonParseUtil.parseObject(body);
				Family item = JsonParseUtil.parseFamilyMember(jsonObject.optJSONObject("data"));
				FamilyDao.saveFamily(getActivity(), item);
				EventCenter.getDefault().postFamily(true, item);
			}
			else if (url.equals(HOSPITALS_URL))
			{
				if (getActivity() != null)
				{
					List<Hospital> hospitals = GsonHelper.parseHospitals(body);
					Logger.d(TAG, " hospitals size : " + hospitals.size());
					// Removes the hospitals stored with state 0 before saving the fresh list.
					HospitalDao.deleteByState(getActivity(), 0, null);
					HospitalDao.saveAll(getActivity(), hospitals);
				}
			}
			else if (url.equals(VERIFICATION_CODE_URL))
			{
				// Code responses are only parsed here, with nothing kept; the caller learns of
				// them through onRequestResult.
				parseJson(body);
			}
			else if (url.equals(ApiUrls.getCheckupMobileCode))
			{
				parseJson(body);
			}
			else if (url.equals(RECORD_URL) || url.equals(HISTORY_COUNT_URL) || url.equals(RECORD_LIST_URL)
					|| url.equals(RECORD_STATUS_URL) || url.equals(ApiUrls.getAllReport))
			{
				// Example: {"count":3} gives status 1. A missing or zero count gives 0 through
				// optInt, so status 0 is posted, with the body as the message in both cases.
				int count = parseJson(body).optInt("count");
				boolean exsit = count > 0;
				if (exsit)
				{
					postStatusEvent(1, body);
				}
				else
				{
					postStatusEvent(0, body);
				}
				Logger.d(TAG, " exsit history : " + exsit);
			}
			else if (url.equals(EXIST_HISTORY_URL))
			{
				// The integer under "data" becomes the status itself, and no message is sent.
				int status = parseJson(body).optInt("data");
				Logger.d(TAG, " exsit history : " + status);
				postStatusEvent(status, null);
			}
			else if (url.equals(REMIND_URL))
			{
				MessageUtils.showMessage(body, R.string.toast_record_remaind_error);
			}
			// Called for every valid response, including URLs that no branch above matched.
			onRequestResult(true, url, "success");
		}
		else
		{
			// errMsg stays empty when the body is not a JSON object or has no "msg".
			String errMsg = "";
			JSONObject json = parseJson(body);
			if (json != null)
			{
				errMsg = json.optString("msg");
			}
			// When handleResponse returns true, none of the per-URL handling runs and
			// onRequestResult is not called.
			if (!handleResponse(body))
			{
				if (url.equals(CONFIG_URL) || url.equals(FAMILIES_URL))
				{
					if (TextUtils.isEmpty(errMsg))
					{
						Logger.d(TAG, " get the configuration error. ");
					}
					else
					{
						Logger.d(TAG, errMsg);
					}
				}
				else if (url.equals(FAMILY_INFO_URL))
				{
					MessageUtils.showMessage(body, R.string.toast_add_family_failure);
				}
				else if (url.equals(VERIFICATION_CODE_URL))
				{
					if (TextUtils.isEmpty(errMsg))
					{
						ToastHelper.showTextRes(getActivity(), R.string.toast_get_verication_code_error,
								Toast.LENGTH_SHORT);
					}
					else
					{
						showToast(getActivity(), errMsg, true);
					}
				}
				else if (url.equals(ApiUrls.getCheckupMobileCode))
				{
					if (TextUtils.isEmpty(errMsg))
					{
						ToastHelper.showTextRes(getActivity(), R.string.toast_get_verication_code_error,
								Toast.LENGTH_SHORT);
					}
					else
					{
						showToast(getActivity(), errMsg, true);
					}
				}
				else if (url.equals(RECORD_URL) || url.equals(HISTORY_COUNT_URL) || url.equals(RECORD_LIST_URL)
						|| url.equals(RECORD_STATUS_URL) || url.equals(ApiUrls.getAllReport))
				{
					// Record queries show the server message and post status 3 with the raw body.
					showToast(getActivity(), errMsg, true);
					postStatusEvent(3, body);
				}
				else if (url.equals(EXIST_HISTORY_URL))
				{
					if (!errMsg.contains("身份证"))
					{
					}
					// The history check also ends with status 3, followed by a toast of errMsg.
					postStatusEvent(3, body);
					ToastHelper.showText(getActivity(), errMsg, Toast.LENGTH_SHORT);
				}
				else if (url.equals(REMIND_URL))
				{
					MessageUtils.showMessage(body, R.string.toast_record_remaind_error);
				}
				// Reports every error response that handleResponse did not consume.
				onRequestResult(false, url, errMsg);
			}
		}
	}

	/**
	 * Hook for subclasses; url is the full request URL string and errMsg may be empty.
	 */
	protected abstract void onRequestResult(boolean statusOk, String url, String errMsg);

	protected UserInfo getCurrentUser()
	{
		// The current user is the stored row with state=0.
		return UserDao.queryUser(getActivity(), "state=0", null, false);
	}

	/**
	 * Synchronized on the fragment, like saveFamilies, so the two never interleave their
	 * delete-and-save of families. "data" must hold hospitalconfiglist, departmentlist and
	 * relativelist, because optJSONArray returns null for a missing key and length() is called on
	 * it directly.
	 */
	protected synchronized void saveConfigData(String body)
	{
		List<Hospital> hospitals = new ArrayList<Hospital>();
		List<Department> departments = new ArrayList<Department>();
		List<Family> families = new ArrayList<Family>();
		JSONObject json = parseJson(body);
		JSONObject data = json.optJSONObject("data");
		JSONArray timeArray = data.optJSONArray("hospitalconfiglist");
		for (int i = 0; i < timeArray.length(); i++)
		{
			Hospital hospital = JsonParseUtil.parseHospital(timeArray.optJSONObject(i));
			hospitals.add(hospital);
		}
		JSONArray dataArray = data.optJSONArray("departmentlist");
		for (int i = 0; i < dataArray.length(); i++)
		{
			Department department = JsonParseUtil.parseDepartment(dataArray.optJSONObject(i));
			departments.add(department);
		}
		JSONArray familyArray = data.optJSONArray("relativelist");
		for (int i = 0; i < familyArray.length(); i++)
		{
			Family family = JsonParseUtil.parseFamilyMember(familyArray.optJSONObject(i));
			families.add(family);
			// For each family, the stored cards whose subjection equals family.id are replaced by
			// the cards parsed from its medicalCardList. This happens before the family table
			// itself is replaced.
			List<MedicalCard> cards = MedicalCardDao.queryCards(getActivity(), "subjection=" + family.id, null,
					false);
			MedicalCardDao.deleteCards(getActivity(), cards);
			cards = JsonParseUtil.parseMedicalCards(family.medicalCardList, family.id);
			MedicalCardDao.saveCards(getActivity(), cards);
		}
		Logger.d(TAG, " hospitalName size : " + hospitals.size() + " departments : " + departments.size()
				+ " families size : " + families.size());
		// clear database
		HospitalDao.deleteAll(getActivity());
		DepartmentDao.deleteAll(getActivity());
		// Hospitals and departments are cleared in full, but only the current user's families are
		// deleted before the new lists are saved.
		UserInfo userInfo = getCurrentUser();
		List<Family> oldFamilies = FamilyDao.queryFamilies(getActivity(), "userID=" + userInfo.getUserId(), null, false);
		FamilyDao.deleteFamilies(getActivity(), oldFamilies);
		// save data
		HospitalDao.saveAll(getActivity(), hospitals);
		DepartmentDao.saveAll(getActivity(), departments);
		FamilyDao.saveFamilies(getActivity(), families);
	}

	/**
	 * Here "data" is a top-level array of members, not the relativelist inside an object as in
	 * saveConfigData.
	 */
	protected synchronized void saveFamilies(String body)
	{
		List<Family> families = new ArrayList<Family>();
		JSONObject json = parseJson(body);
		JSONArray dataArray = json.optJSONArray("data");
		for (int i = 0; i < dataArray.length(); i++)
		{
			Family family = JsonParseUtil.parseFamilyMember(dataArray.optJSONObject(i));
			families.add(family);
			List<MedicalCard> cards = MedicalCardDao.queryCards(getActivity(), "subjection=" + family.id, null,
					false);
			MedicalCardDao.deleteCards(getActivity(), cards);
			cards = JsonParseUtil.parseMedicalCards(family.medicalCardList, family.id);
			MedicalCardDao.saveCards(getActivity(), cards);
		}
		Logger.d(TAG, " families size : " + families.size());
		UserInfo userInfo = getCurrentUser();
		List<Family> oldFamilies = FamilyDao.queryFamilies(getActivity(), "userID=" + userInfo.getUserId(), null, false);
		FamilyDao.deleteFamilies(getActivity(), oldFamilies);
		FamilyDao.saveFamilies(getActivity(), families);
	}

	protected void saveHospitals(String body)
	{
		List<Hospital> hospitals = new ArrayList<Hospital>();
		JSONObject json = parseJson(body);
		// Expects "data" to be an array of hospital objects.
		JSONArray dataArray = json.optJSONArray("data");
		for (int i = 0; i < dataArray.length(); i++)
		{
			Hospital hospital = JsonParseUtil.parseHospital(dataArray.optJSONObject(i));
			hospitals.add(hospital);
			HospitalDao.deleteAll(getActivity());
			HospitalDao.saveAll(getActivity(), hospitals);
		}
	}

	/**
	 * 打开联系人
	 */
	protected void startFriendInfoActivity()
	{
		Intent intent = new Intent();
		intent.setClass(getActivity(), FriendInfoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// family must be set, and its id travels under the "id" extra. FLAG_ACTIVITY_SINGLE_TOP
		// reuses FriendInfoActivity if it is already on top.
		intent.putExtra("id", family.id);
		Logger.d(TAG, " start2FriendInfoActivity : " + family.id);
		startActivity(intent);
	}
}
