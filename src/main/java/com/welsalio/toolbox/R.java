package com.welsalio.toolbox;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131296259;
        public static int fan_tile_label = 2131296272;
        public static int fan_tile_label_short = 2131296273;
        public static int fps_overlay_notification_title = 2131296275;
        public static int fps_overlay_notification_text = 2131296274;
        public static int thread_overlay_notification_title = 2131296363;
        public static int thread_overlay_notification_text = 2131296362;
        public static int widget_label_cpu = 2131296366;
        public static int widget_label_mem = 2131296367;
        public static int widget_label_temp = 2131296368;
        public static int widget_label_tier = 2131296369;
        public static int widget_placeholder = 2131296370;
        public static int widget_soc_desc = 2131296371;
    }
    public static final class drawable {
        private drawable() {}
        public static int alipay = 2130968576;
        public static int ic_tile_fan = 2130968588;
        public static int ic_stat_fps = 2130968586;
        public static int ic_stat_threads = 2130968587;
        public static int bg_widget_oled = 2130968579;
        public static int bg_widget_dim = 2130968577;
        public static int bg_widget_light = 2130968578;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }
    public static final class style {
        private style() {}
        public static int Theme_Toolbox = 2131361801;
    }
    public static final class color {
        private color() {}
        public static int theme_bg = 2130837511;
        public static int startup_bg = 2130837510;
    }
    public static final class layout {
        private layout() {}
        public static int widget_soc = 2131165193;
    }
    public static final class xml {
        private xml() {}
        public static int widget_soc_info = 2131492864;
    }

    public static final class id {
        private id() {}
        public static int widget_root = 2131034229;
        public static int lbl_cpu = 2131034180;
        public static int val_cpu = 2131034219;
        public static int lbl_temp = 2131034182;
        public static int val_temp = 2131034221;
        public static int lbl_mem = 2131034181;
        public static int val_mem = 2131034220;
        public static int lbl_tier = 2131034183;
        public static int val_tier = 2131034222;
    }
}
