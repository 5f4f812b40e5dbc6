package it.miverix.titaniumrestore;

import android.content.Context;

/**
 * One entry of the selection menu: it holds an id from the constants below and shows its label,
 * resolved from resources each time toString is called.
 */
public final class SelectionOption {
	private Context context;
    private int id;
    
    /**
     * The ids run from 1 to 7, and toString maps each one to its own string resource.
     */
    public final static int SELECT_ALL = 1;
    public final static int SELECT_NONE = 2;
    public final static int SELECT_INVERT = 3;
    public final static int SELECT_SYSTEM_APP_BACKUPS = 4;    
    public final static int SELECT_OLD_BACKUPS = 5;
    public final static int SELECT_OLD_BACKUPS_OF_SAME_APP = 6;
    public final static int SELECT_NOT_INSTALLED = 7;
	
    public SelectionOption(final Context context, final int id) {
		this.context = context;
    	this.id = id;
	}	

	public final String toString() {
		// Visualizza il nome dell'azione di selezione
		
    	int strid = 0;
		// An id outside 1 to 7 leaves strid at 0, and that 0 is what gets passed to getString.
		switch (this.id) {
		case SELECT_ALL:
			strid = R.string.select_all;
			break;
		case SELECT_NONE:
			strid = R.string.unselect_all;
			break;
		case SELECT_INVERT:
			strid = R.string.invert_selection;
			break;
		case SELECT_SYSTEM_APP_BACKUPS:
			strid = R.string.select_system_app_backups;
			break;	
		case SELECT_OLD_BACKUPS:
			strid = R.string.select_old_backups;
			break;
		case SELECT_OLD_BACKUPS_OF_SAME_APP:
			strid = R.string.select_old_backups_of_same_app;
			break;
		case SELECT_NOT_INSTALLED:
			strid = R.string.select_not_installed;
			break;
		}
		final String label = this.context.getString(strid);
		return label;
	}

	/**
	 * Returns the same text as toString, including the resource lookup.
	 */
	public final String getLabel() {
		return this.toString();
	}

	public final int getId() {
		return this.id;
	}

}
