/*
 * Checks that the service-discovery link resolver fills a caller's settings object from the
 * registry entry of the service it links to, picking the entry by db type tag. For shard providers
 * it picks the org's shard, filling the secondary settings too. DbSettings implements both
 * provider interfaces, and its toString prints primary and secondary settings in one string, so
 * each assertion checks every field at once. Two tests show that a missing service or an
 * unanswerable lookup throws IllegalStateException.
 */
package com.telverix.common.servicediscovery;

import static org.junit.Assert.assertEquals;

import com.telverix.servicediscovery.model.KnownService;

import org.junit.Test;

public class SDLinkResolverImplTest {

	/** Settings of a caller's entity, linked to a service */
	private static class DbSettings implements LinkedDBInfoProvider, LinkedShardInfoProvider {
		private final KnownService service;
		private final String dbType;
		/**
		 * Not final, because the shard interface allows setOrgId.
		 */
		private int orgId;
		private String address, user, password, secondaryAddress, secondaryUser, secondaryPassword;
		private int port, secondaryPort;

		DbSettings(KnownService service, String dbType, int orgId) {
			this.service = service;
			this.dbType = dbType;
			this.orgId = orgId;
		}

		@Override public KnownService getSDLinkService() { return service; }
		@Override public String getServiceDBType() { return dbType; }
		@Override public int getOrgId() { return orgId; }
		@Override public void setOrgId(int orgId) { this.orgId = orgId; }
		@Override public String getIPAddress() { return address; }
		@Override public void setIPAddress(String address) { this.address = address; }
		@Override public int getDBPort() { return port; }
		@Override public void setDBPort(int port) { this.port = port; }
		@Override public String getDBUser() { return user; }
		@Override public void setDBUser(String dbUser) { this.user = dbUser; }
		@Override public String getDBPassword() { return password; }
		@Override public void setDBPassword(String dbPassword) { this.password = dbPassword; }
		/**
		 * The primary accessors share fields with the plain address, port, user and password ones,
		 * so either interface's resolve fills the first half of toString.
		 */
		@Override public String getPrimaryIPAddress() { return address; }
		@Override public void setPrimaryIPAddress(String primaryIPAddress) { this.address = primaryIPAddress; }
		@Override public int getPrimaryDBPort() { return port; }
		@Override public void setPrimaryDBPort(int primaryDBPort) { this.port = primaryDBPort; }
		@Override public String getPrimaryDBUser() { return user; }
		@Override public void setPrimaryDBUser(String primaryDBUser) { this.user = primaryDBUser; }
		@Override public String getPrimaryDBPassword() { return password; }
		@Override public void setPrimaryDBPassword(String primaryDBPassword) { this.password = primaryDBPassword; }
		@Override public String getSecondaryIPAddress() { return secondaryAddress; }
		@Override public void setSecondaryIPAddress(String secondaryIPAddress) { this.secondaryAddress = secondaryIPAddress; }
		@Override public int getSecondaryDBPort() { return secondaryPort; }
		@Override public void setSecondaryDBPort(int secondaryDBPort) { this.secondaryPort = secondaryDBPort; }
		@Override public String getSecondaryDBUser() { return secondaryUser; }
		@Override public void setSecondaryDBUser(String secondaryDBUser) { this.secondaryUser = secondaryDBUser; }
		@Override public String getSecondaryDBPassword() { return secondaryPassword; }
		@Override public void setSecondaryDBPassword(String secondaryDBPassword) { this.secondaryPassword = secondaryDBPassword; }

		@Override
		public String toString() {
			// Prints user:password@address:port for primary and then secondary; unset strings show
			// as null and unset ports as 0.
			return user + ":" + password + "@" + address + ":" + port + "|" + secondaryUser + ":" + secondaryPassword + "@" + secondaryAddress + ":" + secondaryPort;
		}
	}

	/**
	 * JUnit builds a fresh test instance, and so a fresh resolver, for each test.
	 */
	private final SDLinkResolver resolver = new SDLinkResolverImpl();

	@Test
	public void fillsDbSettingsByDefaultAndByTag() {
		DbSettings settings = new DbSettings(KnownService.INTOUCH_META_DB_MYSQL, SDLinkResolverImpl.DEFAULT_SERVICE_DB_TYPE, 0);
		// The cast chooses which resolve overload runs, since DbSettings fits both.
		resolver.resolve((LinkedDBInfoProvider) settings);
		// The default type fills only the primary half, leaving the secondary as null:null@null:0.
		assertEquals("telverix:telverix@127.0.0.1:3306|null:null@null:0", settings.toString());

		settings = new DbSettings(KnownService.INTOUCH_META_DB_MYSQL, "slave", 0);
		resolver.resolve((LinkedDBInfoProvider) settings);
		// The slave tag selects a different entry, with its own user and the address 127.0.0.2.
		assertEquals("reader:reader@127.0.0.2:3306|null:null@null:0", settings.toString());
	}

	@Test
	public void fillsShardSettingsOfTheOrgByDefaultAndByTag() {
		DbSettings settings = new DbSettings(KnownService.INTOUCH_DB_MYSQL_MASTER, null, 2);
		resolver.resolve((LinkedShardInfoProvider) settings);
		// A null type acts as the default here, and org 2's shard fills both halves with
		// localhost.
		assertEquals("telverix:telverix@localhost:3306|telverix:telverix@localhost:3306", settings.toString());

		settings = new DbSettings(KnownService.INTOUCH_DB_MYSQL_MASTER, "slave", 2);
		resolver.resolve((LinkedShardInfoProvider) settings);
		assertEquals("telverix:telverix@127.0.0.2:3306|telverix:telverix@127.0.0.2:3306", settings.toString());
	}

	@Test(expected = IllegalStateException.class)
	public void aProviderWithNoServiceIsRefused() {
		resolver.resolve((LinkedDBInfoProvider) new DbSettings(null, null, 0));
	}

	@Test(expected = IllegalStateException.class)
	public void aLookupTheRegistryCannotAnswerFails() {
		// Org 1 has no slave-tagged entry in the registry, so resolving fails.
		resolver.resolve((LinkedShardInfoProvider) new DbSettings(KnownService.INTOUCH_DB_MYSQL_MASTER, "slave", 1));
	}
}
