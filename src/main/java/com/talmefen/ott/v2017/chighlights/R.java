package com.talmefen.ott.v2017.chighlights;

public final class R {
	public static final class anim {
		public static final int frame = 2130968576;
		public static final int slide_left_in = 2130968577;
		public static final int slide_left_out = 2130968578;
		public static final int slide_right_in = 2130968579;
		public static final int slide_right_out = 2130968580;
		
		public static final int webview_start = 2130968581;
	}

	public static final class attr {
	}

	public static final class drawable {
		public static final int aimation_list = 2130837504;
		public static final int alert_0 = 2130837505;
		public static final int alert_1 = 2130837506;
		public static final int android_default_icon = 2130837507;
		public static final int app = 2130837508;
		public static final int app_default = 2130837509;
		public static final int bg = 2130837510;
		public static final int bj = 2130837511;
		public static final int bt_pop_dlg = 2130837512;
		public static final int chighlightlogo = 2130837513;
		public static final int ejason = 2130837514;
		public static final int frame01 = 2130837515;
		public static final int frame02 = 2130837516;
		public static final int frame03 = 2130837517;
		public static final int frame04 = 2130837518;
		public static final int frame05 = 2130837519;
		public static final int frame06 = 2130837520;
		public static final int frame07 = 2130837521;
		public static final int frame08 = 2130837522;
		public static final int frame09 = 2130837523;
		public static final int frame10 = 2130837524;
		public static final int frame11 = 2130837525;
		public static final int frame12 = 2130837526;
		public static final int frame13 = 2130837527;
		public static final int frame14 = 2130837528;
		public static final int frame15 = 2130837529;
		public static final int frame16 = 2130837530;
		public static final int frame17 = 2130837531;
		public static final int frame18 = 2130837532;
		public static final int frame19 = 2130837533;
		public static final int frame20 = 2130837534;
		public static final int frame21 = 2130837535;
		public static final int frame22 = 2130837536;
		public static final int frame23 = 2130837537;
		public static final int frame24 = 2130837538;
		public static final int grid2bg = 2130837539;
		public static final int grid2normalbg = 2130837540;
		public static final int grid2scrollbg = 2130837541;
		public static final int grid2scrollthumb = 2130837542;
		public static final int grid2selbg = 2130837543;
		public static final int ic_alert = 2130837544;
		public static final int ic_launcher = 2130837545;
		public static final int ilistbgkandy = 2130837546;
		public static final int ilistdarkitembg = 2130837547;
		public static final int ilistutvitemselector = 2130837548;
		public static final int ilistutvitemselector2 = 2130837549;
		public static final int itembg = 2130837550;
		public static final int itembgact = 2130837551;
		public static final int itembgf = 2130837552;
		public static final int itemdarkbg = 2130837553;
		public static final int itemdarkbgf = 2130837554;
		public static final int itemselector = 2130837555;
		public static final int itemutvbg = 2130837556;
		public static final int itemutvbg2 = 2130837557;
		public static final int itemutvbgf = 2130837558;
		public static final int itemutvbgf2 = 2130837559;
		public static final int joytva = 2130837560;
		public static final int leotvpro = 2130837561;
		public static final int list2bg = 2130837562;
		public static final int list2itembgf = 2130837563;
		public static final int list2itemselected = 2130837564;
		public static final int list2itemselected1 = 2130837565;
		public static final int list3actbg = 2130837566;
		public static final int list3bg = 2130837567;
		public static final int list3itembg = 2130837568;
		public static final int list4bg = 2130837569;
		public static final int list4itembg = 2130837570;
		public static final int list4itembgf = 2130837571;
		public static final int list5actbg = 2130837572;
		public static final int list5bg = 2130837573;
		public static final int list5bgnormal = 2130837574;
		public static final int list5bgtrans = 2130837575;
		public static final int list6bg = 2130837576;
		public static final int listitembg = 2130837577;
		public static final int logo = 2130837578;
		public static final int logo_talmefen = 2130837579;
		public static final int shadow_bottom_center = 2130837580;
		public static final int smarttv = 2130837581;
		public static final int t_top = 2130837582;
		public static final int top = 2130837583;
		public static final int transbg = 2130837584;
		public static final int transbga = 2130837585;
	}
	
