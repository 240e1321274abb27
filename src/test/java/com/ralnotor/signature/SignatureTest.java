package com.ralnotor.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Jobs 6 to 9: the certificate, the identity, the contracts to sign and signing one. */
public class SignatureTest extends ServerTest {

    static File keyStore() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "keyStore.ks");
    }

    static X509Certificate certificate() throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(keyStore())) {
            ks.load(in, "KEYSTORE_PASSWORD".toCharArray());
        }
        return (X509Certificate) ks.getCertificate("4711");
    }

    /** Opens the contracts to sign from the home screen and waits for their list. */
    static ListView contracts(MainApp home) throws InterruptedException {
        home.findViewById(R.id.bsignature).performClick();
        Signature screen = follow(Signature.class);
        waitFor(() -> screen.findViewById(R.id.larchives) != null
                && ((ListView) screen.findViewById(R.id.larchives)).getAdapter() != null);
        return screen.findViewById(R.id.larchives);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the list's first contract and waits for its preview. */
    static GoSignature openFirst(ListView list) throws InterruptedException {
        shadowOf(list).performItemClick(0);
        GoSignature screen = follow(GoSignature.class);
        waitFor(() -> screen.findViewById(R.id.wvisusign) != null);
        return screen;
    }

    /** Asks for the SMS code and reads it where the stand-in sends it, its log. */
    String askSms(GoSignature screen) throws InterruptedException {
        int before = server.log.size();
        screen.findViewById(R.id.btosign).performClick();
        waitFor(() -> server.log.subList(before, server.log.size()).stream().anyMatch(line -> line.startsWith("SMS")));
        String sms = server.log.subList(before, server.log.size()).stream().filter(line -> line.startsWith("SMS")).findFirst().get();
        return sms.substring(sms.length() - 6);
    }

    static void enterCodes(GoSignature screen, String perso, String sms) {
        ((EditText) screen.popUp.getContentView().findViewById(R.id.tcode_perso)).setText(perso);
        EditText tcode_sms = screen.popUp.getContentView().findViewById(R.id.tcode_sms);
        tcode_sms.setText(sms);
        tcode_sms.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void theFirstListEnrolsAKeyCertifiedByTheServer() throws Exception {
        assertFalse(keyStore().exists());
        contracts(home());
        X509Certificate certificate = certificate();
        assertEquals("CN=Stand-in signature CA", certificate.getIssuerX500Principal().getName());
        assertEquals("CN=Jeanne Dupont-4711", certificate.getSubjectX500Principal().getName());
    }

    @Test
    public void theCrlCheckKeepsAGoodKeyReplacesARevokedOneAndStopsOnAWrongClock() throws Exception {
        MainApp home = home();
        contracts(home);
        X509Certificate first = certificate();
        contracts(home);
        assertEquals(first.getSerialNumber(), certificate().getSerialNumber());

        server.revoke("4711");
        contracts(home);
        assertNotEquals(first.getSerialNumber(), certificate().getSerialNumber());

        server.clockOffsetMillis = 60 * 60 * 1000;
        home.findViewById(R.id.bsignature).performClick();
        Signature late = follow(Signature.class);
        waitForDialog("Votre Téléphone/Tablette n'est pas à l'heure");
        assertNull(late.findViewById(R.id.larchives));
    }

    @Test
    public void runMagicFillsTheIdentityWithoutTheKeyCheck() throws Exception {
        MainApp home = home();
        new checkCertif(home).runMagic();
        assertEquals("4711", globals.getInstance().cosala);
        assertEquals("Dupont", globals.getInstance().nom);
        assertEquals("Jeanne", globals.getInstance().prenom);
        assertFalse(keyStore().exists());

        server.stop();
        new checkCertif(home).runMagic();
        assertTrue(showsNetworkError(home));
    }

    @Test
    public void theListShowsTheContractsToSignAndATapOpensOne() throws Exception {
        ListView list = contracts(home());
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("N° 1001", text(row, R.id.a_numcontat));
        assertEquals("", text(row, R.id.a_date_signature));
        assertEquals("Chez Boulangerie Martin", text(row, R.id.a_raisonc));
        assertEquals("du 04/01/2027 au 08/01/2027", text(row, R.id.a_periode));
        assertEquals("Vendeuse", text(row, R.id.a_qualif));

        GoSignature screen = openFirst(list);
        assertEquals("1001", globals.getInstance().contrattosign);
        WebView preview = screen.findViewById(R.id.wvisusign);
        assertTrue(shadowOf(preview).getLastLoadDataWithBaseURL().data.contains("<img src=visu.jpg"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btosign).getVisibility());
    }

    @Test
    public void signingAContractListsItAsSignedToday() throws Exception {
        ListView list = contracts(home());
        GoSignature screen = openFirst(list);
        enterCodes(screen, "4321", askSms(screen));
        waitFor(screen::isFinishing);
        assertTrue(((Signature) globals.getInstance().toclose).isFinishing());

        Signature again = follow(Signature.class);
        waitFor(() -> again.findViewById(R.id.larchives) != null);
        assertEquals("Votre contrat  1001 a bien été signé", lastDialogMessage());
        ListView signed = again.findViewById(R.id.larchives);
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertEquals("Signé le " + today, text(signed.getAdapter().getView(0, null, signed), R.id.a_date_signature));
        assertTrue(server.log.contains("contract 1001 signed by jdupont"));

        GoSignature done = openFirst(signed);
        assertEquals(View.INVISIBLE, done.findViewById(R.id.btosign).getVisibility());
    }

    @Test
    public void wrongOrExpiredCodesGetTheirMessages() throws Exception {
        ListView list = contracts(home());
        GoSignature screen = openFirst(list);
        String sms = askSms(screen);
        enterCodes(screen, "1234", sms);
        waitForDialog("Code personnel incorrect");
        enterCodes(screen, "4321", "000000");
        waitForDialog("Code SMS incorrect");
        server.smsLifetimeMillis = -1;
        enterCodes(screen, "4321", sms);
        waitForDialog("Code SMS expiré");
        // A certificate issued to another device of the worker: the server no longer takes this key.
        server.smsLifetimeMillis = 60 * 1000;
        String csr = Base64.encodeToString(new GenerateCSR("Jeanne Dupont-4711").getCSR().getBytes(), Base64.DEFAULT);
        library.POSTDATA("csr", csr, globals.getInstance().URLSignKey, "ident", "4711");
        enterCodes(screen, "4321", sms);
        waitForDialog("Erreur de signature (S927)");
        assertFalse(screen.isFinishing());

        // An expired session fails the SMS and the hash requests: closing the code popup keeps the
        // error screen, and the earlier contract's hash is neither signed nor sent.
        GoSignature expired = openFirst(list);
        globals.getInstance().session = "expired";
        expired.findViewById(R.id.btosign).performClick();
        waitFor(() -> showsNetworkError(expired));
        expired.popUp.dismiss();
        int before = server.log.size();
        enterCodes(expired, "4321", sms);
        waitFor(() -> !expired.popUpatt.isShowing());
        assertTrue(showsNetworkError(expired));
        assertFalse(server.log.subList(before, server.log.size()).stream().anyMatch(line -> line.startsWith("siupload.php")));
    }
}
