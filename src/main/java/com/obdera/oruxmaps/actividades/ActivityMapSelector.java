/*
 * Shows the maps the app knows as a tree of buttons in two action-bar tabs, "online" and
 * "offline". Each tab is a MapsFragment whose view comes from buildView, which fills it with
 * addTreeButtons. Tapping a folder opens or closes it in place, and tapping a map returns it to
 * the caller with result 99 and finishes. Long presses lock or unlock folders, or open the edit
 * and delete dialogs for some map entries. Background work (rescans, downloads, deletes, folder
 * locking) runs on threads behind a progress dialog, and the shared busy flag makes the buttons
 * ignore taps meanwhile.
 */
package com.obdera.oruxmaps.actividades;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;

import android.support.v4.app.FragmentTransaction;
import unnamed.FileDownloader;
import unnamed.LicenseDialogs;
import unnamed.MapConfig;
import unnamed.MapDatabase;
import unnamed.MapRepository;
import unnamed.MultiMapBuilderDialog;
import unnamed.DatumDialog;
import unnamed.ScreenOrientation;
import unnamed.Prefs;
import unnamed.TreeNode;
import unnamed.ViewCleaner;
import unnamed.ZipUtils;

public class ActivityMapSelector extends SherlockFragmentActivity {

  private Aplicacion app;
  /**
   * Vertical button padding in pixels: 7 dp scaled by screen density, e.g. density 2.0 gives 14
   * px.
   */
  private int padding;
  private static int colorNormal = 0xffbbbbbb;
  private static int colorWarning = 0xffbedf06;
  /**
   * Text colour for locked folders, read from resources in onCreate because it has no default.
   */
  private static int colorLocked;
  private LinearLayout localContainer;
  private LinearLayout onlineContainer;
  /**
   * Key of the last folder opened in the offline tree; the back key saves it as "directorioMapas"
   * so the next visit reopens it.
   */
  private String currentDir; 
  /**
   * Scan thread of rebuildMapDb, kept so cancelling the progress dialog can interrupt it.
   */
  private Thread loaderThread;
  /**
   * Last progress dialog shown; only this one can be dismissed by dismissProgress.
   */
  private ProgressDialog progressDialog;
  /**
   * Every button made by addTreeButtons, in order of creation; a node's depth is its button's
   * index here, which expandPath relies on.
   */
  private ArrayList<Button> buttons = new ArrayList<Button>();
  private boolean isOnline;
  /**
   * True while background work runs; both button listeners return at once while it is set.
   */
  private boolean busy;
  /**
   * Map chosen by a long press, read by the dialogs when clicked and cleared once their action is
   * done.
   */
  private MapConfig selectedMap;

