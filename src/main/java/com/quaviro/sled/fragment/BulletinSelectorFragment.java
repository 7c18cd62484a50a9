/*
 * Menu offering three kinds of announcement: text, voice and picture. Each row opens its edit
 * fragment with the accountId forwarded from this screen's intent. When an editor returns
 * RESULT_OK after a successful send, this screen finishes as well, so the user returns past the
 * menu. The fragment is itself the click listener for the three rows, while the back view has its
 * own listener.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;

import java.util.Objects;

public class BulletinSelectorFragment extends CMBaseFragment implements View.OnClickListener {

    private View backView;
    private View textLlyt;
    private View voiceLlyt;
    private View picLlyt;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.leader_bulletin_selector_activity, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        textLlyt = findViewById(R.id.text_llyt);
        voiceLlyt = findViewById(R.id.voice_llyt);
        picLlyt = findViewById(R.id.picture_llyt);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        textLlyt.setOnClickListener(this);
        voiceLlyt.setOnClickListener(this);
        picLlyt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Picks the editor class by the clicked row's id. For any other view, intent stays null.
        if (v.getId() == R.id.text_llyt) {
            intent = NormalFragmentActivity.makeIntent(getActivity(), BulletinTextEditFragment.class);
        } else if (v.getId() == R.id.voice_llyt) {
            intent = NormalFragmentActivity.makeIntent(getActivity(), BulletinVoiceEditFragment.class);
        } else if (v.getId() == R.id.picture_llyt) {
            intent = NormalFragmentActivity.makeIntent(getActivity(), BulletinPictureEditFragment.class);
        }
        if (intent != null) {
            // Only accountId is forwarded. BulletinEditFragment finishes at once if this id does
            // not match an account.
            intent.putExtra("accountId", getIntent().getStringExtra("accountId"));
            startActivityForResult(intent, Objects.requireNonNull(getBaseActivity()).new ActivityResultAction() {
                @Override
                public void run(Integer requestCode, Integer resultCode, Intent data) {
                    // Cancel or back in the editor keeps the menu open, so another type can be
                    // chosen.
                    if (resultCode == Activity.RESULT_OK)
                        finish();
                }
            });
        }
    }
}
