package za.co.lannelor.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * A licence key of a user for a protected product. The key value is encrypted with the
 * application's public key; it travels to the readers as an Intent extra.
 */
public class LicenceKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private int userId;
	private int productId;
	private String licenceKey;
	private Date expires;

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

	public String getLicenceKey() {
		return licenceKey;
	}

	public void setLicenceKey(final String licenceKey) {
		this.licenceKey = licenceKey;
	}

	public Date getExpires() {
		return expires;
	}

	public void setExpires(final Date expires) {
		this.expires = expires;
	}
}
