/*
 * Sends the mails queued as files on external storage whenever a broadcast arrives and a network
 * type the user allows is connected. onReceive holds a partial wake lock, reads the per-network
 * switches from the same preferences file OptionsActivity writes, and checks which networks are
 * connected. For each queue file it reads one CMailTemplate3 through a class-checking
 * ObjectInputStream and hands it to a SendMail thread. It joins that thread and deletes the file
 * only when the thread left bSuccess true. Each step's progress is appended to one status
 * notification.
 */
package com.privanor.sendsilentmail.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import com.privanor.sendsilentmail.CMailTemplate3;
import com.privanor.sendsilentmail.ObscuredSharedPreferences;
import com.privanor.sendsilentmail.R;
import com.privanor.sendsilentmail.ui.Mail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

/**
 * This receiver checks for network access and, if an allowed network is available,
 * starts sending the queued mails.
 * It uses a wake lock to force the device to wait until the last mail has been sent.
 */

public class NetworkReceiver extends BroadcastReceiver {
	/**
	 * Saved by onReceive so that SendMail.run and ShowStatusMessage, which receive no Context, can
	 * use it.
	 */
	Context context;
	/**
	 * Written by the SendMail thread and read by onReceive after join(), so it reflects only the
	 * mail just sent.
	 */
	Boolean bSuccess=false;
	Boolean bSendOnWiFi;
	Boolean bSendOnDataPlan;
	Boolean bSendOnEthernet;
	SharedPreferences prefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The queue is sent on a worker thread, see FireReceiver.runOffMainThread
		if (FireReceiver.runOffMainThread(this, context, intent)) {
			return;
		}
		// The partial wake lock keeps the CPU running until the queue is processed; both exits,
		// the no-network return and the end of the method, release it.
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SendSilentMail");
		wl.acquire();
		
		this.context=context;

