/*
 * Lists a family member's medical cards, showing each card's hospital name and number with edit
 * and delete buttons. Edit starts AddMedicalcardActivity for a result and records the card's id in
 * the static selectedMid. Delete opens a confirmation dialog and, on confirm, calls the family
 * API. A status of "0" makes the adapter adopt the returned member as familyInfo, save it and
 * delete the card's local row. It then, through handler, removes the card from cards, resizes the
 * list view and posts a family change. Other statuses show the server message, and a relogin
 * status also resets the card count and opens login. The cards list belongs to the caller and is
 * changed in place.
 */
package com.dalrolor.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.MedicalCardDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.ListUtils;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.MedicalCard;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.FamilyApi;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.activity.user.AddMedicalcardActivity;
import com.dalrolor.ui.activity.user.LoginActivity;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 就诊卡的适配器，现在使用的数据模型是medicalCard
 */
public class MedicalCardAdapter extends BaseAdapter implements View.OnClickListener{

    private static final String TAG = "MedicalCardAdapter";
    /**
     * Supplied by the caller; list and toast updates from the network callback are posted to it.
     */
    private Handler handler;
    Activity activity;
    List<MedicalCard> cards;
    /**
     * The last delete request, kept so a new delete can cancel one still pending.
     */
    private Call request;
    private FamilyApi apiClient = (FamilyApi) new RequestBuilder<>().create(RequestBuilder.ApiType.FAMILY);
    /**
     * Static, so it is shared by all instances and outlives the adapter; set to the edited card's
     * mid when edit is tapped.
     */
    public static String selectedMid;
    HashMap<Object, Object> extras = new HashMap<Object, Object>();
    /**
     * Replaced by the server's copy after each successful delete; its id is sent with the delete
     * request.
     */
    private Family familyInfo;
    String cardMid;
    /**
     * Holds at most one confirmation dialog: an open one is dismissed before a new one is built.
     */
    private Dialog dialog;


    public MedicalCardAdapter(Activity activity, List<MedicalCard> cards, Handler handler,Family mFamilyInfo) {
        this.activity = activity;
        this.cards = cards;
        this.handler = handler;
        this.familyInfo = mFamilyInfo;
    }

    public interface RefreshCallback{
        public void onRefresh();
    }

