/*
 * Builds and drives a profile editing screen. willOpen takes a backup with Me.backup and fills a
 * vertical list with intro, image and characteristic rows, putting those that join saving into
 * savables. The cancel and done nav buttons, and the back key through a confirm dialog, lead
 * either to cancel, which calls Me.restore and closes, or to done, which polls each Savable and
 * calls save on each only when none answers WAIT or INVALID, then sends a SET_USER_PROFILE
 * request. An entry answering WAIT suspends done, and the asynchronous email check calls done
 * again once it has a result. didClose clears the upload state and the backup.
 */
package com.jaltanor.appyou.vc.main;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Me;
import com.jaltanor.appyou.data.Person;
import com.jaltanor.appyou.interfaces.SiteIT;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.Dict;
import com.jaltanor.appyou.utils.EmailUserChecker;
import com.jaltanor.appyou.utils.ImageUpload;
import com.jaltanor.appyou.utils.List;
import com.jaltanor.appyou.utils.Status;
import com.jaltanor.appyou.views.surfaces.profile.ProfileCharCategory;
import com.jaltanor.appyou.views.surfaces.profile.ProfileEditCharSelect;
import com.jaltanor.appyou.views.surfaces.profile.ProfileEditCharText;
import com.jaltanor.appyou.views.surfaces.profile.ProfileEditImages;
import com.jaltanor.appyou.views.surfaces.profile.ProfileEditIntro;

import java.util.Map;

public class ProfileEditVC extends VC {

    /**
     * Contract for the two-phase save in done: readyForSave is asked of entries in list order
     * first, and save is called on every entry only after none of them answered WAIT or INVALID.
     */
    public interface Savable {
        /**
         * READY lets done go on; WAIT makes done return with loading still shown and relies on a
         * later call to done; INVALID hides loading and re-enables the nav buttons so the input
         * can be corrected.
         */
        enum ReadyState{ READY, WAIT, INVALID}
        ReadyState readyForSave();
        void save();
    }

    /**
     * Filled in generateLayout in display order; done walks it twice, so this order is both the
     * order readiness is checked and the order values are saved.
     */
    private List<Savable>   savables = new List<>();
    private LinearLayout    listLayout;


    @Override
    public void willOpen() {

        // background
        bckg(R.drawable.bckg_profile);

        // backup account for back or cancel
        Me.backup();

        // get layout
        listLayout = (LinearLayout)view(R.id.list);
        // Must run after listLayout is assigned, since generateLayout adds its rows to it.
        generateLayout();
    }

    @Override
    public void didBecomeActive() {

        // left nav button: cancel
        C.navButtonLeft(C.S(R.string.cancel),new C.NavButtonHandler(){
            @Override
            protected void onClick() {
                cancel();
            }
        });

        // right nav button: done
        C.navButtonRight(C.S(R.string.done),new C.NavButtonHandler(){
            @Override
            protected void onClick() {
                done();
            }
        });
    }


    @Override
    public void didClose(){

        // clear current upload
        ImageUpload.current = null;
        // Runs after both the cancel path, which has already restored, and a successful save;
        // within this class the backup is only read by done and emailValidation.
        Me.clearBackup();
    }

    @Override
    public boolean back(){

        // cannot cancel while saving
        if(!C.navButtonsEnabled())
            return true;

        // ask for cancel or save
        Alert.custom(C.S(R.string.confirm),
                C.S(R.string.profile_save),
                new String[]{C.S(R.string.cancel),
                             C.S(R.string.no),
                             C.S(R.string.yes)},
                new Alert.ButtonHandler() {
                    @Override
                    public void action(int button) {
                        // Indexes follow the label array: 0 (cancel) only dismisses the dialog, 1
                        // (no) discards edits through cancel(), 2 (yes) saves through done().
                        switch(button){
                            case 1: cancel(); break;
                            case 2: done(); break;
                        }
                    }
                });

        return true;
    }

