package org.soltazo;

public final class R {
    public static final class attr {
        public static final int behindOffset=0x7f01007b;
        public static final int behindScrollScale=0x7f01007d;
        public static final int behindWidth=0x7f01007c;
        public static final int childSize=0x7f010076;
        public static final int fadeDegree=0x7f010083;
        public static final int fadeEnabled=0x7f010082;
        public static final int fromDegrees=0x7f010074;
        public static final int leftHolderWidth=0x7f010077;
        public static final int mode=0x7f010078;
        public static final int selectorDrawable=0x7f010085;
        public static final int selectorEnabled=0x7f010084;
        public static final int shadowDrawable=0x7f010080;
        public static final int shadowWidth=0x7f010081;
        public static final int toDegrees=0x7f010075;
        public static final int touchModeAbove=0x7f01007e;
        public static final int touchModeBehind=0x7f01007f;
        public static final int viewAbove=0x7f010079;
        public static final int viewBehind=0x7f01007a;
    }
    public static final class drawable {
        public static final int composer_button=0x7f020099;
        public static final int composer_button_normal=0x7f02009a;
        public static final int composer_button_pressed=0x7f02009b;
        public static final int composer_icn_plus=0x7f02009c;
        public static final int composer_icn_plus_normal=0x7f02009d;
        public static final int composer_icn_plus_pressed=0x7f02009e;
        public static final int ic_launcher=0x7f0200ba;
    }
    public static final class id {
        public static final int control_hint=0x7f0a0070;
        public static final int control_layout=0x7f0a006f;
        public static final int fullscreen=0x7f0a001f;
        public static final int item_layout=0x7f0a006e;
        public static final int left=0x7f0a001c;
        public static final int margin=0x7f0a001e;
        public static final int right=0x7f0a001d;
        public static final int selected_view=0x7f0a0020;
        public static final int slidingmenumain=0x7f0a00cb;
    }
    public static final class layout {
        public static final int arc_menu=0x7f030020;
        public static final int pathmenu=0x7f03003f;
        public static final int ray_menu=0x7f030043;
        public static final int slidingmenumain=0x7f03004a;
    }
    public static final class string {
        public static final int app_name=0x7f060066;
        public static final int no_network_connection_toast=0x7f060067;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090066;
        public static final int AppTheme=0x7f090067;
    }
    public static final class styleable {
        public static final int ArcLayout_childSize=2;
        public static final int ArcLayout_fromDegrees=0;
        public static final int ArcLayout_toDegrees=1;
        public static final int RayLayout_leftHolderWidth=0;
        public static final int SlidingMenu_behindOffset=3;
        public static final int SlidingMenu_behindScrollScale=5;
        public static final int SlidingMenu_behindWidth=4;
        public static final int SlidingMenu_fadeDegree=11;
        public static final int SlidingMenu_fadeEnabled=10;
        public static final int SlidingMenu_mode=0;
        public static final int SlidingMenu_selectorDrawable=13;
        public static final int SlidingMenu_selectorEnabled=12;
        public static final int SlidingMenu_shadowDrawable=8;
        public static final int SlidingMenu_shadowWidth=9;
        public static final int SlidingMenu_touchModeAbove=6;
        public static final int SlidingMenu_touchModeBehind=7;
        public static final int SlidingMenu_viewAbove=1;
        public static final int SlidingMenu_viewBehind=2;
        public static final int[] ArcLayout = {
            0x7f010074, 0x7f010075, 0x7f010076
        };
        public static final int[] RayLayout = {
            0x7f010077
        };
        public static final int[] SlidingMenu = {
            0x7f010078, 0x7f010079, 0x7f01007a, 0x7f01007b, 0x7f01007c, 0x7f01007d,
            0x7f01007e, 0x7f01007f, 0x7f010080, 0x7f010081, 0x7f010082, 0x7f010083, 0x7f010084, 0x7f010085
        };
    }
}
