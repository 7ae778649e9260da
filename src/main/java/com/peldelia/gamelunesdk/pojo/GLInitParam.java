/*
 * Holds the SDK's startup settings in one lazily built instance. getInstance makes a fresh object
 * and fills it through AppUtils.loadInitParams from the given context. Any later call builds it
 * again while the game id is still empty, so a failed or skipped load is retried next time. Fields
 * are plain properties, except that getGameIssueArea narrows its value to one of three codes.
 */
package com.peldelia.gamelunesdk.pojo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.Constants;

import java.io.IOException;

public class GLInitParam {

	/**
	 * Stored as given; only the getter limits it.
	 */
	private String gameIssueArea;
	private String gameId;
	private String gameSecretKey;
	private String gamePublicKey;
	private String googlePublicKey;
	private String noticeState;
	private String kochavaAppGuid;

	/**
	 * Zero until the loader sets it.
	 */
	private int wappierState;
	private String wappierLevel;

	private String gameHomePageUrl;
	/**
	 * One entry per suffix; this class only stores them and applies no fallback between them.
	 */
	private String gameHomePageName_ch;
	private String gameHomePageName_zh;
	private String gameHomePageName_ar;
	private String gameHomePageName_en;
	private String gameHomePageName_ko;

	private String gameFacebookURL;
	private String gameFacebookName_ch;
	private String gameFacebookName_zh;
	private String gameFacebookName_ar;
	private String gameFacebookName_en;
	private String gameFacebookName_ko;

	private String customerServiceEmail;

	/**
	 * The shared instance that getInstance replaces while its game id is empty.
	 */
	private static GLInitParam initParam;

	/**
	 * Private so instances come only from getInstance.
	 */
	private GLInitParam() {

	}

	/**
	 * Synchronized so two concurrent first calls cannot each build and load their own instance.
	 */
	public static synchronized GLInitParam getInstance(Context context) {
		// A missing or empty game id counts as not loaded; for example, a first call with a null
		// context returns an empty instance, and the next call with a context loads the file.
		if (initParam == null || TextUtils.isEmpty(initParam.getGameId())) {
			initParam = new GLInitParam();
			Log.i(Constants.TAG, ".........appliction initParam 1......"
					+ initParam.getGameId());
			// With no context nothing can be read, so the empty instance is stored and returned.
			if (context == null) {
				return initParam;
			}
			try {
				// Both caught exceptions are only logged, so the caller gets whatever fields were
				// set before the failure.
				AppUtils.loadInitParams(context, initParam);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(Constants.TAG,
						".........gameluneinit.properties 内容解析错误.........");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				Log.e(Constants.TAG,
						".........gameluneinit.properties 读取文件失败.........");
			} finally {
				// Runs on success and failure alike, logging the game id that the next call will
				// test.
				Log.i(Constants.TAG, ".........appliction initParam 2 ......"
						+ initParam.getGameId());
			}

		}
		return initParam;
	}

	public String getGameIssueArea() {

		// Only the codes "1", "2" and "3" pass through; null or any other text, such as "4",
		// yields "1".
		if ("1".equals(gameIssueArea) || "2".equals(gameIssueArea)
				|| "3".equals(gameIssueArea)) {
			return gameIssueArea;
		}

		else {
			return "1";
		}

	}

	public void setGameIssueArea(String gameIssueArea) {
		this.gameIssueArea = gameIssueArea;
	}

	/**
	 * getInstance reads this to decide whether to reload, so clearing it through setGameId forces
	 * a reload.
	 */
	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getGameSecretKey() {
		return gameSecretKey;
	}

	public void setGameSecretKey(String gameSecretKey) {
		this.gameSecretKey = gameSecretKey;
	}

	public String getGamePublicKey() {
		return gamePublicKey;
	}

	public void setGamePublicKey(String gamePublicKey) {
		this.gamePublicKey = gamePublicKey;
	}

	public String getGooglePublicKey() {
		return googlePublicKey;
	}

	public void setGooglePublicKey(String googlePublicKey) {
		this.googlePublicKey = googlePublicKey;
	}

	public String getNoticeState() {
		return noticeState;
	}

	public void setNoticeState(String noticeState) {
		this.noticeState = noticeState;
	}

	public String getKochavaAppGuid() {
		return kochavaAppGuid;
	}

	public void setKochavaAppGuid(String kochavaAppGuid) {
		this.kochavaAppGuid = kochavaAppGuid;
	}

	public int getWappierState() {
		return wappierState;
	}

	public void setWappierState(int wappierState) {
		this.wappierState = wappierState;
	}

