/*
 * Auto-run always reads as disabled, and updating it stores nothing.
 */
package com.ralvevio.dao;

public class eBayDAO {
	public boolean fetchAutoRun ()
	{
		return false;
	}
	
	public void updateAutoRun (boolean enabled)
	{
		
	}
}
