/*
 * Default SecurityObjectBuilder: ACLs come straight from AclDTO's JSON reading, and new entries
 * are AccessControlEntryDTOs built without an id.
 */
package org.veldavio.datamanager.security.core.impl;

import org.codehaus.jettison.json.JSONObject;
import org.veldavio.datamanager.security.core.AccessControlEntry;
import org.veldavio.datamanager.security.core.Acl;
import org.veldavio.datamanager.security.core.Permission;
import org.veldavio.datamanager.security.core.SecurityIdentity;
import org.veldavio.datamanager.security.core.SecurityObjectBuilder;

public class SecurityObjectBuilderImpl implements SecurityObjectBuilder
{

	@Override
	public Acl buildAcl(JSONObject json)
	{
		// Any JSON problem surfaces from the AclDTO constructor as GSClientException.
		return new AclDTO(json);
	}

	/** The new entry has no id: the service gives it one when it is granted. */
	@Override
	public AccessControlEntry buildAccessControlEntry(SecurityIdentity sid, Permission permission)
	{
		return new AccessControlEntryDTO(null, sid, permission);
	}
}
