/*
 * The JSON carries these names: written with name() and read back with valueOf.
 */
package org.veldavio.datamanager.security.core;

/** What an access control entry allows. */
public enum Permission
{
	READ, WRITE
}
