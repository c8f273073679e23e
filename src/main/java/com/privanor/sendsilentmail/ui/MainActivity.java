/*
 * Runs the single screen where an SMTP mail setup is edited, kept and test-sent. At start it reads
 * each form field from the obscured preferences "sendsilentmail.cfg" and lists the named templates
 * that ReadTemplates loads from a private serialized Hashtable. Listeners then save the form back
 * to the preferences or revert it, store or delete named templates, export or import one template
 * as a file on external storage, and send a test mail through the SendMyEmail background task. The
 * attachment paths live in listItems, shown through lva, and are stored as one string with each
 * path followed by '>'. onCreate must create prefs before anything reads a field or template, and
 * the file chooser results come back through onActivityResult, sorted by request code.
 */
package com.privanor.sendsilentmail.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.privanor.sendsilentmail.CMailTemplate;
import com.privanor.sendsilentmail.CMailTemplate2;
import com.privanor.sendsilentmail.CMailTemplate3;
import com.privanor.sendsilentmail.Constants;
import com.privanor.sendsilentmail.ObscuredSharedPreferences;
import com.privanor.sendsilentmail.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class MainActivity extends Activity {

	/**
	 * Shows the attachment paths; lva links it to listItems, so every change to listItems needs
	 * lva.notifyDataSetChanged() before it shows on screen.
	 */
	ListView lv;
	public static Context context;
	Intent releasenotes;
	/**
	 * Static so that code reaching it as MainActivity.prefs sees the same store; it is null until
	 * onCreate wraps "sendsilentmail.cfg" in ObscuredSharedPreferences.
	 */
	static SharedPreferences prefs;
	/**
	 * Attachment entries in the order shown; each may be a file path, a path relative to external
	 * storage or a folder, and SendMyEmail resolves them only at send time.
	 */
	ArrayList<String> listItems = new ArrayList<String>();
	ArrayAdapter<String> lva;
	Intent fchoose;
	Spinner spinner;
	Spinner spinnerSecurityMode;
	/**
	 * Spinner rows: index 0 is always the no_template text, followed by one row per key of
	 * Templates.
	 */
	ArrayList<String> templateitems = new ArrayList<String>();
	ArrayAdapter<String> templateslva;
	/**
	 * Holds the attachment entry last tapped in the list, so the buttons of the dialog opened
	 * later still know which entry to remove or edit.
	 */
	Object ItemToRemove = "";
	/**
	 * Templates in the current format, keyed by the name the user typed; the two maps after it
	 * only hold the older formats while ReadTemplates converts them.
	 */
	Hashtable<String,CMailTemplate3> Templates = new Hashtable<String,CMailTemplate3>();
	Hashtable<String,CMailTemplate2> Templates_old2 = new Hashtable<String,CMailTemplate2>();
	Hashtable<String,CMailTemplate> Templates_old = new Hashtable<String,CMailTemplate>();
	
	/**
	 * Builds the form, wires every button to its listener, loads prefs and templates, fills the
	 * spinner and the fields, and shows the release notes and the support notice once each.
	 */
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	    CheckBox needsAuthentication = (CheckBox)findViewById(R.id.checkBox1);
	    CheckBox useHTML = (CheckBox)findViewById(R.id.checkBoxUseHTML);
	    
	    
	    // Views looked up here can be missing from the layout, so the listener is only attached
	    // when the view exists, and a missing box is logged instead of failing.
	    if (needsAuthentication!=null)
    	{
	    	needsAuthentication.setOnCheckedChangeListener(needsauthListener);
	    }
	    else
	    {
	    	Log.v("sendsilentmail", "Couldn't find checkBox1");
	    }
	    Log.v("sendsilentmail", "Find buttons and add listener");
 	    Button buttonokay = (Button)findViewById(R.id.buttonOkay);
	    Button buttoncancel = (Button)findViewById(R.id.buttonCancel);
	    Button testemail = (Button)findViewById(R.id.buttontest);
	    Button saveTemplate = (Button)findViewById(R.id.buttonSaveTemplate);
	    Button exportb = (Button)findViewById(R.id.buttonExport);
	    ImageButton deleteTemplate = (ImageButton)findViewById(R.id.deletetemplate);
 	    ImageButton selectBodyFile = (ImageButton)findViewById(R.id.buttonMailBodyFileSelect);
	    
 	    exportb.setOnClickListener(ExportClickListener);
 	    
	    Button importb = (Button)findViewById(R.id.buttonImport);
	    importb.setOnClickListener(ImportClickListener);
	    
	    ImageButton addattachment = (ImageButton)findViewById(R.id.btnAddAttachment);
	    lv = (ListView)findViewById(R.id.lvAttachments);
	    lv.setOnItemClickListener(lvOnItemClickListener);
	    lva = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItems);
	    lv.setAdapter(lva);
	    saveTemplate.setOnClickListener( getTemplateName );
	    selectBodyFile.setOnClickListener(selectBodyFileListener);
	    
	    if (buttonokay!=null)
	    {
	    	buttonokay.setOnClickListener( saveListener );
	    }
	    if (buttoncancel!=null)
	    {
	    	buttoncancel.setOnClickListener( cancelListener );    	
	    }
	    
	    if (testemail!=null)
	    {
	    	testemail.setOnClickListener(sendTestMailListener);    	
	    }
	    if (addattachment!=null)
	    {
	    	addattachment.setOnClickListener(addattachmentListener);
	    }
	    if (deleteTemplate!=null){
	    	deleteTemplate.setOnClickListener(deleteTemplateListener);
	    }
	    Log.v("sendsilentmail", "Loading preferences...");
	    // Has to come before ReadTemplates and every prefs.getString below, because the static
	    // prefs stays null until this point.
	    prefs = new ObscuredSharedPreferences(this, this.getSharedPreferences("sendsilentmail.cfg", Context.MODE_PRIVATE));
	    Log.v("sendsilentmail", "Read templates...");
	    
	    // Has to finish before the spinner is filled, because the loop below reads its names from
	    // Templates.
	    ReadTemplates();
	    Log.v("sendsilentmail", "Done.");
	    
	    spinner = (Spinner) findViewById(R.id.SpinnerTemplates);
	    
	    templateslva = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, templateitems);
	    templateslva.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(templateslva);
	    spinner.setOnItemSelectedListener(loadTemplate);
		Log.v("sendsilentmail", "Populating Spinner");
	    
	    // Hashtable keys come in no set order, so templates appear in the spinner in hash order,
	    // not in the order they were saved or sorted by name.
	    Enumeration<String> en = Templates.keys();
        
	    // ConvertTemplates2 may already have added names to templateitems during ReadTemplates;
	    // clearing first keeps each name from showing twice.
	    templateitems.clear();
	    // The placeholder has to stay at index 0: deleteTemplateListener compares against this
	    // text and resets the spinner to position 0 after a delete.
	    templateitems.add(getString(R.string.no_template));
	    
	    while (en.hasMoreElements())
        {
			String name = en.nextElement();
	        Log.v("sendsilentmail", "Item added " + name);
        	templateitems.add(name);
        }
	    Log.v("sendsilentmail", "Done, notify control.");
        templateslva.notifyDataSetChanged();
        
	    try {
			// "HasRead" keeps the versionName for which the release notes were last shown; if the
			// stored value is "1.2" and the app now reports "1.3", the notes open again and "1.3"
			// is stored, and a first start (empty value) always shows them.
			if (!prefs.getString("HasRead", "").equals( this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName))
			{
			    Log.v("sendsilentmail", "Release notes not shown, start activity");
				releasenotes = new Intent(this, ReleaseNotes.class);
				this.startActivity(releasenotes);
				prefs.edit().putString("HasRead", this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName).commit();
			    Log.v("sendsilentmail", "Version:" + this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName);
			}
			else
			{
			    Log.v("sendsilentmail", "Release notes already shown.");
				
			}
		} catch (PackageManager.NameNotFoundException e2) {
			e2.printStackTrace();
		}
	    // "MessageShown" flips from the default "no" to "yes" right after the dialog is shown, so
	    // the support notice appears on first start only.
	    if (prefs.getString("MessageShown", "no").equals("no"))
	    {
		    Log.v("sendsilentmail", "Show support notes");
			AlertDialog alert = new AlertDialog.Builder(this).create();
        	alert.setTitle(this.getString(R.string.help));
        	alert.setMessage(this.getString(R.string.support));
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
        	alert.show();
        	MainActivity.prefs.edit().putString("MessageShown", "yes").commit();
			

	    }
	    else
	    {
	    	Log.v("sendsilentmail", "Support notes already shown");
	    	
	    }
	    EditText edUsername = (EditText)findViewById(R.id.txtusername);
	    EditText edPassword = (EditText)findViewById(R.id.txtpassword);
	    EditText edsmtphost = (EditText)findViewById(R.id.txtsmtphost);
	    EditText edsender = (EditText)findViewById(R.id.txtsender);
	    EditText edreceiver = (EditText)findViewById(R.id.txtreceiver);
	    EditText edreceiverCC = (EditText)findViewById(R.id.txtreceiverCC);
	    EditText edreceiverBCC = (EditText)findViewById(R.id.txtreceiverBCC);
	    EditText edsmtpport= (EditText)findViewById(R.id.txtsmtpport);
	    EditText edsubject = (EditText)findViewById(R.id.txtsubject);
	    EditText edbody = (EditText)findViewById(R.id.txtmessage);
	    EditText edAttachFileToBody = (EditText)findViewById(R.id.txtMailBodyFilet);
	    EditText eProxyName = (EditText)findViewById(R.id.txtproxyservername);
	    EditText eProxyPort = (EditText)findViewById(R.id.txtproxyport);
	    EditText eProxyUser = (EditText)findViewById(R.id.txtproxyusername);
	    EditText eProxyPassword = (EditText)findViewById(R.id.txtproxypassword);
	    
	    // The SMTP host and port defaults only apply while no value has been saved; after the
	    // first save, whatever was stored, even an empty string, is shown.
	    edUsername.setText(MainActivity.prefs.getString("username", null));
	    edPassword.setText(MainActivity.prefs.getString("password", null));
	    edsmtphost.setText(MainActivity.prefs.getString("smtphost", "smtp.gmail.com"));
	    edsender.setText(MainActivity.prefs.getString("sender", null));
	    edreceiver.setText(MainActivity.prefs.getString("receiver", null));
	    edsmtpport.setText(MainActivity.prefs.getString("smtpport", "465"));
	    edsubject.setText(MainActivity.prefs.getString("subject", null));
	    edbody.setText(MainActivity.prefs.getString("message", null));
	    eProxyName.setText(MainActivity.prefs.getString("proxyservername", null));
	    eProxyPort.setText(MainActivity.prefs.getString("proxyport", null));
	    eProxyUser.setText(MainActivity.prefs.getString("proxyusername", null));
	    eProxyPassword.setText(MainActivity.prefs.getString("proxypassword", null));
	    
	    

	    // The contains checks leave the layout's own content in these views until a value for the
	    // key has been saved once.
	    if (MainActivity.prefs.contains("bodyfile"))
	    {
	    	edAttachFileToBody.setText(MainActivity.prefs.getString("bodyfile", null));
	    }
	    
	    if (MainActivity.prefs.contains("useHTML"))
	    {
	    	useHTML.setChecked(MainActivity.prefs.getBoolean("useHTML",true));
	    }
	    
	    if (MainActivity.prefs.contains("cc"))
	    {
	    	edreceiverCC.setText(MainActivity.prefs.getString("cc","") );
	    }
	    if (MainActivity.prefs.contains("bcc"))
	    {
	    	edreceiverBCC.setText(MainActivity.prefs.getString("bcc",""));
	    }
	     
	    // The auth flag is stored as the string "true" or "false", not as a boolean; when
	    // setChecked changes the box state, needsauthListener shows or hides the login fields.
	    if (MainActivity.prefs.getString("auth", "false").equals("true"))
	    {
	    	needsAuthentication.setChecked(true);
	    }
	    else
	    {
	    	needsAuthentication.setChecked(false);	    	
	    }
	    // Each stored path ends with '>', so "/a.pdf>/b.txt>" splits into "/a.pdf" and "/b.txt"; a
	    // never-saved value "" splits into one empty item, which the isEmpty check drops.
	    String[] attachedfiles = MainActivity.prefs.getString("attachedfiles", "").split(">");
	    for (String item : attachedfiles)
	    {
	    	if (!item.isEmpty())
	    	{
	    		listItems.add(item);
	    	}
	    }
	    // All help buttons share onHelpListener, which picks the text by the id of the clicked
	    // view.
	    ImageButton ib = (ImageButton)findViewById(R.id.subjecthelp);
	    if (ib!=null)
	    {
	    	ib.setOnClickListener(onHelpListener);
	    }
	    ImageButton ib1 = (ImageButton)findViewById(R.id.userpasswordhelp);    
	    if (ib1!=null)
	    {
	    	ib1.setOnClickListener(onHelpListener);
	    }	 
	    
	    ib1 = (ImageButton)findViewById(R.id.userpasswordhelp);    
	    if (ib1!=null)
	    {
	    	ib1.setOnClickListener(onHelpListener);
	    }	 
	    
	    ImageButton ib2 = (ImageButton)findViewById(R.id.smtphosthelp);    
	    if (ib2!=null)
	    {
	    	ib2.setOnClickListener(onHelpListener);
	    }
	    ImageButton ib3 = (ImageButton)findViewById(R.id.smtporthelp);    
	    if (ib3!=null)
	    {
	    	ib3.setOnClickListener(onHelpListener);
	    }
	    ImageButton ib4 = (ImageButton)findViewById(R.id.fromhelp);    
	    if (ib4!=null)
	    {
	    	ib4.setOnClickListener(onHelpListener);
	    }
	    ImageButton ib5 = (ImageButton)findViewById(R.id.tohelp);    
	    if (ib5!=null)
	    {
	    	ib5.setOnClickListener(onHelpListener);
	    }
	    ImageButton ib6 = (ImageButton)findViewById(R.id.texthelp);    
	    if (ib6!=null)
	    {
	    	ib6.setOnClickListener(onHelpListener);
	    }
	    ImageButton ib7 = (ImageButton)findViewById(R.id.usernamehelp);    
	    if (ib7!=null)
	    {
	    	ib7.setOnClickListener(onHelpListener);
	    }
	    ImageButton ib8 = (ImageButton)findViewById(R.id.needsauthhelp);    
	    if (ib8!=null)
	    {
	    	ib8.setOnClickListener(onHelpListener);
	    }
	    ImageButton ib9 = (ImageButton)findViewById(R.id.toCChelp);    
	    if (ib9!=null)
	    {
	    	ib9.setOnClickListener(onHelpListener);
	    }
	    ImageButton ib10 = (ImageButton)findViewById(R.id.toBCChelp);    
	    if (ib10!=null)
	    {
	    	ib10.setOnClickListener(onHelpListener);
	    }
	    // One chooser Intent serves import, attachment and body-file picks; only the request code
	    // passed to startActivityForResult tells the results apart in onActivityResult.
	    fchoose = new Intent(this, FileChooser.class);
	    
	    
	}

	/**
	 * Opens the file chooser; the picked file is read in onActivityResult under
	 * Constants.IMPORT_FILE.
	 */
	private void ImportWithSelectFile() {
        Log.v("sendsilentmail", "ImportWithSelectFile");
	    startActivityForResult(fchoose, Constants.IMPORT_FILE);
		
	}

	/**
	 * Asks for a file name, then serializes the form as one CMailTemplate3 into the
	 * "sendsilentmail" folder on external storage; the import branch in onActivityResult reads
	 * such files back.
	 */
	private void ExportWithFilename() {
        Log.v("sendsilentmail", "ExportWithFilename");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);  
		  alert.setTitle(R.string.export_title);  
		  alert.setMessage(R.string.export_text);
		  final EditText input = new EditText(this);  
		  // currentTemplate is set by loadTemplate when a stored template is applied, so the name
		  // box starts as "<template>.dat" only after a template has been chosen.
		  if (currentTemplate!="")
		  {
			  input.setText(currentTemplate + ".dat");
		  }
		  alert.setView(input);   
		  alert.setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {  
		  public void onClick(DialogInterface dialog, int whichButton) {
		  // With an empty name nothing is written and no toast appears.
		  if (!input.getText().toString().isEmpty())
		  {
		      CMailTemplate3 template = new CMailTemplate3();
		      EditText edUsername = (EditText)findViewById(R.id.txtusername);
		      EditText edPassword = (EditText)findViewById(R.id.txtpassword);
		      EditText edsmtphost = (EditText)findViewById(R.id.txtsmtphost);
		      EditText edsender = (EditText)findViewById(R.id.txtsender);
		      EditText edreceiver = (EditText)findViewById(R.id.txtreceiver);
		      EditText edreceiverCC = (EditText)findViewById(R.id.txtreceiverCC);
		      EditText edreceiverBCC = (EditText)findViewById(R.id.txtreceiverBCC);
		      EditText edsmtpport= (EditText)findViewById(R.id.txtsmtpport);
		      EditText edsubject = (EditText)findViewById(R.id.txtsubject);
		      EditText edbody = (EditText)findViewById(R.id.txtmessage);
		      EditText edbodyfile = (EditText)findViewById(R.id.txtMailBodyFilet);
		      CheckBox needsAuthentication = (CheckBox) findViewById(R.id.checkBox1);
		      CheckBox useHTML = (CheckBox) findViewById(R.id.checkBoxUseHTML);
		      // Same '>' form as the preferences: entries "/a.pdf" and "/b" become "/a.pdf>/b>",
		      // which the import splits back into two items.
		      String attachedfiles = "";
		      for (String item : listItems)
		      {
		    	  attachedfiles += item + ">";
		      }
		      template.setMailUser(edUsername.getText().toString());
		      // The password stays out of the file: other apps can read external storage
		      template.setMailPassword("");
		      template.setMailHost(edsmtphost.getText().toString());
		      template.setSenderAddress(edsender.getText().toString());
		      template.setReceiverAddresses(edreceiver.getText().toString());
		      template.setReceiverAddressesCC(edreceiverCC.getText().toString());
		      template.setReceiverAddressesBCC(edreceiverBCC.getText().toString());
		      template.setMailPort(edsmtpport.getText().toString());
		      template.setMailSubject(edsubject.getText().toString());
		      template.setMailBody(edbody.getText().toString());
		      template.setMailAuthRequired(needsAuthentication.isChecked());
		      template.setBodyFile(edbodyfile.getText().toString());
		      template.setMailAttachments(attachedfiles);
		      template.setmUseHTML(useHTML.isChecked());

		      String FILENAME = input.getText().toString();
		      try
		      {
		              // The folder is created on demand under the external storage root, so a
		              // first export also makes the directory.
		              File rootPath = new File(Environment.getExternalStorageDirectory(), "sendsilentmail");
		              if(!rootPath.exists())
		              {
		                   rootPath.mkdirs();
		              }
		              File dataFile = new File(rootPath, FILENAME);
		              // With storage not mounted, the method returns with a toast before any
		              // stream is opened.
		              if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		              {
		            	  
		            	  Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.cannot_use_storage), Toast.LENGTH_SHORT).show();
		                   Log.v("sendsilentmail","Cannot use storage.");
		                   return;
		              }
		              // Append mode is false, so an existing file with the same name is replaced,
		              // not extended.
		              FileOutputStream file_output_stream = new FileOutputStream(dataFile, false);
		              // Writes one CMailTemplate3 with Java serialization; openTemplateStream
		              // limits which classes such a file may name when it is read back.
		              ObjectOutputStream object_output_stream = new ObjectOutputStream(file_output_stream);
		              object_output_stream.writeObject(template);
		              object_output_stream.close();
		      }
		      catch(Exception e)
		      {
		    	  	// Shows the exception text and returns early, so the success toast only
		    	  	// appears once the object has been written and the stream closed.
		    	  	Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
		            e.printStackTrace();
		            return;
		      }
		      Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.store_to_external_as) + input.getText().toString(), Toast.LENGTH_SHORT).show();
		  
		  dialog.dismiss();  
		  }
		  }  
		  });  
		  alert.setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {  
		  public void onClick(DialogInterface dialog, int whichButton) {  
		    dialog.dismiss();    
		  }  
		  });  
		  alert.show();
		}

	/**
	 * Reads "templates.dat", a Hashtable of CMailTemplate, copies each entry into a CMailTemplate2
	 * in Templates_old2, writes that map to "templates2.dat" and deletes the old file, so
	 * ConvertTemplates2 can carry the same data on to the current format. Without the file it does
	 * nothing.
	 */
	private void ConvertTemplates() {
        // perform open read
        File file = this.getFileStreamPath("templates.dat");
        if (file.exists())
        {
	        try
	        {
	        	FileInputStream fis = openFileInput("templates.dat");
		        ObjectInputStream ois = new ObjectInputStream(fis);
		        // The file holds only the map, so the whole Hashtable comes back in one readObject
		        // call; the cast to the generic type is unchecked.
		        Templates_old = (Hashtable<String, CMailTemplate>)ois.readObject();
		        Templates.clear();
		        Enumeration<String> en = Templates_old.keys();
		        
		        while (en.hasMoreElements())
		        {
		        	CMailTemplate2 t2 = new CMailTemplate2();
		        	String name = en.nextElement();
		        	t2.setMailAttachments(Templates_old.get(name).getMailAttachments());
		        	t2.setMailAuthRequired(Templates_old.get(name).getMailAuthRequired());
		        	t2.setMailHost(Templates_old.get(name).getMailHost());
		        	t2.setMailPassword(Templates_old.get(name).getMailPassword());
		        	t2.setMailPort(Templates_old.get(name).getMailPort());
		        	t2.setMailSubject(Templates_old.get(name).getMailSubject());
		        	t2.setMailUser(Templates_old.get(name).getMailUser());
		        	t2.setReceiverAddresses(Templates_old.get(name).getReceiverAddresses());
		        	t2.setSenderAddress(Templates_old.get(name).getSenderAddress());		        	
		        	// CMailTemplate supplies no HTML flag, so every converted template starts with
		        	// HTML on; CC, BCC, body and body file are left unset.
		        	t2.setmUseHTML(true);
		        	Templates_old2.put(name, t2);
			        Log.v("sendsilentmail", "Item added " + name);
		        	templateitems.add(name);
		        } 
		        ois.close();
	    	    fis.close();
	    	    // The new file is written before the old one is deleted; if anything above throws,
	    	    // the delete is skipped and "templates.dat" is still there on the next start.
	    	    SaveTemplates2();
	    	    file.delete();
	        
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        }
    	}
	}

	/**
	 * Carries "templates2.dat" over into CMailTemplate3 objects in Templates, saves them as
	 * "templates3.dat" and deletes the source, adding each name to the spinner list.
	 * CMailTemplate2 has no CC or BCC fields, so those stay at the CMailTemplate3 defaults.
	 */
	private void ConvertTemplates2() {
        // perform open read
        File file = this.getFileStreamPath("templates2.dat");
        if (file.exists())
        {
	        try
	        {
		        // The spinner list is rebuilt from the converted names; onCreate clears and
		        // refills it again later anyway.
		        templateitems.clear();
	        	FileInputStream fis = openFileInput("templates2.dat");
		        ObjectInputStream ois = new ObjectInputStream(fis);
		        Templates_old2 = (Hashtable<String, CMailTemplate2>)ois.readObject();
		        Templates.clear();
		        Enumeration<String> en = Templates_old2.keys();
		        
		        while (en.hasMoreElements())
		        {
		        	CMailTemplate3 t3 = new CMailTemplate3();
		        	String name = en.nextElement();
		        	t3.setMailAttachments(Templates_old2.get(name).getMailAttachments());
		        	t3.setMailAuthRequired(Templates_old2.get(name).getMailAuthRequired());
		        	t3.setMailHost(Templates_old2.get(name).getMailHost());
		        	t3.setMailPassword(Templates_old2.get(name).getMailPassword());
		        	t3.setMailPort(Templates_old2.get(name).getMailPort());
		        	t3.setMailSubject(Templates_old2.get(name).getMailSubject());
		        	t3.setMailUser(Templates_old2.get(name).getMailUser());
		        	t3.setReceiverAddresses(Templates_old2.get(name).getReceiverAddresses());
		        	t3.setSenderAddress(Templates_old2.get(name).getSenderAddress());		        	
		        	t3.setmUseHTML(Templates_old2.get(name).ismUseHTML());
		        	t3.setBodyFile(Templates_old2.get(name).getBodyFile());
		        	t3.setMailBody(Templates_old2.get(name).getMailBody());
		        	t3.setName(Templates_old2.get(name).getName());
		        	
		        	Templates.put(name, t3);
			        Log.v("sendsilentmail", "Item added " + name);
		        	templateitems.add(name);
		        } 
		        ois.close();
	    	    fis.close();
	    	    // Writing "templates3.dat" here, before the delete, is what lets ReadTemplates
	    	    // read the converted set right after this call returns.
	    	    SaveTemplates();
	    	    file.delete();
	        
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        }
    	}
	}
	
	
	
	/**
	 * Runs the two conversions first so that older files are in "templates3.dat" before it is
	 * read, then replaces Templates with the map from that file. Every exception is dropped: on a
	 * first start with no file, FileNotFoundException leaves Templates as it was, which is the
	 * empty map from the field initializer or the freshly converted entries.
	 */
	private void ReadTemplates() {
		try {
			ConvertTemplates();
			ConvertTemplates2();
		    Log.v("sendsilentmail", "ReadTemplates");
	        // perform open read
	        FileInputStream fis = openFileInput("templates3.dat");
	        ObjectInputStream ois = new ObjectInputStream(fis);
	        // Replaces the field with a new map, so no entry from before the read is carried
	        // along.
	        Templates = (Hashtable<String, CMailTemplate3>)ois.readObject();
	        ois.close();
    	    fis.close();
		} catch (Exception e)
		{
			
		}
	}

	/**
	 * Rewrites the whole Templates map into private storage on every call, so any add or remove
	 * only lasts once this has run; errors are only logged.
	 */
	private void SaveTemplates() {
	    try
	    {
		    Log.v("sendsilentmail", "SaveTemplates");
	    	FileOutputStream fo = openFileOutput("templates3.dat", MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fo);
            oos.writeObject(Templates);
            oos.close();
            fo.close();
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	}

	/**
	 * Same as SaveTemplates but for the CMailTemplate2 map; ConvertTemplates calls it so that
	 * ConvertTemplates2 finds its input.
	 */
	private void SaveTemplates2() {
	    try
	    {
		    Log.v("sendsilentmail", "SaveTemplates");
	    	FileOutputStream fo = openFileOutput("templates2.dat", MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fo);
            oos.writeObject(Templates_old2);
            oos.close();
            fo.close();
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Wraps the stream so that every class descriptor read from it is checked by name before
	 * loading: only the three template classes, String, Boolean and HashMap get through. Any other
	 * name throws InvalidClassException, which the import code in onActivityResult handles like
	 * any other failed read.
	 */
	private ObjectInputStream openTemplateStream(FileInputStream fis) throws IOException {
		return new ObjectInputStream(fis) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!name.equals(CMailTemplate3.class.getName())
						&& !name.equals(CMailTemplate2.class.getName())
						&& !name.equals(CMailTemplate.class.getName())
						&& !name.equals(String.class.getName())
						&& !name.equals(Boolean.class.getName())
						&& !name.equals(java.util.HashMap.class.getName()))
				{
					throw new InvalidClassException(name, "Unexpected class in template file");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Results are only handled when resultCode is RESULT_OK, so leaving the chooser without a pick
	 * changes nothing; the request code then picks the branch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.v("sendsilentmail", "onActivityResult");
        if(resultCode==RESULT_OK){
            switch(requestCode){
            // A picked file already in the list is skipped, so the same path cannot be added twice
            // through the chooser.
            case Constants.ADD_ATTACHMENT:
                if(resultCode==RESULT_OK){
                    Log.v("sendsilentmail", "File selected:" + data.getStringExtra("SelectedFile"));
                    if (!listItems.contains(data.getStringExtra("SelectedFile")))
                    {
                        listItems.add(data.getStringExtra("SelectedFile").toString());
                        Log.v("sendsilentmail", "Items:" + String.valueOf(listItems.size()));
                        for (String item : listItems)
                        {
                            Log.v("sendsilentmail", item);
                        }
                        lva.notifyDataSetChanged();
                    }
                }
                break;
            // Tries the file format by format, newest first: CMailTemplate3, then CMailTemplate2,
            // then CMailTemplate. A failed read or a ClassCastException in one step falls through
            // to the next, and the cannot_import toast only appears when all three fail.
            case Constants.IMPORT_FILE:
            	try
		        {
		        	CMailTemplate3 template = new CMailTemplate3();
		        	// The chooser returns the folder in "currDir" and the file name in "Filename";
		        	// the path is rebuilt from both.
		        	File dataFile = new File(data.getStringExtra("currDir"),data.getStringExtra("Filename"));
		        	FileInputStream fis = null;
		    	    ObjectInputStream ois = null;
		    	    try
		    	    {
		    	    	fis = new FileInputStream(dataFile);
		    	    	ois = openTemplateStream(fis);
		    	    	template = (CMailTemplate3)ois.readObject();
		    	    	ois.close();
		    	    	fis.close();
		    	    }
		    	    catch (Exception e) 
		    	    {
		    	    	// Rethrown so that a failed read reaches the outer catch and the next
		    	    	// older format is tried.
		    	    	throw e;
		    	    }
		            EditText edUsername = (EditText)findViewById(R.id.txtusername);
		            EditText edPassword = (EditText)findViewById(R.id.txtpassword);
		            EditText edsmtphost = (EditText)findViewById(R.id.txtsmtphost);
		            EditText edsender = (EditText)findViewById(R.id.txtsender);
		            EditText edreceiver = (EditText)findViewById(R.id.txtreceiver);
		            EditText edreceiverCC = (EditText)findViewById(R.id.txtreceiverCC);
		    	    EditText edreceiverBCC = (EditText)findViewById(R.id.txtreceiverBCC);
		            EditText edsmtpport= (EditText)findViewById(R.id.txtsmtpport);
		            EditText edsubject = (EditText)findViewById(R.id.txtsubject);
		            EditText edbody = (EditText)findViewById(R.id.txtmessage);
		            EditText edBodyFile = (EditText)findViewById(R.id.txtMailBodyFilet);
		            CheckBox needsAuthentication = (CheckBox) findViewById(R.id.checkBox1);
		            CheckBox useHTML = (CheckBox) findViewById(R.id.checkBoxUseHTML);

		            edUsername.setText(template.getMailUser());
		            // Exported files carry an empty password, so importing one keeps whatever
		            // password is on the screen instead of blanking it.
		            if (!TextUtils.isEmpty(template.getMailPassword()))
		            {
		            	// Exported files carry no password; the one on the screen then stays
		            	edPassword.setText(template.getMailPassword());
		            }
		            edsmtphost.setText(template.getMailHost());
		            edsender.setText(template.getSenderAddress());
		            edreceiver.setText(template.getReceiverAddresses());
		            edreceiverCC.setText(template.getReceiverAddressesCC());
		            edreceiverBCC.setText(template.getReceiverAddressesBCC());
		            edsmtpport.setText(template.getMailPort());
		            edsubject.setText(template.getMailSubject());
		            edbody.setText(template.getMailBody());
		            edBodyFile.setText(template.getBodyFile());
		            needsAuthentication.setChecked(template.getMailAuthRequired());
		            useHTML.setChecked(template.ismUseHTML());
		            // The attachment list is replaced, not merged: entries on screen before the
		            // import are dropped.
		            listItems.clear();
		            for (String item : template.getMailAttachments().split(">"))
		            {
		            	if (!item.isEmpty()) listItems.add(item);
		            }
		            lva.notifyDataSetChanged();
		        }
            	catch (Exception e)
		        {
		            // CMailTemplate2 has no CC, BCC or attachment fields, so on this path those
		            // fields and the attachment list keep their current values.
		            try
			        {
			        	CMailTemplate2 template2 = new CMailTemplate2();
			        	File dataFile2 = new File(data.getStringExtra("currDir"),data.getStringExtra("Filename"));
			        	FileInputStream fis2 = null;
			    	    ObjectInputStream ois2 = null;
			    	    try
			    	    {
			    	    	fis2 = new FileInputStream(dataFile2);
			    	    	ois2 = openTemplateStream(fis2);
			    	    	template2 = (CMailTemplate2)ois2.readObject();
			    	    	ois2.close();
			    	    	fis2.close();
			    	    }
			    	    catch (Exception e2) 
			    	    {
			    	    	throw e2;
			    	    }
			            EditText edUsername = (EditText)findViewById(R.id.txtusername);
			            EditText edPassword = (EditText)findViewById(R.id.txtpassword);
			            EditText edsmtphost = (EditText)findViewById(R.id.txtsmtphost);
			            EditText edsender = (EditText)findViewById(R.id.txtsender);
	            		EditText edreceiver = (EditText)findViewById(R.id.txtreceiver);
			            EditText edsmtpport= (EditText)findViewById(R.id.txtsmtpport);
			            EditText edsubject = (EditText)findViewById(R.id.txtsubject);
			            EditText edbody = (EditText)findViewById(R.id.txtmessage);
			            EditText edBodyFile = (EditText)findViewById(R.id.txtMailBodyFilet);
			            CheckBox needsAuthentication = (CheckBox) findViewById(R.id.checkBox1);
			            CheckBox useHTML = (CheckBox) findViewById(R.id.checkBoxUseHTML);

			            edUsername.setText(template2.getMailUser());
			            edPassword.setText(template2.getMailPassword());
			            edsmtphost.setText(template2.getMailHost());
			            edsender.setText(template2.getSenderAddress());
			            edreceiver.setText(template2.getReceiverAddresses());
		            	edsmtpport.setText(template2.getMailPort());
			            edsubject.setText(template2.getMailSubject());
			            edbody.setText(template2.getMailBody());
			            edBodyFile.setText(template2.getBodyFile());
			            needsAuthentication.setChecked(template2.getMailAuthRequired());
			            useHTML.setChecked(template2.ismUseHTML());
			        }
			        catch (Exception ex)
			        {
			        	// The oldest format has no HTML flag or body file, so the body file is
			        	// cleared and HTML is checked; CC, BCC and attachments stay as they were.
			        	CMailTemplate template = new CMailTemplate();
			        	File dataFile2 = new File(data.getStringExtra("currDir"),data.getStringExtra("Filename"));
			        	FileInputStream fis2 = null;
			    	    ObjectInputStream ois2 = null;
			    	    try
			    	    {
			    	    	fis2 = new FileInputStream(dataFile2);
			    	    	ois2 = openTemplateStream(fis2);
			    	    	template = (CMailTemplate)ois2.readObject();
			    	    	ois2.close();
			    	    	fis2.close();
			    	    }
			    	    catch (Exception e2) 
			    	    {
			    	    	// Each branch writes to the form only after its own read succeeds, so
			    	    	// when this last read fails too, the form is left as the previous
			    	    	// branches left it and the method returns.
			    	    	Toast.makeText(this, getString(R.string.cannot_import), Toast.LENGTH_SHORT).show();
			    	    	e.printStackTrace();
			    	    	return;
			    	    }
			            EditText edUsername = (EditText)findViewById(R.id.txtusername);
			            EditText edPassword = (EditText)findViewById(R.id.txtpassword);
			            EditText edsmtphost = (EditText)findViewById(R.id.txtsmtphost);
			            EditText edsender = (EditText)findViewById(R.id.txtsender);
	            		EditText edreceiver = (EditText)findViewById(R.id.txtreceiver);
			            EditText edsmtpport= (EditText)findViewById(R.id.txtsmtpport);
			            EditText edsubject = (EditText)findViewById(R.id.txtsubject);
			            EditText edbody = (EditText)findViewById(R.id.txtmessage);
			            EditText edBodyFile = (EditText)findViewById(R.id.txtMailBodyFilet);
			            CheckBox needsAuthentication = (CheckBox) findViewById(R.id.checkBox1);
			            CheckBox useHTML = (CheckBox) findViewById(R.id.checkBoxUseHTML);

			            edUsername.setText(template.getMailUser());
			            edPassword.setText(template.getMailPassword());
			            edsmtphost.setText(template.getMailHost());
			            edsender.setText(template.getSenderAddress());
			            edreceiver.setText(template.getReceiverAddresses());
		            	edsmtpport.setText(template.getMailPort());
			            edsubject.setText(template.getMailSubject());
			            edbody.setText(template.getMailBody());
			            edBodyFile.setText("");
			            needsAuthentication.setChecked(template.getMailAuthRequired());
			            useHTML.setChecked(true);
			        }
		        }
        		break;
            // Writes the chosen path into the body-file field; nothing is checked until the mail
            // is sent.
            case Constants.SELECT_BODY_FILE:
                if(resultCode==RESULT_OK){
                    Log.v("sendsilentmail", "File selected:" + data.getStringExtra("SelectedFile"));
                    EditText e = (EditText)findViewById(R.id.txtMailBodyFilet);
                    e.setText(data.getStringExtra("SelectedFile"));
                }
                break;
            default:
                break;
            }
        }
		
        
        
	}

	/**
	 * Dialog for typing a body-file path by hand; OK writes the text into the body-file field. Its
	 * only caller passes an empty default, so the attachment-list step does not take effect from
	 * there.
	 */
	private void getUserInput2(String title, String msg, String def)
	{
		Log.v("sendsilentmail", "getUserInput");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);  
		alert.setTitle(title);  
		alert.setMessage(msg);
		final EditText input = new EditText(this);
		input.setText(def);
		
		
		alert.setView(input);   
		alert.setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {  
		public void onClick(DialogInterface dialog, int whichButton) {  
		    if (def != "")
		    {
		        if (listItems.contains(def))
		        {
		        	listItems.remove(def);
		        }
		    }
		EditText edt = (EditText)findViewById(R.id.txtMailBodyFilet);
		edt.setText(input.getText().toString());
		 
		  dialog.dismiss();  
		  }  
		  });  
		  alert.setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {  
		  public void onClick(DialogInterface dialog, int whichButton) {  
		    dialog.dismiss();    
		  }  
		  });  
		  alert.show();
		
	}
	
	/**
	 * Dialog for typing an attachment entry; called with "" to add one, or with an existing entry
	 * to edit it. OK removes that entry, then appends the typed text at the end, so editing "/a"
	 * to "/b" in [/a, /c] gives [/c, /b]. An empty entry is added too, but saving, loading and
	 * sending skip empty items.
	 */
	private void getUserInput(String title, String msg, String def)
	{
		Log.v("sendsilentmail", "getUserInput");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);  
		alert.setTitle(title);  
		alert.setMessage(msg);
		final EditText input = new EditText(this);
		input.setText(def);
		
		
		alert.setView(input);   
		alert.setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {  
		public void onClick(DialogInterface dialog, int whichButton) {  
		    if (def != "")
		    {
		        if (listItems.contains(def))
		        {
		        	listItems.remove(def);
		        }
		    }
		listItems.add(input.getText().toString());
		lva.notifyDataSetChanged();
		 
		  dialog.dismiss();  
		  }  
		  });  
		  alert.setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {  
		  public void onClick(DialogInterface dialog, int whichButton) {  
		    dialog.dismiss();    
		  }  
		  });  
		  alert.show();
	}    
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    Log.v("sendsilentmail", "onCreateOptionsMenu");

	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.activity_main, menu);
	    return true;
	}
	
	/**
	 * The settings entry opens OptionsActivity, where the "allowuntrustedssl" preference read by
	 * SendMyEmail can be set; every item then still goes through the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.menu_settings:
	            Intent i = new Intent(this, OptionsActivity.class);
	            startActivity(i);
	            break;
	         
	
	    }
	    return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Name of the template last applied by loadTemplate; it fills the name box of the export and
	 * save-template dialogs.
	 */
	String currentTemplate = "";
	    
	/**
	 * Sends one mail from the current form: onPreExecute opens a progress dialog, doInBackground
	 * reads the fields, builds a Mail, expands folders into their files, sends and returns a
	 * result text, and onPostExecute shows that text in a dialog.
	 */
	private class SendMyEmail extends AsyncTask {
	    
		ProgressDialog pd = null;
		
		@Override
		protected Object doInBackground(Object... arg0) {
	    	Log.v("sendsilentmail", "doInBackground");
	    	EditText edUsername = (EditText)findViewById(R.id.txtusername);
	    	EditText edPassword = (EditText)findViewById(R.id.txtpassword);
	    	EditText edsmtphost = (EditText)findViewById(R.id.txtsmtphost);
	        EditText edsender = (EditText)findViewById(R.id.txtsender);
	        EditText edreceiver = (EditText)findViewById(R.id.txtreceiver);
		    EditText edreceiverCC = (EditText)findViewById(R.id.txtreceiverCC);
    	    EditText edreceiverBCC = (EditText)findViewById(R.id.txtreceiverBCC);
	    	EditText edsmtpport= (EditText)findViewById(R.id.txtsmtpport);
	        EditText edsubject = (EditText)findViewById(R.id.txtsubject);
	        EditText edbody = (EditText)findViewById(R.id.txtmessage);
	        
	        EditText eProxyName = (EditText)findViewById(R.id.txtproxyservername);
	        EditText eProxyPort = (EditText)findViewById(R.id.txtproxyport);
            EditText eProxyUser = (EditText)findViewById(R.id.txtproxyusername);
            EditText eProxyPassword = (EditText)findViewById(R.id.txtproxypassword);
            EditText edbodyfile = (EditText)findViewById(R.id.txtMailBodyFilet);
            
            CheckBox useHTML = (CheckBox) findViewById(R.id.checkBoxUseHTML);
	        
	        // Recipients are split on ';' with no trimming, so "a@x;b@y" gives two entries and
	        // "a@x; b@y" gives a second entry of " b@y"; without ';' the whole text is the single
	        // entry, even when it is empty.
	        String[] toArr;
	        if ((edreceiver.getText().toString().contains(";")))
	        {
	        	Log.v("sendsilentmail", "More than 1 receiver");
	        	int id = 0;
	        	toArr = new String[edreceiver.getText().toString().split(";").length];
	            for (String item : edreceiver.getText().toString().split(";"))
	            {
	        	    toArr[id] = item;
	        	    id++;
	            }
	        }
	        else
	        {
	        	Log.v("sendsilentmail", "Just one receiver");
           	    toArr = new String[1];
           	    toArr[0] = edreceiver.getText().toString();
	        }
	        
	        // CC uses the same ';' rule as To.
	        String[] toCC;
	        if ((edreceiverCC.getText().toString().contains(";")))
	        {
	        	Log.v("sendsilentmail", "More than 1 CC receiver");
	           int id = 0;
	           toCC = new String[edreceiverCC.getText().toString().split(";").length];
	            for (String item : edreceiverCC.getText().toString().split(";"))
	            {
	        	    toCC[id] = item;
	        	    id++;
	            }
	        }
	        else
	        {
	           	Log.v("sendsilentmail", "Just one CC receiver");
	           	toCC = new String[1];
	           	toCC[0] = edreceiverCC.getText().toString();
	        }

	        // BCC uses the same ';' rule as To.
	        String[] toBCC;
	        if ((edreceiverBCC.getText().toString().contains(";")))
	        {
	        	Log.v("sendsilentmail", "More than 1 BCC receiver");
	           int id = 0;
	           toBCC = new String[edreceiverBCC.getText().toString().split(";").length];
	            for (String item : edreceiverBCC.getText().toString().split(";"))
	            {
	        	    toBCC[id] = item;
	        	    id++;
	            }
	        }
	        else
	        {
	           	Log.v("sendsilentmail", "Just one BCC receiver");
	           	toBCC = new String[1];
	           	toBCC[0] = edreceiverBCC.getText().toString();
	        }

	        // The username and password are passed whether or not the authentication box is
	        // checked.
	        Mail m = new Mail(
	        		edUsername.getText().toString(), 
	        		edPassword.getText().toString());
	        m.setSendHTML(useHTML.isChecked());
	        m.setContext(MainActivity.this.getApplicationContext());
	        	m.setTo(toArr);
	        	m.setCC(toCC);
	        	m.setBCC(toBCC);
	        m.setFrom(edsender.getText().toString());
	        m.setSubject(edsubject.getText().toString());
	        m.setBody(edbody.getText().toString());
	        m.setsmtphost(edsmtphost.getText().toString());
	        m.setport(edsmtpport.getText().toString());
	        m.setOverrideProxyCheck(true);
	        m.setBodyFile(edbodyfile.getText().toString());
	        
	        
	        // The proxy is only used when both name and port are filled; if either is empty,
	        // setbProxyAvailable(false) is called.
	        if ((eProxyName.getText().toString().isEmpty()) || (eProxyPort.getText().toString().isEmpty()))
	        {
	        	m.setbProxyAvailable(false);
	        }
	        else
	        {
	        	m.setProxyName(eProxyName.getText().toString());
	        	m.setProxyPort(eProxyPort.getText().toString());
	        	m.setbProxyAvailable(true);        	
	        }
	        // Reads the flag set on the options screen; it defaults to false, so
	        // AcceptUnsecurecert is only called when the user has turned it on.
	        if (MainActivity.prefs.getBoolean("allowuntrustedssl", false))
	        {
	        	m.AcceptUnsecurecert(true);
	        }
	        
            // Collects the files found in listed folders; they are added to sendItems only after
            // the loop, because adding to a list while a for-each loop runs over it throws
            // ConcurrentModificationException.
            List<String> toAdd = new ArrayList<String>();
            // A copy: the files of listed folders are sent, not added to the list on screen
            List<String> sendItems = new ArrayList<String>(listItems);
            
            Log.v("SendSilentMail", "Prüfe auf Verzeichnisse");
            // A folder entry adds only its direct regular files, by canonical path; subfolders are
            // not entered. If listFiles fails or returns null, the exception is caught here and
            // that folder adds nothing.
            for (String item : sendItems)
            {
	        	if (!item.isEmpty())
	        	{
		        	try {
			        	File file = new File(item);
			        	
			            if (file.isDirectory())
			            {
            	            Log.v("SendSilentMail", "Verzeichnis gefunden");

			            	File[] files = file.listFiles();
			            	for (File a : files)
			            	{
			            		if (!a.isDirectory())
			            		{
			            			toAdd.add(String.valueOf(a.getCanonicalFile()));
			            			Log.v("SendSilentMail", "Datei aus Verzeichnis hinzufügen: " + a.getCanonicalFile());
			            		}
			            	}
			            }
		        	}
		        	catch (Exception e) {
		        		e.printStackTrace();
					}
	        	}
            }
            Log.v("SendSilentMail", "Neue Dateien hinzufügen");
            if (toAdd.size() > 0)
            {
            	for (String s : toAdd)
            	{
            		sendItems.add(s);
            		Log.v("SendSilentMail", s);
            	}
            }
            // Each entry is tried as given, then relative to the external storage root, so
            // "Download/a.pdf" can match "<external>/Download/a.pdf". A folder is passed over
            // without a note because its files were added above; anything else not found adds a
            // warning line to the body.
            for (String item : sendItems)
            {
            	
	        	if (!item.isEmpty())
	        	{
	        		try {
						File file = new File(item);
	            		if (file.exists() && !file.isDirectory())
	            		{
	                       	m.addAttachment(item);
	                       	continue;
	            		}
	            		if (new File(Environment.getExternalStorageDirectory() + "/" + item).exists() && !new File(Environment.getExternalStorageDirectory() + "/" + item).isDirectory())
	            		{
	            			m.addAttachment(Environment.getExternalStorageDirectory() + "/" + item);
	            			continue;
	            		}
		                if (!file.isDirectory())
		                	m.setBody(m.getBody() + "\n *** Warning: Couldn't find file " + item);
					} catch (Exception e) {
	            		// An exception while checking a path also ends up in the body text, with
	            		// its message, so the receiver can see which attachment was missing.
	            		m.setBody(m.getBody() + "\n *** Warning: Couldn't find file " + item + "\n" + e.getMessage());
						e.printStackTrace();
					}
	                

	        	}
	            
            }
    	    // Ends as the send_success text, as each error from m.lasterrors on its own line, or
    	    // as send_failed plus the exception message.
    	    String testresult = "";

            try
            {
               if (m.send())
               {
                    Log.v("sendsilentmail", MainActivity.this.getText(R.string.send_success).toString());
                    testresult=MainActivity.this.getText(R.string.send_success).toString();
               }
               else
               {
                    Log.v("sendsilentmail", MainActivity.this.getText(R.string.send_failed).toString());
               		for (String str : m.lasterrors)
               		{
               			testresult += str + "\n";
               		}
               }
            }
            catch (Exception e)
            {

                Log.v("sendsilentmail", MainActivity.this.getText(R.string.send_failed).toString());
    		    testresult = MainActivity.this.getText(R.string.send_failed).toString() + "\n" + e.getLocalizedMessage();
                e.printStackTrace();
            }
    	    
            // The progress dialog is closed here, before the result dialog of onPostExecute opens;
            // if pd was never created, the exception is only logged.
            try {
				pd.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
    	    return testresult;
            
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
            Log.v("sendsilentmail", "onPostExecute");
			String testresult = (String)result;
    	    try
    	    {
    			AlertDialog alert = new AlertDialog.Builder(MainActivity.this).create();
    			alert.setTitle(MainActivity.this.getString(R.string.help));
    			alert.setMessage(testresult);
    			alert.setCancelable(false);
    			alert.setButton(AlertDialog.BUTTON_POSITIVE, MainActivity.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});
    		    alert.show();
    	    }
    	    catch (Exception e)
    	    {
    	    	e.printStackTrace();
    	    }
    	    
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            Log.v("sendsilentmail", "onPreExecute");
            try
            {
                //Set the progress dialog
                pd = ProgressDialog.show(MainActivity.this, "Please wait...", "Send Email");
    		    pd.setIndeterminate(true);
                
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
            
		}

	}
	
	
	
	/**
	 * An AsyncTask can run only once, so each click creates and starts a new SendMyEmail.
	 */
	private View.OnClickListener sendTestMailListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
            Log.v("sendsilentmail", "sendTestMailListener");
            SendMyEmail task = new SendMyEmail();
            task.execute();
	    }
    };    
	/**
	 * Copies the chosen template into every form field and the attachment list and records its
	 * name in currentTemplate. The placeholder row or an unknown name returns null from
	 * Templates.get, so choosing it changes nothing; setSelection calls elsewhere in this class
	 * also lead here.
	 */
	private AdapterView.OnItemSelectedListener loadTemplate = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
            Log.v("sendsilentmail", "loadTemplate");
			
			if (Templates.get(spinner.getItemAtPosition(arg2))!=null)
			{
				if (Templates.contains(Templates.get(spinner.getItemAtPosition(arg2))))
				{
					CMailTemplate3 template = Templates.get(spinner.getItemAtPosition(arg2));
					CheckBox needsAuthentication = (CheckBox) findViewById(R.id.checkBox1);
					CheckBox useHTML = (CheckBox) findViewById(R.id.checkBoxUseHTML);
					EditText edUsername = (EditText)findViewById(R.id.txtusername);
					EditText edPassword = (EditText)findViewById(R.id.txtpassword);
					EditText edsmtphost = (EditText)findViewById(R.id.txtsmtphost);
					EditText edsender = (EditText)findViewById(R.id.txtsender);
				    EditText edreceiver = (EditText)findViewById(R.id.txtreceiver);
				    EditText edreceiverCC = (EditText)findViewById(R.id.txtreceiverCC);
		    	    EditText edreceiverBCC = (EditText)findViewById(R.id.txtreceiverBCC);
				    EditText edsmtpport = (EditText)findViewById(R.id.txtsmtpport);
				    EditText edsubject = (EditText)findViewById(R.id.txtsubject);
				    EditText edbody = (EditText)findViewById(R.id.txtmessage);
				    EditText edBodyFile = (EditText)findViewById(R.id.txtMailBodyFilet);
				    edUsername.setText(template.getMailUser());
				    edPassword.setText(template.getMailPassword());
				    edsmtphost.setText(template.getMailHost());
				    edsender.setText(template.getSenderAddress());
				    edreceiver.setText(template.getReceiverAddresses());
				    edreceiverCC.setText(template.getReceiverAddressesCC());
				    edreceiverBCC.setText(template.getReceiverAddressesBCC());
			    	edsmtpport.setText(template.getMailPort());
				    edsubject.setText(template.getMailSubject());
				    edbody.setText(template.getMailBody());
				    edBodyFile.setText(template.getBodyFile());
				    needsAuthentication.setChecked(template.getMailAuthRequired());
				    useHTML.setChecked(template.ismUseHTML());
					listItems.clear();
			        // Stored attachments use the '>' form, so an empty string or trailing '>'
			        // leaves no empty rows after the isEmpty check.
			        String[] attachedfiles = template.getMailAttachments().split(">");
			        
			        for (String item : attachedfiles)
			        {
			        	if (!item.isEmpty())
			        	{
			        		listItems.add(item);
			        	}
			        }
			        lva.notifyDataSetChanged();
					currentTemplate = (String)spinner.getItemAtPosition(arg2); 
				
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
		
	};	    
	private View.OnClickListener ImportClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
            Log.v("sendsilentmail", "ImportClickListener");
			ImportWithSelectFile();
			
		}

	};

	private View.OnClickListener ExportClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
            Log.v("sendsilentmail", "ExportClickListener");
			ExportWithFilename();
			
		}

	};

	/**
	 * Offers remove, keep or edit for the tapped attachment; the entry is kept in ItemToRemove
	 * because the button callbacks run after this method has returned.
	 */
	private AdapterView.OnItemClickListener lvOnItemClickListener = new AdapterView.OnItemClickListener(){         

			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
			    Log.v("sendsilentmail", "lvOnItemClickListener");
				Log.v("sendsilentmail","Clicked on item: " + lv.getItemAtPosition(arg2));
				ItemToRemove = lv.getItemAtPosition(arg2);
				
				AlertDialog alert = new AlertDialog.Builder(MainActivity.this).create();
				alert.setTitle(MainActivity.this.getString(R.string.help));
				alert.setMessage("Remove attachment" + lv.getItemAtPosition(arg2));
				alert.setCancelable(true);
				alert.setButton(AlertDialog.BUTTON_POSITIVE, MainActivity.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// List.remove(Object) drops the first equal entry only; duplicates
								// from manual entry would need one tap each.
								listItems.remove(ItemToRemove);
								lva.notifyDataSetChanged();
								arg0.dismiss();
							}
						});

				alert.setButton(AlertDialog.BUTTON_NEGATIVE, MainActivity.this.getString(R.string.no), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.dismiss();
							}
						});
				alert.setButton(AlertDialog.BUTTON_NEUTRAL, MainActivity.this.getString(R.string.txtedit), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Editing goes through getUserInput with the current entry as
								// default, which replaces it with the typed text at the end of the
								// list.
								getUserInput(MainActivity.this.getString(R.string.txtedit), MainActivity.this.getString(R.string.txtchangefilename), (String)(ItemToRemove));
								arg0.dismiss();
							}
						});

				alert.show();
			}
	};
	
	/**
	 * Lets the user pick a body file with the chooser (result under SELECT_BODY_FILE) or type its
	 * path through getUserInput2.
	 */
	private View.OnClickListener selectBodyFileListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
            Log.v("sendsilentmail", "addattachmentListener");
			AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this); 
			
			alert.setTitle(MainActivity.this.getString(R.string.selectorenterfilename));
			alert.setMessage(R.string.selectorenterfilename_long);
			alert.setPositiveButton(R.string.selectfile, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {  
				startActivityForResult(fchoose, Constants.SELECT_BODY_FILE);
			}
			});
			alert.setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {  

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();					
					
				}  
			});
			alert.setNeutralButton(MainActivity.this.getString(R.string.entermanually), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {  
				getUserInput2(MainActivity.this.getString(R.string.entermanually), MainActivity.this.getString(R.string.entermanually), "");
				dialog.dismiss();
			}  
			});
			alert.show();
		}

	};
	
	/**
	 * Lets the user pick an attachment with the chooser (result under ADD_ATTACHMENT) or type its
	 * path through getUserInput with an empty default.
	 */
	private View.OnClickListener addattachmentListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
            Log.v("sendsilentmail", "addattachmentListener");
			AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this); 
			
			alert.setTitle(MainActivity.this.getString(R.string.selectorenterfilename));
			alert.setMessage(R.string.selectorenterfilename_long);
			alert.setPositiveButton(R.string.selectfile, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {  
				startActivityForResult(fchoose, Constants.ADD_ATTACHMENT);
			}
			});
			alert.setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {  

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();					
					
				}  
			});
			alert.setNeutralButton(MainActivity.this.getString(R.string.entermanually), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {  
				getUserInput(MainActivity.this.getString(R.string.entermanually), MainActivity.this.getString(R.string.entermanually), "");
				dialog.dismiss();
			}  
			});
			alert.show();
		}

	};
	
	
	/**
	 * Deletes the selected template after a confirm dialog; the placeholder row cannot be deleted
	 * because the check below skips the dialog for it.
	 */
	private View.OnClickListener deleteTemplateListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
            Log.v("sendsilentmail", "deleteTemplateListener");
			if (!spinner.getSelectedItem().toString().equals(MainActivity.this.getString(R.string.no_template)))
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this); 
				
				alert.setTitle(MainActivity.this.getString(R.string.deletetemplate));
				alert.setMessage(MainActivity.this.getString(R.string.deletetemplatemsg));
				alert.setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int whichButton) {  
						// The map entry is removed and the file rewritten first; the spinner row
						// is removed by the still-selected name before setSelection(0) moves the
						// selection to the placeholder.
						Templates.remove(spinner.getSelectedItem().toString());
						SaveTemplates();
					    templateitems.remove(spinner.getSelectedItem().toString());
					    spinner.setSelection(0);
					    templateslva.notifyDataSetChanged();
					    
						dialog.dismiss();
					}
				});
				alert.setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {  

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();					
					
				}  
			    });
				alert.show();
			}
		}
	};
	
	/**
	 * Picks the help text by the id of the clicked button; the ids are distinct, so at most one
	 * branch matches, and an unknown id keeps the nohelpexists text.
	 */
	private View.OnClickListener onHelpListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
            Log.v("sendsilentmail", "Help Listener: " + String.valueOf(arg0.getId()));
			String helptext = MainActivity.this.getString(R.string.nohelpexists); 
			if (arg0.getId() == R.id.subjecthelp)
			{
				helptext = MainActivity.this.getString(R.string.subjecthelp);
			}
			if (arg0.getId() == R.id.usernamehelp)
			{
				helptext = MainActivity.this.getString(R.string.usernamehelp);
			}
			if (arg0.getId() == R.id.userpasswordhelp)
			{
				helptext = MainActivity.this.getString(R.string.userpasswordhelp);
			}
			if (arg0.getId() == R.id.smtphosthelp)
			{
				helptext = MainActivity.this.getString(R.string.smtphosthelp);
			}
			if (arg0.getId() == R.id.smtporthelp)
			{
				helptext = MainActivity.this.getString(R.string.smtpporthelp);
			}
			if (arg0.getId() == R.id.fromhelp)
			{
				helptext = MainActivity.this.getString(R.string.fromhelp);
			}
			if (arg0.getId() == R.id.tohelp)
			{
				helptext = MainActivity.this.getString(R.string.tohelp);
			}
			if (arg0.getId() == R.id.texthelp)
			{
				helptext = MainActivity.this.getString(R.string.texthelp);
			}
			if (arg0.getId() == R.id.needsauthhelp)
			{
				helptext = MainActivity.this.getString(R.string.needsauthhelp);
			}
			if (arg0.getId() == R.id.toCChelp)
			{
				helptext = MainActivity.this.getString(R.string.tocchelp);
			}
			if (arg0.getId() == R.id.toBCChelp)
			{
				helptext = MainActivity.this.getString(R.string.tobcchelp);
			}
			
			AlertDialog alert = new AlertDialog.Builder(MainActivity.this).create();
			alert.setTitle(MainActivity.this.getString(R.string.help));
			alert.setMessage(helptext);
			alert.setCancelable(false);
			alert.setButton(AlertDialog.BUTTON_POSITIVE, MainActivity.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});
			alert.show();
		}
	};	
	/**
	 * Writes every form field into prefs, each with its own commit, so onCreate and cancelListener
	 * can restore it. Templates are not touched. Note that the auth flag is saved as the string
	 * "true" or "false".
	 */
	private View.OnClickListener saveListener = new View.OnClickListener() 
	{
		public void onClick(View arg0) 
		{
		    Log.v("sendsilentmail", "saveListener");
		    
		    EditText edUsername = (EditText)findViewById(R.id.txtusername);
		    EditText edPassword = (EditText)findViewById(R.id.txtpassword);
		    EditText edsmtphost = (EditText)findViewById(R.id.txtsmtphost);
		    EditText edsender = (EditText)findViewById(R.id.txtsender);
		    EditText edreceiver = (EditText)findViewById(R.id.txtreceiver);
	    	EditText edreceiverCC = (EditText)findViewById(R.id.txtreceiverCC);
	    	EditText edreceiverBCC = (EditText)findViewById(R.id.txtreceiverBCC);
		    EditText edsmtpport= (EditText)findViewById(R.id.txtsmtpport);
		    EditText edsubject = (EditText)findViewById(R.id.txtsubject);
		    EditText edbody = (EditText)findViewById(R.id.txtmessage);
		    CheckBox needsAuthentication = (CheckBox) findViewById(R.id.checkBox1);
		    CheckBox useHTML = (CheckBox) findViewById(R.id.checkBoxUseHTML);
		    EditText eProxyName = (EditText)findViewById(R.id.txtproxyservername);
            EditText eProxyPort = (EditText)findViewById(R.id.txtproxyport);
            EditText eProxyUser = (EditText)findViewById(R.id.txtproxyusername);
            EditText eProxyPassword = (EditText)findViewById(R.id.txtproxypassword);
            EditText eBodyFile = (EditText)findViewById(R.id.txtMailBodyFilet);
            
		    prefs.edit().putString("username", edUsername.getText().toString()).commit();
		    prefs.edit().putString("password", edPassword.getText().toString()).commit();
		    prefs.edit().putString("smtphost", edsmtphost.getText().toString()).commit();
		    prefs.edit().putString("sender", edsender.getText().toString()).commit();
		    prefs.edit().putString("receiver", edreceiver.getText().toString()).commit();
		    prefs.edit().putString("cc", edreceiverCC.getText().toString()).commit();
		    prefs.edit().putString("bcc", edreceiverBCC.getText().toString()).commit();
		    prefs.edit().putString("smtpport", edsmtpport.getText().toString()).commit();
		    prefs.edit().putString("subject", edsubject.getText().toString()).commit();
		    prefs.edit().putString("message", edbody.getText().toString()).commit();
		    prefs.edit().putString("proxyservername", eProxyName.getText().toString()).commit();
            prefs.edit().putString("proxyport", eProxyPort.getText().toString()).commit();
            prefs.edit().putString("proxyusername", eProxyUser.getText().toString()).commit();
            prefs.edit().putString("proxypassword", eProxyPassword.getText().toString()).commit();
            prefs.edit().putString("bodyfile", eBodyFile.getText().toString()).commit();
            prefs.edit().putBoolean("useHTML", useHTML.isChecked()).commit();
            
		    prefs.edit().putString("auth", String.valueOf(needsAuthentication.isChecked())).commit();
			// The attachments are stored in the same '>' form that onCreate splits when it loads
			// them.
			String attachedfiles = "";
	        for (String item : listItems)
	        {
	        	attachedfiles += item + ">";
	        }
		    prefs.edit().putString("attachedfiles", attachedfiles).commit();
	        Log.v("sendsilentmail", "Save checked state");
		}
	};

	/**
	 * Resets the form fields to the last values saved by saveListener. The attachment list is not
	 * reloaded and keeps its current entries.
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
            Log.v("sendsilentmail", "cancelListener");
	    	CheckBox needsAuthentication = (CheckBox) findViewById(R.id.checkBox1);
	    	EditText edUsername = (EditText)findViewById(R.id.txtusername);
	    	EditText edPassword = (EditText)findViewById(R.id.txtpassword);
	    	EditText edsmtphost = (EditText)findViewById(R.id.txtsmtphost);
	    	EditText edsender = (EditText)findViewById(R.id.txtsender);
	    	EditText edreceiver = (EditText)findViewById(R.id.txtreceiver);
	    	EditText edreceiverCC = (EditText)findViewById(R.id.txtreceiverCC);
	    	EditText edreceiverBCC = (EditText)findViewById(R.id.txtreceiverBCC);
	    	EditText edsmtpport= (EditText)findViewById(R.id.txtsmtpport);
	    	EditText edsubject = (EditText)findViewById(R.id.txtsubject);
	    	EditText edbody = (EditText)findViewById(R.id.txtmessage);
            EditText edbodyfile = (EditText)findViewById(R.id.txtMailBodyFilet);
            EditText eProxyName = (EditText)findViewById(R.id.txtproxyservername);
            EditText eProxyPort = (EditText)findViewById(R.id.txtproxyport);
            EditText eProxyUser = (EditText)findViewById(R.id.txtproxyusername);
            EditText eProxyPassword = (EditText)findViewById(R.id.txtproxypassword);
            CheckBox useHTML = (CheckBox) findViewById(R.id.checkBoxUseHTML);
	    	
	    	
	    	edUsername.setText(prefs.getString("username", null));
		    edPassword.setText(prefs.getString("password", null));
		    edsmtphost.setText(prefs.getString("smtphost", "smtp.gmail.com"));
		    edsender.setText(prefs.getString("sender", null));
		    edreceiver.setText(prefs.getString("receiver", null));
	    	// Unlike onCreate, CC and BCC are set here without a contains check, passing null when
	    	// nothing has been saved.
	    	edreceiverCC.setText(prefs.getString("cc", null));
	    	edreceiverBCC.setText(prefs.getString("bcc", null));
		    edsmtpport.setText(prefs.getString("smtpport", "465"));
		    edsubject.setText(prefs.getString("subject", null));
		    edbody.setText(prefs.getString("message", null));
		    eProxyName.setText(prefs.getString("proxyservername", null));
            eProxyPort.setText(prefs.getString("proxyport", null));
            eProxyUser.setText(prefs.getString("proxyusername", null));
            eProxyPassword.setText(prefs.getString("proxypassword", null));
            
            if (prefs.contains("bodyfile"))
            {
                edbodyfile.setText(prefs.getString("bodyfile", ""));            	
            }
 	    	if (prefs.contains("useHTML"))
 	    	{
	            useHTML.setChecked(prefs.getBoolean("useHTML", true));
 	    	}
		    
		    if (prefs.getString("auth", "false").equals("true"))
		    {
		    	needsAuthentication.setChecked(true);
		    }
		    else
		    {
		    	needsAuthentication.setChecked(false);
		    	
		    }
		}
	    
	};

	/**
	 * Shows the username and password rows and their help buttons when the box is checked and
	 * hides them otherwise; GONE also frees their space in the layout.
	 */
	private CompoundButton.OnCheckedChangeListener needsauthListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            Log.v("sendsilentmail", "needsauthListener");
			int iVisible;
			if (arg1)
			{
				iVisible = View.VISIBLE;
			}
			else
			{
				iVisible = View.GONE;
			}
			TextView tvUsername = (TextView)findViewById(R.id.textViewUsername);
			EditText edUsername = (EditText)findViewById(R.id.txtusername);
			TextView tvPassword = (TextView)findViewById(R.id.TextViewPassword);
			EditText edPassword = (EditText)findViewById(R.id.txtpassword);
			
			ImageButton ibUsername = (ImageButton)findViewById(R.id.usernamehelp);
			ImageButton ibPassword = (ImageButton)findViewById(R.id.userpasswordhelp);
			
			tvUsername.setVisibility(iVisible);
			edUsername.setVisibility(iVisible);
			tvPassword.setVisibility(iVisible);
			edPassword.setVisibility(iVisible);
			
			ibUsername.setVisibility(iVisible);
			ibPassword.setVisibility(iVisible);
		}
		
	};

	/**
	 * Asks for a name, prefilled with currentTemplate, and stores the whole form, password
	 * included, as a CMailTemplate3 under it. An existing name is replaced, and a spinner row is
	 * only added for a new name.
	 */
	private View.OnClickListener getTemplateName = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
            Log.v("sendsilentmail", "getTemplateName");
			AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);  
			alert.setTitle("Template Name?");  
			alert.setMessage("Please enter a name for this template");
			final EditText input = new EditText(MainActivity.this);
			input.setText(currentTemplate);
			alert.setView(input);   
			alert.setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {  
				    if (Templates.containsKey(input.getText().toString()))
				    {
				    	Templates.remove(input.getText().toString());
				    }
				    CMailTemplate3 template = new CMailTemplate3();
				    EditText edUsername = (EditText)findViewById(R.id.txtusername);
				    EditText edPassword = (EditText)findViewById(R.id.txtpassword);
				    EditText edsmtphost = (EditText)findViewById(R.id.txtsmtphost);
				    EditText edsender = (EditText)findViewById(R.id.txtsender);
				    EditText edreceiver = (EditText)findViewById(R.id.txtreceiver);
		    	    EditText edreceiverCC = (EditText)findViewById(R.id.txtreceiverCC);
		    	    EditText edreceiverBCC = (EditText)findViewById(R.id.txtreceiverBCC);
				    EditText edsmtpport= (EditText)findViewById(R.id.txtsmtpport);
				    EditText edsubject = (EditText)findViewById(R.id.txtsubject);
				    EditText edbody = (EditText)findViewById(R.id.txtmessage);
				    EditText edBodyFile = (EditText)findViewById(R.id.txtMailBodyFilet);
				    CheckBox needsAuthentication = (CheckBox) findViewById(R.id.checkBox1);
				    CheckBox useHTML = (CheckBox) findViewById(R.id.checkBoxUseHTML);
				    
				    
					// Attachments are kept in the '>' form that loadTemplate splits when the
					// template is applied.
					String attachedfiles = "";
					
					for (String item : listItems)
					{
						attachedfiles += item + ">";
					}
				    
				    template.setMailUser(edUsername.getText().toString());
				    template.setMailPassword(edPassword.getText().toString());
				    template.setMailHost(edsmtphost.getText().toString());
				    template.setSenderAddress(edsender.getText().toString());
				    template.setReceiverAddresses(edreceiver.getText().toString());
				    template.setReceiverAddressesCC(edreceiverCC.getText().toString());
				    template.setReceiverAddressesBCC(edreceiverBCC.getText().toString());
				    template.setMailPort(edsmtpport.getText().toString());
				    template.setMailSubject(edsubject.getText().toString());
				    template.setMailBody(edbody.getText().toString());
				    template.setMailAuthRequired(needsAuthentication.isChecked());
				    template.setMailAttachments(attachedfiles);
				    template.setBodyFile(edBodyFile.getText().toString());
				    template.setmUseHTML(useHTML.isChecked());
				    Templates.put(input.getText().toString(), template);
				    if (!templateitems.contains(input.getText().toString()))
				    {
					    templateitems.add(input.getText().toString());
				    }
				    templateslva.notifyDataSetChanged();
				    // Moves the spinner to the saved name; that selection change can run
				    // loadTemplate, which then sets currentTemplate to this name.
				    spinner.setSelection(templateitems.indexOf(input.getText().toString()));
				    // The template only lasts past this session once SaveTemplates has rewritten
				    // "templates3.dat" with the whole map.
				    SaveTemplates();
				dialog.dismiss();  
			}
			});  
			alert.setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {  

				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}  
			});  
			alert.show();
			
		}
    };	


}
