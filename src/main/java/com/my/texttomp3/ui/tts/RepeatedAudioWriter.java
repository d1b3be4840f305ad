/*
 * Builds one output file by copying the source audio repeatCount times, with silence before the
 * first copy and between copies. Silence is written as zero-filled 16000-byte blocks, half a
 * second each at the 32000 bytes per second the code assumes, so n seconds takes 2n blocks. The
 * listener gets onComplete when writing ends without cancellation and onError on a file error.
 */
package com.my.texttomp3.ui.tts;

import com.my.util.task.BaseTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RepeatedAudioWriter extends BaseTask{
	
	private String sourcePath;
	private String outputPath;
	private BaseTask.TaskListener listener;
	private int repeatCount;
	private int gapSeconds;
	private int leadSeconds;
	// default 1s audio include 32000 bytes, yes, it's 32k

	private boolean cancelled;
	/**
	 * Length of one copy in milliseconds, as computeTotalDuration adds it directly to seconds
	 * times 1000.
	 */
	private double itemDuration;
	private double totalDuration;
	
	public RepeatedAudioWriter(String sourcePath, int repeatCount, int gapSeconds, int leadSeconds, String outputPath, BaseTask.TaskListener listener, double itemDuration){
		this.sourcePath = sourcePath;
		this.repeatCount = repeatCount;
		this.gapSeconds = gapSeconds;
		this.leadSeconds = leadSeconds;
		this.outputPath = outputPath;
		this.listener = listener;
		this.itemDuration = itemDuration;
	}
	
	private void computeTotalDuration(){
		// Example: lead 1 s, a 2000 ms item, 3 repeats and a 2 s gap give 1000 + 6000 + 4000 =
		// 11000 ms, which run turns into 352000 bytes. With 0 repeats the gap term goes negative,
		// so lead 1 and gap 2 give -1000 and nothing is written, yet onComplete still fires.
		totalDuration = 1000 * this.leadSeconds + this.itemDuration * this.repeatCount + (this.repeatCount - 1) * this.gapSeconds * 1000;
	}
	
	@Override
	public void run(){
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(sourcePath);
			
			computeTotalDuration();
			
			// 32 bytes per millisecond; the value only decides whether anything is written and
			// does not cap the output length.
			int targetBytes = (int) (this.totalDuration * 32);
			
			File outputFile = new File(outputPath);
			if(outputFile.exists()){
				outputFile.delete();
			}
			fos = new FileOutputStream(outputPath, false);
			
			byte[] buffer = new byte[16000];
			byte[] gap = new byte[buffer.length];
			for(int i = 0; i< gap.length; i++){
				gap[i] = 0;
			}
			
			int readBytes = 0;
			
			// The lead-plus-repeats sequence is written once, unless the write was cancelled first
			// or targetBytes is not above 0.
			if(cancelled == false && targetBytes > 0){
				
				//插入leadSeconds秒空白音
				for(int i=0;leadSeconds > 0 && i< leadSeconds * 2; i++){
					fos.write(gap);
				}
				//循环写入同一文件，并插入静音效果
				for(int idx=0; idx<this.repeatCount; idx++){
					
					// Reopening the source for every copy starts each pass at its first byte; on
					// the first pass this also closes the stream opened before the loop.
					if(fis != null){
						fis.close();
						fis = null;
					}
			    	fis = new FileInputStream(sourcePath);
			    	
			    	readBytes = fis.read(buffer);
			    	while(readBytes > 0){
			    		fos.write(buffer, 0, readBytes);
			    		
		            	readBytes = fis.read(buffer);
			    	}
			    	//插入间隔的空白音频
					if(idx < repeatCount - 1){
						for(int i=0; gapSeconds > 0 &&i< gapSeconds * 2; i++){
							fos.write(gap);
						}
					}
				}
			}
			
			if(cancelled){
				File file = new File(outputPath);
				file.deleteOnExit();
			}
			else{
				if(listener != null){
					listener.onComplete();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if(listener != null){
				listener.onError();
			}
		}
		catch (IOException e){
			e.printStackTrace();
			if(listener != null){
				listener.onError();
			}
		}
		finally{
			try{
				if(fis != null){
					fis.close();
				}
				if(fos != null){
					fos.close();
				}
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces the listener given to the constructor and clears cancelled before the task starts.
	 */
	public void startWriting(BaseTask.TaskListener listener){
		this.listener = listener;
		cancelled = false;
		this.start();
	}
}
