/*
 * Lets the user name, describe and classify a stored track, attach audio, video and photos to it,
 * and then either return the edited fields to the caller or upload the track. onCreate loads the
 * track by the id in the launching intent and binds its fields to the form. Picker and camera
 * results come back through onActivityResult, which adds a MediaAttachment to track.attachments
 * and a row through addExtensionView. Confirming calls finishWithAction, which in upload mode runs
 * uploadTrack on a worker thread. TrackApiClient and StravaUploader report back through
 * CreationHandler, which finishes the activity or opens the Strava dialog and authorization. The
 * track, uploadMode and privacy are shared between UI callbacks, the worker threads and the
 * handler.
 */
package com.obdera.oruxmaps.actividades;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MiCheckBoxFont;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

import me.mattlogan.stravaflow.ui.activity.AuthActivity;

import unnamed.CustomDialogFragment;
import unnamed.ExportDialog;
import unnamed.TrackDatabase;
import unnamed.TrackApiClient;
import unnamed.StravaUploader;
import unnamed.WpResponseParser;
import unnamed.ViewCleaner;
import unnamed.Waypoint;
import unnamed.Track;
import unnamed.MediaAttachment;
import unnamed.PhotoFileHelper;
import unnamed.ScreenOrientation;
import unnamed.FileExporter;

public class ActivityRutaCreation extends SherlockFragmentActivity {

    /**
     * Loaded in onCreate; every form callback, result handler and upload step writes into this
     * object, and a null value makes finishWithAction just close the activity.
     */
    public Track track;
    private ProgressDialog progressDialog;
    /**
     * Output file handed to the camera for request 6; cleared after the result is read or when the
     * camera cannot be launched, so a null value makes onActivityResult take the path from the
     * returned intent instead.
     */
    private Uri photoUri;

    /**
     * Attachment chosen by long click, held until the confirm button of dialog 99 removes it, then
     * reset to null.
     */
    private MediaAttachment pendingExtension;

    /**
     * Created before serverClient because the client is built with it; server replies and Strava
     * results all arrive through this handler on the thread that created the activity.
     */
    private Handler handler = new CreationHandler(this);
    private TrackApiClient serverClient = new TrackApiClient(handler);
    private WpResponseParser responseParser = new WpResponseParser();

    private Aplicacion app;
    private Dialog currentDialog;
    private EditText nameField;
    private EditText descriptionField;
    private EditText cityField;
    private LinearLayout extensionsLayout;
    /**
     * Set from the intent's upload flag and cleared by the handler after a successful server
     * upload, so the next finishWithAction("ok") takes the return-result branch instead of
     * uploading again.
     */
    private boolean uploadMode;
    private CheckBox uploadPhotosCheck;
    /**
     * Created on the worker thread in startStravaUpload; onActivityResult checks it when the
     * authorization screen returns.
     */
    private StravaUploader stravaUploader;

    // variables estado
    private String privacy;

