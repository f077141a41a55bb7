/*
 * Entries read from an ACL carry the id that delete(AccessControlEntry) is given.
 */
package org.veldavio.datamanager.security.core;

/** One permission granted to one identity. The id is null until the service stores the entry. */
public interface AccessControlEntry
{
	String getId();

	SecurityIdentity getSid();

	Permission getPermission();
}
