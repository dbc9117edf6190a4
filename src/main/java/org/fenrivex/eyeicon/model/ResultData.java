/*
 * Serializable result with a return code, a comment and app lists. A retCode of 0 means success,
 * and other codes map to messages through hashMap.
 */
package org.fenrivex.eyeicon.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class ResultData implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public int retCode;
	public List<Recoapp> recoapps;
	public String comment;
	public List<RecommendApps> recommendapps;
	
	public boolean isSuccess() {
		return retCode == 0;
	}

	/**
	 * Built as an anonymous HashMap subclass whose initializer fills it, so each instance gets its
	 * own map.
	 */
	HashMap<Integer, String> hashMap = new HashMap<Integer, String>() {
		{
			put(2001, "服务器忙");
			put(2002, "服务器进行处理时出错。");
			put(2003, "服务器处于维护状态。");
			put(1001, "请求参数不正确。");
			put(1002, "状态不正确, 为未登录或未鉴权。");
			put(1003, "客户端版本低。");
			put(1004, " 已存在。");
			put(1005, " 查找失败, 或未识别。");
			put(1006, " 密码不正确。");
			put(1007, " 操作不支持。");
		}
	};

	public String getErrorMessage() {
		// Returns null for any code not listed, such as 0.
		return hashMap.get(retCode);
	}
	
	public int getCount() {
		return recoapps != null ? recoapps.size() : 0;
	}
}
