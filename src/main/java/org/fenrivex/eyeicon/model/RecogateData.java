/*
 * Extends HSResultData with a reco index, an app list and ticks. It resolves retCode into a
 * message through a lookup map held by each instance.
 */
package org.fenrivex.eyeicon.model;

import java.util.HashMap;
import java.util.List;

public class RecogateData extends HSResultData {
	
	public String recoIndex;

	public List<Recoapp> recoapps;
	
	public List<Tick> ticks;
	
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

	@Override
	public boolean isSuccess() {
		return retCode == 0;
	}

	@Override
	public String getErrorMessage() {
		// Codes outside the map, including 0 on success, give null.
		return hashMap.get(retCode);
	}
	
	public int getCount() {
		// A null list counts as 0 apps.
		return recoapps != null ? recoapps.size() : 0;
	}
}
