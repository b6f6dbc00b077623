package com.jalrilin.kd.client.android;

public final class R
{
	private R( ) {}

	public static final class attr
	{
		private attr( ) {}
		public static int fullscreenBackgroundColor=0x7f0301f4;
		public static int fullscreenTextColor=0x7f0301f5;
	}
	public static final class color
	{
		private color( ) {}
		public static int black=0x7f050021;
		public static int black_overlay=0x7f050022;
		public static int ic_launcher_background=0x7f05006c;
		public static int light_blue_600=0x7f05006d;
		public static int light_blue_900=0x7f05006e;
		public static int light_blue_A200=0x7f05006f;
		public static int light_blue_A400=0x7f050070;
		public static int purple_200=0x7f050309;
		public static int purple_500=0x7f05030a;
		public static int purple_700=0x7f05030b;
		public static int teal_200=0x7f050318;
		public static int teal_700=0x7f050319;
		public static int white=0x7f05031c;
	}
	public static final class drawable
	{
		private drawable( ) {}
		public static int icon_512=0x7f0700ad;
	}
	public static final class mipmap
	{
		private mipmap( ) {}
		public static int ic_launcher=0x7f0d0000;
		public static int ic_launcher_foreground=0x7f0d0001;
		public static int ic_launcher_round=0x7f0d0002;
	}
	public static final class string
	{
		private string( ) {}
		public static int app_name=0x7f10001c;
		public static int dummy_button=0x7f100041;
		public static int dummy_content=0x7f100042;
	}
	public static final class style
	{
		private style( ) {}
		public static int ThemeOverlay_KingdomDraw_FullscreenContainer=0x7f110281;
		public static int Theme_KingdomDraw=0x7f110227;
		public static int Theme_KingdomDraw_Fullscreen=0x7f110228;
		public static int Widget_Theme_KingdomDraw_ActionBar_Fullscreen=0x7f11046a;
		public static int Widget_Theme_KingdomDraw_ButtonBar_Fullscreen=0x7f11046b;
	}
	public static final class styleable
	{
		private styleable( ) {}
		public static int[] FullscreenAttrs={ 0x7f0301f4 , 0x7f0301f5 };
		public static int FullscreenAttrs_fullscreenBackgroundColor=0;
		public static int FullscreenAttrs_fullscreenTextColor=1;
	}
}
