/*
 * Checks that with ShadowPaidInventory standing in for the store, a second text conversion of the
 * same record opens no dialog after its confirmation. The test packs a record, broadcasts a media
 * scan for it and opens RecordActivity. It converts the first row, waits until the row's note has
 * text, then converts again and confirms. It then waits until the speech server has answered twice
 * and checks that the latest dialog is still the confirmation. The server is created before each
 * test and stopped after it.
 */
package com.renrivex.activities.record;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.common.helpers.StorageHelper;
import com.common.speechtotext.SpeechToTextConverter;
import com.renrivex.AppTestRunner;
import com.renrivex.R;
import com.renrivex.Records;
import com.renrivex.device.Device;
import com.renrivex.device.SpeechServer;
import com.renrivex.util.ShadowPaidInventory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.renrivex.Records.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A subscriber (store set to paid by the test) converts again within the day: no buy dialog. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = ShadowPaidInventory.class)
public class RecordActivityPaidTest {
    /**
     * Built fresh in setUp and stopped in tearDown, so each test reads only the answers to its own
     * requests.
     */
    private SpeechServer server;

    @Before
    public void setUp() throws Exception {
        Device.install(new short[]{0});
        server = new SpeechServer(SpeechToTextConverter.Language.US.token);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void subscriberConvertsAgainWithoutBuyDialog() throws Exception {
        File talk = Records.pack(new File(StorageHelper.getRecordFolder(), "Talk.m4a"), 2);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(talk)));
        // Idling the main looper delivers the scan broadcast before the activity is built, so the
        // record is already there when the list loads.
        shadowOf(Looper.getMainLooper()).idle();
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.activity_record_list_view);
        await(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.feed_item_to_text_button).performClick();
        // The second click must come after the first conversion has written its note; the note
        // gaining text is the sign that it has.
        await(() -> ((TextView) list.getChildAt(0).findViewById(R.id.feed_item_note_view)).getText().length() > 0);
        list.getChildAt(0).findViewById(R.id.feed_item_to_text_button).performClick();
        // The repeat conversion asks for confirmation first; this is the dialog on screen at that
        // point.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two answers means the confirmed second conversion reached the server as well as the
        // first one.
        await(() -> server.answers().size() == 2);
        // If any dialog, such as a buy prompt, had opened after the confirmation, it would now be
        // the latest one and this equality would fail.
        assertEquals(confirm, ShadowDialog.getLatestDialog());
    }
}
