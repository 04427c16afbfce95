/*
 * Base of the Redfish clients: holds the BMC config and builds an Apache HttpClient for HTTPS
 * requests to it.
 */
package com.velvera.redfish;

import com.velvera.ipmi.IPMIInterfaceConfig;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * Base of the Redfish clients: the BMC they talk to and their HTTPS client.
 */
public abstract class AuthClient {
	protected IPMIInterfaceConfig config;

	/**
	 * A client that accepts the BMC's self-signed certificate and whatever host name it names.
	 */
	public CloseableHttpClient prepareHttpClient() throws Exception {
		// TrustAllStrategy accepts any certificate chain and NoopHostnameVerifier accepts any host
		// name, so no CA or host-name setup is needed for the BMC.
		SSLContext sslContext = SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build();
		return HttpClients.custom().setSSLContext(sslContext).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
				.build();
	}
}
