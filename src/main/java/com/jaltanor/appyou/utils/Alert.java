/*
 * Shows modal dialogs on C.activity(): plain info, error and custom messages, dialogs whose
 * buttons report a zero-based index to a handler, and dialogs with input fields whose text goes
 * back with the index. Android offers only neutral, negative and positive buttons, so the methods
 * place the caller's labels on those slots and map the slot clicked back to the label's position
 * in the buttons array. Each call builds and shows one dialog; handlers run later on click.
 */
package com.jaltanor.appyou.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;

import java.util.regex.Pattern;

public class Alert {
    public static void info(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(C.activity());
        builder.setTitle(C.S(R.string.info));
        builder.setMessage(msg);
        builder.setNeutralButton(C.S(R.string.ok), null);
        builder.show();
    }

    public static void error(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(C.activity());
        builder.setTitle(C.S(R.string.error));
        builder.setMessage(msg);
        builder.setNeutralButton(C.S(R.string.ok), null);
        builder.show();
    }

    public static void custom(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(C.activity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setNeutralButton(C.S(R.string.ok), null);
        builder.show();
    }

    /**
     * The index given to handler.action is the position of the clicked label in buttons.
     */
    public static void custom(String title, String msg, final String[] buttons, final ButtonHandler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(C.activity());
        builder.setTitle(title);

        // Up to three labels fit the dialog's own buttons; with more, the first stays a button and
        // the rest become a list.
        if (buttons.length <= 3) {
            builder.setMessage(msg);
            DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEUTRAL:
                            handler.action(0);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // With two labels the negative button holds buttons[0]; with three it
                            // holds buttons[1].
                            handler.action(buttons.length == 2 ? 0 : 1);
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            handler.action(buttons.length == 2 ? 1 : 2);
                            break;
                    }
                }
            };

            // Only lengths 1 to 3 add buttons here; any other length in this branch leaves the
            // dialog with none.
            switch (buttons.length) {
                case 1:
                    builder.setNeutralButton(buttons[0], click);
                    break;

                case 2:
                    builder.setNegativeButton(buttons[0], click);
                    builder.setPositiveButton(buttons[1], click);
                    break;

                case 3:
                    builder.setNeutralButton(buttons[0], click);
                    builder.setNegativeButton(buttons[1], click);
                    builder.setPositiveButton(buttons[2], click);
                    break;
            }
        } else {
            builder.setNeutralButton(buttons[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.action(0);
                }
            });

            DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // List item positions start at 0 for buttons[1], so one is added: a tap on the
                    // second item reports 2.
                    handler.action(which + 1);
                }
            };

            // Only lengths 4 and 5 add a list.
            switch (buttons.length) {
                case 4:
                    builder.setItems(new CharSequence[]{buttons[1], buttons[2], buttons[3]}, click);
                    break;

                case 5:
                    builder.setItems(new CharSequence[]{buttons[1], buttons[2], buttons[3], buttons[4]}, click);
                    break;
            }
        }

        builder.show();
    }

    /**
     * Each entry of userdataOpts is "text#hint": the part before '#' fills the field and the part
     * after, if any, becomes its hint. All fields use the same input style.
     */
    public static void custom(String title, String msg, final String[] buttons, STYLE userdataFormat, String[] userdataOpts, final ComplexHandler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(C.activity());
        builder.setTitle(title);
        builder.setMessage(msg);

        LinearLayout layout = new LinearLayout(C.activity());
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText[] editTexts = new EditText[userdataOpts.length];
        for (int i = 0; i < editTexts.length; i++) {
            // Pattern.quote makes the '#' match literally; an entry without '#' gives a field with
            // no hint.
            String[] divide = userdataOpts[i].split(Pattern.quote("#"));

            editTexts[i] = new EditText(C.activity());
            editTexts[i].setText(divide[0]);
            if (divide.length > 1) {
                editTexts[i].setHint(divide[1]);
            }

            switch (userdataFormat) {
                case TEXT:
                    editTexts[i].setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                case NUMBER:
                    // NUMBER allows signed decimals.
                    editTexts[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    break;
                case PASS:
                    editTexts[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
            }

            layout.addView(editTexts[i]);
        }
        builder.setView(layout);

        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Field text is read at click time, so the handler gets what the user typed.
                String[] userdata = new String[editTexts.length];
                for (int i = 0; i < userdata.length; i++) {
                    userdata[i] = editTexts[i].getText().toString();
                }

                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        // The neutral button holds buttons[0] when it is the only one, and
                        // buttons[1] in the three-button layout.
                        handler.action(buttons.length == 1 ? 0 : 1, userdata);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        handler.action(0, userdata);
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        handler.action(buttons.length == 2 ? 1 : 2, userdata);
                        break;
                }
            }
        };

        switch (buttons.length) {
            case 1:
                builder.setNeutralButton(buttons[0], click);
                break;

            case 2:
                builder.setNegativeButton(buttons[0], click);
                builder.setPositiveButton(buttons[1], click);
                break;

            // Unlike the four-argument overload, three labels go negative, neutral, positive, so
            // left to right they match indices 0, 1, 2.
            case 3:
                builder.setNegativeButton(buttons[0], click);
                builder.setNeutralButton(buttons[1], click);
                builder.setPositiveButton(buttons[2], click);
                break;
        }

        builder.show();
    }

    public enum STYLE {
        TEXT,
        NUMBER,
        PASS,
    }

    public abstract static class ButtonHandler {
        public abstract void action(int option);
    }

    public abstract static class ComplexHandler {
        public abstract void action(int option, String[] userdata);
    }
}
