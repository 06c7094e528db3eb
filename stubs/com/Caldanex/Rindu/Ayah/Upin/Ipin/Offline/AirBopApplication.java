package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.Application;

/**
 * Stand-in for the push-messaging SDK's Application base class. The SDK can't be had here, so
 * this is a plain Application: it registers for no push messages.
 */
public class AirBopApplication extends Application {
}
