/*
 * Talks to a Redfish service through a login session. The constructor posts the configured
 * credentials to the session collection, then keeps the X-Auth-Token response header and the
 * numeric Id from the JSON body. Later GET and POST requests send that token. Like the basic
 * client, each request clears and then records status code, body and URL in fields read by
 * getResponseString and printResult. closeSession deletes the session by id once the caller is
 * done and does nothing when no id was obtained.
 */
package com.velvera.redfish;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velvera.ipmi.GlobalDefine;
import com.velvera.ipmi.IPMIInterfaceConfig;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class SessionLoginClient extends AuthClient {
	/**
	 * Session token from the login response header; null if login failed before the header was
	 * read.
	 */
	private String token;
	/**
	 * -1 means no session id was parsed, which makes closeSession skip the DELETE.
	 */
	private int sessionID=-1;
	private String responseString;
	private String currentURL;
	private int statusCode;
	
	
	/**
	 * Logs in immediately. Failures are only printed, leaving sessionID at -1 (and token null when
	 * no token came), so requests go on without a session.
	 */
	public SessionLoginClient(IPMIInterfaceConfig config) {
		// config must be assigned before getToken, which reads the IP and credentials from it.
		this.config = config;
		try {	
			if(!this.getToken())
                System.out.println("Get token failed");
		} catch (Exception e) {
			System.out.println("Get token failed: " + e);
		}
	}
		
	public int send_https_get(String url) throws Exception {
	CloseableHttpClient httpClient = prepareHttpClient();
	resetURL(url);
	HttpGet httpGet = new HttpGet(url);
	
	//set header
	httpGet.setHeader("x-auth-token",this.token);		

	if(GlobalDefine.SMCIPMITOOL_DEBUG_LEVEL>0)
		System.out.println("[ YOU -> BMC : Sending http get " + httpGet.getURI() + "]");
	CloseableHttpResponse response = httpClient.execute(httpGet);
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
	
	public int send_https_post(String url,String bodyString) throws Exception {
	CloseableHttpClient httpClient = prepareHttpClient();
	resetURL(url);
	HttpPost httpPost = new HttpPost(url);
	
	//set header
	httpPost.setHeader("x-auth-token",this.token);
	
	// An empty body sends no entity and no Content-type; a null bodyString throws
	// NullPointerException.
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
	
	/**
	 * Returns true only when the status is 201 Created and the session Id parsed; a 200 returns
	 * false even though the token was stored.
	 */
	public boolean getToken() throws Exception {
	CloseableHttpClient httpClient = prepareHttpClient();
	HttpPost httpPost = new HttpPost(RedfishGlobalDefine.HTTPS + this.config.getIp() + RedfishGlobalDefine.SESSION_PATH);
	//set header and body
	String bodyString = new ObjectMapper().createObjectNode()
			.put("UserName", this.config.getUserName())
			.put("Password", this.config.getPassword())
			.toString();

	StringEntity body = new StringEntity(bodyString, "UTF-8");
	httpPost.setHeader("Content-type", "application/json");
	httpPost.setEntity(body);

	
	if(GlobalDefine.SMCIPMITOOL_DEBUG_LEVEL>0)
		System.out.println("[ YOU -> BMC : Sending http post " + httpPost.getURI() + "]");
	CloseableHttpResponse response = httpClient.execute(httpPost);
	// This local shadows the field, so the login status is never visible through printResult.
	int statusCode;
	try {
		statusCode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		// getFirstHeader returns null when the header is missing, so getValue throws and the
		// exception leaves getToken after the response is closed.
		this.token = response.getFirstHeader("X-Auth-Token").getValue();
		String responseText = EntityUtils.toString(entity);
		
		if(GlobalDefine.SMCIPMITOOL_DEBUG_LEVEL>0)
			System.out.println("[ BMC -> YOU : " + statusCode + "  " + responseText + "]");
				
		try{
			setSessionID(responseText);
		} catch (Exception e){
			// Forcing 0x63 (99) makes getToken return false when the Id cannot be read, though the
			// token is already stored.
			statusCode = 0x63;
			System.out.println("Exception: SessionID not found");
		}
	    
	} finally {
		response.close();
	}
	if(statusCode == HttpStatus.SC_CREATED)	
	    return true;
	    else
		return false;
	}
	//Get Token Session ID
	
    public void closeSession() throws Exception{
	if(this.sessionID==-1)
		return;
	CloseableHttpClient httpClient = prepareHttpClient();
	HttpDelete httpDelete = new HttpDelete(RedfishGlobalDefine.HTTPS + this.config.getIp() + RedfishGlobalDefine.SESSION_PATH+this.sessionID);
	//set header
	httpDelete.setHeader("Content-type", "application/json");
	httpDelete.setHeader("x-auth-token",this.token);
	
	if(GlobalDefine.SMCIPMITOOL_DEBUG_LEVEL>0)
		System.out.println("[ YOU -> BMC : Sending http delete " + httpDelete.getURI() + "]");
	CloseableHttpResponse response = httpClient.execute(httpDelete);
	// The status is used only for the debug print and sessionID is not reset, so DELETE failures
	// go unreported and a second call sends another DELETE.
	int statusCode;
	try {
		statusCode = response.getStatusLine().getStatusCode();
			
		// The body is read only when debugging; closing the response handles it otherwise.
		if(GlobalDefine.SMCIPMITOOL_DEBUG_LEVEL>0){
			HttpEntity entity = response.getEntity();
			String responseText = EntityUtils.toString(entity);
			System.out.println("[ BMC -> YOU : " + statusCode + "  " + responseText + "]");
		}		
	} finally {
		response.close();
	}
	}
    //Close Session
	
	public void setSessionID(String input) throws JsonProcessingException, IOException{
	// When Id is absent or not a decimal integer, parseInt throws NumberFormatException; a JSON
	// number 5 or string "5" both give 5.
	ObjectMapper mapper = new ObjectMapper();
	JsonNode rootArray = mapper.readTree(input);
	JsonNode id = rootArray.path("Id");
    this.sessionID=Integer.parseInt(id.asText());
	}
	
	/**
	 * Body of the last GET or POST; the login and logout bodies are never stored here.
	 */
	public String getResponseString() {
		return responseString;
	}

	/**
	 * Called by both send methods before each request, so a request that throws leaves status 0.
	 */
	private void resetURL(String url) {
		this.responseString = "";
		this.currentURL = url;
		this.statusCode = 0;
	}
	
	public void printResult() {

		System.out.println("URL:" + this.currentURL);
		System.out.println("Redfish StatusCode:" + this.statusCode);

	}

	/**
	 * Demo: logs in with default credentials, prints the token and id, sends one GET and then
	 * closes the session.
	 */
	public static void main(String[] args){
		
	IPMIInterfaceConfig config = new IPMIInterfaceConfig();
	config.setIp(args.length > 0 ? args[0] : "203.0.113.10");
	config.setUserName("ADMIN");
	config.setPassword("ADMIN");
	GlobalDefine.SMCIPMITOOL_DEBUG_LEVEL=1;
	SessionLoginClient sc = new SessionLoginClient(config);
	// Prints "null  -1" when login failed before the token was read.
	System.out.println(sc.token+"  "+sc.sessionID);
	try {
		sc.send_https_get("https://" + config.getIp() + "/redfish/v1/Systems/1/");
		sc.closeSession();
	} catch (Exception e) {
		
		e.printStackTrace();
	}
		
	}
}
