// Stand-in for the host platform: the file service.
package kd.bos.fileservice;

import java.io.InputStream;
import java.util.List;

public interface FileService {
    InputStream getInputStream(String path);

    List<String> getForbiddenExtensions();

    String upload(FileItem item);
}
