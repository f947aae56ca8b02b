/*
 * Defers reading and decrypting one epub entry until its bytes are first requested. getData
 * reopens the epub from its path on disk and reads the whole entry through getResourceStream. It
 * decrypts the bytes in one doFinal call and keeps the plain bytes in the inherited data field, so
 * later calls and every getInputStream reuse them.
 */
package za.co.lannelor.epub.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;

import nl.siegmann.epublib.domain.LazyResource;
import nl.siegmann.epublib.domain.ResourceInputStream;
import nl.siegmann.epublib.util.IOUtil;

public class EncryptedLazyResource extends LazyResource {
    private static final String TAG = EncryptedLazyResource.class.getSimpleName();
    private String filename;
    private long cachedSize;
    private Cipher cipher;

    public EncryptedLazyResource(String filename, long size, String href, Cipher cipher) {
        super(filename, size, href);
        this.filename = filename;
        this.cachedSize = size;
        this.cipher = cipher;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call wraps the cached bytes in a new stream, so callers never share a read
        // position.
        return new ByteArrayInputStream(getData());
    }

    @Override
    public byte[] getData() throws IOException {
        // If reading or decryption throws, data stays null and the next call tries again from the
        // zip file.
        if (data == null) {
            Log.d(TAG, "Initializing resource " + filename + "#" + getHref());
            byte[] readData = getDecryptedData();

            if (readData == null) {
                throw new IOException("Could not load the contents of entry "
                        + getHref() + " from epub file " + filename);
            }

            data = readData;
        }
        return data;
    }

    public InputStream getResourceStream() throws IOException {
        ZipFile zipFile;
        zipFile = new ZipFile(filename);
        ZipEntry zipEntry = zipFile.getEntry(originalHref);

        if (zipEntry == null) {
            zipFile.close();
            throw new IllegalStateException("Cannot find entry " + originalHref + " in epub file " + filename);
        }

        // Store size of zip entry to later use for decryption. ZipFile.getInputStream() returns a
        // class that does not expose the size so we store it here.
        cachedSize = zipEntry.getSize();

        // The ZipFile is handed to ResourceInputStream instead of being closed here, because
        // closing it would also close the entry stream.
        return new ResourceInputStream(zipFile.getInputStream(zipEntry), zipFile);
    }

    private byte[] getDecryptedData() throws IOException {
        InputStream resourceStream = getResourceStream();
        byte[] readData;

        try {
            // The read length is the entry size that getResourceStream has just stored. Entries
            // must stay below Integer.MAX_VALUE bytes for the int cast to hold.
            readData = IOUtil.toByteArray(resourceStream, (int)cachedSize);
            // doFinal decrypts the whole entry at once and returns the Cipher to its initialised
            // state, so the same Cipher can decrypt the next resource.
            readData = cipher.doFinal(readData);
            Log.d(TAG, "Reading encrypted data " + cachedSize + "bytes");
        } catch (Exception e) {
            resourceStream.close();
            throw new IOException("Unable decrypt contents of entry "
                    + getHref() + " from epub file " + filename, e);
        }

        resourceStream.close();

        return readData;
    }
}
