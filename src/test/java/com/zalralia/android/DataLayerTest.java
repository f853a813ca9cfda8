/*
 * Tests the XML data layer without any screens. It covers DataStore records and a meta record
 * parsed from one answer, reloads that replace earlier records, and XMLDataReader's refusals. It
 * also covers DataRecord's typed getters and XML escaping, UtilFunctions' hashing and file-kind
 * checks, and XmlLoader posting to a real HomeFileServer and timing out against a socket that
 * never answers.
 */
package com.zalralia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import homeserver.HomeFileServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.apache.http.HttpResponse;
import org.junit.Test;

public class DataLayerTest {

	/**
	 * Feeds the string's bytes through loadData and returns the same store, so calls can be
	 * chained.
	 */
	static DataStore load(DataStore ds, String xml) {
		ds.loadData(new ByteArrayInputStream(xml.getBytes()));
		return ds;
	}

	@Test
	public void storeReadsRecordsAndTheMetaRecordFromOneAnswer() {
		// "plugin" names the record element and "meta" the meta element. The &amp; must come back
		// decoded, and an empty <ext> must read as "".
		DataStore ds = load(CommonStoreFactory.GetStore("plugin", "meta"), "<plugins><meta><total>2</total></meta>"
				+ "<plugin><name>explorer</name></plugin><plugin><name>a &amp; b</name><ext></ext></plugin></plugins>");
		assertEquals(2, ds.getTotalCount());
		assertEquals("explorer", ds.getRecordAt(0).getAsString("name"));
		assertEquals("a & b", ds.getAt(1).getAsString("name"));
		assertEquals("", ds.getAt(1).get("ext"));
		assertEquals(2, ds.getMetaRecord().getAsInteger("total"));

		// A second load replaces the records rather than adding to them, so the count drops from 2
		// to 1. The whitespace between elements makes no extra record.
		load(ds, "<plugins>\n  <plugin><name>webshare</name></plugin>\n</plugins>");
		assertEquals(1, ds.getTotalCount());
		assertEquals("webshare", ds.getRecordAt(0).getAsString("name"));
		// A store created without a meta name has a null meta record.
		assertNull(CommonStoreFactory.GetStore("plugin").getMetaRecord());
	}

	@Test
	public void readerWithoutARecordNameParsesNothing() {
		XMLDataReader reader = new XMLDataReader(new XMLDataModel());
		DataStore ds = new DataStore(reader);
		// A model with no record name parses to false. With "b" as the record name the same XML
		// gives true, and mismatched tags give false.
		assertFalse(reader.parse(new ByteArrayInputStream("<a><b>1</b></a>".getBytes()), ds));
		assertTrue(new XMLDataReader(modelFor("b")).parse(new ByteArrayInputStream("<a><b>1</b></a>".getBytes()), ds));
		assertFalse(new XMLDataReader(modelFor("b")).parse(new ByteArrayInputStream("<a><b>1</a>".getBytes()), ds));
	}

	static XMLDataModel modelFor(String record) {
		XMLDataModel model = new XMLDataModel();
		model.setRecordName(record);
		return model;
	}

	@Test
	public void typedGettersGiveTheirDefaultsAndReadText() {
		DataRecord r = new DataRecord();
		// On a missing key the getters return their defaults: "", -1, false and 0.
		assertEquals("", r.getAsString("x"));
		assertEquals(-1, r.getAsInteger("x"));
		assertFalse(r.getAsBoolean("x"));
		assertEquals(0.0, r.getAsDouble("x"), 0);
		assertEquals(0.0f, r.getAsFloat("x"), 0);
		r.put("n", "0");
		// getAsBoolean gives false for "0" but true for "no", so the word no is not read as false.
		assertFalse(r.getAsBoolean("n"));
		r.put("n", "no");
		assertTrue(r.getAsBoolean("n"));
		r.put("n", "2.5");
		assertEquals(2.5, r.getAsDouble("n"), 0);
	}

	@Test
	public void toXmlEscapesNamesAndValues() {
		DataRecord r = new DataRecord();
		r.put("name", "<a href=\"x\">Tom & 'Jo'</a>");
		// Both the element name and the value pass through XMLUtil, so all five special characters
		// become entities.
		assertEquals("<name>&lt;a href=&quot;x&quot;&gt;Tom &amp; &apos;Jo&apos;&lt;/a&gt;</name>", r.toXML());
	}

	@Test
	public void utilFunctionsHashAndTellFileKinds() throws Exception {
		// Hex of SHA-1 in lower case, checked against the standard "abc" test vector. In asHex
		// each byte gives two digits: -1 gives "ff" and 0 gives "00".
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", UtilFunctions.sha1("abc"));
		assertEquals("ff00", UtilFunctions.asHex(new byte[] {-1, 0}));
		// The extension after the last dot is matched without regard to case. "mp3" has no dot,
		// "a.mp3.txt" ends in txt, and gif is not an image kind here.
		assertTrue(UtilFunctions.isSupportedMusicFile("Song.MP3"));
		assertTrue(UtilFunctions.isSupportedMusicFile("a.flac"));
		assertFalse(UtilFunctions.isSupportedMusicFile("mp3"));
		assertFalse(UtilFunctions.isSupportedMusicFile("a.mp3.txt"));
		assertTrue(UtilFunctions.isSupportedImageFile("x.JPEG"));
		assertTrue(UtilFunctions.isSupportedImageFile("x.png"));
		assertFalse(UtilFunctions.isSupportedImageFile("x.gif"));
	}

	/**
	 * Posts requestData, requires a 200 answer, parses the body as "command" records and returns
	 * the first record's result.
	 */
	static int loginResult(String url, String requestData) throws Exception {
		HttpResponse response = new XmlLoader().loadXMLPost(url, requestData);
		assertEquals(200, response.getStatusLine().getStatusCode());
		DataStore ds = CommonStoreFactory.GetStore("command");
		ds.loadData(response.getEntity().getContent());
		return ds.getRecordAt(0).getAsInteger("result");
	}

	@Test(timeout = 20000)
	public void xmlLoaderPostsItsDataToTheServerWithinItsTimeout() throws Exception {
		HomeFileServer server = new HomeFileServer(Files.createTempDirectory("share"));
		String url = "http://127.0.0.1:" + server.start(0) + "/core/loginprofile";
		try {
			// An empty body gives result 0. A profile sent with the SHA-1 of its password gives 1.
			assertEquals(0, loginResult(url, ""));
			assertEquals(1, loginResult(url, "profile=demo&password=" + UtilFunctions.sha1("demo")));
		} finally {
			server.stop();
		}
		// The socket never accepts a connection, so the connection waits in its backlog unanswered
		// and the 300 ms timeout must end in SocketTimeoutException. The 20-second test timeout
		// catches a hang.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			XmlLoader loader = new XmlLoader();
			loader.setTimeout(300);
			assertThrows(SocketTimeoutException.class, () -> loader.loadXMLPost("http://127.0.0.1:" + silent.getLocalPort() + "/", ""));
		}
	}
}
