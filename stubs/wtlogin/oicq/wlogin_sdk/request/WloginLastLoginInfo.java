// Stand-in for the sign-in SDK, which can't be had here: the account that logged in last.
package oicq.wlogin_sdk.request;

public class WloginLastLoginInfo
{
	public String mAccount = null;
}
