/*
 * Shows a page in a WebView inside a screen controller, taking its title, source and optional
 * delegate from Params. A url starting with "local_cms." is resolved to bundled HTML from string
 * resources; any other url is fetched through SiteIT, and both are wrapped with the same
 * stylesheets before loading. Links clicked inside the page are handed to an external app through
 * an ACTION_VIEW intent. With a delegate, the nav bar has two buttons that close the screen and
 * report false or true to browserDialogResult; without one, a single button just closes it.
 */
package com.jaltanor.appyou.vc.common;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.interfaces.SiteIT;
import com.jaltanor.appyou.utils.DateTime;

public class BrowserVC extends VC
{

  private WebView webView;
  private Delegate delegate;

  @Override
  public void willOpen()
  {
    // The loading indicator stays visible until onPageFinished hides it.
    showLoading();

    webView = (WebView) view(R.id.webView);
    webView.setWebViewClient(new WebViewClient()
    {

      @Override
      public void onPageFinished(WebView view, String url)
      {
        super.onPageFinished(view, url);
        hideLoading();
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
      {
        openUrl(request.getUrl());
        return true;
      }

      @SuppressWarnings("deprecation")
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        // Below API N, returning false lets the WebView follow the link in place; from N on, links
        // go to openUrl.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
          return false;
        else
          openUrl(Uri.parse(url));
        return true;
      }
    });

    Params params = (Params) this.params;
    delegate = params.delegate;

    String html;
    if(params.url.startsWith("local_cms."))
    {
      // substring(10) drops the 10-character "local_cms." prefix, so
      // "local_cms.connect_fb_content" yields "connect_fb_content"; an unknown key gives empty
      // content.
      switch (params.url.substring(10))
      {
        case "connect_fb_content":
          html = C.S(R.string.local_cms_connect_fb_content);
          break;
        default:
          html = "";
      }

      // The current seconds count goes into the stylesheet query string, so the CSS URL differs on
      // each load in a new second.
      html = String.format(
          "<link rel=\"stylesheet\" type=\"text/css\" href=\"http://fonts.googleapis.com/css?family=Open+Sans:400,600,700,800\">" +
              "<link rel=\"stylesheet\" type=\"text/css\" href=\"http://n1.cdn-host.example/css/affiliate.css?1=%d\">" +
              "<div style='margin-top: 16px;'>%s</div>",
          new DateTime().secondsSince1970(),
          html
      );

      webView.loadDataWithBaseURL("http://www.home-host.example", html, "text/html", "UTF-8", null);
    }
    else new SiteIT(SiteIT.ACTION.GET_TEXT, params.url)
    {
      @Override
      protected void answer(Object answer)
      {
        // The cast requires SiteIT to answer GET_TEXT with a String.
        String html = (String) answer;
        html = !html.startsWith("<h") && !html.startsWith("<div") ? String.format("<div style='margin-top: 16px;'>%s</div>", html) : html; // if not formatted - wrap in a div with a top margin
        html = String.format("<link rel=\"stylesheet\" type=\"text/css\" href=\"http://fonts.googleapis.com/css?family=Open+Sans:400,600,700,800\"><link rel=\"stylesheet\" type=\"text/css\" href=\"http://n1.cdn-host.example/css/affiliate.css?1=%d\">%s", new DateTime().secondsSince1970(), html);
        webView.loadDataWithBaseURL("http://www.home-host.example", html, "text/html", "UTF-8", null);
      }
    };
  }

  @Override
  public void didBecomeActive()
  {
    if (delegate == null)
    {
      C.navButtonLeft(R.drawable.nav_button_3, new C.NavButtonHandler()
      {
        @Override
        protected void onClick()
        {
          C.close(BrowserVC.this);
        }
      });
      C.navButtonRightNone();
      C.navTitle().setText(((Params) params).title);
    }
    else
    {
      C.navButtonLeft(R.drawable.nav_button_5, new C.NavButtonHandler()
      {
        @Override
        protected void onClick()
        {
          // Setting closedHandler before C.close ties the false result to this close, instead of
          // sending it at click time.
          closedHandler = new VC.Handler()
          {
            @Override
            public void action(VC vc)
            {
              delegate.browserDialogResult(false);
            }
          };
          C.close(BrowserVC.this);
        }
      });
      C.navButtonRight(R.drawable.nav_button_6, new C.NavButtonHandler()
      {
        @Override
        protected void onClick()
        {
          closedHandler = new VC.Handler()
          {
            @Override
            public void action(VC vc)
            {
              delegate.browserDialogResult(true);
            }
          };
          C.close(BrowserVC.this);
        }
      });
    }
  }

  @Override
  public void didClose()
  {
    C.navTitle().setNone();
  }

  @Override
  public boolean back()
  {
    C.close(this);
    return true;
  }

  /**
   * Hands the link to whichever app handles ACTION_VIEW for it, started from the activity given by
   * C.
   */
  private void openUrl(Uri uri)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(uri);
    C.activity().startActivity(intent);
  }

  public interface Delegate
  {
    void browserDialogResult(boolean agree);
  }

  public static class Params
  {
    private String title, url;
    private Delegate delegate;

    public Params(String title, String url, Delegate delegate)
    {
      this.title = title;
      this.url = url;
      this.delegate = delegate;
    }

    /**
     * With this constructor, delegate stays null, so didBecomeActive shows only the plain close
     * button.
     */
    public Params(String title, String url)
    {
      this.title = title;
      this.url = url;
    }
  }
}
