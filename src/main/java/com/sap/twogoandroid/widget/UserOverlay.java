package com.sap.twogoandroid.widget;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.model.ModelUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Overlay for displaying some user information on top of an activity. Utilizes
 * a {@link ListView} of the activity's layout.
 */
public class UserOverlay {

    private final TwoGoBaseActivity mActivity;
    private final ContentProvider mCP;
    private final int mImageWidth;
    /**
     * Empty until init, so a search before init yields no rows.
     */
    private List<ModelUser> mUserList = new ArrayList<ModelUser>();
    private FrameLayout mUserDialog;
    private ListView mListView;
    private OnUserSelectedListener mListener;

    private static final String USER_OBJECT = "object";
    private static final String USER_DISPLAYNAME = "displayname";
    private static final String USER_COMPANY = "company";
    private static final String USER_IMAGE = "image";

    /**
     * Listener for selection events on a user row.
     */
    public interface OnUserSelectedListener {
        /**
         * Callback for user selection.
         * 
         * @param user the selected user
         */
        public void onUserSelected(final ModelUser user);
    }

    /**
     * @param pActivity current {@link TwoGoBaseActivity}
     * @param view the view to which the overlay gets anchored to
     * @param pListener {@link OnUserSelectedListener} for callbacks in case of selection
     */
    public UserOverlay(final TwoGoBaseActivity pActivity, final View view,
                       OnUserSelectedListener pListener) {
        super();
        mActivity = pActivity;
        mImageWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.rideViewListImageMaxDimension);
        mCP = AppGlobal._contentProvider;

        mUserDialog = (FrameLayout) mActivity.findViewById(R.id.userdialog_root);
        // If the activity layout has no userdialog_root, the overlay does nothing: every method
        // checks mUserDialog, and isDialogVisible returns false.
        if (mUserDialog != null) {
            mListView = (ListView) mActivity.findViewById(R.id.userlist);
            mListener = pListener;

            // The anchor view's screen position is only known after layout, so the list's top
            // margin is recomputed on every global layout pass of the list.
            final ViewTreeObserver treeObserver = mListView.getViewTreeObserver();
            treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final int[] location = new int[2];
                    view.getLocationOnScreen(location);

                    ViewGroup.LayoutParams params = view.getLayoutParams();

                    int left = location[0];
                    // The list starts below the anchor's bottom edge plus the pixel gap from
                    // Misc.getPixelForDimension for 10. For example, anchor y 200, height 48 and a
                    // gap of 20 px give a top margin of 268.
                    int top = location[1] + view.getHeight() + (int) Misc.getPixelForDimension(mActivity, 10.0f);

                    params = mListView.getLayoutParams();
                    // Only margin-based layout params carry a top margin. Other params are left
                    // unchanged.
                    if (params instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) params).topMargin = top;
                    }
                }
            });
        }
    }

    /**
     * Checks user list for matches. The text matching is done by
     * {@link ModelUser#matchesSearchTerm(String)}. If no matches are found, the
     * overlay is hidden. Otherwise a {@link ListView} is populated with the
     * search results and the overlay is shown.
     * 
     * @param inText text to match
     * @param exceptionList optional set of e-mail addresses of users that should not be considered
     */
    public void setSearchText(String inText, final Set<String> exceptionList) {
        if (null != mUserDialog) {
            final List<Map<String, ?>> data = getDataForSimpleAdapter(inText, exceptionList);
            if (0 == data.size()) {
                mUserDialog.setVisibility(View.GONE);
            } else {
                mUserDialog.setVisibility(View.VISIBLE);
            }

            final SimpleAdapter simpleAdapter = getAdapter(data);
            mListView.setAdapter(simpleAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Without a listener, a tap neither reports a user nor closes the overlay.
                    if (null != mListener) {
                        // position indexes data, the same list that backs the adapter, so this is
                        // the user shown in the tapped row.
                        ModelUser user = (ModelUser) data.get(position).get(USER_OBJECT);
                        mListener.onUserSelected(user);
                        mUserDialog.setVisibility(View.GONE);
                    }
                }
            });

            mUserDialog.setVisibility(data.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public void hideDialog() {
        if (mUserDialog != null) {
            mUserDialog.setVisibility(View.GONE);
        }
    }

    public boolean isDialogVisible() {
        return (mUserDialog != null) && (mUserDialog.getVisibility() == View.VISIBLE);
    }

    /**
     * Initializes the user list of this overlay. The given list gets sorted.
     * 
     * @param inUserList user list src of the overlay
     */
    public synchronized void init(final List<ModelUser> inUserList) {
        // The caller's list is sorted in place by ModelUser's natural ordering and kept by
        // reference, so later changes by the caller show up in searches.
        Collections.sort(inUserList);
        mUserList = inUserList;
    }

    /**
     * Creates an adapter for the data to be shown.
     * 
     * @param data data to be shown
     * @return adapter containing the data
     */
    public synchronized SimpleAdapter getAdapter(final List<Map<String, ?>> data) {
        final SimpleAdapter mSimpleAdapter = new SimpleAdapter(mActivity, data, R.layout.row_user_overlay,
                                                         new String[]{USER_DISPLAYNAME, USER_COMPANY, USER_IMAGE},
                                                         new int[]{R.id.user_displayname, R.id.user_company,
                                                                   R.id.user_image});
        mSimpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // A null value hides that row view, for example a missing company name. A non-null
                // value shows it again, because views are recycled between rows.
                if (null == data) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                    switch (view.getId()) {
                        case R.id.user_image: {
                            Drawable drawable = null;
                            // The image value may be a ready Drawable or a drawable resource id.
                            // Any other type clears the image.
                            if (data instanceof Drawable) {
                                drawable = (Drawable) data;
                            } else if (data instanceof Integer) {
                                drawable = mActivity.getResources().getDrawable(((Integer) data).intValue());
                            }

                            ImageView imageView = (ImageView) view;
                            imageView.setImageDrawable(drawable);
                        }
                            break;
                        case R.id.user_displayname:
                        case R.id.user_company:
                            ((TextView) view).setText((String) data);
                            break;
                        default:
                            break;
                    }
                }
                // Returning true for every view, unknown ids included, keeps SimpleAdapter from
                // doing its own binding.
                return true;
            }
        });

        return mSimpleAdapter;
    }

    /**
     * Shares the lock with init, so a search sees either the old list or the new sorted one.
     */
    private synchronized List<Map<String, ?>> getDataForSimpleAdapter(String inText, final Set<String> exceptionList) {
        final List<Map<String, ?>> list = new ArrayList<Map<String, ?>>();
        for (final ModelUser user : mUserList) {
            // A null exceptionList excludes nobody. Exclusion matches on e-mail address.
            if ((null != exceptionList) && exceptionList.contains(user.email)) {
                continue;
            }

            if (user.matchesSearchTerm(inText)) {
                final Map<String, Object> map = new HashMap<String, Object>();
                map.put(USER_OBJECT, user);
                map.put(USER_DISPLAYNAME, user.getFullName());
                map.put(USER_COMPANY, user.getCompanyName());
                // The image is requested at the width read from rideViewListImageMaxDimension.
                map.put(USER_IMAGE, mCP.getUserImage(mActivity, user, Integer.valueOf(mImageWidth), null, null));
                list.add(map);
            }
        }

        return list;
    }
}
