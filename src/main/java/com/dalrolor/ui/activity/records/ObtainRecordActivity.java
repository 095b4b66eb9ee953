/*
 * Shows the screen for getting a report by scanning. It reads five string extras from the starting
 * intent, passes them to a BaseObtainRecordFragment placed in R.id.layout_fragment, and shows the
 * "label" extra as the title. The back button finishes the activity.
 */
package com.dalrolor.ui.activity.records;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.ui.base.BaseActivity2;

/**
 * 扫码获取报告
 */
public class ObtainRecordActivity extends BaseActivity2 implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_scan_obtain);
        
        StringUtils.setup(this);
        
        showFragment();
    }
    
    /**
     * Each getter reads its extra from the intent on every call and returns null when the caller
     * did not set it.
     */
    private String getLabel() {
        return getIntent().getStringExtra("label");
    }
    private String getExtra() {
        return getIntent().getStringExtra("extra");
    }
    private String getFrom() {
        return getIntent().getStringExtra("from");
    }
    private String getHid() {
    	return getIntent().getStringExtra("hid");
    }
    
    /**
     * The title and the fragment both read the intent's "label" extra; for a scanned QR code the
     * fragment titles the screen itself. A missing extra gives the fragment null and leaves the
     * title empty.
     */
    private void showFragment() {
    	
    	String label = getLabel();
        Fragment fragment = BaseObtainRecordFragment.newInstance(label, getExtra(), getFrom(), getHid(), getIntent().getStringExtra("code_type"));
        // After a recreation the fragment manager restores the earlier fragment, so a new one is
        // added only when the container is empty; otherwise the instance built above is dropped.
        if (getSupportFragmentManager().findFragmentById(R.id.layout_fragment) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, fragment).commit();
        }
        
        TextView titleTextView = (TextView)findViewById(R.id.title);
        titleTextView.setText(label);
    }

     @Override
     public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            finish();
            break;
        default:
            break;
        }
     }

}
