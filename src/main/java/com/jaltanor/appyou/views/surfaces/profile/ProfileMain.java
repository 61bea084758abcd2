/*
 * Fills a profile page for the current user or another person: name, like state, gender, age,
 * online status, distance, a formatted introduction and a strip of square pictures. setPerson
 * reads the person once, fills every view and then calls layoutImages. refresh later updates only
 * the like icon. A long introduction is collapsed to five lines, and a tap expands it by revealing
 * the text one character at a time.
 */
package com.jaltanor.appyou.views.surfaces.profile;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.LC;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.T;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Me;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.data.Person;
import com.jaltanor.appyou.utils.Anim;
import com.jaltanor.appyou.utils.DateTime;
import com.jaltanor.appyou.views.controls.PageScrollView;

@SuppressLint("ViewConstructor")
public class ProfileMain extends LC {
    private Person person;
    private Spanned intro;
    private Img online = Img.create(R.drawable.ac_online);
    private Img offline = Img.create(R.drawable.ac_offline);
    private Img male = Img.create(R.drawable.icon_male);
    private Img female = Img.create(R.drawable.icon_female);
    private Img like = Img.create(R.drawable.thumb_up);
    private Img nope = Img.create(R.drawable.thumb_down);
    private PageScrollView imagesScroll;
    private LinearLayout imagesList;
    private TextView txName;
    private V imLikeState;
    private V imGender;
    private TextView txAge;
    private V imOnline;
    private TextView txActivity;
    private TextView txDistance;
    private View viewIntro;
    private T txIntro;
    private TextView txIntroMore;
    private int imageSize;

    public ProfileMain(int width) {
        super(R.layout.view_profile_main);
        Img img_quotes = Img.create(R.drawable.description_quotes);
        imagesScroll = (PageScrollView) view(R.id.profileImagesScroll);
        imagesList = (LinearLayout) view(R.id.profileImagesList);
        txName = tx(R.id.profileTxName);
        imLikeState = v(R.id.profileImLikeState);
        imGender = v(R.id.profileImGender);
        txAge = tx(R.id.profileTxAge);
        imOnline = v(R.id.profileImOnline);
        txActivity = tx(R.id.profileTxActivity);
        txDistance = tx(R.id.profileTxDistance);
        viewIntro = view(R.id.profileViewIntro);
        txIntro = t(R.id.profileTxIntro);
        txIntroMore = tx(R.id.profileTxIntroMore);
        v(R.id.profileQuoteLeft).setBckg(img_quotes);
        v(R.id.profileQuoteRight).setBckg(img_quotes);
        // Each square picture is the given width less 10dp margins on both sides, and the picture
        // strip takes that height.
        imageSize = width - C.dp(20);
        V.l(imagesScroll, V.HEIGHT, imageSize);
    }

