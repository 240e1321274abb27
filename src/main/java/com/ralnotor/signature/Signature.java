/*
 * Lists the contracts to be signed. onCreate shows a waiting layout, then a worker thread runs the
 * certificate check and posts the session id to the contract-list address, keeping the raw reply
 * in res. Back on the UI thread, guiContrats parses the reply and generateData filters it into
 * contrat_item rows, which ad_signature displays. A tap records the contract in globals and opens
 * GoSignature. onResume and the settings item both send the user back to login.
 */
package com.ralnotor.signature;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Signature extends Activity {
	
	globals global = globals.getInstance();
	/**
	 * Raw server reply, written by the worker thread and read on the UI thread; "-1" marks a
	 * failed request.
	 */
	public String res = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Appel de la fenetre d'attente
		setContentView(R.layout.attente);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.actionbar_signature);
		TextView stitle = ((TextView) getActionBar().getCustomView()
				.findViewById(R.id.textView_title_action_bar_signature));
		Typeface type = Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Regular.ttf");
		stitle.setTypeface(type);
		// Registered in globals so that other code can reach or close this screen.
		global.ASignature = this;
		
		Thread connexion = new Thread(new Runnable(){
			public void run() {
				try {
					// The certificate check runs before the request; a ClassNotFoundException from
					// this block is reported as the device clock being wrong, and the thread stops
					// before any list is shown.
					checkCertif check = new checkCertif(Signature.this);
					check.run();
					res = library.POSTDATA("PHPSESSID",global.session,global.URLListCont);
				} catch (java.lang.ClassNotFoundException e){
					Signature.this.runOnUiThread(new Runnable() {
						public void run()
						{
							library.message("Erreur", "Votre Téléphone/Tablette n'est pas à l'heure", Signature.this);
							Signature.this.setContentView(R.layout.erreur_reseau);
						}
					});
					return;
				} catch(Exception e1) {
					System.out.println(e1);
					res="-1"; // Si on peut pas appeler le serveur de demat on marque -1
				}
				Signature.this.runOnUiThread(new Runnable() {
					public void run()
					{
						// The list layout is set first so that findViewById in guiContrats can
						// find the list view; on failure the error layout replaces it.
						Signature.this.setContentView(R.layout.activity_archives);
						if(res.equals("-1")){
							Signature.this.setContentView(R.layout.erreur_reseau);
						}else {
							guiContrats(getApplicationContext());  
						}
					}
				});
			}
		});
		connexion.start();
	}
	
	public void guiContrats(Context context) {
        // global.signed is set by the item tap below for a contract that is already signed; the
        // notice shows once, then the flag is cleared.
        if(global.signed) {
        	library.message("Signature du contrat","Votre contrat  "+global.contrattosign+" a bien été signé", this);
        	global.signed=false;
        }
		JsonObject json;
		String retour;
		// A body that is not JSON, or has no "retour", is shown as a network failure.
		try {
			json = JsonObject.readFrom(res);
			retour = json.get("retour").asString();
		} catch (Exception e) {
			setContentView(R.layout.erreur_reseau);
			return;
		}
		// A "KO" reply only shows an error, and no adapter is attached to the list.
		if(retour.equals("KO")){
			library.message("erreur", "Erreur de récupération de la liste des contrats (420)",getApplicationContext());
		}else {
			ArrayList<contrat_item> dataContrats;
			try {
				// A missing "liste" object, or a contract that lacks a required field, throws and
				// is reported as no contracts.
				JsonObject contrats = json.get("liste").asObject();
				dataContrats = generateData(contrats);
			} catch (Exception e2){
				library.message("Pas de contrats","Pas de contrats à signer",this);
				return;
			}
			// An empty result shows a notice, but the empty adapter is still attached below.
			if(dataContrats.size()==0){
				library.message("Pas de contrats","Pas de contrats à signer",this);
			}
			ad_signature adapter = new ad_signature(getApplicationContext(),dataContrats);
			ListView lv = (ListView)findViewById(R.id.larchives);
			lv.setAdapter(adapter);
			AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
				public void onItemClick(AdapterView<?> o,View v, int position,long id) {
					globals global = globals.getInstance();
					// The item is read back through the adapter; the contract number and this
					// activity are stored in globals for the GoSignature screen.
					contrat_item ci = (contrat_item) o.getItemAtPosition(position);
					global.contrattosign=ci.getNumcontrat();
					global.toclose = Signature.this;
					if(!ci.getDatesign().equals("")) global.signed=true;
					Intent intent = new Intent(getApplicationContext(),GoSignature.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent);
				}
			};
			lv.setOnItemClickListener(listener);
		}
    }
	
	/**
	 * Keeps a contract when its etatdemati is "PR", which gives an empty date, or when its
	 * dat_ret_cont equals today's dd/MM/yyyy string, which gives "Signé le" plus today; every
	 * other contract is dropped. Example: a non-"PR" contract whose dat_ret_cont is yesterday is
	 * left out, while one dated today appears as signed.
	 */
	public ArrayList<contrat_item> generateData(JsonObject contrats){
        ArrayList<contrat_item> items = new ArrayList<contrat_item>();
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	    String today=sdf.format(cal.getTime());
        // Rows follow the order of the object's keys; the keys themselves are not kept.
        for(String cosala : contrats.names()){ 
        	JsonObject contrat = contrats.get(cosala).asObject();
        	if(contrat.get("etatdemati").asString().equals("PR") || (contrat.get("dat_ret_cont").asString().equals(today))){
        		String numcontrat = contrat.get("nocont").asString();
                String periode = "du "+contrat.get("dbmis").asString()+" au "+contrat.get("fnmis").asString();
                String raisonc = contrat.get("racont").asObject().get("rscli").asString();
                String datesign;
                if(contrat.get("etatdemati").asString().equals("PR")){
                	datesign="";
                } else {
                	datesign="Signé le "+today;
                }
                String qualif = contrat.get("qualif").asString();
                items.add(new contrat_item(numcontrat, periode, raisonc, datesign, qualif));
            }
        }  
        return items;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.signature, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			try{
			    this.deleteFile("credentials");
			    this.deleteFile("keyStore.ks");
			    Intent i = new Intent(Signature.this,MainActivity.class);
				startActivity(i);
				library.closeActivities();
			}catch (Exception e){	}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}  
	

	public void onResume(){
		 // An invalid session sends the user to login and closes the activities; super.onResume
		 // still runs afterwards.
		 if(library.checkSession()){
		
		}else {
			Intent i = new Intent(Signature.this,MainActivity.class);
			startActivity(i);
			library.closeActivities();
		}
		super.onResume();
	 }
}
