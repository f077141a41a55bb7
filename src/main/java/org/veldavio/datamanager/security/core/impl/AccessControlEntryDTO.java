/*
 * Holds one entry's id, identity and permission, all set once in the constructor. The id is null
 * for an entry built locally before granting and filled for one read from the service. With no
 * equals override, a set keeps two entries with equal values as separate members.
 */
package org.veldavio.datamanager.security.core.impl;

import org.veldavio.datamanager.security.core.AccessControlEntry;
import org.veldavio.datamanager.security.core.Permission;
import org.veldavio.datamanager.security.core.SecurityIdentity;

public class AccessControlEntryDTO implements AccessControlEntry
{
	private String id;
	private SecurityIdentity sid;
	private Permission permission;

	public AccessControlEntryDTO(String id, SecurityIdentity sid, Permission permission)
	{
		this.id = id;
		this.sid = sid;
		this.permission = permission;
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public SecurityIdentity getSid()
	{
		return sid;
	}

	@Override
	public Permission getPermission()
	{
		return permission;
	}
}
