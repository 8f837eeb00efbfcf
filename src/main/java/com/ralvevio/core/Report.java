package com.ralvevio.core;

import javax.print.PrintException;

/**
 * A printable document: generate() prints it with its own saved printer settings,
 * generate(PrinterSpex) with the given ones. A document that could not be printed or saved
 * throws.
 */
public interface Report {

	void generate() throws PrintException;

	void generate(PrinterSpex pspex) throws PrintException;
}