    @Override
    protected void onDestroy() {
        ViewCleaner.clean(findViewById(android.R.id.content));
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the layout inflated below uses it.
        setTheme(Aplicacion.themeResId);
        super.onCreate(savedInstanceState);
        app = Aplicacion.instance;
        // While the application is still starting, the activity closes at once without inflating
        // any layout.
        if (app.getState() == Aplicacion.AppState.INICIANDO) {
            finish();
            return;
        } else {
            app.applyLocale();
            setContentView(R.layout.aw_track_creation);

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayUseLogoEnabled(true);

            // A missing track_id yields -1; whatever id is used, a null track from loadTrack
            // closes the activity below.
            long trackId = getIntent().getLongExtra("track_id", -1);
            uploadMode = getIntent().getBooleanExtra("upload", false);
            boolean newTrack = getIntent().getBooleanExtra("new", false);

            track = Track.loadTrack(trackId, false, false, true, false, TrackDatabase.DbLocation.MISRUTAS);
            if (track == null) {
                finish();
                return;
            }

            uploadPhotosCheck = (CheckBox) findViewById(R.id.cb_up_fotos);
            if (uploadMode) {
                // show the photo upload option only if some waypoint has an image
                for (Waypoint wpt : track.waypoints) {
                    for (MediaAttachment extension : wpt.attachments) {
                        if (extension.type == MediaAttachment.MediaType.IMAGEN) {
                            uploadPhotosCheck.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
            }

            nameField = (EditText) findViewById(R.id.Et_name);
            descriptionField = (EditText) findViewById(R.id.Et_descr);
            cityField = (EditText) findViewById(R.id.Et_ciudad);

            // For a new track the name field starts empty; otherwise it shows track.date, while
            // track.category and track.location fill the description and city fields.
            if (!newTrack && track.date != null) {
                nameField.setText(track.date);
            }
            if (track.category != null) {
                descriptionField.setText(track.category);
            }
            if (track.location != null) {
                cityField.setText(track.location);
            }

            ((TextView) findViewById(R.id.fecha)).setText(track.createdAt.toString());


            // The stored index picks the shown label, so track.colorIndex must lie within the
            // array; picking entry 2 in the dialog shows listaDif[2] and stores 2 back into
            // track.colorIndex.
            final String[] listaDif = getResources().getStringArray(R.array.entries_list_difficult);
            final TextView tv_dif = (TextView) findViewById(R.id.tv_dificultad);
            tv_dif.setText(listaDif[track.colorIndex]);
            tv_dif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ExportDialog().createDialog(ActivityRutaCreation.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int index) {
                            tv_dif.setText(listaDif[index]);
                            track.colorIndex = index;
                        }
                    }, listaDif).show();
                }
            });


