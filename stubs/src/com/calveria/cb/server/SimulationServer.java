/*
 * Stand-in for the simulation server (a host program outside this product) that the stand-alone
 * program com.calveria.cb.Test polls through com.calveria.cb.ClientSocket. It answers the HTTP GET
 * requests getCurrentTime:, getDataIds: and getValues:<id>,<id>... on localhost in the tagged reply
 * format that ClientSocket reads, with a clock in seconds from its start and the named values given to it
 * on the command line:
 *
 *   java -cp <classes> com.calveria.cb.server.SimulationServer Speed=0,12.5,30 Gear=1,2,3 Mode=idle,run Running=false,true
 *
 * Each argument is name=value[,value...]; the values of a name are served one after the other, one
 * for each second of the clock, and again from the first. A value that reads as an int is served
 * as an int, then as a double, true or false as a boolean, anything else as a string.
 */
package com.calveria.cb.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Simulation server on localhost: a clock that advances and named values that change with it.
 */
public class SimulationServer {

	/** The port that com.calveria.cb.Test connects to (http://localhost:3000/). */
	public static final int PORT = 3000;

	/** Seconds of the clock during which one value of a series is served. */
	private static final double STEP = 1.0;

	private final ServerSocket serverSocket;
	private final List<String> names = new ArrayList<String>();
	private final List<String[]> series = new ArrayList<String[]>();
	private final long start = System.nanoTime();

	/**
	 * Instantiates a new simulation server listening on localhost.
	 *
	 * @param port the port, 0 for any free one
	 * @param values the named values, each name=value[,value...]; the data id of a name is its
	 *            index
	 * @throws IOException if the port cannot be bound
	 */
	public SimulationServer(int port, String[] values) throws IOException {
		for(String value : values) {
			int equals = value.indexOf('=');
			names.add(value.substring(0, equals));
			series.add(value.substring(equals + 1).split(","));
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/**
	 * Starts answering requests on a thread of its own.
	 */
	public void start() {
		new Thread(this::serve, "SimulationServer").start();
	}

	/**
	 * Stops answering requests.
	 *
	 * @throws IOException if the socket cannot be closed
	 */
	public void stop() throws IOException {
		serverSocket.close();
	}

	/**
	 * Gets the port.
	 *
	 * @return the port the server listens on
	 */
	public int getPort() {
		return serverSocket.getLocalPort();
	}

	private void serve() {
		while(!serverSocket.isClosed()) {
			try(Socket socket = serverSocket.accept()) {
				answer(socket);
			} catch (IOException e) {
				// Closed by stop, or one request that failed: the loop decides.
			}
		}
	}

	private void answer(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		// "GET /getValues:3,7 HTTP/1.1": the request is the last segment of the path.
		String target = in.readLine().split(" ")[1];
		String request = target.substring(target.lastIndexOf('/') + 1);
		// The headers are read up to the empty line so that closing the socket does not reset it.
		String header;
		while((header = in.readLine()) != null && !header.isEmpty()) {
		}
		int colon = request.indexOf(':');
		String command = colon < 0 ? request : request.substring(0, colon);
		String arguments = colon < 0 ? "" : request.substring(colon + 1);
		double time = getTime();
		StringBuilder body = new StringBuilder();
		String status = "200 OK";
		if(command.equals("getCurrentTime")) {
			body.append("2 ").append(time).append(' ');
		} else if(command.equals("getDataIds")) {
			body.append("1 ").append(names.size()).append(' ');
			for(int id = 0; id < names.size(); id++) {
				body.append("1 ").append(id).append(' ');
				appendString(body, names.get(id));
			}
		} else if(command.equals("getValues")) {
			for(String id : arguments.split(",")) {
				if(!id.isEmpty()) {
					appendValue(body, Integer.parseInt(id), time);
				}
			}
		} else {
			status = "404 Not Found";
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.ISO_8859_1);
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/plain; charset=ISO-8859-1\r\nContent-Length: "
				+ bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	/**
	 * Gets the time.
	 *
	 * @return the seconds since the start, to the millisecond
	 */
	private double getTime() {
		return Math.round((System.nanoTime() - start) / 1e6) / 1e3;
	}

	private void appendValue(StringBuilder body, int id, double time) {
		if(id < 0 || id >= series.size()) {
			// A tag the client does not know: it stores null for this id.
			body.append("0 ");
			return;
		}
		String[] values = series.get(id);
		String value = values[(int) (time / STEP) % values.length];
		try {
			int number = Integer.parseInt(value);
			body.append("1 ").append(number).append(' ');
			return;
		} catch (NumberFormatException e) {
		}
		try {
			double number = Double.parseDouble(value);
			body.append("2 ").append(number).append(' ');
			return;
		} catch (NumberFormatException e) {
		}
		if(value.equals("true") || value.equals("false")) {
			body.append("4 ").append(value.equals("true") ? "1" : "0").append(' ');
		} else {
			appendString(body, value);
		}
	}

	private void appendString(StringBuilder body, String value) {
		// The client reads the length, then that many characters and one more that it drops: the
		// space. An empty string is the length alone.
		body.append("3 ").append(value.length()).append(' ');
		if(!value.isEmpty()) {
			body.append(value).append(' ');
		}
	}

	/**
	 * Starts the server on {@link #PORT} with the named values of the command line.
	 *
	 * @param args the named values, each name=value[,value...]
	 * @throws IOException if the port cannot be bound
	 */
	public static void main(String[] args) throws IOException {
		SimulationServer server = new SimulationServer(PORT, args);
		server.start();
		System.out.println("Simulation server on http://localhost:" + server.getPort() + "/ serving " + server.names);
	}
}
