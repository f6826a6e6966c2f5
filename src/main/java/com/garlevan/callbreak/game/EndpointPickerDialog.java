package com.garlevan.callbreak.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of found endpoints, by name; a pick hands its row index to the listener.
 */
public class EndpointPickerDialog {

    private final Activity activity;
    private final AlertDialog.Builder builder;
    private final DialogInterface.OnClickListener listener;
    private final List<String> names = new ArrayList<String>();
    private final List<String> ids = new ArrayList<String>();
    private AlertDialog dialog;

    public EndpointPickerDialog(Activity activity, AlertDialog.Builder builder, DialogInterface.OnClickListener listener) {
        this.activity = activity;
        this.builder = builder;
        this.listener = listener;
    }

    /** Only single picks are offered, so the flag changes nothing. */
    public void setMultiSelect(boolean multiSelect) {
    }

    public void addEndpoint(String name, String id) {
        names.add(name);
        ids.add(id);
        if (dialog != null && dialog.isShowing()) {
            show();
        }
    }

    public void removeEndpoint(String id) {
        int index = ids.indexOf(id);
        if (index >= 0) {
            names.remove(index);
            ids.remove(index);
            // A list left empty has nothing to pick, so it closes.
            if (names.isEmpty()) {
                dismiss();
            } else if (dialog != null && dialog.isShowing()) {
                show();
            }
        }
    }

    public void show() {
        dismiss();
        if (activity.isFinishing()) {
            return;
        }
        builder.setItems(names.toArray(new String[0]), listener);
        dialog = builder.create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
