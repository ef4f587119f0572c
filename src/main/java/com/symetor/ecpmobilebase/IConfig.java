/*
 * Holds shared constants: keys and identifiers as strings, negative handler message codes,
 * timeouts, and positive request and result codes. In the code shown, the negative codes go to
 * HandlerHelper.sendMessage as its third argument, and PermissionUtil and the bridge commands read
 * these values.
 */
package com.symetor.ecpmobilebase;

public class IConfig {

	/**
	 * Each p_ name maps to a different literal, so that the values can serve as keys without
	 * clashing.
	 */
	public final static String p_AlbumObj = "I_AlbumObj";
	public final static String p_cameraObj = "I_cameraObj";
	public final static String p_cameraData = "I_cameraData";
	public final static String p_current_webview_tag = "pcurrentwebviewTag";
	public final static String p_useAnyOffice = "useAnyOffice";
	public final static String WEI_XIN_APP_Key = "YOUR_WEIXIN_APP_ID";
	public final static String WEI_XIN_APP_ID = "WEI_XIN_APP_ID";
	
	public final static String KEY_OEMCODE ="KEY_OEMCODE";
	/**
	 * The H_ message codes run from -2343 down to -2359, one per constant with no repeats. Any new
	 * code needs a value that no other H_ constant uses, or a handler could not tell the two
	 * apart.
	 */
	public final static int H_birdge_envent0 = -2343 ;
	public final static int H_birdge_envent1 = -2344 ;
	public final static int H_bridge_callJS3Params = -2345 ;
	public final static int H_bridge_callJS4Params = -2346 ;
	public final static int H_bridge_noteALL_callJS4Params = -2347 ;
	public final static int H_bridge_noteOne_callJS4Params = -2348 ;

	/** 小程序ID */
	public final static String miniProgramId = "YOUR_MINI_PROGRAM_ID";

	public final static int H_ADD_WEBVIEW_LOAD_ERROR = -2349;
	public final static int H_REMOE_WEBVIEW_LOAD_ERROR = -2350;
	public final static int H_WEBVIEW_RELOAD = -2351;
	
	public final static int H_anyOffice_login_ok = -2352;
	public final static int H_TAKE_MORE_PIC = -2353;
	public final static int H_LOCALTION = -2354;
	public final static int H_MDM_UUID = -2355;
	public final static int H_Permission_init_OK = -2356;
	public final static int H_openRN = -2357;
	public final static int H_AnyOffice_LOGIN_Fail = -2358;
	public final static int H_AnyOffice_LOGIN_OK = -2359;
	
	/**
	 * These two are timeout values, with the read timeout four times the request timeout.
	 */
	public final static int REQUESTTIMEOUT = 15000 ;
	public final static int HTTP_READTIMEOUT = 60000;
	
	/**
	 * Request and result codes are the consecutive values 235 to 239, kept distinct from each
	 * other and from the H_ codes.
	 */
	public final static int REQUEST_CODE_CAMERA = 235;
	public final static int REQUEST_CODE_PICTURE = 236;
	
	public final static int RESULT_CODE_PICTURE = 237;

	public final static int REQUEST_CODE_SHUIIYIN_CAMERRA = 238;

	/** 设置手势密码回调 */
	public final static int GESTURE_SET_SUCCESS = 239;
}
