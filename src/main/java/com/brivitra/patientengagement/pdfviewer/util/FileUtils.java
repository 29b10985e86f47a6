package com.brivitra.patientengagement.pdfviewer.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class FileUtils {

    /**
     * Copies a file from one location to another.
     *
     * @throws IOException
     */
    public static void copyFile(File source, File destination) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(source).getChannel();
            outChannel = new FileOutputStream(destination).getChannel();
            // FileOutputStream truncates the destination, so an existing file there is
            // overwritten.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            // Both channels are closed even when the copy throws, and any error while closing is
            // dropped.
            closeQuietly(outChannel);
            closeQuietly(inChannel);
        }
    }

    /**
     * Method that closes a AutoCloseable object without error.  Swallows err if one occurs
     * in an attempt to always succeed.
     */
    public static void closeQuietly(AutoCloseable object) {
        // A null argument does nothing.
        if (object != null) {
            try {
                // Any Exception from close is swallowed, so callers never see a failed close.
                object.close();
            } catch (Exception ignored) {}
        }
    }
}
