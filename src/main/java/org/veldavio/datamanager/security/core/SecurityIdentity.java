/*
 * Value type for a user: equality and hashing use only the name, so an identity built locally
 * matches one read from an ACL. The name must not be null.
 */
package org.veldavio.datamanager.security.core;

/** A user to whom permissions are granted, known by name. */
public class SecurityIdentity
{
	private String name;

	public SecurityIdentity(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof SecurityIdentity && name.equals(((SecurityIdentity) other).name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}
}