    /**
     * Undoes through Me.restore whatever the backup from willOpen holds, then closes; reached from
     * the cancel nav button and from "no" in the back dialog.
     */
    private void cancel(){
        // restore account
        Me.restore();

        // close
        C.close(this);
    }

    /**
     * Can run several times for one save: from the done button, from "yes" in the back dialog, and
     * from the email checker's handler after a WAIT. Each run polls every savable again from the
     * start.
     */
    private void done(){

        // loading
        showLoading();
        // Stays set through a WAIT return; it is cleared only on INVALID or in the request's
        // finished callback.
        C.navButtonsTempDisable(true);

        // time for save?
        for(Savable savable:savables){
            switch(savable.readyForSave()){
                case WAIT:
                    // Leaves loading and the disabled buttons in place; the savable that answered
                    // WAIT must call done again, as emailValidation's checker does.
                    return;

                case INVALID:
                    hideLoading();
                    C.navButtonsTempDisable(false);
                    return;

                default: break;
            }
        }

        // good to save
        //---------------

        // save
        for(Savable savable:savables)
            savable.save();

        // save on website (flag: password was changed)
        new SiteIT(SiteIT.ACTION.SET_USER_PROFILE,(ME.getPass()!=null && !ME.getPass().equals(Me.getBackupPass()))){
            // The constructor flag is true only when ME.getPass is non-null and differs from
            // Me.getBackupPass, as after passwordChange set a new one. Buttons come back either
            // way, but the screen closes only on an ok status, so a failed request keeps the
            // edited values on screen for another try.
            @Override
            protected void finished(Status status) {

                // loading stop
                hideLoading();
                C.navButtonsTempDisable(false);

                // close
                if(status.isOk())
                    C.close(ProfileEditVC.this);
            }
        };
    }

