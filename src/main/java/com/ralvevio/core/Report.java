package com.ralvevio.core;

/**
 * A printable document: generate() prints it with its own saved printer settings,
 * generate(PrinterSpex) with the given ones.
 */
public interface Report {

	void generate();

	void generate(PrinterSpex pspex);
}
