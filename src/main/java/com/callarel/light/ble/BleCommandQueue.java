/*
 * Serializes GATT commands on one worker thread. run takes a command from a bounded queue, drops
 * stale responses and starts the command, then blocks on the response queue, which putResponse
 * fills, until a response arrives or the command's timeout passes. A failed start, a timeout or a
 * non-zero status puts the command back at the tail while retries remain; connect and disconnect
 * commands then report their outcome to their callback. start must be called before any put or
 * clear method, because it creates both queues.
 */
package com.callarel.light.ble;

import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BleCommandQueue extends Thread
{
	private static final String TAG = BleCommandQueue.class.getSimpleName();
	private ArrayBlockingQueue<BleCommand> commands;
	private ArrayBlockingQueue<CommandResult> responses;

	private final boolean running = true;
	public BleCommandQueue() {
		super();
	}
	/**
	 * Commands already taken by the worker are not affected.
	 */
	public void clearCommands() {
		Log.d(TAG, "clearBleConnectCommands [" + responses.size() + "]");
		commands.clear();
	}
	/**
	 * Blocks while 20 commands are waiting; an interrupt drops the command after printing the
	 * stack trace.
	 */
	public void putCommand(GattCommand command){
		Log.d(TAG, "putBleConnectCommand " + command.getTypeName() + " [" + command.device.getAddress() + "], queue [" + commands.size() + "]");
		try {
			commands.put(command);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public void putResponse(GattResponse gattResponse){
		Log.d(TAG, "notifyConnectResponse " + gattResponse.getTypeName() + " [" + responses.size() + "]");
		try {
			responses.put(gattResponse);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the other devices' commands in their original order by draining a copy and re-adding
	 * them; addresses are compared as exact strings.
	 */
	public void clearCommandsForDevice(String address) {
		Log.d(TAG, "clearBleConnectCommands [" + address + "] [" + responses.size() + "]");
		ArrayBlockingQueue<BleCommand> temp = new ArrayBlockingQueue<BleCommand>(MAX_COMMANDS);
		temp.addAll(commands);
		commands.clear();
		while(temp.size() > 0) {
			BleCommand cmd = temp.remove();
			if (!cmd.device.getAddress().equals(address))
				commands.add(cmd);
			else
				Log.d(TAG, "clearBleConnectCommands [" + address + "] discard " + cmd.getTypeName());
		}
	}

	public void run() {
		while (running){
			try {
				GattCommand command = (GattCommand)commands.take();

				int execute;

				Log.d(TAG, "Attempt to " + command.getTypeName() + " [" + command.device.getAddress() + "] type["+command.type+"] queue is empty " + responses.isEmpty());

				// Responses left from an earlier command are dropped so the wait below only sees
				// ones arriving after this start.
				responses.clear(); // clear existing responses

				execute = command.execute();

				Log.d(TAG, command.getTypeName() + " [" + command.device.getAddress() + "], " + execute + " retryCount " + command.retryCount);
				if ( execute == 1 ){
					continue;
				}
				// -2 means not connected, or a type GattCommand does not handle; it skips the
				// wait, retries and callbacks.
				if (execute == -2) continue;
				GattResponse gattResponse = null;
				// A command that failed to start is put at the back of the queue after a 100 ms
				// pause. A connect first has its connection entry closed and replaced by an empty
				// one. Only this thread takes from the queue, so a full queue ends the command as
				// its last try would.
				if (execute == -1){
					command.retryCount++;
					if (command.retryCount < command.maxRetries)
					{
						if (command.type == 10){
							BleManager.getInstance().closeConnection(command.device.getAddress());
							BleManager.getInstance().putConnection(command.device.getAddress(), null, command.gattCallback);
						}
						if (commands.offer(command)) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
					}
				}else{
					// poll returns null on timeout; any queued response is taken, whichever
					// command it came from.
					gattResponse = (GattResponse)responses.poll(command.timeoutMs, TimeUnit.MILLISECONDS);
					if (gattResponse == null || gattResponse.status != 0)
					{
						Log.d(TAG, command.getTypeName() + " Result [" + command.device.getAddress() + "][" + (gattResponse != null?gattResponse.status:"Timeout") + "]");
						command.retryCount++;
						if (command.retryCount < command.maxRetries)
						{
							if (command.type == 10){
								BleManager.getInstance().closeConnection(command.device.getAddress());
								BleManager.getInstance().putConnection(command.device.getAddress(), null, command.gattCallback);
							}
							if (commands.offer(command)) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								continue;
							}
						}
					}
				}
				// Only connect (10) and disconnect (5) report to a callback.
				if (command.type == 10 || command.type == 5){
					Log.d(TAG, command.getTypeName() + " Result [" + command.device.getAddress() + "][" + (gattResponse != null?gattResponse.status:"Timeout") + "]");

					// The callback fires only if the last try started: a status-0 response gives
					// onSuccess, and a timeout or error status gives onFailure.
					if (command.callback != null && execute == 0){
						if (gattResponse != null && gattResponse.status == 0){
							command.callback.onSuccess();
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						else {
							command.callback.onFailure();
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private final static int MAX_COMMANDS = 20;

	@Override
	public synchronized void start() {
		// The queues are created here, not in the constructor.
		commands = new ArrayBlockingQueue<BleCommand>(MAX_COMMANDS);
		responses = new ArrayBlockingQueue<CommandResult>(MAX_COMMANDS);
		super.start();
	}
}
