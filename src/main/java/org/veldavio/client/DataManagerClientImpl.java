/*
 * Implements DataManagerClient as a REST client over a Jersey Client. Every service request starts
 * from the service URL plus "v1.0" and path segments, built through dmResource and builder, which
 * also set an Accept header for JSON and plain text. JSON replies become listings, metadata, ACLs,
 * formats and converters through the builder objects or by reflection. Any failed call surfaces as
 * UniformInterfaceException, and wrapException maps it to a typed client exception by status.
 * Login sets credentials in the Apache HTTP client state for one call to the authentication URL
 * and stores the returned token. Uploads first fetch a signed URL and then PUT the bytes there;
 * downloads stream a GET response into a local file.
 */
package org.veldavio.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.core.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.client.exceptions.AuthorizationException;
import org.veldavio.client.exceptions.ForbiddenException;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.client.exceptions.NotFoundException;
import org.veldavio.client.utils.AuthenticationTokenManager;
import org.veldavio.client.utils.WebClientBuilder;
import org.veldavio.datamanager.core.GSDataFormat;
import org.veldavio.datamanager.core.GSDataFormatConverter;
import org.veldavio.datamanager.core.GSDirectoryListing;
import org.veldavio.datamanager.core.GSFileMetadata;
import org.veldavio.datamanager.core.impl.CoreObjectBuilder;
import org.veldavio.datamanager.core.impl.GSDataFormatConverterDTO;
import org.veldavio.datamanager.core.impl.GSDataFormatImpl;
import org.veldavio.datamanager.security.core.AccessControlEntry;
import org.veldavio.datamanager.security.core.Acl;
import org.veldavio.datamanager.security.core.Permission;
import org.veldavio.datamanager.security.core.SecurityIdentity;
import org.veldavio.datamanager.security.core.SecurityObjectBuilder;
import org.veldavio.datamanager.security.core.impl.AclDTO;
import org.veldavio.datamanager.security.core.impl.JSONConverter;
import org.veldavio.datamanager.security.core.impl.SecurityObjectBuilderImpl;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Object;

public class DataManagerClientImpl implements DataManagerClient
{

	/**
	 * Per-instance logger; most public methods log their arguments at trace level before the
	 * request.
	 */
	private Logger log = Logger.getLogger(DataManagerClientImpl.class);

	/**
	 * Query parameter naming the wanted output format; its value is the format's own URL, added in
	 * getFileUri.
	 */
	private static final String FORMAT_QUERY_PARAM_NAME = "dataformat";

	/**
	 * Header on the copy PUT that names the source path; the request URL itself names the
	 * destination.
	 */
	static final String COPY_SOURCE_HEADER_NAME = "x-gs-copy-source";

	/**
	 * Path segment for file and directory resources; listing, creating, moving, copying, deleting
	 * and HEAD all use it, and the ACL calls put it after the acl segment.
	 */
	static final String FILES_SEGMENT = "file";
	static final String CONVERTER_SEGMENT = "dataformatconverter";
	static final String DATAFORMAT_SEGMENT = "dataformat";
	static final String DEFAULT_DIR_SEGMENT = "defaultdirectory";
	static final String UPLOAD_URL_SEGMENT = "uploadurl";
	static final String DOWNLOAD_URL_SEGMENT = "downloadurl";
	static final String METADATA_URL_SEGMENT = "filemetadata";

	/**
	 * Sent as the Accept header on every request made through appendAcceptHeaders, including the
	 * login GET.
	 */
	static final String[] DEFAULT_MEDIA_TYPES = new String[]
	{ "application/json", "text/plain" };

	private static final String ACL_SEGMENT = "acl";
	private static final String ACE_SEGMENT = "ace";

	/**
	 * Always the first segment after the service URL, since dmResource adds it before any other
	 * path element.
	 */
	private static final String API_VERSION_SEGMENT = "v1.0";

	/**
	 * Shared by all requests; login and refreshAuthorizationIfPossible require it to be an
	 * ApacheHttpClient, because they reach into its HttpState.
	 */
	private Client webClient;
	private URL serviceURL;
	private URL authenticationUrl;

	private SecurityObjectBuilder securityObjectFactory;
	private CoreObjectBuilder coreObjectBuilder;

	/**
	 * Pairs a response body stream with the file name taken from its Content-Disposition header;
	 * fileName is null when the header has none. The caller owns the stream and must close it.
	 */
	class ServerFileInputStream
	{
		public InputStream inputStream;
		public String fileName;

		public ServerFileInputStream(InputStream in, String fileName)
		{
			this.inputStream = in;
			this.fileName = fileName;
		}

	}

	/**
	 * Builds the web client from WebClientBuilder; no request is sent, so a wrong URL only shows
	 * up on the first call.
	 */
	public DataManagerClientImpl(URL serviceUrl, URL authenticationUrl, boolean enableHttpLogging)
	{
		this.serviceURL = serviceUrl;
		this.authenticationUrl = authenticationUrl;
		this.webClient = WebClientBuilder.build(enableHttpLogging);
		this.securityObjectFactory = new SecurityObjectBuilderImpl();
		this.coreObjectBuilder = new CoreObjectBuilder();
	}

	/**
	 * Runs the plain constructor first, because setAuthenticationToken needs webClient and
	 * serviceURL already set.
	 */
	public DataManagerClientImpl(URL serviceUrl, URL authenticationUrl, String authTokenValue,
			boolean enableHttpLogging)
	{
		this(serviceUrl, authenticationUrl, enableHttpLogging);
		this.setAuthenticationToken(authTokenValue);
	}

