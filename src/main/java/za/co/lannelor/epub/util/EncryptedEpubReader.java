/*
 * Loads an epub whose encrypted entries are named in its encryption list, so that those entries
 * are decrypted with a caller-supplied Cipher when read. readEpubLazy first reads the list and
 * then builds an EncryptedResourcesLoader from the cipher and that list. It loads every resource
 * through that loader and hands the result to the inherited readEpub.
 */
package za.co.lannelor.epub.util;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipFile;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.util.ResourceUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads epub files whose resources listed in META-INF/encryption.xml are decrypted
 * with the given cipher.
 */
public class EncryptedEpubReader extends EpubReader {
    public static final String ENCRYPTION_LIST_FILEPATH = "META-INF/encryption.xml";

    public static final String ENCRYPTION_DOC_ROOT_TAG_NAME = "encrypted-data";

    private static final String TAG = EncryptedEpubReader.class.getSimpleName();
    /**
     * This field and encryptedFiles are replaced on every readEpubLazy call, so they describe only
     * the most recently read book.
     */
    EncryptedResourcesLoader resourcesLoader;
    private Cipher cipher;
    private List<String> encryptedFiles;

    public EncryptedEpubReader(Cipher cipher) {
        this.cipher = cipher;
    }

    @Override
    public Book readEpubLazy(ZipFile zipFile, String encoding, List<MediaType> lazyLoadedTypes) throws IOException {
        // The list must exist before the loader is built, because the loader takes it at
        // construction.
        encryptedFiles = readEncryptionList(zipFile);

        resourcesLoader = new EncryptedResourcesLoader(cipher, encryptedFiles);

        Resources resources = resourcesLoader.loadResources(zipFile, encoding, lazyLoadedTypes);

         return readEpub(resources);
    }

    /**
     * Any failure, such as a missing entry or XML that cannot be parsed, is logged rather than
     * thrown. The method then returns the paths added so far, which may be an empty list.
     */
    public List<String> readEncryptionList(ZipFile zipFile) {
        List<String> files = new ArrayList<String>();
        try {
            ZipEntry entry = zipFile.getEntry(ENCRYPTION_LIST_FILEPATH);
            Resource containerResource = ResourceUtil.createResource(entry, zipFile.getInputStream(entry));

            if (containerResource == null) {
                throw new Exception("Could not load encryption list.");
            }

            Document document = ResourceUtil.getAsDocument(containerResource);

            if (document == null) {
                throw new Exception("Could not load the encryption list as dom document");
            }

            Element root = document.getDocumentElement();
            // getElementsByTagName matches encrypted-data elements at any depth below the root, in
            // document order.
            NodeList encryptionDataList = root.getElementsByTagName(ENCRYPTION_DOC_ROOT_TAG_NAME);

            for (int i=0; i < encryptionDataList.getLength(); i++) {
                Element encryptedData = (Element) encryptionDataList.item(i);
                // The value of each element's first child node is taken as the entry path.
                String file = encryptedData.getChildNodes().item(0).getNodeValue();
                files.add(file);
            }

            Log.v(TAG, document.toString());
        } catch (Exception e) {
            Log.e(TAG, "Error reading encryption list", e);
        }

        return files;
    }
}
