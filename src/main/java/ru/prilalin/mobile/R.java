package ru.prilalin.mobile;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int card_background = 0x7f070081;
        public static int prilalin_launcher_foreground = 0x7f070082;
        public static int prilalin_launcher_monochrome = 0x7f070083;
        public static int prilalin_logo = 0x7f070084;
        public static int ic_prilalin_notification = 0x7f070093;
        public static int ic_launcher_background = 0x7f070095;
        public static int ic_launcher_foreground = 0x7f070096;
        public static int ic_launcher_monochrome = 0x7f070097;
        public static int map_placeholder_background = 0x7f0700ac;

        private drawable() {
        }
    }

    public static final class id {
        public static int accuracyValue = 0x7f080030;
        public static int appVersionValue = 0x7f080051;
        public static int backButton = 0x7f080059;
        public static int cameraButton = 0x7f080068;
        public static int centerMapButton = 0x7f08006e;
        public static int fastRecorderControl = 0x7f0800bc;
        public static int latitudeValue = 0x7f0800ef;
        public static int locationInterval10 = 0x7f0800f9;
        public static int locationInterval15 = 0x7f0800fa;
        public static int locationInterval3 = 0x7f0800fb;
        public static int locationInterval30 = 0x7f0800fc;
        public static int locationInterval300 = 0x7f0800fd;
        public static int locationInterval5 = 0x7f0800fe;
        public static int locationInterval60 = 0x7f0800ff;
        public static int locationIntervalDisabled = 0x7f080100;
        public static int locationIntervalGroup = 0x7f080101;
        public static int longitudeValue = 0x7f080102;
        public static int mapMessage = 0x7f080104;
        public static int mapView = 0x7f080105;
        public static int pairButton = 0x7f080168;
        public static int pairingCodeInput = 0x7f080169;
        public static int pairingHint = 0x7f08016a;
        public static int pairingProgress = 0x7f08016b;
        public static int pairingStatusValue = 0x7f08016c;
        public static int qualityGroup = 0x7f08017d;
        public static int qualityM4a = 0x7f08017e;
        public static int qualityWav = 0x7f08017f;
        public static int recorderBackButton = 0x7f080182;
        public static int recorderButton = 0x7f080183;
        public static int recorderControlHint = 0x7f080184;
        public static int recorderControlIndicator = 0x7f080185;
        public static int recorderControlStatus = 0x7f080186;
        public static int recorderEnabled = 0x7f080187;
        public static int recorderPauseButton = 0x7f080188;
        public static int recorderResumeButton = 0x7f080189;
        public static int recorderSettingsButton = 0x7f08018a;
        public static int recorderStartButton = 0x7f08018b;
        public static int recorderStatusHint = 0x7f08018c;
        public static int recorderStatusIndicator = 0x7f08018d;
        public static int recorderStatusValue = 0x7f08018e;
        public static int recorderStopButton = 0x7f08018f;
        public static int recordingsContainer = 0x7f080190;
        public static int recordingsEmpty = 0x7f080191;
        public static int settingsButton = 0x7f0801b2;
        public static int startButton = 0x7f0801cf;
        public static int statusValue = 0x7f0801d5;
        public static int stopButton = 0x7f0801d7;
        public static int updatedAtValue = 0x7f08020e;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_recorder = 0x7f0b001d;
        public static int activity_settings = 0x7f0b001e;

        private layout() {
        }
    }

    public static final class raw {
        public static int maplibre_android_licenses = 0x7f0f0000;
        public static int third_party_notices = 0x7f0f0001;
        public static int webrtc_native_notices = 0x7f0f0002;
        public static int webrtc_sdk_license = 0x7f0f0003;

        private raw() {
        }
    }

    public static final class string {
        public static int accuracy_label = 0x7f10001b;
        public static int accuracy_value = 0x7f10001c;
        public static int app_name = 0x7f10001e;
        public static int app_version_unknown = 0x7f10001f;
        public static int app_version_value = 0x7f100020;
        public static int center_map_button = 0x7f10002f;
        public static int latitude_label = 0x7f10003c;
        public static int location_enable_hint = 0x7f10003d;
        public static int location_interval_10 = 0x7f10003e;
        public static int location_interval_15 = 0x7f10003f;
        public static int location_interval_3 = 0x7f100040;
        public static int location_interval_30 = 0x7f100041;
        public static int location_interval_300 = 0x7f100042;
        public static int location_interval_5 = 0x7f100043;
        public static int location_interval_60 = 0x7f100044;
        public static int location_interval_disabled = 0x7f100045;
        public static int location_interval_hint = 0x7f100046;
        public static int location_interval_requires_pairing = 0x7f100047;
        public static int location_interval_saved = 0x7f100048;
        public static int location_interval_title = 0x7f100049;
        public static int location_interval_unavailable = 0x7f10004a;
        public static int location_permission_required = 0x7f10004b;
        public static int longitude_label = 0x7f10004c;
        public static int map_waiting_for_location = 0x7f10005d;
        public static int notification_permission_required = 0x7f1000b9;
        public static int pairing_access_revoked = 0x7f1000ba;
        public static int pairing_button = 0x7f1000bb;
        public static int pairing_code_hint = 0x7f1000bc;
        public static int pairing_code_placeholder = 0x7f1000bd;
        public static int pairing_code_rejected = 0x7f1000be;
        public static int pairing_connected = 0x7f1000bf;
        public static int pairing_connected_active = 0x7f1000c0;
        public static int pairing_connected_hint = 0x7f1000c1;
        public static int pairing_connecting = 0x7f1000c2;
        public static int pairing_connection_unavailable = 0x7f1000c3;
        public static int pairing_invalid_format = 0x7f1000c4;
        public static int pairing_label = 0x7f1000c5;
        public static int pairing_not_connected = 0x7f1000c6;
        public static int pairing_rate_limited = 0x7f1000c7;
        public static int pairing_secure_storage_error = 0x7f1000c8;
        public static int pairing_service_unavailable = 0x7f1000c9;
        public static int provider_gps = 0x7f1000cf;
        public static int provider_network = 0x7f1000d0;
        public static int provider_other = 0x7f1000d1;
        public static int recorder_cancel = 0x7f1000d2;
        public static int recorder_delete = 0x7f1000d3;
        public static int recorder_delete_confirm = 0x7f1000d4;
        public static int recorder_delete_message = 0x7f1000d5;
        public static int recorder_delete_title = 0x7f1000d6;
        public static int recorder_deleted = 0x7f1000d7;
        public static int recorder_enable = 0x7f1000d8;
        public static int recorder_enable_hint = 0x7f1000d9;
        public static int recorder_export = 0x7f1000da;
        public static int recorder_export_failed = 0x7f1000db;
        public static int recorder_export_picker = 0x7f1000dc;
        public static int recorder_exported = 0x7f1000dd;
        public static int recorder_fast_control = 0x7f1000de;
        public static int recorder_fast_control_hint = 0x7f1000df;
        public static int recorder_local_files = 0x7f1000e0;
        public static int recorder_local_files_hint = 0x7f1000e1;
        public static int recorder_no_files = 0x7f1000e2;
        public static int recorder_open = 0x7f1000e3;
        public static int recorder_pause = 0x7f1000e4;
        public static int recorder_permission_denied = 0x7f1000e5;
        public static int recorder_play = 0x7f1000e6;
        public static int recorder_playing = 0x7f1000e7;
        public static int recorder_quality_m4a = 0x7f1000e8;
        public static int recorder_quality_m4a_hint = 0x7f1000e9;
        public static int recorder_quality_title = 0x7f1000ea;
        public static int recorder_quality_wav = 0x7f1000eb;
        public static int recorder_quality_wav_hint = 0x7f1000ec;
        public static int recorder_resume = 0x7f1000ed;
        public static int recorder_saved = 0x7f1000ee;
        public static int recorder_screen_subtitle = 0x7f1000ef;
        public static int recorder_screen_title = 0x7f1000f0;
        public static int recorder_service_required = 0x7f1000f1;
        public static int recorder_settings_open = 0x7f1000f2;
        public static int recorder_settings_title = 0x7f1000f3;
        public static int recorder_share = 0x7f1000f4;
        public static int recorder_share_picker = 0x7f1000f5;
        public static int recorder_start = 0x7f1000f6;
        public static int recorder_status_disabled = 0x7f1000f7;
        public static int recorder_status_disabled_hint = 0x7f1000f8;
        public static int recorder_status_error = 0x7f1000f9;
        public static int recorder_status_error_hint = 0x7f1000fa;
        public static int recorder_status_label = 0x7f1000fb;
        public static int recorder_status_offline = 0x7f1000fc;
        public static int recorder_status_offline_hint = 0x7f1000fd;
        public static int recorder_status_paused = 0x7f1000fe;
        public static int recorder_status_paused_hint = 0x7f1000ff;
        public static int recorder_status_ready = 0x7f100100;
        public static int recorder_status_ready_hint = 0x7f100101;
        public static int recorder_status_recording = 0x7f100102;
        public static int recorder_status_recording_hint = 0x7f100103;
        public static int recorder_status_uploading = 0x7f100104;
        public static int recorder_status_uploading_hint = 0x7f100105;
        public static int recorder_stop = 0x7f100106;
        public static int recording_notification_paused = 0x7f100107;
        public static int recording_notification_text = 0x7f100108;
        public static int recording_notification_title = 0x7f100109;
        public static int settings_back = 0x7f10010e;
        public static int settings_button = 0x7f10010f;
        public static int settings_title = 0x7f100110;
        public static int start_button = 0x7f100113;
        public static int status_label = 0x7f100115;
        public static int status_location_disabled = 0x7f100116;
        public static int status_location_received = 0x7f100117;
        public static int status_notification_permission_denied = 0x7f100118;
        public static int status_notification_permission_requested = 0x7f100119;
        public static int status_permission_denied = 0x7f10011a;
        public static int status_permission_requested = 0x7f10011b;
        public static int status_ready = 0x7f10011c;
        public static int status_stopped = 0x7f10011d;
        public static int status_waiting_for_location = 0x7f10011e;
        public static int stop_button = 0x7f10011f;
        public static int subtitle = 0x7f100120;
        public static int tracking_notification_channel = 0x7f100121;
        public static int tracking_notification_channel_description = 0x7f100122;
        public static int tracking_notification_open = 0x7f100123;
        public static int tracking_notification_stop = 0x7f100124;
        public static int tracking_notification_text = 0x7f100125;
        public static int tracking_notification_title = 0x7f100126;
        public static int updated_at_label = 0x7f100127;
        public static int value_unknown = 0x7f100128;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_CloudMobТелефон = 0x7f110059;
        public static int Theme_PrilaLin = 0x7f110222;
        public static int Theme_CloudMobТелефон = 0x7f110223;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int file_paths = 0x7f130002;

        private xml() {
        }
    }

    public static final class color {
        public static int battery_high = 0x7f050021;
        public static int battery_max = 0x7f050022;
        public static int battery_warning = 0x7f050023;
        public static int brand = 0x7f050024;
        public static int card_background = 0x7f05002f;
        public static int location_marker = 0x7f050064;
        public static int map_background = 0x7f050202;
        public static int map_border = 0x7f050203;
        public static int page_background = 0x7f0502de;
        public static int text_primary = 0x7f0502f3;
        public static int text_secondary = 0x7f0502f4;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }
}
