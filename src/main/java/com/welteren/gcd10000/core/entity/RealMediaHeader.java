/*
 * Represents the fixed header in front of a media frame, either filled field by field through the
 * constructors or decoded from raw bytes by setData. The decoded layout spans LEN_HEAD bytes, with
 * media_length read from the last four.
 */
package com.welteren.gcd10000.core.entity;

import com.welteren.core.utils.PublicFunction;

import java.util.Arrays;

public class RealMediaHeader {
	public final static int LEN_HEAD = 32;
	public final static int LENGTH_HEAD = 28;//4*7;

	public int 	sync_code;
	public int 	frametype;
	public int 	frameno;
	public int 	channel;
	public byte 	stream_id;
	public int  	codec_id;
	public int 	tv_sec;
	public int 	tv_msec;
	public byte[]  resevered = new byte[4]; //Reserved 4 bytes
	public int 	media_length;
	public  boolean frameTypeSmartP=false;
	public  boolean frameTypeIgnore=false;

	public RealMediaHeader(){

	}

	/**
	 * Uses a fixed sync code, channel 0 and stream 0, and maps codec_id 2 to 1; any other codec is
	 * stored unchanged.
	 */
	public RealMediaHeader(int frametype, int frameno, int codec_id, int tv_sec,int tv_msec,int media_length){
		this.sync_code = 0xFF0001A5;
		this.stream_id=0;
		this.frametype = frametype;
		this.frameno = frameno;
		this.channel= 0;
		if (2==codec_id)
			this.codec_id=1;
		else
			this.codec_id = codec_id;
		this.tv_sec = tv_sec;
		this.tv_msec = tv_msec;
		this.media_length=media_length;
	}

	/**
	 * Unlike the six-argument form, takes an explicit channel and stores codec_id without
	 * remapping.
	 */
	public RealMediaHeader(int frametype, int frameno, int channel, int codec_id, int tv_sec,int tv_msec,int media_length){
		this.sync_code = 0xFF0001A5;
		this.stream_id=0;
		this.frametype = frametype;
		this.frameno = frameno;
		this.channel= channel;
		this.codec_id = codec_id;
		this.tv_sec = tv_sec;
		this.tv_msec = tv_msec;
		this.media_length=media_length;
	}

	/**
	 * Expects at least LEN_HEAD bytes; a shorter array throws on the reads at offsets up to 31,
	 * while null is silently ignored and leaves every field as it was.
	 */
	public void setData( byte[] in )
	{
		if( in == null ) {
			return;
		}
		sync_code = PublicFunction.byteToInt( in, 0 );
		frametype = PublicFunction.byteToInt( in, 4 );
		frameno = PublicFunction.byteToInt( in, 8 );
		channel=	PublicFunction.getLong( in,12,13);
		stream_id=in[14];
		// Byte 15 is read as unsigned: a stored 0xC8 arrives as -56 and becomes 256 - 56 = 200.
		int nCodec =	in[15];
		if (nCodec<0)
			codec_id = 256+nCodec;
		else
			codec_id = nCodec;
		tv_sec	=	PublicFunction.byteToInt( in, 16 );
		tv_msec = 	PublicFunction.byteToInt( in, 20 );
		System.arraycopy(in,24,resevered,0,4);
		media_length = PublicFunction.byteToInt( in, 28 );
	}

	public int getFrameno() {
		return frameno;
	}

	public int getTv_sec() {
		return tv_sec;
	}

	public int getTv_msec() {
		return tv_msec;
	}

	/**
	 * Returns the field's own array, so changes made by the caller alter this header.
	 */
	public byte[] getResevered() {
		return resevered;
	}

	public int getMedia_length() {
		return media_length;
	}

	@Override
	public String toString() {
		return "RealMediaHeader{" +
				"sync_code=" + sync_code +
				", frametype=" + frametype +
				", frameno=" + frameno +
				", channel=" + channel +
				", stream_id=" + stream_id +
				", codec_id=" + codec_id +
				", tv_sec=" + tv_sec +
				", tv_msec=" + tv_msec +
				", resevered=" + Arrays.toString(resevered) +
				", media_length=" + media_length +
				'}';
	}
}
