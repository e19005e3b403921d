/*
 * Covers speech-to-text on a single record called Talk. setUp starts a speech server, packs and
 * scans the record, opens RecordActivity and waits for rows, so each test begins on a filled list.
 * In the first test, the first conversion must fill the row's note and the second must ask for
 * confirmation and then show the buy dialog. In the second test, with no active network, the
 * conversion must show the connect-to-wifi snackbar instead. tearDown stops the server after each
 * test.
 */
package com.renrivex.activities.record;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.common.helpers.StorageHelper;
import com.common.speechtotext.SpeechToTextConverter;
import com.renrivex.AppTestRunner;
import com.renrivex.R;
import com.renrivex.Records;
import com.renrivex.device.Device;
import com.renrivex.device.SpeechServer;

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

@RunWith(AppTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RecordActivityToTextTest {
    private Application app;
    private SpeechServer server;
    private RecordActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Device.install(new short[]{0});
        app = RuntimeEnvironment.getApplication();
        server = new SpeechServer(SpeechToTextConverter.Language.US.token);
        File talk = Records.pack(new File(StorageHelper.getRecordFolder(), "Talk.m4a"), 2);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(talk)));
        // Idling delivers the scan broadcast before the activity loads, so Talk is already in the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        list = activity.findViewById(R.id.activity_record_list_view);
        await(() -> list.getChildCount() > 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The row is looked up again each time it is needed, because rows can be rebound after the
     * list refreshes.
     */
    private View talk() {
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (((TextView) item.findViewById(R.id.feed_item_author_name)).getText().toString().equals("Talk"))
                return item;
        }
        // Fails the test at once when no row shows the author name Talk.
        throw new AssertionError("no Talk item");
    }

    /**
     * Reads a TextView anywhere in the activity, such as the snackbar text.
     */
    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstConversionShowsTheTextThenTheNextAsksToBuy() throws Exception {
        talk().findViewById(R.id.feed_item_to_text_button).performClick();
        await(() -> ((TextView) talk().findViewById(R.id.feed_item_note_view)).getText().length() > 0);
        // The note must match the server's answer exactly: "voice voice".
        assertEquals("voice voice", ((TextView) talk().findViewById(R.id.feed_item_note_view)).getText().toString());

        // A second conversion asks for confirmation first. Only after OK does the buy dialog open,
        // and it must show the second buy message.
        talk().findViewById(R.id.feed_item_to_text_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog buy = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_buy_message_2),
                ((TextView) buy.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void withoutNetworkASnackbarAsksForIt() {
        // A null active network makes the device look offline before the conversion is tried.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        talk().findViewById(R.id.feed_item_to_text_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.feed_snackbar_connect_wifi_message), shown(android.support.design.R.id.snackbar_text));
    }
}
