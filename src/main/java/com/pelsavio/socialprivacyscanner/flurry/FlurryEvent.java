/*
 * String names for analytics events and page views, grouped as page visits, button clicks, the
 * first-login funnel, menu items and the selected privacy setting. Most constants hold a value
 * equal to their own name. INSTALL_EVENT and SELECTED_PRIVACY_SETTING_KEY are the exceptions.
 */
package com.pelsavio.socialprivacyscanner.flurry;

public class FlurryEvent {

	// Flurry (Analytic) Constants
	public static final String INSTALL_EVENT = "InstallEvent"; 
	public static final String PAGE_PRIVACY_SCAN_ACTIVTIY = "PAGE_PRIVACY_SCAN_ACTIVTIY"; 
	public static final String PAGE_MAIN_ACTIVTIY = "PAGE_MAIN_ACTIVTIY"; 
	public static final String PAGE_APP_STORE_WEBVIEW_ACTIVTIY = "PAGE_APP_STORE_WEBVIEW_ACTIVTIY"; 
	public static final String PAGE_ABOUT_ACTIVTIY = "PAGE_ABOUT_ACTIVTIY";   
	
	public static final String CLICK_RECOMMEND_BUTTON = "CLICK_RECOMMEND_BUTTON"; 
	public static final String CLICK_PROMOTION_BUTTON = "CLICK_PROMOTION_BUTTON"; 
	public static final String CLICK_RESCAN_BUTTON = "CLICK_RESCAN_BUTTON";   
	public static final String CLICK_SIGN_IN_BUTTON = "CLICK_SIGN_IN_BUTTON";  
	public static final String CLICK_SIGN_OUT_BUTTON = "CLICK_SIGN_OUT_BUTTON"; 
	
	public static final String FUNNEL_FIRST_TIME_LOGIN = "FUNNEL_FIRST_TIME_LOGIN";    
	public static final String FUNNEL_BACK_PRESSED_ON_FIRST_TIME_LOGIN = "FUNNEL_BACK_PRESSED_ON_FIRST_TIME_LOGIN"; 
	/**
	 * Split over two lines only because of its length; the value still equals the constant name.
	 */
	public static final String FUNNEL_BACK_PRESSED_ON_FIRST_TIME_LOGIN_IN_WELCOME_PAGE 
		= "FUNNEL_BACK_PRESSED_ON_FIRST_TIME_LOGIN_IN_WELCOME_PAGE"; 
	
	public static final String CLICK_MOREAPP_MENU_ITEM = "CLICK_MOREAPP_MENU_ITEM";
	public static final String CLICK_RATE_MENU_ITEM = "CLICK_RATE_MENU_ITEM";
	public static final String CLICK_SHARE_MENU_ITEM = "CLICK_SHARE_MENU_ITEM";
	public static final String CLICK_ABOUT_MENU_ITEM = "CLICK_ABOUT_MENU_ITEM";
	public static final String CLICK_ACCOUNT_INFO_MENU_ITEM = "CLICK_ACCOUNT_INFO_MENU_ITEM";   

	public static final String SELECTED_PRIVACY_SETTING = "SELECTED_PRIVACY_SETTING"; 
	/**
	 * The value "PRIVACY_CONCERN" differs from the constant name, so search for the value when
	 * tracing where it is recorded.
	 */
	public static final String SELECTED_PRIVACY_SETTING_KEY = "PRIVACY_CONCERN"; 
	

}
