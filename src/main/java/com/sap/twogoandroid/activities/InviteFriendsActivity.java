/*
 * Lets the user collect e-mail addresses to invite, either typed and added with Enter or the add
 * button, or picked from contact suggestions shown by a ContactOverlay while typing. The
 * invitation lists live in a CreateRideState held by DayViewActivity. Every change reads that
 * state, edits newInvitedFriends and writes it back, then calls refreshList, which clears the
 * search field and rebuilds the ListView. Rows come from getDataForSimpleAdapter and are drawn by
 * a custom binder in getAdapter, and only newly added addresses get a delete button. Contacts are
 * loaded on a background thread at each resume, after which the list is rebuilt on the UI thread.
 */
package com.sap.twogoandroid.activities;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.misc.CreateRideState;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.model.ModelFriend;
import com.sap.twogoandroid.view.IconView;
import com.sap.twogoandroid.widget.ContactOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InviteFriendsActivity extends TwoGoBaseActivity {

    /**
     * Keys of each row map. getAdapter binds them, in this order, to the email, name, image and
     * delete views of the row layout.
     */
    private static final String FRIEND_EMAIL = "email";

    private static final String FRIEND_DISPLAYNAME = "displayname";

    private static final String FRIEND_IMAGE = "image";

    private static final String FRIEND_DELETE = "delete";

    private EditText mSearchField;

    private IconView mAddButton;

    private ListView mListView;

    private TextView mInvitedFriendsHeader;

    private ContactOverlay mContactOverlay;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(getClass(), "onCreate");

        // Without a content provider the activity ends before any layout is set, and the return
        // keeps the view lookups below from running.
        if (AppGlobal._contentProvider == null) {
            ActivityHelper.finish(this);
            return;
        }

        setContentView(R.layout.invite_friends_view);

        // init ActionBar
        initActionBar();

        // init ButtonBar
        mButtonBar = createButtonBar();

        mSearchField = (EditText) findViewById(R.id.invite_friends_search_field);
        // Only the key down of Enter adds the address and is consumed. Other keys and all key ups
        // pass through.
        mSearchField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                boolean searched = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        addEmailAddress();
                        searched = true;
                        break;
                    default:
                        break;
                    }
                }
                return searched;
            }
        });

        mAddButton = (IconView) findViewById(R.id.invite_friends_add_button);
        mListView = (ListView) findViewById(R.id.invited_friends_list);
        mListView.setEmptyView(findViewById(R.id.invited_friends_empty));
        mInvitedFriendsHeader = (TextView) findViewById(R.id.invite_friends_header);

        // Picking a suggestion appends it to newInvitedFriends and writes the state back, then
        // rebuilds the list the same way a typed address does.
        mContactOverlay = new ContactOverlay(InviteFriendsActivity.this, mSearchField,
                new ContactOverlay.OnContactSelectedListener() {
                    @Override
                    public void onContactSelected(final String selectedEmail) {

                        // add the friend to the invited friend list
                        final CreateRideState createRideState = getCreateRideState();
                        createRideState.newInvitedFriends.add(selectedEmail);
                        setCreateRideState(createRideState);
                        refreshList();
                    }
                });

        // Tapping the field closes any open suggestion list.
        mSearchField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // hide the current dropdown menu
                mContactOverlay.hideDialog();
            }
        });

        mSearchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {

                // search with all friends that are already invited
                final Set<String> alreadyInvitedFriends = new HashSet<String>();
                // Both collections are merged so the overlay receives every address already on the
                // invitation along with the current text.
                final CreateRideState createRideState = getCreateRideState();
                alreadyInvitedFriends.addAll(createRideState.alreadyInvitedFriends);
                alreadyInvitedFriends.addAll(createRideState.newInvitedFriends);
                mContactOverlay.setSearchText(mSearchField.getText().toString(), alreadyInvitedFriends);
            }
        });

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                addEmailAddress();
            }
        });

        // init list
        refreshList();
    }

    /**
     * Trims the text and asks Misc.getValidEmailAddress for a usable address, which gives null for
     * rejected input. A valid address already in either collection shows the already-invited toast
     * and is not added. Otherwise it is appended and the list is rebuilt.
     */
    private void addEmailAddress() {
        final String emailCandidate = mSearchField.getText().toString().trim();
        // check if it is a real email address
        final String email = Misc.getValidEmailAddress(emailCandidate);
        if (email != null) {
            final CreateRideState createRideState = getCreateRideState();
            // check if it is already added
            if (createRideState.newInvitedFriends.contains(email)
                    || createRideState.alreadyInvitedFriends.contains(email)) {
                // display error
                ToastManager.displayToastLong(mThis, R.string.alert_msg_already_invited, true);
            } else {
                createRideState.newInvitedFriends.add(email);
                setCreateRideState(createRideState);
                refreshList();
            }
        } else {
            // display error
            ToastManager.displayToastLong(mThis, R.string.alert_msg_invalid_email, true);
        }
    }

    /**
     * The state is kept by DayViewActivity, so it outlives this screen. Edits are stored back only
     * through setCreateRideState.
     */
    private CreateRideState getCreateRideState() {
        return DayViewActivity.getCreateRideState();
    }

    private void setCreateRideState(final CreateRideState createRideState) {
        DayViewActivity.setCreateRideState(createRideState);
    }

    /**
     * Clearing the text fires afterTextChanged, which hands the empty text to the overlay, so
     * hideDialog is called after it to leave no suggestions open.
     */
    private void refreshList() {
        // reset input and dropdown list
        mSearchField.setText("");
        mContactOverlay.hideDialog();
        mSearchField.requestFocus();

        // update listview
        final List<Map<String, ?>> data = getDataForSimpleAdapter();
        // A new adapter is built on each refresh. The header is hidden when there are no rows,
        // while the ListView shows its empty view by itself.
        mListView.setAdapter(getAdapter(data));
        if (data.isEmpty()) {
            mInvitedFriendsHeader.setVisibility(View.GONE);
        } else {
            mInvitedFriendsHeader.setVisibility(View.VISIBLE);
        }

    }

    /**
     * SimpleAdapter looks up each key in a row map and passes the value to the binder. The binder
     * returns true for every view, so SimpleAdapter's default binding never runs.
     */
    public synchronized SimpleAdapter getAdapter(final List<Map<String, ?>> data) {

        final SimpleAdapter adapter = new SimpleAdapter(this,
                data,
                R.layout.row_friend,
                new String[] { FRIEND_EMAIL, FRIEND_DISPLAYNAME, FRIEND_IMAGE, FRIEND_DELETE },
                new int[] { R.id.friend_email, R.id.friend_displayname, R.id.friend_image, R.id.friend_delete });

        // labels
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(final View view, final Object data, final String textRepresentation) {
                // A key missing from the row map arrives here as null and hides the view, which is
                // how rows without FRIEND_DELETE lose their delete button. Both branches set
                // visibility, so recycled row views are reset on each bind.
                if (data == null) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);

                    switch (view.getId()) {

                    case R.id.friend_image:
                        // Accepts either a Drawable or an Integer resource id; any other value
                        // clears the image.
                        Drawable image = null;
                        if (data instanceof Drawable) {
                            image = (Drawable) data;
                        } else if (data instanceof Integer) {
                            image = getResources().getDrawable(((Integer) data).intValue());
                        }
                        ((ImageView) view).setImageDrawable(image);
                        break;

                    case R.id.friend_email:
                    case R.id.friend_displayname:
                        ((TextView) view).setText((String) data);
                        break;

                    // The value stored under FRIEND_DELETE is the click listener itself.
                    case R.id.friend_delete:
                        final View.OnClickListener listener = (View.OnClickListener) data;
                        view.setVisibility(View.VISIBLE);
                        view.setOnClickListener(listener);
                        break;

                    default:
                        break;

                    }
                }
                return true;
            }
        });

        return adapter;
    }

    /**
     * Looks up a ModelFriend for each address through the overlay, first from
     * alreadyInvitedFriends and then from newInvitedFriends. It sorts them by ModelFriend's
     * natural order and turns each into a row map.
     */
    private synchronized List<Map<String, ?>> getDataForSimpleAdapter() {
        final List<Map<String, ?>> result = new ArrayList<Map<String, ?>>();

        // collect informations

        final List<ModelFriend> addedFriends = new ArrayList<ModelFriend>();
        final CreateRideState createRideState = getCreateRideState();
        for (final String email : createRideState.alreadyInvitedFriends) {
            final ModelFriend friend = mContactOverlay.getFriendByEmail(email);
            addedFriends.add(friend);
        }
        for (final String email : createRideState.newInvitedFriends) {
            final ModelFriend friend = mContactOverlay.getFriendByEmail(email);
            addedFriends.add(friend);
        }

        // sort list
        Collections.sort(addedFriends);

        // set the list data
        for (final ModelFriend friend : addedFriends) {

            final Map<String, Object> item = new HashMap<String, Object>();
            final String email = friend.getPrimaryEmail();
            item.put(FRIEND_EMAIL, email);
            item.put(FRIEND_DISPLAYNAME, friend.displayName);
            item.put(FRIEND_IMAGE, friend.image);

            // Only addresses added on this screen can be removed. The listener captures the row's
            // email, removes it from newInvitedFriends, stores the state and rebuilds the list.
            if (createRideState.newInvitedFriends.contains(email)) {
                // is allowed to be deleted again
                item.put(FRIEND_DELETE, new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        // delete the entry
                        final CreateRideState createRideState = getCreateRideState();
                        createRideState.newInvitedFriends.remove(email);
                        setCreateRideState(createRideState);

                        refreshList();
                    }
                });
            }
            result.add(item);
        }
        return result;
    }

    private void initActionBar() {
        // init ActionBar
        mActionBar = createActionBar();
        // The left group closes the screen.
        mActionBar.setGroupLeftListener(true, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ActivityHelper.finish(mThis);
            }
        });
        mActionBar.setGroupLeft(getString(R.string.ab_title_invite_friends));
        mActionBar.setGroupCenter(null);
    }

    /**
     * These hooks only log, since the invitation lists are kept in the shared state, not in the
     * bundle.
     */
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

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();

        // init contact manager
        final Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                // mContactOverlay.init runs off the UI thread. The list is rebuilt afterwards on
                // the UI thread, so the rows are looked up through the overlay again after init.
                mContactOverlay.init();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
            }
        };

        // On Honeycomb and later the shared AsyncTask pool runs the task; earlier versions get a
        // plain thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(loadTask);
        } else {
            new Thread(loadTask).start();
        }

        // Focuses the search field and opens the keyboard at each resume, and onPause closes it
        // before the base pause.
        mSearchField.requestFocus();
        ActivityHelper.openSoftKeyboard(mThis, mSearchField);
    }

    @Override
    protected void onPause() {
        ActivityHelper.closeSoftKeyboard(mThis, mSearchField);
        super.onPause();
    }

}
