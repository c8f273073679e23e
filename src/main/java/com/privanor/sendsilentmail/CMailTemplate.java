package com.privanor.sendsilentmail;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the default one is derived from the class shape. Adding,
 * removing or retyping members makes instances serialized before the change unreadable.
 */
public final class CMailTemplate implements Serializable {

	private String mName;
	private String mMailHost;
	private String mMailUser;
	private String mMailPassword;
	private String mSender;
	private String mReceiver;
	private String mSubject;
	private String mBody;
	/**
	 * Attachments are one string joined by a delimiter, and this class neither splits nor checks
	 * it.
	 */
	private String mAttachments;
	/**
	 * Port is kept as text and is never parsed or range-checked here. Any string, including empty
	 * or null, is stored as given.
	 */
	private String mPort;
	private String mBodyFile;
	
	public String getName() {
		return mName;
	}

	/**
	 * Defaults to false until setMailAuthRequired is called. Every String field starts as null.
	 */
	private boolean mAuthRequired;

	/**
	 * get mail host server address.
	 * @return Hostname or IP
	 */
	public String getMailHost() {
		return mMailHost;
	}
	
	/**
	 * get username.
	 * @return Username at mail host
	 */
	public String getMailUser() {
		return mMailUser;
	}
	
	/**
	 * get password.
	 * @return Password at mail host
	 */
	public String getMailPassword() {
		return mMailPassword;
	}

	/**
	 * get senders email address.
	 * @return Senders email address
	 */
	public String getSenderAddress() {
		return mSender;
	}
	/**
	 * get receivers email address.
	 * @return Receivers email address
	 */
	public String getReceiverAddresses() {
		return mReceiver;
	}

	/**
	 * get mail subject.
	 * @return Mail subject
	 */
	public String getMailSubject() {
		return mSubject;
	}
	/**
	 * get mail body.
	 * @return Mail body
	 */
	public String getMailBody() {
		return mBody;
	}
	
	/**
	 * get mail attachments as string seperate by delimiter.
	 * @return Mail attachments as delimited string
	 */
	public String getMailAttachments() {
		return mAttachments;
	}

	
	/**
	 * get mail port.
	 * @return Port number
	 */
	public String getMailPort() {
		return mPort;
	}

	/**
	 * does mail host need user authentication?
	 * @return True or False
	 */
	public boolean getMailAuthRequired() {
		return mAuthRequired;
	}

	/**
	 * set template/config name
	 * @param value Template name
	 */
	public void setName(final String value) {
		mName = value;
	}

	
	/**
	 * set username.
	 * @param value Username
	 */
	public void setMailUser(final String value) {
		mMailUser = value;
	}
	
	/**
	 * set password.
	 * @param value Password
	 */
	public void setMailPassword(final String value) {
		mMailPassword = value;
	}

	/**
	 * set senders email address.
	 * @param value Senders email address
	 */
	public void setSenderAddress(final String value) {
		mSender = value;
	}

	/**
	 * set receivers email address.
	 * @param value Receivers email address
	 */
	public void setReceiverAddresses(final String value) {
		mReceiver = value;
	}

	/**
	 * set mail subject.
	 * @param value Mail subject
	 */
	public void setMailSubject(final String value) {
		mSubject = value;
	}

	/**
	 * set mail body.
	 * @param value Mail body
	 */
	public void setMailBody(final String value) {
		mBody = value;
	}
	/**
	 * set mail attachments.
	 * @param value Mail attachments as delimited string
	 */
	public void setMailAttachments(final String value) {
		mAttachments = value;
	}

	/**
	 * set mail port.
	 * @param value Port number
	 */
	public void setMailPort(final String value) {
		mPort = value;
	}
	
	/**
	 * set mail host server address.
	 * @param value Mail host server address
	 */
	public void setMailHost(final String value) {
		mMailHost = value;
	}

	/**
	 * set does mail host need user authentication?
	 * @param value 	True or False
	 */
	public void setMailAuthRequired(final boolean value) {
		mAuthRequired = value;
	}
	
	/**
	 * Only stores the path; the file is not opened or checked to exist.
	 */
	public void setBodyFile(String file) {
		mBodyFile = file;
		
	}
	
	public String getBodyFile() {
		return mBodyFile;
	}
	
}
