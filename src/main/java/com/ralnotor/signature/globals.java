/*
 * Process-wide singleton holding the server endpoints, the signed-in user's identity and session,
 * references to open screens, and a few flags shared between classes.
 */
package com.ralnotor.signature;

import android.content.Context;
import android.os.Environment;


public class globals {

    private static globals instance = null;
    /**
     * The server's address; the system property signature.server points the app at another one.
     */
    private String domain = System.getProperty("signature.server", "https://www.signature-service.example");
    /**
     * Each endpoint is built once, when the singleton is created, so the domain chosen then stays
     * for the life of the process.
     */
    public String yaourt = domain + "/si/yaourt2.php";
    public String URLMagic = domain + "/si/magic.php";
    public String URLKey = domain + "/si/api/m_key";
    public String URLSign = domain + "/si/signature.php";
    public String URLCrl = domain + "/si/api/m_crlcheck";
    public String URLSignKey = domain + "/si/api/m_sign";
    /**
     * Callers append an error number after errno=.
     */
    public String URLKo = domain + "/si/checkko.php?errno=";
    public String URLListCont = domain + "/si/liste.contrat.php";
    public String URLListArc = domain + "/si/liste.contrat.php?archives=yes";
    public String URLDl = domain + "/si/get.contrat.php";

    public String filetosign = domain + "/si/contrat.php";

    public String up_url = domain + "/si/siupload.php";

    public String url_precheck = domain + "/si/statut.php";

    public String contrattosign;

    public String contrattoview;

    /**
     * Filled from the server's session reply; checkCertif uses it as keystore alias and as entry
     * password.
     */
    public String cosala;

    public String nom;

    public String prenom;

    public String session;

    public Context toclose;
    public Context AArchives;

    public Context AMainActivity;

    public Context AMainApp;

    public Context ASignature;

    public Context AViewContrat;

    public Context AGoSignature;

    public byte[] hashtosign;

    public boolean signed = false;

    public boolean reconnect = false;


    /**
     * Last session check as a dHHmm number written by library.checkSession; 0 means no check yet.
     */
    public int sessiontime = 0;

    public String workdir = Environment.getExternalStorageDirectory().getPath() + "/sigapp/";

    /**
     * Synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized globals getInstance() {
        if (instance == null) {
            instance = new globals();
        }
        return instance;
    }
}
