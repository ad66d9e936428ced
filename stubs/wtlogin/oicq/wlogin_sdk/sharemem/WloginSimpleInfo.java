// Stand-in for the sign-in SDK, which can't be had here: an account's basic data.
package oicq.wlogin_sdk.sharemem;

public class WloginSimpleInfo
{
	public long _uin = 0;
}
