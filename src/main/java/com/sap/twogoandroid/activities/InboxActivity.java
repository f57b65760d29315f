/*
 * Shows the user's inbox: cells asking to accept gamification terms of use, followed by the
 * campaign messages filtered to the device locale and sorted, and lets the user open, accept,
 * decline or mark them as read. onCreate sets up the bars and the list. onResume and every model
 * update then rebuild the list through refreshList, which hands the rows from getDataForAdapter to
 * a fresh InboxListAdapter and resets the mark-all icon. An event passed as an intent extra is
 * kept by handleNewIntent and shown once in onPostResume, after the list has been built. The terms
 * dialogs built in onCreateDialog send accept or revoke batches and reload the list when the
 * server answers.
 */
package com.sap.twogoandroid.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;

import com.sap.android.util.io.Serializer;
import com.sap.android.util.logging.Logger;
import com.sap.android.util.misc.CalendarUtil;
import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Localization;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelBatchResponse;
import com.sap.twogoandroid.model.ModelCampaignContent;
import com.sap.twogoandroid.model.ModelNativeResponse;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.widget.InboxListAdapter;
import com.sap.twogoandroid.widget.TwoGoActionBar;
import com.sap.twogoandroid.widget.TwoGoButtonBar;
import com.sap.twogoandroid.widget.TwoGoDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Show the User a List of Notifications.
 */
public class InboxActivity extends TwoGoBaseActivity {

    /**
     * Intent extra key for a serializable ModelCampaignContent. handleNewIntent reads and removes
     * it, and onPostResume then opens it as an event dialog with logo download allowed.
     */
    public static final String EXTRA_CAMPAIGN_CONTENT = "extraCampaignContent";

    /**
     * Dialog ids that the terms-of-use cells pass to showTwoGoDialog and that onCreateDialog
     * switches on; onCreateDialog returns null for any other id.
     */
    public static final int DIALOG_LEADERBOARD_TOU = 0;
    public static final int DIALOG_LOTTERY_TOU = 1;
    public static final int DIALOG_EXPERIENCE_TOU = 2;

    private ListView mListView;

    /**
     * Event handed over by an intent and not yet shown. onPostResume clears it before showing it,
     * so each delivered event opens once.
     */
    private ModelCampaignContent eventToBeDisplayed;

    /**
     * Action bar icon for mark all as read.
     */
    public static final TwoGoActionBar.Icon MARK_AS_READ = TwoGoActionBar.Icon.Icon4;

    /**
     * Initialize Inbox Activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(getClass(), "onCreate");
        // Without a content provider no data can be loaded, so the activity finishes and skips all
        // view and bar setup.
        if (AppGlobal._contentProvider == null) {
            ActivityHelper.finish(this);
        } else {
            setContentView(R.layout.inbox_view);

            // Initialize InboxActionBar and ButtonBar.
            initActionBar();
            mButtonBar = createButtonBar();

            mListView = (ListView) findViewById(R.id.inbox_list);
            // The empty view appears when the adapter has no rows, which happens when no terms are
            // pending and no relevant inbox items exist.
            mListView.setEmptyView(findViewById(R.id.inbox_empty));

            Intent intent = getIntent();
            // The launching intent goes through the same path as onNewIntent, so an event passed
            // at first launch is also shown in onPostResume.
            handleNewIntent(intent);
        }
    }

    /**
     * Called when the activity receives a new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only stores the event; the list refresh and the dialog follow in onResume and
        // onPostResume.
        handleNewIntent(intent);
    }

    /**
     * Does the actual handling for new intents.
     */
    private void handleNewIntent(Intent intent) {
        if (intent.hasExtra(EXTRA_CAMPAIGN_CONTENT)) {
            eventToBeDisplayed = (ModelCampaignContent) intent.getSerializableExtra(EXTRA_CAMPAIGN_CONTENT);

            // Removing the extra means a later pass over the same Intent object finds no event and
            // opens no second dialog.
            intent.removeExtra(EXTRA_CAMPAIGN_CONTENT);
        }
    }

