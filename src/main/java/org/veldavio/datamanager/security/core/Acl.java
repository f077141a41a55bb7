/*
 * entriesFor yields an empty set for an identity with no entries.
 */
package org.veldavio.datamanager.security.core;

import java.util.Set;

/** The access control entries that stand on one file or directory. */
public interface Acl
{
	Set<AccessControlEntry> entriesFor(SecurityIdentity sid);
}
