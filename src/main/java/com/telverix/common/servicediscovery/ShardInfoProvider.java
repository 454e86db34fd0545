/*
 * Holds an organization id and primary and secondary connection details, each made of an address,
 * port, user and password, all settable. SDLinkResolverImpl reads the organization id as the
 * lookup key and writes the same discovered values into both the primary and secondary fields.
 */
package com.telverix.common.servicediscovery;

public interface ShardInfoProvider {

	public int getOrgId();

	public void setOrgId(int orgId);

	public String getPrimaryIPAddress();

	public void setPrimaryIPAddress(String primaryIPAddress);

	public int getPrimaryDBPort();

	public void setPrimaryDBPort(int primaryDBPort);

	public String getPrimaryDBUser();

	public void setPrimaryDBUser(String primaryDBUser);

	public String getPrimaryDBPassword();

	public void setPrimaryDBPassword(String primaryDBPassword);

	public String getSecondaryIPAddress();

	public void setSecondaryIPAddress(String secondaryIPAddress);

	public int getSecondaryDBPort();

	public void setSecondaryDBPort(int secondaryDBPort);

	public String getSecondaryDBUser();

	public void setSecondaryDBUser(String secondaryDBUser);

	public String getSecondaryDBPassword();

	public void setSecondaryDBPassword(String secondaryDBPassword);
}
