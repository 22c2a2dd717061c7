/*
 * Pairs an IFile, fixed at construction, with a mutable selected flag that starts false.
 */
package unnamed;

import group.pals.android.lib.ui.filechooser.io.IFile;

public class FileSelection {
	private IFile		file;
	private boolean	selected;
	
	public IFile getFile() {
		return file;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public FileSelection(IFile file) {
		super();
		
		this.file = file;
	}
}
