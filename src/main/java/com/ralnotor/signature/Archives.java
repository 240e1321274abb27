/*
 * Loads the archived contracts for the current session and shows them as a list the user can tap.
 * onCreate shows a waiting layout. A worker thread then posts the session cookie to
 * global.URLListArc, parses the JSON reply and stores its "liste" object in contrats. A UI-thread
 * runnable builds rows from contrats through generateData and binds them to an ad_archives
 * adapter. A tap stores the contract number in the globals singleton as contrattoview and opens
 * ViewContrat, so the two screens share state through that singleton.
 */
package com.ralnotor.signature;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;

public class Archives extends Activity {
	
	globals global = globals.getInstance();
	
	/**
	 * Written on the worker thread and read by the UI runnable posted after it; null means the
	 * reply had no usable "liste" object.
	 */
	JsonObject contrats;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attente);
		getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.actionbar_archives);
		TextView title =  (TextView) getActionBar().getCustomView().findViewById(R.id.textView_title_action_bar_archives);
		Typeface type = Typeface.createFromAsset(getAssets(),"fonts/Lato-Regular.ttf"); 
		title.setTypeface(type);
		global.AArchives = this;
		
		
		// Views may only be changed on the UI thread, so the request runs on this thread and every
		// layout change is posted back through runOnUiThread.
		Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run() {
		    	String res = library.POSTDATA("PHPSESSID",global.session,global.URLListArc);
		    	// A "-1" reply from POSTDATA counts as a network failure: the error layout
		    	// replaces the waiting screen and nothing else runs.
		    	if (res.equals("-1")) {
		    		runOnUiThread(new Runnable() {
		    			public void run() {
		    				setContentView(R.layout.erreur_reseau);
		    			}
		    		});
		    	} else {
		    		JsonObject json;
		    		String retour;
		    		// A body that is not JSON, or has no "retour", is shown as a network failure.
		    		try {
		    			json = JsonObject.readFrom(res);
		    			retour = json.get("retour").asString();
		    		} catch (Exception e) {
		    			runOnUiThread(new Runnable() {
		    				public void run() {
		    					setContentView(R.layout.erreur_reseau);
		    				}
		    			});
		    			return;
		    		}

		    		// A "KO" reply only shows a message and processing continues, so the list is
		    		// still built from whatever "liste" holds, or left empty.
		    		if (retour.equals("KO")) {
		    			runOnUiThread(new Runnable() {
		    				public void run() {
		    					library.message("erreur","Erreur de récupération de la liste des archives (421)",Archives.this);
		    				}
		    			});
		    		}
		    		
		    		try {
		    			contrats = json.get("liste").asObject();
		    		} catch (Exception e) {
		    			contrats = null;
		    		}
		    		
					runOnUiThread(new Runnable() {
						   public void run() {
							   setContentView(R.layout.activity_archives);
				    		   ad_archives adapter = new ad_archives(getApplicationContext(), 
				    			        generateData(contrats));
				    			ListView lv = (ListView) findViewById(R.id.larchives);
				    			lv.setAdapter(adapter);
				    			// This message appears only when "liste" was missing; a list whose
				    			// entries are all filtered out is shown empty without it.
				    			if (contrats == null ) {
				    				library.message("Contrats archivés","Pas de contrats à afficher",Archives.this);
				    			}
								AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {  
											public void onItemClick(AdapterView<?> parent, View  
											view, int position, long id) {  
											globals global = globals.getInstance();
											contrat_item it = (contrat_item) parent.getItemAtPosition(position);
											global.contrattoview = it.getNumcontrat();
								        	Intent intent = new Intent(getApplicationContext(),ViewContrat.class);
								        	// The intent is started from the application context,
								        	// which is not an activity, so FLAG_ACTIVITY_NEW_TASK
								        	// is needed.
								        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								        	getApplicationContext().startActivity(intent);
										}  
								};
								lv.setOnItemClickListener(listener);
						   }
						   
				            // Walks every member of contrats and keeps only those whose
				            // "etatdemati" equals "SI"; a null argument gives an empty list. For a
				            // kept entry with dbmis "A" and fnmis "B", the period text is "du A au
				            // B".
				            public ArrayList<contrat_item> generateData(JsonObject contrats) {

				                ArrayList<contrat_item> items = new ArrayList<contrat_item>();
				                
				            	if (contrats != null ) {
				    				for(String cosala : contrats.names()) {
				    					JsonObject contrat = contrats.get(cosala).asObject();
				    					if (contrat.get("etatdemati").asString().equals("SI")) {
				    						String numcontrat = contrat.get("nocont").asString();
				    						String periode = "du " + contrat.get("dbmis").asString() + " au " + contrat.get("fnmis").asString();
				    						String raisonc = contrat.get("racont").asObject().get("rscli").asString();
				    						String datesign = "Signé le " + contrat.get("dat_ret_cont").asString();
				    						String qualif = contrat.get("qualif").asString();
				    						items.add(new contrat_item(numcontrat,periode,raisonc,datesign,qualif));
				    					}
				    				}
				            	}
				                
				                return items;
				            }
					});
		    	}
				}
		});
		
		thread.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.archives, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Logout removes the stored credentials and key store files before returning to
		// MainActivity; any exception is ignored and the item still counts as handled.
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
	
	@Override
	public void onResume() {
	   // An expired session sends the user back to MainActivity; super.onResume is still called
	   // afterwards, as Android requires of every onResume.
	   if(!library.checkSession()) {
		//session expirée
      	Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		library.closeActivities();
	   }
	   super.onResume();
	}

}
