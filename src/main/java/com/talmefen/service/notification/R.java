package com.talmefen.service.notification;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int frame=0x7f040000;
        public static final int slide_left_in=0x7f040001;
        public static final int slide_left_out=0x7f040002;
        public static final int slide_right_in=0x7f040003;
        public static final int slide_right_out=0x7f040004;
        public static final int webview_start=0x7f040005;
    }
    public static final class drawable {
        public static final int aimation_list=0x7f020000;
        public static final int alert_0=0x7f020001;
        public static final int alert_1=0x7f020002;
        public static final int android_default_icon=0x7f020003;
        public static final int app=0x7f020004;
        public static final int app_default=0x7f020005;
        public static final int bg=0x7f020006;
        public static final int bj=0x7f020007;
        public static final int bt_pop_dlg=0x7f020008;
        public static final int frame01=0x7f02000b;
        public static final int frame02=0x7f02000c;
        public static final int frame03=0x7f02000d;
        public static final int frame04=0x7f02000e;
        public static final int frame05=0x7f02000f;
        public static final int frame06=0x7f020010;
        public static final int frame07=0x7f020011;
        public static final int frame08=0x7f020012;
        public static final int frame09=0x7f020013;
        public static final int frame10=0x7f020014;
        public static final int frame11=0x7f020015;
        public static final int frame12=0x7f020016;
        public static final int frame13=0x7f020017;
        public static final int frame14=0x7f020018;
        public static final int frame15=0x7f020019;
        public static final int frame16=0x7f02001a;
        public static final int frame17=0x7f02001b;
        public static final int frame18=0x7f02001c;
        public static final int frame19=0x7f02001d;
        public static final int frame20=0x7f02001e;
        public static final int frame21=0x7f02001f;
        public static final int frame22=0x7f020020;
        public static final int frame23=0x7f020021;
        public static final int frame24=0x7f020022;
        public static final int ic_alert=0x7f020028;
        public static final int ic_launcher=0x7f020029;
        public static final int logo=0x7f02004a;
        public static final int shadow_bottom_center=0x7f02004c;
        public static final int t_top=0x7f02004e;
        public static final int top=0x7f02004f;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f080025;
        public static final int RelativeLayout1=0x7f080024;
        public static final int animationIV=0x7f080000;
        public static final int bt_cancel=0x7f080029;
        public static final int horizontalScrollView1=0x7f08002b;
        public static final int horizontalScrollView2=0x7f08002e;
        public static final int imageView1=0x7f080026;
        public static final int lint=0x7f08002a;
        public static final int lint2=0x7f08002d;
        public static final int mytview=0x7f08002c;
        public static final int mytview2=0x7f08002f;
        public static final int txt_content=0x7f080028;
        public static final int txt_timer=0x7f080030;
        public static final int txt_title=0x7f080027;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int anima=0x7f030001;
        public static final int pop_notice1=0x7f030021;
        public static final int pop_notice1_1=0x7f030022;
        public static final int pop_notice2=0x7f030023;
        public static final int pop_notice2_2=0x7f030024;
    }
    public static final class string {
        public static final int get_cycle=0x7f060006;
        public static final int notice_duration=0x7f060004;
        public static final int notice_interval=0x7f060005;
        public static final int ok=0x7f060001;
        public static final int runting_param=0x7f060003;
        public static final int str_test=0x7f060002;
    }
    public static final class xml {
        public static final int settings=0x7f050000;
    }
}
