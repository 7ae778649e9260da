/*
 * Fetches an image over HTTP into a given file and decodes it to a Bitmap, or decodes a file
 * already on disk. download streams the response body into the file with copyStream, then reuses
 * decodeFile to read the bitmap back, so the file also serves as the disk copy. Any failure yields
 * null.
 */
package com.peldelia.gamelunesdk.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader {
    /**
     * Returns null for a missing or unreadable file and, by BitmapFactory's contract, for bytes
     * that are not a decodable image.
     */
    public static Bitmap decodeFile(File f) {
        try (FileInputStream stream = new FileInputStream(f)) {
            return BitmapFactory.decodeStream(stream, null, null);
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap download(String url, File f) {
        HttpURLConnection connect = null;
        OutputStream out = null;
        InputStream stream = null;
        try {
            connect = (HttpURLConnection) new URL(url).openConnection();
            connect.setConnectTimeout(30 * 1000);
            connect.setReadTimeout(30 * 1000);
            connect.setInstanceFollowRedirects(true);

            // A non-success HTTP status makes getInputStream throw, which lands in the catch below
            // like any other failure.
            stream = connect.getInputStream();
            out = new FileOutputStream(f);
            copyStream(stream, out);
            // FileOutputStream has no buffer, so every copied byte is already in the file when
            // decodeFile reads it, even though out is only closed in finally.
            return decodeFile(f);
        } catch (Exception e) {
            e.printStackTrace();
            // A download cut short leaves no file that decodeFile would take for the image.
            f.delete();
            return null;
        } finally {
            try {
                if (out != null)
                    out.close();
                if (stream != null)
                    stream.close();
                if (connect != null)
                    connect.disconnect();
            } catch (IOException e) {
            }
        }
    }

    private static void copyStream(InputStream ins, OutputStream outs) throws IOException {
        // Copies in 1024-byte chunks and writes only count bytes each pass, so a short final read
        // (say 300 bytes) adds no leftover data from the previous chunk; a read returning -1 ends
        // the loop.
        byte[] data = new byte[1024];
        int count = -1;
        while ((count = ins.read(data, 0, 1024)) != -1)
            outs.write(data, 0, count);
    }
}
