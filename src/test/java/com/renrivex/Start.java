/*
 * Drives the app through a list of steps the way a phone and its user would, with Robolectric
 * controllers doing the system's part. Its state is a stack of activity controllers, a map of
 * started services, alarms and jobs fired when due, and a dead flag that makes the next entry into
 * app code run Application.onCreate again. Each step goes through perform. Then settle runs
 * whatever the app asked for until a round changes nothing, and report prints what changed since
 * the last step and draws the screen. find, target and collect locate shown views by id or text,
 * with a shown dialog searched first and taking touches.
 */
package com.renrivex;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.common.speechtotext.SpeechToTextConverter;
import com.daimajia.swipe.SwipeLayout;
import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.common.GoogleApiAvailability;
import com.renrivex.device.CalendarProvider;
import com.renrivex.device.Device;
import com.renrivex.device.FreshProcess;
import com.common.recoders.MobileAudioRecorder;
import com.renrivex.device.DropboxServer;
import com.renrivex.device.GoogleAccounts;
import com.renrivex.device.JobRunner;
import com.renrivex.device.SpeechServer;
import com.wefika.horizontalpicker.HorizontalPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import it.beppi.knoblibrary.Knob;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would and performs -Dsteps in order (comma separated; README lists them), with the
 * microphone playing -Dmic (a WAV file) and the speech and Dropbox servers standing in. After each step it writes
 * <buildDir>/start/step-N.png and prints the screen, the files and the notifications. Not part of the test run.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DropboxServer.Network.class, Start.TaskActivity.class})
public class Start
{
    private final Application app = RuntimeEnvironment.getApplication();
    // Activity controllers with the top at the head: open pushes onto it, settle removes finished
    // ones, and peek gives the screen on top.
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    // Holds activities stopped because an opaque one opened over them. settle restarts such an
    // activity before resuming it when it comes back on top. One that finishes while in this set
    // is destroyed without a second pause and stop.
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    // Keyed by the resolved service class name, so each service has one controller and a later
    // start reuses it.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    // The last report's file snapshot, mapping path to size text, sorted so added and changed
    // files print in path order.
    private final Map<String, String> files = new TreeMap<>();
    // Maps notification id to the text last printed, so report prints only new, changed or removed
    // notifications.
    private final Map<Integer, String> notifications = new HashMap<>();
    // The permission request already answered, so a later grant step doesn't deliver a result for
    // the same request again.
    private ShadowActivity.PermissionsRequest answered;
    // Toasts seen so far; report prints one only when the count grows.
    private int toasts;
    // Raised before each start command, giving every start a distinct, increasing id as
    // stopSelf(startId) expects.
    private int startId;
    // The last snackbar text printed, or null when none showed.
    private String snackbar;
    /** A screen of another app (picker, sign-in, chooser) over the app, and the activity that opened it. */
    private Intent outside;
    // The app activity that gets the result when outside answers.
    private Activity opener;
    private DropboxServer dropbox;
    // The upload count already printed.
    private int uploads;
    /** The app's process was ended; whatever starts app code next starts a new one. */
    private boolean dead;

    /** On a phone finishAffinity closes the whole task; Robolectric's closes one activity. */
    @Implements(Activity.class)
    public static class TaskActivity extends ShadowActivity
    {
        /**
         * Static because Robolectric makes one shadow per activity. settle reads it, clears it and
         * finishes every activity on the stack.
         */
        static boolean closeTask;

        @Implementation
        @Override
        protected void finishAffinity()
        {
            closeTask = true;
            super.finishAffinity();
        }
    }

