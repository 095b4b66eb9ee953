/*
 * Lists the current user's family members from the local Family table so that one can be picked as
 * the patient. In normal mode a tap returns the member's name, list position and family id to the
 * caller through setResult and then closes. In quick-check mode a tap starts a report request
 * through RegistrationApi.bindCid and opens ObtainRecordResultActivity; members without real-name
 * verification may first be sent to RealName2Activity. Network outcomes arrive in onResponse or
 * onFailure and are passed on to EventNotifier as a numeric code after an 800 ms delay. The
 * activity registers as a family listener and a confirm trigger with EventNotifier in onCreate,
 * removes both in onDestroy, and rebuilds the list and its adapter whenever the family data
 * changes.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.listener.ConfirmTrigger;
import com.dalrolor.listener.FamilyListener;
import com.dalrolor.common.constants.AppFlags;
import com.dalrolor.common.helper.EventNotifier;
import com.dalrolor.common.log.LogUtil;
import com.dalrolor.common.utils.AppUtils;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.ListViewUtil;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RegistrationApi;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.activity.records.ObtainRecordResultActivity;
import com.dalrolor.ui.adapter.SelectFriendAdapter;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 选择就诊人页面
 */
public class ChoosePatientActivity extends BaseActivity implements AdapterView.OnItemClickListener, FamilyListener, ConfirmTrigger,
        HttpHelper.HttpCallback {

    public static final String TAG = "ChoosePatientActivity";
    /**
     * Request code used to start RealName2Activity; onActivityResult acts only on this code
     * combined with RESULT_OK.
     */
    public static final int REQUEST_REAL_NAME = 1007;
    /**
     * Value of the int extra "extra" that selects quick-check mode; any other value, including the
     * default 0, gives pick-and-return mode.
     */
    public static final int MODE_QUICK_CHECK = 1;
    List<Family> patients;

    UserInfo currentUser;
    private ListView friendsList;
    private SelectFriendAdapter adapter;
    /**
     * The call that startMedicalCheck started most recently, kept so that the next check can
     * cancel it if it is still running.
     */
    private Call pendingCall;

    private int mode = 0;

    /**
     * Position of the last row tapped in quick-check mode; it stays -1 until such a tap happens,
     * and onConfirm replays the click on it.
     */
    private int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_selectfriends);
        // Intent extras are typed, so a String stored under "extra" reads here as 0 (normal mode),
        // while an int stored under "extra" reads as null in the getStringExtra call below.
        mode = readModeExtra();

        AppUtils.addActivity(this);
        friendsList = (ListView) findViewById(R.id.list_friends);
        // The user row with state=0 supplies the user id that scopes the family query.
        currentUser = UserDao.queryUser(this, "state=0", null, false);
        // Rows with isregbyself 1 sort ahead of those with 0, and within each group the highest
        // familyid comes first.
        patients = cursorToList(FamilyDao.rawQuery(this,
                "select * from Family where userID='" + currentUser.getUserId()
                        + "' order by isregbyself desc,familyid desc"));
        // An empty result shows the add-person prompt; otherwise AppFlags.logLevel is set from the
        // loaded rows.
        if (patients.size() == 0) {
            showEmptyState();
        } else {
            updateStaticFlag(patients);
        }
        if (patients.size() == 0) {
            showEmptyState();
        }

        String intentString = getIntent().getStringExtra("extra");
        int extraFid = getIntent().getIntExtra("fid", -1);
        int defaultSelectedPos = -1;
        // A "fid" extra takes priority and is turned into its list position. Otherwise the String
        // "extra" is parsed as a position, and null means no preselection (-1). A non-numeric
        // string makes Integer.parseInt throw.
        if (extraFid != -1) {
            defaultSelectedPos = findPositionOfFid(patients, extraFid);
        } else {
            defaultSelectedPos = intentString == null ? -1 : Integer.parseInt(intentString);
        }
        adapter = new SelectFriendAdapter(this, patients, defaultSelectedPos);
        friendsList.setAdapter(adapter);
        scrollListToTop(friendsList, adapter, patients.size());
        friendsList.setOnItemClickListener(this);
        // Balanced by removeFamilyListener in onDestroy.
        EventNotifier.getInstance().addFamilyListener((FamilyListener) this);

        LinearLayout tipsLaout = (LinearLayout) findViewById(R.id.ll_tips);
        // The tips block is visible only in quick-check mode.
        if (mode == MODE_QUICK_CHECK) {
            tipsLaout.setVisibility(View.VISIBLE);
        } else {
            tipsLaout.setVisibility(View.GONE);
        }


        registerEvents();
    }

    private int readModeExtra() {
       return  getIntent().getIntExtra("extra", 0);
    }

    public void gotoaddfriend(View v) {
        Intent intent = new Intent(ChoosePatientActivity.this,
                AddPersonActivity.class);
        startActivity(intent);
    }


    /**
     * Walks the list in order. The first member with isRegBySelf == 1 sets logLevel to 1 and stops
     * the loop; each member before it sets 2. Example: [0, 1] gives 2 then 1, so the result is 1;
     * [0, 0] gives 2; an empty list leaves the flag unchanged.
     */
    public void updateStaticFlag(List<Family> list) {
        for (Family family : list) {
            if (family.isRegBySelf == 1) {
                AppFlags.logLevel = 1;
                break;
            }
            AppFlags.logLevel = 2;
        }
    }

    /**
     * Returns the index of the first member whose id equals fid. An unknown fid gives 0, which
     * preselects the first row instead of none. Example: ids [12, 7, 3] with fid 7 gives 1, and
     * fid 99 gives 0.
     */
    public int findPositionOfFid(List<Family> patients, int fid) {
        for (int i = 0; i < patients.size(); i++) {
            if (patients.get(i).id == fid) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onFamilyChanged(final Family result) {
        // The reload and adapter swap are posted through handler4 instead of running inside the
        // listener callback.
        handler4.post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = FamilyDao.rawQuery(ChoosePatientActivity.this, "select * from Family where userID='" + currentUser.getUserId() + "' order by isregbyself desc,familyid desc");

                patients = cursorToList(cursor);
                if (patients.size() == 0) {
                    showEmptyState();
                } else {
                    updateStaticFlag(patients);
                }
                String intentString = getIntent().getStringExtra("extra");
                // Unlike onCreate, the preselection here comes only from the String extra "extra";
                // the "fid" extra is not consulted.
                int defaultSelectedPos = intentString == null ? -1 : Integer.parseInt(intentString);
                // The old adapter's loaders are released before the adapter is replaced, since the
                // old adapter is no longer reachable afterwards.
                adapter.releaseLoaders();
                adapter = new SelectFriendAdapter(ChoosePatientActivity.this,
                        patients, defaultSelectedPos);
                friendsList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                scrollListToTop(friendsList, adapter, patients.size());
            }
        });

    }

    /**
     * Same reload as onFamilyChanged, but run directly on the thread that delivers the update.
     */
    @Override
    public void onFamilyRemoved(Family result) {
        patients = cursorToList(FamilyDao.rawQuery(this, "select * from Family where userID='" + currentUser.getUserId() + "' order by isregbyself desc,familyid desc"));
        if (patients.size() == 0) {
            showEmptyState();
        } else {
            updateStaticFlag(patients);
        }
        String intentString = getIntent().getStringExtra("extra");
        int defaultSelectedPos = intentString == null ? -1 : Integer
                .parseInt(intentString);
        adapter.releaseLoaders();
        adapter = new SelectFriendAdapter(ChoosePatientActivity.this,
                patients, defaultSelectedPos);
        friendsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        scrollListToTop(friendsList, adapter, patients.size());
    }


    @Override
    protected void onDestroy() {
        // Releases the adapter's loaders and detaches from both EventNotifier registrations before
        // the base class tears down.
        adapter.releaseLoaders();
        EventNotifier.getInstance().removeFamilyListener((FamilyListener) this);
        unregisterEvents();
        super.onDestroy();
    }

    /**
     * Maps the row the cursor is currently on, looking up each column by name; it does not move
     * the cursor.
     */
    protected Family cursorToFamily(Cursor cursor) {
        Family family = new Family();
        family.id = cursor.getInt(cursor
                .getColumnIndex("familyid"));
        family.name = cursor.getString(cursor.getColumnIndex("name"));
        family.nickName = cursor.getString(cursor
                .getColumnIndex("nickName"));
        family.mobile = cursor.getString(cursor
                .getColumnIndex("mobile"));
        family.cid = cursor.getString(cursor.getColumnIndex("cid"));
        family.isRegBySelf = cursor.getInt(cursor.getColumnIndex("isregbyself"));
        family.relation = cursor.getString(cursor.getColumnIndex("relation"));
        family.relationFlag = cursor.getString(cursor.getColumnIndex("relationflag"));
        family.insuranceId = cursor.getString(cursor
                .getColumnIndex("insuranceid"));
        family.medicalCardList = cursor.getString(cursor
                .getColumnIndex("medicalcardlist"));
        family.gender = cursor.getString(cursor
                .getColumnIndex("gender"));
        family.birthday = cursor.getString(cursor
                .getColumnIndex("birthday"));
        family.headshotUrl = cursor.getString(cursor
                .getColumnIndex("headshoturl"));
        family.infoCompletion = cursor.getString(cursor
                .getColumnIndex("infocompletion"));
        family.createTime = cursor.getString(cursor
                .getColumnIndex("createtime"));
        family.age = cursor.getString(cursor
                .getColumnIndex("age"));
        family.userId = cursor.getInt(cursor
                .getColumnIndex("userID"));
        family.bloodType = cursor.getString(cursor
                .getColumnIndex("blood_type"));
        family.height = cursor.getString(cursor
                .getColumnIndex("height"));
        family.weight = cursor.getString(cursor
                .getColumnIndex("weight"));
        family.isRealName = cursor.getInt(cursor
                .getColumnIndex("isrealname"));
        return family;
    }

    /**
     * Reads every row from first to last and then closes the cursor, so the caller must not use it
     * afterwards. For an empty cursor isAfterLast is already true and the list stays empty; a null
     * cursor also yields an empty list.
     */
    protected List<Family> cursorToList(Cursor cursor) {
        List<Family> families = new ArrayList<Family>();

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                families.add(cursorToFamily(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return families;
    }

    /**
     * Shows the add-person prompt, makes it the list's empty view and sets its button to open
     * AddPersonActivity; each call replaces the button's previous listener.
     */
    private void showEmptyState() {
        View emptyView = findViewById(R.id.ll_addSelfOrFriend);
        emptyView.setVisibility(View.VISIBLE);
        friendsList.setEmptyView(emptyView);
        ((Button) findViewById(R.id.addSelfOrFriend))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ChoosePatientActivity.this,
                                AddPersonActivity.class);
                        ChoosePatientActivity.this.startActivity(intent);
                    }
                });
    }

    private void startMedicalCheck(int familyId) {
        // Cancel a request that is still running before creating the API
        if (pendingCall != null && !pendingCall.isCanceled()) {
            // Only one check is in flight at a time: an earlier call that is still running is
            // cancelled before a new one is issued.
            pendingCall.cancel();
        }

        RegistrationApi api = (RegistrationApi) new RequestBuilder<>().create(RequestBuilder.ApiType.MEDICAL);
        // The quick query asks for the reports of the real-named member's id card.
        Family family = FamilyDao.queryFamily(this, "familyid=" + familyId, null, false);
        // This activity is passed both as the context and as the HttpCallback, so the result comes
        // back to onResponse or onFailure.
        pendingCall = api.bindCid(this, this, family, family.cid);
    }

    /**
     * Codes passed on in this class: 0 means no history was found, 1 means history exists, 3 means
     * an HTTP error or a bad status, and 4 means a network failure.
     */
    protected void notifyResultDelayed(final int code, final String resultStr) {
        handler4.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventNotifier.getInstance().notifyResult(code, resultStr);
            }
        }, 800);

    }

    private void openObtainRecord(int familyId) {
        Intent toObtainRecord = new Intent();
        toObtainRecord.setClass(this, ObtainRecordResultActivity.class);
        // The target receives the family id together with quick_query=true.
        toObtainRecord.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        toObtainRecord.putExtra("familyId", familyId);
        toObtainRecord.putExtra("quick_query", true);
        startActivity(toObtainRecord);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_REAL_NAME && resultCode == RESULT_OK) {
            // The real-name screen returns the family id as a String, and the id card under
            // "shenfenzhengid".
            String fid = data.getStringExtra("fid");
            String idCard = data.getStringExtra("shenfenzhengid");
            // sqlEscapeString quotes the returned id before it goes into the where clause.
            Family family = FamilyDao.queryFamily(this, "familyid=" + DatabaseUtils.sqlEscapeString(fid), null, false);
            family.cid = idCard;
            family.isRealName = 1;
            // Only the cid and isrealname columns are written back to the local row.
            FamilyDao.updateColumns(this, family, "cid", "isrealname");

            // In quick-check mode the flow continues exactly as a tap on a verified member would.
            if (mode == MODE_QUICK_CHECK) {
                startMedicalCheck(family.id);
                openObtainRecord(family.id);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Family selectedFamily = (Family) parent.getAdapter().getItem(position);
        LogUtil.debug(TAG, "fid : " + selectedFamily.id);

        // The real-name gate applies only to unverified members in quick-check mode. When the
        // "label" extra equals the quick-check string, the member goes to RealName2Activity and
        // the flow resumes in onActivityResult. Any other non-null label shows a toast and the
        // check still runs, and a null label skips the gate silently.
        if ((selectedFamily.isRealName == 0) && (mode == MODE_QUICK_CHECK)) {
            String label = getIntent().getStringExtra("label");
            if (label != null && label.equals(getString(R.string.quick_check_report))) {
                Intent realNameIntent = new Intent(this, RealName2Activity.class);
                realNameIntent.putExtra("name", selectedFamily.name);
                realNameIntent.putExtra("fid", selectedFamily.id);
                realNameIntent.putExtra("position", position);
                realNameIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(realNameIntent, REQUEST_REAL_NAME);
                return;
            } else if (label != null) {
                ToastHelper.showTextRes(this, R.string.toast_quick_check_report, Toast.LENGTH_SHORT);
            }
        }

        if (mode == MODE_QUICK_CHECK) {
            selectedPosition = position;
            startMedicalCheck(selectedFamily.id);
            openObtainRecord(selectedFamily.id);
        } else {
            Intent intent = new Intent();
            intent.putExtra("name", selectedFamily.name);
            // The position is returned as a String (position 3 becomes "3"), the same form that
            // onCreate parses from the "extra" extra to preselect a row.
            intent.putExtra("position", position + "");
            intent.putExtra("fid", selectedFamily.id);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A transport failure carries no body, so the payload is null.
        notifyResultDelayed(4, null);

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        LogUtil.debug(TAG, " onResponse : " + response.toString());
        hideLoading();

        // An OkHttp response body can be read only once, so the string is kept and reused for
        // logging and parsing.
        String bodyString = response.body().string();
        LogUtil.debug(TAG, " onResponse : " + bodyString);

        // A non-2xx response and a body whose status is not OK are handled the same way. The toast
        // shows the body's "msg", or an empty string if the body does not parse, and the raw body
        // is forwarded with code 3.
        if (!response.isSuccessful() || !JsonParseUtil.isStatusOk(bodyString)) {
            JSONObject json = JsonParseUtil.parseObject(bodyString);
            String msg = "";

            if (json != null) {
                msg = json.optString("msg");
            }

            showCrowdedOfflineIfNeeded(bodyString);
            showToast(this, msg, true);
            notifyResultDelayed(3, bodyString);
            return;
        }

        JSONObject json = JsonParseUtil.parseObject(bodyString);
        boolean exsitsHistory = false;

        // optInt returns 0 when "count" is missing, so {"count":2} gives code 1 and closes the
        // screen, while {} or {"count":0} gives code 0 and the screen stays open.
        if (json.optInt("count") > 0) {
            exsitsHistory = true;
        }

        if (exsitsHistory) {
            notifyResultDelayed(1, bodyString);
            finish();
        } else {
            notifyResultDelayed(0, bodyString);
        }

        LogUtil.debug(TAG, " exsit history : " + exsitsHistory);

    }

    /**
     * Always scrolls to the top; the adapter and size arguments are not used.
     */
    private void scrollListToTop(ListView frindsList,
                                 SelectFriendAdapter selectFriendAdapter, int size) {
        ListViewUtil.scrollTo(frindsList, 0, 0);
    }

    private void registerEvents() {
        EventNotifier.getInstance().addConfirmTrigger((ConfirmTrigger) this);
    }

    private void unregisterEvents() {
        EventNotifier.getInstance().removeConfirmTrigger((ConfirmTrigger) this);

    }

    /**
     * Relies on a quick-check tap having set selectedPosition first. The view argument is null,
     * which onItemClick never reads.
     */
    @Override
    public void onConfirm() {
        // Repeats the click on the last selected patient
        onItemClick(friendsList, null, selectedPosition, selectedPosition);
    }
}
