/*
 * Writes an access control entry in the same shape that AclDTO reads, so an entry can be sent to
 * the service for granting.
 */
package org.veldavio.datamanager.security.core.impl;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.datamanager.security.core.AccessControlEntry;

public class JSONConverter
{

	/** Writes {"id", "sid": {"name"}, "permission"}; the id is left out while it is null. */
	public static JSONObject toJSONObject(AccessControlEntry ace)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("id", ace.getId());
			json.put("sid", new JSONObject().put("name", ace.getSid().getName()));
			// The enum name, which Permission.valueOf turns back into the constant when the ACL is
			// read.
			json.put("permission", ace.getPermission().name());
			return json;
		}
		catch (JSONException e)
		{
			throw new GSClientException("Could not write an access control entry as JSON", e);
		}
	}
}
