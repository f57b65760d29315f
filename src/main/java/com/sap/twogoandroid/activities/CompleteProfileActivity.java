/*
 * Lets a user pick a profile picture, either from the gallery or the camera, preview it as a round
 * bordered icon, and upload it after the image upload privacy statement is accepted. onCreate
 * draws the current user image with a camera overlay. Tapping the icon opens a source dialog,
 * whose permission handlers launch an external intent. onActivityResult optionally routes the
 * picture through a crop intent before onImageReceived stores a size-limited copy in mUploadImage
 * and shows the preview. The privacy dialog then either uploads through submitChanges or restores
 * the previous icon via restoreUserImage.
 */
package com.sap.twogoandroid.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.sap.android.util.os.CameraUtil;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelErrorResponse;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.view.TextView;
import com.sap.twogoandroid.widget.TwoGoDialog;

/**
 * Complete first login registration 
 */

public class CompleteProfileActivity extends TwoGoBaseActivity {
    // Request code for intent
	private final int INTENT_CAMERA_CAPTURE = 1;
	/**
	 * Request codes sent with the external intents; onActivityResult switches on them to tell
	 * which step returned.
	 */
	private final int INTENT_PICTURE_CROP = 2;
	private final int INTENT_CHOOSE_IMAGE = 3;
	/**
	 * Dialog ids passed to showTwoGoDialog and dispatched in onCreateDialog; they share a number
	 * space separate from the request codes.
	 */
	private final int DIALOG_IMAGE_SOURCE = 1;
    private final int DIALOG_PRIVACY_STATEMENT_IMAGE_UPLOAD = 3;
    /**
     * Set whenever an external intent returns successfully, whether it was the capture, the
     * gallery pick or the crop step.
     */
    private boolean mPausedForCrop;
    /**
     * Written together with the spinner state in setServerTaskActive.
     */
    private boolean mServerTaskActive;
    private ModelUser mUser;

    private TextView mHelloMsg;
    private TextView mUploadMsg;
    private TextView mUploadLaterBtn;

    private ImageView mPhotoIcon;
    /**
     * Size-limited picture waiting for upload; null means there is nothing to send, which makes
     * updateUserImageIfChanged skip the upload.
     */
    private Bitmap mUploadImage;
    /**
     * Bitmap currently shown in mPhotoIcon, replaced only through setIcon.
     */
    private Bitmap mBitmap;
    
    /**
     * Intent Extra parameter. Defines if this Activity was started for uploading a new picture or for the first time upload
     */
    public static final String EXTRA_STARTED_FOR_NEW_PICTURE = "startedForNewPicture";

    public CompleteProfileActivity() {
        // The user is read once, at construction; onCreate uses it only for the greeting and falls
        // back to an empty first name when it is null.
        mUser = AppGlobal._contentProvider.getUser();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complete_profile_and_address);
       
        mHelloMsg = (TextView)findViewById(R.id.hello_msg_title);
        mHelloMsg.setTextColor(getResources().getColor(R.color.primary));
        
        mUploadMsg = (TextView)findViewById(R.id.upload_picture_text);
        mUploadLaterBtn = (TextView)findViewById(R.id.upload_later_btn);
        mUploadLaterBtn.setTextColor(getResources().getColor(R.color.primary));
        
        mPhotoIcon = (ImageView) findViewById(R.id.add_picture_image);

