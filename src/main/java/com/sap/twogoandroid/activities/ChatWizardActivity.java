/*
 * Runs a guided chat with the server inside one activity: it resumes the current chat, or starts a
 * new one if none is open, and shows the chat log as a list of speech bubbles. Below the list it
 * shows one input for the last open question: a date-and-time picker, a location picker, a text or
 * phone field, or up to four choice buttons. Each answer goes out through asyncAnswerChat, and the
 * response is drawn again by showChatContent, which calls itself through these callbacks until the
 * server returns no chat or only a user phrase. At that point it refreshes intents from the server
 * and finishes. A suspended chat waits with a progress bar until a model update triggers a reload.
 */
package com.sap.twogoandroid.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TimePicker;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.misc.CalendarUtil;
import com.sap.android.util.misc.DateUtil;
import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Localization;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelBatchResponse;
import com.sap.twogoandroid.model.ModelChatChoice;
import com.sap.twogoandroid.model.ModelChatEntry;
import com.sap.twogoandroid.model.ModelChatPhrase;
import com.sap.twogoandroid.model.ModelChatResponse;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.view.TextView;
import com.sap.twogoandroid.widget.TimePickerDialog;
import com.sap.twogoandroid.widget.TwoGoActionBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Holds the shared view references and chat state that all the asynchronous callbacks below read
 * and change, so every callback must run on the UI thread that created these views.
 */
public class ChatWizardActivity extends TwoGoBaseActivity {

    /**
     * Action bar slot for the switch button set up in initActionBar, which leaves the wizard for
     * DayViewActivity.
     */
    public static final TwoGoActionBar.Icon ADVANCED_MODE = TwoGoActionBar.Icon.Icon4;

    /**
     * Taken from AppGlobal in onCreate; when it is null the activity finishes before any view
     * below is looked up, so no other method may run in that case.
     */
    private ContentProvider mCP;

    /**
     * Intent extra holding a serialized Calendar; when present it replaces mStartDate, which
     * becomes the earliest selectable date if a date question gives no minimum of its own.
     */
    public static final String EXTRA_FOR_DATE = "forDate";

    /**
     * Id of the chat currently shown, updated on every non-final response; abort only contacts the
     * server while this is non-null, and clears it after the abort completes.
     */
    private Long mChatID;
    /**
     * True only while the last shown phrase is a suspension; changeSpinnerState then keeps the
     * local progress bar visible, and onModelUpdate reloads the chat.
     */
    private boolean mIsSuspended = false;

    private ListView mListView;

    /**
     * Default reference date for date questions; handleNewIntent can replace it, and it is always
     * cloned before it is changed.
     */
    private Calendar mStartDate = CalendarUtil.getCalendar();

    /**
     * Container of the four choice buttons; for any given phrase type it is shown either alone or
     * with the answer panel hidden, never both at once.
     */
    private View mChoices;

    private Button mChoice1;

    private Button mChoice2;

    private Button mChoice3;

    private Button mChoice4;

    /**
     * Free-text answer panel (label, edit text, button), used for every question type except date
     * and location.
     */
    private View mAnswer;

    private TextView mAnswerLabel;

    private EditText mAnswerEditText;

    private Button mAnswerButton;

    /**
     * Local bar that signals a suspended chat, separate from the spinner the base class drives in
     * changeSpinnerState.
     */
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // logging
        Logger.d(this.getClass(), "onCreate: " + this);

