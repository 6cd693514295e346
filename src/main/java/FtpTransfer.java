import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.rms.RecordStore;

/**
 * Runs one FTP session on its own thread: loads the list and location records, logs in, opens a
 * passive data connection, then downloads (mode 1) or uploads (mode 2) the file "<listName>.txt".
 * Any other mode only logs in and quits.
 */
public final class FtpTransfer implements Runnable {
	// RecordStore vars
	private MainCanvas canvas = null;
	private int listRecordId;
	private int locationRecordId;
	private String listName = null;
	private String locationName = null;

	private String host = null;
	private String folder = null;
	private String user = null;
	private String password = null;
	private SocketConnection controlSocket = null;
	private InputStream controlIn = null;
	private OutputStream controlOut = null;
	private String reply = null;
	private boolean failed;
	private boolean connected;

	private int mode;
	private String dataUrl = null;
	private SocketConnection dataSocket = null;


	/**
	 * The thread starts at the end of the constructor, so every field that run() reads is assigned
	 * before start().
	 */
	public FtpTransfer(MainCanvas canvas, int listRecordId, int mode) {
		this.canvas = canvas;
		this.listRecordId = listRecordId;
		this.mode = mode;

		// Start the main thread
		Thread mainThread = new Thread(this);
		mainThread.start();
	}

	public final void run() {
		// Initialize the FTP varables (load them from recordStore)
		// First, fetch the 'list' from recordStore
		try {
			RecordStore readStore = RecordStore.openRecordStore("lists", true);
			byte[] b = readStore.getRecord(this.listRecordId);
			ByteArrayInputStream bis = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bis);

			// Set all variables to right values.
			this.listName = dis.readUTF();
			// The "lists" record layout is a UTF name followed by an int that is the record id in
			// "locations". The order must match whatever writes the record.
			this.locationRecordId = dis.readInt();
			// Store the list setting together with its record id
			canvas.listSetting = new MenuItem("listname", this.listName);
			canvas.listSetting.group = this.listRecordId;

			// Close RecordStore
			readStore.closeRecordStore();
		} catch (Exception e) {
			canvas.logError("An error occured while trying to load lists in RMS: " + e.toString());
		}

		// Then, fetch the 'location' from recordStore
		try {
			RecordStore readStore = RecordStore.openRecordStore("locations", true);
			byte[] b = readStore.getRecord(this.locationRecordId);
			ByteArrayInputStream bis = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bis);

			// Set all variables to right values.
			this.locationName = dis.readUTF();
			// The "locations" record layout is name, two UTF parts joined by ":" into the
			// host:port of the socket URL, then folder, user and password.
			this.host = dis.readUTF() + ":" + dis.readUTF();
			this.folder = dis.readUTF();
			this.user = dis.readUTF();
			this.password = dis.readUTF();
			// Store the location setting together with its record id
			canvas.locationSetting = new MenuItem("listlocation", this.locationName);
			canvas.locationSetting.group = this.locationRecordId;

