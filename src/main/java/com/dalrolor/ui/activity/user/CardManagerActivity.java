/*
 * Lists the medical cards stored locally for one family member. The list is read again in every
 * onResume, so cards changed in MyCardActivity show on return. Tapping a row returns that card to
 * the caller and closes the screen; cancel closes it with no result. cards is the list the current
 * adapter holds, so onItemClick maps a row position to the same card the row shows.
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
import com.dalrolor.dao.MedicalCardDao;
import com.dalrolor.entities.MedicalCard;
import com.dalrolor.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of a family member's medical visit cards (cardtype 1) for a report query. "extra" is
 * the member's id; the picked card comes back as the Serializable "medicalCard" (RESULT_OK).
 * "manage" opens MyCardActivity, and the list reloads on return.
 */
public class CardManagerActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Only cards with this cardtype are listed; the value goes straight into the query text.
     */
    private static final int CARD_TYPE_MEDICAL = 1;

    private int familyId;
    private ListView listView;
    private List<MedicalCard> cards = new ArrayList<MedicalCard>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_list_page);
        // -1 when the caller put no int "extra"; the query then asks for subjection=-1 and the
        // empty text shows.
        familyId = getIntent().getIntExtra("extra", -1);
        ((TextView) findViewById(R.id.textView2)).setText(R.string.ui_act_title_card_manager);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        TextView manageText = (TextView) findViewById(R.id.tv_complete);
        manageText.setText(R.string.ui_act_manage);
        manageText.setVisibility(View.VISIBLE);
        manageText.setOnClickListener(this);
        TextView emptyText = (TextView) findViewById(R.id.tv_empty);
        emptyText.setText(R.string.ui_act_no_medical_card);
        listView = (ListView) findViewById(R.id.list_items);
        // The empty view shows the no-card text whenever the query returns nothing.
        listView.setEmptyView(emptyText);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running the query here rather than in onCreate picks up changes made on MyCardActivity.
        // cards is replaced before the adapter is set, so positions stay in step with the rows.
        cards = MedicalCardDao.queryList(this, "subjection=" + familyId + " AND cardtype=" + CARD_TYPE_MEDICAL,
                null, false);
        listView.setAdapter(new CardAdapter(cards));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_complete:
                Intent intent = new Intent(this, MyCardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // MyCardActivity receives the id as text, not as the int this screen was given.
                intent.putExtra("extra", String.valueOf(familyId));
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // MedicalCard goes back as a Serializable extra, and position indexes cards, the list
        // behind the current adapter.
        intent.putExtra("medicalCard", cards.get(position));
        setResult(RESULT_OK, intent);
        finish();
    }

    /** Hospital name over card number. */
    private class CardAdapter extends ArrayAdapter<MedicalCard> {

        CardAdapter(List<MedicalCard> items) {
            // Uses the platform two-line row. text1 is passed so the base adapter can find a
            // TextView, and getView then overwrites both lines.
            super(CardManagerActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter reuses convertView and sets text1 from the item's toString; the
            // next lines replace that text.
            View view = super.getView(position, convertView, parent);
            MedicalCard card = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(card.hospitalName);
            ((TextView) view.findViewById(android.R.id.text2)).setText(card.cardNum);
            return view;
        }
    }
}
