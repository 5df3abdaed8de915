package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import com.lanrino.androidscriptfree.R;
import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.INetComms;
import com.lanrino.ioioscript.ImageViewIF;
import com.lanrino.ioioscript.NotifyClickAct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Network transport over TCP, Bluetooth or UDP that reports received data
 * to script callbacks.
 */
public final class SocketTransport implements IBase {


	public Context context;
	public String transport;
	public INetComms connection;
	public WifiManager wifiManager;
	public String receiveCallback;
	public String connectCallback;
	public int cancelState = 0;
	public NotificationManager notificationManager;

	public Context appContext;
	public int progress = 0;
	public boolean running = false;
	public String downloadCallback;
	public static int notificationId = 0;

	public IEvent events;

	public boolean framed = true;
	public int sendPort = 0;

	public DatagramSocket sendSocket;

	public DatagramSocket recieveSocket;

	public DatagramPacket sendPacket;

	public String sendHost;

	public byte[] receiveBuffer;

	public DatagramPacket recievePacket;

	public boolean byteMode = false;
	public volatile String pendingText = "";
	public String startMarker = null;
	public String endMarker = null;
	public boolean hexMode = false;
	public boolean intMode = false;
	public boolean charMode = true;
	public int blockSize = 0;

	public byte[] frameBuffer;
	public long timeoutMillis = 0;
	public long lastReceiveTime = 0;
	public int bufferOffset = 0;
	public int packetCount = 0;

	@Override
	public void SetId(String id) {
	}

	/**
	 *	Constructor.
	 */
	public SocketTransport(Context context, IEvent events, String options)
	{
		// Copy parameter
		this.context = context;
		this.events = events;
		transport = options.toLowerCase();

		if (transport.contains("raw") == true)
			framed = false;

		if (transport.contains("tcp") == true)
		{
			connection = new TcpComms(context);
		}
		else if (transport.contains("bt") == true)
		{
			// Run-time determination of availability
			int apiVersion = Integer.parseInt(Build.VERSION.SDK);
			if (apiVersion < Build.VERSION_CODES.ECLAIR)
				return;

			connection = new BluetoothComms(context);
		}
		else if (transport.contains("udp") == true)
		{
			if (CardViewImpl.logEnabled == true)
				Log.d("Nxt", "Transport = UDP");
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiManager.MulticastLock lock = wifiManager.createMulticastLock("Nxt_udp");
			lock.acquire();
		}
	}

	/**
	 *	Set connection timeout
	 *
	 * @param timeout The timeout in seconds.
	 */
	public void setTimeout(float timeout)
	{
		connection.SetTimeout(timeout);
		timeoutMillis = (long)(timeout * 1000f);
	}

	/**
	 *	Start automatic connect and receive.
	 *	This function runs in a separate thread.
	 *
	 * @param host		The remote host address/name
	 * @param port		The remote port number
	 * @param codePage	The code page to use (or empty to use default).
	 */
	public boolean startAutoReceive(final String host, final int port, final String codePage)
	{
		running = true;
		new Thread(new Runnable() {
			// This function runs in a separate thread
			public void run() {
				try
				{
					while (running)
					{
						if (connection.IsConnected() == false)
						{
							boolean result = connectToHost(host, port);
							if (result == false)
							{
								if (CardViewImpl.logEnabled == true)
									Log.d("Nxt", "Connect failed");
							}
							if (connectCallback != null)
								events.OnEvent(connectCallback + "(" + result + ")");
							if (result == false)
								Thread.sleep(1000);
						}
						else
						{
							String inputLine;
							connection.SetTimeout(60);
							if (byteMode)
							{
								// Get bytes in a loop
								byte[] buff = new byte[1];
								connection.Receive(buff, 1);
								processByte(buff[0]);
							}
							else {
								inputLine = receiveMessage(codePage);
								if (inputLine != null && receiveCallback != null) {
									if (framed) {
										String output = Base64.encodeToString(inputLine.getBytes(), Base64.NO_WRAP);
										events.OnEvent(receiveCallback + "(unescape(atob2(\\\"" + output + "\\\")))");
									}
									else {
										String output = Base64.encodeToString(inputLine.getBytes(), Base64.NO_WRAP);
										events.OnEvent(receiveCallback + "(atob2(\\\"" + output + "\\\"))");
									}
								}
							}
						}
					}
				} catch (Exception e) {
					ErrorReporter.report(e, new StringBuilder("AutoReceive failed: "), events);
				}
			}

		}).start();
		return true;
	}

