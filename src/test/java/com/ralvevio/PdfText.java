package com.ralvevio;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Reads back what FOP wrote: the text of a PDF's pages, and its page count.
 */
public class PdfText {

	public static String text(File pdf) throws IOException {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(doc).replace("\r\n", "\n");
		}
	}

	public static int pages(File pdf) throws IOException {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return doc.getNumberOfPages();
		}
	}
}
