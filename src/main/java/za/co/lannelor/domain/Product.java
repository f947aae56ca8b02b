package za.co.lannelor.domain;

import java.io.Serializable;

/**
 * A product of the store catalogue (a row of the products table). It travels to the readers as an
 * Intent extra.
 */
public class Product implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The kind of document a product is, stored as its value in the
	 * products.document_type column. A value not listed reads as UNKNOWN.
	 */
	public enum DOCUMENT_TYPE {
		UNKNOWN(0), PDF(1), EPUB(2), SNAP(3), APP(4);

		private final int value;

		DOCUMENT_TYPE(final int value) {
			this.value = value;
		}

		public static DOCUMENT_TYPE fromValue(final int value) {
			for (final DOCUMENT_TYPE type : values()) {
				if (type.value == value) {
					return type;
				}
			}
			return UNKNOWN;
		}
	}

	private int productId;
	private String name;
	private String label;
	private String productDescription;
	private String productImageURL;
	private String productDownloadURL;
	private Long productDownloadSize = 0L;
	private DOCUMENT_TYPE documentType = DOCUMENT_TYPE.UNKNOWN;
	private double price;
	private String publisher;
	private String iapId;

	public int getProductId() {
		return productId;
	}

	public void setProductId(final int productId) {
		this.productId = productId;
	}

	/**
	 * @return the product name, which entitlements and Google products refer to
	 */
	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * @return the title shown to the user
	 */
	public String getLabel() {
		return label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(final String productDescription) {
		this.productDescription = productDescription;
	}

	public String getProductImageURL() {
		return productImageURL;
	}

	public void setProductImageURL(final String productImageURL) {
		this.productImageURL = productImageURL;
	}

	public String getProductDownloadURL() {
		return productDownloadURL;
	}

	public void setProductDownloadURL(final String productDownloadURL) {
		this.productDownloadURL = productDownloadURL;
	}

	/**
	 * @return the size of the download in bytes, never null
	 */
	public Long getProductDownloadSize() {
		return productDownloadSize;
	}

	public void setProductDownloadSize(final long productDownloadSize) {
		this.productDownloadSize = productDownloadSize;
	}

	/**
	 * @return the document type, never null
	 */
	public DOCUMENT_TYPE getDocumentType() {
		return documentType;
	}

	public void setDocumentType(final DOCUMENT_TYPE documentType) {
		this.documentType = documentType == null ? DOCUMENT_TYPE.UNKNOWN : documentType;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(final double price) {
		this.price = price;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(final String publisher) {
		this.publisher = publisher;
	}

	/**
	 * @return the in-app billing id fragment, or null when the product name is used instead
	 */
	public String getIapId() {
		return iapId;
	}

	public void setIapId(final String iapId) {
		this.iapId = iapId;
	}
}
