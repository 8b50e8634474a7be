package com.welteren.gcd10000.core.device;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.welteren.core.AdpcmCodec;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.entity.LocalAudioNode;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.TalkHeader;
import com.welteren.gcd10000.core.entity.VideoNodeByLocalPlayBack;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.recording.Logger;
import com.linkwil.audio_process.Apm;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;
import com.p2p.protocol.Protocol_APIs;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDev {

	private static final String TAG;

	public static final String CONN_LOGIN_KEY = "CONN_LOGIN";

	public static final int ERR_TIMEOUT = -5000;
	
	public static final byte DEFAULT_SEARCH_CODE = 2;

	private AudioQueue audioPlayer;

//	本地回放 线程
	LocalPlaybackThread audioListener;

	private boolean isInit;

	class LocalPlaybackThread extends Thread 
	{
		private String filePath;
		private FileInputStream localFileStream;
        private byte[] headerBuffer = new byte[28];// 数据头
        private byte[] frameBuffer = new byte[ConstantsCore.lMaxVideoBuff];
        private long readPosition;// 已读取到的文件位置
        private AudioQueue videoThread;
        private AudioPlayThread statusThread;
		private String channelName;

		public LocalPlaybackThread(String channelName, String filePath) 
		{
            this.channelName = channelName;
			this.filePath = filePath;
		}

		public void run() 
		{
                    FileChannel fileChannel = null;
                    try {
                        // 跳过 19 字节的文件头
                        localFileStream = new FileInputStream(filePath);
                        localFileStream.skip(19L);
                        readPosition = 19;

                        long totalLength = 0;

                        fileChannel = localFileStream.getChannel();
                        totalLength = fileChannel.size();
                        String dch = channelName+"_0";
                        videoThread = new AudioQueue(dch, channelName, 0, 20);
                        videoThread.start();

                        statusThread = new AudioPlayThread();
                        statusThread.start();

                        while (true) 
                        {
			      // At end of file the thread does not exit at once. It waits until the video
			      // queue drains, but still reacts to a stop request while waiting.
			      if (readPosition >= totalLength)
			      {
				    // 文件已读完，等待队列中的帧播放完毕
				    while (videoThread.frameQueue.size() > 0)
				    {
					if (isInit)
					{
					    stopPlayback();
					    isInit = false;
					    return;
					}
					Thread.sleep(20L);
				    }
				    break;
			      }
			      // isInit is used here as the stop request. It is checked once per frame, so a
			      // stop takes effect before the next frame is read.
			      if(isInit)
			      {
				      if(fileChannel != null) 
				      {
					      fileChannel.close();
				      }
				      if(localFileStream != null) 
				      {
					      localFileStream.close();
				      }
				      stopPlayback();
				      return;
			      }

			      // 清空已缓存的音视频
			      while(fastForward) 
			      {
				    if(videoThread.frameQueue.size() > 0) 
				    {
					  videoThread.frameQueue.clear();
					  audioPlayer.clearAudio();
				    }
				    Thread.sleep(20L);
			      }

			      if(lastCode != -1)
			      {
				    // 从文件开头查找时间不早于 lastCode 且类型为 1 的第一帧
				    videoThread.seekPending = true;
				    videoThread.resetClock = true;
				    // Rewinds to just past the 19-byte file header by skipping backwards from the
				    // current read position. For example, readPosition 1047 gives skip(-1028).
				    localFileStream.skip(-readPosition + 19);
				    int position = 19;
				    do 
				    {
					if(position >= totalLength) 
					{
					    break;
					}

					localFileStream.read(headerBuffer);
					RealMediaHeader header = Protocol_APIs.getLocalPlayHead(headerBuffer);
					checkFrameLength(header);
					// A frame is kept only once its tv_sec is at least lastCode and its frametype
					// is 1. Every other frame is passed over without reading its payload.
					if((header.tv_sec < lastCode) || (header.frametype != 1))
					{
						localFileStream.skip(header.media_length);
						position += 28;
						position += header.media_length;
						continue;
					}

					localFileStream.read(frameBuffer, 0, header.media_length);
					position += 28;
					position += header.media_length;

					// 帧类型 1、2 为视频，8 为音频
					if(bufferEnabled) 
					{
					    if((header.frametype == 1) ||
						    (header.frametype == 2)) 
					    {
						videoThread.frameQueue.add(new VideoNodeByLocalPlayBack(header, frameBuffer, header.media_length));
					    } 
					    else if(header.frametype == 8) 
					    {
						audioPlayer.addAudio(new LocalAudioNode(frameBuffer, header.media_length, 137));
					    }
					} 
					else if((header.frametype == 1) || 
						(header.frametype == 2)) 
					{
					    videoThread.frameQueue.add(new VideoNodeByLocalPlayBack(header, frameBuffer, header.media_length));
					}
					// After a hit, readPosition jumps to just past that frame. The sequential loop
					// then goes on from there, and lastCode is set to -1 so the seek runs only
					// once.
					readPosition = position;
					lastCode = -1;
					videoThread.lastTimestamp = 0;
					break;
				    } 
				    while(true);

				    // 没有找到可跳转的帧，结束播放
				    if(lastCode != -1) 
				    {
					    lastCode = -1;
					    stopPlayback();
					    return;
				    }
			      }

			      // 队列中超过 10 帧时等待播放
			      while(videoThread.frameQueue.size() > 10) 
			      {
				Thread.sleep(20L);
			      }
			      localFileStream.read(headerBuffer);
			      RealMediaHeader header = Protocol_APIs.getLocalPlayHead(headerBuffer);
			      checkFrameLength(header);
			      localFileStream.read(frameBuffer, 0, header.media_length);
			      // Every record is a 28-byte header followed by media_length payload bytes.
			      // readPosition must track both parts for the end-of-file test and the rewind to
			      // stay exact.
			      readPosition += 28L;
			      readPosition += header.media_length;

			      if((header.frametype == 1) ||
				      (header.frametype == 2)) 
			      {
				  videoThread.frameQueue.add(new VideoNodeByLocalPlayBack(header, frameBuffer, header.media_length));
			      } 
			      else if(header.frametype == 8) 
			      {
				  // Audio frames (type 8) are queued only while bufferEnabled is set. Otherwise
				  // they are read and dropped.
				  if(bufferEnabled) {
				      audioPlayer.addAudio(new LocalAudioNode(frameBuffer, header.media_length, 137));
				  }
			      }
			}
                    }
                    catch (Exception ex) 
                    {
                        ex.printStackTrace();
                    } 
                    finally 
                    {
                        if(fileChannel != null) 
                        {
                            try {
                                fileChannel.close();
                                Logger.error("ThreadReadLocalStream", " fc is close ");
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }

                        }
                        if(localFileStream != null) {
                            try {
                                localFileStream.close();
                                Logger.error("ThreadReadLocalStream", " fileInputStream is close ");
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }
                    }
		    stopPlayback();
		}

		    /**
		     * This keeps the payload read inside frameBuffer. A negative length, or one above
		     * lMaxVideoBuff, aborts playback through the catch block.
		     */
		    private void checkFrameLength(RealMediaHeader header) throws IOException
		    {
			if(header == null || header.media_length < 0 || header.media_length > frameBuffer.length)
			{
			    throw new IOException("invalid frame length");
			}
		    }

		    /**
		     * This also clears the outer audioListener field, so a stopped thread is no longer
		     * reachable from the device.
		     */
		    public void stopPlayback() 
		    {
			if(videoThread != null) {
				videoThread.stopPlay();
			}
			if(statusThread != null) {
				statusThread.stopThread();
			}

			audioListener = null;
			videoThread = null;
			statusThread = null;
		    }
	}
	
	private static final int STATE_ACTIVE = 1;

	private boolean audioReady = false;
	private boolean audioCaptureEnabled = false;
	private byte[] audioBuffer3;

//	用于对接电话声音 的线程
	class AudioPlayThread3 extends Thread 
	{

		private AudioRecord audioRecord;
		public boolean running = true;
		private boolean recording = true;
		public boolean aecEnabled = false;
		public boolean agcEnabled = true;
		private int sessionHandle = -1;

		public AudioPlayThread3() 
		{

		}

		public void run() 
		{

			int lenth = 0;
			int ps[] = new int[1];
			byte[] buf = new byte[320];
			int count = 0;

			while (running)
			{
				// While audio is not ready, the loop polls once per second and does no capture.
				if (!audioReady)
				{
					try 
					{
						Logger.error("core_", "send audio sleep");
						Thread.sleep(1000);
						continue;
					} catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}

				if (audioCaptureEnabled && audioRecord != null && audioBuffer3 != null) 
				{
				    audioRecord.read(audioBuffer3, 0, audioBuffer3.length);

				    if (aecEnabled && agcEnabled) 
				    {
					if (apm == null) 
					{
					    continue;
					}
					byte[] tmp = audioBuffer3;
					short[] nearend = new short[160];
					// This takes 160 shorts, which is 320 bytes. audioBuffer3 must hold at least
					// that many bytes, or the get throws.
					ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(nearend);

					// A fixed 30 ms capture-to-render delay is given to the echo processor before
					// every frame.
					apm.SetStreamDelay(30);
					apm.ProcessCaptureStream(nearend, 0);
					ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(nearend);
					count++;
				    }

				    lenth = audioBuffer3.length;
				    byte[] buf2 = new byte[lenth];
				    int s2 = 16;
				    // 按 10^0.2 倍放大音量
				    double lb_volumn = Math.pow(10,0.2);
				    a(audioBuffer3, audioBuffer3.length, buf2, s2, lb_volumn);
				    byte[] buf1 = new byte[audioBuffer3.length];

				    AdpcmCodec.G711U_AudioEncode(buf1, ps, buf2, lenth);

				    TalkHeader talk = new TalkHeader();
					
					if (aecEnabled && agcEnabled) 
					{
					    // 每两包 160 字节合并后发送
					    if (count == 1 || count == 2) {
						System.arraycopy(buf1, 0, buf, (count - 1) * 160, 160);
						if (count == 2) {
						    count = 0;
						    byte[] b1 = talk.getData(buf, buf.length);
                                                    // Nothing is written until a session handle of 0 or
                                                    // above is set. Captured audio is simply dropped
                                                    // until then.
                                                    if (sessionHandle > -1) 
                                                    {
                                                        PPCS_APIs.PPCS_Write(sessionHandle, (byte) 3, b1, b1.length);
                                                    }
						}
					    } else {
						count = 0;
					    }
					} 
					else
					{
                                            // Without echo processing, each frame is sent alone,
                                            // using the encoded length that the codec reports in
                                            // ps[0].
                                            byte[] b1 = talk.getData(buf1, ps[0]);
                                            if (sessionHandle > -1) 
                                            {
                                                PPCS_APIs.PPCS_Write(sessionHandle, (byte) 3, b1, b1.length);
                                            }
					}
				}
			}
		}
		
		
		
		public int a(byte[] pcm, int length, byte[] volumedPcm, int bits, double lb_vol) 
		{

			int ret = 0;
			int vol;
			if (16 == bits)	// 16 bits
			{
				for (int index = 0; index < length; index += 2)
				{
					// Samples are little-endian 16-bit. length must be even, because index + 1 is
					// read as well.
					short buf = a(pcm,index);
					vol = (int) (buf * lb_vol);

					if (vol > Short.MAX_VALUE)
						vol = Short.MAX_VALUE;
					else if (vol < Short.MIN_VALUE)
						vol = Short.MIN_VALUE;

					volumedPcm[index] = (byte) (vol & 0xFF);
					volumedPcm[index + 1] = (byte) (vol >> 8 & 0xFF);
				}
			}

			return ret;
		}
		private short a(byte[] b, int pos)
		{
			// The low byte is masked to stop sign extension. The high byte keeps its sign, so for
			// example bytes 0x00, 0xFF give -256.
			return (short) ((0x00ff & b[pos]) | (b[pos + 1] << 8));
		}

		public synchronized void a() 
		{
			// Capture is 8000 Hz mono 16-bit PCM with the platform's minimum buffer size.
			int bufferSize = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
					bufferSize);
			Logger.error("core_", "send audio bufferSize:" + bufferSize);
			audioRecord.startRecording();
		}
		
		public synchronized void a(boolean aec) 
		{
			int bufferSize = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

			// With echo cancellation requested, the voice-communication source is used instead of
			// the raw microphone.
			int source = (!aec)?MediaRecorder.AudioSource.MIC:MediaRecorder.AudioSource.VOICE_COMMUNICATION;
			audioRecord = new AudioRecord(source, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
					bufferSize);
			Logger.error("core_", "send audio bufferSize:" + bufferSize);
			audioRecord.startRecording();
		}

		public synchronized void b() 
		{
			// Setting audioRecord to null makes the capture loop skip reading until a new recorder
			// is created. A failure in stop or release is only logged.
			if (audioRecord != null) 
			{
				try 
				{
					
					audioRecord.stop();
					audioRecord.release();
					audioRecord = null;

				} catch (Exception ex) 
				{
					Logger.error("core_", "releaseAudioRecord fail");
				}
			}
		}

	}
	
	
	
	private Apm apm;

	public ConcurrentHashMap<String, EasyCamDecodeTask> audioDecoders = new ConcurrentHashMap<String, EasyCamDecodeTask>(16);

	public ConcurrentHashMap<String, AudioTask> audioTasks = new ConcurrentHashMap<String, AudioTask>(4);
    
    private boolean bufferEnabled = false;
    
    private int lastCode;
    private boolean fastForward;
	
	public class DeviceSession implements Serializable{
		
		private static final long serialVersionUID = -4742548729710406686L;
		
		public String did;
		
		public int handleSession = -1;
		
		public st_PPCS_Session ppcsSession;
		
		public ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<>();
		
	    public boolean isLoadThread = false;

		public ReceiveThread receiveThread = null;

		public void clear()
		{
			this.handleSession = -1;
			this.ppcsSession = null;
			this.isLoadThread = false;
			this.avListeners.clear();
		}
		
		/**
		 * Unlike clear, this keeps the registered avListeners.
		 */
		public void clearData()
		{
			this.handleSession = -1;
			this.ppcsSession = null;
			this.isLoadThread = false;
		}


		@Override
		public String toString() {
			return "P2PVO [did=" + did + ", handleSession=" + handleSession + ", ppcsSession=" + ppcsSession
					+ ", avListeners=" + avListeners + "]";
		}

		/**
		 * Equality depends only on did. A session with a null did equals nothing, not even itself.
		 */
		@Override
		public boolean equals(Object obj) {
			if((did != null) && (obj != null)){
				return did.equals(((DeviceSession) obj).did);
			}
			return false;
		}
		
	}
}
