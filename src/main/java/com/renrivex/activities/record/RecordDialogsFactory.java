/*
 * Builds the AlertDialogs used on record screens. They cover editing a record's text or its title
 * and place, choosing a share mode, confirming video sharing or a repeat speech-to-text
 * conversion, and showing file details. Each builder wires its buttons to Runnables passed in by
 * the caller. The edit dialogs write field values back through FeedRecord save methods before
 * running the callback. The nested view holder fills the edit-post layout from a record, picking
 * a thumbnail or a type-based placeholder avatar; callers create it, bind it and pass it to
 * getEditPostDialog.
 */
package com.renrivex.activities.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.renrivex.R;
import com.renrivex.models.records.FeedRecord;
import com.renrivex.util.TimeFormatUtil;

/**
 * Static-only factory; the private constructor blocks instances. Layouts are inflated with no
 * parent because the dialog supplies one.
 */
@SuppressLint("InflateParams")
public final class RecordDialogsFactory {

    private RecordDialogsFactory() {
    }

    public static AlertDialog getEditTextDialog(Context context, FeedRecord feedRecord, Runnable onSaved) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.feed_edit_text_dialog, null);

        EditText editTextField = dialogView.findViewById(R.id.feed_edit_text_dialog_field);
        String text = feedRecord.getText();
        editTextField.setText(text);
        // Puts the cursor at the end of the existing text; for null text this is skipped and the
        // field stays empty.
        if (text != null) {
            editTextField.setSelection(text.length());
        }

        return new AlertDialog.Builder(context)
                .setView(dialogView)
                .setTitle(R.string.feed_edit_text_dialog_title)
                .setPositiveButton(R.string.feed_edit_text_dialog_button, (dialog, which) -> {
                    feedRecord.saveText(context, editTextField.getText().toString());
                    // onSaved is optional here: a null callback is skipped after the text is
                    // saved.
                    if (onSaved != null) onSaved.run();
                })
                .create();
    }

    public static AlertDialog getShareDialog(Context context, Runnable onSimpleShare, Runnable onPostShare) {
        // The dialog is created first so that the button listeners can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(context).create();

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_share, null, false);
        // The cloud and message buttons both run onSimpleShare. Every button runs its callback and
        // then closes the dialog.
        dialogView.findViewById(R.id.share_dialog_cloud_button).setOnClickListener(v -> {
            onSimpleShare.run();
            dialog.dismiss();
        });
        dialogView.findViewById(R.id.share_dialog_message_button).setOnClickListener(v -> {
            onSimpleShare.run();
            dialog.dismiss();
        });
        dialogView.findViewById(R.id.share_dialog_post_button).setOnClickListener(v -> {
            onPostShare.run();
            dialog.dismiss();
        });

        dialog.setView(dialogView);
        return dialog;
    }

    public static AlertDialog getShareVideoDialog(Context context, Runnable onPositive, Runnable onNegative) {
        // The negative button runs onNegative rather than only dismissing.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.share_video_dialog_title)
                .setMessage(R.string.share_video_dialog_message)
                .setPositiveButton(R.string.share_video_dialog_pos_button, (dialog, which) -> onPositive.run())
                .setNegativeButton(R.string.share_video_dialog_neg_button, (dialog, which) -> onNegative.run())
                .create();
    }

    public static AlertDialog getEditPostDialog(Context context, FeedRecord record, EditPostDialogViewHolder viewHolder, Runnable onSaved) {
        // viewHolder.root becomes the dialog's view, so the holder should be bound first. onSaved
        // is run without a null check.
        return new AlertDialog.Builder(context)
                .setView(viewHolder.root)
                .setTitle(R.string.feed_edit_post_dialog_title)
                .setPositiveButton(R.string.feed_edit_post_dialog_button, (dialog, which) -> {
                    // The title is saved before the place, each taken from the field's current
                    // text.
                    record.saveTitle(context, viewHolder.titleField.getText().toString());
                    record.savePlace(context, viewHolder.placeField.getText().toString());
                    onSaved.run();
                })
                .create();
    }

    public static AlertDialog getMoreInfoDialog(Context context, FeedRecord feedRecord) {
        // Fills the format string's placeholders in this order: path, name, artist, album,
        // formatted modification time, formatted duration and the raw size.
        String text = context.getString(R.string.feed_more_info_text,
                feedRecord.getFilepath(),
                feedRecord.getRecordName(),
                feedRecord.getArtist(),
                feedRecord.getAlbum(),
                TimeFormatUtil.getTimeString(feedRecord.getDateModified()),
                TimeFormatUtil.getDurationString(feedRecord.getDuration()),
                String.valueOf(feedRecord.getSize()));

        // No buttons are set, so the dialog closes only when it is cancelled.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.feed_more_info_dialog_title)
                .setMessage(text)
                .create();
    }

    /**
     * onConfirm may be null; cancel has no listener and only dismisses.
     */
    public static AlertDialog getToTextDialog(Context context, Runnable onConfirm) {
        return new AlertDialog.Builder(context)
                .setMessage(R.string.feed_to_text_dialog_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * root should be the inflated edit-post layout containing all three field ids.
     */
    public static EditPostDialogViewHolder getEditPostDialogViewHolder(View root) {
        return new EditPostDialogViewHolder(root);
    }

    public static class EditPostDialogViewHolder {

        public View root;

        public ImageView imageField;

        public EditText titleField;

        public EditText placeField;

        public EditPostDialogViewHolder(View root) {
            this.root = root;
            imageField = root.findViewById(R.id.feed_edit_post_dialog_avatar_field);
            titleField = root.findViewById(R.id.feed_edit_post_dialog_title_field);
            placeField = root.findViewById(R.id.feed_edit_post_dialog_place_field);
        }

        public void bind(FeedRecord feedRecord) {
            // An avatar id of null or -1 is treated as no image. The placeholder is then chosen by
            // record type, and unlisted types keep the generic one.
            final Long avatarId = feedRecord.getAvatarId();
            String title = feedRecord.getTitle();
            String place = feedRecord.getPlaceName();
            int avatarResId = R.drawable.feed_item_avatar_placeholder;

            if (avatarId == null || avatarId == -1) {
                switch (feedRecord.getType()) {
                    case FEED:
                        avatarResId = R.drawable.feed_item_avatar_app;
                        break;
                    case CAll:
                        avatarResId = R.drawable.feed_item_avatar_call;
                        break;
                    case CALENDAR:
                        avatarResId = R.drawable.feed_item_avatar_calendar;
                        break;
                    case WATCH:
                        avatarResId = R.drawable.feed_item_avatar_watch;
                        break;
                }
                imageField.setImageDrawable(ContextCompat.getDrawable(imageField.getContext(), avatarResId));
            } else {
                // Otherwise the id is looked up as a MediaStore image micro thumbnail. If none
                // comes back, the generic placeholder is shown, not the type-based one.
                Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                        imageField.getContext().getContentResolver(),
                        avatarId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                if (bitmap != null) {
                    imageField.setImageBitmap(bitmap);
                } else {
                    imageField.setImageDrawable(ContextCompat.getDrawable(imageField.getContext(), avatarResId));
                }
            }

            titleField.setText(title);
            placeField.setText(place);

            // The caret goes to the end of each field that has text.
            if (title != null) titleField.setSelection(title.length());
            if (place != null) placeField.setSelection(place.length());
        }

    }

}
