/*
 * Holds the address, port, user and password of one database as settable properties that resolvers
 * can fill.
 */
package com.telverix.common.servicediscovery;

public interface DBInfoProvider {

	public String getIPAddress();

	public void setIPAddress(String address);

	public int getDBPort();

	public void setDBPort(int port);

	public String getDBUser();

	public void setDBUser(String dbUser);

	public String getDBPassword();

	public void setDBPassword(String dbPassword);

}
