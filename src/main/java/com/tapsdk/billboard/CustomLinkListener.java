package com.tapsdk.billboard;

public interface CustomLinkListener {

    /**
     * A link in the panel whose scheme is not http or https.
     */
    void onCustomUrlClick(String url);
}
