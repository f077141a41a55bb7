/*
 * Two factories: ACLs are built from the service's JSON, and new entries from an identity and a
 * permission before they are sent.
 */
package org.veldavio.datamanager.security.core;

import org.codehaus.jettison.json.JSONObject;

/** Builds the security objects that the client sends and reads. */
public interface SecurityObjectBuilder
{
	Acl buildAcl(JSONObject json);

	AccessControlEntry buildAccessControlEntry(SecurityIdentity sid, Permission permission);
}
