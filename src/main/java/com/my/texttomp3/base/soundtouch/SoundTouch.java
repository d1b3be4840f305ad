/*
 * Wraps a native audio-processing object. Loading the class loads the soundtouch library, and the
 * constructor creates the native instance. Every later call passes that handle to native code,
 * either to set the tempo or to process a source file into a destination file.
 */
package com.my.texttomp3.base.soundtouch;

public final class SoundTouch {
    
    static {
        System.loadLibrary("soundtouch");
    }

    /* Native instance of SoundTouch class instance created in the native layer */
    //用来保存SoundTouch的C++对象的指针，和SoundTouch对象是一一对应的关系。
    long nativeHandle;

    public SoundTouch() {
        //调用native方法，初始化C++对象。
        nativeHandle = newInstance();
    }

    /**
     * 设置播放速度
     */
    public void changeTempo(float newTempo) {
        setTempo(nativeHandle, newTempo);
    }

    public int processAudioFile(String sourceFileName, String destFileName) {
        // Returns the native result code unchanged.
        return processFile(nativeHandle, sourceFileName, destFileName);
    }

    private final native void setTempo(long handle, float tempo);

    private final native int processFile(long handle, String sourceFileName, String destFileName);

    private static final native long newInstance();


}
