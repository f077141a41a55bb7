/*
 * The client lists these to learn which target formats a file can be downloaded in.
 */
package org.veldavio.datamanager.core;

/** A conversion that the service offers from one data format to another. */
public interface GSDataFormatConverter
{
	GSDataFormat getSourceFormat();

	GSDataFormat getTargetFormat();
}
