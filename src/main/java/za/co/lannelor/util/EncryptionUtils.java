package za.co.lannelor.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.WorkerThread;
import android.util.Base64;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipFile;

import pdftron.PDF.PDFDoc;

import za.co.lannelor.domain.Product;
import za.co.lannelor.pdf.PDFTronUtil;

/**
 * Utility class to deal with multiple encryption related tasks.
 */
public abstract class EncryptionUtils {

	/**
	 * Generates an RSA key pair.
	 *
	 * @return an RSA key pair
	 * @throws NoSuchAlgorithmException when the algorithm does not exist
	 */
	@SuppressLint("TrulyRandom")
	public static KeyPair generateRsaKeyPair() throws NoSuchAlgorithmException {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		keyGen.initialize(1024);
		return keyGen.genKeyPair();
	}

	/**
	 * Split a string into a list of string chunks, each containing no more than chunkSize
	 * characters.
	 *
	 * @param s         the string to split
	 * @param chunkSize the max size of each chunk
	 * @param arraySize the initial capacity of the returned list
	 * @return a list of chunks
	 */
	public static List<String> splitChunks(final String s, final int chunkSize,
			final int arraySize) {
		// arraySize only sets the initial capacity; it does not limit the number of chunks.
		final List<String> parts = new ArrayList<>(arraySize);
		final int len = s.length();

		// chunkSize must be positive, since zero never advances i. For example, "abcdefg" with
		// chunkSize 3 gives "abc", "def", "g". An empty string gives an empty list.
		for (int i = 0; i < len; i += chunkSize) {
			parts.add(s.substring(i, Math.min(len, i + chunkSize)));
		}

		return parts;
	}

	/**
	 * Helper method to retrieve a {@link PrivateKey} from a Base64 encoded String.
	 *
	 * @param privateKeyString the Base64 encoded {@link PrivateKey}
	 * @return the {@link PrivateKey}
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	public static PrivateKey base64PrivateKeyToPrivateKey(final String privateKeyString)
			throws NoSuchAlgorithmException,
			InvalidKeySpecException {
		final byte[] privateKeyBytes = Base64.decode(privateKeyString, Base64.DEFAULT);
		final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		// The decoded bytes must be a PKCS#8 RSA key, or generatePrivate throws
		// InvalidKeySpecException.
		final KeySpec pkcs8PrivateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
		return keyFactory.generatePrivate(pkcs8PrivateKeySpec);
	}

	/**
	 * Helper method to decrypt content using the specified private key.
	 *
	 * @param contentToDecrypt the content to be decrypted
	 * @param privateKey       the private key
	 * @return the decrypted content
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static byte[] rsaDecrypt(final byte[] contentToDecrypt, final PrivateKey privateKey)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException {
		final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		// The input must be a single RSA block as long as the key modulus, which is 128 bytes for
		// a 1024-bit key. Longer input throws IllegalBlockSizeException.
		return cipher.doFinal(contentToDecrypt);
	}

	/**
	 * Determines if a document is encrypted.
	 *
	 * @param context       the application context
	 * @param localFile     the local document {@link java.io.File}
	 * @param documentType the document type
	 * @return {@code true} if the provided document is encrypted
	 */
	@SuppressWarnings("ConstantConditions")
	@WorkerThread
	public static boolean determineEncryption(final Context context, final File localFile,
			final Product.DOCUMENT_TYPE documentType) throws Exception {
		boolean encrypted = false;

		// Document types other than EPUB, PDF and SNAP report unencrypted.
		switch (documentType) {
			case EPUB:
				final ZipFile zipFile = new ZipFile(localFile);
				// An EPUB counts as encrypted only when META-INF/encryption.xml exists; the
				// entry's content is never read.
				final ZipEntry encryptionXmlZipEntry = zipFile.getEntry(
						"META-INF" + File.separator + "encryption.xml");
				encrypted = (encryptionXmlZipEntry != null);
				zipFile.close();
				break;
			case PDF:
			case SNAP:
				// PDFTron is initialised before any PDFDoc is opened; SNAP files are checked as
				// PDFs.
				PDFTronUtil.initPDFTron(context);
				PDFDoc pdfDoc = new PDFDoc(localFile.getAbsolutePath());
				encrypted = pdfDoc.isEncrypted();
				pdfDoc.close();
				break;
		}

		return encrypted;
	}
}
