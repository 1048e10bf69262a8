package com.ixnonia.android.presenter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Observable;

// Reads the leader's lines from the socket and hands each to the observers as a String
public class ReadThread extends Observable implements Runnable {
	private Socket mSocket;

	public ReadThread(Socket socket) {
		mSocket = socket;
	}

	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				setChanged();
				notifyObservers(line);
			}
		} catch (Exception e) {
			// no connection to the leader, or it ended
			e.printStackTrace();
		}
	}
}
