// Stand-in for android-filechooser's group.pals.android.lib.ui.filechooser.io.LocalFile (not served on Maven
// Central): a java.io.File that can travel in an Intent as a Parcelable (the chooser's "rootpath" extra).
package group.pals.android.lib.ui.filechooser.io;

import java.io.File;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalFile extends File implements IFile {
    private static final long serialVersionUID = 1L;

    public LocalFile(String pathname) {
        super(pathname);
    }

    public LocalFile(File file) {
        super(file.getAbsolutePath());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAbsolutePath());
    }

    public static final Parcelable.Creator<LocalFile> CREATOR = new Parcelable.Creator<LocalFile>() {
        @Override
        public LocalFile createFromParcel(Parcel source) {
            return new LocalFile(source.readString());
        }

        @Override
        public LocalFile[] newArray(int size) {
            return new LocalFile[size];
        }
    };
}
