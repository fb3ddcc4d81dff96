// Stand-in for the host platform: the attachment file service, keeping files in memory by path. The
// extensions it refuses come from the setting fileserver.forbidden.extensions.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

/**
 * Keeps uploads in a static in-memory map by path for the life of the process, unlike the
 * platform's file server; an unknown path throws IllegalArgumentException.
 */
public class FileServiceFactory {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final FileService ATTACHMENTS = new FileService() {
        @Override
        public InputStream getInputStream(String path) {
            byte[] bytes = FILES.get(path);
            if (bytes == null) {
                throw new IllegalArgumentException("No file at " + path);
            }
            return new ByteArrayInputStream(bytes);
        }

        @Override
        public List<String> getForbiddenExtensions() {
            return new ArrayList<>(Arrays.asList(System.getProperty("fileserver.forbidden.extensions", "exe,bat,cmd,sh").split(",")));
        }

        @Override
        public String upload(FileItem item) {
            try {
                FILES.put(item.getPath(), IOUtils.toByteArray(item.getInputStream()));
                return item.getPath();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
