/*
 * Drives an RF card reader over a serial line. OpenDev opens the first /dev/ttyACM node that
 * exists, at 115200 baud, and stores its streams and the open flag that every card command checks
 * first. Each command frame is 0x1b 0x10, a command code, a number byte, a length byte, the data
 * and a two-byte sum checksum. print_String writes the frame, and one read then takes the reply.
 * The code checks the reply's trailing checksum and its first two bytes against "OK". Results are
 * 0 for success, -2 for a short or bad-checksum reply, -3 when the port is not open, or the
 * reader's error byte at index 4.
 */
package com.example.longfly_sdk_rf;

import android.content.Context;
import android.widget.Toast;

import casio.serial.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class Longfly_RF {
	/**
	 * Command codes, each placed in byte 2 of a request frame.
	 */
	int CMD_SEARCHCARD = 0x80;
	int CMD_READCARD = 0x81;
	int CMD_READCARD_BLOCK = 0x91;
	int CMD_WRITECARD = 0x82;
	int CMD_MODIFYPWD = 0x83;
	int CMD_LOADPWD = 0x84; 
	int CMD_INITEARE = 0x85;
	int CMD_HALTCARD = 0x86;
	int CMD_SOUND = 0x87;
	int CMD_GETVERSION = 0xA0;
	
	private Context mContext;
	/**
	 * Probed in index order; fileIsExists returns the index of the first node present.
	 */
	String[] TTY_DEV={"/dev/ttyACM0","/dev/ttyACM1","/dev/ttyACM2",
			"/dev/ttyACM3","/dev/ttyACM4","/dev/ttyACM5",
			"/dev/ttyACM6","/dev/ttyACM7","/dev/ttyACM8","/dev/ttyACM9"};
	int bps	= 115200;
	SerialPort mSerialPort  = null;
	protected OutputStream mOutputStream;
    private InputStream mInputStream;
    /**
     * Set only by a successful OpenDev and cleared by CloseDev; each card command returns -3 while
     * it is false.
     */
    boolean	g_bComOpenFlg = false;
    
    
    public Longfly_RF(Context context)
    {
    	mContext = context;
    	g_bComOpenFlg = false;
    }
    
    /**
     * Shows a long Toast, and does nothing when no Context was given.
     */
    private void postmessage(String message){
    	if(mContext != null){
    		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    	}
    }
    /**
     * Blocks the calling thread for the given milliseconds; an interrupt is printed and the sleep
     * ends early.
     */
    public void	Thread_loop(int search_interval){
    	try {
			Thread.sleep(search_interval);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Returns the TTY_DEV index of the first existing node, or -1 when none of the ten exist.
     */
    public int fileIsExists()    
	{    
	    int iResult = -1;
	    int		i=0;
	    File f = null;
	    
	    try    
	    {    
	    	 for(i=0;i<TTY_DEV.length;i++)
		     {
		        f=new File(TTY_DEV[i]);
		        if(f.exists())
		        {	iResult = i;
		        	break;
		        }
		      }

	    }    
	    catch (Exception e)    
	    {     
	  	  
	    }    	 
		    
		return iResult; 
	}    
  
  	
	/**
	 * Sums the first buf_length bytes as unsigned values; for example 0xFF counts as 255, not -1.
	 */
	private int get_check_num(byte[] send_buffer,int buf_length)
	{
		int num=0;
		int i=0;
		for(i=0;i< buf_length;i++)
		{
			if (send_buffer[i] < 0)
			{
				num=num + send_buffer[i]+256;
			}
			else
			{
				num=send_buffer[i]+num;
			}
		}
		return num;
	}
    
  
	
	
	/**
	 * Returns 0 when the last two bytes equal the high and low bytes of the sum of all bytes
	 * before them, otherwise -1; a reply of two bytes or fewer always gives -1.
	 */
	public	int	ResultChecksum(byte[] baBuff, int iSize)  
	{
		int	iRet=-1, checknum,sum_high,sum_low;
		
	   	  if(iSize > 2)
	   	  { 
	   		checknum = get_check_num(baBuff,iSize - 2);
			sum_high=checknum;
			sum_high = sum_high & 0xFF00;
	  		sum_high = sum_high>>8;
	  		sum_low = checknum;
  			sum_low = sum_low & 0xFF;
  		
  			if(((byte)sum_high == baBuff[iSize-2]) && ((byte) sum_low == baBuff[iSize-1]))
	  			 iRet=0;	 
	   	  }
		return  iRet; 
	}
	
	/**
	 * Length byte = 5 header bytes + data length; the checksum follows and is not counted. Example
	 * for search with no data: 1b 10 80 00 05 sums to 0xB0, so bytes 5 and 6 become 00 B0.
	 */
	private byte[] make_package(int CMD,byte[] CMD_DATA,int num,int length) 
	{
		byte[] send_buffer=new byte[64];
		int buf_length= 5;
		buf_length += length;
		int checknum;
		
		send_buffer[0]=0x1b;
		send_buffer[1]=0x10;
		send_buffer[2]= (byte)CMD;
		send_buffer[3]= (byte)num;
		send_buffer[4]= (byte)buf_length;
		
		if(length!=0)
		{
			for(int i=0;i< length;i++)
			{
				send_buffer[5+i]= CMD_DATA[i];
			}
		}else
		{
			// With no data this zero is overwritten at once by the checksum high byte.
			send_buffer[5]= 0;
		}
		
		checknum=get_check_num(send_buffer,buf_length);
		int sum_high=checknum;
		sum_high = sum_high & 0xFF00;
		sum_high = sum_high>>8;
		int sum_low=checknum;
		sum_low = sum_low & 0xFF;
		send_buffer[5+length]=(byte)sum_high;
		send_buffer[5+length+1]=(byte)sum_low;
		// The frame is padded to 64 bytes, and print_String writes the full array, zeros included.
		return send_buffer;
	}
	
	/**
	 * Returns 0 if already open or opened now, -1 if no node exists, -2 on SecurityException, -3
	 * on IOException.
	 */
	public	int	OpenDev()  
	{
		File device = null;
		int	iRet=-1;
		int iDevIndex;
		
		if(!g_bComOpenFlg)
		{
			iDevIndex = fileIsExists();
			if( iDevIndex >= 0)
			{
				try {
				device = new File(TTY_DEV[iDevIndex]);
				mSerialPort = new SerialPort(device,bps,0);
				mOutputStream = mSerialPort.getOutputStream();
				mInputStream = mSerialPort.getInputStream();
				g_bComOpenFlg = true;
				
				} catch (SecurityException e) {
					e.printStackTrace();
					iRet = -2;
				} catch (IOException e) {
					e.printStackTrace();
					iRet = -3;
				}
			}	
			if (g_bComOpenFlg == true)
				iRet = 0;
		}else
			iRet = 0;
		return iRet;
	}

	/**
	 * Always returns 1; close errors are ignored and the flag is cleared anyway.
	 */
	public	int	CloseDev()  
	{
		int	iRet=1;

    	if (g_bComOpenFlg)
    	{
    		try {
    			mOutputStream.close();  			
    			mInputStream.close(); 
				mSerialPort.close();

			} catch (IOException e) {
				
			}
    		g_bComOpenFlg = false;
    	}

		return iRet;
	}    
  		
	public	int	SerchCard()
	{ 	 
		int i=0,iRet = -1,size = 0;
		byte[] CMD_DATA_SEARCH = null;  
		byte[] Ok_String = new byte[3];
   
		Ok_String[0] = 0x4F;
	 	Ok_String[1] = 0x4B;	
	 	Ok_String[2] = 0x0a;

	  if (g_bComOpenFlg)
	  {
		  byte[] search_command = make_package(CMD_SEARCHCARD,CMD_DATA_SEARCH,0,0);
		  // Up to 8 attempts; a valid non-OK reply sleeps 500 ms before the next, while a short or
		  // bad reply retries at once. The last attempt's code is returned.
		  for(i=0;i<8;i++)
		  {
			  	print_String(search_command);	
				byte[] Read_buffer = new byte[64];
				try {
					size = mInputStream.read(Read_buffer);
				
					if(size>2)
					{
						int Result = ResultChecksum(Read_buffer,size);
						if(Result==0)
						{ 

							// Both sides get 0x0a appended, so this compares only the first two
							// reply bytes with "OK".
							byte[] myResult = new byte[3];	
							myResult[0] = Read_buffer[0];
							myResult[1] = Read_buffer[1];
							myResult[2] = 0x0a;
							try {
								String mResult = new String(myResult,"utf-8");			
								String Get_Ok = new String(Ok_String,"utf-8");
								if(mResult.equals(Get_Ok))
								{
									//已找到RFID卡
									iRet = 0;
									break;
								}else
								{
									//未找到RFID卡						
									iRet = Read_buffer[4]; //取错误代码
									Thread_loop(500);
								}

								
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						else
						{
							iRet = -2;
						}
					}
					else
					{
						iRet = -2;			
					} 
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		  }else
		  	 iRet = -3;
			  
		return  iRet; 
   }
	
	public	int	LoadPSW(int iSectorNo,int iBlockNo,byte[] baKey)
	{	 
		int	iRet=-1,size = 0;
		byte[] OK_String = new byte[3];
		byte[] myResult = new byte[3];
		OK_String[0] = 0x4F;
	 	OK_String[1] = 0x4B;	
	 	OK_String[2] = 0x0a;
	
		if (g_bComOpenFlg)
		{
			byte[] code_buffer = new byte[13];
			code_buffer[0] = 0x1b;
			code_buffer[1] = 0x10;
			code_buffer[2] = (byte)CMD_LOADPWD;
			code_buffer[3] = 0;
			// 11 = 5 header bytes + 6 key bytes, so baKey must hold at least 6 bytes.
			code_buffer[4] = 11;
			code_buffer[5] = baKey[0];
			code_buffer[6] = baKey[1];
			code_buffer[7] = baKey[2];
			code_buffer[8] = baKey[3];
			code_buffer[9] = baKey[4];
			code_buffer[10] = baKey[5];
			int checknum=get_check_num(code_buffer,11);
			int sum_high=checknum;
			sum_high = sum_high & 0xFF00;
			sum_high = sum_high>>8;
			int sum_low=checknum;
			sum_low = sum_low & 0xFF;
			code_buffer[11]=(byte)sum_high;
			code_buffer[12]=(byte)sum_low;
			print_String(code_buffer);
			// A single attempt, unlike the retry loops in SerchCard and ReadBlock.
			try {
				byte[] Read_buffer = new byte[64];
				 size = mInputStream.read(Read_buffer);
				if(size>2)
				{
					int Result = ResultChecksum(Read_buffer,size);
					if(Result==0)
					{ 

						myResult[0] = Read_buffer[0];
						myResult[1] = Read_buffer[1];
						myResult[2] = 0x0a;
						try {
							String mResult = new String(myResult,"utf-8");			
							String Get_Ok = new String(OK_String,"utf-8");
							if(mResult.equals(Get_Ok))
							{
								iRet = 0;
								
							}else
							{
								//未成功，错误代码
								iRet = Read_buffer[4]; //取错误代码
						
							} 

						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					
					}
					else
					{
						iRet = -2;
					}
				}
				else
				{
					iRet = -2;			
				} 
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		else
			iRet = -3;
		return	iRet;     
	}

	
	public	int	ReadBlock(int iSectorNo,int iBlockNo,byte[]  baReadBuff)
	{ 	 
		int	iRet=-1,size = 0,Read_state=0,i=0,iNum=0;		
		byte[] CMD_DATA_READ = new byte[2];
		byte[] Ok_String = new byte[3];
		Ok_String[0] = 0x4F;
	 	Ok_String[1] = 0x4B;	
	 	Ok_String[2] = 0x0a;
	 	
		if (g_bComOpenFlg)
		{
			int read_times=0;
			// Only the low byte of the sector and block numbers is sent.
			CMD_DATA_READ[0]=(byte) (iSectorNo & 0xff);
			CMD_DATA_READ[1]=(byte) (iBlockNo & 0xff);
			byte[] read_card = make_package(CMD_READCARD_BLOCK,CMD_DATA_READ,0,2);
			Read_state = 1;
			while(Read_state == 1)
			{
				try {
					
					print_String(read_card);
					byte[] Read_buffer = new byte[64];					
					size = mInputStream.read(Read_buffer);
					if(size>2)
					{
						int Result = ResultChecksum(Read_buffer,size);
						if(Result==0)
						{ 
							byte[] myResult = new byte[3];	
							myResult[0] = Read_buffer[0];
							myResult[1] = Read_buffer[1];
							myResult[2] = 0x0a;
							try {
								String mResult = new String(myResult,"utf-8");			
								String Get_Ok = new String(Ok_String,"utf-8");
								if(mResult.equals(Get_Ok))
								{
									//已读到块数据，复制到baReadBuff后发出提示音
									iNum=Read_buffer[3];
									iNum = iNum-4;
									if(iNum > size-4)
										iNum = size-4;
									if(iNum > baReadBuff.length)
										iNum = baReadBuff.length;
									for(i=0;i<iNum;i++ )
									{
										baReadBuff[i]=Read_buffer[4+i];
									}
									
							        // After a successful read this sends CMD_SOUND with data {0,
							        // 100}, and its reply is read and discarded.
							        byte[] CMD_DATA_SOUND = new byte[2];
							        CMD_DATA_SOUND[1] = 100;
							        byte[] Set_Sound = make_package(CMD_SOUND,CMD_DATA_SOUND,0,2);
							        print_String(Set_Sound);
							        size = mInputStream.read(Read_buffer);
									iRet = 0;
								    break;
								}else
								{
									//未找到RFID卡						
									iRet = Read_buffer[4]; //取错误代码
									// Error code 12 ends the retries at once.
									if(iRet == 12)
										break;
								}

								
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						else
						{
							iRet = -2;
						}
					}
					else
					{
						iRet = -2;			
					} 
				} catch (IOException e) {
					e.printStackTrace();
				}
				// At most two attempts, with a 500 ms pause between them.
				read_times++;
				if(read_times>=2)
			           {
			        	Read_state = 0;   
				   }
				else
				{
					Thread_loop(500);
				}
			}

		}
		else
			iRet = -3;
		
		return	iRet;     
	}
	
	/**
	 * Write failures are ignored, so the caller still goes on to read a reply.
	 */
	protected void print_String(byte[] prt_code_buffer)
	{
		
		try{
            mOutputStream.write(prt_code_buffer);
		}catch (IOException e) {
				
		}
	}
	
 
 }
