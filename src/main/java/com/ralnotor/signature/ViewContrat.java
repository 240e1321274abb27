/*
 * Shows one contract as an image. onCreate displays a waiting layout, then a worker thread deletes
 * any earlier visu.jpg and downloads the contract named in global.contrattoview as a JPEG through
 * library.downloadPost. It then returns to the UI thread to show either the network error layout
 * or a zoomable WebView page. As in the other screens, onResume and the settings item lead back to
 * login when there is no session or on log-out.
 */
package com.ralnotor.signature;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

public class ViewContrat extends Activity {
	
	public globals global = globals.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attente);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.actionbar_viewcontrat);
		TextView stitle = ((TextView) getActionBar().getCustomView()
				.findViewById(R.id.textView_title_action_bar_viewcontrat));
		Typeface type = Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Regular.ttf");
		stitle.setTypeface(type);
		global.AViewContrat=this;
		
		Thread dlContrat = new Thread(new Runnable(){
			public void run() {
				globals global = globals.getInstance();
				// Each view deletes the earlier visu.jpg before fetching, so the file always comes
				// from this download.
				File file = new File(global.workdir+"visu.jpg");
				file.delete();
				String res = library.downloadPost("PHPSESSID",global.session,
						global.URLDl+"?nocont="+global.contrattoview+"&ext=jpg","visu.jpg",getBaseContext());	
				// A result of "-1" means failure; any other result is treated as success.
				if (res.equals("-1")){
					runOnUiThread(new Runnable() {
						public void run()
						{
							setContentView(R.layout.erreur_reseau);
						}
					});
				}else {
					runOnUiThread(new Runnable() {
						public void run()
						{
							setContentView(R.layout.activity_view_contrat);
							// Load the contract image
							WebView wv = (WebView)findViewById(R.id.webview_visucontrat); 
							wv.getSettings().setBuiltInZoomControls(true);
							wv.getSettings().setLoadWithOverviewMode(true);
							wv.getSettings().setUseWideViewPort(true);
							// The image name is always visu.jpg, so clearing the cache stops the
							// WebView from reusing a picture from an earlier contract.
							wv.clearCache(true);
							wv.setInitialScale(0);
							wv.loadDataWithBaseURL("file://"+getBaseContext().getFilesDir() +"/content", 
									"<html>" +
										"<head>"+
											"<meta name='viewport' content='width=450, initial-scale=0, user-scalable=yes' />"+
									    "</head>"+
									    "<html><img src=visu.jpg width=100%></html>",
										"text/html","UTF-8", null); 
						}
					});
				}
			}
		});
		dlContrat.start();	
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.view_contrat, menu);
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
			    Intent i = new Intent(ViewContrat.this,MainActivity.class);
				startActivity(i);
				library.closeActivities();
			}catch (Exception e){	}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	

	public void onResume(){
		 if(library.checkSession()){
		
		}else {
			Intent i = new Intent(ViewContrat.this,MainActivity.class);
			startActivity(i);
			library.closeActivities();
		}
		super.onResume();
	 }


	
}
