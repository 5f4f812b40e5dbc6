/*
 * Lists app backups found in a backup folder, lets the user select them, and runs operations on
 * one item or on a batch after confirmation dialogs. Two BackgroundTask instances report back to
 * this activity: id 1 loads the backup list and id 2 probes the device for root, root access, the
 * backup app, mounted storage and the backup folder. execute fills a Bundle under string keys that
 * onSuccess reads back to update the list or the check panel. The fields loadedItems, removedItems
 * and forceReload carry data between reloadPackages, execute and onSuccess. Operation progress
 * arrives through a broadcast receiver that is registered only while the activity is resumed.
 */
package it.miverix.titaniumrestore;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import it.miverix.timing.Stopwatch;
import it.miverix.worker.BackgroundTask;
import it.miverix.worker.BackgroundWork;
import it.miverix.worker.ParallelRunner;
import it.miverix.worker.TaskCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as its own listener for list clicks, ad events and both background tasks, telling the
 * tasks apart by getId() being 1 (load) or 2 (check).
 */
public class MainActivity extends ListActivity implements AdapterView.OnItemClickListener, com.google.ads.b, BackgroundWork, TaskCallback {
	/**
	 * Cached folder path, static so it is shared by every instance; findBackupFolder is
	 * synchronized and re-validates it on each call.
	 */
	private static String backupFolder = null;
	BackupListAdapter listAdapter;
	/**
	 * The item handed to the uninstall screen, read back in onActivityResult to refresh or drop
	 * that entry.
	 */
	BackupFile pendingItem;
	/**
	 * Non-null while a load is running; onEnd clears it and reloadPackages and startLoading cancel
	 * it before starting a new one.
	 */
	BackgroundTask loadTask;
	private ViewGroup checkLayout=null;
	/**
	 * Set from the check result; when true the list is not scrolled past the check panel, so the
	 * warnings stay visible.
	 */
	private boolean hasWarnings=false;
	/**
	 * Makes autoScrollList act at most once per activity instance.
	 */
	private boolean scrollScheduled=false;
	private Handler handler=new ProgressHandler(this);
	private TextView progressText=null;
	ProgressBar progressBar=null;
	/**
	 * Before a load it holds the items to reload (set by reloadPackages); execute replaces it with
	 * fresh results and onSuccess merges it into the adapter.
	 */
	ArrayList loadedItems=null;
	private ArrayList removedItems=null;
	/**
	 * Written by reloadPackages and read and cleared in execute; volatile so the write is seen by
	 * whichever thread runs execute.
	 */
	volatile boolean forceReload=false;
	ProgressDialog progressDialog=null;
	final Context context = this;
	private BroadcastReceiver progressReceiver=new OperationResultReceiver(this);
	private boolean adsAvailable=true;
	/**
	 * Non-null from the start of a check until onSuccess applies its results; startCheck starts a
	 * new check only while it is null.
	 */
	private BackgroundTask checkTask=null;
	/**
	 * Returns the first adapter item whose package name matches, ignoring case, or null when the
	 * name is null or nothing matches.
	 */
	static BackupFile findItemByPackage(MainActivity activity, String packageName) {
		if (packageName==null) {
			return null;
		}
		for (int i=0,s=activity.listAdapter.getCount(); i<s; i++) {
			if (((BackupFile)activity.listAdapter.getItem(i)).getPackageName().equalsIgnoreCase(packageName)) {
				return (BackupFile)activity.listAdapter.getItem(i);
			}
		}
		return null;
	}
	/**
	 * Resolution order: the backupLocation entry read from the backup app's preferences, then the
	 * fixed folder under external storage. A cached path that is no longer a directory is cleared
	 * and the lookup reruns once from scratch. Returns null when neither source gives an existing
	 * directory.
	 */
	private static synchronized String findBackupFolder(Context context) {
		if (backupFolder==null) {
			try {
				// The result is treated as a list of text lines. The non-greedy group takes the
				// path between the string tags.
				List prefs=com.stericson.RootTools.k.a(null, "cat /data/data/com.keramidas.TitaniumBackup/shared_prefs/com.keramidas.TitaniumBackup_preferences.xml && exit");
				Pattern pBL=Pattern.compile("<string name=\"backupLocation\">(.*?)</string>");
				if (prefs!=null) {
					Matcher m;
					// Only the first line that holds the backupLocation entry is used, and
					// the loop stops there even if that path is not an existing directory.
					for (Iterator i=prefs.iterator(); i.hasNext();) {
						m=pBL.matcher((String)i.next());
						if (m.find()) {
							File f=new File(m.group(1));
							if (f.exists() && f.isDirectory()) {
								backupFolder=f.getPath();
							}
							break;
						}
					}
				} 
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
			catch (InterruptedException ie) {
				ie.printStackTrace();
			}
			catch (com.stericson.RootTools.l rte) {
				rte.printStackTrace();
			}
		}
		// Fallback used when the preferences give no usable directory or the lookup threw.
		if (backupFolder==null) {
			File tmpDir=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/TitaniumBackup/");
			if (tmpDir.exists() && tmpDir.isDirectory()) {
				backupFolder=tmpDir.getPath();
			}
		}
		// The cached value is checked again because the folder may have been removed since it was
		// found.
		if (backupFolder!=null) {
			File tmpDir=new File(backupFolder);
			if (tmpDir.isDirectory() && tmpDir.exists()) {
				return backupFolder;
			}
			backupFolder=null;
			return findBackupFolder(context); 
		}
		return null;
	}
	/**
	 * Like findItemByPackage but collects every match, so older backups of a package are included;
	 * returns an empty list when none match.
	 */
	private ArrayList findItemsByPackage(String packageName) {
		ArrayList retval=new ArrayList();
		for (int i=0,s=listAdapter.getCount(); i<s; i++) {
			if (((BackupFile)listAdapter.getItem(i)).getPackageName().equalsIgnoreCase(packageName)) {
				retval.add(listAdapter.getItem(i));
			}
		}
		return retval;
	}
	/**
	 * An empty list does nothing. Code 1 (launch) is rejected for lists. Codes 2, 4 and 6 go
	 * through the duplicate check, while other codes such as 16 and 8 go straight on. Any
	 * operation is then blocked while adsAvailable is false; otherwise a yes/no dialog hands the
	 * list to StartRecoveryListener. Example: two backups of one package with promptDuplicates
	 * true show the duplicates dialog and stop here; with false, the older one is dropped and the
	 * confirmation follows.
	 */
	final void performOperation(int operationCode, ArrayList listItems, boolean promptDuplicates) {
		if (listItems.size()==0) {
			return;
		}
		switch(operationCode) {
			case 1: {
				throw new IllegalArgumentException("Non puoi eseguire più applicazioni");
			}
			case 2:
			case 4:
			case 6: {
				// With promptDuplicates false (performOperationWithoutPrompt), duplicates are not
				// offered for review. They are still dropped silently by removeDuplicates below.
				if (promptDuplicates && hasDuplicates(listItems)) {
	 				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 			builder.setCancelable(true);
		 			builder.setIcon(android.R.drawable.ic_dialog_alert);
		 			builder.setMessage(R.string.duplicates_found_message);
		 			builder.setNegativeButton(R.string.cancel_button, null);
		 			builder.setPositiveButton(R.string.continue_button, new DuplicatesContinueListener(this, operationCode, listItems));
		 			builder.setTitle(R.string.duplicates_found);
		 			builder.create().show();
		 			return;
				}
				// Changes the caller's list in place and deselects the dropped backups.
				removeDuplicates(listItems);
				break;
			}
		}
		// This gate comes after duplicate removal, so the list has already been trimmed even when
		// the dialog below stops the operation.
		if (!adsAvailable) {
 			AlertDialog.Builder builder = new AlertDialog.Builder(this);
 			builder.setIcon(android.R.drawable.ic_dialog_alert);
 			builder.setTitle(R.string.recovery_prerequisites);
 			builder.setMessage(R.string.titanium_restore_is_an_ad_supported_app_please_make_sure_you_are_connected_to_the_internet_and_you_are_able_to_receive_ads_then_select_refresh_from_menu_and_try_again);
 			builder.setNegativeButton(R.string.close, null);
 			builder.create().show();
 			return;
		}
 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		builder.setIcon(android.R.drawable.ic_dialog_alert);
 		builder.setTitle(R.string.perform_operation);
 		builder.setMessage(this.getString(R.string.perform_following_operation_s,this.getString(OperationItem.getOperationName(operationCode))));
 		builder.setPositiveButton(R.string.yes, new StartRecoveryListener(this, this, operationCode, listItems));
 		builder.setNegativeButton(R.string.no, null);
 		builder.create().show();
	}
	/**
	 * Does nothing when the package has no launch intent, for example when it is not installed or
	 * has no launcher activity.
	 */
	private static void launchApp(Context context, String packageName) {
		Intent intent=context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent!=null) {
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			context.startActivity(intent);
		}
	}
	static void showOperationError(MainActivity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(true);
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.error_occurred_while_performing_selected_operation);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setNeutralButton(R.string.close, null);
		builder.create().show();
	}
	/**
	 * Entry point that skips the duplicate dialog. Duplicates are still removed inside
	 * performOperation.
	 */
	static void performOperationWithoutPrompt(MainActivity activity, int operationCode, ArrayList listItems) {
		activity.performOperation(operationCode, listItems, false);
	}
	/**
	 * Dispatches one item. Wrapping it in a one-element list means hasDuplicates is always false,
	 * so no duplicate prompt can appear for a single item. Code 8 stores pendingItem and uses 8 as
	 * the request code so the list can be updated when the uninstall screen returns.
	 */
	static void executeItemOperation(MainActivity activity, Context context, int operationCode, BackupFile item) {
		switch(operationCode) {
			case 1:
				launchApp(context, item.getPackageName());
				break;
			case 2:
			case 4:
			case 6:
			case 16: {
				ArrayList listItems=new ArrayList(1);
				listItems.add(item);
				activity.performOperation(operationCode, listItems, true);
				break;
			}
			case 8: {
				//uninstall, the list is refreshed in onActivityResult
				Uri uri=Uri.parse("package:"+item.getPackageName());
				Intent intent=new Intent(Intent.ACTION_DELETE, uri);
				activity.pendingItem=item;
				activity.startActivityForResult(intent, 8);
				break;
			}
			default:
				Toast.makeText(context, "Non implementato", 3000).show();
				break;
		}
	}
	/**
	 * Option ids: 1 selects all and 2 clears all (the same loop, with type==1 true only for 1), 3
	 * inverts. Ids 4 to 7 only add to the current selection and never deselect: system apps,
	 * installed with a different version, older duplicates, and not installed.
	 */
	static void applySelection(MainActivity activity, SelectionOption option) {
		int count=activity.listAdapter.getCount();
		int type=option.getId();
		switch(type) {
			case 1:
			case 2:
				for (int i=0; i<count; i++) {
					((BackupFile)activity.listAdapter.getItem(i)).setSelected(type==1);
				}
				break;
			case 3:
				for (int i=0; i<count; i++) {
					BackupFile item=(BackupFile)activity.listAdapter.getItem(i);
					item.setSelected(!item.isSelected());
				}
				break;
			case 4:
				for (int i=0; i<count; i++) {
					BackupFile item=(BackupFile)activity.listAdapter.getItem(i);
					if (item.isSystem()) {
						item.setSelected(true);
					}
				}
				break;
			case 5:
				for (int i=0; i<count; i++) {
					BackupFile item=(BackupFile)activity.listAdapter.getItem(i);
					if (item.isInstalled() && !item.isSameVersionInstalled()) {
						item.setSelected(true);
					}
				}
				break;
			case 6: //older backups of the same package
				// Every backup except the newest of each package, as computed by
				// collectOlderDuplicates.
				for (BackupFile item : (ArrayList<BackupFile>) collectOlderDuplicates(activity.listAdapter.getItems(false))) {
					item.setSelected(true);
				}
				break;
			case 7:
				for (int i=0; i<count; i++) {
					BackupFile item=(BackupFile)activity.listAdapter.getItem(i);
					if (!item.isInstalled()) {
						item.setSelected(true);
					}
				}
				break;
			default:
				throw new IllegalArgumentException("Operazione sconosciuta");
		}
		activity.listAdapter.notifyDataSetChanged();
	}
	/**
	 * Cancels any running load. With package names, the items now shown for those packages are
	 * queued in loadedItems and forceReload makes execute reload only their files. With null,
	 * loadedItems is left as is, so a full scan runs unless a forced reload is still pending.
	 */
	static void reloadPackages(MainActivity activity, ArrayList packageNames) {
		if (activity.loadTask!=null) {
			activity.loadTask.cancel();
		}
		if (packageNames!=null) {
			activity.loadedItems=new ArrayList();
			activity.forceReload=true;
			for (String packageName : (ArrayList<String>) packageNames) {
				activity.loadedItems.addAll(activity.findItemsByPackage(packageName));
			}
		}
		activity.loadTask = new BackgroundTask(1);
		activity.loadTask.setListener(activity);
		activity.loadTask.setCallback(activity);
		activity.loadTask.start();
	}
	/**
	 * Stops at the first repeated package name. Names are compared case-sensitively here, unlike
	 * the lookups above.
	 */
	private static boolean hasDuplicates(ArrayList listItems) {
		HashMap packages=new HashMap(listItems.size());
		for ( BackupFile item :(ArrayList<BackupFile>) listItems) {
			if (packages.containsKey(item.getPackageName())) {
				return true;
			}
			packages.put(item.getPackageName(),item);
		}		
		return false;
	}
	/**
	 * Keeps the newest backup of each package in the map and returns all the others. Example with
	 * dates 10, 30, 20 for one package: at 30, the item dated 10 is added and 30 becomes the
	 * newest; at 20, that item is added itself, giving [10, 20]. On equal dates the later-listed
	 * item counts as older.
	 */
	private static ArrayList collectOlderDuplicates(ArrayList listItems) {
		ArrayList duplicates=new ArrayList();
		HashMap packages=new HashMap(listItems.size());
		for (int i=0; i<listItems.size(); i++) {
			BackupFile item=(BackupFile)listItems.get(i);
			if (!packages.containsKey(item.getPackageName())) {
				packages.put(item.getPackageName(),item);
			}
			else {
				BackupFile temp=(BackupFile)packages.get(item.getPackageName());
				if (item.getDate().after(temp.getDate())) {
					duplicates.add(temp);
					packages.put(item.getPackageName(), item);
				}
				else {
					duplicates.add(item);
				}
			}
		}
		return duplicates;
	}
	/**
	 * Builds the check panel as a non-selectable list header. It runs before setListAdapter in
	 * onCreate, which older list views require for header views. The result cell of each two-cell
	 * row stays hidden until onSuccess fills it. The check task (id 2) is started here.
	 */
	private void setupCheckPanel() {
		checkLayout=(ViewGroup)View.inflate(this, R.layout.check_layout, null);
		TableLayout table=(TableLayout)checkLayout.findViewById(R.id.check_table);
		for (int i=0; i<table.getChildCount(); i++) {
			if (table.getChildAt(i) instanceof TableRow) {
				TableRow row=(TableRow)table.getChildAt(i);
				if (row.getChildCount()==2) {
					row.getChildAt(1).setVisibility(View.GONE);
				}
			}
		}
		checkLayout.findViewById(R.id.check_tb_get).setOnClickListener(new OpenMarketListener(this));
		checkLayout.findViewById(R.id.check_folder_search).setOnClickListener(new NotImplementedListener(this));
		getListView().setHeaderDividersEnabled(true);
		getListView().addHeaderView(checkLayout,null,false);
		checkTask = new BackgroundTask(2);
		checkTask.setListener(this);
		checkTask.setCallback(this);
		checkTask.start();
	}
	static void performOperationWithPrompt(MainActivity activity, int operationCode, ArrayList listItems) {
		activity.performOperation(operationCode, listItems, true);
	}
	/**
	 * Returns the removed items. The adapter is notified because their selected flag changed.
	 */
	private ArrayList removeDuplicates(ArrayList listItems) {
		ArrayList duplicates=collectOlderDuplicates(listItems);
		Iterator it=duplicates.iterator();
		while (it.hasNext()) {
			BackupFile item=(BackupFile)it.next();
			item.setSelected(false);
			listItems.remove(item);
		}
		listAdapter.notifyDataSetChanged();
		return duplicates;
	}
	/**
	 * Runs only once the check has finished (checkTask null) and the list has rows. It is called
	 * at the end of both tasks, so whichever finishes second triggers it. The scroll distance
	 * equals the header height, which moves the check panel just out of view over 1000 ms.
	 */
	private void autoScrollList() {
		if (checkTask==null && !scrollScheduled && this.getListAdapter().getCount()>0) {
			scrollScheduled=true;
			if (!hasWarnings) {
				try {
					// Looked up by reflection so older platforms without smoothScrollBy fall into
					// the catch. There, position 1 is the first backup after the header, placed at
					// the top.
					getListView().getClass().getMethod("smoothScrollBy",new Class[] {int.class, int.class}).invoke(getListView(),checkLayout.getHeight(),1000);
				}
				catch (Exception e) {
					getListView().setSelectionFromTop(1, 0);
				}
			}
		}
	}
	/**
	 * Cancels any load and starts a full one. startCheck adds a check only when none is running.
	 */
	private void startLoading() {
		if (loadTask!=null) {
			loadTask.cancel();
		}
		loadTask = new BackgroundTask(1);
		loadTask.setListener(this);
		loadTask.setCallback(this);
		loadTask.start();
		startCheck();
	}
	private void startCheck() {
		if (checkTask==null) {
			checkTask = new BackgroundTask(2);
			checkTask.setListener(this);
			checkTask.setCallback(this);
			checkTask.start();
		}
	}
	/**
	 * Flips every item's flag one by one, unlike applySelection option 3, which does the same
	 * through SelectionOption ids.
	 */
	private void toggleSelection() {
		for (int i=0,s=listAdapter.getCount(); i<s; i++) {
			((BackupFile)listAdapter.getItem(i)).setSelected(!((BackupFile)listAdapter.getItem(i)).isSelected());
		}
		listAdapter.notifyDataSetChanged();
	}
	/**
	 * A multi-choice dialog of SelectionOption entries whose titles come from getLabel.
	 */
	final void showSelectionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		builder.setCancelable(true);
 		builder.setCustomTitle(View.inflate(this, R.layout.selection_operations_dialog_header, null));

 		//items
 		ArrayList items=new ArrayList();
 	    // The option order differs from the type numbers, with invert (3) last. titles and items
 	    // share indexes, and SelectionConfirmListener receives the list in this order.
 	    items.add(new SelectionOption(this,1)); 
 	    items.add(new SelectionOption(this,2)); 
 	    items.add(new SelectionOption(this,4)); 
 	    items.add(new SelectionOption(this,5)); 
 	    items.add(new SelectionOption(this,6)); 
 	    items.add(new SelectionOption(this,7)); 
 	    items.add(new SelectionOption(this,3)); 
 	    int size=items.size();
 	    CharSequence[] titles=new CharSequence[size];
 	    for (int i=0; i<size; i++) {
 	    	titles[i]=((SelectionOption)items.get(i)).getLabel();
 	    }
 	    builder.setMultiChoiceItems(titles,null,new NoopMultiChoiceListener(this));
 	    builder.setPositiveButton(R.string.execute,new SelectionConfirmListener(this, size,items));
 	    builder.create().show();
	}	
	/**
	 * The selected items are captured when the dialog opens, and that list is what
	 * BatchOperationListener receives. The header shows its size through a plural string.
	 */
	final void showOperationsDialog() {
 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		builder.setCancelable(true);
 		View customHeader=View.inflate(this, R.layout.operations_dialog_header, null);
 		ArrayList selected=listAdapter.getItems(true);
 		((TextView)customHeader.findViewById(R.id.text1)).setText(getResources().getQuantityString(R.plurals.i_items_selected,selected.size(),selected.size()));
 		builder.setCustomTitle(customHeader);

 		//items
 		ArrayAdapter adapter = new ArrayAdapter(this, R.layout.operation_item_list);
 		adapter.add(new OperationItem(this,2));
 		adapter.add(new OperationItem(this,6));
 		adapter.add(new OperationItem(this,4));
 		adapter.add(new OperationItem(this,16));
 		adapter.add(new OperationItem(this,8));

 		builder.setAdapter(adapter, new BatchOperationListener(this,adapter,selected));

 		builder.create().show();
	}	
	/**
	 * Ad-loaded callback: re-enables operations, which performOperation blocks while adsAvailable
	 * is false.
	 */
	@Override
	public final void a() {
		adsAvailable=true;
	}
	/**
	 * Only a no-fill result sets adsAvailable to true. Any other error leaves the flag as it was.
	 */
	@Override
	public final void a(com.google.ads.c error) {
		if (error == com.google.ads.c.NO_FILL) {
			adsAvailable=true;
		}
	}
	/**
	 * For the load task, a new ad request is made on both ad views when ads are not available. The
	 * top view may be missing from the layout, so it is null-checked. Progress is reset and the
	 * batch and selection buttons stay disabled until onEnd.
	 */
	@Override
	public final void onStart(BackgroundTask task) {
		if (task.getId()==1) {
			/* Load ads now */
			if (!adsAvailable) {
    			AdView adView = (AdView)findViewById(R.id.adViewTop);
     			if (adView!=null) {
     				adView.a(new com.google.ads.e());
     			}
     			AdView adViewBottom = (AdView)findViewById(R.id.adViewBottom);
     			adViewBottom.a(new com.google.ads.e());
			}
			((ProgressBar)findViewById(R.id.progressBar1)).setProgress(0);
			findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.btnBatches).setEnabled(false);
			findViewById(R.id.btnSelections).setEnabled(false);
		}
		else
		if (task.getId()==2) {
			checkLayout.findViewById(R.id.check_progress).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void execute(BackgroundTask task, Bundle parameters) {
		if (task.getId()==1) {	
			HashMap loadedMap=null;
			ArrayList alreadyLoaded=null; 
			Stopwatch timer=new Stopwatch();
			String backup=findBackupFolder(this);
			if (this.loadedItems!=null) {
				loadedMap=new HashMap();
				for (BackupFile item : (ArrayList<BackupFile>) this.loadedItems) {
					loadedMap.put(item.getFile().getPath(), item);
				}
			}
			this.loadedItems=new ArrayList();
			this.removedItems=new ArrayList();
			timer.printLap();
			if (backup==null) {
				parameters.putBoolean("WORKER_ERROR_NOSD", true);
			}
			else {
				File backupFolder=new File(backup);
				if (!backupFolder.exists()) {
					parameters.putBoolean("WORKER_ERROR_NOSD", true);
				}
				else {
					File[] files = null;
					BackupFileFilter filter = new BackupFileFilter(this);
					timer.printLap();
					if (this.forceReload) {
						this.forceReload=false;
						files=new File[loadedMap.size()];
						Iterator it=loadedMap.values().iterator();
						for (int i=0; i<files.length; i++) {
							files[i]=((BackupFile)it.next()).getFile();
						}
					}
					else {
						files = backupFolder.listFiles(filter);
					}
					if (files!=null) {
						timer.printLap();
						HashMap mapExistingFiles=new HashMap();
						// Every path in the folder, filtered or not, is put in a set (values are
						// null) that BackupLoader receives alongside the previous items.
						File[] allFiles=backupFolder.listFiles();
						for (int i=0, s=allFiles.length; i<s; i++) {
							mapExistingFiles.put(allFiles[i].getPath(),null);
						}
						timer.logLap("Tempo totale init:");
						// The loader gets files.length as the count and the progress handler.
						alreadyLoaded=new ParallelRunner(5).execute(files, new BackupLoader(this,loadedMap,mapExistingFiles,this), handler, files.length);
						timer.logLap("Fine for:");
						System.gc();
						String thisPackage=this.getPackageName();
						// Null results, invalid backups and backups of this app itself are left
						// out of the list.
						for (BackupFile bf : (ArrayList<BackupFile>) alreadyLoaded) {
							if (bf!=null && bf.isValid() && !thisPackage.equalsIgnoreCase(bf.getPackageName())) {
								this.loadedItems.add(bf);
							}
						}
						// Items that were queued for reload but did not come back valid are
						// recorded, so onSuccess drops them from the adapter. This relies on
						// BackupFile equality through contains.
						if (loadedMap!=null) {
							for (BackupFile oldItem : (Collection<BackupFile>)loadedMap.values()) { //NB Usiamo loadedMap perchè loaded è stato nel frattempo riempito
								if (!loadedItems.contains(oldItem)) {
									this.removedItems.add(oldItem);
								}
							}
						}
						timer.printLaps();
					}
				}
			}
		}
		else
		if (task.getId()==2) {
			try {
				parameters.putBoolean("root", com.stericson.RootTools.k.a());
			}
			catch (Exception e) {}
			try {
				parameters.putBoolean("rootaccess", com.stericson.RootTools.k.b());
			}
			catch (Exception e) {}
			try {
				getPackageManager().getPackageInfo("com.keramidas.TitaniumBackup", 0);
				parameters.putBoolean("tb", true);
			}
			catch (PackageManager.NameNotFoundException nnfe) {
				parameters.putBoolean("tb", false);
			}
			try {
				parameters.putBoolean("sd", android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED));
			}
			catch (Exception e) {
			}
			try {
				String folder=findBackupFolder(this);
				if (folder!=null) {
					File folderD = new File(folder);
					parameters.putBoolean("folder", folderD.exists() && folderD.isDirectory());
				}
				else {
					parameters.putBoolean("folder", false);
				}
			}
			catch (Exception e) {}
		}
	}

	@Override
	public final void onError(BackgroundTask task, String msg) {
		if (task.getId()==1) {
			Toast.makeText(this, msg, 3000).show();
		}
	}

	@Override
	public final void onEnd(BackgroundTask task) {
		if (task.getId()==1) {
			findViewById(R.id.progressLayout).setVisibility(View.GONE);
			findViewById(R.id.btnBatches).setEnabled(true);
			findViewById(R.id.btnSelections).setEnabled(true);
			this.loadTask=null;
		}
	}

	@Override
	public final void onSuccess(BackgroundTask task, Bundle data) {
		if (task.getId()==1) {
			// Results are applied only when the task reports it was not cancelled.
			if (!task.isCancelled()) {
				if (!data.containsKey("WORKER_ERROR_NOSD")) {
					ArrayList loadedItems = this.loadedItems;
					ArrayList removedItems = this.removedItems;
					if (loadedItems!=null) {
						//Salva/ricrea lo stato degli elementi
						for (int i=0,s=listAdapter.getCount(); i<s; i++) {
							if (!loadedItems.contains(listAdapter.getItem(i))) {
								loadedItems.add(listAdapter.getItem(i));
							}
						}
						for (BackupFile remItem : (ArrayList<BackupFile>) removedItems) {
							loadedItems.remove(remItem);
						}
						listAdapter.clear();
						BackupFile.sortByLabel(loadedItems);
						BackupFile.sortByRank(loadedItems);
						for (BackupFile bf : (ArrayList<BackupFile>) loadedItems) {
							listAdapter.addBackup(bf);
						}
						listAdapter.notifyDataSetChanged();
						Toast.makeText(this, getResources().getQuantityString(R.plurals.i_apps_loaded,loadedItems.size(),loadedItems.size()),Toast.LENGTH_LONG).show();
					}
				}
				autoScrollList();
			}
		}
		else
		if (task.getId()==2) {
			// Any failed requirement sets error, which shows the warning text and keeps the panel
			// in view.
			boolean hasRoot=data.getBoolean("root",false);
			boolean error=!hasRoot; //at least root needed
			TextView rootView=(TextView)checkLayout.findViewById(R.id.check_root_result);
			rootView.setText(hasRoot?R.string.yes:R.string.no);
			rootView.setTextColor(hasRoot?Color.GREEN:Color.RED);
			boolean rootAccess=data.getBoolean("rootaccess",false);
			error |= !rootAccess; //root access needed
			TextView rootAccessView=(TextView)checkLayout.findViewById(R.id.check_rootaccess_result);
			rootAccessView.setText(rootAccess?R.string.yes:R.string.no);
			rootAccessView.setTextColor(rootAccess?Color.GREEN:Color.RED);
			boolean hasTB = data.getBoolean("tb",false);
			error |= !hasTB;
			checkLayout.findViewById(R.id.check_tb_installed).setVisibility(hasTB?View.VISIBLE:View.GONE);
			checkLayout.findViewById(R.id.check_tb_get).setVisibility(hasTB?View.GONE:View.VISIBLE);
			boolean sdMounted = data.getBoolean("sd",false);
			error |= !sdMounted;
			TextView sdView=(TextView)checkLayout.findViewById(R.id.check_sd_result);
			sdView.setText(sdMounted?R.string.yes:R.string.no);
			sdView.setTextColor(sdMounted?Color.GREEN:Color.RED);
			TextView folderInView = (TextView)checkLayout.findViewById(R.id.check_folder_result);
			View folderButton = checkLayout.findViewById(R.id.check_folder_search);
			// The folder result counts only when storage is mounted; otherwise the folder row
			// shows the error text and the search button is hidden.
			if (data.getBoolean("sd", false)) {
				boolean backupFolderFound=data.getBoolean("folder",false);
				error |= !backupFolderFound;
				folderInView.setVisibility(backupFolderFound?View.VISIBLE:View.GONE);
				folderInView.setTextColor(Color.GREEN);
				folderInView.setText(R.string.check_folder_found);
				folderButton.setVisibility(backupFolderFound?View.GONE:View.VISIBLE);
			}
			else {
				folderInView.setVisibility(View.VISIBLE);
				folderInView.setTextColor(Color.RED);
				folderInView.setText(R.string.check_folder_error);	
				folderButton.setVisibility(View.GONE);
			}
			checkLayout.findViewById(R.id.check_text_warning).setVisibility(error?View.VISIBLE:View.GONE);
			// Must be null before autoScrollList below, which waits for the check to finish, and
			// so that startCheck can run a new check later.
			checkTask=null;
			TableLayout table=(TableLayout)checkLayout.findViewById(R.id.check_table);
			for (int i=0; i<table.getChildCount(); i++) {
				if (table.getChildAt(i) instanceof TableRow) {
					TableRow row=(TableRow)table.getChildAt(i);
					if (row.getChildCount()==2) {
						row.getChildAt(1).setVisibility(View.VISIBLE);	
					}
				}
			}
			checkLayout.findViewById(R.id.check_progress).setVisibility(View.INVISIBLE);
			hasWarnings=error;
			autoScrollList();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int operationResult, Intent data) {
		if (pendingItem!=null) {
			BackupFile item=pendingItem;
			int i=0;
			for (int s=listAdapter.getCount(); i<s; i++) {
				if (listAdapter.getItem(i).equals(item)) {
					break;
				}
			}
			if (i < listAdapter.getCount()) {
				item=(BackupFile)listAdapter.getItem(i);
				item.refresh(null); //reload item status
				if (!item.isValid()) { //if item no longer exists we will delete it from the list
					listAdapter.remove(item);
				}
			}
			listAdapter.notifyDataSetChanged();
		}
		System.out.println("TODO: "+this.getClass().getName()+", onActivityResult");
		super.onActivityResult(requestCode, operationResult, data);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		View amv = findViewById(R.id.adViewTop);
		if (amv!=null) {
			amv.setVisibility(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT?View.VISIBLE:View.GONE);
		}
		findViewById(R.id.textMain).setVisibility(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT?View.VISIBLE:View.GONE);
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Window: set titlebar
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.main);
		DisplayMetrics metrics=new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		BackupFile.maxHeight=(int)(36*metrics.density);
		BackupFile.maxWidth=(int)(36*metrics.density);
		setupCheckPanel();
		AdView amv = (AdView)findViewById(R.id.adViewBottom);
 		amv.a(this);
		amv = (AdView)findViewById(R.id.adViewTop);
 		if (amv!=null) {
 			amv.a(this);
 		}
		progressText=(TextView)findViewById(R.id.progressText);
		progressBar=(ProgressBar)findViewById(R.id.progressBar1);
		ListView list=this.getListView();
		listAdapter=new BackupListAdapter(this);
		setListAdapter(listAdapter);
		
		list.setOnItemClickListener(this);
		list.setClickable(true);           
		list.setFastScrollEnabled(true);           
		list.setTextFilterEnabled(true); 
		try {
			PackageInfo package_info=this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
    		setTitle(this.getString(package_info.applicationInfo.labelRes)+" "+package_info.versionName);
		}
		catch (PackageManager.NameNotFoundException nnfe) {}
		startLoading();
		findViewById(R.id.btnBatches).setOnClickListener(new OperationsClickListener(this));
		findViewById(R.id.btnSelections).setOnClickListener(new SelectionClickListener(this));
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		menu.add(0, 10, 0, R.string.menu_rateus_title).setIcon(R.drawable.ic_menu_star); //Star on google play
		menu.add(0, 8, 0, R.string.menu_info_title).setIcon(android.R.drawable.ic_menu_info_details); //Info
		menu.add(0, 5, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh); //Refresh
		try {
			PackageManager manager = getPackageManager();
			Drawable tb = manager.getPackageInfo("com.keramidas.TitaniumBackup", 0).applicationInfo.loadIcon(manager);
			DisplayMetrics metrics=this.getResources().getDisplayMetrics();
			Bitmap resizedIcon = Bitmap.createScaledBitmap(((BitmapDrawable)tb).getBitmap(),(int)((tb.getIntrinsicWidth()/1.5f)*metrics.density),(int)((tb.getIntrinsicHeight()/1.5f)*metrics.density),true);
			BitmapDrawable icon = new BitmapDrawable(resizedIcon);
			menu.add(0, 6, 0, R.string.goto_titanium_backup).setIcon(icon); //Goto titanium backup
		}
		catch (PackageManager.NameNotFoundException nnfe) {
			menu.add(0, 7, 0, R.string.get_titanium_backup); //Get Titanium Backup
		}
		catch (Exception e) {
			menu.add(0, 7, 0, R.string.get_titanium_backup); //Get Titanium Backup
		}
		return true;
	}
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		position-=getListView().getHeaderViewsCount();
		final BackupFile item=(BackupFile)getListAdapter().getItem(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		View customHeader=View.inflate(this, R.layout.operation_item_header, null);
		((ImageView)customHeader.findViewById(R.id.appIcon)).setImageBitmap(item.loadIcon(this));
		((TextView)customHeader.findViewById(R.id.text1)).setText(item.getLabel());
		((TextView)customHeader.findViewById(R.id.text2)).setText("Latest version: "+item.isSameVersionInstalled());
		((TextView)customHeader.findViewById(R.id.text3)).setText("Installed: "+item.isInstalled());
		builder.setCustomTitle(customHeader);
		//items
		ArrayAdapter adapter = new ArrayAdapter(this, R.layout.operation_item_list);
		if (item.isInstalled() && getPackageManager().getLaunchIntentForPackage(item.getPackageName())!=null) {
			adapter.add(new OperationItem(this,1));
		}
		if (item.hasApk() && !item.isSystem()) {
			adapter.add(new OperationItem(this,2));
		}
		if (item.hasArchive() && !item.isSystem() && item.hasApk()) {
			adapter.add(new OperationItem(this,6));
		}
		if (item.isInstalled() && item.hasArchive()) {
			adapter.add(new OperationItem(this,4));
		}
		adapter.add(new OperationItem(this,16));
		if (item.isInstalled() && !item.isSystem()) {
			adapter.add(new OperationItem(this,8));
		}
		builder.setAdapter(adapter, new ItemOperationListener(this,adapter,this,item));
		builder.create().show();
	}
	@Override
	public void onLowMemory () {
		System.out.println("TODO: "+this.getClass().getName()+", onLowMemory");
		if (listAdapter!=null) {
			listAdapter.releaseIcons();
		}
		super.onLowMemory();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i;
		boolean select;
		switch(item.getItemId()) {
			case 5: //refresh
				startLoading();
				break;
			case 1: //Select all
			case 4: //Select none
				select=item.getItemId()==1;
				//Check all
				for (i=0; i<listAdapter.getCount(); i++) {
					((BackupFile)listAdapter.getItem(i)).setSelected(select);
				}
				listAdapter.notifyDataSetChanged();
				break;
			case 2: //Invert selection
				toggleSelection();
				break;
			case 3: //Actions
				showOperationsDialog();
				break;
			case 6: //Goto Titanium Backup
				launchApp(this,"com.keramidas.TitaniumBackup");
				break;
			case 7: //Get Titanium Backup
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.keramidas.TitaniumBackup")).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
				break;
			case 8: {//Info
 				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				// Set Dialog Title
				alertDialog.setTitle(this.getString(R.string.menu_info_title));

				// Set Dialog Message
				alertDialog.setMessage(this.getString(R.string.menu_info));

				// Set Cancel Button
				alertDialog.setButton(this.getString(R.string.close), new CancelListener(this));

				// Show Alert Message
				alertDialog.show();
			}
			break;				
			case 9: //Select by
				showSelectionDialog();
				break;
			case 10: //Rate us!
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
				break;
			default:
				return false;
		}
		return true;
	}
	@Override
	protected void onPause() {
		//Handles progress bar result
		unregisterReceiver(progressReceiver);
		super.onPause();
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	protected void onResume() {
		super.onResume();
		//Register broadcast receiver
		registerReceiver(progressReceiver,new IntentFilter("it.miverix.titaniumrestore.progress"));
		registerReceiver(progressReceiver,new IntentFilter("it.miverix.titaniumrestore.result"));
		registerReceiver(progressReceiver,new IntentFilter("it.miverix.titaniumrestore.result_last"));
		//Ask the service for its status
		Intent intent = new Intent(this, RecoveryService.class);
		intent.setAction("it.miverix.titaniumrestore.action.status");
		this.startService(intent);
		startCheck();
	}
}
