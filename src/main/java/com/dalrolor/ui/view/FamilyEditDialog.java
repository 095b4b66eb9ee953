/*
 * Dialog with a form to add one family member, built entirely in the constructor. The constructor
 * inflates the layout at three quarters of the screen width, wires the save and cancel buttons and
 * fills the relation spinner from RelationDao. Save checks the relation and the name, builds a
 * Family, calls the listener with isAdding true, and then sends the add request through FamilyApi.
 * Cancel clears the form and dismisses the dialog, and a touch outside does not close it.
 */
package com.dalrolor.ui.view;

import android.content.Context;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.dao.RelationDao;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.RelationShip;
import com.dalrolor.net.FamilyApi;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for adding a family member: relation (from the stored relationship names), real name and
 * optional ID number. Saving tells the listener about the new member first, then sends the add
 * request; its reply goes to the given callback, which closes the dialog on success.
 */
public class FamilyEditDialog extends Dialog implements View.OnClickListener {

    public interface OnFamilySavedListener {
        void onFamilySaved(boolean isAdding, Family family);
    }

    /**
     * Passed unchanged to addFamily; the dialog never dismisses itself after saving.
     */
    private final HttpHelper.HttpCallback callback;
    private final OnFamilySavedListener listener;
    private final Spinner relationSpinner;
    private final EditText nameEdit;
    private final EditText cidEdit;

    public FamilyEditDialog(Context context, int theme, HttpHelper.HttpCallback callback,
                            OnFamilySavedListener listener) {
        super(context, theme);
        this.callback = callback;
        this.listener = listener;
        View content = View.inflate(context, R.layout.ui_family_edit_dialog, null);
        // Example: 810 pixels on a display 1080 pixels wide; the height follows the content.
        int width = Math.round(context.getResources().getDisplayMetrics().widthPixels * 0.75f);
        setContentView(content, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A touch outside is ignored; the cancel button or a back press closes the dialog.
        setCanceledOnTouchOutside(false);

        relationSpinner = (Spinner) content.findViewById(R.id.sp_family_relation);
        nameEdit = (EditText) content.findViewById(R.id.et_family_name);
        cidEdit = (EditText) content.findViewById(R.id.et_family_cid);
        content.findViewById(R.id.btn_family_save).setOnClickListener(this);
        content.findViewById(R.id.btn_family_cancel).setOnClickListener(this);

        List<String> relations = new ArrayList<String>();
        // If the stored list is null or empty, the spinner stays empty, and save then stops with
        // the relation hint.
        List<RelationShip> stored = RelationDao.queryAll(context);
        if (stored != null) {
            for (RelationShip relationShip : stored) {
                relations.add(relationShip.name);
            }
        }
        ArrayAdapter<String> relationAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, relations);
        relationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        relationSpinner.setAdapter(relationAdapter);
    }

    /**
     * Empties the form for the next member.
     */
    public void reset() {
        nameEdit.setText("");
        cidEdit.setText("");
        // Skipped when the spinner is empty, since there is no first entry to select.
        if (relationSpinner.getCount() > 0) {
            relationSpinner.setSelection(0);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_family_cancel) {
            // Clears the form before dismissing, so the dialog opens blank next time; save does
            // not clear it.
            reset();
            dismiss();
        } else if (v.getId() == R.id.btn_family_save) {
            save();
        }
    }

    private void save() {
        // Trimmed before the length check, so "  ab  " counts as 2 and passes.
        String name = nameEdit.getText().toString().trim();
        // Trimmed but not checked; an empty ID number is sent as it is.
        String cid = cidEdit.getText().toString().trim();
        Object selected = relationSpinner.getSelectedItem();
        // With nothing selected the relation is empty, and the next check rejects it.
        String relation = selected == null ? "" : selected.toString();
        if (TextUtils.isEmpty(relation)) {
            ToastHelper.showTextRes(getContext(), R.string.ui_family_relation_hint, Toast.LENGTH_SHORT);
            return;
        }
        // Real names are 2 to 20 characters, as on the add-person screen.
        if (name.length() < 2 || name.length() > 20) {
            ToastHelper.showTextRes(getContext(), R.string.ui_family_name_hint, Toast.LENGTH_SHORT);
            return;
        }
        Family family = new Family();
        family.name = name;
        family.relation = relation;
        family.cid = cid;
        // The listener hears of the member before the request is sent, so it is told even if the
        // server later refuses.
        if (listener != null) {
            listener.onFamilySaved(true, family);
        }
        // A new API object on each save; every tap on save that passes the checks sends another
        // request.
        FamilyApi familyApi = new RequestBuilder<FamilyApi>().create(RequestBuilder.ApiType.FAMILY);
        familyApi.addFamily(getContext(), name, relation, cid, callback);
    }
}
