package epic.mychart.android.library.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.utilities.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu of attachment sources. The host activity must implement AttachmentHost. Choosing an item
 * requests the needed permissions and passes along the host's handler for that item.
 */
public class AttachmentDialogFragment extends DialogFragment {
    /**
     * Maps each menu position to its attachment type. There are five slots, one for each option
     * that can be offered. Slots that no option fills stay None.
     */
    private final AttachmentType[] allowedTypes = new AttachmentType[] { AttachmentType.None, AttachmentType.None, AttachmentType.None, AttachmentType.None, AttachmentType.None };
    
    /**
     * Set in onAttach, which throws unless the context is an AttachmentHost, so it is non-null
     * while attached.
     */
    private AttachmentHost host;

    /**
     * The flags go into the arguments so a fragment rebuilt by the framework still knows them. The
     * "canCapture" key is read back as hasCamera.
     */
    public static AttachmentDialogFragment newInstance(boolean allowCapture, boolean allowImage, boolean allowVideo, boolean allowFile) {
        AttachmentDialogFragment fragment = new AttachmentDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("canCapture", allowCapture);
        args.putBoolean("allowImage", allowImage);
        args.putBoolean("allowVideo", allowVideo);
        args.putBoolean("allowFile", allowFile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Allow for the host context to be set.
        if (context instanceof AttachmentHost) {
            // Held until onDetach. The item clicks and onCancel call it without a null check.
            this.host = (AttachmentHost) context;
        } else {
            // Throw an exception to indicate that the host context does not implement the needed interface.
            throw new ClassCastException(context.toString() + " must implement " + AttachmentHost.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clean up by unassigning the host context. This will occur when the fragment is
        // being replaced, the host activity is terminating, or the device is being rotated.
        if (this.host != null) {
            this.host = null;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments exist only when the fragment was built with newInstance. Any flag that is
        // absent reads as false.
        boolean hasCamera = getArguments().getBoolean("canCapture", false);
        boolean allowImage = getArguments().getBoolean("allowImage", false);
        boolean allowVideo = getArguments().getBoolean("allowVideo", false);
        boolean allowFile = getArguments().getBoolean("allowFile", false);

        // Next free slot in allowedTypes. Options are added in a fixed order: take photo, choose
        // photo, take video, choose video, choose file. With every flag true they land at
        // positions 0 to 4. With only allowImage true, choose photo is at 0.
        int current = 0;

        // Generate the array of options to display based on the arguments given.
        List<CharSequence> optionsList = new ArrayList<>();

        // Add available capture options.
        if (hasCamera && allowImage) {
            // A capture option appears only when capture is allowed and the matching media type is
            // allowed too.
            optionsList.add(getString(R.string.wp_attach_addmenuphoto));
            this.allowedTypes[current++] = AttachmentType.ImageTake;
        }

        // Add available pick options.
        if (allowImage) {
            optionsList.add(getString(R.string.wp_attach_addmenuchoosephoto));
            this.allowedTypes[current++] = AttachmentType.ImagePick;
        }

        // Add available capture options.
        if (hasCamera && allowVideo) {
            optionsList.add(getString(R.string.wp_attach_addmenuvideo));
            this.allowedTypes[current++] = AttachmentType.VideoTake;
        }

        // Add available pick options.
        if (allowVideo) {
            optionsList.add(getString(R.string.wp_attach_addmenuchoosevideo));
            this.allowedTypes[current++] = AttachmentType.VideoPick;
        }

        // Add available pick options.
        if (allowFile) {
            optionsList.add(getString(R.string.wp_attach_addmenuchooserdocument));
            // Choose file is always added last, so its slot is the current position.
            this.allowedTypes[current] = AttachmentType.FilePick;
        }

        // Find the options and put them in an array form.
        final CharSequence[] options = optionsList.toArray(new CharSequence[optionsList.size()]);

        // Create a new builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set the title.
        builder.setTitle(R.string.wp_attach_addmenutitle);

        // Set the options.
        builder.setItems(options, new DialogInterface.OnClickListener() {
            // The setItems list and allowedTypes are filled in the same order, so which indexes
            // both. A None slot matches no case and nothing happens.
            public void onClick(DialogInterface dialog, int which) {
                // Handle clicks of items by what's allowed.
                switch (allowedTypes[which]) {
                    // Each case passes the host's handler. By the AttachmentHost contract, that
                    // handler runs once the permissions are granted.
                    case ImageTake:
                        // When taking an image, request permission for the camera and storage access.
                        PermissionHelper.requestPermissions((MyChartActivity) getActivity(),
                                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PermissionHelper.RationaleMode.SHOW_IF_NEVER_ASK_AGAIN,
                                R.string.wp_permissions_photo_error_title,
                                R.string.wp_permissions_photo_take_error_message,
                                host.getImageTakeHandler());

                        break;
                    case ImagePick:
                        // When choosing an image, request permission for storage access.
                        PermissionHelper.requestPermissions((MyChartActivity) getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PermissionHelper.RationaleMode.SHOW_IF_NEVER_ASK_AGAIN,
                                R.string.wp_permissions_photo_select_error_title,
                                R.string.wp_permissions_photo_select_error_message,
                                host.getImagePickHandler());

                        break;
                    case VideoTake:
                        // When taking a video, request permission for the camera and storage access.
                        PermissionHelper.requestPermissions((MyChartActivity) getActivity(),
                                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PermissionHelper.RationaleMode.SHOW_IF_NEVER_ASK_AGAIN,
                                R.string.wp_permissions_video_error_title,
                                R.string.wp_permissions_video_error_message,
                                host.getVideoTakeHandler());

                        break;
                    case VideoPick:
                        // When choosing a video, request permission for storage access.
                        PermissionHelper.requestPermissions((MyChartActivity) getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PermissionHelper.RationaleMode.SHOW_IF_NEVER_ASK_AGAIN,
                                R.string.wp_permissions_video_select_error_title,
                                R.string.wp_permissions_video_select_error_message,
                                host.getVideoPickHandler());

                        break;
                    case FilePick:
                        // When choosing a file, request permission for storage access.
                        PermissionHelper.requestPermissions((MyChartActivity) getActivity(),
                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                PermissionHelper.RationaleMode.SHOW_IF_NEVER_ASK_AGAIN,
                                R.string.wp_permissions_file_select_error_title,
                                R.string.wp_permissions_file_select_error_message,
                                host.getFilePickHandler());

                        break;
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // An item click dismisses the dialog rather than cancelling it, so this callback fires
        // only when the menu is backed out of without a choice.
        super.onCancel(dialog);

        // Let the host know that the attachment menu was cancelled.
        this.host.onAttachmentCancelled();
    }

    /**
     * The type of attachment being handled by the menu.
     */
    public enum AttachmentType {
        /**
         * None marks a slot in allowedTypes that no menu option has filled.
         */
        ImagePick,
        ImageTake,
        VideoPick,
        VideoTake,
        FilePick,
        None
    }

    /**
     * The interface for a host of the attachment dialog.
     */
    public interface AttachmentHost {
        /**
         * Returns a handler to be invoked when access permissions for taking an image are granted.
         * @return PermissionCallback
         */
        PermissionHelper.PermissionCallback getImageTakeHandler();

        /**
         * Returns a handler to be invoked when access permissions for taking a video are granted.
         * @return PermissionCallback
         */
        PermissionHelper.PermissionCallback getVideoTakeHandler();

        /**
         * Returns a handler to be invoked when access permissions for picking an image are granted.
         * @return PermissionCallback
         */
        PermissionHelper.PermissionCallback getImagePickHandler();

        /**
         * Returns a handler to be invoked when access permissions for picking a video are granted.
         * @return PermissionCallback
         */
        PermissionHelper.PermissionCallback getVideoPickHandler();

        /**
         * Returns a handler to be invoked when access permissions for picking a file are granted.
         * @return PermissionCallback
         */
        PermissionHelper.PermissionCallback getFilePickHandler();

        /**
         * Invoked when the attachment menu has been cancelled.
         */
        void onAttachmentCancelled();
    }
}
