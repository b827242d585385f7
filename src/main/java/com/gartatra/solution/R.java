package com.gartatra.solution;

public final class R {
    private R() {}

    public static final class anim {
        public static int bottom_anim = 2130771980;
        public static int top_anim = 2130772013;
        private anim() {}
    }

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034208;
        public static int white = 2131035058;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;
        private drawable() {}
    }

    public static final class id {
        public static int barcodeScannerView = 2131230813;
        public static int btnConnect = 2131230826;
        public static int btnNew = 2131230830;
        public static int btnPrint = 2131230827;
        public static int btnShare = 2131230828;
        public static int btnShowScanner = 2131230829;
        public static int cancelButton = 2131230833;
        public static int connectButton = 2131230856;
        public static int horScr = 2131230950;
        public static int lay = 2131230970;
        public static int main = 2131230981;
        public static int previewImageView = 2131231099;
        public static int printButton = 2131231100;
        public static int scanWeview = 2131231119;
        public static int scrollView = 2131231124;
        public static int share = 2131231139;
        public static int splash_logo = 2131231157;
        public static int splash_name = 2131231158;
        public static int stop = 2131231176;
        public static int titleTextView = 2131231216;
        public static int webView = 2131231251;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_new = 2131427357;
        public static int activity_preview = 2131427358;
        public static int activity_print_preview = 2131427359;
        public static int activity_splash = 2131427360;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        private string() {}
    }

    public static final class style {
        public static int Base_Theme_TestPdf = 2131820663;
        public static int Theme_TestPdf = 2131821241;
        public static int Theme_TestPdf_NoActionBar = 2131821242;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        private xml() {}
    }
}