    @Test
    public void start() throws Exception
    {
        Device.install(microphone());
        CalendarProvider.install();
        // Play services and the Play Store, as a phone's system has them: signed with the Google key the library accepts
        Object[] googleKeys = ReflectionHelpers.getStaticField(Class.forName("com.google.android.gms.common.zzh"), "zzx");
        Signature google = new Signature(ReflectionHelpers.<byte[]>callInstanceMethod(googleKeys[0], "getBytes"));
        for (String name : new String[]{GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE, GoogleApiAvailability.GOOGLE_PLAY_STORE_PACKAGE}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // Uses the library's own required version code, so its availability check finds the
            // packages recent enough.
            info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[]{google};
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Collects one token per SpeechToTextConverter language and hands them all to the
        // SpeechServer.
        List<String> tokens = new ArrayList<>();
        for (SpeechToTextConverter.Language language : SpeechToTextConverter.Language.values())
            tokens.add(language.token);
        SpeechServer speech = new SpeechServer(tokens.toArray(new String[0]));
        dropbox = new DropboxServer("dropbox-token");
        // Charger and network states are set through perform before launch, without settle or
        // report, so the first screen already sees them.
        perform("charger:off");
        perform("network:on");
        // PNGs go to <buildDir>/start, with target used when the buildDir property is absent.
        File dir = new File(System.getProperty("buildDir", "target"), "start");
        dir.mkdirs();
        List<String> steps = new ArrayList<>();
        // launch is always step 0, and -Dsteps entries follow, trimmed, with empty ones dropped.
        // For example, "tap:record, wait:2" runs launch, tap:record and wait:2.
        steps.add("launch");
        for (String s : System.getProperty("steps", "").split(","))
            if (!s.trim().isEmpty())
                steps.add(s.trim());
        try {
            for (int n = 0; n < steps.size(); n++) {
                String step = steps.get(n);
                System.out.println("step " + n + ": " + step);
                perform(step);
                settle();
                report(new File(dir, "step-" + n + ".png"));
            }
        } finally {
            // the phone shuts down: the recorder's thread must not outlive the run
            if (MobileAudioRecorder.getInstance().isRecording())
                MobileAudioRecorder.getInstance().stop(app);
            // Sits in finally, so even a step that throws leaves no service alive and shuts both
            // servers.
            for (ServiceController<? extends Service> sc : services.values())
                sc.destroy();
            speech.stop();
            dropbox.close();
        }
    }

    /** -Dmic: a 16-bit mono WAV file, taken at the recorder's 8 kHz; else half a second of 220 Hz each second. */
    private static short[] microphone() throws IOException
    {
        String wav = System.getProperty("mic");
        if (wav == null) {
            // 8000 samples make 1 s at 8 kHz: the first 4000 hold a 220 Hz sine of amplitude 6000,
            // the rest silence.
            short[] voice = new short[8000];
            for (int i = 0; i < voice.length; i++)
                voice[i] = (short) (i < 4000 ? 6000 * Math.sin(i * 2 * Math.PI * 220 / 8000) : 0);
            return voice;
        }
        // WAV data is little-endian.
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(Paths.get(wav))).order(ByteOrder.LITTLE_ENDIAN);
        // Used when no fmt chunk comes before the data chunk.
        int rate = 8000;
        // Walks the chunks after the 12-byte RIFF header. Each chunk is a 4-byte id, a 4-byte size
        // and a body padded to even length, so the next one starts at at + 8 + size + (size & 1).
        // For example, a 16-byte fmt at 12 puts the next chunk at 36. The loop ends when fewer
        // than 8 bytes remain.
        for (int at = 12; at + 8 <= in.limit(); at += 8 + in.getInt(at + 4) + (in.getInt(at + 4) & 1)) {
            String id = new String(in.array(), at, 4, "US-ASCII");
            if (id.equals("fmt "))
                rate = in.getInt(at + 12);
            if (id.equals("data")) {
                // The declared byte count is cut to what the file holds, then halved for 16-bit
                // samples.
                int count = Math.min(in.getInt(at + 4), in.limit() - at - 8) / 2;
                // Resamples to 8 kHz by taking sample i × rate / 8000, so a 16 kHz file of 32000
                // samples gives 16000, every second one. The arithmetic is done in long so that a
                // product like 300000 × 8000 doesn't overflow an int.
                short[] samples = new short[(int) ((long) count * 8000 / rate)];
                for (int i = 0; i < samples.length; i++)
                    samples[i] = in.getShort(at + 8 + 2 * (int) ((long) i * rate / 8000));
                return samples;
            }
        }
        // A file without a data chunk ends the run before any step.
        throw new IOException("no data chunk in " + wav);
    }

