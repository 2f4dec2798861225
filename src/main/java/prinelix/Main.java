/*
 * Entry point that only prints a one-line description of the library.
 */
package prinelix;

public class Main {
	
	public static void main(String [] args) {
		System.out.println("STEAMiE IPC is a library to load STEAMiE Module dll instances...");
	}
	
}