    /**
     * Width in pixels from the display metrics; used to size the delete dialog.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        // Rows are recycled. A new view is inflated only when convertView is null, and its
        // ViewHolder is stored as the tag so later binds skip the findViewById lookups.
        ViewHolder holder ;
        if (convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.activity_user_addview_medicalcard,null);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_hospitalname);
            holder.numberView = (TextView) convertView.findViewById(R.id.tv_medicalnum);
            holder.editButton = (ImageView) convertView.findViewById(R.id.iv_medicalCardModify);
            holder.deleteButton =(ImageView) convertView.findViewById(R.id.iv_medicalCardDel);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.nameView.setText(cards.get(position).hospitalName);
        holder.numberView.setText(cards.get(position).cardNum);

        final LayoutInflater inflater = LayoutInflater.from(activity);
        // Listeners are set again on every bind, so a recycled row acts on the position it is now
        // showing, not the one it was inflated for.
        holder.editButton.setOnClickListener(new View.OnClickListener() {  //修改就诊卡信息
            @Override
            public void onClick(View v) {
                startActivityWithTitle(AddMedicalcardActivity.class,REQUEST_EDIT,"修改就诊卡",cards.get(position));
                selectedMid = cards.get(position).mid + "";

            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {  //删除就诊卡信息
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = new Dialog(activity,R.style.dialog);
                View dialogView = inflater.inflate(R.layout.activity_user_deletemedicalcard, null);
                // The dialog is 75% of the screen width, rounded: a 1080 px screen gives 810 px.
                // Its height wraps the content.
                int width = Math.round(getScreenWidth(activity) * 0.75f);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);

                dialog.show();
                dialog.getWindow().setContentView(dialogView, layoutParams);

                View sureView = dialogView.findViewById(R.id.userout_btn_sure);
                View cancelView = dialogView.findViewById(R.id.userout_btn_cancel);
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both buttons dismiss the dialog first; only the confirm button goes on
                        // to send the request.
                        dialog.dismiss();
                        switch (v.getId()) {
                            case R.id.userout_btn_sure:
                                Map<String, String> params = new HashMap<String, String>();
                                UserInfo userInfo = UserDao.getUserInfo(activity);
                                params.put("uid", userInfo.getUid());
                                params.put("ticket", userInfo.getTicket());
                                params.put("riid",String.valueOf(familyInfo.id));
                                params.put("mcid", cards.get(position).mid + "");

                                // Cancels the earlier delete if it is still running, so this
                                // adapter has only one in flight.
                                if (request != null && !request.isCanceled()) {
                                    request.cancel();
                                }
                                request = apiClient.deleteMedicalCard(activity,String.valueOf(familyInfo.id),
                                        cards.get(position).mid+"", new HttpHelper.HttpCallback() {

                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                                Logger.info(TAG, "请求失败＝ request : " + call.toString());
                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                // string() reads the whole body once; it is final so
                                                // the posted runnables can use it.
                                                final String body = response.body().string();
                                                Logger.info(TAG, "删除就诊卡返回实体为＝" + body);

                                                try {
                                                    JSONObject object = new JSONObject(body);
                                                    // getString throws JSONException when status is
                                                    // missing, and the catch below only prints it.
                                                    if (object.getString("status").equals("0")) {
                                                        Family newFamily = JsonParseUtil.parseFamilyMember(object.optJSONObject("data"));
                                                        // The local row id is carried over onto the parsed
                                                        // member before it replaces familyInfo and is saved.
                                                        newFamily.localId = familyInfo.localId;
                                                         familyInfo=newFamily;
                                                        FamilyDao.saveFamily(activity,familyInfo);
                                                        Logger.info(TAG, "删除成功");
                                                        // Single quotes in the card number are doubled so it
                                                        // stays one SQL string literal: A'1 becomes
                                                        // cardNum='A''1'.
                                                        String where = "cardNum='" + String.valueOf(cards.get(position).cardNum).replace("'", "''") + "'";
                                                        MedicalCard card = MedicalCardDao.query(activity, where, null, false);
                                                        MedicalCardDao.delete(activity, card);
                                                        // Removing the card, refreshing the height and
                                                        // notifying all run through handler rather than
                                                        // directly in this callback.
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // position is the index captured when the row was
                                                                // bound.
                                                                cards.remove(position);

                                                                ListView listView = (ListView) activity.findViewById(R.id.list_medicalCards);
                                                                refreshListHeight(listView,MedicalCardAdapter.this ,cards.size());
                                                                notifyDataSetChanged();
                                                                // Publishes the updated familyInfo on the shared
                                                                // EventBus.
                                                                EventBus.getInstance().postFamilyChange(true,familyInfo);
                                                            }
                                                        });

                                                    } else {
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ToastHelper.showText(activity, JsonParseUtil.parseObject(body).optString("msg"), Toast.LENGTH_SHORT);
                                                                // For a relogin status the stored card count is set
                                                                // to 1 before the login screen replaces this
                                                                // activity.
                                                                if (JsonParseUtil.isStatusRelogin(body)) {
                                                                    updateCardCount(1);
                                                                    goToLogin();
                                                                }
                                                            }
                                                        });

                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });

                                break;
                            case R.id.userout_btn_cancel:
                                break;
                        }
                    }
                };
                sureView.setOnClickListener(onClickListener);
                cancelView.setOnClickListener(onClickListener);

            }
        });

        return convertView;
    }

    /**
     * Request code 7, handed back to the activity's onActivityResult when the edit screen
     * finishes.
     */
    private static final int REQUEST_EDIT = 0X7;
    /**
     * Handles only the modify id, and only by logging.
     */
    @Override
    public void onClick(View view) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        switch (view.getId()) {
            case R.id.iv_medicalCardModify:
                Logger.info(TAG, "修改");
                break;
        }
    }
    /**
     * Delegates to ListUtils.setListHeight with the list and two zeros.
     */
    private void refreshListHeight(ListView familyMembersList, BaseAdapter baseAdapter, int size) {
        ListUtils.setListHeight(familyMembersList,0,0);
    }

    /**
     * Reads the stored UserInfo, sets its card count and saves it back.
     */
    protected void updateCardCount(int count) {
        UserInfo userInfo = UserDao.getUserInfo(activity);
        userInfo.setCardCount(count);
        UserDao.saveUserInfo(activity, userInfo);
    }

    /**
     * CLEAR_TOP removes activities above an existing login screen, and finish() closes the current
     * activity so back does not return to it.
     */
    protected void goToLogin() {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * SINGLE_TOP reuses the target screen if it is already on top; the result comes back under
     * requestCode.
     */
    private void startActivityWithTitle(Class clz, int requestCode,CharSequence title,MedicalCard card) {
        Intent intent = new Intent(activity, clz);
        // The title is passed under the key "extra" for the started screen to read, and as the
        // edit flag with the card's number and hospital.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra",title);
        intent.putExtra("extraflag",title);
        intent.putExtra("cardnum",card.cardNum);
        intent.putExtra("hospitalname",card.hospitalName);
        activity.startActivityForResult(intent,requestCode);
    }

    /**
     * Holds a row's four views so recycled rows skip findViewById.
     */
    static final class ViewHolder {
        TextView nameView;
        TextView numberView;
        ImageView editButton;
        ImageView deleteButton;

    }

}
