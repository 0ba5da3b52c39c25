package com.lanravex.android.wizhelper;

/**
 * What a control request is for: a remote session shown in the session list (Remote), or a device
 * request whose session view stays hidden (Device).
 */
public enum DeviceType {
	Remote, Device
}
