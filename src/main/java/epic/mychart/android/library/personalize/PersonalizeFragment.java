/*
 * Builds a screen of cards, one per patient account, where the user can edit each patient's
 * nickname, photo and portrait color, and then saves the edits. Edits are held in memory, in
 * arrays and in three sets of patient indices, until the save menu item or the save prompt calls
 * saveChanges. saveChanges sends one helper request for each pending change and counts the
 * callbacks, and it finishes the activity only after every request has succeeded. A photo moves
 * from the choice dialog to a permission request, then to the camera or gallery activity, then to
 * an optional crop activity, and finally to setPatientImage. Pending edits and dialog flags are
 * written to the saved-state bundle and read back in restoreState.
 */
package epic.mychart.android.library.personalize;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.ui.SmartGridLayout;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.LoadingDialog2;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.custominterfaces.FileRetrievalCallback;
import epic.mychart.android.library.customobjects.AttachmentInfo;
import epic.mychart.android.library.customobjects.AvatarDrawable;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.fragments.BuilderDialogFragment;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AccessStatus;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.utilities.CompatUtils;
import epic.mychart.android.library.utilities.DeviceUtils;
import epic.mychart.android.library.utilities.FileIntentFactory;
import epic.mychart.android.library.utilities.PermissionHelper;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.utilities.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fragment to help capture user personalization choices
 */
public class PersonalizeFragment extends MyChartFragment implements DialogInterface.OnClickListener, View.OnClickListener {
    /**
     * Request codes for the three activity results handled in onPostLoginActivityResult. Camera
     * and gallery results both lead on to cropping, while the crop result is applied directly.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_PICK_PHOTO = 2;
    private static final int REQUEST_CROP_PHOTO = 3;

    /**
     * Accounts that get a card, in display order. A fresh start copies them from SessionStore, and
     * a restart reads them from the bundle.
     */
    private ArrayList<PatientAccess> patientAccessList;
    /**
     * Pending photo for each patient index. Null means no change, so the account's own or default
     * photo is shown. Any non-null value, including Uri.EMPTY from the delete entry, overrides
     * that photo and is what saveChanges sends.
     */
    private Uri[] newImages;
    /**
     * True only when the device has a camera and supports image capture. It decides whether the
     * take-photo entry appears in the photo menu.
     */
    boolean hasPhotoSource;
    /**
     * Recomputed on each photo-button press and decides whether the delete entry appears. Both
     * flags must stay unchanged between showing the menu and handling the click, because onClick
     * rebuilds the same array to map the tapped position to a label.
     */
    boolean hasExistingPhoto;

    private PersonalizeListener listener;

    private BuilderDialogFragment dialogFragment;
    private BuilderDialogFragment progressFragment;

    private LinearLayout patientContainer;

    /**
     * View ID given to each patient's nickname field, indexed by patient index. 0 means no ID has
     * been generated yet.
     */
    private int[] nicknameIds;
    /**
     * Position of the chosen swatch in the portrait color resource, indexed by patient index.
     * onColorClick compares it with a swatch's tag, and saveChanges turns it into a color value.
     */
    private int[] colorIndices;

    /**
     * Account whose photo button was pressed last. Every later photo step writes to this patient,
     * so it is also kept in the bundle for the time the camera or gallery is open.
     */
    private PatientAccess selectedPatient;
    /**
     * Number of helper callbacks the current save waits for: one for each entry across the three
     * change sets.
     */
    private int pendingSaveCount;
    /**
     * The three change sets hold patient indices, each sized to the account count. Their union
     * drives saveChanges, hasUnsavedChanges and the listener notification, and a set entry is
     * removed only after a fully successful save.
     */
    private final Set<Integer> nicknameChangedIds = new HashSet<Integer>(SessionStore.getAccountCount());
    private final Set<Integer> imageChangedIds = new HashSet<Integer>(SessionStore.getAccountCount());
    private final Set<Integer> colorChangedIds = new HashSet<Integer>(SessionStore.getAccountCount());

    private String takePhotoLabel;
    private String choosePhotoLabel;
    private String deletePhotoLabel;
    private boolean isDialogShown = false;
    private boolean isProgressShown = false;
    private boolean finishAfterSave = false;
    private boolean saveFailed = false;

    /**
     * Files created for a camera capture or a gallery pick, keyed by their content-URI string. The
     * camera result finds its file through the key stored in preferences, and the map is also
     * passed to createCropIntent. It lives only in memory and is not written to the bundle.
     */
    private final Map<String, ExternalFile> tempFileMap = new HashMap<>();

    /**
     * Count of finished save callbacks, reset to 0 at each save. It is atomic so that increments
     * from separate callbacks are not lost.
     */
    private final AtomicInteger completedSaveCount = new AtomicInteger();

    public PersonalizeFragment() {}

