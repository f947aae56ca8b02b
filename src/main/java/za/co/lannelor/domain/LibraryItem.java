package za.co.lannelor.domain;

import java.io.File;
import java.io.Serializable;

/**
 * A product in a user's library (a row of the user_library table): its download and the local
 * file. It travels to the readers as an Intent extra.
 */
public class LibraryItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The state of a library item, stored by name in user_library.STATUS. A product without a
	 * library row reads as AVAILABLE in the product joins.
	 */
	public enum STATUS {
		AVAILABLE, DOWNLOAD_PENDING, DOWNLOAD_RUNNING, DOWNLOAD_PAUSED, DOWNLOAD_SUCCESSFUL,
		DOWNLOAD_FAILED, PROCESSING, COMPLETE, REMOVED, ERROR
	}

	private long id;
	private int userId;
	private int productId;
	private String label;
	private String filePath;
	private String imageUrl;
	private String downloadUrl;
	private long downloadSize;
	private long downloadId;
	private long downloadBytes;
	private long downloadTotalBytes;
	private STATUS status = STATUS.AVAILABLE;
	private boolean encrypted;
	private String packageName;
	private String packageVersionName;
	private int packageVersionCode;

	/**
	 * @return true while the download is pending, running or paused
	 */
	public boolean isDownloadCancellable() {
		return status == STATUS.DOWNLOAD_PENDING || status == STATUS.DOWNLOAD_RUNNING
				|| status == STATUS.DOWNLOAD_PAUSED;
	}

	/**
	 * @return the local file, or null when the item has no file path
	 */
	public File getFile() {
		return filePath == null ? null : new File(filePath);
	}

	/**
	 * @return the row id of the item
	 */
	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(final int userId) {
		this.userId = userId;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(final int productId) {
		this.productId = productId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	/**
	 * @return the absolute path of the local file, or null
	 */
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(final File file) {
		this.filePath = file == null ? null : file.getAbsolutePath();
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(final String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(final String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(final long downloadSize) {
		this.downloadSize = downloadSize;
	}

	/**
	 * @return the DownloadManager id of the download
	 */
	public long getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(final long downloadId) {
		this.downloadId = downloadId;
	}

	public long getDownloadBytes() {
		return downloadBytes;
	}

	public void setDownloadBytes(final long downloadBytes) {
		this.downloadBytes = downloadBytes;
	}

	public long getDownloadTotalBytes() {
		return downloadTotalBytes;
	}

	public void setDownloadTotalBytes(final long downloadTotalBytes) {
		this.downloadTotalBytes = downloadTotalBytes;
	}

	/**
	 * @return the status, never null
	 */
	public STATUS getStatus() {
		return status;
	}

	public void setStatus(final STATUS status) {
		this.status = status == null ? STATUS.AVAILABLE : status;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(final boolean encrypted) {
		this.encrypted = encrypted;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(final String packageName) {
		this.packageName = packageName;
	}

	public String getPackageVersionName() {
		return packageVersionName;
	}

	public void setPackageVersionName(final String packageVersionName) {
		this.packageVersionName = packageVersionName;
	}

	public int getPackageVersionCode() {
		return packageVersionCode;
	}

	public void setPackageVersionCode(final int packageVersionCode) {
		this.packageVersionCode = packageVersionCode;
	}
}
