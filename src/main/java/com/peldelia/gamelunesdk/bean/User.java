/*
 * Holds one logged-in account: its tokens and their expiry values, identity and profile fields,
 * and a login state. AccountApi.parseUser builds it through the full constructor, with loginState
 * "1" and logintime taken from the answer's time. saveUser then makes it the session's user and
 * writes it through UserDao. Its fields match the user table columns in DbSchema. Only
 * accessExpires, nickName and email can change after the object is built.
 */
package com.peldelia.gamelunesdk.bean;

import java.io.Serializable;

public class User implements Serializable {
	/**
	 * Fixed at 1. Changing it makes users that were serialized earlier unreadable by Java
	 * serialization.
	 */
	private static final long serialVersionUID = 1L;

	private String openId;
	private String accessToken;
	private String refreshToken;
	private long accessExpires;
	private long refreshExpires;
	private String userId;
	private String nickName;
	private String username;
	private String userType;
	private String email;
	private String userBind;
	private String logintime;
	private String avatar;
	private String loginState;

	/**
	 * Leaves every String null and both expiry values at 0.
	 */
	public User() {
	}

	/**
	 * The parameter order must match parseUser's call. Swapping two String parameters still
	 * compiles but fills the wrong fields.
	 */
	public User(String openId, String accessToken, String refreshToken, long accessExpires, long refreshExpires,
			String userId, String nickName, String username, String userType, String email, String userBind,
			String logintime, String avatar, String loginState) {
		this.openId = openId;
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.accessExpires = accessExpires;
		this.refreshExpires = refreshExpires;
		this.userId = userId;
		this.nickName = nickName;
		this.username = username;
		this.userType = userType;
		this.email = email;
		this.userBind = userBind;
		this.logintime = logintime;
		this.avatar = avatar;
		this.loginState = loginState;
	}

	public String getOpenId() {
		return openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	/**
	 * One of the three setters. The tokens and identity fields are fixed once the object is built.
	 */
	public void setAccessExpires(long accessExpires) {
		this.accessExpires = accessExpires;
	}

	public long getRefreshExpires() {
		return refreshExpires;
	}

	public String getUserId() {
		return userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getUsername() {
		return username;
	}

	public String getUserType() {
		return userType;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUserBind() {
		return userBind;
	}

	public String getLogintime() {
		return logintime;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getLoginState() {
		return loginState;
	}

	@Override
	public String toString() {
		// Leaves out accessToken, refreshToken, both expiry values and avatar, so logging a user
		// does not print the tokens.
		return "User [openId=" + openId + ", userId=" + userId + ", nickName=" + nickName + ", username=" + username
				+ ", userType=" + userType + ", email=" + email + ", userBind=" + userBind + ", logintime="
				+ logintime + ", loginState=" + loginState + "]";
	}
}
