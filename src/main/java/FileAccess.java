import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * File access through FileConnection: remembers the open file's path ("E:/folder/name").
 */
final class FileAccess {
    private String path;

    void open(String path) {
        this.path = path;
    }

    String getPath() {
        return path;
    }

    Connection openConnection(String url, int mode) throws IOException {
        return Connector.open(url, mode);
    }

    InputStream openInputStream(Connection connection) throws IOException {
        return ((FileConnection) connection).openInputStream();
    }

    byte[] readBytes(Connection connection) throws IOException {
        FileConnection fc = (FileConnection) connection;
        // The buffer is sized from fileSize, so readFully fills it exactly or throws; the stream
        // closes either way, but the connection is left for the caller to close.
        byte[] data = new byte[(int) fc.fileSize()];
        DataInputStream in = fc.openDataInputStream();
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return data;
    }
}
