/*
 * Detail screen for a registration record: it sets its layout and reads the
 * MyRegisterHospitalEntity passed in the "myRegisterHospitalEntity" extra.
 */
package com.dalrolor.ui.activity.user;

import android.os.Bundle;
import android.view.View;

import com.dalrolor.R;
import com.dalrolor.entities.MyRegisterHospitalEntity;
import com.dalrolor.ui.base.BaseActivity;

public class RegistrationDetailsActivity extends BaseActivity implements View.OnClickListener {

    private MyRegisterHospitalEntity registerHospitalEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register_detail);
        loadRegisterDetail();
        super.onCreate(savedInstanceState);
    }

    public void loadRegisterDetail() {
        // Stays null when the launching Intent has no such extra; a value of another type throws
        // ClassCastException.
        registerHospitalEntity = (MyRegisterHospitalEntity) getIntent().getSerializableExtra("myRegisterHospitalEntity");
    }

    @Override
    public void onClick(View v) {

    }
}
