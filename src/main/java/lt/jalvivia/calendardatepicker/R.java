package lt.jalvivia.calendardatepicker;

public final class R {
    public static final class array {
        public static final int months=0x7f080005;
        public static final int week_days_long=0x7f08000b;
        public static final int week_days_short=0x7f080009;
    }
    public static final class color {
        public static final int black=0x7f0d0012;
        public static final int dark_gray=0x7f0d002d;
        public static final int gray=0x7f0d0054;
        public static final int white=0x7f0d009f;
    }
    public static final class drawable {
        public static final int gray_gradient=0x7f02007e;
        public static final int ic_launcher=0x7f0200b7;
        public static final int ic_navigation_next_item=0x7f0200cc;
        public static final int ic_navigation_previous_item=0x7f0200cd;
    }
    public static final class id {
        public static final int calendar_grid=0x7f0e00dc;
        public static final int calendar_grid_header=0x7f0e00db;
        public static final int calendar_item=0x7f0e01a6;
        public static final int month=0x7f0e00d8;
        public static final int next_month=0x7f0e00da;
        public static final int previous_month=0x7f0e00d6;
        public static final int title_layout=0x7f0e00d7;
        public static final int week_day=0x7f0e00d9;
    }
    public static final class layout {
        public static final int calendar_layout=0x7f030031;
        public static final int grid_header_item=0x7f030063;
        public static final int grid_item=0x7f030064;
    }
    public static final class string {
        public static final int app_name=0x7f07005e;
        public static final int description=0x7f07008a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0b0005;
        public static final int AppTheme=0x7f0b0084;
    }
}
