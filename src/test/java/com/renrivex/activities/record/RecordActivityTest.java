package com.renrivex.activities.record;

import android.app.Application;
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
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.common.helpers.StorageHelper;
import com.renrivex.AppTestRunner;
import com.renrivex.R;
import com.renrivex.activities.MainActivity;
import com.renrivex.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.renrivex.Records.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RecordActivityTest {
    private Application app;
    private RecordActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Device.install(new short[]{0});
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
    }

    private void openFromMain() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.activity_main_button_mic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.activity_record_list_view);
        await(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.feed_item_author_name)).getText().toString());
        return titles;
    }

    private View item(String title) {
        return list.getChildAt(titles().indexOf(title));
    }

    private void scan(File file) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fillDialog(int field, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void search(String text) {
        ((EditText) activity.findViewById(R.id.feed_header_search_field)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedListsWelcomeRecordsThenNewRecordsAndFilters() throws Exception {
        // the five copies then share one modification second, where the fixed order applies
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        openFromMain();
        assertEquals(Arrays.asList("Welcome", "The_Feed", "Back_in_Time_Mode", "Calendar_Syc", "Cloud_Upload"), titles());

        File saved = Records.pack(new File(StorageHelper.getRecordFolder(), "Saved.m4a"), 1);
        saved.setLastModified(System.currentTimeMillis() + 2000);
        scan(saved);
        activity.findViewById(R.id.feed_tab).performClick();
        await(() -> list.getChildCount() == 6);
        assertEquals("Saved", titles().get(0));

        item("Welcome").findViewById(R.id.feed_item_edit_text_button).performClick();
        fillDialog(R.id.feed_edit_text_dialog_field, "Hello from the lake");
        item("Cloud_Upload").findViewById(R.id.feed_item_author_name).performClick();
        fillDialog(R.id.feed_edit_post_dialog_place_field, "Lakeside");
        search("feed");
        assertEquals(Collections.singletonList("The_Feed"), titles());
        search("hello");
        assertEquals(Collections.singletonList("Welcome"), titles());
        search("lake");
        assertEquals(Arrays.asList("Welcome", "Cloud_Upload"), titles());
    }

    @Test
    public void itemPlaysLikesEditsAndDeletesWithUndo() throws Exception {
        openFromMain();
        View welcome = item("Welcome");
        SeekBar seekBar = welcome.findViewById(R.id.seek_bar_bar);
        welcome.findViewById(R.id.feed_item_play_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(seekBar.getProgress() > 300 && seekBar.getProgress() < 600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(0, seekBar.getProgress());
        assertFalse(welcome.findViewById(R.id.feed_item_play_button).isSelected());

        welcome.findViewById(R.id.feed_item_like_button).performClick();
        welcome.findViewById(R.id.feed_item_edit_text_button).performClick();
        fillDialog(R.id.feed_edit_text_dialog_field, "Remember this");
        activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        list = activity.findViewById(R.id.activity_record_list_view);
        await(() -> list.getChildCount() == 5);
        assertTrue(item("Welcome").findViewById(R.id.feed_item_like_button).isSelected());
        assertEquals("Remember this", ((TextView) item("Welcome").findViewById(R.id.feed_item_note_view)).getText().toString());

        ((SwipeLayout) item("The_Feed")).open(false, false);
        item("The_Feed").findViewById(R.id.feed_item_delete_button).performClick();
        await(() -> list.getChildCount() == 4);
        assertFalse(titles().contains("The_Feed"));
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        await(() -> list.getChildCount() == 5);
        assertEquals("The_Feed", titles().get(1));
    }

    @Test
    public void meetingsTabListsMeetingsAndRenameWritesTitleTag() throws Exception {
        openFromMain();
        File meeting = Records.pack(new File(StorageHelper.getMeetingsFolder(), "Standup.m4a"), 1);
        scan(meeting);
        activity.findViewById(R.id.meetings_tab).performClick();
        await(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Standup", ((TextView) row.findViewById(R.id.record_name)).getText().toString());

        row.findViewById(R.id.record_root).performLongClick();
        fillDialog(R.id.edit_text, "Team sync");
        assertEquals("Team sync", RecordHelper.getTitle(meeting.getPath()));
    }

    private Uri shared(String type) throws InterruptedException {
        Intent[] chooser = new Intent[1];
        await(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void shareBuildsWatermarkedAudioAndVideo() throws Exception {
        openFromMain();
        File watermark = new File(app.getCacheDir(), "watermark.m4a");
        Files.copy(app.getAssets().open("watermark.m4a"), watermark.toPath());
        String welcome = new File(StorageHelper.getFeedFolder(), "Welcome.m4a").getPath();
        long expected = RecordHelper.getDuration(watermark.getPath()) + RecordHelper.getDuration(welcome);

        item("Welcome").findViewById(R.id.feed_item_share_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_message_button).performClick();
        Uri audio = shared("audio/*");
        assertEquals("content", audio.getScheme());
        File audioFile = new File(StorageHelper.getVideosFolder(), "latest_shared_audio.m4a");
        assertEquals(expected, RecordHelper.getDuration(audioFile.getPath()), 50);

        item("Welcome").findViewById(R.id.feed_item_share_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_post_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("content", shared("video/*").getScheme());
        Movie video = MovieCreator.build(new File(StorageHelper.getVideosFolder(), "latest_shared_video.mp4").getPath());
        assertEquals(Arrays.asList("vide", "soun"), Arrays.asList(video.getTracks().get(0).getHandler(), video.getTracks().get(1).getHandler()));
    }
}
