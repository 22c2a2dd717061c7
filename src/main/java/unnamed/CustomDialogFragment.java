/*
 * Shows a themed dialog that wraps a caller-chosen layout inside a shared frame with a primary and
 * an optional secondary image button. A factory packs the layout id and three flags into the
 * fragment arguments. onCreateDialog reads them back, inflates the frame and the content, wires
 * both buttons and builds the Dialog. The two click listeners and the content-ready listener live
 * in plain fields, so they must be set before the dialog is created and are not restored along
 * with the arguments.
 */
package unnamed;

import android.support.v4.app.FragmentTransaction;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.aswings.R;

public class CustomDialogFragment extends SherlockDialogFragment {
    /**
     * Read from the arguments in onCreateDialog; when true, onPause dismisses the dialog as soon
     * as the host pauses.
     */
    private boolean cancelOnPause;
    private int layoutId;
    private boolean cancelable;
    /**
     * The inflated frame holding the caller's layout; it stays null until onCreateDialog runs,
     * which is why onDestroy checks it before cleaning.
     */
    private View contentView;
    private boolean showCancel;
    private PrimaryClickListener primaryListener;

    private SecondaryClickListener secondaryListener;
    private ViewListener viewListener;

    @Override
    public void onDestroy() {
        View root = this.contentView;
        if(root != null) {
            ViewCleaner.clean(root);
        }

        super.onDestroy();
    }

    public void setPrimaryListener(PrimaryClickListener listener) {
        this.primaryListener = listener;
    }

    public void setSecondaryListener(SecondaryClickListener listener) {
        this.secondaryListener = listener;
    }

    public void setViewListener(CustomDialogFragment.ViewListener listener) {
        this.viewListener = listener;
    }

    /**
     * Looks up ids in both the frame and the embedded content layout; contentView is only set by
     * onCreateDialog, so calling this earlier throws a NullPointerException.
     */
    public View findView(int id) {
        return this.contentView.findViewById(id);
    }

    /**
     * Arguments go into a Bundle rather than fields so they survive fragment recreation; the
     * showCancel flag is stored under the key "cancel", which onCreateDialog must read with the
     * same key.
     */
    public static CustomDialogFragment newInstance(int layout, boolean cancelOnPause, boolean cancelable, boolean showCancel) {
        CustomDialogFragment dialog = new CustomDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("layout", layout);
        bundle.putBoolean("cancel", showCancel);
        bundle.putBoolean("cancelable", cancelable);
        bundle.putBoolean("cancelOnPause", cancelOnPause);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(this.cancelOnPause) {
            this.dismiss();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.layoutId = this.getArguments().getInt("layout");
        this.cancelable = this.getArguments().getBoolean("cancelable");
        this.cancelOnPause = this.getArguments().getBoolean("cancelOnPause");
        this.showCancel = this.getArguments().getBoolean("cancel");
        // The frame is inflated first and the caller's layout is then added into its content
        // container, so ids from both are reachable through contentView.
        this.contentView = View.inflate(this.getActivity(), R.layout.aw_custom_dialog, null);
        View content = View.inflate(this.getActivity(), this.layoutId, null);
        ImageView delete = (ImageView)this.contentView.findViewById(R.id.imageView1);
        ImageView cancel = (ImageView)this.contentView.findViewById(R.id.imageView2);
        // Without showCancel the secondary button is removed from the layout (GONE), leaving only
        // the primary one.
        if(!this.showCancel) {
            cancel.setVisibility(View.GONE);
        }

        ((ViewGroup) this.contentView.findViewById(R.id.content)).addView(content);
        // The primary listener runs before dismissal, and any exception from dismiss is swallowed
        // so it never propagates out of the click handler; the secondary button below follows the
        // same order.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CustomDialogFragment.this.primaryListener != null) {
                    CustomDialogFragment.this.primaryListener.onPrimaryClick();
                }

                try {
                    CustomDialogFragment.this.dismiss();
                } catch (Exception e) {
                    ;
                }

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CustomDialogFragment.this.secondaryListener != null) {
                    CustomDialogFragment.this.secondaryListener.onSecondaryClick();
                }

                try {
                    CustomDialogFragment.this.dismiss();
                } catch (Exception e) {
                    ;
                }

            }
        });
        Dialog dialog = new Dialog(this.getActivity(), R.style.MyThemeDialogCustom);
        dialog.setContentView(this.contentView);
        // The content-ready callback fires here, after the view is attached to the dialog but
        // before it is shown; a listener set after this point never receives it.
        if(this.viewListener != null) {
            this.viewListener.onContentReady(this.contentView);
        }

        dialog.setCancelable(this.cancelable);
        // Touches outside never close the dialog; only the cancelable flag decides whether the
        // back key can.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the window spans the screen width and
        // fits its height; returning null keeps the view built in onCreateDialog as the only
        // content.
        this.getDialog().getWindow().setLayout(-1, -2);
        return null;
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return this.showDialog(transaction, tag, false);
    }

    /**
     * Adds this fragment to the caller's transaction and commits it, returning the commit id; with
     * allowStateLoss true it uses commitAllowingStateLoss, which does not throw when the activity
     * state was already saved.
     */
    public int showDialog(FragmentTransaction transaction, String tag, boolean allowStateLoss) {
        transaction.add(this, tag);
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }

    public interface SecondaryClickListener {
        void onSecondaryClick();
    }

    public interface PrimaryClickListener {
        void onPrimaryClick();
    }

    public interface ViewListener {
        void onContentReady(View view);
    }
}
