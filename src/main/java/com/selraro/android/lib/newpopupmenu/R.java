package com.selraro.android.lib.newpopupmenu;

public final class R {
    public static final class drawable {
        public static final int panel_background = 0x7f02012e;
    }
    public static final class id {
        public static final int icon = 0x7f0b0029;
        public static final int items = 0x7f0b0076;
        public static final int title = 0x7f0b002a;
    }
    public static final class layout {
        public static final int menu_list_item = 0x7f030022;
        public static final int popup_menu = 0x7f030027;
    }
}
