package com.ralnotor.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

/** Jobs 10 and 11: the archives and viewing a signed contract. */
public class ArchivesTest extends ServerTest {

    static Archives archives(MainApp home) {
        home.findViewById(R.id.barchives).performClick();
        return follow(Archives.class);
    }

    static ListView list(Archives screen) throws InterruptedException {
        waitFor(() -> screen.findViewById(R.id.larchives) != null);
        return screen.findViewById(R.id.larchives);
    }

    @Test
    public void theArchivesListTheSignedContractsAndATapShowsOne() throws Exception {
        ListView list = list(archives(home()));
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("N° 998", SignatureTest.text(row, R.id.a_numcontat));
        assertEquals("Signé le 30/10/2026", SignatureTest.text(row, R.id.a_date_signature));
        assertEquals("Chez Hôtel de la Gare", SignatureTest.text(row, R.id.a_raisonc));
        assertEquals("du 02/11/2026 au 06/11/2026", SignatureTest.text(row, R.id.a_periode));
        assertEquals("Réceptionniste", SignatureTest.text(row, R.id.a_qualif));

        shadowOf(list).performItemClick(0);
        ViewContrat view = follow(ViewContrat.class);
        waitFor(() -> view.findViewById(R.id.webview_visucontrat) != null);
        WebView shown = view.findViewById(R.id.webview_visucontrat);
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        assertEquals("file://" + files + "/content", shadowOf(shown).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(shown).getLastLoadDataWithBaseURL().data.contains("<img src=visu.jpg"));
        // The stand-in gives the SHA-256 of the image it draws for the contract as its hash.
        globals global = globals.getInstance();
        String hash = JsonObject.readFrom(library.POSTDATA("PHPSESSID", global.session, global.filetosign,
                "nocont", "998", "cosala", "4711", "mobile", "hash")).get("hash").asString();
        byte[] image = Files.readAllBytes(new File(files, "visu.jpg").toPath());
        assertEquals(hash, Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(image)));
    }

    @Test
    public void noContractsAKoOrNoServer() throws Exception {
        MainApp home = home("lbernard", "pluie");
        ListView empty = list(archives(home));
        assertEquals(0, empty.getAdapter().getCount());
        assertEquals("Pas de contrats à afficher", lastDialogMessage());

        globals.getInstance().session = "unknown";
        list(archives(home));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog ->
                "Erreur de récupération de la liste des archives (421)".equals(
                        String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))));

        server.stop();
        Archives offline = archives(home);
        waitFor(() -> showsNetworkError(offline));
        globals.getInstance().contrattoview = "998";
        ViewContrat view = Robolectric.setupActivity(ViewContrat.class);
        waitFor(() -> showsNetworkError(view));
    }
}
