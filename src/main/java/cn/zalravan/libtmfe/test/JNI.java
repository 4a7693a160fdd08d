package cn.zalravan.libtmfe.test;

/**
 * Binding to the native speech engine (library tmfe30, loaded by BV32). Frames are 16 ms long.
 */
public class JNI {
	public native int mfeGetParam(int nParamType);

	public native int mfeSetParam(int nParamType, int nValue);

	/**
	 * A frame number, not a time: at 16 ms per frame, frame 31 begins at 496 ms.
	 */
	public native int mfeGetStartFrame();

	public native int mfeGetEndFrame();

	public native int mfeDecStart(int id);

	/** Decodes 20 bytes into 80 samples; returns the number of samples written. */
	public native int mfeDecRun(byte[] pDataBuf, short[] pDecData, int id);

	public native int mfeDecStop(int id);

	public native void mfeEnableNoiseDetection(boolean bEnable);

	public native int mfeInit(int nSampleRate, int nMode);

	public native int mfeOpen();

	public native int mfeClose();

	public native int mfeExit();

	public native int mfeStart();

	public native int mfeStop();

	/** Queues samples for encoding and speech detection. */
	public native int mfeSendData(short[] pData, int nLen);

	/** 0 before speech, 1 during it, 2 once it has ended. */
	public native int mfeDetect();

	/** Copies encoded bytes into pOutBuf; returns how many. */
	public native int mfeGetCallbackData(byte[] pOutBuf, int nMaxLen);
}
