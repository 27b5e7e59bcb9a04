/*
 * Stand-in for the platform (kd.bos): the attachment store. In the stand-in an attachment's url
 * is its file path.
 */
package kd.bos.fileservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class FileService {

    public InputStream getInputStream(String url) {
        try {
            return new FileInputStream(url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
