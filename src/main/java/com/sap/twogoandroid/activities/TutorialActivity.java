/*
 * Shows a full-screen tutorial overlay: a text, a next button and a marker drawn around a screen
 * point passed in intent extras. handleNewIntent hides both action bars, stops on an intent it has
 * already marked, and finishes when any marker extra is missing. It then sizes a placeholder so
 * the text sits on the half of the screen away from the marker. A tap on the next button, a tap on
 * the click layer, or the back key closes the activity.
 */
package com.sap.twogoandroid.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.view.TutorialMarkerView;

public class TutorialActivity extends TwoGoBaseActivity {

  public static final String EXTRA_TEXT = "EXTRA_TEXT";
  public static final String EXTRA_MARKER_POSITION_Y = "EXTRA_MARKER_POSITION_Y";
  public static final String EXTRA_MARKER_POSITION_X = "EXTRA_MARKER_POSITION_X";
  public static final String EXTRA_MARKER_POSITION_RX = "EXTRA_MARKER_POSITION_RX";
  public static final String EXTRA_MARKER_POSITION_RY = "EXTRA_MARKER_POSITION_RY";
  public static final String EXTRA_MARKER_POSITION_RD = "EXTRA_MARKER_POSITION_RD";
  public static final String EXTRA_EXIT = "EXTRA_EXIT";


  private LinearLayout mContent;
  private TextView mText;
  public TextView mNextBtn;
  public TutorialMarkerView mMarkerView;
  private View mPlaceHolderStart;
  private View mPlaceHolderEnd;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.tutorial_view);

    Intent intent = getIntent();
    handleNewIntent(intent);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleNewIntent(intent);
  }

  private void handleNewIntent(Intent intent) {

    View actionBar = findViewById(R.id.action_bar);
    if (actionBar != null) {
      actionBar.setVisibility(View.GONE);
    }
    
    ActionBar ab = getActionBar();
    if (ab != null) {
      ab.hide();
    }

    // The intent is marked with EXIT true the first time it is handled, so handling that same
    // intent again finishes the activity.
    boolean exit = intent.getBooleanExtra(EXTRA_EXIT, false);

    if (exit) {
      ActivityHelper.finish(mThis);
    } else {
      intent.putExtra(EXTRA_EXIT, true);
    }

    // All five marker extras are required. If any one is missing the activity finishes at once,
    // and the 0 defaults below are never used.
    if (!intent.hasExtra(EXTRA_MARKER_POSITION_X) || !intent.hasExtra(EXTRA_MARKER_POSITION_Y) || !intent.hasExtra(EXTRA_MARKER_POSITION_RX)
        || !intent.hasExtra(EXTRA_MARKER_POSITION_RY) || !intent.hasExtra(EXTRA_MARKER_POSITION_RD)) {
      ActivityHelper.finish(mThis);
      return;
    }

    int markerPositionX = intent.getIntExtra(EXTRA_MARKER_POSITION_X, 0);
    int markerPositionY = intent.getIntExtra(EXTRA_MARKER_POSITION_Y, 0);
    int markerPositionRX = intent.getIntExtra(EXTRA_MARKER_POSITION_RX, 0);
    int markerPositionRY = intent.getIntExtra(EXTRA_MARKER_POSITION_RY, 0);
    int markerPositionRDp = intent.getIntExtra(EXTRA_MARKER_POSITION_RD, 0);
    // The RD extra is in dp and is converted to pixels. It widens both marker radii and the
    // placeholder height.
    float markerPositionRD = Misc.getPixelForDimension(mThis, markerPositionRDp);
    float innerCicle = Misc.getPixelForDimension(mThis, 5.0f);
    float outerCicle = Misc.getPixelForDimension(mThis, 5.0f);

    int screenHeight = super.getDisplayHeight();

    // size the placeholder so the text stays clear of the marker
    boolean makerUnderText = (screenHeight - markerPositionY) < markerPositionY;
    // The marker counts as being in the lower half when its distance to the bottom is less than
    // its Y. For example, with height 1000 and Y 700: 300 < 700, so the bottom placeholder gets
    // 300 + RY + RD + 10dp in pixels.
    int placeHolderHeight = 0;
    if (makerUnderText) {
      placeHolderHeight = (int) (screenHeight - markerPositionY + markerPositionRY + markerPositionRD + Misc.getPixelForDimension(mThis, 10));
    } else {
      placeHolderHeight = (int) (markerPositionY + markerPositionRY + markerPositionRD + Misc.getPixelForDimension(mThis, 10));
    }

    mPlaceHolderStart = findViewById(R.id.tutorial_placeHolder_start);
    mPlaceHolderEnd = findViewById(R.id.tutorial_placeHolder_end);
    mContent = (LinearLayout) findViewById(R.id.tutorial_content);
    mText = (TextView) findViewById(R.id.tutorial_text);
    mNextBtn = (TextView) findViewById(R.id.next_btn);

    mNextBtn.setText(R.string.btn_next);
    mText.setText(intent.getStringExtra(EXTRA_TEXT));

    View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ActivityHelper.finish(mThis);
      }
    };
    mNextBtn.setOnClickListener(onClickListener);
    findViewById(R.id.tutorial_click_layer).setOnClickListener(onClickListener);

    // The placeholder goes between the text and the marker's side of the screen. The content and
    // text are pushed toward the other side, so they stay clear of the marker.
    if (makerUnderText) {
      mPlaceHolderEnd.getLayoutParams().height = placeHolderHeight;
      mContent.setGravity(Gravity.BOTTOM);
      mText.setGravity(Gravity.BOTTOM);
    } else {
      mPlaceHolderStart.getLayoutParams().height = placeHolderHeight;
      mContent.setGravity(Gravity.TOP);
      mText.setGravity(Gravity.TOP);
    }

    mMarkerView = (TutorialMarkerView) findViewById(R.id.tutorial_marker);
    // Both radii are grown by RD in pixels. The inner and outer styles are built from the same 1dp
    // and 5dp values.
    mMarkerView.init(markerPositionX, markerPositionY, markerPositionRX + markerPositionRD, markerPositionRY + markerPositionRD, new TutorialMarkerView.Style(
        Misc.getPixelForDimension(mThis, 1.0f), innerCicle), new TutorialMarkerView.Style(Misc.getPixelForDimension(mThis, 1.0f), outerCicle));
  }

  // ---------------- Keys ------------------------------
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Back finishes the activity on key up. Other keys return false so that they get default
    // handling.
    boolean handled = true;
    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      ActivityHelper.finish(mThis);
      break;

    default:
      handled = false;
      break;
    }

    return handled;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is consumed on key down as well, and also finishes the activity there. Other keys are
    // not handled.
    boolean handled = true;
    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      ActivityHelper.finish(mThis);
      break;

    default:
      handled = false;
      break;
    }

    return handled;
  }

}
