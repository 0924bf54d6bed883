/*
 * Gives fragments a slot holding at most one dialog, an untyped presenter read back as P, and
 * self-removal that runs only while the activity exists and is not finishing. showDialog dismisses
 * the previous dialog before showing a new one. onDestroy cancels this fragment's dialog and
 * DialogHelper's current dialog when they are showing.
 */
package com.garmetor.liteforex.base;

import android.app.Dialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garmetor.liteforex.R;
import com.garmetor.liteforex.support.DialogHelper;

/**
 * Base fragment with some utils
 */
public abstract class BaseFragment<P> extends Fragment {
    private Dialog dialog;
    private Object presenter;

    public boolean isActivityAlive() {
        return (getActivity() != null) && (!getActivity().isFinishing());
    }

    public void removeFragment() {
        if (!isActivityAlive()) {
            return;
        }

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(this);
        fragmentTransaction.commit();
    }

    @SuppressWarnings("unchecked")
    public P getPresenter() {
        // The cast is unchecked, so a presenter of the wrong type fails only where the caller uses
        // the result as P.
        return (P) presenter;
    }

    public void setPresenter(Object presenter) {
        this.presenter = presenter;
    }

    public Dialog showDialog(Dialog dialogView) {
        // A null argument returns null and leaves the current dialog showing.
        if (dialogView == null) {
            return null;
        }

        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The dialog is stored before setup, so it stays in the slot even if showing it throws
            // and null is returned.
            this.dialog = dialogView;
            if (dialog.getWindow() != null) {
                dialog.getWindow().setWindowAnimations(R.style.PopupAnimation);
            }

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (DialogHelper.getCurrentDialog() != null && DialogHelper.getCurrentDialog().isShowing()) {
            DialogHelper.getCurrentDialog().cancel();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }
}
