/*
 * Runs the sign-up screen. willOpen binds the form, fills it from the ME profile when a Me exists,
 * and wires the birthdate picker, photo upload, terms checkbox and terms link. The nav bar's Done
 * button starts a chain of checks. done checks the terms, the photo and, when there is no Facebook
 * access token, the password fields. done1 then asks EmailUserChecker about the email and user
 * name, and only a VALID result reaches done2. done2 copies the form into ME and starts the email
 * or Facebook registration load. back logs out of Me and, if a token exists, Facebook, before
 * leaving.
 */
package com.jaltanor.appyou.vc.entry;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Me;
import com.jaltanor.appyou.data.Person;
import com.jaltanor.appyou.interfaces.FaceIT;
import com.jaltanor.appyou.interfaces.StatsIT;
import com.jaltanor.appyou.others.Line;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.AppSettings;
import com.jaltanor.appyou.utils.DateTime;
import com.jaltanor.appyou.utils.EmailUserChecker;
import com.jaltanor.appyou.utils.ImageUpload;
import com.jaltanor.appyou.utils.PickerDialog;
import com.jaltanor.appyou.vc.common.BrowserVC;
import com.jaltanor.appyou.views.controls.IconButton;
import com.jaltanor.appyou.views.controls.SegmentedControl;

public class RegisterVC extends VC implements ImageUpload.Delegate {
  public enum RegType { EMAIL, FACEBOOK }
  private EditText tfEmail;
  private EditText tfUser;
  private EditText tfPass1;
  private EditText tfPass2;
  private TextView txBirthdate;
  private SegmentedControl segGender;
  private V btProfilePic;
  private IconButton btAcceptTos;
  private boolean tosAccepted;
  private Img profilePic;
  private RegType regType;
  
