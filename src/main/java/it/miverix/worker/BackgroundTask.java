/*
 * Runs a BackgroundWork on a new thread and reports each stage as a handler message: 3 at start,
 * then 1 with the result bundle or 2 with the error text, then 4 at the end. ResultHandler turns
 * these messages into TaskCallback calls on the thread that built the task. cancel only sets a
 * flag, which the work has to poll through isCancelled.
 */
package it.miverix.worker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public final class BackgroundTask implements Runnable {
	private int id;
	private Handler handler;
	private Intent intent;
	private BackgroundWork listener;
	TaskCallback callback;
	
	private Thread thread;
	private boolean cancelled;	
	
	public BackgroundTask(int id) {
		this.listener = null;
		this.callback = null;
		this.thread = null;
		this.cancelled = false;
		
		this.id = id;
		this.intent = new Intent();
		// Created in the constructor, so callbacks run on the looper of the thread that constructs
		// the task.
		this.handler = new ResultHandler(this, this);

	}	
	
	public final void start() {
		this.cancelled = false;
		this.thread = new Thread(this);
		this.thread.setName(this.toString());
		this.thread.start();
	}
	
	public final void setListener(BackgroundWork listener) {
		this.listener = listener;
	}
	
	public final void setCallback(TaskCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Has no effect before start or after run finishes, because thread is null at those times.
	 */
	public final void cancel() {
		if (this.thread != null)
			cancelled = true;
	}
	
	public final int getId() {
		return id;
	}
	
	public final boolean isCancelled() {
		return cancelled;
	}
	
	public final void run() {
		this.handler.sendEmptyMessage(3);		

		// Esegui l'operazione
		Bundle result = new Bundle();
		Exception error = null;
		
		try {
			// With no listener set, the task still reports success, with an empty bundle.
			if (this.listener != null)
				listener.execute(this, result);
		} catch (Exception ex) {
			error = ex;
		}
		
		if (error == null) {
			// Task eseguito correttamente
			final Message message = new Message();
			message.what = 1;
			message.setData(result);
			this.handler.sendMessage(message);
		} else {
			// Task eseguito in modo errato
			final Message message = new Message();
			final Bundle data = new Bundle();
			// Only the exception's toString text reaches the callback; the stack trace is not
			// passed on.
			String errorText = error.toString(); 
			data.putString("error", errorText);
			message.what = 2;
			message.setData(data);
			this.handler.sendMessage(message);
		}
		
		this.handler.sendEmptyMessage(4);
		
		// Cleared after message 4 is queued, so a cancel call from then on is ignored.
		this.thread = null;
		this.cancelled = false;
	}	
	
}
