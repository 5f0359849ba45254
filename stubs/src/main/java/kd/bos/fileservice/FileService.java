/*
 * Stand-in for the host platform's file service: its HTTP address prefix comes from the
 * "fileserver" setting; with no setting the service is unavailable and says so with a KDException.
 */
package kd.bos.fileservice;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class FileService {

    public String getHttpUrlPrefix() {
        String url = System.getProperty("fileserver");
        if (url == null || url.trim().isEmpty()) {
            throw new KDException(BosErrorCode.bOS, "The file service address (fileserver) is not configured.");
        }
        return url;
    }
}
