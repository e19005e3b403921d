/*
 * Walks PlayerActivity through showing a packed record, renaming it, playing it, sharing it as
 * audio and as a video with a picked picture, and opening the editor. The rename is checked in
 * three places: the file's title metadata, the on-screen name and the MediaStore row for the file
 * path. Sharing finishes some time after the click, so Records.await polls for the chooser and
 * stores each intent it reads in a one-slot array the lambda can write. The video share runs
 * twice, once with a documents-provider URI and once with a MediaStore URI for the picture.
 */
package com.renrivex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.common.helpers.RecordHelper;
import com.common.helpers.StorageHelper;
import com.coremedia.iso.IsoFile;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.googlecode.mp4parser.util.Path;
import com.renrivex.AppTestRunner;
import com.renrivex.R;
import com.renrivex.Records;
import com.renrivex.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerActivityTest {
    @Before
    public void setUp() throws Exception {
        Device.install(new short[]{0});
    }

    @Test
    public void playerShowsTitleAndDurationAndPlays() throws Exception {
        File record = Records.pack(new File(StorageHelper.getRecordFolder(), "Walk.m4a"), 90);
        RecordHelper.writeTitle(record.getPath(), "Morning walk");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("filename", record.getPath()).putExtra("uri", "content://media/external/audio/media/1");
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Morning walk", ((TextView) activity.findViewById(R.id.activity_player_track_name)).getText().toString());
        assertEquals("2 minutes", ((TextView) activity.findViewById(R.id.activity_player_track_duration)).getText().toString());

        activity.findViewById(R.id.activity_player_layout_text).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit_text)).setText("Evening walk");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Evening walk", RecordHelper.getTitle(record.getPath()));
        try (IsoFile iso = new IsoFile(record.getPath())) {
            // Exactly one title atom under ilst shows the rename replaced the old title rather
            // than adding a second one.
            assertEquals(1, Path.getPaths(iso, "/moov[0]/udta[0]/meta[0]/ilst/©nam").size());
        }
        assertEquals("Evening walk", ((TextView) activity.findViewById(R.id.activity_player_track_name)).getText().toString());
        // Finds the MediaStore row whose DATA column equals the file path and expects the new
        // title there.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media.DATA + " = ?", new String[]{record.getPath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Evening walk", row.getString(0));
        }

        // The play button is the control view's first child; after a click and idle, its drawable
        // must come from ic_media_pause.
        ImageButton play = (ImageButton) ((PlaybackControlView) activity.findViewById(R.id.activity_player_exo_control)).getChildAt(0);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.activity_player_share_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_message_button).performClick();
        Intent[] chooser = new Intent[1];
        Records.await(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The audio is shared through a content URI, not a file path.
        assertEquals("content", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // a video with a picked picture
        activity.findViewById(R.id.activity_player_share_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_post_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The document id is image: plus the row id parsed from the picture's MediaStore URI, the
        // form the media documents provider uses.
        String picture = "image:" + ContentUris.parseId(Records.picture(activity, Color.RED));
        // receiveResult answers the picker activity the post flow started, as if the user had
        // chosen that picture.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri("com.android.providers.media.documents", picture)));
        Records.await(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("video/*", ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // the picker may answer with the picture's media-store row
        activity.findViewById(R.id.activity_player_share_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_post_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This time the result carries the MediaStore URI itself, which must lead to the same
        // video share.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Records.picture(activity, Color.RED)));
        Records.await(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("video/*", ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        activity.findViewById(R.id.edit_button).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(record.getPath(), edit.getStringExtra("filename"));
        assertEquals("content://media/external/audio/media/1", edit.getStringExtra("uri"));
    }
}
