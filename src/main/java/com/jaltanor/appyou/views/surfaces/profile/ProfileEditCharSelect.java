/*
 * Editable profile row whose value is picked rather than typed. The Type fixes the shape of data
 * and the picker a tap opens. DATE holds a DateTime, NUMBERS an array {current, min, max, format},
 * STRINGS an array whose slot 0 is the current choice and whose remaining slots are the options,
 * CITY a string, and CHARS a Dict from labels to ids whose extra flag selects single or multiple
 * choice. CHARS and CITY picks are written straight to ME, while NUMBERS and STRINGS picks go into
 * data, where getData reads them.
 */
package com.jaltanor.appyou.views.surfaces.profile;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.LC;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.T;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.utils.DateTime;
import com.jaltanor.appyou.utils.Dict;
import com.jaltanor.appyou.utils.List;
import com.jaltanor.appyou.utils.PickerDialog;
import com.jaltanor.appyou.vc.main.CityVC;
import com.jaltanor.appyou.vc.main.ProfileEditVC;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressLint("ViewConstructor")
public class ProfileEditCharSelect extends LC implements ProfileEditVC.Savable, View.OnClickListener {

    private V bckg = v(R.id.profileDataBckg);
    private T title = t(R.id.profileDataTitle);
    private T dataButton = t(R.id.profileDataData);
    private Type type;
    private Object data;

    public ProfileEditCharSelect(String title, Type type, Object initialData) {
        super(R.layout.view_profile_edit_data_select);
        dataButton.setOnClickListener(this);
        this.title.setText(title);
        this.type = type;
        data = initialData;
        // initialData must match type, otherwise these casts throw.
        switch (type) {
            case DATE: this.dataButton.setText(((DateTime) data).toString(DateTime.FORMAT.APP_DATE)); break;
            case NUMBERS: {
                Object[] d = (Object[]) initialData;
                this.dataButton.setText(C.SF((String) d[3], (Integer) d[0]));
            } break;
            case STRINGS: this.dataButton.setText(((String[]) initialData)[0]); break;
            case CITY: this.dataButton.setText((String) initialData); break;
            case CHARS: {
                Dict dict = (Dict) initialData;
                // Labels whose ids are among ME's chars form the current selection; none shows
                // blank text.
                java.util.List selection = dict.getKeysForValues(ME.getChars());
                if (selection.size() == 0) this.dataButton.setText("");
                else {
                    this.dataButton.setText(TextUtils.join(", ", selection));
                }
            } break;
        }
    }

    public ProfileEditCharSelect addToLayout(ViewGroup parent) {
        parent.addView(layout);
        // Height is measured from the title text at half the window width minus dp(50f).
        bckg.l(V.HEIGHT, C.dp(24f) + title.height(C.winWidth() / 2 - C.dp(50f)));
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (type) {
            case CHARS: {
                Dict dict = (Dict) data;
                // Recomputed on every tap so it reflects earlier picks.
                List selection = dict.getKeysForValues(ME.getChars());
                // extra must be a non-null Boolean; false opens a single-choice picker and true a
                // multi-choice one.
                if (!(Boolean) dict.extra) {
                    PickerDialog.single(title.getText().toString(),
                            dict.keySet().toArray(new String[dict.size()]),
                            (String) selection.getFirst(), new PickerDialog.SingleListHandler() {
                                @Override
                                public void done(String value) {
                                    Dict d = (Dict) data;
                                    // Clears every id of this category from ME before adding the
                                    // chosen one, so only one remains.
                                    for (Object c : d.values()) ME.getChars().remove(c);
                                    List<String> keys = new List<>();
                                    keys.add(value);
                                    int id = (Integer) d.getValuesForKeys(keys).getFirst();
                                    ME.getChars().add(Integer.valueOf(id));
                                    dataButton.setText(value);
                                }
                            });
                } else {
                    PickerDialog.multi(title.getText().toString(),
                            dict.keySet().toArray(new String[dict.size()]),
                            (String[]) selection.toArray(new String[selection.size()]),
                            new PickerDialog.MultiListHandler() {
                        @Override
                        public void done(String[] value) {
                            Dict d = (Dict) data;
                            // Clears the category and then adds each chosen id; choosing nothing
                            // leaves the category empty.
                            for (Object c : d.values()) ME.getChars().remove(c);
                            for (Object id : d.getValuesForKeys(new List<>(Arrays.asList(value)))) ME.getChars().add((Integer) id);
                            dataButton.setText(TextUtils.join(", ", value));
                        }
                    });
                }
            } break;
            case DATE:
                PickerDialog.date((DateTime)data, new PickerDialog.DateHandler() {
                    @Override
                    public void done() {
                        // The button is re-rendered from data once the date picker reports done.
                        dataButton.setText(((DateTime)data).toString(DateTime.FORMAT.APP_DATE));
                    }
                });
                break;
            case STRINGS:
                // Slot 0 is left out of the options and passed as the preselected value.
                PickerDialog.single(title.getText().toString(), Arrays.copyOfRange(
                        (String[]) data, 1, ((String[]) data).length),
                        ((String[])data)[0],
                        new PickerDialog.SingleListHandler() {
                            @Override
                            public void done(String value) {
                                ((String[])data)[0] = value;
                                dataButton.setText(value);
                            }
                        }
                );
                break;
            case NUMBERS: {
                // data holds {current, min, max, format}
                Object[] d = (Object[])data;
                // One entry per value from min to max inclusive, e.g. 18 to 99 gives 82 strings.
                ArrayList<String> numbers = new ArrayList<>((int)d[2] + 1 - (int)d[1]);
                for (int i = (int)d[1]; i <= (int)d[2]; i++) numbers.add(Integer.toString(i));
                PickerDialog.single(title.getText().toString(),
                        numbers.toArray(new String[numbers.size()]),
                        Integer.toString((int)d[0]),
                        new PickerDialog.SingleListHandler() {
                            @Override
                            public void done(String value) {
                                Object[] d = (Object[])data;
                                d[0] = Integer.parseInt(value);
                                dataButton.setText(C.SF((String)d[3], (Integer)d[0]));
                            }
                        }
                );
            } break;
            case CITY:
                C.open(
                        VC.ID.CITY,
                        new CityVC.Params(
                                false, ME.getCountry(), new CityVC.Delegate() {
                            @Override
                            public void citySelected(String value) {
                                // The city goes to ME and the button only; data keeps its initial
                                // string.
                                ME.setCity(value);
                                dataButton.setText(value);
                            }
                        }
                        ),
                        new VC.Conf() {
                            @Override
                            public void configure(VC vc) {
                                vc.requiresNavBar = true;
                            }
                        }
                );
                break;
        }
    }

    /**
     * Unwraps the current value for NUMBERS and STRINGS; other types return data itself.
     */
    protected Object getData() {
        switch (type) {
            case NUMBERS: return ((Object[]) data)[0];
            case STRINGS: return ((String[]) data)[0];
            default: return data;
        }
    }
    public enum Type {
        DATE, NUMBERS, STRINGS, CITY, CHARS
    }

    @Override
    public ReadyState readyForSave() {
        return ReadyState.READY;
    }

    @Override
    public void save() {}
}
