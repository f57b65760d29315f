/*
 * Shows the current user's followers or followings as one of two tabs, using the shared model from
 * AppGlobal._contentProvider. Each new intent, tab change or model update goes through showUsers,
 * which rebuilds the list adapter for the tab in mSelectedTab. On the Follower tab the add icon
 * asks the server for an invite and opens a sharing intent. On the Following tab it opens an
 * overlay of suggested users; picking one sends a follow request, and on success the local model
 * is updated, stored and the list is redrawn. While the overlay is open, mInactiveView dims the
 * screen; a tap on its click layer or the back key closes both.
 */
package com.sap.twogoandroid.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelCommunity;
import com.sap.twogoandroid.model.ModelInviteDetails;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.view.TextView;
import com.sap.twogoandroid.widget.FacetedTab;
import com.sap.twogoandroid.widget.TwoGoActionBar;
import com.sap.twogoandroid.widget.TwoGoDialog;
import com.sap.twogoandroid.widget.UserListAdapter;
import com.sap.twogoandroid.widget.UserOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FollowerFollowingActivity extends TwoGoBaseActivity {
    /**
     * The id of this icon slot is used both to register the add icon in initActionBar and to look
     * up the view the user overlay is anchored to in onCreate, so the two always refer to the same
     * slot.
     */
    public final static TwoGoActionBar.Icon ADD = TwoGoActionBar.Icon.Icon3;

    private UserOverlay mUserOverlay;
    /**
     * Shown while the suggestion overlay is open and hidden again on selection, on a tap on
     * mInactiveClickLayer, or on back.
     */
    private View mInactiveView;
    private View mInactiveClickLayer;

    /**
     * Passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_NO_FOLLOWINGS = 0;

    /**
     * Index into Type.values() and also the tab index given to the action bar: 0 is Follower and 1
     * is Following, so the enum order must match the tab order.
     */
    private int mSelectedTab = 0;

    /**
     * Keeps the last value received; an intent without the extra does not clear it, so an earlier
     * request for Following still selects tab 1 later.
     */
    private String communityToOpen = null;
    /**
     * An extra value equal to Type.Following.name(), "Following", opens the second tab; any other
     * value opens the first.
     */
    public static final String EXTRA_OPEN_COMMUNITY = "openCommunity";

    public enum Type {Follower, Following}

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(getClass(), "onCreate");

        setContentView(R.layout.follower_following_view);

        Intent intent = getIntent();
        // Runs before mUserOverlay and mInactiveView are assigned; it only registers listeners
        // that read them later, on user input.
        handleNewIntent(intent);



        mUserOverlay = new UserOverlay(mThis, findViewById(ADD.id), new UserOverlay.OnUserSelectedListener() {
            @Override
            public void onUserSelected(ModelUser modelUser) {
                // The dim layer is hidden as soon as a user is picked, even when the network check
                // below fails and nothing is sent.
                mInactiveView.setVisibility(View.GONE);
                final ContentProvider cp = AppGlobal._contentProvider;
                if (cp.testForAvailability(mThis, ContentProvider.REQUIRES_NETWORK)) {
                    final Model model = cp.getModel();
                    final ModelUser me = model.getUser();
                    final ModelUser user = modelUser;
                    // The content provider fills this object and reaches it through getResponse;
                    // onServerTaskCompleted then reads its errorCode.
                    final ModelObjectResponse<ModelCommunity> response = new ModelObjectResponse<ModelCommunity>(ModelCommunity.class);
                    // The finally block below turns the spinner off again whether the follow
                    // succeeds, fails or the local update throws.
                    changeSpinnerState(true);
                    cp.asyncFollowCommunity(me.id, user.id, new DataAccessor.OnServerTaskCompleted() {
                        @Override
                        public ModelResponse getResponse() {
                            return response;
                        }

                        @Override
                        public void onServerTaskCompleted() {
                            try {
                                if (response.errorCode == DataAccessor.ErrorCode.APP_NONE) {
                                    // The community is looked up by the name "Following"; if it is
                                    // missing, the suggestion is still removed and the model
                                    // stored, only the member add and the image download for that
                                    // single community are skipped.
                                    ModelCommunity myFollowingCommunity = model.getCommunity("Following");
                                    if (myFollowingCommunity != null) {
                                        myFollowingCommunity.members.add(user);
                                        ArrayList<ModelCommunity> communities = new ArrayList<ModelCommunity>();
                                        communities.add(myFollowingCommunity);
                                        cp.asyncDownloadImages(model, null, null, null, communities, false);
                                    }
                                    // Removing the user stops the overlay from offering them again
                                    // the next time it opens.
                                    model.suggestedFollowings.remove(user);
                                    cp.storeModel();
                                    showUsers();
                                    ActivityHelper.trackEvent(mThis, "Community", "follow", "user");
                                }
                            } finally {
                                changeSpinnerState(false);
                            }
                        }
                    });
                }
            }
        });

        mButtonBar = createButtonBar();
        mInactiveView = findViewById(R.id.inactive_root);
        mInactiveClickLayer = findViewById(R.id.inactive_click_layer);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent(intent);
    }

    private void handleNewIntent(Intent intent) {
        if(intent.hasExtra(EXTRA_OPEN_COMMUNITY)) {
            communityToOpen = intent.getStringExtra(EXTRA_OPEN_COMMUNITY);
            // Removing the extra means that handling the same intent object again does not reread
            // it; the value lives on in communityToOpen.
            intent.removeExtra(EXTRA_OPEN_COMMUNITY);
        }

        // Reset on every intent, then set to 1 only for an exact match; for example "Follower" or
        // an unknown value gives tab 0.
        mSelectedTab = 0;
        if(communityToOpen != null && communityToOpen.equals(Type.Following.name())) {
            mSelectedTab = 1;
        }

        initActionBar();
        showUsers();
    }

    private void showUsers() {
        // A value of mSelectedTab other than 0 or 1 would throw ArrayIndexOutOfBoundsException
        // here.
        Type type = Type.values()[mSelectedTab];
        ContentProvider cp = AppGlobal._contentProvider;
        Model model = cp.getModel();

        // The layout may have no empty view, so each setText is guarded.
        TextView emptyView = (TextView) findViewById(android.R.id.empty);

        List<ModelUser> users;
        if (type == Type.Follower) {
            users = model.getFollower();
            if (emptyView != null)
                emptyView.setText(R.string.follower_view_nodata);
        } else {
            users = model.getFollowing();
            if (emptyView != null)
                emptyView.setText(R.string.following_view_nodata);
        }

        // Sorts the returned list in place by ModelUser's natural ordering.
        Collections.sort(users);

        List<SparseArray<Object>> data = new ArrayList<SparseArray<Object>>();
        for (ModelUser user : users) {
            // entry layout for UserListAdapter: 0 = row kind, 1 = user, 2 = list type
            SparseArray<Object> map = new SparseArray<Object>();
            map.put(0, 0);
            map.put(1, user);
            map.put(2, type);
            data.add(map);
        }

        // A new adapter replaces the old one on every call.
        setListAdapter(new UserListAdapter(this, data));
    }


    private void initActionBar() {
        final ContentProvider cp = AppGlobal._contentProvider;

        // Called on every new intent, so the bar and all its listeners are rebuilt, with the tab
        // preselected from mSelectedTab.
        mActionBar = createActionBar();
        mActionBar.setGroupLeftListener(false, null);
        mActionBar.setTab(getWindow().getDecorView(), new TwoGoActionBar.Tab[]{TwoGoActionBar.Tab.Tab1, TwoGoActionBar.Tab.Tab2},
                new int[]{R.string.btn_follower, R.string.btn_following}, mSelectedTab,
                new FacetedTab.TabSelectionListener() {
                    @Override
                    public void onSelected(int btnId) {
                        // The tab index is stored as it comes, so Tab1/Tab2 and the two label
                        // strings must stay in the same order as Type.
                        mSelectedTab = btnId;
                        showUsers();
                    }
                });

        mActionBar.setIcon(ADD, R.string.icon_add, getString(R.string.icon_description_add_follower_following),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (cp.testForAvailability(mThis, ContentProvider.REQUIRES_NETWORK)) {
                            final Model model = cp.getModel();
                            if (mSelectedTab == 0) {
                                // Follower tab: ask the server for an invite text for the user's
                                // "Follower" community; without that community the click does
                                // nothing.
                                final ModelUser me = cp.getUser();
                                final ModelCommunity myFollowerCommunity = model.getCommunity("Follower");
                                if (myFollowerCommunity == null) {
                                    return;
                                }
                                changeSpinnerState(true);
                                final ModelObjectResponse<ModelInviteDetails> inviteDetailsResponse = new ModelObjectResponse<ModelInviteDetails>(ModelInviteDetails.class);
                                cp.asyncCreateCommunityInviteUrl(myFollowerCommunity.id, new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelInviteDetails>>() {
                                    @Override
                                    public ModelObjectResponse<ModelInviteDetails> getResponse() {
                                        return inviteDetailsResponse;
                                    }

                                    @Override
                                    public void onServerTaskCompleted() {
                                        // The spinner is turned off before the result is checked,
                                        // so it also stops on a server error.
                                        changeSpinnerState(false);
                                        if (inviteDetailsResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
                                            // Any exception while building the sharing intent,
                                            // such as a missing result, is logged and not passed
                                            // on.
                                            try {
                                                ModelInviteDetails inviteDetails = inviteDetailsResponse.result;
                                                Intent intent = ActivityHelper.getSharingIntent(mThis, model, me, inviteDetails.subject, inviteDetails.body);
                                                if (intent != null) {
                                                    // Marked before startActivity, because the sharing
                                                    // app takes over the screen.
                                                    setPausedForExternalContent();
                                                    startActivity(intent);
                                                    ActivityHelper.trackEvent(mThis, "Community", "invite", "follower");
                                                }
                                            } catch (Exception e) {
                                                Logger.e(getClass(), "Error while parsing invite details message.", e);
                                            }
                                        }
                                    }
                                });
                            } else {
                                // Following tab: open the overlay only when there are suggestions;
                                // a null or empty list shows the no-followings dialog instead.
                                if (model.suggestedFollowings != null && !model.suggestedFollowings.isEmpty()) {
                                    mInactiveView.setVisibility(View.VISIBLE);
                                    mUserOverlay.init(model.suggestedFollowings);
                                    // Clears any search text left from an earlier opening of the
                                    // overlay.
                                    mUserOverlay.setSearchText(null, null);

                                    mInactiveClickLayer.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mUserOverlay.hideDialog();
                                            mInactiveView.setVisibility(View.GONE);
                                        }
                                    });
                                } else {
                                    showDialog(DIALOG_NO_FOLLOWINGS);
                                }
                            }
                        }
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        Logger.d(getClass(), "onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        Logger.d(getClass(), "onRestoreInstanceState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isSuccessfullyResumed()) {

        }
    }

    @Override
    protected void onModelUpdate(ContentProvider.ModelUpdate update) {
        // Any model update redraws whichever tab is selected.
        showUsers();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed; other keys return false without calling the superclass.
        boolean b = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // With the overlay open, back only closes it and the dim layer; otherwise it
                // finishes the activity through ActivityHelper.
                if (mUserOverlay.isDialogVisible()) {
                    mUserOverlay.hideDialog();
                    mInactiveView.setVisibility(View.GONE);
                } else {
                    ActivityHelper.finish(this);
                }
                break;
            default:
                b = false;
        }
        return b;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        ContentProvider cp = AppGlobal._contentProvider;
        TwoGoDialog dialog = createDialog();
        switch (id) {
            case DIALOG_NO_FOLLOWINGS:
                dialog.init(id, true, false, R.string.btn_ok);
                dialog.setTitle(R.string.dialog_title_no_followings);
                dialog.setText(getString(R.string.dialog_msg_no_followings));
                dialog.initListeners(null, null);
                break;
            default:
                // An unknown id returns null, so the framework shows no dialog for it.
                dialog = null;
        }

        return dialog;
    }
}
