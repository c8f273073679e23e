/*
 * Shows the release notes layout, with a button that closes the screen and the activity's options
 * menu.
 */
package com.privanor.sendsilentmail.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.privanor.sendsilentmail.R;

public class ReleaseNotes extends Activity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release_notes);
        Button okay = (Button)findViewById(R.id.closeReleaseNotes);
        okay.setOnClickListener(new Button.OnClickListener() {

        	 public void onClick(View v) {
                 // finish() closes this screen and returns to the one that opened it.
                 ReleaseNotes.this.finish();
        	 }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_release_notes, menu);
        return true;
    }
    
}
