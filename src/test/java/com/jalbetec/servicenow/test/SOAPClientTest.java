/*
 * Starts the stub server in its own JVM with two accounts and points SOAPClient at it through the
 * servicenow.endpoint system property. The tests then run login, ticket listing and incident
 * creation against that server. The stub keeps its table for the whole class, so incidents made by
 * one test stay visible to later ones. Only the test that needs an empty table is pinned first by
 * @Order(1), and the unordered tests run after it.
 */
package com.jalbetec.servicenow.test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs SOAPClient's public calls against stubs/ServiceNowStub.java, started on a free loopback port.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SOAPClientTest{
	static Process stub;
	static SOAPClient client;

	@BeforeAll
	static void startStub() throws Exception {
		// Port 0 lets the stub take a free port, and its stderr is inherited so server errors show
		// in the test output.
		stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/ServiceNowStub.java", "0", "jdoe:secret", "asmith:pw2").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the stub prints its first line, which it does only after the server has
		// started; if the process dies first, readLine gives null and the next line throws.
		String started = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		// Keeps the text from http on, so the printed banner reduces to the endpoint URL, which is
		// set before the client is built.
		System.setProperty("servicenow.endpoint", started.substring(started.indexOf("http")));
		client = new SOAPClient();
	}

	@AfterAll
	static void stopStub() {
		stub.destroy();
	}

	@Test
	@Order(1)
	void loginNeedsRecordsAndTheRightPasswordEvenAfterASuccess() throws Exception {
		assertFalse(client.authenticatLogin("jdoe", "secret"), "no records yet");
		client.createIncident("jdoe", "secret", "Printer jammed", "Paper stuck");
		assertTrue(client.authenticatLogin("jdoe", "secret"));
		assertFalse(client.authenticatLogin("jdoe", "wrong"));
	}

	@Test
	void createdIncidentIsAmongTheCallersOpenTicketsOnly() throws Exception {
		String reply = client.createIncident("jdoe", "secret", "VPN down", "Since 9am");
		assertTrue(reply.matches("(?s).*<sys_id>\\w{32}</sys_id>.*") && reply.matches("(?s).*<number>INC\\d+</number>.*"), reply);
		assertTrue(client.getTickets("jdoe", "secret", true).contains("VPN down"));
		assertFalse(client.getTickets("asmith", "pw2", true).contains("VPN down"));
	}

	@Test
	void openTicketsAreNotAmongTheClosedOnesAndLeaveOutSysId() throws Exception {
		client.createIncident("jdoe", "secret", "Mouse broken", "Left button");
		String open = client.getTickets("jdoe", "secret", true);
		assertTrue(open.contains("Mouse broken"), open);
		assertFalse(open.contains("sys_id"), open);
		assertFalse(client.getTickets("jdoe", "secret", false).contains("Mouse broken"));
	}

	@Test
	void concurrentCallersKeepTheirOwnCredentialsAndQuery() throws Exception {
		client.createIncident("asmith", "pw2", "Laptop slow", "Since Monday");
		client.createIncident("jdoe", "secret", "Screen flickers", "Since noon");
		// Another thread queries as asmith while this one uses jdoe, so any mix-up of credentials
		// or query between the two callers shows up as a wrong result; a failure on that thread
		// reaches the test through other.get().
		CompletableFuture<Void> other = CompletableFuture.runAsync(() -> {
			for (int i = 0; i < 40; i++) assertDoesNotThrow(() -> assertFalse(client.getTickets("asmith", "pw2", true).contains("Screen flickers")));
		});
		for (int i = 0; i < 40; i++) {
			assertFalse(client.authenticatLogin("jdoe", "wrong"));
			assertFalse(client.getTickets("jdoe", "secret", true).contains("Laptop slow"));
		}
		other.get();
	}

	@Test
	void wrongPasswordGetsNoTickets() throws Exception {
		// A rejected password gives an empty string, not an exception.
		assertEquals("", client.getTickets("jdoe", "wrong", true));
	}
}
