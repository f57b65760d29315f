/*
 * Shows a user's profile as a scrolling page: a profile image with a semi-transparent info panel
 * over it, then contact, home, work, company, car, locations and settings rows. init inflates the
 * layout, caches the child views and installs a global-layout listener; on each scroll change it
 * resizes two place-holder views, parallax-shifts the image, fades the panel colour and chevron,
 * and toggles a second, opaque copy of the panel. updateContent fills the rows for either the
 * owner or another user and wires their clicks: to settings screens, a location picker, phone and
 * mail intents, and clipboard copy. updateContent records the last visible row in
 * mLastVisibleElement, which the chevron click and the delayed auto-scroll for non-owners use as
 * the scroll target. The layout listener reads two fields, mForceScroll and mScrollY, shared with
 * that auto-scroll.
 */
package com.sap.twogoandroid.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.SystemUtil;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.AlertActivity;
import com.sap.twogoandroid.activities.SettingsActivity;
import com.sap.twogoandroid.activities.SettingsCarsActivity;
import com.sap.twogoandroid.activities.SettingsLocationsActivity;
import com.sap.twogoandroid.activities.SettingsLocationsReviewActivity;
import com.sap.twogoandroid.activities.SettingsProfileActivity;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.activities.UserInfoActivity;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.misc.TwoGoResources;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelCompany;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.model.ModelWayPoint;
import com.sap.twogoandroid.widget.TwoGoButtonBar;
import com.sap.twogoandroid.widget.TwoGoDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Vertical LinearLayout that inflates R.layout.user_info into itself and drives the profile page's
 * scroll effects and row content; callers construct it, call updateContent once data is available,
 * and call onDestroy to release image drawables.
 */
@SuppressLint("NewApi")
public class UserInfoView extends LinearLayout {

    /**
     * Lower bound, in percent, for the list panel's background opacity; scrolling raises it from
     * this value up to 100.
     */
    private final int MIN_OPACITY_PERCENT = 80;
    /**
     * Context passed to the constructor, used to read string resources when filling rows and
     * building alerts.
     */
    private Context mContext;

    private FrameLayout mContentWindow;
    private ImageView mImg;
    private View mPlaceHolderTop;
    private View mPlaceHolderBottom;
    private ScrollView mScrollView;

    /**
     * Info panel inside the scrolling content; its background opacity follows the scroll position.
     */
    private UserInfoOverlayView mUserInfoPanelList;
    /**
     * Second info panel, given a fully opaque background in init; the layout listener shows it
     * only once the scroll position passes the top place holder, and hides it otherwise.
     */
    private UserInfoOverlayView mUserInfoPanelFrame;
    private ImageView mHalfCircleWithChevron;

    private View mEmailPanel;
    private TextView mEmail;
    private IconView mEmailNavIcon;
    private View mPhonePanel;
    private TextView mPhone;
    private IconView mPhoneNavIcon;
    private View mHomePanel;
    private ImageView mHomeImage;
    private TextView mHomeName;
    private TextView mHomeAddress;
    private TextView mHomeCity;
    private TextView mHomeComment;
    private View mWorkPanel;
    private ImageView mWorkImage;
    private TextView mWorkName;
    private TextView mWorkAddress;
    private TextView mWorkCity;
    private TextView mWorkComment;
    private View mCompanyPanel;
    private ImageView mCompanyLogo;
    private TextView mCompanyName;
    private TextView mCompanyCity;
    private TextView mCompanyAddress;
    private IconView mCompanyNavIcon;
    private View mCarPanel;
    private TextView mCarSectionTitle;
    private ImageView mCarImage;
    private TextView mCarDescription;
    private TextView mCarLicensePlate;
    private TextView mCarFreeSeats;
    private IconView mCarNavIcon;
    private View mLocationsPanel;
    private View mSettingsPanel;
    private IconView mImageUploadIcon;

    /**
     * Each constructor passes its arguments to the matching LinearLayout constructor and then runs
     * init, so every inflation path gets the same child views and listeners.
     */
    public UserInfoView(Context context) {
        super(context);
        init(context);
    }

