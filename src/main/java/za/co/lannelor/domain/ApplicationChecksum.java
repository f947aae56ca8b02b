package za.co.lannelor.domain;

/**
 * The application's RSA key pair of one user, stored as fifteen Base64 chunks (CHECK_1 to
 * CHECK_15). The private key is split over checks 1, 3, 5, 7, 8, 9, 10, 11, 13 and 14, the public
 * key over checks 2, 4, 6, 12 and 15, in that order (see LicenceKeyUtil.buildChecksum).
 */
public class ApplicationChecksum {

	public static final int CHECK_COUNT = 15;

	private static final int[] PRIVATE_KEY_CHECKS = { 1, 3, 5, 7, 8, 9, 10, 11, 13, 14 };
	private static final int[] PUBLIC_KEY_CHECKS = { 2, 4, 6, 12, 15 };

	private int userId;
	/**
	 * Index 0 is unused, so check n is at index n.
	 */
	private final String[] checks = new String[CHECK_COUNT + 1];

	/**
	 * @return the Base64 encoded private key, or null without a checksum
	 */
	public static String getPrivateKey(final ApplicationChecksum checksum) {
		return checksum == null ? null : checksum.join(PRIVATE_KEY_CHECKS);
	}

	/**
	 * @return the Base64 encoded public key, or null without a checksum
	 */
	public static String getPublicKey(final ApplicationChecksum checksum) {
		return checksum == null ? null : checksum.join(PUBLIC_KEY_CHECKS);
	}

	private String join(final int[] numbers) {
		final StringBuilder builder = new StringBuilder();
		for (final int number : numbers) {
			if (checks[number] != null) {
				builder.append(checks[number]);
			}
		}
		return builder.toString();
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(final int userId) {
		this.userId = userId;
	}

	/**
	 * @param number 1 to {@link #CHECK_COUNT}
	 */
	public String getCheck(final int number) {
		return checks[number];
	}

	/**
	 * @param number 1 to {@link #CHECK_COUNT}
	 */
	public void setCheck(final int number, final String value) {
		checks[number] = value;
	}

	public void setCheck1(final String check) {
		setCheck(1, check);
	}

	public void setCheck2(final String check) {
		setCheck(2, check);
	}

	public void setCheck3(final String check) {
		setCheck(3, check);
	}

	public void setCheck4(final String check) {
		setCheck(4, check);
	}

	public void setCheck5(final String check) {
		setCheck(5, check);
	}

	public void setCheck6(final String check) {
		setCheck(6, check);
	}

	public void setCheck7(final String check) {
		setCheck(7, check);
	}

	public void setCheck8(final String check) {
		setCheck(8, check);
	}

	public void setCheck9(final String check) {
		setCheck(9, check);
	}

	public void setCheck10(final String check) {
		setCheck(10, check);
	}

	public void setCheck11(final String check) {
		setCheck(11, check);
	}

	public void setCheck12(final String check) {
		setCheck(12, check);
	}

	public void setCheck13(final String check) {
		setCheck(13, check);
	}

	public void setCheck14(final String check) {
		setCheck(14, check);
	}

	public void setCheck15(final String check) {
		setCheck(15, check);
	}
}
