/*
 * Shows an email autocomplete list under a given view, built from device contacts and the model's
 * friends. init() collects the contacts into mEmailFriends with one entry per email address,
 * leaves out the current user and blacklisted names, merges duplicate addresses and fills in
 * missing pictures. setSearchText() then filters that list on each call and binds the result
 * through a SimpleAdapter to the list inside the contactdialog_root frame. Until init() has run,
 * the list is empty and the frame stays hidden. Picking a row reports its email to the listener
 * and hides the frame, and when the activity has no contactdialog_root, setSearchText and
 * hideDialog do nothing.
 */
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

import com.sap.android.util.os.ContactUtil;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelBlacklist;
import com.sap.twogoandroid.model.ModelFriend;
import com.sap.twogoandroid.model.ModelUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactOverlay {
	private static final String FRIEND_EMAIL = "email";
	private static final String FRIEND_DISPLAYNAME = "displayname";
	private static final String FRIEND_IMAGE = "image";

	/**
	 * Filled only by init(), where each entry carries a single email that getFriendByEmail and
	 * getDataForSimpleAdapter match against; the methods that read or replace it are synchronized
	 * on this overlay.
	 */
	private List<ModelFriend> mEmailFriends = new ArrayList<ModelFriend>();

	private TwoGoBaseActivity mActivity;
	private OnContactSelectedListener mListener;
	private final ContentProvider mCP;
	private FrameLayout mContactDialog;
	private ListView mListView;

	public static interface OnContactSelectedListener {
		public void onContactSelected(String selectedEmail);
	}

	public ContactOverlay(TwoGoBaseActivity activity, final View realtiveTo, OnContactSelectedListener listener) {
		mActivity = activity;
		mCP = AppGlobal._contentProvider;
		// May be null when the activity's layout lacks the frame, and the null checks here and in
		// setSearchText and hideDialog all key off this field; mListView and mListener are only
		// set when it exists.
		mContactDialog = (FrameLayout) mActivity.findViewById(R.id.contactdialog_root);

		if (null != mContactDialog) {
			mListView = (ListView) mActivity.findViewById(R.id.contactlist);
			mListener = listener;

			ViewTreeObserver observer = mListView.getViewTreeObserver();
			// Runs after each layout pass and places the list just under realtiveTo: the left
			// margin is its screen x and the top margin is its screen y plus its height plus 10
			// pixels, so a view at (20, 300) that is 48 high gives left 20, top 358.
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					int[] location = new int[2];
					realtiveTo.getLocationOnScreen(location);

					int leftMargin = location[0];
					ViewGroup.LayoutParams lp = realtiveTo.getLayoutParams();
					int topMargin = location[1] + realtiveTo.getHeight() + 10;

					lp = mListView.getLayoutParams();
					// Only margin-capable layout params are changed; with any other params type
					// the list keeps its position.
					if (lp instanceof ViewGroup.MarginLayoutParams) {
						((ViewGroup.MarginLayoutParams) lp).leftMargin = leftMargin;
						((ViewGroup.MarginLayoutParams) lp).topMargin = topMargin;
					}
				}
			});
		}
	}

	public void setSearchText(String searchText, Set<String> ignore) {
		if (null != mContactDialog) {
			final List<Map<String, ?>> data = getDataForSimpleAdapter(searchText, ignore);

			if (data.size() == 0) {
				mContactDialog.setVisibility(View.GONE);
			} else {
				mContactDialog.setVisibility(View.VISIBLE);
			}

			// by email, image, displayname
			SimpleAdapter adapter = getAdapter(data);
			mListView.setAdapter(adapter);

			// The handler reads from the same data list the adapter was built from, so position
			// indexes the row that was shown; with no listener set, a click neither reports an
			// email nor hides the frame.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (null != mListener) {
						String email = (String) data.get(position).get(FRIEND_EMAIL);
						mListener.onContactSelected(email);
						mContactDialog.setVisibility(View.GONE);
					}
				}
			});

			mContactDialog.setVisibility(data.size() == 0 ? View.GONE : View.VISIBLE);
		}
	}

	public void hideDialog() {
		if (null != mContactDialog) {
			mContactDialog.setVisibility(View.GONE);
		}
	}

	/**
	 * find a ModelFriend with the specified email
	 * or create one with a default image if it can't be found
	 */
	public synchronized ModelFriend getFriendByEmail(String email) {
		// Returns the first entry holding the email; otherwise it builds a USER-source placeholder
		// that is not added to mEmailFriends, so each miss creates a new object with the picture
		// getUserImage returns for a null user.
		for (ModelFriend friend : mEmailFriends) {
			if (friend.hasEmail(email)) 
				return friend;
		}

		ModelFriend friend = new ModelFriend();
		friend.source = ModelFriend.ContactSource.USER;
		friend.emails.add(email);

		// Pictures are requested as squares of 50 converted to pixels by
		// Misc.getPixelForDimension.
		int w = (int) Misc.getPixelForDimension(mActivity, 50);

		Drawable drawable = mCP.getUserImage(mActivity, null, w, w, null);
		friend.image = drawable;
		return friend;
	}


	public synchronized void init() {
		int w = (int) Misc.getPixelForDimension(mActivity, 50);

		final HashSet<ModelFriend> friends = new HashSet<ModelFriend>();

		// Device contacts go in first, and the set drops any later friend it considers equal to
		// one already present.
		friends.addAll(ContactUtil.getContacts(mActivity, true, w, w));

		final Model model = mCP.getModel();

		// Without a model only device contacts are used, and neither the self filter nor the
		// blacklist filter runs.
		if (model != null) {
			for (ModelFriend friend : model.friends) {
				// Only TWOGO friends get a picture here; their id is parsed as a long, so a
				// non-numeric id throws NumberFormatException.
				if (friend.source == ModelFriend.ContactSource.TWOGO) {
					ModelUser user = mCP.getUser(Long.parseLong(friend.id));
					Drawable drawable = mCP.getUserImage(mActivity, user, w, w, null);
					friend.image = drawable;
				}
				friends.add(friend);
			}

			// remove myself and blacklisted users from the result
			for (Iterator<ModelFriend> iter = friends.iterator(); iter.hasNext();) {
				final ModelFriend f = iter.next();
				if (f.hasEmail(model.getUser().email)) {
					iter.remove();
				} else {
					for (ModelBlacklist e : model.blacklist) {
						if (f.hasName(e.firstName, e.lastName)) {
							iter.remove();
							break;
						}
					}
				}
			}
		}

		List<ModelFriend> emails = new ArrayList<ModelFriend>();
		for (ModelFriend friend : friends) {
			// Each friend is split into one entry per email address, so a contact with two
			// addresses yields two rows.
			emails.addAll(friend.createFriendsForContactType(ModelFriend.ContactType.EMAIL));
		}

		// now pick out all duplicate emails
		Collections.sort(emails);

		// With zero or one entry there is nothing to compare, so deduplication is skipped.
		int size = emails.size();
		if (size > 1) {
			Set<ModelFriend> removals = new HashSet<ModelFriend>();

			// current is the survivor of the run of equal emails so far, and each following entry
			// with the same primary email is either removed or replaces current. Only neighbours
			// are compared, so this depends on the sort putting equal emails together. Example: a
			// contact entry without a picture followed by a TWOGO entry with one removes the
			// contact entry and keeps the TWOGO one.
			ModelFriend current = emails.get(0);
			for (int i = 1; i < emails.size(); ++i) {
				ModelFriend next = emails.get(i);
				// from contact database where we can't guarantee uniqueness of mails
				if (current.hasEmail(next.getPrimaryEmail())) {
					// keep the one with the image, and prefer the one from TWOGO
					boolean currentHasImage = current.image != null;
					boolean nextHasImage = next.image != null;

					if (currentHasImage) {
						if (nextHasImage) {
							if (current.source == ModelFriend.ContactSource.TWOGO) {
								removals.add(next);
							} else {
								// keep next
								removals.add(current);
								current = next;
							}
						} else {
							// next has no image
							removals.add(next);
						}
					} else {
						if (nextHasImage) {
							// current has no image
							removals.add(current);
							current = next;
						} else {
							if (current.source == ModelFriend.ContactSource.TWOGO) {
								removals.add(next);
							} else {
								// keep next
								removals.add(current);
								current = next;
							}
						}
					}
				} else {
					current = next;
				}
			}

			// Removals are collected first so the index loop above never sees the list shrink;
			// List.remove(Object) then drops the first element equal to each collected entry.
			for (ModelFriend remove : removals) {
				emails.remove(remove);
			}
		}

		// Any entry still without a picture, device contacts included, gets the one getUserImage
		// returns for a null user, so every row has an image.
		for (ModelFriend e : emails) {
			if (e.image == null) {
				Drawable drawable = mCP.getUserImage(mActivity, null, w, w, null);
				e.image = drawable;
			}
		}

		// The field is replaced in a single assignment at the end, and because
		// getDataForSimpleAdapter is synchronized too, it cannot read the list while init is
		// building it.
		mEmailFriends = emails;
	}

	public synchronized SimpleAdapter getAdapter(List<Map<String, ?>> data) {
		SimpleAdapter adapter = new SimpleAdapter (
				mActivity, data,
				R.layout.row_friend,
				new String[] { FRIEND_EMAIL, FRIEND_DISPLAYNAME, FRIEND_IMAGE },
				new int[] { R.id.friend_email, R.id.friend_displayname, R.id.friend_image }
		);

		// The binder hides any view whose value is null and shows it otherwise. The image accepts
		// a Drawable or an Integer drawable resource id, and any other type leaves it blank.
		// Returning true for every view keeps SimpleAdapter's own binding from running.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if (data == null) {
					view.setVisibility(View.GONE);
				} else {
					view.setVisibility(View.VISIBLE);

					switch (view.getId()) {
					case R.id.friend_image:
						Drawable drawable = null;
						if (data instanceof Drawable)
							drawable = (Drawable) data;
						else if (data instanceof Integer)
							drawable = mActivity.getResources().getDrawable(((Integer) data).intValue());
						ImageView iv = (ImageView) view;
						iv.setImageDrawable(drawable);
						break;

					case R.id.friend_email:
					case R.id.friend_displayname:
						TextView tv = (TextView) view;
						tv.setText((String) data);
						break;
					}
				}
				return true;
			}
		});

		return adapter;
	}

	private synchronized List<Map<String, ?>> getDataForSimpleAdapter(String filterText, Set<String> ignore) {
		List<Map<String, ?>> result = new ArrayList<Map<String, ?>>();

		ContentProvider cp = AppGlobal._contentProvider;
		for (ModelFriend friend : mEmailFriends) {
			// A null ignore set filters nothing; otherwise entries whose primary email is already
			// in it are left out, and matchesSearchTerm decides the text filter.
			if (ignore == null || !ignore.contains(friend.getPrimaryEmail())) {
				if (friend.matchesSearchTerm(filterText)) {
					Map<String, Object> item = new HashMap<String, Object>();
					// These keys match the from-array in getAdapter, which maps them to the row's
					// email, name and image views.
					item.put(FRIEND_EMAIL, friend.getPrimaryEmail());
					item.put(FRIEND_DISPLAYNAME, friend.getDisplayName(mActivity));

					item.put(FRIEND_IMAGE, friend.image);
					result.add(item);
				}
			}
		}

		return result;
	}
}