			// Close RecordStore
			readStore.closeRecordStore();
		} catch (Exception e) {
			canvas.logError("An error occured while trying to load locations in RMS: " + e.toString());
		}

		// Open a socket connection to the FTPhost
		try {
			this.controlSocket = (SocketConnection)Connector.open("socket://" + this.host);
			this.controlSocket.setSocketOption(SocketConnection.DELAY, 1);
			this.controlSocket.setSocketOption(SocketConnection.KEEPALIVE, 1);
			this.controlSocket.setSocketOption(SocketConnection.LINGER, 1);
			this.controlSocket.setSocketOption(SocketConnection.RCVBUF, 8000);
			this.controlSocket.setSocketOption(SocketConnection.SNDBUF, 8000);
			// Open the input/output stream.
			this.controlIn =  this.controlSocket.openInputStream();
			this.controlOut = this.controlSocket.openOutputStream();
		} catch (Exception e) {
			canvas.logError("Error while opening socket connection to " + this.host + ". " + e.toString());
			this.failed = true;
		}

		// Now, everything is set to go with an open handshake to the server and 
		// a connection.
		if (this.controlSocket == null || this.controlIn == null || this.controlOut == null || this.failed) {
			// The control connection could not be set up
			return;
		}

		try {
			// Read initial response message from server (see RFC959 for details)
			this.reply = readReply();
			// A reply line whose fourth character is not a space is a continuation line of a
			// multi-line reply (e.g. "220-"). Reading stops at the "nnn " line, and only that
			// line's code is checked.
			while (!this.reply.substring(3, 4).equals(" ")) {
				canvas.logMessage(this.reply);
				this.reply = readReply();
			}
			// connected is set only here. If the greeting fails, no QUIT is sent later.
			if (!this.reply.startsWith("220 ")) {
				this.failed = true;
				canvas.logError("An error occurred: Could not connect to FTP server.");
			} else {
				this.connected = true;
				canvas.logMessage(this.reply);
			}

			// Send user name
			if (!this.failed) {
				this.sendCommand("USER " + this.user);
				this.reply = readReply();
				while (!this.reply.substring(3, 4).equals(" ")) {
					canvas.logMessage(this.reply);
					this.reply = readReply();
				}
				// Only 331 is accepted after USER.
				if (!this.reply.startsWith("331 ")) {
					this.failed = true;
					canvas.logError("An error occurred: User not found.");
				}
				canvas.logMessage(this.reply);
			}

			// Send password
			if (!this.failed) {
				this.sendCommand("PASS " + this.password);
				this.reply = readReply();
				while (!this.reply.substring(3, 4).equals(" ")) {
					canvas.logMessage(this.reply);
					this.reply = readReply();
				}
				if (!this.reply.startsWith("230 ")) {
					this.failed = true;
					canvas.logError("An error occurred: Wrong password.");
				}
				canvas.logMessage(this.reply);
			}

			// Send set asci mode
			if (!this.failed) {
				this.sendCommand("TYPE A");
				this.reply = readReply();
				while (!this.reply.substring(3, 4).equals(" ")) {
					canvas.logMessage(this.reply);
					this.reply = readReply();
				}
				if (!this.reply.startsWith("200 ")) {
					this.failed = true;
					canvas.logError("An error occurred: Could not set transfer mode to ascii.");
				}
				canvas.logMessage(this.reply);
			}

			// Set correct working directory
			if (!this.folder.equals("") && !this.failed) {
				this.sendCommand("CWD " + this.folder);
				this.reply = readReply();
				while (!this.reply.substring(3, 4).equals(" ")) {
					canvas.logMessage(this.reply);
					this.reply = readReply();
				}
				if (!this.reply.startsWith("250 ")) {
					this.failed = true;
					canvas.logError("An error occurred: Could not enter folder specified.");
				}
				canvas.logMessage(this.reply);
			}

			// Enter passive mode, in order to open a data connection
			if (!this.failed) {
				this.sendCommand("PASV");
				this.reply = readReply();
				while (!this.reply.substring(3, 4).equals(" ")) {
					canvas.logMessage(this.reply);
					this.reply = readReply();
				}
				if (!this.reply.startsWith("227 ")) {
					this.failed = true;
					canvas.logError("An error occurred: Could not set passive mode.");
				}
				canvas.logMessage(this.reply);
			}

			// Parse the "227" response (four address bytes, then two bytes of the data port)
			if (!this.failed) {
				int open = this.reply.indexOf('(');
				int close = this.reply.indexOf(')', open + 1);

				// Separate the substring. six bytes expected.
				if (close > 0) {
					String str = this.reply.substring(open + 1, close);
					String[] bytes = new String[6];

					// Search for "," as separator of address bytes
					int word = 0;
					int index = 0;
					int start = 0;
					// Iterate all words
					for (word = 0; word < 5; word++) {
						index = str.indexOf(",", start);
						bytes[word] = str.substring(start, index);
						start = index + 1;
					}

					// Read the last word
					bytes[5] = str.substring(start, str.length());
					String server = bytes[0] + "." + bytes[1] + "." + bytes[2] + "." + bytes[3];
					int port = (Integer.parseInt(bytes[4]) << 8) + Integer.parseInt(bytes[5]);
					this.dataUrl = "socket://" + server + ":" + port;
				}

				// Use dataUrl to open another socketConnection, server = the same (except port)
				if (this.dataUrl != null && !this.failed) {
					try {
						// The data connection is opened before RETR or STOR is sent, as passive
						// mode requires.
						this.dataSocket = (SocketConnection)Connector.open(this.dataUrl);
						this.dataSocket.setSocketOption(SocketConnection.DELAY, 1);
						this.dataSocket.setSocketOption(SocketConnection.KEEPALIVE, 1);
						this.dataSocket.setSocketOption(SocketConnection.LINGER, 1);
						this.dataSocket.setSocketOption(SocketConnection.RCVBUF, 8000);
						this.dataSocket.setSocketOption(SocketConnection.SNDBUF, 8000);
					} catch (Exception e) {
						canvas.logError("An error occurred: Could not create datasocket. " + e.toString());
						this.failed = true;
					}
				}
			}
		} catch (Exception e) {
			canvas.logError("Error while opening FTP location. " + e.toString());
			this.failed = true;
		}

		// Now, start the transfer mode
		switch (mode) {
			// Retrieve file
			case 1:
				if (this.dataSocket != null && !this.failed) {
						this.sendCommand("RETR " + this.listName + ".txt");
						this.reply = readReply();
						while (!this.reply.substring(3, 4).equals(" ")) {
							canvas.logMessage(this.reply);
							this.reply = readReply();
						}
						// A 550 reply means the list file does not exist yet. It is logged as a
						// message, not an error.
						if (!this.reply.startsWith("150 ")) {
							this.failed = true;
							if (this.reply.startsWith("550 ")) canvas.logMessage("File not created yet.");
							else canvas.logError("An error occurred: Could not download file.");
						}
						canvas.logMessage(this.reply);

						// Open input stream to get input data
						if (!this.failed) {
							try {
								InputStream inStream = this.dataSocket.openInputStream();
								int r = 0;
								StringBuffer line = new StringBuffer();
								// Add each received line to the list
								while (r >= 0) {
									r = inStream.read();
									if (r >= 0) {
										if (r != '\n' && r != '\r') line.append((char)r);
										if (r == '\n') {
											// add line to list
											canvas.menu.appendItem(
													new MenuItem("", line.toString()),
													22);
											line = new StringBuffer();
										}
									}
								}
								// add the last line, when the file doesn't end with a newline
								if (line.length() > 0) canvas.menu.appendItem(new MenuItem("", line.toString()), 22);

								// Close stream and socket
								inStream.close();
								// The server sends 226 once the data connection has finished, so
								// the data socket is closed before the closing reply is read.
								this.dataSocket.close();
								this.dataSocket = null;
							} catch (Exception e) {
								canvas.logError("Error while reading file. " + e.toString());
							}

							// Get closing message
							this.reply = readReply();
							while (!this.reply.substring(3, 4).equals(" ")) {
								canvas.logMessage(this.reply);
								this.reply = readReply();
							}
							if (!this.reply.startsWith("226 ")) {
								this.failed = true;
								canvas.logError("An error occurred: File upload was not successful.");
							}
							canvas.logMessage(this.reply);
						}

						// Go to the listing view, add some commands
						MainCanvas.title = canvas.listSetting.value;
						canvas.menu.addSlot("back", 17);
						canvas.menu.addSlot("savelistcontent", 24);
						canvas.menu.addSlot("additem", 21);
				}
				break;

			// Store file
			case 2:
				if (this.dataSocket != null && !this.failed) {
					this.sendCommand("STOR " + this.listName + ".txt");
					this.reply = readReply();
					while (!this.reply.substring(3, 4).equals(" ")) {
						canvas.logMessage(this.reply);
						this.reply = readReply();
					}
					if(!this.reply.startsWith("150 ")) {
						this.failed = true;
						canvas.logError("An error occurred: Could not upload file.");
					}
					canvas.logMessage(this.reply);

					// Open output stream to store the data
					if (!this.failed) {
						// Open output stream to store data
						try {
							OutputStream outStream = this.dataSocket.openOutputStream();
							// linearly walk through the list and write lines to output
							MenuItem item = canvas.menu.getRoot();
							// The walk starts after the root. Only items with an empty key are
							// list entries and get written.
							while (item.next != null) {
								item = item.next;
								if (item.key.equals("")) {
									// Is a list item, write to stream
									byte[] b = item.value.getBytes("ISO-8859-1");
									outStream.write(b, 0, b.length);
									// write newline
									b = "\r\n".getBytes();
									outStream.write(b, 0, b.length);
								}
							}
							// Let buffer flush and close stream
							outStream.flush();
							outStream.close();
							// Closing the data socket marks the end of the uploaded file. Only
							// after that does the server send 226.
							this.dataSocket.close();
						} catch (Exception e) { }
						this.dataSocket = null;

						// Get closing message
						this.reply = readReply();
						while(!this.reply.substring(3, 4).equals(" ")) {
							canvas.logMessage(this.reply);
							this.reply = readReply();
						}
						if(!this.reply.startsWith("226 ")) {
							this.failed = true;
							canvas.logError("An error occurred: File upload was not successful.");
						}
						canvas.logMessage(this.reply);
					}
				}
				// Index 17 is opened after an upload whether or not it succeeded.
				canvas.menu.openIndex(17);
				break;
		}

		// Close connections and streams
		if (this.connected) {
			// Close connection
			this.sendCommand("QUIT");
			this.reply = readReply();
			while (!this.reply.substring(3, 4).equals(" ")) {
				canvas.logMessage(this.reply);
				this.reply = readReply();
			}
			// Last message
			canvas.logMessage(this.reply);
		}

		// Close streams and scoket. Main thread stops here
		try {
			this.controlIn.close();
			this.controlSocket.close();
		} catch (Exception e) { }
		this.controlSocket = null;
	}

	private void sendCommand(String cmd) {
		try {
			// FTP commands end with CRLF.
			this.controlOut.write((cmd + "\r\n").getBytes());
			this.controlOut.flush();
		} catch (Exception e) {
			canvas.logMessage(e.toString());
		}
	}

	/**
	 * Returns one reply line without CR or LF. The LF that follows a CR is read and dropped at the
	 * start of the next call. End of stream or an exception yields a "421 " line, so callers see a
	 * final reply and treat it as failure.
	 */
	private String readReply() {
		try {
			int r = 0;
			StringBuffer line = new StringBuffer();
			while (r != '\r') {
				r = this.controlIn.read();
				// The server closed the connection: answer as a server that is closing it (see RFC959)
				if (r < 0) return "421 Connection closed by server.";
				// Avoid line breaks and carriage returns
				if (r != '\n' && r != '\r') line.append((char)r);
			}

			return new String(line);
		} catch (Exception e) {
			return "421 " + e.toString();
		}
	}
}