    /**
     * Creates the fragment with empty arguments and retains the instance, so in-memory fields such
     * as tempFileMap and the pending arrays survive configuration changes on the same object.
     */
    public static PersonalizeFragment newInstance() {
        Bundle args = new Bundle();

        PersonalizeFragment fragment = new PersonalizeFragment();
        fragment.setArguments(args);
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PersonalizeListener. Otherwise attaching throws
        // IllegalArgumentException, so a wrong host fails at once rather than at save time.
        if (context instanceof PersonalizeListener) {
            listener = (PersonalizeListener) context;
        } else {
            throw new IllegalArgumentException(context.toString()
                    + " must implement " + PersonalizeListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the retained instance does not hold a destroyed activity.
        // onSaveCompleted checks this reference for null.
        listener = null;
    }

    @Override
    public void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        super.onPostLoginActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored and leave every pending edit as it was.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
            case REQUEST_PICK_PHOTO: {
                // Both photo sources need storage. Without it, a toast is shown and the result is
                // dropped.
                if (!DeviceUtils.isStorageAvailable()) {
                    Toast.makeText(getContext(), R.string.wp_generic_toast_extstoragenotavailable, Toast.LENGTH_SHORT).show();
                    return;
                }

                ExternalFile currentTempFile = null;
                // Gallery path: the picked content is copied into a permanent ExternalFile and
                // registered under its content URI, the same kind of key the camera path uses.
                if (requestCode == REQUEST_PICK_PHOTO) {
                    // Create a permanent file from the picked content
                    Uri ret = data.getData();
                    currentTempFile = ExternalFile.fromUri(getContext(), ExternalFile.StorageType.PERMANENT, ret);
                    if (currentTempFile != null && currentTempFile.isAvailable()) {
                        // Track the new file by its content URI
                        tempFileMap.put(currentTempFile.getContentUri(getContext()).toString(), currentTempFile);
                    }
                } else {
                    // Camera path: the camera wrote into a file created before launch, and only
                    // that file's URI string was stored in preferences. The file object itself is
                    // looked up in tempFileMap. With no map entry, currentTempFile stays null and
                    // the result is dropped.
                    String tempFileLoc = PreferenceStore.getString("usericonlocation", "");

                    if (!TextUtil.isEmpty(tempFileLoc)) {
                        currentTempFile = tempFileMap.get(tempFileLoc);

                        // Delete location from store
                        PreferenceStore.remove("usericonlocation");
                    }
                }

                // Continues only when a file was found and is available; otherwise nothing
                // changes.
                if(currentTempFile != null && currentTempFile.isAvailable()) {
                    final AttachmentInfo imageInfo = new AttachmentInfo(getContext(), currentTempFile);
                    imageInfo.setAttachmentType(Attachment.AttachmentType.IMAGE);

                    // An empty file path means the content is not a local file yet, so it is
                    // fetched first and cropping starts only in onSuccess.
                    if (TextUtil.isEmpty(imageInfo.getFilePath())) {
                        // Without a file path, retrieve the file asynchronously and set the image upon success.
                        DeviceUtils.retrieveFile(getActivity(), imageInfo, false, new FileRetrievalCallback() {
                            @Override
                            public void onSuccess(AttachmentInfo attachmentInfo) {
                                setImageFromFile(attachmentInfo);
                            }

                            @Override
                            public void onError(IOException e) {
                                Toast.makeText(getContext(), R.string.wp_main_toast_couldntretrieveimage, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onComplete(AttachmentInfo attachmentInfo) {}
                        });
                    } else {
                        setImageFromFile(imageInfo);
                    }
                }
                break;
            }
            // The crop activity wrote to the output URI that setImageFromFile stored. The key is
            // removed after use so a later crop cannot reuse it.
            case REQUEST_CROP_PHOTO: {
                // Set the patient's photo to the cropped image
                String fileLoc = PreferenceStore.getString("croppedusericonlocation", "");
                setPatientImage(Uri.parse(fileLoc));
                PreferenceStore.remove("croppedusericonlocation");
                break;
            }
        }
    }

    private void setImageFromFile(AttachmentInfo imageInfo) {
        // Crop size comes from one integer resource and is used for both width and height, giving
        // a square avatar.
        int cropInt = getContext().getResources().getInteger(R.integer.wp_croppedpatientside);
        Intent cropIntent = FileIntentFactory.createCropIntent(getContext(), imageInfo, cropInt, cropInt, tempFileMap);

        boolean cropAvail = false;

        // A null intent means no crop intent could be built, so the uncropped image is used.
        if (cropIntent != null) {
            try {
                // Start the crop activity
                startActivityForResult(cropIntent, REQUEST_CROP_PHOTO);

                // Save the crop output location for later retrieval
                PreferenceStore.putString("croppedusericonlocation", cropIntent.getParcelableExtra("output").toString());
                cropAvail = true;
            } catch (Exception e) {
            }
        }

        // Also reached when starting the crop activity or storing its output location throws,
        // because the catch leaves cropAvail false.
        if (!cropAvail) {
            // If crop cropIntent is not available, just set the photo without cropping
            setPatientImage(imageInfo.getUri());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save item in the wp_personalize menu runs the full save; any other item goes to the
        // superclass.
        if (item.getItemId() == R.id.wp_menu_personalize_save) {
            saveChanges();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // This listener is shared by each card's add and edit photo buttons and by every color
        // swatch, and the view ID tells them apart.
        if (view.getId() == R.id.wp_fragment_personalize_item_btnadd || view.getId() == R.id.wp_fragment_personalize_item_btnedit) {
            onPhotoButtonClick(view);
        } else if (view.getId() == R.id.wp_fragment_personalize_item_color) {
            onColorClick(view);
        }
    }

    private void onColorClick(View source) {
        // Both tags were set in setupColorOptions: the account and the swatch's position in its
        // grid.
        PatientAccess account = (PatientAccess) source.getTag(R.id.wp_key_tag_patient);
        int colorIndex = (Integer) source.getTag(R.id.wp_key_tag_colorindex);

        // The patient index is used both as an index into colorIndices and as the card's position
        // in patientContainer. This relies on card i belonging to patient index i.
        int curColorIndex = colorIndices[account.getPatientIndex()];
        if(colorIndex == curColorIndex) {
            // No changes, so don't do anything
            return;
        }

        int selColor = ViewUtil.getPortraitColorAt(getContext(), colorIndex);
        int prevColor = ViewUtil.getPortraitColorAt(getContext(), curColorIndex);

        // The patient stays marked even if the original color is picked again later, so
        // saveChanges still sends a color for that patient.
        colorChangedIds.add(account.getPatientIndex());
        colorIndices[account.getPatientIndex()] = colorIndex;

        PersonalizeItemHolder holder = PersonalizeItemHolder.getHolder(patientContainer.getChildAt(account.getPatientIndex()));

        // The previous swatch is found by its position in the same card's grid, matching the
        // swatch order built in setupColorOptions.
        ImageView prevColorView = (ImageView)holder.colorGrid.getChildAt(curColorIndex);
        ImageView colorView = (ImageView)source;

        setColorSelected(colorView, selColor);
        setColorUnselected(prevColorView, prevColor);

        // The avatar is rebuilt right away with the new background color, using the pending photo
        // from getPatientPhoto when there is one.
        holder.photoView.setImageDrawable(ViewUtil.createAvatar(getContext(), getPatientPhoto(account), ViewUtil.getPortraitColorAt(getContext(), colorIndex), account.getNickname()));
    }

    private void onPhotoButtonClick(View source) {
        // Recorded here so that the permission, camera, gallery and crop steps that follow know
        // which patient to update.
        selectedPatient = (PatientAccess) source.getTag(R.id.wp_key_tag_patient);
        hasExistingPhoto = getPatientPhoto(selectedPatient) != null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // The menu labels depend on hasPhotoSource and hasExistingPhoto. The fragment itself
        // handles the selection in onClick(DialogInterface, int).
        builder.setItems(getPhotoMenuItems(), this);

        dialogFragment = BuilderDialogFragment.newInstance();
        dialogFragment.setBuilder(builder);

        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        // Added under the same tag that restoreState looks up and onStart reuses, so the dialog
        // can be found again after recreation.
        trans.add(dialogFragment, ".springboard.PersonalizeFragment#_dialogFragment").commit();
    }

    @Nullable
    private Bitmap getPatientPhoto(PatientAccess patient) {
        // A pending URI from newImages takes priority. Only when there is none is the account's
        // stored photo returned.
        int index = patient.getPatientIndex();
        Uri localPhotoUri = newImages[index];
        if (localPhotoUri == null) {
            return patient.getPhoto(getContext());
        } else {
            return TextViewUtils.loadBitmap(getContext(), localPhotoUri);
        }
    }

    private void onSaveCompleted() {
        // Each helper callback lands here once. With three pending changes, the first two calls
        // only raise the count to 1 and 2, and the third reaches pendingSaveCount and ends the
        // save.
        int completedCount = completedSaveCount.incrementAndGet();
        if (completedCount == pendingSaveCount) {
            // saveFailed was set by an onFailed callback before it counted itself, so one failure
            // among any number of successes takes the failure branch.
            if (!saveFailed) {
                Toast.makeText(getContext(), R.string.wp_fragment_personalize_changessaved, Toast.LENGTH_SHORT).show();

                // Close progress
                if (progressFragment != null && progressFragment.isAdded()) {
                    progressFragment.dismiss();
                }

                // The union lists each patient once, even one changed in several ways. The sets
                // are cleared only after the listener has been told.
                if (listener != null) {
                    HashSet<Integer> changedIndices = new HashSet<>();
                    changedIndices.addAll(colorChangedIds);
                    changedIndices.addAll(imageChangedIds);
                    changedIndices.addAll(nicknameChangedIds);

                    listener.onChangesSaved(changedIndices);
                    colorChangedIds.clear();
                    nicknameChangedIds.clear();
                    imageChangedIds.clear();
                }

                // After a successful save the activity finishes whether or not a listener was
                // present.
                getActivity().finish();
            } else {
                // Close progress
                if (progressFragment != null && progressFragment.isAdded()) {
                    progressFragment.dismiss();
                }

                // On failure the change sets are kept, so hasUnsavedChanges stays true and a retry
                // sends every change again, including ones that succeeded.
                displayOkAlertForFragment(R.string.wp_fragment_personalize_alert_save_failure, 0, false);
            }
        }
    }

    /**
     * Submits the pending changes; the activity finishes once all of them succeed
     */
    private void saveChanges() {
        // State is reset before any request starts, so a result from an earlier attempt cannot
        // count toward this one.
        saveFailed = false;
        // Example: patient 0 changed color and nickname and patient 1 changed photo, giving 1 + 1
        // + 1 = 3 expected callbacks.
        pendingSaveCount = colorChangedIds.size() + nicknameChangedIds.size() + imageChangedIds.size();
        completedSaveCount.set(0);

        // With nothing pending the activity closes at once: no progress dialog is shown and the
        // listener is not called.
        if(pendingSaveCount == 0) {
            getActivity().finish();
            return;
        } else {
            showProgressDialog();
        }

        // One callback object serves every request of its kind, and each success or failure counts
        // once toward the total.
        PersonalizeHelper.PhotoCallback photoCallback = new PersonalizeHelper.PhotoCallback() {

            @Override
            public void onSucceeded() {
                onSaveCompleted();
            }

            @Override
            public void onFailed() {
                saveFailed = true;
                onSaveCompleted();
            }
        };

        // Photos are sent from newImages by patient index. The URI may be Uri.EMPTY when delete
        // was chosen, and the helper receives it unchanged.
        for (int patNdx : imageChangedIds) {
            PatientAccess account = SessionStore.getAccount(patNdx);
            Uri newImage = newImages[patNdx];
            PersonalizeHelper.setPatientPhoto(getContext(), account, newImage, photoCallback);
        }

        PersonalizeHelper.NameCallback nicknameCallback = new PersonalizeHelper.NameCallback() {
            @Override
            public void onSucceeded() {
                onSaveCompleted();
            }

            @Override
            public void onFailed() {
                saveFailed = true;
                onSaveCompleted();
            }
        };

        // The sent name is the trimmed field text, or the shortened patient name when the field is
        // blank (see getNicknameText).
        for (int patNdx : nicknameChangedIds) {
            PatientAccess account = SessionStore.getAccount(patNdx);
            String nickname = getNicknameText(patNdx);
            PersonalizeHelper.setPatientDisplayName(account, nickname, nicknameCallback);
        }

        PersonalizeHelper.ColorCallback colorCallback = new PersonalizeHelper.ColorCallback() {

            @Override
            public void onSucceeded() {
                onSaveCompleted();
            }

            @Override
            public void onFailed() {
                saveFailed = true;
                onSaveCompleted();
            }
        };

        for (int patNdx : colorChangedIds) {
            PatientAccess account = SessionStore.getAccount(patNdx);
            // The resolved color value is sent, not the swatch position.
            int curColor = ViewUtil.getPortraitColorAt(getContext(), colorIndices[patNdx]);
            PersonalizeHelper.setPatientColor(account, curColor, colorCallback);
        }
    }

    @NonNull
    private CharSequence[] getPhotoMenuItems() {
        // Entries always keep the order take, choose, delete, with any missing entry left out. For
        // example, no camera plus an existing photo gives [choose, delete], so position 1 means
        // delete.
        if (hasPhotoSource) {
            return
                    hasExistingPhoto
                            ? new CharSequence[]{takePhotoLabel, choosePhotoLabel, deletePhotoLabel}
                            : new CharSequence[]{takePhotoLabel, choosePhotoLabel};
        } else {
            return
                    hasExistingPhoto
                            ? new CharSequence[]{choosePhotoLabel, deletePhotoLabel}
                            : new CharSequence[]{choosePhotoLabel};
        }
    }

    private void showProgressDialog() {
        // Built once and reused for later saves. It cannot be cancelled, so the user cannot
        // dismiss it while callbacks are still pending.
        if (progressFragment == null) {
            progressFragment = BuilderDialogFragment.newInstance();
            LoadingDialog2 loadingDialog = new LoadingDialog2(getContext());
            loadingDialog.setCancelable(false);
            progressFragment.setBuilder(loadingDialog);
        }

        // The tag matches restoreState's lookup, and onSaveInstanceState records whether this
        // dialog is added so onStart can show it again.
        progressFragment.show(getActivity().getSupportFragmentManager(), ".springboard.PersonalizeFragment#_progressFragment");
    }

    private void setColorUnselected(ImageView colorView, @ColorInt int unselectedColor) {
        // The unselected frame is tinted with the swatch's own color, so each swatch keeps its
        // color whether selected or not.
        Drawable unselectedDrawable = CompatUtils.getDrawableCompat(getContext(), R.drawable.wp_fragment_personalize_item_color_unselected);
        unselectedDrawable = ViewUtil.tintDrawableWithLayers(unselectedDrawable, unselectedColor);
        colorView.setImageDrawable(unselectedDrawable);
        colorView.setSelected(false);

        // The contract animation uses fill-after, so the swatch stays in its end state after the
        // animation.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.wp_contract);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        colorView.setAnimation(anim);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Rebuild the menu entries in the order they were shown
        CharSequence[] photoMenuItems = getPhotoMenuItems();

        // Non-negative values index the photo menu. Android's BUTTON_POSITIVE and BUTTON_NEGATIVE
        // are negative, so they reach only the save-prompt branches started by
        // confirmDiscardChanges.
        if ((which >= 0) && (which < photoMenuItems.length)) {
            String curLabel = photoMenuItems[which].toString();
            if (curLabel.equals(takePhotoLabel)) // Take photo
            {
                // The camera writes to external storage, so a storage that is not mounted shows an
                // alert instead of asking for permissions.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // Permissions can be requested only through a MyChartActivity host; with any
                    // other host the choice does nothing.
                    if (getActivity() instanceof MyChartActivity) {
                        String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        PermissionHelper.requestPermissions((MyChartActivity)getActivity(),
                                permissions,
                                PermissionHelper.RationaleMode.SHOW_IF_NEVER_ASK_AGAIN,
                                R.string.wp_permissions_photo_error_title,
                                R.string.wp_permissions_photo_take_error_message,
                                photoCameraCallback);
                    }
                } else {
                    displayOkAlertForFragment(R.string.wp_titldemychartactivity_nosdcard, 0, false);
                }
            } else if (curLabel.equals(choosePhotoLabel)) // Choose photo
            {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    if (getActivity() instanceof MyChartActivity) {
                        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        PermissionHelper.requestPermissions((MyChartActivity)getActivity(),
                                permissions,
                                PermissionHelper.RationaleMode.SHOW_IF_NEVER_ASK_AGAIN,
                                R.string.wp_permissions_photo_error_title,
                                R.string.wp_permissions_photo_pick_error_message,
                                photoPickCallback);
                    }
                } else {
                    displayOkAlertForFragment(R.string.wp_titldemychartactivity_nosdcard, 0, false);
                }
            } else if (curLabel.equals(deletePhotoLabel)) // Delete photo
            {
                // Uri.EMPTY is recorded as the pending photo, so deleting counts as an image
                // change like any new photo.
                setPatientImage(Uri.EMPTY);
            }
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            // The save prompt's positive button runs a normal save, which finishes the activity
            // only after every request succeeds.
            finishAfterSave = true;
            saveChanges();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            // abandon changes (and finish activity)
            getActivity().finish();
        }

        // Reached by every branch, so the menu or prompt always closes after a choice.
        dialogInterface.dismiss();
    }

    /**
     * Runs once camera and storage permissions are settled. A grant creates the target file and
     * opens the camera; denial and dismissal do nothing.
     */
    private PermissionHelper.PermissionCallback photoCameraCallback = new PermissionHelper.PermissionCallback() {
        @Override
        public void onGranted() {
            // The file is created before launch so the camera can write straight into it.
            final ExternalFile ef = new ExternalFile(ExternalFile.StorageType.PERMANENT, "jpg");
            if (!ef.isAvailable()) {
                Toast.makeText(getContext(), R.string.wp_generic_toast_extstoragenotavailable, Toast.LENGTH_SHORT).show();
                return;
            }

            Uri uri = ef.getContentUri(getContext());
            String uriString = uri.toString();

            // The file goes into the map and its URI string is kept in preferences. Both are
            // needed: onPostLoginActivityResult reads the key when the camera returns and looks
            // the file up in the map.
            tempFileMap.put(uriString, ef);
            // Save the uri for later retrieval
            PreferenceStore.putString("usericonlocation", uriString);
            Intent cameraIntent = FileIntentFactory.createCameraIntent(uri);
            startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
        }

        @Override
        public void onDenied() {}

        @Override
        public void onDismissed() {}

        // When a rationale is requested, the same request is issued again with this same callback.
        @Override
        public void onRationaleRequested() {
            if (getActivity() instanceof MyChartActivity) {
                String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
                PermissionHelper.requestPermissions((MyChartActivity)getActivity(),
                        permissions,
                        PermissionHelper.RationaleMode.SHOW_IF_NEVER_ASK_AGAIN,
                        R.string.wp_permissions_photo_error_title,
                        R.string.wp_permissions_photo_take_error_message,
                        photoCameraCallback);
            }
        }
    };

    /**
     * Handles the gallery pick, which needs only the storage permission. A grant opens the picker,
     * whose result comes back as REQUEST_PICK_PHOTO.
     */
    private PermissionHelper.PermissionCallback photoPickCallback = new PermissionHelper.PermissionCallback() {
        @Override
        public void onGranted() {
            Intent galleryIntent = FileIntentFactory.createPickIntent();
            startActivityForResult(galleryIntent, REQUEST_PICK_PHOTO);
        }

        @Override
        public void onDenied() {}

        @Override
        public void onDismissed() {}

        @Override
        public void onRationaleRequested() {
            if (getActivity() instanceof MyChartActivity) {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                PermissionHelper.requestPermissions((MyChartActivity)getActivity(),
                        permissions,
                        PermissionHelper.RationaleMode.SHOW_IF_NEVER_ASK_AGAIN,
                        R.string.wp_permissions_photo_error_title,
                        R.string.wp_permissions_photo_pick_error_message,
                        photoPickCallback);
            }
        }
    };

    private void setPatientImage(Uri imageUri) {
        // Shows the given image for the selected patient and marks the patient's image as changed.
        Bitmap photoBitmap = TextViewUtils.loadBitmap(getContext(), imageUri);
        // Updates the card at the selected patient's index, using the same position rule as
        // onColorClick.
        PersonalizeItemHolder holder = PersonalizeItemHolder.getHolder((CardView)patientContainer.getChildAt(selectedPatient.getPatientIndex()));

        // Uses the patient's current, possibly unsaved, color so the new avatar matches the
        // selected swatch.
        int colorVal = ViewUtil.getPortraitColorAt(getContext(), colorIndices[selectedPatient.getPatientIndex()]);
        Drawable photoDrawable = ViewUtil.createAvatar(getContext(), photoBitmap, colorVal, selectedPatient.getNickname());
        holder.photoView.setImageDrawable(photoDrawable);
        // Switches between the add and edit buttons depending on whether a bitmap was loaded.
        updatePhotoVisibility(holder, photoBitmap);

        if (!imageChangedIds.contains(selectedPatient.getPatientIndex())) {
            imageChangedIds.add(selectedPatient.getPatientIndex());
        }

        // Stored last. getPatientPhoto, addPatientView and saveChanges all read this entry.
        newImages[selectedPatient.getPatientIndex()] = imageUri;
    }

    @NonNull
    private String getNicknameText(int index) {
        // Field text with surrounding spaces trimmed, so text of only spaces counts as empty.
        String nickname = PersonalizeItemHolder.getHolder(patientContainer.getChildAt(index)).nicknameView.getText().toString().trim();

        if (nickname.isEmpty()) {
            // If the actual nickname is still empty, make nickname the patient name if possible
            nickname = PersonalizeItemHolder.getHolder(patientContainer.getChildAt(index)).patientNameView.getText().toString().trim();

            // The 20-character limit matches the LengthFilter on the nickname field. For example,
            // a 25-character name whose 20th character is a space is cut to 20 characters and then
            // trimmed to 19.
            if (nickname.length() > 20) {
                nickname = nickname.substring(0, 20).trim();
            }
        }

        return nickname;
    }

    /**
     * @see Fragment#onCreateOptionsMenu(Menu, MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Inflate the menu
        menuInflater.inflate(R.menu.wp_personalize, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Checks for unsaved changes, prompts to save if there are any
     */
    public boolean confirmDiscardChanges() {
        // Returns true when the caller may leave now. False means a save/discard prompt is showing
        // and onClick will either save or finish the activity.
        if (hasUnsavedChanges()) {
            // There are changes- prompt to save
            AlertDialog.Builder patientAdapterAlert = new AlertDialog.Builder(getContext());
            patientAdapterAlert.setMessage(R.string.wp_fragment_personalize_alert_save_body)
                    .setPositiveButton(R.string.wp_fragment_personalize_alert_save_save, this)
                    .setNegativeButton(R.string.wp_fragment_personalize_alert_save_discard, this);
            BuilderDialogFragment switchPatientDialogFragment = BuilderDialogFragment.newInstance();
            switchPatientDialogFragment.setBuilder(patientAdapterAlert);
            switchPatientDialogFragment.show(getActivity().getSupportFragmentManager(), ".springboard.PersonalizeFragment#saveDialog");
            return false;
        } else {
            // No changes- ok to proceed
            return true;
        }
    }

    /**
     * Whether or not there are unsaved changes
     */
    public boolean hasUnsavedChanges() {
        return !colorChangedIds.isEmpty() || !imageChangedIds.isEmpty() || !nicknameChangedIds.isEmpty();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the options menu so onCreateOptionsMenu can add the save item.
        setHasOptionsMenu(true);
        // Reset first so the flag is true only when the saved bundle says so.
        isDialogShown = false;
        restoreState(savedInstanceState);
    }

    private void restoreState(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restore branch: every value comes from the bundle keys written in
            // onSaveInstanceState.
            isDialogShown = savedInstanceState.getBoolean(".springboard.PersonalizeFragment#_isDialogAdded");
            isProgressShown = savedInstanceState.getBoolean(".springboard.PersonalizeFragment#_isProgressAdded");

            selectedPatient = savedInstanceState.getParcelable(".springboard.PersonalizeFragment#_selectedPt");

            colorChangedIds.clear();
            imageChangedIds.clear();
            nicknameChangedIds.clear();
            colorChangedIds.addAll(savedInstanceState.getIntegerArrayList(".springboard.PersonalizeFragment#_ptNdxChangedColor"));
            nicknameChangedIds.addAll(savedInstanceState.getIntegerArrayList(".springboard.PersonalizeFragment#_ptNdxChangedNickname"));
            imageChangedIds.addAll(savedInstanceState.getIntegerArrayList(".springboard.PersonalizeFragment#_ptNdxChangedImage"));

            patientAccessList = savedInstanceState.getParcelableArrayList(".springboard.PersonalizeFragment#_patientAccessList");
            // getParcelableArray returns Parcelable[], so the elements are copied into a new Uri[]
            // instead of casting the array.
            Parcelable[] images = savedInstanceState.getParcelableArray(".springboard.PersonalizeFragment#_newImages");
            if(images != null) {
                newImages = new Uri[images.length];
                System.arraycopy(images, 0, newImages, 0, images.length);
            } else {
                // With no saved array, a fresh one is made with no pending photos.
                newImages = new Uri[SessionStore.getAccountCount()];
            }

            nicknameIds = savedInstanceState.getIntArray(".springboard.PersonalizeFragment#_nicknameIds");
            colorIndices = savedInstanceState.getIntArray(".springboard.PersonalizeFragment#_colorIndices");
            finishAfterSave = savedInstanceState.getBoolean(".springboard.PersonalizeFragment#_isFinishAfterSave");
        } else {
            // Fresh start: nothing pending, nickname IDs are 0 (not yet generated), and each color
            // index comes from the account's current resolved color.
            patientAccessList = new ArrayList<PatientAccess>(SessionStore.getAccounts());

            newImages = new Uri[SessionStore.getAccountCount()];

            nicknameIds = new int[SessionStore.getAccountCount()];
            Arrays.fill(nicknameIds, 0);

            colorIndices = new int[SessionStore.getAccountCount()];
            for (PatientAccess account : SessionStore.getAccounts()) {
                int curSessionColor = ViewUtil.resolveColor(getContext(), account.getAccountId());
                colorIndices[account.getPatientIndex()] = ViewUtil.indexOfColor(getContext(), curSessionColor);
            }
        }

        // Recomputed on every creation rather than restored, because it depends only on the
        // device.
        hasPhotoSource = DeviceUtils.isCameraAvailable(getContext()) && DeviceUtils.isImageCaptureSupported();

        takePhotoLabel = getString(R.string.wp_titledmychartactivity_iconmenuphoto);
        choosePhotoLabel = getString(R.string.wp_titledmychartactivity_iconmenuchoose);
        deletePhotoLabel = getString(R.string.wp_fragment_patientinfo_deletephoto);

        // Looks up dialog fragments that may already exist under their tags, so onStart can show
        // them again.
        dialogFragment = (BuilderDialogFragment) getChildFragmentManager().findFragmentByTag(
                ".springboard.PersonalizeFragment#_dialogFragment");
        progressFragment = (BuilderDialogFragment) getChildFragmentManager().findFragmentByTag(
                ".springboard.PersonalizeFragment#_progressFragment");
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_personalize_fragment, container, false);
        patientContainer = (LinearLayout) root.findViewById(R.id.wp_fragment_personalize_container);

        // The screen background and, below, the text colors use colors provided by SessionStore.
        root.findViewById(R.id.wp_fragment_personalize_root).setBackgroundColor(SessionStore.getServerColor6());

        // One card per account, appended in list order. Other methods treat a card's position as
        // the patient index.
        for (PatientAccess account : patientAccessList) {
            addPatientView(patientContainer, inflater, account);
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Shows a dialog again if it was showing when state was last saved but is not added now.
        if (dialogFragment != null && isDialogShown && !dialogFragment.isAdded()) {
            dialogFragment.show(getActivity().getSupportFragmentManager(), ".springboard.PersonalizeFragment#_dialogFragment");
        }

        if (progressFragment != null && isProgressShown && !progressFragment.isAdded()) {
            progressFragment.show(getActivity().getSupportFragmentManager(), ".springboard.PersonalizeFragment#_progressFragment");
        }
    }

    private void addPatientView(LinearLayout patientContainer, final LayoutInflater inflater, final PatientAccess account) {
        CardView patientItem = (CardView) inflater.inflate(R.layout.wp_personalize_item_fragment, patientContainer, false);

        PersonalizeItemHolder holder = PersonalizeItemHolder.getHolder(patientItem);

        // Assign a stable ID to the nickname view, generating one the first time
        int curNicknameId = nicknameIds[account.getPatientIndex()];
        if (curNicknameId == 0) {
            curNicknameId = CompatUtils.newViewId(getActivity());
        }


        holder.nicknameView.setId(curNicknameId);
        nicknameIds[account.getPatientIndex()] = curNicknameId;

        // Set nickname filter and the text view
        holder.nicknameView.setFilters(new InputFilter[] { new CharacterSetInputFilter(getContext()), new InputFilter.LengthFilter(20) });
        // Nicknames can be edited only when preferences are editable. Otherwise the field is
        // hidden and the watcher never adds patients to nicknameChangedIds.
        if(PersonalizeHelper.canEditPreferences()) {
            holder.nicknameView.setVisibility(View.VISIBLE);

            // The text is set before the watcher is attached, so the initial value does not count
            // as an edit.
            holder.nicknameView.setText(account.getNickname());
            holder.nicknameView.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // No action
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // No action
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Any edit marks the patient as changed, even one that puts the text back to
                    // what it was.
                    nicknameChangedIds.add(account.getPatientIndex());
                }
            });
        } else {
            holder.nicknameView.setVisibility(View.GONE);
        }

        holder.patientNameView.setText(account.getName());
        holder.patientNameView.setTextColor(SessionStore.getServerColor8());

        // Show proxy message if this pt is self-proxy
        String proxyText = getRefusalMessage(account);
        if (!StringUtils.isNullOrWhiteSpace(proxyText)) {
            holder.proxyMessageView.setVisibility(View.VISIBLE);
            holder.proxyMessageView.setText(proxyText);
            holder.proxyMessageView.setTextColor(SessionStore.getServerColor8());
        } else {
            holder.proxyMessageView.setVisibility(View.GONE);
        }

        holder.editButton.setTextColor(SessionStore.getServerColor8());

        Bitmap photo;
        // A pending photo takes priority over the default photo for this patient index.
        if (newImages[account.getPatientIndex()] != null) {
            Uri newPhotoUri = newImages[account.getPatientIndex()];
            photo = TextViewUtils.loadBitmap(getContext(), newPhotoUri);
        } else {
            photo = TextViewUtils.loadDefaultPhoto(getContext(), account.getPatientIndex());
        }

        int colorVal = ViewUtil.getPortraitColorAt(getContext(), colorIndices[account.getPatientIndex()]);
        AvatarDrawable photoDrawable = ViewUtil.createAvatar(getContext(), photo, colorVal, account.getNickname());
        holder.photoView.setImageDrawable(photoDrawable);
        // The bitmap is taken from the avatar drawable, so the add or edit choice matches what the
        // card actually shows.
        updatePhotoVisibility(holder, photoDrawable.getBitmap());
        holder.addButton.setOnClickListener(this);
        holder.editButton.setOnClickListener(this);

        holder.nicknameView.clearFocus();

        // Both photo buttons carry the account so onPhotoButtonClick can set selectedPatient.
        holder.addButton.setTag(R.id.wp_key_tag_patient, account);
        holder.editButton.setTag(R.id.wp_key_tag_patient, account);

        setupColorOptions(holder, inflater, account);

        // Accounts in ACTIVEWARN status show a warning with the access end date from
        // getTillDateText.
        if(account.getStatus() == AccessStatus.ACTIVEWARN) {
            holder.warningLayout.setVisibility(View.VISIBLE);
            String expirationContext = getContext().getString(R.string.wp_fragment_personalize_patient_access, account.getTillDateText(getContext()));
            holder.expiresTextView.setText(expirationContext);
        } else {
            holder.warningLayout.setVisibility(View.GONE);
        }

        // Appended last, so the order of calls sets the card's position in the container.
        patientContainer.addView(patientItem);
    }

    private void setupColorOptions(PersonalizeItemHolder holder, LayoutInflater inflater, PatientAccess account) {
        // Number of entries in the portrait color resource. It is also used as the total in each
        // swatch's accessibility label.
        int numOptions = ViewUtil.getPortraitColors(getContext()).length();

        // With a single option there is nothing to choose, so both the grid and its label are
        // hidden.
        if (numOptions == 1) {
            // There is only one color option, don't show the color choices
            holder.colorGrid.setVisibility(View.GONE);
            holder.colorLabelView.setVisibility(View.GONE);
        } else {
            holder.colorGrid.setItemWidth(Math.round(getResources().getDimension(R.dimen.wp_personalize_button_size)));

            TypedArray colors = ViewUtil.getPortraitColors(getContext());

            List<Integer> colorList = new ArrayList<Integer>(numOptions);
            for (int i = 0; i < numOptions; i++) {
                // getColor returns 0 for a missing entry, and zero values are skipped. colorCount
                // therefore counts only swatches actually added.
                int curColor = colors.getColor(i, 0);

                if (curColor != 0) {
                    colorList.add(curColor);
                }
            }

            int colorIndex = colorIndices[account.getPatientIndex()];

            int colorCount = 0;
            for (int color : colorList) {
                ImageView colorView = (ImageView) inflater.inflate(R.layout.wp_personalize_item_color_fragment, holder.colorGrid, false);

                colorView.setTag(R.id.wp_key_tag_patient, account);
                colorView.setTag(R.id.wp_key_tag_colorindex, colorCount);

                colorView.setOnClickListener(this);

                // Accessibility label of the form "n of m": n is 1-based and m is numOptions.
                colorView.setContentDescription(getContext().getString(R.string.wp_fragment_personalize_colornofm, colorCount + 1, numOptions));

                // The swatch whose position equals the saved color index is drawn as selected; all
                // others are drawn unselected.
                if (colorCount == colorIndex) {
                    setColorSelected(colorView, color);
                } else {
                    setColorUnselected(colorView, color);
                }

                holder.colorGrid.addView(colorView);
                colorCount++;
            }
        }
    }

    private void setColorSelected(ImageView colorView, @ColorInt int selectedColor) {
        Drawable selectedDrawable = CompatUtils.getDrawableCompat(getContext(), R.drawable.wp_fragment_personalize_item_color_selected);
        selectedDrawable = ViewUtil.tintDrawableWithLayers(selectedDrawable, selectedColor);
        colorView.setSelected(true);
        colorView.setImageDrawable(selectedDrawable);

        // The expand animation keeps its end state and overshoots with tension 4, so the selected
        // swatch briefly grows past its final size.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.wp_expand);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        Interpolator interpolator = new OvershootInterpolator(4f);
        anim.setInterpolator(interpolator);
        colorView.startAnimation(anim);
    }

    private void updatePhotoVisibility(PersonalizeItemHolder holder, Bitmap patientPhoto) {
        // Photo editing is allowed when the current patient has the PHOTOUPLOAD feature or when
        // SessionStore reports no provider photos.
        boolean hasPhotoUpload = SessionStore.accountHasFeature("PHOTOUPLOAD", SessionStore.getCurrentPatient());
        boolean isClientPhotosEnabled = hasPhotoUpload || !SessionStore.hasProviderPhotos();
        // No bitmap means the add button is the one to show, and the avatar is dimmed to 0.75
        // alpha.
        boolean isPhotoButtonVisible = patientPhoto == null;
        float alpha = isPhotoButtonVisible ? 0.75f : 1f;
        // Example: editing allowed and a photo present shows edit and hides add; editing allowed
        // and no photo shows add; editing not allowed hides both.
        int editVisibility = isClientPhotosEnabled && !isPhotoButtonVisible ? View.VISIBLE : View.GONE;
        int addVisibility = isClientPhotosEnabled && isPhotoButtonVisible ? View.VISIBLE : View.GONE;
        holder.photoView.setAlpha(alpha);
        holder.editButton.setVisibility(editVisibility);
        holder.addButton.setVisibility(addVisibility);
    }

    private String getRefusalMessage(PatientAccess account) {
        // Returns an empty string for a null account or one without allowed service areas;
        // otherwise a message built from the account's access label.
        if (account != null && account.hasAllowedServiceAreas()) {
            String patientName = TextViewUtils.getAccessLabel(getContext(), account);
            return getContext().getString(R.string.wp_fragment_personalize_item_refusalmessage, patientName);
        }
        return "";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records whether each dialog is added right now, so that restoreState and onStart show
        // only the ones that were open.
        outState.putBoolean(".springboard.PersonalizeFragment#_isDialogAdded", dialogFragment != null
                && dialogFragment.isAdded());

        outState.putBoolean(".springboard.PersonalizeFragment#_isProgressAdded", progressFragment != null
                && progressFragment.isAdded());

        outState.putParcelable(".springboard.PersonalizeFragment#_selectedPt", selectedPatient);
        outState.putIntegerArrayList(".springboard.PersonalizeFragment#_ptNdxChangedColor", new ArrayList<Integer>(colorChangedIds));
        outState.putIntegerArrayList(".springboard.PersonalizeFragment#_ptNdxChangedImage", new ArrayList<Integer>(imageChangedIds));
        outState.putIntegerArrayList(".springboard.PersonalizeFragment#_ptNdxChangedNickname", new ArrayList<Integer>(nicknameChangedIds));
        outState.putParcelableArrayList(".springboard.PersonalizeFragment#_patientAccessList", patientAccessList);
        // Entries may be null, meaning no pending photo for that patient index.
        outState.putParcelableArray(".springboard.PersonalizeFragment#_newImages", newImages);
        outState.putIntArray(".springboard.PersonalizeFragment#_nicknameIds", nicknameIds);
        outState.putIntArray(".springboard.PersonalizeFragment#_colorIndices", colorIndices);
        outState.putBoolean(".springboard.PersonalizeFragment#_isFinishAfterSave", finishAfterSave);
    }

    /**
     * Caches the views of one patient card so repeated lookups by card position skip findViewById.
     */
    private static class PersonalizeItemHolder {
        private final ImageView photoView;
        private final View addButton;
        private final Button editButton;
        private final TextView nicknameView;
        private final TextView patientNameView;
        private final TextView proxyMessageView;
        private final SmartGridLayout colorGrid;
        private final TextView colorLabelView;
        private final RelativeLayout warningLayout;
        private final TextView expiresTextView;

        private PersonalizeItemHolder(View view) {
            photoView = view.findViewById(R.id.wp_fragment_personalize_item_ptphoto);
            addButton = view.findViewById(R.id.wp_fragment_personalize_item_btnadd);
            editButton = view.findViewById(R.id.wp_fragment_personalize_item_btnedit);
            nicknameView = view.findViewById(R.id.wp_fragment_personalize_item_nickname);
            patientNameView = view.findViewById(R.id.wp_fragment_personalize_item_patientname);
            proxyMessageView = view.findViewById(R.id.wp_fragment_personalize_item_selfproxymessage);
            colorGrid = view.findViewById(R.id.wp_fragment_personalize_item_colors);
            colorLabelView = view.findViewById(R.id.wp_fragment_personalize_item_colorlabel);
            warningLayout = view.findViewById(R.id.wp_patient_access_warning);
            expiresTextView = view.findViewById(R.id.wp_patient_access_expires_text);
        }

        /**
         * The holder is stored in the card's tag under wp_key_tag_viewholder. The first call
         * builds it and later calls reuse it.
         */
        private static PersonalizeItemHolder getHolder(View view) {
            PersonalizeItemHolder holder = (PersonalizeItemHolder) view.getTag(R.id.wp_key_tag_viewholder);
            if (holder == null) {
                holder = new PersonalizeItemHolder(view);
                view.setTag(R.id.wp_key_tag_viewholder, holder);
            }
            return holder;
        }
    }

    /**
     * Implemented by the host activity; onAttach enforces this. It receives the union of patient
     * indices changed by a successful save.
     */
    public interface PersonalizeListener {
        void onChangesSaved(HashSet<Integer> changedAccounts);
    }
}
