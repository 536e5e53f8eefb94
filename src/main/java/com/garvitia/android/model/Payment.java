/*
 * The top-up answer as Gson reads it; callers use only isPaid.
 */
package com.garvitia.android.model;

public class Payment
{
	private String orderId;
	private boolean paid;

	public boolean isPaid()
	{
		return paid;
	}
}
