/*
 * Shows a browsable list of one directory's folders and files, lets the user pick a file to load,
 * delete, rename or share, and returns a chosen GPX path to the caller as the activity result.
 * onCreate reads the caller's extras and wires the adapter and click listeners, then onResume
 * fills the list through listDirectory. Every navigation, sort toggle, rename and delete also
 * calls listDirectory to rebuild the listing. The fields entries and rows are parallel lists
 * rebuilt together, so one list position indexes both. selectedIndex and selectedView carry a
 * tapped file from the item click listener to onClickActionBar, which uses that selection once.
 */
package com.lorleza.troviamoci;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

public class ActivityNewFileDialog extends AppCompatActivity {

	public enum SortOrder {
		byName,
		byDate;
	}

	/**
	 * Starts at byDate, so the first listing puts newest entries first; sortFilesList flips it.
	 */
	SortOrder sortOrder = SortOrder.byDate;
	/**
	 * Set once in onCreate from START_PATH and used by listDirectory as the fallback when
	 * currentPath cannot be listed.
	 */
	private String rootPath;
	private String currentPath;
	boolean showHidden;
	private TextView titleView;
	private String[] formatFilter = null;
	/**
	 * Entries in display order; position i here matches position i in rows, which getView and the
	 * click listeners rely on.
	 */
	ArrayList<FileEntry> entries;
	private ArrayList<HashMap<String, Object>> rows;
	SimpleAdapter listAdapter;
	ListView listView;
	int requestType;
	/**
	 * Sum of the byte lengths of the listed files, reset on every listing; folders and files
	 * dropped by the filter are not counted.
	 */
	long totalSize = 0;
	/**
	 * -1 means no file is selected; item clicks set it, and listings, sort toggles and each action
	 * bar use reset it.
	 */
	int selectedIndex = -1;
	View selectedView = null;

