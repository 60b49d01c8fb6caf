package net.sollero.polimirun.login.registration.privacy;

import net.sollero.polimirun.MyApplication;

/**
 * The terms of use, shown as PrivacyActivity shows the privacy policy.
 */
public class TermsActivity extends PrivacyActivity {

    @Override
    protected String getPageUrl() {
        return MyApplication.getTermsUrl(this);
    }
}
