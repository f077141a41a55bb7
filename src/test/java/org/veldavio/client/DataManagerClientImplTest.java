/*
 * Integration tests for DataManagerClientImpl against an HTTP service started once for the class,
 * with its files kept in a class-wide temporary folder and two accounts. Before each test a fresh
 * client logs in as alice and creates a directory under /Home/alice named after the test method,
 * so tests never share files. The client is closed after each test. Helpers write local files,
 * upload them into that directory and read stored bytes straight from storage to check what
 * reached the service.
 */
package org.veldavio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;
import org.veldavio.client.exceptions.AuthorizationException;
import org.veldavio.client.exceptions.ForbiddenException;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.client.exceptions.NotFoundException;
import org.veldavio.datamanager.core.GSDataFormat;
import org.veldavio.datamanager.core.GSFileMetadata;
import org.veldavio.datamanager.security.core.AccessControlEntry;
import org.veldavio.datamanager.security.core.Acl;
import org.veldavio.datamanager.security.core.Permission;
import org.veldavio.datamanager.security.core.SecurityIdentity;
import org.veldavio.stubs.DataManagerStandIn;

import com.sun.jersey.api.client.ClientHandlerException;

/** Drives each job of the client against the stand-in service, as alice with bob beside her. */
public class DataManagerClientImplTest
{
	/**
	 * Shared by the whole class because the service keeps its files here for every test.
	 */
	@ClassRule
	public static TemporaryFolder storage = new TemporaryFolder();
	/**
	 * Per-test folder for files to upload and for download targets.
	 */
	@Rule
	public TemporaryFolder local = new TemporaryFolder();
	@Rule
	public TestName testName = new TestName();

	private static final SecurityIdentity BOB = new SecurityIdentity("bob");
	private static DataManagerStandIn standIn;
	private DataManagerClientImpl alice;
	private GSFileMetadata dir;

	@BeforeClass
	public static void startStandIn() throws IOException
	{
		// Port 0 lets the system pick a free port, and the service and authentication URLs are
		// read back from the object afterwards. Each further argument is a user:password account.
		standIn = new DataManagerStandIn(0, storage.getRoot().toPath(), "alice:secret", "bob:secret");
	}

	@AfterClass
	public static void stopStandIn()
	{
		standIn.stop();
	}

	@Before
	public void loginAndMakeDirectory() throws IOException
	{
		alice = client("alice", "secret");
		// Named after the test method, so each test works in its own empty directory, such as
		// /Home/alice/copies.
		dir = alice.createDirectory("/Home/alice", testName.getMethodName());
	}

	@After
	public void closeClient()
	{
		alice.close();
	}

	/**
	 * A null user gives a client with no token, which is used to check that unauthenticated calls
	 * are rejected.
	 */
	private static DataManagerClientImpl client(String user, String password) throws IOException
	{
		DataManagerClientImpl client = new DataManagerClientImpl(standIn.getServiceUrl(),
				standIn.getAuthenticationUrl(), false);
		if (user != null)
		{
			client.login(user, password);
		}
		return client;
	}

