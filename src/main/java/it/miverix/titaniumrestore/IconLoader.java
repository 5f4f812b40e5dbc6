/*
 * A background loop that takes pending backups from the adapter under adapter.lock, loads each
 * icon outside the lock, then signals the adapter's handler to redraw.
 */
package it.miverix.titaniumrestore;

final class IconLoader implements Runnable {
	
	private BackupListAdapter adapter;

	IconLoader(final BackupListAdapter adapter) {
		this.adapter = adapter;
	}

	public final void run() {
		try {
			while (true) {
				BackupFile pendingIcon = null;

				synchronized (adapter.lock) {
					// Nulling loaderThread under the same lock is the stop signal, checked once
					// per pass.
					if (adapter.loaderThread == null) {
						break;
					}
					if (adapter.pendingIcons.size() > 0) {
						pendingIcon = (BackupFile) adapter.pendingIcons.pop();
					}
				}
				
				if (pendingIcon != null) {
					pendingIcon.loadIcon(adapter.getContext());
					adapter.handler.sendEmptyMessage(0);
				} else {
					// Nothing is pending, so the loop polls again after 200 ms instead of
					// spinning.
					Thread.sleep(200);
				}
			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}

	}

}
