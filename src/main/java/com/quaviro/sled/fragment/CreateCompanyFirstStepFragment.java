/*
 * First step of creating a company: the user enters a name, which is passed as the "name" extra to
 * CreateCompanySecondStepFragment. When that step returns RESULT_OK, this fragment sets RESULT_OK
 * and finishes, so success passes back to whoever opened it. The Next button is enabled only for
 * names of 1 to 30 characters, and valid() checks again on click, toasting when the name is empty.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;

public class CreateCompanyFirstStepFragment extends CMBaseFragment {

    protected View backView;
    protected EditText nameView;
    protected View nextButton;

    @Nullable
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_company_first_step_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.backView = findViewById(R.id.back_view);
        this.nameView = (EditText) findViewById(R.id.name_view);
        this.nextButton = findViewById(R.id.next_button);

    }

    @Override
    protected void initListeners() {
        super.initListeners();
        this.backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // valid() returns false and toasts on an empty name. The activity is started only
                // when it returns true.
                if(valid())
                {
                    final Intent intent = NormalFragmentActivity.makeIntent(getActivity(),
                            CreateCompanySecondStepFragment.class);
                    intent.putExtra("name", nameView.getText().toString());
                    startActivityForResult(intent, activity.new ActivityResultAction() {
                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            // Any other result leaves this step open so the name can be edited and
                            // submitted again.
                            if(resultCode == Activity.RESULT_OK)
                            {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        }
                    });
                }
            }
        });
        nameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enabled for lengths 1 to 30 inclusive. For example, a 31-character name disables
                // Next.
                nextButton.setEnabled(nameView.length()>0 && nameView.length() < 31);
            }
        });
    }

    protected boolean valid()
    {
        boolean pass = false;
        if(TextUtils.isEmpty(nameView.getText().toString())){

            BaseApplication.Instance.postToast("请输入名称", 0);
        }
        else {
            pass = true;
        }
        return pass;
    }
}
