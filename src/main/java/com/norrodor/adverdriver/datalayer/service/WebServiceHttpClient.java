/*
 * Base client for a JSON web API on Android. Callers collect request fields in a shared JSON
 * object and then start or push an action. The request POSTs those fields, plus auth token, device
 * uuid and a hashed key, as one "data" parameter to the resource-configured API URL. Replies
 * return through notifySuccess or notifyError and are split by their "code" field into Gson-built
 * entity objects or errors. They are handed to the current WebServiceHttpClientProtocol through
 * runCodeInUIThread. paramLock guards the request fields and protocolLock guards the callback, so
 * clearing the protocol stops later deliveries.
 */
package com.norrodor.adverdriver.datalayer.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.datalayer.User;
import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.http.AndroidHttpClient;
import com.norrodor.adverdriver.datalayer.http.AsyncHttpClientProtocol;
import com.norrodor.adverdriver.datalayer.http.DeviceUuidFactory;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebServiceHttpClient extends AndroidHttpClient {
	
	/**
	 * Action of the local broadcast sent when the server reports an invalid auth token or a
	 * blocked user; receivers read the "code" and "message" extras.
	 */
	public static String BROADCAST_ERROR_NOTIFY_ACTION = "com.norrodor.adverdriver.datalayer.service.customNotifyApiError";

    /**
     * Code passed to errorResult for failures with no server code: network errors and replies that
     * cannot be parsed or lack expected fields. It is negative, so it cannot clash with ErrorCodes
     * values.
     */
    public static final int ERROR_CODE_IO_EXCEPTION = -1;
	
	protected WebServiceHttpClientProtocol protocol;
	final Object paramLock = new Object();
	final Object protocolLock = new Object();
	protected String urlWebService = null;
	protected String SECRET_KEY = null;
	
	private JSONObject lastResultsInErrorResponse;
	private boolean isCleanRequest = false;

	
	/**
	 * Fields for the next request, guarded by paramLock. They are not emptied after sending, so
	 * keys carry over to later requests unless removed or replaced.
	 */
	JSONObject dataParams = new JSONObject();
	
	boolean enablePHPLog = true;

	/**
	 * The base URL and the key hashed by secretKey both come from string resources, not from
	 * callers.
	 */
	public WebServiceHttpClient(Context context){
		super(context);
		this.context = context; 
		this.mThis = this;
		this.urlWebService=context.getResources().getString(R.string.apiUrl);
		this.SECRET_KEY = context.getResources().getString(R.string.secretKey);;
	

	}
	
	/**
	 * Maps the reply's action name to the entity class Gson should build; a null class makes
	 * toResponseObject return null.
	 */
	protected abstract Class<? extends EntityObject> getResponseClass(String action);

	
	public void setDataParams(JSONObject dataParam)
	{
		synchronized (paramLock) {
			this.dataParams = dataParam;
		}
	}
	
	public void addDataParam(String key, JSONArray value) {
		try {
			synchronized (paramLock) {
				dataParams.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addDataParam(String key, Object value) {
		try {
			synchronized (paramLock) {
				dataParams.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addDataParam(String key, JSONObject value) {
		try {
			synchronized (paramLock) {
				dataParams.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Copies every key of listParams into the request fields, overwriting keys already present.
	 */
	public void addDataManyParams(JSONObject listParams) {
		try {
			synchronized (paramLock)
			{
				Iterator<?> keys = listParams.keys();

				while(keys.hasNext() ) {
					String currentKey = keys.next().toString();
					dataParams.put(currentKey, listParams.get(currentKey));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	public void removeParam(String key) {
		synchronized (paramLock) {
			dataParams.remove(key);
		}
	}
	
	/**
	 * The action name is appended directly to the base URL with no separator added.
	 */
	protected void push(String action) {
		this.start(this.urlWebService+action, "POST",0,null);
	}
	protected void pushDelay(String action,int delay) {
		this.start(this.urlWebService+action, "POST",delay,null);
	}
	
	/**
	 * Clearing the protocol first means callbacks still queued find it null and do nothing.
	 */
	@Override
	public boolean close() {
		setProtocol(null);
		return super.close();
	}
	

	/**
	 * Subclasses return false to leave the "user" token out of the request.
	 */
	protected boolean isNeedAuthToken() {
		return true;
	}
	
	/**
	 * The callback is set before sending, so the reply cannot arrive with no protocol set.
	 */
	public void start(String apiMethod, WebServiceHttpClientProtocol protocol) {
		Log.d("METHOD_CALLED", apiMethod);
		setProtocol(protocol);
		push(apiMethod);
	}
	
	/**
	 * Unless isCleanRequest is set, rebuilds the body under paramLock in a fixed order: auth
	 * token, device uuid, a freshly computed secret, then everything wrapped into the single
	 * "data" parameter. Clean requests skip this and send the params as they stand.
	 */
	@Override
	protected void start(String url, String method,int delay, AsyncHttpClientProtocol protocol) {
		if (!isCleanRequest) {
			synchronized (paramLock) {
				if (isNeedAuthToken()) {
					User user = new User();
                    JSONObject authToken = user.getAuthToken(context);
                    // With no token, no "user" field is added, and any "user" left from an earlier
                    // request stays.
                    if (authToken != null) {
                        addDataParam("user", authToken);
                    }
				}

				addDataParam("device_uuid", DeviceUuidFactory.getInstance(context).getDeviceUuid().toString());
				
                try {
                    dataParams.remove("secret");
					addDataParam("secret", secretKey());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                // all collected params are sent as a single JSON "data" field
                clearParams();
				addParam("data", dataParams.toString());
			}
		}
		super.start(url, method,delay, protocol);
	}

	@Override
	protected void notifyError(IOException ex) {
		super.notifyError(ex);
		Log.e("HTTP_ERROR", ex.toString());
		_throw(new IOException("\u041f\u0440\u0438 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0438 \u043a \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443 \u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043a \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443."));
	}
	
	protected void setEnablePHPLog(boolean enablePHPLog) {
		this.enablePHPLog = enablePHPLog;
	}
	
	/**
	 * Subclasses return true when a success reply's "results" is a JSON array to turn into an
	 * entity array.
	 */
	protected boolean isArrayResponse() {
		return false;
	}

	/**
	 * A success reply (code 0) carries "action" and an optional "results". Any other code carries
	 * "message", and optionally "results" and "trace".
	 */
	@Override
	protected void notifySuccess(String response) {
		super.notifySuccess(response);

		JSONObject jo = null;
		try {
			jo = new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
			// Rethrowing with the raw reply as the message makes that text the error message
			// delivered with code -1.
			try {
				throw new JSONException(response);
			} catch (JSONException e1) {
				_throw(e1);
				return;
			}
		}
		try {
			int code = jo.getInt("code");
			if(code == ErrorCodes.SUCCESS){
				String action = jo.getString("action");
				JSONObject resultObj = null;
				if (jo.has("results") && !jo.isNull("results")) {
					resultObj = jo.optJSONObject("results");
				}

				// An object result wins even when isArrayResponse is true; the array path runs
				// only when "results" is not an object.
				if (resultObj != null) {
					_success(toResponseObject(resultObj, getResponseClass(action)));
				} else if (isArrayResponse()) {
					JSONArray results = jo.optJSONArray("results");
					if (results != null) {
						// Array.newInstance creates an array of the concrete entity class. For
						// example, two results for class X yield an X[2] filled element by
						// element, so the protocol can cast it to that array type.
						EntityObject[] resultsArray = (EntityObject[]) Array.newInstance(getResponseClass(action), results.length());
						for (int i = 0; i < results.length(); i++) {
							resultsArray[i] = toResponseObject(results.getJSONObject(i), getResponseClass(action));
						}
						_success(resultsArray);
					} else {
						_success(null);
					}
				} else {
					_success(null);
				}
			}else{
				String message = jo.getString("message");

                // Only these two codes are broadcast, so app-wide listeners can react to a lost
                // session or a block apart from the request's own callback.
                if (code == ErrorCodes.AUTH_TOKEN_INVALID || code == ErrorCodes.USER_IS_BLOCKING) {
                    Intent i = new Intent(BROADCAST_ERROR_NOTIFY_ACTION);
                    i.putExtra("code", code);
                    i.putExtra("message", message);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                }
				
				// Kept for getLastResultsInErrorResponse; not reset when a reply has no results
				// object (none, null or an array such as a list of validation errors).
				if (jo.optJSONObject("results") != null) {
					JSONObject results = jo.getJSONObject("results");
					saveResults(results);
				}
				if (enablePHPLog) {
	                String trace = jo.optString("trace");
	                Log.e("PHP_ERROR", "["+code+"] "+message);
	                if (!TextUtils.isEmpty(trace)) {
	                	Log.e("PHP_ERROR", trace);
	                }
				}
                _error(code, message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			_throw(e);
		}
	}

	private void saveResults(JSONObject results) {
		lastResultsInErrorResponse = results;
	}
	public JSONObject getLastResultsInErrorResponse() {
		return lastResultsInErrorResponse;
	}

	/**
	 * _throw, _error and _success each read protocol under protocolLock when their task runs, not
	 * when the reply arrived. The callback in place at that moment receives the result, and a null
	 * protocol drops it.
	 */
	protected void _throw(final Exception exception){
		runCodeInUIThread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (protocolLock) {
					if(protocol != null){
						protocol.errorResult(WebServiceHttpClient.this, ERROR_CODE_IO_EXCEPTION, exception.getMessage());
					}
				}
				
			}
		});
	}
	
	/**
	 * The message is prefixed with its code: code 12 with message "x" is delivered as "[CODE: 12]
	 * x".
	 */
	protected void _error(final int errorCode,final String message){
		runCodeInUIThread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (protocolLock) {
					if(protocol != null){
						protocol.errorResult(WebServiceHttpClient.this, errorCode, "[CODE: "+errorCode+"] "+message);
					}
				}
				
			}
		});
	}
	
	protected void _success(final Object entityObject){
		runCodeInUIThread(new Runnable() {
			@Override
			public void run() {
				synchronized (protocolLock) {
					if(protocol != null){
						protocol.successResult(WebServiceHttpClient.this, entityObject);
					}
				}
			}
		});
		
	}
	
	public void setProtocol(WebServiceHttpClientProtocol protocol) {
		synchronized (protocolLock) {
			this.protocol = protocol;
		}
	}


	/**
	 * Gson fills a new instance of classResponse from the JSON text.
	 */
	public EntityObject toResponseObject (JSONObject response, Class<? extends EntityObject> classResponse){
		Log.d("VERIFY_PHONE_DEBUG", "json repsonse "+response);
		EntityObject resultObject = null;
		if (classResponse != null) {
			Gson gson= new Gson();
			resultObject = gson.fromJson(response.toString(), classResponse);
			Log.d("VERIFY_PHONE_DEBUG", "json repsonse parsed "+resultObject);

		}
		return resultObject;
	}

    /**
     * The hash input is the resource key with "_NULL" appended, so the value is the same on every
     * request for a given key.
     */
    protected String secretKey() throws JSONException, UnsupportedEncodingException, NoSuchAlgorithmException{
        String hashKey= SECRET_KEY+"_NULL";
        return sha256(hashKey);
    }

    /**
     * Each digest byte is masked to 0..255 and written as two lowercase hex digits, with a leading
     * 0 when needed. Byte -1 becomes 0xFF, "ff", and byte 10 becomes "a", padded to "0a". The
     * 32-byte digest gives 64 characters.
     */
    public String sha256(String imput) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(imput.getBytes(getEncoding()));
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte aDigest : digest) {
            String s = Integer.toHexString(aDigest & 0xFF);
            if (s.length() == 1) {
                sb.append(0);
            }

            sb.append(s);
        }
        return sb.toString();
    }

	/**
	 * When true, start sends without adding the token, device uuid, secret or "data" wrapper.
	 */
	public void setCleanRequest(boolean isCleanRequest) {
		this.isCleanRequest = isCleanRequest;
	}
}
