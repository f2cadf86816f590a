package tw.com.obterel.ikvm.jni;

import tw.com.obterel.bean.ConnInfo;
import tw.com.obterel.bean.UserInfo;

/**
 * Java side of the connection library (iKVM64 / iKVM32).
 */
public class RMConnection {
	public static native void init(Class connInfoClass, Class userInfoClass);

	public static native boolean keepActive(ConnInfo connInfo);

	public static native boolean checkValidUser(UserInfo userInfo);
}
