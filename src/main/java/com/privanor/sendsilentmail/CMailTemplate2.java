package com.privanor.sendsilentmail;

import java.io.Serializable;

/**
 * A separate class, not a subclass of CMailTemplate, so a serialized CMailTemplate is read back as
 * CMailTemplate, never as this type. No serialVersionUID is declared, so changing members breaks
 * reading earlier serialized instances.
 */
public final class CMailTemplate2 implements Serializable {

	private String mName;
	private String mMailHost;
	private String mMailUser;
	private String mMailPassword;
	private String mSender;
	private String mReceiver;
	private String mSubject;
	private String mBody;
	/**
	 * Attachments stay one delimited string, and this class does not split or validate it.
	 */
	private String mAttachments;
	/**
	 * Port is stored as text with no parsing or range check.
	 */
	private String mPort;
	private String mBodyFile;
	/**
	 * Defaults to false until setmUseHTML is called.
	 */
	private boolean mUseHTML;

	/**
	 * Stores the path only; the file is not opened or checked here.
	 */
	public void setBodyFile(String mBodyFile) {
		this.mBodyFile = mBodyFile;
	}

	public String getName() {
		return mName;
	}

	/**
	 * False until set. All String fields start as null, and every setter accepts null.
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
	public boolean ismUseHTML() {
		return mUseHTML;
	}
	public void setmUseHTML(boolean mUseHTML) {
		this.mUseHTML = mUseHTML;
	}
	public String getBodyFile() {
		return mBodyFile;
	}
	
}
