/*
 * Shows the medical cards stored locally for one family member and lets the user add cards, save
 * edited ones and delete them. The member id arrives as the intent's "extra" string, and loadCards
 * reads the matching MedicalCardDao rows into cards, which backs MyCardAdapter. Tapping the add
 * row opens a type picker. addCardOfType then checks the per-type limit of three and launches an
 * entry screen under a request code, and onActivityResult sends that screen's result through
 * familyApi.saveCard. A successful save reply replaces the member's stored family row and cards
 * with the server's copy, while a successful delete removes the one local card; both then post to
 * handler4 to refill cards, refresh the list and notify FamilyChangeNotifier.
 */
package com.dalrolor.ui.activity.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.dao.UserDao;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.MedicalCardDao;
import com.dalrolor.common.log.LogUtil;
import com.dalrolor.common.helper.FamilyChangeNotifier;
import com.dalrolor.common.utils.ActivityUtils;
import com.dalrolor.common.utils.ListViewUtils;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.net.FamilyApi;
import com.dalrolor.entities.MedicalCard;
import com.dalrolor.entities.Family;
import com.dalrolor.ui.MyApplication;
import com.dalrolor.ui.adapter.MyCardAdapter;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the add row and OnItemLongClickListener for the card list;
 * initViews registers the activity itself for both.
 */
