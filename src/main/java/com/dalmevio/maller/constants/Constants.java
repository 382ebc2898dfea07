/*
 * Shared string constants: server endpoint addresses, a broadcast name, an action name built from
 * the package name, status code strings and an HTML page template.
 */
package com.dalmevio.maller.constants;

public class Constants {

	/**
	 * The package of this class plus a dot, for example "com.dalmevio.maller.constants.", used as
	 * a prefix so action names stay unique to the app.
	 */
	public static final String BASE = Constants.class.getPackage().getName()
			.concat(".");

	public static final String API_ADD_COMMENT_URL = "https://api.shop.example/create/comment/";
	public static final String API_URL = "http://api.shop.example/func/";
	public static final String API_GET_JOURNAL_REGIONS = "http://api.shop.example/list/journal_regions/";
	public static final String API_GET_IMAGE_URL = "http://shop.example/photo/";
	public static final String API_GET_COUNTRIES = "http://api.shop.example/list/countries/";
	public static final String API_CREATE_EMAIL = "http://api.shop.example/create/email/";
	public static final String API_CONFIRM_URL = "http://shop.example/confirm/";
	public static final String API_CLEAR_URL = "http://api.shop.example/";
	public static final String API_SEARCH_URL = "http://api.shop.example/search/";
	public static final String API_URL_ME = "http://api.shop.example/me/";
	public static final String UPLOAD_IMAGE_URL = "http://shop.example/upload/photo/";
	/**
	 * Template with one %s slot; BaseDataObject fills it with an object id through String.format
	 * to address that single object.
	 */
	public static final String API_URL_ID = "https://api.shop.example/%s/";
	public static final String DOWNLOAD_IMAGE_ID = "http://shop.example/photo/%s/";

	public static final String MAIN_ACTIVITY_JOURNALS_BROADCAST = "mainActivityJournalsBroadcast";
	
	public static final String IMAGE_LOADED_OPERATION_MAIN = BASE + "imageLoadedOperationMain"; 
	
	public static final String STATUS_OK = "200";
	public static final String STATUS_ERROR = "500";
	
	/**
	 * Format template: String.format puts the body markup into %s and turns %% into a single %, so
	 * images get width 100%.
	 */
	public static final String HTML = "<html><head><meta name='viewport' content='width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;'/><style> img {width:100%%!important; height: auto!important;} body {font-family:\"Open Sans\";font-size:13pt} </style></head> <body>%s</body></html>";


}
