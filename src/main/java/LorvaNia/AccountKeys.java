package LorvaNia;

/**
 * Names under which a service request carries the account it is made for.
 */
public class AccountKeys
{
	public static final String ACCOUNT_KEY = "account";
	public static final String ACCOUNT_PARAMETER = "_account";
	public static final String ACCOUNT_HEADER = "X-Account";
}
