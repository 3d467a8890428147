package com.meldetor.noism;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int list_item_track = 0x7f0c0020;
        private layout() {}
    }

    public static final class id {
        public static int rootContainer = 0x7f09007e;
        public static int titleText = 0x7f0900b3;
        public static int subtitleText = 0x7f09009d;
        public static int categorySpinner = 0x7f090044;
        public static int trackListView = 0x7f0900b7;
        public static int nowPlayingText = 0x7f090073;
        public static int statusText = 0x7f090098;
        public static int playPauseButton = 0x7f090077;
        public static int stopButton = 0x7f09009a;
        public static int volumeSeekBar = 0x7f0900c4;
        public static int volumeValueText = 0x7f0900c5;
        public static int trackTitleText = 0x7f0900ba;
        public static int trackMetaText = 0x7f0900b8;
        public static int trackStatusText = 0x7f0900b9;
        private id() {}
    }

    public static final class color {
        public static int primary = 0x7f060049;
        public static int primary_dark = 0x7f06004a;
        public static int accent = 0x7f060019;
        public static int background = 0x7f06001e;
        public static int panel = 0x7f060047;
        public static int panel_alt = 0x7f060048;
        public static int text_primary = 0x7f06005f;
        public static int text_secondary = 0x7f060060;
        public static int button_text = 0x7f06002b;
        private color() {}
    }

    public static final class drawable {
        public static int bg_button = 0x7f08004f;
        public static int bg_panel = 0x7f080050;
        public static int bg_track = 0x7f080051;
        public static int ic_noism = 0x7f080060;
        private drawable() {}
    }

    public static final class raw {
        public static int light_rain_loop = 0x7f0d0008;
        public static int heavy_rain_ambience = 0x7f0d0005;
        public static int heavy_rain = 0x7f0d0004;
        public static int rain_long_loop = 0x7f0d000c;
        public static int rain_splashing = 0x7f0d000d;
        public static int close_sea_waves = 0x7f0d0002;
        public static int wind_blowing_ambience = 0x7f0d0011;
        public static int winter_wind_loop = 0x7f0d0013;
        public static int metal_roof_rain = 0x7f0d000a;
        public static int car_glass_interior_rain = 0x7f0d0001;
        public static int mountain_wind = 0x7f0d000b;
        public static int breeze_through_the_trees = 0x7f0d0000;
        public static int cold_interior_wind = 0x7f0d0003;
        public static int umbrella_rain = 0x7f0d0010;
        public static int heavy_rain_drops = 0x7f0d0006;
        public static int light_rain_loop_soft = 0x7f0d0009;
        public static int sea_coast_breaking_waves = 0x7f0d000f;
        public static int rough_sea_waves = 0x7f0d000e;
        public static int windy_sea_loop = 0x7f0d0012;
        public static int light_rain_atmosphere = 0x7f0d0007;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int app_subtitle = 0x7f0e001d;
        public static int tracks_label = 0x7f0e0055;
        public static int category_label = 0x7f0e0025;
        public static int status_idle = 0x7f0e004f;
        public static int status_ready = 0x7f0e0052;
        public static int controller_connecting = 0x7f0e0026;
        public static int status_connect_failed = 0x7f0e004d;
        public static int status_select_track = 0x7f0e0053;
        public static int status_playing = 0x7f0e0051;
        public static int status_paused = 0x7f0e0050;
        public static int status_disconnected = 0x7f0e004e;
        public static int not_playing = 0x7f0e0048;
        public static int play = 0x7f0e004a;
        public static int pause = 0x7f0e0049;
        public static int stop = 0x7f0e0054;
        public static int volume_format = 0x7f0e0056;
        private string() {}
    }

    public static final class style {
        public static int Theme_Noism = 0x7f0f0110;
        public static int NoismButton = 0x7f0f00a1;
        private style() {}
    }

    public static final class array {
        public static int categories = 0x7f030000;
        private array() {}
    }
}
