/*
 * Reads every entry of one ACL from JSON at construction and answers per-identity queries by
 * scanning them. A missing key turns into GSClientException, and every entry needs an id.
 */
package org.veldavio.datamanager.security.core.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.datamanager.security.core.AccessControlEntry;
import org.veldavio.datamanager.security.core.Acl;
import org.veldavio.datamanager.security.core.Permission;
import org.veldavio.datamanager.security.core.SecurityIdentity;

/** An ACL read from {"aces": [{"id", "sid": {"name"}, "permission"}, ...]}. */
public class AclDTO implements Acl
{
	private List<AccessControlEntry> entries = new ArrayList<AccessControlEntry>();

	public AclDTO(JSONObject json)
	{
		try
		{
			JSONArray aces = json.getJSONArray("aces");
			for (int i = 0; i < aces.length(); i++)
			{
				JSONObject ace = aces.getJSONObject(i);
				entries.add(new AccessControlEntryDTO(ace.getString("id"), new SecurityIdentity(ace.getJSONObject(
						"sid").getString("name")), Permission.valueOf(ace.getString("permission"))));
			}
		}
		catch (JSONException e)
		{
			throw new GSClientException("Could not read an ACL from JSON", e);
		}
	}

	@Override
	public Set<AccessControlEntry> entriesFor(SecurityIdentity sid)
	{
		// A fresh set on each call, so the caller may change it; it is empty when no entry
		// matches.
		Set<AccessControlEntry> sidEntries = new HashSet<AccessControlEntry>();
		for (AccessControlEntry entry : entries)
		{
			if (entry.getSid().equals(sid))
			{
				sidEntries.add(entry);
			}
		}
		return sidEntries;
	}
}
