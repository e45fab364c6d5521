package fr.caltetia.caltetia;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f040001;
        public static final int gray=0x7f040003;
        public static final int transparent=0x7f040002;
        public static final int white=0x7f040000;
        public static final int white_gray=0x7f040004;
    }
    public static final class dimen {
        public static final int tap_size=0x7f050000;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int close_background=0x7f020001;
        public static final int ic_close_black_18dp=0x7f020002;
        public static final int ic_close_black_24dp=0x7f020003;
        public static final int ic_close_black_36dp=0x7f020004;
        public static final int ic_close_black_48dp=0x7f020005;
        public static final int ic_close_grey600_18dp=0x7f020006;
        public static final int ic_close_grey600_24dp=0x7f020007;
        public static final int ic_close_grey600_36dp=0x7f020008;
        public static final int ic_close_grey600_48dp=0x7f020009;
        public static final int ic_close_white_18dp=0x7f02000a;
        public static final int ic_close_white_24dp=0x7f02000b;
        public static final int ic_close_white_36dp=0x7f02000c;
        public static final int ic_close_white_48dp=0x7f02000d;
        public static final int ic_launcher=0x7f02000e;
        public static final int webview_close=0x7f02000f;
    }
    public static final class id {
        public static final int iv_close=0x7f080001;
        public static final int webView=0x7f080000;
        public static final int web_view=0x7f080002;
    }
    public static final class layout {
        public static final int activity_ad_view=0x7f030000;
        public static final int payment_activity=0x7f030001;
        public static final int shell_activity=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int close=0x7f060005;
        public static final int no_connection=0x7f060002;
        public static final int no_connection_message=0x7f060003;
        public static final int title_activity_ad_view=0x7f060001;
        public static final int try_again=0x7f060004;
    }
    public static final class style {
        public static final int app_theme=0x7f070000;
        public static final int tap_area=0x7f070001;
    }
}
