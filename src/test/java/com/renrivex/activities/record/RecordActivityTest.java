/*
 * Drives RecordActivity end to end through its feed, meetings and share features. Most tests reach
 * the screen through openFromMain, which presses the mic button on MainActivity and builds
 * RecordActivity from the intent that press starts. The fields screen, activity and list hold that
 * screen for the helpers; one test rebuilds activity and list partway through. titles and item
 * find rows by the author name shown in each attached row. fillDialog, pick, scan and search each
 * finish by idling the main looper, so the work they post has run before the next assertion.
 * Shared media is read back through the content resolver, the way a receiving app would read it.
 */
package com.renrivex.activities.record;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import com.common.helpers.RecordHelper;
import com.daimajia.swipe.SwipeLayout;
import com.renrivex.Records;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.common.helpers.StorageHelper;
import com.renrivex.AppTestRunner;
import com.renrivex.R;
import com.renrivex.activities.MainActivity;
import com.renrivex.activities.tutorial.FeedTutorialActivity;
import com.renrivex.device.Device;
import com.github.paolorotolo.appintro.AppIntro;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.renrivex.Records.await;
import static org.junit.Assert.assertEquals;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordActivityTest {
    private Application app;
    /**
     * The controller is kept so a test can drive the lifecycle itself, as the search test does to
     * send the screen away and bring it back.
     */
    private ActivityController<RecordActivity> screen;
    private RecordActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Device.install(new short[]{0});
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Building the screen from the intent MainActivity started passes on whatever extras that
     * intent carries. The idle lets the click's posted work record the start before it is read.
     */
    private void openFromMain() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.activity_main_button_mic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        activity = screen.get();
        list = activity.findViewById(R.id.activity_record_list_view);
        // The wait needs both adapter items and laid-out child views, because the helpers read
        // child views rather than the adapter.
        await(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
    }

    /**
     * Reads only child views attached to the RecyclerView, in display order, so it lists the rows
     * that are laid out and shown after filtering.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.feed_item_author_name)).getText().toString());
        return titles;
    }

    /**
     * For a missing title, indexOf gives -1 and getChildAt(-1) returns null, so the caller fails
     * on its next call.
     */
    private View item(String title) {
        return list.getChildAt(titles().indexOf(title));
    }

    /**
     * getCurrent picks the layer for the button's present state (selected or not), so comparing
     * results shows whether a state change altered the colour.
     */
    private static int colour(View row, int button) {
        return ((GradientDrawable) row.findViewById(button).getBackground().getCurrent()).getColor().getDefaultColor();
    }

    /**
     * The media scanner broadcast puts the file into the store; the idle runs the receivers before
     * the caller waits on the list.
     */
    private void scan(File file) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Works on whichever dialog opened last, so the caller must have just opened the dialog that
     * owns the field.
     */
    private void fillDialog(int field, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the picker asked for images from external storage, then returns RESULT_OK with
     * the given uri as the picked picture.
     */
    private void pick(Uri picture) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Typing into the header field filters the list; the idle lets the filter's posted update
     * reach the rows.
     */
    private void search(String text) {
        ((EditText) activity.findViewById(R.id.feed_header_search_field)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedListsWelcomeRecordsThenNewRecordsAndFilters() throws Exception {
        // the five copies then share one modification second, where the fixed order applies
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        // The five welcome records copied on first open appear in this fixed order.
        openFromMain();
        assertEquals(Arrays.asList("Welcome", "The_Feed", "Back_in_Time_Mode", "Calendar_Syc", "Cloud_Upload"), titles());

        // Dating the new file two seconds ahead makes it newer than all five copies, so it must
        // sort first.
        File saved = Records.pack(new File(StorageHelper.getRecordFolder(), "Saved.m4a"), 1);
        saved.setLastModified(System.currentTimeMillis() + 2000);
        scan(saved);
        // Six rows are the five welcome records plus the new one.
        await(() -> list.getChildCount() == 6);
        assertEquals("Saved", titles().get(0));

        // A note on Welcome and a place on Cloud_Upload give the search something besides titles
        // to match.
        item("Welcome").findViewById(R.id.feed_item_edit_text_button).performClick();
        fillDialog(R.id.feed_edit_text_dialog_field, "Hello from the lake");
        item("Cloud_Upload").findViewById(R.id.feed_item_author_name).performClick();
        fillDialog(R.id.feed_edit_post_dialog_place_field, "Lakeside");
        // "feed" matches only the title The_Feed. "hello" matches Welcome's note "Hello from the
        // lake", so matching ignores case. "lake" matches both that note and Cloud_Upload's place
        // "Lakeside".
        search("feed");
        assertEquals(Collections.singletonList("The_Feed"), titles());
        search("hello");
        assertEquals(Collections.singletonList("Welcome"), titles());
        search("lake");
        assertEquals(Arrays.asList("Welcome", "Cloud_Upload"), titles());
        // back to the screen: the loader hands its rows again, filtered as the box says
        screen.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The reload hands over all rows again; a count of 2 shows that the still-typed "lake"
        // filter was applied to them.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void itemPlaysLikesEditsAndDeletesWithUndo() throws Exception {
        openFromMain();
        // The first open of the screen starts the feed tutorial; skipping it lets the later fresh
        // screen open without starting it again.
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        Robolectric.buildActivity(FeedTutorialActivity.class, tutorial).setup().get().findViewById(AppIntro.SKIP_BUTTON_ID).performClick();
        View welcome = item("Welcome");
        SeekBar seekBar = welcome.findViewById(R.id.seek_bar_bar);
        welcome.findViewById(R.id.feed_item_play_button).performClick();
        // After one second of looper time, progress lies strictly between 300 and 600. The colour
        // of the button while playing is kept to compare once playback is done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(seekBar.getProgress() > 300 && seekBar.getProgress() < 600);
        int playing = colour(welcome, R.id.feed_item_play_button);
        // Two more seconds run past the end: progress is back to 0, the play button is deselected
        // and its colour differs from the colour it had while playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(0, seekBar.getProgress());
        assertFalse(welcome.findViewById(R.id.feed_item_play_button).isSelected());
        assertNotEquals(playing, colour(welcome, R.id.feed_item_play_button));

        welcome.findViewById(R.id.feed_item_like_button).performClick();
        welcome.findViewById(R.id.feed_item_edit_text_button).performClick();
        fillDialog(R.id.feed_edit_text_dialog_field, "Remember this");
        // Tapping the author name opens the post editor, which holds the avatar, title and place
        // fields used below.
        item("Back_in_Time_Mode").findViewById(R.id.feed_item_author_name).performClick();
        Dialog post = ShadowDialog.getLatestDialog();
        post.findViewById(R.id.feed_edit_post_dialog_avatar_field).performClick();
        // a picture the media store has no row for leaves the placeholder
        pick(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999));
        post.findViewById(R.id.feed_edit_post_dialog_avatar_field).performClick();
        // A red picture this time must become the avatar, as the pixel check further down
        // confirms.
        pick(Records.picture(app, Color.RED));
        ((EditText) post.findViewById(R.id.feed_edit_post_dialog_title_field)).setText("Lake walk");
        fillDialog(R.id.feed_edit_post_dialog_place_field, "Lakeside");
        // Clearing what was recorded means the assertNull below sees only what the rebuilt screen
        // starts, which is no tutorial.
        shadowOf(activity).clearNextStartedActivities();
        // A fresh screen reloads from storage, so every check below shows the edits were stored
        // and not just shown.
        activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        list = activity.findViewById(R.id.activity_record_list_view);
        await(() -> list.getChildCount() == 5);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The retitled record is found by its new title; its file keeps its old name, as the info
        // check shows.
        View walk = item("Lake walk");
        assertEquals("Lakeside", ((TextView) walk.findViewById(R.id.feed_item_place_view)).getText().toString());
        BitmapDrawable avatar = (BitmapDrawable) ((ImageView) walk.findViewById(R.id.feed_item_author_avatar)).getDrawable();
        assertEquals(Color.RED, avatar.getBitmap().getPixel(1, 1));
        walk.findViewById(R.id.feed_item_more_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup menu is not clicked through its view; the test calls the listener directly
        // with the More info item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.feed_more_menu_more_info));
        String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        File walkFile = new File(StorageHelper.getFeedFolder(), "Back_in_Time_Mode.m4a");
        // The info text must contain the file's full path and its size in bytes; the assert
        // message shows the whole text if it fails.
        assertTrue(info, info.contains(walkFile.getPath()) && info.contains(walkFile.length() + " bytes"));
        assertTrue(item("Welcome").findViewById(R.id.feed_item_like_button).isSelected());
        // A liked button is coloured differently from an unliked one, here The_Feed's.
        assertNotEquals(colour(item("The_Feed"), R.id.feed_item_like_button), colour(item("Welcome"), R.id.feed_item_like_button));
        assertEquals("Remember this", ((TextView) item("Welcome").findViewById(R.id.feed_item_note_view)).getText().toString());

        ((SwipeLayout) item("The_Feed")).open(false, false);
        item("The_Feed").findViewById(R.id.feed_item_delete_button).performClick();
        await(() -> list.getChildCount() == 4);
        assertFalse(titles().contains("The_Feed"));
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        await(() -> list.getChildCount() == 5);
        // Undo puts The_Feed back at its old place, second after Welcome.
        assertEquals("The_Feed", titles().get(1));

        // a fast fling to the right goes back to the main screen
        long t = SystemClock.uptimeMillis();
        // Each triple is {action, milliseconds after t, x} at y 500: the finger moves from x 100
        // to 700 in 40 ms.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 0, 100}, {MotionEvent.ACTION_MOVE, 20, 400}, {MotionEvent.ACTION_UP, 40, 700}})
            activity.onTouchEvent(MotionEvent.obtain(t, t + e[1], e[0], e[2], 500, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void meetingsTabListsMeetingsAndRenameWritesTitleTag() throws Exception {
        openFromMain();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The preference starts out true so the test can see the permission result turn it off.
        prefs.edit().putBoolean("shouldSavePhoneRecords", true).apply();
        activity.findViewById(R.id.calls_tab).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE), Arrays.asList(ask.requestedPermissions));
        // The grant results line up with the requested permissions; READ_CONTACTS is the one
        // denied.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED});
        // One denied permission is enough to switch the phone recording preference off.
        assertFalse(prefs.getBoolean("shouldSavePhoneRecords", true));

        File meeting = Records.pack(new File(StorageHelper.getMeetingsFolder(), "Standup.m4a"), 1);
        scan(meeting);
        activity.findViewById(R.id.meetings_tab).performClick();
        await(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Standup", ((TextView) row.findViewById(R.id.record_name)).getText().toString());

        // a finger held on the row opens the rename dialog, and lifting it opens no player
        shadowOf(activity).clearNextStartedActivities();
        View root = row.findViewById(R.id.record_root);
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Idling past the long-press timeout lets the long press fire while the finger is still
        // down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The rename dialog's field is edit_text. Confirming it writes the title tag into the
        // file, which RecordHelper reads back.
        fillDialog(R.id.edit_text, "Team sync");
        assertEquals("Team sync", RecordHelper.getTitle(meeting.getPath()));
        // the store drops the row, then the scan brings it back with its new title
        await(() -> list.getChildCount() == 1 && "Team sync".equals(((TextView) list.getChildAt(0).findViewById(R.id.record_name)).getText().toString()));
        // and Delete waits for every reload that the rescan started, as a person's tap comes after them
        Records.awaitLoads(activity);

        // Delete and then the snackbar's undo bring the row back. Share through the message button
        // must then hand out a content uri.
        list.getChildAt(0).findViewById(R.id.item_delete_button).performClick();
        await(() -> list.getChildCount() == 0);
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        await(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.button_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_message_button).performClick();
        assertEquals("content", shared("audio/*").getScheme());
    }

    /**
     * Each getNextStartedActivity call takes one recorded intent, so intents that are not choosers
     * are dropped while waiting. The one-slot array lets the lambda store the chooser it found.
     */
    private Uri shared(String type) throws InterruptedException {
        Intent[] chooser = new Intent[1];
        await(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        // The real send intent is wrapped inside the chooser; its type and stream are what a
        // receiving app gets.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** What a receiving app reads from a shared content uri. */
    private File read(Uri shared) throws IOException {
        // The copy is named after the uri's last path segment and replaces any earlier copy with
        // that name.
        File file = new File(app.getCacheDir(), shared.getLastPathSegment());
        try (InputStream in = app.getContentResolver().openInputStream(shared)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    @Test
    public void shareBuildsWatermarkedAudioAndVideo() throws Exception {
        openFromMain();
        // A copy of the watermark asset is made so its duration can be read from a file path.
        File watermark = new File(app.getCacheDir(), "watermark.m4a");
        Files.copy(app.getAssets().open("watermark.m4a"), watermark.toPath());
        String welcome = new File(StorageHelper.getFeedFolder(), "Welcome.m4a").getPath();
        // The shared audio should last as long as the watermark and Welcome together.
        long expected = RecordHelper.getDuration(watermark.getPath()) + RecordHelper.getDuration(welcome);

        item("Welcome").findViewById(R.id.feed_item_share_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_message_button).performClick();
        Uri audio = shared("audio/*");
        assertEquals("content", audio.getScheme());
        // Up to 50 of getDuration's units of difference are allowed between the expected and the
        // measured length.
        assertEquals(expected, RecordHelper.getDuration(read(audio).getPath()), 50);

        item("Welcome").findViewById(R.id.feed_item_share_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_post_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Movie video = MovieCreator.build(read(shared("video/*")).getPath());
        // The video must have exactly the track order picture then sound, as its handler types
        // show.
        assertEquals(Arrays.asList("vide", "soun"), Arrays.asList(video.getTracks().get(0).getHandler(), video.getTracks().get(1).getHandler()));

        // a picked picture becomes the video's frame
        item("Welcome").findViewById(R.id.feed_item_share_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_post_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pick(Records.picture(app, Color.RED));
        Picture frame = FrameGrab.getFrameFromFile(read(shared("video/*")), 0);
        Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
        // RGB data holds three bytes per pixel, row after row. For a 4 by 2 frame, the centre is
        // row 1, column 2, so the index is (1*4+2)*3 = 18.
        int center = (frame.getHeight() / 2 * frame.getWidth() + frame.getWidth() / 2) * 3;
        byte[] pixel = Arrays.copyOfRange(rgb.getPlaneData(0), center, center + 3);
        // jcodec keeps samples as signed bytes offset by 128, so a value above 100 is near full
        // and one below -100 is near none; the centre pixel must be red.
        assertTrue(Arrays.toString(pixel), pixel[0] > 100 && pixel[1] < -100 && pixel[2] < -100);

        // a picked picture the media store has no row for: the video keeps its default frame
        item("Welcome").findViewById(R.id.feed_item_share_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_post_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A picture that has no row in the store leaves the default frame, but a video is still
        // shared.
        pick(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999));
        shared("video/*");

        // a record whose file is gone shares nothing, not the audio shared before
        new File(welcome).delete();
        item("Welcome").findViewById(R.id.feed_item_share_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_message_button).performClick();
        // The loading dialog is the sign that the share was tried; nothing may be started once it
        // has closed.
        Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> !loading.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // nor as a video
        item("Welcome").findViewById(R.id.feed_item_share_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_post_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog shown while the video is built; again, once it closes, no chooser may have
        // been started.
        Dialog building = ShadowDialog.getLatestDialog();
        await(() -> !building.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