  @Override
  protected void onCreate(Bundle b) {
    setTheme(Aplicacion.themeResId);
    super.onCreate(b);
    app = Aplicacion.instance;
    Aplicacion.AppState state = app.getState();
    // With the app state INICIANDO the screen closes at once, before any view or tab is built.
    if (state == Aplicacion.AppState.INICIANDO) {
      finish();
      return;
    }
    app.applyLocale();

    colorLocked = app.getResources().getColor(R.color.gray_r);
    colorNormal = getResources().getColor(R.color.gray_l);
    // Padding example: on a screen with density 1.5 this gives (int) 10.5 = 10 px.
    padding = (int) (7 * getResources().getDisplayMetrics().density);

    Intent intent = getIntent();
    boolean defaultOnline = intent.getBooleanExtra("online", false);

    boolean onlyOffline = intent.getBooleanExtra("onlyOffline", false);
    boolean onlyOnline = intent.getBooleanExtra("onlyOnline", false);

    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayUseLogoEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    // The tab to select at start: online when the "online" extra is set, offline otherwise; it
    // stays null when that tab is excluded by onlyOffline or onlyOnline.
    ActionBar.Tab columbsTab = null;
    if (!onlyOffline) {
      ActionBar.Tab tab = getSupportActionBar().newTab();
      tab.setText("online");
      Bundle args = new Bundle();
      args.putBoolean("online", true);
      // The tab's fragment is created on first selection by the listener and reads the "online"
      // argument to build the matching tree.
      tab.setTabListener(new FragmentTabListener<MapsFragment>(this, "online", MapsFragment.class, args));

      if (defaultOnline) {
        columbsTab = tab;
      }

      final View tabIndicator = View.inflate(this, R.layout.aw_tab_indicator, null);
      TextView tv = (TextView) tabIndicator.findViewById(R.id.texto_cabecera);
      tv.setText("online");
      tv.setGravity(Gravity.CENTER_VERTICAL);
      tab.setCustomView(tabIndicator);
      getSupportActionBar().addTab(tab);
    }
    if (!onlyOnline) {
      ActionBar.Tab tab = getSupportActionBar().newTab();
      tab.setText("offline");
      Bundle args = new Bundle();
      args.putBoolean("online", false);
      tab.setTabListener(new FragmentTabListener<MapsFragment>(this, "offline", MapsFragment.class, args));

      if (!defaultOnline) {
        columbsTab = tab;
      }

      final View tabIndicator = View.inflate(this, R.layout.aw_tab_indicator, null);
      TextView tv = (TextView) tabIndicator.findViewById(R.id.texto_cabecera);
      tv.setText("offline");
      tv.setGravity(Gravity.CENTER_VERTICAL);
      tab.setCustomView(tabIndicator);
      getSupportActionBar().addTab(tab);
    }
    if (columbsTab != null) {
      getSupportActionBar().selectTab(columbsTab);
    }
    // A map link (openandromaps.org, handed on by the map screen): the file is fetched into the maps folder.
    if (intent.getData() != null) {
      downloadMapLink(intent.getData());
    }

    // Orientation is applied last, after tabs and any download have been set up.
    ScreenOrientation.applyScreenOrientation(this);
  }

  protected void onPause() {
    super.onPause();
    // Dismissing here keeps a progress dialog from outliving the activity's window when it is
    // paused.
    dismissProgress();
    FlurryAgent.onEndSession(this);
  }

  @Override
  protected void onDestroy() {
    // Views are cleaned and the button list emptied so the tree of buttons and their node tags are
    // dropped with the activity.
    ViewCleaner.clean(findViewById(android.R.id.content));
    buttons.clear();
    super.onDestroy();
  }

  /**
   * Creates the content of one tab: the offline tree from the map registry, or the online source
   * tree. It is called again each time a fragment's view is recreated, so new buttons are appended
   * to the shared list.
   */
  public View buildView(boolean isOnlineGest) {
    View v = View.inflate(this, R.layout.mapselector, null);
    if (!isOnlineGest) {
      TreeNode<MapConfig> tree = app.mapRegistry.getTree();
      localContainer = (LinearLayout) v.findViewById(R.id.Ll_container);
      addTreeButtons(localContainer, tree);
      currentDir = Prefs.getPreferences().getString("directorioMapas", null);
      if (currentDir != null) {
        // Reopens the folders on the stored path, one level at a time, by simulating clicks on
        // their buttons.
        expandPath(currentDir);
      }
    } else {
      TreeNode<MapConfig> tree = app.mapSourceRegistry.getSourceTree(false);
      onlineContainer = (LinearLayout) v.findViewById(R.id.Ll_container);
      addTreeButtons(onlineContainer, tree);
    }
    return v;
  }

  /**
   * Walks down from the root: at each level it finds a folder whose key is a prefix of the path
   * and opens it through clickListener, which also updates the currentDir field.
   */
  private void expandPath(String currentDir) {

    // opens, level by level, every folder on the stored path
    TreeNode<MapConfig> tree = app.mapRegistry.getTree();
    while (true) {
      boolean isEnd = true;
      ArrayList<TreeNode<MapConfig>> children = tree.getChildren();
      for (TreeNode<MapConfig> treeNode : children) {
        if (treeNode.getValue() == null) {
          // A separator is appended to both sides so that a folder "/maps/a" matches "/maps/a/b"
          // but not "/maps/ab"; e.g. path "/maps/a/b" opens "/maps/a" and then "/maps/a/b".
          if ((currentDir + File.separator).startsWith(treeNode.getKey() + File.separator)) {
            // the button's click handler opens the folder
            int depth = treeNode.getDepth();
            // Depth was set from the buttons list size when the button was added, so this guard
            // only skips nodes that have no button.
            if (buttons.size() > depth) {
              clickListener.onClick(buttons.get(depth));
            }
            tree = treeNode;
            isEnd = false;
          }
        }
      }
      // Ends when no folder at this level matches, i.e. the path is fully opened or no longer
      // exists in the tree.
      if (isEnd) {
        break;
      }
    }
  }