    public ProfileMain setPerson(Person person) {
        this.person = person;
        // partner is null when the person is not a Partner, such as the current user.
        Partner partner = person instanceof Partner ? (Partner) person : null;
        txName.setText(person.getName());
        if (partner != null) {
            switch (partner.getLikedByMe()) {
                case UNKNOWN:
                    imLikeState.clearBckg();
                    break;
                case LIKED:
                    imLikeState.setBckg(like);
                    break;
                case DISLIKED:
                    imLikeState.setBckg(nope);
                    break;
            }
        }
        imGender.setBckg(person.getGender() == Person.Gender.MALE ? male : female);
        txAge.setText(Integer.toString(person.getAge()));
        // The current user always counts as online.
        boolean isOnline = person instanceof Me || partner.isOnline();
        imOnline.setBckg(isOnline ? online : offline);
        // The check negates secondsSinceNow before comparing it with 90 days (7,776,000 seconds);
        // within that span the exact last-active time is shown, and beyond it a fixed phrase.
        if (isOnline)
            txActivity.setText("online");
        else if (-partner.getLastActive().secondsSinceNow() < 90 * 24 * 3600)
            txActivity.setText(C.SF("offline, last active: %s", partner.getLastActive().toString(DateTime.FORMAT.APP_DATE_TIME)));
        else
            txActivity.setText(C.SF("offline, last active: %s", C.S(R.string.three_month_ago)));
        // Non-partners show 0 km; the distance is rounded to whole kilometres.
        int distance = partner != null ? Math.round(partner.getDistanceFromMe()) : 0;
        txDistance.setText(C.SF("%d km", distance));
        // Angle brackets are escaped first, so only the [b] and [i] markers become HTML tags; for
        // example, "a<b [b]x[/b]" becomes "a&lt;b <b>x</b>".
        String html = person.getIntroduction().replace("<", "&lt;").replace(">", "&gt;").replace("[b]", "<b>").replace("[/b]", "</b>").replace("[i]", "<i>").replace("[/i]", "</i>");
        // The overload with flags exists only from Android N; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intro = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            intro = Html.fromHtml(html);
        }
        txIntro.setText(intro);
        // On non-large windows, text longer than five lines at the strip width less 40dp is cut to
        // five lines and a "more" label is shown.
        if (!C.winLarge() && txIntro.lines(imageSize - C.dp(40)) > 5) {
            txIntro.maximizeLines(imageSize - C.dp(40), 5);
            txIntroMore.setVisibility(View.VISIBLE);
            viewIntro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A single tap expands the text: the label and listener are removed, then the
                    // visible prefix grows from four characters short of the shortened text to the
                    // full introduction.
                    txIntroMore.setVisibility(View.GONE);
                    viewIntro.setOnClickListener(null);
                    new Anim(txIntro.getText().length() - 4, intro.length(), 500) {
                        @Override
                        protected void update(float value) {
                            txIntro.setText(intro.subSequence(0, Math.round(value)));
                        }
                    };
                }
            });
        }
        layoutImages();
        return this;
    }

    public ProfileMain setImageScrollDelegate(PageScrollView.Delegate delegate) {
        imagesScroll.setDelegate(delegate);
        return this;
    }

    public void layoutImages() {
        // When the current user has no pictures, another person with several pictures shows only
        // their profile picture, followed by a panel that opens the picture upload menu. Otherwise
        // all of the person's pictures are shown, or just the profile picture if they have none.
        if (!(person instanceof Me) && ME.getPics().size() <= 0 && person.getPics().size() > 1) {
            addWebImageToScene(person.getProfilePic());
            LC noPicture = new LC(R.layout.view_no_picture);
            noPicture.layoutAddTo(imagesList);
            v(R.id.nopicImage).setBckg(Img.create(R.drawable.no_picture), V.STYLE_CENTER);
            t(R.id.nopicButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    M.leftMenuSelectItem(1, "PICS_UPLOAD");
                }
            });
            noPicture.l(V.SIZE, imageSize, V.LEFT, C.dp(10), V.RIGHT, C.dp(10));
        } else if (person.getPics().size() > 0) {
            for (int i = 0; i < person.getPics().size(); i++)
                addWebImageToScene(person.getPics().get(i));
        } else {
            addWebImageToScene(person.getProfilePic());
        }
    }

    private void addWebImageToScene(Img img) {
        // Each picture is a square view of imageSize with 10dp side margins, appended to the
        // strip.
        V view = new V(C.activity());
        imagesList.addView(view);
        view.l(V.SIZE, imageSize, V.LEFT, C.dp(10), V.RIGHT, C.dp(10));
        view.setBckg(img);
    }

    /**
     * Re-applies only the like icon, for like changes after setPerson; it does nothing for
     * non-partners.
     */
    public void refresh() {
        if (person instanceof Partner) {
            Partner partner = (Partner) person;
            switch (partner.getLikedByMe()) {
                case UNKNOWN:
                    imLikeState.clearBckg();
                    break;
                case LIKED:
                    imLikeState.setBckg(like);
                    break;
                case DISLIKED:
                    imLikeState.setBckg(nope);
                    break;
            }
        }
    }
}
