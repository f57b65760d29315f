/*
 * Shows the user's profile and default car in a UserInfoView, filled from
 * AppGlobal._contentProvider on each successful resume and on every model update. Without a
 * content provider it opens LoginActivity and finishes without setting a layout. The back key
 * finishes this screen.
 */
package com.sap.twogoandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.view.UserInfoView;
import com.sap.twogoandroid.widget.TwoGoButtonBar;

public class MeActivity extends TwoGoBaseActivity {

    private TwoGoButtonBar mButtonBar;

    private UserInfoView mUserInfoView;

    // intent constants

    public static final int INTENT_WALKTHROUGH_HOME_POI = 1;

    /**
     * Together with INTENT_WALKTHROUGH_HOME_POI, one of the two codes passed to
     * UserInfoView.updateContent in updateViews.
     */
    public static final int INTENT_WALKTHROUGH_WORK_POI = 2;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(getClass(), "onCreate");

        // FLAG_ACTIVITY_CLEAR_TOP with SINGLE_TOP reuses a running LoginActivity and removes
        // activities above it instead of stacking another.
        if (AppGlobal._contentProvider == null) {
            // no content available, simply start the login screen
            final Intent intent = ActivityHelper.createIntent(this, LoginActivity.class,
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            ActivityHelper.finish(mThis);

        } else {
            setContentView(R.layout.me_view);

            // init views
            mUserInfoView = (UserInfoView) findViewById(R.id.user_info_view);

            // init ButtonBar
            mButtonBar = createButtonBar();
        }

    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.d(getClass(), "onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);
        Logger.d(getClass(), "onRestoreInstanceState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Views are refreshed only when the base class reports a successful resume.
        if (isSuccessfullyResumed()) {
            updateViews();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        setBackFromExternalContent();
    }

    @Override
    protected void onModelUpdate(final ContentProvider.ModelUpdate mode) {
        updateViews();
    }

    private void updateViews() {

        // get data
        final ContentProvider cp = AppGlobal._contentProvider;
        // Reads the user and the default car again on each call, so resume and model updates show
        // the provider's current content.
        final ModelUser user = cp.getUser();
        final ModelCar car = cp.getDefaultUserCar();

        // update views
        mUserInfoView.updateContent(mThis,
                MeActivity.INTENT_WALKTHROUGH_HOME_POI,
                MeActivity.INTENT_WALKTHROUGH_WORK_POI,
                cp, user, car, true);

    }

    @Override
    protected void onDestroy() {
        // This is null when onCreate took the login branch, since no view was looked up then.
        if (mUserInfoView != null) {
            mUserInfoView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        boolean success = true;
        switch (keyCode) {
        // Back finishes this screen and consumes the key; all other keys return false.
        case KeyEvent.KEYCODE_BACK:
            ActivityHelper.finish(this);
            break;
        default:
            success = false;
            break;
        }
        return success;
    }

}
