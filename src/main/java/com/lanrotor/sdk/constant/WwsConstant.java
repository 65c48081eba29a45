/*
 * Fixed string keys shared by other code: two channel keys, a login flag key and a data-statistics
 * key.
 */
package com.lanrotor.sdk.constant;

public class WwsConstant {

	/** wws渠道 */
	public static final String WWS_CHANNEL_ACTIVATE = "wwschannel";

	/** wws渠道 */
	public static final String WWS_CHANNEL_INSTALL = "wwschannel_1";

	/**登录标志*/
	public static final String WWS_LOGIN_OK = "wws_login_ok";
	
	/**数据统计*/
	public static final String WWS_LOG_SID = "wws_log_sid";
}
