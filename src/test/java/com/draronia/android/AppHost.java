package com.draronia.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.networking.spice.OfflineService;
import com.draronia.android.networking.spice.SpringService;
import com.draronia.backend.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric, and no more: the backend the app talks to,
 * the services it binds and starts, and the activities it starts.
 */
public final class AppHost {

    private static Backend backend;
    private static Application boundFor;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<AutoCloseable> opened = new ArrayList<>();
    private static int people;

    private AppHost() {}

    /** Starts the local replacement backend once per run and points the app at it. */
    public static Backend backend() throws IOException {
        if (backend == null) backend = Backend.start();
        System.setProperty(Backend.PROPERTY, backend.hostPort());
        return backend;
    }

    /** A number new in each test and each rerun, so that a rerun finds fresh accounts and rooms. */
    public static String newNumber() {
        return String.format("+38598777%04d", ++people);
    }

    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        if (boundFor != app) {
            boundFor = app;
            services.clear();
            // Android calls onServiceDisconnected only when the service dies, not on unbind.
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
            // Android plays the app's sounds (raw resources, ringtones).
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
            // A device has its shared storage mounted.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Android binds RoboSpice's services for the app's spice managers.
            for (Class<? extends Service> cls : List.of(SpringService.class, OfflineService.class)) {
                ServiceController<? extends Service> bound = Robolectric.buildService(cls).create();
                opened.add(bound::destroy);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
                        new ComponentName(app, cls), bound.get().onBind(null));
            }
        }
        return app;
    }

    /** Runs the services the app started, one instance per class, as Android would. */
    public static void runStartedServices() {
        Application app = app();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            controller.withIntent(intent).startCommand(0, services.size());
        }
    }

    /** Destroys the services the app started, as Android does when it stops them. */
    public static void stopServices() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
    }

    /**
     * Ends the test's app as Android ends a process's components: every activity it opened is
     * destroyed from wherever it stands, then its services, so that nothing of it runs on into the
     * next test (the main looper and the app's statics outlive a Robolectric test).
     */
    public static void close() throws Exception {
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).close();
        opened.clear();
        stopServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and started services run until done says so, or the time is up. */
    public static boolean waitFor(long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        opened.add(controller);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Starts the activity the app itself started last, or null if it started none. */
    public static Activity followStartedActivity() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return null;
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the manifest's MAIN/LAUNCHER activity and follows it to the screen that stays. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = app();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        Activity shown = start(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
                main.setClassName(app, info.activityInfo.name));
        while (shown.isFinishing()) {
            Activity next = followStartedActivity();
            if (next == null) break;
            shown = next;
        }
        return shown;
    }

    /**
     * Signs a fresh app up as a person would, with number (E.164) registered on the backend as name:
     * intro, number, SMS code, welcome, profile and first contact sync, and on to HomeActivity.
     */
    public static HomeActivity signUp(String number, String name) throws Exception {
        Backend b = backend();
        b.registerUser(number, name);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        launch().findViewById(R.id.btn_sign_up).performClick();
        Activity create = followStartedActivity();
        ((EditText) create.findViewById(R.id.et_phone_number)).setText(number);
        create.findViewById(R.id.btn_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialogView(create, "CheckYourNumberDialog").findViewById(R.id.txt_btn_yes).performClick();
        String oldCode = b.lastSmsCode(number);
        return enterCode(b, number, oldCode, followStartedActivity());
    }

    /** On the code screen: the new SMS code typed, the welcome, the profile and contacts saved: Home. */
    public static HomeActivity enterCode(Backend b, String number, String oldCode, Activity password) throws Exception {
        View resend = password.findViewById(R.id.btn_resend_pass);
        check(waitFor(10_000, () -> b.lastSmsCode(number) != null && !b.lastSmsCode(number).equals(oldCode)
                && resend.getVisibility() == View.VISIBLE), "no SMS code");
        ((EditText) password.findViewById(R.id.et_type_password)).setText(b.lastSmsCode(number));
        password.findViewById(R.id.btn_continue).performClick();
        check(waitFor(10_000, password::isFinishing), "code or CRM login refused");
        Activity welcome = followStartedActivity();
        View start = dialogView(welcome, "LoadingDialogTag").findViewById(R.id.btn_start_zipt);
        check(waitFor(10_000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return start.getVisibility() == View.VISIBLE;
        }), "account not loaded");
        start.performClick();
        check(waitFor(5_000, welcome::isFinishing), "welcome stays");
        Activity signUp3 = followStartedActivity();
        check(waitFor(10_000, () -> {
            View go = signUp3.findViewById(R.id.rl_btn_continue);
            return go != null && go.getVisibility() == View.VISIBLE;
        }), "profile or contacts not saved");
        signUp3.findViewById(R.id.rl_btn_continue).performClick();
        return (HomeActivity) followStartedActivity();
    }

    /** The view of a message dialog (ErrorDialog) that shows the text, or null; others, such as the low-balance alert, may be up too. */
    public static View errorDialog(Activity activity, String text) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof ErrorDialog && f.getView() != null && texts(f.getView()).contains(text)) return f.getView();
        }
        return null;
    }

    private static View dialogView(Activity activity, String tag) {
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        check(dialog != null && dialog.getView() != null, "no " + tag);
        return dialog.getView();
    }

    private static void check(boolean ok, String what) {
        if (!ok) throw new AssertionError("sign-up: " + what);
    }

    /** The texts a person sees on the activity's screen, top to bottom. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts a person sees in the view, top to bottom. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The row of a list (or view) that shows text, or null. */
    public static View row(View list, String text) {
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (texts(child).contains(text)) return child;
        }
        return null;
    }

    public static void screenshot(Activity activity, File file) throws IOException {
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
