package com.ralvevio;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

/**
 * Reads back what FOP wrote: the text shown on the pages of a PDF, one line per text run, and its
 * page count.
 */
public class PdfText {

	public static String text(File pdf) throws IOException {
		StringBuilder text = new StringBuilder();
		Matcher stream = Pattern.compile("(?<!end)stream\r?\n(.*?)endstream", Pattern.DOTALL).matcher(read(pdf));
		while (stream.find()) {
			String content;
			try {
				content = new String(new InflaterInputStream(new ByteArrayInputStream(stream.group(1).getBytes(ISO_8859_1))).readAllBytes(), ISO_8859_1);
			} catch (IOException notFlate) {
				continue;
			}
			Matcher run = Pattern.compile("\\[\\((.*?)\\)\\] TJ").matcher(content);
			while (run.find()) {
				Matcher octal = Pattern.compile("\\\\(\\d{3})").matcher(run.group(1).replaceAll("\\)[^(]*\\(", ""));
				while (octal.find()) {
					octal.appendReplacement(text, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(octal.group(1), 8))));
				}
				octal.appendTail(text).append('\n');
			}
		}
		return text.toString();
	}

	public static int pages(File pdf) throws IOException {
		return read(pdf).split("/Type /Page[^s]").length - 1;
	}

	private static String read(File pdf) throws IOException {
		return new String(Files.readAllBytes(pdf.toPath()), ISO_8859_1);
	}
}
