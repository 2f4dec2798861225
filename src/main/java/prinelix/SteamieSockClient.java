/*
 * Client for a length-prefixed binary protocol over TCP, written big-endian through
 * DataOutputStream. Each frame is an int message type, an int payload length, then the payload.
 * Outgoing payloads are a null-terminated message name followed by the encoded arguments, and
 * replies are wrapped in a NetMsg. One ReentrantLock guards the socket. Because the lock is
 * reentrant, sendMessageToSTEAMiEAndAwaitReplyMsg can hold it across the nested send and receive,
 * so another thread's frame cannot come between a request and its reply.
 */
package prinelix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class SteamieSockClient {
	
	/**
	 * Every socket operation takes this lock and releases it in finally. A nested call by the same
	 * thread re-enters the lock, raising its hold count instead of blocking.
	 */
	protected ReentrantLock socketLock = new ReentrantLock();
	
	protected Socket sock = null;	
	
	/**
	 * Reading or writing these public streams directly bypasses socketLock and the framing.
	 */
	public DataInputStream is = null;
	public DataOutputStream os = null;
	
	public SteamieSockClient() throws Exception { this.connectToSTEAMiEServer("127.0.0.1", 12685); }
	public SteamieSockClient(String serverHost) throws Exception { this.connectToSTEAMiEServer(serverHost, 12685); }
	public SteamieSockClient(String serverHost, int port) throws Exception { this.connectToSTEAMiEServer(serverHost, port); }
	
	public boolean isConnected() {
		
		if(sock == null) return false;
		return sock.isConnected() && !sock.isClosed();
		
	}
	
	/**
	 * This method is used by SSC constructor
	 * @param host
	 * @param portNum
	 * @throws Exception
	 */
	public void connectToSTEAMiEServer(String host, int portNum) throws Exception {
		
		try {
			
			this.getSocketMutexLock();
			// The Socket constructor blocks until it connects or throws. If it throws, is and os
			// keep their old values, and the exception is rethrown after the unlock.
			sock = new Socket(host, portNum);
			is = new DataInputStream(sock.getInputStream());
			os = new DataOutputStream(sock.getOutputStream());
			
		} catch(Exception e) {
			
			throw(e);
			
		} finally {
			
			this.getSocketeMutexUNLock();
			
		}
		
	}
	
	/**
	 * Call to close socket/inStr once and for all
	 * @throws Exception
	 */
	public void closeSocket() throws Exception {
		
		try {
			
			this.getSocketMutexLock();
			if(sock != null && sock.isConnected()) sock.close();
			
		} catch(Exception e) {
			
			throw(e);
			
		} finally {
			
			this.getSocketeMutexUNLock();
			
		}
		
	}
	
	public boolean getSocketMutexLock() { 
		
		try {
			
			socketLock.lock();
			return true;
			
		} catch(Exception e) {
			
			socketLock.unlock();
			e.printStackTrace();
			return false;
			
		}
		
	}
	/**
	 * Must be called by the thread that holds the lock, once for each lock taken, or ReentrantLock
	 * throws IllegalMonitorStateException.
	 */
	public boolean getSocketeMutexUNLock() { socketLock.unlock(); return true; }
	
	/**
	 * Sends a message and waits for the reply message
	 * @param messageName
	 * @param v
	 */
	public NetMsg sendMessageToSTEAMiEAndAwaitReplyMsg(String messageName, Object ... v) {
		
		try {
			
			this.getSocketMutexLock();
			
			// The send and the receive each lock again on top of this hold, so the lock stays held
			// until the reply has been read. Any failure is printed and returns null.
			this.sendMessageToSTEAMiE(messageName, v);
			
			return this.receiveMessageFromSTEAMiE();
			
		} catch(Exception e) {
			
			e.printStackTrace();
			return null;
			
		} finally {
			
			this.getSocketeMutexUNLock();
			
		}
		
	}
	
	/**
	 * This should be the only method able to read from the STEAMiE server
	 * Only called internally right after a sendToSTEAMiE, returns the reply msg
	 */
	protected NetMsg receiveMessageFromSTEAMiE() {
		
		try {
			
			this.getSocketMutexLock();
			
			// msgType, not used
			is.readInt();
			// The int before this one, the message type, is discarded. A negative length raises an
			// IOException, which the catch turns into a null return.
			int msgLen = is.readInt();
			if(msgLen < 0) throw new IOException("Invalid message length: " + msgLen);
			
			// read in chunks so the buffer only grows as data actually arrives
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(msgLen, 8192));
			byte [] chunk = new byte[8192];
			int remaining = msgLen;
			// Example: a length of 20000 is read as 8192, 8192 and 3616 bytes. If the stream ends
			// early, readFully throws EOFException, which also gives null.
			while(remaining > 0) {
				int n = Math.min(remaining, chunk.length);
				is.readFully(chunk, 0, n);
				buffer.write(chunk, 0, n);
				remaining -= n;
			}
			
			return new NetMsg(buffer.toByteArray());
			
		} catch(Exception e) {
			
			e.printStackTrace();
			return null;
			
		} finally {
			
			this.getSocketeMutexUNLock();
			
		}
		
	}
	
	public void sendMessageToSTEAMiE(String messageName, Object ... v) throws Exception {
				
		int dataLen = 0;
		// The declared length must match the bytes written below; for "NetMsgCreateWO" plus three
		// floats it is 14 + 1 + 3 * 4 = 27. Strings count the bytes that getBytes() writes.
		if(messageName != null) { dataLen += messageName.getBytes().length + 1; }
		for(int i = 0; i < v.length; i++) {
			dataLen += this.getLengthOfElement(v[i]);
		}
		
		try {
			
			this.getSocketMutexLock();
			
			// The frame is built in memory so that it reaches the socket in one write at the end,
			// while the lock is held.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream oos = new DataOutputStream(bos);
			
			// msgType
			oos.writeInt(1);
			// msgLength
			oos.writeInt(dataLen);
			
			// write the Messages "id"
			if(messageName != null) {			
				oos.write(messageName.getBytes());
				// string-versions are null-terminated
				oos.writeByte(0);
			}
			
			for(int i = 0; i < v.length; i++) {
				this.writeElementToOutStream(v[i], oos);
			}
			
			oos.flush();
			oos.close();
			bos.close();
			
			os.write(bos.toByteArray());
			
		} catch(Exception e) {
			
			System.out.println("Error: " + e.toString());
			// Failures are printed and thrown on, so no caller awaits a reply to a frame never sent.
			throw(e);
			
		} finally {
			
			this.getSocketeMutexUNLock();
			
		}

	}
		
	public int getLengthOfElement(Object x) {
		
		int dataLen = 0;
		// A Double counts 4 bytes because it is sent as a float. Any other type, and null, counts
		// 0 and is also written as nothing, so the declared length still matches.
		if(x instanceof Integer || x instanceof Double || x instanceof Float) dataLen += 4;
		else if(x instanceof String) dataLen += ((String)x).getBytes().length + 1;
		else if(x instanceof ArrayList) dataLen += getLengthOfArrayList((ArrayList)x);
		
		return dataLen;
		
	}
	/**
	 * A list carries no count prefix, only its elements, measured recursively; for example [1,
	 * "ab"] counts 4 + 3 = 7.
	 */
	public int getLengthOfArrayList(ArrayList x) {
		
		int dataLen = 0;
		for(int i = 0; i < x.size(); i++) {
			dataLen += this.getLengthOfElement(x.get(i));
		}
		return dataLen;
		
	}
	
	
	protected void writeElementToOutStream(Object x, DataOutputStream oos) throws Exception {
		
		if(x instanceof Integer) {
			
			oos.writeInt((int)x);
			
		} else if(x instanceof Double) {
			
			// A Double is narrowed to a 4-byte float, losing precision.
			oos.writeFloat(((Double)x).floatValue());
			
		} else if(x instanceof Float) {
			
			oos.writeFloat((float)x);
			
		} else if(x instanceof String) {
			
			// A string is written as getBytes() in the platform default charset plus a zero
			// terminator, which is the form NetMsg.readString reads back.
			oos.write(((String)x).getBytes());
			oos.writeByte(0);
			
		} else if(x instanceof ArrayList) {
			
			writeArrayListToOutStream((ArrayList)x, oos);
			
		}
		
	}		
	public void writeArrayListToOutStream(ArrayList x, DataOutputStream oos) throws Exception {

		for(int i = 0; i < x.size(); i++) {			
				
			this.writeElementToOutStream(x.get(i), oos);
			
		}
		
	}
	
	/**
	 * Starts a thread that retries the connection with no pause between attempts, printing each
	 * failure. On success it calls the callback on that thread with the new client; the caller
	 * returns at once.
	 */
	public static void connectToSTEAMiEServerWithRetries(String host, int portNum, IFaceSSCCallback callback) {
		
		class ThreadedSocketInitializer extends Thread {
			
			SteamieSockClient ssc = null;
			IFaceSSCCallback callback = null;
			String host = "";
			int portNum = 0;
			int numTries = 0;
			
			public ThreadedSocketInitializer(String host, int portNum, IFaceSSCCallback callback) { 
				
				this.host = host; 
				this.portNum = portNum; 
				this.callback = callback; 
				
			}
			
			public void run() {
				
				while(true) {
					
					try { 
						
						ssc = new SteamieSockClient(host, portNum); 
						
					} catch(Exception ex) {
						
						numTries++;
						System.out.println("Failed to connect to " + host + ":" + portNum + " for the " + numTries + " time... Trying again...");
						if(callback == null) {
							System.out.println("ERROR: callback is null, connectToSTEAMiEServerWithRetries cannot invoke callback and will fail forever...\n");
						}
						continue;
						
					} 
					
					// if success
					System.out.println("Java-side Socket succesfully connected to server!");
					callback.onSteamieSockClientConnected(ssc);
					return;
					
				}
				
			}
			
		}
		
		new ThreadedSocketInitializer(host, portNum, callback).start();
		
	}

	/**
	 * Testing main method
	 * @param args
	 */
	public static void main(String[] args) { 
		
		try {
			
			// Test run: connects to the default local server and sends one NetMsgCreateWO frame
			// with three floats and no count. It then reads three raw ints straight from is
			// instead of calling receiveMessageFromSTEAMiE. Exceptions are silently ignored.
			SteamieSockClient s = new SteamieSockClient();
			
			ArrayList<Float> a = new ArrayList<>();
			a.add(11.1f);
			a.add(22.2f);
			a.add(33.3f);
			
			s.sendMessageToSTEAMiE("NetMsgCreateWO", a);
			s.is.readInt(); s.is.readInt(); s.is.readInt(); 
			
			System.out.println("DONE, enter an int to exit...");
			System.in.read();
			
		} catch(Exception e) {}
		
	}
	
}
