package com.ralnotor.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.SignatureServer;

/**
 * Starts the stand-in server of stubs/ on a free loopback port, points the app at it and gives a
 * fresh globals to each test, then drives the app's screens as its users do.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    SignatureServer server;

    @Before
    public void startServer() throws Exception {
        server = new SignatureServer(0, Paths.get("stubs/data.json"));
        System.setProperty("signature.server", server.url());
        Field instance = globals.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, where the app's background threads post, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static String lastDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static void waitForDialog(String message) throws InterruptedException {
        waitFor(() -> message.equals(lastDialogMessage()));
    }

    static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the launcher activity and types the credentials, Done on the password. */
    static MainActivity login(String username, String password) throws InterruptedException {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.login_email)).setText(username);
        EditText wpassword = main.findViewById(R.id.login_password);
        wpassword.setText(password);
        wpassword.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return main;
    }

    /** Logs in as jdupont and opens the home screen that the login starts, which opens the
     *  information screen in turn. */
    static MainApp home() throws InterruptedException {
        return home("jdupont", "secret");
    }

    static MainApp home(String username, String password) throws InterruptedException {
        MainActivity main = login(username, password);
        assertTrue(main.isFinishing());
        MainApp home = follow(MainApp.class);
        assertEquals(InfoDematActivity.class.getName(), nextStarted().getComponent().getClassName());
        return home;
    }

    /** Whether the activity shows the erreur_reseau layout. */
    static boolean showsNetworkError(Activity activity) {
        View shown = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shown instanceof TextView && ((TextView) shown).getText().toString().startsWith("Erreur réseau");
    }

    /** Starts the activity that the given one started last, as Android would. */
    static <T extends Activity> T follow(Class<T> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
