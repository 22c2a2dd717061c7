// Stand-in for android-filechooser's group.pals.android.lib.ui.filechooser.io.IFile (not served on Maven
// Central): a file the chooser lists and hands back.
package group.pals.android.lib.ui.filechooser.io;

import android.os.Parcelable;

public interface IFile extends Parcelable {
    String getName();

    String getAbsolutePath();

    boolean isDirectory();
}
