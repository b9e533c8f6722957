/*
 * Static helpers that keep editor settings and prompt counters as strings in the private
 * SharedPreferences file "VideoEditor", plus read-only values loaded once from a bundled
 * properties resource. Most typed getters read through getPreference, which yields "" for a
 * missing key, then parse the result and keep a default when the string is empty or parsing
 * throws. Setters turn their values into text and write them through setPreference. The
 * shouldShow... methods read and rewrite their counter in the same call, so each call moves the
 * prompt's state forward.
 */
package com.obsavel.videoeditor.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.InputStreamReader;
import java.util.Properties;

public class VideoEditorPrefs {
    /**
     * Holds the values from videoeditor.properties; this initializer runs before the static block
     * below in textual order, so load() fills this instance, and it stays empty if loading fails.
     */
    private static Properties properties = new Properties();
	/**
	 * The account and email getters return "" when the key is absent or the resource could not be
	 * loaded.
	 */
	public static String getAccountQqs() {
		return properties.getProperty("account_qqs", "");
	}
	public static String getAccountQqs2() {
		return properties.getProperty("account_qqs2", "");
	}
	public static String getAccountWechat() {
		return properties.getProperty("account_wechat", "");
	}
	public static String getFeedbackReceiveEmail() {
		return properties.getProperty("feedback_receive_email","");
	}
	/**
	 * Stored as the text "true" or "false", which isSharedToFacebook parses back.
	 */
	public static boolean setSharedToFacebook(Context context, boolean flag) {
		return setPreference(context, "shared_to_facebook_flag", ""+flag);
	}
	public static boolean isSharedToFacebook(Context context) {
		boolean flag = false;
		try {
			// An unset key gives "", which parseBoolean reads as false.
			flag = Boolean.parseBoolean(getPreference(context,"shared_to_facebook_flag"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * The prompt is driven by a counter under export_evaluate_tips: the first call stores 0 and
	 * shows it, and later calls increment it and show only on multiples of 5, so the 6th call (4
	 * becomes 5) and the 11th (9 becomes 10) return true.
	 */
	public static boolean shouldShowExportEvaluateTips(Context context) {
		// Starting at true means both a first call and an unparsable stored value show the prompt.
		boolean flag = true;
		try {
			String tips = getPreference(context,"export_evaluate_tips");
			if("".equals(tips)) {
				setExportEvaluateTips(context, 0);
			} else {
				int count = Integer.parseInt(tips);
				// A stored -1 turns the prompt off: it returns false and is never rewritten.
				if(count == -1) {
					flag = false;
				} else {
					// Pre-increment, so the new count is both saved and tested.
					setExportEvaluateTips(context, ++count);
					flag = count%5 == 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	public static boolean setExportEvaluateTips(Context context, int count) {
		return setPreference(context, "export_evaluate_tips", ""+count);
	}
	public static boolean setSaveMusicThemeRaw(Context context, boolean flag,int themeId) {
		// The theme id is appended to the key, so each theme keeps its own flag; theme 3 uses
		// is_save_music_theme_raw_flag3.
		return setPreference(context, "is_save_music_theme_raw_flag"+themeId, ""+flag);
	}
	public static boolean isSaveMusicThemeRaw(Context context,int themeId) {
		boolean flag = false;
		try {
			String s = getPreference(context,"is_save_music_theme_raw_flag"+themeId);
			// A missing key leaves false, and parseBoolean yields true only for "true" in any
			// case.
			if(!s.equals("")) {
				flag = Boolean.parseBoolean(s);//默认非原声
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * 视频裁剪方式
	 * @param context
	 * @return
	 */
	public static int getTrimVideoWay(Context context) {
		// Stays 0 when the key is unset or does not hold an integer.
		int way = 0;
		try {
			 String s = getPreference(context, "trim_video_way");
			 if(s != null && !s.equals("")) {
				 way = Integer.valueOf(s).intValue();
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return way;
	}
	/**
	 * 设置视频裁剪方式
	 * @param way
	 * @return
	 */
	public static boolean setTrimVideoWay(Context context,int way) {
		return setPreference(context, "trim_video_way", ""+way);
	}
	
	/**
	 * 当前选择导出类型
	 * @param defaultExportType 默认值
	 * @return 导出类型
	 */
	public static int getExportType(Context context,int defaultExportType) {
		// The integer getters share this pattern: the caller's default survives an empty string,
		// and a NumberFormatException is swallowed by the catch.
		int exportType = defaultExportType;
		try {
			 String s = getPreference(context, "export_type");
			 if(s != null && !s.equals("")) {
				 exportType = Integer.valueOf(s).intValue();
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exportType;
	}
	/**
	 * 设置当前选择导出类型
	 * @param exportType 导出类型
	 * @return true: 设置成功 false: 设置失败
	 */
	public static boolean setExportType(Context context,int exportType) {
		return setPreference(context, "export_type", ""+exportType);
	}
	/**
	 * Export Select background type
	 * @param context
	 * @param outputBackgroundType
	 * @return
	 */
	public static boolean setOutputBackgroundType(Context context, int outputBackgroundType) {
		return setPreference(context, "output_background_type", ""+outputBackgroundType);
	}
	/**
	 * get Export Select background type
	 * @param context
	 * @param defaultOutputBackgroundType 
	 * @return
	 */
	public static int getOutputBackgroundType(Context context,int defaultOutputBackgroundType) {
		int outputBackgroundType = defaultOutputBackgroundType;
		try {
			 String s = getPreference(context, "output_background_type");
			 if(s != null && !s.equals("")) {
				 outputBackgroundType = Integer.valueOf(s).intValue();
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outputBackgroundType;
	}
	/**
	 * 设置前后台导出检测的标志值
	 * @param context
	 * @return
	 */
	public static boolean setForeBgExportCheckFlag(Context context, int foreBgExportCheckFlag) {
		return setPreference(context, "fore_bg_export_check_flag", ""+foreBgExportCheckFlag);
	}
	/**
	 * 获取前后台导出检测的标志值
	 * @param context
	 * @return
	 */
	public static int getForeBgExportCheckFlag(Context context,int defaultValue) {
		// The defaultValue argument serves as the default when the key is unset or unparsable.
		int foreBgExportCheckFlag = defaultValue;
		try {
			 String s = getPreference(context, "fore_bg_export_check_flag");
			 if(s != null && !s.equals("")) {
				 foreBgExportCheckFlag = Integer.valueOf(s).intValue();
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return foreBgExportCheckFlag;
	}
	/**
	 * Same default-on-failure pattern under video_dec_rgb24_or_rgb565_check_flag.
	 */
	public static int getVideoDecRgb24OrRgb565CheckFlag(Context context,int defaultValue) {
		int videoDecRgb24OrRgb565CheckFlag = defaultValue;
		try {
			 String s = getPreference(context, "video_dec_rgb24_or_rgb565_check_flag");
			 if(s != null && !s.equals("")) {
				 videoDecRgb24OrRgb565CheckFlag = Integer.valueOf(s).intValue();
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return videoDecRgb24OrRgb565CheckFlag;
	}	
	public static boolean setVideoDecRgb24OrRgb565CheckFlag(Context context, int videoDecRgb24OrRgb565CheckFlag) {
		return setPreference(context, "video_dec_rgb24_or_rgb565_check_flag", ""+videoDecRgb24OrRgb565CheckFlag);
	}	
	/**
	 * 设置保存视频的路径类型
	 * @param context
	 * @param outputPathType
	 * @return
	 */
	public static boolean setOutputPathType(Context context, int outputPathType) {
		return setPreference(context, "output_path_type", ""+outputPathType);
	}
	/**
	 * 获取保存视频的路径类型
	 * @param context
	 * @param defaultOutputPathType
	 * @return
	 */
	public static int getOutputPathType(Context context,int defaultOutputPathType) {
		int outputPathType = defaultOutputPathType;
		try {
			String s = getPreference(context, "output_path_type");
			if (s != null && !s.equals("")) {
				outputPathType = Integer.valueOf(s).intValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outputPathType;
	}  
	/**
	 * get video background
	 * @param context
	 * @param defaultVideoBackground 
	 * @return
	 */
	public static int getVideoBackground(Context context,int defaultVideoBackground) {
		int videoBackground = defaultVideoBackground;
		try {
			 String s = getPreference(context, "video_background");
			 if(s != null && !s.equals("")) {
				 videoBackground = Integer.valueOf(s).intValue();
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return videoBackground;
	}
	/**
	 * 保存DebugLogPath路径
	 * @param context
	 * @param debugLogPath
	 * @return
	 */
	public static boolean setDebugLogPath(Context context,String debugLogPath) {
		return setPreference(context, "debug_log_path", debugLogPath);
	}
	/**
	 * 设置导出标志
	 * @param context
	 * @param exportFlag
	 * @return
	 */
	public static boolean setExportFlag(Context context,String exportFlag) {
		return setPreference(context, "export_flag", exportFlag);
	}
	/**
	 * 是否设置消息推送,默认为允许消息推送
	 * @param context
	 * @return
	 */
	public static boolean isSetPushMessage(Context context) {
		boolean flag = true; //默认为允许消息推送
		try {
			String s = getPreference(context,"set_push_message_flag");
			// Only a stored string overrides the default true, and any text other than "true" then
			// means false.
			if(!"".equals(s)) {
				flag = Boolean.parseBoolean(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * 设置版本消息推送
	 * @param context
	 * @param isPush 是否推送版本消息
	 * @return true: 设置成功 false: 设置失败
	 */
	public static boolean setVersionPushMessage(Context context,boolean isPush) {
		 return setPreference(context, "set_version_push_message_flag", ""+isPush);
	}
	/**
	 * 是否是版本推送消息
	 * @param context
	 * @return true: 版本推送消息 false: 非版本推送消息
	 */
	public static boolean isVersionPushMessage(Context context) {
		// Stays true until setVersionPushMessage writes a value.
		boolean flag = true;
		try {
			String s = getPreference(context, "set_version_push_message_flag");
			if(!"".equals(s)) {
				flag = Boolean.parseBoolean(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * 设置动态推送是否显示
	 * @param context
	 * @param isPush 是否显示动态推送
	 * @return true: 设置成功 false: 设置失败
	 */
	public static boolean setMomentPushMessage(Context context,boolean isPush) {
		 return setPreference(context, "set_moment_push_message_flag", ""+isPush);
	}
	/**
	 * 是否显示动态内容
	 * @param context
	 * @return true: 显示 false: 不显示
	 */
	public static boolean isMomentPushMessage(Context context) {
		// Same default-true rule as isVersionPushMessage, under its own key.
		boolean flag = true;
		try {
			String s = getPreference(context, "set_moment_push_message_flag");
			if(!"".equals(s)) {
				flag = Boolean.parseBoolean(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * 设置app是否在运行
	 * @param context
	 * @param flag app是否在运行的标志值
	 * @return true: 设置成功 false: 设置失败
	 */
	public static boolean setAppRunningFlag(Context context, String flag) {
		 return setPreference(context, "set_app_runing_flag", flag);
	}
	/**
	 * 返回app是否在运行标志
	 * @param context
	 * @return 
	 */
	public static String getAppRunningFlag(Context context) {
		// Returns the raw stored string rather than a parsed boolean.
		String flag = "false";
		try {
			flag = getPreference(context, "set_app_runing_flag");
			if(flag == null)
			{
				flag = "false";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * 设置导出质量参数
	 * @param context
	 * @param value
	 * @return
	 */
	public static boolean setQualityOption(Context context, int value){
		return setPreference(context, "set_quality_option", ""+value);
	}
	/**
	 * Reads a native int entry with getInt, unlike the string-based helpers; any exception,
	 * including one from a key that holds a value of another type, returns defInt.
	 */
	public static int getPreferenceInt(Context context,String name,int defInt){
		int r = defInt;
		try {
			r = context.getSharedPreferences("VideoEditor", Context.MODE_PRIVATE).getInt(name, defInt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}
	/**
	 * Central writer used by every setter here, and every value is stored as a string. commit()
	 * writes synchronously, and r is true unless getting or editing the preferences threw.
	 */
	public static boolean setPreference(Context context,String name,String info){
		boolean r = false;
		try {
			// Uses the same file name and mode as the readers, so values written here are visible
			// to getPreference and getPreferenceInt.
			SharedPreferences.Editor editor=context.getSharedPreferences("VideoEditor", Context.MODE_PRIVATE).edit();//获取编辑器
			editor.putString(name, info);
			editor.commit();//提交修改
			r = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}	
	/**
	 * Central reader: a missing key and a failure both return "", which is why callers test for
	 * the empty string before parsing.
	 */
	public static String getPreference(Context context,String name){
		String r = "";
		try {
			r = context.getSharedPreferences("VideoEditor", Context.MODE_PRIVATE).getString(name, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	static {
		// Runs once when the class is loaded and reads the resource from the classpath root as
		// UTF-8. If the resource is missing, the reader constructor throws, the catch handles it,
		// and properties stays empty.
		try {
            InputStreamReader inputStreamReader = new InputStreamReader(VideoEditorPrefs.class.getResourceAsStream("/videoeditor.properties"),"UTF-8");
            properties.load(inputStreamReader);
            inputStreamReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Unlike the account getters, this returns null for an absent key because no default is
	 * supplied.
	 */
	public static String getProperty(String name) {
		return properties.getProperty(name);
	}
	/**
	 * 是否需要显示pop提示对话框
	 * @param context
	 * @param type
	 * @return
	 */
	public static boolean shouldShowAppVersionPrompt(Context context,int type) {
		// The type is appended to the key, so each type keeps its own counter.
		String keyString="app_version_count_flag"+type;
		int count = 0;
		String s = getPreference(context,keyString);
		// An unparsable stored value is treated as 0, which shows the prompt.
		try {
			if(s != null && !s.equals("")) {
				count = Integer.parseInt(s);
			}
		} catch (Exception e) {
		}		
		Log.i("Prefs", "pop count="+count);
		// Shows only when the counter is 0, and the counter then cycles 0, 1, 2 and back to 0. A
		// stored "" shows the prompt and saves 1, "1" saves 2, and "2" reaches 3 and resets to 0,
		// so the prompt appears on every third call.
		boolean flag = (count == 0);
		if(++count >= 3) {
			count = 0;
		}
		// The counter is written back on every call, so merely asking moves the cycle forward.
		setPreference(context, keyString, ""+count);
		return flag;
	}
	/**
	 * 判断对应界面是否需要提示更新
	 * @param context
	 * @param type
	 * @return
	 */
	public static boolean isSettingUpdateVer(Context context,int type) {
		// Defaults to true, and the key is setting_update_ver_main followed by the type.
		boolean flag = true;
		String keyString = "setting_update_ver_main" + type;
		try {
			String s = getPreference(context, keyString);
			if(s != null && !s.equals("")) {
				flag = Boolean.parseBoolean(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * 设置已经安装的apk，在自己软件导出分辨率检测的标志值
	 * @param context
	 * @param self_export_size_flag
	 * @return
	 */
	public static boolean setSelfExportSizeTestValue(Context context,String self_export_size_flag){
		 return setPreference(context, "self_export_size_test_value", self_export_size_flag);
	}
    /**
     * 获取已经安装的apk，在自己软件导出分辨率检测的标志值
     * @param context
     * @return
     */
	public static String getSelfExportSizeTestValue(Context context){
		String flag = null;
		try {
			// Returns whatever getPreference yields, so an unset key gives "".
			flag = getPreference(context, "self_export_size_test_value");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * 设置导出因为浮动窗禁止开启了浮动窗导出的时候提示的标志值
	 * @param context
	 * @param showTips 提示的标志值
	 * @return true: 设置成功 false: 设置失败
	 */
	public static boolean setExportFloatUnallowTips(Context context,int showTips) {
		 return setPreference(context, "export_float_unallow_tips" ,""+showTips);
	}
	/**
	 * 是否显示后台导出提示
	 * @param context
	 * @return true: 显示 false: 不显示
	 */
	public static boolean shouldShowBackgroundExportTips(Context context) {
		// Starts false and, once the counter reaches 5, returns true on every later call. The
		// first call stores 0, calls two to five raise it to 1 through 4 and return false, and the
		// sixth call (4 becomes 5) is the first to return true. A stored -1 keeps it false.
		boolean flag = false;
		try {
			String tips = getPreference(context,"background_export_tips");
			if("".equals(tips)) {
				setBackgroundExportTips(context, 0);
			} else {
				int count = Integer.parseInt(tips);
				if(count == -1) {
					flag = false;
				} else {
					// The new count is saved before it is compared, so every call after reaching 5
					// keeps incrementing it.
					setBackgroundExportTips(context, ++count);
					flag = count >= 5;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * 设置后台导出提示次数
	 * @param context
	 * @param count 提示次数
	 * @return true: 设置成功 false: 设置失败
	 */
	public static boolean setBackgroundExportTips(Context context, int count) {
		return setPreference(context, "background_export_tips", ""+count);
	}
	/**
	 * 设置硬件编码是否有错
	 * @param context
	 * @param isHwEncoderErr 硬件编码是否有错
	 * @return true: 设置成功 false: 设置失败
	 */
	public static boolean setHwEncoderErr(Context context,boolean isHwEncoderErr) {
		return setPreference(context, "hw_encoder_err", ""+isHwEncoderErr);
	}
	/**
	 * 是否硬件编码是否有错
	 * @param context
	 * @return true: 有错 false: 无错
	 */
	public static boolean isHwEncoderErr(Context context) {
		boolean flag = false;
		try {
			// An unset key parses to false, so no encoder error is assumed until
			// setHwEncoderErr(true) is stored.
			flag = Boolean.parseBoolean(getPreference(context,"hw_encoder_err"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * 连续登录奖励是否关闭推送消息
	 * @param context
	 * @return true: 关闭 false: 不关闭
	 */
	public static boolean isContinuousLoginRewardsClosePush(Context context,boolean defaultFalg) {
		try {
			// An unset key keeps the passed default.
			String s = getPreference(context,"continuous_login_rewards_close_push");
			if(s != null && !s.equals("")) {
				defaultFalg = Boolean.parseBoolean(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultFalg;
	}
	/**
	 * 获取文件扫描的notification开启标志，默认0
	 * @param context
	 * @return 开启标志
	 */
	public static int getFileScanNotificationOpenFlag(Context context) {
		// Stays 0 when the key is unset or does not hold an integer.
		int openFlag = 0;
		try {
			String s = getPreference(context, "file_scan_notification_open_flag");
			if(s != null && !s.equals("")) {
				openFlag = Integer.valueOf(s).intValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return openFlag;
	}
	/**
	 * 设置文件扫描的notification开启标志
	 * @param context
	 * @return true: 设置成功 false: 设置失败
	 */
	public static boolean setFileScanNotificationOpenFlag(Context context,int openFlag) {
		// Stored as decimal text so getFileScanNotificationOpenFlag can parse it back.
		return setPreference(context, "file_scan_notification_open_flag", openFlag+"");
	}
	/**
	 * 记录首次登录成功的日期
	 * @param context
	 * @return true: 设置成功 false: 设置失败
	 */
	public static boolean setFirstRunAppLoginDate(Context context,String date) {
		return setPreference(context, "first_run_app_login_date_flag", date+"");
	}
	/**
	 * 获取记录首次登录成功的日期
	 * @param context
	 * @return 获取首次登录成功的日期
	 */
	public static String getFirstRunAppLoginDate(Context context,String defaultValue) {
		// An empty stored string counts as unset, and the caller's default is returned instead.
		String r = getPreference(context, "first_run_app_login_date_flag");
		if (r != null && r.length() != 0) {
			defaultValue = r;
		} 
		return defaultValue;
	}
	/**
	 * 设置文件扫描当前执行的日期
	 * @param context
	 * @return true: 设置成功 false: 设置失败
	 */
	public static boolean setTimetaskFileScanCurExecDate(Context context, String date) {
		return setPreference(context, "timetask_file_scan_cur_exec_date", date+"");
	}
	/**
	 * 获取文件扫描当前执行的日期
	 * @param context
	 * @return 当前执行日期
	 */
	public static String getTimetaskFileScanCurExecDate(Context context,String defValue) {
		String r = getPreference(context, "timetask_file_scan_cur_exec_date");
		if (r != null && r.length() != 0) {
			defValue = r;
		} 
		return defValue;
	}
	/**
	 * Read through getPreferenceInt, so this key is expected to hold a native int entry rather
	 * than a string like the other keys.
	 */
	private static String rateControlIdKey="video_rate_control_id";
	/**
	 * 获取码率选择id
	 * @param context
	 * @return 码率选择id
	 */
	public static int getRateControlId(Context context,int defalutRateControlId) {
		return getPreferenceInt(context, rateControlIdKey,defalutRateControlId);
	}
	/**
	 * 是否需要制作视频高亮
	 * @param context
	 * @return true / false
	 */
	public static boolean shouldShowMakeVideoHighlight(Context context) {
		// One-shot tip: returns true only while the stored count is below 1, then stores 1. The
		// first call, or any call made while the key is empty or holds a non-number, shows it, and
		// later calls return false without writing.
		boolean flag = false;
		String keyString = "make_video_highlight_flag";
		int count = 0;
		String s = getPreference(context, keyString);
		try {
			if(s != null && !s.equals("")) {
				count = Integer.parseInt(s);
			}
		} catch (Exception e) {
		}
		if(count < 1) {
			flag = true;
		}
		if (flag) {
			count++;
		}
		if (flag) {
			setPreference(context, keyString, "" + count);
		}
		return flag;
	}
	 /**
     * 是否需要提示视频幻灯片设置
     * @param context
     * @return true / false
     */
	public static boolean shouldShowVideoSlideSetting(Context context) {
		// Same one-shot rule as shouldShowMakeVideoHighlight, keyed by video_slidesetting_flag.
		boolean flag = false;
		String keyString = "video_slidesetting_flag";
		int count = 0;
		String s = getPreference(context, keyString);
		try {
			if (s != null && !s.equals("")) {
				count = Integer.parseInt(s);
			}
		} catch (Exception e) {
		}
		if (count < 1) {
			flag = true;
		}
		if (flag) {
			count++;
		}
		if (flag) {
			setPreference(context, keyString, "" + count);
		}
		return flag;
	}
	 /**
     * 是否需要提示视频编辑添加新功能
     * @param context
     * @return true / false
     */
	public static boolean shouldShowVideoEditNewFunction(Context context) {
		// Same one-shot rule, keyed by video_edit_new_function_flag.
		boolean flag = false;
		String keyString = "video_edit_new_function_flag";
		int count = 0;
		String s = getPreference(context, keyString);
		try {
			if (s != null && !s.equals("")) {
				count = Integer.parseInt(s);
			}
		} catch (Exception e) {
		}
		if (count < 1) {
			flag = true;
		}
		if (flag) {
			count++;
		}
		if (flag) {
			setPreference(context, keyString, "" + count);
		}
		return flag;
	}
	 /**
     * 是否需要提示编辑图片添加新功能
     * @param context
     * @return true / false
     */
	public static boolean shouldShowImageEditNewFunction(Context context) {
		// Same one-shot rule, keyed by image_edit_new_function_flag.
		boolean flag = false;
		String keyString = "image_edit_new_function_flag";
		int count = 0;
		String s = getPreference(context, keyString);
		try {
			if (s != null && !s.equals("")) {
				count = Integer.parseInt(s);
			}
		} catch (Exception e) {
		}
		if (count < 1) {
			flag = true;
		}
		if (flag) {
			count++;
		}
		if (flag) {
			setPreference(context, keyString, "" + count);
		}
		return flag;
	}
}