  /** Downloads the linked map (a zip is unpacked) into the maps folder, then rescans the offline maps. */
  private void downloadMapLink(Uri link) {
    String url = link.getScheme().startsWith("http") ? link.toString() : "http:" + link.getEncodedSchemeSpecificPart();
    String name = link.getLastPathSegment();
    // Only the last path element is kept, so the target file always sits directly in the maps
    // folder; empty, "." and ".." are rejected because they do not name a file.
    name = name == null ? "" : new File(name).getName();
    if (name.length() == 0 || name.equals(".") || name.equals("..")) {
      app.showToast(R.string.aw_down_ko, Toast.LENGTH_LONG);
      return;
    }
    final File file = new File(app.settings.mapsPath, name);
    // Set before the download so folder and map buttons stay inert until the completion callback
    // clears it.
    busy = true;
    showProgress(getString(R.string.proceso_largo), null);
    FileDownloader.downloadFileAsync(url, file.getAbsolutePath(), null, new FileDownloader.FileCallback() {
      public void onComplete(File downloaded) {
        try {
          // A null result means the download failed; a zip archive is unpacked into the maps
          // folder and then removed.
          if (downloaded != null && downloaded.getName().toLowerCase().endsWith(".zip")) {
            ZipUtils.unzip(downloaded.getAbsolutePath(), app.settings.mapsPath);
            downloaded.delete();
          }
        } catch (Exception e) {
          // An unzip failure is reported the same way as a failed download.
          downloaded = null;
        }
        if (downloaded == null) app.showToast(R.string.aw_down_ko, Toast.LENGTH_LONG);
        runOnUiThread(new Runnable() {
          public void run() {
            busy = false;
            dismissProgress();
            // The offline tree is rescanned only if its tab view has been built, since
            // rebuildMapDb redraws localContainer.
            if (!isFinishing() && localContainer != null) rebuildMapDb();
          }
        });
      }
    });
  }

  /**
   * Reloads the online source tree and redraws it only while the online tab is current; the online
   * container exists only once that tab has been built.
   */
  private void refreshOnlineMaps() {
    TreeNode<MapConfig> tree = app.mapSourceRegistry.getSourceTree(true);
    if (isOnline) {
      if (isFinishing())
        return;
      onlineContainer.removeAllViews();
      addTreeButtons(onlineContainer, tree);
    }
  }

