package com.ralvevio.core;

import java.io.File;

/**
 * Printer settings kept under an id: the target printer ("default" for the system default), copies, and
 * whether to print and/or keep a PDF soft copy in the folder named by filename.
 */
public class PrinterSpex {

    private String id;
    private boolean printRequired;
    private String targetPrinter = "default";
    private String copies = "1";
    private boolean softCopyRequired;
    private String filename = "";
    private File file;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isPrintRequired() {
        return printRequired;
    }

    public void setPrintRequired(boolean printRequired) {
        this.printRequired = printRequired;
    }

    public String getTargetPrinter() {
        return targetPrinter;
    }

    public void setTargetPrinter(String targetPrinter) {
        this.targetPrinter = targetPrinter;
    }

    public String getCopies() {
        return copies;
    }

    public void setCopies(String copies) {
        this.copies = copies;
    }

    public boolean isSoftCopyRequired() {
        return softCopyRequired;
    }

    public void setSoftCopyRequired(boolean softCopyRequired) {
        this.softCopyRequired = softCopyRequired;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

}
