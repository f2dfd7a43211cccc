package telleRa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Keeps one socket per distinct media agent address and one lock object per socket. In multi-agent
 * mode, retryCounts maps each id to the index of the socket for that id's address.
 */
public class MediaAgentConnection extends Thread {
  HashMap<Integer,Integer> retryCounts=null;
  FlagHolder[] socketLocks=null;
  Socket[] sockets=null;
  public int mode=0;
  public volatile boolean running=true;

  /**
   * ipList holds "ip,id" entries separated by ';'. For "a,1;a,2;b,3" there are two sockets (a and
   * b), and retryCounts is {1:0, 2:0, 3:1}.
   */
  public MediaAgentConnection(String ipList) {
    try {
        StringTokenizer st=new StringTokenizer(ipList,";");
        // With a single entry, only the address is used, retryCounts stays null, and every message
        // goes to socket 0.
        if (st.countTokens()==1) {
          //work with only one connection to media agent
          sockets=new Socket[1];
          socketLocks=new FlagHolder[1];
          socketLocks[0]=new FlagHolder();
          st=new StringTokenizer(st.nextToken(),",");
          String ip=st.nextToken();
          sockets[0]=connectSocket(ip);
        } else {
          retryCounts=new HashMap<Integer,Integer>();
          HashMap<String,Integer> mIdList=new HashMap<String,Integer>();
          ArrayList<String> ips=new ArrayList<String>();
          String tempS=null;
          Integer tempInt=null;
          int tempCounter=0;
          StringTokenizer temp=null;
          while (st.hasMoreElements()) {
            temp=new StringTokenizer(st.nextToken(),",");
            tempS=temp.nextToken();
            // Each address is connected once, and later ids with the same address reuse its index.
            tempInt=mIdList.get(tempS);
            if (tempInt==null) {
              mIdList.put(tempS,tempCounter);
              ips.add(tempS);
              tempInt=tempCounter;
              tempCounter++;
            }
            // A repeated id keeps only the index of its last entry.
            retryCounts.put(Integer.valueOf(temp.nextToken()),tempInt);
            tempS=null;
            tempInt=null;
            temp=null;
          }
          int count=ips.size();
          sockets=new Socket[count];
          socketLocks=new FlagHolder[count];
          for (int i=0; i<count; i++) {
            // connectSocket can return null, and sendMessage skips a null socket.
            sockets[i]=connectSocket(ips.get(i));
            socketLocks[i]=new FlagHolder();
          }
          ips.clear();
          ips=null;
          mIdList.clear();
          mIdList=null;
        }
    } catch (Exception ex) {
      PetLogger.logErrorWithException(getAgentVersion(),"public initail():"+ex.getMessage(),ex);
    }
  }

  @Override
  public void run() {
    try {
      // Only socket 0 is read, so responses are received only from the first agent.
      InputStream in=sockets[0].getInputStream();
      while (running) {
        this.readResponse(in);
      }
    } catch (Exception ex) {
      PetLogger.logErrorWithException(getAgentVersion(),"public void meth462():"+ex.getMessage(),ex);
    }
  }

  public void readResponse(InputStream in) {

    byte[] data;
    try {

      // The short timeout lets the first read give up after 100 ms so run() can recheck the
      // running flag.
      sockets[0].setSoTimeout(100);
      data = new byte[6];
      int receivedDataCount=in.read(data);
      // End of stream stops the run loop.
      if (receivedDataCount==-1) {
        running=false;
        return;
      }
      // Disable the time out to prevent more time out.
      sockets[0].setSoTimeout(0);
      // Once part of the 6-byte frame has arrived, the rest is read without a timeout so the frame
      // is not split.
      if (receivedDataCount<6) {
          // continue read
          in.readNBytes(data,receivedDataCount,6-receivedDataCount);
      }
      // The first 4 bytes are the big-endian id that sendRequest registered.
      int coID=NetUtil.readBigEndianInt(data,0,4);
      ScenarioRunner co=ConnectionRegistry.connections.get(coID);
      if (co!=null)
        co.rendezvousPending=true;
    } catch (SocketTimeoutException e) {
      // no msg to read
      return;
    } catch (Exception e) {
      // a link that fails (reset or closed) ends the run loop
      running=false;
      return;
    }
  }

  public void dispatch(int type,String msg,String fName) {
    if (PetLogger.logger.isInfoEnabled())
      PetLogger.logInfo(getAgentVersion(),"public void meth464()");
    try {
      // With one connection everything goes to socket 0. Otherwise the message is routed by its id
      // and dropped if the id is unknown.
      if (sockets.length==1)
        sendMessage(0,type,msg,fName);
      else {
        int socketID=findSocketIndex(msg);
        if (socketID>-1) {
          sendMessage(socketID,type,msg,fName);
        }
      }
    } catch (Exception ex) {
      PetLogger.logErrorWithException(getAgentVersion(),"public void meth465():"+ex.getMessage(),ex);
    }
  }