        // this activity depends on the ContentProvider, so finish if it is not available
        mCP = AppGlobal._contentProvider;
        // The layout is set and views are looked up only in the else branch, so handleNewIntent
        // never runs with null view fields.
        if (mCP == null)
        {
            ActivityHelper.finish(this);
        }
        else
        {
            setContentView(R.layout.chat_wizard_view);

            mListView = getListView();
            mChoices = findViewById(R.id.choices);
            mChoice1 = (Button) findViewById(R.id.choice_1);
            mChoice2 = (Button) findViewById(R.id.choice_2);
            mChoice3 = (Button) findViewById(R.id.choice_3);
            mChoice4 = (Button) findViewById(R.id.choice_4);
            mAnswer = findViewById(R.id.answer);
            mAnswerLabel = (TextView) findViewById(R.id.answer_label);
            mAnswerEditText = (EditText) findViewById(R.id.answer_edit_text);
            mAnswerButton = (Button) findViewById(R.id.answer_button);
            mProgressBar = (ProgressBar) findViewById(R.id.progress);

            // The launch intent goes through the same path as later intents delivered to
            // onNewIntent.
            Intent intent = getIntent();
            handleNewIntent(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleNewIntent(intent);
    }

    /**
     * Applies an optional start date, rebuilds the action bar and reloads the chat from the
     * server; without the extra, the previous mStartDate is kept.
     */
    private void handleNewIntent(Intent intent) {
        if (intent.hasExtra(EXTRA_FOR_DATE))
        {
            mStartDate = (Calendar) intent.getSerializableExtra(EXTRA_FOR_DATE);
        }

        initActionBar(intent);
        reloadChat();
    }

    /**
     * Fetches the chat state with asyncResumeChat and, if the server has no open chat, starts one
     * with asyncStartCreateIntentChat. The result always replaces what is shown with a fresh
     * phrase list. Nothing happens if the network check fails.
     */
    private void reloadChat() {
        if (mCP.testForAvailability(mThis, ContentProvider.REQUIRES_NETWORK))
        {
            // Both server calls return this same object from getResponse, so the inner start-chat
            // callback reads its error code and result from it.
            final ModelObjectResponse<ModelChatResponse> response = new ModelObjectResponse<ModelChatResponse>(ModelChatResponse.class);
            // The spinner stays on through both calls when a new chat must be started; each path
            // that ends a request turns it off again.
            changeSpinnerState(true);
            mCP.asyncResumeChat(0, new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelChatResponse>>()
            {
                @Override
                public void onServerTaskCompleted()
                {
                    if (response.errorCode == DataAccessor.ErrorCode.APP_NONE)
                    {
                        if (response.result != null)
                        {
                            changeSpinnerState(false);
                            // An empty list is passed, so a reload drops every bubble added
                            // locally and rebuilds them only from the server log.
                            showChatContent(new ArrayList<ChatPhrase>(), response.result);
                        }
                        else
                        {
                            // Runs only when the resume succeeded but returned no chat; if the
                            // start also returns no result, showChatContent gets null and takes
                            // its finish path.
                            mCP.asyncStartCreateIntentChat(new DataAccessor.OnServerTaskCompleted()
                            {
                                @Override
                                public void onServerTaskCompleted()
                                {
                                    changeSpinnerState(false);
                                    if (response.errorCode == DataAccessor.ErrorCode.APP_NONE)
                                    {
                                        showChatContent(new ArrayList<ChatPhrase>(), response.result);
                                    }
                                }

                                @Override
                                public ModelResponse getResponse()
                                {
                                    return response;
                                }
                            });
                        }
                    }
                    else
                    {
                        changeSpinnerState(false);
                        displayErrorToast(response, null);
                    }
                }

                @Override
                public ModelObjectResponse<ModelChatResponse> getResponse()
                {
                    return response;
                }
            });
        }
    }

    private void initActionBar(Intent intent)
    {
        // Rebuilt on every new intent so the listeners below always refer to the current activity
        // state.
        mActionBar = createActionBar();

        mActionBar.setGroupLeftListener(true, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the left group ends the chat on the server and then closes the activity;
                // see abort for when this has no effect.
                abort();
            }
        });