		// Each network switch defaults to true, so a fresh install sends on any connection.
		prefs = new ObscuredSharedPreferences(context, context.getSharedPreferences("sendsilentmail.cfg", Context.MODE_PRIVATE));
		bSendOnWiFi=prefs.getBoolean("sendonwifi", true);
		bSendOnDataPlan=prefs.getBoolean("sendondataplan", true);
		bSendOnEthernet=prefs.getBoolean("sendonethernet", true);
		ConnectivityManager conMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean bHasWIFiConnection=false,bHasDataConnection=false, bHasEthernetConnection=false;
		NetworkInfo[] netInfo = conMngr.getAllNetworkInfo();
		// WiFi and mobile are matched by type name, ignoring case, and ethernet by type constant;
		// a network that is only connecting does not count.
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnectedOrConnecting()) {
					if (ni.isConnected()){
						bHasWIFiConnection=true;
					}
				}
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnectedOrConnecting()) {
					if (ni.isConnected()){
						bHasDataConnection=true;
					}
				}

			if (ni.getType()==ConnectivityManager.TYPE_ETHERNET)
				if (ni.isConnectedOrConnecting()) {
					if (ni.isConnected()){
						bHasEthernetConnection=true;
					}
				}

		}
		Log.v("sendsilentmail", "Have WiFi connected:"+String.valueOf(bHasWIFiConnection));
		Log.v("sendsilentmail", "Have Dataplan connected:"+String.valueOf(bHasDataConnection));
        String notificationTitle = "SendSilentMail";
        String notificationMessage = "SendOnWiFi:"+bSendOnWiFi+"/SendOnMobile:"+bSendOnDataPlan+"/WIFI:"+String.valueOf(bHasWIFiConnection)+"/Mobile:"+String.valueOf(bHasDataConnection);
        // The message grows as steps are appended, and every call replaces the same notification,
        // so the last text shows how far the run got.
        ShowStatusMessage(notificationTitle, notificationMessage);
		if (!bHasWIFiConnection && !bHasDataConnection && !bHasEthernetConnection) {
            notificationMessage += "/Not connected to network";
            ShowStatusMessage(notificationTitle, notificationMessage);
			wl.release();
			return;
		}
		
		Boolean bSend=false;

		// Sending needs one network that is both connected and allowed. Example: WiFi connected
		// with sendonwifi false, and mobile connected with sendondataplan true, gives bSend true.
		if (bHasWIFiConnection && bSendOnWiFi) bSend=true;
		if (bHasDataConnection && bSendOnDataPlan) bSend=true;
		if (bHasEthernetConnection && bSendOnEthernet) bSend=true;

		if (bSend) {
			try {
				Log.v("sendsilentmail", "start checking queue");
                notificationMessage += "/Sending mails";
                ShowStatusMessage(notificationTitle, notificationMessage);
				File storage = new File(Environment.getExternalStorageDirectory() + "/sendsilentmail/");
	            
	            if (!storage.exists())
	            {
	                storage.mkdir();                                    
	            }
	            // If listFiles returns null, files.length throws and the outer catch ends the run
	            // without sending.
	            File[] files = storage.listFiles();
	            for (int i=0; i<files.length;i++) {
	            	// The test is contains, so ".queue" may appear anywhere in the name, not only
	            	// at the end.
	            	if (files[i].getName().contains(".queue")) {
	            		try {
			            	  Log.v("SendSilentMail", "Sending file "+files[i].getName());
                              notificationMessage += "/send file:"+files[i].getName();
                              ShowStatusMessage(notificationTitle, notificationMessage);
	            	  File rootPath = new File(Environment.getExternalStorageDirectory(),"sendsilentmail");
	                  File dataFile = new File(rootPath,files[i].getName());
	                  FileInputStream fis = new FileInputStream(dataFile);
	                  // resolveClass rejects any class that isQueueClass refuses by throwing
	                  // InvalidClassException. The per-file catch takes it, so the file stays
	                  // queued and the loop moves to the next one.
	                  ObjectInputStream ois = new ObjectInputStream(fis) {
	                      @Override
	                      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	                          if (!isQueueClass(desc.getName())) {
	                              throw new InvalidClassException(desc.getName(), "Unexpected class in mail queue file");
	                          }
	                          return super.resolveClass(desc);
	                      }
	                  };
	                  CMailTemplate3 mail = (CMailTemplate3)ois.readObject();
	                  ois.close();
	                  fis.close();

						// bSuccess is reset before each mail so an earlier success cannot mark
						// this one as sent; start() then join() sends one mail at a time.
						bSuccess=false;
						Thread th = new Thread(new SendMail (mail));
						th.start();
						th.join();
			            

			            if (bSuccess)
			            {
			            	Log.v("sendsilentmail", "removed mail from queue");
			            	// Only sent mails leave the queue; a failed file stays and is retried
			            	// on a later broadcast.
			            	dataFile.delete();
			            }
			            else 
			            {
			            	Log.v("sendsilentmail", "send failed, mail not removed from queue");
			            }
	            		}
	            		catch (Exception e)
	            		{
	            			// Catching here lets one unreadable or failing file be skipped without
	            			// ending the loop.
	            			e.printStackTrace();
	            		}
	            	}
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
            notificationMessage += "/No allowed network";
            ShowStatusMessage(notificationTitle, notificationMessage);
			Log.v("sendsilentmail", "No allowed network found.");
		}
		
		
		wl.release();
	}

	/**
	 * The constructor copies the template's values into fields, and run builds a Mail from them,
	 * sends it and stores the result in the outer bSuccess.
	 */
	public class SendMail implements Runnable {

		public String edUsername; 
		public String edPassword; 
		public String edsmtphost; 
		public String edsender; 
		public String edreceiver; 
		public String edsmtpport; 
		public String edsubject;
		public String edbody;
		public String edBodyFile;
		public Boolean useHTML;
		public String edreceiverCC;
		public String edreceiverBCC;


		private CMailTemplate3 mail;
 		
        public SendMail(CMailTemplate3 mail) {
 			
        	edUsername = mail.getMailUser(); 
        	edPassword = mail.getMailPassword(); 
        	edsmtphost = mail.getMailHost();
        	edsender = mail.getSenderAddress();
        	edreceiver = mail.getReceiverAddresses();
        	edsmtpport = mail.getMailPort();
        	edsubject = mail.getMailSubject();
           	edbody = mail.getMailBody();
        	listItems = new ArrayList<String>();
	    	// Attachment paths are stored as one string separated by '>'.
	    	attachedFiles = mail.getMailAttachments().split(">");
            edBodyFile=mail.getBodyFile();
            useHTML=mail.ismUseHTML();
			edreceiverCC = mail.getReceiverAddressesCC();
			edreceiverBCC = mail.getReceiverAddressesBCC();


 			this.mail = mail;
        }
 		
        public void run() {
        	try {
                Mail m = new Mail(edUsername, edPassword);

                String[] toArr;
	        	// Several receivers are separated by ';'. Example: "a@x;b@y" gives toArr
	        	// {"a@x","b@y"}.
	        	if( edreceiver.contains(";")) {
                    Log.v("sendsilentmail", "More than 1 receiver");
                    String[] itemsplit = edreceiver.split(";");
                    int id=0;
                    toArr = new String[itemsplit.length];
                    for(String item : itemsplit) {
                        toArr[id]=item;
                                id++;
                    }
	        	}
	        	else
	        	{
                    Log.v("sendsilentmail", "Just one receiver");
                    toArr = new String[1];
                    toArr[0] = edreceiver;
	        	}
                m.setSendHTML(useHTML);
                m.setContext(context);
                m.setBodyFile(edBodyFile);
                m.setTo(toArr);
                // CC and BCC are always split; an empty string gives a one-element array holding
                // "".
                m.setCC(edreceiverCC.split(";"));
                m.setBCC(edreceiverBCC.split(";"));
                m.setFrom(edsender);
                m.setSubject(edsubject);
                m.setBody(edbody);
                m.setsmtphost(edsmtphost);
                m.setport(edsmtpport);


				// The untrusted-certificate option is read at send time, so a change in
				// OptionsActivity applies to the next mail.
				Boolean bAcceptAllSSLCerts=prefs.getBoolean("allowuntrustedssl", false);

				if (bAcceptAllSSLCerts)
				{
					m.AcceptUnsecurecert(true);
				}

				Log.v("SendSilentMail", "Anh\u00e4nge \u00fcbertragen");

				for (String s : attachedFiles)
				{
					listItems.add(s);
					Log.v("SendSilentMail", s);
				}


				List<String> toAdd = new ArrayList<String>();
				Log.v("SendSilentMail", "Pr\u00fcfe auf Verzeichnisse");
				// Directories are expanded one level: their plain files are added by canonical
				// path and subfolders are ignored. The new paths go into toAdd first because
				// adding to listItems while looping over it would throw
				// ConcurrentModificationException.
				for (String item : listItems) {
					if (!item.isEmpty()) {
						try {
							File file = new File(item);
							if (file.isDirectory())
							{
								Log.v("SendSilentMail", "Verzeichnis gefunden");
								for (File folderItem : file.listFiles())
								{
									if (!folderItem.isDirectory())
									{
										toAdd.add(String.valueOf(folderItem.getCanonicalFile()));
										Log.v("SendSilentMail", "Datei aus Verzeichnis hinzuf\u00fcgen: "+folderItem.getCanonicalFile());
									}
								}
							}
						}
						catch (Exception exp)
						{
							exp.printStackTrace();
						}
					}
				}

				Log.v("SendSilentMail", "Neue Dateien hinzuf\u00fcgen");
				if (toAdd.size()>0)
				{
					for(String s : toAdd) {
						listItems.add(s);
						Log.v("SendSilentMail", s);
					}
				}

				// Each entry is tried as given, then relative to the external storage root.
				// Example: "DCIM/a.jpg" missing as given is attached from the storage root. A path
				// found in neither place adds a warning to the body, except a directory, whose
				// files were expanded above.
				for (String item : listItems) {
					if (!item.isEmpty()) {
						try {
							File file = new File(item);

							if (file.exists()  && !file.isDirectory())
                        {
                            m.addAttachment(item);
                        }
                        else {
                            File file2 = new File(Environment.getExternalStorageDirectory() + "/" + item);
                            if(file2.exists() && !file2.isDirectory())
                            {
                                m.addAttachment(Environment.getExternalStorageDirectory() + "/" + item);
                            }
                            else if (!file.isDirectory())
                            {
                                m.setBody(m.getBody() + "\n *** Warning: Couldn't find file " + item);
                            }
                        }
                    }
                    catch (Exception exp) {
                        m.setBody(m.getBody() + "\n *** Warning: Couldn't find file " + item + "\n" + exp.getLocalizedMessage());
                        exp.printStackTrace();
                    }
                }
            }

                		// send() decides success; any exception above also leaves bSuccess false.
                		if (m.send()) {
                			bSuccess=true;
                			Log.e("SendSilentMail", "Email was sent successfully.");
	                   	 } else {
	                   		 bSuccess=false;
	                   		 Log.e("SendSilentMail", "Email was not sent.");
	                   	 }
            } 
            catch (Exception e) {
                Log.e("sendsilentmail", "Could not send email", e);
                bSuccess=false;
            }
        }
        
    	/**
    	 * Filled by the constructor; run adds the expanded directory contents to listItems.
    	 */
    	String[] attachedFiles = null;
    	List<String> listItems =null;

					}

	/**
	 * Notification id 2 is reused, so each call replaces the previous status instead of adding
	 * one.
	 */
	private void ShowStatusMessage(String title, String text){
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(2, new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title).setContentText(text).build());
	}

	/**
	 * Array descriptors lose their leading '['. A single letter left means a primitive array and
	 * is accepted; "Ljava.lang.String;" becomes "java.lang.String". The name then passes only if
	 * it is in the app package or java.lang, or is exactly java.util.HashMap.
	 */
	private static boolean isQueueClass(String name) {
		String n = name;
		if (n.startsWith("[")) {
			while (n.startsWith("[")) n = n.substring(1);
			if (n.length() == 1) return true;
			if (n.startsWith("L") && n.endsWith(";")) n = n.substring(1, n.length() - 1);
		}
		return n.startsWith("com.privanor.sendsilentmail.") || n.startsWith("java.lang.") || n.equals("java.util.HashMap");
	}

	}