	/**
	 *	Clear any pending data.
	 */
	public void clearPendingText()
	{
		pendingText = "";
	}

	/**
	 *	Process a received byte in a background thread
	 *
	 * @param b The received byte value.
	 */
	public void processByte(byte b)
	{
		// Check the idle timeout, if enabled.
		if (timeoutMillis > 0) {
			long now = System.currentTimeMillis();
			if (now - lastReceiveTime > timeoutMillis)
				pendingText = "";
		}
		lastReceiveTime = System.currentTimeMillis();

		String byteValueString = null;
		if (hexMode)
			byteValueString = String.format("%02X", b & 0xFF);
		else if (charMode)
			byteValueString = Character.toString((char)(b & 0xFF));
		else
			byteValueString = String.format("0x%02x", b & 0xFF);

		String message = null;
		if (endMarker != null)
		{
			// Have start-end markers
			if (byteValueString.equals(startMarker))
			{
				// Start marker received: start again
				pendingText = "";
			}
			else if (byteValueString.equals(endMarker))
			{
				// End marker received: send it
				message = pendingText;
				pendingText = "";
			}
			else
			{
				// Got ordinary byte, so add it after the start marker
				if (charMode == false && pendingText.length() > 0)
					pendingText += ",";
				pendingText += byteValueString;
			}
		}
		else
		{
			// Don't have start-end markers
			if (blockSize > 1)
			{
				// Fixed block size
				if (charMode == false && pendingText.length() > 0)
					pendingText += ",";
				pendingText += byteValueString;

				int blockThreshold = blockSize;
				if (charMode == false) {
					blockThreshold = blockSize + (hexMode ? 2 * blockSize : 4 * blockSize) - 1;
				}

				// Got a complete block?
				if (pendingText.length() >= blockThreshold)
				{
					message = pendingText;
					pendingText = "";
				}
			}
			else
			{
				// Send every received byte
				message = byteValueString;
			}
		}

		if (message != null && receiveCallback != null)
		{
			String result = android.util.Base64.encodeToString(message.getBytes(), android.util.Base64.NO_WRAP);
			events.OnEvent(receiveCallback + "(atob2(\\\"" + result + "\\\"))");
		}
	}

	/**
	 * Receive a message from the connection. Framed messages are preceded
	 * by a 4 byte little-endian length, raw data is read as it arrives.
	 *
	 * @param charSet The char set to use for decoding.
	 * @return The received text, or null on failure.
	 */
	public String receiveMessage(String charSet)
	{
		String msg = null;
		try {
			if (framed) {
				byte[] msgSizeBuff = new byte[4];
				connection.Receive(msgSizeBuff, 4);
				int msgSize = (msgSizeBuff[0] & 0xFF) | ((msgSizeBuff[1] & 0xFF) << 8) |
							((msgSizeBuff[2] & 0xFF) << 16) | ((msgSizeBuff[3] & 0xFF) << 24);
				if (CardViewImpl.logEnabled)
					Log.d("Nxt", "MsgSize=" + msgSize);
				if (msgSize > 1024000) {
					if (CardViewImpl.logEnabled)
						Log.d("Nxt", "INVALID MESSAGE SIZE.");
					disconnect();
				} else {
					byte[] data = new byte[msgSize];
					connection.Receive(data, msgSize);
					msg = new String(data, charSet);
				}
			} else {
				// Wait for the first byte, then take whatever else is available
				byte[] first = new byte[1];
				connection.Receive(first, 1);
				byte[] rest = new byte[65536];
				int n = connection.Receive(rest);
				if (n > -1) {
					// Decode the first byte with the rest, as it may start a multi-byte character
					byte[] all = java.util.Arrays.copyOf(first, n + 1);
					System.arraycopy(rest, 0, all, 1, n);
					msg = new String(all, charSet);
				}
			}
		} catch (Exception e) {
			ErrorReporter.report(e, new StringBuilder("ReceiveText failed: "), events);
		}
		return msg;
	}

