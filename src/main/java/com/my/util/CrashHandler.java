/*
 * Installs a process-wide uncaught-exception handler. It logs the throwable when LogConfig.enabled
 * is set, passes it to the default handler that was registered before it, then kills the process.
 * Nothing happens until install is called on the lazily created singleton.
 */
package com.my.util;

import com.my.util.log.LogConfig;

public class CrashHandler implements Thread.UncaughtExceptionHandler {  
	   
    private static CrashHandler instance;  
       
    private Thread.UncaughtExceptionHandler defaultHandler;  
       
    private CrashHandler() {  
    }  
       
    public static CrashHandler getInstance() {  
        if (instance == null) {
            instance = new CrashHandler();  
        }
        return instance;  
    }  
       
    public void install() {  
        // Returns once a previous handler has been captured, leaving the saved one in place.
        if (defaultHandler != null) {
            return;
        }
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();  
        Thread.setDefaultUncaughtExceptionHandler(this);  
    }  
  
    @Override  
    public void uncaughtException(Thread thread, Throwable ex) {  
        handleException(ex);  
        if (defaultHandler != null) {  
            defaultHandler.uncaughtException(thread, ex);  
        }  
        // The process is killed even if the earlier handler returns normally.
        android.os.Process.killProcess(android.os.Process.myPid());  
        System.exit(0);  
    }  
  
    private void handleException(Throwable ex) {
        if (ex != null) {
            if (LogConfig.enabled) {
                LogConfig.getLogger("exception").log(ex);
            }
        }  
    } 
}
