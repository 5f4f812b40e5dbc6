package it.miverix.worker;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Maps items over a fixed number of threads and returns the results in completion order.
 */
public final class ParallelRunner {
	
	private volatile int threadCount;
	
	public ParallelRunner(final int threads) {
		this.threadCount = threads;
		// Zero or negative means processors plus one; for example, 4 cores give 5 threads.
		if (this.threadCount <= 0) {
			// Se non specificato, usa il numero di processori + 1
			final int processors = Runtime.getRuntime().availableProcessors();
			this.threadCount = processors + 1;
		}
	}
	
	/**
	 * Blocks the caller until the workers end. Progress messages queue on the handler's Looper, so
	 * they are only seen during the call if that Looper is on another thread.
	 */
	private ArrayList runParallel(final Iterable iterable, final Mapper mapper, final Handler handler, final int callbackWhat) {
		
		final ArrayList results = new ArrayList();
		final Object lock = new Object();
        final Iterator iterator = iterable.iterator();
        
        final Thread[] threads = new Thread[this.threadCount];
        boolean interrupted = false;
                
        // A single runnable is shared by all threads, and the iterator and results list are
        // guarded by lock.
        final ParallelWorker worker = 
        	new ParallelWorker(this, lock, iterator, mapper, results);

        // Avvia i thread
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(worker);
            threads[i].start();
        }

		if (handler != null) {
			// Se specificato un handler come parametro, esegui il loop
			// col metodo join immediato con timeout, in modo da riuscire
			// ad avere almeno uno snapshot dell'array temporaneo e riuscire
			// ad aggiornare la UI.
			
            for (int i = 0; i < threads.length; ) {
                try {
                	// Esegui un join e aspetta la fine del thread con timeout
                	// in modo da non essere bloccati.
                	threads[i].join(250);
                	
                	if (!threads[i].isAlive()) {
                		// Il thread ha terminato, quindi segna come
                		// esaurito, in modo da non controllarlo più
                		threads[i] = null;
                		i++;
                	}
                } catch (InterruptedException ex) {
                	// An interrupt still waits for thread i, and is set again before return.
                	interrupted = true;
                }
            	
            	int len = 0;
            	
            	synchronized (lock) {
            		len = results.size();
            	}
            	
        		// Invia un messaggio al thread di UI in modo da aggiornare 
        		// la UI con la percentuale del lavoro svolto
            	final Message message = handler.obtainMessage(0, len, callbackWhat);
            	
            	handler.sendMessage(message);          	
            }			
		} else {
			// Aspetta che tutti i thread abbiano terminato le operazioni
	        for (int i = 0; i < threads.length; i++) {
	            try {
	                threads[i].join();
	            } catch (InterruptedException ex) {
	            	interrupted = true;
	            	i--;
	            }
	        }  
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		
		return results;
	    
	}
	
	public final ArrayList execute(final Object[] input, final Mapper mapper, final Handler handler, final int callbackWhat) {
        // A null input array throws here.
        final ArrayList list = new ArrayList(input.length);
        for (int i = 0; i < input.length; i++) {
        	list.add(input[i]);
        }
		return runParallel(list, mapper, handler, callbackWhat);
	}
	
}