public class MyCardActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * Log tag for every LogUtil call in the activity, including those made inside the HTTP
	 * callbacks.
	 */
	private final static String TAG18 = "MyCardActivity";

	/**
	 * Returns the display width in pixels from the context's resources; showDeleteDialog sizes its
	 * dialog to 75% of it.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	private ListView listView;
	private LinearLayout addCardLayout;
	private MyCardAdapter cardAdapter;
	/**
	 * The member's cards. loadCards assigns this list once; later refreshes clear and refill the
	 * same object in place and re-set cardAdapter, which was constructed from it.
	 */
	private List<MedicalCard> cards;
	private String tempValue;
	/**
	 * Numeric card type sent to the server: 1, 2, 3 or 4. It is set from the picker position in
	 * addCardOfType and set again in each onActivityResult branch before saveCard, because those
	 * branches read no type from the returned Intent.
	 */
	private int cardType;
	/**
	 * The card type picker, kept so the item click and onDestroy can dismiss it.
	 */
	private AlertDialog cardListDialog;
	/**
	 * The delete confirmation dialog shown most recently; onDestroy dismisses it if it is still
	 * showing.
	 */
	private Dialog dialog;
	/**
	 * Member id from the intent's "extra" string. It is used escaped in local queries and passed
	 * unchanged to saveCard.
	 */
	private String familyId;
	/**
	 * Local record for familyId. Its id feeds the card-count queries, the card-replace queries and
	 * deleteCard. Each save success handler replaces it with the server's parsed member.
	 */
	private Family family;
	/**
	 * Labels for the picker. onCreate replaces this list with getCardTypeList; until then it is
	 * empty.
	 */
	private List<String> cardTypeList = new ArrayList<String>();
	private AlertDialog.Builder dialogBuilder;
	public View deleteDialogView;
	public LayoutInflater inflater;
	/**
	 * Built once per activity instance from RequestBuilder for the FAMILY api type; every save and
	 * delete request in the activity goes through it.
	 */
	private FamilyApi familyApi = new RequestBuilder<FamilyApi>()
			.build(RequestBuilder.ApiType.FAMILY);
	public View lineView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: initViews must run before loadCards, which sets the adapter on listView,
		// and initData must run before loadCards, which filters by familyId.
		setContentView(R.layout.activity_mycard);
		ActivityUtils.setup(this);
		initViews();
		initData();
		loadCards();
		// cardTypeList is filled only here, so the picker, opened later from the add row, shows
		// the four labels.
		cardTypeList = getCardTypeList();
		super.onCreate(savedInstanceState);
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.listview);
		addCardLayout = (LinearLayout) findViewById(R.id.addcard_layout);
		lineView = (View) findViewById(R.id.view_line);
		addCardLayout.setOnClickListener(this);
		listView.setOnItemLongClickListener(this);
		inflater = LayoutInflater.from(this);
	}

	private void initData() {
		// A missing extra gives null, and String.valueOf then turns it into the text "null" in
		// both this query and loadCards.
		familyId = getIntent().getStringExtra("extra");
		// Looks up the member row by familyid, quoting the id as an SQL string literal through
		// sqlEscapeString.
		family = FamilyDao.queryOne(this, "familyid="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(familyId)), null,
				false);
	}

	/**
	 * Picker labels in display order. addCardOfType compares against these same strings to map
	 * position 0 to type 2, 1 to type 1, 2 to type 3 and 3 to type 4.
	 */
	String[] cardTypeNames = { "社保卡", "就诊卡", "健康卡", "市民卡" };

	/**
	 * Copies the first four cardTypeNames entries into a new list, so it relies on the array
	 * holding at least four labels.
	 */
	private ArrayList<String> getCardTypeList() {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			list.add(cardTypeNames[i]);
		}
		return list;
	}

	/**
	 * Rebuilds the list from the local database. It finds the user row with state=0, loads the
	 * cards whose userID matches that user and whose subjection equals the escaped familyId, and
	 * sets a new MyCardAdapter over them.
	 */
	private void loadCards() {
		// getId is called on the queryOne result directly, so this step needs a user row with
		// state=0 to exist.
		String userid = UserDao.queryOne(MyApplication.getAppContext(),
				"state=0", null, false).getId();
		cards = MedicalCardDao.queryList(this, "userID=" + userid
				+ " AND subjection="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(familyId)), null, false);
		cardAdapter = new MyCardAdapter(this, cards);
		listView.setAdapter(cardAdapter);
		int count = cards.size();

		// Hands the list to ListViewUtils.adjust after the adapter is set; each refresh path
		// repeats this call after its own setAdapter.
		resetListScroll(listView, cardAdapter, count);
	}

	/**
	 * Passes the given list to ListViewUtils.adjust with both numeric arguments 0.
	 */
	private void resetListScroll(ListView listView, MyCardAdapter adapter,
			int count) {
		ListViewUtils.adjust(listView ,0,0);
	}

	@Override
	public void onClick(View v) {
		// Only the add row registers this listener, so other ids fall through with no action.
		switch (v.getId()) {
		case R.id.addcard_layout:
			showAddCardDialog();
			break;
		}
	}

	/**
	 * Inflates dialog_card_list, fills its list with the type labels and shows it as an
	 * AlertDialog. A click on a row dismisses the dialog and hands the row position to
	 * addCardOfType.
	 */
	private void showAddCardDialog() {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.dialog_card_list, null);
		ListView listView = (ListView) view.findViewById(R.id.list);
		// This local listView shadows the field; only the dialog's list gets the picker adapter.
		listView.setAdapter(new CardTypeAdapter(this, cardTypeList));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (cardListDialog != null) {
					cardListDialog.dismiss();
				}
				addCardOfType(position);
			}
		});
		// Each call makes a new builder and dialog, and cardListDialog keeps only the latest one.
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(view);
		cardListDialog = dialogBuilder.create();
		cardListDialog.show();
	}

	/**
	 * Maps the picked position to cardType, counts the member's stored cards of that type, then
	 * either opens the matching entry screen or shows a limit toast. Example: position 0 sets type
	 * 2. With two type-2 rows stored, 2 < 3, so Add2InsuranceCardActivity opens under request
	 * 50020 with extra "2"; with three rows stored, the toast shows instead.
	 */
	private void addCardOfType(int position) {
		// The item click has already dismissed the picker; this call acts only if the picker is
		// somehow still showing.
		dismissCardDialog();
		// A position outside 0 to 3 would throw ArrayIndexOutOfBoundsException here; the picker
		// offers only four rows.
		if (cardTypeNames[position].equals("社保卡")) {
			cardType = 2;
		} else if (cardTypeNames[position].equals("就诊卡")) {
			cardType = 1;
		} else if (cardTypeNames[position].equals("健康卡")) {
			cardType = 3;
		} else if (cardTypeNames[position].equals("市民卡")) {
			cardType = 4;
		}

		// The count query uses family.id unquoted and the type just chosen, so each type has its
		// own limit of three cards for this member.
		if (cardTypeNames[position].equals("社保卡")) {
			List<MedicalCard> list = MedicalCardDao.queryList(this,
					"subjection=" + family.id + " AND cardtype=" + cardType,
					null, false);
			if (list.size() < 3) {
				// Request code 50020 tells onActivityResult to add a type-2 card; the extra
				// carries the type as text.
				startActivityForExtra(Add2InsuranceCardActivity.class, 50020,
						cardType + "");
			} else {
				ToastHelper.showText(this, "社保卡最多添加三张", Toast.LENGTH_SHORT);
			}

		} else if (cardTypeNames[position].equals("就诊卡")) {
			List<MedicalCard> list = MedicalCardDao.queryList(this,
					"subjection=" + family.id + " AND cardtype=" + cardType,
					null, false);
			if (list.size() < 3) {
				// Type 1 has its own entry screen, which returns hospital fields; its result is
				// handled under 50023.
				startActivityForExtra(AddMedicalcardActivity.class, 50023,
						cardType + "");
			} else {
				ToastHelper.showText(this, "就诊卡最多添加三张", Toast.LENGTH_SHORT);
			}

		} else if (cardTypeNames[position].equals("健康卡")) {

			List<MedicalCard> list = MedicalCardDao.queryList(this,
					"subjection=" + family.id + " AND cardtype=" + cardType,
					null, false);
			if (list.size() < 3) {

				// Types 3 and 4 reuse the type-2 entry screen; only the request code (50021 or
				// 50022) and the extra differ.
				startActivityForExtra(Add2InsuranceCardActivity.class, 50021,
						cardType + "");
			} else {
				ToastHelper.showText(this, "健康卡最多添加三张", Toast.LENGTH_SHORT);
			}
		} else if (cardTypeNames[position].equals("市民卡")) {
			List<MedicalCard> list = MedicalCardDao.queryList(this,
					"subjection=" + family.id + " AND cardtype=" + cardType,
					null, false);
			if (list.size() < 3) {

				startActivityForExtra(Add2InsuranceCardActivity.class, 50022,
						cardType + "");
			} else {
				ToastHelper.showText(this, "市民卡最多添加三张", Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Dismisses the picker only if it exists and is showing; addCardOfType and onDestroy both rely
	 * on it.
	 */
	private void dismissCardDialog() {
		if (cardListDialog != null && cardListDialog.isShowing()) {
			cardListDialog.dismiss();
		}
	}

	/**
	 * Closes the card type and delete dialogs so their windows are not left attached to a
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		dismissCardDialog();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50020 adds a type-2 card. The entry screen's "result" becomes the card value and
		// "mCurAreaID" the area argument. The third argument is empty here, where the edit
		// branches pass pkcard.
		if (requestCode == 50020 && resultCode == RESULT_OK) {
			String ss = data.getStringExtra("result");

			String ss3 = data.getStringExtra("mCurAreaID");
			cardType = 2;
			// saveCard runs asynchronously, and the callback below handles the reply. On failure
			// this branch only logs, so the user sees no message.
			familyApi.saveCard(this, familyId, "", cardType + "", ss, "", "",
					ss3, new HttpHelper.HttpCallback() {
						@Override
						public void onFailure(okhttp3.Call call, IOException e) {
							LogUtil.log(TAG18, "增加社保卡失败");
						}

						@Override
						public void onResponse(okhttp3.Call call,
								okhttp3.Response response) throws IOException {
							// The body is read once into str, which is logged, parsed and also
							// passed to showCrowdedOfflineIfNeeded.
							final String str = response.body().string();
							LogUtil.log(TAG18, "xx新增社保卡返回xx" + str);
							try {

								final JSONObject jsonObject = new JSONObject(
										str);
								// Status "0" means success. getString throws JSONException when
								// the key is absent, and the catch below only prints it.
								if (jsonObject.getString("status").equals("0")) {
									ToastHelper.showText(
											MyCardActivity.this, "添加社保卡成功",
											Toast.LENGTH_SHORT);
									// "data" holds the member record along with its "cardlist". If
									// "data" is absent, temp is null and an exception follows,
									// which this branch's catch (Exception) absorbs.
									JSONObject temp = jsonObject.optJSONObject("data");
									final Family family = JsonParseUtil.parseFamilyMember(temp);
									// The parsed member takes the userId of the record loaded in
									// initData before it replaces the field and is saved, so the
									// stored row keeps its local userId.
									Family temp4Family = MyCardActivity.this.family;
									family.userId=temp4Family.userId;
									MyCardActivity.this.family=family;
									FamilyDao.save(MyCardActivity.this,MyCardActivity.this.family, new String[0]);
									// Cards are parsed from the "cardlist" text and tied to the
									// member's id.
									final List<MedicalCard> cardList = JsonParseUtil.parseMedicalCards(temp.getString("cardlist"), MyCardActivity.this.family.id);
									// This replaces rather than merges: every stored card whose
									// subjection is the member's id is deleted before the server's
									// list is saved, so the local rows end up matching the reply.
									List<MedicalCard> delList = MedicalCardDao.queryList(MyCardActivity.this,"subjection="+MyCardActivity.this.family.id, null, false);
									MedicalCardDao.deleteAll(MyCardActivity.this,delList);
									for (MedicalCard card : cardList) {
										MedicalCardDao.save(MyCardActivity.this, card);
									}
									// The database work above stays on the callback's thread; only
									// the list and adapter changes are posted to handler4.
									handler4.post(new Runnable() {
										@Override
										public void run() {
											// Refills cards in place from the server list instead
											// of re-querying, then re-sets the adapter and
											// notifies FamilyChangeNotifier with the new member
											// record.
											cards.clear();
											cards.addAll(cardList);
											listView.setAdapter(cardAdapter);
											resetListScroll(listView, cardAdapter,cards.size());
											cardAdapter.notifyDataSetChanged();
											FamilyChangeNotifier.getInstance().notifyChanged(true,MyCardActivity.this.family);
										}
									});
								} else {
									// When showCrowdedOfflineIfNeeded handles the status, nothing else
									// is shown. Otherwise the server's "msg" is toasted.
									if(showCrowdedOfflineIfNeeded(str)){
										return;
									}
									showToast(MyCardActivity.this, jsonObject.getString("msg"), true);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		} else if (requestCode == 5002 && resultCode == RESULT_OK) {
			// Request 5002 saves an edited type-2 card. It passes the returned "pkcard" as the
			// third argument to name the card being saved; everything else matches the 50020
			// branch.
			final String ss = data.getStringExtra("result");

			String pkcard = data.getStringExtra("pkcard");
			String ss3 = data.getStringExtra("mCurAreaID");
			MedicalCardDao.queryOne(MyCardActivity.this,"mid="+pkcard,null,false);
			cardType = 2;
			familyApi.saveCard(this, familyId, pkcard, cardType + "", ss, "","", ss3, new HttpHelper.HttpCallback() {
				@Override
				public void onFailure(okhttp3.Call call, IOException e) {
					LogUtil.log(TAG18,"修改社保卡失败");
				}

				@Override
				public void onResponse(okhttp3.Call call,okhttp3.Response response) throws IOException {
					final String str = response.body().string();
					LogUtil.log(TAG18, "ss修改社保卡返回ss"+str);
					try {
						JSONObject jsonObject = new JSONObject(str);
						if (jsonObject.getString("status").equals("0")) {
							ToastHelper.showText(MyCardActivity.this, "修改社保卡成功",Toast.LENGTH_SHORT);
							JSONObject temp = jsonObject.optJSONObject("data");
							final Family family = JsonParseUtil.parseFamilyMember(temp);
							Family temp4Family = MyCardActivity.this.family;
							family.userId=temp4Family.userId;
							MyCardActivity.this.family = family;
							FamilyDao.save(MyCardActivity.this,MyCardActivity.this.family, new String[0]);
							final List<MedicalCard> cardList = JsonParseUtil.parseMedicalCards(temp.getString("cardlist"), MyCardActivity.this.family.id);
							List<MedicalCard> delList = MedicalCardDao.queryList(MyCardActivity.this,"subjection="+MyCardActivity.this.family.id, null, false);
							MedicalCardDao.deleteAll(MyCardActivity.this,delList);
							for (MedicalCard card : cardList) {
								MedicalCardDao.save(MyCardActivity.this, card);
							}

							handler4.post(new Runnable() {
								@Override
								public void run() {
									cards.clear();
									cards.addAll(cardList);
									listView.setAdapter(cardAdapter);
									resetListScroll(listView, cardAdapter,cards.size());
									cardAdapter.notifyDataSetChanged();
									FamilyChangeNotifier.getInstance().notifyChanged(true,MyCardActivity.this.family);
								}
							});
						} else {
							if(showCrowdedOfflineIfNeeded(str)){
								return;
							}
							showToast(MyCardActivity.this, jsonObject.getString("msg"), true);
						}
					} catch (JSONException e) {
						// This branch catches only JSONException, so other exceptions, such as the
						// one that follows a missing "data" object, leave onResponse.
						e.printStackTrace();
					}
				}
			});

		} else if (requestCode == 50021 && resultCode == RESULT_OK) {
			// Request 50021 adds a type-3 card, with the same arguments and reply handling as
			// 50020 apart from the type and the messages.
			String ss = data.getStringExtra("result");
			String ss3 = data.getStringExtra("mCurAreaID");
			cardType = 3;
			familyApi.saveCard(this, familyId, "", cardType + "", ss, "", "",ss3, new HttpHelper.HttpCallback() {
				@Override
				public void onFailure(okhttp3.Call call, IOException e) {
					LogUtil.log(TAG18, "增加健康卡失败");
				}

				@Override
				public void onResponse(okhttp3.Call call, okhttp3.Response response)throws IOException {
					final String str = response.body().string();
					LogUtil.log(TAG18, "xx新增健康卡返回xx" + str);
					try {
						
						JSONObject jsonObject = new JSONObject(str);
						if (jsonObject.getString("status").equals("0")) {
							ToastHelper.showText(MyCardActivity.this, "添加健康卡成功",Toast.LENGTH_SHORT);
							JSONObject temp = jsonObject.optJSONObject("data");
							final Family family = JsonParseUtil.parseFamilyMember(temp);
							Family temp4Family = MyCardActivity.this.family;
							family.userId=temp4Family.userId;
							MyCardActivity.this.family=family;
							FamilyDao.save(MyCardActivity.this,MyCardActivity.this.family, new String[0]);
							final List<MedicalCard> cardList = JsonParseUtil.parseMedicalCards(temp.getString("cardlist"), MyCardActivity.this.family.id);
							List<MedicalCard> delList = MedicalCardDao.queryList(MyCardActivity.this,"subjection="+MyCardActivity.this.family.id, null, false);
							MedicalCardDao.deleteAll(MyCardActivity.this,delList);
							for (MedicalCard card : cardList) {
								MedicalCardDao.save(MyCardActivity.this, card);
							}

							handler4.post(new Runnable() {
								@Override
								public void run() {
									cards.clear();
									cards.addAll(cardList);
									listView.setAdapter(cardAdapter);
									resetListScroll(listView, cardAdapter,cards.size());
									cardAdapter.notifyDataSetChanged();
									FamilyChangeNotifier.getInstance().notifyChanged(true,MyCardActivity.this.family);
								}
							});
						} else {
							if(showCrowdedOfflineIfNeeded(str)){
								return;
							}
							showToast(MyCardActivity.this, jsonObject.getString("msg"), true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		} else if (requestCode == 5003 && resultCode == RESULT_OK) {
			// Request 5003 edits a type-3 card and mirrors the 5002 branch.
			final String ss = data.getStringExtra("result");
			String pkcard = data.getStringExtra("pkcard");
			String ss3 = data.getStringExtra("mCurAreaID");
			MedicalCardDao.queryOne(MyCardActivity.this,"mid="+pkcard,null,false);
			cardType = 3;
			familyApi.saveCard(this, familyId, pkcard, cardType + "", ss, "","", ss3, new HttpHelper.HttpCallback() {
				@Override
				public void onFailure(okhttp3.Call call, IOException e) {
					LogUtil.log(TAG18,"修改健康卡失败");
				}

				@Override
				public void onResponse(okhttp3.Call call, okhttp3.Response response)throws IOException {
					final String str = response.body().string();
					LogUtil.log(TAG18, "ss修改健康卡返回ss" + str);
					
					try {
						JSONObject jsonObject = new JSONObject(str);
						if (jsonObject.getString("status").equals("0")) {
							ToastHelper.showText(MyCardActivity.this, "修改健康卡成功",Toast.LENGTH_SHORT);
							JSONObject temp = jsonObject.optJSONObject("data");
							final Family family = JsonParseUtil.parseFamilyMember(temp);
							Family temp4Family = MyCardActivity.this.family;
							family.userId=temp4Family.userId;
							MyCardActivity.this.family = family;
							FamilyDao.save(MyCardActivity.this,MyCardActivity.this.family, new String[0]);
							final List<MedicalCard> cardList = JsonParseUtil.parseMedicalCards(temp.getString("cardlist"), MyCardActivity.this.family.id);
							List<MedicalCard> delList = MedicalCardDao.queryList(MyCardActivity.this,"subjection="+MyCardActivity.this.family.id, null, false);
							MedicalCardDao.deleteAll(MyCardActivity.this,delList);
							for (MedicalCard card : cardList) {
								MedicalCardDao.save(MyCardActivity.this, card);
							}
							handler4.post(new Runnable() {
								@Override
								public void run() {
									cards.clear();
									cards.addAll(cardList);
									listView.setAdapter(cardAdapter);
									resetListScroll(listView, cardAdapter,cards.size());
									cardAdapter.notifyDataSetChanged();
									FamilyChangeNotifier.getInstance().notifyChanged(true,MyCardActivity.this.family);
								}
							});
						} else {
							if(showCrowdedOfflineIfNeeded(str)){
								return;
							}
							showToast(MyCardActivity.this, jsonObject.getString("msg"), true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} else if (requestCode == 50022 && resultCode == RESULT_OK) {
			// Request 50022 adds a type-4 card and mirrors the 50020 branch.
			String ss = data.getStringExtra("result");
			String ss3 = data.getStringExtra("mCurAreaID");
			cardType = 4;
			familyApi.saveCard(this, familyId, "", cardType + "", ss, "", "",ss3, new HttpHelper.HttpCallback() {
				@Override
				public void onFailure(okhttp3.Call call, IOException e) {
					LogUtil.log(TAG18, "增加市民卡失败");
				}
				@Override
				public void onResponse(okhttp3.Call call, okhttp3.Response response)throws IOException {
					final String str = response.body().string();
					LogUtil.log(TAG18, "xx新增市民卡返回xx" + str);
					
					try {
						JSONObject jsonObject = new JSONObject(str);
						
						if (jsonObject.getString("status").equals("0")) {
							ToastHelper.showText(MyCardActivity.this, "添加市民卡成功",Toast.LENGTH_SHORT);
							
							JSONObject temp = jsonObject.optJSONObject("data");
							final Family family = JsonParseUtil.parseFamilyMember(temp);
							Family temp4Family = MyCardActivity.this.family;
							family.userId=temp4Family.userId;
							MyCardActivity.this.family = family;
							FamilyDao.save(MyCardActivity.this,MyCardActivity.this.family, new String[0]);
							final List<MedicalCard> cardList = JsonParseUtil.parseMedicalCards(temp.getString("cardlist"), MyCardActivity.this.family.id);
							List<MedicalCard> delList = MedicalCardDao.queryList(MyCardActivity.this,"subjection="+MyCardActivity.this.family.id, null, false);
							MedicalCardDao.deleteAll(MyCardActivity.this,delList);
							for (MedicalCard card : cardList) {
								MedicalCardDao.save(MyCardActivity.this, card);
							}
							handler4.post(new Runnable() {
								@Override
								public void run() {
									cards.clear();
									cards.addAll(cardList);
									listView.setAdapter(cardAdapter);
									resetListScroll(listView, cardAdapter,cards.size());
									cardAdapter.notifyDataSetChanged();
									FamilyChangeNotifier.getInstance().notifyChanged(true,MyCardActivity.this.family);
								}
							});
						} else {
							if(showCrowdedOfflineIfNeeded(str)){
								return;
							}
							showToast(MyCardActivity.this, jsonObject.getString("msg"), true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
		} else if (requestCode == 5004 && resultCode == RESULT_OK) {
			// Request 5004 edits a type-4 card and mirrors the 5002 branch.
			final String ss = data.getStringExtra("result");
			String pkcard = data.getStringExtra("pkcard");
			String ss3 = data.getStringExtra("mCurAreaID");
			MedicalCardDao.queryOne(MyCardActivity.this,"mid="+pkcard,null,false);
			cardType = 4;
			familyApi.saveCard(this, familyId, pkcard, cardType + "", ss, "","", ss3, new HttpHelper.HttpCallback() {
				@Override
				public void onFailure(okhttp3.Call call, IOException e) {
					LogUtil.log(TAG18,"修改市民卡失败");
				}

				@Override
				public void onResponse(okhttp3.Call call, okhttp3.Response response)throws IOException {
					final String str = response.body().string();
					LogUtil.log(TAG18, "ss修改市民卡返回ss" + str);
					
					try {
						JSONObject jsonObject = new JSONObject(str);
						if (jsonObject.getString("status").equals("0")) {
							ToastHelper.showText(MyCardActivity.this, "修改市民卡成功",Toast.LENGTH_SHORT);
							
							JSONObject temp = jsonObject.optJSONObject("data");
							final Family family = JsonParseUtil.parseFamilyMember(temp);
							Family temp4Family = MyCardActivity.this.family;
							family.userId=temp4Family.userId;
							MyCardActivity.this.family = family;
							FamilyDao.save(MyCardActivity.this,MyCardActivity.this.family, new String[0]);
							final List<MedicalCard> cardList = JsonParseUtil.parseMedicalCards(temp.getString("cardlist"), MyCardActivity.this.family.id);
							List<MedicalCard> delList = MedicalCardDao.queryList(MyCardActivity.this,"subjection="+MyCardActivity.this.family.id, null, false);
							MedicalCardDao.deleteAll(MyCardActivity.this,delList);
							for (MedicalCard card : cardList) {
								MedicalCardDao.save(MyCardActivity.this, card);
							}
							handler4.post(new Runnable() {
								@Override
								public void run() {
									cards.clear();
									cards.addAll(cardList);
									listView.setAdapter(cardAdapter);
									resetListScroll(listView, cardAdapter,cards.size());
									cardAdapter.notifyDataSetChanged();
									FamilyChangeNotifier.getInstance().notifyChanged(true,MyCardActivity.this.family);
								}
							});
						} else {
							if(showCrowdedOfflineIfNeeded(str)){
								return;
							}
							showToast(MyCardActivity.this, jsonObject.getString("msg"), true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

		} else if (requestCode == 50023 && resultCode == RESULT_OK) {
			// Request 50023 adds a type-1 card from AddMedicalcardActivity, which returns
			// "strHospital", "strMedicalCard" and "hospitalcode" instead of "result".
			String ss = data.getStringExtra("strHospital");
			String ss2 = data.getStringExtra("strMedicalCard");
			String ss3 = data.getStringExtra("hospitalcode");
			LogUtil.log(TAG18, "-----ss:-" + ss + "------ss2:-" + ss2 + "-------ss3:-"+ ss3);
			cardType = 1;
			// The argument order differs from the other types: the strMedicalCard value ss2 goes
			// fifth, hospitalcode ss3 sixth, the strHospital value ss seventh, and the area slot
			// is empty.
			familyApi.saveCard(this, familyId, "", cardType + "", ss2, ss3,ss, "", new HttpHelper.HttpCallback() {
				@Override
				public void onFailure(okhttp3.Call call, IOException e) {
					LogUtil.log(TAG18, "增加就诊卡失败");
				}

				@Override
				public void onResponse(okhttp3.Call call, okhttp3.Response response)throws IOException {
					final String str = response.body().string();
					LogUtil.log(TAG18, "xx新增就诊卡返回xx" + str);
					
					try {
						JSONObject jsonObject = new JSONObject(str);
						if (jsonObject.getString("status").equals("0")) {
							ToastHelper.showText(MyCardActivity.this, "添加就诊卡成功",Toast.LENGTH_SHORT);
							
							JSONObject temp = jsonObject.optJSONObject("data");
							final Family family = JsonParseUtil.parseFamilyMember(temp);
							Family temp4Family = MyCardActivity.this.family;
							family.userId=temp4Family.userId;
							MyCardActivity.this.family = family;
							FamilyDao.save(MyCardActivity.this,MyCardActivity.this.family, new String[0]);
							final List<MedicalCard> cardList = JsonParseUtil.parseMedicalCards(temp.getString("cardlist"), MyCardActivity.this.family.id);
							List<MedicalCard> delList = MedicalCardDao.queryList(MyCardActivity.this,"subjection="+MyCardActivity.this.family.id, null, false);
							MedicalCardDao.deleteAll(MyCardActivity.this,delList);
							for (MedicalCard card : cardList) {
								MedicalCardDao.save(MyCardActivity.this, card);
							}
							handler4.post(new Runnable() {
								@Override
								public void run() {
									cards.clear();
									cards.addAll(cardList);
									listView.setAdapter(cardAdapter);
									resetListScroll(listView, cardAdapter,cards.size());
									cardAdapter.notifyDataSetChanged();
									FamilyChangeNotifier.getInstance().notifyChanged(true,MyCardActivity.this.family);
								
								}
							});
						} else {
							if(showCrowdedOfflineIfNeeded(str)){
								return;
							}
							showToast(MyCardActivity.this, jsonObject.getString("msg"), true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else if (requestCode == 5001 && resultCode == RESULT_OK) {
			// Request 5001 edits a type-1 card. It reads "hospitalname" and "hospitalcode" and
			// passes them in the same slots as the 50023 branch, with pkcard third.
			final String ss = data.getStringExtra("result");

			String pkcard = data.getStringExtra("pkcard");

			String hospitalname = data.getStringExtra("hospitalname");
			String hospitalcode = data.getStringExtra("hospitalcode");
			MedicalCardDao.queryOne(MyCardActivity.this,"mid="+pkcard,null,false);
			cardType = 1;
			familyApi.saveCard(this, familyId, pkcard, cardType + "", ss, hospitalcode,hospitalname, "", new HttpHelper.HttpCallback() {
				@Override
				public void onFailure(okhttp3.Call call, IOException e) {
					LogUtil.log(TAG18,"修改就诊卡失败");
				}
				@Override
				public void onResponse(okhttp3.Call call, okhttp3.Response response)throws IOException {
					final String str = response.body().string();
					LogUtil.log(TAG18, "ss修改就诊卡返回ss" + str);
					
					try {
						JSONObject jsonObject = new JSONObject(str);
						if (jsonObject.getString("status").equals("0")) {
							ToastHelper.showText(MyCardActivity.this, "修改就诊卡成功",Toast.LENGTH_SHORT);
							
							JSONObject temp = jsonObject.optJSONObject("data");
							final Family family = JsonParseUtil.parseFamilyMember(temp);
							Family temp4Family = MyCardActivity.this.family;
							family.userId=temp4Family.userId;
							MyCardActivity.this.family = family;
							FamilyDao.save(MyCardActivity.this,MyCardActivity.this.family, new String[0]);
							final List<MedicalCard> cardList = JsonParseUtil.parseMedicalCards(temp.getString("cardlist"), MyCardActivity.this.family.id);
							List<MedicalCard> delList = MedicalCardDao.queryList(MyCardActivity.this,"subjection="+MyCardActivity.this.family.id, null, false);
							MedicalCardDao.deleteAll(MyCardActivity.this,delList);
							for (MedicalCard card : cardList) {
								MedicalCardDao.save(MyCardActivity.this, card);
							}
							handler4.post(new Runnable() {
								@Override
								public void run() {
									cards.clear();
									cards.addAll(cardList);
									listView.setAdapter(cardAdapter);
									resetListScroll(listView, cardAdapter,cards.size());
									cardAdapter.notifyDataSetChanged();
									FamilyChangeNotifier.getInstance().notifyChanged(true,MyCardActivity.this.family);
								
								}
							});
						} else {
							if(showCrowdedOfflineIfNeeded(str)){
								return;
							}
							showToast(MyCardActivity.this, jsonObject.getString("msg"), true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		// Requests with other codes, or with a result other than RESULT_OK, skip every branch and
		// go straight to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Starts cla for a result under requestCode, with values as the "extra" string; each caller
	 * here passes a card type number as text.
	 */
	private void startActivityForExtra(Class cla, int requestCode, String values) {
		Intent i = new Intent(this, cla);
		// FLAG_ACTIVITY_SINGLE_TOP reuses the target if it is already at the top of the task
		// instead of starting another copy.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("extra", values);
		startActivityForResult(i, requestCode);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		LogUtil.log(TAG18, "------长按进来了--");

		// The item comes from the list's own adapter, so the position maps to the card shown in
		// the pressed row.
		final MedicalCard medicalCard = (MedicalCard) parent.getAdapter().getItem(position);

		showDeleteDialog(medicalCard);
		// Returning false reports the long press as not consumed.
		return false;
	}

	/**
	 * Shows a confirmation dialog for one card. Confirming calls deleteCard with the member id and
	 * the card mid; on success the local row is removed and the list is reloaded from the
	 * database.
	 */
	private void showDeleteDialog(final MedicalCard medicalCard) {

		deleteDialogView = inflater.inflate(R.layout.activity_user_deleteinsurancecard, null);
		// The card's mid as text, captured by the confirm listener.
		final String cardid = "" + medicalCard.mid ;
		final Dialog cardDialog = new Dialog(this, R.style.dialog);
		// Stored so onDestroy can dismiss it; each long press replaces the reference with a new
		// dialog.
		dialog = cardDialog;
		// Example: a screen 1080 pixels wide gives round(810.0) = 810 pixels.
		int width = Math.round(getScreenWidth(this) * 0.75f); // 取屏幕宽度的75%
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				width, LinearLayout.LayoutParams.WRAP_CONTENT);

		cardDialog.setCancelable(true);
		// The dialog is shown first, and its window content is then set to the inflated view at
		// the computed width with wrap-content height.
		cardDialog.show();
		cardDialog.setCanceledOnTouchOutside(true);
		cardDialog.getWindow().setContentView(deleteDialogView, layoutParams);
		Button btn_sure = (Button) deleteDialogView.findViewById(R.id.userout_btn_sure);
		Button btn_cancel = (Button) deleteDialogView.findViewById(R.id.userout_btn_cancel);
		final android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {

			public void onClick(View v) {
				// Both buttons close the dialog first. Only the confirm button sends a request;
				// the cancel branch does nothing more.
				cardDialog.dismiss();

				if (v.getId() == R.id.userout_btn_sure) {

					// family.id is read from the current field, which an earlier save reply may
					// have replaced with the server's member.
					familyApi.deleteCard(MyCardActivity.this, family.id+"",cardid,new HttpHelper.HttpCallback() {

								@Override
								public void onFailure(okhttp3.Call call, IOException e) {
									// Unlike the save callbacks, a failed delete shows a toast as
									// well as logging.
									ToastHelper
											.showText(MyCardActivity.this, "删除卡失败,请检查网络", Toast.LENGTH_SHORT);
									LogUtil.log(TAG18, "删除卡失败＝");

								}

								@Override
								public void onResponse(
										okhttp3.Call call,
										okhttp3.Response response)
										throws IOException {
									final String str = response.body().string();
									LogUtil.log(TAG18, "xx删除卡返回xx" + str);
									try {
										JSONObject jsonObject = new JSONObject(
												str);
										if (jsonObject.getString("status").equals("0")) {
											ToastHelper.showText(MyCardActivity.this, "删除卡成功",Toast.LENGTH_SHORT);
											
											// Removes the local row by mid only after the server
											// confirms. The list is then rebuilt from the database
											// rather than from the reply.
											MedicalCard delCard = MedicalCardDao.queryOne(MyCardActivity.this,"mid="+medicalCard.mid,null,false);
											MedicalCardDao.delete(MyCardActivity.this,delCard);
											handler4.post(new Runnable() {
												@Override
												public void run() {
													cards.clear();
													
													// Repeats loadCards' query, including the state=0
													// user lookup, inside the posted Runnable.
													String userid = UserDao.queryOne(MyApplication.getAppContext(),"state=0", null, false).getId();
													List<MedicalCard> temp = MedicalCardDao.queryList(MyCardActivity.this,"userID=" + userid + " AND subjection=" + DatabaseUtils.sqlEscapeString(String.valueOf(familyId)), null, false);
													cards.addAll(temp);
													listView.setAdapter(cardAdapter);
													resetListScroll(listView, cardAdapter,cards.size());
													cardAdapter.notifyDataSetChanged();
													// family here is the activity field, read at the
													// moment the Runnable runs.
													FamilyChangeNotifier.getInstance().notifyChanged(true,family);
												}
											});
										} else {
											if(showCrowdedOfflineIfNeeded(str)){
												return;
											}
											showToast(MyCardActivity.this, jsonObject.getString("msg"), true);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});

				} else if (v.getId() == R.id.userout_btn_cancel) {

				}
			}
		};

		btn_sure.setOnClickListener(listener);
		btn_cancel.setOnClickListener(listener);
	}

	/**
	 * Adapter for the type picker: one item_switch_person row per label, with the row position as
	 * its id.
	 */
	class CardTypeAdapter extends BaseAdapter {
		private List<String> items;
		private Context context;

		public CardTypeAdapter(Context context, List<String> itemsList) {
			this.context = context;
			// items ends up as the caller's own list rather than the ArrayList created on the line
			// before.
			this.items = new ArrayList<String>();
			this.items = itemsList;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Recycled rows reuse the ViewHolder kept in their tag; new rows are inflated and
			// tagged once.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_switch_person, null);
				viewHolder = new ViewHolder();
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The label is read from the activity's cardTypeList, which showAddCardDialog also
			// passes in as items, so it matches getItem for the same position.
			viewHolder.nameView.setText(cardTypeList.get(position).toString());

			return convertView;
		}

		class ViewHolder {
			TextView nameView;
		}
	}

}
