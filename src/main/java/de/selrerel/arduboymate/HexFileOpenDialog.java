/*
 * Shows a dialog for picking a .hex or .arduboy file, starting at the external storage root and
 * letting the user move through folders. The dialog owns the current directory and the folder
 * depth, and its inner adapter changes both when it navigates, then rebuilds and sorts the
 * listing. Tapping a file dismisses the dialog and passes the file's absolute path to the
 * listener. The back key climbs one level, or cancels the dialog when already at the starting
 * folder.
 */
package de.selrerel.arduboymate;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class HexFileOpenDialog extends Dialog {


	/**
	 * This is the directory that is actually listed; the adapter's navigation methods reassign it.
	 */
	private File m_dir;
	public interface Listener {
		void onFileSelected(String filepath);
	}

	private RecyclerView mFileView;
	private Listener mListener = null;
	private HexFileOpenDialogAdapter mAdapter;

	/**
	 * Counts how many levels below the start the user has gone; at 0 there is no ".." entry, and
	 * back closes the dialog.
	 */
	private int mFolderLvl = 0;

	public HexFileOpenDialog(Context context, Listener listener) {
		super(context);
		m_dir = Environment.getExternalStorageDirectory();
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opendlg);

		mFileView = findViewById(R.id.fileview);
		mFileView.setLayoutManager(new LinearLayoutManager(getContext()));
		mAdapter = new HexFileOpenDialogAdapter(m_dir);
		mFileView.setAdapter(mAdapter);
	}

	@Override
	public void onBackPressed() {
		// The adapter is only created in onCreate, so it is null before then; folderUp returns
		// false at the start level, which leads to cancel.
		if (mAdapter != null && !mAdapter.folderUp()) {
			cancel();
		}
	}

	@Override
	public void show() {
		// If the start directory does not exist, the dialog is silently not shown.
		if (m_dir.exists())
			super.show();
	}

	class HexFileOpenDialogAdapter extends RecyclerView.Adapter<HexFileOpenDialogAdapter.CustomViewHolder> {

		ArrayList<File> mFileList = new ArrayList<>();
		File mCurrentDir;

		public HexFileOpenDialogAdapter(File path) {
			if (path != null)
				mCurrentDir = path;
			if (mCurrentDir == null || !mCurrentDir.isDirectory())
				mCurrentDir = Environment.getExternalStorageDirectory();
			updateDirectory();
		}

		@Override
		public int getItemCount() {
			return mFileList!=null ? mFileList.size() : 0;
		}

		@Override
		public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.opendlg_item, viewGroup, false);
			return new CustomViewHolder(view);
		}

		/**
		 * Example: after entering two folders the level is 2, so two calls go back to the start
		 * and return true, and a third returns false.
		 */
		public boolean folderUp() {
			boolean moved = false;
			if (mFolderLvl > 0) {
				m_dir = m_dir.getParentFile();
				mFolderLvl--;
				updateDirectory();
				moved = true;
			}
			return moved;
		}

		public void IntoFolder(File dir) {
			m_dir = dir;
			mFolderLvl ++;
			updateDirectory();
		}



		@Override
		public void onBindViewHolder(CustomViewHolder customViewHolder, int position) {

			final File file = mFileList.get(position);
			customViewHolder.mName.setText(file.getName());
			customViewHolder.mIcon.setImageDrawable(
					getContext().getResources().getDrawable(
							file.isDirectory() ? R.drawable.ic_opendlg_folder : R.drawable.ic_opendlg_file));

			customViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (file.isDirectory()) {
						// The synthetic parent entry goes through folderUp, so the level count
						// goes down instead of up.
						if (file.getName().equals("..")) {
							folderUp();
						} else {
							IntoFolder(file);
						}
					} else {
						dismiss();
						if (mListener != null)
							mListener.onFileSelected(file.getAbsolutePath());
					}
				}
			});
		}

		private void updateDirectory() {
			mFileList.clear();
			mFileList.addAll(getDirectories(m_dir));
			notifyDataSetChanged();
		}

		private List<File> getDirectories(File f) {
			List<File> dirs = new ArrayList<>();
			try {

				// The parent entry is added before the existence check, so the user can still
				// climb out of a directory that cannot be listed.
				if (mFolderLvl > 0)
					dirs.add(new File(m_dir + "/.."));

				if (!f.exists() || !f.isDirectory())
					return dirs;

				// If listing throws, for example when listFiles returns null, the empty catch
				// keeps only the entries collected so far.
				File[] files=f.listFiles();
				for(File file : files){
					if(file.isDirectory())
						dirs.add(file);
					else if (FilenameUtils.getExtension(file.getName()).equals("hex")
							|| FilenameUtils.getExtension(file.getName()).equals("arduboy"))
						dirs.add(file);
				}
			} catch (Exception e) {
			}
			// Directories first, then alphabetically by name
			Collections.sort(dirs, new Comparator<File>() {
				@Override
				public int compare(File o1, File o2) {
					// Example: the folder "b" sorts before the file "a.hex", and two files compare
					// by String.compareTo, so "Z.hex" comes before "a.hex"; ".." usually comes
					// first among the folders because '.' sorts before digits and letters.
					return (o1.isDirectory() && !o2.isDirectory()) ? -1 : (!o1.isDirectory() && o2.isDirectory()) ? 1 : o1.getName().compareTo(o2.getName());
				}
			});
			return dirs;
		}


		public class CustomViewHolder extends RecyclerView.ViewHolder {

			private TextView mName;
			private ImageView mIcon;

			public CustomViewHolder(View view) {
				super(view);
				mName = view.findViewById(R.id.name);
				mIcon = view.findViewById(R.id.icon);
			}
		}
	}
}
