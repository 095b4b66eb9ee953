package com.dalrolor.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Department names as tags: each name goes into the given text view of the given item layout.
 */
public class DepartmentTagAdapter extends ArrayAdapter<String> {

    public DepartmentTagAdapter(Context context, List<String> departments, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId, departments);
    }
}
