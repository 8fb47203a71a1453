package com.torbedor.iReader.Platform.Splash;

/**
 * One splash screen entry, kept by zalverel.splash.SplashCache under its splash id.
 */
public class SplashInfor {
}
