/*
 * Converts a source audio file into decoded audio at targetPath, resampled to 16 kHz when the
 * source is not already 16 kHz mono, and reports through ProgressCallback from whatever thread
 * runs it. run first checks the source's MD5 against an optional expected hash, then convertSource
 * reads the format, decodes the whole file into targetPath, and calls resampleTo16k only when
 * resampling is needed. resampleTo16k wraps the decoded data, or each split channel, in a WAV
 * header via writeWavFile before resampling into a temporary file that then replaces the target.
 * The cancelled flag is shared by all steps: once set, no callback fires and resampleTo16k deletes
 * its outputs.
 */
package com.my.texttomp3.ui.tts;

import android.os.Environment;
import android.os.Handler;

import com.iflytts.codec.AudioDecoder;
import com.iflytts.codec.AudioInfo;
import com.iflytts.codec.AudioInfoReader;
import com.iflytts.codec.AudioResample;
import com.iflytts.codec.WavHeaderWriter;
import com.my.util.Md5Utils;
import com.my.util.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioConvertTask implements Runnable {

	private String sourcePath;
	private String targetPath;
	/**
	 * Optional; when null any source with a digest passes the check, otherwise the comparison
	 * ignores letter case.
	 */
	private String expectedHash;
	
	private AudioDecoder decoder;
	
	private AudioInfo audioInfo;
	
	private ProgressCallback listener;
	private int lastProgress;
	
    private boolean notifyProgress = false;
	private Handler handler = null;
	
	/**
	 * Set only by writeWavFile when storage runs short; once true, all three report methods stay
	 * silent and resampleTo16k deletes the target and temporary files.
	 */
	private boolean cancelled = false;
	
	public AudioConvertTask(String sourcePath, String targetPath, ProgressCallback listener, String expectedFileHash){
		this.sourcePath = sourcePath;
		this.targetPath = targetPath;
		this.listener = listener;
		this.expectedHash = expectedFileHash;
	}
	
	/**
	 * Progress is always out of a fixed total of 100; convertSource sends 5 once the source format
	 * has been read.
	 */
	protected void reportProgress(int progress){
		if(listener != null && cancelled == false){
			listener.onProgress(progress, 100, lastProgress);
		}
	}
	
	protected void reportError(int errorCode){
		if(listener != null && cancelled == false){
			listener.onError(errorCode, lastProgress);
		}
	}
	
	protected void reportComplete(){
		if(cancelled == false && listener != null){
			listener.onComplete(targetPath, lastProgress);
		}
	}
	
	@Override
	public void run() {
		
		// A null digest and a digest that differs from expectedHash both end with error -3 before
		// any output file is created.
		String mp3FileHash = Md5Utils.fileMd5(sourcePath);
		
		if(mp3FileHash == null || ( expectedHash != null && !mp3FileHash.equalsIgnoreCase(expectedHash) )){
			reportError(-3);
			return;
		}
		
		convertSource();
	}
	
	private void convertSource(){
		try{
			File file = new File(sourcePath);
			
			// A null format result is reported as -3, the same code as a hash mismatch.
			audioInfo = new AudioInfoReader().read(file);
			
			if(audioInfo == null){
				reportError(-3);
				return;
			}
			
			if(!cancelled){
				reportProgress(5);
				decoder = new AudioDecoder();
				// The decoder streams the whole source into targetPath; a decode result of 0
				// continues, and any other value becomes error -1.
				FileOutputStream fos = new FileOutputStream(targetPath);
				FileInputStream fis = new FileInputStream(file);
				
				decoder.setInputStream(fis);
				decoder.setOutputStream(fos);
				
				if ( notifyProgress ){
				    handler.sendEmptyMessageDelayed(0, 1000);
				}
				
				int ret = decoder.decode();
				
				if( !cancelled ){
					
					if( ret == 0 ){
					    
					    // Example: a 44.1 kHz mono or a 16 kHz stereo source is resampled, while a
					    // 16 kHz mono source keeps the decoder's output unchanged as the final
					    // file.
					    if ( audioInfo.getSampleRate() != 16000 || audioInfo.getChannelCount() != 1 ){
					        
					        ret = resampleTo16k();
					    }
					    
					    if ( ret == 0 ){
					        
					        reportComplete();
					    }
					    else{
					        reportError(-1);
					    }
					} 
					else{
					    reportError(-1);
					}
					
					if(!cancelled){
						decoder.close();
					}
				}
			}
		}
		catch(IOException e){
			// Low storage is told apart only by this exact exception message, matched without
			// case; every other IOException becomes -1.
			if("No space left on device".equalsIgnoreCase(e.getMessage())){
				reportError(-2);
			}
			else{
		    	reportError(-1);
			}
	    	e.printStackTrace();
		} catch (Exception e) {
	    	e.printStackTrace();
	    	reportError(-1);
		}
		// Runs after success and failure alike; the decoder is nulled so this release happens
		// once, and anything it throws is ignored.
		try{
			if( decoder != null ){
				decoder.stop();
				decoder.close();
				decoder = null;
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Rewrites a file of 16-bit samples as a WAV: the header goes into a sibling file named with
	 * an added .wav, the samples are appended after it in 40960-byte chunks, then the original is
	 * deleted and the sibling renamed to the original name, so callers keep using the same path.
	 */
	private void writeWavFile(String wavFilePath) throws Exception {
		
		int bufferSize = 40960;
		byte[] readBuffer = new byte[bufferSize];

		long limit = StorageUtils.getAvailableSpace(Environment.getExternalStorageDirectory().getAbsolutePath());

		File audioFile = new File(wavFilePath);
		// Needs room for a second copy plus the 44-byte header, measured on external storage; e.g.
		// a 1,000,000-byte file needs more than 1,000,044 free bytes, otherwise -2 is reported and
		// cancelled is set, which silences all later callbacks.
		if(limit <= 44 + audioFile.length()){
			reportError(-2);
			cancelled = true;
			return;
		}

		FileInputStream fis = new FileInputStream(wavFilePath);
		
		RandomAccessFile raFile = new RandomAccessFile(wavFilePath + ".wav", "rw");
		
		int channlNumber = 1;
		// The header always says one channel at the source's sample rate, since callers pass
		// either mono data or a single split channel.
		int sampleRate = audioInfo.getSampleRate();
		int bitsPerSample = 16;

		int dataLen;

        WavHeaderWriter.writeHeader(raFile, (int)raFile.length(), channlNumber, sampleRate, bitsPerSample);

        dataLen = fis.read(readBuffer);
        
        while(dataLen > 0 && cancelled == false){
        	
        	raFile.seek(raFile.length());
        	
        	raFile.write(readBuffer, 0, dataLen);
        	
        	if(cancelled){
        		break;
        	}
        	
        	dataLen = fis.read(readBuffer);
        }

        fis.close();
        raFile.close();
        
        File wavFile = new File(wavFilePath + ".wav");
        audioFile.delete();
        wavFile.renameTo(audioFile);
	}
	
	/**
	 * Returns the resampler's result, where 0 means success, or -1 when a step throws. Stereo is
	 * split into per-channel WAV files first.
	 */
	private int resampleTo16k(){
		
	    int ret = 0;
		String resampleFilePath = targetPath + ".resample";
		
		int bufferSize = 40960;
        byte[] readBuffer = new byte[bufferSize];
        FileInputStream fis = null;
        FileOutputStream fos = null;
		
		try {
			
			// Mono data only needs a WAV header before resampling.
			if(audioInfo.getChannelCount() == 1){
				
				writeWavFile(targetPath);
				
				ret = AudioResample.resampleMono(targetPath, 16000, resampleFilePath);
			}
			else{
				String leftChannel = targetPath + ".left";
				String rightChannel = targetPath + ".right";
				
				FileOutputStream foright;
				
				byte[] leftBuffer = new byte[bufferSize / 2];
				byte[] rightBuffer = new byte[bufferSize / 2];
				
				fis = new FileInputStream(targetPath);
				fos = new FileOutputStream(leftChannel);
				foright = new FileOutputStream(rightChannel);
		        
		        int dataLen = fis.read(readBuffer);

		        int i;
		        int j;
		        int rows;
		        int channelBytes;
		        
		        // split interleaved 16-bit stereo frames into separate left and right channel files
		        while(dataLen > 0){
		        	// Each 4-byte frame holds a 2-byte left sample then a 2-byte right sample. For
		        	// a full 40960-byte read, rows is 10240 and each channel gets 20480 bytes;
		        	// frame i=1 copies bytes 4-5 to left[2..3] and bytes 6-7 to right[2..3].
		        	rows = dataLen / 2 / 2;
		        	
		        	channelBytes = dataLen / 2;
		        	
		        	for (i = 0; i < rows; i++) {
		                j = 2 * i;
		                leftBuffer[j] = readBuffer[2 * j];
		                leftBuffer[j + 1] = readBuffer[2 * j + 1];

		                rightBuffer[j] = readBuffer[2 * j + 2];
		                rightBuffer[j + 1] = readBuffer[2 * j + 3];
		            }
		            fos.write(leftBuffer, 0, channelBytes);
		            foright.write(rightBuffer, 0, channelBytes);
		            
		            dataLen = fis.read(readBuffer);

		            if(cancelled){
		            	break;
		            }
		        }
		        
		        // Each channel file becomes a mono WAV at the source rate before the stereo
		        // resampler reads both.
		        writeWavFile(leftChannel);
		        writeWavFile(rightChannel);
		        
		        // Skipped after a low-space stop, leaving ret at 0 so the caller's completion
		        // report is silenced rather than turned into a second error.
		        if(cancelled == false){
		        	ret = AudioResample.resampleStereo(leftChannel, rightChannel, 16000, resampleFilePath);
		        }
		        
		        fos.close();
		        foright.close();
				fis.close();
				
				File delFile = new File(leftChannel);
				if(delFile.exists()){
					delFile.delete();
				}
				delFile = new File(rightChannel);
				if(delFile.exists()){
					delFile.delete();
				}
			}
			
			// On success the resampled temporary file replaces targetPath, so the finished audio
			// ends at the path the completion callback reports.
			if( ret == 0 ){
			    
			    if ( cancelled == false ){
	                File targetFile = new File(targetPath);
	                File tempFile = new File(resampleFilePath);
	                targetFile.delete();
	                tempFile.renameTo(targetFile);
			    }
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ret = -1;
		}
		catch (IOException e){
			e.printStackTrace();
			ret = -1;
		}
		catch(Exception e){
			e.printStackTrace();
			ret = -1;
		}
		finally{
			try{
				if(fis != null){
					fis.close();
				}
				if(fos != null){
					fos.close();
				}
				// After a low-space stop, both the partial target and the temporary resample file
				// are removed.
				if(cancelled ){
				    File f = new File(targetPath);
				    if ( f.exists() ){
				        f.delete();
				    }
				    
				    f = new File(resampleFilePath);
				    if ( f.exists() ){
				        f.delete();
				    }
				}
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	public interface ProgressCallback{
		public void onProgress(int progress, int total, int lastProgress);
		public void onError(int errorCode, int lastProgress);
		public void onComplete(String targetPath, int lastProgress);
	}
}