	/**
	 * Connect to a host in the background.
	 *
	 * @param host The remote host address/name
	 * @param port The remote port number
	 * @return Always true; the result is reported to the connect callback.
	 */
	public boolean connectAsync(final String host, final int port)
	{
		// Start a new thread to connect in the background
		new Thread(new Runnable() {
			// This function runs in a separate thread
			public void run() {
				try
				{
					boolean result = connectToHost(host, port);
					if (result == false)
					{
						if (CardViewImpl.logEnabled == true)
							Log.d("Nxt", "Connect failed");
					}
					if (connectCallback != null)
						events.OnEvent(connectCallback + "(" + result + ")");
				} catch (Exception e) {
					ErrorReporter.report(e, new StringBuilder("Connect failed: "), events);
				}
			}

		}).start();
		return true;

	}

	/**
	 * Connect to a host, wrapped in try/catch.
	 *
	 * @param host The remote host address/name
	 * @param port The remote port number
	 * @return true if the connection succeeded, otherwise false.
	 */
	public boolean connectToHost(String host, int port)
	{
		boolean result = false;
		try {
			result = connection.Open(host, port);
		} catch (Exception e) {
			ErrorReporter.report(e, new StringBuilder("Connect failed: "), events);
		}
		return result;
	}

	public String getBroadcastAddress() {
		try {
			// Get DHCP info blocks
			DhcpInfo dhcp = wifiManager.getDhcpInfo();
			if (dhcp == null) {
				if (CardViewImpl.logEnabled == true)
					Log.d("Nxt", "Could not get dhcp info");
				return null;
			}

			int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			byte[] quads = new byte[4];
			for (int k = 0; k < 4; k++)
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			return InetAddress.getByAddress(quads).getHostAddress();
		} catch (Exception e) {
			Log.e("Nxt", "Could not get broadcast address", e);
			return null;
		}
	}

	/**
	 *	Disconnect from the current connection.
	 */
    public void disconnect()
    {
    	try
    	{
    		running = false;
    		if (connection != null)
    		{
    			connection.Close();
    		}
    		if (recieveSocket != null)
    		{
    			recieveSocket.close();
    			recieveSocket = null;
    		}
    		if (sendSocket != null)
    		{
    			sendSocket.close();
    			sendSocket = null;
    		}
    	}
    	catch (Exception e) {
    		ErrorReporter.report(e, new StringBuilder("Disconnect failed: "), events);
    	}
    }

    public final int bufferSizeFor(String text) {
    	int size = 32768;
    	text = text.toLowerCase();
    	if (text != null) {
    		if (text.contains("1k")) {
    			size = 1024;
    		} else if (text.contains("2k") && !text.contains("32k")) {
    			size = 2048;
    		} else if (text.contains("4k") && !text.contains("64k")) {
    			size = 4096;
    		} else if (text.contains("8k")) {
    			size = 8192;
    		} else if (text.contains("16k")) {
    			size = 16384;
    		} else if (text.contains("32k")) {
    			size = 32768;
    		} else if (text.contains("64k")) {
    			size = 65536;
    		}
    	}
    	return size;
    }

    /**
     * Start a UDP receiver in a background thread.
     *
     * @param charSet	The char set to use
     * @param port		The port to listen on
     * @param bufferSize	Buffer size for received data
     */
	public void startDatagramReceive(final String charSet, final int port, final String bufferSize) {
		running = true;
		new Thread(new Runnable() {
			// This function runs in a separate thread
			public void run() {
				while (running)
				{
					try {
						String msg = receiveDatagram(charSet, port, 3000, bufferSize);
						if (msg != null && receiveCallback != null) {
							if (CardViewImpl.logEnabled == true)
								Log.d("Nxt", "Got data");
							String result = android.util.Base64.encodeToString(msg.getBytes(), android.util.Base64.NO_WRAP);
							InetAddress otherAddr = recievePacket.getAddress();
							String otherHost = "0.0.0.0";
							if (otherAddr != null)
								otherHost = otherAddr.getHostAddress();
							events.OnEvent(receiveCallback + "(atob2(\\\"" + result + "\\\"),\\\"" + otherHost + "\\\")", true);
						}
					} catch (Exception e) {
						ErrorReporter.report(e, new StringBuilder("AutoReceiveDatagram failed: "), events);
					}
				}
			}
		}).start();
	}

