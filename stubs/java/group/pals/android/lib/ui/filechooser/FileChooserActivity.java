// Stand-in for android-filechooser's group.pals.android.lib.ui.filechooser.FileChooserActivity (not served on
// Maven Central). A small working chooser: it lists the folder given by the "rootpath" extra (a LocalFile),
// lets the user walk into folders and up, keeps only names matching "regex_filename_filter" (folders always
// show) or only folders with _FilterMode = DirectoriesOnly, and returns the chosen files as an
// ArrayList<LocalFile> under "results" with RESULT_OK. With "multi_selection" files are ticked and sent with
// the OK button; otherwise a tap on a file (or OK on the current folder, in DirectoriesOnly) chooses it.
package group.pals.android.lib.ui.filechooser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

public class FileChooserActivity extends Activity {
    public static final String _Rootpath = "rootpath";
    public static final String _FilterMode = IFileProvider.FilterMode.class.getName();
    public static final String _MultiSelection = "multi_selection";
    public static final String _RegexFilenameFilter = "regex_filename_filter";
    public static final String _Results = "results";

    private File current;
    private boolean directoriesOnly;
    private boolean multiSelection;
    private String regex;
    private final ArrayList<File> entries = new ArrayList<File>();
    private ArrayAdapter<String> adapter;
    private ListView list;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Parcelable root = getIntent().getParcelableExtra(_Rootpath);
        current = root instanceof File ? (File) root : new File("/");
        if (!current.isDirectory()) current = current.getParentFile() != null ? current.getParentFile() : new File("/");
        directoriesOnly = getIntent().getSerializableExtra(_FilterMode) == IFileProvider.FilterMode.DirectoriesOnly;
        multiSelection = getIntent().getBooleanExtra(_MultiSelection, false);
        regex = getIntent().getStringExtra(_RegexFilenameFilter);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        layout.addView(pathView);
        list = new ListView(this);
        list.setChoiceMode(multiSelection ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        adapter = new ArrayAdapter<String>(this, multiSelection ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setVisibility(multiSelection || directoriesOnly ? View.VISIBLE : View.GONE);
        layout.addView(ok);
        setContentView(layout);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = entries.get(position);
                if (f == null || f.isDirectory()) {
                    show(f == null ? current.getParentFile() : f);
                } else if (!multiSelection) {
                    ArrayList<File> one = new ArrayList<File>();
                    one.add(f);
                    finishWith(one);
                }
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<File> chosen = new ArrayList<File>();
                if (multiSelection) {
                    for (int i = 0; i < entries.size(); i++)
                        if (list.isItemChecked(i) && entries.get(i) != null
                                && entries.get(i).isDirectory() == directoriesOnly) chosen.add(entries.get(i));
                } else {
                    chosen.add(current);
                }
                finishWith(chosen);
            }
        });
        show(current);
    }

    /** Lists dir: ".." first when it has a parent, then folders, then the files that pass the filter. */
    void show(File dir) {
        if (dir == null) return;
        current = dir;
        pathView.setText(dir.getAbsolutePath());
        entries.clear();
        adapter.clear();
        list.clearChoices();
        if (dir.getParentFile() != null) {
            entries.add(null);
            adapter.add("..");
        }
        File[] files = dir.listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File f : files) {
            if (f.isDirectory() || (!directoriesOnly && (regex == null || f.getName().matches(regex)))) {
                entries.add(f);
                adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
        adapter.notifyDataSetChanged();
    }

    void finishWith(ArrayList<File> chosen) {
        ArrayList<LocalFile> results = new ArrayList<LocalFile>();
        for (File f : chosen) results.add(new LocalFile(f));
        setResult(RESULT_OK, new Intent().putExtra(_Results, results));
        finish();
    }
}
