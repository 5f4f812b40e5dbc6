/*
 * Maps one item to one result; ParallelWorker calls it from several threads at once.
 */
package it.miverix.worker;

public interface Mapper {
	public Object apply(final Object item);
}