	/**
	 * Receive a single UDP data packet with a specified timeout.
	 *
	 * @param charSet	The char set to use
	 * @param port		The port to listen on
	 * @param timeout	Timout in milliseconds
	 * @param bufferSize	Buffer size for received data
	 * @return The received message
	 */
	public String receiveDatagram(String charSet, int port, int timeout, String bufferSize) {
		try {
			// Create the receive socket on first use
			if (recieveSocket == null) {
				recieveSocket = new DatagramSocket(port);
				recieveSocket.setReceiveBufferSize(bufferSizeFor(bufferSize) * 10);
				receiveBuffer = new byte[bufferSizeFor(bufferSize)];
				recievePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);				
			}
			recieveSocket.setSoTimeout(timeout);
			recieveSocket.receive(recievePacket);
			return new String(recievePacket.getData(), 0, recievePacket.getLength(), charSet);
		} catch (SocketTimeoutException e) {
			return null;
		} catch (Exception e) {
			Log.e("Nxt", "Datagram receive failed", e);
			if (recieveSocket != null)
			{
				recieveSocket.close();
				recieveSocket = null;
			}
			return null;
		}
	}

	/**
	 * Receive a single UDP data packet, returning the raw data buffer with a specified timeout.
	 *
	 * @param port		The port to listen on
	 * @param timeout	Timout in milliseconds
	 * @param bufferSize	Buffer size for received data
	 * @return The received message
	 */
	public byte[] receiveDatagramRaw(int port, int timeout, String bufferSize) {
		try {
			// Create the receive socket on first use
			if (recieveSocket == null) {
				recieveSocket = new DatagramSocket(port);
				recieveSocket.setReceiveBufferSize(bufferSizeFor(bufferSize) * 10);
				receiveBuffer = new byte[bufferSizeFor(bufferSize)];
				recievePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);				
			}
			recieveSocket.setSoTimeout(timeout);
			recieveSocket.receive(recievePacket);
			return recievePacket.getData();
		} catch (SocketTimeoutException e) {
			return null;
		} catch (Exception e) {
			Log.e("Nxt", "Datagram receive failed", e);
			if (recieveSocket != null)
			{
				recieveSocket.close();
				recieveSocket = null;
			}
			return null;
		}
	}

    /**
     * Send a single UDP data packet to a host on a port.
     *
     * @param message	The message to send
     * @param charSet	The char set to use
     * @param host		The host address/name
     * @param port		The host port
     * @param bufferSize	Buffer size and data format options
     */
	public void sendDatagram(String message, String charSet, String host, int port, String bufferSize) throws IOException {
		bufferSize = bufferSize.toLowerCase();
		if (sendSocket == null || !host.equals(sendHost) || port != sendPort) {
			if (sendSocket != null)
				sendSocket.close();
			sendSocket = new DatagramSocket();
			if (host.indexOf(".255") > -1)
				sendSocket.setBroadcast(true);
			sendSocket.setSendBufferSize(bufferSizeFor(bufferSize) * 10);
			sendPacket = new DatagramPacket(new byte[]{0x0}, 1, InetAddress.getByName(host), port);
			sendHost = host;
			sendPort = port;
		}
		byte[] msgBytes = null;
		if (bufferSize.contains("hex") || bufferSize.contains("bytes")) {
			boolean hexMode = bufferSize.contains("hex");
			String [] parts = message.split(",");
			msgBytes = new byte[parts.length];
			for (int i = 0; i < parts.length; i++)
				msgBytes[i] = (byte) Integer.parseInt(parts[i], hexMode ? 16 : 10);
		}
		else {
			if (charSet.isEmpty())
				msgBytes = message.getBytes();
			else
				msgBytes = message.getBytes(charSet);			
		}
		sendPacket.setData(msgBytes, 0 , msgBytes.length);
		sendSocket.send(sendPacket);
	}

	/**
	 * Start a video stream.
	 * @param port The IP port to listen on.
	 * @param imageView The ImageView to be updated.
	 */
	public void startVideoStream(int port, final ImageViewIF imageView) {
		running = true;
		final int HEADERBYTES = 8;

		if (frameBuffer == null)
			frameBuffer = new byte[2764808];
		new Thread(new Runnable() {
			// This function runs in a separate thread
			public void run() {
				while (running)
				{
					try {
						byte[] packetBuffer = receiveDatagramRaw(port, 3000, "");
						if (packetBuffer != null) {
							int packetNumber = (packetBuffer[0] & 0xFF) | ((packetBuffer[1] & 0xFF) << 8);
							int numberOfPackets = (packetBuffer[2] & 0xFF) | ((packetBuffer[3] & 0xFF) << 8);
							byte frameNumberA = packetBuffer[4];
							byte frameNumberB = packetBuffer[5];
							byte frameNumberC = packetBuffer[6];
							byte frameNumberD = packetBuffer[7];
							int dataLength = recievePacket.getLength() - HEADERBYTES;								

							if (packetNumber == 0) {
								// Start new frame
								packetCount = 0;
								bufferOffset = 0;
							}
								
							System.arraycopy(packetBuffer,HEADERBYTES,frameBuffer,bufferOffset,dataLength);
							bufferOffset += dataLength;
							packetCount++;

							if (packetNumber >= numberOfPackets - 1) {
								// At end of frame
								if (packetCount < numberOfPackets) {
									if (CardViewImpl.logEnabled == true)
										Log.i("Nxt", "WARNING: Only " + packetCount + " of " + numberOfPackets + " packets received!");
								}
								Bitmap bmp = BitmapFactory.decodeByteArray(frameBuffer, 0, bufferOffset);
								imageView.showBitmap(bmp);
								bmp.recycle();
							}
						}												
					} catch (Exception e) {
						ErrorReporter.report(e, new StringBuilder("ReceiveVideo failed: "), events);
					}
				}
			}

		}).start();
	}
	
	/**
	 * Receive the currently available data from the connection as text.
	 *
	 * @param charSet	The char set to use
	 * @return The received message
	 */
	public String receiveText(String charSet) {
		try {
			byte[] byteResponse = new byte[65536];
			int n = connection.Receive(byteResponse);
			if (n > -1)
			{
				return new String(byteResponse, 0, n, charSet);
			}
			return null;
		} catch (Exception e) {
			ErrorReporter.report(e, new StringBuilder("ReceiveText failed: "), events);
			return null;
		}
	}

	/**
	 * Receive the currently available data from the connection.
	 * @param msgFormat	The required format ("hex" or other)
	 * @return The received data as a list of bytes
	 */
	public String receiveBytes(String msgFormat)
	{
		try
		{			
			msgFormat = msgFormat.toLowerCase();
			boolean hexMode = msgFormat.contains("hex");

			int n = 0;
			byte[] response = new byte[65536];
			n = connection.Receive(response);
			if (n < 0)
				return null;

			String list = "";
			for (int i = 0 ; i < n; i++)
			{
				byte b = response[i];
				if (i > 0)
					list += ","; 
				String valString = null;
				if (hexMode)
					valString = String.format("%02X", b & 0xFF);
				else
					valString = "0x" + Integer.toHexString(b & 0xFF);
				list += valString;
			}
			if (hexMode)
				list = "\"" + list + "\""; 
			else
				list = "[" + list + "]"; 
			return list;
		} catch (Exception e) {
			ErrorReporter.report(e, new StringBuilder("ReceiveBytes failed: "), events);
			return null;
		}
	}

	/**
	 * Check for connection.
	 * @return true if connected.
	 */
	public boolean isConnected()
	{
		try {
			return connection.IsConnected();
		} catch (Exception e) {
			ErrorReporter.report(e, new StringBuilder("IsConnected failed: "), events);
			return false;
		}
	}

	/**
	 * Ensure that the comms service is enabled.
	 * @return true if the comms service is enabled.
	 */
	public boolean isEnabled()
	{
		try
		{
			return connection.IsEnabled();
		} catch (Exception e) {
			ErrorReporter.report(e, new StringBuilder("IsEnabled failed: "), events);
			return false;
		}
	}

	/**
	 * Sends a string to the open connection, using the specified text encoding.
	 * @param message Message to send.
	 * @param codePage code page to used for byte conversion (null for default).
	 */
	public void sendText(String message, String codePage) throws UnsupportedEncodingException
    {
        if (hexMode || intMode)
        {
            String [] parts = message.split(",");
            byte[] msgBytes = new byte[parts.length];
            for (int i = 0; i < parts.length; i++)
            	msgBytes[i] = (byte) Integer.parseInt(parts[i], hexMode ? 16 : 10);
            connection.Send(msgBytes, true);
        }
        else
        {
            byte[] msgBytes = null;
            if (codePage == null)
                msgBytes = message.getBytes();
            else
                msgBytes = message.getBytes(codePage);
            connection.Send(msgBytes, true);
        }
    }

	/**
	 * Sends a list of byte values to the open connection.
	 * @param byteList	List of bytes (as text)
	 * @param msgFormat The required message format (hex or decimal)
	 */

	public void sendBytes(String byteList, String msgFormat)
	{
		try
		{			
			msgFormat = msgFormat.toLowerCase();
			boolean hexMode = msgFormat.contains("hex");
			String [] parts = byteList.split(",");
			byte[] msgBytes = new byte[parts.length];
			for (int i = 0; i < parts.length; i++)
				msgBytes[i] = (byte) Integer.parseInt(parts[i], hexMode ? 16 : 10);
			connection.Send(msgBytes, true);
		} catch (Exception e) {
			ErrorReporter.report(e, new StringBuilder("SendBytes failed: "), events);
		}
	}

	/**
	 *	Sends a string to the open connection.
	 * @param message Message to send.
	 * @param codePage code page to used for byte conversion (empty for default).
	 */
	public void sendData(String message, String codePage)
	{
		try {
			if (framed) {
				byte[] sizeBytes = new byte[4];
				byte[] messageBytes;
				if (codePage.isEmpty())
					messageBytes = message.getBytes();
				else
					messageBytes = message.getBytes(codePage);
				sizeBytes[0] = (byte)(messageBytes.length);
				sizeBytes[1] = (byte)(messageBytes.length >> 8);
				sizeBytes[2] = (byte)(messageBytes.length >> 16);
				sizeBytes[3] = (byte)(messageBytes.length >> 24);
				byte[] both = new byte[sizeBytes.length + messageBytes.length];
				System.arraycopy(sizeBytes, 0, both, 0, sizeBytes.length);
				System.arraycopy(messageBytes, 0, both, sizeBytes.length, messageBytes.length);
				connection.Send(both, true);
			} else {
				byte[] messageBytes;
				if (codePage.isEmpty())
					messageBytes = message.getBytes();
				else
					messageBytes = message.getBytes(codePage);
				connection.Send(messageBytes, true);
			}
		} catch (Exception e) {
			ErrorReporter.report(e, new StringBuilder("SendData failed: "), events);
			return;
		}
	}

	/**
	 *	Downloads a file from the current connection to a local file.
	 *	This functions runs in a separate thread (asynchronous)
	 *
	 * @param filename	The local file target for the download.
	 */
	public void downloadFile(final String filename) {
		// Save a reference to the context.
		appContext = context.getApplicationContext();
		notificationManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, NotifyClickAct.class);
		intent.setAction("" + ++notificationId);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
			Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_IMMUTABLE :0);

		IntentFilter filter = new IntentFilter("Cancel");
		context.registerReceiver(cancelReceiver, filter);
		filter = new IntentFilter("Retry");
		context.registerReceiver(cancelReceiver, filter);

		Notification notification = new Notification(R.drawable.icon, "Downloading...", System.currentTimeMillis());
		notification.contentView = new RemoteViews(appContext.getPackageName(), R.layout.download);		
		notification.contentIntent = contentIntent;
		notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.icon);
		notification.contentView.setTextViewText(R.id.status_text, filename);
		notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
		notificationManager.notify(notificationId, notification);
		if (CardViewImpl.logEnabled == true)
			Log.d("Nxt", "DownloadFile:   id = " + notificationId);
		final int id = notificationId;

		// Start receiving the file in a new thread.
		new Thread(new Runnable() {
			// This function runs in a separate thread
			public void run() {
				try {
					int n = receiveFile(filename, notification);
					if (n == 0)
						throw new RuntimeException("Zero bytes read");
					if (downloadCallback != null)
						events.OnEvent(downloadCallback + "(" + n + ")");
					disconnect();
				} catch (Exception e) {
					Log.e("Nxt", "File download failed: ", e);
					notificationManager.cancel(id);
					disconnect();
					if (downloadCallback != null) {
						if (cancelState == 1)
							events.OnEvent(downloadCallback + "(-1)");
						else
							events.OnEvent(downloadCallback + "(0)");
					}
				}
			}

		}).start();
	}

	// Cancel command listener
	public final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (CardViewImpl.logEnabled == true)
				Log.d("Nxt", "BroadcastReceiver:  NetClientIF Action = > "+action);
			if (action.compareTo("Cancel") == 0) {
				final int id = intent.getIntExtra("notification_id", 0);
				if (CardViewImpl.logEnabled == true)
					Log.d("Nxt", "BroadcastReceiver:   id = " + id);
				notificationManager.cancel(id);
				SocketTransport.this.context.unregisterReceiver(cancelReceiver);
				cancelState = 1;
				disconnect();
			}
		}
	};

	/**
	 *	Sets the callback to use when an asynchronous receive operation has completed.
	 *
	 * @param callback Name of the Javascript function to call
	 */
	public void setReceiveCallback(String callback)
	{
		receiveCallback = callback;
	}

	/**
	 *	Sets the callback to use when an asynchronous download operation has completed.
	 *
	 * @param callback Name of the Javascript function to call
	 */
	public void setDownloadCallback(String callback)
	{
		downloadCallback = callback;
	}

	/**
	 *	Sets the callback to use when an asynchronous connect operation has completed.
	 *
	 * @param callback Name of the Javascript function to call
	 */
	public void setConnectCallback(String callback)
	{
		connectCallback = callback;
	}

	public void setDataFormat(String format) {
		String fmt = format.toLowerCase(java.util.Locale.ROOT);
		intMode = false;
		charMode = false;
		hexMode = false;
		if (fmt.indexOf("hex") > -1)
			hexMode = true;
		else if (fmt.indexOf("int") > -1)
			intMode = true;
		else
			charMode = true;
		byteMode = true;
	}

	public void configureFraming(String type, String param, String param2) {
		try {
			String fmt = type.toLowerCase(java.util.Locale.ROOT);
			if (fmt.indexOf("size") > -1)
			{
				blockSize = Integer.parseInt(param);
			}
			else if (fmt.indexOf("end") > -1)
			{
				if (charMode == false && hexMode == false)
					endMarker  = String.format("0x%02x", Integer.parseInt(param) & 0xFF);
				else
					endMarker = param;
				if (fmt.indexOf("start-end") > -1) {
					if (charMode == false && hexMode == false)
						startMarker = String.format("0x%02x", Integer.parseInt(param2) & 0xFF);
					else
						startMarker = param2;
					// We have received the start marker as param and the end marker as param2.
					// swap them around.
					String temp = startMarker;
					startMarker = endMarker;
					endMarker = temp;
				}
			}
			else
			{
				blockSize = 0;
				endMarker = null;
				startMarker = null;
			}
			byteMode = true;
		} catch (Exception e) {
			// Invalid numbers leave the settings unchanged
		}
	}

	/**
	 *	Receives a file from the current connection.
	 *	This function must be run in a background thread.
	 *
	 * @return The number of bytes received.
	 */
	public final int receiveFile(String fileName, Notification notification)
	{
		if (CardViewImpl.logEnabled == true)
			Log.d("Nxt", "Receiving file...");
		cancelState = 0;
		progress = 0;
		int baseMessageSize = 4;		// Message size integer
		FileOutputStream os = null;
		int totalSize = 0;
		int currentSize = 0;
		float timeout = connection.GetTimeout();
		connection.SetTimeout(10f);

		String tmpFilename = fileName + "_tmp";
		File f = new File(tmpFilename);
		if(f.exists())
			f.delete();
		if (CardViewImpl.logEnabled)
			Log.d("Nxt", "Opening file\r\n");
		try
		{
			f.createNewFile();
		} catch (Exception e) {
			ErrorReporter.report(e, new StringBuilder("Can't create file " + tmpFilename + " : "), events);
			connection.SetTimeout(timeout);
			return 0;
		}

		try
		{
			// Read the message size into a byte array
			byte[] msgSizeBuff = new byte[4];
			connection.Receive(msgSizeBuff, baseMessageSize);
			totalSize = (msgSizeBuff[0] & 0xFF) | ((msgSizeBuff[1] & 0xFF) << 8) |
						((msgSizeBuff[2] & 0xFF) << 16) | ((msgSizeBuff[3] & 0xFF) << 24);
			if (CardViewImpl.logEnabled)
				Log.d("Nxt","MsgSize=" + totalSize);

			if(totalSize > 102400000)
			{
				if (CardViewImpl.logEnabled)
					Log.d("Nxt", "INVALID MESSAGE SIZE");
				currentSize = 0;
				return currentSize;
			}

			os = new FileOutputStream(f);

			// Read blocks until complete or cancelled
			for(;cancelState == 0;)
			{
				byte[] block = new byte[10240];
				int count = Math.min(10240, totalSize - currentSize);
				connection.Receive(block, count);
				currentSize += count;			
				progress = (int)((long)currentSize * 100 / totalSize);
				if (CardViewImpl.logEnabled)
					Log.d("Nxt","Progress = " + progress + "%");
				if (notification != null)
					showProgress(notification, progress, fileName);
				os.write(block, 0 , count);
				
				// Stop when we've got everything
				if(currentSize >= totalSize) {
					if (CardViewImpl.logEnabled)
						Log.d("Nxt", "END OF MESSAGE.\r\n");
					if (CardViewImpl.logEnabled)
						Log.d("Nxt", "Closing file.\r\n");
					os.flush();
					os.close();
					File target = new File(fileName);
					if(target.exists()) {
						target.delete();
					}
					f.renameTo(target);
					progress = 100;
					connection.SetTimeout(timeout);
					return currentSize;
				}
				// Otherwise wait a millisecond before the next block
				Thread.sleep(1);				
			}
			if (cancelState != 0)
			{
				if (CardViewImpl.logEnabled == true)
					Log.d("Nxt", "Download cancelled");
			}
		} catch (Exception e) {
			ErrorReporter.report(e, new StringBuilder("Can't download file " + fileName + " : "), events);
		}
		// Close and delete the file as something has gone wrong and we are
		// probably in a bad state.
		try {
			if (CardViewImpl.logEnabled)
				Log.d("Nxt", "Closing and deleting file");
			if (os != null)
				os.close();
			f.delete();
		} catch (Exception e1) {
		}

		connection.SetTimeout(timeout);
		return 0;
	}

	/**
	 *	Receives a file from the current connection, either waiting for it
	 *	or in a background thread.
	 *
	 * @return The number of bytes received when waiting, otherwise 0.
	 */
	public int receiveFileAsync(final String fileName, boolean waitTillComplete)
	{
		int currentSize = 0;
		if (CardViewImpl.logEnabled == true)
			Log.d("Nxt", "ReceiveFile( wait=" + waitTillComplete +")");
		if (waitTillComplete == true)
		{
			currentSize = receiveFile(fileName, null);
			if (currentSize == 0)
				if (CardViewImpl.logEnabled == true)
					Log.d("Nxt", "Zero bytes read");
		}
		else
		{
			// Start receiving the file in a new thread.
			new Thread(new Runnable() {
				// This function runs in a separate thread
				public void run() {
					try {
						int n = receiveFile(fileName, null);
						if (n == 0)
							if (CardViewImpl.logEnabled == true)
								Log.d("Nxt", "Zero bytes read");
						if (downloadCallback != null)
							events.OnEvent(downloadCallback + "(" + n + ")");
					} catch (Exception e) {
						Log.e("Nxt", "File download failed: ", e);
						if (downloadCallback != null)
						{
							if (cancelState == 1)
								events.OnEvent(downloadCallback + "(-1)");
							else
								events.OnEvent(downloadCallback + "(0)");
						}
					}
				}

			}).start();
		}
		return currentSize;
	}

	/**
	 * Show progress
	 * @param notification The Notification object
	 * @param percentComplete The percentage complete (0 - 100)
	 * @param fileName The file name being received 
	 */
	public final void showProgress(Notification notification, int percentComplete, String fileName) {
		if (percentComplete == 100) {
			// Command to view finished file
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			Uri uri = Uri.parse(fileName);
			intent.setDataAndType(uri, "audio/*");
			int flags = Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_IMMUTABLE :0;
			notification.contentIntent = PendingIntent.getActivity(context, 0, intent, flags);
			notification.contentView.setTextViewText(R.id.message_text, "Select to play file");
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		}
		notification.contentView.setProgressBar(R.id.status_progress, 100, percentComplete, false);
		notificationManager.notify(notificationId, notification);
	}

}
