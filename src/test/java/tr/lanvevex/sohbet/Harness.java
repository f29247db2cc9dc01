package tr.lanvevex.sohbet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStore;
import server.ChatServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the chat server stand-in and points the app at it before Session is loaded. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    static final ChatServer server;
    static {
        try { server = ChatServer.start(0); } catch (IOException error) { throw new ExceptionInInitializerError(error); }
        System.setProperty("sohbet.server", server.url());
    }

    Application context;

    @Before public void install() throws Exception {
        AndroidKeyStore.install();
        context = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots in a static cache, which would hold the last test's data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    static String unique(String prefix) { return prefix + UUID.randomUUID().toString().substring(0, 8); }

    /** Registers an account through the app's Api, without keeping its session. */
    JSONObject account(String name) throws Exception {
        return (JSONObject) new Api(context).call("POST", "/api/auth/register",
                Api.json("username", unique(name.toLowerCase()), "password", "parola12345", "name", name));
    }

    /** Calls the server as the given account, then puts the session that was stored back. */
    Object as(JSONObject who, String method, String path, JSONObject body) throws Exception {
        String token = Session.prefs(context).getString("token", null), user = Session.prefs(context).getString("user", null);
        Session.save(context, who);
        try { return new Api(context).call(method, path, body); }
        finally { Session.prefs(context).edit().putString("token", token).putString("user", user).commit(); }
    }

    /** Two accounts that have accepted each other. */
    void befriend(JSONObject first, JSONObject second) throws Exception {
        as(first, "POST", "/api/contacts/request", Api.json("username", second.getJSONObject("user").getString("username")));
        as(second, "POST", "/api/contacts/" + id(first) + "/respond", Api.json("accept", true));
    }

    static String id(JSONObject who) throws Exception { return who.getJSONObject("user").getString("id"); }

    ActivityController<MainActivity> launch() {
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle(controller.get());
        return controller;
    }

    /** Runs the main looper until the condition holds, letting the app's worker threads finish. */
    static void until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
        fail("timed out");
    }

    /** Lets the activity's worker thread and the main looper run until neither has work left. */
    static void settle(MainActivity activity) {
        try {
            for (int round = 0; round < 4; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                activity.io.submit(() -> {}).get();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Exception error) { throw new AssertionError(error); }
    }

    static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        if (root instanceof TextView view) found.add(view);
        if (root instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) found.addAll(texts(group.getChildAt(index)));
        return found;
    }

    static String screen(MainActivity activity) {
        StringBuilder text = new StringBuilder();
        for (TextView view : texts(activity.getWindow().getDecorView()))
            text.append(view.length() == 0 && view.getHint() != null ? "[" + view.getHint() + "]" : view.getText()).append('\n');
        return text.toString();
    }

    /** The view with exactly this text, or an input whose hint starts with the given words. */
    static TextView view(View root, String words) {
        for (TextView view : texts(root))
            if (view.getText().toString().equals(words)
                    || (view instanceof EditText && view.getHint() != null && view.getHint().toString().startsWith(words))) return view;
        throw new AssertionError("no view: " + words);
    }

    static TextView view(MainActivity activity, String words) { return view(activity.getWindow().getDecorView(), words); }

    /** Presses a button of the dialog shown last. */
    static void press(MainActivity activity, int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle(activity);
    }

    static void click(MainActivity activity, String words) {
        View view = view(activity, words);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        settle(activity);
    }
}
