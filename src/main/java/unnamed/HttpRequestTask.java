/*
 * Sends one POST request at a time on its own thread and hands the response and outcome to a
 * PendingRequest. submit stores the request and builds its headers, looking up properties through
 * the request's owner. start(url) then wakes run(), which waits on this object's monitor, and run
 * calls execute to send the body and read the reply. status is copied into request.state, and
 * execute reports success or failure through request.complete. stop ends the run loop, while
 * cancel makes the request in flight stop and report failure.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequestTask implements Runnable {
	/**
	 * 1 while a request is in flight, 2 when it ended without a complete reply or was cancelled, 3
	 * when the reply was read to its end; 0 only before the first submit.
	 */
	private int status;
	/**
	 * 0 means success, 3 means writing the body failed, 6 means the URL did not open an HTTP
	 * connection, and 7 means no complete reply arrived.
	 */
	private int resultCode;
	private PendingRequest request;
	private String url;
	private String acceptHeader;
	private String userAgent;
	private volatile boolean stopped;
	private volatile boolean cancelled;
	/**
	 * Set once run first enters wait() and never cleared afterwards.
	 */
	private volatile boolean waiting;

	public HttpRequestTask() {
		stopped = false;
		cancelled = false;
		request = null;
		status = 0;
		waiting = false;
	}

	/**
	 * submit must come first, since execute reads request. The helper thread polls every 10 ms
	 * until run has waited once. Its notify then blocks on the task's monitor until run is back in
	 * wait(), so the request always runs on run's thread.
	 */
	public final void start(String url) {
		cancelled = false;
		this.url = url;
		
		Thread thread = new Thread(new Runnable() {
			private final HttpRequestTask task = HttpRequestTask.this;
			public final void run() {
				while (!HttpRequestTask.isWaiting(task)) {
					try {
						synchronized (this) {
							wait(10);
						}
					} catch (InterruptedException _ex) {
					}
				}
				HttpRequestTask.wakeUpWaiter(task);
			}
		});
		thread.start();
	}

	private synchronized void notifyWaiters() {
		notifyAll();
	}

	public final void cancel() {
		cancelled = true;
	}

	/**
	 * run holds the monitor except while it waits, which the wait(10) inside performRequest
	 * depends on.
	 */
	public final synchronized void run() {
		while (!stopped) {
			waiting = true;
			try {
				wait();
			} catch (InterruptedException _ex) {
			}
			if (!stopped) {
				try {
					execute(url);
				} catch (Exception exception) {
				}
			}
		}
		cancel();
		request = null;
	}

	public final void stop() {
		stopped = true;
		notifyWaiters();
	}

	/**
	 * Returns false while a request is in flight; after status 2 or 3 a new request is accepted.
	 */
	public final boolean submit(PendingRequest request) {
		if (status == 1) {
			return false;
		}
		// request must be stored before getAppProperty, which asks its owner through request 21.
		this.request = request;
		this.request.state = status = 1;
		userAgent = buildUserAgent();
		acceptHeader = getAppProperty("UJinn-X-Mall-Registration-Accept", null);
		return true;
	}
	
	private String buildUserAgent() {
		StringBuffer stringbuffer = new StringBuffer();
		String configuration = getAppProperty("microedition.configuration", "CLDC-1.0");
		String profile = getAppProperty("microedition.profiles", "MIDP-2.0");
		
		int index = profile.indexOf(" ");
		profile = (index != -1) ? profile.substring(0, index) : profile;

		stringbuffer.append("Profile/");
		stringbuffer.append(profile);
		stringbuffer.append(" Configuration/");
		stringbuffer.append(configuration);
		
		return stringbuffer.toString();
	}

	/**
	 * Example: if Connector.open throws, the exception is printed and resultCode stays 0 while
	 * status stays 1. The status then becomes 2 and resultCode 7, and complete(0) is called.
	 */
	private int execute(String url) {
		resultCode = 0;
		if (!cancelled && null != url) {
			performRequest(url);
		}
		if (status == 1) {
			request.state = status = 2;
			if (0 == resultCode && !cancelled)
				resultCode = 7;
		}
		if (0 == resultCode && !cancelled) {
			request.complete(1);
		} else {
			if (cancelled && status != 2)
				request.state = status = 2;
			request.complete(0);
		}
		request = null;
		return resultCode;
	}

	private String getAppProperty(String key, String defaultValue) {
		Object keyValue[] = { key, null };
		// Request 21 fills slot 1 of the pair. Null there yields the default.
		request.getOwner().handleRequest(21, keyValue);
		String value;
		if (keyValue[1] != null)
			value = (String) keyValue[1];
		else
			value = defaultValue;
		return value;
	}

	private void performRequest(String url) {
		InputStream in = null;
		OutputStream out = null;
		Connection connection = null;

		try {
			connection = Connector.open(url);
			if (connection instanceof HttpConnection) {
				HttpConnection httpConnection = (HttpConnection) connection;
				httpConnection.setRequestMethod("POST");
				httpConnection.setRequestProperty("Content-type", "text/xml");
				httpConnection.setRequestProperty("User-Agent", userAgent);
				
				if (acceptHeader != null)
					httpConnection.setRequestProperty("accept", acceptHeader);

				out = httpConnection.openOutputStream();
				if (0 != writeBody(out)) {
					resultCode = 3;
				}

				if (resultCode == 0) {
					request.responseCode = httpConnection.getResponseCode();
					ByteArrayOutputStream stream = null;
					int streamSize = -1;
					int byteRead = 0;
					byte buffer[] = new byte[300];
					try {
						stream = new ByteArrayOutputStream();
						in = httpConnection.openInputStream();
						streamSize = (int) httpConnection.getLength();
						int streamOffset = 0;
						do {
							// A known length of 0 marks the reply done at once; an unknown length
							// (-1) reads until the end of the stream.
							if (cancelled || streamSize >= 0 && streamOffset >= streamSize) {
								request.state = status = 3;
								break;
							}
							if (!cancelled && in.available() == 0)
								try {
									// This is allowed only because run holds the monitor; it
									// releases the monitor, and a notify can cut the pause short.
									wait(10);
								} catch (Exception _ex) {
								}
							if (cancelled)
								throw new Exception("cancel");
							// Example: with a length of 700 and 600 bytes read, at most min(300,
							// 100) = 100 bytes are asked for.
							byteRead = in.read(buffer, 0, (streamSize <= 0) ? 300 : Math.min(300, streamSize - streamOffset));
							// An end before a known length is reached is a dropped connection:
							// status stays 1, and execute fails the request.
							if (-1 == byteRead) {
								if (streamSize < 0)
									request.state = status = 3;
								break;
							}
							streamOffset += byteRead;
							stream.write(buffer, 0, byteRead);
						} while (true);
					} catch (IOException ioexception) {
						// An I/O failure mid-read leaves status 1, so execute fails the request; the
						// bytes received so far are still handed over.
					}
					if (!cancelled && null != stream) {
						request.setResponse(stream.toByteArray());
					}
				}
			} else {
				resultCode = 6;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException ioexception1) {
				}
			if (out != null)
				try {
					out.close();
				} catch (IOException ioexception2) {
				}
			if (connection != null)
				try {
					connection.close();
				} catch (IOException ioexception3) {
				}
		}
	}

	private int writeBody(OutputStream outputStream) {
		if (request.body != null)
			try {
				// getBytes with no charset uses the platform's default encoding.
				outputStream.write(request.body.getBytes());
			} catch (IOException ioexception) {
				System.err.print(ioexception.toString());
				return -1;
			}
		return 0;
	}

	public static boolean isWaiting(HttpRequestTask task) {
		return task.waiting;
	}

	public static void wakeUpWaiter(HttpRequestTask task) {
		task.notifyWaiters();
	}
}
