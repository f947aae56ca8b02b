/*
 * Stand-in for the PDFTron SDK (pdftron.PDF.PDFDoc), not the real thing and not a renderer. Only
 * the members this project calls. Opening, encryption and passwords are handed on to Apache PDFBox.
 */
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;

import pdftron.Common.PDFNetException;

/**
 * A PDF file. A document that needs a password stays locked until initStdSecurityHandler is
 * given the right one.
 */
public class PDFDoc {
    private final File file;
    private final boolean encrypted;
    /**
     * The opened document, or null while it is locked.
     */
    private PDDocument document;

    public PDFDoc(String path) throws PDFNetException {
        file = new File(path);
        boolean needsPassword = false;
        try {
            document = PDDocument.load(file);
        } catch (InvalidPasswordException e) {
            needsPassword = true;
        } catch (IOException e) {
            throw new PDFNetException("Cannot open " + path, e);
        }
        encrypted = needsPassword || document.isEncrypted();
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * @return true if the password opens the document, false if it does not
     */
    public boolean initStdSecurityHandler(String password) {
        try {
            PDDocument unlocked = PDDocument.load(file, password);
            close();
            document = unlocked;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    boolean isLocked() {
        return document == null;
    }

    public void close() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignored) {
                // nothing left to release
            }
            document = null;
        }
    }
}
