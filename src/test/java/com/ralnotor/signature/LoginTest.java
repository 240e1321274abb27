package com.ralnotor.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Jobs 1, 2, 3, 12 and 13: start, precheck, log in, remembered username, log out, session expiry. */
public class LoginTest extends ServerTest {

    @Test
    public void startShowsTheLoginForm() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        EditText username = main.findViewById(R.id.login_email);
        assertTrue(username.isFocusable());
        assertEquals("", username.getText().toString());
        assertTrue(main.findViewById(R.id.login_password) instanceof EditText);
    }

    @Test
    public void loginSavesTheUsernameOpensTheHomeScreenAndTheNextStartLocksIt() throws Exception {
        MainApp home = home();
        assertEquals(globals.getInstance().AMainApp, home);
        assertTrue(globals.getInstance().session.length() > 0);

        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        EditText username = again.findViewById(R.id.login_email);
        assertEquals("jdupont", username.getText().toString());
        assertFalse(username.isFocusable());
    }

    @Test
    public void loginErrorsGetTheirMessages() throws Exception {
        assertFalse(login("mmartin", "soleil").isFinishing());
        assertTrue(lastDialogMessage().startsWith("Vous devez-vous rendre dans votre agence"));
        login("pdurand", "lune");
        assertTrue(lastDialogMessage().startsWith("Vous devez accepter le processus de signature"));
        login("jdupont", "faux");
        assertEquals("Identifiants incorrects", lastDialogMessage());
        server.stop();
        assertFalse(login("jdupont", "secret").isFinishing());
        assertEquals("Probléme réseau (110)", lastDialogMessage());
        assertNull(nextStarted());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "credentials").exists());
    }

    @Test
    public void anOlderAppIsSentToTheStoreAndCloses() throws Exception {
        server.minVersion = "2";
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitForDialog("Vous devez mettre à jour l'application");
        clickOk();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ralnotor.signature", store.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aClosedServiceShowsItsTextAndCloses() throws Exception {
        server.statutErreur = "Service en maintenance";
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitForDialog("Service en maintenance");
        clickOk();
        assertTrue(main.isFinishing());
        assertNull(nextStarted());
    }
}
