/*
 * Stand-in for the signature server, which can't be had here: a small working replacement on
 * loopback, written from the app's calls (globals' URLs under /si/), for runs and tests only.
 * Its users and contracts come from stubs/data.json. Sign-in is a plain stand-in; no SMS gateway
 * exists, so SMS codes go to the server's log. Start it with: mvn -q test-compile exec:java -Dexec.args=8080
 */
package stubs;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class SignatureServer {

    /** What the SMS gateway would have sent, and every other line the server logs. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** The minimum versionCode that statut.php gives as "android". */
    public String minVersion;
    /** When set, statut.php answers KO with this text as "erreur". */
    public String statutErreur;
    /** How long an SMS code stays good. */
    public long smsLifetimeMillis = 5 * 60 * 1000;
    /** Shifts the server's clock, as against the device's, for the date check of m_crlcheck. */
    public long clockOffsetMillis = 0;

    private final HttpServer http;
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<BigInteger, String> serials = new HashMap<>();
    private final Set<BigInteger> revoked = new HashSet<>();
    private final Map<String, X509Certificate> certificates = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKeys;
    private final X500Name caName = new X500Name("CN=Stand-in signature CA");
    private final X509Certificate caCertificate;

    private static class Session {
        JsonObject user;
        String nocont;
        byte[] hash;
        String smsCode;
        long smsTime;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        SignatureServer server = new SignatureServer(port, Paths.get(args.length > 1 ? args[1] : "stubs/data.json"));
        System.out.println("Stand-in signature server on " + server.url()
                + "; start the app with -Dsignature.server=" + server.url());
    }

    /** Loads the data and starts serving on loopback; port 0 takes a free one. */
    public SignatureServer(int port, Path data) throws Exception {
        JsonObject json = Json.parse(Files.readString(data)).asObject();
        minVersion = json.get("android").asString();
        for (JsonValue user : json.get("users").asArray()) {
            users.put(user.asObject().get("username").asString(), user.asObject());
        }
        JsonValue revokedSerials = json.get("revoked");
        if (revokedSerials != null) {
            for (JsonValue serial : revokedSerials.asArray()) revoked.add(new BigInteger(serial.asString()));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        caCertificate = issue(caName, caKeys.getPublic());

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/si/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Revokes every certificate issued to the user with this cosala. */
    public synchronized void revoke(String cosala) {
        for (Map.Entry<BigInteger, String> serial : serials.entrySet()) {
            if (serial.getValue().equals(cosala)) revoked.add(serial.getKey());
        }
    }

    private void log(String line) {
        log.add(line);
        System.out.println("[stand-in server] " + line);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), form);
            parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
            String path = exchange.getRequestURI().getPath().substring("/si/".length());
            log(path + " " + form.keySet());
            if (path.equals("get.contrat.php")) {
                Session session = sessions.get(form.get("PHPSESSID"));
                JsonObject contrat = contrat(session, form.get("nocont"));
                if (contrat == null) {
                    reply(exchange, 404, "text/plain", "inconnu".getBytes(StandardCharsets.UTF_8));
                } else {
                    reply(exchange, 200, "image/jpeg", image(session.user, contrat));
                }
                return;
            }
            JsonObject answer = answer(path, form);
            if (answer == null) {
                reply(exchange, 404, "text/plain", "inconnu".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log("error: " + e);
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject answer(String path, Map<String, String> form) throws Exception {
        Session session = sessions.get(form.get("PHPSESSID"));
        switch (path) {
            case "statut.php":
                if (statutErreur != null) {
                    return ko().add("android", minVersion).add("erreur", statutErreur);
                }
                return ok().add("android", minVersion);
            case "yaourt2.php":
                return login(form.get("username"), form.get("password"));
            case "magic.php":
                if (session == null) return ko();
                return ok().add("cosala", session.user.get("cosala").asString())
                        .add("nom", session.user.get("nom").asString())
                        .add("prenom", session.user.get("prenom").asString());
            case "api/m_sign":
                return sign(form.get("csr"), form.get("ident"));
            case "api/m_crlcheck":
                return crlCheck(form.get("sn"), form.get("date"));
            case "liste.contrat.php":
                if (session == null) return ko();
                JsonObject liste = new JsonObject();
                for (JsonValue value : session.user.get("contrats").asArray()) {
                    JsonObject contrat = value.asObject();
                    liste.add(contrat.get("nocont").asString(), new JsonObject()
                            .add("nocont", contrat.get("nocont").asString())
                            .add("etatdemati", contrat.get("etatdemati").asString())
                            .add("dbmis", contrat.get("dbmis").asString())
                            .add("fnmis", contrat.get("fnmis").asString())
                            .add("racont", new JsonObject().add("rscli", contrat.get("rscli").asString()))
                            .add("dat_ret_cont", contrat.get("dat_ret_cont").asString())
                            .add("qualif", contrat.get("qualif").asString()));
                }
                // Like the PHP server's json_encode, no contracts at all give an empty array.
                return ok().add("liste", liste.isEmpty() ? new JsonArray() : liste);
            case "contrat.php":
                return contratPhp(session, form);
            case "siupload.php":
                return upload(session, form);
            default:
                return null;
        }
    }

    private JsonObject login(String username, String password) {
        JsonObject user = username == null ? null : users.get(username);
        if (user == null || !user.get("password").asString().equals(password)) {
            return ko().add("erreur", 100);
        }
        if (user.get("erreur") != null) {
            return ko().add("erreur", user.get("erreur").asInt());
        }
        String id = new BigInteger(128, random).toString(16);
        Session session = new Session();
        session.user = user;
        sessions.put(id, session);
        return ok().add("session", id);
    }

    private JsonObject sign(String csr, String ident) {
        JsonObject user = userByCosala(ident);
        if (csr == null || user == null) return ko();
        try {
            String pem = new String(Base64.getMimeDecoder().decode(csr), StandardCharsets.US_ASCII);
            PKCS10CertificationRequest request = (PKCS10CertificationRequest) new PEMParser(new StringReader(pem)).readObject();
            if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo()))) {
                return ko();
            }
            X509Certificate certificate = issue(request.getSubject(), new JcaPKCS10CertificationRequest(request).getPublicKey());
            serials.put(certificate.getSerialNumber(), ident);
            certificates.put(ident, certificate);
            log("certificate " + certificate.getSerialNumber() + " issued to " + ident);
            StringWriter chain = new StringWriter();
            try (JcaPEMWriter writer = new JcaPEMWriter(chain)) {
                writer.writeObject(certificate);
                writer.writeObject(caCertificate);
            }
            return ok().add("cert", Base64.getEncoder().encodeToString(chain.toString().getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            log("m_sign: " + e);
            return ko();
        }
    }

    private JsonObject crlCheck(String sn, String date) throws ParseException {
        BigInteger serial;
        try {
            serial = new BigInteger(sn);
        } catch (Exception e) {
            return ko();
        }
        if (!serials.containsKey(serial) || revoked.contains(serial)) return ko();
        long device = new SimpleDateFormat("yyyyMMddHHmm").parse(date).getTime();
        if (Math.abs(device - now()) > 5 * 60 * 1000) return new JsonObject().add("retour", "KODATE");
        return ok();
    }

    private JsonObject contratPhp(Session session, Map<String, String> form) throws Exception {
        JsonObject contrat = contrat(session, form.get("nocont"));
        if (contrat == null) return ko();
        if ("sms".equals(form.get("mobile"))) {
            session.smsCode = String.format("%06d", random.nextInt(1000000));
            session.smsTime = now();
            log("SMS to " + session.user.get("username").asString() + " for contract "
                    + form.get("nocont") + ": code " + session.smsCode);
            return ok();
        }
        if ("hash".equals(form.get("mobile"))) {
            session.nocont = form.get("nocont");
            session.hash = MessageDigest.getInstance("SHA-256").digest(image(session.user, contrat));
            return ok().add("hash", Base64.getEncoder().encodeToString(session.hash));
        }
        return ko();
    }

    private JsonObject upload(Session session, Map<String, String> form) throws Exception {
        if (session == null) return ko().add("err", 920);
        if (!hex(session.user.get("code").asString()).equals(form.get("pwd"))) return ko().add("err", 923);
        if (session.smsCode == null || !hex(session.smsCode).equals(form.get("token"))) return ko().add("err", 924);
        if (now() - session.smsTime > smsLifetimeMillis) return ko().add("err", 925);
        X509Certificate certificate = certificates.get(session.user.get("cosala").asString());
        JsonObject contrat = contrat(session, session.nocont);
        if (certificate == null || contrat == null || session.hash == null) return ko().add("err", 926);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(session.hash);
        boolean valid;
        try {
            valid = verifier.verify(Base64.getMimeDecoder().decode(form.get("hs")));
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) return ko().add("err", 927);
        contrat.set("etatdemati", "SI");
        contrat.set("dat_ret_cont", new SimpleDateFormat("dd/MM/yyyy").format(new Date(now())));
        session.smsCode = null;
        log("contract " + session.nocont + " signed by " + session.user.get("username").asString());
        return ok();
    }

    private JsonObject contrat(Session session, String nocont) {
        if (session == null) return null;
        for (JsonValue contrat : session.user.get("contrats").asArray()) {
            if (contrat.asObject().get("nocont").asString().equals(nocont)) return contrat.asObject();
        }
        return null;
    }

    private JsonObject userByCosala(String cosala) {
        for (JsonObject user : users.values()) {
            if (user.get("cosala").asString().equals(cosala)) return user;
        }
        return null;
    }

    /** The contract as a page, drawn from its data. */
    private byte[] image(JsonObject user, JsonObject contrat) throws IOException {
        BufferedImage page = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 800);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
        String[] lines = {
                "Contrat de travail N° " + contrat.get("nocont").asString(),
                "Salarié : " + user.get("prenom").asString() + " " + user.get("nom").asString()
                        + " (" + user.get("cosala").asString() + ")",
                "Client : " + contrat.get("rscli").asString(),
                "Qualification : " + contrat.get("qualif").asString(),
                "Du " + contrat.get("dbmis").asString() + " au " + contrat.get("fnmis").asString(),
        };
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 40, 80 + 40 * i);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(page, "jpg", out);
        return out.toByteArray();
    }

    private X509Certificate issue(X500Name subject, PublicKey key) throws Exception {
        Date from = new Date(now() - 60 * 60 * 1000);
        Date to = new Date(now() + 365L * 24 * 60 * 60 * 1000);
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caName, new BigInteger(64, random).add(BigInteger.ONE), from, to, subject, key);
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    private long now() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    private static String hex(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static JsonObject ok() {
        return new JsonObject().add("retour", "OK");
    }

    private static JsonObject ko() {
        return new JsonObject().add("retour", "KO");
    }

    private static void parseForm(String encoded, Map<String, String> form) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
