/*
 * Callback pair through which WebServiceHttpClient delivers either a parsed result or an error
 * code and message.
 */
package com.norrodor.adverdriver.datalayer.service;

public interface WebServiceHttpClientProtocol {

	public void successResult(WebServiceHttpClient client, Object entityObject);

	public void errorResult(WebServiceHttpClient client, int errorCode,
			String message);

}
