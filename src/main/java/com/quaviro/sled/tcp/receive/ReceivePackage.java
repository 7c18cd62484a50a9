/*
 * Fills the data segments of one incoming package from raw byte chunks that may split a segment
 * anywhere. Each segment arrives as a 4-byte length followed by that many bytes. indexPoint and
 * contentPoint keep the position between calls, so a caller can feed bytes as they arrive and use
 * the returned count to see how many were used.
 */
package com.quaviro.sled.tcp.receive;

import com.quaviro.sled.tcp.BitConverter;
import com.quaviro.sled.tcp.DataContent;
import com.quaviro.sled.tcp.DataPackage;

import java.util.Arrays;

public class ReceivePackage extends DataPackage{
	public enum ReceiveState{
		Start,
		End;
	}
	protected int indexPoint = 0;//记录当前数据段指针
	protected int contentPoint = 0;//记录当前数据段的内容指针
	protected ReceiveState state = ReceiveState.Start;
	public ReceivePackage(byte commandCode, byte operateCode) {
		super(commandCode, operateCode);
	}
	/**
	 * Returns how many bytes of data were consumed. It returns 0 when a segment's length is still
	 * unknown and fewer than 4 bytes arrive, so the caller must keep those bytes and call again
	 * with more.
	 */
	public int receive(byte[] data){
		int point = 0;
		if(getDataCount() <= indexPoint){
			//没有数据段了，数据接收完成
			state = ReceiveState.End;
		}else{
			DataContent dataContent = null;
			dataContent = getDataContents()[indexPoint];
			if(dataContent == null){
				//第一次读，创建数据段对象
				dataContent = new DataContent();
				getDataContents()[indexPoint] = dataContent;
			}
			if(dataContent.getLength() == -1 && data.length >= 4){
				//没读数据段长度
				int len = BitConverter.toInt32(data, point);
				if(len < 0){
					throw new IllegalStateException("invalid data length: " + len);
				}
				point += 4;
				dataContent.setLength(len);
				//按实际收到的数据量分配空间，随后续数据逐步扩容
				dataContent.setData(new byte[Math.min(len, data.length - point)]);
			}
			if(dataContent.getLength() != -1){
				//将需要读取的字节数与剩余字节数进行比较，并取出小的一个
				int len = Math.min(dataContent.getLength() - contentPoint, data.length - point);
				byte[] content = dataContent.getData();
				if(content.length < contentPoint + len){
					// Grows to at least what is needed, doubling when that is larger but never
					// past the segment length: 26 filled plus 50 more gives max(76, min(52, 100))
					// = 76.
					int newSize = Math.max(contentPoint + len, (int)Math.min((long)content.length * 2, (long)dataContent.getLength()));
					content = Arrays.copyOf(content, newSize);
					dataContent.setData(content);
				}
				System.arraycopy(data, point, content, contentPoint, len);
				point += len;
				contentPoint += len;
				if(contentPoint == dataContent.getLength()){
					//整行数据读完了
					indexPoint ++;
					contentPoint = 0;
				}
				if( getDataCount() <= indexPoint ){
					//没有数据段了，数据接收完成
					state = ReceiveState.End;
				}else if(data.length > point){
					//还有未读取的数据，先移位个再读一遍
					byte[] nextData = new byte[data.length - point];
					System.arraycopy(data, point, nextData, 0, nextData.length);
					// Adds what the nested call consumed, so the returned total covers every
					// segment read from this chunk.
					point += receive(nextData);
				}
			}
		}
		return point;
	}
	public boolean isFinish(){
		return state == ReceiveState.End;
	}

	public ReceiveState getState(){
		return state;
	}

	public void setState(ReceiveState state){
		this.state = state;
	}
}