	public static final class id {
		public static final int LinearLayout1 = 2131230757;
		public static final int RelativeLayout1 = 2131230756;
		public static final int animationIV = 2131230720;
		public static final int bt_cancel = 2131230761;
		public static final int demo_login = 2131230724;
		public static final int demo_url_loading = 2131230723;
		public static final int horizontalScrollView1 = 2131230763;
		public static final int horizontalScrollView2 = 2131230766;
		public static final int imageView1 = 2131230758;
		public static final int imgview = 2131230745;
		public static final int lint = 2131230762;
		public static final int lint2 = 2131230765;
		public static final int mytview = 2131230764;
		public static final int mytview2 = 2131230767;
		public static final int test_login = 2131230722;
		public static final int test_url_loading = 2131230721;
		public static final int txt_content = 2131230760;
		public static final int txt_timer = 2131230768;
		public static final int txt_title = 2131230759;
		public static final int grid2_image = 2131230725;
		public static final int grid2_flag = 2131230726;
		public static final int grid2_flag2 = 2131230727;
		public static final int grid2_flag3 = 2131230728;
		public static final int grid2_title = 2131230729;
		public static final int item_image = 2131230730;
		public static final int item_lock = 2131230731;
		public static final int item_fav = 2131230732;
		public static final int item_ts = 2131230733;
		public static final int item_title = 2131230734;
		public static final int itemtitle = 2131230735;
		public static final int itemlogo = 2131230736;
		public static final int itemlogobg = 2131230737;
		public static final int itemnum = 2131230738;
		public static final int itemtitle2 = 2131230739;
		public static final int itemflag = 2131230740;
		public static final int itemlogo2 = 2131230741;
		public static final int itemutv2title = 2131230742;
		public static final int itemutv2logoleft = 2131230743;
		public static final int itemutv2logoright = 2131230744;
		public static final int item3title = 2131230746;
		public static final int item3logo = 2131230747;
		public static final int item4title = 2131230748;
		public static final int item4logo = 2131230749;
		public static final int item5title = 2131230750;
		public static final int item5logo = 2131230751;
		public static final int itemtitle6 = 2131230752;
		public static final int itemlogo6 = 2131230753;
		public static final int itemts6 = 2131230754;
		public static final int main = 2131230755;
		public static final int video_loading = 2131230770;
		public static final int welcome_loading = 2131230769;
	}

	public static final class layout {
		public static final int activity_main = 2130903040;
		public static final int anima = 2130903041;
		public static final int custom_main = 2130903042;
		public static final int grid2bg = 2130903043;
		public static final int grid2itembak = 2130903045;
		public static final int grid2normalbg = 2130903046;
		public static final int grid2scrollbg = 2130903047;
		public static final int grid2scrollthumb = 2130903048;
		public static final int grid2selbg = 2130903049;
		public static final int griditem2 = 2130903052;
		public static final int gridview = 2130903055;
		public static final int ilist3colitem = 2130903057;
		public static final int ilistitem_px = 2130903061;
		public static final int imageview = 2130903065;
		public static final int pop_notice1 = 2130903073;
		public static final int pop_notice1_1 = 2130903074;
		public static final int pop_notice2 = 2130903075;
		public static final int pop_notice2_2 = 2130903076;
		public static final int grid2view = 2130903050;
		public static final int list5item = 2130903069;
		public static final int grid2item = 2130903044;
		public static final int griditem = 2130903051;
		public static final int ilist0item = 2130903056;
		public static final int ilistdarkitem = 2130903058;
		public static final int ilistitem = 2130903059;
		public static final int ilistitem2 = 2130903060;
		public static final int ilistutvitem = 2130903063;
		public static final int list2item = 2130903066;
		public static final int list3item = 2130903067;
		public static final int list4item = 2130903068;
		public static final int list5itemn = 2130903070;
		public static final int list6item = 2130903071;
		public static final int ilistitemkandy = 2130903062;
		public static final int ilistutvitem2 = 2130903064;
		public static final int griditembase = 2130903053;
		public static final int main = 2130903072;
		public static final int griditemmovielist = 2130903054;
		public static final int welcome_video = 2130903078;
		public static final int welcome = 2130903077;
	}

	public static final class string {
		public static final int app_name = 2131099655;
		public static final int capp_name = 2131099670;
		public static final int get_cycle = 2131099654;
		public static final int lib_name = 2131099648;
		public static final int notice_duration = 2131099652;
		public static final int notice_interval = 2131099653;
		public static final int ok = 2131099649;
		public static final int runting_param = 2131099651;
		public static final int server_url = 2131099656;
		public static final int setting_url = 2131099657;
		public static final int str_test = 2131099650;
		public static final int market_url = 2131099658;
		public static final int localapp_url = 2131099659;
		public static final int dialogtitle = 2131099660;
		public static final int license_prompt_title = 2131099661;
		public static final int license_prompt_msg = 2131099662;
		public static final int confirm_exit = 2131099663;
		public static final int confirm_clean = 2131099664;
		public static final int clean = 2131099665;
		public static final int about = 2131099666;
		public static final int downloadfail1 = 2131099667;
		public static final int downloadfail2 = 2131099668;
		public static final int downloadfail3 = 2131099669;
		
	}
	public static final class style {
		public static final int AppBaseTheme = 2131165184;
		public static final int AppTheme = 2131165185;
	}
	public static final class xml {
		public static final int settings = 2131034112;
	}
}
