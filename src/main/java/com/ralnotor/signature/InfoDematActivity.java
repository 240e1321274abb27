/*
 * Shows an information screen with a custom action bar title and returns the user's choice to the
 * caller with RESULT_OK. Leaving with Back reports "V" and the accept button reports "A" in the
 * extra "new_etat_notif".
 */
package com.ralnotor.signature;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

public class InfoDematActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demat_for_all);
        getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.actionbar_demat);
        TextView title =  (TextView) getActionBar().getCustomView().findViewById(R.id.textView_title_action_bar_demat);
        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/Lato-Regular.ttf");
        title.setTypeface(type);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // The launching intent is reused as the result, so the caller gets its own extras back
        // alongside new_etat_notif.
        Intent intent = getIntent();
        intent.putExtra("new_etat_notif", "V");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void acceptButtonTapped(View v) {
        Intent intent = getIntent();
        intent.putExtra("new_etat_notif", "A");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
