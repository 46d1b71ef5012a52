package wd.fenrovia.shapeeditor;

public class WD_Const {
    // The ad code runs, against the stand-ins in stubs/.
    public static final boolean isActive_adMob = true;
    public static final String FB_BANNER_AD_PUB_ID = "YOUR_BANNER_PLACEMENT_ID";
    public static final String FB_INTRESTITIAL_AD_PUB_ID = "YOUR_INTERSTITIAL_PLACEMENT_ID";
}