  /* LIFE CYCLE */
  @Override
  public void willOpen() {
    // params must hold a RegType, or the cast throws; done2 later uses it to choose between the
    // email and Facebook registration loads.
    regType = (RegType)params;
    bckg(R.drawable.bckg_loading);
    tfEmail = tf(R.id.tfEmail);
    tfUser = tf(R.id.tfUser);
    tfPass1 = tf(R.id.tfPass1);
    tfPass2 = tf(R.id.tfPass2);
    txBirthdate = tx(R.id.txBirthdate);
    segGender = (SegmentedControl)v(R.id.segGender);
    btProfilePic = v(R.id.btProfilePic);
    btAcceptTos = (IconButton)v(R.id.btAcceptTos);
    
    // The code below reads ME without checking it, so it relies on this branch leaving a profile
    // in place; the email and name fields are filled only when those values are non-null.
    if (!Me.exists()) Me.login(null);
    else {
      if (ME.getEmail() != null) tfEmail.setText(ME.getEmail());
      if (ME.getName() != null) tfUser.setText(ME.getName());
    }
    
    //>> set birthdate
    if (ME.getBirthdate() == null) ME.setBirthdate(new DateTime(-631152000L, false));
    txBirthdate.setText(String.format("%s: %s", C.S(R.string.birthdate), ME.getBirthdate().toString(DateTime.FORMAT.APP_DATE)));
    
    //>> set gender
    segGender.setTitles(new String[] { C.S(R.string.male), C.S(R.string.female) });
    // The gender ordinal is used as the segment index, so the male/female title order must match
    // Person.Gender; done2 maps the selection back through Person.Gender.values().
    segGender.setSelected(ME.getGender().ordinal());
    
    //>> handlers
    t(R.id.btBirthdate).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      // The done handler only rereads ME.getBirthdate(), so the label shows whatever the picker
      // stored in the DateTime passed as the first argument.
      PickerDialog.date(ME.getBirthdate(), new DateTime(-3786912000L, false), new DateTime(-568036800L, false), new PickerDialog.DateHandler() { public void done() {
        txBirthdate.setText(String.format("%s: %s", C.S(R.string.birthdate), ME.getBirthdate().toString(DateTime.FORMAT.APP_DATE)));
      }});
    }});
    
    //>> set profile image
    if (ME.getPics().size() == 1) {
      profilePic = ME.getProfilePic();
      btProfilePic.setBckg(profilePic.copy().resize(C.webImageSize(), C.webImageSize()), V.STYLE_CIRCLE);
    } else btProfilePic.setBckg(Img.create(R.drawable.upload_photo));
    btProfilePic.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      // The upload reports its result through saveImage, because this class is its Delegate.
      new ImageUpload(RegisterVC.this);
    }});
    
    
    v(R.id.imCircle).setBckg(Img.create(R.drawable.circle));
    btAcceptTos.setIcon(R.drawable.check_box, 30).setCenter(false);
    btAcceptTos.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      // Each tap flips tosAccepted and keeps the icon and text color in step with it: pink and
      // checked when accepted, gray when not.
      if (!tosAccepted) {
        tosAccepted = true;
        btAcceptTos.setIcon(R.drawable.check_box_h, 30).setTextColor(C.PINK);
      } else {
        tosAccepted = false;
        btAcceptTos.setIcon(R.drawable.check_box, 30).setTextColor(C.GRAY);
      }
    }});
    t(R.id.btSeeTos).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      C.keyboardDismiss();
      C.open(VC.ID.BROWSER, new BrowserVC.Params(C.S(R.string.tos), "dn.service|cms|tos.content"), new VC.Conf() { public void configure(VC vc) {
        vc.requiresNavBar = true;
        // The open point is taken from the window width and the current scroll offset, so it
        // follows the terms link as the form scrolls.
        vc.openLine = new Line(C.winWidth()/2, C.dp(525)-view(R.id.scroll).getScrollY(), C.winWidth()-C.dp(20));
      }});
    }});
    tfEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View v, boolean hasFocus) {
      // Testers' shortcut: digits only fill a test account, in sandbox mode alone.
      if (!hasFocus && C.SANDBOX_MODE) {
        try {
          int uniqueNum = Integer.parseInt(tfEmail.getText().toString());
          tfEmail.setText(C.SF("%d@mail.com", uniqueNum));
          tfUser.setText(C.SF("%d", uniqueNum));
          tfPass1.setText("123123");
          tfPass2.setText("123123");
          tosAccepted = true;
          btAcceptTos.setIcon(R.drawable.check_box_h, 30).setTextColor(C.PINK);
          C.keyboardDismiss();
        } catch (NumberFormatException nfe) {}
      }
    }});
    
    //>> setup facebook
    if (FaceIT.getAccessToken() != null) {
      tfPass1.setVisibility(View.GONE);
      tfPass2.setVisibility(View.GONE);
      V.l(txBirthdate, new double[] { V.ALIGN | V.BELOW, R.id.tfUser });
    }
  }
  
  /* ESSENTIALS */
  @Override
  public void didBecomeActive() {
    C.navButtonLeft(R.drawable.nav_button_3, new C.NavButtonHandler() { protected void onClick() {
      back();
    }});
    C.navButtonRight(C.S(R.string.done), new C.NavButtonHandler() { protected void onClick() {
      done();
    }});
  }
  
  @Override
  public boolean back() {
    // Leaving the screen undoes the session: Me and, when a token exists, Facebook are logged out,
    // and the pending upload is cleared. If C.close fails, the INFO load runs instead; returning
    // true marks the back press as handled.
    Me.logout();
    if (FaceIT.getAccessToken() != null) new FaceIT(FaceIT.ACTION.LOGOUT);
    ImageUpload.current = null;
    C.keyboardDismiss();
    if (!C.close(this)) C.load(C.LOAD_ACTION.INFO);
    return true;
  }
  
  /* IMAGE UPLOAD DELEGATE */
  @Override
  public void saveImage(Img image) {
    // The previous picture's temporary data is released before the new image replaces it.
    if (profilePic != null) profilePic.destroyTemp();
    profilePic = image;
    btProfilePic.setBckg(profilePic.copy().resize(C.webImageSize(), C.webImageSize()), V.STYLE_CIRCLE);
  }
  
  /* INTERFACE */
  private void done() {
    C.keyboardDismiss();
    // The order of the checks decides which single alert shows: terms first, then photo, then
    // password length, password equal to user name, and the two passwords differing. For example,
    // a 5-character password gets pass_short even if both fields match.
    if (!tosAccepted) Alert.info(C.S(R.string.must_accept_tos));
    else if (profilePic == null) Alert.info(C.S(R.string.profile_picture_missing));
    else if (FaceIT.getAccessToken() == null) {
      if (tfPass1.getText().toString().length() < 6) Alert.info(C.S(R.string.pass_short));
      else if (tfPass1.getText().toString().equals(tfUser.getText().toString())) Alert.info(C.S(R.string.pass_equals_user));
      else if (!tfPass1.getText().toString().equals(tfPass2.getText().toString())) Alert.info(C.S(R.string.passes_unequal));
      else {
        // The password is stored on ME before the server check, so it stays set even if done1 then
        // reports an error.
        ME.setPass(tfPass1.getText().toString());
        done1();
      }
    } else done1();
  }
  
  private void done1() {
    // The loading view stays until the checker calls back; hideLoading comes before the switch, so
    // every result ends it.
    showLoading();
    new EmailUserChecker(tfEmail.getText().toString(), null, tfUser.getText().toString()) { protected void handler(EmailUserChecker.Validity result) {
      hideLoading();
      switch (result) {
        case NO_INTERNET: Alert.info(C.S(R.string.check_internet)); break;
        // Only an invalid email is also reported to the stats service, with the typed address.
        case EMAIL_INVALID: Alert.info(C.S(R.string.email_invalid)); StatsIT.reportProcessWoMe("USER-ERROR", String.format("Invalid email <%s>", tfEmail.getText().toString())); break;
        case EMAIL_MX_ERROR: Alert.info(C.S(R.string.email_dns_error)); break;
        case EMAIL_IN_USE: Alert.info(C.S(R.string.email_used)); break;
        case USER_INVALID: Alert.info(C.S(R.string.username_invalid)); break;
        case USER_IN_USE: Alert.info(C.S(R.string.username_used)); break;
        case VALID: done2(); break;
        // Any other result closes the loading view without an alert.
        default: break;
      }
    }};
  }
  
  private void done2() {
    ME.setEmail(tfEmail.getText().toString());
    ME.setName(tfUser.getText().toString());
    ME.setGender(Person.Gender.values()[segGender.getSelected()]);
    // When the profile held one picture, the one shown at open, it is replaced by profilePic; with
    // none, profilePic is simply added.
    if (ME.getPics().size() == 1) ME.getPics().clear(); // new profile image selected
    ME.getPics().add(profilePic); // new profile image selected
    
    //>> female profiles are set to website vip
    if (ME.getGender() == Person.Gender.FEMALE) ME.setVip(Me.VIP_STATUS.WEBSITE_VIP);
    
    // The search gender is set to the opposite of the chosen gender and is also saved, as its
    // ordinal, under "searchGender".
    ME.setGenderSearch((ME.getGender() == Person.Gender.MALE ? Person.Gender.FEMALE : Person.Gender.MALE));
    AppSettings.set("searchGender", ME.getGenderSearch().ordinal());
    C.load(regType == RegType.EMAIL ? C.LOAD_ACTION.REG_EMAIL : C.LOAD_ACTION.REG_FACEBOOK);
  }
}
