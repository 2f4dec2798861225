/*
 * Receives the client once connectToSTEAMiEServerWithRetries has connected it.
 */
package prinelix;

public interface IFaceSSCCallback {
	abstract public void onSteamieSockClientConnected(SteamieSockClient ssc);
}
