/*
 * Runs the login screen. At creation it starts a background version and status check. If the
 * private "credentials" file exists, it restores the last saved username. It then wires the
 * password field's Done action to login. A successful login stores the session token in the shared
 * globals singleton, rewrites the credentials file and opens MainApp, while server error codes are
 * mapped to French messages. The settings menu item erases the stored credentials and the key
 * store, then restarts this screen.
 */
package com.ralnotor.signature;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.eclipsesource.json.JsonObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class MainActivity extends Activity {
	
	/**
	 * Shared singleton: login writes the session here, and this activity registers itself in it as
	 * AMainActivity.
	 */
	public globals global = globals.getInstance();

	public EditText wpassword; 
	/**
	 * Filled by precheck on the UI thread before its worker thread reads versionCode; if the
	 * package lookup fails it stays null, and the worker's comparison then throws and ends
	 * silently.
	 */
	public PackageInfo pinfo=null;
	/**
	 * Message handed from precheck's worker thread to the UI-thread dialog; an empty string means
	 * there is no blocking message.
	 */
	public String msgprchk="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered so that other code can reach this activity through the globals singleton.
		global.AMainActivity=this;
		
		
		
		// On active l'action bar et on determine la police utilisée
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.actionbar_main);
		TextView title = ((TextView) getActionBar()
				.getCustomView().findViewById(R.id.textView_title_action_bar_main));
		Typeface type = Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Regular.ttf");
		title.setTypeface(type);

		// The check runs on its own thread, so onCreate continues at once; any exception thrown
		// while starting it is ignored.
		try{precheck();}catch (Exception e1){}
		// A flag set elsewhere asks for a one-time notice that the user must log in again; it is
		// cleared first so the notice does not repeat on the next creation.
		if(global.reconnect){
			global.reconnect=false;	
			library.message("Erreur", "Vous devez vous reconnecter", MainActivity.this);
		}
		// Affichage de l'écran d'ouverture
		setContentView(R.layout.ouverture);
		// Permitting everything on the main thread lets login, which is called from the editor
		// listener on the UI thread, make its network request there without StrictMode stopping
		// it.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder(
				).permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		// On lit les credential de l'utilisateur pour les recharger
		try {
			// Only the first line is read; a missing file throws, so the catch branch shows an
			// empty login form instead.
			FileInputStream fis = openFileInput("credentials");
			InputStreamReader in = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(in);
			String username = br.readLine();
			br.close();
			// On reaffiche la fenetre de connexion et on précharge les infos
			setContentView(R.layout.activity_main);
			final EditText wusername = (EditText) findViewById(R.id.login_email);
			wpassword = (EditText) findViewById(R.id.login_password);
			wusername.setTypeface(type);
			wpassword.setTypeface(type);
			wusername.setText(username);
			// A username restored from the file is locked, so only the password needs typing, and
			// the keyboard is forced visible for it.
			wusername.setFocusable(false);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); 
		}	catch (Exception e){
			// si il y a pas de fichier, on affiche la page de connexion.
			setContentView(R.layout.activity_main);
		}

		// The views are looked up again after either branch, so the listener below gets the fields
		// of whichever layout was set last.
		final EditText wusername = (EditText) findViewById(R.id.login_email);
		final EditText wpassword = (EditText) findViewById(R.id.login_password);

		wusername.setTypeface(type);
		wpassword.setTypeface(type);

		wpassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's Done action triggers login; returning false for other
				// actions leaves them to default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(wusername.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(wpassword.getWindowToken(), 0);
					login(wusername, wpassword);
					return true;
				} else return false;
			}
		});
	} 
	
	// ************************ #LOGIN ************************//
	public void login(EditText wusername, EditText wpassword){
		// The typed password goes through library.hash with "SHA-256", and only that result is
		// posted with the username; the "retour" field of the JSON reply decides success.
		try{
			String password;
			password = library.hash(wpassword.getText().toString(), "SHA-256" );
			String res = library.POSTDATA("username", wusername.getText().toString(), this.global.yaourt, "password", password);
			JsonObject json = JsonObject.readFrom(res);
			// On "OK" the session id goes into globals, the username is saved for the next launch
			// and MainApp starts as a new task; finish removes the login screen from the back
			// stack.
			if(json.get("retour").asString().equals("OK")){
				global.session = json.get("session").asString();
				FileOutputStream fos;
				fos = getApplicationContext().openFileOutput("credentials",Context.MODE_PRIVATE);
				fos.write(wusername.getText().toString().getBytes());
				fos.close();
				Intent intent = new Intent(getApplicationContext(),MainApp.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(intent);
				finish();
			}else {		
				// Any error code other than 520 or 250 gets the generic bad-credentials message; a
				// missing "erreur" field throws and lands in the network-problem catch.
				int erreur = json.get("erreur").asInt();
				if(erreur==520){
					library.message("Identification","Vous devez-vous rendre dans votre agence Acme pour activer"+
		              " la dématérialisation des contrats et fournir votre numéro de téléphone portable.", MainActivity.this);
				}else if(erreur==250){
					 library.message("Identification","Vous devez accepter le processus de signature électronique sur www.acme.example pour pouvoir" +
			              " signer vos contrats.", MainActivity.this);
				}else {
					library.message("Identification", "Identifiants incorrects", this);
				}
			}
		}catch (Exception e) {
			// Every failure in this block ends up here with code 110, including a malformed reply
			// and a file write error.
			System.out.println(e);
			library.message("Erreur", "Probléme réseau (110)",this);	
		}
    }

	// ********* verifie que l'app est pas hyper obsolete *********//
	public void precheck(){
		// The package lookup stays on the calling thread; if it fails, pinfo is left null.
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// The reply must carry "retour" and an "android" field that holds an integer
					// as a string; anything else throws, and the check ends silently.
					String res = library.POSTDATA("toto","toto", global.url_precheck);
					JsonObject json = JsonObject.readFrom(res);
					String retour = json.get("retour").asString();
					int androidversion= Integer.valueOf(json.get("android").asString());
					int versionNumber = pinfo.versionCode; 
					// Example: an installed versionCode of 12 against a server value of 15 shows
					// the update prompt, whose action opens the store listing and closes all
					// activities.
					if(versionNumber<androidversion){
						msgprchk="Vous devez mettre à jour l'application";
						MainActivity.this.runOnUiThread(new Runnable() { 
							public void run() {
								library.message("Erreur", msgprchk, MainActivity.this, new Runnable(){
									@Override
									public void run() {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse("market://details?id=com.ralnotor.signature"));
										startActivity(intent);
										library.closeActivities();
									}		
								}, MainActivity.this);
							}
						});
					}else {
						// When the version is current, a "KO" reply puts the server's own "erreur"
						// text in msgprchk; any non-empty message then closes all activities once
						// the user acknowledges it.
						if(retour.equals("KO")) msgprchk=json.get("erreur").asString();
						if(!msgprchk.equals("")){
							MainActivity.this.runOnUiThread(new Runnable() { 
								public void run() {
									library.message("erreur", msgprchk, MainActivity.this, new Runnable(){
										@Override
										public void run() {
											library.closeActivities();
										}		
									}, MainActivity.this);
								}
							});
						}
					}
				} catch (Exception e1) {	}
		}}).start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		// Acts as a log-out: both stored files are removed, a fresh login screen is started and
		// the other activities are closed; errors are ignored.
		if (id == R.id.action_settings) {
			try{
				this.deleteFile("credentials");
		    	this.deleteFile("keyStore.ks");
			    Intent i = new Intent(this,MainActivity.class);
				startActivity(i);
				library.closeActivities();
			}catch (Exception e){	}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
