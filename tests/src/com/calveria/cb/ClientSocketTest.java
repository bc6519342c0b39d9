/*
 * Tests ClientSocket against two kinds of endpoint. A running SimulationServer given name=value
 * pairs should yield ids numbered from 0 in the given order, values typed as double, int, string
 * or boolean, and a time that advances. Fixed replies kept in files named after each request let
 * every reply tag be checked against known text. Afterwards, /proc/self/fd is checked so that no
 * reply file is still open.
 */
package com.calveria.cb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.calveria.cb.server.SimulationServer;

/**
 * Simulation client: the client of the stand-alone window reads the time, the data ids and the values of a
 * simulation server, parses every tag of the reply format and closes each reply.
 */
public class ClientSocketTest {

	@Test
	public void valuesAndTimeComeBackFromTheServer() throws Exception {
		SimulationServer server = new SimulationServer(0,
				new String[] {"Speed=12.5", "Gear=3", "Mode=full stop", "Running=true"});
		server.start();
		try {
			ClientSocket cs = new ClientSocket("http://localhost:" + server.getPort() + "/");
			Map<Integer, String> dataIds = cs.getDataIds();
			assertEquals(Map.of(0, "Speed", 1, "Gear", 2, "Mode", 3, "Running"), dataIds);
			// The ids are requested in a shuffled order and still come back as a map keyed by id,
			// so the order of the request does not change the result.
			Map<Integer, Object> values = cs.getValues(Arrays.asList(3, 0, 2, 1));
			assertEquals(Map.of(0, 12.5, 1, 3, 2, "full stop", 3, true), values);
			double first = cs.getCurrentTime();
			Thread.sleep(50);
			double second = cs.getCurrentTime();
			assertTrue(first >= 0 && second > first, first + " then " + second);
		} finally {
			server.stop();
		}
	}

	@Test
	public void eachTagOfTheReplyIsParsed() throws IOException {
		// The replies are files: the client appends each request to its URL prefix.
		Path folder = Files.createTempDirectory("replies");
		try {
			write(folder, "getCurrentTime:", "2 1.25");
			write(folder, "getDataIds:", "1 3 1 3 3 5 Speed 1 7 3 9 Gear Rate 1 8 3 0 ");
			write(folder, "getValues:1,2,3,4,5,6,7,8", "1 42 2 -0.5 3 11 hello world 3 0 4 1 4 true 4 0 9 ");
			// A file: URI as the prefix makes each request resolve to the file written for it
			// above.
			ClientSocket cs = new ClientSocket(folder.toUri().toString());

			assertEquals(1.25, cs.getCurrentTime());
			assertEquals(Map.of(3, "Speed", 7, "Gear Rate", 8, ""), cs.getDataIds());
			Map<Integer, Object> values = cs.getValues(List.of(1, 2, 3, 4, 5, 6, 7, 8));
			assertEquals(42, values.get(1));
			assertEquals(-0.5, values.get(2));
			assertEquals("hello world", values.get(3));
			assertEquals("", values.get(4));
			assertEquals(true, values.get(5));
			assertEquals(true, values.get(6));
			assertEquals(false, values.get(7));
			// Id 8 maps to null, yet the map still holds eight entries, so id 8 is present with a
			// null value rather than absent.
			assertNull(values.get(8));
			assertEquals(8, values.size());
			// every reply is closed once read
			try(var fds = Files.list(Path.of("/proc/self/fd"))) {
				assertEquals(List.of(), fds.map(ClientSocketTest::target).filter(t -> t.startsWith(folder.toString())).toList());
			}
		} finally {
			try(var files = Files.list(folder)) {
				for(Path file : files.toList()) {
					Files.delete(file);
				}
			}
			Files.delete(folder);
		}
	}

	/**
	 * A link that cannot be read, such as a descriptor closed during the listing, gives an empty
	 * target that never matches the folder.
	 */
	private static String target(Path fd) {
		try {
			return Files.readSymbolicLink(fd).toString();
		} catch(IOException e) {
			return "";
		}
	}

	private static void write(Path folder, String request, String reply) throws IOException {
		Files.write(folder.resolve(request), reply.getBytes(StandardCharsets.ISO_8859_1));
	}
}
