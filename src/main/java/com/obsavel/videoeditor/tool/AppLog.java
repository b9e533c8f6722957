/*
 * Routes logging to android.util.Log only while the static debugEnabled flag is set, and the flag
 * starts false until updateDebugEnabled turns it on. Each level method drops a null message,
 * appends " | " and the current thread's name, and falls back to defaultTag when the tag is null
 * or empty. stackTraceToString turns a throwable into text that callers can pass as a plain
 * message.
 */
package com.obsavel.videoeditor.tool;

import android.content.Context;
import android.util.Log;

import com.obsavel.config.DebugConfig;
import com.obsavel.videoeditor.activity.Tools;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AppLog
{

    private static String defaultTag = "videoshow";
    /**
     * Public, so other classes can also read or set it directly.
     */
    public static boolean debugEnabled = false;

    /**
     * Only ever sets the flag to true, when DebugConfig or Tools reports debug; otherwise the flag
     * keeps its current value, so it is never switched back off here.
     */
    public static void updateDebugEnabled(Context context)
    {
        if(DebugConfig.isDebugMode(context)){
            debugEnabled = true;
        }else if(Tools.isDebugBuild(context)){
            debugEnabled = true;
        }
    }

    public static void error(String tag, String msg) {
        if(!debugEnabled){
            return;
        }
        if (msg != null){
            // For example error("Export", "failed") on the main thread logs "failed | main" under
            // tag Export.
            msg = msg.concat(" | "+Thread.currentThread().getName());
            if (tag != null && tag.length()>0){
                Log.e(tag, msg);
            }else{
                Log.e(defaultTag, msg);
            }
        }
    }

    public static void info(String tag, String msg) {
        if(!debugEnabled){
            return;
        }
        if (msg != null){
            msg = msg.concat(" | "+Thread.currentThread().getName());
            if (tag != null && tag.length()>0) {
                Log.i(tag, msg);
            }else{
                Log.i(defaultTag, msg);
            }
        }
    }

    public static void infoWithThrowable(String tag, String msg, Throwable throwable) {
        if(!debugEnabled){
            return;
        }
        // A null throwable drops the entry entirely instead of logging the message alone.
        if (msg != null && throwable != null){
            msg = msg.concat(" | "+Thread.currentThread().getName());
            if (tag != null && tag.length()>0) {
                Log.i(tag, msg, throwable);
            }else{
                Log.i(defaultTag, msg, throwable);
            }
        }
    }

    public static void warn(String tag, String msg){
        if(!debugEnabled){
            return;
        }
        if (msg != null){
            msg = msg.concat(" | " + Thread.currentThread().getName());
            if(tag!=null && tag.length()>0){
                Log.w(tag,msg);
            }else{
                Log.w(defaultTag,msg);
            }
        }
    }

    public static void debug(String tag, String msg) {
        if(!debugEnabled){
            return;
        }
        if (msg != null){
            msg = msg.concat(" | "+Thread.currentThread().getName());
            if (tag != null && tag.length()>0) {
                Log.d(tag, msg);
            }else{
                Log.d(defaultTag, msg);
            }
        }
    }

    public static void verbose(String tag, String msg) {
        if(!debugEnabled){
            return;
        }
        if (msg != null){
            msg = msg.concat(" | "+Thread.currentThread().getName());
            if (tag != null && tag.length()>0) {
                Log.v(tag, msg);
            }else{
                Log.v(defaultTag, msg);
            }
        }
    }

    /**
     * A null throwable throws NullPointerException at printStackTrace.
     */
    public static String stackTraceToString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

}
