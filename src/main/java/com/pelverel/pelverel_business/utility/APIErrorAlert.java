/*
 * Turns a failed Volley request into a message for the user. handleErrorResponses picks a string
 * from the request type and, for a 4xx reply, from the HTTP status. When there is no 4xx status it
 * picks a string from the error's class instead, then passes the result to Utils' alertDialog. The
 * single shared instance and the static activity set by getInstance supply both the string
 * resources and the dialog's host, so getInstance must run before an error is handled.
 */
package com.pelverel.pelverel_business.utility;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.pelverel.pelverel_business.LogStore;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.common.LoginActivity;
import com.pelverel.pelverel_business.common.fragment.ForgotPasswordFragment;

/**
 *Class to handle all the errors received from the API. 
 */

public class APIErrorAlert {
	
	/**For accessing any method or variables from parent Activity.*/
	
	public static Activity mActivity;
	
	/**Make this class singleton*/
	
	public static APIErrorAlert instance = null;
	
	/**For logging error messages in case of error condition.*/
	
	LogStore logger;
	private String TAG = APIErrorAlert.class.getSimpleName();

	/**
	 * Overwrites mActivity on every call, even when the instance already exists, so the activity
	 * of the most recent caller is the one later used for strings and dialogs.
	 */
	public static APIErrorAlert getInstance(Activity activity){
		mActivity = activity;
		if(instance == null){
			instance = new APIErrorAlert();
		}
		return instance;
	}
	
	
	/**
	 * reqType should be one of the Constants.ERROR_* codes; a code with no case here, such as
	 * ERROR_LOGOUT_API, ends with the fallback message on a 4xx reply.
	 */
	public void handleErrorResponses(int reqType, VolleyError error) {
		// Stays -1 when the error carries no response data, and integer division makes -1 / 100
		// equal 0, so such errors skip the status switch and go to the error-class checks.
		int errorCode = -1;
		String errorMessage = "";
		try {

			// Check for the various API related errors

			NetworkResponse networkResponse = error.networkResponse;
			if ( networkResponse != null && networkResponse.data != null){
				// The status is later divided by 100 with integer division, so every status from
				// 400 to 499 gives 4: for example 404 / 100 is 4, while 500 / 100 is 5.
				errorCode = networkResponse.statusCode;
				
				LogStore.printLog(TAG, "e", "status code ::" + errorCode );		
				
			}

			/* Case for 4xx errors occurred due to some user triggered event */

			if(errorCode/100 == 4) {

				// Errors returned due to 4xx response codes from the server.

				switch(reqType){
				// A 401 sets the login error string; any other 4xx on login leaves the message
				// empty, so the generic fallback string is shown.
				case Constants.ERROR_LOGIN_API 	: switch(errorCode) {
				case 401 : errorMessage = mActivity.getResources().getString(R.string.error_login); 
				break;
					}
				
				// falls through: a 404 is passed on to the forgot password screen
				case Constants.ERROR_FORGOT_PASSWORD_API : 	switch(errorCode){
									
							case 404 : 
										// Only the fragment currently in R.id.fragment_container
										// is told, and only when it is a ForgotPasswordFragment; a
										// ClassCastException from the activity cast lands in the
										// catch below.
										Fragment fragment =  ((LoginActivity) mActivity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);

										if (fragment != null 
												&& fragment instanceof ForgotPasswordFragment)
										((ForgotPasswordFragment) fragment).errorMessage();

										break; 
							}
				
				break;
				case Constants.ERROR_CHANGE_PASSWORD_API : switch(errorCode){
				case 400 : errorMessage = mActivity.getResources().getString(R.string.change_password); break; 
			}
				
				break;

				case Constants.ERROR_ACCEPT_REQ_API 	: 	switch(errorCode){
							case 404 : errorMessage = mActivity.getResources().getString(R.string.request_accepted_already); break; 				
				
				}
				
				break;
				
				case Constants.ERROR_CREATE_INVOICE_API :  switch(errorCode){
							
							case 403 : errorMessage = mActivity.getResources().getString(R.string.already_generated); break; 
				
				}
				
				break;
				
				case Constants.ERROR_VERIFY_PAYMENT_API : switch ( errorCode ) {
						case 400: errorMessage = mActivity.getResources().getString(R.string.invalid_otp); break;
						case 410: errorMessage = mActivity.getResources().getString(R.string.error_expire_otp); break;
		  }
			break;
			
			case Constants.ERROR_ONLINE_PAYMENT_VERIFY_API:  	switch ( errorCode  ) {
						case 410: errorMessage = mActivity.getResources().getString(R.string.online_payment_not_done); break; 						
											
			}
				
				break;
			
			case Constants.ERROR_GO_ONLINE_API: // error to be shown
											 switch ( errorCode ) {
											 case 403 : errorMessage = mActivity.getResources().getString(R.string.already_online) ; break;
			                                                     
											 
			}
			
			break;
			
			case Constants.ERROR_CANCEL_REQ_API:
														// Has no status cases, so every 4xx on a cancel
														// request ends with the fallback string.
														switch(errorCode){
															
									
															
						}
			
			break;
		
						case Constants.ERROR_RESUME_REQ_API: 
											switch(errorCode){
													case 403 : errorMessage = "Can not resume request: You can only start this request once your current request is complete.";  break;
													case 404: errorMessage = "Either this request has expired or is not available anymore.";  break;	
											
											}
						
						break;
		
	
		
			case Constants.ERROR_ASSIGN_REQ_API: 
						
											switch(errorCode){
													case 403 :  errorMessage = "Request can't not be assigned: You cannot assign this request to a mechanic. Either this request has expired or some other mechanic has accepted this request.";  break;
													case 404: errorMessage = "You cannot re-asign this request to a mechanic. Either this request has expired or is not available anymore.";  break;
											
						}
			
			break;
			
		  }
		}
			
			// Error from no network connectivity or time out errors
		
			
		else if(error instanceof NetworkError){
			// Reached only when there was no 4xx status; the first matching class in this chain
			// sets the message, and the branches left empty keep it blank.
			errorMessage = mActivity.getResources().getString(R.string.time_out_error);	
		
		}  else if(error instanceof ServerError){
			errorMessage = mActivity.getResources().getString(R.string.server_error);		
		} else if(error instanceof AuthFailureError) {
			
		} else if(error instanceof ParseError) {
			
		} else if(error instanceof NoConnectionError) {
			
		} else if(error instanceof TimeoutError) {
			errorMessage = mActivity.getResources().getString(R.string.time_out_error);		
		}
			
		}catch (Exception e) {
			// Any exception here, such as one from a null error or from the activity cast, only
			// prints a trace, and the message then goes through the fallback below.
			e.printStackTrace();
		}
		
		// if nothing to show show some network error.
		
		if(errorMessage.equals("")){
			// Unmatched 4xx statuses and the empty error-class branches both end here; this line
			// runs outside the try, so mActivity must be set.
			errorMessage = mActivity.getResources().getString(R.string.time_out_error);
		}
		// no alert for forgot password requests.
		
		if(reqType != Constants.ERROR_FORGOT_PASSWORD_API){
				// Forgot-password errors get no dialog; their only feedback is the fragment call
				// above on a 404.
				Utils.getInstance(mActivity).alertDialog(mActivity, "", errorMessage);
		}
		
		}
}