    public UserInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public UserInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
        // Inflating with attachToRoot true adds the user_info layout as children of this view, so
        // the returned view is this LinearLayout and all findViewById lookups search inside it.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.user_info, this, true);
        this.mImg = (ImageView) layout.findViewById(R.id.profile_img);
        this.mImageUploadIcon = (IconView) layout.findViewById(R.id.image_upload_icon);
        // Gives the upload icon its colour scheme once; its visibility is decided later by
        // updateContent from the owner flag.
        this.mImageUploadIcon.updateColors(context, TwoGoResources.ColorMode.BrightToPrimaryLight);
        this.mScrollView = (ScrollView) layout.findViewById(R.id.scroll_view);
        // Requesting a layout on every scroll step makes the content window's global-layout
        // listener run again, which is where the place holders, colours and image offset are
        // recalculated.
        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                /*
                 * Force a new layout pass while scrolling
                 */
                mScrollView.requestLayout();
            }
        };
        // The scroll listener is attached lazily on the first touch rather than in init; the touch
        // handler itself only manages that registration.
        this.mScrollView.setOnTouchListener(new View.OnTouchListener() {

            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                /*
                 * Re-register the scroll listener whenever the tree observer is no longer alive
                 */
                if (observer == null) {
                    observer = mScrollView.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                } else if (!observer.isAlive()) {
                    observer = mScrollView.getViewTreeObserver();
                    observer.removeOnScrollChangedListener(onScrollChangedListener);
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }
                // Returning false leaves the touch unconsumed, so the ScrollView still scrolls and
                // flings as usual.
                return false;
            }
        });

        this.mUserInfoPanelList = (UserInfoOverlayView) layout.findViewById(R.id.user_info_panel_list);
        this.mUserInfoPanelFrame = (UserInfoOverlayView) layout.findViewById(R.id.user_info_panel_frame);
        this.mHalfCircleWithChevron = (ImageView) layout.findViewById(R.id.half_circle_with_chevron);
        // Tapping the chevron scrolls so the bottom of the last visible row set by updateContent
        // reaches the top, then requests a layout so the scroll effects update.
        mHalfCircleWithChevron.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                mScrollView.smoothScrollTo(0, mLastVisibleElement.getBottom());
                mContentWindow.requestLayout();
            }

        });

        this.mEmailPanel = layout.findViewById(R.id.user_info_email_panel);
        this.mEmail = (TextView) layout.findViewById(R.id.user_info_email);
        this.mEmailNavIcon = (IconView) layout.findViewById(R.id.user_info_email_nav);
        this.mPhonePanel = layout.findViewById(R.id.user_info_phone_panel);
        this.mPhone = (TextView) layout.findViewById(R.id.user_info_phone);
        this.mPhoneNavIcon = (IconView) layout.findViewById(R.id.user_info_phone_nav);
        this.mHomePanel = layout.findViewById(R.id.user_info_home_panel);
        this.mHomeImage = (ImageView) layout.findViewById(R.id.home_image);
        this.mHomeName = (TextView) layout.findViewById(R.id.home_name);
        this.mHomeAddress = (TextView) layout.findViewById(R.id.home_address);
        this.mHomeCity = (TextView) layout.findViewById(R.id.home_city);
        this.mHomeComment = (TextView) layout.findViewById(R.id.home_comment);

        this.mWorkPanel = layout.findViewById(R.id.user_info_work_panel);
        this.mWorkImage = (ImageView) layout.findViewById(R.id.work_image);
        this.mWorkName = (TextView) layout.findViewById(R.id.work_name);
        this.mWorkAddress = (TextView) layout.findViewById(R.id.work_address);
        this.mWorkCity = (TextView) layout.findViewById(R.id.work_city);
        this.mWorkComment = (TextView) layout.findViewById(R.id.work_comment);

        this.mCompanyPanel = layout.findViewById(R.id.user_info_company_panel);
        this.mCompanyLogo = (ImageView) layout.findViewById(R.id.company_logo);
        this.mCompanyName = (TextView) layout.findViewById(R.id.company_name);
        this.mCompanyCity = (TextView) layout.findViewById(R.id.company_city);
        this.mCompanyAddress = (TextView) layout.findViewById(R.id.company_address);
        this.mCompanyNavIcon = (IconView) layout.findViewById(R.id.user_info_company_nav);
        this.mCarPanel = layout.findViewById(R.id.user_info_car_panel);
        this.mCarSectionTitle = (TextView) layout.findViewById(R.id.tv_car_section_title);
        this.mCarImage = (ImageView) layout.findViewById(R.id.car_image);
        this.mCarDescription = (TextView) layout.findViewById(R.id.car_description);
        this.mCarLicensePlate = (TextView) layout.findViewById(R.id.car_licenseplate);
        this.mCarFreeSeats = (TextView) layout.findViewById(R.id.car_free_seats);
        this.mCarNavIcon = (IconView) layout.findViewById(R.id.user_info_car_nav);
        this.mLocationsPanel = layout.findViewById(R.id.user_info_locations_panel);
        this.mSettingsPanel = layout.findViewById(R.id.user_info_settings_panel);

        this.mContentWindow = (FrameLayout) layout.findViewById(R.id.content_window);
        this.mPlaceHolderTop = layout.findViewById(R.id.place_holder_top);
        this.mPlaceHolderBottom = layout.findViewById(R.id.place_holder_bottom);

        final LinearLayout scrollViewContent = (LinearLayout) layout.findViewById(R.id.scroll_view_content);

        // Runs after every layout pass of the content window and derives all scroll-dependent
        // visuals from a single scroll value.
        mContentWindow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {

                // A pending forced target from the non-owner auto-scroll takes priority over the
                // live scroll position, because smoothScrollTo animates and getScrollY would still
                // report the starting point; the target is used once and then cleared.
                int scrollY;
                if (mForceScroll != null) {
                    scrollY = mForceScroll;
                } else {
                    scrollY = mScrollView.getScrollY();
                }
                mForceScroll = null;
                // Work is skipped when the scroll value equals the one handled last time;
                // setLayoutParams below requests another layout, so without this check each pass
                // would trigger the next.
                if (mScrollY == null || mScrollY != scrollY) {
                    mScrollY = scrollY;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // Moves the image up at half the scroll speed for a parallax effect;
                        // integer division truncates, e.g. scrollY 101 gives a translation of -50.
                        mImg.setTranslationY(-(scrollY / 2));
                    }

                    int contentWindowHeight = mContentWindow.getMeasuredHeight();
                    int infoPanelHeight = mUserInfoPanelList.getMeasuredHeight();
                    // The top place holder takes the window height not covered by the info panel,
                    // e.g. a 1000 px window and a 300 px panel give 700 px, so the panel first
                    // appears at the bottom of the window over the image.
                    int placeHolderHeight = contentWindowHeight - infoPanelHeight;


                    /*
                     * Top: Amount of pixels on top of profile info view (list style)
                     */
                    ViewGroup.LayoutParams placeHolderTopLayoutParams = mPlaceHolderTop.getLayoutParams();
                    placeHolderTopLayoutParams.height = placeHolderHeight;
                    mPlaceHolderTop.setLayoutParams(placeHolderTopLayoutParams);

                    /*
                     * Bottom: If the scrollView contents do not fill up the entire page, we increase the size of this place holder
                     */
                    int scrollViewContentHeight = scrollViewContent.getMeasuredHeight();
                    // Extends the bottom place holder by the shortfall, e.g. 500 px of content
                    // against a 700 px place holder adds 200 px, so the page can still be
                    // scrolled. In this branch the opaque frame panel's visibility is not changed.
                    if (scrollViewContentHeight < placeHolderHeight) {
                        ViewGroup.LayoutParams placeHolderBottomLayoutParams = mPlaceHolderBottom.getLayoutParams();
                        placeHolderBottomLayoutParams.height = placeHolderHeight - scrollViewContentHeight;
                        mPlaceHolderBottom.setLayoutParams(placeHolderBottomLayoutParams);
                    } else if (scrollY > placeHolderHeight) {

                        /*
                         * Once scrolled past the place holder, the fixed overlay panel is shown; otherwise it is hidden.
                         */
                        mUserInfoPanelFrame.setVisibility(VISIBLE);
                    } else {
                        mUserInfoPanelFrame.setVisibility(GONE);
                    }

                    // Opacity grows linearly from 80 to 100 percent over the top place holder's
                    // height and is capped at 100; with a 400 px place holder and scrollY 100 this
                    // is 80 + round(20 / 400 * 100) = 85 percent, which getPanelColor turns into
                    // alpha 217.
                    int backgroundColor = getPanelColor(MIN_OPACITY_PERCENT + Math.min(100 - MIN_OPACITY_PERCENT, Math.round((100 - MIN_OPACITY_PERCENT) / (float) placeHolderHeight * scrollY)));
                    mUserInfoPanelList.setBackgroundColor(backgroundColor);

                    // The half circle behind the chevron takes the panel's current colour so both
                    // read as one shape; the layer id selects that shape inside the layered
                    // drawable.
                    LayerDrawable ld = (LayerDrawable) mHalfCircleWithChevron.getDrawable();
                    GradientDrawable hcDrawable = (GradientDrawable) ld.findDrawableByLayerId(R.id.half_circle_of_chevron);
                    hcDrawable.setColor(backgroundColor);

                    /*
                     * Fade out the chevron within the first quarter of the place holder height
                     */
                    ld.setAlpha(Math.max(0, 255 - Math.round(255 / (placeHolderHeight / 4f) * scrollY)));

                    // Setting the same drawable back on the ImageView makes it pick up the changed
                    // colour and alpha.
                    mHalfCircleWithChevron.setImageDrawable(ld);

                    // The layout params are rebuilt on every handled scroll change, so the gravity
                    // follows the image's current measured height.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    /*
                     * Images smaller than the content window sit at the bottom, larger ones at the top; always centered horizontally.
                     */
                    params.gravity = (mImg.getMeasuredHeight() < contentWindowHeight ? Gravity.BOTTOM : Gravity.TOP) | Gravity.CENTER_HORIZONTAL;
                    mImg.setLayoutParams(params);
                }
            }
        });

        // Initial colours match the state before any scroll: the list panel at the 80 percent
        // minimum, the frame panel fully opaque, and the chevron fully visible.
        int backgroundColor = getPanelColor(MIN_OPACITY_PERCENT);
        mUserInfoPanelList.setBackgroundColor(backgroundColor);
        mUserInfoPanelFrame.setBackgroundColor(getPanelColor(100));
        LayerDrawable ld = (LayerDrawable) mHalfCircleWithChevron.getDrawable();
        GradientDrawable hcDrawable = (GradientDrawable) ld.findDrawableByLayerId(R.id.half_circle_of_chevron);
        hcDrawable.setColor(backgroundColor);
        ld.setAlpha(255);

        mHalfCircleWithChevron.setImageDrawable(ld);
    }

    /**
     * Converts an opacity percentage to a colour with the R.color.secondary RGB and alpha
     * round(2.55 * opacity), e.g. 80 gives alpha 204 and 100 gives 255.
     */
    private int getPanelColor(int opacity) {
        int color = getResources().getColor(R.color.secondary);
        return Color.argb(Math.round(255 / 100f * opacity), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Bottom-most row shown by the last updateContent call; scroll target for the chevron click
     * and the non-owner auto-scroll. It is null until updateContent has run.
     */
    private View mLastVisibleElement;
    /**
     * One-shot scroll value for the next global layout, set by the delayed auto-scroll and cleared
     * by the layout listener.
     */
    private Integer mForceScroll = null;
    /**
     * Scroll value handled by the last layout pass; null forces the first pass to run.
     */
    private Integer mScrollY = null;

    /**
     * Fills every row from the given user and car and sets its click handlers; isOwner chooses
     * between the owner's editable view, where rows lead to settings screens, and a read-only view
     * of another user, where rows offer contact actions and empty rows are hidden. The request
     * codes are passed back with the home and work review screens' results.
     */
    public void updateContent(final TwoGoBaseActivity activity, final int homePOIRequestCode, final int workPOIRequestCode, final ContentProvider cp, final ModelUser user,
            final ModelCar car, final boolean isOwner) {
        // The profile image is requested at the maximum image dimension from resources; the
        // placeholder's click opens the owner's picture editing or shows the other user's image in
        // a popup.
        Drawable userImage = cp.getUserImage(activity, user, false, getResources().getDimensionPixelSize(R.dimen.imageMaxDimension), null, null);
        mImg.setImageDrawable(userImage);
        if (isOwner) {
            mImageUploadIcon.setVisibility(VISIBLE);
        } else {
            mImageUploadIcon.setVisibility(GONE);
        }
        mPlaceHolderTop.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isOwner) {
                    Intent intent = ActivityHelper.createIntent(activity, SettingsProfileActivity.class);
                    // The extra tells the profile settings screen that it was opened for a new
                    // picture.
                    intent.putExtra("startedForNewPicture", true);
                    activity.startActivity(intent);
                } else {
                    activity.showImagePopup(user.imageURL);
                }
            }

        });

        // The company stays null when user is null, so the owner branch below then hides the
        // company row.
        ModelCompany company = null;
        if (user != null) {
            // Both copies of the info panel get the same data so the fixed frame copy looks like
            // the scrolling one.
            mUserInfoPanelList.updateContent(activity, user, isOwner);
            mUserInfoPanelFrame.updateContent(activity, user, isOwner);

            mEmail.setText(user.email);
            // Owner: the row leads to profile settings. Other user with a non-blank address: a
            // mail icon and a click that composes an email. Otherwise the row is hidden.
            if (isOwner) {
                setIcon(mEmailNavIcon, R.string.icon_arrow_simple_right);
                mEmailPanel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = ActivityHelper.createIntent(activity, SettingsProfileActivity.class);
                        activity.startActivity(intent);
                    }
                });
            } else if (user.email != null && !"".equals(user.email.trim())) {
                setIcon(mEmailNavIcon, R.string.icon_mail);
                mEmailPanel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        sendEmail(activity, user.email);
                    }
                });
            } else {
                mEmailPanel.setVisibility(View.GONE);
            }
            // The long-press copy works for owner and non-owner alike, as long as the address is
            // non-blank; the copied value is trimmed.
            if (user.email != null && !"".equals(user.email.trim())) {
                mEmailPanel.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View view) {
                        SystemUtil.copyToClipboard(activity, activity.getResources().getString(R.string.user_info_email), user.email.trim());
                        return true;
                    }
                });
            }

            // setText hides the field when the phone is null or blank; for the owner a null number
            // is replaced by the add-phone prompt so the row stays usable.
            setText(mPhone, user.phone);
            if (user.phone == null && isOwner) {
                setText(mPhone, R.string.user_info_phone_add);
            }
            // A null number hides the row for other users; in all other cases the row gets the
            // arrow icon (owner) or the phone icon (non-owner) and a click handler.
            if (user.phone == null && !isOwner) {
                mPhonePanel.setVisibility(View.GONE);
            } else {
                setIcon(mPhoneNavIcon, isOwner ? R.string.icon_arrow_simple_right : R.string.icon_phone);
                mPhonePanel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (isOwner) {
                            Intent intent = ActivityHelper.createIntent(activity, SettingsProfileActivity.class);
                            activity.startActivity(intent);
                        } else if (user.phone != null) {
                            callPhone(activity, user.phone);
                        }
                    }
                });

                if (user.phone != null) {
                    mPhonePanel.setOnLongClickListener(new OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View view) {
                            SystemUtil.copyToClipboard(activity, activity.getResources().getString(R.string.user_info_phone), user.phone);
                            return true;
                        }
                    });
                }
            }

            company = user.getCompany();
        }
        // Each section below that stays visible overwrites this in page order (home, work,
        // company, car), so it ends on the last row shown; phone is the fallback.
        mLastVisibleElement = mPhonePanel;

        // Tile images for locations, company logo and car are all requested as squares of this
        // size.
        int reqTileWidth = getResources().getDimensionPixelSize(R.dimen.rideViewListImageMaxDimension);
        // Home and work rows exist only for the owner; a saved location shows its image, name,
        // street, zip and city and opens the review screen, while a missing one shows an add
        // prompt that opens the location picker.
        if (isOwner) {
            mHomePanel.setVisibility(View.VISIBLE);
            mLastVisibleElement = mHomePanel;
            final ModelPOI homePOI = cp.getPOIHome();
            if (homePOI != null) {
                setDrawable(mHomeImage, cp.getImage(activity, homePOI.getTileKey(), reqTileWidth, reqTileWidth));
                setText(mHomeName, homePOI.shortName);
                ModelWayPoint wp = homePOI.location.toWayPoint();
                setText(mHomeAddress, wp.street);
                setText(mHomeCity, wp.zipCity);
                setText(mHomeComment, homePOI.location.comment);
                // Opens the review screen for the saved location with no address override, short
                // name not editable and not read-only; the result returns to the activity under
                // homePOIRequestCode.
                mHomePanel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        reviewPOI(activity, homePOIRequestCode, homePOI, null, false, false);
                    }
                });
            } else {
                setText(mHomeName, null);
                setText(mHomeAddress, R.string.user_info_home_add);
                setText(mHomeCity, null);
                setText(mHomeComment, null);
                mHomePanel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // HOME is the name given to the new location when it is created; the two
                        // ids supply the picker's input hint and description text.
                        createPOI(activity, cp, "HOME", R.string.pref_profile_home_address, R.string.walkthrough_home_poi_subtitle);
                    }
                });
            }
        } else {
            mHomePanel.setVisibility(View.GONE);
        }
        if (isOwner) {
            mWorkPanel.setVisibility(View.VISIBLE);
            mLastVisibleElement = mWorkPanel;
            final ModelPOI workPOI = cp.getPOIWork();
            if (workPOI != null) {
                setDrawable(mWorkImage, cp.getImage(activity, workPOI.getTileKey(), reqTileWidth, reqTileWidth));
                setText(mWorkName, workPOI.shortName);
                ModelWayPoint wp = workPOI.location.toWayPoint();
                setText(mWorkAddress, wp.street);
                setText(mWorkCity, wp.zipCity);
                setText(mWorkComment, workPOI.location.comment);
                mWorkPanel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        reviewPOI(activity, workPOIRequestCode, workPOI, null, false, false);
                    }
                });
            } else {
                setText(mWorkName, null);
                setText(mWorkAddress, R.string.user_info_work_add);
                setText(mWorkCity, null);
                setText(mWorkComment, null);
                mWorkPanel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Same flow as home, creating a location named WORK.
                        createPOI(activity, cp, "WORK", R.string.pref_profile_work_address, R.string.walkthrough_work_poi_subtitle);
                    }
                });
            }
        } else {
            mWorkPanel.setVisibility(View.GONE);
        }
        if (isOwner) {
            mLocationsPanel.setVisibility(View.VISIBLE);
            mLocationsPanel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = ActivityHelper.createIntent(activity, SettingsLocationsActivity.class);
                    // Tells the locations screen which button-bar entry to mark as active.
                    intent.putExtra("EXTRA_ACTIVE_BUTTONBAR_ENTRY", TwoGoButtonBar.Entry.PROFILE);
                    activity.startActivity(intent);
                }
            });
        } else {
            mLocationsPanel.setVisibility(View.GONE);
        }

        // The conditional yields an Integer or null, which selects the Integer setIcon overload;
        // null hides the navigation arrow for other users.
        setIcon(mCompanyNavIcon, (isOwner ? R.string.icon_arrow_simple_right : null));
        if (isOwner) {
            if (company == null) {
                mCompanyPanel.setVisibility(View.GONE);
            } else {
                mCompanyPanel.setVisibility(View.VISIBLE);
                mLastVisibleElement = mCompanyPanel;
                Drawable companyLogo = cp.getCompanyLogoColored(activity, company, R.color.secondary, reqTileWidth, reqTileWidth, true);
                setDrawable(mCompanyLogo, companyLogo);
                setText(mCompanyName, company.name);

                // The owner's site location, when present, supplies city and address; without it
                // only the company's own address is shown and the city is hidden.
                ModelWayPoint wp = null;
                if (user.site != null) {
                    if (user.site.location != null) {
                        wp = user.site.location.toWayPoint();
                    }
                }

                String address = null;
                String city = null;
                if (wp != null) {
                    city = wp.city;
                    address = wp.address;
                } else {
                    address = company.address;
                }

                setText(mCompanyCity, city);
                setText(mCompanyAddress, address);
                mCompanyPanel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = ActivityHelper.createIntent(activity, SettingsProfileActivity.class);
                        activity.startActivity(intent);
                    }
                });
            }
        } else {
            // Other users' company rows show only logo and name, with no address and no click
            // handler.
            if (user.getCompanyName() == null) {
                mCompanyPanel.setVisibility(View.GONE);
            } else {
                mCompanyPanel.setVisibility(View.VISIBLE);
                mLastVisibleElement = mCompanyPanel;
                Drawable companyLogo = cp.getCompanyLogoColored(activity, user.getCompany(), R.color.secondary, reqTileWidth, reqTileWidth, true);
                setDrawable(mCompanyLogo, companyLogo);
                setText(mCompanyName, user.getCompanyName());
                setText(mCompanyCity, null);
                setText(mCompanyAddress, null);
            }
        }

        // Car row: a given car shows its image, description and plate, plus free seats for the
        // owner only; without a car the owner gets an add prompt and other users get no row.
        setIcon(mCarNavIcon, (isOwner ? R.string.icon_arrow_simple_right : null));
        if (car != null) {
            mCarPanel.setVisibility(View.VISIBLE);
            mLastVisibleElement = mCarPanel;
            Drawable carImage = cp.getCarImage(activity, car, reqTileWidth, null);
            setDrawable(mCarImage, carImage);
            setText(mCarDescription, car.description);
            setText(mCarLicensePlate, car.licensePlate);
            // The free-seats resource string is used as a format pattern with the car's free seat
            // count as its argument.
            setText(mCarFreeSeats, (isOwner ? String.format(mContext.getResources().getString(R.string.user_info_car_free_seats), car.freeSeats) : null));
            // With a user present the title reads as the default car; with no user it falls back
            // to the plain car title.
            if (user != null) {
                setText(mCarSectionTitle, R.string.pref_car_default_car);
            } else {
                setText(mCarSectionTitle, R.string.user_info_car);
            }
        } else {
            if (isOwner) {
                mCarPanel.setVisibility(View.VISIBLE);
                mLastVisibleElement = mCarPanel;
                // The cast picks the Drawable overload of setDrawable; a bare null would match
                // both overloads and not compile. A null drawable hides the image.
                setDrawable(mCarImage, (Drawable) null);
                setText(mCarDescription, R.string.user_info_car_add);
                setText(mCarLicensePlate, null);
                setText(mCarFreeSeats, null);
                setText(mCarSectionTitle, R.string.user_info_car);
            } else {
                mCarPanel.setVisibility(View.GONE);
            }
        }
        // The same handler serves every case: the owner goes to car settings, another user sees
        // the car image in a popup, and with neither nothing happens.
        mCarPanel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isOwner) {
                    Intent intent = ActivityHelper.createIntent(activity, SettingsCarsActivity.class);
                    activity.startActivity(intent);
                } else if (car != null) {
                    activity.showImagePopup(car.imageURL);
                }
            }
        });

        if (isOwner) {
            mSettingsPanel.setVisibility(View.VISIBLE);
            mSettingsPanel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = ActivityHelper.createIntent(activity, SettingsActivity.class);
                    activity.startActivity(intent);
                }
            });
        } else {
            mSettingsPanel.setVisibility(View.GONE);
        }

        // For another user's profile the page scrolls itself after 500 ms, giving the rows time to
        // be laid out so getBottom is measured. mForceScroll makes the next layout pass use the
        // target position right away instead of the animation's starting point.
        if (!isOwner) {
            mScrollView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    int y = mLastVisibleElement.getBottom();
                    mForceScroll = y;
                    mScrollView.smoothScrollTo(0, y);
                    mContentWindow.requestLayout();

                }
            }, 500);
        }
    }

    /**
     * Opens a location picker listing the user's and the system's locations; picking one creates a
     * user location named poiName on the server and, on success, stores it locally. Cancelling
     * does nothing.
     */
    private void createPOI(final TwoGoBaseActivity activity, final ContentProvider cp, final String poiName, int inputHintId, int descriptionTextId) {
        List<ModelPOI> data = cp.getPOIsUserAndSystem();
        TwoGoDialog locationPickerDialog = cp.getLocationPickerDialog(activity, true, true, null, data, mContext.getResources().getString(inputHintId), "",
                new ContentProvider.OnLocation() {

            @Override
            public void onLocationPicked(final ModelPOI poi) {
                // The spinner stays on from the pick until the server call completes, whatever its
                // result.
                activity.changeSpinnerState(true);
                // The same response object is handed out by getResponse and read in
                // onServerTaskCompleted, so its error code and result are read from whatever was
                // written into it during the call.
                final ModelObjectResponse<ModelPOI> poiResponse = new ModelObjectResponse<ModelPOI>(ModelPOI.class);
                cp.asyncCreateUserPOI(poiName, poi.location, new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelPOI>>() {

                    @Override
                    public void onServerTaskCompleted() {
                        activity.changeSpinnerState(false);
                        if (poiResponse.errorCode != DataAccessor.ErrorCode.APP_NONE) {
                            Map<String, Object[]> values = new HashMap<String, Object[]>();
                            // The error message may refer to the location name through the
                            // shortName placeholder.
                            values.put("shortName", new Object[] { poiName });
                            activity.displayErrorMessage(poiResponse, values);
                        } else {
                            ModelPOI workPOI = poiResponse.result;
                            // The created location is marked as a user location before it is
                            // merged into the local lists; the lists are rebuilt and the model is
                            // then stored.
                            workPOI.type = ModelPOI.POIType.USER;
                            cp.addOrUpdatePOI(workPOI);
                            cp.prepareUserAndGlobalPOIs();
                            cp.storeModel();
                        }
                    }

                    @Override
                    public ModelObjectResponse<ModelPOI> getResponse() {
                        return poiResponse;
                    }
                });
            }

            @Override
            public void onCancel() {

            }
        });
        // The description text is set before the dialog is shown.
        locationPickerDialog.setText(true, descriptionTextId);
        locationPickerDialog.show();
    }

    /**
     * Asks for the CALL_PHONE permission through the activity and places the call only in the
     * granted callback; a missing dialer, inside the callback or around the request, ends in a
     * logged error and a phone-failed alert.
     */
    private void callPhone(final TwoGoBaseActivity activity, final String phoneNumber) {
        try {
            String[] requestedPermissions = new String[] { Manifest.permission.CALL_PHONE };
            activity.requestPermissions(activity, null, activity.new PermissionsRequestResponseHandler(requestedPermissions) {

                @Override
                public void onPermissionsGranted() {
                    try {
                        // The activity is marked as paused for external content before leaving to
                        // the dialer.
                        activity.setPausedForExternalContent();
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // The number is trimmed before the tel: URI is built; the call is tracked
                        // only after startActivity returns without throwing.
                        callIntent.setData(Uri.parse("tel:" + phoneNumber.trim()));
                        activity.startActivity(callIntent);
                        ActivityHelper.trackEvent(activity, "User", "call", "");
                    } catch (ActivityNotFoundException ex) {
                        Logger.e(UserInfoActivity.class, "phone call not supported", ex);
                        AlertActivity.showAlert(activity, mContext.getResources().getString(R.string.alert_title_phone_failed), null,
                                mContext.getResources().getString(R.string.alert_msg_phone_failed));
                    }
                }
            });
        } catch (android.content.ActivityNotFoundException ex) {
            Logger.e(UserInfoActivity.class, "phone call not supported", ex);
            AlertActivity.showAlert(activity, mContext.getResources().getString(R.string.alert_title_phone_failed), null,
                    mContext.getResources().getString(R.string.alert_msg_phone_failed));
        }
    }

    /**
     * Starts a send intent typed message/rfc822 with the recipient and a subject from resources;
     * when no app can handle it, logs the error and shows the email-failed alert.
     */
    private void sendEmail(final TwoGoBaseActivity activity, final String emailAddress) {
        try {
            /*
             * No permissions required
             */
            activity.setPausedForExternalContent();

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getResources().getString(R.string.user_info_email_subject));
            sendIntent.setType("message/rfc822");
            activity.startActivity(sendIntent);
            ActivityHelper.trackEvent(activity, "User", "send_email", "");
        } catch (android.content.ActivityNotFoundException ex) {
            Logger.e(UserInfoActivity.class, "phone call not supported", ex);
            AlertActivity.showAlert(activity, mContext.getResources().getString(R.string.alert_title_email_failed), null,
                    mContext.getResources().getString(R.string.alert_msg_email_failed));
        }
    }

    /**
     * Starts the location review screen for a result under requestCode; poi and address are added
     * as extras only when non-null, while the edit and read-only flags are always set.
     */
    private void reviewPOI(Activity activity, int requestCode, ModelPOI poi, String address, boolean editableShortName, boolean readlony) {
        Intent intent = ActivityHelper.createIntent(activity, SettingsLocationsReviewActivity.class);
        if (poi != null) {
            intent.putExtra("poi", poi);
        }
        if (address != null) {
            intent.putExtra("address", address);
        }
        intent.putExtra("edit", editableShortName);
        intent.putExtra("readonly", readlony);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Resolves the string resource and passes it on, so resource texts get the same show-or-hide
     * rule as plain strings.
     */
    private void setText(TextView view, int id) {
        setText(view, mContext.getResources().getString(id));
    }

    /**
     * The text is always set, but the view stays visible only for non-blank text; null, empty or
     * whitespace-only text hides it, which is how optional fields vanish from a row.
     */
    private void setText(TextView view, String text) {
        view.setText(text);
        if (text != null && !"".equals(text.trim())) {
            view.setVisibility(VISIBLE);
        } else {
            view.setVisibility(GONE);
        }
    }

    /**
     * A null drawable hides the view without clearing its image; only a non-null drawable is set
     * and shown.
     */
    private void setDrawable(ImageView view, Drawable drawable) {
        if (drawable != null) {
            view.setImageDrawable(drawable);
            view.setVisibility(VISIBLE);
        } else {
            view.setVisibility(GONE);
        }
    }
    
    /**
     * A null id hides the icon; otherwise the string resource is set as the icon's text and the
     * icon is shown.
     */
    private void setIcon(IconView view, Integer id) {
        if (id != null) {
            view.setText(id.intValue());
            view.setVisibility(VISIBLE);
        } else {
            view.setVisibility(GONE);
        }
    }

    /**
     * A null resource id hides the view; otherwise the image resource is set and shown.
     */
    private void setDrawable(ImageView view, Integer id) {
        if (id != null) {
            view.setImageResource(id);
            view.setVisibility(VISIBLE);
        } else {
            view.setVisibility(GONE);
        }
    }

    /**
     * Drops the profile image and company logo from their views; the caller must invoke this when
     * the hosting screen is torn down, as nothing in this view calls it.
     */
    public void onDestroy() {
        this.mImg.setImageDrawable(null);
        this.mCompanyLogo.setImageDrawable(null);
    }

}