	public String getWappierLevel() {
		return wappierLevel;
	}

	public void setWappierLevel(String wappierLevel) {
		this.wappierLevel = wappierLevel;
	}

	public String getGameHomePageUrl() {
		return gameHomePageUrl;
	}

	public void setGameHomePageUrl(String gameHomePageUrl) {
		this.gameHomePageUrl = gameHomePageUrl;
	}

	public String getGameHomePageName_ch() {
		return gameHomePageName_ch;
	}

	public void setGameHomePageName_ch(String gameHomePageName_ch) {
		this.gameHomePageName_ch = gameHomePageName_ch;
	}

	public String getGameHomePageName_zh() {
		return gameHomePageName_zh;
	}

	public void setGameHomePageName_zh(String gameHomePageName_zh) {
		this.gameHomePageName_zh = gameHomePageName_zh;
	}

	public String getGameHomePageName_ar() {
		return gameHomePageName_ar;
	}

	public void setGameHomePageName_ar(String gameHomePageName_ar) {
		this.gameHomePageName_ar = gameHomePageName_ar;
	}

	public String getGameHomePageName_en() {
		return gameHomePageName_en;
	}

	public void setGameHomePageName_en(String gameHomePageName_en) {
		this.gameHomePageName_en = gameHomePageName_en;
	}

	public String getGameHomePageName_ko() {
		return gameHomePageName_ko;
	}

	public void setGameHomePageName_ko(String gameHomePageName_ko) {
		this.gameHomePageName_ko = gameHomePageName_ko;
	}

	public String getGameFacebookURL() {
		return gameFacebookURL;
	}

	public void setGameFacebookURL(String gameFacebookURL) {
		this.gameFacebookURL = gameFacebookURL;
	}

	public String getGameFacebookName_ch() {
		return gameFacebookName_ch;
	}

	public void setGameFacebookName_ch(String gameFacebookName_ch) {
		this.gameFacebookName_ch = gameFacebookName_ch;
	}

	public String getGameFacebookName_zh() {
		return gameFacebookName_zh;
	}

	public void setGameFacebookName_zh(String gameFacebookName_zh) {
		this.gameFacebookName_zh = gameFacebookName_zh;
	}

	public String getGameFacebookName_ar() {
		return gameFacebookName_ar;
	}

	public void setGameFacebookName_ar(String gameFacebookName_ar) {
		this.gameFacebookName_ar = gameFacebookName_ar;
	}

	public String getGameFacebookName_en() {
		return gameFacebookName_en;
	}

	public void setGameFacebookName_en(String gameFacebookName_en) {
		this.gameFacebookName_en = gameFacebookName_en;
	}

	public String getGameFacebookName_ko() {
		return gameFacebookName_ko;
	}

	public void setGameFacebookName_ko(String gameFacebookName_ko) {
		this.gameFacebookName_ko = gameFacebookName_ko;
	}

	public String getCustomerServiceEmail() {
		return customerServiceEmail;
	}

	public void setCustomerServiceEmail(String customerServiceEmail) {
		this.customerServiceEmail = customerServiceEmail;
	}

	@Override
	public String toString() {
		// Lists each instance field in declaration order, key fields included, and prints
		// gameIssueArea raw rather than as the getter narrows it.
		return "GLInitParam [gameIssueArea=" + gameIssueArea + ",gameId="
				+ gameId + ", gameSecretKey=" + gameSecretKey
				+ ", gamePublicKey=" + gamePublicKey + ", googlePublicKey="
				+ googlePublicKey + ", noticeState=" + noticeState
				+ ", kochavaAppGuid=" + kochavaAppGuid + ", wappierState="
				+ wappierState + ", wappierLevel=" + wappierLevel
				+ ", gameHomePageUrl=" + gameHomePageUrl
				+ ", gameHomePageName_ch=" + gameHomePageName_ch
				+ ", gameHomePageName_zh=" + gameHomePageName_zh
				+ ", gameHomePageName_ar=" + gameHomePageName_ar
				+ ", gameHomePageName_en=" + gameHomePageName_en
				+ ", gameHomePageName_ko=" + gameHomePageName_ko
				+ ", gameFacebookURL=" + gameFacebookURL
				+ ", gameFacebookName_ch=" + gameFacebookName_ch
				+ ", gameFacebookName_zh=" + gameFacebookName_zh
				+ ", gameFacebookName_ar=" + gameFacebookName_ar
				+ ", gameFacebookName_en=" + gameFacebookName_en
				+ ", gameFacebookName_ko=" + gameFacebookName_ko
				+ ", customerServiceEmail=" + customerServiceEmail + "]";
	}

}
