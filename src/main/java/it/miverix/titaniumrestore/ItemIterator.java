/*
 * Walks the adapter's items by index, reading the count again on each hasNext call.
 */
package it.miverix.titaniumrestore;

import java.util.Iterator;

final class ItemIterator implements Iterator {
	private int position;
	private BackupListAdapter adapter;
	
	ItemIterator(final BackupListAdapter adapter) {
		this.adapter = adapter;
		// Starting at -1 makes the first next call return item 0.
		this.position = -1;
	}
	
	public final boolean hasNext() {
		return (this.adapter.getCount() > 0) && (this.position + 1 < this.adapter.getCount());
	}

	public final Object next() {
		this.position++;
		return this.adapter.getItem(this.position);
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
		
}
