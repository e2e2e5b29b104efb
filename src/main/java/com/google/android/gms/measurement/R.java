package com.google.android.gms.measurement;

public final class R {
    public static final class attr {
        public static final int ambientEnabled = 2130772002;
        public static final int buttonSize = 2130772004;
        public static final int cameraBearing = 2130771987;
        public static final int cameraTargetLat = 2130771988;
        public static final int cameraTargetLng = 2130771989;
        public static final int cameraTilt = 2130771990;
        public static final int cameraZoom = 2130771991;
        public static final int circleCrop = 2130771984;
        public static final int colorScheme = 2130772005;
        public static final int imageAspectRatio = 2130771983;
        public static final int imageAspectRatioAdjust = 2130771982;
        public static final int liteMode = 2130771992;
        public static final int mapType = 2130771986;
        public static final int scopeUris = 2130772006;
        public static final int uiCompass = 2130771993;
        public static final int uiMapToolbar = 2130772001;
        public static final int uiRotateGestures = 2130771994;
        public static final int uiScrollGestures = 2130771995;
        public static final int uiTiltGestures = 2130771996;
        public static final int uiZoomControls = 2130771997;
        public static final int uiZoomGestures = 2130771998;
        public static final int useViewLifecycle = 2130771999;
        public static final int zOrderOnTop = 2130772000;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131492883;
        public static final int common_google_signin_btn_text_dark = 2131492937;
        public static final int common_google_signin_btn_text_dark_default = 2131492884;
        public static final int common_google_signin_btn_text_dark_disabled = 2131492885;
        public static final int common_google_signin_btn_text_dark_focused = 2131492886;
        public static final int common_google_signin_btn_text_dark_pressed = 2131492887;
        public static final int common_google_signin_btn_text_light = 2131492938;
        public static final int common_google_signin_btn_text_light_default = 2131492888;
        public static final int common_google_signin_btn_text_light_disabled = 2131492889;
        public static final int common_google_signin_btn_text_light_focused = 2131492890;
        public static final int common_google_signin_btn_text_light_pressed = 2131492891;
        public static final int common_plus_signin_btn_text_dark = 2131492939;
        public static final int common_plus_signin_btn_text_dark_default = 2131492892;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131492893;
        public static final int common_plus_signin_btn_text_dark_focused = 2131492894;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131492895;
        public static final int common_plus_signin_btn_text_light = 2131492940;
        public static final int common_plus_signin_btn_text_light_default = 2131492896;
        public static final int common_plus_signin_btn_text_light_disabled = 2131492897;
        public static final int common_plus_signin_btn_text_light_focused = 2131492898;
        public static final int common_plus_signin_btn_text_light_pressed = 2131492899;
    }

    public static final class dimen {
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837594;
        public static final int common_google_signin_btn_icon_dark = 2130837595;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837596;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837597;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837598;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837599;
        public static final int common_google_signin_btn_icon_light = 2130837600;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837601;
        public static final int common_google_signin_btn_icon_light_focused = 2130837602;
        public static final int common_google_signin_btn_icon_light_normal = 2130837603;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837604;
        public static final int common_google_signin_btn_text_dark = 2130837605;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837606;
        public static final int common_google_signin_btn_text_dark_focused = 2130837607;
        public static final int common_google_signin_btn_text_dark_normal = 2130837608;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837609;
        public static final int common_google_signin_btn_text_light = 2130837610;
        public static final int common_google_signin_btn_text_light_disabled = 2130837611;
        public static final int common_google_signin_btn_text_light_focused = 2130837612;
        public static final int common_google_signin_btn_text_light_normal = 2130837613;
        public static final int common_google_signin_btn_text_light_pressed = 2130837614;
        public static final int common_ic_googleplayservices = 2130837615;
        public static final int common_plus_signin_btn_icon_dark = 2130837616;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837617;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837618;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837619;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837620;
        public static final int common_plus_signin_btn_icon_light = 2130837621;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837622;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837623;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837624;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837625;
        public static final int common_plus_signin_btn_text_dark = 2130837626;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837627;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837628;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837629;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837630;
        public static final int common_plus_signin_btn_text_light = 2130837631;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837632;
        public static final int common_plus_signin_btn_text_light_focused = 2130837633;
        public static final int common_plus_signin_btn_text_light_normal = 2130837634;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837635;
    }

