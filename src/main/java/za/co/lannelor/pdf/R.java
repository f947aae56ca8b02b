package za.co.lannelor.pdf;

/**
 * Resource ids used by this library.
 */
public final class R {
    public static final class raw {
        public static final int pdfnet=0x7f060001;
    }
}
