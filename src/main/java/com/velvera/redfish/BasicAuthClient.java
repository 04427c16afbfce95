/*
 * Sends HTTP GET and POST requests to a BMC with a Basic Authorization header built once from the
 * configured user name and password. Each send method gets a client from prepareHttpClient, clears
 * the previous result with resetURL, executes the request and closes the response in a finally
 * block. The status code, response body and URL of the most recent call stay in instance fields,
 * which getResponseString and printResult read. The download variant streams a successful response
 * body into a local file instead of keeping it as a string.
 */
package com.velvera.redfish;

import com.velvera.ipmi.GlobalDefine;
import com.velvera.ipmi.IPMIInterfaceConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Base64;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;

public class BasicAuthClient extends AuthClient {
	/**
	 * Base64 of "user:password", computed only in the constructor, so later changes to the
	 * config's credentials are not picked up.
	 */
	private String token;
	/**
	 * Result of the most recent request; each send call overwrites these three fields, so they
	 * describe only the last call.
	 */
	private String responseString;
	private String currentURL;
	private int statusCode;
	
	// silence log4j output from the HTTP client
	static {
		// Replacing the root appenders affects every log4j logger in the JVM, not just the HTTP
		// client's, once this class is loaded.
		Logger.getRootLogger().removeAllAppenders();
		Logger.getRootLogger().addAppender(new NullAppender());
	}
	
	public BasicAuthClient(IPMIInterfaceConfig config){
		this.config = config;
		String auth = config.getUserName() + ":" + config.getPassword();
		// Example: user "a" and password "b" give "a:b", which encodes to "YTpi"; getBytes uses
		// the platform default charset.
		this.token = Base64.getEncoder().encodeToString(auth.getBytes());
	}
	
	public int send_https_get(String url) throws Exception {
		CloseableHttpClient httpClient = prepareHttpClient();
		// Clearing state first means that if execute throws, statusCode stays 0 and responseString
		// stays empty.
		resetURL(url);
		HttpGet httpGet = new HttpGet(url);
		
		//set header
		httpGet.setHeader("Authorization", "Basic " + this.token);
		
		CloseableHttpResponse response = httpClient.execute(httpGet);
		if(GlobalDefine.SMCIPMITOOL_DEBUG_LEVEL>0)
			System.out.println("[ YOU -> BMC : Sending http get " + httpGet.getURI() + "]");
		try {
			statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			responseString = EntityUtils.toString(entity);
			if(GlobalDefine.SMCIPMITOOL_DEBUG_LEVEL>0)
				System.out.println("[ BMC -> YOU : " + statusCode + "  " + responseString + "]");
		} finally {
			// Closing in finally releases the connection even when reading the body throws.
			response.close();
		}
		return statusCode;
	}
	
	public int send_https_post(String url, String bodyString) throws Exception {
		CloseableHttpClient httpClient = prepareHttpClient();
		resetURL(url);
		HttpPost httpPost = new HttpPost(url);
		
		//set header
		httpPost.setHeader("Authorization", "Basic " + this.token);
				
		// An empty body sends a POST with no entity and no Content-type; a null bodyString throws
		// NullPointerException here.
		if(bodyString.length()!=0){
			StringEntity body = new StringEntity(bodyString, "UTF-8");
			httpPost.setHeader("Content-type", "application/json");
			httpPost.setEntity(body);
		}
		
		if(GlobalDefine.SMCIPMITOOL_DEBUG_LEVEL>0)
			System.out.println("[ YOU -> BMC : Sending http post " + httpPost.getURI() + "]");
		CloseableHttpResponse response = httpClient.execute(httpPost);
		try {
			statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			responseString = EntityUtils.toString(entity);
			if(GlobalDefine.SMCIPMITOOL_DEBUG_LEVEL>0)
				System.out.println("[ BMC -> YOU : " + statusCode + "  " + responseString + "]");
		} finally {
			response.close();
		}
		return statusCode;
	}


	public int send_http_post_download(String url, String localFile) throws Exception {

		CloseableHttpClient httpClient = prepareHttpClient();
		resetURL(url);
		HttpPost httpPost = new HttpPost(url);
		//set header
		httpPost.setHeader("Authorization", "Basic " + this.token);
		// Content-type is set even though this request never gets a body.
		httpPost.setHeader("Content-type", "application/json");

		if(GlobalDefine.SMCIPMITOOL_DEBUG_LEVEL>0)
			System.out.println("[ YOU -> BMC : Sending http post " + httpPost.getURI() + "]");

		CloseableHttpResponse response = httpClient.execute(httpPost);

		try {
			statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if(GlobalDefine.SMCIPMITOOL_DEBUG_LEVEL>0)
				System.out.println("[ BMC -> YOU : " + statusCode + "]");
			// Accepts 200 through 210 inclusive: 201 writes the file, while 302 or 404 skips
			// writing and the file is not created; the status is returned either way, and
			// responseString stays empty in this method.
			if ( (statusCode >= HttpStatus.SC_OK) && (statusCode <= (HttpStatus.SC_OK)+10)) {
				InputStream in = entity.getContent();

				// Creates localFile or truncates an existing one.
				FileOutputStream outputStream = new FileOutputStream( new File(localFile));
				try {
					int read = 0;
					byte[] bytes = new byte[1024];
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while ((read = in.read(bytes)) != -1) {
						outputStream.write(bytes, 0, read);
					}
				} catch (Exception ex) {
					// Write or read failures are rethrown unchecked with the original as cause.
					throw new RuntimeException("error writing zip file, error message : "
							+ ex.getMessage(), ex);
				} finally {
					// Close failures are swallowed; if outputStream.close throws, in.close is not
					// reached.
					try {
						outputStream.close();
						in.close();
					} catch (Exception ignored) {
					}
				}
			}
		}
		finally {
			response.close();
		}
		return statusCode;
	}

	/**
	 * Body of the last GET or POST; empty after a download or after a request that threw.
	 */
	public String getResponseString() {
		return responseString;
	}
	
	private void resetURL(String url) {
		this.responseString = "";
		this.currentURL = url;
		this.statusCode = 0;
	}
	
	/**
	 * Reports the URL and status left by the most recent send call.
	 */
	public void printResult() {
		System.out.println("URL:" + this.currentURL);
		System.out.println("Redfish StatusCode:" + this.statusCode);
	}
	
	/**
	 * Demo: sends one GET to the host from the first argument, or a default host, with debug
	 * printing on.
	 */
	public static void main(String argv[]){
		IPMIInterfaceConfig config = new IPMIInterfaceConfig();
		config.setIp(argv.length > 0 ? argv[0] : "bmc-host.example");
		config.setUserName("user");
		config.setPassword("password");
		BasicAuthClient bc = new BasicAuthClient(config);
		try {
			// The debug level is a global static; any value above 0 turns on request and response
			// printing in every client.
			GlobalDefine.SMCIPMITOOL_DEBUG_LEVEL = 1;
			bc.send_https_get("https://"+config.getIp()+"/hsm/1/001122334455");
			System.out.println(bc.responseString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