    /**
     * Builds all rows once per willOpen; only rows added to savables take part in done.
     */
    private void generateLayout(){

        // intro
        final ProfileEditIntro intro = new ProfileEditIntro(C.activity());

        // images & intro (depends on screen size)
        ProfileEditImages images;
        // Small windows put images sized from the window width, then the intro, into the list;
        // large windows put images into main and pick the intro's place by aspect ratio below.
        if(!C.winLarge()){

            // images at top of the list
            images = new ProfileEditImages(this,C.winWidth()).addToLayout(listLayout);
            images.l(new double[]{V.SIZE,C.winWidth()});

            // description below images
            listLayout.addView(intro);
        }
        else{

            // large container for images
            LinearLayout main = (LinearLayout)view(R.id.main);

            int parHeight = C.winHeight();
            // E.g. at 2000x900, 900 < 1000, so images get the full 900 height and the intro goes
            // to the list; at 1200x900, 900 >= 600, so images get 900*2/3 = 600.
            if(parHeight < C.winWidth()/2){

                // wide screen: images use full height, description goes into the list
                images = new ProfileEditImages(this,parHeight).addToLayout(main);
                images.l(new double[]{V.SIZE,parHeight});
                listLayout.addView(intro);
            }
            else{

                // images use two thirds of the height
                int size = C.winHeight()*2/3;
                images = new ProfileEditImages(this,size).addToLayout(main);
                images.l(new double[]{V.SIZE,size});

                // description (dynamic layout)
                main.addView(intro);
                // The intro gets half of size, 300 when size is 600, and unlimited lines.
                V.l(intro,new double[]{V.HEIGHT,size/2});
                intro.setUnlimitedLines();
            }
        }
        // Both are added whichever branch ran, so images and intro are the first two savables and
        // are checked before any list row.
        savables.add(images);
        savables.add(intro);

        //--------------------------------------------------------------------------------------------------------------------

        // profile data category
        new ProfileCharCategory(R.drawable.icon_personal_data,C.S(R.string.personal_data))
                .layoutAddTo(listLayout);

        // birthdate
        ProfileEditCharSelect dateButton = new ProfileEditCharSelect(C.S(R.string.birthdate),ProfileEditCharSelect.Type.DATE,ME.getBirthdate()){
            @Override
            public void save() {
                // The date row's save only calls ME.updateAge and passes on no getData value,
                // unlike the other select rows.
                ME.updateAge();
            }
        };
        savables.add(dateButton.addToLayout(listLayout));

        // gender search
        String[] gndrs = new String[]{C.S(ME.getGenderSearch()==Person.Gender.MALE ? R.string.male:R.string.female),
                                      C.S(R.string.male),
                                      C.S(R.string.female)};
        // As with the country list, element 0 holds the current value and the rest are the
        // options; save hands the chosen string from getData to ME.setGenderSearch.
        ProfileEditCharSelect genderSearchButton = new ProfileEditCharSelect(C.S(R.string.gender_search),ProfileEditCharSelect.Type.STRINGS,gndrs){
            @Override
            public void save() {
                ME.setGenderSearch((String) getData());
            }
        };
        savables.add(genderSearchButton.addToLayout(listLayout));

        // tallness
        ProfileEditCharSelect tallnessButton = new ProfileEditCharSelect(C.S(R.string.height),ProfileEditCharSelect.Type.NUMBERS,
                                                new Object[]{ME.getTallness(),0,300,"%d cm"}){
            @Override
            public void save() {
                // The object array holds the current value, then 0, 300 and a format string; save
                // casts getData to int, so the row must return an Integer.
                ME.setTallness((int) getData());
            }
        };
        savables.add(tallnessButton.addToLayout(listLayout));

        // weight
        ProfileEditCharSelect weightButton = new ProfileEditCharSelect(C.S(R.string.weight),ProfileEditCharSelect.Type.NUMBERS,
                                                new Object[]{ME.getWeight(),0,300,"%d kg"}){
            @Override
            public void save() {
                ME.setWeight((int)getData());
            }
        };
        savables.add(weightButton.addToLayout(listLayout));


        // city
        String city = ME.getCity();
        // A null city is shown as the not_given text.
        if (city == null)
            city = C.S(R.string.not_given);
        ProfileEditCharSelect cityButton = new ProfileEditCharSelect(C.S(R.string.city),ProfileEditCharSelect.Type.CITY,city);
        cityButton.addToLayout(listLayout);

        // country select (first own country, then all others)
        List countries = C.countries().valuesToList();
        // One extra slot for the own country at index 0: with 200 countries the array has 201
        // entries and countries.get(i) lands at i+1.
        String[] countryArray = new String[countries.size()+1];
        countryArray[0] = ME.getCountryLong();
        for(int id=0;id<countries.size();id++)
            countryArray[id+1] = (String) countries.get(id);
        ProfileEditCharSelect countryButton = new ProfileEditCharSelect(C.S(R.string.country),ProfileEditCharSelect.Type.STRINGS, countryArray){
            @Override
            public void save() {
                ME.setCountryLong((String)getData());
            }
        };
        savables.add(countryButton.addToLayout(listLayout));

        // email
        ProfileEditCharText mailButton = new ProfileEditCharText(C.S(R.string.email), ME.getEmail()){
            @Override
            public ReadyState readyForSave() {
                // Reads the live field text on each poll, so an edit made after an INVALID answer
                // is seen on the next done.
                return emailValidation(data.getText().toString());
            }

            @Override
            public void save() {
                ME.setEmail(data.getText().toString());
            }
        };
        savables.add(mailButton.addToLayout(listLayout));

        // password change
        ProfileEditCharText passwordButton = new ProfileEditCharText(C.S(R.string.password), "********").addToLayout(listLayout);
        // The click view's tag must hold the row's TextView, which passwordChange relabels on
        // success.
        passwordButton.setSpecialAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordChange((TextView) view.getTag());
            }
        });

        // char categories
        int id = 0;
        for(Map.Entry<String,Object> category:C.chars().entrySet()){

            // select icon
            int icon = 0;
            // Icons follow the iteration order of C.chars(): the first three categories get fixed
            // icons and any further one keeps icon 0.
            switch(id){
                case 0: icon = R.drawable.icon_look_like; break;
                case 1: icon = R.drawable.icon_children; break;
                case 2: icon = R.drawable.icon_miscellaneous; break;
            }

            // title for category
            new ProfileCharCategory(icon,category.getKey()).layoutAddTo(listLayout);

            // each char
            for(Map.Entry<String,Object> chr:((Dict)category.getValue()).entrySet()){
                new ProfileEditCharSelect(chr.getKey(),ProfileEditCharSelect.Type.CHARS,chr.getValue()).addToLayout(listLayout);
            }

            //next category
            id++;
        }

        // bottom empty line
        View line = new View(C.activity());
        listLayout.addView(line);
        // The layout params exist only once addView has run, so the size is set after adding and
        // requestLayout applies it.
        line.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        line.getLayoutParams().height = C.dp(10);
        line.requestLayout();

    }

    /**
     * A VALID result from the static check gives READY, any other known result gives INVALID, and
     * UNKNOWN starts an asynchronous check and answers WAIT.
     */
    private Savable.ReadyState emailValidation(String email){

        // valid?
        EmailUserChecker.Validity validity = EmailUserChecker.check(email);
        if(validity == EmailUserChecker.Validity.UNKNOWN) {

            // check -> show info -> try saving again
            new EmailUserChecker(email, Me.getBackupEmail()) {
                @Override
                protected void handler(EmailUserChecker.Validity validity) {
                    // Each failure kind shows its own message, and any other result shows none;
                    // done is then called in every case and polls all savables again.
                    switch (validity) {
                        case EMAIL_INVALID:
                            Alert.info(C.S(R.string.email_invalid));
                            break;
                        case NO_INTERNET:
                            Alert.info(C.S(R.string.check_internet));
                            break;
                        case EMAIL_MX_ERROR:
                            Alert.info(C.S(R.string.email_dns_error));
                            break;
                        case EMAIL_IN_USE:
                            Alert.info(C.S(R.string.email_used));
                            break;
                    }
                    done();
                }
            };

            // wait for the check
            return Savable.ReadyState.WAIT;
        }

        // results
        return validity == EmailUserChecker.Validity.VALID ? Savable.ReadyState.READY : Savable.ReadyState.INVALID;
    }

    /**
     * Asks for the password twice, and after an error shows a message and calls itself again until
     * a valid pair is entered or the dialog is cancelled.
     */
    private void passwordChange(final TextView data){

        // ask for password
        Alert.custom(C.S(R.string.pass_change),C.S(R.string.pass_enter),
                new String[]{C.S(R.string.cancel),C.S(R.string.ok)},
                Alert.STYLE.PASS,new String[]{C.SF("#%s",C.S(R.string.password)),
                        C.SF("#%s",C.S(R.string.password_again))},new Alert.ComplexHandler() {
                    @Override
                    public void action(int button, String[] values) {
                        // Index 1 is OK; cancel (0) leaves the password untouched.
                        if(button == 1){

                            // get
                            String p1 = values[0];
                            String p2 = values[1];
                            String err = null;

                            // errors?
                            if(p1.length()<6)
                                err = C.S(R.string.pass_short);
                            // Checks run in order and each overwrites err, so when several fail
                            // the last message wins: a 4-character pair that differs reports
                            // passes_unequal, not pass_short.
                            if(p1.equals(ME.getName()))
                                err = C.S(R.string.pass_equals_user);
                            if(!p1.equals(p2))
                                err  = C.S(R.string.passes_unequal);

                            // try again
                            if(err != null){
                                Alert.info(err);
                                passwordChange(data);
                            }
                            else {
                                // Only the label changes here; done later sees the new value by
                                // comparing ME.getPass with Me.getBackupPass.
                                data.setText(C.S(R.string.pass_new));
                                ME.setPass(p1);
                            }
                        }
                    }
                });
    }

}