	/**
	 * RENAME FILE DIALOG
	 * */
	private void showRenameDialog(FileEntry fe){

		// An unreadable file is skipped silently, with no dialog shown.
		final File originalFile = new File(fe.getPath());

		if(!originalFile.canRead()) return;

		AlertDialog.Builder rename = new AlertDialog.Builder(this);
		// Not cancelable, so only the two buttons close it.
		rename.setCancelable(false);
		View directoryView = getLayoutInflater().inflate(R.layout.rename_file_dialog, null);
		final String extension;

		// The extension kept on rename is chosen from the end of the name, so a name ending in
		// neither gpx nor jpg gets the literal ??? appended.
		if(fe.name.endsWith("gpx"))
			extension = "gpx";
		else if(fe.name.endsWith("jpg"))
			extension = "jpg";
		else
			extension = "???";

		rename.setTitle(getResources().getString(R.string.rename) + ' ' + extension);
		rename.setView(directoryView);

		final EditText nameField = directoryView.findViewById(R.id.filename);

		String text = "";

		// The field is prefilled with the name up to its last dot, e.g. walk.v2.gpx gives walk.v2;
		// a name without a dot leaves the field empty.
		if(fe.name.contains("."))
			text = fe.name.substring(0, fe.name.lastIndexOf('.'));

		nameField.setText(text);

		rename.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				// The typed text replaces only the base name; the result is directory, slash,
				// typed text, dot and the chosen extension.
				String renameTo = fe.directory + "/" + nameField.getText() + "." + extension; // new name
				File renamedFile = new File(renameTo);

				// renameTo returns false rather than throwing, so a failure is reported by
				// snackbar and the list is still refreshed.
				if(!originalFile.renameTo(renamedFile))
					showSnackbar(getResources().getString(R.string.error));

				listDirectory(currentPath); // refresh the current directory

				di.dismiss();
			}
		});

		rename.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				di.dismiss();
			}
		});

		rename.show();
	}

	/**
	 * Add a Row to list view
	 * */
	private void addRow(FileEntry fe, int iconId){
		// The keys key, image and date match the from-array given to the SimpleAdapter in
		// onCreate; getView also reads image and date back from this map.
		HashMap<String, Object> map = new HashMap<>();
		map.put("key", fe.name);
		map.put("image", iconId);
		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);
		String data;
		// Folders get no detail line; files show the formatted size, then the last-modified time
		// in a fixed US-locale pattern.
		if(iconId != R.drawable.folder){
			data = FileEntry.formatSize(fe.size.longValue())
					+ ", " + df.format(fe.date);
		} 
		else
			data = "";

		map.put("date", data);
		rows.add(map);
	}

	/**
	 * Confirm and delete GPX file
	 * */
	private void confirmDeleteGpx(String path, Context confDialogContext){

		// Nothing is shown if the path cannot be read.
		final File targetedFile = new File(path);

		if(!targetedFile.canRead()) return;

		String fileName = MainActivity.getFileName(path);
		String parentPath = MainActivity.getParentPath(path);

		// The dialog is built on the passed context, which onClickActionBar gives as this
		// activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(confDialogContext);
		builder.setTitle(R.string.delete_file);
		builder.setMessage(confDialogContext.getResources().getString(R.string.really_delete) + ' ' + fileName + " ?");  
		builder.setNegativeButton(confDialogContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				di.dismiss();
			}
		});
		builder.setPositiveButton(confDialogContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				// File.delete fails on a non-empty directory, so the direct children are deleted
				// first; a child folder that itself holds files fails and is reported by its own
				// snackbar.
				if (targetedFile.isDirectory()) {
					for (File file : targetedFile.listFiles()) {
						if(!file.delete())
							showSnackbar(getResources().getString(R.string.error_delete_file) + ":" + file.getName());
					}
				}
				if(!targetedFile.delete())
					showSnackbar(getResources().getString(R.string.error_delete_file) + ":" + targetedFile.getName());

				// The parent of the deleted path is listed and becomes the new currentPath.
				listDirectory(parentPath);
				di.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Confirm and delete JPG file
	 * */
	private void confirmDeleteJpg(String path, Context confDialogContext){

		// Same flow as confirmDeleteGpx: readable check, yes/no dialog, children then target
		// deleted, and the parent relisted.
		final File targetedFile = new File(path);

		if(!targetedFile.canRead()) return;

		String fileName = MainActivity.getFileName(path);
		String parentPath = MainActivity.getParentPath(path);

		AlertDialog.Builder builder = new AlertDialog.Builder(confDialogContext);
		builder.setTitle(R.string.delete_file);
		builder.setMessage(confDialogContext.getResources().getString(R.string.really_delete) + ' ' + fileName + " ?");  
		builder.setNegativeButton(confDialogContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				di.dismiss();
			}
		});
		builder.setPositiveButton(confDialogContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				if (targetedFile.isDirectory()) {
					for (File file : targetedFile.listFiles()) {
						if(!file.delete())
							showSnackbar(getResources().getString(R.string.error_delete_file) + ":" + file.getName());
					}
				}
				if(!targetedFile.delete())
					showSnackbar(getResources().getString(R.string.error_delete_file) + ":" + targetedFile.getName());

				listDirectory(parentPath);
				di.dismiss();
			}
		});

		builder.show();
	}
	
    /**
     * Open jpg viewer
     * */
    private void  openPhotoViewer(String path, String description){

        // Show pictures
        Intent photoViewerIntent = new Intent(this,ActivityMyPhotoShow.class);
        // The viewer receives the absolute path under filePath and the description under TAG;
        // callers here pass an empty description.
        photoViewerIntent.putExtra("filePath",path);
        photoViewerIntent.putExtra("TAG",description);
        startActivity(photoViewerIntent);		
    }

	/**
	 * List directory to list view
	 * */
	private void listDirectory(String path) {
		
		AppLog.log("AGPS-M", "GetDir:" + path);

		// rows is cleared here and again before rebuilding; entries is cleared only once a
		// listable directory is found.
		rows.clear();
		selectedIndex = -1; // positions of the old listing no longer apply

		currentPath = path;

		File dir = new File(path);

		File[] files = dir.listFiles();

		// An unreadable path or a non-directory gives null. In that case the listing falls back to
		// the starting path, and if that also fails it returns with an empty listing.
		if (files == null) {
			currentPath = rootPath;

			dir = new File(currentPath);
			files = dir.listFiles();

			if (files == null) {
				// With both lists empty the adapter shows nothing, so no stale position can be
				// tapped.
				entries.clear();
				listAdapter.notifyDataSetChanged();
				return;
			}
		}

		String currentName = MainActivity.getFileName(currentPath);
		titleView.setText(currentPath);

		entries.clear();

		// No parent row at the home or external storage roots, or where getFileName returns an
		// empty name.
		if (!currentPath.equals(AgpsApplication.homePath) // skip "Home"
				&& !currentPath.equals(AgpsApplication.externalStoragePath) // skip "External Storage"
				&& !currentName.equals("")) { // add ".." except in these cases

			// add '..'
			FileEntry fe = new FileEntry("\u2934", this.currentPath, 0L, true, 0L, showHidden);
			// The parent row uses the arrow name as a marker and the current directory as its
			// directory; openEntry recognizes it by that name and goes to the parent of that
			// directory.
			entries.add(fe);
			addRow(fe, R.drawable.folder);
		}

		// TreeMaps keep keys sorted: the name under byName, or the decimal date string under
		// byDate. Date strings of equal length compare like numbers, e.g. 1000 before 1001.
		TreeMap<String,FileEntry> dirList = new TreeMap<>();
		TreeMap<String,FileEntry> fileList = new TreeMap<>();

		totalSize = 0;

		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				String fileName = files[i].getName();

				if(files[i].getAbsolutePath().equals(AgpsApplication.homePath)) 
					continue; // skip Home folder

				// Folder dates are shifted by the default time zone's offset at that instant; file
				// dates below are not shifted.
				Long date = files[i].lastModified() + TimeZone.getDefault().getOffset(files[i].lastModified());  

				if(sortOrder == SortOrder.byDate) {
					// Same-date folders get a 1 ms bump, as files do below, so none replaces another.
					while (dirList.containsKey(date.toString())){
						// E.g. two folders both dated 1000 get the keys 1000 and 1001.
						date += 1L;
					}
					dirList.put(date.toString(), new FileEntry(fileName, this.currentPath, date, true, 0L, showHidden));
				}
				else {
					dirList.put(fileName, new FileEntry(fileName, this.currentPath, date, true, 0L, showHidden));
				}
			}
			else {
				String fileName = files[i].getName();
				boolean isGoodFormat;
				String lowCaseFileName = fileName.toLowerCase();

				if(formatFilter != null) {

					// FILTER ON SPECIFIC EXTENSIONS
					isGoodFormat = false;
					for (int j = 0; j < formatFilter.length; j ++) {
						// Matching is case-insensitive on the ending, so a filter of GPX keeps
						// run.gpx; a file needs to match only one filter entry.
						if (lowCaseFileName.endsWith(formatFilter[j].toLowerCase())) {
							isGoodFormat = true;
							break;
						}
					}

					if (isGoodFormat) {
						Long date = files[i].lastModified();

						if(sortOrder == SortOrder.byDate) {
							
							while (fileList.containsKey(date.toString())){
								date += 1L;
							}
							
							fileList.put(date.toString(), new FileEntry(fileName, this.currentPath, date, 
									false, files[i].length(), showHidden));
						}
						else {
							fileList.put(fileName, new FileEntry(fileName, this.currentPath, date,
									false, files[i].length(), showHidden));
						}
						// Only files that pass the filter add to totalSize.
						totalSize += files[i].length();
					}
				}
				else {
					// DON'T FILTER BY EXTENSION
					Long date = files[i].lastModified();
					if(sortOrder == SortOrder.byDate) {
						while (fileList.containsKey(date.toString())){
							date += 1L;
						}
					}
					// Same key rule as the filtered branch, written as one put with the key picked
					// by sortOrder.
					fileList.put(sortOrder == SortOrder.byDate ? date.toString() : fileName, new FileEntry(fileName, this.currentPath, date,
							false, files[i].length(), showHidden));
					totalSize += files[i].length();
				}
			}
		}

		List<FileEntry> dirsSorted = new ArrayList<>();
		List<FileEntry> filesSorted = new ArrayList<>();

		// tailMap("") spans every key, since the empty string sorts before all others, so these
		// copy all values in key order.
		dirsSorted.addAll(dirList.tailMap("").values());
		filesSorted.addAll(fileList.tailMap("").values());

		// Ascending date keys reversed give newest first; byName keeps String natural order, where
		// uppercase letters sort before lowercase.
		if(sortOrder == SortOrder.byDate){
			Collections.reverse(dirsSorted);
			Collections.reverse(filesSorted);
		}

		// Folders always come before files, after the optional parent row already in entries.
		entries.addAll(dirsSorted);
		entries.addAll(filesSorted);

		// rows is rebuilt from entries so both lists share positions, including the parent row
		// added earlier.
		rows.clear();

		for (FileEntry entryRow : entries) {
			// The icon is chosen by a case-sensitive name ending, so a file named PHOTO.JPG gets
			// the question mark icon.
			if (entryRow.isDirectory)
				addRow(entryRow, R.drawable.folder);
			else if (entryRow.name.endsWith("gpx"))
				addRow(entryRow, R.drawable.gpx_icon64);
			else if (entryRow.name.endsWith("jpg"))
				addRow(entryRow, R.drawable.outline_camera_orange);
			else
				addRow(entryRow, R.drawable.question_mark_icon64);
		}

		TextView titleLabel = findViewById(R.id.order_by);

		if(sortOrder == SortOrder.byName) {
			titleLabel.setText(getResources().getString(R.string.order_by_name));
		}
		else{
			titleLabel.setText(getResources().getString(R.string.order_by_date));
		}

		// Tells the adapter the backing rows changed so the list redraws.
		listAdapter.notifyDataSetChanged();
	}


	/**
	 * Share GPX/JPG file
	 * */
	private void shareFile(String path){
		
		// FileProvider turns the path into a content URI under this authority, which must match
		// the provider the app declares; getUriForFile throws IllegalArgumentException for a path
		// outside its configured roots.
		Uri fileUri = FileProvider.getUriForFile(this,
                "com.lorleza.troviamoci.fileprovider",
                new File(path));

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("vnd.android.cursor.dir/email");
		shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		// Lets the receiving app read the content URI without needing storage access of its own.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.how_share_file)));
		
	}
	
	/**
	 * Loads the EXIF thumbnail bitmap from uri
	 * */
    public Bitmap loadBitmap(Uri imageUri) {
        Bitmap image = null;
        // try-with-resources closes the stream on both paths; the result is null when the image
        // has no embedded thumbnail or reading fails.
        try (InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
            image = (new ExifInterface(inputStream)).getThumbnailBitmap();
            return image;
        } catch (IOException e) {
            return image;
        }
    } 

	/**
	 * Opens the directory of the entry at the given position
	 * */
	void openEntry(int which) {

		// There is nothing to open in an empty listing.
		if (entries.size() == 0) return;

		if (entries.size() < which - 1) return;

		String filePath;
		FileEntry fe = entries.get(which);

		if (fe.name.equals("\u2934")) { // go to parent directory

			// The parent row does nothing at this path, so upward navigation stops there.
			if (fe.directory.equals("/storage/emulated/0")) return;

			else filePath = MainActivity.getParentDirectory(fe.directory);

		} else {
			// go to directory
			if (fe.directory.equals("/")) { // to avoid two slashes
				filePath = "/" + fe.name;
			}
			else {
				filePath = fe.getPath();
			}
		}

		// Only readable targets are listed; otherwise the current listing stays as it is.
		File lf = new File(filePath);

		if (lf.canRead()) {
			listDirectory(filePath);
		}
	
	}

	void setupActionBar(int requestType) {

		// time to setup the action bar style
		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		ActionBar aBar = getSupportActionBar();
		if (aBar == null) return;

		aBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        aBar.setDisplayShowCustomEnabled(true);

		// Request type 1 or 3 shows the GPX action bar and 2 the JPG one; any other value leaves
		// the bar with no custom view.
		switch (requestType) {
			case 1:
			case 3:
				aBar.setCustomView(R.layout.new_ab_gpx_files_custom_action_bar_layout);
				break;
			case 2:
				aBar.setCustomView(R.layout.new_ab_jpg_files_custom_action_bar_layout);
				break;
			default:
				break;
		}
	}

	/**
	 * Displays custom Snack bar
	 * */
	public void showSnackbar(String msg) {

		// Needs the coordinator layout from the content view, so it works only after
		// setContentView.
		Snackbar.make(findViewById(R.id.myCoordinatorLayout), msg, Snackbar.LENGTH_LONG).show();
	}

	/**
	 * OnClick event listener, bound from resource file.
	 * Loads, deletes, renames or shares the selected entry.
	 */
	public void onClickActionBar(View view) {

		// Both are required because selectedView is invalidated below.
		if(selectedIndex == -1 || selectedView == null) {
			showSnackbar(getResources().getString(R.string.please_select_item));
			return;
		}

		//We need to capture index in another variable, then reset value to -1
		int viewIndex = selectedIndex;
		selectedIndex = -1;

		// Prepare intent to pass back to calling activity
		Intent returnIntent = getIntent();

		selectedView.invalidate();
		listView.refreshDrawableState();

		// Get the selected entry
		FileEntry fe = entries.get(viewIndex);
		String path = fe.getPath();

		switch (view.getId()) {

			case R.id.delete_file_image:
			case R.id.delete_file_text:
			case R.id.delete_file:
				// Only names ending in gpx or jpg can be deleted; anything else just reports an
				// error.
				if (fe.name.endsWith("gpx")) {
					confirmDeleteGpx(path, this);
				} else if (fe.name.endsWith("jpg")) {
					confirmDeleteJpg(path, this);
				} else {
					showSnackbar(getResources().getString(R.string.error_delete_file) + ":" + fe.name);
				}
				break;

			case R.id.load_file_image:
			case R.id.load_file_text:
			case R.id.load_file:
				if (fe.name.endsWith("gpx")) {
					// Returns the selected file to MainActivity
					returnIntent.putExtra("RESULT_PATH", path);
					// 101 tells the caller the result is a chosen GPX file; the launch intent is
					// reused as the result, so its own extras go back too.
					returnIntent.putExtra("REQUEST_TYPE", 101);
					setResult(RESULT_OK, returnIntent);
					finish(); // finish to return
				} else if (fe.name.endsWith("jpg")) {
					// open photo viewer
					openPhotoViewer(path, "");
				}
				break;

			case R.id.rename_file_image:
			case R.id.rename_file_text:
			case R.id.rename_file:
				// showRenameDialog returns as soon as the dialog is shown, so this refresh runs
				// before any rename; the OK handler relists again afterwards.
				showRenameDialog(fe);
				listDirectory(currentPath); // refresh display
				break;

			case R.id.share_file_image:
			case R.id.share_file_text:
			case R.id.share_file:
				if (fe.name.endsWith("gpx") || fe.name.endsWith("jpg")) {
					shareFile(path);
				}
				break;

			default:
				break;

		}

		// Reattaching the adapter makes the list rebuild all its rows.
		listView.setAdapter(listAdapter);
	}

	/**
	 * OnClick event listener, bound from resource file.
	 * Go Back to the main activity
	 */
	public void onClickGoBack(View view) {
		finish(); // finish to return
	}


	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that leaving by back or onClickGoBack reports RESULT_CANCELED with the
		// launch intent.
		setResult(RESULT_CANCELED, getIntent()); // signal no path set yet
		setContentView(R.layout.new_activity_file_dialog_m);

		TextView header = findViewById(R.id.local_archive_header);
		titleView = findViewById(R.id.local_archive_title);

		// A null filter shows all files; otherwise only files ending in one of these strings are
		// shown.
		formatFilter = getIntent().getStringArrayExtra("FORMAT_FILTER");
		String headerTitle = getIntent().getStringExtra("PAGE_HEADER");
		requestType = getIntent().getIntExtra("REQUEST_TYPE", 0);

		showHidden = false;
		currentPath = getIntent().getStringExtra("START_PATH");
		rootPath = currentPath; // saves the intended starting path, could be anything.

		if(headerTitle != null) header.setText(headerTitle); // sets the header passed by caller
		rows = new ArrayList<>();
		// The from/to mapping is given, but getView is overridden, so text and image are set there
		// from entries and rows instead.
		listAdapter = new SimpleAdapter(this, rows, R.layout.new_file_dialog_list_row,
                new String[] { "key", "image", "date" },
                new int[] { R.id.fdrowtext, R.id.fdrowimage, R.id.fdrowdate }) {

            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.new_file_dialog_list_row, null);
                }
                TextView textV = view.findViewById(R.id.fdrowtext);
                ImageView iv = view.findViewById(R.id.fdrowimage);

                // entries is read by position, which relies on it matching rows.
                FileEntry fileRow = entries.get(position);

                if(fileRow.name.endsWith("jpg")) {

                    // The thumbnail comes from the entry's own directory.
                    File jpgFile = new File(fileRow.getPath());
                    Uri uri = Uri.fromFile(jpgFile);
                    // A null bitmap clears the image; the rotation comes from
                    // ActivityMyPhotoShow.getImageRotation for the same file.
                    Bitmap bitmap = loadBitmap(uri);
                    iv.setImageBitmap(bitmap);

                    int rotation = ActivityMyPhotoShow.getImageRotation(jpgFile);
                    iv.setRotation(rotation);

                } else {
                	int iconId = (int)rows.get(position).get("image");
                	iv.setRotation(0); // a recycled photo row may be turned
                    // The parent row shows an up arrow instead of the folder icon stored in its
                    // row.
                    iv.setImageResource(fileRow.name.equals("\u2934") ? R.drawable.upwards_arrow : iconId);
                }

                // The parent row shows no text; other rows show the name with the detail line
                // under it.
                textV.setText(fileRow.name.equals("\u2934") ? "" : fileRow.name + '\n'  +  rows.get(position).get("date"));
                return view;
            }
        };
		// Created after the adapter but before any getView call, since rows stays empty until
		// onResume lists a directory.
		entries = new ArrayList<>();
		listView = findViewById(R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(listAdapter);

        // OnClick Listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {

				FileEntry entryItem = entries.get(which);

				// A tap on a folder navigates at once; a tap on a file only selects it for the
				// action bar.
				if (entryItem.isDirectory) {
					openEntry(which);
                    listView.refreshDrawableState();
				} else {
                    selectedIndex = which;
                    selectedView = view;
				}
			}
		});
		
        // OnLongClick listener
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int which, long id) {

                selectedIndex = which;
                selectedView = view;

				FileEntry entryItem = entries.get(which);
				String path = entryItem.getPath();

                // A long press acts at once: gpx returns the path as the load action does, jpg
                // opens the viewer, and other files do nothing.
                if (entryItem.name.endsWith("gpx")) {

                    // Returns the selected file to MainActivity
                    Intent returnIntent = getIntent();
                    returnIntent.putExtra("RESULT_PATH", path);
                    returnIntent.putExtra("REQUEST_TYPE", 101);
                    setResult(RESULT_OK, returnIntent);
                    finish(); // finish to return
                } else if (entryItem.name.endsWith("jpg")) {

                    // open photo viewer
                    openPhotoViewer(path, "");
                }

                selectedIndex = -1; // reset selected index
                view.invalidate();
				
				return true; // used to divide normal press events
			}
		});
		
		setupActionBar(requestType); // creates the action menu for load, delete, share ...
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Listing on every resume picks up files changed while the viewer or a share target was in
		// front.
		AppLog.log("AGPS-M", "File Dialog: OnResume()");

		listDirectory(currentPath); // catches also the root
	}

	
	/**
	 * Toggles the listing order between name and date.
	 * 
	 * @param v - the triggering view, not used here.
	 */
	 public void sortFilesList(View v) {
		
		// Toggling relists the same directory in the other order and drops any selection, since
		// positions change.
		if (sortOrder == SortOrder.byName) sortOrder = SortOrder.byDate;
		else sortOrder = SortOrder.byName;

		selectedIndex = -1;

		listDirectory(currentPath);
		
	}

}