  public void handleCommand(String msg) {
    if (PetLogger.logger.isInfoEnabled())
      PetLogger.logInfo(getAgentVersion(),"public void meth466()");
    try {
      if (sockets.length==1) {
        // A message starting with "m" carries the id to cancel from index 5 onward, and only in
        // single-connection mode.
        if (msg.startsWith("m"))
          sendCancel(Integer.valueOf(msg.substring(5)));
        else
          sendMessage(0,5,msg,null);
      } else {
        int socketID=findSocketIndex(msg);
        if (socketID>-1) {
          sendMessage(socketID,5,msg,null);
        }
      }
    } catch (Exception ex) {
      PetLogger.logErrorWithException(getAgentVersion(),"public void meth467():"+ex.getMessage(),ex);
    }
  }

  public int findSocketIndex(String msg) {
    if (PetLogger.logger.isInfoEnabled())
      PetLogger.logInfo(getAgentVersion(),"public int meth468()");
    try {
      // The key is the text after the first ';' up to the next ';', which is searched from start+2
      // so the key has at least one character. For "x;12;y" the key is 12. A message starting with
      // ';' gives -1.
      int start=msg.indexOf(";");
      if (start<=0) return -1;
      int mid=msg.indexOf(";",start+2);
      int key=0;
      if (mid>0)
        key=Integer.valueOf(msg.substring(start+1,mid));
      else
        key=Integer.valueOf(msg.substring(start+1));
      Integer socketID=retryCounts.get(key);
      if (socketID==null) return -1;
      return socketID;
    } catch (Exception ex) {
      PetLogger.logErrorWithException(getAgentVersion(),"public int meth469():"+ex.getMessage(),ex);
    }
    return -1;
  }

  public Socket connectSocket(String ip) {
    if (PetLogger.logger.isInfoEnabled())
      PetLogger.logInfo(getAgentVersion(),"public Socket meth470()");
    Socket s = null;
    
    // Only a BindException leads to a second attempt. Any other failure ends the loop at once and
    // returns null.
    int retry=2;
    while (retry-->0) {
        try {
          InetAddress addr=InetAddress.getByName(ip);
          // Establish connection.
          s = new Socket();
          s.connect(new InetSocketAddress(addr,ConnectionRegistry.port),5000);
          this.sendMediaHeader(s);
          if (PetLogger.protocolVersion==3) {
            PetLogger.sendFrame( 
                    2,
                    null,
                    "connect to media agent ".getBytes(),
                    (ip+":"+ConnectionRegistry.port).getBytes(),
                    null);
          }
          break;
        } catch (BindException e) {
          s=null;
        } catch (ConnectException e) {
          s=null;
          PetLogger.sendFrameSimple(0,null,("connect media agent["+ip+"] failed").getBytes());
          PetLogger.logError(getAgentVersion(),"create Socket failed:Connection Refused!");
          break;
        } catch (IOException e) {
          s=null;
          PetLogger.logErrorWithException(getAgentVersion(),"create Socket IOStream failed!:"+e.getMessage(),e);
          break;
        } catch (Exception e) {
          s=null;
          PetLogger.logErrorWithException(getAgentVersion(),"public Socket meth471():failure!:"+e.getMessage(),e);
          break;
        }
    }
    if (s==null)
      PetLogger.sendFrame(0,null,"can't connect to media agent ".getBytes(),ip.getBytes(),null);
    return s;
  }

  public void sendMediaHeader(Socket s) {
    if (PetLogger.logger.isInfoEnabled())
      PetLogger.logInfo(getAgentVersion(),"public void meth472()");
    try {
      OutputStream out=s.getOutputStream();
      out.write("media".getBytes());
      out.flush();
    } catch (Exception e) {
      PetLogger.logErrorWithException(getAgentVersion(),"public void meth473():"+e.getMessage(),e);
    }
  }