    public static final class id {
        public static final int adjust_height = 2131558409;
        public static final int adjust_width = 2131558410;
        public static final int auto = 2131558419;
        public static final int dark = 2131558420;
        public static final int hybrid = 2131558412;
        public static final int icon_only = 2131558416;
        public static final int light = 2131558421;
        public static final int none = 2131558411;
        public static final int normal = 2131558413;
        public static final int satellite = 2131558414;
        public static final int standard = 2131558417;
        public static final int terrain = 2131558415;
        public static final int wide = 2131558418;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131623941;
    }

    public static final class layout {
    }

    public static final class raw {
        public static final int gtm_analytics = 2131099648;
    }

    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 2131165368;
        public static final int auth_google_play_services_client_google_display_name = 2131165369;
        public static final int common_google_play_services_api_unavailable_text = 2131165184;
        public static final int common_google_play_services_enable_button = 2131165185;
        public static final int common_google_play_services_enable_text = 2131165186;
        public static final int common_google_play_services_enable_title = 2131165187;
        public static final int common_google_play_services_install_button = 2131165188;
        public static final int common_google_play_services_install_text_phone = 2131165189;
        public static final int common_google_play_services_install_text_tablet = 2131165190;
        public static final int common_google_play_services_install_title = 2131165191;
        public static final int common_google_play_services_invalid_account_text = 2131165192;
        public static final int common_google_play_services_invalid_account_title = 2131165193;
        public static final int common_google_play_services_network_error_text = 2131165194;
        public static final int common_google_play_services_network_error_title = 2131165195;
        public static final int common_google_play_services_notification_ticker = 2131165196;
        public static final int common_google_play_services_restricted_profile_text = 2131165197;
        public static final int common_google_play_services_restricted_profile_title = 2131165198;
        public static final int common_google_play_services_sign_in_failed_text = 2131165199;
        public static final int common_google_play_services_sign_in_failed_title = 2131165200;
        public static final int common_google_play_services_unknown_issue = 2131165201;
        public static final int common_google_play_services_unsupported_text = 2131165202;
        public static final int common_google_play_services_unsupported_title = 2131165203;
        public static final int common_google_play_services_update_button = 2131165204;
        public static final int common_google_play_services_update_text = 2131165205;
        public static final int common_google_play_services_update_title = 2131165206;
        public static final int common_google_play_services_updating_text = 2131165207;
        public static final int common_google_play_services_updating_title = 2131165208;
        public static final int common_google_play_services_wear_update_text = 2131165209;
        public static final int common_open_on_phone = 2131165210;
        public static final int common_signin_button_text = 2131165211;
        public static final int common_signin_button_text_long = 2131165212;
    }

    public static final class style {
    }

    public static final class styleable {
        public    static final int[] LoadingImageView = {R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] MapAttrs = {R.attr.mapType, R.attr.cameraBearing, R.attr.cameraTargetLat, R.attr.cameraTargetLng, R.attr.cameraTilt, R.attr.cameraZoom, R.attr.liteMode, R.attr.uiCompass, R.attr.uiRotateGestures, R.attr.uiScrollGestures, R.attr.uiTiltGestures, R.attr.uiZoomControls, R.attr.uiZoomGestures, R.attr.useViewLifecycle, R.attr.zOrderOnTop, R.attr.uiMapToolbar, R.attr.ambientEnabled};
        public static final int MapAttrs_ambientEnabled = 16;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
        public static final int[] SignInButton = {R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
