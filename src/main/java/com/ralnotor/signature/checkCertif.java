/*
 * Checks and provisions the user's signing key for this app. After a session reply from the server
 * fills the shared globals with the user's identity, goCheck opens the app-private keystore file,
 * looks for an entry whose alias starts with that identifier and asks the CRL endpoint about its
 * certificate. A missing or rejected entry leads to createCertif, which builds a CSR, has the
 * server sign it and stores the private key with the returned chain under the identifier. The
 * kodate flag, set by the CRL check, is read afterwards by run and runMagic, which then throw
 * ClassNotFoundException.
 */
package com.ralnotor.signature;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.eclipsesource.json.JsonObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class checkCertif {

    Context context;
    Activity activity;
    globals global = globals.getInstance();
    public Enumeration<?> aliases;
    public KeyStore ks;
    public String certifAlias;
    public char[] password;
    public FileOutputStream fos;
    public Cipher cipher;
    public SecretKeySpec AESKey;
    public byte[] AESVec;
    public PublicKey pk;
    /**
     * True only after checkCrl got a KODATE reply; any other reply, or a failure of the check,
     * resets it to false.
     */
    public boolean kodate = false;

    /**
     * The context must be an Activity, since it is cast here; any other Context fails with
     * ClassCastException at construction.
     */
    public checkCertif(Context context) {
        this.context = context;
        activity = (Activity) this.context;
    }

    /**
     * Refreshes the user's identity from the session without touching the keystore, so the kodate
     * test below sees only what an earlier checkCrl left.
     */
    public void runMagic() throws ClassNotFoundException {
        // POSTDATA does network I/O, which Android does not allow on the UI thread, so view
        // changes are posted back through runOnUiThread; the string "-1" is POSTDATA's failure
        // result.
        String res = library.POSTDATA("PHPSESSID", global.session,global.URLMagic);
        if(res.equals("-1")) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.setContentView(R.layout.erreur_reseau);
                }
            });
            return;
        }
        // The reply is JSON whose retour member is OK on success; cosala, nom and prenom are then
        // copied into the shared globals.
        JsonObject json = JsonObject.readFrom(res);
        String retour = json.get("retour").asString();
        if(retour.equals("OK")) {
            global.cosala = json.get("cosala").asString();
            global.nom = json.get("nom").asString();
            global.prenom = json.get("prenom").asString();
            if(kodate) {
                throw new ClassNotFoundException();
            }
        }
        else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Any reply other than OK, including a server refusal, gets the same dialog
                    // with code 122.
                    library.message("Erreur", "Erreur de connexion (122)", context);
                }
            });
        }
    }

    /**
     * Same exchange as runMagic followed by goCheck, so the kodate test reflects the CRL check
     * just made whenever a stored entry was found.
     */
    public void run() throws ClassNotFoundException {
        String res = library.POSTDATA("PHPSESSID", global.session,global.URLMagic);
        if(res.equals("-1")) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.setContentView(R.layout.erreur_reseau);
                }
            });
        }
        JsonObject json = JsonObject.readFrom(res);
        String retour = json.get("retour").asString();
        if(retour.equals("OK")) {
            global.cosala = json.get("cosala").asString();
            global.nom = json.get("nom").asString();
            global.prenom = json.get("prenom").asString();
            // Must come after the three globals above are set, because goCheck builds the alias
            // pattern and the certificate name from them.
            goCheck();
            if(kodate) {
                throw new ClassNotFoundException();
            }
        }
        else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    library.message("Erreur", "Erreur de connexion (122)", context);
                }
            });
        }
    }

    /**
     * Decides whether a new certificate is needed and creates one if so. Only the first alias
     * matching the pattern is checked. If no alias matches, or the match fails the CRL check and
     * is deleted, createCertif runs. Any exception is printed and ends the method, skipping
     * creation.
     */
    public void goCheck() {

        init();
        boolean gonogo = true;
        // Name passed to GenerateCSR; with prenom P, nom N and cosala 42 it is "P N-42".
        certifAlias = global.prenom + " " + global.nom + "-" + global.cosala;
        try {
            aliases = ks.aliases();
            // Keep the stored key only if its certificate still passes the CRL check
            while(aliases.hasMoreElements()) {
                // cosala is used as a regular-expression prefix, so aliases "42" and "421" both
                // match cosala 42.
                if(aliases.nextElement().toString().matches("^" + global.cosala + ".*")) {
                    if(! checkCrl()) {
                        ks.deleteEntry(global.cosala);
                    }
                    else {
                        gonogo = false;
                    }
                    break;
                }
            }
            if(gonogo)
                createCertif();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the keystore from the app-private file keyStore.ks with the store password. If the
     * file is missing or cannot be loaded, an empty keystore of the default type is created and
     * written there, so later lookups and stores have an instance and a file to work on.
     */
    public void init() {
        try {
            password = "KEYSTORE_PASSWORD".toCharArray();
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                FileInputStream fis = context.openFileInput("keyStore.ks");
                ks.load(fis, password);
                fis.close();
            }
            catch(Exception e)
            {
                ks.load(null, password);
                FileOutputStream fos = context.openFileOutput("keyStore.ks", Context.MODE_PRIVATE);
                ks.store(fos, password);
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the stored certificate's serial number and the current time as yyyyMMddHHmm, a
     * 12-digit string, to the CRL endpoint. Returns true for OK and for KODATE (the latter also
     * setting kodate), false for any other reply or any exception, such as no certificate under
     * the alias.
     */
    public boolean checkCrl() {
        try {
            X509Certificate certificate = (X509Certificate) ks.getCertificate(global.cosala);
            BigInteger sn = certificate.getSerialNumber();
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
            String date = sdf.format(cal.getTime());
            String res = library.POSTDATA("sn", sn.toString(), global.URLCrl, "date", date);
            JsonObject json = JsonObject.readFrom(res);
            String retour = json.get("retour").asString();
            if (retour.trim().equals("KODATE")) {
                kodate = true;
                return true;
            } else if (retour.trim().equals("OK")) {
                kodate = false;
                return true;
            } else {
                kodate = false;
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            kodate = false;
            return false;
        }
    }

    /**
     * Creates a key pair and CSR, has the server sign it, and stores the result. The CSR is
     * Base64-encoded before posting with the identifier. On any reply but KO the member cert holds
     * Base64 PEM text; it is written to the temporary cert.crt so CertificateFactory can parse
     * every certificate in it as the chain, then the file is deleted.
     */
    public void createCertif() {
        try {
            GenerateCSR gcsr = new GenerateCSR(certifAlias);
            String csr = gcsr.getCSR();
            csr = Base64.encodeToString(csr.getBytes(), Base64.DEFAULT);
            String res = library.POSTDATA("csr",csr,global.URLSignKey, "ident", global.cosala);
            JsonObject json = JsonObject.readFrom(res);
            String retour = json.get("retour").asString();
            if(retour.equals("KO")) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        library.message("Erreur", "Erreur d'initialisation de la signature (220)", context);
                    }
                });
            }
            else {
                String cert = json.get("cert").asString();
                byte[] certBytes = Base64.decode(cert.getBytes(), Base64.DEFAULT);
                String certPem = new String(certBytes);
                FileOutputStream writer = context.openFileOutput("cert.crt", Context.MODE_PRIVATE);
                writer.write(certPem.getBytes());
                writer.close();
                FileInputStream inStream = context.openFileInput("cert.crt");
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                Certificate[] chain = certificateFactory.generateCertificates(inStream).toArray(new Certificate[0]);
                inStream.close();
                context.deleteFile("cert.crt");
                // The key is rebuilt from its PKCS#8 encoding as an RSA key; a key of another
                // algorithm would make generatePrivate throw, and nothing would be stored.
                byte[] key = gcsr.getPrivateKey().getEncoded();
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(key));
                // The entry's own password is the identifier, separate from the store password;
                // the whole keystore is then rewritten to keyStore.ks so the entry survives
                // restarts.
                ks.setEntry(global.cosala, new KeyStore.PrivateKeyEntry(privateKey, chain), new KeyStore.PasswordProtection(global.cosala.toCharArray()));
                FileOutputStream fos = context.openFileOutput("keyStore.ks", Context.MODE_PRIVATE);
                ks.store(fos, password);
                fos.close();

            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
