/*
 * Wraps the Logger library behind one process-wide RobustLogAdapter and uploads buffered logs when
 * the app goes to the background. init installs the adapter as Logger's only adapter and registers
 * lifecycle callbacks that count started activities; when the count reaches zero, uploadLogs
 * invokes the adapter's upload routine. log and i forward messages to Logger only while the closed
 * flag is clear and an adapter exists, so calls before init or after close are dropped. init and
 * close are synchronized over the shared static fields, and init on a live instance closes it
 * first.
 */
package app.remote.obfuscated;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.orhanobut.logger.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 日志工具类，封装Logger的操作
 */
public final class LogUtil {

    /** 日志适配器实例 */
    public static RobustLogAdapter logAdapter;

    /** 初始化标志 */
    public static boolean initialized = false;
    
    /** 关闭状态标志 */
    public static final AtomicBoolean closed = new AtomicBoolean(false);
    
    /** 前台Activity计数，用于检测应用切换到后台 */
    public static int activeCount = 0;
    
    /** 应用前后台切换检测 */
    public static final Application.ActivityLifecycleCallbacks lifecycleCallbacks = 
        new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // When one activity opens another, the new one starts before the old one stops
                // (for example 1→2→1), so the count reaches zero only when no activity is visible.
                activeCount++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activeCount--;
                // The <= also covers a negative count, which happens when an activity that started
                // before registration is stopped; for example, a stop at 0 gives -1 and still
                // triggers an upload.
                if (activeCount <= 0 && !closed.get()) {
                    uploadLogs();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // 不处理
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // 不处理
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // 不处理
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // 不处理
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // 不处理
            }
        };

    /**
     * Fixed level passed to LogLevelUtil.ordinal in log(); each level case there is emitted only
     * when that ordinal is at most the case's number.
     */
    public static final int level = 2;

    /**
     * 初始化日志工具
     *
     * @param context   上下文
     * @param serverUrl 日志服务器URL
     */
    public static synchronized void init(Context context, String serverUrl) {
        Log.i("LogUtil", "开始初始化LogUtil，当前状态：已初始化=" + initialized + ", 已关闭=" + closed.get());
        
        // 如果已经初始化，先关闭再重新初始化
        if (logAdapter != null) {
            Log.w("LogUtil", "发现已存在logAdapter实例，先关闭旧实例再重新初始化");
            // close() sets the closed flag, so the reset below is required; without it, log() and
            // uploadLogs() would discard everything after a re-init.
            close();
        }
        
        // 重置关闭标志
        closed.set(false);
        
        // Logger keeps a list of adapters, so clearing it before adding leaves this adapter as the
        // only sink and avoids duplicate output after a re-init.
        try {
            // 创建新的日志适配器
            logAdapter = new RobustLogAdapter(context, serverUrl);
            
            // 清除所有日志适配器，避免重复
            Logger.clearLogAdapters();
            
            // 添加新的适配器
            Logger.addLogAdapter(logAdapter);
            
            // 注册Activity生命周期回调
            Application application = (Application) context.getApplicationContext();
            // Unregistering first keeps the shared callbacks object registered once; a double
            // registration would count each start and stop twice.
            try {
                // 先尝试注销旧的回调，防止重复注册
                application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                Log.d("LogUtil", "注销旧的生命周期回调");
            } catch (Exception e) {
                // 忽略
            }
            
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            
            // 标记初始化完成
            initialized = true;
            Log.i("LogUtil", "LogUtil初始化完成，日志服务器URL: " + serverUrl);
        } catch (Exception e) {
            // On failure, a newly created adapter is closed and cleared, and initialized stays
            // false.
            Log.e("LogUtil", "LogUtil初始化失败: " + e.getMessage(), e);
            // 即使初始化失败，也要清理资源
            if (logAdapter != null) {
                try {
                    logAdapter.close();
                    logAdapter = null;
                } catch (Exception ce) {
                    Log.e("LogUtil", "清理失败的logAdapter时出错: " + ce.getMessage(), ce);
                }
            }
            initialized = false;
        }
    }

    /**
     * 触发日志上传
     */
    public static void uploadLogs() {
        // This method is also reached from the lifecycle callback, so it must tolerate being
        // called before init or after close.
        if (closed.get() || logAdapter == null) {
            Log.w("LogUtil", "日志系统已关闭或未初始化，无法触发上传");
            return;
        }
        
        // 通过反射调用uploadPendingLogs()
        try {
            // The upload routine is the adapter's uploadPendingLogs, reached by reflection;
            // renaming it makes this fail at runtime, caught and logged here.
            Method method = RobustLogAdapter.class.getDeclaredMethod("uploadPendingLogs");
            method.setAccessible(true);
            method.invoke(logAdapter);
            Log.i("LogUtil", "手动触发日志上传");
        } catch (Exception e) {
            Log.e("LogUtil", "手动触发日志上传失败: " + e.getMessage(), e);
        }
    }

    /**
     * 记录信息日志
     *
     * @param tag        标签
     * @param jsonObject JSON对象
     */
    public static void i(final String tag, final JsonBuilder jsonObject) {
        if (closed.get()) {
            return;
        }
        
        String jsonString;
        try {
            jsonString = jsonObject.toString();
        } catch (Exception e) {
            Log.e("LogUtil", "转换对象到JSON字符串时发生异常: " + e.getMessage(), e);
            jsonString = String.valueOf(jsonObject);
        }
        
        // Level 2 routes to Logger's info output.
        log(tag, 2, jsonString);
    }

    /**
     * 记录日志
     *
     * @param tag     标签，可以为null
     * @param logLevel 日志级别，1-4分别对应DEBUG,INFO,WARN,ERROR
     * @param message 日志信息
     */
    public static void log(final String tag, final int logLevel, final String message) {
        // 如果已经关闭，直接返回
        if (closed.get() || logAdapter == null) {
            return;
        }
        try {
            switch (logLevel) {
                // Level 0 throws a NullPointerException, which the catch below logs as an error,
                // so nothing reaches Logger; levels above 4 fall to the default case and are
                // ignored.
                case 0:
                    // 未指定日志级别
                    throw new NullPointerException();

                case 1:
                    // Debug output requires the level's ordinal to be 1 or less, and higher cases
                    // accept larger ordinals; for example, an ordinal of 2 passes INFO, WARN and
                    // ERROR but not DEBUG.
                    if (LogLevelUtil.ordinal(level) <= 1) {
                        Logger.t(tag).d(message);
                    }
                    break;

                case 2:
                    if (LogLevelUtil.ordinal(level) <= 2) {
                        Logger.t(tag).i(message);
                    }
                    break;

                case 3:
                    if (LogLevelUtil.ordinal(level) <= 3) {
                        Logger.t(tag).w(message);
                    }
                    break;

                case 4:
                    if (LogLevelUtil.ordinal(level) <= 4) {
                        Logger.t(tag).e(message);
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("LogUtil", "记录日志时发生异常: " + e.getMessage(), e);
        }
    }

    /**
     * 关闭日志系统，确保完全释放所有资源
     */
    public static synchronized void close() {
        // compareAndSet lets only the first caller through while the flag is false; a second close
        // returns here. Calling close before any init still sets the flag, which init later
        // clears.
        if (!closed.compareAndSet(false, true)) {
            Log.w("LogUtil", "日志系统已经关闭，避免重复关闭");
            return;
        }
        
        try {
            // 取消注册生命周期回调并检查logAdapter是否为Application上下文
            if (initialized) {
                try {
                    // 从logAdapter中获取context
                    Field contextField = logAdapter.getClass().getDeclaredField("context");
                    // The adapter's context field is read by reflection. If it is not an
                    // Application instance, the callbacks stay registered until the next init
                    // unregisters them.
                    Context context = (Context) contextField.get(logAdapter);
                    if (context instanceof Application) {
                        ((Application) context).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                        Log.i("LogUtil", "已注销Activity生命周期回调");
                    }
                } catch (Exception e) {
                    Log.w("LogUtil", "注销生命周期回调失败: " + e.getMessage());
                }
            }
            
            // 清空所有日志适配器
            try {
                Logger.clearLogAdapters();
            } catch (Exception e) {
                Log.w("LogUtil", "清空Logger适配器失败: " + e.getMessage());
            }
            
            // 关闭logAdapter
            if (logAdapter != null) {
                RobustLogAdapter adapterToClose = logAdapter;
                // Clearing the static reference before closing makes concurrent log() and
                // uploadLogs() calls see null and return, instead of using an adapter that is
                // shutting down.
                logAdapter = null; // 先置空
                try {
                    adapterToClose.close();
                } catch (Exception e) {
                    Log.e("LogUtil", "关闭日志适配器时发生异常: " + e.getMessage(), e);
                }
            }
            
            initialized = false;
            
            Log.i("LogUtil", "日志系统已关闭");
        } catch (Exception e) {
            Log.e("LogUtil", "关闭日志系统时发生异常: " + e.getMessage(), e);
        }
    }
    
}