    private void perform(String step) throws Exception
    {
        // "tap:record" splits into tap and record, and "type:note=hi there" also gives arg note
        // and hi there. The limit of 2 keeps later colons and equals signs in the value.
        String[] p = step.split(":", 2);
        String[] arg = p.length > 1 ? p[1].split("=", 2) : new String[0];
        // Taken before the step, so back goes to the dialog that showed when the step began.
        Dialog dialog = dialog();
        switch (p[0]) {
            case "launch":
                open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
                break;
            case "tap":
            case "longpress":
                // A shown popup menu takes the tap whatever the name, before any view is looked
                // up.
                if (menu(p[1]))
                    break;
                View view = target(p[1]);
                if (view == null)
                    break;
                // a finger on a view that takes no touches works the view under it that does
                while (!(p[0].equals("tap") ? view.isClickable() : view.isLongClickable())
                        && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView))
                    view = (View) view.getParent();
                // A disabled or hidden view only prints why nothing happened.
                if (!view.isEnabled() || !view.isShown())
                    System.out.println("  (" + p[1] + " is " + (view.isShown() ? "disabled" : "hidden") + ": nothing happens)");
                else if (p[0].equals("tap") && view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    list.performItemClick(view, list.getPositionForView(view), list.getItemIdAtPosition(list.getPositionForView(view)));
                } else if (p[0].equals("tap"))
                    view.performClick();
                else
                    view.performLongClick();
                break;
            case "type":
                // arg[0] names the field and arg[1] holds the text; a type step without = has no
                // arg[1] and throws.
                TextView field = (TextView) target(arg[0]);
                if (field == null)
                    break;
                field.requestFocus();
                field.setText(arg[1]);
                break;
            case "drag":
            case "scroll":
            case "swipe":
                View touched = target(arg[0]);
                if (touched == null)
                    break;
                if (p[0].equals("drag"))
                    drag(touched, Integer.parseInt(arg[1]));
                else if (p[0].equals("scroll"))
                    scroll(touched, Integer.parseInt(arg[1]));
                else
                    swipe(touched);
                break;
            case "fling":
                // right flings right; any other word flings left.
                fling(p[1].equals("right"));
                break;
            case "kill":
                kill();
                break;
            case "back":
                // Back goes to the first of these that exists: a shown popup, another app's screen
                // (cancelled), the dialog, the top activity.
                if (popup() != null)
                    popup().dismiss();
                else if (outside != null)
                    answer(Activity.RESULT_CANCELED, null);
                else if (dialog != null)
                    dialog.onBackPressed();
                else
                    top().onBackPressed();
                break;
            case "grant":
            case "deny":
                grant(p[1], p[0].equals("grant"));
                break;
            case "pick":
                // The file becomes a media-store image row, and its Uri goes back as the answer's
                // data.
                answer(Activity.RESULT_OK, new Intent().setData(picture(new File(p[1]))));
                break;
            case "signin":
                // The Dropbox sign-in screen is recognised by AuthActivity. Any other outside
                // screen is answered with GoogleAccounts.signIn's result for an id made from the
                // name's hash.
                boolean toDropbox = outside.getComponent() != null
                        && outside.getComponent().getClassName().equals(AuthActivity.class.getName());
                if (toDropbox)
                    dropbox.signIn();
                answer(Activity.RESULT_OK, toDropbox ? null : GoogleAccounts.signIn(app, "g-" + Math.abs(p[1].hashCode()), p[1]));
                break;
            case "notification":
                // Every shown notification action whose title matches, ignoring case, has its
                // PendingIntent sent. revive comes first because that runs app code.
                revive();
                for (StatusBarNotification posted : notificationManager().getActiveNotifications())
                    for (Notification.Action action : posted.getNotification().actions == null
                            ? new Notification.Action[0] : posted.getNotification().actions)
                        if (action.title.toString().equalsIgnoreCase(p[1]))
                            action.actionIntent.send();
                break;
            case "broadcast":
                revive();
                app.sendBroadcast(new Intent(p[1]));
                break;
            case "charger":
                boolean on = p[1].equals("on");
                // Sticky, so code that reads the current battery state later still gets it; the
                // power broadcast below reaches receivers of plug events.
                app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_PLUGGED, on ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                        .putExtra(BatteryManager.EXTRA_STATUS, on ? BatteryManager.BATTERY_STATUS_CHARGING
                                : BatteryManager.BATTERY_STATUS_DISCHARGING));
                app.sendBroadcast(new Intent(on ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
                break;
            case "network":
                // on makes a connected Wi-Fi network active; any other word leaves no active
                // network.
                shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class))
                        .setActiveNetworkInfo(p[1].equals("on") ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
                break;
            case "event":
                // For example, "event:Work/Standup/-30/-5" adds Standup to Work from 30 to 5
                // minutes ago.
                event(p[1].split("/"));
                break;
            case "wait":
                // Each round sleeps 100 ms of real time, letting background threads run, then
                // moves the looper 100 ms and settles. "wait:1.5" makes 15 rounds.
                for (int i = 0; i < Double.parseDouble(p[1]) * 10; i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    settle();
                }
                break;
            // Runs minute by minute: "hours:2" makes 120 rounds. Each round moves file
            // modification times back 60 s and the looper 1 min, then settles so due alarms and
            // jobs run.
            case "hours":
                // The machine's wall clock can't jump: the elapsed clock moves on, and the app's files age with it.
                for (int minute = 0; minute < Double.parseDouble(p[1]) * 60; minute++) {
                    // the chunk being recorded is written to all along on a phone, so it does not age
                    MobileAudioRecorder recorder = MobileAudioRecorder.getInstance();
                    File writing = recorder.isRecording() ? recorder.getOutputFile() : null;
                    age(Environment.getExternalStorageDirectory(), 60000, writing);
                    age(app.getFilesDir(), 60000, writing);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
                    settle();
                }
                break;
            default:
                // An unknown step throws and ends the run.
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private void grant(String name, boolean granted)
    {
        // An open outside screen is answered with OK first.
        if (outside != null)
            answer(Activity.RESULT_OK, null);
        // Notification access is a secure setting naming the listener component. It returns before
        // any permission request is answered.
        if (name.equals("notification_access")) {
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                    new ComponentName(app, NotificationListenerService.class).flattenToString());
            return;
        }
        // For example, RECORD_AUDIO becomes android.permission.RECORD_AUDIO; a name containing a
        // dot is used as given.
        String permission = name.contains(".") ? name : "android.permission." + name;
        if (granted)
            shadowOf(app).grantPermissions(permission);
        else
            shadowOf(app).denyPermissions(permission);
        Activity top = top();
        ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top).getLastRequestedPermission();
        // Only a request not answered yet gets results. Each permission reports its current state,
        // so one granted in an earlier step also shows as granted.
        if (request != null && request != answered) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++)
                results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** The screen of another app answers and closes: the app's screen under it gets the result and comes back. */
    private void answer(int result, Intent data)
    {
        Intent request = outside;
        outside = null;
        // The result reaches the opener only if it started the screen for a result.
        if (shadowOf(opener).peekNextStartedActivityForResult() != null)
            shadowOf(opener).receiveResult(request, result, data);
        // The top resumes unless it is finishing, which settle then handles.
        if (!stack.isEmpty() && !stack.peek().get().isFinishing())
            stack.peek().resume();
    }

    /** The picture file as the media store's image row that a picker returns. */
    private Uri picture(File file)
    {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** CALENDAR/TITLE/START/END, start and end in minutes from now: the calendar app adds the event. */
    private void event(String[] e)
    {
        long calendar;
        // The calendar is found by name or inserted, so later events naming it go to the same
        // calendar.
        try (Cursor c = app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{"_id"},
                CalendarContract.Calendars.NAME + " = ?", new String[]{e[0]}, null)) {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Calendars.NAME, e[0]);
            calendar = c.moveToFirst() ? c.getLong(0)
                    : ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values));
        }
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendar);
        values.put(CalendarContract.Events.TITLE, e[1]);
        // Minutes may be fractional: 0.5 gives 30000 ms.
        values.put(CalendarContract.Events.DTSTART, now + (long) (Double.parseDouble(e[2]) * 60000));
        values.put(CalendarContract.Events.DTEND, now + (long) (Double.parseDouble(e[3]) * 60000));
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    private static void age(File file, long millis, File writing)
    {
        // Recurses through folders; every file except writing has its modification time moved back
        // by millis.
        if (file.isDirectory())
            for (File child : file.listFiles())
                age(child, millis, writing);
        else if (!file.equals(writing))
            file.setLastModified(file.lastModified() - millis);
    }

    /** A finger on a seek bar (to progress VALUE), the ring (VALUE steps round), a wheel or the date strip (to item VALUE). */
    private void drag(View view, int value)
    {
        List<float[]> path = new ArrayList<>();
        if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            // The track is the width less both paddings. For example, width 220, paddings 10,
            // range 0 to 100 and progress 25 put the point at 10 + 200 × 25 / 100 = 60, on the
            // vertical middle.
            float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
            for (int progress : new int[]{bar.getProgress(), value})
                path.add(new float[]{bar.getPaddingLeft() + width * (progress - bar.getMin()) / (bar.getMax() - bar.getMin()),
                        bar.getHeight() / 2f});
        } else if (view instanceof Knob) {
            // Points lie on a circle of 0.4 times the smaller side, starting straight up and
            // moving 3.6 degrees further per step. Positive VALUE goes clockwise; VALUE 10 gives
            // 11 points ending at 36.05 degrees.
            float radius = Math.min(view.getWidth(), view.getHeight()) * 0.4f;
            for (int i = 0; i <= Math.abs(value); i++) {
                double angle = Math.toRadians(Math.signum(value) * (i == 0 ? 0 : 3.6 * i + 0.05));
                path.add(new float[]{view.getWidth() / 2f + (float) (radius * Math.sin(angle)),
                        view.getHeight() / 2f - (float) (radius * Math.cos(angle))});
            }
        } else if (view instanceof WheelPicker) {
            // A wheel item is taken as 40sp high, and the finger moves up one item for each item
            // forward. For example, going from item 2 to 5 moves it three items up.
            float item = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, app.getResources().getDisplayMetrics());
            float y = view.getHeight() / 2f;
            path.add(new float[]{10, y});
            path.add(new float[]{10, y - (value - ((WheelPicker) view).getCurrentItemPosition()) * item});
        } else if (view instanceof HorizontalPicker) {
            HorizontalPicker picker = (HorizontalPicker) view;
            // The item pitch is the picker's private itemWidth plus dividerSize. 11 points move
            // the finger left a tenth of the distance each, so going from item 1 to 3 covers two
            // pitches in all.
            float item = (int) ReflectionHelpers.getField(picker, "itemWidth") + (float) ReflectionHelpers.getField(picker, "dividerSize");
            float x = view.getWidth() / 2f;
            for (int i = 0; i <= 10; i++)
                path.add(new float[]{x - i * (value - picker.getSelectedItem()) * item / 10, view.getHeight() / 2f});
        } else {
            // Any other view drags the first shown seek bar, ring, wheel or date strip inside it,
            // and throws when there is none.
            List<View> inside = new ArrayList<>();
            collect(view, inside, v -> v != view && (v instanceof SeekBar || v instanceof Knob
                    || v instanceof WheelPicker || v instanceof HorizontalPicker));
            drag(inside.get(0), value);
            return;
        }
        // Points are 50 ms apart, then held for 500 ms before lifting.
        finger(view::dispatchTouchEvent, path, 50, 500);
        // the finger is off; a picker settles on its item
        for (int i = 0; i < 100; i++) {
            // 100 rounds of 20 ms give 2 s of looper time. computeScroll advances the scroller,
            // and any snackbar that appears meanwhile is printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            view.computeScroll();
            snackbar();
        }
    }

    /** A finger down on the path's first point, moved through the rest a step apart, held, then lifted. */
    private static void finger(java.util.function.Predicate<MotionEvent> window, List<float[]> path, long step, long hold)
    {
        // All events share one down time and are stamped step apart from it. For example, 11
        // points at 50 ms with a 500 ms hold lift at down + 1000. The predicate's answer is not
        // looked at.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < path.size(); i++)
            window.test(MotionEvent.obtain(down, down + step * i,
                    i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, path.get(i)[0], path.get(i)[1], 0));
        float[] end = path.get(path.size() - 1);
        window.test(MotionEvent.obtain(down, down + step * (path.size() - 1) + hold, MotionEvent.ACTION_UP, end[0], end[1], 0));
    }

    /** A list scrolled by finger until item N is at its top. */
    private void scroll(View list, int position)
    {
        // A RecyclerView scrolls to the position. Any other list must be an AbsListView, and
        // setSelection brings the item to the top.
        if (list instanceof RecyclerView)
            ((RecyclerView) list).scrollToPosition(position);
        else
            ((AbsListView) list).setSelection(position);
    }

    /** A row swiped open where its buttons hide under it: to the right when they are at its left edge. */
    private void swipe(View view)
    {
        // Climbs to the enclosing SwipeLayout, so the named view may be any view inside the row.
        while (!(view instanceof SwipeLayout))
            view = (View) view.getParent();
        // dragEdge is a private field, read by reflection.
        boolean right = ReflectionHelpers.getField(view, "dragEdge") == SwipeLayout.DragEdge.Left;
        List<float[]> path = new ArrayList<>();
        // Makes 12 points from 10 px inside one edge to 10 px inside the other, 30 ms apart,
        // released at once.
        for (int i = 0; i <= 11; i++)
            path.add(new float[]{right ? 10 + i * (view.getWidth() - 20) / 11f : view.getWidth() - 10 - i * (view.getWidth() - 20) / 11f,
                    view.getHeight() / 2f});
        finger(view::dispatchTouchEvent, path, 30, 0);
        // 50 rounds of 20 ms give the row 1 s of looper time to settle open.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            snackbar();
        }
    }

    /**
     * A finger flung across the screen through the window, where a finger down is left to the screen itself (no
     * view takes it), nearest the middle; where every view takes it, across the middle.
     */
    private void fling(boolean right)
    {
        View decor = top().getWindow().getDecorView();
        // right runs from 20 % to 80 % of the width; left runs the other way.
        float from = decor.getWidth() * (right ? 0.2f : 0.8f);
        float to = decor.getWidth() - from;
        float y = decor.getHeight() / 2f;
        for (int i = 0; i < decor.getHeight() / 2; i += 2) {
            // Probe offsets grow by 2 and alternate sides: i 0 is the middle, 2 is 2 px above, 4
            // is 4 px below, 6 is 6 px above.
            MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, decor.getHeight() / 2f + (i % 4 == 0 ? i : -i), 0);
            boolean taken = decor.dispatchTouchEvent(down);
            // Each probe is cancelled right after, so no press is left held.
            down.setAction(MotionEvent.ACTION_CANCEL);
            decor.dispatchTouchEvent(down);
            if (!taken) {
                y = down.getY();
                break;
            }
        }
        List<float[]> path = new ArrayList<>();
        for (int i = 0; i <= 5; i++)
            path.add(new float[]{from + (to - from) * i / 5, y});
        // Six points 10 ms apart go through the activity, released without a hold.
        finger(top()::dispatchTouchEvent, path, 10, 0);
    }

    /** The phone ends the app's process: its threads, services, screens, receivers and singletons go, without callbacks. */
    private void kill()
    {
        Device.endProcess();
        // the system takes a dead service's ongoing notification down
        for (ServiceController<? extends Service> sc : services.values())
            if (!shadowOf(sc.get()).isForegroundStopped())
                notificationManager().cancel(shadowOf(sc.get()).getLastForegroundNotificationId());
        // Services, screens and any outside screen are forgotten without destroy callbacks.
        services.clear();
        stack.clear();
        stopped.clear();
        outside = null;
        // Drains the pending start and stop records so settle doesn't act on requests from the
        // ended process.
        while (shadowOf(app).getNextStartedActivity() != null || shadowOf(app).getNextStartedService() != null
                || shadowOf(app).getNextStoppedService() != null)
            ;
        shadowOf(app).clearRegisteredReceivers();
        new FreshProcess().onSetupApplicationState();
        // The next revive runs Application.onCreate again.
        dead = true;
    }

    /** The app's code is about to run in an ended process: a new process starts, with its Application. */
    private void revive()
    {
        // Runs onCreate once per kill, on the same Application object.
        if (dead) {
            dead = false;
            app.onCreate();
        }
    }

    private NotificationManager notificationManager()
    {
        return (NotificationManager) app.getSystemService(NotificationManager.class);
    }

    /** Alarms whose time has come fire, as the phone's alarm manager does. */
    private boolean fireAlarms()
    {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        boolean fired = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // RTC alarms compare with wall-clock time, the others with elapsed time since boot.
            boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                revive();
                alarms.fireAlarm(alarm);
                fired = true;
            }
        }
        // True when any alarm fired, so settle goes round again.
        return fired;
    }

    /** Runs what the app asked for: activities it started, services it started or stopped, finished screens, alarms and jobs. */
    private void settle() throws Exception
    {
        PackageManager pm = app.getPackageManager();
        // Runs at most 20 rounds. A round that does nothing returns, and after 20 busy rounds it
        // returns anyway.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            snackbar();
            // Uses a plain | so due jobs run even in a round where an alarm fired.
            boolean busy = fireAlarms() | JobRunner.runDue(app, this::revive) > 0;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                open(intent);
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ResolveInfo info = pm.resolveService(intent, 0);
                // A service the package doesn't declare is printed and skipped.
                if (info == null) {
                    System.out.println("  (no such service in the app: " + (intent.getComponent() != null ? intent.getComponent() : intent.getAction()) + ")");
                    continue;
                }
                ServiceController<? extends Service> sc = services.get(info.serviceInfo.name);
                revive();
                if (sc == null) {
                    // Built and created once per class; a later start reuses it, so a running
                    // service gets onStartCommand again.
                    sc = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create();
                    services.put(info.serviceInfo.name, sc);
                }
                sc.withIntent(intent).startCommand(0, ++startId);
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null)
                stopService(intent.getComponent().getClassName());
            // Copied, since stopService removes entries while the loop runs.
            for (ServiceController<? extends Service> sc : new ArrayList<>(services.values()))
                if (shadowOf(sc.get()).isStoppedBySelf())
                    stopService(sc.get().getClass().getName());
            // A finishAffinity seen since the last round finishes every activity on the stack, and
            // the loop below then tears them down.
            if (TaskActivity.closeTask) {
                TaskActivity.closeTask = false;
                for (ActivityController<? extends Activity> c : stack)
                    c.get().finish();
            }
            // Copied, since finished controllers are removed from the stack inside the loop.
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    boolean wasTop = c == stack.peek();
                    // An activity already stopped skips pause and stop; either way it leaves the
                    // stopped set.
                    if (!stopped.remove(c))
                        c.pause().stop();
                    c.destroy();
                    stack.remove(c);
                    // The new top resumes only if the finished one was on top and no outside
                    // screen covers it; if it was stopped it is restarted first.
                    if (wasTop && !stack.isEmpty() && outside == null)
                        (stopped.remove(stack.peek()) ? stack.peek().restart() : stack.peek()).resume();
                    busy = true;
                }
            }
            if (!busy)
                return;
        }
    }

    private void stopService(String name)
    {
        // Unknown names are ignored.
        ServiceController<? extends Service> sc = services.remove(name);
        if (sc != null)
            sc.destroy();
    }

    private void open(Intent intent) throws Exception
    {
        // Opening an activity runs app code, so a dead process starts first.
        revive();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        ActivityController<? extends Activity> below = stack.peek();
        // Anything not resolving to a class in the app's package is another app's screen, and a
        // chooser's inner action and text are printed with it. It is kept as outside, with the
        // activity below as opener, which pauses.
        if (info == null || !info.activityInfo.name.startsWith(app.getPackageName())) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("  (outside the app: " + (info != null ? info.activityInfo.name : intent.getAction())
                    + (inner != null ? " " + inner.getAction() + " \"" + inner.getStringExtra(Intent.EXTRA_TEXT) + "\"" : "")
                    + (intent.getData() != null ? " " + intent.getData() : "") + ")");
            // With no app activity below, nothing is remembered to answer.
            if (below != null) {
                outside = intent;
                opener = below.get();
                below.pause();
            }
            return;
        }
        if (below != null)
            below.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).create();
        // Android skips the rest of the start when onCreate has already finished the activity.
        if (!c.get().isFinishing())
            c.start().postCreate(null).resume().visible();
        // Pushed even when onCreate finished it, so settle destroys it in its next round.
        stack.push(c);
        TypedArray window = c.get().obtainStyledAttributes(new int[]{android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        // A floating or translucent activity leaves the one below visible, so that one stays
        // paused. Otherwise the one below stops and joins stopped.
        if (below != null && !window.getBoolean(0, false) && !window.getBoolean(1, false)) {
            below.stop();
            stopped.add(below);
        }
        window.recycle();
    }

    private Activity top()
    {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    private Dialog dialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it shows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The named view, or null (said) when the shown dialog takes the touch instead. */
    private View target(String name)
    {
        View view = find(name);
        // With a dialog shown, a view outside its window gives null and a printed note. find
        // itself throws when no view matches.
        if (dialog() == null || view.getRootView() == dialog().getWindow().getDecorView())
            return view;
        System.out.println("  (" + name + " is under the dialog: nothing happens)");
        return null;
    }

    private static PopupMenu popup()
    {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        return popup != null && shadowOf(popup).isShowing() ? popup : null;
    }

    /** A shown popup menu takes the tap: the item with that title is chosen, a tap elsewhere closes it. False when none shows. */
    private boolean menu(String title)
    {
        PopupMenu popup = popup();
        if (popup == null)
            return false;
        // Dismissed first, so a tap on a title not in the menu just closes it.
        popup.dismiss();
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().toString().equalsIgnoreCase(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                return true;
            }
        System.out.println("  (" + title + " is not in the menu: the menu closes)");
        return true;
    }

    /** A view by its id name, else a shown view with that text; the dialog is searched first; NAME#N is the Nth shown one. */
    private View find(String name)
    {
        // "save#2" gives nth 2 and name save; without #, the first match is taken.
        int nth = name.contains("#") ? Integer.parseInt(name.substring(name.indexOf('#') + 1)) : 1;
        name = name.contains("#") ? name.substring(0, name.indexOf('#')) : name;
        List<View> roots = new ArrayList<>();
        if (dialog() != null)
            roots.add(dialog().getWindow().getDecorView());
        roots.add(top().getWindow().getDecorView());
        // Ids in the app's package are tried before the platform's, such as android:id/button1 of
        // an alert dialog.
        for (String pkg : new String[]{app.getPackageName(), "android"}) {
            int id = app.getResources().getIdentifier(name, "id", pkg);
            for (View root : roots) {
                // getIdentifier gives 0 for an unknown name.
                if (id == 0 || root.findViewById(id) == null)
                    continue;
                // The first match comes from findViewById, which doesn't check visibility; later
                // matches are counted among shown views only.
                if (nth == 1)
                    return root.findViewById(id);
                List<View> found = new ArrayList<>();
                collect(root, found, v -> v.getId() == id);
                if (found.size() >= nth)
                    return found.get(nth - 1);
            }
        }
        // Falls back to text: shown TextViews whose text equals the name, ignoring case, then up
        // to the nearest clickable ancestor, stopping below an AdapterView.
        for (View root : roots) {
            List<View> found = new ArrayList<>();
            String text = name;
            collect(root, found, v -> v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text));
            if (found.size() >= nth) {
                View v = found.get(nth - 1);
                while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView))
                    v = (View) v.getParent();
                return v;
            }
        }
        throw new IllegalArgumentException("no view " + name + " on " + top().getClass().getSimpleName());
    }

    private static void collect(View view, List<View> found, java.util.function.Predicate<View> match)
    {
        // A hidden view, or one with nothing on screen, is skipped together with all its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (match.test(view))
            found.add(view);
        // Parents come before their children, so matches are in tree order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), found, match);
    }

    private static String texts(View root)
    {
        List<View> found = new ArrayList<>();
        // Takes shown Checkables, and TextViews that hold text.
        collect(root, found, v -> v instanceof Checkable || v instanceof TextView && ((TextView) v).getText().length() > 0);
        StringBuilder sb = new StringBuilder();
        for (View v : found) {
            String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
            // For example, a checked box labelled Wi-Fi only gives [x] Wi-Fi only. A selected view
            // gets * after it, and entries are joined with " | ".
            if (v instanceof Checkable)
                text = (((Checkable) v).isChecked() ? "[x]" : "[ ]") + (text.isEmpty() ? "" : " " + text);
            sb.append(sb.length() > 0 ? " | " : "").append(text).append(v.isSelected() ? "*" : "");
        }
        return sb.toString();
    }

    /** Prints the snackbar when it shows a new text. */
    private void snackbar()
    {
        int id = app.getResources().getIdentifier("snackbar_text", "id", app.getPackageName());
        View view = top() == null ? null : top().findViewById(id);
        // null when no snackbar shows, so the same text showing again later is printed again.
        String text = view != null && view.isShown() ? ((TextView) view).getText().toString() : null;
        if (text != null && !text.equals(snackbar))
            System.out.println("  snackbar: " + text);
        snackbar = text;
    }

    /** Files the app's folders gained, changed or lost since the last step. */
    private void files(File root, File file, Map<String, String> now)
    {
        // Keys are the root folder name plus the relative path, and values are the size, so a file
        // counts as changed only when its length changes.
        if (file.isDirectory())
            for (File child : file.listFiles())
                files(root, child, now);
        else if (file.isFile())
            now.put(root.getName() + "/" + root.toPath().relativize(file.toPath()), file.length() + " bytes");
    }

    private void report(File png) throws Exception
    {
        // the next frame draws what the step changed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        Activity top = top();
        Dialog dialog = dialog();
        System.out.println("  screen: " + (top == null ? "(app closed)" : top.getClass().getName())
                + (outside != null ? " under another app's screen" : ""));
        if (top != null)
            System.out.println("  texts: " + texts(top.getWindow().getDecorView()));
        if (dialog != null)
            System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
        PopupMenu popup = popup();
        if (popup != null) {
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < popup.getMenu().size(); i++)
                items.append(i > 0 ? " | " : "").append(popup.getMenu().getItem(i).getTitle());
            System.out.println("  menu: " + items);
        }
        snackbar();
        // Only the latest toast is printed, even if several appeared since the last step.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (dropbox.uploads() > uploads) {
            uploads = dropbox.uploads();
            System.out.println("  Dropbox stand-in: " + uploads + " uploads so far");
        }
        Map<String, String> now = new TreeMap<>();
        files(Environment.getExternalStorageDirectory(), Environment.getExternalStorageDirectory(), now);
        files(app.getFilesDir(), app.getFilesDir(), now);
        // A path with a new size prints as changed, and a new path as added; paths no longer
        // present print as deleted below.
        for (Map.Entry<String, String> file : now.entrySet())
            if (!file.getValue().equals(files.get(file.getKey())))
                System.out.println("  file " + (files.containsKey(file.getKey()) ? "changed: " : "added: ") + file.getKey() + " (" + file.getValue() + ")");
        for (String gone : files.keySet())
            if (!now.containsKey(gone))
                System.out.println("  file deleted: " + gone);
        files.clear();
        files.putAll(now);
        Map<Integer, String> posted = new HashMap<>();
        for (StatusBarNotification sbn : notificationManager().getActiveNotifications()) {
            Notification n = sbn.getNotification();
            StringBuilder text = new StringBuilder().append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            // Progress appears only when a maximum is set, for example title | text | 3/10 |
            // [Cancel].
            if (n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0)
                text.append(" | ").append(n.extras.getInt(Notification.EXTRA_PROGRESS)).append('/').append(n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions)
                text.append(" | [").append(action.title).append(']');
            posted.put(sbn.getId(), text.toString());
            if (!text.toString().equals(notifications.get(sbn.getId())))
                System.out.println("  notification: " + text);
        }
        for (Integer gone : notifications.keySet())
            if (!posted.containsKey(gone))
                System.out.println("  notification removed: " + notifications.get(gone));
        notifications.clear();
        notifications.putAll(posted);
        // With the app closed there is no screen to draw.
        if (top == null)
            return;
        View decor = top.getWindow().getDecorView();
        // At least 1 × 1, since a bitmap can't have a zero side.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // A shown dialog is drawn centred over the activity, after the frame is painted over with
        // a colour.
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  png: " + png);
    }
}
