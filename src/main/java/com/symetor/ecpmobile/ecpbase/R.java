package com.symetor.ecpmobile.ecpbase;

/**
 * 资源文件
 */
public final class R {
	
	 public static final class id {
		 public static final int back = 2131755456;
		 public static final int bt_capture = 2131755598;
		 public static final int bt_close = 2131755210;
		 public static final int bt_delete = 2131755209;
		 public static final int bt_giveup = 2131755599;
		 public static final int bt_next = 2131755184;
		 public static final int bt_pre = 2131755211;
		 public static final int bt_save = 2131755597;

		 public static final int ccb_dialog_cancel = 2131755440;	 
		 
		 public static final int ccb_dialog_msg = 2131755439;
		 
		 public static final int ccb_dialog_ok = 2131755441;

		 public static final int clean = 2131755518;
		 public static final int close = 2131755517;
		 public static final int exe = 2131755519;
		 public static final int image_view = 2131755421;
		 public static final int input = 2131755520;
		 public static final int ll_do_save = 2131755596;
		 public static final int page_text = 2131755212;
		 public static final int photo_view = 2131755595;
		 public static final int result = 2131755521;
		 public static final int rlayout = 2131755438;
		 public static final int title = 2131755096;
		 public static final int view_pager = 2131755208;
		 
		 public static final int webview_screen_shot = 2131755593;
	 }
	 
	 public static final class drawable {
		 public static final int camera_nomal = 2130837649;
		 public static final int camera_press = 2130837650;
		 public static final int camera_take = 2130837651;
		 public static final int common_ok_btn_bg = 2130837665;
		 public static final int common_ok_btn_nomal = 2130837666;
		 public static final int common_ok_btn_pressed = 2130837667;
		 public static final int delete = 2130837675;
		 public static final int dialog_bg = 2130837682;
		 public static final int item_checked = 2130837777;
		 public static final int next = 2130837850;
		 public static final int pop_jsdebug_bg = 2130837866;
		 public static final int pre = 2130837867;
		 public static final int quit = 2130837870;
		 public static final int scan_bl_device_scanning_icon = 2130837884;
		 public static final int web_error = 2130837940;
	 }
	 
	 public static final class layout {
		 public static final int activity_image_viewpager = 2130968618;
		 public static final int image_viewpager = 2130968666;
		 public static final int layout_ccb_dialog = 2130968673;
		 public static final int pop_jsdebug = 2130968711;
		 public static final int screen_shot_view = 2130968729;
		 public static final int take_photo = 2130968735;
	 }
	 
	 public static final class style {
		 public static final int Theme_Dialog = 2131427636;
	 }
}
