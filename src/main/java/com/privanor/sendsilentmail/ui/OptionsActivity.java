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
	CheckBox checkbox1;
	CheckBox checkbox2;
	CheckBox checkbox3;
	CheckBox checkbox4;
	CheckBox checkbox5;
	CheckBox cbRequestReceiveConfirmation;
	CheckBox cbRequestReadConfirmation;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		
		  checkbox1 = (CheckBox) findViewById(R.id.checkBox1);
		  checkbox2 = (CheckBox) findViewById(R.id.checkBox2);
		  checkbox3 = (CheckBox) findViewById(R.id.checkBox3);
		  checkbox4 = (CheckBox) findViewById(R.id.checkBox4);
		  checkbox5 = (CheckBox) findViewById(R.id.checkBoxEthernet);
		  cbRequestReceiveConfirmation = (CheckBox) findViewById(R.id.cbRequestReceiveMail);
		  cbRequestReadConfirmation = (CheckBox) findViewById(R.id.cbRequestReadConfirmation);
		  prefs = new ObscuredSharedPreferences(this, this.getSharedPreferences("sendsilentmail.cfg", Context.MODE_PRIVATE));
		  checkbox1.setChecked(prefs.getBoolean("sendonwifi", true));
		  checkbox2.setChecked(prefs.getBoolean("sendondataplan", true));
		  checkbox5.setChecked(prefs.getBoolean("sendonethernet", true));

		  checkbox3.setChecked(prefs.getBoolean("allowuntrustedssl", false));

		  checkbox4.setChecked(prefs.getBoolean("usemailqueue", true));

		cbRequestReceiveConfirmation.setChecked(prefs.getBoolean("cbRequestReceiveConfirmation", false));
		cbRequestReadConfirmation.setChecked(prefs.getBoolean("cbRequestReadConfirmation", false));

		  checkbox1.setOnCheckedChangeListener(lsnr);
		  checkbox2.setOnCheckedChangeListener(lsnr);
		  checkbox3.setOnCheckedChangeListener(lsnr);
		  checkbox4.setOnCheckedChangeListener(lsnr);
		  checkbox5.setOnCheckedChangeListener(lsnr);
		cbRequestReceiveConfirmation.setOnCheckedChangeListener(lsnr);
		cbRequestReadConfirmation.setOnCheckedChangeListener(lsnr);
	}
	
	  private CompoundButton.OnCheckedChangeListener lsnr = new CompoundButton.OnCheckedChangeListener() {
		   
		         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		             Log.v("sendsilentmail", "Options listener");

		         switch (buttonView.getId()) {
		        case R.id.checkBox1: 
		        	
		        	Log.v("sendsilentmail", "send on wifi changed");
		        	prefs.edit().putBoolean("sendonwifi", !prefs.getBoolean("sendonwifi", true)).commit();
		        	checkbox1.setChecked(prefs.getBoolean("sendonwifi", true));
		            break;
		         case R.id.checkBox2: 
		        	Log.v("sendsilentmail", "send on data plan changed");
		        	 prefs.edit().putBoolean("sendondataplan", !prefs.getBoolean("sendondataplan", true)).commit();
		        	checkbox2.setChecked(prefs.getBoolean("sendondataplan", true));
		            break;

				 case R.id.checkBoxEthernet:
					 Log.v("sendsilentmail", "send on ethernet changed");
					 prefs.edit().putBoolean("sendonethernet", !prefs.getBoolean("sendonethernet", true)).commit();
					 checkbox5.setChecked(prefs.getBoolean("sendonethernet", true));
					 break;
		         case R.id.checkBox3: 
		        	Log.v("sendsilentmail", "allow untrusted ssl certs changed");
		        	 prefs.edit().putBoolean("allowuntrustedssl", !prefs.getBoolean("allowuntrustedssl", false)).commit();
		        	checkbox3.setChecked(prefs.getBoolean("allowuntrustedssl", false));
		            break;
		         case R.id.checkBox4: 
		        	Log.v("sendsilentmail", "use mail queue");
		        	 prefs.edit().putBoolean("usemailqueue", !prefs.getBoolean("usemailqueue", true)).commit();
		        	checkbox4.setChecked(prefs.getBoolean("usemailqueue", true));
		            break;

			 case R.id.cbRequestReceiveMail:
				 Log.v("sendsilentmail", "cbRequestReceiveConfirmation");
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
