/*
 * Edit screen for one family member's gender. It loads the Family row for
 * FriendInfoActivity.currentFamily, shows its gender text in an editable field, and on complete
 * hands the entered text and the row id back to the caller as the activity result. The clear
 * button hides when the field is empty and shows when it has text.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.entities.Family;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;

public class ModifySex extends BaseActivity implements TextWatcher, View.OnClickListener
{
    private static final String TAG = "ModifySex";

    private TextView cancelButton;
    private TextView completeButton;
    private EditText sexEditText;

    private Family familyInfo;

    private ImageButton clearButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_sex);

        initViews();
    }

    private void initViews()
    {
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        completeButton = (TextView) findViewById(R.id.tv_complete);
        cancelButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        sexEditText = (EditText) findViewById(R.id.edt_modifysex);
        // Needs FriendInfoActivity.currentFamily to be set before this screen opens; its id is
        // joined into a familyid= selection. The next line dereferences familyInfo, so the query
        // must find a row.
        familyInfo=FamilyDao.query(this, "familyid="+ FriendInfoActivity.currentFamily.id, null, false);
        
        // The text is filled in before the watcher is added, so this first fill does not run
        // afterTextChanged and leave the clear button's visibility as the layout sets it.
        sexEditText.setText(familyInfo.gender);
        sexEditText.addTextChangedListener(this);
        clearButton = (ImageButton) findViewById(R.id.ib_clear);
        clearButton.setOnClickListener(this);

    }

	private void handleResult(int statusCode, String result)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		if (StringUtils.isEmpty(sexEditText.getText()))
		{
			clearButton.setVisibility(View.GONE);
		}
		else
		{
			clearButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.tv_cancel :
				finish();
				
				break;
			// Nothing is saved on this screen. Any non-empty text is accepted, and the network
			// check only decides whether the result is returned. The caller gets result and riid,
			// the row id as a string, with RESULT_OK.
			case R.id.tv_complete :
				String sex = sexEditText.getText().toString();
				if (StringUtils.isEmpty(sex))
				{
					ToastHelper.showText(this, "输入性别",Toast.LENGTH_SHORT);
					return ;
				}
				if (!NetworkUtils.isNetworkAvailable(this))
				{
					ToastHelper.showTextRes(this, R.string.toast_check_network,Toast.LENGTH_SHORT);
					return ;
				}
				Intent intent=new Intent();
				intent.putExtra("result", sex);
				intent.putExtra("riid", familyInfo.id+"");
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.ib_clear :
				sexEditText.setText("");
				break;
		}
	}
}
