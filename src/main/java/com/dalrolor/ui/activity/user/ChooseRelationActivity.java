/*
 * Shows the relationship choices stored in the local relation table and lets the user close the
 * screen with cancel. If the table is empty, it is first seeded from the R.array.RelationShip
 * string array and read again. When the current user already has a self-registered family member,
 * the list is re-queried without the row named "本人".
 */
package com.dalrolor.ui.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dalrolor.R;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.RelationDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.common.constants.AppFlags;
import com.dalrolor.common.log.LogUtil;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.RelationShip;
import com.dalrolor.ui.adapter.RelationShipAdapter;
import com.dalrolor.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ChooseRelationActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ChooseRelationActivity";
    private ListView listView;
    private RelationShipAdapter adapter;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_selectperson);
        listView = (ListView) findViewById(R.id.list_departments);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        List<RelationShip> datas = RelationDao.queryAll(this);
        if (datas == null || datas.isEmpty()) {
            loadRelationsFromResources();
            datas = RelationDao.queryAll(this);
        }
        LogUtil.debug(TAG, "StaticGlobalVariable.flag=" + AppFlags.logLevel);
        // Looks for a family row with isregbyself '1' that belongs to the current user; finding
        // one changes only which relation rows are listed.
        Family family = FamilyDao.queryFamily(this, "isregbyself" + "='" + "1" + "'" + " AND " + "userID" + "=" + UserDao.getCurrentUser(this).getUserId(), null, false);
        if (family != null) {
            datas = RelationDao.query(this, "name" + "!='" + "本人" + "'", null, false);
        }
        adapter = new RelationShipAdapter(this, datas);
        listView.setAdapter(adapter);
    }

    /**
     * The table is cleared before the insert, so seeding replaces the rows instead of adding
     * duplicates, and the rows keep the resource array's order.
     */
    private void loadRelationsFromResources() {
        String[] relations = getResources().getStringArray(R.array.RelationShip);
        List<RelationShip> relationShips = new ArrayList<RelationShip>();

        for (String relation : relations) {
            relationShips.add(new RelationShip(relation));
        }

        RelationDao.deleteAll(this);
        RelationDao.insertAll(this, relationShips);

    }


}
