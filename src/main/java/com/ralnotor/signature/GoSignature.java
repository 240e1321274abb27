/*
 * Shows a preview of the contract to sign and signs it on the device with a stored RSA key.
 * onCreate downloads the preview as visu.jpg and displays it in a WebView. The sign button starts
 * sendSMS on a worker thread and opens a popup for a personal code and an SMS code. The Done
 * action on the SMS field calls goSignature, which fetches the server's hash and signs it with the
 * key stored under global.cosala. It then posts both codes, hashed with SHA-256, together with the
 * signature. The globals singleton supplies the session, URLs and contract number, and receives
 * the signed flag on success.
 */
package com.ralnotor.signature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eclipsesource.json.JsonObject;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;

public class GoSignature extends Activity {
	
	globals global = globals.getInstance();
	/**
	 * Hold the codes typed in the popup until the worker thread replaces them with their SHA-256
	 * hashes before sending.
	 */
	String code_perso;
	String code_sms;
	/**
	 * Server error code as text, set on the worker thread and read by the UI runnable that picks
	 * the message.
	 */
	String erreur;
	/**
	 * Code entry window; goSignature reads both fields from it, so a sign button tap must have
	 * created it first.
	 */
	PopupWindow popUp;
	PopupWindow popUpatt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attente);
		getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.actionbar_signature);
		TextView title =  (TextView) getActionBar().getCustomView().findViewById(R.id.textView_title_action_bar_signature);
		Typeface type = Typeface.createFromAsset(getAssets(),"fonts/Lato-Regular.ttf"); 
		title.setTypeface(type);
		global.AGoSignature = this;
		
		Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run() {
		    	globals global = globals.getInstance();
		    	
		    	// For contract "X" the request goes to global.URLDl followed by
		    	// "?nocont=X&ext=jpg", and the body is saved under the name visu.jpg.
		    	String res = library.downloadPost("PHPSESSID",global.session,global.URLDl+"?nocont="+global.contrattosign+"&ext=jpg","visu.jpg",getBaseContext());
		    	
		    	if (res.equals("-1")) {
		    		runOnUiThread(new Runnable() {
		    			public void run() {
		    				setContentView(R.layout.erreur_reseau);
		    			}
		    		});
		    	} else {
		    		runOnUiThread(new Runnable() {
		    			public void run() {
		    				setContentView(R.layout.activity_go_signature);
		    				globals global = globals.getInstance();
							WebView wv = (WebView) findViewById(R.id.wvisusign);
				            wv.getSettings().setBuiltInZoomControls(true);
				            wv.getSettings().setLoadWithOverviewMode(true);
				            wv.getSettings().setUseWideViewPort(true);
				            wv.setInitialScale(0);
							// The image name is the same for every contract, so the cache is
							// cleared to keep an earlier preview from being shown.
							wv.clearCache(true);
				            // The relative src visu.jpg resolves against the base URL with its
				            // last segment "content" dropped, which points at visu.jpg directly in
				            // the app's files directory.
				            wv.loadDataWithBaseURL("file://" + getBaseContext().getFilesDir() + "/content", "<html><head><meta name='viewport' content='width=450, initial-scale=0, user-scalable=yes' /></head><html><img src=visu.jpg width=100%></html>", "text/html","UTF-8",null);
				            
				            final Button btosign = (Button) findViewById(R.id.btosign);
				            Typeface type = Typeface.createFromAsset(getAssets(),"fonts/Lato-Regular.ttf");
				            btosign.setTypeface(type);
				            
				            // A set signed flag hides the button for this one load and is then
				            // cleared, so later loads show the button again.
				            if (global.signed) {
				            	btosign.setVisibility(View.INVISIBLE);
				            	global.signed = false;
				            }
				            
				            
				            btosign.setOnClickListener(new View.OnClickListener() {
				                public void onClick(View v) {
				                	
				                	// The SMS request runs on its own thread while the popup opens
				                	// at once; a failure only swaps in the error layout.
				                	Thread thread = new Thread(new Runnable(){
									    @Override
									    public void run() {
									    	sendSMS();
									    }
									});
									thread.start();
						        	
						        	LayoutInflater inflater = getLayoutInflater();
						            View PopupView = inflater.inflate(R.layout.code_sign, null);
				                	
				                	// Focusable so its text fields receive input; the dismiss
				                	// listener undoes the hidden button and the dim layer set just
				                	// below.
				                	popUp = new PopupWindow(PopupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
				                	popUp.setBackgroundDrawable(new BitmapDrawable());
				                	popUp.setAnimationStyle(R.style.PopupWindowAnimation ); 
				                	popUp.showAtLocation(PopupView, Gravity.TOP, 0, 0);
				                	popUp.setOutsideTouchable(true);
				                	btosign.setVisibility(View.INVISIBLE);
				                	RelativeLayout back_dim_layout = (RelativeLayout) findViewById(R.id.bac_dim_layout);
				                	back_dim_layout.setVisibility(View.VISIBLE);
				                	
				        	        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    	            // Forces the keyboard open for the code fields; goSignature
				    	            // hides it again from both fields.
				    	            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				                	
				                	EditText tcode_sms = (EditText) popUp.getContentView().findViewById(R.id.tcode_sms);
				                	EditText tcode_perso = (EditText) popUp.getContentView().findViewById(R.id.tcode_perso);
				        			Typeface type = Typeface.createFromAsset(getAssets(),"fonts/Lato-Regular.ttf"); 
				        			tcode_perso.setTypeface(type);
				        			tcode_sms.setTypeface(type);
									tcode_sms.setOnEditorActionListener(new TextView.OnEditorActionListener() {
									    @Override
									    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
									        boolean handled = false;
									        // Only the Done action of the SMS field submits, and
									        // other actions return false for default handling; the
									        // personal code field has no listener.
									        if (actionId == EditorInfo.IME_ACTION_DONE) {
									        	goSignature(popUp.getContentView());
									            handled = true;
									        }
									        return handled;
									    }
									});
				                	// Any dismissal restores the sign button and hides the dim
				                	// layer, which is gone once a failure has swapped in erreur_reseau.
				                	popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {	
				                		@Override
									    public void onDismiss() {
				                			RelativeLayout back_dim_layout = (RelativeLayout) findViewById(R.id.bac_dim_layout);
				        	        		if (back_dim_layout != null) back_dim_layout.setVisibility(View.INVISIBLE);
									        btosign.setVisibility(View.VISIBLE);
									    }
				                	});
				                }
				            });
				            
		    			}
		    		});
		    	}
			}
		});
		thread.start();
		
	}
	
	/**
	 * Blocking network call; it must run off the UI thread. On any failure global.hashtosign is
	 * left null, so no earlier contract's hash is signed.
	 */
	public void getHashtosign() {
		
		global.hashtosign = null;
		// Same endpoint as sendSMS, told by mobile=hash to return the hash for contract nocont and
		// key holder cosala.
		String res = library.POSTDATA("PHPSESSID",global.session,global.filetosign,"nocont",global.contrattosign,"cosala",global.cosala,"mobile","hash");
		
		if (res.equals("-1")) {
    		runOnUiThread(new Runnable() {
    			public void run() {
    				setContentView(R.layout.erreur_reseau);
    			}
    		});
    	} else {
			JsonObject json = JsonObject.readFrom(res);
			
			String retour = json.get("retour").asString();
			if (retour.equals("OK")) {
				String hash = json.get("hash").asString();
				// The "hash" value is Base64; for example, "AQID" becomes the three bytes 1, 2, 3.
				global.hashtosign = Base64.decode(hash, Base64.DEFAULT);
			} else {
	    		runOnUiThread(new Runnable() {
	    			public void run() {
	    				setContentView(R.layout.erreur_reseau);
	    			}
	    		});
			}
	    	
    	}
	}
	
	/**
	 * Asks the server to send the SMS code and runs on a worker thread. Success leaves the screen
	 * unchanged, while "-1" or any retour other than "OK" shows the error layout.
	 */
	public void sendSMS() {
		
		String res = library.POSTDATA("PHPSESSID",global.session,global.filetosign,"nocont",global.contrattosign,"cosala",global.cosala,"mobile","sms");
		
		if (res.equals("-1")) {
    		runOnUiThread(new Runnable() {
    			public void run() {
    				setContentView(R.layout.erreur_reseau);
    			}
    		});
    	} else {
			JsonObject json = JsonObject.readFrom(res);
			
			String retour = json.get("retour").asString();
			if (!retour.equals("OK")) {
	    		runOnUiThread(new Runnable() {
	    			public void run() {
	    				setContentView(R.layout.erreur_reseau);
	    			}
	    		});
			}	    	
    	}
	}
	
	@Override
	public void onResume() {
	   if(!library.checkSession()) {
		//session expirée
      	Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		library.closeActivities();
	   }
	   super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.go_signature, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			//deconnexion
        	try {
        		deleteFile("credentials");
        		deleteFile("keyStore.ks");
	        	Intent i = new Intent(this, MainActivity.class);
				startActivity(i);
				library.closeActivities();
             } catch (Exception e) {
             }
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Must run on the UI thread after the code popup exists. It opens a full-width waiting window,
	 * copies both codes out of popUp and hides the keyboard, then hands the rest to a worker
	 * thread.
	 */
	public void goSignature(View v) {
		
		LayoutInflater inflater = getLayoutInflater();
		View PopupView = inflater.inflate(R.layout.signature_attente, null);
		popUpatt = new PopupWindow(PopupView, WindowManager.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
    	popUpatt.showAtLocation(PopupView, Gravity.CENTER, 0, 0);
		EditText tcode_perso = (EditText) popUp.getContentView().findViewById(R.id.tcode_perso);
		EditText tcode_sms = (EditText) popUp.getContentView().findViewById(R.id.tcode_sms);
		code_perso = tcode_perso.getText().toString();
		code_sms = tcode_sms.getText().toString();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(tcode_perso.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(tcode_sms.getWindowToken(), 0);
		Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run() {
		    	try {
		    		
		    		// The hash must be fetched first; signing reads global.hashtosign afterwards, and
		    		// a null one, from a failed fetch, ends in the catch below.
		    		getHashtosign();
		    		
		    		// Only the values returned by library.hash for the two codes are posted, never
		    		// the typed text.
		    		code_perso = library.hash(code_perso,"SHA-256");
		    		code_sms = library.hash(code_sms,"SHA-256");
		    		
		    		//récupération de la clef privée de signature
		    		char[] password = "KEYSTORE_PASSWORD".toCharArray();
		    		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		    		// keyStore.ks is read from the app's private files with the default key store
		    		// type; the logout menu item deletes this same file.
		    		FileInputStream fis = getApplicationContext().openFileInput("keyStore.ks");
					ks.load(fis, password);
					fis.close();
					// The key entry is looked up with global.cosala as both its alias and its key
					// password.
					PrivateKey key = (PrivateKey)ks.getKey(global.cosala, global.cosala.toCharArray());
					
					//signature
					// SHA256withRSA hashes its input again. The signature therefore covers SHA-256
					// of the server-supplied hash bytes.
					java.security.Signature sig = java.security.Signature.getInstance("SHA256withRSA");
					sig.initSign(key);
			        sig.update(global.hashtosign);
			        byte[] realSig = sig.sign();
					
					// Base64.DEFAULT inserts a line break every 76 characters and ends with one,
					// and the hs field carries them unchanged.
					String signatureBase64 = new String(Base64.encode(realSig,Base64.DEFAULT));
					String res = library.POSTDATA("PHPSESSID",global.session,global.up_url,"pwd",code_perso,"token",code_sms,"hs",signatureBase64
							);
					if (res.equals("-1")) {
		    			runOnUiThread(new Runnable() {
		    				public void run() {
		    					popUpatt.dismiss();
		    					popUp.dismiss();
		    					setContentView(R.layout.erreur_reseau);
		    				}
		    			});
		    		} else {
			    		JsonObject json = JsonObject.readFrom(res);
						String retour = json.get("retour").asString();
						
						// On success the flag is set before Signature starts, and both this screen
						// and the activity held in global.toclose are finished.
						if (retour.equals("OK")) {
		    		    	runOnUiThread(new Runnable() {
			    				public void run() {
			    					global.signed = true;
			    					Intent intent = new Intent(getApplicationContext(),Signature.class);
						        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						        	getApplicationContext().startActivity(intent);
						        	finish();
									((Activity)global.toclose).finish();
			    				}
			    			});
						} else {
							// The error code arrives as a number. 923, 924 and 925 have their own
							// messages, and any other, such as 17, gives "Erreur de signature
							// (S17)". Only the waiting window closes, so the code popup stays open
							// for another try.
							erreur = String.valueOf(json.get("err").asInt());
							runOnUiThread(new Runnable() {
			    				public void run() {
			    					popUpatt.dismiss();
			    					String msg;
			    					if (erreur.equals("923")) {
			    						msg = "Code personnel incorrect";
			    					} else {
			    						if (erreur.equals("924")) {
			    							msg = "Code SMS incorrect";
			    						} else {
			    							if (erreur.equals("925")) {
			    								msg = "Code SMS expiré";
			    							} else {
			    								msg = "Erreur de signature (S" + erreur +")";
			    							}
			    						}
			    					}
									library.message("Erreur",msg,GoSignature.this);
			    				}
			    			});
						}
					}
		    	}
		    	catch ( Exception e) {
		    		// Any exception, including a null hash, a missing key store or unreadable
		    		// JSON, ends here and shows the error layout; the code popup is not dismissed
		    		// on this path.
		    		System.out.println(e);
		    		runOnUiThread(new Runnable() {
	    				public void run() {
	    					System.out.println("erreur 2");
	    					setContentView(R.layout.erreur_reseau);
	    					popUpatt.dismiss();
	    				}
	    			});
		    	}
		    }

		});
		
		thread.start();


		
	}

}
