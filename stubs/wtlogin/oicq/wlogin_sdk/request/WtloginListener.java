// Stand-in for the sign-in SDK, which can't be had here: the login results, each empty until
// overridden.
package oicq.wlogin_sdk.request;

public abstract class WtloginListener
{
	public void OnCheckPictureAndGetSt(String account, byte[] sig, WUserSigInfo userSigInfo, int errCode)
	{
	}

	public void OnCheckPictureAndGetSt(String account, byte[] imgPicture, WUserSigInfo userSigInfo, byte[][] clientKey, int errorCode)
	{
	}

	public void OnException(Exception exp, int requestId)
	{
	}

	public void OnGetStWithPasswd(String username, long dwSrcAppid3rd, int nAppidAppid, long nStExpiretime, String nouse, WUserSigInfo userSigInfo, int errCode)
	{
	}

	public void OnGetStWithoutPasswd(String account, long srcAppid, long dstAppid, int mainSigMap, long subDstAppid, WUserSigInfo userSigInfo, int errCode)
	{
	}

	public void OnRefreshPictureData(String account, byte[] picture, int errCode)
	{
	}
}
