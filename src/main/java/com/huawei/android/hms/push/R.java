package com.huawei.android.hms.push;

public final class R {
  public static final class color {
    public static final int upsdk_black = 0x7f0e0075;
    public static final int upsdk_blue_text_007dff = 0x7f0e0076;
    public static final int upsdk_category_button_select_pressed = 0x7f0e0077;
    public static final int upsdk_white = 0x7f0e0078;
  }

  public static final class dimen {
    public static final int upsdk_dialog_content_size = 0x7f0900d4;
    public static final int upsdk_dialog_subtitle_size = 0x7f0900d5;
  }

  public static final class drawable {
    public static final int upsdk_btn_emphasis_normal_layer = 0x7f0201a0;
    public static final int upsdk_cancel_normal = 0x7f0201a1;
    public static final int upsdk_cancel_pressed = 0x7f0201a2;
    public static final int upsdk_third_download_bg = 0x7f0201a3;
    public static final int upsdk_update_all_button = 0x7f0201a4;
  }

  public static final class id {
    public static final int action = 0x7f100250;
    public static final int appsize_textview = 0x7f10025b;
    public static final int big_pic = 0x7f10019c;
    public static final int cancel_imageview = 0x7f100253;
    public static final int content_layout = 0x7f10025c;
    public static final int content_textview = 0x7f10025d;
    public static final int divider = 0x7f100255;
    public static final int download_info_progress = 0x7f10018a;
    public static final int hms_message_text = 0x7f100187;
    public static final int hms_progress_bar = 0x7f100189;
    public static final int hms_progress_text = 0x7f100188;
    public static final int icon = 0x7f100057;
    public static final int line1 = 0x7f100196;
    public static final int line3 = 0x7f100199;
    public static final int linear_buttons = 0x7f10019b;
    public static final int linear_icons = 0x7f10019a;
    public static final int name = 0x7f100091;
    public static final int name_layout = 0x7f100256;
    public static final int name_textview = 0x7f100257;
    public static final int right_btn = 0x7f100198;
    public static final int size = 0x7f10025f;
    public static final int size_layout = 0x7f10025a;
    public static final int small_btn = 0x7f100193;
    public static final int smallicon = 0x7f100194;
    public static final int status_bar_latest_event_content = 0x7f100195;
    public static final int text = 0x7f100197;
    public static final int third_app_dl_progress_text = 0x7f100251;
    public static final int third_app_dl_progressbar = 0x7f100254;
    public static final int third_app_warn_text = 0x7f100252;
    public static final int title = 0x7f100058;
    public static final int version = 0x7f10025e;
    public static final int version_layout = 0x7f100258;
    public static final int version_textview = 0x7f100259;
  }

  public static final class layout {
    public static final int hms_download_progress = 0x7f04004f;
    public static final int hwpush_buttons_layout = 0x7f040054;
    public static final int hwpush_icons_layout = 0x7f040055;
    public static final int hwpush_layout2 = 0x7f040056;
    public static final int hwpush_layout4 = 0x7f040057;
    public static final int hwpush_layout7 = 0x7f040058;
    public static final int hwpush_layout8 = 0x7f040059;
    public static final int upsdk_app_dl_progress_dialog = 0x7f0400a0;
    public static final int upsdk_ota_update_view = 0x7f0400a1;
  }

  public static final class string {
    public static final int connect_server_fail_prompt_toast = 0x7f0a0015;
    public static final int getting_message_fail_prompt_toast = 0x7f0a0016;
    public static final int hms_abort = 0x7f0a0017;
    public static final int hms_abort_message = 0x7f0a0018;
    public static final int hms_bindfaildlg_message = 0x7f0a0019;
    public static final int hms_bindfaildlg_title = 0x7f0a0073;
    public static final int hms_cancel = 0x7f0a001a;
    public static final int hms_check_failure = 0x7f0a001b;
    public static final int hms_check_no_update = 0x7f0a001c;
    public static final int hms_checking = 0x7f0a001d;
    public static final int hms_confirm = 0x7f0a001e;
    public static final int hms_download_failure = 0x7f0a001f;
    public static final int hms_download_no_space = 0x7f0a0020;
    public static final int hms_download_retry = 0x7f0a0021;
    public static final int hms_downloading = 0x7f0a0022;
    public static final int hms_downloading_loading = 0x7f0a0023;
    public static final int hms_downloading_new = 0x7f0a0024;
    public static final int hms_gamebox_name = 0x7f0a0025;
    public static final int hms_install = 0x7f0a0026;
    public static final int hms_install_message = 0x7f0a0027;
    public static final int hms_push_channel = 0x7f0a0028;
    public static final int hms_retry = 0x7f0a0029;
    public static final int hms_update = 0x7f0a002a;
    public static final int hms_update_message = 0x7f0a002b;
    public static final int hms_update_message_new = 0x7f0a002c;
    public static final int hms_update_title = 0x7f0a002d;
    public static final int no_available_network_prompt_toast = 0x7f0a002e;
    public static final int third_app_dl_cancel_download_prompt_ex = 0x7f0a002f;
    public static final int third_app_dl_install_failed = 0x7f0a0030;
    public static final int third_app_dl_sure_cancel_download = 0x7f0a0031;
    public static final int upsdk_app_dl_installing = 0x7f0a0032;
    public static final int upsdk_app_download_info_new = 0x7f0a0033;
    public static final int upsdk_app_size = 0x7f0a0034;
    public static final int upsdk_app_version = 0x7f0a0035;
    public static final int upsdk_cancel = 0x7f0a0036;
    public static final int upsdk_checking_update_prompt = 0x7f0a0037;
    public static final int upsdk_choice_update = 0x7f0a0038;
    public static final int upsdk_detail = 0x7f0a0039;
    public static final int upsdk_install = 0x7f0a003a;
    public static final int upsdk_ota_app_name = 0x7f0a003b;
    public static final int upsdk_ota_cancel = 0x7f0a003c;
    public static final int upsdk_ota_force_cancel_new = 0x7f0a003d;
    public static final int upsdk_ota_notify_updatebtn = 0x7f0a003e;
    public static final int upsdk_ota_title = 0x7f0a003f;
    public static final int upsdk_update_check_no_new_version = 0x7f0a0040;
    public static final int upsdk_updating = 0x7f0a0041;
  }

  public static final class style {
    public static final int upsdkDlDialog = 0x7f0b018d;
  }
}
