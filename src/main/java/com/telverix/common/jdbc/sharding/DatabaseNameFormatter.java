/*
 * Maps an org id to the database name that holds that org's data.
 */
package com.telverix.common.jdbc.sharding;

public interface DatabaseNameFormatter {

	String getDatabaseName(int orgId);
}
