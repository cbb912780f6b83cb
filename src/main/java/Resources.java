/*
 * Turns numbers and names into absolute jar paths by adding a leading slash, so loadImage(3,
 * "pack") reads /pack/3.png and loadBytes(7) reads /7.bin. Read failures come back as null, so
 * callers must check the result.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Images and data from the jar: /n.png, /pack/n.png, /n.bin and named files.
 */
public final class Resources {

    public static Image loadImage(int n) {
        return loadImageFile(new StringBuffer().append(n).append(".png").toString());
    }

    public static Image loadImage(int n, String pack) {
        return loadImageFile(new StringBuffer().append(pack).append('/').append(n).append(".png").toString());
    }

    // null when the image cannot be read.
    public static Image loadImageFile(String name) {
        try {
            return Image.createImage(new StringBuffer().append('/').append(name).toString());
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] loadBytes(int n) {
        return loadBytes(new StringBuffer().append(n).append(".bin").toString());
    }

    // null when the file cannot be read.
    public static byte[] loadBytes(String name) {
        // getResourceAsStream gives null for a missing file, and that null is passed on.
        InputStream in = Resources.class.getResourceAsStream(new StringBuffer().append('/').append(name).toString());
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            // Copies 1 KB at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }
}
