/*
 * Records one purchase attempt as a Transferable value: the account, the payment code, amount and
 * currency, the service and platform used, whether it succeeded, and which product and item it was
 * for. Every field is set once by the full constructor and afterwards only read through getters,
 * since no setters exist. The int fields paymentType, state and productType take the codes
 * declared as constants here.
 */
package com.jalrilin.kd.purchase;

import com.jalrilin.infinity.transfer.Transferable;

public class PurchaseTransaction implements Transferable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Codes for paymentType; the constructor does not check that a passed value is one of these.
	 */
	public static final int PAYMENT_TYPE_REAL_WORLD = 0;
	public static final int PAYMENT_TYPE_GEMS = 1;
	public static final int PAYMENT_TYPE_VICTORY_TOKENS = 2;
	public static final int PAYMENT_TYPE_SCRAP = 3;

	/**
	 * Codes for state, again unchecked when stored.
	 */
	public static final int STATE_SUCCESS = 0;
	public static final int STATE_FAILED = 1;

	/**
	 * Codes for productType; itemType and itemId are kept alongside as free strings.
	 */
	public static final int PRODUCT_PURCHASE_ITEM = 0;
	public static final int PRODUCT_UNLOCK_ITEM = 1;
	public static final int PRODUCT_CARD_REDEMPTION = 2;
	public static final int PRODUCT_GEMS = 3;
	
	private long transactionId;

	private String accountId;

	private int paymentType;
	private double paymentAmount;
	private String paymentCurrency;
	private String paymentService;
	private String platform;
	private String platformVariant;
	private String location;
	private int state;
	private String paymentServiceComment;
	private String failureReason;
	private long time;

	private int productType;
	private String itemType;
	private String itemId;

	/**
	 * Leaves every field at its default of 0 or null; it is visible only within the package and to
	 * subclasses, so other code must use the full constructor.
	 */
	protected PurchaseTransaction() {

	}

	/**
	 * Arguments map one to one onto fields in the same order, and each value is stored as given,
	 * including null strings, with no range or consistency checks.
	 */
	public PurchaseTransaction(long transactionId, String accountId, int paymentType, double paymentAmount, String paymentCurrency, String paymentService, String platform, String platformVariant, String location, int state,
			String paymentServiceComment, String failureReason, long time, int productType, String itemType, String itemId) {
		this.transactionId = transactionId;

		this.accountId = accountId;

		this.paymentType = paymentType;
		this.paymentAmount = paymentAmount;
		this.paymentCurrency = paymentCurrency;
		this.paymentService = paymentService;
		this.platform = platform;
		this.platformVariant = platformVariant;
		this.location = location;
		this.state = state;
		this.paymentServiceComment = paymentServiceComment;
		this.failureReason = failureReason;
		this.time = time;

		this.productType = productType;
		this.itemType = itemType;
		this.itemId = itemId;
	}

	public long getTransactionId() {
		return transactionId;
	}

	public String getAccountId() {
		return accountId;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public double getPaymentAmount() {
		return paymentAmount;
	}

	public String getPaymentCurrency() {
		return paymentCurrency;
	}

	public String getPaymentService() {
		return paymentService;
	}

	public String getPlatform() {
		return platform;
	}

	public String getPlatformVariant() {
		return platformVariant;
	}

	public String getLocation() {
		return location;
	}

	public int getState() {
		return state;
	}

	public String getPaymentServiceComment() {
		return paymentServiceComment;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public long getTime() {
		return time;
	}

	public int getProductType() {
		return productType;
	}

	public String getItemType() {
		return itemType;
	}

	public String getItemId() {
		return itemId;
	}

}
