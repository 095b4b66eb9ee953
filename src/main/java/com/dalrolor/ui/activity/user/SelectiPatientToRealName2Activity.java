/*
 * Lets the user pick a family member for an action that requires real-name verification. Each
 * onResume re-reads the current user's members through FamilyDao and builds a fresh
 * SelectFriendAdapter, so members added through AddPersonActivity appear on return. A tap either
 * returns the member directly or records the row in verifyingPosition and launches
 * RealName2Activity; onActivityResult then looks the member up again by the returned fid, saves
 * the ID number and verified flag, and returns it with the remembered row. returnPatient is the
 * only place that sets RESULT_OK.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.adapter.SelectFriendAdapter;
import com.dalrolor.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the patient for a booking or a report query where only real-name verified members may be
 * used. A verified member is returned at once; an unverified one goes through RealName2Activity
 * first. The result (RESULT_OK) holds "fid" (int), "position" (String, the row) and "name". The
 * "extra" position is preselected.
 */
public class SelectiPatientToRealName2Activity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Matched in onActivityResult to pick out the verification result.
     */
    private static final int REQUEST_REAL_NAME = 1007;

    private ListView listView;
    private SelectFriendAdapter adapter;
    private List<Family> patients = new ArrayList<Family>();
    /**
     * The row under verification, carried across the RealName2Activity round trip into
     * returnPatient; -1 until a tap needs verification.
     */
    private int verifyingPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_list_page);
        ((TextView) findViewById(R.id.textView2)).setText(R.string.ui_act_title_select_patient);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        TextView addText = (TextView) findViewById(R.id.tv_complete);
        addText.setText(R.string.add);
        addText.setVisibility(View.VISIBLE);
        addText.setOnClickListener(this);
        TextView emptyText = (TextView) findViewById(R.id.tv_empty);
        emptyText.setText(R.string.ui_act_no_family_member);
        listView = (ListView) findViewById(R.id.list_items);
        listView.setEmptyView(emptyText);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserInfo user = UserDao.getCurrentUser(this);
        // No signed-in user gives an empty list; otherwise the query is limited to rows whose
        // userID is the user's id.
        patients = user == null ? new ArrayList<Family>()
                : FamilyDao.queryList(this, "userID=" + user.getUserId(), "isregbyself,familyid", true);
        // The previous adapter is released through releaseLoaders before it is replaced.
        releaseAdapter();
        // The preselected row is read from the extra on every resume, e.g. extra "2" marks row 2.
        adapter = new SelectFriendAdapter(this, patients, readSelectedPosition());
        listView.setAdapter(adapter);
    }

    /** The "extra" row, or -1 when it is missing or not a row number. */
    private int readSelectedPosition() {
        String extra = getIntent().getStringExtra("extra");
        // Only an all-digit string counts, so "-1", "" or "abc" give -1; a digit string beyond int
        // range makes parseInt throw NumberFormatException.
        if (extra != null && extra.matches("\\d+")) {
            return Integer.parseInt(extra);
        }
        return -1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_complete:
                // Adding returns no result here; the new member appears when onResume reloads the
                // list.
                Intent intent = new Intent(this, AddPersonActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Family family = patients.get(position);
        // isRealName 1 means verified, the same value onActivityResult stores after a successful
        // verification.
        if (family.isRealName == 1) {
            returnPatient(family, position);
        } else {
            verifyingPosition = position;
            Intent intent = new Intent(this, RealName2Activity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("name", family.name);
            // The member id goes as a String under extra and the row under id; onActivityResult
            // later reads fid and shenfenzhengid from the result.
            intent.putExtra("extra", String.valueOf(family.id));
            intent.putExtra("id", position);
            startActivityForResult(intent, REQUEST_REAL_NAME);
        }
    }

    private void returnPatient(Family family, int position) {
        Intent intent = new Intent();
        intent.putExtra("fid", family.id);
        // The row is returned as a String, while fid is the member's Family.id.
        intent.putExtra("position", String.valueOf(position));
        intent.putExtra("name", family.name);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * A successful verification stores the ID number and real-name state, then returns that
     * member.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or one without data leaves the picker open with nothing saved.
        if (requestCode == REQUEST_REAL_NAME && resultCode == RESULT_OK && data != null) {
            String fid = data.getStringExtra("fid");
            // sqlEscapeString quotes the fid, e.g. 12 becomes familyid='12'; if no row matches,
            // nothing is saved or returned.
            Family family = FamilyDao.queryOne(this, "familyid=" + DatabaseUtils.sqlEscapeString(String.valueOf(fid)),
                    null, false);
            if (family != null) {
                family.cid = data.getStringExtra("shenfenzhengid");
                family.isRealName = 1;
                // Only the cid and isrealname columns are written, then the member is returned
                // with the row remembered at the tap.
                FamilyDao.update(this, family, "cid", "isrealname");
                returnPatient(family, verifyingPosition);
            }
        }
    }

    private void releaseAdapter() {
        if (adapter != null) {
            adapter.releaseLoaders();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the current adapter's loaders as the screen is destroyed.
        releaseAdapter();
        super.onDestroy();
    }
}
