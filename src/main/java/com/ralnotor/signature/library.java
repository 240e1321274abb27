/*
 * Static helpers shared by the app: a hex digest of a string, form-encoded POST requests that
 * return the reply as text or save it to an app-private file, alert dialogs, closing the screens
 * recorded in globals, and a periodic session check. Every network helper returns the string "-1"
 * on any failure, which callers test before parsing JSON. checkSession reads and updates the
 * shared session time and reconnect flag in the globals singleton.
 */
package com.ralnotor.signature;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.eclipsesource.json.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class library {
    /**
     * Returns the digest of the string's bytes in the platform charset as lowercase hex, two
     * characters per byte.
     */
    public static String hash(String password, String algorithm)
            throws NoSuchAlgorithmException {
        byte[] hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            hash = md.digest(password.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {

            // Integer.toHexString sign-extends bytes: byte 0x0a gives "a", padded to "0a"; byte
            // -85 gives "ffffffab", cut to its last two characters "ab".
            String hex = Integer.toHexString(hash[i]);
            if (hex.length() == 1) {
                sb.append(0);
                sb.append(hex.charAt(hex.length() - 1));
            } else {
                sb.append(hex.substring(hex.length() - 2));
            }
        }
        return sb.toString();
    }

    /**
     * Sends two form fields as a POST body to urle and returns the reply text; any exception
     * yields "-1".
     */
    public static String POSTDATA(String arg1, String val1,String urle,String arg2,String val2) {
        String s;
        try {

            // Names and values are URL-encoded and joined as a=1&b=2, the
            // application/x-www-form-urlencoded layout.
            String data = URLEncoder.encode(arg1, "ASCII") + "=" + URLEncoder.encode(val1, "ASCII") + "&" +
                    URLEncoder.encode(arg2, "ASCII") + "=" + URLEncoder.encode(val2, "ASCII");
            URL url = new URL(urle);
            URLConnection conn = url.openConnection();
            // Enabling output makes an HTTP connection use POST; the body is written and flushed
            // before the reply is read.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write( data );
            wr.flush();
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            // readLine drops line endings, so each line gets "\n" back; a one-line reply "{...}"
            // is returned as "{...}\n".
            s = "";
            while ((line = rd.readLine()) != null) s += line + "\n";
            wr.close();
            rd.close();
            return s;
        } catch (Exception e) {
            e.printStackTrace();
            s = "-1";
        }
        return(s);
    }

    /**
     * One-field form of POSTDATA, with the same reply and "-1" rules.
     */
    public static String POSTDATA(String arg1, String val1,String urle) {
        String s;
        try {

            String data = URLEncoder.encode(arg1, "ASCII") + "=" + URLEncoder.encode(val1, "ASCII");
            URL url = new URL(urle);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write( data );
            wr.flush();
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            s = "";
            while ((line = rd.readLine()) != null) s += line + "\n";
            wr.close();
            rd.close();
            return s;
        } catch (Exception e) {
            e.printStackTrace();
            s = "-1";
        }
        return(s);
    }

    /**
     * Three-field form; fields are sent in argument order.
     */
    public static String POSTDATA(String arg1, String val1,String urle,String arg2,String val2,String arg3,String val3) {
        String s;
        try {

            String data = URLEncoder.encode(arg1, "ASCII") + "=" + URLEncoder.encode(val1, "ASCII") + "&" +
                    URLEncoder.encode(arg2, "ASCII") + "=" + URLEncoder.encode(val2, "ASCII") + "&" +
                    URLEncoder.encode(arg3,"ASCII") + "=" + URLEncoder.encode(val3,"ASCII");
            URL url = new URL(urle);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write( data );
            wr.flush();
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            s = "";
            while ((line = rd.readLine()) != null) s += line + "\n";
            wr.close();
            rd.close();
            return s;
        } catch (Exception e) {
            e.printStackTrace();
            s = "-1";
        }
        return(s);
    }

    /**
     * Four-field form; fields are sent in argument order.
     */
    public static String POSTDATA(String arg1, String val1,String urle,String arg2,String val2,String arg3,String val3,String arg4,String val4) {
        String s;
        try {

            String data = URLEncoder.encode(arg1, "ASCII") + "=" + URLEncoder.encode(val1, "ASCII") + "&" +
                    URLEncoder.encode(arg2, "ASCII") + "=" + URLEncoder.encode(val2, "ASCII") + "&" +
                    URLEncoder.encode(arg3,"ASCII") + "=" + URLEncoder.encode(val3,"ASCII") + "&" +
                    URLEncoder.encode(arg4,"ASCII") + "=" + URLEncoder.encode(val4,"ASCII");
            URL url = new URL(urle);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write( data );
            wr.flush();
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            s = "";
            while ((line = rd.readLine()) != null) s += line + "\n";
            wr.close();
            rd.close();
            return s;
        } catch (Exception e) {
            e.printStackTrace();
            s = "-1";
        }
        return(s);
    }

    /**
     * Shows a dialog whose OK button only closes it. An AlertDialog must be built and shown on the
     * UI thread, which is why checkCertif wraps these calls in runOnUiThread.
     */
    static void message(String titre, String message, Context classe) {
        AlertDialog.Builder adb = new AlertDialog.Builder(classe);

        adb.setTitle(titre);

        adb.setMessage(message);

        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        adb.show();
    }

    /**
     * Like the plain dialog, but pressing OK runs callback on classep's UI thread; classe supplies
     * the dialog's context.
     */
    static void message(String titre, String message, Context classe, final Runnable callback, final Activity classep) {
        AlertDialog.Builder adb = new AlertDialog.Builder(classe);

        adb.setTitle(titre);

        adb.setMessage(message);

        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                classep.runOnUiThread(callback);
            }
        });
        adb.show();
    }

    /**
     * Posts two form fields and writes the raw reply bytes to the app-private file destination,
     * returning "" on success and "-1" on any failure.
     */
    public static String downloadPost(String arg1, String val1,String urle,String destination,String arg2,String val2,Context context) {
        String s;
        try {
            // The file is opened before the request, and MODE_PRIVATE replaces any earlier
            // content.
            FileOutputStream fos = context.openFileOutput(
                    destination, Context.MODE_PRIVATE);
            String data = URLEncoder.encode(arg1, "ASCII") + "=" + URLEncoder.encode(val1, "ASCII") + "&" +
                    URLEncoder.encode(arg2, "ASCII") + "=" + URLEncoder.encode(val2, "ASCII");
            URL url = new URL(urle);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write( data );
            wr.flush();
            BufferedInputStream bufin = new BufferedInputStream(conn.getInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole reply is gathered in memory in chunks of up to 65535 bytes, then written
            // in one call; read returns -1 at the end of the stream.
            byte[] buf = new byte[65535];
            while(true) {
                int n = bufin.read(buf);
                if(-1 == n) {
                    break;
                }
                out.write(buf, 0, n);
            }
            out.close();
            bufin.close();
            byte[] response = out.toByteArray();
            fos.write(response);
            fos.close();

            return("");
        } catch (Exception e) {
            e.printStackTrace();
            s = "-1";
        }
        return(s);
    }

    /**
     * One-field form of downloadPost, with the same file and return rules.
     */
    public static String downloadPost(String arg1, String val1,String urle,String destination,Context context) {
        String s;
        try {
            FileOutputStream fos = context.openFileOutput(
                    destination, Context.MODE_PRIVATE);
            String data = URLEncoder.encode(arg1, "ASCII") + "=" + URLEncoder.encode(val1, "ASCII");
            URL url = new URL(urle);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write( data );
            wr.flush();
            BufferedInputStream bufin = new BufferedInputStream(conn.getInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65535];
            while(true) {
                int n = bufin.read(buf);
                if(-1 == n) {
                    break;
                }
                out.write(buf, 0, n);
            }
            out.close();
            bufin.close();
            byte[] response = out.toByteArray();
            fos.write(response);
            fos.close();

            return("");
        } catch (Exception e) {
            e.printStackTrace();
            s = "-1";
        }
        return(s);
    }

    /**
     * Finishes each screen recorded in globals. Each finish has its own try, so a slot that is
     * null or holds a non-Activity context, which throws, does not stop the others.
     */
    public static void closeActivities(){
        globals global = globals.getInstance();
        try {
            ((Activity) global.AArchives).finish();
        }
        catch(Exception ignored) {

        }
        try {
            ((Activity) global.AMainActivity).finish();
        }
        catch(Exception ignored) {

        }
        try {
            ((Activity) global.AMainApp).finish();
        }
        catch(Exception ignored) {

        }
        try {
            ((Activity) global.ASignature).finish();
        }
        catch(Exception ignored) {

        }
        try {
            ((Activity) global.AViewContrat).finish();
        }
        catch(Exception ignored) {

        }

        try {
            ((Activity) global.AGoSignature).finish();
        }
        catch(Exception ignored) {

        }
    }

    /**
     * Returns false only when the server, asked again, answers something other than OK; reconnect
     * is then set for callers. A network failure keeps the old time and returns true.
     */
    public static boolean checkSession() {
        boolean stay = true;
        globals global = globals.getInstance();
        // dHHmm is the day of month without padding, then hour and minute: day 5 at 14:07 gives
        // "51407", read as 51407.
        SimpleDateFormat sdf = new SimpleDateFormat("dHHmm");
        Calendar cal = Calendar.getInstance();
        String time = sdf.format(cal.getTime());
        // Within one hour the difference counts minutes: last check 51400, now 51411, difference
        // 11, so the server is asked. A zero sessiontime only records the current time.
        Integer now = Integer.valueOf(time);
        // Revalidate the session with the server once enough time has passed since the last check
        if((now - global.sessiontime > 10) && (global.sessiontime != 0)) {
            // Same endpoint as the session reply, with yaourt=true and the session id.
            String res = library.POSTDATA("yaourt", "true", global.URLMagic, "PHPSESSID", global.session);
            if (!res.equals("-1")) {
                // The time is reset only after a reply arrives, so a failed request is retried on
                // the next call.
                global.sessiontime = now;
                JsonObject json = JsonObject.readFrom(res);
                String retour = json.get("retour").asString();
                if (!retour.equals("OK")) {
                    global.reconnect = true;
                    stay = false;
                }
            }
        }
        else {
            global.sessiontime = now;
        }
        return stay;
    }
}