	private File localFile(String name, String content) throws IOException
	{
		File file = new File(local.getRoot(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private GSFileMetadata upload(String name, String content) throws IOException
	{
		return alice.uploadFile(localFile(name, content), dir);
	}

	private static String read(InputStream in) throws IOException
	{
		// try-with-resources closes the stream even when reading fails.
		try (InputStream stream = in)
		{
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String stored(String path) throws IOException
	{
		// Maps a service path to its storage file by dropping the leading slash:
		// /Home/alice/x/a.csv resolves to Home/alice/x/a.csv under the storage root.
		return Files.readString(storage.getRoot().toPath().resolve(path.substring(1)));
	}

	/** The listed data format that is not the file's own. */
	private GSDataFormat otherFormat(GSFileMetadata file)
	{
		// Two formats are listed, so this gives the one that is not the file's own; get fails if
		// none differs.
		return alice.listDataFormats().stream().filter(f -> !f.equals(file.getDataFormat())).findFirst().get();
	}

	private static List<String> names(List<GSFileMetadata> entries)
	{
		return entries.stream().map(GSFileMetadata::getName).toList();
	}

	@Test
	public void loginTokenServesASecondClient() throws IOException
	{
		// The token that login returns is reused by a second client built with it, which needs no
		// login of its own.
		String token = alice.login("alice", "secret");
		DataManagerClientImpl second = new DataManagerClientImpl(standIn.getServiceUrl(),
				standIn.getAuthenticationUrl(), token, false);
		assertEquals("/Home/alice", second.listDefaultDirectory().getDirectory().getPath());
		second.close();
	}

	@Test
	public void listsDefaultDirectoryAndDirectoryByPathAndMetadata() throws IOException
	{
		upload("a.csv", "1,2");
		// The default directory is /Home/alice, so it contains the per-test directory.
		assertTrue(names(alice.listDefaultDirectory().getContents()).contains(dir.getName()));
		assertEquals(List.of("a.csv"), names(alice.list(dir.getPath()).getContents()));
		assertEquals(List.of("a.csv"), names(alice.list(dir).getContents()));
	}

	@Test
	public void createsDirectory()
	{
		GSFileMetadata sub = alice.createDirectory(dir, "sub");
		assertTrue(sub.isDirectory());
		assertEquals(dir.getPath() + "/sub", sub.getPath());
		assertTrue(alice.getMetadata(sub.getPath()).isDirectory());
	}

	@Test
	public void uploadsThroughBothSignedUrlPaths() throws IOException
	{
		GSFileMetadata first = upload("a.csv", "1,2\n");
		assertEquals(dir.getPath() + "/a.csv", first.getPath());
		assertEquals("1,2\n", stored(first.getPath()));
		// The second upload route takes a path and a new name; content containing + and / must
		// arrive byte for byte.
		GSFileMetadata second = alice.uploadFile2(localFile("b.bin", "x+y/z"), dir.getPath(), "c.bin");
		assertEquals(dir.getPath() + "/c.bin", second.getPath());
		assertEquals("x+y/z", stored(second.getPath()));
	}

	@Test
	public void downloadsAsStreamToFileAndToDirectory() throws IOException
	{
		GSFileMetadata file = upload("a.csv", "1,2");
		assertEquals("1,2", read(alice.getInputStream(file)));
		assertEquals("1,2", read(alice.getInputStream(file.getUrl())));
		File target = new File(local.getRoot(), "target.csv");
		alice.downloadFile(file, target, false);
		assertEquals("1,2", Files.readString(target.toPath()));
		// Without a format, the file keeps its remote name in the target directory.
		File downloaded = alice.downloadFileToDir(file, local.newFolder(), false);
		assertEquals("a.csv", downloaded.getName());
		assertEquals("1,2", Files.readString(downloaded.toPath()));
	}

	@Test
	public void convertsCsvToTsvOnDownload() throws IOException
	{
		GSFileMetadata file = upload("a.csv", "1,2");
		GSDataFormat csv = file.getDataFormat();
		GSDataFormat tsv = otherFormat(file);
		// Exactly two formats exist, and a converter from the file's own format to the other must
		// be offered.
		assertEquals(2, alice.listDataFormats().size());
		assertTrue(alice.listDataConverters().stream().anyMatch(
				c -> c.getSourceFormat().equals(csv) && c.getTargetFormat().equals(tsv)));
		// The comma-separated 1,2 comes back tab-separated, and the saved file's extension follows
		// the format.
		assertEquals("1\t2", read(alice.getInputStream(file, tsv)));
		File converted = alice.downloadFileToDir(file, tsv, local.newFolder(), false);
		assertEquals("a.tsv", converted.getName());
		assertEquals("1\t2", Files.readString(converted.toPath()));
	}

	@Test
	public void buildsFileUrls() throws IOException
	{
		GSFileMetadata file = upload("a.csv", "1,2");
		GSDataFormat tsv = otherFormat(file);
		// The URL by path and the URL for the file's own format both equal the plain file URL;
		// only another format gives a new URL.
		assertEquals(file.getUrl(), alice.getFileUrl(file.getPath()));
		assertEquals(file.getUrl(), alice.getFileUrl(file, file.getDataFormat()));
		URL converted = alice.getFileUrl(file, tsv);
		assertEquals(converted, alice.getFileUrl(file.getUrl(), tsv.getUrl()));
		assertEquals("1\t2", read(alice.getInputStream(converted)));
	}

	@Test
	public void readsMetadataAndHead() throws IOException
	{
		GSFileMetadata file = upload("a.csv", "1,2");
		GSFileMetadata meta = alice.getMetadata(file.getPath());
		assertEquals("a.csv", meta.getName());
		assertFalse(meta.isDirectory());
		assertEquals(file.getDataFormat(), meta.getDataFormat());
		// The head carries the download name; after deletion the same old metadata yields
		// NotFoundException.
		assertEquals(List.of("attachment; filename=a.csv"), alice.getHead(file).get("Content-Disposition"));
		alice.delete(file);
		assertThrows(NotFoundException.class, () -> alice.getHead(file));
	}

	@Test
	public void deletesByPathAndByMetadata() throws IOException
	{
		GSFileMetadata first = upload("a.csv", "1");
		GSFileMetadata second = upload("b.csv", "2");
		alice.delete(first.getPath());
		alice.delete(second);
		assertEquals(List.of(), alice.list(dir).getContents());
	}

	@Test
	public void movesAndRenames() throws IOException
	{
		GSFileMetadata file = upload("a.csv", "1,2");
		GSFileMetadata sub = alice.createDirectory(dir, "sub");
		// A null name keeps a.csv while the directory changes; a null directory then renames the
		// file in place.
		GSFileMetadata moved = alice.move(file, sub, null);
		assertEquals(sub.getPath() + "/a.csv", moved.getPath());
		GSFileMetadata renamed = alice.move(moved, null, "b.csv");
		assertEquals(sub.getPath() + "/b.csv", renamed.getPath());
		// The test directory then holds only sub, and the bytes moved with the file.
		assertEquals(List.of("sub"), names(alice.list(dir).getContents()));
		assertEquals("1,2", stored(renamed.getPath()));
	}

	@Test
	public void copies() throws IOException
	{
		GSFileMetadata file = upload("a.csv", "1,2");
		GSFileMetadata sub = alice.createDirectory(dir, "sub");
		assertEquals(sub.getPath() + "/b.csv", alice.copy(file, sub, "b.csv").getPath());
		// A null destination copies within the source's own directory.
		assertEquals(dir.getPath() + "/c.csv", alice.copy(file, null, "c.csv").getPath());
		assertEquals("1,2", stored(sub.getPath() + "/b.csv"));
		// The expected list fixes the listing order as a.csv, c.csv, sub, and the source stays in
		// place.
		assertEquals(List.of("a.csv", "c.csv", "sub"), names(alice.list(dir).getContents()));
	}

	@Test
	public void grantsReadsRevokesAndDeletesAccessControlEntries() throws IOException
	{
		GSFileMetadata file = upload("a.csv", "1,2");
		// Granting two permissions at once adds two entries for the identity.
		Acl granted = alice.grant(file, BOB, Permission.READ, Permission.WRITE);
		assertEquals(2, granted.entriesFor(BOB).size());
		assertEquals(2, alice.getAcl(file).entriesFor(BOB).size());
		alice.grant(dir, BOB, Permission.READ);
		List<Acl> hierarchy = alice.getAclHierarchy(file);
		// Five ACLs for /Home/alice/<test>/a.csv: the file, the test directory, /Home/alice, /Home
		// and the root, so index 1 is the test directory that was granted READ.
		assertEquals(5, hierarchy.size());
		assertEquals(1, hierarchy.get(1).entriesFor(BOB).size());
		// Revoking WRITE leaves only READ, and that entry, read back with its id, can then be
		// deleted on its own.
		alice.revoke(file, BOB, Permission.WRITE);
		AccessControlEntry left = alice.getAcl(file).entriesFor(BOB).iterator().next();
		assertEquals(Permission.READ, left.getPermission());
		alice.delete(left);
		assertEquals(0, alice.getAcl(file).entriesFor(BOB).size());
	}

	@Test
	public void closedClientMakesNoRequest()
	{
		alice.close();
		// After close, a request fails inside Jersey with ClientHandlerException rather than as a
		// GSClientException.
		assertThrows(ClientHandlerException.class, () -> alice.listDefaultDirectory());
	}

	@Test
	public void serviceErrorsBecomeClientExceptions() throws IOException
	{
		// A wrong password fails at login; a client with no token fails on its first call.
		assertThrows(AuthorizationException.class, () -> client("alice", "wrong"));
		assertThrows(AuthorizationException.class, () -> client(null, null).listDefaultDirectory());
		assertThrows(NotFoundException.class, () -> alice.getMetadata(dir.getPath() + "/missing.csv"));
		GSFileMetadata text = upload("a.txt", "1,2");
		GSDataFormat csv = alice.listDataFormats().get(0);
		// A conversion asked of the text file must fail with the base exception type exactly, not
		// with an HTTP subclass.
		assertEquals(GSClientException.class,
				assertThrows(GSClientException.class, () -> alice.getInputStream(text, csv)).getClass());
	}

	@Test
	public void otherUsersFileIsForbiddenUnlessReadIsGranted() throws IOException
	{
		GSFileMetadata file = upload("a.csv", "1,2");
		DataManagerClientImpl bob = client("bob", "secret");
		// No entry on the file for this user, so even its metadata is refused.
		assertThrows(ForbiddenException.class, () -> bob.getMetadata(file.getPath()));
		alice.grant(file, BOB, Permission.READ);
		assertEquals("1,2", read(bob.getInputStream(bob.getMetadata(file.getPath()))));
		// READ does not cover delete.
		assertThrows(ForbiddenException.class, () -> bob.delete(file));
		alice.revoke(file, BOB, Permission.READ);
		// Once READ is revoked, reading the file is refused again.
		assertThrows(ForbiddenException.class, () -> bob.getInputStream(file));
		bob.close();
	}

	@Test
	public void refusalsComeBeforeAnyRequest() throws IOException
	{
		GSFileMetadata file = upload("a.csv", "1,2");
		File existing = localFile("existing.csv", "old");
		// After close any request would fail with ClientHandlerException, so getting
		// GSClientException shows each call is refused before sending: listing a file, a move or
		// copy with neither directory nor name, a download over an existing file and one into a
		// missing directory.
		alice.close();
		assertThrows(GSClientException.class, () -> alice.list(file));
		assertThrows(GSClientException.class, () -> alice.move(file, null, null));
		assertThrows(GSClientException.class, () -> alice.copy(file, null, null));
		assertThrows(GSClientException.class, () -> alice.downloadFile(file, existing, false));
		assertThrows(GSClientException.class,
				() -> alice.downloadFileToDir(file, new File(local.getRoot(), "missing"), false));
	}

	@Test
	public void downloadToDirectoryRefusesToOverwrite() throws IOException
	{
		GSFileMetadata file = upload("a.csv", "1,2");
		File existing = localFile("a.csv", "old");
		// Refused because a.csv already exists in the target, and the old content stays untouched.
		assertThrows(GSClientException.class, () -> alice.downloadFileToDir(file, local.getRoot(), false));
		assertEquals("old", Files.readString(existing.toPath()));
	}
}
