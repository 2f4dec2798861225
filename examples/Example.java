import java.util.ArrayList;
import java.util.List;

import prinelix.NetMsg;
import prinelix.STEAMiEFactory;
import prinelix.SteamieSockClient;

/**
 * Loads the STEAMiE module, connects to its server and sends one message with a value of each
 * kind, then prints the reply read back through NetMsg.
 */
public class Example {
	
	public static void main(String[] args) throws Exception {
		
		STEAMiEFactory.createInstance("steamie");
		
		SteamieSockClient.connectToSTEAMiEServerWithRetries("127.0.0.1", 12685, ssc -> {
			
			ArrayList<Float> position = new ArrayList<>(List.of(11.1f, 22.2f, 33.3f));
			// Values must be read back in the order they were sent. The 0.5 double takes four
			// bytes, so it is read with readFloat, and the list yields its three floats in turn.
			NetMsg reply = ssc.sendMessageToSTEAMiEAndAwaitReplyMsg("NetMsgCreateWO", 7, 0.5, 2.5f, "crate", position);
			
			System.out.println("name: " + reply.readString());
			System.out.println("int: " + reply.readInt());
			System.out.println("double (as float): " + reply.readFloat());
			System.out.println("float: " + reply.readFloat());
			System.out.println("string: " + reply.readString());
			System.out.println("list: " + reply.readFloat() + ", " + reply.readFloat() + ", " + reply.readFloat());
			System.out.println("payload bytes: " + reply.getPayloadSizeInBytes());
			
			// A failed close is only printed, so the process still exits.
			try {
				ssc.closeSocket();
			} catch(Exception e) {
				e.printStackTrace();
			}
			System.exit(0);
			
		});
		
	}
	
}
