package com.dorrafen.guitar;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_connection_guitar = 0x7f040006;
    public static int ic_launcher_background = 0x7f040007;
    public static int ic_launcher_foreground = 0x7f040008;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}

    public static int action_close = 0x7f090000;
    public static int action_done = 0x7f090001;
    public static int app_name = 0x7f090003;
    public static int app_update_check = 0x7f090004;
    public static int app_update_checking = 0x7f090005;
    public static int app_update_current = 0x7f090006;
    public static int app_update_failed = 0x7f090007;
    public static int app_update_found = 0x7f090008;
    public static int app_update_go = 0x7f090009;
    public static int app_update_later = 0x7f09000a;
    public static int app_update_notes_fallback = 0x7f09000b;
    public static int app_update_open_failed = 0x7f09000c;
    public static int bluetooth_connect_failed = 0x7f09000d;
    public static int bluetooth_connect_timeout = 0x7f09000e;
    public static int bluetooth_connecting_device = 0x7f09000f;
    public static int bluetooth_disabled = 0x7f090010;
    public static int bluetooth_disconnected = 0x7f090011;
    public static int bluetooth_discovering_services = 0x7f090012;
    public static int bluetooth_enabled = 0x7f090013;
    public static int bluetooth_finding_previous = 0x7f090014;
    public static int bluetooth_midi_ready = 0x7f090015;
    public static int bluetooth_no_midi_detail = 0x7f090016;
    public static int bluetooth_no_midi_service = 0x7f090017;
    public static int bluetooth_not_connected = 0x7f090018;
    public static int bluetooth_not_ready = 0x7f090019;
    public static int bluetooth_preparing_midi = 0x7f09001a;
    public static int bluetooth_previous_unreachable = 0x7f09001b;
    public static int bluetooth_scan_failed = 0x7f09001c;
    public static int bluetooth_scanning = 0x7f09001d;
    public static int bluetooth_service_failed = 0x7f09001e;
    public static int bluetooth_suspended_for_usb = 0x7f09001f;
    public static int bluetooth_unauthorized = 0x7f090020;
    public static int bluetooth_unavailable = 0x7f090021;
    public static int bluetooth_unnamed_device = 0x7f090022;
    public static int bluetooth_unsupported = 0x7f090023;
    public static int bluetooth_usb_disconnected = 0x7f090024;
    public static int cancel = 0x7f090025;
    public static int connection_activity_failed = 0x7f09002e;
    public static int connection_activity_pending = 0x7f09002f;
    public static int connection_activity_ready = 0x7f090030;
    public static int connection_automatic_check = 0x7f090031;
    public static int connection_bluetooth = 0x7f090032;
    public static int connection_bluetooth_name = 0x7f090033;
    public static int connection_cancel = 0x7f090034;
    public static int connection_checking_detail = 0x7f090035;
    public static int connection_checking_firmware = 0x7f090036;
    public static int connection_checking_identity = 0x7f090037;
    public static int connection_compatible = 0x7f090038;
    public static int connection_compatible_detail = 0x7f090039;
    public static int connection_details = 0x7f09003a;
    public static int connection_device_information = 0x7f09003b;
    public static int connection_disconnect = 0x7f09003c;
    public static int connection_disconnect_full = 0x7f09003d;
    public static int connection_failed_message = 0x7f09003e;
    public static int connection_finding_guitar = 0x7f09003f;
    public static int connection_firmware = 0x7f090040;
    public static int connection_firmware_summary = 0x7f090041;
    public static int connection_hardware = 0x7f090042;
    public static int connection_identity_failure_hint = 0x7f090043;
    public static int connection_incompatible_message = 0x7f090044;
    public static int connection_issue_detail = 0x7f090045;
    public static int connection_issue_title = 0x7f090046;
    public static int connection_mac = 0x7f090047;
    public static int connection_no_guitar = 0x7f090048;
    public static int connection_preparing = 0x7f090049;
    public static int connection_retry = 0x7f09004a;
    public static int connection_route = 0x7f09004b;
    public static int connection_rssi = 0x7f09004c;
    public static int connection_scan = 0x7f09004d;
    public static int connection_scan_prompt = 0x7f09004e;
    public static int connection_show_all = 0x7f09004f;
    public static int connection_stop_scan = 0x7f090050;
    public static int connection_title = 0x7f090051;
    public static int connection_unavailable_message = 0x7f090052;
    public static int connection_unplug_hint = 0x7f090053;
    public static int connection_upgrade_instructions = 0x7f090054;
    public static int connection_upgrade_instructions_detail = 0x7f090055;
    public static int connection_upgrade_required = 0x7f090056;
    public static int connection_usb = 0x7f090057;
    public static int connection_usb_paused = 0x7f090058;
    public static int connection_usb_resumes = 0x7f090059;
    public static int connection_use_bluetooth = 0x7f09005a;
    public static int connection_verified = 0x7f09005b;
    public static int connection_verified_detail = 0x7f09005c;
    public static int connection_wired_name = 0x7f09005d;
    public static int connection_wired_subtitle = 0x7f09005e;
    public static int firmware_available = 0x7f090062;
    public static int firmware_available_version = 0x7f090063;
    public static int firmware_baseline_available = 0x7f090064;
    public static int firmware_baseline_current = 0x7f090065;
    public static int firmware_baseline_hint = 0x7f090066;
    public static int firmware_bluetooth_required = 0x7f090067;
    public static int firmware_cancel_check = 0x7f090068;
    public static int firmware_cancel_download = 0x7f090069;
    public static int firmware_cancel_update = 0x7f09006a;
    public static int firmware_check = 0x7f09006b;
    public static int firmware_check_baseline = 0x7f09006c;
    public static int firmware_check_hint = 0x7f09006d;
    public static int firmware_checking = 0x7f09006e;
    public static int firmware_current = 0x7f09006f;
    public static int firmware_current_version = 0x7f090070;
    public static int firmware_download_install = 0x7f090071;
    public static int firmware_download_return = 0x7f090072;
    public static int firmware_downloading = 0x7f090073;
    public static int firmware_from_file = 0x7f090074;
    public static int firmware_install_selected = 0x7f090075;
    public static int firmware_no_newer = 0x7f090076;
    public static int firmware_progress = 0x7f090077;
    public static int firmware_retry_install = 0x7f090078;
    public static int firmware_retry_return = 0x7f090079;
    public static int firmware_round_trip = 0x7f09007a;
    public static int firmware_round_trip_hint = 0x7f09007b;
    public static int firmware_select_file = 0x7f09007c;
    public static int firmware_testing = 0x7f09007d;
    public static int firmware_transfer_summary = 0x7f09007e;
    public static int firmware_unsupported = 0x7f09007f;
    public static int firmware_update = 0x7f090080;
    public static int firmware_update_guidance = 0x7f090081;
    public static int firmware_waiting_connection = 0x7f090082;
    public static int firmware_waiting_mac = 0x7f090083;
    public static int library_catalog = 0x7f090086;
    public static int library_clear_favorites = 0x7f090087;
    public static int library_clear_recent = 0x7f090088;
    public static int library_confirm = 0x7f090089;
    public static int library_connect_hint = 0x7f09008a;
    public static int library_deselect_all = 0x7f09008b;
    public static int library_done = 0x7f09008c;
    public static int library_download_failed = 0x7f09008d;
    public static int library_download_progress = 0x7f09008e;
    public static int library_downloaded = 0x7f09008f;
    public static int library_downloading = 0x7f090090;
    public static int library_failed = 0x7f090091;
    public static int library_favorites = 0x7f090092;
    public static int library_import_files = 0x7f090093;
    public static int library_import_folder = 0x7f090094;
    public static int library_import_progress = 0x7f090095;
    public static int library_import_summary = 0x7f090096;
    public static int library_import_url = 0x7f090097;
    public static int library_import_url_detail = 0x7f090098;
    public static int library_import_url_example = 0x7f090099;
    public static int library_import_url_label = 0x7f09009a;
    public static int library_importing = 0x7f09009b;
    public static int library_load_more = 0x7f09009c;
    public static int library_loading = 0x7f09009d;
    public static int library_manage_done = 0x7f09009e;
    public static int library_manage_favorites = 0x7f09009f;
    public static int library_manage_files = 0x7f0900a0;
    public static int library_manage_recent = 0x7f0900a1;
    public static int library_more = 0x7f0900a2;
    public static int library_no_downloads = 0x7f0900a3;
    public static int library_no_favorites = 0x7f0900a4;
    public static int library_no_match = 0x7f0900a5;
    public static int library_no_recent = 0x7f0900a6;
    public static int library_no_songs = 0x7f0900a7;
    public static int library_offline_only = 0x7f0900a8;
    public static int library_paste = 0x7f0900a9;
    public static int library_privacy_description = 0x7f0900aa;
    public static int library_qualification_lost = 0x7f0900ab;
    public static int library_recent = 0x7f0900ac;
    public static int library_refresh = 0x7f0900ad;
    public static int library_remove_count = 0x7f0900ae;
    public static int library_remove_favorites_detail = 0x7f0900af;
    public static int library_remove_favorites_title = 0x7f0900b0;
    public static int library_remove_file = 0x7f0900b1;
    public static int library_remove_files_detail = 0x7f0900b2;
    public static int library_remove_files_title = 0x7f0900b3;
    public static int library_remove_recent = 0x7f0900b4;
    public static int library_remove_recent_detail = 0x7f0900b5;
    public static int library_remove_recent_title = 0x7f0900b6;
    public static int library_retry = 0x7f0900b7;
    public static int library_search = 0x7f0900b8;
    public static int library_select_all = 0x7f0900b9;
    public static int library_unfavorite = 0x7f0900ba;
    public static int library_update = 0x7f0900bb;
    public static int library_update_detail = 0x7f0900bc;
    public static int library_update_title = 0x7f0900bd;
    public static int library_usage_guide = 0x7f0900be;
    public static int official_song_cancel = 0x7f0900fa;
    public static int official_song_download_and_import = 0x7f0900fb;
    public static int official_song_import = 0x7f0900fc;
    public static int official_song_import_title = 0x7f0900fd;
    public static int official_song_later_entry = 0x7f0900fe;
    public static int official_song_network_reminder = 0x7f0900ff;
    public static int official_song_other_import_running = 0x7f090100;
    public static int official_song_replacement = 0x7f090101;
    public static int smart_song_speaker_notice_confirm = 0x7f090105;
    public static int smart_song_speaker_notice_message = 0x7f090106;
    public static int smart_song_speaker_notice_title = 0x7f090107;
    public static int smart_song_speaker_skip_notice = 0x7f090108;
    public static int song_search_clear = 0x7f090109;
    public static int song_search_description = 0x7f09010a;
    public static int song_search_hint = 0x7f09010b;
    public static int usb_connected = 0x7f090115;
    public static int usb_connecting = 0x7f090116;
    public static int usb_disconnected = 0x7f090117;
    public static int usb_open_failed = 0x7f090118;
    public static int usb_paused = 0x7f090119;
    public static int usb_retrying = 0x7f09011a;
    public static int usb_service_unavailable = 0x7f09011b;
  }

  public static final class style {
    private style() {}

    public static int Theme_D15Guitar = 0x7f0a000a;
  }

  public static final class xml {
    private xml() {}

    public static int device_filter = 0x7f0c0000;
  }
}
