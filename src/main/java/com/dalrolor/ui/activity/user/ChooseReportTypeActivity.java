/*
 * Lets the user pick a report category from the names in the local ReportCategory table, excluding
 * rows with rid 0. A category already chosen, passed in the String extra "extra", is shown with a
 * check mark. A tap returns the chosen name under "reporttype" plus the "isfirst" flag through
 * setResult and closes the screen. ReportTypeAdapter renders each name and shows the check icon
 * only on the row at its selectedIndex.
 */
package com.dalrolor.ui.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.dao.ReportCategoryDao;
import com.dalrolor.common.utils.AppUtils;
import com.dalrolor.entities.ReportCategory;
import com.dalrolor.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ChooseReportTypeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "ChooseReportTypeActivity";
    private ListView listView;
    private ReportTypeAdapter adapter;
    private Button cancelButton;
    /**
     * applyExtraType matches these same six labels to indices 0 to 5. The rows themselves come
     * from the database, so the check lands on the matching name only when the table returns the
     * categories in this order.
     */
    private String[] typeLabels = {"检验", "检查", "体检", "病历", "处方", "其它"};
    private List<String> typeList = new ArrayList<String>();

    private int selectedIndex = -1;
    /**
     * Returned as "isfirst"; nothing in this class changes it from false.
     */
    private boolean isFirst = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_choosereporttype);
        bindViews();
        typeList = loadCategoryNames();
        adapter = new ReportTypeAdapter(this, typeList);
        listView.setAdapter(adapter);
        applyExtraType();
        super.onCreate(savedInstanceState);
    }

    private void bindViews() {
        listView = (ListView) findViewById(R.id.reportType_listview);
        cancelButton = (Button) findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    /**
     * A null or empty extra leaves nothing selected, and an unrecognised label also keeps
     * selectedIndex at -1. Example: "体检" gives index 2, so the third row shows the check icon.
     */
    private void applyExtraType() {
        String intentString = getIntent().getStringExtra("extra");
        if (AppUtils.isEmpty(intentString)) {
            return;
        }

        if (intentString.equals("检验")) {
            selectedIndex = 0;
            adapter.setSelectedIndex(selectedIndex);
            adapter.notifyDataSetChanged();
        } else if (intentString.equals("检查")) {
            selectedIndex = 1;
            adapter.setSelectedIndex(selectedIndex);
            adapter.notifyDataSetChanged();
        } else if (intentString.equals("体检")) {
            selectedIndex = 2;
            adapter.setSelectedIndex(selectedIndex);
            adapter.notifyDataSetChanged();
        } else if (intentString.equals("病历")) {
            selectedIndex = 3;
            adapter.setSelectedIndex(selectedIndex);
            adapter.notifyDataSetChanged();
        } else if (intentString.equals("处方")) {
            selectedIndex = 4;
            adapter.setSelectedIndex(selectedIndex);
            adapter.notifyDataSetChanged();
        } else if (intentString.equals("其它")) {
            selectedIndex = 5;
            adapter.setSelectedIndex(selectedIndex);
            adapter.notifyDataSetChanged();
        }
    }

    private ArrayList<String> loadCategoryNames() {

        ArrayList<String> categoryNames = new ArrayList<String>();
        // The query drops rows with rid 0 and keeps the order in which the DAO returns the rest.
        List<ReportCategory> reportCategories = ReportCategoryDao.query(this, "rid != 0", null, false);
        for (ReportCategory reportCategory : reportCategories) {
            categoryNames.add(reportCategory.name);
        }
        return categoryNames;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The check mark is moved to the tapped row before the result is set and the screen
        // finishes.
        adapter.setSelectedIndex(position);
        adapter.notifyDataSetChanged();
        selectedIndex = position;
        Intent intent = new Intent();
        // The returned value is the displayed name at that position, not the index.
        intent.putExtra("reporttype", typeList.get(position).toString());
        intent.putExtra("isfirst", isFirst);
        setResult(RESULT_OK, intent);
        finish();

    }

    /**
     * A single-choice list adapter: item ids are the row positions, and selectedIndex -1 marks no
     * row.
     */
    static class ReportTypeAdapter extends BaseAdapter {
        private Context context;
        private List<String> items;
        private LayoutInflater inflater;
        private int selectedIndex = -1;

        public ReportTypeAdapter() {

        }

        public ReportTypeAdapter(Context context, List<String> items) {
            this.context = context;
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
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

        /**
         * Recycled rows reuse the ViewHolder stored in the view's tag, which avoids repeated
         * findViewById calls.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_report_type, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.choiceView = (ImageView) convertView.findViewById(R.id.ic_choice);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(items.get(position).toString());

            // Both branches set visibility because a recycled row still carries the icon state of
            // the row it last showed.
            if (selectedIndex == position) {
                holder.choiceView.setVisibility(View.VISIBLE);
            } else {
                holder.choiceView.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            ImageView choiceView;
        }

    }

}
