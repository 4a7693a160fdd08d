/*
 * Converts between a WAV file of little-endian 16-bit samples and a BV32-encoded stream using the
 * BV32 engine wrapper. Encode skips a 44-byte header and feeds blocks of up to 1024 samples
 * through init, setMicTimeout, start and repeated encode calls, restarting the engine whenever the
 * detect flag exceeds 1, then pushes eight silent blocks. Decode reads the whole file and treats
 * its first 4 bytes as a header. When the first byte is 1 it copies the payload as raw samples;
 * otherwise it decodes the payload in 20-byte chunks. Either way it writes the samples as an 8 kHz
 * mono 16-bit WAV.
 */
package cn.zalravan.libtmfe;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

public class Wrapper
{
    private static String TAG = "unity";

	public static boolean Encode(String strWavePath, String strSavePath)
	{
		FileInputStream fileinR = null;
		boolean boolReturn = false;
		try {
			fileinR = new FileInputStream(strWavePath);
		} catch (FileNotFoundException e1) {
            Log.d(TAG, "input stream null");
			return false;
		}
	     
		FileOutputStream fileoutW = null;
		try {
			fileoutW = new FileOutputStream(strSavePath);
		} catch (FileNotFoundException e1) {
            Log.d(TAG,"output stream null");
			try {
				fileinR.close();
			} catch (Exception e2) {
			}
			return false;
		}

		BV32 mBv32 = new BV32();
	    if (!mBv32.init()) {
			try {
				fileinR.close();
				fileoutW.close();
			} catch (Exception e2) {
			}
			return false;
	    }
	    mBv32.setMicTimeout(2000);
	    
		int mBufferSize = 1024;
		 // Shadows the static TAG, so the log calls below use this tag instead of "unity".
		 String TAG = "Allatra BV32";

		 /** 缓冲大小 */
		 int bytePerSample = 2;
		 int nDatBufferLength = mBufferSize * bytePerSample;
		 // Works out back to mBufferSize: 2048 bytes / 2 = 1024 samples per block.
		 int sampleCount = nDatBufferLength / bytePerSample;

		 try {
		 	/** 从文件中跳过wav头44个字节 */
		 	int wavHeaderSizeInBytes = 44;
		 	fileinR.skip(wavHeaderSizeInBytes);
		
		 	mBv32.start();
        
		 	short[] datBuffer = new short[sampleCount];
			byte[] bv32Buffer = new byte[mBv32.getBufferSize()];
			byte []datBufferInBytes = new byte[nDatBufferLength];
        
			while(true)
			{
				int	numberOfBytesRead = -1;
			
			    // When no bytes are available, numberOfBytesRead stays -1 and the loop ends below.
			    if(fileinR.available() > 0)
			    {
			    	numberOfBytesRead = fileinR.read(datBufferInBytes, 0, nDatBufferLength);
                    
			    	if (numberOfBytesRead > 0){
			    	    Log.d(TAG, "[TEST WARNING] numberOfBytesRead: " + numberOfBytesRead);
		            	// Turns bytes into a sample count, for example 2048 bytes into 1024
		            	// samples; an odd trailing byte is dropped by the integer division.
		            	numberOfBytesRead /= bytePerSample; // Bytes read to number of samples read
		            }			    	
					// Converts the whole byte buffer, so after a short read the tail of datBuffer
					// keeps samples from the previous block; encode is told only the number just
					// read.
					ByteBuffer.wrap(datBufferInBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(datBuffer);
				}
        
				if(numberOfBytesRead <= 0)
					break;
		    
				int bv32readlen = mBv32.encode(datBuffer, numberOfBytesRead, bv32Buffer, mBv32.getBufferSize());
				fileoutW.write(bv32Buffer, 0, bv32readlen);
				
				int detectFlag = mBv32.getDetectFlag();
				// encode masks the flag to its low four bits; any value above 1 makes stop then
				// start run, and start resets the flag to 0.
				if (detectFlag > 1) {
					mBv32.stop();
					mBv32.start();
				}
			}
        
			fileinR.close();

			Arrays.fill(datBuffer, (short)0);
			// After the input ends, eight blocks of 1024 zero samples are encoded, and their
			// output is written too.
			for(int i=0;i<8;i++)
			{
				int bv32readlen = mBv32.encode(datBuffer, sampleCount, bv32Buffer, mBv32.getBufferSize());
				fileoutW.write(bv32Buffer, 0, bv32readlen);
			}
			
            // 释放资源
			fileoutW.flush();
			fileoutW.close();
		 	boolReturn =  true;
		 
		 	mBv32.stop();
		 } catch (Exception e) {
        	e.printStackTrace();
         	boolReturn =  false;
			try {
				fileinR.close();
				fileoutW.close();
			} catch (Exception e2) {
			}
		 }
		
		return boolReturn;
	}

	public static boolean Decode(String strVoicePath, String strSavePath)
	{
		FileInputStream inputStream = null;
		byte[] data;
		try {
			File voiceFile = new File(strVoicePath);
			// The buffer is sized to the file length and filled by a single read call.
			data = new byte[(int) voiceFile.length()];
			
			inputStream = new FileInputStream(voiceFile);
			inputStream.read(data);
		} catch (Exception e) {
			Log.d(TAG, "input stream null");
			return false;
		} finally {
			if (inputStream != null) {
			    try {
			    	inputStream.close();
				} catch (Exception e2) {
				}
			}
		}
			
		if(data.length == 0){
	        Log.d(TAG, "buffer.length == 0");
	        return false;
	    }

		int CHUNK_SIZE = 20;

		DataOutputStream wavOutputPCM = null;
		try {
			short[] pAllDecData;
			// A first byte of 1 selects the raw path; in both paths the 4 header bytes are
			// skipped.
			if(data[0] == 1)
			{
				// Payload read as 16-bit samples and written out as they are
				ShortBuffer buff = ByteBuffer.wrap(data, 4, data.length - 4).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
				pAllDecData = new short[buff.capacity()];
				buff.get(pAllDecData);
			}
			else
			{
				BV32 mBv32 = new BV32();
				mBv32.decStart(0);

				byte[] voiceData = new byte[CHUNK_SIZE];
				// Holds 160 samples, twice the 80 copied out of a full 20-byte chunk.
				short[] pDecData = new short[8 * CHUNK_SIZE];
				// Allows 4 samples per payload byte; for example, a 104-byte file has 100 payload
				// bytes, which gives 400 samples from five chunks of 80.
				pAllDecData = new short[4 * (data.length - 4)];

				int nDecChunkSize = CHUNK_SIZE;
				int pcmno = 0;
				for(int i = 4; i < data.length; i += CHUNK_SIZE)
				{
					if(data.length - i >= CHUNK_SIZE)
					{
						nDecChunkSize = CHUNK_SIZE;
					}
					else
					{
						// The last chunk may be short; voiceData then keeps old bytes past
						// nDecChunkSize, which are still passed to the decoder.
						nDecChunkSize = data.length - i;
					}
					System.arraycopy(data, i, voiceData, 0, nDecChunkSize);
					mBv32.decRun(voiceData, pDecData, 0);

					for(int j = 0; j < nDecChunkSize * 4; j++)
						pAllDecData[pcmno++] = pDecData[j];
				}

				mBv32.mfeDecStop(0);
			}

			File pcmFile = new File(strSavePath);
			ByteBuffer buffPCM = ByteBuffer.allocate(pAllDecData.length * 2);
			buffPCM.order(ByteOrder.LITTLE_ENDIAN);
			buffPCM.asShortBuffer().put(pAllDecData);
			
			byte[] pcmData = buffPCM.array();
			wavOutputPCM = new DataOutputStream(new FileOutputStream(pcmFile));
			// write RIFF Header
			wavOutputPCM.writeBytes("RIFF");
			// 36 counts "WAVE" (4), the fmt chunk with its header (24) and the data chunk header
			// (8); for example, 800 PCM bytes give 836.
			int wav_len = 36 + pcmData.length;
			// DataOutputStream writes big-endian, so reverseBytes yields the little-endian fields
			// a WAV header uses.
			wavOutputPCM.writeInt(Integer.reverseBytes(wav_len));
			wavOutputPCM.writeBytes("WAVE");
			//write fmt chunk
			wavOutputPCM.writeBytes("fmt ");
			wavOutputPCM.writeInt(Integer.reverseBytes(16));                                // fmt chunk size
			wavOutputPCM.writeShort(Short.reverseBytes((short)1));                // audio format
			wavOutputPCM.writeShort(Short.reverseBytes((short)1));                // 1 channel
			wavOutputPCM.writeInt(Integer.reverseBytes(8000));                    				// sample rate
			wavOutputPCM.writeInt(Integer.reverseBytes(8000 * 2 * 1));            // byte rate

			short nBlockAlign = (short) (1 * 16 / 8);
			wavOutputPCM.writeShort(Short.reverseBytes(nBlockAlign));                    // bits per sample * channel count / 8

			wavOutputPCM.writeShort(Short.reverseBytes((short)16));                // bits per sample

			wavOutputPCM.writeBytes("data");
			wavOutputPCM.writeInt(Integer.reverseBytes (pcmData.length));    // data chunk size
			wavOutputPCM.write(pcmData);
			wavOutputPCM.flush();
			
			wavOutputPCM.close();
		}catch(Exception e){
			System.out.println("Exception while reading file " + e);
			return false;
		}finally{
			if (wavOutputPCM != null) {
			    try {
			    	wavOutputPCM.close();
				} catch (Exception e2) {
				}
			}
		}
		return true;
	}
};