  // result from the WMS creation screen
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
    // A request started from a fragment carries the fragment's index in the high 16 bits under the
    // support library, so masking keeps 8778 whether the WMS screen was opened from the menu or
    // from the map's option dialog.
    int val = requestCode & 0xffff;
    switch (val) {
    case 8778:
      refreshOnlineMaps();
      break;
    }
  }

  /**
   * Rescans the map files on a worker thread behind a cancelable dialog; cancelling interrupts the
   * thread. The tree is redrawn on the UI thread afterwards.
   */
  private void rebuildMapDb() {
    loaderThread = new Thread() {
      @Override
      public void run() {
        MapRepository.ScanResult result;
        try {
          // On a scan error the dialog is closed and the old tree stays on screen.
          result = app.mapRegistry.scanMaps();
        } catch (Exception e) {
          dismissProgress();
          app.showToast(R.string.err_mapdbinit, Toast.LENGTH_LONG);
          return;
        }

        dismissProgress();

        int mapcount = app.mapRegistry.getMaps().size();
        if (mapcount == 0) {
          app.showToast(R.string.no_mapas_db, Toast.LENGTH_LONG);
          app.showToast(R.string.no_mapas_db, Toast.LENGTH_LONG);
        }
        final MapRepository.ScanResult finalResult = result;
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (isFinishing()) {
              return;
            }
            // The tree is fetched again after the scan so the buttons reflect the newly found
            // maps.
            TreeNode<MapConfig> tree = app.mapRegistry.getTree();
            localContainer.removeAllViews();
            addTreeButtons(localContainer, tree);
            // Datum errors or unreadable paths are listed in a dialog; cancelling that dialog
            // starts another full rescan.
            if (finalResult.datumErrors.size() > 0 || finalResult.failedPaths.size() > 0) {
              DatumDialog.showIssues(finalResult, ActivityMapSelector.this, new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  rebuildMapDb();
                }
              });
            }
          }
        });

      }
    };

    progressDialog = ProgressDialog.show(this, null, getText(R.string.generando_mapdb), true, true);
    progressDialog.setOnCancelListener(new OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        loaderThread.interrupt();
        Aplicacion.instance.showToast(R.string.mapdbinit, Toast.LENGTH_SHORT);
      }
    });
    loaderThread.start();
  }

  /**
   * Posts to the UI thread, so worker threads may call it directly.
   */
  private void dismissProgress() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        } catch (Exception e) {
          Log.e("oruxmaps->", "error dismissing dialog");
        }
      }
    });
  }

  /**
   * Builds the dialogs for showDialog: 23333 confirms deleting the selected map, 23332 lists the
   * actions for an editable map. The activity keeps a built dialog for reuse, so the handlers read
   * the selectedMap field at click time instead of capturing a map.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    if (id == 23333) {
      AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
      builder1.setMessage(R.string.confirma_borrado);
      builder1.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          if (selectedMap == null)
            return;
          showProgress(getString(R.string.proceso_largo), null);
          new Thread() {
            public void run() {

              // The delete runs on a worker thread with the map database opened and always closed
              // again; any exception leaves the result false and shows the failure toast.
              boolean b = false;
              MapConfig omc = selectedMap;
              if (omc != null) {
                MapDatabase db = MapDatabase.getInstance();
                try {
                  db.open();
                  if (selectedMap.mapFileName.startsWith("6.0")) {
                    // The entry's imageFormat value is the key passed to the delete; entries whose
                    // mapFileName starts with "6.0" use deleteMulti, all others deleteWms.
                    b = db.deleteMulti(omc.imageFormat);
                  } else {
                    b = db.deleteWms(omc.imageFormat);
                  }
                } catch (Exception e) {
                } finally {
                  db.close();
                }
              }
              if (b) {
                runOnUiThread(new Runnable() {
                  public void run() {
                    // The list redraw is posted to the UI thread because it changes views.
                    refreshOnlineMaps();
                  }
                });
                app.showToast(R.string.wms_del, Toast.LENGTH_SHORT);
              } else {
                app.showToast(R.string.wms_del_ko, Toast.LENGTH_SHORT);
              }
              dismissProgress();
              selectedMap = null;

            }
          }.start();
        }
      });
      builder1.setNegativeButton(getString(R.string.no), null);
      dialog = builder1.create();
      dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.aw_fondo_menus2));

    } else if (id == 23332) {

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setItems(R.array.entries_wms_select, new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, int item) {
          if (selectedMap == null)
            return;
          // Items 1 and 2 both open the WMS screen for this entry, differing only in the boolean
          // "modo" extra (true for item 1); item 3 does nothing.
          switch (item) {
          case 0:
            showDialog(23333);
            break;
          case 1:
          case 2:
            Intent newIntent = new Intent(ActivityMapSelector.this, ActivityWmsCreation.class);
            newIntent.putExtra("idWms", selectedMap.imageFormat);
            newIntent.putExtra("modo", item == 1);
            // Request 8778 brings the result back to onActivityResult, which reloads the online
            // tree.
            startActivityForResult(newIntent, 8778);
            selectedMap = null;
            break;
          case 3:
            break;
          }
        }
      });
      dialog = builder.create();
      dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.aw_fondo_menus2));
    }
    return dialog;
  }

  /**
   * Sets busy and shows the progress dialog before starting the job; the job itself must clear
   * busy and dismiss the dialog when it ends.
   */
  private void runInBackground(final Runnable job) {
    busy = true;
    showProgress(getString(R.string.proceso_largo), null);
    new Thread(job).start();
  }

  /**
   * The dialog cannot be cancelled by the user, and overriding onSearchRequested keeps the search
   * key from acting while it shows.
   */
  private void showProgress(String texto, OnCancelListener listener) {
    ProgressDialog dialog = new ProgressDialog(ActivityMapSelector.this) {
      @Override
      public boolean onSearchRequested() {
        return false;
      }
    };

    dialog.setMessage(texto);
    dialog.setIndeterminate(true);
    dialog.setCancelable(false);
    dialog.setOnCancelListener(listener);
    progressDialog = dialog;
    dialog.show();
  }

  private OnClickListener clickListener = new OnClickListener() {
    public void onClick(View v) {
      if (busy)
        return;
      // Each button's tag is the tree node it was created for in addTreeButtons.
      TreeNode<MapConfig> po = (TreeNode<MapConfig>) v.getTag();
      MapConfig omc = po.getValue();
      if (omc == null) {
        // folder
        if (po.isExpanded())
          return;
        // Folder buttons sit first inside a vertical wrapper, and the folder's children are added
        // after the button in that same wrapper.
        LinearLayout parent = (LinearLayout) v.getParent();
        // the open/closed state is kept in the wrapper's tag
        boolean tag = (Boolean) parent.getTag();
        if (!tag) {
          ((Button) v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.carpeta_abierta),
              null, null, null);
          addTreeButtons(parent, po);
          parent.setTag(true);
          currentDir = po.getKey();
        } else {
          // Removing from index 1 drops all the children and keeps the folder button at index 0.
          parent.removeViews(1, parent.getChildCount() - 1);
          ((Button) v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.carpeta_cerrada),
              null, null, null);
          parent.setTag(false);
        }

      } else {
        // file
        if (!isOnline) {
          // Selecting an offline map needs a valid license check first; the map's folder is then
          // stored so the next visit reopens it.
          if (LicenseDialogs.isValid(1)) {
            SharedPreferences.Editor editor = Prefs.getEditor();
            editor.putString("directorioMapas", po.getParent().getKey());
            editor.commit();
          } else {
            LicenseDialogs.showExpiredDialog(ActivityMapSelector.this, R.string.aw_limite_mapas);
            return;
          }
        }
        Intent it = new Intent();
        if (isOnline) {
          it.putExtra("mapaName", po.getName());
        } else {
          // The offline result carries the map's fileSize value under "mapaId"; the online one
          // carries the node name.
          it.putExtra("mapaId", omc.fileSize);
        }
        setResult(99, it);
        finish();

      }
    }

  };

  private OnLongClickListener longClickListener = new OnLongClickListener() {
    public boolean onLongClick(final View v) {
      if (busy)
        return true;
      final TreeNode<MapConfig> po = (TreeNode<MapConfig>) v.getTag();
      MapConfig omc = po.getValue();
      if (omc != null) {
        // Only calibrated entries with a mapId starting "WMS" and mapFileName "3.2b" get the
        // action list; entries whose mapFileName starts with "6.0" go straight to the delete
        // confirmation.
        if (omc.calibrated && omc.mapId.startsWith("WMS") && "3.2b".equals(omc.mapFileName)) {
          selectedMap = omc;
          showDialog(23332);
        } else if (omc.mapFileName.startsWith("6.0")) {
          selectedMap = omc;
          showDialog(23333);
        }
      } else if (po.isExpanded()) {
        // locked folder: enable it again, unless its parent is locked too
        if (po.getParent().isExpanded()) {
          Aplicacion.instance.showToast(R.string.no_activo, Toast.LENGTH_LONG);
        } else {
          final Button button = (Button) v;
          button.setTextColor(colorNormal);
          runInBackground(new Runnable() {
            public void run() {
              MapRepository mapRegistry = app.mapRegistry;
              // The folder's contents are rebuilt from the known maps off the UI thread, then the
              // folder is shown open with its new children.
              mapRegistry.refreshChild(mapRegistry.getTree(), po, mapRegistry.getMaps());
              runOnUiThread(new Runnable() {
                public void run() {
                  if (isFinishing())
                    return;
                  LinearLayout parent = (LinearLayout) v.getParent();
                  parent.removeViews(1, parent.getChildCount() - 1);
                  ((Button) v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                      R.drawable.carpeta_abierta), null, null, null);
                  addTreeButtons(parent, po);
                  parent.setTag(true);
                  dismissProgress();
                  Aplicacion.instance.showToast(R.string.folder_en, Toast.LENGTH_LONG);
                  busy = false;
                }
              });
            }
          });
        }
      } else {
        // folder: lock it
        ((Button) v).setTextColor(colorLocked);
        runInBackground(new Runnable() {
          public void run() {
            MapRepository mapRegistry = app.mapRegistry;
            // The true argument marks the folder locked when its node is rebuilt from the known
            // maps.
            mapRegistry.refreshNode(po, mapRegistry.getMaps(), true);
            runOnUiThread(new Runnable() {
              public void run() {
                if (isFinishing())
                  return;
                // busy is cleared here so the buttons respond to taps again.
                busy = false;
                LinearLayout parent = (LinearLayout) v.getParent();
                ((Button) v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                    R.drawable.carpeta_bloq), null, null, null);
                // The wrapper tag is true when the folder is open. Its contents are then removed
                // and the wrapper is marked closed.
                if ((Boolean) parent.getTag()) {
                  parent.removeViews(1, parent.getChildCount() - 1);
                  parent.setTag(false);
                }
                dismissProgress();
                Aplicacion.instance.showToast(R.string.folder_dis, Toast.LENGTH_LONG);
              }
            });
          }
        });
      }

      // Returning true consumes the long press, so no click follows it.
      return true;
    }
  };

  /**
   * Adds one button per child of the node to the container; folders get a wrapper with a closed
   * tag, while maps are added directly.
   */
  private void addTreeButtons(LinearLayout parent, TreeNode<MapConfig> tree) {
    for (TreeNode<MapConfig> node : tree.getChildren()) {
      Button button = new Button(ActivityMapSelector.this);
      button.setBackgroundResource(R.drawable.fondo_boton_select);
      button.setMaxLines(2);
      button.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
      // Left padding grows with the node's weight: weight 2 at density 1.5 gives (16 + 32) * 1.5 =
      // 72 px.
      button.setPadding((int) ((16 + node.getWeight() * 16) * Aplicacion.instance.settings.density), padding, 8,
          padding);
      button.setTag(node);
      // The depth is set to the button's index in the shared list, which expandPath later uses to
      // find this button.
      node.setDepth(buttons.size());
      buttons.add(button);
      button.setOnClickListener(clickListener);
      button.setOnLongClickListener(longClickListener);
      button.setText(node.getName());

      // Locked folders get the lock icon and locked colour; maps are drawn smaller and in normal
      // weight, other folders bold with a closed-folder icon.
      if (node.isExpanded()) {
        button.setTextColor(colorLocked);
        button.setTypeface(Aplicacion.instance.fontMediumAw, Typeface.BOLD);
        button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.carpeta_bloq), null, null,
            null);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
      } else if (node.getValue() != null) {
        button.setTextColor(colorNormal);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        button.setTypeface(Aplicacion.instance.fontMediumAw, Typeface.NORMAL);
      } else {
        button.setTextColor(colorNormal);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        button.setTypeface(Aplicacion.instance.fontMediumAw, Typeface.BOLD);
        button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.carpeta_cerrada), null,
            null, null);
      }

      if (node.getValue() == null) {
        // carpeta, create wrapper Ll
        LinearLayout wrapper = new LinearLayout(ActivityMapSelector.this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.addView(button);

        // the wrapper's tag holds whether the folder is open
        wrapper.setTag((Boolean) false);
        parent.addView(wrapper);
      } else {
        MapConfig mc = node.getValue();
        // Entries whose mapFileName is exactly "3.2b" or "6.0" are shown in the warning colour.
        if ("3.2b".equals(mc.mapFileName) || "6.0".equals(mc.mapFileName)) {
          button.setTextColor(colorWarning);
        }
        parent.addView(button);
      }
    }
  }

  /**
   * The back key saves the last opened folder and closes the screen; every key press returns true,
   * so none reaches the default handling.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (currentDir != null) {
        SharedPreferences.Editor editor = Prefs.getEditor();
        editor.putString("directorioMapas", currentDir);
        editor.commit();
      }
      finish();
    }
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    FlurryAgent.setReportLocation(false);
    // A session resumed within three minutes continues the previous analytics session.
    FlurryAgent.setContinueSessionMillis(3 * 60 * 1000);
    FlurryAgent.setCaptureUncaughtExceptions(false);
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
  }

  /**
   * Shows the tab's fragment on selection and hides it on deselection, creating it on first use
   * with the given arguments and tag.
   */
  public static class FragmentTabListener<T extends Fragment> implements TabListener {
    private Fragment mFragment;
    private final SherlockFragmentActivity mActivity;
    private final String mTag;
    private final Class<T> mClass;
    private final Bundle mArgs;

    public FragmentTabListener(SherlockFragmentActivity activity, String tag, Class<T> clz, Bundle args) {
      mActivity = activity;
      mTag = tag;
      mClass = clz;
      mArgs = args;
      // A fragment restored under this tag after the activity is recreated is detached, so it is
      // not shown while another tab is selected.
      mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
      if (mFragment != null && !mFragment.isDetached()) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.detach(mFragment);
        ft.commit();
      }
    }

    public void onTabSelected(Tab tab, FragmentTransaction ft) {
      String name = tab.getText().toString();
      final View indicator = tab.getCustomView().findViewById(R.id.indicator);
      indicator.setVisibility(View.VISIBLE);
      // The outer activity's isOnline flag follows the selected tab's text, which
      // refreshOnlineMaps and the click handlers check.
      if ("online".equals(name)) {
        ((ActivityMapSelector) mActivity).isOnline = true;
      } else {
        ((ActivityMapSelector) mActivity).isOnline = false;
      }
      if (mFragment == null) {
        mFragment = Fragment.instantiate(mActivity, mClass.getName(), mArgs);
        ft.add(android.R.id.content, mFragment, mTag);
      } else {
        // Attaching again recreates the fragment's view, so the tree is rebuilt through buildView.
        ft.attach(mFragment);
      }
    }

    public void onTabUnselected(Tab tab, FragmentTransaction ft) {
      final View indicator = tab.getCustomView().findViewById(R.id.indicator);
      indicator.setVisibility(View.GONE);
      if (mFragment != null) {
        ft.detach(mFragment);
      }
    }

    public void onTabReselected(Tab tab, FragmentTransaction ft) {
    }
  }

  /**
   * One tab's page: it builds its tree through the activity's buildView and supplies the tab's
   * menu.
   */
  public static class MapsFragment extends SherlockFragment {

    private boolean online;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle args = getArguments();
      if (args != null) {
        // Without arguments the page stays offline.
        online = args.getBoolean("online", false);
      }
      setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      ActivityMapSelector activity = (ActivityMapSelector) getActivity();
      return activity.buildView(online);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      int order = Menu.NONE;
      menu.add(Menu.NONE, 100, order, null).setIcon(R.drawable.aw_boton_refrescar_mapa)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      if (online) {
        menu.add(Menu.NONE, 200, order, R.string.wms_creator).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, 300, order, R.string.multi_creator).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case android.R.id.home: {
        ((ActivityMapSelector) getActivity()).finish();
        return true;
      }
      case 100:
        // The refresh item reloads the online source tree on the online tab and rescans the map
        // files on the offline one.
        if (online) {
          ((ActivityMapSelector) getActivity()).refreshOnlineMaps();
          Aplicacion.instance.showToast(R.string.mapdbinit2, Toast.LENGTH_SHORT);
        } else {
          ((ActivityMapSelector) getActivity()).rebuildMapDb();
        }
        return true;
      case 200: {
        Intent intent = new Intent((ActivityMapSelector) getActivity(), ActivityWmsCreation.class);
        // Started from the fragment, the result still reaches the activity's onActivityResult
        // under code 8778 after masking.
        startActivityForResult(intent, 8778);
        return true;
      }
      case 300: {
        MultiMapBuilderDialog dialog = MultiMapBuilderDialog.newInstance();
        dialog.setListener(new MultiMapBuilderDialog.MapCreatedListener() {

          @Override
          public void onMapCreated() {
            ((ActivityMapSelector) getActivity()).refreshOnlineMaps();
            Aplicacion.instance.showToast(R.string.mapdbinit2, Toast.LENGTH_SHORT);
          }
        });
        dialog.show(getFragmentManager(), "");
        return true;
      }
      }

      return super.onOptionsItemSelected(item);
    }

  }

}
