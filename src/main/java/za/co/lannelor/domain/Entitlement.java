package za.co.lannelor.domain;

import java.util.Date;

/**
 * The right of a user to a product, matched to products by product name.
 */
public class Entitlement {

	private int userId;
	private String productName;
	private Date dateCreated;

	public int getUserId() {
		return userId;
	}

	public void setUserId(final int userId) {
		this.userId = userId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(final String productName) {
		this.productName = productName;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(final Date dateCreated) {
		this.dateCreated = dateCreated;
	}
}
