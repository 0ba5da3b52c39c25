package com.lanravex.android.wizhelper;

import android.app.Application;

/**
 * The application object (MqttManager casts the application context to it).
 */
public class WizHelperApplication extends Application
{
}
