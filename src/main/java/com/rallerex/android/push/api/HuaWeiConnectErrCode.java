/*
 * Maps an HMS connection result code to a fixed Chinese message with a plain switch. The result is
 * never null.
 */
package com.rallerex.android.push.api;

/**
 * Messages for the HMS connection error codes the app handles. Unknown codes give "".
 */
public class HuaWeiConnectErrCode {

	public static String getError(int code) {
		switch (code) {
			case 1:
				return "华为移动服务未安装";
			case 2:
				return "华为移动服务版本过低，需要更新";
			case 3:
				return "华为移动服务已被停用";
			case 6:
				return "华为移动服务连接被中断";
			case 907135005:
				return "华为移动服务连接异常";
			default:
				return "";
		}
	}
}
