/*
 * Lists the signed-in user's family members from the local store. They are read again in every
 * onResume, so members added or changed on other screens appear on return. families is the list
 * behind the adapter, so a row position picks the member whose id goes to FriendInfoActivity. The
 * add button opens AddPersonActivity, and cancel closes the screen.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's family members from the local store, self first. A row opens the member's
 * FriendInfoActivity; "add" opens AddPersonActivity. The list reloads whenever the screen shows.
 */
public class FamilyMemberActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private ListView listView;
    private TextView emptyText;
    private List<Family> families = new ArrayList<Family>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_list_page);
        ((TextView) findViewById(R.id.textView2)).setText(R.string.ui_act_title_family_member);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        TextView addText = (TextView) findViewById(R.id.tv_complete);
        addText.setText(R.string.add);
        addText.setVisibility(View.VISIBLE);
        addText.setOnClickListener(this);
        // Shown by the list whenever families is empty.
        emptyText = (TextView) findViewById(R.id.tv_empty);
        emptyText.setText(R.string.ui_act_no_family_member);
        listView = (ListView) findViewById(R.id.list_items);
        listView.setEmptyView(emptyText);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserInfo user = UserDao.getCurrentUser(this);
        // With no signed-in user the list is empty and the empty text shows. Otherwise the rows
        // are ordered by isregbyself, then by familyid.
        families = user == null ? new ArrayList<Family>()
                : FamilyDao.queryList(this, "userID=" + user.getUserId(), "isregbyself,familyid", true);
        // A new adapter is built on every resume, so the rows always match the families just read.
        listView.setAdapter(new FamilyAdapter(families));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_complete:
                Intent intent = new Intent(this, AddPersonActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Family family = families.get(position);
        Intent intent = new Intent(this, FriendInfoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Only the member's id travels, in the "id" extra.
        intent.putExtra("id", family.id);
        startActivity(intent);
    }

    /** Name and relation on the first line, real-name state on the second. */
    private class FamilyAdapter extends ArrayAdapter<Family> {

        FamilyAdapter(List<Family> items) {
            super(FamilyMemberActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Family family = getItem(position);
            // A null relation adds nothing. Name "Li" with relation "father" shows as
            // "Li（father）", using full-width brackets.
            String relation = family.relation == null ? "" : "（" + family.relation + "）";
            ((TextView) view.findViewById(android.R.id.text1)).setText(family.name + relation);
            ((TextView) view.findViewById(android.R.id.text2)).setText(
                    family.isRealName == 1 ? R.string.certificated : R.string.uncertificated);
            return view;
        }
    }
}
