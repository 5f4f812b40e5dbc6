/*
 * Maps a path string to a Boolean telling whether the file was deleted; a null path gives false
 * without touching the disk.
 */
package it.miverix.titaniumrestore;

import it.miverix.worker.Mapper;

import java.io.File;

final class FileDeleter implements Mapper {
	private RecoveryService service;

	FileDeleter(final RecoveryService service) {
		this.service = service;
	}
	
	@Override
	public final Object apply(final Object input) {
		// Any input that is not a String throws ClassCastException here.
		final String path = (String) input;
		if (path != null) {
			final File file = new File(path);
			return Boolean.valueOf(file.delete());
		} else {
			return Boolean.valueOf(false);
		}
	}

}
