/*
 * Contract of the remote data manager client. A token must be attached first, by login or
 * setAuthenticationToken, since calls without one are rejected with AuthorizationException. The
 * metadata objects returned by listings, uploads and getMetadata are the handles that later calls
 * take. Failures surface as GSClientException or its 401, 403 and 404 subclasses.
 */
package org.veldavio.client;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.veldavio.datamanager.core.GSDataFormat;
import org.veldavio.datamanager.core.GSDataFormatConverter;
import org.veldavio.datamanager.core.GSDirectoryListing;
import org.veldavio.datamanager.core.GSFileMetadata;
import org.veldavio.datamanager.security.core.AccessControlEntry;
import org.veldavio.datamanager.security.core.Acl;
import org.veldavio.datamanager.security.core.Permission;
import org.veldavio.datamanager.security.core.SecurityIdentity;

/**
 * A client of the remote data manager service: logs in, browses, uploads, downloads (optionally
 * converted to another data format), copies, moves and deletes files and manages their access
 * control lists.
 */
public interface DataManagerClient
{
	/** Fetches a token from the authentication URL with these credentials and attaches it. */
	String login(String userName, String password);

	/** Attaches a token obtained earlier. */
	void setAuthenticationToken(String token);

	GSDirectoryListing listDefaultDirectory();

	GSDirectoryListing list(GSFileMetadata dir);

	GSDirectoryListing list(String dirPath);

	GSFileMetadata createDirectory(String parentDirPath, String newDirName);

	GSFileMetadata createDirectory(GSFileMetadata parentDirMeta, String newDirName);

	GSFileMetadata uploadFile(File localFile, GSFileMetadata remoteDestinationDirectory);

	/**
	 * Stores the local file under remoteFileName in the directory at this path, rather than under
	 * the local file's own name.
	 */
	GSFileMetadata uploadFile(File localFile, String gsDestinationDirPath, String remoteFileName);

	InputStream getInputStream(GSFileMetadata gsRemoteFile);

	InputStream getInputStream(GSFileMetadata gsRemoteFile, GSDataFormat dataFormat);

	InputStream getInputStream(URL theUrl);

	void downloadFile(GSFileMetadata gsRemoteFile, File targetLocalFile, boolean overwriteIfExists);

	void downloadFile(GSFileMetadata gsRemoteFile, GSDataFormat dataFormat, File targetLocalFile,
			boolean overwriteIfExists);

	/**
	 * Writes the file into an existing directory under the remote file's name, with the extension
	 * following the requested format, so a.csv fetched in the other format lands as a.tsv.
	 */
	File downloadFileToDir(GSFileMetadata gsRemoteFile, GSDataFormat dataFormat, File targetLocalDirectory,
			boolean overwriteIfExists);

	List<GSDataFormat> listDataFormats();

	List<GSDataFormatConverter> listDataConverters();

	URL getFileUrl(String remoteFilePath);

	URL getFileUrl(GSFileMetadata gsRemoteFile, GSDataFormat dataFormat);

	URL getFileUrl(URL remoteFileUrl, URL dataFormatUrl);

	GSFileMetadata getMetadata(String fileObjectFullPath);

	void delete(GSFileMetadata gsRemoteObject);

	void delete(String gsRemoteFilePath);

	/**
	 * A null destination directory keeps the object where it is and a null name keeps its name;
	 * with both null the call is refused.
	 */
	GSFileMetadata move(GSFileMetadata gsRemoteObject, GSFileMetadata gsDestinationParentDir, String destObjectName);

	GSFileMetadata copy(GSFileMetadata sourceObject, GSFileMetadata gsDestinationParentDir, String destObjectName);

	Acl getAcl(GSFileMetadata fileObjectMeta);

	/**
	 * The object's own ACL comes first, then the ACL of each enclosing directory in turn up to the
	 * root.
	 */
	List<Acl> getAclHierarchy(GSFileMetadata fileObjectMeta);

	Acl grant(GSFileMetadata fileObjectMeta, SecurityIdentity sid, Permission... permissions);

	Acl grant(GSFileMetadata fileObjectMeta, Collection<AccessControlEntry> aces);

	void revoke(GSFileMetadata fileObjectMeta, SecurityIdentity sid, Permission... permissions);

	void delete(AccessControlEntry ace);

	/** After this the client makes no further requests. */
	void close();
}