        mActionBar.setGroupLeft(getString(R.string.ab_title_create_ride));
        mActionBar.setGroupCenter(null);
        mActionBar.setIcon(ADVANCED_MODE, R.string.icon_switch, getString(R.string.btn_switch), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Turns the chat wizard preference off before leaving, and the extra below tells
                // DayViewActivity not to start the wizard again.
                TwoGoPreferences.setUseChatWizard(false);

                final Intent intent = ActivityHelper.createIntent(mThis, DayViewActivity.class);
                intent.putExtra("startRideCreationUseChatWizard", false);
                mThis.startActivity(intent);
                ActivityHelper.finish(mThis);
            }
        });
    }

    /**
     * Sends the answer "now" for the variable "ABORT". The activity finishes when the call
     * completes, whatever the error code; with no chat id or no network, it does nothing.
     */
    private void abort()
    {
        if (mChatID != null && mCP.testForAvailability(mThis, ContentProvider.REQUIRES_NETWORK))
        {
            final ModelObjectResponse<ModelChatResponse> response = new ModelObjectResponse<ModelChatResponse>(ModelChatResponse.class);
            changeSpinnerState(true);
            mCP.asyncAnswerChat("ABORT", "now", new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelChatResponse>>()
            {
                @Override
                public void onServerTaskCompleted()
                {
                    changeSpinnerState(false);
                    ActivityHelper.finish(mThis);

                    // Cleared after finish so a repeated abort does not send a second request.
                    mChatID = null;
                }

                @Override
                public ModelObjectResponse<ModelChatResponse> getResponse()
                {
                    return response;
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.d(this.getClass(), "onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        Logger.d(this.getClass(), "onRestoreInstanceState");
    }

    /**
     * Central render step. phrases is the list of bubbles built so far and chatResponse is the
     * server's latest state. If it is null or holds only a user phrase, the chat is over: intents
     * are refreshed and the activity finishes. Otherwise the log is appended, a new adapter is
     * bound and the input matching the last open phrase is set up. Answer callbacks call this
     * method again with the same list.
     */
    private void showChatContent(final List<ChatPhrase> phrases, final ModelChatResponse chatResponse) {
        if (chatResponse == null || chatResponse.containsOnlyUserPhrase())
        {
            final ModelBatchResponse batchResponse = new ModelBatchResponse();
            final DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onDone = new DataAccessor.OnServerTaskCompleted<ModelBatchResponse>()
            {
                @Override
                public ModelBatchResponse getResponse()
                {
                    return batchResponse;
                }

                @Override
                public void onServerTaskCompleted()
                {
                    changeSpinnerState(false);
                    // The refreshed data is written into the model only on success; on failure the
                    // activity still closes, as noted below.
                    if (batchResponse.errorCode == DataAccessor.ErrorCode.APP_NONE)
                    {
                        mCP.updateRefreshedIntents(mCP.getModel(), batchResponse, true);
                    }

                    // finish even in case of error
                    ActivityHelper.finish(mThis);
                }
            };

            changeSpinnerState(true);
            mCP.asyncRefreshRideIntents(onDone);
        }
        else
        {
            // Kept so abort knows a chat exists.
            mChatID = chatResponse.id;

            // Appends the log's bubbles to phrases and returns the phrase still awaiting an
            // answer, or null when the log ends with a user entry.
            final ModelChatPhrase lastPhrase = addResponse(phrases, chatResponse);

            // ALWAYS_SCROLL keeps the list pinned to the newest bubble as rows are added.
            mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            // A new adapter is created on every call over the same list object, so bubbles added
            // locally before the call stay visible.
            final ChatAdapter chatAdapter = new ChatAdapter(mThis, R.id.chat_phrase_text, phrases);
            // Every notifyDataSetChanged on this adapter moves the selection to the last row,
            // which keeps the newest bubble in view.
            chatAdapter.registerDataSetObserver(new DataSetObserver()
            {
                @Override
                public void onChanged()
                {
                    super.onChanged();

                    mListView.setSelection(chatAdapter.getCount() - 1);
                }
            });
            mListView.setAdapter(chatAdapter);
            // Selects the last row at once, since the observer only fires on later changes.
            mListView.setSelection(chatAdapter.getCount() - 1);

            // Reset on each render; only the suspension case below sets it again.
            mIsSuspended = false;

            // With no open phrase, only the adapter refresh at the end runs, and the input panels
            // keep whatever visibility they had.
            if (lastPhrase != null)
            {
                switch (lastPhrase.type)
                {
                    case question:
                        // Date questions show one button that opens a date dialog and then a time
                        // dialog; the combined value is the answer.
                        if (lastPhrase.variableType == C.ChatVariableType.date)
                        {
                            mProgressBar.setVisibility(View.GONE);
                            mAnswer.setVisibility(View.GONE);
                            mChoices.setVisibility(View.VISIBLE);
                            mChoice1.setVisibility(View.VISIBLE);

                            mChoice2.setVisibility(View.GONE);
                            mChoice3.setVisibility(View.GONE);
                            mChoice4.setVisibility(View.GONE);

                            mChoice1.setText(getString(R.string.btn_choose_date_time));
                            mChoice1.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // The phrase's minimum date, if any, is both the dialog's
                                    // lower bound and its initial value.
                                    final Calendar minDate = lastPhrase.getMinDate();
                                    final Calendar dateToPick;
                                    if (minDate != null)
                                    {
                                        dateToPick = minDate;
                                    }
                                    else
                                    {
                                        // Cloned so that later edits never change the
                                        // activity-wide mStartDate.
                                        dateToPick = (Calendar) mStartDate.clone();
                                    }

                                    final Calendar maxDate = CalendarUtil.getMaxCalendar(lastPhrase.getMaxDate());
                                    // Working copy that the two dialogs fill in step by step;
                                    // dateToPick stays unchanged as the lower bound.
                                    final Calendar date = (Calendar) dateToPick.clone();
                                    int year = date.get(Calendar.YEAR);
                                    int month = date.get(Calendar.MONTH);
                                    int day = date.get(Calendar.DAY_OF_MONTH);

                                    final DatePickerDialog dateDialog = new DatePickerDialog(mThis, android.R.style.Theme_DeviceDefault_Light_Dialog, new DatePickerDialog.OnDateSetListener()
                                    {
                                        @Override
                                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                                        {
                                            // With no minimum date the time defaults to the
                                            // current clock time instead of mStartDate's time;
                                            // with a minimum, that minimum's time is kept. For a
                                            // minimum of 14:30, the time dialog opens at 14:30.
                                            if (minDate == null)
                                            {
                                                date.setTimeInMillis(System.currentTimeMillis());
                                            }

                                            date.set(Calendar.YEAR, year);
                                            date.set(Calendar.MONTH, monthOfYear);
                                            date.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                            // Taken as minutes since midnight and split for the
                                            // time dialog: 870 gives hour 870 / 60 = 14 and minute
                                            // 870 % 60 = 30.
                                            int timeInMin = CalendarUtil.getMinutes(date);
                                            final Localization loc = getLocalization();
                                            final TimePickerDialog timeDialog =
                                                    new TimePickerDialog(
                                                            mThis,
                                                            android.R.style.Theme_DeviceDefault_Light_Dialog,
                                                            new android.app.TimePickerDialog.OnTimeSetListener()
                                                            {
                                                                @Override
                                                                public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                                                                {
                                                                    date.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                                                    date.set(Calendar.MINUTE, minute);
                                                                    // Seconds and milliseconds are zeroed so the answer
                                                                    // is a whole minute.
                                                                    date.set(Calendar.SECOND, 0);
                                                                    date.set(Calendar.MILLISECOND, 0);

                                                                    // The server gets the string from
                                                                    // Model.formatDateTime, while the bubble shows the
                                                                    // localized text built in the callback.
                                                                    final String text = Model.formatDateTime(date.getTimeInMillis());
                                                                    if (mCP
                                                                            .testForAvailability(
                                                                                    mThis,
                                                                                    ContentProvider.REQUIRES_NETWORK))
                                                                    {
                                                                        final ModelObjectResponse<ModelChatResponse> response = new ModelObjectResponse<ModelChatResponse>(
                                                                                ModelChatResponse.class);
                                                                        changeSpinnerState(true);
                                                                        // The answer is sent under the open phrase's
                                                                        // variable name, which the server uses to know which
                                                                        // question it answers.
                                                                        mCP.asyncAnswerChat(lastPhrase.variable, text,
                                                                                new DataAccessor.OnServerTaskCompleted()
                                                                                {
                                                                                    @Override
                                                                                    public void onServerTaskCompleted()
                                                                                    {
                                                                                        changeSpinnerState(false);
                                                                                        if (response.errorCode == DataAccessor.ErrorCode.APP_NONE)
                                                                                        {
                                                                                            final String text = loc
                                                                                                    .textifyDate(date.getTimeInMillis()) + " " + loc.getTimeWithSeparatedAmPm(date.getTimeInMillis());
                                                                                            ChatPhrase newPhrase =
                                                                                                    new ChatPhrase(mThis, C.ChatEntryOwner.User, text);
                                                                                            phrases.add(newPhrase);
                                                                                            // Renders the server's next state with the same
                                                                                            // list; the notify that follows is called on the
                                                                                            // previous adapter.
                                                                                            showChatContent(phrases, response.result);
                                                                                            chatAdapter.notifyDataSetChanged();
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                            displayErrorToast(response, null);
                                                                                            // On failure the whole chat is rebuilt from the
                                                                                            // server, which discards any bubbles added only
                                                                                            // locally.
                                                                                            reloadChat();
                                                                                        }
                                                                                    }

                                                                                    @Override
                                                                                    public ModelResponse getResponse()
                                                                                    {
                                                                                        return response;
                                                                                    }
                                                                                });
                                                                    }
                                                                }
                                                            },
                                                            timeInMin / 60,
                                                            timeInMin % 60,
                                                            loc.is24Hr(),
                                                            (Calendar) date.clone());
                                            // The same lower and upper bounds also apply to the
                                            // time dialog.
                                            CalendarUtil.setMinMaxDate(timeDialog, dateToPick, maxDate);
                                            timeDialog.show();
                                        }
                                    }, year, month, day);
                                    CalendarUtil.setMinMaxDate(dateDialog, dateToPick, maxDate);
                                    dateDialog.show();
                                }
                            });
                            // Returns early, so the notify at the end of this method is skipped
                            // for date questions; the adapter was already attached and scrolled
                            // above.
                            return;
                        }
                        else if (lastPhrase.variableType == C.ChatVariableType.addressOrCoordinate)
                        {
                            mProgressBar.setVisibility(View.GONE);
                            mAnswer.setVisibility(View.GONE);
                            mChoices.setVisibility(View.VISIBLE);
                            mChoice1.setVisibility(View.VISIBLE);

                            mChoice2.setVisibility(View.GONE);
                            mChoice3.setVisibility(View.GONE);
                            mChoice4.setVisibility(View.GONE);

                            mChoice1.setText(getString(R.string.btn_choose_location));
                            mChoice1.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // Stays empty here; it is passed to addLocationAsTempPOI along
                                    // with the user and system POI list.
                                    final List<ModelLocation> addressLocations = new ArrayList<ModelLocation>();
                                    final String[] requestedPermissions = new String[] { "android.permission.ACCESS_FINE_LOCATION" };
                                    requestPermissions(mThis, null,
                                            new PermissionsRequestResponseHandler(requestedPermissions)
                                            {
                                                @Override
                                                public void onPermissionsGranted()
                                                {
                                                    final List<ModelPOI> data = mCP.getPOIsUserAndSystem();
                                                    mCP.addLocationAsTempPOI(data, ModelPOI.POIType.USER, addressLocations);
                                                    mCP.getLocationPickerDialog(
                                                            mThis,
                                                            true,
                                                            true,
                                                            null,
                                                            data,
                                                            null,
                                                            null,
                                                            new ContentProvider.OnLocation()
                                                            {
                                                                @Override
                                                                public void onLocationPicked(final ModelPOI poi)
                                                                {
                                                                    // A non-virtual POI is answered by name as
                                                                    // "OK(POI(name))", any other pick by address as
                                                                    // "OK(address)"; ChatPhrase strips these wrappers
                                                                    // again when the answer comes back in the log.
                                                                    final boolean isPOI = !poi.isVirtual();
                                                                    final String text;
                                                                    final String responseText;
                                                                    if (isPOI)
                                                                    {
                                                                        text = poi.shortName;
                                                                        responseText = "OK(POI(" + poi.shortName + "))";
                                                                    }
                                                                    else
                                                                    {
                                                                        text = poi.location.address;
                                                                        responseText = "OK(" + poi.location.address + ")";
                                                                    }
                                                                    if (mCP.testForAvailability(mThis, ContentProvider.REQUIRES_NETWORK))
                                                                    {
                                                                        final ModelObjectResponse<ModelChatResponse> response = new ModelObjectResponse<ModelChatResponse>(
                                                                                ModelChatResponse.class);
                                                                        changeSpinnerState(true);
                                                                        mCP.asyncAnswerChat(lastPhrase.variable, responseText, new DataAccessor.OnServerTaskCompleted()
                                                                        {
                                                                            @Override
                                                                            public void onServerTaskCompleted()
                                                                            {
                                                                                changeSpinnerState(false);
                                                                                if (response.errorCode == DataAccessor.ErrorCode.APP_NONE)
                                                                                {
                                                                                    ChatPhrase newPhrase = new ChatPhrase(mThis, C.ChatEntryOwner.User, text);
                                                                                    phrases.add(newPhrase);
                                                                                    showChatContent(phrases, response.result);
                                                                                    chatAdapter.notifyDataSetChanged();
                                                                                }
                                                                                else
                                                                                {
                                                                                    displayErrorToast(response, null);
                                                                                    reloadChat();
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public ModelResponse getResponse()
                                                                            {
                                                                                return response;
                                                                            }
                                                                        });
                                                                    }
                                                                }

                                                                // Cancelling sends nothing, and the location button
                                                                // stays on screen for another try.
                                                                @Override
                                                                public void onCancel()
                                                                {
                                                                }
                                                            }).show();
                                                }

                                                @Override
                                                public void onPermissionsDenied(List<String> notGrantedPermissions)
                                                {
                                                    super.onPermissionsDenied(notGrantedPermissions);
                                                    // A denied permission still opens the picker, after
                                                    // the base handler has run.
                                                    onPermissionsGranted();
                                                }
                                            });
                                }
                            });
                        }
                        else
                        {
                            // Every other variable type gets the free-text panel; phone numbers
                            // only change the keyboard and add a check before sending.
                            final boolean isRequestForPhoneNumber = lastPhrase.variableType == C.ChatVariableType.phoneNumber;

                            mProgressBar.setVisibility(View.GONE);
                            mChoices.setVisibility(View.GONE);
                            mAnswer.setVisibility(View.VISIBLE);
                            mAnswerLabel.setVisibility(View.GONE);

                            // Cleared so text from the previous question is not offered again.
                            mAnswerEditText.setText(null);
                            if (isRequestForPhoneNumber)
                            {
                                mAnswerEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                            }
                            else
                            {
                                mAnswerEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                            }
                            mAnswerButton.setVisibility(View.VISIBLE);
                            mAnswerButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // Trimmed input that is empty is ignored without a message.
                                    String text = mAnswerEditText.getText().toString().trim();
                                    if (text.length() > 0)
                                    {
                                        if (isRequestForPhoneNumber)
                                        {
                                            // A null result means the number is invalid; otherwise
                                            // the returned number replaces the typed text in both
                                            // the request and the bubble.
                                            final String phoneNumber = Misc.getValidPhoneNumber(mThis, text);
                                            if (phoneNumber == null)
                                            {
                                                ToastManager.displayToastLong(mThis, String.format(getString(R.string.alert_msg_phone_invalid), text), true);
                                                // Puts the cursor at the end so the user can correct
                                                // the rejected number.
                                                mAnswerEditText.setSelection(text.length());
                                                return;
                                            }
                                            text = phoneNumber;
                                        }
                                        if (mCP.testForAvailability(mThis, ContentProvider.REQUIRES_NETWORK))
                                        {
                                            // Final copy needed by the callback, because text may
                                            // have been reassigned above.
                                            final String submittedText = text;
                                            final ModelObjectResponse<ModelChatResponse> response = new ModelObjectResponse<ModelChatResponse>(ModelChatResponse.class);
                                            changeSpinnerState(true);
                                            mCP.asyncAnswerChat(lastPhrase.variable, submittedText, new DataAccessor.OnServerTaskCompleted()
                                            {
                                                @Override
                                                public void onServerTaskCompleted()
                                                {
                                                    changeSpinnerState(false);
                                                    if (response.errorCode == DataAccessor.ErrorCode.APP_NONE)
                                                    {
                                                        ChatPhrase newPhrase = new ChatPhrase(mThis, C.ChatEntryOwner.User, submittedText);
                                                        phrases.add(newPhrase);
                                                        showChatContent(phrases, response.result);
                                                        chatAdapter.notifyDataSetChanged();
                                                    }
                                                    else
                                                    {
                                                        displayErrorToast(response, null);
                                                        reloadChat();
                                                    }
                                                }

                                                @Override
                                                public ModelResponse getResponse()
                                                {
                                                    return response;
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                        break;
                    case selection:
                        mProgressBar.setVisibility(View.GONE);
                        mChoices.setVisibility(View.VISIBLE);
                        // Only one to four choices are mapped to buttons; any other count updates
                        // none of them, and earlier button states remain.
                        switch (lastPhrase.choices.size())
                        {
                            case 1:
                                updateChoiceButton(chatAdapter, phrases, mChoice1, lastPhrase, lastPhrase.choices.get(0));

                                mChoice2.setVisibility(View.GONE);
                                mChoice3.setVisibility(View.GONE);
                                mChoice4.setVisibility(View.GONE);
                                break;
                            case 2:
                                updateChoiceButton(chatAdapter, phrases, mChoice1, lastPhrase, lastPhrase.choices.get(0));
                                updateChoiceButton(chatAdapter, phrases, mChoice2, lastPhrase, lastPhrase.choices.get(1));

                                mChoice3.setVisibility(View.GONE);
                                mChoice4.setVisibility(View.GONE);
                                break;
                            case 3:
                                updateChoiceButton(chatAdapter, phrases, mChoice1, lastPhrase, lastPhrase.choices.get(0));
                                updateChoiceButton(chatAdapter, phrases, mChoice2, lastPhrase, lastPhrase.choices.get(1));
                                updateChoiceButton(chatAdapter, phrases, mChoice3, lastPhrase, lastPhrase.choices.get(2));

                                mChoice4.setVisibility(View.GONE);
                                break;
                            case 4:
                                updateChoiceButton(chatAdapter, phrases, mChoice1, lastPhrase, lastPhrase.choices.get(0));
                                updateChoiceButton(chatAdapter, phrases, mChoice2, lastPhrase, lastPhrase.choices.get(1));
                                updateChoiceButton(chatAdapter, phrases, mChoice3, lastPhrase, lastPhrase.choices.get(2));
                                updateChoiceButton(chatAdapter, phrases, mChoice4, lastPhrase, lastPhrase.choices.get(3));
                                break;
                            default:
                                break;
                        }
                        mAnswer.setVisibility(View.GONE);
                        break;
                    // A suspended chat hides all inputs and shows the local progress bar until
                    // onModelUpdate triggers a reload.
                    case suspension:
                        mIsSuspended = true;
                        mProgressBar.setVisibility(View.VISIBLE);
                        mChoices.setVisibility(View.GONE);
                        mAnswer.setVisibility(View.GONE);
                        break;
                    default:
                        // nothing to do
                        break;
                }
            }
            // Fires the observer registered above, which scrolls to the newest bubble.
            chatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void changeSpinnerState(boolean active) {
        if (active)
        {
            // override visibility
            mProgressBar.setVisibility(View.GONE);
        }

        // reset to correct visibility
        else
        {
            if (mIsSuspended)
            {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            else
            {
                mProgressBar.setVisibility(View.GONE);
            }
        }

        super.changeSpinnerState(active);
    }

    /**
     * Walks the log in order. Each non-data phrase becomes a bubble owned by its entry and becomes
     * the candidate open phrase. If a user entry then yields a label, a user bubble is added and
     * the candidate is cleared. Example: question Q1, user answer, question Q2 returns Q2, while
     * question Q1 followed by a user answer returns null.
     */
    private ModelChatPhrase addResponse(final List<ChatPhrase> phrases, final ModelChatResponse chatResponse)
    {
        ModelChatPhrase lastPhrase = null;
        for (ModelChatEntry entry : chatResponse.log)
        {
            if (entry.phrases != null)
            {
                for (ModelChatPhrase phrase : entry.phrases)
                {
                    // Data phrases produce no bubble and never become the open phrase.
                    if (phrase.type != C.ChatPhraseType.data) {
                        lastPhrase = phrase;
                        ChatPhrase newPhrase = new ChatPhrase(mThis, entry.by, phrase.label);
                        phrases.add(newPhrase);
                    }
                }
            }
            String label = getLabel(entry, lastPhrase);
            // A null label, from non-user entries or user entries without a value, adds nothing
            // and keeps the candidate phrase.
            if (label != null)
            {
                lastPhrase = null;
                ChatPhrase newPhrase = new ChatPhrase(mThis, entry.by, label);
                phrases.add(newPhrase);
            }
        }
        return lastPhrase;
    }

    /**
     * Makes one choice button visible with the choice's label. A tap sends the choice's value for
     * the phrase's variable, and on success adds the label as the user's bubble before rendering
     * the next state.
     */
    private void updateChoiceButton(
            final ChatAdapter chatAdapter,
            final List<ChatPhrase> phrases,
            Button choiceButton,
            final ModelChatPhrase phrase,
            final ModelChatChoice choice) {
        choiceButton.setVisibility(View.VISIBLE);
        choiceButton.setText(choice.label);
        choiceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mCP.testForAvailability(mThis, ContentProvider.REQUIRES_NETWORK))
                {
                    final ModelObjectResponse<ModelChatResponse> response = new ModelObjectResponse<ModelChatResponse>(ModelChatResponse.class);
                    changeSpinnerState(true);
                    mCP.asyncAnswerChat(phrase.variable, choice.value, new DataAccessor.OnServerTaskCompleted()
                    {
                        @Override
                        public void onServerTaskCompleted()
                        {
                            changeSpinnerState(false);
                            if (response.errorCode == DataAccessor.ErrorCode.APP_NONE)
                            {
                                // The bubble shows the human-readable label, while the server
                                // received the choice's value.
                                ChatPhrase newPhrase = new ChatPhrase(mThis, C.ChatEntryOwner.User, choice.label);
                                phrases.add(newPhrase);
                                showChatContent(phrases, response.result);
                                chatAdapter.notifyDataSetChanged();
                            }
                            else
                            {
                                displayErrorToast(response, null);
                                reloadChat();
                            }
                        }

                        @Override
                        public ModelResponse getResponse()
                        {
                            return response;
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onModelUpdate(ContentProvider.ModelUpdate action)
    {
        if (mIsSuspended)
        {
            reloadChat();
        }
    }

    /**
     * Returns the text for a user entry's bubble: the matching choice label when the preceding
     * phrase was a selection, otherwise the raw value, which ChatPhrase may still reformat.
     * Returns null for entries not made by the user.
     */
    private String getLabel(final ModelChatEntry entry, final ModelChatPhrase lastPhrase)
    {
        if (entry.by == C.ChatEntryOwner.User)
        {
            if (lastPhrase != null && lastPhrase.type == C.ChatPhraseType.selection)
            {
                return lastPhrase.getChoiceLabel(entry);
            }
            else
            {
                return entry.value;
            }
        }
        return null;
    }

    /**
     * Removes one wrapper "instruction(...)" up to the last closing parenthesis. "OK(POI(Office))"
     * with "OK" gives substring(3, 14) = "POI(Office)", and that with "POI" gives substring(4, 10)
     * = "Office". Text without the prefix or without any ")" is returned unchanged.
     */
    private static String removeInstructions(String original, final String instruction)
    {
        if (original.startsWith(instruction + "("))
        {
            int textStart = instruction.length() + 1;
            int indexOfEnd = original.lastIndexOf(")");
            if (indexOfEnd != -1)
            {
                original = original.substring(textStart, indexOfEnd);
            }
        }
        return original;
    }

    /**
     * Keeps its own reference to the list passed in, which is the same list showChatContent and
     * the answer callbacks append to, so a notify after adding shows the new row.
     */
    private class ChatAdapter extends ArrayAdapter<ChatPhrase>
    {
        private List<ChatPhrase> phrases;

        public ChatAdapter(Context context, int textViewResourceId, List<ChatPhrase> objects)
        {
            super(context, textViewResourceId, objects);

            phrases = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            // Recycled rows are reused, so every visibility and text set below must be set again
            // for each position.
            if (view == null)
            {
                view = LayoutInflater.from(getContext()).inflate(R.layout.row_chat_phrase, parent, false);
            }

            final ChatPhrase phrase = phrases.get(position);
            if (phrase != null)
            {
                final View bufferLeft = view.findViewById(R.id.chat_buffer_left);
                final View bufferRight = view.findViewById(R.id.chat_buffer_right);

                final int gravity;
                // User bubbles are right-aligned with the left spacer shown; all other owners are
                // left-aligned with the right spacer shown.
                if (phrase.owner == C.ChatEntryOwner.User)
                {
                    gravity = Gravity.RIGHT;
                    bufferLeft.setVisibility(View.VISIBLE);
                    bufferRight.setVisibility(View.GONE);
                }
                else
                {
                    gravity = Gravity.LEFT;
                    bufferLeft.setVisibility(View.GONE);
                    bufferRight.setVisibility(View.VISIBLE);
                }

                LinearLayout tvChatRow = (LinearLayout) view.findViewById(R.id.chat_row);
                tvChatRow.setGravity(gravity);
                TextView tvChatPhraseText = (TextView) view.findViewById(R.id.chat_phrase_text);
                tvChatPhraseText.setGravity(gravity);
                tvChatPhraseText.setText(phrase.text);
            }

            return view;
        }
    }

    /**
     * One bubble: its owner, which sets the alignment, and display text normalized once in the
     * constructor.
     */
    private static class ChatPhrase
    {
        private final String text;

        private final C.ChatEntryOwner owner;

        private ChatPhrase(final TwoGoBaseActivity activity, final C.ChatEntryOwner owner, String text)
        {
            this.owner = owner;
            // Text that DateUtil recognizes as a date is shown in the localized date and time
            // format; if parsing throws, the error is logged and the raw text stays, because the
            // reassignment in the try block is its last step.
            if (DateUtil.isDate(text))
            {
                try
                {
                    final Date date = DateUtil.parseDate(text, true);
                    final Localization loc = activity.getLocalization();
                    long time = date.getTime();
                    text = loc.textifyDate(time) + " " + loc.getTimeWithSeparatedAmPm(time);
                }
                catch (Exception e)
                {
                    Logger.e(ChatPhrase.class, "Error while parsing date: " + text, e);
                }
            }
            else
            {
                // Order matters: "OK" is stripped before "POI", so "OK(POI(Office))" fully unwraps
                // to "Office"; the reverse order would leave "POI(Office)".
                text = removeInstructions(text, "OK");
                text = removeInstructions(text, "POI");
            }
            this.text = text;
        }
    }
}
