package com.privanor.sendsilentmail;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Stands apart from CMailTemplate and CMailTemplate2, so serialized objects of those classes are
 * not readable as this type. With no serialVersionUID, any member change alters the default one
 * and breaks earlier serialized data.
 */
public final class CMailTemplate3 implements Serializable {

	private String mName;
	private String mMailHost;
	private String mMailUser;
	private String mMailPassword;
	private String mSender;
	private String mReceiver;
	private String mSubject;
	private String mBody;
	private String mAttachments;
	/**
	 * Port is text, and nothing here parses or range-checks it.
	 */
	private String mPort;
	private String mBodyFile;
	private boolean mUseHTML;
	/**
	 * CC and BCC lists are plain strings, null until set, with no address checking here.
	 */
	private String mReceiverCC;
	private String mReceiverBCC;
	/**
	 * Holds free-form key/value parameters. Being a HashMap, it accepts a null key and null values
	 * and is not thread-safe. On deserialization its content comes from the stream.
	 */
	private HashMap<String, String> mParam = new HashMap<String, String>();

	public void setBodyFile(String mBodyFile) {
		this.mBodyFile = mBodyFile;
	}

	public String getName() {
		return mName;
	}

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
	 * get cc receivers email address.
	 * @return CC Receivers email address
	 */
	public String getReceiverAddressesCC() {
		return mReceiverCC;
	}	
	/**
	 * get bcc receivers email address.
	 * @return BCC Receivers email address
	 */
	public String getReceiverAddressesBCC() {
		return mReceiverBCC;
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
	 * Returns null both for an absent key and for a key stored with a null value, so callers
	 * cannot tell the two apart.
	 */
	public String getParam(String param) {
		return mParam.get(param);
	}
	/**
	 * Leaves exactly one entry per key, and the latest value wins; the earlier value is dropped.
	 */
	public void setParam(String key, String value){
		if(mParam.containsKey(key))
			mParam.remove(key);
		mParam.put(key, value);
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
	 * set cc receivers email address.
	 * @param value Receivers email address
	 */
	public void setReceiverAddressesCC(final String value) {
		mReceiverCC = value;
	}
	/**
	 * set bcc receivers email address.
	 * @param value Receivers email address
	 */
	public void setReceiverAddressesBCC(final String value) {
		mReceiverBCC = value;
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
