package cn.zalravan.libtmfe;

import android.util.Log;

import cn.zalravan.libtmfe.test.JNI;

/**
 * Thin wrapper over one native engine shared by every instance; all methods act on the same static
 * JNI object, so instances are not independent.
 */
public class BV32 {
	
	private static JNI mVREngine;
	private final int DEF_BV32_BUF_SIZE = 1024;		// Default buffer size
	int detectFlag;

	static {
		// The library must be loaded before the first JNI call below, or those native calls fail
		// to link.
		System.loadLibrary("tmfe30");
		mVREngine = new JNI();
		Log.d("BV32Encoder", "tmfe30 lib was loaded");
		// Param 8 is read and written back incremented, so each class load bumps it by one.
		int nOffset = mVREngine.mfeGetParam(8);
		mVREngine.mfeSetParam(8, nOffset + 1);
	}
	
	public BV32(){
	}
	
	public int getBufferSize() {
		return DEF_BV32_BUF_SIZE;
	}
	
	public int getDetectFlag(){
		return detectFlag;
	}
	
	/**
	 * Get start of active speech. <br>
	 * <blockquote><pre>
	 *   Example: 
	 *   int mStartTime = avcsdk.getStartTime();
	 * </pre></blockquote>
	 * 
	 * @return The start frame of active speech multiplied by 16
	 * 
	 * @see #getEndTime
	 */
	public int getStartTime() {
		// The engine reports frames; multiplying by 16 turns frame 10 into 160.
		return mVREngine.mfeGetStartFrame() * 16;
	}

	/**
	 * Get end of active speech. <br>
	 * <blockquote><pre>
	 *   Example: 
	 *   int mEndTime = avcsdk.getEndTime();
	 * </pre></blockquote>
	 * 
	 * @return The end frame of active speech multiplied by 16
	 * 
	 * @see #getStartTime
	 */
	public int getEndTime() {
		return mVREngine.mfeGetEndFrame() * 16;
	}

	/**
	 * Initialize a decoding stream. <br>
	 * 
	 * @return Result code of the engine
	 * 
	 * @see #decRun
	 * @see #mfeDecStop
	 */
	public int decStart(int id){
		return mVREngine.mfeDecStart(id);
	}
	
	/**
	 * Decode encoded data. <br>
	 * 
	 * @param pDataBuf Encoded data to be decoded
	 * @param pDecData Buffer for saving data after decoding
	 * 
	 * @return Result code of the engine
	 * 
	 * @see #decStart
	 * @see #mfeDecStop
	 */
	public int decRun(byte[] pDataBuf, short[] pDecData, int id){
		return mVREngine.mfeDecRun(pDataBuf, pDecData, id);
	}
	
	/**
	 * End the decoding stream. <br>
	 * 
	 * @return Result code of the engine
	 * 
	 * @see #decStart
	 * @see #decRun
	 */
	public int mfeDecStop(int id){
		return mVREngine.mfeDecStop(id);
	}
	
	/**
	 * Set maximum voice time. <br>
	 * <blockquote><pre>
	 *   Example:
	 *   avcsdk.setMicTimeout(2000);
	 * </pre></blockquote>
	 * 
	 * @param timeout Period in milliseconds
	 */
	public void setMicTimeout(int timeout) {
		mVREngine.mfeSetParam(10, 1);
		mVREngine.mfeSetParam(3, 50);
		// Stored in the same 16-unit frames as getStartTime, so 2000 becomes 125 frames.
		mVREngine.mfeSetParam(9, timeout / 16);
	}
	
	/**
	 * Initialize the encoder. <br>
	 * <blockquote><pre>
	 *   Example:
	 *   BV32 avcsdk = new BV32();
	 *   avcsdk.init();
	 * </pre></blockquote>
	 * 
	 * @return false if the engine failed to initialize or open
	 */
	public boolean init(){

		mVREngine.mfeEnableNoiseDetection(false);
		mVREngine.mfeSetParam(44, 0);
		mVREngine.mfeSetParam(3, 200);
		mVREngine.mfeSetParam(2, 1000);
		mVREngine.mfeSetParam(4, 0);
		mVREngine.mfeSetParam(10, 0);
		int ret = mVREngine.mfeInit(8000, 0);
		if (ret != 0){
			System.out.println("MFE Engine Init failed. Error code is " + ret);
			return false;
		}
		ret = mVREngine.mfeOpen();
		if (ret != 0){
			System.out.println("MFE Engine Open failed. Error code is " + ret);
			return false;
		}
		return true;
	}
	
	/**
	 * Release the encoder. <br>
	 * <blockquote><pre>
	 *   Example:
	 *   avcsdk.release();
	 * </pre></blockquote>
	 */
	public void release(){
		mVREngine.mfeClose();
		mVREngine.mfeExit();
	}
	
	/**
	 * Start speech collecting and encoding. <br>
	 * Stops the engine again if starting fails.
	 */
	public void start(){
		// Cleared so getDetectFlag reports nothing from a previous run until encode runs again.
		detectFlag = 0;
		int ret = mVREngine.mfeStart();
		if (ret != 0) {
			System.out.println("MFE Engine Start failed. Error code is " + ret);
			mVREngine.mfeStop();
		}
		
	}
	
	/**
	 * Speech process and encoding. <br>
	 * <blockquote><pre>
	 *   Example: 
	 *   int len = avcsdk.encode(data, data.length, out, out.length);
	 * </pre></blockquote>
	 * 
	 * @param inBuffer PCM samples to encode
	 * @param inBufLen Number of samples in inBuffer
	 * @param outBuffer Buffer that receives the encoded data
	 * @param outBufferLen Capacity of outBuffer
	 * 
	 * @return Number of encoded bytes written to outBuffer
	 */
	public int encode(short[] inBuffer, int inBufLen, byte[] outBuffer, int outBufferLen){
		mVREngine.mfeSendData(inBuffer, inBufLen);
		detectFlag = mVREngine.mfeDetect();
		Log.d("Allatra BV32", "Detect flag source " + detectFlag);
		if (detectFlag >= 0) {
			// keep only the low four bits of the detect flag; for 0x35, detectFlag becomes 5.
			detectFlag &= 0xf;
		}
		// Returns how many encoded bytes the engine filled into outBuffer; that count may be zero.
		int bv32readlen = mVREngine.mfeGetCallbackData(outBuffer, outBufferLen);
		Log.d("Allatra BV32", "BV32 encoded bytes = " + bv32readlen);
		return bv32readlen;
	}
	
	/**
	 * Stop speech collecting immediately. <br>
	 * <blockquote><pre>
	 *   Example: 
	 *   avcsdk.stop();
	 * </pre></blockquote>
	 */
	public void stop(){
		mVREngine.mfeStop();
	}
}
