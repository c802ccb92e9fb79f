/*
 * Holds process-wide values for the app: HTTP endpoints built from one base URL, JSON keys,
 * broadcast action names, the request-type codes that APIErrorAlert switches on, and mutable
 * static fields shared by every class that reads them. The URL fields are computed once, when the
 * class loads, from BASE_URL. isNetworkConnected asks the system connectivity service whether
 * there is an active network.
 */
package com.pelverel.pelverel_business.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.android.volley.RequestQueue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Constants {

	/**
	 * Being true makes PRINT_LOG false; both are compile-time constants, so any check on PRINT_LOG
	 * is fixed when the app is built.
	 */
	public static final boolean PRODUCTION = true;
	
	public static final boolean PRINT_LOG = !Constants.PRODUCTION;
	
	public static final String ANDROID = "android";
	
	/**
	 * Shared, mutable state that starts null; nothing in this class fills it.
	 */
	public static JSONArray checkList = null;
	
	public static final String FCM_MESSAGE = "pelverel.business.fcm_message" ;
	
	public static final String FCM_OWNER_MESSAGE = "pelverel.business.owner.fcm_message";
	
	// Broadcasts names

	public static final String BROADCAST_PUSHER_RETRY = "com.pelverel.pelverel.business.pusher.retry";

	/**
	 * Sender and receiver of a broadcast match only on the exact action string, so changing a
	 * value here changes both sides at once.
	 */
	public static final String BROADCAST_REQUEST_MECHANIC_CANCELLED = "com.pelverel.pelverel.business.req.cancelled.mechanic";

	public static final String BROADCAST_REQUEST_WORKSHOP_CANCELLED = "com.pelverel.pelverel.business.req.cancelled.workshop";
	
	public static final String BROADCAST_REQUEST_CANCELLED = "com.pelverel.pelverel.business.req.cancelled";

	public static final String BROADCAST_INVOICE_UPDATE = "com.pelverel.zaito.business.invoice_update";
	
	public static final String BROADCAST_EVENT = "com.pelverel.zaito.business.event";
	
	public static final String BROADCAST_EVENT_TIMEOUT = "com.pelverel.zaito.business.event.timeout";

	public static final String BROADCAST_ASSIGNED = "com.pelverel.zaito.business.event.assigned";
	
	public static final String BROADCAST_CONNECTIVITY = "com.pelverel.net.connectivity";
	
	/**
	 * Unlike the broadcast names above, these four are not final and can be reassigned at run
	 * time.
	 */
	public  static String PROVIDER_ONLINE_CHECK = "com.pelverel.business.online.check";
	
	public static String CHANNEL_SUBSCRIBED = "com.pelverel.business.pusher.channel";

	public static String EVENT_BIND = "com.pelverel.business.pusher.event";

	public static String INVOICE_BIND = "com.pelverel.business.pusher.invoice" ;
	
	// Constants for error response codes
	
	public static final int ERROR_LOGIN_API = 0 ;
	
	/**
	 * These ints are the reqType values that APIErrorAlert.handleErrorResponses switches on; each
	 * must stay distinct, because they are case labels in one switch and a duplicate label would
	 * not compile.
	 */
	public static final int ERROR_FORGOT_PASSWORD_API = 1 ;
	
	public static final int ERROR_LOGOUT_API = 2 ;
	
	public static final int ERROR_CHANGE_PASSWORD_API = 3 ;
	
	// API error codes

	public static final int ERROR_ACCEPT_REQ_API 	= 4;

	public static final int ERROR_CHECK_STATUS_API  = 5 ;
	
	public static final int ERROR_REQ_HISTORY_API   = 6 ;

	public static final int ERROR_GET_INVOICE_API   = 7 ;

	public static final int ERROR_CREATE_INVOICE_API = 8;
 
	public static final int ERROR_SERVICE_BASE_CHARGE_API = 9;
			
	public static final int ERROR_ACCEPT_CASH_API		= 10;

	public static final int ERROR_VERIFY_PAYMENT_API = 11 ;

	public static final int ERROR_ONLINE_PAYMENT_VERIFY_API = 12 ;
	
	public static final int ERROR_RESEND_OTP_API = 13 ;

	public static final int ERROR_REACHED_API = 14;

	public static final int ERROR_CANCEL_REQ_API = 15 ;

	public static final int ERROR_UPLOAD_IMAGE_API = 16 ;
	
	public static final int ERROR_GET_DISPUTE_API = 17 ;
	
	public static final int ERROR_POST_DISPUTE_API = 18 ;
	
	public static final int ERROR_GO_ONLINE_API  =19 ;
			
	public static final int ERROR_ASSIGN_REQ_API = 20 ;
	
	public static final int ERROR_RESUME_REQ_API = 21 ;
	
	/**
	 * -1 lies outside the range 0 to 21, so it matches no case in handleErrorResponses.
	 */
	public static final int ERROR_DEFAULT_APIS = -1 ;

	public static boolean sellable = true;

	public static String renderString="";

	/**
	 * Base URL for making all the web service calls
	 * 
	 * */

	public static String BASE_URL = setBaseUrl();

	/* API end points */

	public static String URL_LOGIN = BASE_URL + "provider/login";

	/**
	 * Static fields initialize in textual order, so these concatenations see BASE_URL already set;
	 * placed above it, they would read null and build strings such as nullprovider/logout. Their
	 * values are fixed at class load, and later assignments to BASE_URL do not change them.
	 */
	public static String URL_LOGOUT = BASE_URL + "provider/logout";

	public static String URL_FORGOT_PASSWORD = BASE_URL + "provider/forgotPassword" ;

	public static String URL_RESET_PASSWORD = BASE_URL + "provider/changePassword" ;

	public static String URL_REQUESTS = BASE_URL + "provider/requests" ;
	
	/**
	 * URL_GET_CHECKLIST, URL_ACCEPT_REQUEST, URL_INVOICE and URL_REACHED all hold the same string,
	 * BASE_URL + provider/requests/.
	 */
	public static  String URL_GET_CHECKLIST = BASE_URL + "provider/requests/";
		

	public static String URL_CHECK_ONLINE_STATUS = BASE_URL + "provider/status" ;

	public static String URL_GO_ONLINE = BASE_URL + "provider/status/online" ;

	public static String URL_GO_OFFLINE = BASE_URL + "provider/status/offline" ;
	
	public static String URL_ACCEPT_REQUEST =   BASE_URL + "provider/requests/";
	
	public static String URL_INVOICE  =  BASE_URL + "provider/requests/";
	
	public static String URL_BASE_CHARGE =  BASE_URL + "services/";

	public static String URL_REACHED =  BASE_URL + "provider/requests/";
	
	public static String URL_CHECK_ROUNTING = BASE_URL + "provider/routing";
	
	public static String ROUTE_TO_MECHANIC = BASE_URL + "provider/routing/mechanics";
	
	public static String ROUTE_TO_WORKSHOP = BASE_URL + "provider/routing/self";
	
	
	/**
	 * Although these fields are final, BASE_URL is not, so they are not compile-time constants;
	 * they are evaluated at class load with whatever value BASE_URL has then.
	 */
	public static final String UPLOAD_LOG_URL = BASE_URL + "provider/log" ;
	
	public static final String URL_PUSHER_SETTINGS = Constants.BASE_URL + "settings";
	
	public static final String URL_GET_MECHANICS = Constants.BASE_URL + "provider/workshop/mechanics";

	public static final String URL_PAST_REQUEST = Constants.BASE_URL + "provider/requests/past";
	
	public static final String URL_CURRENT_REQUEST = Constants.BASE_URL + "provider/requests/current";
	
	public static final String URL_NEW_REQUEST = Constants.BASE_URL + "provider/requests/new";
	
	public static final String URL_SCHEDULED_REQUEST = Constants.BASE_URL + "provider/requests/scheduled";

	// Keys for handling data through JSON objects

	public static final String STATUS = "status" ;

	public static final String MESSAGE = "message" ;

	public static final String RESPONSE = "response" ;

	public static final String URL = "url" ;

	public static final String ACTION   = "action" ;

	public static final String BODY = "request_body";

	public static final String SHORT_DESCRIPTION = "short_description";

	public static final String REGISTRATION_NUMBER = "registration_number";

	public static final String MAKE = "make";

	public static final String VEHICLE_MODEL = "vehicle_model";


	public static final String VEHICLE = "vehicle";

	public static final String MECHANIC = "mechanic";

	public static final String MOBILE_PREFIX = "mobile_prefix" ;

	public static final String MOBILE = "mobile" ;

	public static final String NAME = "name";

	public static final String SEGMENT = "segment";

	public static final String SERVICE = "service";

	public static final String CUSTOMER = "customer" ;

	public static final String  LATITUDE  = "latitude" ;

	public static final String  LONGITUDE  = "longitude" ;

	public static final String ID = "id" ;


	public static final String EMAIL = "email";

	public static final String MANUFACTURER = "manufacturer";

	public static final String OS = "os" ;

	public static final String VERSION = "version";

	public static final String LOCATION = "location";

	public static final String DEVICE_MODEL = "model";

	public static final String TTL = "ttl" ;

	public static final String PING = "ping" ;

	public static final String UNIX = "unix";

	public static final String DEVICE = "device" ;

	public static final String UID = "uid" ;

	public static final String TYPE = "type";

	public static final String CURRENT_REQUEST = "current_request";

	public static final String ICON_SMALL_URL = "icon_small_url";

	public static final String ICON_URL = "icon_url" ;

	public static final String CREATED_AT_UNIX = "created_at_unix";

	public static final String ADDRESS = "address";

	// Keys for finding array objects

	public static final String CREATED_AT = "created_at" ;

	public static final String ERRORS = "errors" ;

	public static final String updateDrawerMenu = "update_menu" ;

	public static final String popStack = "pop_stack" ;

	public static final String connectPusher = "connect_pusher" ;

	public static final String disconnectPusher = "disconnect_pusher" ;

	public static final String appUpdate = "update_app" ;

	public static final String displayView = "display_view" ;

	/**
	 * Starts null; no code in this class creates the queue.
	 */
	public static RequestQueue queue;

	public static String LATOREGULAR = "Lato-Regular.ttf" ;

	public static String LATOLIGHT   = "Lato-Light.ttf" ;

	public static List<JSONObject> othersList = new ArrayList<>();

	public static double invoiceAmount = 0.0 ;

	/**
	 * baseAmount and otherItemIndex start at -1; as an index, that value cannot name any position
	 * in a list.
	 */
	public static double baseAmount = -1 ;

	public static int otherItemIndex = -1 ;

	public static String PAYMENT_MODE ="";

	public static String  CurrentService= "";
	
	public static boolean ResendState = false ;
	
	public static String headerToken = "" ;
	
	/**
	 * A single Bundle shared by every class that uses this field, so entries written in one place
	 * stay visible to the next reader until they are removed.
	 */
	public static Bundle bundle = new Bundle();
	
	/**
	 * This method returns true if the device have an active network connection
	 * or false if there is no active network connection.
	 */
	
	public static boolean isNetworkConnected(Context context) {
		// Only the presence of active network info is tested: a null result gives false, and the
		// state of any returned network is not read.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		return cm.getActiveNetworkInfo() != null;
	}
	
	// Base URL for all the web service calls.
	
	public static String setBaseUrl(){
		// Reads the JVM system property pelverel.base_url and falls back to the default given here
		// when it is unset. It runs during static initialization, so the property must be set
		// before Constants is first used. The endpoints append paths without a leading slash, so
		// the value must end in one.
		return System.getProperty("pelverel.base_url", "https://app.provider-api.example/api/v1/");
	}
	
}
