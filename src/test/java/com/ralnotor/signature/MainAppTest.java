package com.ralnotor.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Jobs 4, 5, 12 and 13: the home screen, the information screen, log out and session expiry. */
public class MainAppTest extends ServerTest {

    /** Gives the information screen's result, as its back key or accept button sets it, to the home screen. */
    static String answerInfo(MainApp home, boolean accept) {
        Intent info = new Intent(home, InfoDematActivity.class);
        InfoDematActivity screen = Robolectric.buildActivity(InfoDematActivity.class, info).setup().get();
        if (accept) {
            ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            layout.getChildAt(1).performClick();
        } else {
            screen.onBackPressed();
        }
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(home).receiveResult(info, Activity.RESULT_OK, result);
        return result.getStringExtra("new_etat_notif");
    }

    @Test
    public void homeOpensTheContractsAndTheArchivesAndShowsTheInformationUntilAccepted() throws Exception {
        MainApp home = home();
        assertEquals("V", answerInfo(home, false));
        home.findViewById(R.id.bsignature).performClick();
        assertEquals(Signature.class.getName(), nextStarted().getComponent().getClassName());
        home.findViewById(R.id.barchives).performClick();
        assertEquals(Archives.class.getName(), nextStarted().getComponent().getClassName());

        MainApp seen = Robolectric.setupActivity(MainApp.class);
        assertEquals(InfoDematActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("A", answerInfo(seen, true));
        Robolectric.setupActivity(MainApp.class);
        assertNull(nextStarted());
    }

    @Test
    public void logOutDeletesTheCredentialsAndTheKeyStore() throws Exception {
        MainApp home = home();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        new File(files, "keyStore.ks").createNewFile();
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_settings));
        assertFalse(new File(files, "credentials").exists());
        assertFalse(new File(files, "keyStore.ks").exists());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void anExpiredSessionGoesBackToTheLogin() throws Exception {
        home();
        ActivityController<MainApp> screen = Robolectric.buildActivity(MainApp.class).setup();
        globals.getInstance().session = "expired";
        globals.getInstance().sessiontime = 1;
        screen.pause().resume();
        assertTrue(screen.get().isFinishing());
        follow(MainActivity.class);
        assertEquals("Vous devez vous reconnecter", lastDialogMessage());
    }
}
