// Stand-in for android-filechooser's group.pals.android.lib.ui.filechooser.services.IFileProvider (not served
// on Maven Central): only its FilterMode, the value of FileChooserActivity._FilterMode.
package group.pals.android.lib.ui.filechooser.services;

public interface IFileProvider {
    enum FilterMode {
        FilesOnly, DirectoriesOnly, FilesAndDirectories
    }
}
