/*
 * Builds the resource set of an epub file: epublib first loads every zip entry, then each href in
 * the encryption list replaces its plain resource with a lazy one that uses the one cipher given
 * to the constructor. Each href must equal a zip entry name exactly.
 */
package za.co.lannelor.epub.util;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import javax.crypto.Cipher;

import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipFile;

import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.epub.ResourcesLoader;
import nl.siegmann.epublib.service.MediatypeService;

import za.co.lannelor.util.LogUtils;

/**
 * Loads the entries of an epub file as epublib does, except that the entries named in the
 * encryption list become {@link EncryptedLazyResource}s, decrypted with the cipher when first read.
 */
public class EncryptedResourcesLoader {
    private static final String TAG = LogUtils.makeLogTag(EncryptedResourcesLoader.class);

    private final Cipher cipher;
    private final List<String> encryptedFiles;

    public EncryptedResourcesLoader(Cipher cipher, List<String> encryptedFiles) {
        this.cipher = cipher;
        this.encryptedFiles = encryptedFiles;
    }

    public Resources loadResources(ZipFile zipFile, String encoding,
                                   List<MediaType> lazyLoadedTypes) throws IOException {
        // The plain load comes first so that the encrypted entries can then replace their
        // resources by href; entries not in the list stay as epublib loaded them.
        Resources resources = ResourcesLoader.loadResources(zipFile, encoding, lazyLoadedTypes);

        for (String href : encryptedFiles) {
            ZipEntry entry = zipFile.getEntry(href);
            // A listed href with no file entry is skipped with a warning instead of failing the
            // whole load.
            if (entry == null || entry.isDirectory()) {
                Log.w(TAG, "Encrypted entry not in the epub file [href=" + href + "]");
                continue;
            }
            // Removing first leaves only the lazy resource under this href.
            resources.remove(href);
            Resource resource = new EncryptedLazyResource(zipFile.getName(), entry.getSize(), href, cipher);
            // Only XHTML resources are given the caller's encoding.
            if (MediatypeService.XHTML.equals(resource.getMediaType())) {
                resource.setInputEncoding(encoding);
            }
            resources.add(resource);
        }

        return resources;
    }
}