            // Same pattern for the route type, with the chosen index stored in track.pointTotal.
            final String[] listaTip = getResources().getStringArray(R.array.entries_list_ruta_tipo);
            final TextView tv_tip = (TextView) findViewById(R.id.tv_tipo);
            tv_tip.setText(listaTip[track.pointTotal]);
            tv_tip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ExportDialog().createDialog(ActivityRutaCreation.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int index) {
                            tv_tip.setText(listaTip[index]);
                            track.pointTotal = index;
                        }
                    }, listaTip).show();
                }
            });


            final String[] listaPub = getResources().getStringArray(R.array.entries_list_public);
            final TextView tv_public = (TextView) findViewById(R.id.tv_public);
            // The privacy choice and the Strava checkbox appear only in upload mode; the label
            // starts at entry 0 whatever track.lineStyle holds, and a pick writes its index into
            // track.lineStyle.
            if (uploadMode) {
                tv_public.setText(listaPub[0]);
                tv_public.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ExportDialog().createDialog(ActivityRutaCreation.this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int index) {
                                tv_public.setText(listaPub[index]);
                                track.lineStyle = index;
                            }
                        }, listaPub).show();
                    }
                });

                findViewById(R.id.cb_up_strava).setVisibility(View.VISIBLE);
            } else {
                tv_public.setVisibility(View.GONE);
            }

            if (newTrack) findViewById(R.id.scrollView1).setVisibility(View.GONE);

            final Button botonFoto = (Button) findViewById(R.id.Bt_foto);
            final Button botonVideo = (Button) findViewById(R.id.Bt_video);
            final Button botonAudio = (Button) findViewById(R.id.Bt_audio);
            final Button botonCamara = (Button) findViewById(R.id.Bt_camara);

            // Each button uses its own request code, which onActivityResult uses to pick the media
            // type: 999 image, 9999 video, 99 audio, 6 camera photo.
            botonFoto.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    startActivityForResult(intent, 999);
                }
            });

            botonVideo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("video/*");
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    startActivityForResult(intent, 9999);
                }
            });

            // Tries the sound recorder first; if startActivityForResult throws, the generic audio
            // picker is used under the same code 99.
            botonAudio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                    try {
                        startActivityForResult(intent, 99);
                    } catch (Exception e) {
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("audio/*");
                        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                        startActivityForResult(intent, 99);
                    }
                }
            });

            botonCamara.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A null URI from PhotoFileHelper or a failed camera launch falls back to the
                    // gallery picker under the same code 6, with photoUri null so onActivityResult
                    // reads the picked file from the intent.
                    photoUri = PhotoFileHelper.newPhotoUri(ActivityRutaCreation.this);
                    if (photoUri == null) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                        startActivityForResult(intent, 6);
                    } else {
                        Intent takePictureIntent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        takePictureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        try {
                            startActivityForResult(takePictureIntent, 6);
                        } catch (Exception e) {
                            photoUri = null;
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            startActivityForResult(intent, 6);
                        }
                    }
                }
            });

            // Rows for attachments already on the track are added before any new ones.
            extensionsLayout = (LinearLayout) findViewById(R.id.Lv_extensions);
            for (MediaAttachment extension : track.attachments) {
                addExtensionView(extension);
            }

            final TextView visor = (TextView) findViewById(R.id.Tv_visor);
            // The title checks new first, then upload, then edit, so a new track shows the create
            // label even when the upload flag is also set.
            visor.setText(newTrack ? R.string.aw_crear_ruta : uploadMode ? R.string.aw_upload_ruta_l : R.string.aw_editar_ruta);

            ScreenOrientation.applyScreenOrientation(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Stays null unless a readable file is found.
        MediaAttachment mediaAttachment = null;
        // Picker codes 99, 999 and 9999 share one path: resolve the returned URI to a file path,
        // then wrap it by media type.
        if (data != null && (requestCode == 99 || requestCode == 999
                || requestCode == 9999)) {
            String result = null;
            Uri uri = data.getData();

            String scheme = uri != null ? uri.getScheme() : null;
            // Content URIs are resolved through the media DATA column, taking the first row; file
            // URIs give the path directly; any other scheme leaves result null, and query
            // exceptions are swallowed with the same outcome.
            if ("content".equals(scheme)) {
                try {
                    Cursor cursor = null;
                    switch (requestCode) {
                        case 99:
                            cursor = getContentResolver().query(data.getData(),
                                    new String[]{Media.DATA}, null, null, null);
                            break;
                        case 999:
                            cursor = getContentResolver().query(data.getData(),
                                    new String[]{Media.DATA}, null, null, null);
                            break;
                        case 9999:
                            cursor = getContentResolver().query(data.getData(),
                                    new String[]{Media.DATA}, null, null, null);
                            break;
                    }
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        result = cursor.getString(0);
                    }
                    if (cursor != null) cursor.close();
                } catch (Exception e) {
                }
            } else if ("file".equals(scheme)) {
                result = uri.getPath();
            }
            try {
                // The path must name an existing file before an attachment is created and shown;
                // request 999 passes 2 as the last constructor argument, the others 0.
                if (result != null && new File(result).exists()) {
                    switch (requestCode) {
                        case 99:
                            mediaAttachment = new MediaAttachment(
                                    MediaAttachment.MediaType.AUDIO, result, 0);
                            break;
                        case 999:
                            mediaAttachment = new MediaAttachment(
                                    MediaAttachment.MediaType.IMAGEN, result, 2);
                            break;
                        case 9999:
                            mediaAttachment = new MediaAttachment(
                                    MediaAttachment.MediaType.VIDEO, result, 0);
                            break;
                        default:
                            break;
                    }
                    track.attachments.add(mediaAttachment);
                    addExtensionView(mediaAttachment);
                }
            } catch (Exception e) {
            }

        } else if (requestCode == 6) { // foto
            // Camera results use the file in photoUri; without it, the path comes from the
            // returned intent's URI through the DATA column. This branch does not check
            // resultCode, so the file must exist and be non-empty for an attachment to be added.
            File photoFile = null;
            if (photoUri != null) {
                photoFile = new File(photoUri.getPath());
            } else if (data != null || photoUri != null) {
                Uri uri = photoUri != null ? photoUri : data.getData();
                if (uri != null) {
                    Cursor cursor = getContentResolver().query(uri,
                            new String[]{Media.DATA}, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        photoFile = new File(cursor.getString(0));
                    }
                    if (cursor != null) cursor.close();
                }
            }
            if (photoFile != null && photoFile.exists() && photoFile.length() > 0) {
                mediaAttachment = new MediaAttachment(MediaAttachment.MediaType.IMAGEN, photoFile.getAbsolutePath(), 0);
                track.attachments.add(mediaAttachment);
                addExtensionView(mediaAttachment);
            }

            // Cleared so a later code 6 result from the picker is not mistaken for the camera
            // file.
            photoUri = null;

        } else if (requestCode == 3623 && stravaUploader != null && !stravaUploader.isAuthenticated()) {
            // Reached on return from the Strava authorization screen with the uploader still
            // unauthenticated: the upload is dropped and the activity finishes through the ok
            // path, which returns the result since uploadMode was already cleared.
            dismissProgress();
            finishWithAction("ok");
        }
    }

    /**
     * Inflates one row per attachment, shows its path and a type icon, and tags the row with the
     * attachment object so the click handlers and the delete dialog can find it by identity.
     */
    private void addExtensionView(MediaAttachment extension) {
        LayoutInflater inflater = getLayoutInflater();
        View item = inflater.inflate(R.layout.lista_wpt_ext, null);
        TextView tv_ext = (TextView) item.findViewById(R.id.Tv_url);
        ImageView vista = (ImageView) item.findViewById(R.id.Iv_icon);
        tv_ext.setText(extension.getPath());
        switch (extension.type) {
            case AUDIO:
                vista.setBackgroundResource(R.drawable.aw_boton_audio_peq);
                break;
            case VIDEO:
                vista.setBackgroundResource(R.drawable.aw_boton_video_peq);
                break;
            case IMAGEN:
                vista.setBackgroundResource(R.drawable.aw_boton_foto_peq);
                break;
            default:
                break;
        }
        item.setTag(extension);
        extensionsLayout.addView(item);

        item.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MediaAttachment attachment = (MediaAttachment) v.getTag();
                if (attachment != null) {
                    // Tapping a row opens its attachment using the track's storage value.
                    attachment.open(ActivityRutaCreation.this, track.storage);
                }
            }
        });

        item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long click stores the row's attachment and opens dialog 99, whose confirm button
                // removes it.
                pendingExtension = (MediaAttachment) v.getTag();
                ActivityRutaCreation.this.showDialog(99);
                return true;
            }
        });

    }

    @Override
    protected void onPause() {
        // Dismisses the last prepared managed dialog when the activity pauses; exceptions from
        // dismissing are ignored.
        if (currentDialog != null && currentDialog.isShowing()) {
            try {
                currentDialog.dismiss();
                currentDialog = null;
            } catch (Exception e) {
            }
        }
        super.onPause();
        // Ends the analytics session started in onResume.
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Remembers the dialog being shown so onPause can dismiss it.
        currentDialog = dialog;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 99 builds a dialog; any other id returns null.
        AlertDialog dialog = null;
        switch (id) {
            case 99:
                dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.confirma_borrado)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.confirmar)
                        .setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        if (pendingExtension != null) {
                                            // Removes the attachment from the track, calls
                                            // track.delete(), then drops the row whose tag is that
                                            // same object, compared by reference.
                                            track.attachments.remove(pendingExtension);
                                            track.delete();
                                            for (int i = 0; i < extensionsLayout
                                                    .getChildCount(); i++) {
                                                if (extensionsLayout.getChildAt(i)
                                                        .getTag() == pendingExtension) {
                                                    extensionsLayout.removeViewAt(i);
                                                }
                                            }
                                            pendingExtension = null;
                                        }
                                    }
                                })
                        .setNegativeButton(getString(R.string.no), null).create();
                break;

        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Two action bar items, id 0 with the ok icon and id 1 with the cancel icon, both always
        // shown; onOptionsItemSelected maps them to finishWithAction.
        MenuItem mi0 = menu.addSubMenu(0, 0, 0, "").getItem();
        mi0.setIcon(R.drawable.aw_boton_ok_mini);
        mi0.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem mi1 = menu.addSubMenu(1, 1, 0, "").getItem();
        mi1.setIcon(R.drawable.aw_boton_ko_mini);
        mi1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                finishWithAction("ok");
                break;
            case 1:
                finishWithAction("cancel");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With "ok", copies the three text fields into track.date, track.category and track.location
     * and calls track.delete(); upload mode then starts uploadTrack, otherwise the fields plus
     * server id, user and privacy go back to the caller with result -1 (RESULT_OK). "cancel"
     * returns result 0 (RESULT_CANCELED); any other string does nothing.
     */
    public void finishWithAction(String action) {
        if (track == null) {
            finish();
            return;
        }
        if (action.equals("ok")) {

            if (uploadMode) {

                track.date = nameField.getText().toString();
                if (track.date == null) track.date = "";

                track.category = descriptionField.getText().toString();
                track.location = cityField.getText().toString();

                track.delete();

                // The activity stays open here; the handler finishes it once the server replies.
                uploadTrack();

            } else {

                track.date = nameField.getText().toString();
                if (track.date == null) track.date = "";

                track.category = descriptionField.getText().toString();
                track.location = cityField.getText().toString();

                track.delete();

                Intent intent = getIntent();
                intent.putExtra("nombre", track.date);
                intent.putExtra("descripcion", track.category);
                intent.putExtra("ciudad", track.location);

                // creationTime carries the server id and name the uploading user, both set by the
                // handler after an upload; without an upload they keep their loaded values.
                intent.putExtra("idServer", track.creationTime);
                intent.putExtra("user", track.name);
                intent.putExtra("privacidad", track.lineStyle);

                setResult(-1, intent);
                finish();

            }

        } else if (action.equals("cancel")) {

            setResult(0);
            finish();

        }
    }

    /**
     * Shows the progress dialog, then exports and uploads on a background thread; the server reply
     * comes back as a handler message.
     */
    private void uploadTrack() {

        showProgress();

        new Thread() {

            @Override
            public void run() {
                // The export result's description field holds the archive path; the photo checkbox
                // state is passed through to the export.
                Track zipTrack = FileExporter.exportSync(track, 2, Aplicacion.instance.settings.exportPath, true, true, uploadPhotosCheck.isChecked(), true, false);

                // No export, no path or no file on disk ends the upload here with a failure toast,
                // and the activity stays open.
                if (zipTrack == null || zipTrack.description == null || !new File(zipTrack.description).exists()) {
                    Aplicacion.instance.showToast(R.string.aw_uploaded_track_ko, Toast.LENGTH_LONG);
                    dismissProgress();
                    return;
                }

                // The archive path is kept on the track before the upload starts.
                track.description = zipTrack.description;

                // Difficulty, privacy and type indexes are sent as decimal strings along with the
                // device language; for example colorIndex 2 is sent as "2".
                serverClient.uploadKmz(
                        Aplicacion.instance.multitrackSettings.user,
                        Aplicacion.instance.multitrackSettings.password,
                        Locale.getDefault().getLanguage(),
                        String.valueOf(track.colorIndex),
                        String.valueOf(track.lineStyle),
                        String.valueOf(track.pointTotal),
                        new File(zipTrack.description));
            }
        }.start();
    }

    private void showProgress() {
        // Cancelable indeterminate progress; cancelling aborts the server client and closes the
        // activity with result 0, whichever upload is running.
        progressDialog = ProgressDialog.show(this, null, this
                .getText(R.string.conectando_), true, true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Aplicacion.instance.showToast(R.string.noconectando_, Toast.LENGTH_LONG);
                serverClient.cancel();
                setResult(0);
                finish();
            }
        });
    }

    /**
     * Exceptions are ignored, so this can run even when no dialog was shown.
     */
    private void dismissProgress() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Shown after a successful server upload when the Strava box is ticked; the spinner sets
     * privacy, and the primary button shows progress and starts the Strava upload.
     */
    private void showStravaDialog() {

        CustomDialogFragment customDialog = CustomDialogFragment.newInstance(R.layout.dialog_strava, true, false, false);
        customDialog.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {
            @Override
            public void onPrimaryClick() {
                showProgress();

                startStravaUpload();
            }
        });

        customDialog.setViewListener(new CustomDialogFragment.ViewListener() {
            @Override
            public void onContentReady(View customView) {

                Spinner spinner1 = (Spinner) customView.findViewById(R.id.sp_pripub);
                spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        if (position == 0)
                            privacy = "1";
                        else
                            privacy = "0";
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) { }

                });
            }
        });

        customDialog.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
    }

    private void startStravaUpload() {
        new Thread() {
            @Override
            public void run() {
                // Loads a fresh Track object by database id and storage with a different loadTrack
                // flag set than onCreate; the uploader reports back through handler messages 6781
                // to 6783.
                Track stravaTrack = Track.loadTrack(track.databaseId, false, true, true, false, track.storage);
                stravaUploader = new StravaUploader();
                stravaUploader.start(ActivityRutaCreation.this, handler, stravaTrack, privacy);
            }
        }.start();
    }

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity alive, and
     * ignores messages once it is finishing.
     */
    static class CreationHandler extends Handler {

        private final WeakReference<ActivityRutaCreation> creationRef;

        public CreationHandler(ActivityRutaCreation photoView) {
            this.creationRef = new WeakReference<>(photoView);
        }

        public void handleMessage(Message msg) {
            ActivityRutaCreation creation = creationRef.get();
            if (creation == null || creation.isFinishing()) return;

            // Strava needs authorization
            if (msg.what == 6781) {
                // Opens the Strava authorization screen under request code 3623, which
                // onActivityResult watches.
                Intent intent = new Intent(creation, AuthActivity.class);
                creation.startActivityForResult(intent, 3623);
                return;
            }

            // Strava success and failure both show a toast with "AsWings" replaced by "Strava" in
            // the message, then close through the ok path, which returns the result because
            // uploadMode was cleared earlier.
            if (msg.what == 6782) {
                Toast.makeText(creation, creation.getString(R.string.aw_uploaded_track_ok).replace("AsWings", "Strava"), Toast.LENGTH_LONG).show();

                creation.dismissProgress();
                creation.finishWithAction("ok");
                return;
            }

            if (msg.what == 6783) {
                Toast.makeText(creation, creation.getString(R.string.aw_uploaded_track_ko).replace("AsWings", "Strava"), Toast.LENGTH_LONG).show();

                creation.dismissProgress();
                creation.finishWithAction("ok");
                return;
            }

            // Any other message is treated as a server reply stored under RESPONSE; a parse
            // exception and a null parse result both count as failure.
            String response = msg.getData().getString("RESPONSE");
            boolean parseError = false;
            WpResponseParser.WpResponse wpResponse = null;
            try {
                wpResponse = creation.responseParser.parseResponse(response);
            } catch (Exception e) {
                parseError = true;
            }

            creation.dismissProgress();

            if (!parseError && wpResponse != null) {
                // Error code 0 means success: the returned id and the user name go onto the track,
                // and uploadMode is cleared before either the Strava dialog or finishWithAction
                // runs.
                if (wpResponse.errorCode == 0) {
                    creation.track.creationTime = wpResponse.resultId;

                    Aplicacion.instance.showToast(R.string.aw_uploaded_track_ok, Toast.LENGTH_LONG);

                    creation.uploadMode = false;
                    creation.track.name = Aplicacion.instance.multitrackSettings.user;

                    MiCheckBoxFont cb_up_strava = (MiCheckBoxFont) creation.findViewById(R.id.cb_up_strava);
                    if (cb_up_strava.isChecked()) {
                        creation.showStravaDialog();
                    } else {
                        creation.finishWithAction("ok");
                    }
                } else {
                    // Nonzero codes index the mt_errors array; with five entries, code 3 shows
                    // errors[3] while code 7 falls back to the generic failure text. The activity
                    // stays open either way.
                    String[] errors = creation.getResources().getStringArray(
                            R.array.mt_errors);
                    if (wpResponse.errorCode < errors.length) {
                        Aplicacion.instance.showToast(errors[wpResponse.errorCode], Toast.LENGTH_LONG);
                    } else {
                        Aplicacion.instance.showToast(R.string.aw_uploaded_track_ko, Toast.LENGTH_LONG);
                    }
                }
            } else {
                // Unparseable replies also cancel the server client before the failure toast.
                creation.serverClient.cancel();
                Aplicacion.instance.showToast(R.string.aw_uploaded_track_ko, Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // analytics
        FlurryAgent.setReportLocation(false);
        // Resuming within three minutes (180000 ms) continues the same analytics session.
        FlurryAgent.setContinueSessionMillis(3 * 60 * 1000);
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
}
