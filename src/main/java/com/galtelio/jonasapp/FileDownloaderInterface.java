package com.galtelio.jonasapp;

/**
 * Result of FileDownloader.downloadFile, called on the main thread.
 */
public interface FileDownloaderInterface {

    /**
     * fileCompletePath is the string given to downloadFile, unchanged.
     */
    void fileDownloadSuccess(String fileCompletePath);

    void fileDownloadFailure();
}