        ContentProvider cp = AppGlobal._contentProvider;
        // Requests the current image at 300 dp square; anything that is not a BitmapDrawable falls
        // back to the generic person drawable so getImageIcon always receives a Bitmap.
        int reqWidth = (int)Misc.getPixelForDimension(mThis, 300);
        Drawable picture = cp.getUserImage(this, cp.getUser(), true, reqWidth, reqWidth, null);
        Bitmap background = (picture instanceof BitmapDrawable) ? ((BitmapDrawable)picture).getBitmap()
                : BitmapFactory.decodeResource(getResources(), R.drawable.generic_person_unspecified);
        Bitmap cameraOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.add_photo_grey_128_white);
        // The semi-transparent overlay colour plus the camera bitmap mark the icon as tappable
        // before any picture has been chosen.
        Bitmap icon = getImageIcon(background, cameraOverlay,
                getResources().getColor(R.color.button_overlay_secondary_transperent));

        mUploadMsg.setGravity(Gravity.CENTER);
        mUploadMsg.setText(R.string.text_add_picture);

        String firstName = "";
        if(mUser!=null)
        	firstName=mUser.firstName;
        // The label resource is a format string whose placeholder receives the first name.
        String helloMessage = String.format(getString(R.string.label_hello_msg_firstname), firstName);
        mHelloMsg.setText(helloMessage);
        mUploadLaterBtn.setText(R.string.btn_upload_later);
        
        setIcon(icon);

        mPhotoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTwoGoDialog(DIALOG_IMAGE_SOURCE);
            }
        });
        
        mUploadLaterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping leaves the screen without uploading anything.
                ActivityHelper.finish(mThis);
            }
        });
    }
    /**
     * Create a transparent background icon for the image view with a circular border. If an overlay bitmap is given,
     * it will be positioned in the center.
     * @param photo Image for the center
     * @param overlay Image for the overlay. If null, then no overlay is rendered
     * @param overlayColor color for the overlay if it exists
     * @return The image two layer bitmap
     */
    private Bitmap getImageIcon(Bitmap photo, Bitmap overlay, Integer overlayColor) {
        // The output is square with the photo's width as its side, so the photo's height only
        // affects the vertical offset below.
        int width = photo.getWidth();
        int radius = width / 2;
        
        // For example, with width 300 and a 6 px border, radius is 150 and the hole and border
        // circle both use radius 144.
        float borderWidth = Misc.getPixelForDimension(mThis, 3); // 3dp border
        
        // Create a bitmap to use as a border background
        Bitmap bitmapBackground = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        final Canvas canvasBackground = new Canvas(bitmapBackground);
        Paint paintBackground = new Paint();
        paintBackground.setColor(getResources().getColor(R.color.bright));

        canvasBackground.drawRect(0, 0, width, width, paintBackground);
        
        Paint clear = new Paint();
        clear.setAntiAlias(true);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // CLEAR punches a transparent disc into the bright square, so only the corners outside the
        // circle stay opaque and the photo drawn underneath shows through the hole.
        canvasBackground.drawCircle(radius, radius, radius-borderWidth, clear);
        
        // Draw overlay
        if (overlayColor != null) {
            Paint paintOverlay = new Paint();
            paintOverlay.setStyle(Paint.Style.FILL);
            paintOverlay.setColor(overlayColor);
            // The tint disc has half the outer radius, 75 px for a 300 px icon, and is drawn into
            // the cleared hole.
            canvasBackground.drawCircle(radius, radius, radius/2f, paintOverlay);
        }
        
        // Draw circular border
        Paint paintRect = new Paint();
        paintRect.setStyle(Paint.Style.STROKE);
        paintRect.setColor(getResources().getColor(R.color.primary));
        paintRect.setStrokeWidth(borderWidth);
        // A stroke is centred on its path, so the border reaches half its width to either side of
        // radius minus borderWidth.
        canvasBackground.drawCircle(radius, radius, radius-borderWidth, paintRect);

        Bitmap bitmapImage = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvasImage = new Canvas(bitmapImage);
        
        // Draw photo as it is
        canvasImage.drawBitmap(photo, 0, -((photo.getHeight() - width) / 2), new Paint());   // align the photo to the center
        // Draw border and optionally overlay
        canvasImage.drawBitmap(bitmapBackground, 0, 0, new Paint());
        // Draw overlay
        if (overlay != null) {
            // The overlay is centred: a 128 px overlay on a 300 px icon lands at (86, 86).
            canvasImage.drawBitmap(overlay, 
                    (width - overlay.getWidth()) / 2f, 
                    (width - overlay.getHeight()) / 2f, 
                    new Paint());
        }
        
        return bitmapImage;
    }
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so the current icon and state stay unchanged.
		if (resultCode == RESULT_OK) {
			mPausedForCrop = true; // it's possible we are paused for crop or to get image
            // 250 x 250 applies only when no model or user configuration is loaded; otherwise the
            // server-supplied maximums win.
            int maxImageHeight = 250;
            int maxImageWidth = 250;

            // get desired width and height
            Model model = AppGlobal._contentProvider.getModel();
            if (model != null && model.userConfiguration != null) {
                maxImageHeight = model.userConfiguration.userImage.maxHeight;
                maxImageWidth = model.userConfiguration.userImage.maxWidth;
            }

			switch (requestCode) {
			case INTENT_CAMERA_CAPTURE:
				Bitmap bitmap = CameraUtil.loadOriginalImage();
				if (bitmap != null) {
					// cropPicture returning true means a crop activity was started and its result
					// comes back as INTENT_PICTURE_CROP; on false, the picture is cropped to a
					// square locally and used at once.
					if (!CameraUtil.cropPicture(this, maxImageWidth, maxImageHeight, INTENT_PICTURE_CROP)) {
						bitmap = CameraUtil.cropPictureToSquare(bitmap);
						onImageReceived(bitmap, maxImageWidth, maxImageHeight);
                        // The temporary capture file must survive while an external crop is
                        // pending, because the crop step reads from it.
                        CameraUtil.cleanupTempFiles();  // cleanup only when fully done
                   }
				}
				break;
            case INTENT_PICTURE_CROP: {
                // The cropped result is read back from storage rather than taken from the returned
                // intent.
                Bitmap bitmap2 = CameraUtil.loadCroppedImage();
                if(bitmap2 != null) {
                    onImageReceived(bitmap2, maxImageWidth, maxImageHeight);
                    CameraUtil.cleanupTempFiles(); // cleanup only when fully done

                    // do not tell user about internal errors, just drop on library
                }
                break;
            }

		    case INTENT_CHOOSE_IMAGE: {// Choose from Gallery. The result is an Uri
                // The gallery returns the chosen picture as a Uri in the intent data, which is
                // handed to the crop intent or loaded directly.
                Uri uri = data.getData();
		        if (!CameraUtil.cropPicture(this, uri, maxImageWidth, maxImageHeight, INTENT_PICTURE_CROP)) {
                    Bitmap bitmap2 = CameraUtil.loadOriginalImage(mThis, uri);
                    if (bitmap2 != null) {
                        bitmap2 = CameraUtil.cropPictureToSquare(bitmap2);
                        onImageReceived(bitmap2, maxImageWidth, maxImageHeight);
                    }
		        }
                break;
            }
            }
		}
	}

    private void onImageReceived(Bitmap bitmap2, int maxImageWidth, int maxImageHeight) {
        // Pairs with setPausedForExternalContent called when the source dialog launched the
        // external intent.
        setBackFromExternalContent();
        // Only this size-limited copy is uploaded; the preview below is built from the unscaled
        // bitmap.
        mUploadImage = CameraUtil.ensureMaxSize(bitmap2, maxImageWidth, maxImageHeight);

        // Null overlay and colour produce the plain bordered photo, without the camera hint.
        Bitmap icon = getImageIcon(bitmap2, null, null);
        setIcon(icon);

        mHelloMsg.setText(R.string.label_successful_upload);
        mUploadMsg.setText(R.string.text_picture_benefits);
        mUploadLaterBtn.setText(R.string.btn_next_tutorial_page);

        // Until the statement has been accepted once, each new picture waits for the privacy
        // dialog; after acceptance it is uploaded immediately.
        if (!TwoGoPreferences.getPricacyStatementImageUploadAccepted()) {
            showTwoGoDialog(DIALOG_PRIVACY_STATEMENT_IMAGE_UPLOAD);
        } else {
            submitChanges();
        }
    }
	
    /**
     * Synchronized so the stored bitmap and the one shown in the view are replaced together.
     */
    private synchronized void setIcon(Bitmap bitmap) {
        mBitmap = bitmap;
		mPhotoIcon.setImageBitmap(mBitmap);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	ContentProvider cp = AppGlobal._contentProvider;
        cp.getUser();
        // onCreateDialog receives the id passed to showTwoGoDialog and configures one shared
        // dialog type per id.
        TwoGoDialog dialog = createDialog();

        switch (id) {
			case DIALOG_IMAGE_SOURCE: {
				dialog.init(id, true, false);
				dialog.setTitle(R.string.dialog_title_image_source);
				String[] items = { getString(R.string.dialog_option_choose_image), getString(R.string.dialog_option_take_image) };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, R.layout.row_text, items);
				dialog.initSingleChoiceList(adapter, 0, true, new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						 // Temp files are cleared before a new capture or pick starts, so a
						 // leftover file cannot be loaded as the new result.
						 setPausedForExternalContent();
                         CameraUtil.cleanupTempFiles();

                        switch (position) {
                            case 0: {
                                // request permissions and call activity if granted
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The gallery needs only storage permission; the intent starts
                                // only after the handler reports the permission granted.
                                requestPermissions(mThis, R.string.permission_explanation_external_storage_image_gallery, new PermissionsRequestResponseHandler(permissions) {
                                    @Override
                                    public void onPermissionsGranted() {
                                        if (CameraUtil.isExternalLocationAvailable()) {
                                            CameraUtil.chooseFromGallery(mThis, INTENT_CHOOSE_IMAGE);
                                        } else {
                                            AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, getString(R.string.alert_msg_camera_storage));
                                        }
                                    }
                                });

                                break;
                            }

                            case 1: {
                                // request permissions and camera intent if permissions are granted
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA };
                                requestPermissions(mThis, R.string.permission_explanation_external_storage_image_camera, new PermissionsRequestResponseHandler(permissions) {
                                    @Override
                                    public void onPermissionsGranted() {
                                        if (CameraUtil.isExternalLocationAvailable()) {
                                            // takePicture returns false when no camera intent can
                                            // be started, which shows the no-camera alert.
                                            if (!CameraUtil.takePicture(mThis, INTENT_CAMERA_CAPTURE)) {
                                                AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, getString(R.string.alert_msg_no_camera));
                                            }
                                        }
                                    }
                                });

                                break;
                            }
                        }
					}
				}, null);
				break;
			}
			
			case DIALOG_PRIVACY_STATEMENT_IMAGE_UPLOAD: {
				// The agree and disagree string ids double as button identifiers, which is why the
				// click handler switches on resource ids.
				dialog.init(id, true, false, R.string.btn_i_agree, R.string.btn_i_disagree);
				dialog.setTitle(R.string.title_data_protection_information);
				dialog.setText(new int[]{R.string.privacy_statement_profile_image_upload} );
				// Cancelling the dialog is treated like disagreeing: the chosen picture is
				// dropped.
				dialog.initListeners(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						restoreUserImage();
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case R.string.btn_i_agree:
								// Acceptance is stored before uploading, so later pictures skip
								// this dialog.
								TwoGoPreferences.setPricacyStatementImageUploadAccepted();
								submitChanges();
								break;

							case R.string.btn_i_disagree:
								restoreUserImage();
								break;
						}
					}
				});
				break;
			}
        }

        return dialog;
    }
    
    /**
     * Restore user image as it was before changing
     */
    private void restoreUserImage() {
        // restore user image
        mUploadImage = null;
        ContentProvider cp = AppGlobal._contentProvider;

        int reqWidth = (int)Misc.getPixelForDimension(mThis, 300);
        Drawable picture = cp.getUserImage(this, cp.getUser(), true, reqWidth, reqWidth, null);
        Bitmap background;
        if (picture instanceof BitmapDrawable) {
            background = ((BitmapDrawable)picture).getBitmap();
        } else {
            background = BitmapFactory.decodeResource(getResources(), R.drawable.generic_person_unspecified);
        }
        Bitmap cameraOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.add_photo_grey_128_white);
        // Rebuilds the same icon that onCreate shows, including the camera overlay.
        Bitmap icon = getImageIcon(background, cameraOverlay,
                getResources().getColor(R.color.button_overlay_secondary_transperent));

        setIcon(icon);
    }

    private void submitChanges() {
        // The spinner turns on before the upload starts; the completion callback turns it off.
        setServerTaskActive(true);

        // Null means nothing extra runs after a successful upload.
        updateUserImageIfChanged(null);
    }

    private void updateUserImageIfChanged(Runnable onSuccessRunnable) {
        // upload image if changed
        ContentProvider cp = AppGlobal._contentProvider;
        final ModelUser user = cp.getUser();
        if (mUploadImage != null) {
            // Starts out as APP_NONE; the upload task fills in this object through getResponse, so
            // any other code at completion signals a failure.
            final ModelErrorResponse errorResponse = new ModelErrorResponse(DataAccessor.ErrorCode.APP_NONE, null);
            cp.asyncUploadImage(user, mUploadImage, new DataAccessor.OnServerTaskCompleted() {
                @Override public ModelResponse getResponse() { return errorResponse; }
                @Override public void onServerTaskCompleted() {
                    setServerTaskActive(false);
                    if (errorResponse.errorCode != DataAccessor.ErrorCode.APP_NONE) {
                        showError(errorResponse);
                    } else {
                        // image update success --- track image changes
                        ActivityHelper.trackEvent(mThis, "Profile", user.hasOwnImage() ? "update" : "upload", "image");
                        if (onSuccessRunnable != null) {
                            onSuccessRunnable.run();
                        }
                    }
                }
            });
        }
    }

    private void setServerTaskActive(boolean active) {
        mServerTaskActive = active;
        changeSpinnerState(active);
    }

    private void showError(com.sap.twogoandroid.model.ModelResponse errorMessage) {
        // Every upload error both shows an alert and closes the screen.
        AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, errorMessage);
        ActivityHelper.finish(mThis);
    }
}
