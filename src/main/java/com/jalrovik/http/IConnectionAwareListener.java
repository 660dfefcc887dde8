package com.jalrovik.http;

/**
 * A simple callback interface which notifies the longer state of the system
 * hardware.
 * 
 * 
 */
public interface IConnectionAwareListener {
		
	/**
	 * Called once a connection is up; the flag separates a reconnect from a first connect.
	 */
	void connectionEstablished(boolean isItReconnect);
	
	void connectionDropped();
	
	void reconnecting();

}
