/*
 * Carries one sign-in: the credentials sent, the identity and token returned, the error fields and
 * a success flag. The object is mutable and filled through setters, and clean returns it to its
 * starting state.
 */
package com.lanretro.rcs.pdfviewer.subscription;

public class RCSLoginItem {
	private String userName;
	private String password;
	private String runaID;
	private String name;
	private String surname;
	private String token;
	private String expireToken;
	/**
	 * The two error fields can only be written through this class; they are reset by clean.
	 */
	private String errorCode;
	private String errorDescription;

	/**
	 * Stays false until setStatusSuccess is called, so a fresh or cleaned item reads as not signed
	 * in.
	 */
	private boolean statusSuccess;

	/**
	 * Delegating to clean makes a new item and a cleaned one start identical.
	 */
	public RCSLoginItem() {
		clean();
	}

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getRunaID() {
		return runaID;
	}
	public void setRunaID(String runaID) {
		this.runaID = runaID;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSurname() {
		return surname;
	}
	public void setSurname(String surname) {
		this.surname = surname;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getExpireToken() {
		return expireToken;
	}
	public void setExpireToken(String expireToken) {
		this.expireToken = expireToken;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}
	public boolean isStatusSuccess() {
		return statusSuccess;
	}
	public void setStatusSuccess(boolean statusSuccess) {
		this.statusSuccess = statusSuccess;
	}

	/**
	 * Resets all nine strings to null, password and token included, and sets statusSuccess back to
	 * false.
	 */
	public void clean() {
		this.userName = null;
		this.password = null;
		this.runaID = null;
		this.name = null;
		this.surname = null;
		this.token = null;
		this.expireToken = null;
		this.errorCode = null;
		this.errorDescription = null;
		this.statusSuccess = false;
	}
}
