/*
 * Shows the account's messages, newest first, and opens the article a message carries. The list is
 * requested again on every onResume, so coming back from an article or another screen refreshes
 * it; each reply is parsed, reversed and posted through handler4, which swaps in the messages
 * field and a new MessageAdapter together. No Call is kept, so nothing is cancelled when the
 * screen goes away. Rows without an article do nothing when tapped.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.dialog.GsonHelper;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.entities.InfoMessage;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.base.BaseActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * "My messages": the account's messages from the server (getmessagelist), newest first. A message
 * that carries an article opens it in InfoMessageDetailActivity.
 */
public class MyInfoMessageActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * Always the list behind the current adapter, since both are replaced in the same posted
     * runnable.
     */
    private List<InfoMessage> messages = new ArrayList<InfoMessage>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_list_page);
        ((TextView) findViewById(R.id.textView2)).setText(R.string.ui_act_title_my_message);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        TextView emptyText = (TextView) findViewById(R.id.tv_empty);
        emptyText.setText(R.string.ui_act_no_message);
        listView = (ListView) findViewById(R.id.list_items);
        listView.setEmptyView(emptyText);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new ApiService is built for each request, with ApiType.USER and the getMessageList
        // URL, and no loading indicator is shown.
        new RequestBuilder<ApiService>().create(RequestBuilder.ApiType.USER).getMessageList(this, ApiUrls.getMessageList,
                new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Any transport failure shows the check-network toast; the list already shown
                // stays.
                showToast(MyInfoMessageActivity.this, R.string.toast_check_network, true);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
                    // The list comes oldest first.
                    final List<InfoMessage> list = GsonHelper.parseInfoMessages(json);
                    // Reversed in place before posting, e.g. a reply of A, B, C becomes C, B, A,
                    // so the newest message is row 0.
                    Collections.reverse(list);
                    handler4.post(new Runnable() {
                        @Override
                        public void run() {
                            messages = list;
                            listView.setAdapter(new MessageAdapter(messages));
                        }
                    });
                } else {
                    // The result of showCrowdedOfflineIfNeeded is not used here, so a failed reply
                    // it does not handle shows no message.
                    showCrowdedOfflineIfNeeded(json);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        InfoMessage message = messages.get(position);
        // Without a zid or a bsFileName the message has no article to open, so the tap is ignored;
        // both become the detail screen's infoid and h5path.
        if (TextUtils.isEmpty(message.zid) || TextUtils.isEmpty(message.bsFileName)) {
            return;
        }
        Intent intent = new Intent(this, InfoMessageDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // zid is the article id here, sent under the same infoid key that MyCollectActivity uses.
        intent.putExtra("infoid", message.zid);
        intent.putExtra("h5path", message.bsFileName);
        intent.putExtra("agreecount", message.bsCountOfAgree);
        intent.putExtra("sharecount", message.bsCountOfShare);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            finish();
        }
    }

    /** Title (or message text) over the time it was created. */
    private class MessageAdapter extends ArrayAdapter<InfoMessage> {

        MessageAdapter(List<InfoMessage> items) {
            super(MyInfoMessageActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The top line falls back to msgcontent when bsTitle is empty, e.g. a notice with no
            // title shows its text; the bottom line is createtime as received.
            InfoMessage message = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(
                    TextUtils.isEmpty(message.bsTitle) ? message.msgcontent : message.bsTitle);
            ((TextView) view.findViewById(android.R.id.text2)).setText(message.createtime);
            return view;
        }
    }
}
