// Stand-in for the ActionSheet library (cn.zjy.actionsheet), which is not served.
package cn.zjy.actionsheet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * A dialog with a coloured title, one coloured button per entry and a cancel button. The listener
 * gets the chosen index, then onDismiss(isCancel) once the sheet closes.
 */
public class ActionSheet extends DialogFragment {

    public interface ActionSheetListener {
        void onButtonClicked(ActionSheet actionSheet, int index);

        void onDismiss(ActionSheet actionSheet, boolean isCancel);
    }

    private CharSequence title;
    private CharSequence[] buttons = new CharSequence[0];
    private CharSequence cancel;
    private boolean cancelableOnTouchOutside;
    private ActionSheetListener listener;
    private boolean isCancel = true;

    public static class Builder {
        private final ActionSheet sheet = new ActionSheet();

        public Builder setTitle(String title, int color) {
            sheet.title = colored(title, color);
            return this;
        }

        public Builder setOtherBtn(String[] titles, int[] colors) {
            sheet.buttons = new CharSequence[titles.length];
            for (int i = 0; i < titles.length; i++) {
                sheet.buttons[i] = colored(titles[i], colors[i]);
            }
            return this;
        }

        public Builder setCancelBtn(String title, int color) {
            sheet.cancel = colored(title, color);
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            sheet.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setActionSheetListener(ActionSheetListener listener) {
            sheet.listener = listener;
            return this;
        }

        public ActionSheet build() {
            return sheet;
        }
    }

    private static CharSequence colored(String text, int color) {
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public void show(FragmentManager manager) {
        show(manager, "actionSheet");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setItems(buttons, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        isCancel = false;
                        if (listener != null) {
                            listener.onButtonClicked(ActionSheet.this, which);
                        }
                    }
                })
                .setNegativeButton(cancel, null)
                .create();
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss(this, isCancel);
        }
    }
}
