/*
 * Declares how an audit entry is logged: an integer severity, a category, a subcategory, a message
 * and optional metadata strings.
 */
package com.jalrilin.infinity.audit;

public interface AuditLogger
{
	public static final int SEVERITY_ALERT = 0;
	public static final int SEVERITY_WARNING = 1;
	public static final int SEVERITY_INFORMATION = 2;

	public void log( int severity, String category, String subCategory, String message, String... metaData );
}
