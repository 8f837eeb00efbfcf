/*
 * Declares a single method that returns a publisher id string.
 */
package com.ralvevio.core;

public interface ActionPublisher {
	public String getPublisherID();
}
