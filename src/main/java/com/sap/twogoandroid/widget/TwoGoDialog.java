package com.sap.twogoandroid.widget;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.view.IconView;
import com.sap.twogoandroid.view.ScalingImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Dialog with a maximum of 4 buttons. It can also contain up to two EditText boxes with an arbitrary hint, a progress
 * spinner, a list with the option of single choice, plain text or HTML content.
 * <p/>
 * The dialog can be maximized by calling {@link #init(int, boolean, boolean, int...)} with {@code matchParentHeight}
 * set to {@code true}.
 */
public class TwoGoDialog extends AppCompatDialog {
    /** Parameter key for a message. */
    public static final String PARAM_MSG = "msg";
    /** Internally used state for web view content in {@link #onRestoreInstanceState(Bundle)}. */
    private static final String STATE_WEB_VIEW_CONTENT = "webViewContent";
    /** Internally used state for the long text flag in {@link #onRestoreInstanceState(Bundle)}. */
    private static final String STATE_WEB_VIEW_EXPECT_LONG_TEXT = "webViewExpectLongText";

    private int[] mBtnId;
    private int mDialogID;
    private int mNumButtons;
    private TwoGoBaseActivity mActivity;
    private DialogInterface.OnClickListener mClickListener;
    private EditText mEditText, mEditText2;
    private ProgressBar mProgressSpinner, mProgressSpinner2;
    private TextView mTextView;
    private WebView mWebView;
    private Button[] mBtn;
    private int[] mBtnResId;
    private boolean mLayoutResized = false;
    private boolean mMatchParentHeight = false;
    private Map<Integer, EditTextValidator> mInputValidators = new HashMap<Integer, EditTextValidator>();
    private boolean mCancelable;
    private List<DialogInterface.OnDismissListener> mOnDismissListeners;
    private String mWebViewContent = null;
    private boolean mWebViewLongTextExpected = false;

    private static final AtomicLong ACTIVITIES_STARTED = new AtomicLong(0);
    private static final AtomicLong ACTIVITIES_FINISHED = new AtomicLong(0);

    private static Runnable UPDATE_STARTED_RUNNABLE;
    private static Runnable UPDATE_COMPLETED_RUNNABLE;

    /**
     * The runnable is shared by every dialog. Passing null stops any callback on later
     * updateStarted() calls.
     */
    public static void setUpdateStartedRunnable(Runnable r) {
        UPDATE_STARTED_RUNNABLE = r;
    }

    public static void setUpdateCompletedRunnable(Runnable r) {
        UPDATE_COMPLETED_RUNNABLE = r;
    }

    public TwoGoDialog(TwoGoBaseActivity activity, DialogInterface.OnDismissListener dismissListener) {
        super(activity, R.style.AppTheme_Widget_Dialog);
        init(activity, dismissListener);
    }

    private void init(TwoGoBaseActivity activity, DialogInterface.OnDismissListener dismissListener) {
        mOnDismissListeners = new ArrayList<DialogInterface.OnDismissListener>();
        mActivity = activity;
        // The content view must be set before any findViewById() call below, because the views
        // come from this layout.
        setContentView(R.layout.dialog);
        // The dialog's own dismiss listener forwards to all registered listeners.
        if (dismissListener != null) {
            mOnDismissListeners.add(dismissListener);
        }
        // The base listener is set through super because this class's setOnDismissListener() only
        // appends to the list. This single forwarder removes the managed dialog from the activity
        // before it notifies the registered listeners in insertion order.
        super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mActivity != null) {
                    mActivity.removeDialog(mDialogID);
                }
                for (DialogInterface.OnDismissListener listener : mOnDismissListeners) {
                    listener.onDismiss(dialog);
                }
            }
        });
        mWebView = (WebView) findViewById(R.id.dialogTextHTML);
        // Enable JavaScript in WebView.
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        mTextView = (TextView) findViewById(R.id.dialogTextPlain);
        mEditText = (EditText) findViewById(R.id.dialogEditText);
        mProgressSpinner = (ProgressBar) findViewById(R.id.dialog_progress_spinner);
        mEditText2 = (EditText) findViewById(R.id.dialogEditText2);
        mProgressSpinner2 = (ProgressBar) findViewById(R.id.dialog_progress_spinner2);
    }

    /** {@inheritDoc} */
    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        // Listeners only accumulate. Passing null is ignored, so a listener cannot be removed this
        // way; only onDestroy() clears them.
        if (onDismissListener != null) {
            mOnDismissListeners.add(onDismissListener);
        }
    }

    /**
     * After this, dismissing no longer calls removeDialog() on the activity and no registered
     * listener is notified.
     */
    public void onDestroy() {
        mOnDismissListeners.clear();
        super.setOnDismissListener(null);
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null title is ignored, unlike the resource overload, which always shows the title.
        if (null != title) {
            activateDialogLine();
            final TextView tv = (TextView) findViewById(R.id.dialogTitle);
            tv.setVisibility(View.VISIBLE);
            tv.setText(title);
        }
    }

    public void setLogo(Drawable d) {
        if (null != d) {
            activateDialogLine();
            final ScalingImageView siv = (ScalingImageView) findViewById(R.id.dialogLogo);
            siv.setType(ScalingImageView.Type.Both);
            siv.setVisibility(View.VISIBLE);
            siv.setImageDrawable(d);
        }
    }

    private void activateDialogLine() {
        final View dialogLine = findViewById(R.id.dialogLine);
        if (dialogLine != null) {
            dialogLine.setVisibility(View.VISIBLE);
            dialogLine.setBackgroundColor(mActivity.getResources().getColor(R.color.primary));
        }
    }

    @Override
    public void setTitle(int titleId) {
        activateDialogLine();
        final TextView tv = (TextView) findViewById(R.id.dialogTitle);
        tv.setVisibility(View.VISIBLE);
        tv.setText(titleId);
    }

    /**
     * Sets a new text; if {@code wrapText} is {@code true}, the scroll view wraps its content instead of taking the
     * remaining space.
     */
    public void setText(boolean wrapText, int... textResource) {
        // The change only happens when wrapText is true. Passing false does not restore the
        // expanding layout.
        if (wrapText) {
            final ScrollView sv = (ScrollView) findViewById(R.id.scrollText);
            final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sv.getLayoutParams();
            // A weight of zero with wrap_content stops the scroll view from taking the remaining
            // height.
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.weight = 0.0f;
            sv.setLayoutParams(lp);
        }
        setText(textResource);
    }

    /** Sets the new text for the dialog from string resources. */
    public void setText(int... textResource) {
        // Resources are joined with a blank line between them; for example, "A" and "B" become
        // "A\n\nB". A null or empty array shows empty plain text.
        StringBuilder sb = new StringBuilder();
        if (textResource != null) {
            boolean first = true;
            for (int resId : textResource) {
                if (first) {
                    first = false;
                } else {
                    sb.append("\n\n");
                }
                sb.append(mActivity.getString(resId));
            }
        }
        setText(sb.toString(), false /* isHTML */, false /* expectLongText */);
    }

    /** Sets the new text for the dialog as a string. */
    public void setText(String message) {
        setText(message, false /* isHTML */, false /* expectLongText */);
    }

    /**
     * Sets the new text for the dialog, either as plain text or as HTML shown in a web view.
     * 
     * @param message
     *            - the text or HTML content.
     * @param isHTML
     *            - whether the @message string is HTML.
     * @param expectLongText
     *            - Enables zoom function in webview dialog for long content if {@code true}.
     */
    public void setText(CharSequence message, boolean isHTML, boolean expectLongText) {
        if (isHTML) {
            mWebViewLongTextExpected = expectLongText;
            findViewById(R.id.scrollText).setVisibility(View.GONE);
            final MyWebViewClient webViewClient = new MyWebViewClient(new Runnable() {
                @Override
                public void run() {
                    // Force a relayout after the page has finished loading so
                    // that the layout matches the WebView contents.
                    final Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.forceLayout();
                            findViewById(R.id.dialog_root).requestLayout();
                        }
                    }, 100);
                }
            });
            mWebView.setWebViewClient(webViewClient);
            // The lowercase conversion uses a fixed locale so the tag test does not depend on the
            // device language. Content without an html tag is wrapped in a minimal document with a
            // white background.
            if (message.toString().toLowerCase(Locale.ENGLISH).indexOf("<html>") == -1) {
                // Seems to be no HTML doc; fill HTML structure around content.
                final StringBuilder sb = new StringBuilder();
                sb.append("<!doctype html><html><head></head><body bgcolor=\"#FFFFFF\">");
                sb.append(message);
                sb.append("</body></html>");
                mWebViewContent = sb.toString();
            } else {
                // Seems to be an HTML doc already; leave content
                // untouched.
                mWebViewContent = message.toString();
            }
            displayHTML(mWebViewContent, mWebViewLongTextExpected);
        } else {
            findViewById(R.id.scrollText).setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(message);
        }
    }

    /**
     * Sets HTML content completely without further manipulation in the webview dialog.
     * 
     * @param html
     *            - Must be a valid HTML string to be properly displayed.
     * @param allowZoom
     *            - Enables zoom function in webview dialog if {@code true}.
     */
    private void displayHTML(String html, boolean allowZoom) {
        // Enable zooming to handle long lines and columns.
        if (allowZoom) {
            mWebView.getSettings().setSupportZoom(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setDisplayZoomControls(false);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLoadWithOverviewMode(allowZoom);
        }
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.clearCache(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        // Show message in WebView.
        mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * Sets the content of the web view to the contents of the URL.
     * 
     * @param url
     *            - Contains link to gather information.
     * @param zoom
     *            - Enables zoom function in webview dialog if {@code true}.
     */
    public void setContentURL(String url, boolean zoom) {
        findViewById(R.id.scrollText).setVisibility(View.GONE);
        final MyWebViewClient webViewClient = new MyWebViewClient(new Runnable() {
            @Override
            public void run() {
                // Force a relayout after the page has finished loading so
                // that the layout matches the WebView contents.
                final Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.forceLayout();
                        findViewById(R.id.dialog_root).requestLayout();
                    }
                }, 100);
            }
        });
        mWebView.setWebViewClient(webViewClient);
        mWebView.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.GONE);
        // Enable zooming to handle long lines and columns.
        if (zoom) {
            mWebView.getSettings().setSupportZoom(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setDisplayZoomControls(false);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLoadWithOverviewMode(zoom);
        }
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.clearCache(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.loadUrl(url);
    }

    public interface EditTextValidator {
        boolean isValid(String query);
    }

    public static class NotEmptyTextValidator implements EditTextValidator {
        @Override
        public boolean isValid(String query) {
            // Null, empty and whitespace-only input are invalid. Input such as " a " is valid.
            return null != query && !"".equals(query.trim());
        }
    }

    /**
     * One validator is applied to both edit fields. The first field is checked first, and only the
     * first failing visible field is shaken, so the second field is not checked while the first is
     * invalid.
     */
    private boolean isInputInvalid(EditTextValidator validator) {
        boolean result = false;
        if (null != validator) {
            if (findViewById(R.id.dialogGroupEdit).getVisibility() == View.VISIBLE
                    && (!validator.isValid(mEditText.getText().toString()))) {
                result = true;
                shakeEditText();
            } else if (findViewById(R.id.dialogGroupEdit2).getVisibility() == View.VISIBLE
                    && (!validator.isValid(mEditText2.getText().toString()))) {
                result = true;
                shakeEditText2();
            }
        }
        return result;
    }

    public ListView getListView() {
        return (ListView) findViewById(R.id.dialogList);
    }

    /**
     * Initializes the dialog with the number of buttons and their text strings, as well as their behaviour (when they
     * are clicked, is the dialog dismissed?).
     * 
     * @param dialogID
     *            - to identify dialog when the message is returned
     * @param cancelable
     *            - whether the back key cancels the dialog
     * @param matchParentHeight
     *            - If set to {@code true}, the dialog window will be resized to match the parent width and height.
     * @param btnText
     *            - string resource IDs of the dialog button texts (at most four)
     */
    public void init(int dialogID, boolean cancelable, boolean matchParentHeight, int... btnText) {
        mCancelable = cancelable;
        mDialogID = dialogID;
        // More than four texts are accepted, but only the first four are shown. With zero texts,
        // all buttons are hidden. Slots with no text keep resource ID 0.
        mNumButtons = btnText.length;
        mMatchParentHeight = matchParentHeight;
        setCancelable(cancelable);
        // Initialize all the IDs and references of the four buttons:
        mBtnId = new int[4];
        mBtnResId = new int[4];
        mBtn = new Button[4];
        mBtnId[0] = R.id.dialogBtn1;
        mBtnId[1] = R.id.dialogBtn2;
        mBtnId[2] = R.id.dialogBtn3;
        mBtnId[3] = R.id.dialogBtn4;
        for (int i = 0; i < mBtnId.length; ++i) {
            mBtn[i] = (Button) findViewById(mBtnId[i]);
            if (i < mNumButtons) {
                mBtn[i].setVisibility(View.VISIBLE);
                mBtnResId[i] = btnText[i];
                mBtn[i].setText(mBtnResId[i]);
            } else {
                mBtn[i].setVisibility(View.GONE);
            }
        }
        View.OnClickListener listener;
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click does nothing while the list is shown, the dialog is not cancelable and
                // no item is checked. Otherwise the button's validator is consulted, and only if
                // it passes is dismiss() requested and then the click listener called.
                if (canBeDismissed()) {
                    // Validators are keyed by the button's text resource ID, not by its position,
                    // so setInputValidator() must be given the same resource ID that was passed to
                    // init().
                    EditTextValidator validator = mInputValidators.get(mBtnResId[0]);
                    if (!isInputInvalid(validator)) {
                        dismiss();
                        if (null != mClickListener) {
                            mClickListener.onClick(TwoGoDialog.this, mBtnResId[0]);
                        }
                    }
                }
            }
        };
        mBtn[0].setOnClickListener(listener);
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canBeDismissed()) {
                    EditTextValidator validator = mInputValidators.get(mBtnResId[1]);
                    if (!isInputInvalid(validator)) {
                        dismiss();
                        if (null != mClickListener) {
                            mClickListener.onClick(TwoGoDialog.this, mBtnResId[1]);
                        }
                    }
                }
            }
        };
        mBtn[1].setOnClickListener(listener);
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canBeDismissed()) {
                    EditTextValidator validator = mInputValidators.get(mBtnResId[2]);
                    if (!isInputInvalid(validator)) {
                        dismiss();
                        if (null != mClickListener) {
                            mClickListener.onClick(TwoGoDialog.this, mBtnResId[2]);
                        }
                    }
                }
            }
        };
        mBtn[2].setOnClickListener(listener);
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canBeDismissed()) {
                    EditTextValidator validator = mInputValidators.get(mBtnResId[3]);
                    if (!isInputInvalid(validator)) {
                        dismiss();
                        if (null != mClickListener) {
                            mClickListener.onClick(TwoGoDialog.this, mBtnResId[3]);
                        }
                    }
                }
            }
        };
        mBtn[3].setOnClickListener(listener);
        final ViewTreeObserver observer = findViewById(R.id.dialog_root).getViewTreeObserver();
        // The listener is never removed and fires on every layout pass, but the flag limits the
        // resize to the first layout after init. If matchParentHeight is false then, a later init
        // with true does not resize the window.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!mLayoutResized) {
                    mLayoutResized = true;
                    if (mMatchParentHeight) {
                        // Resize the final dialog layout by copying the attributes from the current layout.
                        final WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
                        wlp.copyFrom(getWindow().getAttributes());
                        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
                        getWindow().setAttributes(wlp);
                    }
                }
            }
        });
    }

    public void initListeners(OnCancelListener onCancelListener, DialogInterface.OnClickListener clickListener) {
        setOnCancelListener(onCancelListener);
        mClickListener = clickListener;
    }

    public void setButtonBackground(int btnResId, int resid) {
        for (int i = 0; i < mBtnResId.length; ++i) {
            if (btnResId == mBtnResId[i]) {
                mBtn[i].setBackgroundResource(resid);
                break;
            }
        }
    }

    /** You can specify a validator for each button for confirming that the editText entry was appropriate. */
    public void setInputValidator(int btn, EditTextValidator validator) {
        mInputValidators.put(btn, validator);
    }

    /** Initializes the EditText window of the dialog with the hint to be given to the user and its input type. */
    public void initEditText(int inputType,
      TransformationMethod method,
      String hintStr,
      String query) {
        findViewById(R.id.dialogGroupEdit).setVisibility(View.VISIBLE);
        mEditText.setHint(hintStr);
        mEditText.setInputType(inputType);
        if (null != method) {
            mEditText.setTransformationMethod(method);
        }
        mEditText.requestFocus();
        // This relies on init() having filled the button IDs.
        mEditText.setNextFocusRightId(mBtnId[0]);
        if (null != query) {
            mEditText.setText(query);
        }
    }

    /**
     * Initializes the 2nd EditText window of the dialog with the hint to be given to the user and its input type.
     */
    public void initEditText2(int inputType, TransformationMethod method, String hintStr, String query) {
        findViewById(R.id.dialogGroupEdit2).setVisibility(View.VISIBLE);
        mEditText2.setHint(hintStr);
        mEditText2.setInputType(inputType);
        if (null != method) {
            mEditText2.setTransformationMethod(method);
        }
        // Taking focus here moves focus away from the first edit field when both are shown.
        mEditText2.requestFocus();
        mEditText2.setNextFocusRightId(mBtnId[0]);
        if (null != query) {
            mEditText2.setText(query);
        }
    }

    public int getDialogID() {
        return mDialogID;
    }

    /**
     * Shows or hides the progress spinner and optionally sets the message shown when the list is empty.
     */
    public void setSpinner(boolean showSpinner, Integer messageTextId) {
        // Null leaves the current empty-list message unchanged.
        if (messageTextId != null) {
            setEmptyListMessage(messageTextId);
        }
        mProgressSpinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
    }

    private void shakeEditText() {
        ActivityHelper.shakeView(mActivity, mEditText);
    }

    private void shakeEditText2() {
        ActivityHelper.shakeView(mActivity, mEditText2);
    }

    public EditText getEditTextView() {
        return mEditText;
    }

    public EditText getEditTextView2() {
        return mEditText2;
    }

    /** Fills the list with an adapter. */
    public void setListAdapter(ListAdapter adapter) {
        ListView lv = (ListView) findViewById(R.id.dialogList);
        lv.setAdapter(adapter);
    }

    /**
     * Display a dialog list warning text (this is typically needed for the list otherwise this dialog would just be
     * empty and not show any text if the list is empty).
     */
    public void setEmptyListMessage(int messageText) {
        ListView lv = (ListView) findViewById(R.id.dialogList);
        TextView tv = (TextView) findViewById(R.id.dialoglistempty);
        tv.setVisibility(View.VISIBLE);
        tv.setText(messageText);
        // As the list's empty view, this text is shown only while the adapter has no items.
        lv.setEmptyView(tv);
    }

    /** Decides whether a selected list item is accepted. */
    public interface SelectedItemValidator {
        boolean isValid(AdapterView<?> parent, View view, int position, long id);
    }

    /** Sets the list adapter, the choice mode, and the listener. */
    public void initSingleChoiceList(
      ListAdapter adapter,
      int initialChoicePosition,
      boolean dismissOnSelection,
      AdapterView.OnItemClickListener itemClickListener,
      final SelectedItemValidator selectedItemValidator) {
        final ListView lv = (ListView) findViewById(R.id.dialogList);
        // Don't give the list items focus.
        lv.setItemsCanFocus(false);
        lv.setVisibility(View.VISIBLE);
        lv.setAdapter(adapter);
        lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // A negative position leaves nothing checked, which keeps canBeDismissed() false for a
        // non-cancelable dialog.
        if (initialChoicePosition >= 0) {
            lv.setItemChecked(initialChoicePosition, true);
        }
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A rejected selection only suppresses dismissal and the item callback.
                if (selectedItemValidator == null || selectedItemValidator.isValid(parent, view, position, id)) {
                    if (dismissOnSelection) {
                        dismiss();
                    }
                    if (null != itemClickListener) {
                        itemClickListener.onItemClick(parent, view, position, id);
                    }
                }
            }
        });
    }

    @Override
    public void dismiss() {
        // Passing null keeps the current empty-list message. Only the first spinner is hidden.
        setSpinner(false, null);
        super.dismiss();
    }

    public interface SearchFilterListener {
        void onSearchFilterChanged(TwoGoDialog dlg, String newFilter);
    }

    /** Initializes the search list. */
    public void initSingleChoiceSearchableList(
      ListAdapter adapter,
      int initialChoicePosition,
      String hint,
      String query,
      final SearchFilterListener searchListener,
      boolean dismissOnSelection,
      AdapterView.OnItemClickListener itemClickListener,
      SelectedItemValidator selectedItemValidator) {
        IconView iv = (IconView) findViewById(R.id.dialogSearchImg);
        iv.setVisibility(View.VISIBLE);
        iv.setTextColor(mActivity.getResources().getColor(R.color.primary));
        initSingleChoiceList(adapter, initialChoicePosition, dismissOnSelection, itemClickListener,
          selectedItemValidator);
        // The watcher is attached before initEditText() sets the query, so a non-null initial
        // query already reaches the search listener once. Each call adds one more watcher.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (null != searchListener) {
                    searchListener.onSearchFilterChanged(TwoGoDialog.this, mEditText.getText().toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing to do
            }
        });
        initEditText(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, null, hint, query);
    }

    /** Gets the position where the single list user has selected something. */
    public int getSingleChoicePosition() {
        // Returns INVALID_POSITION when nothing is checked.
        return getListView().getCheckedItemPosition();
    }

    private boolean canBeDismissed() {
        // For example, a non-cancelable dialog with a visible list and nothing checked (position
        // -1) returns false. A hidden list or any checked item makes it true.
        return mCancelable || getListView().getVisibility() != View.VISIBLE
          || getListView().getCheckedItemPosition() != AbsListView.INVALID_POSITION;
    }

    /**
     * Counts a started update and runs the registered update-started runnable.
     */
    public static void updateStarted() {
        // The counters are shared by all dialogs and are never reset. For example, 3 started and 2
        // completed means an update is still pending. The static runnables run on the calling
        // thread.
        ACTIVITIES_STARTED.incrementAndGet();
        if (UPDATE_STARTED_RUNNABLE != null) {
            UPDATE_STARTED_RUNNABLE.run();
        }
    }

    /**
     * Counts a completed update and runs the registered update-completed runnable.
     */
    public static void updateCompleted() {
        ACTIVITIES_FINISHED.incrementAndGet();
        if (UPDATE_COMPLETED_RUNNABLE != null) {
            UPDATE_COMPLETED_RUNNABLE.run();
        }
    }

    /**
     * Fetches the status of the updates.
     * 
     * @return {@code true} if more updates were started than completed, {@code false} otherwise.
     */
    public static boolean isActivityPending() {
        // Comparing totals means a completedwithout a matching start offsets a later start.
        return ACTIVITIES_STARTED.get() > ACTIVITIES_FINISHED.get();
    }

    /**
     * Handles command to return to the previous page in the WebView if pressing backbutton.
     * 
     * @param keyCode
     *            - Holds the code from the key that was pressed.
     * @param event
     *            - Holds the KeyEvent that was fired.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue = false;
        // Go back in web history if at least one page back is available.
        if (null != mWebView) {
            // The back key first steps back through the WebView history. Only when there is no
            // history does the dialog handle it, which cancels it only if the dialog is
            // cancelable.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
                mWebView.goBack();
                retValue = true;
            } else {
                // Delegate remaining handling to super class.
                retValue = super.onKeyDown(keyCode, event);
            }
        } else {
            retValue = super.onKeyDown(keyCode, event);
        }
        return retValue;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Dialog#onSaveInstanceState()
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle oldState = super.onSaveInstanceState();
        Logger.d(getClass(), "onSaveInstanceState");
        if (null != mWebViewContent) {
            oldState.putString(STATE_WEB_VIEW_CONTENT, mWebViewContent);
        }
        // The flag is always written, and a missing key restores as false.
        oldState.putBoolean(STATE_WEB_VIEW_EXPECT_LONG_TEXT, mWebViewLongTextExpected);
        return oldState;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Dialog#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        Logger.d(getClass(), "onRestoreInstanceState");
        // Only HTML text set through setText() is saved, so plain text and URL content are not
        // redisplayed after a restore. With no saved content the key is absent, this reads null
        // and nothing is loaded.
        mWebViewContent = inState.getString(STATE_WEB_VIEW_CONTENT);
        mWebViewLongTextExpected = inState.getBoolean(STATE_WEB_VIEW_EXPECT_LONG_TEXT, false);
        if (null != mWebViewContent) {
            displayHTML(mWebViewContent, mWebViewLongTextExpected);
        }
    }

    /**
     * Intercepts all requests made inside a WebView and invokes the appropriate apps to handle them (e.g. browser,
     * email).
     */
    private class MyWebViewClient extends WebViewClient {
        private final Runnable mOnPageFinishedRunnable;

        private MyWebViewClient(Runnable onPageFinishedRunnable) {
            super();
            mOnPageFinishedRunnable = onPageFinishedRunnable;
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Ensure that the "Loading data..." text is displayed.
            mWebView.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(R.string.dayview_loading_data);
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Remove the "Loading data..." message.
            mTextView.setVisibility(View.GONE);
            mTextView.setText(null);
            if (mOnPageFinishedRunnable != null) {
                mOnPageFinishedRunnable.run();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d(getClass(), "URL: " + url);
            // The mail check comes before the scheme check, so any non-mailto URL containing '@'
            // opens a mail composer. Other schemes that are neither http nor https are dropped,
            // because the method returns true in every case and the WebView never navigates
            // itself.
            if (url.startsWith("mailto:")) {
                MailTo mt = MailTo.parse(url);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
                i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                if (mt.getCc() != null) {
                    i.putExtra(Intent.EXTRA_CC, new String[] { mt.getCc() });
                }
                i.setType("message/rfc822");
                mActivity.startActivity(i);
            } else {
                if (url.indexOf("@") != -1) {
                    // treat URL as email address
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[] { url });
                    i.setType("message/rfc822");
                    mActivity.startActivity(i);
                } else {
                    // start intent to handle HTTP requests
                    if (url.startsWith("https://") || url.startsWith("http://")) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mActivity.startActivity(i);
                    }
                }
            }
            // Consume event so that the URL is not loaded anywhere else.
            return true;
        }
    }
}
