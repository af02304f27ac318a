/*
 * Owns the command and result queues that feed CommandQueueThread workers. The queues are held in
 * static maps shared by every instance, keyed by device address and guarded by one lock. In mode 0
 * all devices share one pair of queues with capacity 100 under a fixed key. Otherwise each device
 * gets its own pair with capacity 20. The first enqueueCommand for a key creates both queues and
 * starts that key's worker. Results fed in through enqueueResult are what the worker's pollResult
 * waits on.
 */
package com.callarel.light.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GattQueueManager {

	private static final String TAG = GattQueueManager.class.getSimpleName();
	
	private final boolean initialized = true;
	private Context context;
	// 0: one shared queue for all devices, otherwise one queue per device
	int deviceMode;
	
	/**
	 * Guards only the maps; the queues themselves rely on ArrayBlockingQueue's own locking.
	 */
	private static Object LOCK = new Object();
	private static HashMap<String, ArrayBlockingQueue<BleCommand>> commandQueues = new HashMap<String, ArrayBlockingQueue<BleCommand>>();
	private static HashMap<String, ArrayBlockingQueue<CommandResult>> resultQueues = new HashMap<String, ArrayBlockingQueue<CommandResult>>();

	GattQueueManager(Context context, int mode) {
		this.context = context;
		deviceMode = mode;
	}

	/**
	 * Blocks until a command arrives. It returns null when no queue exists for the key or the wait
	 * is interrupted, and the worker treats null as a signal to stop.
	 */
	BleCommand takeCommand(BluetoothGatt gatt) {
		BleCommand command = null;
		ArrayBlockingQueue<BleCommand> commandQueue = getCommandQueue(gatt, false);
		
		if (commandQueue != null) {
			try {
				command = commandQueue.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return command;
	}

	/**
	 * Waits up to timeout milliseconds. It returns null on timeout, on interruption, or when no
	 * result queue exists.
	 */
	CommandResult pollResult(BluetoothGatt gatt, long timeout) {
		CommandResult result = null;
		ArrayBlockingQueue<CommandResult> resultQueue = getResultQueue(gatt, false);
		
		if (resultQueue != null) {
			try {
				result = resultQueue.poll(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	/**
	 * Releases every queue at once, as release does for one device: each worker gets the -1 marker
	 * and the next enqueue creates fresh queues.
	 */
	void reset() {
		synchronized (LOCK) {
			for (ArrayBlockingQueue<BleCommand> commandQueue : commandQueues.values()) {
				commandQueue.clear();
				BleCommand command = new BleCommand(context);
				command.type = -1;
				commandQueue.offer(command);
			}
			for (ArrayBlockingQueue<CommandResult> resultQueue : resultQueues.values()) {
				resultQueue.clear();
				CommandResult result = new CommandResult(context);
				result.type = -1;
				resultQueue.offer(result);
			}
			// The maps are emptied only after the markers are queued; workers still hold their old
			// queues, so they see the marker and exit.
			commandQueues.clear();
			resultQueues.clear();
		}
	}
	
	ArrayBlockingQueue<BleCommand> getCommandQueue(BluetoothGatt gatt, boolean isCreate) {
		ArrayBlockingQueue<BleCommand> commandQueue;
		String deviceAddress;
		int queueSize;
		// Mode 0 never reads gatt, so null is accepted only there; other modes dereference
		// gatt.getDevice().
		if (deviceMode == 0) {
			deviceAddress = "00:00:00:00:00:01";
			queueSize = 100;
		} else {
			deviceAddress = gatt.getDevice().getAddress();
			queueSize = 20;
		}		
		
		synchronized (LOCK) {
			commandQueue = commandQueues.get(deviceAddress);
			// Checking and creating under LOCK keeps two concurrent callers from starting two
			// workers for one key.
			if (commandQueue == null && isCreate) {
				commandQueue = new ArrayBlockingQueue<BleCommand>(queueSize);
				commandQueues.put(deviceAddress, commandQueue);
				if (deviceMode == 0) {
					CommandQueueThread queueThread = new CommandQueueThread(null, this);
					queueThread.start();
				} else {
					CommandQueueThread queueThread = new CommandQueueThread(gatt, this);
					queueThread.start();
				}
				// The result queue is created alongside the command queue, so the worker's
				// non-creating getResultQueue call finds it.
				ArrayBlockingQueue<CommandResult> mResultQueue = resultQueues.get(deviceAddress);
				if (mResultQueue == null && isCreate) {
					mResultQueue = new ArrayBlockingQueue<CommandResult>(queueSize);
					resultQueues.put(deviceAddress, mResultQueue);
				}
			}
		}
		
		return commandQueue;
	}
	
	void enqueueCommand(BluetoothGatt gatt, BleCommand command) {
		ArrayBlockingQueue<BleCommand> commandQueue = getCommandQueue(gatt, true);
		try {
			// put blocks while the queue is full (100 or 20 commands) until the worker takes one.
			commandQueue.put(command);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	void enqueueResult(BluetoothGatt gatt, CommandResult result) {
		// This creates a missing result queue but, unlike enqueueCommand, never starts a worker.
		ArrayBlockingQueue<CommandResult> resultQueue = getResultQueue(gatt, true);
		try {
			resultQueue.put(result);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	ArrayBlockingQueue<CommandResult> getResultQueue(BluetoothGatt gatt, boolean isCreate) {
		ArrayBlockingQueue<CommandResult> resultQueue;
		String deviceAddress;
		int queueSize;
		if (deviceMode == 0) {
			deviceAddress = "00:00:00:00:00:01";
			queueSize = 100;
		} else {
			deviceAddress = gatt.getDevice().getAddress();
			queueSize = 20;
		}
		
		synchronized (LOCK) {
			resultQueue = resultQueues.get(deviceAddress);
			if (resultQueue == null && isCreate) {
				resultQueue = new ArrayBlockingQueue<CommandResult>(queueSize);
				resultQueues.put(deviceAddress, resultQueue);
			}
		}
		
		return resultQueue;
	}
	
	/**
	 * Returns true if either queue existed for the key, even if it was already empty.
	 */
	boolean clearQueues(BluetoothGatt gatt) {
		boolean cleaned = false;
		ArrayBlockingQueue<BleCommand> commandQueue = getCommandQueue(gatt, false);
		if (commandQueue != null) {
			commandQueue.clear();
		}
		
		ArrayBlockingQueue<CommandResult> resultQueue = getResultQueue(gatt, false);
		if (resultQueue != null) {
			resultQueue.clear();
		}

		if (commandQueue != null || resultQueue != null) {
			cleaned = true;
		}
		
		return cleaned;
	}
	
	public void release(BluetoothGatt gatt) {
		boolean cleaned = clearQueues(gatt);
		// In mode 0, release only clears the shared queues; they stay registered in the maps.
		if (deviceMode == 1 && cleaned) {
			// type -1 marks the end of the queue for the worker thread
			BleCommand command = new BleCommand(context);
			command.type = -1;
			// The markers go into the still-registered queues, so a worker blocked in take or poll
			// wakes up and exits before the entries are removed.
			enqueueCommand(gatt, command);
			CommandResult result = new CommandResult(context);
			result.type = -1;
			enqueueResult(gatt, result);
			
			String deviceAddress;
			if (deviceMode == 0) {
				deviceAddress = "00:00:00:00:00:01";
			} else {
				deviceAddress = gatt.getDevice().getAddress();
			}
			synchronized (LOCK) {
				commandQueues.remove(deviceAddress);
				resultQueues.remove(deviceAddress);
			}
		}
	}
}
