/*
 * A single Runnable shared by all the runner's threads. Each thread takes the next item from the
 * shared iterator under the lock, applies the mapper outside the lock, and adds the result under
 * the lock again. Results therefore come out in the order they finish, not in input order.
 */
package it.miverix.worker;

import java.util.ArrayList;
import java.util.Iterator;

final class ParallelWorker implements Runnable {

	private final Object lock;
	private final Iterator iterator;
	private final Mapper mapper;
	private final ArrayList results;
	private ParallelRunner pool;

	ParallelWorker(ParallelRunner parent, final Object lock,
			final Iterator iterator, final Mapper mapper,
			final ArrayList results) {
		this.pool = parent;
		this.lock = lock;
		this.iterator = iterator;
		this.mapper = mapper;
		this.results = results;
	}

	@Override
	public void run() {
		while (true) {
			Object nextItem;
			
			// hasNext and next are called inside one locked block, so two threads cannot both see
			// the last item as available.
			synchronized (this.lock) {
				// Controlla se ci sono ancora elementi da processare 
				if (!this.iterator.hasNext()) {
					// Tutti processati, esci.
					break;
				}
				
				// Prendi l'elemento successivo
				nextItem = this.iterator.next();				
			}

			// If the mapper throws, the item is dropped with no result, so the list can end up
			// shorter than the input.
			try {
				// Processa l'elemento
				Object result = this.mapper.apply(nextItem);
				
				// Aggiungi il risultato all'array
				synchronized (this.lock) {
					results.add(result);
				}
			} catch (Exception ex) {
			}
		}
	}
	
}
