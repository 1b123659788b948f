/*
 * Runs one HTTP exchange on a daemon thread and leaves the outcome in the public fields done, code
 * and data for other code to poll. Every constructor except the no-argument one stores the
 * connection and request options and starts the thread at once. run first writes an optional
 * request body, then reads the status code. The body is either UTF-8 text lines or Java-serialized
 * objects, and either may be gzip-compressed. On status 200 with readOutput equal to 1, run fills
 * data from the reply through one of three readers: text lines, a sequence of objects, or one
 * gzipped list. Serialized replies go through a deserializer that accepts only two classes.
 */
package com.eg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ConnectionThread extends Thread {
	private HttpURLConnection con;
	/**
	 * Used only in failure messages; when null, failures print nothing to standard output.
	 */
	private String caller = null;
	/**
	 * Selects the request body format: serialized objects when true, text lines when false, unless
	 * isGzip overrides it.
	 */
	private boolean isObjectStream = false;
	private boolean isGzip = false;

	/**
	 * Set true when run finishes or fails with an exception, after code and data have been
	 * assigned.
	 */
	public boolean done = false;
	/**
	 * The HTTP status on success and 0 on any failure, so 0 never means a real status.
	 */
	public int code = 0;
	public ArrayList data = null;

	private ArrayList input = null;
	/**
	 * Each element is written separately after whoIs and input, whereas input itself goes out as
	 * one object in object mode.
	 */
	private Object inputList[] = null;
	private String whoIs = null;
	private boolean haveToConnect = false;
	private boolean sendEncryptedText = false;
	private boolean respObjectStream = false;
	/**
	 * Only the value 1 reads the response body; any other value leaves data as an empty list.
	 */
	private int readOutput = 1;

	/**
	 * Neither starts the thread nor sets con, so run cannot reach a server from this instance
	 * unless con is assigned elsewhere.
	 */
	public ConnectionThread() {
		setName("ConnectionThread");
		setDaemon(true);
	}

	/**
	 * haveToConnect stays false here, so run writes no body and goes straight to reading the
	 * response.
	 */
	public ConnectionThread(HttpURLConnection con, boolean isObjectStream) {
		this.con = con;
		this.isObjectStream = isObjectStream;
		this.respObjectStream = isObjectStream;
		setDaemon(true);
		start();
	}

	public ConnectionThread(HttpURLConnection con, boolean isObjectStream,
			String caller) {
		this.con = con;
		this.isObjectStream = isObjectStream;
		this.caller = caller;
		this.respObjectStream = isObjectStream;
		setDaemon(true);
		start();
	}

	/**
	 * Copying the list into inputList means that in object mode each element is sent as its own
	 * object rather than the list as a single object.
	 */
	public ConnectionThread(HttpURLConnection con, boolean isObjectStream,
			ArrayList input) {
		this.con = con;
		this.isObjectStream = isObjectStream;
		this.respObjectStream = isObjectStream;
		this.haveToConnect = true;

		if (input != null) {
			inputList = new Object[input.size()];
			for (int i = 0; i < inputList.length; i++) {
				inputList[i] = input.get(i);
			}
		}
		whoIs = null;

		setDaemon(true);
		start();
	}

	public ConnectionThread(HttpURLConnection con, boolean isObjectStream,
			ArrayList input, int readOutput) {
		this.con = con;
		this.isObjectStream = isObjectStream;
		this.respObjectStream = isObjectStream;
		this.haveToConnect = true;

		if (input != null) {
			inputList = new Object[input.size()];
			for (int i = 0; i < inputList.length; i++) {
				inputList[i] = input.get(i);
			}
		}

		setDaemon(true);
		this.readOutput = readOutput;
		start();
	}

	
	/**
	 * The list is kept by reference. It is sent as one object in object mode, or as one line per
	 * element in text mode.
	 */
	public ConnectionThread(HttpURLConnection con, boolean isObjectStream,
			String whoIs, ArrayList input) {
		this.con = con;
		this.isObjectStream = isObjectStream;
		this.respObjectStream = isObjectStream;
		this.haveToConnect = true;
		this.input = input;
		this.whoIs = whoIs;
		setDaemon(true);
		start();
	}

	
	public ConnectionThread(HttpURLConnection con, boolean isObjectStream,
			String whoIs, ArrayList input, int readOutput) {
		this.con = con;
		this.isObjectStream = isObjectStream;
		this.respObjectStream = isObjectStream;
		this.haveToConnect = true;
		this.input = input;
		this.whoIs = whoIs;
		setDaemon(true);
		this.readOutput = readOutput;
		start();
	}

	
	public ConnectionThread(HttpURLConnection con, boolean isObjectStream,
			String whoIs, boolean isGzip, ArrayList input) {
		this.con = con;
		this.isObjectStream = isObjectStream;
		this.respObjectStream = isObjectStream;
		this.isGzip = isGzip;
		this.haveToConnect = true;
		this.input = input;
		this.whoIs = whoIs;
		setDaemon(true);
		start();
	}

	
	/**
	 * A separate respObjectStream lets the two formats differ, for example a text request answered
	 * by a serialized reply.
	 */
	public ConnectionThread(HttpURLConnection con, boolean isObjectStream,
			String whoIs, boolean isGzip,ArrayList input,boolean respObjectStream) {
		this.con = con;
		this.isObjectStream = isObjectStream;
		this.respObjectStream = respObjectStream;
		this.isGzip = isGzip;
		this.haveToConnect = true;
		this.input = input;
		this.whoIs = whoIs;
		setDaemon(true);
		start();
	}

	
	/**
	 * input is written first as a whole, then each element of input2 from its copy in inputList.
	 */
	public ConnectionThread(HttpURLConnection con, boolean isObjectStream,
			String whoIs, boolean isGzip,ArrayList input,ArrayList input2,boolean respObjectStream) {
		this.con = con;
		this.isObjectStream = isObjectStream;
		this.respObjectStream = respObjectStream;
		this.isGzip = isGzip;
		this.haveToConnect = true;
		this.input = input;
		if (input2 != null) {
			inputList = new Object[input2.size()];
			for (int i = 0; i < inputList.length; i++) {
				inputList[i] = input2.get(i);
			}
		}
		this.whoIs = whoIs;
		setDaemon(true);
		start();
	}

	
	public ConnectionThread(HttpURLConnection con, boolean isObjectStream,
			String whoIs, boolean isGzip, ArrayList input, ArrayList list, int readOutput) {
		this.con = con;
		this.isObjectStream = isObjectStream;
		this.respObjectStream = isObjectStream;
		this.isGzip = isGzip;
		this.haveToConnect = true;
		this.input = input;
		if (list != null) {
			inputList = new Object[list.size()];
			for (int i = 0; i < inputList.length; i++) {
				inputList[i] = list.get(i);
			}
		}
		this.whoIs = whoIs;
		this.readOutput = readOutput;
		setDaemon(true);
		start();
	}
	
	/**
	 * The array is stored as given, not copied.
	 */
	public ConnectionThread(HttpURLConnection con, boolean isObjectStream,
			String whoIs, boolean isGzip,Object[] list) {
		this.con = con;
		this.isObjectStream = isObjectStream;
		this.isGzip = isGzip;
		this.haveToConnect = true;
		this.inputList = list;
		this.whoIs = whoIs;
		this.respObjectStream = isObjectStream;
		setDaemon(true);
		start();
	}
	
	public ConnectionThread(HttpURLConnection con, boolean isObjectStream,
			String whoIs, boolean isGzip,Object[] list,boolean respObjectStream) {
		this.con = con;
		this.isObjectStream = isObjectStream;
		this.isGzip = isGzip;
		this.haveToConnect = true;
		this.inputList = list;
		this.whoIs = whoIs;
		this.respObjectStream =respObjectStream;
		setDaemon(true);
		start();
	}


	
	/**
	 * sendEncryptedText takes effect only on the plain text path, not with gzip or object mode.
	 */
	public ConnectionThread(HttpURLConnection con, boolean isObjectStream,
			String whoIs, ArrayList input, boolean sendEncryptedText) {
		this.con = con;
		this.isObjectStream = isObjectStream;
		this.respObjectStream = isObjectStream;
		this.haveToConnect = true;
		this.input = input;
		this.whoIs = whoIs;
		this.sendEncryptedText = sendEncryptedText;
		setDaemon(true);
		start();
	}

	
	public ConnectionThread(HttpURLConnection con, boolean isObjectStream,
			String whoIs, ArrayList input, Object[] list) {
		this.con = con;
		this.isObjectStream = isObjectStream;
		this.respObjectStream = isObjectStream;
		this.haveToConnect = true;
		this.input = input;
		this.inputList = list;
		this.whoIs = whoIs;
		setDaemon(true);
		start();
	}

	
	/**
	 * The Vector is copied into a new ArrayList, so an object-mode body carries an ArrayList.
	 */
	public ConnectionThread(HttpURLConnection con, boolean isObjectStream,
			String whoIs, Vector input) {
		this.con = con;
		this.isObjectStream = isObjectStream;
		this.respObjectStream = isObjectStream;
		this.haveToConnect = true;

		if (input == null) {
			this.input = null;
		} else {
			this.input = new ArrayList();
			for (int i = 0; i < input.size(); i++) {
				Object temp = input.get(i);
				this.input.add(temp);// convert Vector to ArrayList
			}
		}
		this.whoIs = whoIs;
		setDaemon(true);
		start();
	}

	
	public ConnectionThread(HttpURLConnection con, boolean isObjectStream,
			String whoIs, ArrayList input, String caller) {
		this.con = con;
		this.isObjectStream = isObjectStream;
		this.respObjectStream = isObjectStream;
		this.haveToConnect = true;
		this.caller = caller;
		this.input = input;
		this.whoIs = whoIs;
		setDaemon(true);
		start();
	}

	
	/**
	 * Each failure branch sets code to 0 and done to true before returning, so a poller never
	 * waits forever on an exception.
	 */
	public void run() {
		if (haveToConnect) {
			
			// With no input and no inputList, nothing is written, and whoIs is not sent even when
			// set.
			if ((input == null) && (inputList == null)) {
				try {
					con.connect();
				} catch (Exception e) {
					code = 0;
					done = true;
					if (caller != null) {
						System.out.println("Connection failed for " + caller
								+ " " + e.toString());
					}
					return;
				}
			} else if (isObjectStream == false) {
				try {
					
					// Here text mode with gzip sends serialized objects, not lines, and
					// sendEncryptedText is ignored.
					if (isGzip) 
					{
						GZIPOutputStream _gzip_out = new GZIPOutputStream (con.getOutputStream());
						ObjectOutputStream out = new ObjectOutputStream (_gzip_out);
						if (whoIs != null) {
							out.writeObject(whoIs);
						}
						if (input != null) {
							out.writeObject(input);
						}
						if (inputList != null) {
							for (int ii = 0; ii < inputList.length; ii++) {
								out.writeObject(inputList[ii]);
							}
						}
						// Closing the object stream finishes the gzip trailer before the request
						// goes out; without it the server sees a truncated body.
						out.flush();
						out.close();
						if (_gzip_out != null){
							_gzip_out.close();
						}
						con.connect();
					}	
					else 
					{
						PrintWriter out = new PrintWriter(new OutputStreamWriter(con.getOutputStream(),"UTF-8"));
						
						if (whoIs != null) {
							out.println(whoIs);
						}
						if (input != null) {
							int len = input.size();
							for (int i = 0; i < len; i++) {
								// Each element is cast to String, so a non-String element throws
								// ClassCastException, which the catch below turns into code 0.
								if (sendEncryptedText) {
									out.println(EgCrypt.encrypt((String) input.get(i)));
								} else {
									out.println((String) input.get(i));
								}
							}
						}
						if (inputList != null) {
							for (int i = 0; i < inputList.length; i++) {
								if (sendEncryptedText) {
									out.println(EgCrypt.encrypt((String) inputList[i]));
								} else {
									out.println((String) inputList[i]);
								}
							}
						}
						// Closing the writer flushes the buffered lines into the request body.
						out.close();
						con.connect();
					}
					
				} catch (Exception e) {
					code = 0;
					done = true;
					if (caller != null) {
						System.out.println("Connection failed for " + caller	+ " " + e.toString());
					}
					return;
				}
			} else { // Now Let's try to connect and write Objects data
				
				if (isGzip != true) {
					try {
						ObjectOutputStream out = new ObjectOutputStream (con.getOutputStream());
						if (whoIs != null) {
							out.writeObject(whoIs);
						}
						if (input != null) {
							out.writeObject(input);
						}
						if (inputList != null) {
							for (int ii = 0; ii < inputList.length; ii++) {
								out.writeObject(inputList[ii]);
							}
						}
						out.flush();
						out.close();
						con.connect();
					} catch (Exception e) {
						code = 0;
						done = true;
						if (caller != null) {
							System.out.println("Connection failed for " + caller + " " + e.toString());
						}
						return;
					}
				
				} else {
					try {
						GZIPOutputStream _gzip_out = new GZIPOutputStream(con.getOutputStream());
						ObjectOutputStream out = new ObjectOutputStream (_gzip_out);
						if (whoIs != null) {
							out.writeObject(whoIs);
						}

						if (input != null) {
							out.writeObject(input);
						}
						if (inputList != null) {
							for (int ii = 0; ii < inputList.length; ii++) {
								out.writeObject(inputList[ii]);
							}
						}
						out.flush();
						out.close();

						if(_gzip_out != null) {
							_gzip_out.close();
						}
						con.connect();

					} catch (Exception e) {
						code = 0;
						done = true;
						if (caller != null) {
							System.out.println("Connection failed for " + caller + " " + e.toString());
						}
						return;
					}
				}
			}
		}

		try {
			data = new ArrayList();
			// Blocks until the server answers and sends the request first if it has not gone out
			// yet.
			code = con.getResponseCode();
			
			if (code == 200 && readOutput == 1) {
				/*
				 *   Handle compressed (gzip) response
				 */
				String encoding = con.getContentEncoding();
				
				// For example, an object reply with gzip encoding expects one gzipped list. A text
				// reply with gzip also goes to the gzip reader. Only a plain, unencoded text reply
				// is read line by line.
				if(respObjectStream) {
					if(encoding != null && encoding.equals("gzip")){
						readGzipDataFromStream();
					} else {
						readObjectsFromStream();
					}
				} else if (encoding != null && encoding.equals("gzip")) {
					readGzipDataFromStream();
				} else {
					readLinesFromStream();
				}
			}
			// Reached with status 200 even when a reader swallowed its own error, so done with
			// code 200 can still mean data is partial.
			done = true; // transaction is completed

		} catch (Exception e) {
			code = 0;
			done = true;
			if (caller != null) {
				System.out.println("Failed to get connection response code for "
						+ caller + " " + e.toString());
			}
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Failures are caught and printed here and never rethrown, so run still records the 200
	 * status.
	 */
	private void readObjectsFromStream()throws Exception{
		ObjectInputStream br = null;
		try{
			br =new ReplyInputStream (con.getInputStream());
			if (br != null) {
				data = new ArrayList();
				// The first object is read outside the inner try, so a failure there goes to the
				// outer catch and leaves data empty.
				Object temp = br.readObject();
				// A null object read mid-stream also ends the loop, so any objects after it are
				// dropped.
				while(temp!=null){
					data.add(temp);
					try{
						temp=br.readObject();
					}catch(Exception ex){
						break;
					}
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
			
			if (caller != null) {
				System.out.println("Read failed for "
						+ caller + " " + e.toString());
			}
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception ex1) {
			}
		}
		
	}
	/**
	 * Unlike the object reader, this one rethrows, so run's catch sets code to 0 despite the 200
	 * status.
	 */
	private void readLinesFromStream() throws Exception{
		BufferedReader br = null;
		String temp = null;
		try {
			InputStream inputStream = con.getInputStream();
			br = new BufferedReader(new	InputStreamReader( inputStream,"UTF-8"));

			if (br != null) {
				// Replaces the list created in run, so lines read before a failure stay in data.
				data = new ArrayList();
				temp = br.readLine();
				while (temp != null) {
					data.add(temp);
					temp = br.readLine();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			
			if (caller != null) {
				System.out.println("Read failed for "
						+ caller + " " + e.toString());
			}
			throw e;
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception ex1) {
			}
		}
	}
	/**
	 * Expects exactly one serialized ArrayList. Errors are printed and swallowed, so code stays
	 * 200.
	 */
	private void readGzipDataFromStream(){
		GZIPInputStream _gzipInput = null;
		ObjectInputStream in = null;
		try {
			_gzipInput 	= new GZIPInputStream(con.getInputStream());
			in = new ReplyInputStream (_gzipInput);
			// If the top-level object is not an ArrayList, the cast fails before assignment and
			// data keeps the empty list from run.
			data = (ArrayList) in.readObject();
			
		} catch(Exception e) {
			System.out.println("[readGzipDataFromStream]- Exception Occured While unzipping ");
			e.printStackTrace();	
		} finally {
			try {
				if(in != null) {
					in.close();
				}
			} catch (Exception e){
				
			}
			try {
				if(_gzipInput != null ){
					_gzipInput.close();
				}
			}catch (Exception e){
				
			}
		}
	}

	/*
	 * The manager's replies hold strings and lists of strings only: other classes are refused.
	 */
	private static class ReplyInputStream extends ObjectInputStream {
		ReplyInputStream(InputStream in) throws IOException {
			super(in);
		}

		/**
		 * Called for each class descriptor met while reading, including those of objects nested
		 * inside a list.
		 */
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			// For example, an ArrayList holding an Integer is refused with InvalidClassException
			// when the Integer is reached, which ends the object reader's loop or leaves data
			// empty in the gzip reader.
			if (!desc.getName().equals("java.lang.String") && !desc.getName().equals("java.util.ArrayList")) {
				throw new InvalidClassException(desc.getName(), "not a class of the manager's replies");
			}
			return super.resolveClass(desc);
		}
	}
}
