package com.tapsdk.billboard.entities;

public class BadgeDetails {
    /**
     * 1 shows the red dot, 0 hides it.
     */
    public int showRedDot;
    public String closeButtonImg;
}
