/*
 * Shows a fixed sequence of HTML intro pages in a ViewPager, with a row of dot indicators and
 * left/right arrows that follow the selected page. The arrows, the back key and the JavaScript
 * bridge methods all change pages through onPreviousPage and onNextPage, which move the pager. The
 * pager's listener then calls updateDots, which records mSelectedIndex and redraws the dots and
 * arrows. Two static runnables are shared by every instance: the loading-started one runs before
 * each page move and after every resume, and the loading-finished one is handed to the pager
 * adapter once in onCreate. The bridge methods end the intro or open sign-up or e-mail, and the
 * screen also closes itself on resume when OAuth credentials exist.
 */
package com.sap.twogoandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sap.android.util.os.ContactUtil;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.Security;
import com.sap.twogoandroid.model.ModelFriend;
import com.sap.twogoandroid.widget.IntroFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends TwoGoBaseActivity {


    /**
     * Static, so it is shared by all instances. It is read only in onCreate when the adapter is
     * built, so setLoadingFinishedRunnable must be called before the activity is created to take
     * effect.
     */
    private static Runnable LOADING_FINISHED_RUNNABLE;

    public static void setLoadingFinishedRunnable(final Runnable loadingFinishedRunnable) {
        LOADING_FINISHED_RUNNABLE = loadingFinishedRunnable;
    }

    /**
     * Also static and shared, but read at each page move and in onPostResume, so a later call to
     * setLoadingStartedRunnable applies right away. It may be null, and every use checks for that.
     */
    private static Runnable LOADING_STARTED_RUNNABLE;

    public static void setLoadingStartedRunnable(final Runnable loadingStartedRunnable) {
        LOADING_STARTED_RUNNABLE = loadingStartedRunnable;
    }

    /**
     * Filled at construction from getIntroContentNames, so it always holds the five page URLs in
     * order. Its size sets the dot count and the last valid page index.
     */
    private final List<String> mIntroPageURLs = getIntroContentNames();

    private LinearLayout mDotContainer;

    private ViewPager mViewPager;

    private FragmentPagerAdapter mPageAdapter;

    private ImageView[] mDots;

    private ImageView mButtonLeft;

    private ImageView mButtonRight;

    private Long mCampaignId = null;

    private String mExternalUserId = null;

    /**
     * Index of the page shown. It is written only by updateDots, and onPreviousPage and onNextPage
     * step from it.
     */
    private int mSelectedIndex;

    /**
     * Provides the raw asset names for the intro pages.
     *
     * @return the page names
     */
    public static List<String> getIntroContentNames() {
        // Each call builds a new list, so a caller can change its copy without affecting others.
        final List<String> contentNames = new ArrayList<String>();
        contentNames.add("file:///android_res/raw/intro0.html");
        contentNames.add("file:///android_res/raw/intro1.html");
        contentNames.add("file:///android_res/raw/intro2.html");
        contentNames.add("file:///android_res/raw/intro3.html");
        contentNames.add("file:///android_res/raw/intro4.html");
        return contentNames;
    }

    public IntroActivity() {
        super(false, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_view);

        if (mIntroPageURLs.size() == 0) {
            ActivityHelper.finish(mThis);
        }

        // set the parameter
        final Intent intent = getIntent();
        // getLongExtra falls back to -1, and -1 is then mapped to null, so an extra carrying -1
        // counts the same as no campaign.
        if (intent.hasExtra("campaignId")) {
            mCampaignId = intent.getLongExtra("campaignId", -1);
            if (mCampaignId == -1) {
                mCampaignId = null;
            }
        }

        if (intent.hasExtra("externalUserid")) {
            mExternalUserId = intent.getStringExtra("externalUserid");
        }

        mDotContainer = (LinearLayout) findViewById(R.id.intro_dots);
        mDots = new ImageView[mIntroPageURLs.size()];
        // Adds one inactive dot per page, each padded on all four sides by the value
        // Misc.getPixelForDimension returns for 5.
        for (int i = 0; i < mIntroPageURLs.size(); i++) {
            mDots[i] = new ImageView(mThis);
            mDots[i].setImageResource(R.drawable.intro_dot_inactive);
            mDots[i].setPadding((int) Misc.getPixelForDimension(mThis, 5), (int) Misc.getPixelForDimension(mThis, 5),
                    (int) Misc.getPixelForDimension(mThis, 5), (int) Misc.getPixelForDimension(mThis, 5));
            mDotContainer.addView(mDots[i]);
        }

        mViewPager = (ViewPager) findViewById(R.id.introViewPager);
        mPageAdapter = new IntroFragmentPagerAdapter(getSupportFragmentManager(), mIntroPageURLs,
                LOADING_FINISHED_RUNNABLE);
        mViewPager.setAdapter(mPageAdapter);
        // Dots and mSelectedIndex are updated only through onPageSelected, so any page change,
        // whether swiped or set by code, keeps them in step.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int newIndex) {
                IntroActivity.this.updateDots(newIndex);
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // not needed
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                // not needed
            }
        });

        mButtonLeft = (ImageView) findViewById(R.id.intro_left);
        mButtonLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                IntroActivity.this.onPreviousPage();
            }
        });

        mButtonRight = (ImageView) findViewById(R.id.intro_right);
        mButtonRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                onNextPage();
            }
        });

        // The pager starts on page 0 without firing onPageSelected, so the first page's dot and
        // arrows are drawn here.
        updateDots(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is checked on every resume, not only on creation, so credentials that appear while
        // the intro is in the background also close it.
        final Security security = AppGlobal._security;

        // if there are valid credentials, end the intro screen
        if ((security != null) && security.hasOAuthCredentials()) {
            ActivityHelper.finish(mThis);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after each resume, including the first, so whatever the runnable starts also
        // happens when the first page comes up.
        if (LOADING_STARTED_RUNNABLE != null) {
            LOADING_STARTED_RUNNABLE.run();
        }
    }

    /**
     * Returns whether a step back happened. This only returns false on page 0, and onKeyDown then
     * sends the task to the background instead.
     */
    private boolean onPreviousPage() {
        boolean result = false;
        if (mSelectedIndex > 0) {
            if (LOADING_STARTED_RUNNABLE != null) {
                LOADING_STARTED_RUNNABLE.run();
            }
            mViewPager.setCurrentItem(mSelectedIndex - 1);
            result = true;
        }
        return result;
    }

    private void onNextPage() {
        // With five pages the last index is 4, so on page 4 this does nothing and the runnable is
        // not run.
        if (mSelectedIndex < (mIntroPageURLs.size() - 1)) {
            if (LOADING_STARTED_RUNNABLE != null) {
                LOADING_STARTED_RUNNABLE.run();
            }

            mViewPager.setCurrentItem(mSelectedIndex + 1);
        }
    }

    /**
     * Sets the chosen dot active and all others inactive, and swaps an arrow for the placeholder
     * at either end. For five pages, index 0 hides the left arrow, index 4 hides the right one,
     * and index 2 shows both.
     */
    private synchronized void updateDots(final int activeDot) {
        mSelectedIndex = activeDot;
        for (int i = 0; i < mDots.length; i++) {
            if (i == activeDot) {
                mDots[i].setImageResource(R.drawable.intro_dot_active);
            } else {
                mDots[i].setImageResource(R.drawable.intro_dot_inactive);
            }
        }

        if (activeDot == 0) {
            mButtonLeft.setImageResource(R.drawable.arrow_small_placeholder);
        } else {
            mButtonLeft.setImageResource(R.drawable.arrow_small_l_grey);
        }

        if (activeDot == (mIntroPageURLs.size() - 1)) {
            mButtonRight.setImageResource(R.drawable.arrow_small_placeholder);
        } else {
            mButtonRight.setImageResource(R.drawable.arrow_small_r_grey);
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Returning true for back marks the key up as handled, so only onKeyDown decides what back
        // does.
        boolean success = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // consumed only: key down has already stepped back a page
                break;
            default:
                success = false;
        }

        return success;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean success = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // For example, back on page 2 moves to page 1. On page 0 the task is moved to the
                // background without finishing this activity.
                if (!onPreviousPage()) {
                    // no previous page:
                    // minimize this app, when the user
                    // is on the first page
                    moveTaskToBack(true);
                }
                break;
            default:
                success = false;
        }

        return success;
    }

    /**
     * Shows the toast on the calling thread, unlike the other bridge methods, which post their
     * work to the UI thread.
     */
    @JavascriptInterface
    public void showToast(final String toast) {
        Toast.makeText(mThis, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * JavaScript bridge calls arrive on a thread other than the UI thread, so the pager is changed
     * inside runOnUiThread.
     */
    @JavascriptInterface
    public void nextPage() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                IntroActivity.this.onNextPage();
            }
        });
    }

    @JavascriptInterface
    public void previousPage() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                IntroActivity.this.onPreviousPage();
            }
        });
    }

    @JavascriptInterface
    public void skip() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ActivityHelper.finish(mThis);
            }
        });
    }

    @JavascriptInterface
    public void done() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ActivityHelper.finish(mThis);
            }
        });
    }

    /**
     * Asks for contact and phone-state access with an explanation, then opens sign-up either way.
     * When both are granted it passes the contact data fetched then; when any is denied it passes
     * none.
     */
    @JavascriptInterface
    public void signUp() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                final String[] permissions = { "android.permission.READ_CONTACTS",
                        "android.permission.READ_PHONE_STATE" };

                requestPermissions(mThis, R.string.permission_explanation_phone_contact,
                        new TwoGoBaseActivity.PermissionsRequestResponseHandler(permissions) {

                    // Forwards the campaign and external user id taken from the launching intent
                    // under the same keys, starts sign-up and closes the intro.
                    private void startIntent(final ModelFriend myData) {
                        final Intent signupIntent = ActivityHelper.createIntent(mThis, SignupActivity.class);
                        if (myData != null) {
                            signupIntent.putExtra("EXTRA_MY_DATA", myData);
                        }
                        if (mCampaignId != null) {
                            signupIntent.putExtra("campaignId", mCampaignId);
                        }
                        if (mExternalUserId != null) {
                            signupIntent.putExtra("externalUserid", mExternalUserId);
                        }
                        startActivity(signupIntent);
                        ActivityHelper.finish(mThis);
                    }

                    // Fetches a contact through ContactUtil.getContactOfPhone, passing the
                    // backend's maximum user image width and height.
                    @Override
                    public void onPermissionsGranted() {
                        // new SignupScreen should appear!
                        final ModelFriend myData = ContactUtil.getContactOfPhone(mThis, C.BACKEND_MAX_USER_IMAGE_WIDTH, C.BACKEND_MAX_USER_IMAGE_HEIGHT);

                        startIntent(myData);
                    }

                    @Override
                    public void onPermissionsDenied(final List<String> deniedPermissions) {
                        // The base handling runs first, and sign-up then starts with no prefilled
                        // data.
                        super.onPermissionsDenied(deniedPermissions);

                        startIntent(null);
                    }
                });
            }
        });
    }

    /**
     * Login only closes the intro, the same as skip and done.
     */
    @JavascriptInterface
    public void login() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ActivityHelper.finish(mThis);
            }
        });
    }

    @JavascriptInterface
    public void email() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The message/rfc822 type targets mail apps, and the recipient and a support
                // subject from resources are filled in.
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@mail.example" });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, IntroActivity.this.getString(R.string.settings_email_support_subject));
                emailIntent.setType("message/rfc822");
                startActivity(emailIntent);
            }
        });

    }
}
