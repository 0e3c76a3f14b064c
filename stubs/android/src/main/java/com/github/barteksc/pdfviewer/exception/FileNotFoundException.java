// Stand-in for AndroidPdfViewer 1.x (com.github.barteksc.pdfviewer.exception.FileNotFoundException):
// thrown at once by PDFView.fromAsset when the asset does not exist.
package com.github.barteksc.pdfviewer.exception;

public class FileNotFoundException extends RuntimeException {

    public FileNotFoundException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
