package com.amazon.impala.jdbc.rpc;

import com.amazon.impala.jdbc42.internal.apache.http.conn.DnsResolver;
import com.amazon.impala.jdbc42.internal.apache.http.impl.conn.SystemDefaultDnsResolver;
import com.interfaces.networking.CustomDnsResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The default internal dns resolver class
 */
public class InternalDnsResolver implements DnsResolver {
	private CustomDnsResolver m_customDnsResolver;
	private DnsResolver m_defaultDnsResolver;

	/**
	 * Constructor; falls back to the system default resolver when no custom
	 * resolver is given
	 * 
	 * @param customDnsResolver,custom dns resolver
	 */
	public InternalDnsResolver(CustomDnsResolver customDnsResolver) {
		if (null == customDnsResolver) {
			m_defaultDnsResolver = new SystemDefaultDnsResolver();
		} else {
			m_customDnsResolver = customDnsResolver;
		}
	}

	/**
	 * resolve hostname
	 * 
	 * @param hostName,hostname
	 * @throws UnknownHostException
	 */
	@Override
	public InetAddress[] resolve(String hostName) throws UnknownHostException {
		if (null == m_customDnsResolver) {
			return m_defaultDnsResolver.resolve(hostName);
		} else {
			return m_customDnsResolver.resolve(hostName);
		}
	}
}
