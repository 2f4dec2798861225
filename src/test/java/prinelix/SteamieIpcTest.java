/*
 * Tests for the STEAMiE IPC client, run against a module loaded once before all tests, whose
 * server the client reaches on 127.0.0.1. Tests open clients to that server, send messages and
 * check the replies through NetMsg reads. Others start a local ServerSocket in its place to feed
 * short or bad frames. printedBy captures console output so the two main methods can be checked.
 * System.out and System.in are swapped process-wide, so those tests rely on restoring or replacing
 * them each time.
 */
package prinelix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SteamieIpcTest {
	
	@BeforeAll
	static void loadStandIn() throws Exception {
		
		STEAMiEFactory.createInstance("steamie");
		// the server starts on the module's own thread, so wait until it accepts
		for(int tries = 0; ; tries++) {
			// A connect that is closed at once only probes whether the server accepts. It makes up
			// to 501 attempts with 10 ms between them, about five seconds, then rethrows the last
			// failure.
			try {
				new SteamieSockClient().closeSocket();
				return;
			} catch(Exception e) {
				if(tries == 500) throw e;
				Thread.sleep(10);
			}
		}
		
	}
	
	static String printedBy(Runnable r) {
		
		// The original stream is restored in finally so that a throwing Runnable doesn't leave
		// later output captured.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			r.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
		
	}
	
	@Test
	void mainPrintsBanner() {
		
		assertTrue(printedBy(() -> Main.main(new String[0])).startsWith("STEAMiE IPC is a library"));
		
	}
	
	@Test
	void moduleServerAnswersAndUnknownModuleThrows() throws Exception {
		
		SteamieSockClient ssc = new SteamieSockClient();
		assertEquals("ping", ssc.sendMessageToSTEAMiEAndAwaitReplyMsg("ping").readString());
		ssc.closeSocket();
		// Only a name the factory can load works; any other name is expected to raise
		// UnsatisfiedLinkError.
		assertThrows(UnsatisfiedLinkError.class, () -> STEAMiEFactory.createInstance("nosuchsteamie"));
		
	}
	
	@Test
	void retriesHandCallbackAConnectedClient() throws Exception {
		
		CompletableFuture<SteamieSockClient> connected = new CompletableFuture<>();
		// The callback receives the connected client, and the 10 second get fails the test instead
		// of hanging if the callback never runs.
		SteamieSockClient.connectToSTEAMiEServerWithRetries("127.0.0.1", 12685, connected::complete);
		SteamieSockClient ssc = connected.get(10, TimeUnit.SECONDS);
		assertTrue(ssc.isConnected());
		ssc.closeSocket();
		
	}
	
	@Test
	void closeSocketDisconnectsAndNoListenerThrows() throws Exception {
		
		SteamieSockClient ssc = new SteamieSockClient("127.0.0.1", 12685);
		assertTrue(ssc.isConnected());
		ssc.closeSocket();
		assertFalse(ssc.isConnected());
		
		// Binding port 0 takes a free port, and closing it leaves that port with no listener, so
		// the constructor must throw.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		assertThrows(Exception.class, () -> new SteamieSockClient("127.0.0.1", port));
		
	}
	
	@Test
	void roundTripKeepsEveryValueInStep() throws Exception {
		
		SteamieSockClient ssc = new SteamieSockClient("127.0.0.1");
		ArrayList<Object> list = new ArrayList<>(List.of(7, new ArrayList<>(List.of(2.5f))));
		NetMsg reply = ssc.sendMessageToSTEAMiEAndAwaitReplyMsg("W\u00fcrfel", 42, 1.5, 3.25f, "Gr\u00f6\u00dfe", 9L, list);
		
		// name 7 + 1, three numbers 12, string 7 + 1, the Long 0, list 8
		assertEquals(36, reply.getPayloadSizeInBytes());
		// Values come back in the order they were sent. The double is read as a float, the nested
		// list flattens to 7 then 2.5f, and once the payload is used up readByte yields null.
		assertNotNull(reply.readString());
		assertEquals(42, reply.readInt());
		assertEquals(1.5f, reply.readFloat());
		assertEquals(3.25f, reply.readFloat());
		assertNotNull(reply.readString());
		assertEquals(7, reply.readInt());
		assertEquals(2.5f, reply.readFloat());
		assertNull(reply.readByte());
		ssc.closeSocket();
		
	}
	
	static NetMsg replyFrom(int length, int bytesSent) throws Exception {
		
		try(ServerSocket server = new ServerSocket(0)) {
			SteamieSockClient ssc = new SteamieSockClient("127.0.0.1", server.getLocalPort());
			try(Socket peer = server.accept()) {
				DataOutputStream out = new DataOutputStream(peer.getOutputStream());
				// The peer writes an int 1, the given length and bytesSent zero bytes. Shutting
				// its output then makes the client hit end of stream instead of waiting.
				out.writeInt(1);
				out.writeInt(length);
				out.write(new byte[bytesSent]);
				peer.shutdownOutput();
				return ssc.sendMessageToSTEAMiEAndAwaitReplyMsg("x");
			}
		}
		
	}
	
	@Test
	void unreadableReplyIsNull() throws Exception {
		
		// A negative length, or a length of 10 with only 3 bytes before end of stream, both give a
		// null reply.
		assertNull(replyFrom(-1, 0));
		assertNull(replyFrom(10, 3));
		
		// a frame that can't be written is reported, and no reply is awaited from the silent peer
		try(ServerSocket server = new ServerSocket(0)) {
			SteamieSockClient ssc = new SteamieSockClient("127.0.0.1", server.getLocalPort());
			// Closing the client's sending half makes every later write fail.
			ssc.sock.shutdownOutput();
			assertThrows(Exception.class, () -> ssc.sendMessageToSTEAMiE("x"));
			assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> ssc.sendMessageToSTEAMiEAndAwaitReplyMsg("x")));
			ssc.closeSocket();
		}
		
	}
	
	@Test
	void netMsgReadsEachWidthAndUnterminatedStringIsNull() {
		
		// The bytes 0 and 'A' are read as one char, 7 is read as a byte, and "ab" has no
		// terminator, so readString gives null.
		NetMsg msg = new NetMsg(new byte[] { 0, 'A', 7, 'a', 'b' });
		assertEquals('A', msg.readChar());
		assertEquals((byte)7, msg.readByte());
		assertNull(msg.readString());
		
	}
	
	@Test
	void testingMainSendsReadsAndWaitsForInput() {
		
		// The "1\n" answers the int that main waits for, so the test doesn't block on input.
		System.setIn(new ByteArrayInputStream("1\n".getBytes()));
		assertTrue(printedBy(() -> SteamieSockClient.main(new String[0])).contains("DONE, enter an int to exit..."));
		
	}
	
}
