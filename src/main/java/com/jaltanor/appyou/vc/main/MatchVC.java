/*
 * Celebrates a new match with the Partner passed as params, showing a text with the partner's name
 * and both profile pictures in circles. The first button opens the message screen with that
 * partner, the second button, the back key and the left nav button close this screen, and the
 * third shares a fixed text.
 */
package com.jaltanor.appyou.vc.main;

import android.view.View;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.others.Line;

public class MatchVC extends VC
{
	private Partner partner;
	
	@Override
	public void willOpen()
	{
		partner = (Partner)params;

		bckg(R.drawable.bckg_profile);
		tx(R.id.txInfo).setText(C.SF(C.S(R.string.match_text), partner.getName()));
		v(R.id.imHearth).setBckg(Img.create(R.drawable.heart));
		v(R.id.imLeft).setBckg(Img.create(R.drawable.circle));
		v(R.id.imRight).setBckg(Img.create(R.drawable.circle));
		v(R.id.wiLeft).setBckg(ME.getProfilePic(), V.STYLE_CIRCLE);
		v(R.id.wiRight).setBckg(partner.getProfilePic(), V.STYLE_CIRCLE);

		t(R.id.bt1).setOnClickListener(new View.OnClickListener() { public void onClick(View v)
		{
			C.open(ID.MESSAGE, partner, new VC.Conf()
			{
				@Override public void configure(VC vc)
				{
					vc.requiresNavBar = true;
					// The message screen opens from a line centred horizontally, 185dp above the
					// window bottom and 20dp narrower than the window.
					vc.openLine = new Line(C.winWidth()/2, C.winHeight() - C.dp(185), C.winWidth() - C.dp(20));
				}
			});
		}});

		t(R.id.bt2).setOnClickListener(new View.OnClickListener() { public void onClick(View v)
		{
			C.close(MatchVC.this);
		}});

		t(R.id.bt3).setOnClickListener(new View.OnClickListener() { public void onClick(View v)
		{
			C.share(C.S(R.string.match_text_me));
		}});
	}

	@Override
	public void didBecomeActive()
	{
		C.navButtonLeft(R.drawable.nav_button_3, new C.NavButtonHandler() { @Override protected void onClick()
		{
			C.close(MatchVC.this);
		}});

		// This screen has no right nav button.
		C.navButtonRightNone();
	}

	@Override
	public boolean back()
	{
		C.close(this);
		return true;
	}
}
