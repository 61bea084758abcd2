package com.jaltanor.appyou.utils;

import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.interfaces.SiteIT;

import java.util.HashMap;

/**
 * Asks the server whether an email (and a username, when given) can be used, and reports the
 * result once, on the main thread, to handler. Results are kept by email for check(), which gives
 * UNKNOWN until a check of that email has ended. The user's own email (ownEmail) is never in use.
 * A check with a username (the registration's) is not kept: its answer is not the signed-in user's.
 */
public abstract class EmailUserChecker {

    public enum Validity { UNKNOWN, VALID, NO_INTERNET, EMAIL_INVALID, EMAIL_MX_ERROR, EMAIL_IN_USE, USER_INVALID, USER_IN_USE }

    private static HashMap<String, Validity> results = new HashMap<>();

    private String email, ownEmail, username;

    protected abstract void handler(Validity result);

    /**
     * A failed check, or an email in use (in use by whom depends on who asks), is given out once, so
     * that the next save asks the server again.
     */
    public static Validity check(String email) {
        Validity result = results.get(email);
        if (result == Validity.NO_INTERNET || result == Validity.EMAIL_IN_USE)
            results.remove(email);
        return result == null ? Validity.UNKNOWN : result;
    }

    public EmailUserChecker(String email, String ownEmail) {
        this(email, ownEmail, null);
    }

    public EmailUserChecker(String email, String ownEmail, String username) {
        this.email = email;
        this.ownEmail = ownEmail;
        this.username = username;

        // SiteIT takes the username first.
        new SiteIT(SiteIT.ACTION.CHECK_USER_EMAIL, username, email) {
            @Override
            protected void finished(Status status) {
                // An answer follows only a success; the offline mode sends none and takes any email.
                if (!status.isOk())
                    report(Validity.NO_INTERNET);
                else if (C.OFFLINE_MODE)
                    report(Validity.VALID);
            }

            @Override
            protected void answer(Object answer) {
                // The answer's "result" names the first Validity that fails, or VALID.
                String result = answer instanceof Dict ? ((Dict) answer).getString("result") : null;
                Validity validity = Validity.NO_INTERNET;
                for (Validity v : Validity.values())
                    if (v.name().equals(result))
                        validity = v;
                report(validity == Validity.EMAIL_IN_USE && EmailUserChecker.this.email.equals(EmailUserChecker.this.ownEmail) ? Validity.VALID : validity);
            }
        };
    }

    private void report(final Validity result) {
        if (username == null)
            results.put(email, result);
        C.runOnMain(new Runnable() {
            @Override
            public void run() {
                handler(result);
            }
        });
    }
}
