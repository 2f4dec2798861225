/*
 * Loads a native library by name, then starts its JNASpawnSteamie function through JNA on a new
 * thread, so createInstance returns without waiting for that call.
 */
package prinelix;

import com.sun.jna.Library;
import com.sun.jna.Native;

public class STEAMiEFactory {
	
	public static void createInstance(String dllName) throws InterruptedException {
		
		System.loadLibrary(dllName);
		runSteamieThreaded(dllName);
		
	}
	
	protected static void runSteamieThreaded(String dllName) throws InterruptedException {
		
		class ThreadedSteamieRunner extends Thread {
			
			CLibrary steamieInstance = null;
			
			/**
			 * The JNA binding is made in the constructor on the caller's thread, before the new
			 * thread starts.
			 */
			ThreadedSteamieRunner(String dllName) { steamieInstance = Native.loadLibrary(dllName, CLibrary.class); }
			
			public void run() { steamieInstance.JNASpawnSteamie(); }
			
		}
		
		new ThreadedSteamieRunner(dllName).start();
		
	}
	
	protected interface CLibrary extends Library {

	    void JNASpawnSteamie();
	    void JNARunSteamie();
	    
	}
	
}
