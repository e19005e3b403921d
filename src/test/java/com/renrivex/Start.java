package com.renrivex;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrivex.device.Device;
import com.common.recoders.MobileAudioRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would and performs -Dsteps in order (comma separated):
 * tap:ID_OR_TEXT, longpress:ID_OR_TEXT, back, grant:PERMISSION (or grant:notification_access), wait:SECONDS.
 * After each step it writes <buildDir>/start/step-N.png and prints the screen. Not part of the test run.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private ShadowActivity.PermissionsRequest answered;
    private int toasts;
    private int startId;

    @Test
    public void start() throws Exception
    {
        short[] voice = new short[8000];
        for (int i = 0; i < voice.length; i++)
            voice[i] = (short) (i < 4000 ? 6000 * Math.sin(i * 2 * Math.PI * 220 / 8000) : 0);
        Device.install(voice);
        File dir = new File(System.getProperty("buildDir", "target"), "start");
        dir.mkdirs();
        List<String> steps = new ArrayList<>();
        steps.add("launch");
        for (String s : System.getProperty("steps", "").split(","))
            if (!s.trim().isEmpty())
                steps.add(s.trim());
        for (int n = 0; n < steps.size(); n++) {
            String step = steps.get(n);
            System.out.println("step " + n + ": " + step);
            if (n == 0)
                open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            else
                perform(step);
            settle();
            report(new File(dir, "step-" + n + ".png"));
        }
        // the phone shuts down: the recorder's thread must not outlive the run
        if (MobileAudioRecorder.getInstance().isRecording())
            MobileAudioRecorder.getInstance().stop(app);
        for (ServiceController<? extends Service> sc : services.values())
            sc.destroy();
    }

    private void perform(String step) throws Exception
    {
        String[] p = step.split(":", 2);
        Dialog dialog = dialog();
        switch (p[0]) {
            case "tap":
                find(p[1]).performClick();
                break;
            case "longpress":
                find(p[1]).performLongClick();
                break;
            case "back":
                if (dialog != null)
                    dialog.onBackPressed();
                else
                    top().onBackPressed();
                break;
            case "grant":
                grant(p[1]);
                break;
            case "wait":
                for (int i = 0; i < Double.parseDouble(p[1]) * 10; i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    settle();
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private void grant(String name)
    {
        if (name.equals("notification_access")) {
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                    new ComponentName(app, NotificationListenerService.class).flattenToString());
            return;
        }
        String permission = name.contains(".") ? name : "android.permission." + name;
        shadowOf(app).grantPermissions(permission);
        Activity top = top();
        ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++)
                results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** Runs what the app asked for: activities it started, services it started or stopped, finished screens. */
    private void settle() throws Exception
    {
        PackageManager pm = app.getPackageManager();
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                open(intent);
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ResolveInfo info = pm.resolveService(intent, 0);
                if (info == null) {
                    System.out.println("  (no such service in the app: " + intent.getComponent() + ")");
                    continue;
                }
                ServiceController<? extends Service> sc = services.get(info.serviceInfo.name);
                if (sc == null) {
                    sc = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create();
                    services.put(info.serviceInfo.name, sc);
                }
                sc.withIntent(intent).startCommand(0, ++startId);
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null)
                stopService(intent.getComponent().getClassName());
            for (ServiceController<? extends Service> sc : new ArrayList<>(services.values()))
                if (shadowOf(sc.get()).isStoppedBySelf())
                    stopService(sc.get().getClass().getName());
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    boolean wasTop = c == stack.peek();
                    c.pause().stop().destroy();
                    stack.remove(c);
                    if (wasTop && !stack.isEmpty())
                        stack.peek().restart().resume();
                    busy = true;
                }
            }
            if (!busy)
                return;
        }
    }

    private void stopService(String name)
    {
        ServiceController<? extends Service> sc = services.remove(name);
        if (sc != null)
            sc.destroy();
    }

    private void open(Intent intent) throws Exception
    {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("  (outside the app: " + intent.getAction()
                    + (inner != null ? " " + inner.getAction() + " \"" + inner.getStringExtra(Intent.EXTRA_TEXT) + "\"" : "")
                    + (intent.getData() != null ? " " + intent.getData() : "") + ")");
            return;
        }
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null)
            below.pause();
        stack.push(Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup());
        if (below != null)
            below.stop();
    }

    private Activity top()
    {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    private Dialog dialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A view by its id name, else a shown view with that text; the dialog is searched first. */
    private View find(String name)
    {
        List<View> roots = new ArrayList<>();
        if (dialog() != null)
            roots.add(dialog().getWindow().getDecorView());
        roots.add(top().getWindow().getDecorView());
        for (String pkg : new String[]{app.getPackageName(), "android"}) {
            int id = app.getResources().getIdentifier(name, "id", pkg);
            for (View root : roots)
                if (id != 0 && root.findViewById(id) != null)
                    return root.findViewById(id);
        }
        for (View root : roots) {
            List<View> found = new ArrayList<>();
            collect(root, found);
            for (View v : found) {
                if (((TextView) v).getText().toString().equalsIgnoreCase(name)) {
                    while (!v.isClickable() && v.getParent() instanceof View)
                        v = (View) v.getParent();
                    return v;
                }
            }
        }
        throw new IllegalArgumentException("no view " + name + " on " + top().getClass().getSimpleName());
    }

    private static void collect(View view, List<View> texts)
    {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    private static String texts(View root)
    {
        List<View> found = new ArrayList<>();
        collect(root, found);
        StringBuilder sb = new StringBuilder();
        for (View v : found)
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
        return sb.toString();
    }

    private void report(File png) throws Exception
    {
        Activity top = top();
        Dialog dialog = dialog();
        System.out.println("  screen: " + (top == null ? "(app closed)" : top.getClass().getName()));
        if (top != null)
            System.out.println("  texts: " + texts(top.getWindow().getDecorView()));
        if (dialog != null)
            System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
        int snackbar = app.getResources().getIdentifier("snackbar_text", "id", app.getPackageName());
        if (top != null && snackbar != 0 && top.findViewById(snackbar) != null && top.findViewById(snackbar).isShown())
            System.out.println("  snackbar: " + ((TextView) top.findViewById(snackbar)).getText());
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (top == null)
            return;
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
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