  public void sendRequest(int operation,int socketID,int cardID,int messageID,
          String messagePart,String amount,String track2,String respCode,String uData,ScenarioRunner co) {

    if (PetLogger.logger.isInfoEnabled())
      PetLogger.logInfo(getAgentVersion(),"public void meth475()");
    try {
      byte[] udBuf=null;
      if (uData==null) udBuf=null;
      else udBuf=uData.getBytes("utf-8");
      byte[] respBuf=respCode.getBytes("utf-8");
      // 13 covers the operation byte plus three 4-byte ints, and 4 covers the backquote
      // separators. For "ab", "10", "", "00" with no uData the length is 23 and the array is 25.
      int lengthWithoutSize = 13+messagePart.getBytes().length+amount.getBytes().length+track2.getBytes().length+
        respBuf.length+4+(udBuf==null?0:udBuf.length);
      byte[] data=new byte[lengthWithoutSize+2];
      // The 2-byte length prefix does not count itself.
      NetUtil.writeLongBigEndian(lengthWithoutSize,2,data,0);
      int index=2;
      data[index++]=(byte)operation;
      NetUtil.writeLongBigEndian(socketID,4,data,index);
      index+=4;
      NetUtil.writeLongBigEndian(cardID,4,data,index);
      index+=4;
      NetUtil.writeLongBigEndian(messageID,4,data,index);
      index+=4;
      System.arraycopy(messagePart.getBytes(),0,data,index,messagePart.getBytes().length);
      index+=messagePart.getBytes().length;
      data[index++]='`';
      System.arraycopy(amount.getBytes(),0,data,index,amount.getBytes().length);
      index+=amount.getBytes().length;
      data[index++]='`';
      System.arraycopy(track2.getBytes(),0,data,index,track2.getBytes().length);
      index+=track2.getBytes().length;
      data[index++]='`';
      System.arraycopy(respBuf,0,data,index,respBuf.length);
      index+=respBuf.length;
      data[index++]='`';
      if (udBuf!=null)
        System.arraycopy(udBuf,0,data,index,udBuf.length);
      OutputStream out=sockets[0].getOutputStream();

      // The runner is registered before the write, so a reply arriving right after the write finds
      // it.
      synchronized (socketLocks[0]) {
        ConnectionRegistry.connections.put(socketID,co); // save connection object into hash map
        out.write(data);
        out.flush();
      }
    } catch (Exception e) {
      PetLogger.logErrorWithException(getAgentVersion(),"public void meth476():"+e.getMessage(),e);
    }
  }
  
  public void sendCancel(int socketID) {
    try {
      byte[] data = new byte[7];
      // The length of 5 is the operation byte 0x0a plus the 4-byte id.
      NetUtil.writeLongBigEndian(5L, 2, data, 0);
      int index = 2;
      data[index++] = 0x0a;
      NetUtil.writeLongBigEndian(socketID, 4, data, index);
      OutputStream out = sockets[0].getOutputStream();

      synchronized (socketLocks[0]) {
        ConnectionRegistry.connections.remove(socketID); // drop connection
                                                         // object from hash map
        out.write(data);
        out.flush();
      }
    } catch (Exception e) {
      PetLogger.logErrorWithException(getAgentVersion(), "public void meth477():" + e.getMessage(), e);
    }
  }
  
  public boolean sendMessage(int sockIndex, int operation, String param1,
    String param2) {
  if (PetLogger.logger.isInfoEnabled())
    PetLogger.logInfo(getAgentVersion(), "public boolean meth478()");
  try {
    if (sockets[sockIndex]==null) return false;
    synchronized (socketLocks[sockIndex]) {
      OutputStream out=sockets[sockIndex].getOutputStream();
      byte[] param1AsArray=param1.getBytes();
      // 3 covers the operation byte and two one-byte length fields. Without param2 the last byte
      // stays zero. For operation 5 and "abc" the frame is 0,6,5,3,'a','b','c',0.
      int lengthWithoutSize = 3 + param1AsArray.length;
      byte[] param2AsArray = null;
      switch (operation) {
        case 1:
        case 2:
        case 3:
          // Only operations 1 to 3 carry param2.
          if (param2!=null && param2.length() > 0) {
            param2AsArray = param2.getBytes();
            lengthWithoutSize += param2AsArray.length;
          }
          break;
      }
      byte[] data = new byte[lengthWithoutSize+2];
      NetUtil.writeLongBigEndian(lengthWithoutSize,2,data,0);
      int index = 2;
      data[index++] = (byte)operation;
      data[index++] = (byte)param1AsArray.length;
      System.arraycopy(param1AsArray,0,data,index,param1AsArray.length);
      index+=param1AsArray.length;
      if (param2AsArray != null) {
        data[index++] = (byte)param2AsArray.length;
        System.arraycopy(param2AsArray,0,data,index,param2AsArray.length);
      }
      out.write(data);
      out.flush();
    }
    return true;
  } catch (Exception e) {
    return false;
  }
}

  public void shutdown() {
    if (PetLogger.logger.isInfoEnabled())
      PetLogger.logInfo(getAgentVersion(),"public void meth480()");

    this.running=false;
    try {
      int count=sockets.length;
      try {
        for (int i=0;i<count;i++) {
          //send close
          sockets[i].getOutputStream().write(new byte[]{0x00,0x01,0x63});
          sockets[i].getOutputStream().flush();
          sockets[i].close();
        }
      } catch (Exception ex) {
      } finally {
        for (int i=0;i<count;i++) {
          socketLocks[i]=null;
          // a socket that the loop above did not reach is closed here
          try {
            sockets[i].close();
          } catch (Exception ex) {
          }
          sockets[i]=null;
        }
      }
	  if (retryCounts!=null) {
        retryCounts.clear();
		retryCounts=null;
	  }
    } catch (Exception ex) {
      PetLogger.logErrorWithException(getAgentVersion(),"public void meth481():"+ex.getMessage(),ex);
    }
  }

  public String getAgentVersion() {
    return "PET40";
  }
}
