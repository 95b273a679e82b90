/*
 * Integer status codes the server puts in a reply's "code" field. SUCCESS (0) marks a good reply,
 * and every other value is an error. WebServiceHttpClient compares replies against SUCCESS, and it
 * broadcasts AUTH_TOKEN_INVALID and USER_IS_BLOCKING app-wide. The other codes reach callers as
 * errorResult codes.
 */
package com.norrodor.adverdriver.datalayer.service;

public class ErrorCodes {
	public static final int SUCCESS 					= 0;
	public static final int INTERNAL_ERROR 				= 1;
	public static final int INVALID_REQUEST 			= 2;
	public static final int VALIDATOR_ERROR 			= 3;
	public static final int WRONG_VERIFY_CODE 			= 4;
	public static final int LIMIT_WRONG_VERIFY_CODE 	= 5;
	public static final int ALREADY_VERIFY 				= 6;
	public static final int AUTH_TOKEN_INVALID          = 7;
    public static final int PHONE_ALREADY_EXIST         = 8;
    public static final int ACCEPT_CAMPAIGN_NO_READY_TO_ACCEPT = 9;
    public static final int SESSION_BAD                 = 10;
    public static final int ACCEPT_CAMPAIGN_INTERSECT_RANGE_DATE_WITH_ANOTHER = 11;
    public static final int CAMPAIGN_NO_ACTIVE          = 12;
    public static final int USER_IS_BLOCKING            = 13;
    public static final int OVER_LIMIT_SEND_SMS_PER_DAY = 14;
    public static final int WAIT_PHOTO                  = 15;
    public static final int ILLEGAL_GPS         = 16;
}
