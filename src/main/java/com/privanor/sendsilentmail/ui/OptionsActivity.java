/*
 * Shows the send options as checkboxes and saves each change to the same preferences file the
 * network receiver reads. onCreate loads the stored values into the boxes and only then attaches
 * one shared listener. The listener picks the preference key by view id, flips the stored value,
 * writes it with commit, and sets the box back to the stored value.
 */
package com.privanor.sendsilentmail.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.privanor.sendsilentmail.ObscuredSharedPreferences;
import com.privanor.sendsilentmail.R;

public class OptionsActivity extends Activity {

	SharedPreferences prefs;
	CheckBox cbSendOnWiFi;
	CheckBox cbSendOnDataPlan;
	CheckBox cbAllowUntrustedSSL;
	CheckBox cbUseMailQueue;
	CheckBox cbSendOnEthernet;
	CheckBox cbRequestReceiveConfirmation;
	CheckBox cbRequestReadConfirmation;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		
		  cbSendOnWiFi = (CheckBox) findViewById(R.id.checkBox1);
		  cbSendOnDataPlan = (CheckBox) findViewById(R.id.checkBox2);
		  cbAllowUntrustedSSL = (CheckBox) findViewById(R.id.checkBox3);
		  cbUseMailQueue = (CheckBox) findViewById(R.id.checkBox4);
		  cbSendOnEthernet = (CheckBox) findViewById(R.id.checkBoxEthernet);
		  cbRequestReceiveConfirmation = (CheckBox) findViewById(R.id.cbRequestReceiveMail);
		  cbRequestReadConfirmation = (CheckBox) findViewById(R.id.cbRequestReadConfirmation);
		  // Keys and defaults here must match NetworkReceiver, which reads sendonwifi,
		  // sendondataplan, sendonethernet and allowuntrustedssl from this file.
		  prefs = new ObscuredSharedPreferences(this, this.getSharedPreferences("sendsilentmail.cfg", Context.MODE_PRIVATE));
		  cbSendOnWiFi.setChecked(prefs.getBoolean("sendonwifi", true));
		  cbSendOnDataPlan.setChecked(prefs.getBoolean("sendondataplan", true));
		  cbSendOnEthernet.setChecked(prefs.getBoolean("sendonethernet", true));

		  cbAllowUntrustedSSL.setChecked(prefs.getBoolean("allowuntrustedssl", false));

		  cbUseMailQueue.setChecked(prefs.getBoolean("usemailqueue", true));

		cbRequestReceiveConfirmation.setChecked(prefs.getBoolean("cbRequestReceiveConfirmation", false));
		cbRequestReadConfirmation.setChecked(prefs.getBoolean("cbRequestReadConfirmation", false));

		  // The listener is attached after the initial setChecked calls so that loading the stored
		  // values does not flip them.
		  cbSendOnWiFi.setOnCheckedChangeListener(lsnr);
		  cbSendOnDataPlan.setOnCheckedChangeListener(lsnr);
		  cbAllowUntrustedSSL.setOnCheckedChangeListener(lsnr);
		  cbUseMailQueue.setOnCheckedChangeListener(lsnr);
		  cbSendOnEthernet.setOnCheckedChangeListener(lsnr);
		cbRequestReceiveConfirmation.setOnCheckedChangeListener(lsnr);
		cbRequestReadConfirmation.setOnCheckedChangeListener(lsnr);
	}
	
	  /**
	   * The stored value is negated rather than copied from isChecked, so box and preference agree
	   * only while they started in step. setChecked with the box's current state does not call the
	   * listener again.
	   */
	  private CompoundButton.OnCheckedChangeListener lsnr = new CompoundButton.OnCheckedChangeListener() {
		   
		         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		             Log.v("sendsilentmail", "Options listener");

		         switch (buttonView.getId()) {
		        case R.id.checkBox1: 
		        	
		        	Log.v("sendsilentmail", "send on wifi changed");
		        	prefs.edit().putBoolean("sendonwifi", !prefs.getBoolean("sendonwifi", true)).commit();
		        	cbSendOnWiFi.setChecked(prefs.getBoolean("sendonwifi", true));
		            break;
		         case R.id.checkBox2: 
		        	Log.v("sendsilentmail", "send on data plan changed");
		        	 prefs.edit().putBoolean("sendondataplan", !prefs.getBoolean("sendondataplan", true)).commit();
		        	cbSendOnDataPlan.setChecked(prefs.getBoolean("sendondataplan", true));
		            break;

				 case R.id.checkBoxEthernet:
					 Log.v("sendsilentmail", "send on ethernet changed");
					 prefs.edit().putBoolean("sendonethernet", !prefs.getBoolean("sendonethernet", true)).commit();
					 cbSendOnEthernet.setChecked(prefs.getBoolean("sendonethernet", true));
					 break;
		         case R.id.checkBox3: 
		        	Log.v("sendsilentmail", "allow untrusted ssl certs changed");
		        	 // Defaults to false, matching the default NetworkReceiver uses when it reads
		        	 // this key at send time.
		        	 prefs.edit().putBoolean("allowuntrustedssl", !prefs.getBoolean("allowuntrustedssl", false)).commit();
		        	cbAllowUntrustedSSL.setChecked(prefs.getBoolean("allowuntrustedssl", false));
		            break;
		         case R.id.checkBox4: 
		        	Log.v("sendsilentmail", "use mail queue");
		        	 prefs.edit().putBoolean("usemailqueue", !prefs.getBoolean("usemailqueue", true)).commit();
		        	cbUseMailQueue.setChecked(prefs.getBoolean("usemailqueue", true));
		            break;

			 case R.id.cbRequestReceiveMail:
				 Log.v("sendsilentmail", "cbRequestReceiveConfirmation");
				 // These two keys are named after their checkboxes, unlike the lower-case keys
				 // above.
				 prefs.edit().putBoolean("cbRequestReceiveConfirmation", !prefs.getBoolean("cbRequestReceiveConfirmation", false)).commit();
				 cbRequestReceiveConfirmation.setChecked(prefs.getBoolean("cbRequestReceiveConfirmation", false));
				 break;

			 case R.id.cbRequestReadConfirmation:
				 Log.v("sendsilentmail", "cbRequestReadConfirmation");
				 prefs.edit().putBoolean("cbRequestReadConfirmation", !prefs.getBoolean("cbRequestReadConfirmation", false)).commit();
				 cbRequestReadConfirmation.setChecked(prefs.getBoolean("cbRequestReadConfirmation", false));
				 break;
		         }
		         }
		       };
	
	
}
