/*
 * A worker thread that serves one command queue in GattQueueManager. It blocks for the next
 * BleCommand, executes it, and waits on the matching result queue for its CommandResult. It
 * retries failures and then reports success or failure through the command's callback. A null gatt
 * means the shared queue. The loop stops on a null take, a type -1 command or result, an execute
 * code of -2, or -3 with a gatt. It then hands its queues back through release.
 */
package com.callarel.light.ble;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;

public class CommandQueueThread extends Thread {
	private static final String TAG = CommandQueueThread.class.getSimpleName();
	
	private final boolean active = true;
	private GattQueueManager gattManager;
	private BluetoothGatt gatt;
	
	public CommandQueueThread(BluetoothGatt gatt, GattQueueManager gattManager) {
		// The thread is named after the device address, or after the same fixed address string
		// GattQueueManager uses as the shared-queue key when gatt is null.
		super((gatt == null ? "00:00:00:00:00:01" : gatt.getDevice().getAddress()));
		this.gatt = gatt;
		this.gattManager = gattManager;
	}
	
	private String getDeviceAddress() {
		return gatt == null ? "00:00:00:00:00:01" : gatt.getDevice().getAddress();
	}
	
	@Override
	public void run() {
		boolean active = true;
		while (active) {
			BleCommand command = gattManager.takeCommand(gatt);
			if (command == null) {
				break;
			} else {
				// type -1 marks the end of the queue
				if (command.type == -1) {
					break;
				}
				
				ArrayBlockingQueue<CommandResult> resultQueue = gattManager.getResultQueue(gatt, false);
				if (resultQueue != null) {
					Log.d(TAG, "Attempt to cmd " + command.getTypeName() + " queue is empty " + resultQueue.isEmpty());
					// Results left over from an earlier command are dropped, so the poll below can
					// only pick up one produced for this command.
					resultQueue.clear();
				}
					
				// Starting at -1 makes even the first attempt sleep 100 ms.
				int res = -1;
				CommandResult result = null;
				// The loop repeats while execute returned -1 or a result arrived with a nonzero
				// status, as long as the incremented retryCount stays below maxRetries. For
				// example, with retryCount starting at 0 and maxRetries 3, there are at most three
				// executions. A timeout after code 0 or -3 leaves result null and ends the loop
				// without a retry.
				do {
					// delay between retry if previous failed
					if (res == -1) {
						try {
							sleep(100L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					res = command.execute();
					Log.d(TAG, "Run[" + getDeviceAddress() + "], CMD = " + command.getTypeName() + " - " + res + " retryCount " + command.retryCount);
					// 0 and -3 wait for a result
					if (res == 0 || res == -3) {
						result = gattManager.pollResult(gatt, command.timeoutMs);						
						if (result != null) {
							Log.d(TAG, "[" + getDeviceAddress() + "], CMD = " + command.getTypeName() + " - " + result.status + " retryCount " + command.retryCount);
						} else {
							Log.d(TAG, "[" + getDeviceAddress() + "], CMD = " + command.getTypeName() + " - null" + " retryCount " + command.retryCount);
						}
						
						if (result != null && result.type == -1) {
							active = false;
							break;
						}
					}
				} while ((res == -1 || (result != null && result.status != 0)) && (++command.retryCount < command.maxRetries));
				
				// -2 stops the thread
				if (res == -2) break;
				
				// This is also reached when every attempt returned -1, because result then stays
				// null.
				if (result == null) {
					Log.d(TAG, "Timeout[" + getDeviceAddress() + "], CMD = " + command.getTypeName());
					if (command.callback != null) {
						command.callback.onFailure();
					}
				} else if (result.type == -1) {
					break;
				} else {
					if (result.status == 0) {
						Log.d(TAG, "Success[" + getDeviceAddress() + "], CMD = " + command.getTypeName());
						if (command.callback != null) {
							command.callback.onSuccess();
						}
					} else {
						Log.d(TAG, "Fail   [" + getDeviceAddress() + "], CMD = " + command.getTypeName() + ", status : " + result.status);
						if (command.callback != null) {
							command.callback.onFailure();
						}
					}
				}				
				
				// Code -3 ends a per-device worker after one command, while the shared worker with
				// a null gatt keeps serving.
				if (res == -3 && gatt != null) {
					break;
				}
			}
		}
		
		Log.e(TAG, "BleQueueThread[" + getDeviceAddress() + "] stopped");
		// In per-device mode, release removes this device's queues, so a later enqueue creates
		// fresh queues and a new worker.
		gattManager.release(gatt);
	}
	
	@Override
	public synchronized void start() {
		super.start();
		Log.e(TAG, "BleQueueThread[" + getDeviceAddress() + "] started");
	}
}
