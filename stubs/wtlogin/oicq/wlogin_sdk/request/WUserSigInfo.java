// Stand-in for the sign-in SDK, which can't be had here: the signatures of one login.
package oicq.wlogin_sdk.request;

public class WUserSigInfo
{
	public byte[] _A2 = null;
	public byte[] _userPasswdSig = null;
}