	/**
	 * The single-string UsernamePasswordCredentials constructor takes "user:password", hence the
	 * join with a colon. The credentials live in the client state only for the call to
	 * refreshAuthorizationIfPossible; the finally block removes them even when that call throws,
	 * so they are never left for later requests.
	 */
	@Override
	public String login(String userName, String password)
	{
		AuthScope authScope = getAuthenticationScope();
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userName + ":" + password);
		getClientState().setCredentials(authScope, creds);
		try
		{
			return refreshAuthorizationIfPossible();
		}
		finally
		{
			getClientState().clearCredentials();
		}
	}

	@Override
	public void setAuthenticationToken(String token)
	{
		AuthenticationTokenManager.setAuthenticationToken(webClient, serviceURL, token);
	}

	/**
	 * Login stores credentials under this scope and refreshAuthorizationIfPossible looks them up
	 * under it, so both must build it the same way.
	 */
	private AuthScope getAuthenticationScope()
	{
		// The scope matches any port and any realm on the authentication host.
		return new AuthScope(authenticationUrl.getHost(), AuthScope.ANY_PORT, AuthScope.ANY_REALM);
	}

	/**
	 * Reaches the commons-httpclient state under the Jersey Apache client; with any other Client
	 * type it throws, which makes login and every call that tries a refresh fail.
	 */
	private HttpState getClientState()
	{
		if (this.webClient instanceof ApacheHttpClient)
		{
			return ((ApacheHttpClient) webClient).getClientHandler().getHttpClient().getState();
		}
		else
		{
			throw new GSClientException("This operation only valid when using ApacheHttpClient", null);
		}
	}

	/**
	 * Returns null and sends nothing when no credentials are stored for the authentication scope.
	 * As login clears them in its finally block, the calls made from createDirectory, upload,
	 * delete, move and copy do nothing unless credentials were put into the state elsewhere.
	 * Otherwise a GET on the authentication URL returns the token as plain text, and it is stored
	 * and returned.
	 */
	protected String refreshAuthorizationIfPossible()
	{
		log.trace("Executing login");
		try
		{
			if (getClientState().getCredentials(getAuthenticationScope()) == null)
			{
				return null;
			}
			WebResource resource = this.webClient.resource(authenticationUrl.toURI());
			String token = appendAcceptHeaders(resource.getRequestBuilder()).get(String.class);
			setAuthenticationToken(token);
			return token;
		}
		catch (URISyntaxException e)
		{
			throw new GSClientException("There was syntax problem with the authentication URL:" + e, e);
		}
		catch (UniformInterfaceException e)
		{
			// wrapException always throws, so the return below never runs; it is there only to
			// satisfy the compiler, as in the other methods.
			wrapException(e);
			return null;
		}
	}

	@Override
	public GSDirectoryListing listDefaultDirectory()
	{
		log.trace("Executing listDefaultDirectory()");
		try
		{
			// GET <service>/v1.0/defaultdirectory; the JSON reply becomes the listing.
			JSONObject jsonObj = builder(DEFAULT_DIR_SEGMENT).get(JSONObject.class);
			return coreObjectBuilder.buildGSDirectoryListing(jsonObj);
		}
		catch (UniformInterfaceException e)
		{
			wrapException(e);
			return null;
		}
	}

	@Override
	public GSDirectoryListing list(GSFileMetadata dir)
	{
		log.trace("Executing list(GSFileMetadata dir)");
		// Rejects files before any request, since only directories can be listed.
		if (!dir.isDirectory())
		{
			throw new GSClientException("This operation only valid on directory objects", null);
		}
		try
		{
			return list(dir.getPath());
		}
		catch (UniformInterfaceException e)
		{
			wrapException(e);
			return null;
		}
	}

	@Override
	public GSDirectoryListing list(String dirPath)
	{
		log.trace("Executing list list(\"" + dirPath + "\")");
		try
		{
			// GET <service>/v1.0/file followed by the directory path.
			JSONObject jsonObj = builder(FILES_SEGMENT, dirPath).get(JSONObject.class);
			return coreObjectBuilder.buildGSDirectoryListing(jsonObj);
		}
		catch (UniformInterfaceException e)
		{
			wrapException(e);
			return null;
		}
	}

	@Override
	public GSFileMetadata createDirectory(String parentDirPath, String newDirName)
	{
		log.trace("Executing list createDirectory(\"" + parentDirPath + "\",\"" + newDirName + "\")");
		// The body only marks the new object as a directory; the PUT target path gives its parent
		// and name, e.g. parent "home/u" and name "docs" go to file/home/u/docs.
		JSONObject dirMeta = new JSONObject();
		try
		{
			dirMeta.put("isDirectory", true);
		}
		catch (JSONException e)
		{
			// put on a fresh JSONObject with a plain key and boolean value has nothing to reject,
			// so this branch is not expected to run.
			throw new RuntimeException("Problem creating body for createDirectory request."
					+ "Should never happen!", e);
		}
		try
		{
			refreshAuthorizationIfPossible();
			JSONObject jsonObj = builder(FILES_SEGMENT, parentDirPath, newDirName).put(JSONObject.class, dirMeta);
			return coreObjectBuilder.buildGSFileMetadata(jsonObj);
		}
		catch (UniformInterfaceException e)
		{
			wrapException(e);
			return null;
		}
	}

	@Override
	public GSFileMetadata createDirectory(GSFileMetadata parentDirMeta, String newDirName)
	{
		log.trace("Executing list createDirectory(parentDirMeta,String newDirName)");
		return createDirectory(parentDirMeta.getPath(), newDirName);
	}

	@Override
	public GSFileMetadata uploadFile(File localFile, GSFileMetadata remoteDestinationDirectory)
	{
		log.trace("Executing list uploadFile(File localFile, GSFileMetadata remoteDestinationDirectory)");
		// Keeps the local file's name as the remote name.
		return uploadFile(localFile, remoteDestinationDirectory.getPath(), localFile.getName());
	}

	@Override
	public GSFileMetadata uploadFile(File localFile, String gsDestinationDirPath, String remoteFileName)
	{

		log.trace("uploadFile(File " + localFile.getAbsolutePath() + ",\"" + gsDestinationDirPath + "\",\""
				+ remoteFileName + "\")");
		// Upload takes two steps: ask the service for a signed URL matching the file's length, MD5
		// and content type, then PUT the object to that URL.
		S3Object s3Obj = null;
		String signedUploadUrl = null;
		try
		{
			// The S3Object constructor reads the file, so it can fail with IOException or
			// NoSuchAlgorithmException; both become GSClientException.
			s3Obj = new S3Object(localFile);
			s3Obj.removeMetadata("md5-hash");
		}
		catch (NoSuchAlgorithmException e)
		{
			String msg = "Problem create local S3Object from file named:" + localFile.getName();
			log.error(msg, e);
			throw new GSClientException(msg, e);
		}
		catch (IOException e)
		{
			String msg = "Problem creating local S3Object from file named:" + localFile.getName();
			log.error(msg, e);
			throw new GSClientException(msg, e);
		}

		try
		{
			refreshAuthorizationIfPossible();
			// The length, Base64 MD5 and content type go as query parameters, so the signed URL is
			// issued for exactly these values.
			WebResource resource = dmResource(UPLOAD_URL_SEGMENT, gsDestinationDirPath, remoteFileName)
					.queryParam("Content-Length", localFile.length() + "")
					.queryParam("Content-MD5", s3Obj.getMd5HashAsBase64())
					.queryParam("Content-Type", s3Obj.getContentType());
			signedUploadUrl = appendDefaultHeaders(resource.getRequestBuilder()).get(String.class);
		}
		catch (UniformInterfaceException e)
		{
			// wrapException always throws, so signedUploadUrl is set whenever the code below runs.
			wrapException(e);
		}
		try
		{
			// RestS3Service gets no credentials here; the signed URL alone authorizes the PUT. The
			// metadata is then read back by the uploaded object's key.
			S3Object uploadedS3Obj = new RestS3Service(null).putObjectWithSignedUrl(signedUploadUrl, s3Obj);
			return getMetadata(uploadedS3Obj.getKey());
		}
		catch (ServiceException e)
		{
			throw new GSClientException("There was a problem uploading the file to S3", e);
		}
	}

	/**
	 * Same two steps as uploadFile, but computes the MD5 itself, uses the fixed type
	 * application/octet-stream and sends the PUT with the Jersey client instead of the S3 service.
	 */
	public GSFileMetadata uploadFile2(File localFile, String gsDestinationDirPath, String remoteFileName)
	{

		log.trace("uploadFile(File " + localFile.getAbsolutePath() + ",\"" + gsDestinationDirPath + "\",\""
				+ remoteFileName + "\")");

		byte[] md5;
		String encodedBase64String;
		try
		{
			md5 = computeMD5(localFile);
		}
		catch (IOException e1)
		{
			throw new GSClientException("Problem calculating an MD5 for file", e1);
		}
		String base64String;
		try
		{
			// The raw Base64 text goes into the Content-MD5 header on the PUT; the URL-encoded
			// form goes into the query parameter sent when asking for the signed URL.
			base64String = new String(Base64.encode(md5), "UTF-8");
			encodedBase64String = URLEncoder.encode(base64String, "utf-8");

		}
		catch (UnsupportedEncodingException e1)
		{
			throw new GSClientException(
					"An exception that should never happen happened.Check then encoding string", e1);
		}

		String signedUploadUrl = null;
		try
		{
			refreshAuthorizationIfPossible();
			WebResource resource = dmResource(UPLOAD_URL_SEGMENT, gsDestinationDirPath, remoteFileName)
					.queryParam("Content-Length", localFile.length() + "")
					.queryParam("Content-MD5", encodedBase64String)
					.queryParam("Content-Type", "application/octet-stream");
			signedUploadUrl = appendDefaultHeaders(resource.getRequestBuilder()).get(String.class);
		}
		catch (UniformInterfaceException e)
		{
			wrapException(e);
		}
		try
		{
			// The headers repeat the values the URL was signed for. Afterwards the metadata is
			// read by destination path plus "/" plus name, e.g. "home/u" and "a.txt" give
			// "home/u/a.txt".
			this.webClient.resource(signedUploadUrl).header("Content-Length", localFile.length() + "")
					.header("Content-MD5", base64String)
					.header("Content-Type", "application/octet-stream").put(localFile);
			return getMetadata(gsDestinationDirPath + "/" + remoteFileName);
		}
		catch (Exception e)
		{
			throw new GSClientException("There was a problem uploading the file to S3", e);
		}
	}

	/** Computes the MD5 for the specified file. */
	public byte[] computeMD5(File file) throws IOException
	{
		// Reads the file one byte at a time through a buffered stream and feeds every byte to the
		// digest; an empty file gives the MD5 of empty input. The stream is closed in finally
		// whether the read succeeds or not.
		BufferedInputStream in = null;
		try
		{
		MessageDigest md = MessageDigest.getInstance("MD5");
		in = new BufferedInputStream(new FileInputStream(file));
		int theByte = 0;
		while ((theByte = in.read()) != -1)
		{
			md.update((byte) theByte);
		}
		return md.digest();
		}
		catch(NoSuchAlgorithmException e)
		{
			log.error("Error creating MD5 digest");
			// Every standard Java platform must provide MD5, so this branch is not expected; it is
			// rethrown unchecked.
			throw new RuntimeException(e);
		}
		finally
		{
			if(in!= null)
			{
				in.close();
			}
		}
	}

	@Override
	public InputStream getInputStream(GSFileMetadata gsRemoteFile)
	{
		// A null format asks for the file as stored, with no conversion parameter.
		return getInputStream(gsRemoteFile, null);
	}

	@Override
	public InputStream getInputStream(GSFileMetadata gsRemoteFile, GSDataFormat dataFormat)
	{
		return getServerFileInputStream(gsRemoteFile, dataFormat).inputStream;
	}
	
	/**
	 * Builds the file URL, optionally with the format parameter, and opens it through the URL
	 * overload, which does the GET and error check.
	 */
	private ServerFileInputStream getServerFileInputStream(GSFileMetadata gsRemoteFile, GSDataFormat dataFormat)
	{
		URI theUri = getFileUri(gsRemoteFile, dataFormat);
		try
		{
			return getServerFileInputStream(theUri.toURL());
		}
		catch (MalformedURLException e)
		{
			throw new GSClientException("Could not convert the built uri:" + theUri + " to a URL", e);
		}
	}

	private URI getFileUri(GSFileMetadata gsRemoteFile, GSDataFormat dataFormat)
	{
		// The format is passed on by its URL, not by name; a null format stays null so no query
		// parameter is added.
		return getFileUri(gsRemoteFile.getUrl().toString(), (dataFormat != null ? dataFormat.getUrl().toString()
				: null));
	}
	
	private URI getFileUri(String remoteFileUrl, String dataFormatUrl)
	{
	
		// Example: file URL <service>/v1.0/file/a.csv with a format gives
		// <service>/v1.0/file/a.csv?dataformat= followed by that format's URL.
		UriBuilder uriBuilder = UriBuilder.fromUri(remoteFileUrl);
		if (dataFormatUrl != null)
		{
			uriBuilder.queryParam(FORMAT_QUERY_PARAM_NAME, dataFormatUrl);
		}
		return uriBuilder.build();
	}

	@Override
	public InputStream getInputStream(URL theUrl)
	{
		return getServerFileInputStream(theUrl).inputStream;
	}
	
	/**
	 * Asks for a ClientResponse instead of an entity type, so the headers stay readable and the
	 * body can be handed over as an unread stream. Errors do not throw for this type, hence
	 * raiseErrorStatus before the stream is used.
	 */
	private ServerFileInputStream getServerFileInputStream(URL theUrl)
	{
		try
		{
			URI theUri = theUrl.toURI();

			ClientResponse response = appendDefaultHeaders(this.webClient.resource(theUri).getRequestBuilder()).get(
					ClientResponse.class);
			raiseErrorStatus(response);
			
			String fileName = getContentDispositionFileName(response);
			
			// The stream is returned unread and left open; the caller must consume and close it to
			// release the connection.
			return new ServerFileInputStream(response.getEntityInputStream(), fileName);
			
		}
		catch (URISyntaxException e)
		{
			throw new GSClientException("The specified url could not be converted to an URI", e);
		}
		catch (UniformInterfaceException e)
		{
			wrapException(e);
			return null;
		}
	}

	/**
	 * A ClientResponse is returned whatever the status, so an error status is raised here as the
	 * typed calls raise it.
	 */
	private void raiseErrorStatus(ClientResponse response)
	{
		// Any 3xx, 4xx or 5xx counts as failure; redirects are not followed here.
		if (response.getStatus() >= 300)
		{
			throw new UniformInterfaceException(response);
		}
	}

	/**
	 * Scans all Content-Disposition values; the last one holding "filename=" wins. Example:
	 * "attachment; filename=report.csv" finds the marker at 12, so the name starts at 21 and is
	 * "report.csv". Quotes and any text after the name are kept as they are, and a value ending
	 * right after "filename=" is skipped.
	 */
	private String getContentDispositionFileName(ClientResponse response)
	{
		String fileName = null;
		List<String> dispositionValues = response.getHeaders().get("content-disposition");
		if (dispositionValues != null)
		{
			for(String dispositionValue : dispositionValues)
			{
				String filenameLeftSide = "filename=";
				// The marker is found case-insensitively, but the name is cut from the original
				// value so its case is kept.
				int leftSideIdx = dispositionValue.toLowerCase().indexOf(filenameLeftSide);
				if (leftSideIdx >= 0)
				{
					int fileNameIdx = leftSideIdx + filenameLeftSide.length();
					if (fileNameIdx <= dispositionValue.length() - 1)
					{
						fileName = dispositionValue.substring(fileNameIdx).trim();
					}
				}
			}
		}
		return fileName;
	}

	@Override
	public void downloadFile(GSFileMetadata gsRemoteFile, File targetLocalFile, boolean overwriteIfExists)
	{
		log.trace("downloadFile(GSFileMetadata " + gsRemoteFile.getPath() + ",File "
				+ targetLocalFile.getAbsolutePath() + "," + overwriteIfExists + ")");
		downloadFile(gsRemoteFile, null, targetLocalFile, overwriteIfExists);
	}

	@Override
	public File downloadFileToDir(GSFileMetadata gsRemoteFile, GSDataFormat dataFormat, File targetLocalDirectory,
			boolean overwriteIfExists)
	{
		log.trace("downloadFileToDir(GSFileMetadata " + gsRemoteFile.getPath() + ",DataFormat "
				+ (dataFormat == null ? "null" : dataFormat.getUrl()) + ",File "
				+ targetLocalDirectory.getAbsolutePath() + "," + overwriteIfExists + ")");
		
		// The directory must exist before any request is sent; otherwise the download is refused.
		if (targetLocalDirectory.exists()
				&& targetLocalDirectory.isDirectory())
		{
			ServerFileInputStream serverFileStream = getServerFileInputStream(gsRemoteFile, dataFormat);
			// The server's name takes priority; the remote file's name is used only when the
			// response carries none.
			String localFileName = serverFileStream.fileName == null?gsRemoteFile.getName():serverFileStream.fileName;
			File destLocalFile = new File(targetLocalDirectory, localFileName);
			// The server-supplied name could contain ".." or separators, so the resolved path must
			// still fall under the target directory before anything is written.
			if (!isInsideDirectory(targetLocalDirectory, destLocalFile))
			{
				closeQuietly(serverFileStream.inputStream);
				throw new GSClientException("File name:" + localFileName
						+ " does not resolve to a location inside directory:"
						+ targetLocalDirectory.getAbsolutePath() + ". Cancelling download", null);
			}
			// This check comes after the request, because the final name is only known from the
			// response, so the open stream is closed first.
			if (!overwriteIfExists && destLocalFile.exists())
			{
				closeQuietly(serverFileStream.inputStream);
				throw new GSClientException("File:" + destLocalFile.getAbsolutePath()
						+ " already exists. Cancelling download", null);
			}
			try
			{
				// saveStreamToFile closes the stream in every case, so nothing else needs closing
				// on this path.
				saveStreamToFile(destLocalFile, serverFileStream.inputStream);
			}
			catch (UniformInterfaceException e)
			{
				wrapException(e);
			}
			return destLocalFile;
		}
		else
		{
			throw new GSClientException("Cannot find directory with name:"
					+ targetLocalDirectory.getAbsolutePath());
		}
	}

	/**
	 * Closes a response stream that is not read, so that its connection is released.
	 */
	private void closeQuietly(InputStream in)
	{
		try
		{
			in.close();
		}
		catch (IOException e)
		{
			// The download is cancelled already, so a failure to close changes nothing.
		}
	}

	/**
	 * Compares canonical paths, with a separator appended to the directory. Example: directory
	 * /tmp/d gives prefix "/tmp/d/"; name "../x" resolves to /tmp/x and fails, "/tmp/dx" fails as
	 * well, and "." resolves to /tmp/d itself and also fails, so only paths strictly inside pass.
	 */
	private boolean isInsideDirectory(File directory, File file)
	{
		try
		{
			String dirPath = directory.getCanonicalPath();
			String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		}
		catch (IOException e)
		{
			throw new GSClientException("Could not resolve the local path for file:" + file.getPath(), e);
		}
	}

	public File downloadFileToDir(GSFileMetadata gsRemoteFile, File targetLocalDirectory, boolean overwriteIfExists)
	{
		log.trace("downloadFileToDir(GSFileMetadata " + gsRemoteFile.getPath() + ",File "
				+ targetLocalDirectory.getAbsolutePath() + "," + overwriteIfExists + ")");
		// A null format downloads the file as stored.
		return downloadFileToDir(gsRemoteFile, null, targetLocalDirectory, overwriteIfExists);
	}

	@Override
	public void downloadFile(GSFileMetadata gsRemoteFile, GSDataFormat dataFormat, File targetLocalFile,
			boolean overwriteIfExists)
	{
		log.trace("downloadConvertedFile(GSFileMetadata " + gsRemoteFile.getPath() + ","	+ "File "
				+ targetLocalFile.getAbsolutePath() + "," + overwriteIfExists + ")");
		// Unlike downloadFileToDir, the target name is known in advance, so the existence check
		// comes before the request and no stream has to be closed on refusal.
		if (!overwriteIfExists && targetLocalFile.exists())
		{
			throw new GSClientException("File:" + targetLocalFile.getAbsolutePath()
					+ " already exists. Cancelling download", null);
		}
		InputStream in = this.getInputStream(gsRemoteFile, dataFormat);
		try
		{
			saveStreamToFile(targetLocalFile, in);
		}
		catch (UniformInterfaceException e)
		{
			wrapException(e);
		}
	}

	@Override
	public List<GSDataFormat> listDataFormats()
	{

		String jsonBody = null;
		try
		{
			// GET dataformat returns a JSON array; each element becomes a GSDataFormatImpl through
			// its JSONObject constructor.
			jsonBody = builder(DATAFORMAT_SEGMENT).get(String.class);
			return jsonArrayStringToList(jsonBody, GSDataFormatImpl.class);

		}
		catch (UniformInterfaceException e)
		{
			wrapException(e);
			return null;
		}
	}

	@Override
	public URL getFileUrl(String remoteFilePath)
	{
		try
		{
			// Only builds the URL from the service URL, "v1.0", "file" and the path; no request is
			// sent.
			return dmResource(FILES_SEGMENT, remoteFilePath).getURI().toURL();
		}
		catch (MalformedURLException e)
		{
			throw new GSClientException("Could not build a valid URL with provided file path", e);
		}
	}

	@Override
	public URL getFileUrl(GSFileMetadata gsRemoteFile, GSDataFormat dataFormat)
	{
		try
		{
			GSDataFormat conversionFormat = null;
			// The conversion parameter is added only when a format is given and differs from the
			// file's own, so asking for the stored format gives the plain file URL.
			if (dataFormat != null
					&& !gsRemoteFile.getDataFormat().equals(dataFormat))
			{
				conversionFormat = dataFormat;
			}
			
			
			return getFileUri(gsRemoteFile, conversionFormat).toURL();
		}
		catch (MalformedURLException e)
		{
			throw new GSClientException("There was a problem generating a URL", e);
		}
	}
	
	@Override
	public URL getFileUrl(URL remoteFileUrl, URL dataFormatUrl)
	{
		try
		{
			// dataFormatUrl must not be null here, since toString is called on it; use the
			// metadata overload for a URL without conversion.
			return getFileUri(remoteFileUrl.toString(), dataFormatUrl.toString()).toURL();
		}
		catch (MalformedURLException e)
		{
			throw new GSClientException("There was a problem generating a URL", e);
		}
	}

	@Override
	public void delete(GSFileMetadata gsRemoteObject)
	{
		log.trace("delete(GSFileMetadata)");
		delete(gsRemoteObject.getPath());
	}

	@Override
	public void delete(String gsRemoteFilePath)
	{
		log.trace("delete(\"" + gsRemoteFilePath + "\")");
		try
		{
			refreshAuthorizationIfPossible();
			// DELETE on file/<path>; the reply body is not read.
			builder(FILES_SEGMENT, gsRemoteFilePath).delete();
		}
		catch (UniformInterfaceException e)
		{
			wrapException(e);
		}
	}

	@Override
	public GSFileMetadata move(GSFileMetadata gsRemoteObject, GSFileMetadata gsDestinationParentDir,
			String destObjectName)
	{
		log.trace("move(GSFileMetadata " + gsRemoteObject.getPath() + ",GSFileMetadata "
				+ (gsDestinationParentDir == null ? "null" : gsDestinationParentDir.getPath()) + ",\""
				+ destObjectName + "\")");
		// Destination path, by case: parent and name give parent/name; parent alone keeps the
		// source name; name alone stays in the source's parent, e.g. "/a/b/c.txt" renamed to
		// "d.txt" gives "a/b/d.txt", without a leading slash, since extractParentDirPath drops it.
		String destPath = null;
		if (gsDestinationParentDir != null
				&& destObjectName != null)
		{
			destPath = gsDestinationParentDir.getPath() + "/" + destObjectName;
		}
		if (gsDestinationParentDir != null
				&& destObjectName == null)
		{
			destPath = gsDestinationParentDir.getPath() + "/" + gsRemoteObject.getName();
		}
		if (gsDestinationParentDir == null
				&& destObjectName != null)
		{
			destPath = extractParentDirPath(gsRemoteObject.getPath()) + "/" + destObjectName;
		}
		if (gsDestinationParentDir == null
				&& destObjectName == null)
		{
			throw new GSClientException(
					"Destination parent directory and destination object name cannot both be null", null);
		}

		JSONObject msgBody = new JSONObject();
		try
		{
			msgBody.put("path", destPath);
		}
		catch (JSONException e)
		{
			throw new GSClientException("Problem creating body for move request.Should never happen!", e);
		}
		try
		{
			refreshAuthorizationIfPossible();
			// POST on the source path with the new path in a JSON body {"path": ...}; the reply is
			// the moved object's metadata.
			JSONObject jsonObj = builder(FILES_SEGMENT, gsRemoteObject.getPath()).entity(msgBody).post(JSONObject.class);
			return coreObjectBuilder.buildGSFileMetadata(jsonObj);
		}
		catch (UniformInterfaceException e)
		{
			wrapException(e);
			return null;
		}
	}

	@Override
	public GSFileMetadata copy(GSFileMetadata sourceObject, GSFileMetadata gsDestinationParentDir,
			String destObjectName)
	{
		log.trace("copy(GSFileMetadata " + sourceObject.getPath() + ",GSFileMetadata "
				+ (gsDestinationParentDir == null ? "null" : gsDestinationParentDir.getPath()) + ",\""
				+ destObjectName + "\")");
		// Same destination rules as move, worked from the source object.
		String destPath = null;
		if (gsDestinationParentDir != null
				&& destObjectName != null)
		{
			destPath = gsDestinationParentDir.getPath() + "/" + destObjectName;
		}
		if (gsDestinationParentDir != null
				&& destObjectName == null)
		{
			destPath = gsDestinationParentDir.getPath() + "/" + sourceObject.getName();
		}
		if (gsDestinationParentDir == null
				&& destObjectName != null)
		{
			destPath = extractParentDirPath(sourceObject.getPath()) + "/" + destObjectName;
		}
		if (gsDestinationParentDir == null
				&& destObjectName == null)
		{
			throw new GSClientException(
					"Destination parent directory and destination object name cannot both be null", null);
		}

		try
		{
			refreshAuthorizationIfPossible();
			// PUT on the destination path with no body; the source path travels in the copy-source
			// header.
			JSONObject jsonObj = builder(FILES_SEGMENT, destPath).header(COPY_SOURCE_HEADER_NAME,
					sourceObject.getPath()).put(JSONObject.class);
			return coreObjectBuilder.buildGSFileMetadata(jsonObj);
		}
		catch (UniformInterfaceException e)
		{
			wrapException(e);
			return null;
		}
	}

	@Override
	public GSFileMetadata getMetadata(String fileObjectFullPath)
	{
		log.trace("getMetadata(\"" + fileObjectFullPath + "\")");
		try
		{
			// GET filemetadata followed by the path; uploads use this to return fresh metadata.
			JSONObject jsonObj = builder(METADATA_URL_SEGMENT, fileObjectFullPath).get(JSONObject.class);
			return coreObjectBuilder.buildGSFileMetadata(jsonObj);
		}
		catch (UniformInterfaceException e)
		{
			wrapException(e);
			return null;
		}
	}

	@Override
	public Acl getAcl(GSFileMetadata fileObjectMeta)
	{
		log.trace("getAcl(\"" + fileObjectMeta.getPath() + "\")");
		try
		{
			// GET acl/file followed by the path.
			JSONObject jsonObject = builder(ACL_SEGMENT, FILES_SEGMENT, fileObjectMeta.getPath()).get(
					JSONObject.class);
			return securityObjectFactory.buildAcl(jsonObject);
		}
		catch (UniformInterfaceException e)
		{
			wrapException(e);
			return null;
		}
		catch (RuntimeException e)
		{
			throw new GSClientException("Could not convert body of response to a ACL object", e);
		}
	}

	@Override
	public List<Acl> getAclHierarchy(GSFileMetadata fileObjectMeta)
	{
		log.trace("getAclHierarchy(\"" + fileObjectMeta.getPath() + "\")");
		String jsonBody = null;
		try
		{
			Map<String, String> queryParam = new HashMap<String, String>();
			// hierarchy=true makes the reply a JSON array of ACLs, each built through AclDTO's
			// JSONObject constructor.
			queryParam.put("hierarchy", "true");
			jsonBody = builder(queryParam, ACL_SEGMENT, FILES_SEGMENT, fileObjectMeta.getPath()).get(String.class);
			return jsonArrayStringToList(jsonBody, AclDTO.class);
		}
		catch (UniformInterfaceException e)
		{
			wrapException(e);
			return null;
		}
		catch (RuntimeException e)
		{
			throw new GSClientException("Could not convert body of response to a ACL object", e);
		}
	}

	@Override
	public Acl grant(GSFileMetadata fileObjectMeta, SecurityIdentity sid, Permission... permissions)
	{
		// One entry per permission for the same identity; with no permissions an empty array is
		// posted.
		List<AccessControlEntry> aces = new ArrayList<AccessControlEntry>();
		for(Permission permission : permissions)
		{
			AccessControlEntry currentAce = securityObjectFactory.buildAccessControlEntry(sid, permission);
			aces.add(currentAce);
		}	
		return grant(fileObjectMeta, aces);
	}

	@Override
	public Acl grant(GSFileMetadata fileObjectMeta, Collection<AccessControlEntry> aces)
	{
		// Each entry is serialized by JSONConverter, and the whole array is posted to
		// acl/file/<path>. The reply is the resulting ACL.
		JSONArray jsonArray = new JSONArray();
		for(AccessControlEntry currentAce : aces)
		{
			jsonArray.put(JSONConverter.toJSONObject(currentAce));
		}
		
		try
		{
			JSONObject jsonObj = builder(ACL_SEGMENT, FILES_SEGMENT, fileObjectMeta.getPath())
					.entity(jsonArray.toString(), "application/json").post(JSONObject.class);

			return securityObjectFactory.buildAcl(jsonObj);

		}
		catch (UniformInterfaceException e)
		{
			wrapException(e);
			return null;
		}
	}

	@Override
	public void revoke(GSFileMetadata fileObjectMeta, SecurityIdentity sid, Permission... permissions)
	{
		// Reads the current ACL first, then deletes, one request each, every entry for this
		// identity whose permission is listed. Entries for other permissions stay.
		Acl theAcl = getAcl(fileObjectMeta);
		Set<AccessControlEntry> aces = theAcl.entriesFor(sid);
		List<Permission> permissionList = Arrays.asList(permissions);
		for(AccessControlEntry ace : aces)
		{
			if(permissionList.contains(ace.getPermission()))
			{
				delete(ace);
			}
		}
	}

	@Override
	public void delete(AccessControlEntry ace)
	{
		// Entries are deleted by id through ace/<id>, so an entry built locally and never stored
		// has nothing to address and is refused.
		if (ace.getId() == null)
		{
			throw new GSClientException("The AccessControlEntry you are attempting "
					+ "to delete does not have an id");
		}
		try
		{
			builder(ACE_SEGMENT, ace.getId()).delete();
		}
		catch (UniformInterfaceException e)
		{
			wrapException(e);
		}
	}

	/**
	 * The service URL is converted to a URI on every call, so a malformed URL fails here each
	 * time, not at construction.
	 */
	private WebResource dmResource()
	{
		try
		{
			WebResource resource = this.webClient.resource(this.serviceURL.toURI());
			return resource.path(API_VERSION_SEGMENT);
		}
		catch (URISyntaxException e)
		{
			throw new GSClientException("Problem initializing client with Data Manager service URL", e);
		}

	}

	/**
	 * Appends the elements in order, e.g. ("acl", "file", path) gives <service>/v1.0/acl/file/
	 * followed by the path.
	 */
	private WebResource dmResource(String... pathElements)
	{
		WebResource resource = dmResource();
		for (String currPath : pathElements)
		{
			resource = resource.path(currPath);
		}
		return resource;
	}

	/**
	 * Query parameters are added before the request builder is taken, because they belong to the
	 * resource and cannot be set afterwards; null means none.
	 */
	protected WebResource.Builder builder(Map<String, String> queryParamMap,
			String... pathElements)
	{
		WebResource resource = dmResource(pathElements);
		if (queryParamMap != null)
		{
			for (Map.Entry<String, String> paramEntry : queryParamMap.entrySet())
			{
				resource = resource.queryParam(paramEntry.getKey(), paramEntry.getValue());
			}
		}
		return appendDefaultHeaders(resource.getRequestBuilder());
	}

	protected WebResource.Builder builder(String... pathElements)
	{
		return builder(null, pathElements);
	}

	/**
	 * Every request made through builder passes through here, so a header added in this method
	 * reaches all of them; it currently adds only Accept.
	 */
	protected WebResource.Builder appendDefaultHeaders(WebResource.Builder builder)
	{
		return appendAcceptHeaders(builder);
	}

	protected WebResource.Builder appendAcceptHeaders(WebResource.Builder builder)
	{
		return builder.accept(DEFAULT_MEDIA_TYPES);
	}

	/**
	 * Always throws. The error body is read only for the log, then the status picks the type: 401
	 * gives AuthorizationException, 403 ForbiddenException, 404 NotFoundException, anything else
	 * GSClientException.
	 */
	protected void wrapException(UniformInterfaceException e) throws NotFoundException, ForbiddenException,
			GSClientException
	{
		ClientResponse response = e.getResponse();
		String customMessage = "";
		if (response.hasEntity())
		{
			customMessage = response.getEntity(String.class);
		}
		log.error("Got error executing a DataManager request with status:" + response.getStatus()
				+ " and message: " + e.getMessage() + " ;" + customMessage);
		switch (response.getClientResponseStatus())
		{
		case UNAUTHORIZED:
			throw new AuthorizationException(e.getMessage(), e);
		case FORBIDDEN:
			throw new ForbiddenException(e.getMessage(), e);
		case NOT_FOUND:
			throw new NotFoundException(e.getMessage(), e);
		default:
			throw new GSClientException(e.getMessage(), e);
		}
	}

	/**
	 * Creates or truncates the target, copies in 1 KB chunks until read reports no more, then
	 * closes both streams, input first, even on failure. An IOException becomes an unchecked
	 * RuntimeException.
	 */
	protected void saveStreamToFile(File localFile, InputStream in)
	{
		try
		{
			OutputStream out = null;
			try
			{
				out = new FileOutputStream(localFile);
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}
			finally
			{
				if (in != null)
				{
					in.close();
				}
				if (out != null)
				{
					out.close();
				}
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException("Error occurred while saving the file to the local file system", e);
		}

	}

	/**
	 * Splits on "/", drops the empty first token of an absolute path and joins all but the last.
	 * Examples: "/a/b/c.txt" gives "a/b"; "/c.txt" gives ""; "/a/b/" gives "a", since split drops
	 * trailing empty tokens.
	 */
	private String extractParentDirPath(String absoluteFilePath)
	{
		String[] pathSegmentArray = absoluteFilePath.split("/");
		List<String> tokens = new ArrayList<String>(Arrays.asList(pathSegmentArray));
		if (!tokens.isEmpty()
				&& tokens.get(0).equals(""))
		{
			tokens.remove(0);
		}
		String parentDirPath = null;
		if (tokens.size() < 2)
		{
			parentDirPath = "";
		}
		else
		{
			parentDirPath = StringUtils.join(tokens.subList(0, tokens.size() - 1), "/");
		}

		return parentDirPath;
	}

	protected Client getWebClient()
	{
		return this.webClient;
	}

	@Override
	public void close()
	{
		// Destroys the shared web client; every method here uses it, so the instance should not be
		// used afterwards.
		this.webClient.destroy();
	}

	public Map<String, List<String>> getHead(GSFileMetadata fileObjectMetadata)
	{
		log.trace("getHead(\"" + fileObjectMetadata.getPath() + "\")");
		try
		{
			// HEAD on file/<path>; like a GET for ClientResponse it does not throw on error
			// status, hence the explicit check.
			ClientResponse response = builder(FILES_SEGMENT, fileObjectMetadata.getPath()).head();
			raiseErrorStatus(response);
			return response.getHeaders();
		}
		catch (UniformInterfaceException e)
		{
			wrapException(e);
			return null;
		}
	}

	@Override
	public List<GSDataFormatConverter> listDataConverters()
	{
		log.trace("listDataConverters()");
		String jsonBody = null;
		try
		{
			// Same pattern as listDataFormats: a JSON array, one GSDataFormatConverterDTO per
			// element.
			jsonBody = builder(CONVERTER_SEGMENT).get(String.class);
			return jsonArrayStringToList(jsonBody, GSDataFormatConverterDTO.class);
		}
		catch (UniformInterfaceException e)
		{
			wrapException(e);
			return null;
		}
		catch (RuntimeException e)
		{
			throw new GSClientException("Could not convert body of response to a ACL object", e);
		}
	}
	
	/**
	 * Each target class needs a public constructor taking a JSONObject; it is found by reflection
	 * and called once per array element. An empty array gives an empty list, and any parse or
	 * reflection failure becomes GSClientException. The element type is unchecked, so T must match
	 * theClass.
	 */
	private <T> List<T> jsonArrayStringToList(String jsonArrayString, Class<?> theClass)
	{
		try
		{
			JSONArray jsonArray = new JSONArray(jsonArrayString);
			List<T> objects = new ArrayList<T>();
			for (int i = 0; i < jsonArray.length(); i++)
			{
				Constructor<?> constructor = theClass.getConstructor(new Class[] {JSONObject.class});
				T newObject = (T)constructor.newInstance(new Object[] { jsonArray.getJSONObject(i) });
				objects.add(newObject);
			}
			return objects;
		}
		catch (Exception e)
		{
			throw new GSClientException("There was a problem converting the json string to an object", e);
		}
	}
}