    /**
     * Populate the ListView with Campaign Content.
     */
    private void refreshList() {
        // A new adapter is built on every call; refreshList runs from onResume, onModelUpdate and
        // after each accept or revoke response.
        InboxListAdapter ila = new InboxListAdapter(mThis);
        ila.update(getDataForAdapter());
        mListView.setAdapter(ila);

        // Initialize Mark as Read Icon in Action Bar.
        setMarkAllIcon();
    }

    /**
     * Build the list cells for the pending terms of use and the inbox items.
     */
    private synchronized ArrayList<SparseArray<Object>> getDataForAdapter() {
        // Row order: at most two terms cells (leaderboard or experience, then lottery), then the
        // inbox items in sorted order. Each row is a SparseArray keyed by
        // InboxListAdapter.DataFieldName, with TYPE telling the adapter which kind of cell to
        // draw.
        ArrayList<SparseArray<Object>> result = new ArrayList<SparseArray<Object>>();
        final ContentProvider cp = AppGlobal._contentProvider;
        ModelUser user = cp.getUser();

        if (user != null) {
            // Indicates whether we are at the beginning of the cell table and need to add the Dividers.
            boolean atStart = true;

            // Leaderboard wins over experience: the experience cell shows only when no leaderboard
            // acceptance is pending, and the leaderboard dialog also accepts a pending experience
            // term (see onCreateDialog).
            if (user.needsToAcceptLeaderboardTOU()) {
                // Add a divider unless at the start.
                if (atStart) {
                    // atStart is still true at this point, so this cell gets no divider above it
                    // and the lottery cell knows one is needed.
                    atStart = false;
                } else {
                    SparseArray<Object> divider = new SparseArray<Object>();
                    divider.put(InboxListAdapter.DataFieldName.TYPE, InboxListAdapter.ItemType.ROW_DIVIDER_FULL_WIDTH);
                    result.add(divider);
                }

                SparseArray<Object> tou = new SparseArray<Object>();
                tou.put(InboxListAdapter.DataFieldName.TYPE, InboxListAdapter.ItemType.TOU);

                int topAreaDrawable = R.drawable.tournament_background;
                int imageDrawable = R.drawable.points;
                String headline = getString(R.string.tou_leaderboard_intro_new);
                String linkDesc = getString(R.string.tou_leaderboard_btn_more_information);

                tou.put(InboxListAdapter.DataFieldName.HTML_TEXT, headline);
                tou.put(InboxListAdapter.DataFieldName.BACKGROUND_RES_ID, topAreaDrawable);
                tou.put(InboxListAdapter.DataFieldName.ICON, imageDrawable);
                tou.put(InboxListAdapter.DataFieldName.BUTTON_TEXT, linkDesc);

                // The click opens the leaderboard terms dialog; the id must match a case in
                // onCreateDialog.
                tou.put(InboxListAdapter.DataFieldName.ONCLICK_CALLBACK, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTwoGoDialog(DIALOG_LEADERBOARD_TOU);
                    }
                });

                result.add(tou);
            } else if (user.needsToAcceptExperienceTOU()) {
                if (atStart) {
                    atStart = false;
                } else {
                    SparseArray<Object> divider = new SparseArray<Object>();
                    divider.put(InboxListAdapter.DataFieldName.TYPE, InboxListAdapter.ItemType.ROW_DIVIDER_FULL_WIDTH);
                    result.add(divider);
                }

                SparseArray<Object> tou = new SparseArray<Object>();
                tou.put(InboxListAdapter.DataFieldName.TYPE, InboxListAdapter.ItemType.TOU);

                int topAreaDrawable = R.drawable.tournament_background;
                int imageDrawable = R.drawable.points;
                String headline = getString(R.string.tou_experience_intro_new);
                String linkDesc = getString(R.string.tou_experience_btn_more_information);

                tou.put(InboxListAdapter.DataFieldName.HTML_TEXT, headline);
                tou.put(InboxListAdapter.DataFieldName.BACKGROUND_RES_ID, topAreaDrawable);
                tou.put(InboxListAdapter.DataFieldName.ICON, imageDrawable);
                tou.put(InboxListAdapter.DataFieldName.BUTTON_TEXT, linkDesc);

                tou.put(InboxListAdapter.DataFieldName.ONCLICK_CALLBACK, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTwoGoDialog(DIALOG_EXPERIENCE_TOU);
                    }
                });

                result.add(tou);
            }

            if (user.needsToAcceptLotteryTOU()) {
                // A full-width divider is added only when an earlier terms cell is already in the
                // list.
                if (!atStart) {
                    SparseArray<Object> divider = new SparseArray<Object>();
                    divider.put(InboxListAdapter.DataFieldName.TYPE, InboxListAdapter.ItemType.ROW_DIVIDER_FULL_WIDTH);
                    result.add(divider);
                }

                SparseArray<Object> tou = new SparseArray<Object>();
                tou.put(InboxListAdapter.DataFieldName.TYPE, InboxListAdapter.ItemType.TOU);

                int topAreaDrawable = R.drawable.lottery_background;
                int imageDrawable = R.drawable.points;
                String headline = getString(R.string.tou_lottery_intro_new);
                String linkDesc = getString(R.string.tou_lottery_btn_more_information);

                tou.put(InboxListAdapter.DataFieldName.HTML_TEXT, headline);
                tou.put(InboxListAdapter.DataFieldName.BACKGROUND_RES_ID, topAreaDrawable);
                tou.put(InboxListAdapter.DataFieldName.ICON, imageDrawable);
                tou.put(InboxListAdapter.DataFieldName.BUTTON_TEXT, linkDesc);

                tou.put(InboxListAdapter.DataFieldName.ONCLICK_CALLBACK, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTwoGoDialog(DIALOG_LOTTERY_TOU);
                    }
                });

                result.add(tou);
            }
        }

        // Show the action bar divider only if there are terms of use cells.
        View devider = findViewById(R.id.inbox_action_bar_divider);
        // result holds only terms cells at this point, so the action-bar divider tracks whether
        // any terms are pending.
        if (result.isEmpty()) {
            devider.setVisibility(View.GONE);
        } else {
            devider.setVisibility(View.VISIBLE);
        }

        // Sort inbox items.
        Localization loc = getLocalization();
        Model model = cp.getModel();
        if (model != null) {
            // Only the locale-filtered content of each campaign is listed; the sort uses the
            // natural ordering of ModelCampaignContent.
            List<ModelCampaignContent> relevantContent = reduceContentToRelevantElements(model.inbox);
            Collections.sort(relevantContent);

            // The first item gets no divider and every later item gets a ROW_DIVIDER before it. No
            // divider is placed between the last terms cell and the first item.
            boolean atEnd = true;

            for (final ModelCampaignContent entry : relevantContent) {
                // Add a divider between items.
                if (atEnd) {
                    atEnd = false;
                } else {
                    SparseArray<Object> divider = new SparseArray<Object>();
                    divider.put(InboxListAdapter.DataFieldName.TYPE, InboxListAdapter.ItemType.ROW_DIVIDER);
                    result.add(divider);
                }

                SparseArray<Object> item = new SparseArray<Object>();
                item.put(InboxListAdapter.DataFieldName.TYPE, InboxListAdapter.ItemType.INFO);
                // Subject is optional, and without it no SUBJECT field is stored.
                if (entry.subject != null)
                    item.put(InboxListAdapter.DataFieldName.SUBJECT, entry.subject);
                item.put(InboxListAdapter.DataFieldName.HTML_TEXT, entry.message);
                // Date text is built from startDate against the current calendar.
                item.put(InboxListAdapter.DataFieldName.DATE, loc.textifyDayTime(entry.startDate, CalendarUtil.getCalendar()));
                item.put(InboxListAdapter.DataFieldName.READ, entry.read);

                // Add Expand Arrow if the initiating ride intent exists.
                if (entry.initiatorObjectId != null && cp.findRideIntentById(entry.initiatorObjectId) != null) {
                    item.put(InboxListAdapter.DataFieldName.ICON, R.string.icon_arrow_simple_right);
                }

                if (entry.channel == C.CampaignChannel.mobile || entry.type == C.CampaignType.Event) {
                    item.put(InboxListAdapter.DataFieldName.ICON, R.string.icon_arrow_simple_right);
                }

                item.put(InboxListAdapter.DataFieldName.ONCLICK_CALLBACK, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Forward to My Ride if initiatorObjectId != null && exist in Db.
                        if (entry.initiatorObjectId != null) {
                            // Looked up again at click time because the ride may have gone since
                            // the list was built; in that case a toast is shown instead of
                            // navigating.
                            ModelRideIntent rideIntent = cp.findRideIntentById(entry.initiatorObjectId);
                            if (rideIntent != null) {
                                Intent intent = ActivityHelper.createIntent(mThis, DayViewActivity.class);
                                // DayViewActivity receives the rides button-bar entry and the ride
                                // intent id under these string keys.
                                intent.putExtra("EXTRA_ACTIVE_BUTTONBAR_ENTRY", TwoGoButtonBar.Entry.RIDES);
                                intent.putExtra("fromLoginIntentId", rideIntent.id);
                                startActivity(intent);
                            } else {
                                ToastManager.displayToastLong(mThis, R.string.alert_msg_intent_nonexistent, true);
                            }
                        }

                        if (entry.channel == C.CampaignChannel.mobile) {
                            TwoGoDialog dialog = createDialog();
                            // entry.hashCode() serves as the dialog id, and the dialog shows the
                            // raw message.
                            dialog.init(entry.hashCode(), true, false, R.string.btn_ok);
                            dialog.setTitle(R.string.news_subtitle);
                            dialog.setText(entry.message, true, false);
                            dialog.show();
                        }
                        if (entry.type == C.CampaignType.Event) {
                            showEventDialog(entry, false);
                        }

                        // One click can open a ride, a message dialog and an event dialog, and
                        // then mark the item read. Marking happens only for unread items when
                        // testForAvailability passes; otherwise nothing changes locally or on the
                        // server.
                        if (!entry.read && cp.testForAvailability(mThis, ContentProvider.REQUIRES_NETWORK)) {
                            // Mark single item as read.
                            Model model = cp.getModel();
                            if (model != null) {
                                model.campaignIsRead(entry);
                            }
                            // The local read flag is stored before the server call, and the null
                            // callback means the server result is not handled.
                            cp.storeModel();

                            List<Long> entryIds = new ArrayList<Long>();
                            entryIds.add(entry.id);

                            try {
                                // A JSONException is only logged, and the local read flag stays
                                // set.
                                cp.asyncMarkAsRead(AppGlobal._security.getTwoGoUsername(), entryIds, null);
                            } catch (JSONException e) {
                                Logger.e(getClass(), "Error while preparing batch data for markAsRead.", e);
                            }
                        }
                    }
                });
                result.add(item);
            }
        }
        // The Localization taken from getLocalization is handed back here on both paths, with or
        // without a model.
        Localization.returnInstance(loc);

        return result;
    }

    /**
     * Filter the Campaign Content of each campaign by the device locale.
     * @param inbox
     *            The pure Inbox Content from the Server
     * @return Relevant Campaign Content.
     */
    private List<ModelCampaignContent> reduceContentToRelevantElements(List<ModelCampaignContent> inbox) {
        // First put all campaign content into a map according to their campaign id.
        Map<Long, List<ModelCampaignContent>> campaignToContent = new HashMap<Long, List<ModelCampaignContent>>();
        // Groups content by campaignId so that filterLanguages sees all language variants of one
        // campaign together. Example: contents c1/en, c1/de and c2/en become {c1: [en, de], c2:
        // [en]}.
        for (ModelCampaignContent content : inbox) {
            List<ModelCampaignContent> list = campaignToContent.get(content.campaignId);
            if (list == null) {
                list = new ArrayList<ModelCampaignContent>();
                campaignToContent.put(content.campaignId, list);
            }
            list.add(content);
        }

        // Now filter the campaign content of each campaign id by the device locale.
        List<ModelCampaignContent> result = new ArrayList<ModelCampaignContent>();
        // HashMap key order is undefined, which is why getDataForAdapter sorts the result.
        for (Long campaignId : campaignToContent.keySet()) {
            List<ModelCampaignContent> list = campaignToContent.get(campaignId);
            // Any return value is ignored; only changes filterLanguages makes to list itself reach
            // the result. An empty inbox gives an empty result.
            ModelCampaignContent.filterLanguages(list, AppGlobal.getLocale());

            result.addAll(list);
        }

        return result;
    }

    /**
     * Initialize InboxActionBar.
     */
    private void initActionBar() {
        // Initialize TwoGoActionBar.
        mActionBar = createActionBar();

        // Set InboxActionBar Groups and Entries.
        mActionBar.setGroupLeft(null);
        // The left group is cleared and the centre shows the inbox title.
        mActionBar.setGroupCenter(getString(R.string.ab_title_inbox));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // types is built when the dialog is created and captured by the listener, so the accept or
        // revoke request covers the terms that were pending at that moment.
        final ContentProvider cp = AppGlobal._contentProvider;
        final ModelUser user = cp.getUser();

        // Without a user there are no terms to decide, so no dialog is created.
        if (user == null) {
            return null;
        } else {
            TwoGoDialog dialog = null;

            final List<C.GamificationPartialType> types = new ArrayList<C.GamificationPartialType>();
            int title;
            int text;
            int buttonPositive;
            int buttonClose;
            int buttonNegative;

            switch (id) {
                case DIALOG_LEADERBOARD_TOU:
                    title = R.string.tou_leaderboard_header;
                    text = R.string.tou_leaderboard_content;
                    buttonPositive = R.string.tou_leaderboard_btn_join;
                    buttonClose = R.string.tou_leaderboard_btn_decide_later;
                    buttonNegative = R.string.tou_leaderboard_btn_decline;

                    // The leaderboard dialog also covers a pending experience term. Experience is
                    // added first, so with both pending, types is [Experience, Leaderboard].
                    if (user.needsToAcceptExperienceTOU()) {
                        types.add(C.GamificationPartialType.Experience);
                    }

                    if (user.needsToAcceptLeaderboardTOU()) {
                        types.add(C.GamificationPartialType.Leaderboard);
                    }
                    break;
                case DIALOG_LOTTERY_TOU:
                    title = R.string.tou_lottery_header;
                    text = R.string.tou_lottery_content;
                    buttonPositive = R.string.tou_lottery_btn_accept;
                    buttonClose = R.string.tou_lottery_btn_decide_later;
                    buttonNegative = R.string.tou_lottery_btn_decline;
                    types.add(C.GamificationPartialType.Lottery);
                    break;
                case DIALOG_EXPERIENCE_TOU:
                    title = R.string.tou_experience_header;
                    text = R.string.tou_experience_content;
                    buttonPositive = R.string.tou_experience_btn_join;
                    buttonClose = R.string.tou_experience_btn_decide_later;
                    buttonNegative = R.string.tou_experience_btn_decline;
                    types.add(C.GamificationPartialType.Experience);
                    break;
                default:
                    // Unknown ids get no dialog.
                    return null;
            }

            dialog = createDialog();
            // The listener below compares whichButton with these same string resource ids, so it
            // relies on the dialog reporting clicks by the resource id of the pressed button.
            dialog.init(id, true, false, buttonPositive, buttonClose, buttonNegative);
            dialog.setText(new int[] { text });
            dialog.setTitle(title);
            final int positiveButtonId = buttonPositive;
            final int closeButtonId = buttonClose;
            final int negativeButtonId = buttonNegative;
            dialog.initListeners(null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The model is read at click time, and the response callbacks update this
                    // reference.
                    final Model model = cp.getModel();
                    // getResponse hands this object out, and onServerTaskCompleted reads the
                    // results from the same instance.
                    final ModelBatchResponse batchResponse = new ModelBatchResponse();

                    if (whichButton == positiveButtonId) {
                        // The spinner is switched off again in onServerTaskCompleted.
                        changeSpinnerState(true);
                        try {
                            cp.asyncAcceptGamificationPartials(types, new DataAccessor.OnServerTaskCompleted<ModelBatchResponse>() {
                                @Override
                                public ModelBatchResponse getResponse() {
                                    return batchResponse;
                                }

                                @Override
                                public void onServerTaskCompleted() {
                                    changeSpinnerState(false);

                                    // react to success and ...
                                    if (batchResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
                                        // responses.get(i) is paired with types.get(i), so
                                        // responses must come in the order of types. The first
                                        // failed response shows an alert and stops the loop, but
                                        // users from earlier successes are still stored and the
                                        // list is refreshed.
                                        for (int i = 0; i < batchResponse.responses.size(); i++) {
                                            ModelResponse response = batchResponse.responses.get(i);

                                            if (response.errorCode == DataAccessor.ErrorCode.APP_NONE) {
                                                // Each successful response carries the updated user,
                                                // which replaces the current user in the model.
                                                ModelUser updatedUser = (ModelUser) ((ModelObjectResponse) response).result;
                                                model.addModelObject(updatedUser);
                                                model.setUser(updatedUser);
                                                ActivityHelper.trackEvent(mThis, "TOU", "accept", types.get(i).name());
                                            } else {
                                                // ... failure of any of the accept operations!
                                                AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, response);
                                                break;
                                            }
                                        }

                                        // Storing and refreshing removes the cells for accepted
                                        // terms from the list.
                                        cp.storeModel();

                                        refreshList();
                                    } else {
                                        // A batch-level error shows its alert and leaves the model
                                        // and list unchanged.
                                        AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, batchResponse);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            Logger.e(getClass(), "Error while updating gamification option.", e);
                        }
                    } else if (whichButton == closeButtonId) {
                        // Default: close the dialog.
                    } else if (whichButton == negativeButtonId) {
                        changeSpinnerState(true);
                        try {
                            // Mirrors the accept path, with the revoke call and a "revoke"
                            // tracking label; per-response pairing with types and
                            // stop-at-first-failure work the same way.
                            cp.asyncRevokeGamificationPartials(types, new DataAccessor.OnServerTaskCompleted<ModelBatchResponse>() {
                                @Override
                                public ModelBatchResponse getResponse() {
                                    return batchResponse;
                                }

                                @Override
                                public void onServerTaskCompleted() {
                                    changeSpinnerState(false);

                                    // react to success, ...
                                    if (batchResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
                                        for (int i = 0; i < batchResponse.responses.size(); i++) {
                                            ModelResponse response = batchResponse.responses.get(i);

                                            if (response.errorCode == DataAccessor.ErrorCode.APP_NONE) {
                                                ModelUser updatedUser = (ModelUser) ((ModelObjectResponse) response).result;
                                                model.addModelObject(updatedUser);
                                                model.setUser(updatedUser);
                                                ActivityHelper.trackEvent(mThis, "TOU", "revoke", types.get(i).name());
                                            } else {
                                                // ... failure of any of the revoke operations!
                                                AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, response);
                                                break;
                                            }

                                        }

                                        cp.storeModel();

                                        refreshList();
                                    } else {
                                        AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, batchResponse);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            Logger.e(getClass(), "Error while updating gamification option.", e);
                        }
                    }
                }
            });
            return dialog;
        }
    }

    /**
     * Set up Mark all as Read Button if there are Entries unread or hide it.
     */
    public void setMarkAllIcon() {
        final ContentProvider cp = AppGlobal._contentProvider;

        // Only set Mark All as Read Icon if there are Entries to be marked as read.
        final List<ModelCampaignContent> unreadItems = cp.getUnreadInboxItems();

        if (unreadItems.size() > 0) {
            mActionBar.setIcon(MARK_AS_READ, R.string.icon_checkbox_check, getString(R.string.icon_description_mark_all_as_read), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppGlobal._contentProvider.testForAvailability(mThis, ContentProvider.REQUIRES_NETWORK)) {
                        // Construct list with Entry ids.
                        Model model = cp.getModel();
                        List<Long> entryIds = new ArrayList<Long>();

                        for (ModelCampaignContent entry : unreadItems) {
                            entryIds.add(entry.id);
                            // Mark each element as read locally.
                            if (model != null) {
                                // Each item is marked read locally before the server is told, so
                                // the UI updates even while the request runs.
                                model.campaignIsRead(entry);
                            }
                        }
                        cp.storeModel();

                        try {
                            // The callback only turns the spinner off; the content of this
                            // response is never inspected.
                            final ModelNativeResponse<String> markAsReadResponse = new ModelNativeResponse<String>(String.class);

                            changeSpinnerState(true);
                            cp.asyncMarkAsRead(AppGlobal._security.getTwoGoUsername(), entryIds, new DataAccessor.OnServerTaskCompleted() {
                                @Override
                                public void onServerTaskCompleted() {
                                    changeSpinnerState(false);
                                }

                                @Override
                                public ModelResponse getResponse() {
                                    return markAsReadResponse;
                                }
                            });
                        } catch (JSONException e) {
                            Logger.e(getClass(), "Error while preparing batch data for markAsRead.", e);
                        }
                    }
                }
            });
        } else {
            // Taken when nothing is unread; the icon is set with no image, description or
            // listener.
            mActionBar.setIcon(MARK_AS_READ, null, null, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Place everything which should be updated on resume here.
        refreshList();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // onPostResume runs after onResume, so the list is already built when the event dialog
        // opens; refresh is true here, so a missing logo is downloaded.
        if (eventToBeDisplayed != null) {
            ModelCampaignContent entry = eventToBeDisplayed;
            eventToBeDisplayed = null;
            showEventDialog(entry, true);
        }
    }

    /**
     * refresh controls the logo download: from a list click it is false, so only a logo that is
     * already available is shown.
     */
    private void showEventDialog(final ModelCampaignContent entry, boolean refresh) {
        TwoGoDialog dialog = createDialog();

        if (entry.subject != null) {
            dialog.setTitle(entry.subject);
        } else {
            dialog.setTitle(R.string.event_subtitle);
        }

        // If requested, asynchronously download the Event Logo.
        final ContentProvider cp = AppGlobal._contentProvider;
        LogoDownloadCallback logoDownloadCallback = null;
        if (entry.eventLogo != null) {
            // A null result is treated as the logo not being available yet.
            Drawable logo = cp.getImage(mThis, entry.eventLogo, null, getResources()
                    .getDimensionPixelSize(R.dimen.dialog_logo_height));
            if (logo != null) {
                // Immediately set the logo if it is available already.
                dialog.setLogo(logo);
            } else if (refresh) {
                // Download the logo on demand if requested.
                logoDownloadCallback = new LogoDownloadCallback(this, dialog);
                cp.asyncLoadImageInView(entry.eventLogo, mThis, null, null, getResources().getDimensionPixelSize(
                        R.dimen.dialog_logo_height), logoDownloadCallback, null);
            }
        }

        // Only a join button is offered.
        dialog.init(entry.hashCode(), true, false, R.string.btn_join);
        dialog.setText(entry.getMessage(mThis), true, false);

        final LogoDownloadCallback idcb = logoDownloadCallback;
        dialog.initListeners(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (idcb != null) {
                    // Marks the pending download so a late logo is not set on a cancelled dialog.
                    idcb.setDialogCancelled();
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Join starts DayViewActivity only when the event carries a create-intent
                // sequence; otherwise the click does nothing here.
                if (entry.createIntentSequence != null) {
                    Intent intent = ActivityHelper.createIntent(mThis, DayViewActivity.class);
                    // The create state is passed as a serialized string extra.
                    intent.putExtra("fromLoginCreateState", Serializer.serialize(entry.createIntentSequence.createState(true)));
                    startActivity(intent);
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onModelUpdate(ContentProvider.ModelUpdate action) {
        // Every kind of model update rebuilds the whole list.
        refreshList();
    }
}
