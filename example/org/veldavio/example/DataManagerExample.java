/*
 * Command-line run through the client's main jobs, printing what each step returns. It needs
 * exactly six arguments and exits with status 2 otherwise. It logs in and lists the default
 * directory, then uploads FILE into that listing's directory. It lists again so the new entry
 * shows, then downloads the uploaded file into DIRECTORY. The client is closed in the finally
 * block, so its connections are released even when a step throws.
 */
package org.veldavio.example;

import java.io.File;
import java.net.URL;

import org.veldavio.client.DataManagerClientImpl;
import org.veldavio.datamanager.core.GSDirectoryListing;
import org.veldavio.datamanager.core.GSFileMetadata;

/**
 * Logs in, lists the default directory, uploads a local file to it, lists it again and downloads
 * the file to a local directory, printing what each step returned.
 */
public class DataManagerExample
{

	public static void main(String[] args) throws Exception
	{
		if (args.length != 6)
		{
			System.err.println("usage: DataManagerExample SERVICE_URL AUTHENTICATION_URL USER PASSWORD FILE DIRECTORY");
			System.exit(2);
		}
		DataManagerClientImpl client = new DataManagerClientImpl(new URL(args[0]), new URL(args[1]), false);
		try
		{
			System.out.println("Logged in, token: " + client.login(args[2], args[3]));
			GSDirectoryListing home = client.listDefaultDirectory();
			print(home);
			GSFileMetadata uploaded = client.uploadFile(new File(args[4]), home.getDirectory());
			System.out.println("Uploaded " + uploaded.getPath() + " (" + uploaded.getUrl() + ")");
			print(client.listDefaultDirectory());
			File directory = new File(args[5]);
			// The directory download refuses a target directory that does not exist, so it is
			// created first; an existing one is left as it is.
			directory.mkdirs();
			File downloaded = client.downloadFileToDir(uploaded, directory, true);
			System.out.println("Downloaded " + downloaded + " (" + downloaded.length() + " bytes)");
		}
		finally
		{
			client.close();
		}
	}

	private static void print(GSDirectoryListing listing)
	{
		System.out.println("Listing of " + listing.getDirectory().getPath() + ":");
		for (GSFileMetadata entry : listing.getContents())
		{
			System.out.println("  " + entry.getName() + (entry.isDirectory() ? "/" : ""));
		}
	}
}
